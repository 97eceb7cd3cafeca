package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import rlinda2.RlindaSet;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Stand-in for the event archive, a server outside this repository. On channel `eventArchive`
 * (arg `channel`) it subscribes to the events of its domain (<source>/events/<id>/detail/...),
 * stores each one as an entity in table ritdb1 of the SQLite file given by arg `db` (default
 * target/eventArchive.sqlite): one row per field, sequence = the event time (EVENT_DTTM_UTC) in
 * ms after RitdbEvent's reference time. It answers OQ with the result of its `sql`, or of its
 * `rLinda` omap translated by RlindaSet, on that table, as the object store answers OQ.
 */
public class EventArchive extends PelvonoAppPortal {

	private static final String DTTM_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSS";

	private Connection _db;
	private long _lastEntityId = 0;

	public EventArchive(HashMap<String,String> args) throws SQLException {
		_args = args;
		_channel = args.getOrDefault("channel", "eventArchive");
		initConnection(args);
		_connection._nodeName = "eventArchive";
		File file = new File(args.getOrDefault("db", "target/eventArchive.sqlite"));
		file.getAbsoluteFile().getParentFile().mkdirs();
		_db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		try (Statement stmt = _db.createStatement()) {
			stmt.execute("CREATE TABLE IF NOT EXISTS ritdb1 (sequence INTEGER, entityID INTEGER, indexID INTEGER, name TEXT, value, value2)");
			ResultSet rs = stmt.executeQuery("SELECT max(entityID) FROM ritdb1");
			_lastEntityId = rs.getLong(1);
		}
		StandinReply.addEventDate(_db);
		createConnection(null);
		subscribe("+/events/+/detail/#");
	}

	public void passSmToApp(SystemMessage sm) {
		if (sm.getApi().equalsIgnoreCase("events")) {
			store(sm);
			return;
		}
		if (!sm.getApi().equalsIgnoreCase("action") && !sm.getApi().equalsIgnoreCase("queryHistory"))
			return;
		SmOmap op = sm.nextOmap();
		if (op == null || !(op.getName().equals("OQ") || op.getName().equals("query"))) {
			StandinReply.sendError(this, sm, "unknown request");
			return;
		}
		String sql = (String)op.get("sql");
		String error = null;
		try {
			if (op.get("rLinda") instanceof SmOmap)
				sql = RlindaSet.fromOmap((SmOmap)op.get("rLinda")).toSql();
		} catch (Exception e) {
			sql = null;
			error = e.getMessage();
		}
		if (sql == null && error == null)
			error = "no sql";
		StandinReply.answerOq(this, sm, op, _db, sql, error);
	}

	/**
	 * Stores an event (an optional metadata omap, then the event omap) as a new entity: its
	 * fields, those of the metadata it lacks, and EVENT_SRC_ID = the source channel when neither
	 * has one. An event without a readable EVENT_DTTM_UTC is left out.
	 */
	private void store(SystemMessage sm) {
		SmOmap first = sm.nextOmap();
		SmOmap metadata = first != null && first.getName().equals("metadata") ? first : null;
		SmOmap event = metadata != null ? sm.nextOmap() : first;
		if (event == null)
			return;
		RitdbEvent ev = new RitdbEvent(metadata, event);
		long seq;
		try {
			seq = RitdbEvent.eventTimeOfPattern((String)ev.get("EVENT_DTTM_UTC"), null, DTTM_PATTERN);
		} catch (RuntimeException e) {
			logError("event from " + sm.getChannel() + " without a valid EVENT_DTTM_UTC");
			return;
		}
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		event.forEach((k, v) -> rows.add(new Object[] {k, v}));
		if (metadata != null)
			metadata.forEach((k, v) -> { if (!event.containsKey(k)) rows.add(new Object[] {k, v}); });
		if (ev.get("EVENT_SRC_ID") == null)
			rows.add(new Object[] {"EVENT_SRC_ID", sm.getChannel()});
		long eid = ++_lastEntityId;
		try (PreparedStatement insert = _db.prepareStatement("INSERT INTO ritdb1 VALUES (?, ?, 0, ?, ?, NULL)")) {
			for (Object[] row : rows) {
				insert.setLong(1, seq);
				insert.setLong(2, eid);
				insert.setString(3, (String)row[0]);
				boolean plain = row[1] instanceof Long || row[1] instanceof Double || row[1] instanceof String;
				insert.setObject(4, plain ? row[1] : String.valueOf(row[1]));
				insert.addBatch();
			}
			_db.setAutoCommit(false);
			insert.executeBatch();
			_db.commit();
		} catch (SQLException e) {
			logError(e);
		} finally {
			try {
				_db.setAutoCommit(true);
			} catch (SQLException e) {}
		}
	}

	public static void main(String[] args) throws SQLException {
		EventArchive archive = new EventArchive(parseArgs(args));
		archive.monitorInput();
	}
}
