/*
 * Drives the guru browser and analytics explorer through their windows, against a GuruStore, a
 * whiteboard server and a sender portal that share one new domain and a datalog object and a text
 * object saved before any test runs. Each test opens a tool with open, which takes the first
 * showing frame not already in _seen as that tool's window and keeps it in _frames, so table and
 * text search only that window. Steps use context-menu items through pick and row changes through
 * select, both on the event thread with a short pause after. Outcomes are waited for in the tool's
 * tables with await, or read from the store itself with body, a synchronous OA query.
 */
package pelvono.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelvono.tools.DatalogFixture.await;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.models.PelvonoModelPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.SmPortalWhiteboard;
import pelvono.whiteboard.rtPanel.RtPanel;
import pelvono.whiteboard.rtPanel.WbTestKit;
import standin.GuruStore;
import standin.StandinReply;

/**
 * The guru browser and analytics explorer jobs, as a user does them: the object store stand-in,
 * the whiteboard server and the tool on the broker (System property broker) in a fresh domain;
 * clicks and menu picks are made on the tool's window.
 */
public class GuruJobsTest {

	/**
	 * Broker and domain from DatalogFixture plus the store directory; open and the no-store test
	 * copy it before adding their own model key, so the shared map is not changed.
	 */
	static HashMap<String,String> _args = new HashMap<String,String>();
	static GuruStore _store;
	static SmPortalWhiteboard _wb;
	static PelvonoAppPortal _client;
	static String _logCid;
	static String _textCid;

	@BeforeClass
	public static void start() throws Exception {
		// A domain made new for this run, so these portals share no domain with other runs on the
		// same broker.
		_args.putAll(DatalogFixture.args("t" + PelvonoAppPortal.shortUUID()));
		// A new temporary directory, so the store's objects at the start are only the two saved
		// below.
		_args.put("store", Files.createTempDirectory("guru").toString());
		_store = new GuruStore(_args);
		_wb = new SmPortalWhiteboard(_args);
		_client = DatalogFixture.sender(_args);
		// The store and whiteboard start first so these saves are answered; the log object is
		// later picked by class RITdb.Datalog and title log, and its Cid is named in the rLinda
		// text of the explorer test.
		_logCid = DatalogFixture.save(_client, "guru", "RITdb.Datalog", "ritdb", "D1", "log", DatalogFixture.make(2, 3));
		// Class Text, title note, body first text: the edit test expects exactly this body before
		// it changes it.
		_textCid = DatalogFixture.save(_client, "guru", "Text", "txt", "D1", "note", "first text".getBytes());
	}

	@AfterClass
	public static void stop() {
		// Closed in the reverse of the start order, the client portal first.
		_client.close();
		_wb.close();
		_store.close();
	}

	@Test
	public void browserFiltersAndShowsARitdbObject() throws Exception {
		PelvonoModelPortal tool = open("pelvono.tools.EditGuruTextModel");
		JTable query = pickObject(tool, "RITdb.Datalog", "log");
		// The metadata table has name as its first header and lists the picked object's Cid once
		// the selection reaches it.
		JTable meta = await(() -> table(tool, t -> col0(t).equals("name") && rowOf(t, _logCid) >= 0));
		pick(query, "Show Object");
		pick(await(() -> text(tool, true)), "Show");
		// The datalog rows table is found by its entityID header and a RESULT_NAME cell.
		JTable rows = await(() -> table(tool, t -> col0(t).equals("entityID") && rowOf(t, "RESULT_NAME") >= 0));
		assertEquals("time", rows.getColumnName(3));
		select(rows, rowOf(rows, "RESULT_NAME"));	// a cell shows its entity's metadata
		await(() -> rowOf(meta, "RESULT_UNITS_LABEL") >= 0 ? meta : null);
		select(meta, rowOf(meta, "RESULT_UNITS_LABEL"));	// its values filter the entities, here both
		// Selecting RESULT_UNITS_LABEL turns the query table to that key, and it lists two values.
		await(() -> col0(query).equals("RESULT_UNITS_LABEL") && query.getRowCount() == 2 ? query : null);
		// Both unit values are selected, so Add Filters keeps the entities of either unit.
		SwingUtilities.invokeAndWait(() -> query.setRowSelectionInterval(0, 1));
		pick(query, "Add Filters");
		pick(query, "Show Object");
		pick(await(() -> text(tool, true)), "Show");
		JTable units = await(() -> table(tool, t -> col0(t).equals("eid") && rowOf(t, "mV") >= 0 && rowOf(t, "uA") >= 0));
		// Entities without a units label, such as PART_RESULT_EVENT ones, are gone after the
		// filter.
		assertEquals(-1, rowOf(units, "PART_RESULT_EVENT"));
		tool.close();
	}

	@Test
	public void browserEditsATextObjectAndSavesRevisionAndCopy() throws Exception {
		PelvonoModelPortal tool = open("pelvono.tools.EditGuruTextModel");
		JTable query = pickObject(tool, "Text", "note");
		pick(query, "Show Object");
		pick(await(() -> text(tool, true)), "Show");
		// The pane is fetched again on each poll and accepted only once it shows the stored body.
		JTextComponent text = await(() -> "first text".equals(text(tool, true).getText()) ? text(tool, true) : null);
		pick(text, "Edit");
		await(() -> text.isEditable() ? text : null);
		SwingUtilities.invokeAndWait(() -> text.setText("second text"));
		pick(text, "Save");
		// The newest object whose ri.sys.RevisionOf is the original Cid, returned once its body is
		// the saved text.
		String rev = await(() -> body("ri.sys.RevisionOf", _textCid, "second text"));
		pick(query, "Show History");	// the object and its revision
		await(() -> query.getRowCount() == 2 ? query : null);
		SwingUtilities.invokeAndWait(() -> text.setText("second text"));	// the history view cleared it
		pick(text, "SaveAs");
		// SaveAs makes an object marked ri.sys.Forked from the original Cid rather than another
		// revision.
		String copy = await(() -> body("ri.sys.Forked", _textCid, "second text"));
		// Original, revision and copy all have different Cids.
		assertTrue(!rev.equals(_textCid) && !copy.equals(rev));
		tool.close();
	}

	@Test
	public void explorerShowsATextObjectAndAppliesRlindaToTheDataframe() throws Exception {
		PelvonoModelPortal tool = open("pelvono.tools.PelvonoAnalyticsExplorer");
		JTable meta = await(() -> table(tool, t -> col0(t).equals("name") && rowOf(t, "ri.sys.ObjClass") >= 0));
		select(meta, rowOf(meta, "ri.sys.ObjClass"));
		JTable values = await(() -> table(tool, t -> col0(t).equals("ri.sys.ObjClass") && rowOf(t, "Text") >= 0));
		select(values, rowOf(values, "Text"));
		pick(values, "Add Filters");
		// The Datalog class leaving the values table shows the Text filter has been applied.
		await(() -> rowOf(values, "RITdb.Datalog") < 0 ? values : null);
		select(values, 0);	// the newest text object of the class
		// Either first text or second text is accepted, since whether the edit test has saved its
		// revision depends on test order.
		await(() -> text(tool, true) != null && text(tool, true).getText().endsWith(" text") ? text(tool, true) : null);

		JTextComponent rlinda = await(() -> text(tool, false));
		// The rLinda text names the datalog object by its Cid and pairs each entity with its
		// PART_ID value as eid and part.
		SwingUtilities.invokeAndWait(() -> rlinda.setText("^rtdf+ri.sys.Cid=" + _logCid + "+find=~s~eid~part"
			+ "+tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID~ritdb1.name~ritdb1.value"
			+ "+rule=~s~ritdb1~?eid~_~PART_ID~?part"));
		pick(rlinda, "Apply");
		// Apply changes nothing that can be waited for, so a fixed pause lets the dataframe be
		// built.
		Thread.sleep(1000);
		// Clearing first makes reselecting row 0 a real selection change, so the results are shown
		// again.
		SwingUtilities.invokeAndWait(() -> values.clearSelection());
		select(values, 0);	// with a dataframe a row shows its results
		JTable results = await(() -> table(tool, t -> col0(t).equals("eid") && t.getRowCount() == 3));
		// column sorts the values, so the order of the three result rows does not matter.
		assertEquals(Arrays.asList("D1", "D2", "D3"), column(results, 1));
		tool.close();
	}

	@Test
	public void browserFiltersMenuListsTheValuesOfTheDefaultKey() throws Exception {
		PelvonoModelPortal tool = open("pelvono.tools.EditGuruTextModel");
		// Filters on the metadata table lists the values of ri.sys.ObjClass without a key being
		// selected first.
		pick(await(() -> table(tool, t -> col0(t).equals("name") && rowOf(t, "ri.sys.ObjClass") >= 0)), "Filters");
		await(() -> table(tool, t -> col0(t).equals("ri.sys.ObjClass") && rowOf(t, "RITdb.Datalog") >= 0));
		tool.close();
	}

	@Test
	public void browserDeletesTheSelectionOnlyWhenConfirmed() throws Exception {
		// A separate object is deleted so the objects other tests rely on stay in the store.
		String cid = DatalogFixture.save(_client, "guru", "Doomed", "txt", "D1", "doomed", "x".getBytes());
		PelvonoModelPortal tool = open("pelvono.tools.EditGuruTextModel");
		JTable query = pickObject(tool, "Doomed", "doomed");
		pick(query, "Delete Selection");
		confirm("No");
		// Answering No changes nothing to wait for, so the pause gives any delete time to happen
		// before the store is asked.
		Thread.sleep(1000);
		assertEquals(cid, body("ri.sys.Cid", cid, "x"));
		pick(query, "Delete Selection");
		confirm("Yes");
		await(() -> query.getRowCount() == 0 ? query : null);
		// After Yes the store no longer has an object with that Cid and body x.
		assertEquals(null, body("ri.sys.Cid", cid, "x"));
		tool.close();
	}

	@Test
	public void browserAnswersAfterDeleteOnAFilterValue() throws Exception {
		PelvonoModelPortal tool = open("pelvono.tools.EditGuruTextModel");
		JTable meta = await(() -> table(tool, t -> col0(t).equals("name") && rowOf(t, "ri.sys.ObjClass") >= 0));
		select(meta, rowOf(meta, "ri.sys.ObjClass"));
		JTable query = await(() -> table(tool, t -> col0(t).equals("ri.sys.ObjClass") && rowOf(t, "Text") >= 0));
		select(query, rowOf(query, "Text"));
		pick(query, "Delete Selection");	// the rows are filter values yet: nothing to delete
		pick(query, "Add Filters");
		// The query table turning to ri.sys.Title shows the tool still handles Add Filters after
		// the empty delete.
		await(() -> col0(query).equals("ri.sys.Title") ? query : null);
		tool.close();
	}

	@Test
	public void browserAndExplorerOpenWhenTheStoreFindsNoObject() throws Exception {
		// A recorder on channel nostore takes the tools' requests, so each one can be answered
		// with an error.
		WbTestKit.Recorder store = new WbTestKit.Recorder(_args, "nostore", false);
		// Pairs of model class name and the window title expected for it, read two at a time by
		// the loop.
		String[] tools = { "EditGuruTextModel", "GuruBrowser on nostore", "PelvonoAnalyticsExplorer", ":nostore" };
		for (int i = 0; i < tools.length; i += 2) {
			HashMap<String,String> a = new HashMap<String,String>(_args);
			a.put("model", "pelvono.tools." + tools[i]);
			// targetChannel sends the tool's store requests to nostore instead of the guru store.
			a.put("targetChannel", "nostore");
			PelvonoModelPortal tool = new PelvonoModelPortal(null, a);
			StandinReply.sendError(store, store.next("action"), "no matching objects");	// the first attribute fetch
			WbTestKit.panel(tools[i + 1]);
			tool.close();
		}
		store.close();
	}

	@Test
	public void explorerFiltersOnTheChosenKeys() throws Exception {
		// An object of a third class, so filtering on two classes has one to drop.
		DatalogFixture.save(_client, "guru", "Other", "txt", "D1", "other", "o".getBytes());
		PelvonoModelPortal tool = open("pelvono.tools.PelvonoAnalyticsExplorer");
		JTable meta = await(() -> table(tool, t -> col0(t).equals("name") && rowOf(t, "ri.sys.ObjClass") >= 0));
		select(meta, rowOf(meta, "ri.sys.ObjClass"));
		JTable values = await(() -> table(tool, t -> col0(t).equals("ri.sys.ObjClass") && rowOf(t, "Other") >= 0));
		select(values, rowOf(values, "Text"));
		// Toggle true and extend false add the Datalog row to the selection instead of replacing
		// the Text row.
		SwingUtilities.invokeAndWait(() -> values.changeSelection(rowOf(values, "RITdb.Datalog"), 0, false, true));
		pick(values, "Add Filters");	// two classes
		await(() -> rowOf(values, "Other") < 0 && rowOf(values, "Text") >= 0 ? values : null);
		// Selecting ObjFormat and then adding ObjClass chooses two keys at once, so the values
		// table gets one column for each.
		select(meta, rowOf(meta, "ri.sys.ObjFormat"));
		SwingUtilities.invokeAndWait(() -> meta.changeSelection(rowOf(meta, "ri.sys.ObjClass"), 0, false, true));
		await(() -> values.getColumnCount() == 2 ? values : null);	// the two keys shown
		select(meta, rowOf(meta, "ri.sys.Title"));
		await(() -> rowOf(values, "note") >= 0 ? values : null);
		select(values, rowOf(values, "note"));
		// The title filter keeps its own key, so the values table still has two columns and shows
		// the format txt.
		pick(values, "Add Filters");	// one title, kept under its own key
		await(() -> values.getColumnCount() == 2 && rowOf(values, "txt") >= 0 ? values : null);
		tool.close();
	}

	@Test
	public void explorerResetFilterListsTheObjectClasses() throws Exception {
		PelvonoModelPortal tool = open("pelvono.tools.PelvonoAnalyticsExplorer");
		// The query table is the one whose menu has Reset Filter.
		JTable query = await(() -> table(tool, t -> hasItem(t, "Reset Filter")));
		pick(query, "Reset Filter");
		await(() -> col0(query).equals("ri.sys.ObjClass") && rowOf(query, "RITdb.Datalog") >= 0 ? query : null);
		tool.close();
	}

	@Test
	public void messageToolSavesAFileAsAnObjectAndAnObjectToAFile() throws Exception {
		// One file to read into an object and one for the object's body to be written to.
		Path in = Files.createTempFile("in", ".txt"), out = Files.createTempFile("out", ".txt");
		Files.write(in, "from a file".getBytes());
		PelvonoMessageSenderTool tool = new PelvonoMessageSenderTool(null, _args);
		RtPanel panel = WbTestKit.panel("Message Tool to " + _args.get("domain"));
		JTextArea message = WbTestKit.gui(panel, "message"), transcript = WbTestKit.gui(panel, "transcript");
		// The first line holds the target and the file path; the OS body stores the file's bytes
		// with class Loaded and format txt.
		send(message, "guru/guru/action/! " + in + "\n^OS+attributes=^+ri.sys.ObjClass=Loaded+ri.sys.ObjFormat=txt^");
		WbTestKit.await(() -> transcript.getText().contains("file saved"));
		// The new object is found by its class and accepted once its body matches the file.
		String cid = await(() -> body("ri.sys.ObjClass", "Loaded", "from a file"));
		send(message, "guru " + out + "\n^OR+query=^+ri.sys.Cid=" + cid + "^");	// the one-token guru line
		WbTestKit.await(() -> transcript.getText().contains("file saved to"));
		assertEquals("from a file", new String(Files.readAllBytes(out)));
		// An unknown Cid makes the store answer with an error, which the transcript shows.
		send(message, "guru/guru/action/! " + out + "\n^OR+query=^+ri.sys.Cid=none^");
		WbTestKit.await(() -> transcript.getText().contains("no such object"));	// the error reply
		tool.close();
	}

	/**
	 * Text is set on the event thread, then Send Msg is clicked.
	 */
	static void send(JTextArea message, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> message.setText(text));
		WbTestKit.pick(message, "Send Msg");
	}

	/** Presses the button of the shown confirm dialog. */
	static void confirm(String button) throws Exception {
		// Takes the first showing JDialog, so only one confirm dialog may be open.
		WbTestKit.pick(WbTestKit.await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog)w;
			return null;
		}), button);
		// Gives the dialog time to close and its action time to run.
		Thread.sleep(300);
	}

	// =========================================================================
	// the tools and their windows
	//
	static ArrayList<Frame> _seen = new ArrayList<Frame>();
	/**
	 * Each tool's window, so table and text search only the frames of the tool a test opened.
	 */
	static HashMap<PelvonoModelPortal,Frame> _frames = new HashMap<PelvonoModelPortal,Frame>();

	/** Starts the model in a model portal and waits for its window. */
	static PelvonoModelPortal open(String model) throws Exception {
		HashMap<String,String> a = new HashMap<String,String>(_args);
		a.put("model", model);
		// Every frame open so far counts as seen, windows of earlier tools included, so the next
		// new showing frame belongs to this tool.
		_seen.addAll(Arrays.asList(Frame.getFrames()));
		PelvonoModelPortal tool = new PelvonoModelPortal(null, a);
		_frames.put(tool, await(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && !_seen.contains(f))
					return f;
			return null;
		}));
		return tool;
	}

	/** Filters on ri.sys.ObjClass = objClass and selects the object titled title; returns the objects grid. */
	static JTable pickObject(PelvonoModelPortal tool, String objClass, String title) throws Exception {
		JTable meta = await(() -> table(tool, t -> col0(t).equals("name") && rowOf(t, "ri.sys.ObjClass") >= 0));
		select(meta, rowOf(meta, "ri.sys.ObjClass"));
		JTable query = await(() -> table(tool, t -> col0(t).equals("ri.sys.ObjClass") && rowOf(t, objClass) >= 0));
		select(query, rowOf(query, objClass));
		pick(query, "Add Filters");
		// After Add Filters the query table turns to ri.sys.Title and lists the titles of that
		// class.
		await(() -> col0(query).equals("ri.sys.Title") && rowOf(query, title) >= 0 ? query : null);
		select(query, rowOf(query, title));
		return query;
	}

	/** The Cid of the newest object with key = value whose body is text; null when none yet. */
	static String body(String key, String value, String text) {
		// The OA omap holds a query omap of the one key and value and sort last; the reply's first
		// omap gives the Cid and the next item the body bytes.
		SystemMessage oa = new SystemMessage("guru", "action", null, null);
		oa.getPayload().startOmap("OA");
		oa.getPayload().put("query");
		oa.getPayload().startOmap(null);
		oa.getPayload().put(key, value);
		oa.getPayload().end();
		oa.getPayload().put("sort", "last");
		oa.getPayload().end();
		SystemMessage reply = _client.sendSyncSmToCell(oa, null);
		String cid = (String)reply.nextOmap().get("ri.sys.Cid");
		// Null while the newest match has another body, for example before a save has arrived.
		return text.equals(new String(reply.nextBytes())) ? cid : null;
	}


	/**
	 * Depth first; collects only showing components but searches inside hidden containers as well.
	 */
	static <T extends Component> ArrayList<T> all(Container c, Class<T> type, ArrayList<T> found) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && k.isShowing())
				found.add(type.cast(k));
			if (k instanceof Container)
				all((Container)k, type, found);
		}
		return found;
	}

	static JTable table(PelvonoModelPortal tool, Predicate<JTable> test) {
		for (JTable t : all(_frames.get(tool), JTable.class, new ArrayList<JTable>()))
			if (test.test(t))
				return t;
		return null;
	}

	/** The object's text pane (object true) or the rLinda pane (false): the one whose menu has Apply. */
	static JTextComponent text(PelvonoModelPortal tool, boolean object) {
		// Only panes with child components count; the object pane is the one whose menu lacks
		// Apply, so object true takes a pane without it.
		for (JTextComponent t : all(_frames.get(tool), JTextComponent.class, new ArrayList<JTextComponent>()))
			if (t.getComponentCount() > 0 && hasItem(t, "Apply") != object)
				return t;
		return null;
	}

	/**
	 * Finds only popup menus added as child components and looks at their direct items.
	 */
	static boolean hasItem(Component c, String item) {
		for (Component k : ((Container)c).getComponents())
			if (k instanceof JPopupMenu)
				for (Component m : ((JPopupMenu)k).getComponents())
					if (m instanceof JMenuItem && ((JMenuItem)m).getText().equals(item))
						return true;
		return false;
	}

	static String col0(JTable t) {
		// An empty string when a table has no columns yet, so header checks during a wait cannot
		// fail on column 0.
		return t.getColumnCount() == 0 ? "" : t.getColumnName(0);
	}

	/**
	 * Compares the string form of each cell, so a null cell matches the text null; returns the
	 * first matching row.
	 */
	static int rowOf(JTable t, String value) {
		for (int r = 0; r < t.getRowCount(); r++)
			for (int c = 0; c < t.getColumnCount(); c++)
				if (value.equals(String.valueOf(t.getValueAt(r, c))))
					return r;
		return -1;
	}

	static List<String> column(JTable t, int c) {
		ArrayList<String> values = new ArrayList<String>();
		for (int r = 0; r < t.getRowCount(); r++)
			values.add(String.valueOf(t.getValueAt(r, c)));
		// Sorted in natural order, so the caller's check is independent of row order.
		values.sort(null);
		return values;
	}

	static void select(JTable t, int row) throws Exception {
		// Toggle and extend both false replace the selection with this one row.
		SwingUtilities.invokeAndWait(() -> t.changeSelection(row, 0, false, false));
		// Gives the selection listeners time to send their queries and refill the linked tables.
		Thread.sleep(300);
	}

	/** Picks the item of the component's context menu, once the menu has it. */
	static void pick(Component c, String item) throws Exception {
		// Waits until the menu holds the item, since menus are filled after data arrives.
		await(() -> hasItem(c, item) ? c : null);
		SwingUtilities.invokeAndWait(() -> {
			for (Component k : ((Container)c).getComponents())
				if (k instanceof JPopupMenu)
					for (Component m : ((JPopupMenu)k).getComponents())
						if (m instanceof JMenuItem && ((JMenuItem)m).getText().equals(item)) {
							((JMenuItem)m).doClick();
							return;
						}
		});
		// Lets the clicked action start before the caller goes on.
		Thread.sleep(500);
	}
}
