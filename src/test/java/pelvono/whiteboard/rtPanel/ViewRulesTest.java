/*
 * Starts a whiteboard server and a recording model portal on fresh channels, subscribes to a view
 * and answers the subscribe message with a view definition, then finds the shown panel by its
 * title. The tests read widgets on the event thread and read the events the model receives. All
 * tests share the whiteboard, the model and the one view that openView sets up; several tests add
 * subpanes to that view through send.
 */
package pelvono.whiteboard.rtPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelvono.whiteboard.rtPanel.WbTestKit.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.sm.PelvonoListString;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.SmPortalWhiteboard;

/**
 * The view rules the tools rest on, through the whiteboard server: a test model asks for a view,
 * sends its definition and reads the events that come back.
 */
public class ViewRulesTest {

	/**
	 * Set once in openView and shared by every test; closed in close.
	 */
	static SmPortalWhiteboard _wb;
	static Recorder _model;
	static RtPanel _panel;

	@BeforeClass
	public static void openView() throws Exception {
		// A fresh domain and whiteboard channel, so that this run does not see messages from other
		// runs on the same broker.
		HashMap<String,String> args = args();
		_wb = new SmPortalWhiteboard(args);
		_model = new Recorder(args, "model", false);
		SystemMessage sub = new SystemMessage(args.get("wbChannel"), "createSubscriber", null, null);
		sub.addRiriString("^+view=Rules");
		_model.sendSmToCell(sub);
		// The view definition goes back as a reply to the subscribe message that the whiteboard
		// sends to the model.
		SystemMessage view = _model.next("subscribe").replyFrom("model", "action", null);
		// The queryMode attribute of the top pane comes back in widget events, as checked in the
		// text menu test.
		view.addRiriString("^toppane+label=rules+identifier=top+type=viewModel+model=model+attribute=queryMode=show");
		// divider=30 is read as 30 percent of the height, which
		// splitPanesFollowOrientationAndDivider checks.
		view.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+orientation=vert+divider=30");
		// Each entry is led by '~'; leading tabs give its depth and %n its tag, so a(0) holds
		// b(1), which holds c(2), and d(3) is a second root child.
		view.addRiriString("^subpane+class=TreePane+identifier=tree+owner=split+contents=~%0 a~\t%1 b~\t\t%2 c~%3 d");
		// No orientation is given here; the test expects a horizontal split.
		view.addRiriString("^subpane+class=SplitPane+identifier=inner+owner=split");
		view.addRiriString("^subpane+class=TextPane+identifier=text+owner=inner+contents=line one");
		view.addRiriString("^subpane+class=Label+identifier=label+owner=inner+contents=right");
		// The %n numbers are the tags that the menu event reports, for example 4001 for Send.
		view.addRiriString("^menu+owner=text+identifier=textMenu+value=~%1034 Clear Log~%4001 Send");
		view.addRiriString("^+command=createView");
		_model.sendSmToCell(view);
		// Polls for up to 30 s until a shown whiteboard window has "rules" in its title.
		_panel = panel("rules");
	}

	@AfterClass
	public static void close() {
		_model.close();
		_wb.close();
	}

	@Test
	public void splitPanesFollowOrientationAndDivider() throws Exception {
		JSplitPane split = gui(_panel, "split");
		JSplitPane inner = gui(_panel, "inner");
		assertEquals(JSplitPane.VERTICAL_SPLIT, (int) onEdt(() -> split.getOrientation()));
		assertEquals(JSplitPane.HORIZONTAL_SPLIT, (int) onEdt(() -> inner.getOrientation()));
		// The divider is polled because layout happens after the panel is shown; with height 400
		// and divider size 10, it must be within 2 pixels of 117.
		await(() -> Math.abs(split.getDividerLocation() - 0.3 * (split.getHeight() - split.getDividerSize())) <= 2);
	}

	@Test
	public void treeEntriesKeepDepthAndTag() throws Exception {
		JTree tree = gui(_panel, "tree");
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		assertEquals("[a, d]", "[" + root.getChildAt(0) + ", " + root.getChildAt(1) + "]");
		assertEquals("c", root.getChildAt(0).getChildAt(0).getChildAt(0).toString());
		doubleClick(tree, 2);
		// The press of the first click selects the row and sends an event of its own, which is
		// read before the double-click event.
		SmOmap event = _model.nextEvent();	// the press selects the node
		assertEquals("tree", event.get("widget"));
		event = _model.nextEvent();
		assertEquals("doubleclick", event.get("mouse"));
		// Row 2 is c, whose tag is 2; both selection keys carry that tag.
		assertEquals(2, new PelvonoListString((String) event.get("selection")).getTag());
		assertEquals(2, new PelvonoListString((String) event.get("selectiontree")).getTag());
	}

	@Test
	public void textMenuEventCarriesTheTextAndTheTopAttributes() throws Exception {
		JTextArea text = gui(_panel, "text");
		onEdt(() -> text.setText("line one\nline two"));
		pick(text, "Send");
		SmOmap event = _model.nextEvent();
		assertEquals("textMenu", event.get("widget"));
		assertEquals(4001, new PelvonoListString((String) event.get("selection")).getTag());
		assertEquals("line one\nline two", event.get("content"));
		assertEquals("show", event.get("queryMode"));
		// Clear Log is handled in the view itself: the text area is emptied.
		pick(text, "Clear Log");
		assertTrue(onEdt(() -> text.getText().isEmpty()));
	}

	@Test
	public void dbpathKeepsItsCaseAnEmptySelectionIsSentAndAListButtonAnswersWithoutAPick() throws Exception {
		// A second model on its own channel and view, so its events do not mix with those of
		// _model.
		Recorder model = new Recorder(_model._args, "model2", false);
		SystemMessage sub = new SystemMessage(_model._args.get("wbChannel"), "createSubscriber", null, null);
		sub.addRiriString("^+view=Second");
		model.sendSmToCell(sub);
		SystemMessage subscribe = model.next("subscribe");
		SystemMessage view = subscribe.replyFrom("model2", "action", null);
		view.addRiriString("^toppane+label=second+identifier=top+type=viewModel+model=model2");
		// "~a~~b" gives three entries, and the middle one is blank.
		view.addRiriString("^subpane+class=TreePane+identifier=tree+owner=top+contents=~a~~b");
		// dbpath travels in the same omap as the command and must keep its upper-case letters.
		view.addRiriString("^+command=createView,dbpath=/Data/Run1.db");
		model.sendSmToCell(view);
		RtPanel panel = panel("second");
		assertEquals("/Data/Run1.db", onEdt(() -> panel.getCmdArg("dbpath")));
		JTree tree = gui(panel, "tree");
		onEdt(() -> tree.setSelectionRow(1));	// the blank entry
		assertEquals("", model.nextEvent().get("selection"));

		for (String button : new String[] { "Select", "New" }) {
			SystemMessage dialog = subscribe.replyFrom("model2", "action", null);
			// Each pass shows a new list dialog, and a button is pressed while nothing in the list
			// is picked.
			dialog.addRiriString("^dialog+type=list+selector=l1+replySelector=l1+contents=~a~b+addButton=~Select~New");
			model.sendSmToCell(dialog);
			java.awt.Window d = await(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof Dialog_List && w.isShowing())
						return w;
				return null;
			});
			pick(d, button);	// nothing picked in the list
			assertEquals("\u001e" + button.replace("Select", "select"), model.nextEvent().get("selection"));
		}
		model.close();
	}

	/** Sends the riri omaps to the shown view, as its model does. */
	static void send(String... riri) {
		// Addressed to the panel's own receive channel, the way a model updates its view.
		SystemMessage sm = new SystemMessage(_panel.getTopWindow().getSmReceiveChannel(), "action", null, null);
		for (String r : riri)
			sm.addRiriString(r);
		_model.sendSmToCell(sm);
	}

	/**
	 * The timeout ends the test if the update key blocks the label instead of being passed over.
	 */
	@Test(timeout = 60000)
	public void anUpdateTheWidgetDoesNotTakeIsPassedOver() throws Exception {
		JLabel label = gui(_panel, "label");
		send("^label+update=now+contents=after");
		await(() -> label.getText().equals("after"));
	}

	@Test
	public void gridTakesAColumnCountBeforeItIsShownAndSelectsNamedCellsOfARow() throws Exception {
		send("^subpane+class=GridPane+identifier=grid+selectMode=cells+disableEvent=select+columnCount=2"
				+ "+setContents=~a~b~c~d+selectNames=~1~d");
		JTable grid = gui(_panel, "grid");
		assertEquals("2 rows, cell 1,1", onEdt(() -> grid.getRowCount() + " rows, cell " + grid.getSelectedRow() + "," + grid.getSelectedColumn()));
	}

	@Test
	public void scrollbarSendsOnlyValuesInItsRangeAndTheLastOfAFastDrag() throws Exception {
		send("^subpane+class=scrollbar+identifier=bar");
		JScrollBar bar = gui(_panel, "bar");
		// MouseWheelEvent takes scroll amount 3 and the notch count; at value 0 a notch up cannot
		// move the bar, so the first event read is 3.
		for (int notches : new int[] { -1, 1 }) {	// up at the top: nothing; then down one notch
			onEdt(() -> bar.dispatchEvent(new MouseWheelEvent(bar, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 1, 1, 0,
					false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, notches)));
			// Gives each wheel event time to be handled before the next one.
			Thread.sleep(100);
		}
		assertEquals("3", _model.nextEvent().get("selection"));
		// Both values are set in one event-thread task, and both must arrive in order.
		onEdt(() -> { bar.setValue(50); bar.setValue(80); });
		assertEquals("50", _model.nextEvent().get("selection"));
		assertEquals("80", _model.nextEvent().get("selection"));
	}

	@Test
	public void panelPaneDrawsInItsSizeAndSkipsABadPosition() throws Exception {
		// The size box spans x 100..300 and y 200..100, so 200@150 is its middle; moveto=x@110 is
		// skipped, so T is drawn at the middle, inside the region of w.
		send("^subpane+class=PanelPane+identifier=turtle+owner=top+contents=~size=100@200;300@100"
				+ "~widget=w~region=150@175;250@125~moveto=200@150~moveto=x@110~text=T");
		JComponent turtle = gui(_panel, "turtle");
		// Lays out the new subpane so that it gets a size.
		onEdt(() -> _panel.revalidate());
		Component label = await(() -> turtle.getWidth() > 0 && turtle.getComponentCount() == 1 ? turtle.getComponent(0) : null);
		assertEquals(turtle.getWidth() / 2, (int) onEdt(() -> label.getX()));	// at the pen, the middle
		onEdt(() -> turtle.dispatchEvent(new MouseEvent(turtle, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				turtle.getWidth() / 2, turtle.getHeight() / 2, 1, false, MouseEvent.BUTTON1)));
		assertEquals("w", _model.nextEvent().get("selection"));
	}
}
