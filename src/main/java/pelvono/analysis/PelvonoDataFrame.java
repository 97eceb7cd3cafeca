package pelvono.analysis;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rlinda2.RlindaSet;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

/**
 * An rLinda dataframe: a SQLite database of its own, in memory, on which operations run one after
 * the other until it is closed.
 *
 * An operation is one omap. Its entries other than find, tuple, rule and function are an object
 * query (for example ri.sys.Cid=...): the newest matching object is fetched from the object store
 * at targetDomain:targetChannel and its tables are copied in, replacing tables of the same name.
 * Its find, tuple, rule and function entries are then translated by RlindaSet and run on the
 * frame's tables, and their rows replace table results. A later operation can query results
 * (tuple=~results~...) or the tables loaded before.
 */
public class PelvonoDataFrame {

	private static final List<String> RLINDA_KEYS = Arrays.asList("find", "tuple", "rule", "function");

	private PelvonoAppPortal _portal;
	private String _guruChannel = "guru";
	private String _guruDomain = null;	// null: the portal's domain
	private Connection _conn;

	public PelvonoDataFrame(PelvonoAppPortal portal, HashMap<String,String> args) {
		_portal = portal;
		if (args.containsKey("targetChannel"))
			_guruChannel = args.get("targetChannel");
		if (args.containsKey("targetDomain"))
			_guruDomain = args.get("targetDomain");
		try {
			_conn = DriverManager.getConnection("jdbc:sqlite::memory:");
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot open the dataframe database: " + e.getMessage());
		}
	}

	/**
	 * Runs the operation op (see the class comment). Errors are logged, not thrown. The second
	 * argument is not used (the caller passes null).
	 */
	public void apply(SmOmap op, Object p2) {
		SmOmap query = new SmOmap();
		int[] counts = { 0, 0 };	// query entries, rLinda entries
		op.forEach((k, v) -> {
			if (k != null && RLINDA_KEYS.contains(k.toLowerCase())) {
				counts[1]++;
			} else {
				query.add(k, v);
				counts[0]++;
			}
		});
		try {
			if (counts[0] > 0) load(query);
			if (counts[1] == 0) return;
			String sql = RlindaSet.fromOmap(op).toSql();
			try (Statement stmt = _conn.createStatement()) {
				// built aside first, since the operation may read the current results
				stmt.executeUpdate("DROP TABLE IF EXISTS rtdf_next");
				stmt.executeUpdate("CREATE TABLE rtdf_next AS " + sql);
				stmt.executeUpdate("DROP TABLE IF EXISTS results");
				stmt.executeUpdate("ALTER TABLE rtdf_next RENAME TO results");
			}
		} catch (Exception e) {
			_portal.logError("Dataframe operation failed: " + e.getMessage());
		}
	}

	// Fetches the newest object matching query and copies its tables in.
	private void load(SmOmap query) throws Exception {
		String domain = _guruDomain != null ? _guruDomain : _portal.getDomain();
		SystemMessage request = new SystemMessage(domain + ":" + _guruChannel, "action", null, null);
		SmCborBuffer buf = request.getPayload();
		buf.startOmap("OA");
		buf.put("query");
		buf.put(query);
		buf.put("sort", "last");
		buf.end();
		request.setTimeOutSecs(30);
		SystemMessage reply = _portal.sendSyncSmToCell(request, null);
		if (reply.isError()) throw new Exception(reply.getError());
		reply.nextOmap();
		byte[] body = reply.nextBytes();
		if (body == null || body.length == 0) throw new Exception("No object body for " + query);

		File tmpFile = GuruObject.generateTmpFile("dataframe", ".sqlite");
		try (Statement stmt = _conn.createStatement()) {
			GuruUtilities.saveFile(tmpFile, body);
			try (PreparedStatement attach = _conn.prepareStatement("ATTACH DATABASE ? AS src")) {
				attach.setString(1, tmpFile.getAbsolutePath());
				attach.execute();
			}
			try {
				ArrayList<String> tables = new ArrayList<String>();
				try (ResultSet rs = stmt.executeQuery("SELECT name FROM src.sqlite_master"
						+ " WHERE type = 'table' AND name NOT LIKE 'sqlite%'")) {
					while (rs.next()) tables.add(rs.getString(1));
				}
				for (String t : tables) {
					String name = "\"" + t.replace("\"", "\"\"") + "\"";
					stmt.executeUpdate("DROP TABLE IF EXISTS main." + name);
					stmt.executeUpdate("CREATE TABLE main." + name + " AS SELECT * FROM src." + name);
				}
			} finally {
				stmt.execute("DETACH DATABASE src");
			}
		} finally {
			tmpFile.delete();
		}
	}

	/**
	 * The frame's open connection; it stays owned by the frame.
	 */
	public Connection getConnection() {
		return _conn;
	}

	public void close() {
		try {
			_conn.close();
		} catch (SQLException e) {
			_portal.logError("Dataframe close failed: " + e.getMessage());
		}
	}
}
