/*
 * Loads Lot A into the worksheet through a DatalogFixture tool run and checks its three grids,
 * found by pane name, and its two scrollbars. Each grid shows a window of 50 rows or 10 columns,
 * and moving a scrollbar moves that window, so after vertical 5 and horizontal 3 the first test is
 * 6 and the first device is D4.
 */
package pelvono.tools;

import static org.junit.Assert.assertEquals;
import static pelvono.tools.DatalogFixture.all;
import static pelvono.tools.DatalogFixture.await;
import static pelvono.tools.DatalogFixture.onEdt;
import static pelvono.tools.DatalogFixture.pane;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.portal.PelvonoAppPortal;
import pelvono.whiteboard.rtPanel.gridpane.GridJTable;

/**
 * The worksheet job: the store stand-in, the whiteboard server and the worksheet on the broker in
 * a fresh domain, with Lot A (60 tests, 25 parts) stored.
 */
public class WorksheetViewTest {

	/**
	 * A domain made new for this run, started once for all tests.
	 */
	static final HashMap<String,String> ARGS = DatalogFixture.args("t" + PelvonoAppPortal.shortUUID());
	static DatalogFixture.ToolRun _run;
	static JFrame _frame;

	@BeforeClass
	public static void start() throws Exception {
		_run = new DatalogFixture.ToolRun(ARGS);
		_frame = _run.open("pelvono.tools.PelvonoWorksheetView");
	}

	@AfterClass
	public static void stop() {
		_run.close();
	}

	@Test
	public void loadFillsTheWindowAndTheScrollbarsMoveIt() throws Exception {
		DatalogFixture.choose(DatalogFixture.load(_frame), "Lot A datalog");
		GridJTable tests = grid("tests"), data = grid("data"), devices = grid("devices");
		// Ready once tests and data have 50 rows and the tenth devices column holds D10, that is
		// 10 columns.
		await(() -> tests.getRowCount() == 50 && data.getRowCount() == 50 && "D10".equals(devices.getModel().getValueAt(0, 9)) ? "" : null);
		JScrollBar h = (JScrollBar)pane(_frame, "hscroll");
		JScrollBar v = (JScrollBar)pane(_frame, "vscroll");
		assertEquals(25, h.getMaximum());	// the highest part event order
		assertEquals(Arrays.asList("1", "5001", "uA"), cells(tests, 0, 0, 0, 1, 0, 2));
		assertEquals(10, data.getColumnCount());
		assertEquals(Arrays.asList("1.5", "2.0"), cells(data, 0, 0, 0, 1));	// test 1, parts 1 and 2
		assertEquals(Arrays.asList("D1", "P", "2"), cells(devices, 0, 0, 1, 0, 2, 0));	// part 1: device, pf, site

		// onEdt runs the lambda on the event thread and needs a value back, hence the empty
		// string.
		onEdt(() -> {
			v.setValue(5);
			return "";
		});
		await(() -> "6".equals(tests.getModel().getValueAt(0, 0)) ? "" : null);	// rows 6 .. 55
		onEdt(() -> {
			h.setValue(3);
			return "";
		});
		await(() -> "D4".equals(devices.getModel().getValueAt(0, 0)) ? "" : null);	// columns 4 .. 13
		// After both moves: device D13 ends the columns, data 8.0 is test 6 of part 4, and test
		// row 49 is 55.
		assertEquals(Arrays.asList("D13", "8.0", "55"), cells(devices, 0, 9, data, 0, 0, tests, 49, 0));
	}

	// =========================================================================

	static GridJTable grid(String pane) throws Exception {
		return (GridJTable)pane(_frame, pane);
	}

	/** Cells of a grid, or of the grids given before each row/column pair. */
	static List<Object> cells(Object... at) throws Exception {
		// A grid sets the current grid and the integers after it are read as row and column pairs;
		// cells(devices, 0, 9, data, 0, 0) gives devices at 0,9 then data at 0,0, and r is cut to
		// the n values read.
		return onEdt(() -> {
			Object[] r = new Object[at.length];
			GridJTable g = null;
			int n = 0;
			for (int i = 0; i < at.length; i++) {
				if (at[i] instanceof GridJTable)
					g = (GridJTable)at[i];
				else
					r[n++] = g.getModel().getValueAt((Integer)at[i], (Integer)at[++i]);
			}
			return Arrays.asList(Arrays.copyOf(r, n));
		});
	}
}
