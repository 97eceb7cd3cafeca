/*
 * Exercises portals on a shared broker in one random domain: Probe portals a and b, a
 * ConsolePortal on channel con and a portal running PelvonoPropsEditorModel are started once for
 * the class and closed after it. Tests send through a or b and read what b queued, covering the
 * topic layout, payload round trip, sync replies and timeouts, admin ping replies inside and
 * across domains, and the password check on a remote close.
 */
package pelvono.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.models.PelvonoModelPortal;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.tools.ConsolePortal;

/**
 * Portals on the broker (System property broker, default tcp://localhost:1883), in a fresh domain.
 */
public class PelvonoAppPortalTest {

	static final String DOMAIN = "t" + PelvonoAppPortal.shortUUID();

	/** Records every app message and answers sync requests with their own payload. */
	static class Probe extends PelvonoAppPortal {
		/**
		 * Tests poll this queue with a timeout, so a message that arrives a little late still
		 * counts.
		 */
		LinkedBlockingQueue<SystemMessage> _got = new LinkedBlockingQueue<>();

		Probe(String channel) {
			// args() carries no channel, so this field is the channel the connection is made
			// under, which is why the ping test expects mqttId "a".
			_channel = channel;
			initConnection(args());
			createConnection(null);
		}

		@Override
		public void passSmToApp(SystemMessage sm) {
			if (sm.isSync()) {
				// The reply echoes the request payload, so the sync test gets back "42" under api
				// "answer".
				SystemMessage reply = sm.syncReplyFrom(_channel, "answer");
				reply._payload = sm._payload;
				sendSmToCell(reply);
			} else
				_got.add(sm);
		}
	}

	static Probe _a, _b;
	static ConsolePortal _console;
	static PelvonoModelPortal _model;

	static HashMap<String, String> args() {
		HashMap<String, String> args = new HashMap<>();
		args.put("broker", System.getProperty("broker", "tcp://localhost:1883"));
		args.put("domain", DOMAIN);
		return args;
	}

	@BeforeClass
	public static void start() {
		_a = new Probe("a");
		_b = new Probe("b");
		HashMap<String, String> c = args();
		c.put("channel", "con");
		_console = new ConsolePortal(null, c);
		HashMap<String, String> m = args();
		m.put("model", "pelvono.tools.PelvonoPropsEditorModel");
		_model = new PelvonoModelPortal(null, m);
	}

	@AfterClass
	public static void stop() {
		_a.close();
		_b.close();
		_console.close();
		_model.close();
	}

	@Test
	public void messageReachesPeerOnTopicWithPayload() throws Exception {
		SystemMessage sm = new SystemMessage("b", "hello", "m1", null);
		sm.getPayload().startOmap("greet");
		sm.getPayload().put("text", "hi there");
		sm.getPayload().put("list");
		sm.getPayload().startArray();
		sm.getPayload().put("x");
		sm.getPayload().put("y");
		sm.getPayload().end();
		sm.getPayload().end();
		assertTrue(_a.sendSmToCell(sm));
		SystemMessage got = _b._got.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		// Topic layout as traced here: source a, the domain, destination b, api hello, id m1.
		assertEquals("a/" + DOMAIN + "/b/hello/m1", got.getTopic());
		assertEquals("a", got.getSource());
		SmOmap omap = got.nextOmap();
		assertEquals("greet", omap.getName());
		assertEquals("hi there", omap.get("text"));
		assertEquals("[x, y]", omap.getArray("list").toList().toString());
	}

	@Test
	public void syncRequestGetsReplyOrTimeoutError() {
		SystemMessage sm = new SystemMessage("b", "question", null, null);
		sm.getPayload().put("42");
		SystemMessage reply = _a.sendSyncSmToCell(sm, null);
		assertFalse(reply.getError(), reply.isError());
		assertEquals("answer", reply.getApi());
		assertEquals("42", reply.getPayload().getObject());

		// No portal listens on channel nobody, so after one second the call returns an error whose
		// text starts with timeout.
		SystemMessage lost = new SystemMessage("nobody", "question", null, null);
		lost.setTimeOutSecs(1);
		reply = _a.sendSyncSmToCell(lost, null);
		assertTrue(reply.isError());
		assertTrue(reply.getError(), reply.getError().startsWith("timeout"));
	}

	@Test
	public void pingToAdminIsAnsweredByEveryPortal() throws Exception {
		SystemMessage ping = new SystemMessage(DOMAIN + ":admin", "nodeAdmin", null, null);
		ping.getPayload().startOmap("ping");
		ping.getPayload().end();
		_b._got.clear();
		assertTrue(_b.sendSmToCell(ping));
		HashMap<String, String> nodes = new HashMap<>();
		long end = System.currentTimeMillis() + 5000;
		// Four portals share the domain, so the loop waits until four distinct mqttIds have
		// replied or five seconds pass; the 200 ms poll keeps the deadline checked, and messages
		// whose api is not reply are skipped.
		while ((nodes.size() < 4) && (System.currentTimeMillis() < end)) {
			SystemMessage r = _b._got.poll(200, TimeUnit.MILLISECONDS);
			if ((r != null) && r.getApi().equals("reply")) {
				SmOmap omap = r.nextOmap();
				nodes.put((String) omap.get("mqttId"), (String) omap.get("nodeName"));
			}
		}
		assertEquals("a", nodes.get("a"));
		assertEquals("b", nodes.get("b"));
		assertEquals("con", nodes.get("con"));
		// The model portal's channel is read from its field; its nodeName is the model's simple
		// class name.
		assertEquals("PelvonoPropsEditorModel", nodes.get(_model._channel));
	}

	@Test
	public void replyFromAnotherDomainComesBackToSender() throws Exception {
		HashMap<String, String> far = withChannel("far");
		// Only far lives in the second domain, so the first message b receives is that portal's
		// reply to a ping addressed across domains.
		far.put("domain", DOMAIN + "x");
		ConsolePortal other = new ConsolePortal(null, far);
		try {
			SystemMessage ping = new SystemMessage(DOMAIN + "x:admin", "nodeAdmin", null, null);
			ping.getPayload().startOmap("ping");
			ping.getPayload().end();
			_b._got.clear();
			assertTrue(_b.sendSmToCell(ping));
			SystemMessage r = _b._got.poll(5, TimeUnit.SECONDS);
			assertNotNull(r);
			assertEquals("far", r.nextOmap().get("mqttId"));
		} finally {
			other.close();
		}
	}

	@Test
	public void adminCloseNeedsPassword() {
		// This portal is only ever stopped by the admin close below.
		new ConsolePortal(null, withChannel("victim"));
		sendClose("wrong");
		// The wrong password leaves the portal running, so it still answers; after the right one
		// it is gone and the two-second ping times out as an error.
		assertFalse(syncPing().isError());
		sendClose("admin");
		assertTrue(syncPing().isError());
	}

	static HashMap<String, String> withChannel(String ch) {
		HashMap<String, String> args = args();
		args.put("channel", ch);
		return args;
	}

	static void sendClose(String password) {
		SystemMessage sm = new SystemMessage("victim", "nodeAdmin", null, null);
		// The close request goes out on a topic carrying the extension close, with the password
		// inside the close omap.
		sm.setTopicExtension("close");
		sm.getPayload().startOmap("close");
		sm.getPayload().put("password", password);
		sm.getPayload().end();
		_a.sendSmToCell(sm);
	}

	static SystemMessage syncPing() {
		SystemMessage sm = new SystemMessage("victim", "nodeAdmin", null, null);
		sm.getPayload().startOmap("ping");
		sm.getPayload().end();
		sm.setTimeOutSecs(2);
		return _a.sendSyncSmToCell(sm, null);
	}
}
