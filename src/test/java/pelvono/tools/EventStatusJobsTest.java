package pelvono.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelvono.tools.DatalogFixture.await;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RitdbEvent;
import pelvono.ritdbcharts.rcharts.EntityGridChart;
import pelvono.ritdbcharts.rcharts.EntityProgressChart;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.SmPortalWhiteboard;
import standin.EventArchive;

/**
 * The event status jobs as a user runs them: the whiteboard server and the event archive stand-in
 * on the broker (System property broker) in a fresh domain, sources publishing events, and the
 * viewer started as its README command (PelvonoModelPortal main, checkM=1) in its own process.
 */
public class EventStatusJobsTest {

	static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSS";
	static final String DOMAIN = "t" + PelvonoAppPortal.shortUUID();
	static final long NOW = System.currentTimeMillis();

	/** Publishes events as a source would. */
	static class Source extends PelvonoAppPortal {
		Source() {
			initConnection(args());
			createConnection(null);
		}

		@Override
		public void passSmToApp(SystemMessage sm) {
		}

		/** Sends riri omaps (a ^metadata omap, then the ^event omap) on <source>/events/1/detail. */
		void publish(String source, String... riri) {
			SystemMessage sm = new SystemMessage(source, "events", "1", null);
			sm.setTopicExtension("detail");
			for (String r : riri)
				sm.addRiriString(r);
			assertTrue(sendSmToCell(sm));
		}
	}

	static SmPortalWhiteboard _wb;
	static EventArchive _archive;
	static Source _source;
	static Process _viewer;
	static Frame _frame;
	static ArrayList<Frame> _seen = new ArrayList<Frame>();

	static HashMap<String,String> args() {
		HashMap<String,String> args = new HashMap<String,String>();
		args.put("broker", System.getProperty("broker", "tcp://localhost:1883"));
		args.put("domain", DOMAIN);
		return args;
	}

	static String dttm(long minutesAgo) {
		return DateTimeFormatter.ofPattern(PATTERN).withZone(ZoneOffset.UTC)
				.format(Instant.ofEpochMilli(NOW - minutesAgo * 60000));
	}

	@BeforeClass
	public static void start() throws Exception {
		_wb = new SmPortalWhiteboard(args());
		HashMap<String,String> a = args();
		File db = File.createTempFile("eventArchive", ".sqlite");
		db.deleteOnExit();
		a.put("db", db.getPath());
		_archive = new EventArchive(a);
		_source = new Source();
		// history the viewer's first check finds: p1 productive 2 h ago, down 1 h ago; p2 now
		_source.publish("p1", "^event+EVENT_DTTM_UTC=" + dttm(120) + "+EVENT_CELL_ID=p1+OEE_STATE=productive");
		_source.publish("p1", "^event+EVENT_DTTM_UTC=" + dttm(60) + "+EVENT_CELL_ID=p1+OEE_STATE=down");
		_source.publish("p2", "^event+EVENT_DTTM_UTC=" + dttm(0) + "+EVENT_CELL_ID=p2+OEE_STATE=engineering");
		await(() -> query("SELECT count(*) FROM ritdb1 WHERE name = 'OEE_STATE'").equals(Arrays.asList(3L)) ? "" : null);
		_viewer = viewer("checkM=1");
		_frame = await(EventStatusJobsTest::newFrame);
	}

	@AfterClass
	public static void stop() {
		_viewer.destroy();
		_source.close();
		_archive.close();
	}

	@Test
	public void archiveStoresEventRowsAndAnswersTheViewersQuery() throws Exception {
		_source.publish("q1", "^metadata+EVENT_SOURCE=line q", "^event+EVENT_DTTM_UTC=" + dttm(5) + "+EVENT_CELL_ID=q1+OEE_STATE=setup");
		long seq = RitdbEvent.eventTimeOfPattern(dttm(5), null, PATTERN);
		List<Object> rows = await(() -> {
			List<Object> r = query("SELECT r0.sequence, r0.value, r1.value FROM ritdb1 r0 JOIN ritdb1 r1 "
					+ "ON r1.entityID = r0.entityID AND r1.name = 'EVENT_SOURCE' "
					+ "WHERE r0.name = 'EVENT_SRC_ID' AND r0.value = 'q1'");
			return r.isEmpty() ? null : r;
		});
		// sequence is the event time (a Long), EVENT_SRC_ID the source, metadata fields are stored too
		assertEquals(Arrays.asList(seq, "q1", "line q"), rows);
	}

	@Test
	public void eventsShowInTheStatusGridAndALaterEventChangesItsTile() throws Exception {
		EntityGridChart grid = await(() -> component(_frame, EntityGridChart.class));
		_source.publish("g1", "^metadata+EVENT_SOURCE=g1", "^event+EVENT_DTTM_UTC=" + dttm(0) + "+EVENT_CELL_ID=G1+OEE_STATE=productive+EVENT_ACTIVITY=lot 7");
		_source.publish("g2", "^event+EVENT_DTTM_UTC=" + dttm(0) + "+EVENT_CELL_ID=g2+OEE_STATE=down");
		await(() -> tile(grid, "g2"));
		assertArrayEquals(new String[] {"productive", "lot 7"}, tile(grid, "g1"));
		assertArrayEquals(new String[] {"down", null}, tile(grid, "g2"));
		_source.publish("g1", "^event+EVENT_DTTM_UTC=" + dttm(0) + "+EVENT_CELL_ID=g1+OEE_STATE=setup+EVENT_ACTIVITY=change");
		await(() -> "setup".equals(tile(grid, "g1")[0]) ? "" : null);
		paint(grid);	// a tile without activity text paints
	}

	@Test
	public void progressChartFillsFromTheArchiveOnTheFirstCheck() throws Exception {
		EntityProgressChart chart = await(() -> component(_frame, EntityProgressChart.class));
		Integer[] p2 = await(() -> states(chart, "p2"));
		Integer[] p1 = states(chart, "p1");
		// 480 one-minute slots ending with p2's minute: productive (2) from 120 min before, then down (3)
		assertEquals(Integer.valueOf(0), p1[300]);
		assertEquals(Integer.valueOf(2), p1[400]);
		assertEquals(Integer.valueOf(3), p1[479]);
		assertEquals(Integer.valueOf(6), p2[479]);	// engineering in the newest minute
		// the background is cleared: a corner that nothing draws on is white, not the image's black
		assertEquals(Color.WHITE.getRGB(), paint(chart).getRGB(chart.getWidth() - 1, chart.getHeight() - 1));
	}

	@Test
	public void closingTheWindowEndsTheViewer() throws Exception {
		Process viewer = viewer("monitor=none");
		Frame frame = await(EventStatusJobsTest::newFrame);
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue("viewer still running", viewer.waitFor(15, TimeUnit.SECONDS));
	}

	// =========================================================================

	/** Starts the viewer as its README says, in its own process. */
	static Process viewer(String option) throws Exception {
		_seen.addAll(Arrays.asList(Frame.getFrames()));
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"pelvono.models.PelvonoModelPortal", "model=pelvono.tools.PelvonoEventStatusViewer", option,
				"broker=" + args().get("broker"), "domain=" + DOMAIN)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	static Frame newFrame() {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && !_seen.contains(f) && f.getTitle().contains("event status"))
				return f;
		return null;
	}

	/** Rows of a sync OQ to the archive, row after row. */
	static List<Object> query(String sql) {
		SystemMessage sm = new SystemMessage("eventArchive", "action", null, null);
		sm.getPayload().startOmap("OQ");
		sm.getPayload().put("sql", sql);
		sm.getPayload().end();
		SystemMessage reply = _source.sendSyncSmToCell(sm, null);
		assertTrue(reply.getError(), !reply.isError());
		SmArray values = reply.nextOmap().getArray("values");
		ArrayList<Object> rows = new ArrayList<Object>();
		for (values.positionAtStart(); !values.atEnd(); )
			rows.add(values.getNext());
		return rows;
	}

	/** The tile of a cell: its state and its text; null while there is none. */
	static String[] tile(EntityGridChart grid, String cell) {
		Object e = ((HashMap<?,?>)field(grid, "_entityMap")).get(cell);
		return e == null ? null : new String[] {(String)field(e, "state"), (String)field(e, "label1")};
	}

	/** The slot states of a cell's row; null while there is none. */
	static Integer[] states(EntityProgressChart chart, String cell) {
		Object c = ((HashMap<?,?>)field(chart, "_cellMap")).get(cell);
		return c == null ? null : (Integer[])field(c, "state");
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static BufferedImage paint(Component c) throws Exception {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> c.paint(image.getGraphics()));
		return image;
	}

	static <T extends Component> T component(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container && component((Container)k, type) != null)
				return component((Container)k, type);
		}
		return null;
	}

}
