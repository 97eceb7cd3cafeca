package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.tools.DatalogFixture;

/**
 * The rules the guru jobs rest on, through the object store stand-in on the broker (System
 * property broker), in a fresh domain: query matching, revisions, OQ on a ritdb body.
 */
public class GuruStoreTest {

	static HashMap<String,String> _args = new HashMap<String,String>();
	static GuruStore _store;
	static LinkedBlockingQueue<SystemMessage> _got = new LinkedBlockingQueue<SystemMessage>();
	static PelvonoAppPortal _client;

	@BeforeClass
	public static void start() throws Exception {
		_args.putAll(DatalogFixture.args("t" + PelvonoAppPortal.shortUUID()));
		_args.put("store", Files.createTempDirectory("guru").toString());
		_store = new GuruStore(_args);
		_client = new PelvonoAppPortal() {
			public void passSmToApp(SystemMessage sm) {
				_got.add(sm);
			}
		};
		_client.initConnection(_args);
		_client.createConnection(null);
	}

	@AfterClass
	public static void stop() {
		_client.close();
		_store.close();
	}

	/** A sync request: op{entries..., query: {k: v}} where a String[] value gives an array. */
	static SystemMessage ask(String op, String[] entries, Object... query) {
		SystemMessage sm = new SystemMessage("guru", "action", null, null);
		SmCborBuffer buf = sm.getPayload();
		buf.startOmap(op);
		for (int i = 0; i < entries.length; i += 2)
			buf.put(entries[i], entries[i + 1]);
		SmOmap q = new SmOmap();
		for (int i = 0; i < query.length; i += 2)
			q.add((String)query[i], query[i + 1]);
		buf.put("query");
		buf.put(q);
		return sm;
	}

	static ArrayList<String> tuples(SystemMessage sm, String... keys) {
		ArrayList<String> k = new ArrayList<String>();
		for (String s : keys)
			k.add(s);
		sm.getPayload().put("keys");
		sm.getPayload().put(k);
		sm.getPayload().end();
		return _client.sendSyncSmToCell(sm, null).getPayload().getArray().toList();
	}

	@Test
	public void queryMatchesEqualValueOrAnyOfAnArray() {
		DatalogFixture.save(_client, "guru", "Match.A", "txt", "D1", "a1", "x".getBytes());
		DatalogFixture.save(_client, "guru", "Match.B", "txt", "D2", "b1", "x".getBytes());
		DatalogFixture.save(_client, "guru", "Match.C", "txt", "D1", "c1", "x".getBytes());
		String[] ab = {"Match.A", "Match.B"};
		assertEquals("[a1, b1]", tuples(ask("KT", new String[0], "ri.sys.ObjClass", ab), "ri.sys.Title").toString());
		assertEquals("[a1]", tuples(ask("KT", new String[0], "ri.sys.ObjClass", ab, "ri.mes.DeviceID", "D1"), "ri.sys.Title").toString());
		assertEquals("[]", tuples(ask("KT", new String[0], "ri.sys.ObjClass", ab, "noSuchKey", "D1"), "ri.sys.Title").toString());
		assertEquals("[D1, D2]", tuples(ask("KR", new String[0], "ri.sys.ObjClass", new String[] {"Match.A", "Match.B", "Match.C"}), "ri.mes.DeviceID").toString());
	}

	@Test
	public void saveWithRevisionOfMakesTheOldRevisionHistory() {
		String first = DatalogFixture.save(_client, "guru", "Rev", "txt", "D1", "v1", "one".getBytes());
		SystemMessage os = new SystemMessage("guru", "action", null, null);
		os.getPayload().startOmap("OS");
		os.getPayload().put("attributes");
		HashMap<String,String> attrs = new HashMap<String,String>();
		attrs.put("ri.sys.Title", "v2");
		attrs.put("ri.sys.Cid", first);
		attrs.put("ri.sys.RevisionOf", first);
		os.add(attrs);
		os.getPayload().end();
		os.getPayload().put("two".getBytes());
		String second = (String)_client.sendSyncSmToCell(os, null).nextOmap().get("ri.sys.Cid");

		assertEquals("[" + second + ", v2]", tuples(ask("KT", new String[0], "ri.sys.RevisionOf", first), "ri.sys.Cid", "ri.sys.Title").toString());
		assertEquals("[" + first + ", true, " + second + ", false]",
			tuples(ask("KT", new String[] {"state", "history"}, "ri.sys.RevisionOf", first), "ri.sys.Cid", "ri.sys.Obsoleted").toString());
		SystemMessage oa = ask("OA", new String[] {"sort", "last"}, "ri.sys.RevisionOf", first);
		oa.getPayload().end();
		SystemMessage reply = _client.sendSyncSmToCell(oa, null);
		assertEquals("v2", reply.nextOmap().get("ri.sys.Title"));
		assertEquals("two", new String(reply.nextBytes()));
	}

	@Test
	public void sqlRunsOnTheBodyOfARitdbObject() throws Exception {
		String cid = DatalogFixture.save(_client, "guru", "RITdb.Datalog", "ritdb", "D1", "log", DatalogFixture.make(2, 3));
		SystemMessage oq = ask("OQ", new String[] {"sql", "SELECT sequence, eventDate(sequence / 1000) AS t, value FROM ritdb1 WHERE name = 'RESULT_NAME' ORDER BY sequence"}, "ri.sys.Cid", cid);
		oq.getPayload().end();
		SmOmap rtn = _client.sendSyncSmToCell(oq, null).nextOmap();
		assertEquals("[sequence, t, value]", rtn.getArray("keys").toList().toString());
		SmArray values = rtn.getArray("values");
		values.positionAtStart();
		long seq = (Long)values.getNext();
		assertEquals(String.format("1970-01-01T00:00:00.%03d", seq / 1000), values.getNext());
		assertEquals("test_1", values.getNext());

		String text = DatalogFixture.save(_client, "guru", "Text", "txt", "D1", "note", "x".getBytes());
		SystemMessage bad = ask("OQ", new String[] {"sql", "SELECT 1"}, "ri.sys.Cid", text);
		bad.getPayload().end();
		assertTrue(_client.sendSyncSmToCell(bad, null).isError());
	}

	@Test
	public void aSyncRequestFromAnotherDomainGetsItsReply() {	// the guru browser's Alias...
		DatalogFixture.save(_client, "guru", "Far", "txt", "D1", "far", "x".getBytes());
		HashMap<String,String> args = new HashMap<String,String>(_args);
		args.put("domain", "t" + PelvonoAppPortal.shortUUID());
		PelvonoAppPortal other = DatalogFixture.sender(args);
		SystemMessage kt = ask("KT", new String[0], "ri.sys.ObjClass", "Far");
		kt.setDestination(_args.get("domain") + ":guru");
		kt.getPayload().put("keys");
		kt.getPayload().put(new ArrayList<String>(Arrays.asList("ri.sys.Title")));
		kt.getPayload().end();
		SystemMessage reply = other.sendSyncSmToCell(kt, null);
		other.close();
		assertEquals("[far]", reply.getPayload().getArray().toList().toString());
	}

	@Test
	public void asyncQueryIsAnsweredToThePaneNamedByReplyEvent() throws Exception {
		String cid = DatalogFixture.save(_client, "guru", "RITdb.Datalog", "ritdb", "D1", "log", DatalogFixture.make(2, 3));
		SystemMessage oq = new SystemMessage("guru", "action", null, null);
		SmCborBuffer buf = oq.getPayload();
		buf.startOmap("OQ");
		buf.put("query");
		buf.startOmap(null);
		buf.put("ri.sys.Cid", cid);
		buf.end();
		buf.putAsyncParameters("action", _client._channel, null, null, null);
		buf.put("replyEvent");
		buf.startOmap("pf");
		buf.put("executeMethod", "updateChart");
		buf.end();
		buf.put("sql", "SELECT value, count(*) FROM ritdb1 WHERE name = 'PF' GROUP BY value");
		buf.end();
		_got.clear();
		_client.sendSmToCell(oq);
		SystemMessage reply = _got.poll(10, TimeUnit.SECONDS);
		assertEquals("action", reply.getApi());
		SmOmap omap = reply.nextOmap();
		assertEquals("pf", omap.getName());
		assertEquals("updateChart", omap.get("executeMethod"));
		assertEquals("[F, 1, P, 2]", omap.getArray("values").toList().toString());
	}
}
