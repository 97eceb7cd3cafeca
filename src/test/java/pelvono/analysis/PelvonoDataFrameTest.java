/*
 * Runs a PelvonoDataFrame against a live broker: a GuruStore and a portal client join a fresh
 * domain, a small ritdb SQLite file is stored as an object, and two rtdf operations are applied in
 * turn. The first loads the object by its Cid and leaves its PART_ID rows, sorted by eid
 * descending, in results; the second reads only results. The results helper dumps that table after
 * each apply.
 */
package pelvono.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;
import standin.GuruStore;

/**
 * The analytics explorer's dataframe on a ritdb object of the object store stand-in: an operation
 * loads the object and leaves its rLinda rows in results, and the next one queries results.
 */
public class PelvonoDataFrameTest {

	@Test
	public void operationsLoadAnObjectAndBuildOnResults() throws Exception {
		HashMap<String,String> args = new HashMap<String,String>();
		args.put("broker", System.getProperty("broker", "tcp://localhost:1883"));
		args.put("domain", "t" + PelvonoAppPortal.shortUUID());
		File dir = Files.createTempDirectory("rtdf").toFile();
		args.put("store", dir.getPath());
		GuruStore store = new GuruStore(args);
		// Unsolicited messages are dropped; the test uses only the replies that sendSyncSmToCell
		// returns.
		PelvonoAppPortal client = new PelvonoAppPortal() {
			public void passSmToApp(SystemMessage sm) {}
		};
		client.initConnection(args);
		client.createConnection(null);
		try {
			// a datalog saved as a ritdb object
			File db = new File(dir, "datalog.sqlite");
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				Statement st = c.createStatement()) {
				// Entity 10 has PART_ID dev1, entity 11 has PART_ID dev2 and a PF row; the PF row
				// does not match the PART_ID rule, so it never reaches results.
				st.execute("CREATE TABLE ritdb1(sequence, entityID, indexID, name, value, value2)");
				st.execute("INSERT INTO ritdb1 VALUES (1, 10, 0, 'PART_ID', 'dev1', NULL),"
					+ " (2, 11, 0, 'PART_ID', 'dev2', NULL), (3, 11, 0, 'PF', 'F', NULL)");
			}
			// The OS omap names the format and title, the file follows it, and the first omap of
			// the reply carries the Cid that the first operation loads.
			SystemMessage os = new SystemMessage("guru", "action", null, null);
			SmCborBuffer b = os.getPayload();
			b.startOmap("OS");
			b.put("attributes");
			b.startOmap(null);
			b.put("ri.sys.ObjFormat", "ritdb");
			b.put("ri.sys.Title", "datalog");
			b.end();
			b.end();
			b.put(GuruUtilities.getFile(db));
			String cid = (String)client.sendSyncSmToCell(os, null).nextOmap().get("ri.sys.Cid");

			// as PelvonoAnalyticsExplorer applies the rlinda pane
			SmCborBuffer ops = new SmCborBuffer();
			// The rule binds the tuple columns in order: entityID to ?eid, name to the literal
			// PART_ID, value to ?part; sorting eid DESC puts (11, dev2) before (10, dev1).
			GuruUtilities.insertRiri("^rtdf+ri.sys.Cid=" + cid + "+find=~s~eid~part"
				+ "+tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID~ritdb1.name~ritdb1.value"
				+ "+rule=~s~ritdb1~?eid~_~PART_ID~?part+function=~f~sort~DESC~eid", ops);
			// No Cid here: it queries results, keeps eid 11 and finds only part, so one row with
			// dev2 remains.
			GuruUtilities.insertRiri("^rtdf+find=~s~part+tuple=~results~results.eid~results.part"
				+ "+rule=~s~results~11~?part", ops);
			ops.rewind();
			PelvonoDataFrame frame = new PelvonoDataFrame(client, args);
			// ops was rewound once, so each getOmap call takes the next operation.
			frame.apply(ops.getOmap(), null);
			assertEquals(Arrays.asList(Arrays.asList("11", "dev2"), Arrays.asList("10", "dev1")), results(frame));
			frame.apply(ops.getOmap(), null);
			assertEquals(Arrays.asList(Arrays.asList("dev2")), results(frame));
			frame.close();
			assertTrue(frame.getConnection().isClosed());
		} finally {
			client.close();
			store.close();
			// Reverse order deletes files before the directories that hold them.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	/**
	 * Every column is read with getString, so eid 11 compares as "11".
	 */
	private static List<List<String>> results(PelvonoDataFrame frame) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Statement st = frame.getConnection().createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM results")) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int c = 1; c <= n; c++) row.add(rs.getString(c));
				rows.add(row);
			}
		}
		return rows;
	}
}
