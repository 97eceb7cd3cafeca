/*
 * Drives the chart portal as a user would: a ToolRun started once for the class opens its window,
 * and each test works Swing on the event thread through the fixture's onEdt, await and button
 * helpers. The frame, its loaded datalog and the requests recorded to channel guru are shared by
 * all tests, so loading a datalog changes what the next test starts from. Checks on traffic count
 * KT, KA and OQ requests in _requests, either all of them or only those after a saved count.
 */
package pelvono.tools;

import static org.junit.Assert.assertEquals;
import static pelvono.tools.DatalogFixture.all;
import static pelvono.tools.DatalogFixture.await;
import static pelvono.tools.DatalogFixture.onEdt;
import static pelvono.tools.DatalogFixture.pane;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataset;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.XChartPanel;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.rtPanel.RtPanel;
import pelvono.whiteboard.rtPanel.SimpleGuruChooser;
import pelvono.whiteboard.rtPanel.SimpleGuruSave;
import pelvono.whiteboard.rtPanel.gridpane.GridJTable;

/**
 * The guruChooser and chart portal jobs: the store stand-in, the whiteboard server and the chart
 * portal on the broker in a fresh domain, with Lot A (DEV1), Lot B (DEV2) and a text object stored.
 */
public class ChartPortalTest {

	/**
	 * The subscription in guruRequests matches only this domain, so a unique domain keeps other
	 * runs on the broker out of _requests.
	 */
	static final HashMap<String,String> ARGS = DatalogFixture.args("t" + PelvonoAppPortal.shortUUID());
	static DatalogFixture.ToolRun _run;
	static List<SmOmap> _requests;
	static JFrame _frame;

	@BeforeClass
	public static void start() throws Exception {
		_run = new DatalogFixture.ToolRun(ARGS);
		// ToolRun has already saved the try objects synchronously, so those OS requests are not
		// recorded.
		_requests = DatalogFixture.guruRequests(ARGS);
		_frame = _run.open("pelvono.tools.PelvonoChartPortal");
	}

	@AfterClass
	public static void stop() {
		_run.close();
	}

	@Test
	public void chooserFiltersShowsAttributesAndReturnsNothingWithoutAChosenRow() throws Exception {
		String title = _frame.getTitle();
		SimpleGuruChooser chooser = DatalogFixture.load(_frame);
		List<GridJTable> tables = all(chooser, GridJTable.class);
		JComboBox<?> devices = all(chooser, JComboBox.class).get(0);
		// Three objects are stored, but the chooser's query limits ObjClass to RITdb.Datalog, as
		// the KT assertion below shows.
		await(() -> tables.get(0).getRowCount() == 2 && devices.getItemCount() == 2 ? "" : null);	// not the text object
		onEdt(() -> {
			devices.setSelectedItem("DEV2");
			return "";
		});
		await(() -> tables.get(0).getRowCount() == 1 ? "" : null);
		SmOmap kt = last("KT");
		assertEquals("{ri.mes.DeviceID=DEV2, ri.sys.SortOrder=1, ri.sys.ObjClass=RITdb.Datalog, ri.sys.ObjFormat=ritdb}",
				kt.get("query").toString());
		assertEquals("[ri.sys.Title, ri.sys.CreationDate, ri.sys.Cid]", kt.get("keys").toString());
		onEdt(() -> {
			all(chooser, JCheckBox.class).get(0).doClick();	// Local Scope
			// Choosing a row sends KA for its attributes, with scope local from the box ticked
			// just before.
			tables.get(0).setRowSelectionInterval(0, 0);
			return "";
		});
		await(() -> tables.get(1).getRowCount() > 1 ? "" : null);
		assertEquals("local", last("KA").get("scope"));
		assertEquals(Arrays.asList("ri.mes.DeviceID", "DEV2"),
				onEdt(() -> Arrays.asList(tables.get(1).getValueAt(0, 0), tables.get(1).getValueAt(0, 1))));
		onEdt(() -> {	// Add Column on the attribute row ri.mes.DeviceID
			tables.get(1).setRowSelectionInterval(0, 0);
			((JMenuItem)tables.get(1).getComponentPopupMenu().getComponent(0)).doClick();
			return "";
		});
		await(() -> "DEV2".equals(tables.get(0).getValueAt(0, 2)) ? "" : null);
		// Add Column inserts DeviceID before Cid in the KT keys, and the refilled table shows DEV2
		// at column 2.
		assertEquals("[ri.sys.Title, ri.sys.CreationDate, ri.mes.DeviceID, ri.sys.Cid]", last("KT").get("keys").toString());
		int sent = _requests.size();
		ArrayList<Throwable> thrown = new ArrayList<Throwable>();
		// Collects exceptions escaping on other threads, such as later work after OK or Cancel.
		Thread.setDefaultUncaughtExceptionHandler((th, e) -> thrown.add(e));
		DatalogFixture.button(chooser, "OK");	// the refill dropped the row: nothing is chosen
		SimpleGuruChooser second = DatalogFixture.load(_frame);
		List<GridJTable> again = all(second, GridJTable.class);
		await(() -> again.get(0).getRowCount() == 2 ? "" : null);
		onEdt(() -> {
			again.get(0).setRowSelectionInterval(0, 0);
			return "";
		});
		DatalogFixture.button(second, "Cancel");
		// Gives any late OQ or exception time to arrive before the checks.
		Thread.sleep(1000);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(title, _frame.getTitle());
		// Neither OK without a row nor Cancel with one may load a datalog or change the title.
		assertEquals(0, requests(sent, "OQ").size());
		assertEquals("[]", thrown.toString());
	}

	@Test
	public void loadFillsChartsAndATestRowDrawsItsValuesOnce() throws Exception {
		DatalogFixture.choose(DatalogFixture.load(_frame), "Lot A datalog");
		await(() -> _frame.getTitle().equals("Lot A datalog") ? "" : null);
		CategoryChart pf = chart("pf");
		CategoryChart fails = chart("fails");
		GridJTable tests = (GridJTable)pane(_frame, "tests");
		// Lot A has 60 tests and only tests 1 to 5 ever fail, hence five series in fails, while pf
		// holds P and F.
		await(() -> tests.getRowCount() == 60 && fails.getSeriesMap().size() == 5 && pf.getSeriesMap().size() == 2 ? "" : null);
		// Part p fails test i when p is a multiple of i+2, so it fails when divisible by 3, 4, 5,
		// 6 or 7: 17 of 25 parts fail and 8 pass.
		assertEquals("[P, F]", pf.getSeriesMap().keySet().toString());
		assertEquals(Arrays.asList(17), pf.getSeriesMap().get("F").getYData());	// parts failing any of tests 1-5
		assertEquals(Arrays.asList(8), fails.getSeriesMap().get("test_1").getYData());	// parts 3, 6 .. 24
		assertEquals("test_3", tests.getValueAt(2, 1));

		int sent = _requests.size();
		JFreeChart xy = ((ChartPanel)pane(_frame, "chart")).getChart();
		onEdt(() -> {
			tests.setRowSelectionInterval(2, 2);
			return "";
		});
		await(() -> xy.getTitle().getText().equals("test_3") ? "" : null);
		XYDataset points = xy.getXYPlot().getDataset();	// (part event order, value) pairs
		assertEquals(25, points.getItemCount(0));
		// x is the part's event order 1 to 25 and y is test 3's value 3 + (p % 5) * 0.5, which is
		// 3.5 for part 1.
		assertEquals(Arrays.asList(1.0, 3.5, 25.0), Arrays.asList(points.getXValue(0, 0), points.getYValue(0, 0), points.getXValue(0, 24)));
		onEdt(() -> {	// the same row once more, through its other cell
			tests.changeSelection(2, 1, false, false);
			return "";
		});
		Thread.sleep(1000);
		// Selecting the same row again must not query again, so only one OQ is sent after the
		// count.
		assertEquals(1, requests(sent, "OQ").size());

		DatalogFixture.choose(DatalogFixture.load(_frame), "Lot B datalog");	// the same row of the next datalog
		await(() -> _frame.getTitle().equals("Lot B datalog") && tests.getRowCount() == 12 ? "" : null);
		onEdt(() -> {
			tests.clearSelection();
			tests.setRowSelectionInterval(2, 2);
			return "";
		});
		// Lot B has 15 parts, so the redrawn test_3 has 15 points.
		await(() -> xy.getXYPlot().getDataset().getItemCount(0) == 15 ? "" : null);
	}

	@Test
	public void attributeMenusBeforeARowIsChosenDoNothing() throws Exception {
		// No row is chosen yet, so the attribute menus below have nothing to act on.
		SimpleGuruChooser chooser = DatalogFixture.load(_frame);
		GridJTable attrs = all(chooser, GridJTable.class).get(1);
		// An exception in either handler would come back through invokeAndWait and fail the test.
		onEdt(() -> {	// Add Column, Add Filter
			((JMenuItem)attrs.getComponentPopupMenu().getComponent(0)).doClick();
			((JMenuItem)attrs.getComponentPopupMenu().getComponent(3)).doClick();
			return "";
		});
		DatalogFixture.button(chooser, "Cancel");

		SystemMessage open = new SystemMessage("view", "action", null, null);
		open.addRiriString("^dialog+type=gurusave+label=Save+saveAttributes=^+a=1^");
		all(_frame, RtPanel.class).get(0).receiveSystemMessage(open);
		SimpleGuruSave save = await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof SimpleGuruSave)
					return (SimpleGuruSave)w;
			return null;
		});
		GridJTable table = all(save, GridJTable.class).get(0);
		onEdt(() -> {	// the right-click menu's Delete Key, Edit Value, Pick Value
			// A right click at (5, 5) opens the table's popup, and its items are then searched for
			// in every window.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
			for (Window w : Window.getWindows())
				for (JMenuItem item : all(w, JMenuItem.class))
					if (Arrays.asList("Delete Key", "Edit Value", "Pick Value").contains(item.getText()))
						item.doClick();
			return "";
		});
		DatalogFixture.button(save, "Cancel");
	}

	// =========================================================================

	static CategoryChart chart(String pane) throws Exception {
		return (CategoryChart)((XChartPanel<?>)pane(_frame, pane)).getChart();
	}

	/** The requests named op sent since the first count ones. */
	static List<SmOmap> requests(int count, String op) {
		// _requests is a synchronized list appended to by the MQTT callback thread, so iterating a
		// subList needs its lock; count must not exceed the list's size.
		ArrayList<SmOmap> r = new ArrayList<SmOmap>();
		synchronized (_requests) {
			for (SmOmap o : _requests.subList(count, _requests.size()))
				if (o.getName().equals(op))
					r.add(o);
		}
		return r;
	}

	static SmOmap last(String op) {
		List<SmOmap> r = requests(0, op);
		// The latest request named op since the start; at least one must have been recorded.
		return r.get(r.size() - 1);
	}
}
