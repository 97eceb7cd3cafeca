package standin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * The event archive stand-in on the broker (System property broker), in a fresh domain: events
 * stored as ritdb1 rows at their event time, read back by the progress chart's query.
 */
public class EventArchiveTest {

	@Test
	public void storedEventsAnswerTheProgressQuery() throws Exception {
		HashMap<String,String> args = new HashMap<String,String>();
		args.put("broker", System.getProperty("broker", "tcp://localhost:1883"));
		args.put("domain", "t" + PelvonoAppPortal.shortUUID());
		args.put("db", new File(Files.createTempDirectory("archive").toFile(), "a.sqlite").getPath());
		EventArchive archive = new EventArchive(args);
		LinkedBlockingQueue<SystemMessage> got = new LinkedBlockingQueue<SystemMessage>();
		PelvonoAppPortal client = new PelvonoAppPortal() {
			public void passSmToApp(SystemMessage sm) {
				got.add(sm);
			}
		};
		client.initConnection(args);
		client.createConnection(null);

		SystemMessage ev = new SystemMessage("cell7", "events", "1", null);
		ev.setTopicExtension("detail");
		ev.addRiriString("^metadata+EVENT_CELL_ID=cell7");
		ev.addRiriString("^event+EVENT_DTTM_UTC=2024-05-01T10:00:00.1234+OEE_STATE=down+EVENT_ACTIVITY=repair");
		client.sendSmToCell(ev);
		Thread.sleep(1000);

		SystemMessage oq = new SystemMessage("eventArchive", "action", null, null);
		SmCborBuffer buf = oq.getPayload();
		buf.startOmap("OQ");
		buf.putAsyncParameters("action", client._channel, null, null, null);
		buf.put("replyEvent");
		buf.startOmap("progress");
		buf.put("executeMethod", "updateChart");
		buf.end();
		buf.put("sql", "SELECT r0.sequence, r0.value, r1.value FROM ritdb1 r0 JOIN ritdb1 r1 ON r1.entityID = r0.entityID AND r1.name = 'OEE_STATE' "
			+ "WHERE r0.sequence > 0 AND r0.name = 'EVENT_SRC_ID' ORDER BY r0.sequence DESC");
		buf.end();
		client.sendSmToCell(oq);
		SmOmap omap = got.poll(10, TimeUnit.SECONDS).nextOmap();
		assertEquals("progress", omap.getName());
		SmArray values = omap.getArray("values");
		values.positionAtStart();
		assertEquals(Long.valueOf(1714557600123L), values.getNext());
		assertEquals("cell7", values.getNext());
		assertEquals("down", values.getNext());
		client.close();
		archive.close();
	}
}
