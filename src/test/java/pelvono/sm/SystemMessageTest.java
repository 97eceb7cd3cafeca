/*
 * Compiles riri text into CBOR in a payload buffer and reads it back with nextOmap, getOmap and
 * the name peeks, which all share one read cursor, so the order of reads in each test matters.
 * Messages are turned into a topic and bytes with toTopic and toWire and parsed again with
 * fromWire. Replies built from them swap source and channel and keep or drop the message id.
 * Tagged list strings and OrderedMap conversion are checked on their own.
 */
package pelvono.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import pelvono.util.GuruUtilities;

/**
 * Riri text to CBOR and back through the readers the tools use, the wire form, replies and tagged strings.
 */
public class SystemMessageTest {

	@Test
	public void ririIsReadBackAsOmapsArraysAndNestedOmaps() {
		SystemMessage sm = new SystemMessage("d:wb", "createView", null, null);
		sm.addRiriString("^+view=Console+logger=true");
		// As parsed here, "^name" opens an omap, "+key=value" adds a pair, a value led by "~" is
		// an array split on "~", and "^+" inside a value opens a nested unnamed omap that a bare
		// "^" closes.
		sm.addRiriString("^dialog+label=Enter new key=value+displayKeys=~ri.sys.Title~~x"
				+ "+constraints=^+ri.sys.ObjClass=RITdb.Datalog+sort=1^+filterKeys=ri.mes.DeviceID+rule=a+rule=b"
				+ "^query+rLinda=^+find=~set1~seq+function=~seq~between~1~2");

		SmCborBuffer p = sm.getPayload();
		// The peek leaves the cursor in place, so the nextOmap below still returns this unnamed
		// omap.
		assertEquals("", p.peekNextOmapName());
		SmOmap launch = sm.nextOmap();
		assertEquals("", launch.getName());
		assertEquals("true", launch.get("logger"));

		assertTrue(p.ifNextOmapName("dialog"));
		SmOmap dialog = p.getOmap();
		assertEquals("Enter new key=value", dialog.get("label"));
		// The doubled tilde in "~ri.sys.Title~~x" yields an empty middle item.
		assertEquals(Arrays.asList("ri.sys.Title", "", "x"), dialog.getArray("displayKeys").toList());
		SmOmap constraints = (SmOmap) dialog.get("constraints");
		assertEquals("RITdb.Datalog", constraints.get("ri.sys.ObjClass"));
		assertEquals("1", constraints.get("sort"));
		assertEquals(Arrays.asList("ri.mes.DeviceID"), dialog.getArray("filterKeys").toList()); // no '~'
		assertNull(dialog.getArray("addButton"));
		ArrayList<Object> rules = new ArrayList<>();
		dialog.forEach((k, v) -> {
			if (k.equals("rule")) {
				rules.add(v);
			}
		});
		assertEquals(Arrays.asList("a", "b"), rules);

		SmOmap query = sm.nextOmap();
		SmOmap rLinda = (SmOmap) query.get("rLinda"); // unclosed nested omap runs to the end
		assertEquals(Arrays.asList("seq", "between", "1", "2"), rLinda.getArray("function").toList());
		assertTrue(p.atEnd());
		assertNull(sm.nextOmap());

		sm.rewind();
		// After rewind, getObject skips the whole unnamed omap as one object, so the next name is
		// dialog.
		p.getObject();
		assertEquals("dialog", p.peekNextOmapName());
	}

	@Test
	public void integersComeBackAsLongAndListsAsText() {
		SmCborBuffer b = new SmCborBuffer();
		ArrayList<Object> row = new ArrayList<>(Arrays.asList("e1", 42L, -7, 2.5, null));
		b.put(row);
		b.rewind();
		SmArray a = b.getArray();
		// toList gives each item as text whether it went in as long, int or double, and null stays
		// null.
		assertEquals(Arrays.asList("e1", "42", "-7", "2.5", null), a.toList());
		a.getNext();
		assertEquals(Long.valueOf(42), a.getNext());
	}

	@Test
	public void badRiriThrowsAReadableError() {
		// "ping" does not open with "^", and "+noValue" has no "=value".
		for (String bad : new String[] { "ping", "^ping+noValue" }) {
			try {
				GuruUtilities.insertRiri(bad, new SmCborBuffer());
				fail(bad);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().length() > 10);
			}
		}
	}

	@Test
	public void wireRoundTripKeepsTopicMarksAndWholePayload() {
		SystemMessage req = new SystemMessage("guru", "action", "sync-1", null);
		req.fillDefaults("d", "me");
		req.addRiriString("^OR+query=^+ri.sys.Cid=9^");
		req.getPayload().put(new byte[] { 1, 2 });
		assertTrue(req.isSync());
		req.nextOmap(); // a read cursor does not shorten what is sent
		// The topic reads source/domain/channel/api/messageId once fillDefaults has set domain d
		// and source me.
		assertEquals("me/d/guru/action/sync-1", req.toTopic());

		SystemMessage got = SystemMessage.fromWire(req.toTopic(), req.toWire());
		assertTrue(got.isSync());
		assertEquals("me", got.getSource());
		assertEquals("guru", got.getChannel());
		assertArrayEquals(new byte[] { 1, 2 }, got.nextBytes()); // skips the OR omap

		SystemMessage ack = got.syncReplyFrom("guru", "ack");
		ack.setAck("OK");
		SystemMessage back = SystemMessage.fromWire(ack.toTopic(), ack.toWire());
		// The sync reply swaps source and channel, takes the new api ack and keeps the message id,
		// but is not itself sync.
		assertEquals("guru/d/me/ack/sync-1", back.getTopic());
		assertFalse(back.isSync());
		assertFalse(back.isError());
		assertTrue(back.getPayload().atEnd());

		SystemMessage err = got.replyFrom("guru", "reply", null);
		err.setError("no such object");
		err.setTopicExtension("x", "y");
		back = SystemMessage.fromWire(err.toTopic(), err.toWire());
		// A null id leaves an empty id segment with the extension after it as further segments,
		// and that empty segment reads back as a null id.
		assertEquals("guru/d/me/reply//x/y", back.getTopic());
		assertNull(back.getMessageId());
		assertTrue(back.isError());
		assertEquals("no such object", back.getError());
	}

	@Test
	public void asyncReplyFollowsTheRoutingKeys() {
		SystemMessage req = SystemMessage.fromWire("model/d/view/action", new byte[0]);
		SmCborBuffer b = new SmCborBuffer();
		b.addRiriString("^dialog+replyApi=update+replySelector=openObject+replyEvent=^chart+executeMethod=x^+cookie=c");
		b.rewind();
		SmOmap o = b.getOmap();

		SystemMessage r = SystemMessage.asyncReplyFrom(req, o, "view");
		r.getPayload().end(); // the reply omap is left open for the caller
		assertEquals("view/d/model/update", r.toTopic());
		SmOmap ev = r.nextOmap();
		// replySelector becomes selector and cookie is copied into the event omap named by
		// replyEvent; replyApi itself is not carried over.
		assertEquals("chart{executeMethod=x, selector=openObject, cookie=c}", ev.toString());

		assertNull(SystemMessage.asyncReplyFrom(req, new SmOmap("plain"), "view"));

		// a bare replyChannel of a request from another domain goes back to that domain
		SystemMessage far = SystemMessage.fromWire("v3:model/d/guru/action", new byte[0]);
		b = new SmCborBuffer();
		b.addRiriString("^OQ+replyApi=action+replyChannel=chartView");
		b.rewind();
		// Source is the replier guru, domain the request's v3 prefix, channel the replyChannel and
		// api the replyApi.
		assertEquals("guru/v3/chartView/action", SystemMessage.asyncReplyFrom(far, b.getOmap(), "guru").toTopic());
	}

	@Test
	public void taggedStringsGiveTagTextAndDepth() {
		PelvonoListString pick = new PelvonoListString("%4001 Send Msg");
		assertEquals(4001, pick.getTag());
		assertEquals("Send Msg", pick.getText());

		String entry = new PelvonoListString("ping", 3, 2).emitSelfAsString();
		// Depth 2 becomes two leading tabs before "%3 ping", and parsing that text recovers both
		// tag and depth.
		assertEquals("\t\t%3 ping", entry);
		PelvonoListString back = new PelvonoListString(entry);
		assertEquals(3, back.getTag());
		assertEquals(2, back.getDepth());
		assertEquals("ping", back.getText());

		PelvonoListString plain = new PelvonoListString("100% done");
		assertEquals(0, plain.getTag());
		// A percent sign that does not lead the text is no tag: the tag is 0 and the text is
		// emitted unchanged.
		assertEquals("100% done", plain.emitSelfAsString());
	}

	@Test
	public void orderedMapPutsTheCommandFirstAndArraysAsSeparatorLedText() {
		SmCborBuffer b = new SmCborBuffer();
		b.addRiriString("^+command=createView^menu+title=Run+value=~%4000 Run~~x");
		b.rewind();
		ri.core.container.OrderedMap cmd = new ri.core.container.OrderedMap(b.getOmap());
		assertEquals("command", cmd.getKeyAtAsString(0));
		assertEquals("createView", cmd.getValueAtAsString(0));
		ri.core.container.OrderedMap menu = new ri.core.container.OrderedMap(b.getOmap());
		assertEquals("menu", menu.getKeyAtAsString(0));
		assertNull(menu.getValueAtAsString(0));
		assertEquals("\u001e%4000 Run\u001e\u001ex", menu.getValueAsString("value"));
	}
}
