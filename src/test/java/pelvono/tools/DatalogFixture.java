package pelvono.tools;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import pelvono.models.PelvonoModelPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.rtPanel.RtPanel;
import pelvono.whiteboard.rtPanel.RtWidget_;
import pelvono.whiteboard.rtPanel.SimpleGuruChooser;
import pelvono.whiteboard.SmPortalWhiteboard;
import pelvono.whiteboard.rtPanel.gridpane.GridJTable;
import standin.GuruStore;

/**
 * Test helper for the chart portal and worksheet jobs: makes a datalog (a ritdb SQLite body, table ritdb1) and saves it in the guru store
 * with OS. Rows, as the chart portal's and worksheet's SQL read them:
 * test entities (indexID 0): ENTITY_TYPE=RESULT_INFO, RESULT_ID, RESULT_NAME, RESULT_ORDER 1..n,
 * RESULT_NUMBER, RESULT_UNITS_LABEL; site entities: ENTITY_TYPE=SITE_INFO, SITE_ID;
 * part events: ENTITY_TYPE=PART_RESULT_EVENT, PART_ID, PF (P/F), PART_RESULT_EVENT_ORDER 1..m,
 * SITE_INFO_EID (the site's entityID) and one R row per test (indexID = the test's entityID,
 * value = measurement, value2 = FV failed / PV passed). Numbers are stored as numbers.
 * Test i fails on every part whose order is a multiple of i+2, for the first 5 tests.
 *
 * main: saves two datalogs (devices DEV1, DEV2) and one text object in a running store:
 * java -cp ... pelvono.tools.DatalogFixture [broker=..] [domain=..]
 */
public class DatalogFixture {

	/** The SQLite file of a datalog with the given number of tests and parts. */
	public static byte[] make(int tests, int parts) throws Exception {
		File f = File.createTempFile("datalog", ".sqlite");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			c.createStatement().execute("CREATE TABLE ritdb1(sequence INTEGER, entityID, indexID, name, value, value2)");
			c.setAutoCommit(false);
			PreparedStatement ins = c.prepareStatement("INSERT INTO ritdb1 VALUES(?,?,?,?,?,?)");
			long[] seq = {0};
			Row row = (eid, iid, name, value, value2) -> {
				ins.setLong(1, ++seq[0] * 1000);
				ins.setLong(2, eid);
				ins.setLong(3, iid);
				ins.setString(4, name);
				ins.setObject(5, value);
				ins.setObject(6, value2);
				ins.executeUpdate();
			};
			for (int s = 1; s <= 2; s++) {
				row.add(s, 0, "ENTITY_TYPE", "SITE_INFO", null);
				row.add(s, 0, "SITE_ID", s, null);
			}
			for (int i = 1; i <= tests; i++) {
				long t = 100 + i;
				row.add(t, 0, "ENTITY_TYPE", "RESULT_INFO", null);
				row.add(t, 0, "RESULT_ID", 1000 + i, null);
				row.add(t, 0, "RESULT_NAME", "test_" + i, null);
				row.add(t, 0, "RESULT_ORDER", i, null);
				row.add(t, 0, "RESULT_NUMBER", 5000 + i, null);
				row.add(t, 0, "RESULT_UNITS_LABEL", i % 2 == 0 ? "mV" : "uA", null);
			}
			for (int p = 1; p <= parts; p++) {
				long e = 10000 + p;
				boolean failed = false;
				row.add(e, 0, "ENTITY_TYPE", "PART_RESULT_EVENT", null);
				row.add(e, 0, "PART_ID", "D" + p, null);
				row.add(e, 0, "PART_RESULT_EVENT_ORDER", p, null);
				row.add(e, 0, "SITE_INFO_EID", 1 + p % 2, null);
				for (int i = 1; i <= tests; i++) {
					boolean fail = i <= 5 && p % (i + 2) == 0;
					failed |= fail;
					row.add(e, 100 + i, "R", i + (p % 5) * 0.5, fail ? "FV" : "PV");
				}
				row.add(e, 0, "PF", failed ? "F" : "P", null);
			}
			c.commit();
		}
		byte[] body = Files.readAllBytes(f.toPath());
		f.delete();
		return body;
	}

	interface Row {
		void add(long eid, long iid, String name, Object value, Object value2) throws Exception;
	}

	/** Saves an object in the store on channel guru (OS, sync); returns its Cid. */
	public static String save(PelvonoAppPortal portal, String guru, String objClass, String format, String device,
			String title, byte[] body) {
		SystemMessage sm = new SystemMessage(guru, "action", null, null);
		SmCborBuffer buf = sm.getPayload();
		buf.startOmap("OS");
		buf.put("attributes");
		buf.startOmap(null);
		buf.put("ri.sys.ObjClass", objClass);
		buf.put("ri.sys.ObjFormat", format);
		buf.put("ri.sys.SortOrder", "1");
		buf.put("ri.mes.DeviceID", device);
		buf.put("ri.sys.Title", title);
		buf.end();
		buf.end();
		buf.put(body);
		SystemMessage reply = portal.sendSyncSmToCell(sm, null);
		if (reply.isError())
			throw new IllegalStateException(reply.getError());
		return (String) reply.nextOmap().get("ri.sys.Cid");
	}

	/** A portal that only sends. */
	public static PelvonoAppPortal sender(HashMap<String, String> args) {
		PelvonoAppPortal p = new PelvonoAppPortal() {
			public void passSmToApp(SystemMessage sm) {
			}
		};
		p.initConnection(args);
		p.createConnection(null);
		return p;
	}

	public static void main(String[] argv) throws Exception {
		PelvonoAppPortal p = sender(PelvonoAppPortal.parseArgs(argv));
		saveTryObjects(p, "guru");
		p.close();
		System.exit(0);
	}

	/** The objects of a try: Lot A (DEV1, 60 tests, 25 parts), Lot B (DEV2), a text object; Lot A's Cid. */
	public static String saveTryObjects(PelvonoAppPortal p, String guru) throws Exception {
		String cid = save(p, guru, "RITdb.Datalog", "ritdb", "DEV1", "Lot A datalog", make(60, 25));
		save(p, guru, "RITdb.Datalog", "ritdb", "DEV2", "Lot B datalog", make(12, 15));
		save(p, guru, "Text", "txt", "DEV1", "Notes", "notes".getBytes());
		return cid;
	}

	// =========================================================================
	// for the job tests

	/** The test's broker and a domain of its own. */
	public static HashMap<String, String> args(String domain) {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("broker", System.getProperty("broker", "tcp://localhost:1883"));
		args.put("domain", domain);
		return args;
	}

	/** Records the first omap of every request to channel guru. */
	public static List<SmOmap> guruRequests(HashMap<String, String> args) throws Exception {
		List<SmOmap> got = Collections.synchronizedList(new ArrayList<SmOmap>());
		MqttClient c = new MqttClient(args.get("broker"), PelvonoAppPortal.shortUUID(), new MemoryPersistence());
		c.connect();
		c.subscribe("+/" + args.get("domain") + "/guru/action/#",
				(topic, m) -> got.add(SystemMessage.fromWire(topic, m.getPayload()).nextOmap()));
		return got;
	}

	/** The value once found is not null, run on the event thread; fails after 15 s. */
	public static <T> T await(Supplier<T> found) throws Exception {
		for (int i = 0; i < 150; i++) {
			T t = onEdt(found);
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("not seen in 15 s");
	}

	public static <T> T onEdt(Supplier<T> s) throws Exception {
		ArrayList<T> r = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> r.add(s.get()));
		return r.get(0);
	}

	/** The components of type in c, in tree order. */
	public static <T> List<T> all(Container c, Class<T> type) {
		ArrayList<T> r = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				r.add(type.cast(k));
			if (k instanceof Container)
				r.addAll(all((Container)k, type));
		}
		return r;
	}

	/** The Swing component of the widget id in the window's panel. */
	public static Object pane(JFrame frame, String id) throws Exception {
		Field f = RtWidget_.class.getDeclaredField("_guiComponent");
		f.setAccessible(true);
		return f.get(all(frame, RtPanel.class).get(0).getWidgetNamed(id));
	}

	/** The whiteboard window shown since seen was taken. */
	public static JFrame newFrame(List<Window> seen) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && !seen.contains(w))
				return (JFrame)w;
		return null;
	}

	/** Clicks Data > Load and returns the chooser it opens. */
	public static SimpleGuruChooser load(JFrame frame) throws Exception {
		await(() -> frame.getJMenuBar() != null && frame.getJMenuBar().getMenuCount() > 0
			&& frame.getJMenuBar().getMenu(0).getItemCount() > 0 ? "" : null);
		onEdt(() -> {
			frame.getJMenuBar().getMenu(0).getItem(0).doClick();
			return "";
		});
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof SimpleGuruChooser)
					return (SimpleGuruChooser)w;
			return null;
		});
	}

	/** In the chooser: selects the object titled title, waits for its attributes, presses OK. */
	public static void choose(SimpleGuruChooser chooser, String title) throws Exception {
		List<GridJTable> tables = all(chooser, GridJTable.class);
		int row = await(() -> {
			for (int i = 0; i < tables.get(0).getRowCount(); i++)
				if (title.equals(tables.get(0).getValueAt(i, 0)))
					return i;
			return null;
		});
		onEdt(() -> {
			tables.get(0).setRowSelectionInterval(row, row);
			return "";
		});
		await(() -> tables.get(1).getRowCount() > 1 ? "" : null);
		button(chooser, "OK");
	}

	public static void button(Container c, String text) throws Exception {
		onEdt(() -> {
			for (JButton b : all(c, JButton.class))
				if (b.getText().equals(text))
					b.doClick();
			return "";
		});
	}

	/** The store stand-in with the try objects and the whiteboard server; open() then starts a tool. */
	public static class ToolRun {
		GuruStore _store;
		SmPortalWhiteboard _wb;
		PelvonoAppPortal _sender;
		PelvonoModelPortal _tool;
		HashMap<String,String> _args;

		public ToolRun(HashMap<String,String> args) throws Exception {
			_args = args;
			HashMap<String,String> a = new HashMap<String,String>(args);
			a.put("store", Files.createTempDirectory("guru").toString());
			_store = new GuruStore(a);
			_wb = new SmPortalWhiteboard(args);
			_sender = sender(args);
			saveTryObjects(_sender, "guru");
		}

		/** Starts the model as its main does and gives its new window. */
		public JFrame open(String model) throws Exception {
			List<Window> seen = Arrays.asList(Window.getWindows());
			HashMap<String,String> t = new HashMap<String,String>(_args);
			t.put("model", model);
			_tool = new PelvonoModelPortal(null, t);
			return await(() -> newFrame(seen));
		}

		public void close() {
			_tool.close();
			_wb.close();
			_sender.close();
			_store.close();
		}
	}
}
