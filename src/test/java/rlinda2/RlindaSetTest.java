package rlinda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;

/**
 * The rLinda statement sets the tools build, translated and run on a small ritdb1 table: the rows
 * they return.
 */
public class RlindaSetTest {

	private static final String TUPLE = "tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID"
		+ "~ritdb1.name~ritdb1.value~ritdb1.value2";
	private static Connection _db;

	// tests 1-3 (test 4 is no RESULT_INFO), part events 10-11, site 20, results R(event, test),
	// events 30-32 with sequences
	@BeforeClass
	public static void makeDatalog() throws Exception {
		_db = DriverManager.getConnection("jdbc:sqlite::memory:");
		_db.createStatement().execute("CREATE TABLE ritdb1(sequence, entityID, indexID, name, value, value2)");
		Object[][] rows = {
			{ 1, 0, "ENTITY_TYPE", "RESULT_INFO" }, { 1, 0, "RESULT_ORDER", 1 }, { 1, 0, "RESULT_NUMBER", 101 },
			{ 1, 0, "RESULT_UNITS_LABEL", "V" },
			{ 2, 0, "ENTITY_TYPE", "RESULT_INFO" }, { 2, 0, "RESULT_ORDER", 2 }, { 2, 0, "RESULT_NUMBER", 102 },
			{ 2, 0, "RESULT_UNITS_LABEL", "A" },
			{ 3, 0, "ENTITY_TYPE", "RESULT_INFO" }, { 3, 0, "RESULT_ORDER", 3 }, { 3, 0, "RESULT_NUMBER", 103 },
			{ 3, 0, "RESULT_UNITS_LABEL", "O'hm" },
			{ 4, 0, "ENTITY_TYPE", "OTHER" }, { 4, 0, "RESULT_ORDER", 2 }, { 4, 0, "RESULT_NUMBER", 999 },
			{ 10, 0, "ENTITY_TYPE", "PART_RESULT_EVENT" }, { 10, 0, "PART_ID", "dev1" }, { 10, 0, "PF", "P" },
			{ 10, 0, "SITE_INFO_EID", 20 }, { 10, 0, "PART_RESULT_EVENT_ORDER", 1 },
			{ 11, 0, "ENTITY_TYPE", "PART_RESULT_EVENT" }, { 11, 0, "PART_ID", "dev2" }, { 11, 0, "PF", "F" },
			{ 11, 0, "PART_RESULT_EVENT_ORDER", 2 },
			{ 20, 0, "SITE_ID", "site0" },
			{ 10, 1, "R", 1.5 }, { 10, 2, "R", 2.5 }, { 11, 1, "R", 3.5 },
			{ 30, 0, "ENTITY_TYPE", "EVENT" }, { 30, 0, "EVENT_SOURCE", "cellA" }, { 30, 0, "OEE_STATE", "RUN" },
			{ 30, 0, "EVENT_NUMBER", 1 },
			{ 31, 0, "ENTITY_TYPE", "EVENT" }, { 31, 0, "EVENT_SOURCE", "cellA" }, { 31, 0, "OEE_STATE", "IDLE" },
			{ 31, 0, "EVENT_NUMBER", 2 },
			{ 32, 0, "ENTITY_TYPE", "EVENT" }, { 32, 0, "EVENT_SOURCE", "cellB" }, { 32, 0, "OEE_STATE", "DOWN" },
			{ 32, 0, "EVENT_NUMBER", 3 },
		};
		PreparedStatement ins = _db.prepareStatement("INSERT INTO ritdb1 VALUES (?, ?, ?, ?, ?, NULL)");
		for (int i = 0; i < rows.length; i++) {
			ins.setInt(1, (Integer)rows[i][0] >= 30 ? 1000 + i : i);
			ins.setObject(2, rows[i][0]);
			ins.setObject(3, rows[i][1]);
			ins.setObject(4, rows[i][2]);
			ins.setObject(5, rows[i][3]);
			ins.executeUpdate();
		}
	}

	@AfterClass
	public static void closeDatalog() throws Exception {
		_db.close();
	}

	private static List<List<String>> rows(RlindaSet rl) throws Exception {
		List<List<String>> out = new ArrayList<List<String>>();
		try (Statement st = _db.createStatement(); ResultSet rs = st.executeQuery(rl.toSql())) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int c = 1; c <= n; c++) row.add(rs.getString(c));
				out.add(row);
			}
		}
		return out;
	}

	private static RlindaSet set(String... stmts) throws Exception {
		RlindaSet rl = new RlindaSet();
		for (String s : stmts) rl.addNonRiri(s);
		return rl;
	}

	private static Rlinda_Function list(RlindaSet rl, String var, String... ops) {
		Rlinda_Function f = Rlinda_Function.factory(var, "list", null, 0);
		rl.addFunction(f);
		f.setOperands(ops, 0, false);
		return f;
	}

	// PelvonoWorksheetView.getTests: a filter-only rule and a list on the sort variable
	@Test
	public void worksheetTestsAreTheResultInfoRowsOfTheWindow() throws Exception {
		RlindaSet rl = set("find=~set1~visRows~col1~col3", TUPLE, "function=~f1~sort~ASC~visRows",
			"rule=~set1~ritdb1~?eid~0~RESULT_ORDER~?visRows~_",
			"rule=~set1~ritdb1~?eid~0~ENTITY_TYPE~RESULT_INFO~_",
			"rule=~set1~ritdb1~?eid~0~RESULT_NUMBER~?col1~_",
			"rule=~set1~ritdb1~?eid~0~RESULT_UNITS_LABEL~?col3~_");
		list(rl, "visRows", "2", "3", "4");
		assertEquals(Arrays.asList(Arrays.asList("2", "102", "A"), Arrays.asList("3", "103", "O'hm")), rows(rl));
	}

	// getData: one cell per (row, column), missing results kept as null by the nullable function
	@Test
	public void worksheetDataKeepsACellForMissingResults() throws Exception {
		RlindaSet rl = set("find=~set1~data", TUPLE, "function=~f1~sort~ASC~visRows~visCols",
			"rule=~set1~ritdb1~?testId~_~RESULT_ORDER~?visRows~_",
			"rule=~set1~ritdb1~?eventId~_~PART_RESULT_EVENT_ORDER~?visCols~_",
			"function=~f2~nullable~data",
			"rule=~set1~ritdb1~?eventId~?testId~R~?data~_");
		list(rl, "visRows", "1", "3");
		list(rl, "visCols", "1", "2");
		List<String> cells = new ArrayList<String>();
		rows(rl).forEach(r -> cells.add(r.get(0)));
		assertEquals(Arrays.asList("1.5", "3.5", null, null), cells);
	}

	// getDevices: a variable bound to a value and used as an entityID, in a nullable chain
	@Test
	public void worksheetDevicesFollowTheSiteEntity() throws Exception {
		RlindaSet rl = set("find=~set1~device~result~site", TUPLE, "function=~f1~sort~ASC~visCols",
			"function=~f2~nullable~siteEid~site",
			"rule=~set1~ritdb1~?testId~_~ENTITY_TYPE~PART_RESULT_EVENT~_",
			"rule=~set1~ritdb1~?testId~_~PART_ID~?device~_",
			"rule=~set1~ritdb1~?testId~_~PF~?result~_",
			"rule=~set1~ritdb1~?testId~_~SITE_INFO_EID~?siteEid~_",
			"rule=~set1~ritdb1~?siteEid~_~SITE_ID~?site~_",
			"rule=~set1~ritdb1~?testId~_~PART_RESULT_EVENT_ORDER~?visCols~_");
		list(rl, "visCols", "1", "2", "3");
		assertEquals(Arrays.asList(Arrays.asList("dev1", "P", "site0"), Arrays.asList("dev2", "F", null)), rows(rl));
	}

	// EditGuruTextModel.getSqliteContents without selected keys: every row of the filtered entities
	@Test
	public void guruEntityFiltersGiveAllRowsOfMatchingEntities() throws Exception {
		RlindaSet rl = set("find=~set1~eid~iid~name~value~val2", TUPLE,
			"rule=~set1~ritdb1~?eid~?iid~?name~?value~?val2", "function=~f1~sort~ASC~eid");
		HashMap<String,Object> query = new HashMap<String,Object>();
		query.put("ENTITY_TYPE", "PART_RESULT_EVENT");
		query.put("PF", "F");
		query.forEach((k, v) -> {
			try { rl.addNonRiri("rule=~set1~ritdb1~?eid~_~" + k + "~" + v + "~_"); }
			catch (Exception e) { throw new RuntimeException(e); }
		});
		List<List<String>> rows = rows(rl);
		assertEquals(5, rows.size());
		rows.forEach(r -> assertEquals("11", r.get(0)));
	}

	// queryKeyTuples: one row per entity, a column per key, text and list filters
	@Test
	public void keyTuplesGiveOneRowPerEntity() throws Exception {
		HashMap<String,Object> query = new HashMap<String,Object>();
		query.put("ENTITY_TYPE", "PART_RESULT_EVENT");
		query.put("PF", new String[] { "P", "F" });
		RlindaSet rl = RlindaSet.queryKeyTuples(query,
			new ArrayList<String>(Arrays.asList("eId", "PART_ID", "SITE_INFO_EID")), null, "ritdb1");
		assertEquals(Arrays.asList(Arrays.asList("10", "dev1", "20"), Arrays.asList("11", "dev2", null)), rows(rl));
		assertTrue(rl.toString().startsWith("find=~set1~eId~PART_ID~SITE_INFO_EID\ntuple=~ritdb1~"));
	}

	// queryKeyRange: the distinct values of one name among the filtered entities
	@Test
	public void keyRangeGivesDistinctValues() throws Exception {
		HashMap<String,Object> query = new HashMap<String,Object>();
		query.put("ENTITY_TYPE", "RESULT_INFO");
		assertEquals(Arrays.asList(Arrays.asList("1"), Arrays.asList("2"), Arrays.asList("3")),
			rows(RlindaSet.queryKeyRange(query, "RESULT_ORDER", "ritdb1")));
	}

	// PelvonoEventStatusViewer's archive queries, read from riri: max with groupby, list and between
	@Test
	public void eventViewerQueriesFromOmaps() throws Exception {
		SmCborBuffer buf = new SmCborBuffer();
		buf.addRiriString("^query+find=~set1~eid~value~state~num+tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~_~?eid~EVENT_SOURCE~?value+rule=~set1~ritdb1~_~?eid~OEE_STATE~?state+rule=~set1~ritdb1~_~?eid~EVENT_NUMBER~?num+function=~f1~sort~DESC~eid+function=~~max~eid+function=~f2~groupby~value");
		buf.addRiriString("^query+replyApi=updateHistory+replyEvent=history+rLinda="
			+ "^+find=~set1~seq~eid~name~value"
			+ "+tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~_~?eid~ENTITY_TYPE~EVENT+"
			+ "rule=~set1~ritdb1~?seq~?eid~?name~?value"
			+ "+function=~f1~sort~ASC~eid"
			+ "+function=~name~list~OEE_STATE~EVENT_NUMBER~EVENT_CELL_ID"
			+ "+function=~seq~between~1031~1034");
		buf.rewind();
		assertEquals(Arrays.asList(Arrays.asList("32", "cellB", "DOWN", "3"), Arrays.asList("31", "cellA", "IDLE", "2")),
			rows(RlindaSet.fromOmap(buf.getOmap())));
		List<List<String>> history = rows(RlindaSet.fromOmap((SmOmap)buf.getOmap().get("rLinda")));
		assertEquals(Arrays.asList(Arrays.asList("1031", "30", "EVENT_NUMBER", "1"),
			Arrays.asList("1034", "31", "OEE_STATE", "IDLE")), history);
	}

	@Test
	public void badStatementsAreRejected() throws Exception {
		try {
			set("find=~set1~x", TUPLE, "rule=~set1~ritdb1~?x", "function=~f~median~x").toSql();
			throw new AssertionError("unknown function type accepted");
		} catch (RlindaParseException e) {
			assertTrue(e.getMessage().contains("median"));
		}
		try {
			set("find=~set1~y", TUPLE, "rule=~set1~ritdb1~?x").toSql();
			throw new AssertionError("unbound variable accepted");
		} catch (RlindaExecException e) {
			assertTrue(e.getMessage().contains("y"));
		}
	}
}
