package pelvono.sm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pelvono.portal.PelvonoConnection;

/**
 * A message: an address header plus a payload (SmCborBuffer).
 *
 * The header travels in the topic: <replyTo>/<domain>/<channel>/<api>/<id>[/<ext>...], with an empty
 * level for an absent api or id when more levels follow. replyTo is written as given ("channel" or
 * "domain:channel").
 *
 * Wire data (toWire/fromWire): when the message carries marks, the data starts with the CBOR tag 55799
 * (bytes D9 D9 F7) on a map of the marks: "reply" -> true (a reply, never a sync request),
 * "ack" -> the ack text, "error" -> the error text. The payload items follow as written. Data that
 * does not start with D9 D9 F7 is all payload.
 *
 * Sync ids start with "sync-": isSync() holds for a request with such an id, never for a reply.
 */
public class SystemMessage {

	public SmCborBuffer _payload = new SmCborBuffer();

	private String _domain;
	private String _channel;
	private String _api;
	private String _messageId;
	private String _replyTo;
	private String[] _topicExtension = new String[0];
	private int _qos = 1;
	private int _timeOutSecs = 0;
	private boolean _reply = false;
	private String _ack;
	private String _error;
	private String _topic;

	/** dest is "channel", "domain:channel" or null; any argument may be null. */
	public SystemMessage(String dest, String api, String id, String replyTo) {
		setDestination(dest);
		_api = api;
		_messageId = id;
		_replyTo = replyTo;
	}

	// ===============================================================================
	// header

	public void setDestination(String dest) {
		int i = (dest == null) ? -1 : dest.indexOf(':');
		if (i < 0) {
			_domain = null;
			_channel = dest;
		} else {
			_domain = dest.substring(0, i);
			_channel = dest.substring(i + 1);
		}
	}

	public String getDomain() {
		return _domain;
	}

	public String getChannel() {
		return _channel;
	}

	public void setChannel(String channel) {
		_channel = channel;
	}

	public String getApi() {
		return _api;
	}

	public void setApi(String api) {
		_api = api;
	}

	public String getMessageId() {
		return _messageId;
	}

	/** A message given a sync id is a request, even one built with replyFrom. */
	public void setMessageId(String id) {
		_messageId = id;
		if ((id != null) && id.startsWith("sync-"))
			_reply = false;
	}

	/** Where replies go: the replyTo of a received message. */
	public String getSource() {
		return _replyTo;
	}

	public void setReplyTo(String replyTo) {
		_replyTo = replyTo;
	}

	/** The full topic of a received message. */
	public String getTopic() {
		return _topic;
	}

	public void setTopicExtension(String... ext) {
		_topicExtension = (ext == null) ? new String[0] : ext;
	}

	public int getQos() {
		return _qos;
	}

	public void setQos(int qos) {
		_qos = qos;
	}

	public int getTimeOutSecs() {
		return _timeOutSecs;
	}

	public void setTimeOutSecs(int secs) {
		_timeOutSecs = secs;
	}

	public boolean isSync() {
		return !_reply && (_messageId != null) && _messageId.startsWith("sync-");
	}

	public void setAck(String ack) {
		_ack = ack;
	}

	/** Marks an error reply. */
	public void setError(String text) {
		_error = text;
		_reply = true;
	}

	/** An error reply, or an ack other than "OK". */
	public boolean isError() {
		return (_error != null) || ((_ack != null) && !_ack.equals("OK"));
	}

	public String getError() {
		return (_error != null) ? _error : (isError() ? _ack : null);
	}

	/**
	 * Fills a missing destination domain and replyTo with the sender's own; a request to another
	 * domain gets the reply address "ownDomain:ownChannel".
	 */
	public void fillDefaults(String ownDomain, String ownChannel) {
		if (_domain == null) {
			_domain = ownDomain;
		}
		if (_replyTo == null) {
			_replyTo = _domain.equals(ownDomain) ? ownChannel : ownDomain + ":" + ownChannel;
		}
	}

	// ===============================================================================
	// payload

	public SmCborBuffer getPayload() {
		return _payload;
	}

	public void add(SmOmap omap) {
		_payload.put(omap);
	}

	public void add(HashMap<String, String> map) {
		_payload.put(map);
	}

	public void addRiriString(String riri) {
		_payload.addRiriString(riri);
	}

	/** The next omap of the payload; null when none is left. */
	public SmOmap nextOmap() {
		return _payload.getOmap();
	}

	/** The next byte string of the payload, skipping other items; null when none is left. */
	public byte[] nextBytes() {
		return _payload.getBytes();
	}

	public void rewind() {
		_payload.rewind();
	}

	// ===============================================================================
	// replies

	/** A reply to the source of this message, in the source's domain. */
	public SystemMessage replyFrom(String replyTo, String api, String id) {
		SystemMessage r = new SystemMessage(replyAddress(_replyTo), api, id, replyTo);
		r._reply = true;
		return r;
	}

	/** A reply that keeps this message's sync id, so the waiting requester gets it. */
	public SystemMessage syncReplyFrom(String replyTo, String api) {
		return replyFrom(replyTo, api, _messageId);
	}

	/**
	 * The reply asked for by the routing keys of reqOmap (replyApi, replyEvent, replySelector,
	 * replyChannel, replyMethod), with its omap left open; null when reqOmap has none of them.
	 */
	public static SystemMessage asyncReplyFrom(SystemMessage req, SmOmap reqOmap, String replyTo) {
		String api = (String) reqOmap.get("replyApi");
		Object event = reqOmap.get("replyEvent");
		String selector = (String) reqOmap.get("replySelector");
		String channel = (String) reqOmap.get("replyChannel");
		String method = (String) reqOmap.get("replyMethod");
		if ((api == null) && (event == null) && (selector == null) && (channel == null) && (method == null)) {
			return null;
		}
		// a bare replyChannel is in the domain of a qualified replyTo
		String from = req._replyTo;
		String dest = (channel == null) ? req.replyAddress(from)
				: ((from == null) || !from.contains(":") || channel.contains(":")) ? channel
				: from.substring(0, from.indexOf(':') + 1) + channel;
		SystemMessage r = new SystemMessage(dest, (api != null) ? api : "action", null, replyTo);
		r._reply = true;
		SmCborBuffer b = r._payload;
		if (event instanceof SmOmap) {
			SmOmap e = (SmOmap) event;
			b.startOmap(e.getName().isEmpty() ? "event" : e.getName());
			e.forEach((k, v) -> {
				b.put(k);
				b.put(v);
			});
		} else {
			b.startOmap(((event == null) || event.toString().isEmpty()) ? "event" : event.toString());
		}
		if (method != null) {
			b.put("executeMethod", method);
		}
		if (selector != null) {
			b.put("selector", selector);
		}
		if (reqOmap.containsKey("cookie")) {
			b.put("cookie");
			b.put(reqOmap.get("cookie"));
		}
		return r;
	}

	// a bare source channel is in this message's domain
	private String replyAddress(String source) {
		if ((source == null) || source.contains(":") || (_domain == null)) {
			return source;
		}
		return _domain + ":" + source;
	}

	// ===============================================================================
	// transport

	public boolean send(PelvonoConnection c) {
		return c.publish(this);
	}

	public String toTopic() {
		ArrayList<String> levels = new ArrayList<>(Arrays.asList(_replyTo, _domain, _channel, _api, _messageId));
		levels.addAll(Arrays.asList(_topicExtension));
		while ((levels.size() > 3) && (levels.get(levels.size() - 1) == null)) {
			levels.remove(levels.size() - 1);
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < levels.size(); i++) {
			b.append((i > 0) ? "/" : "").append((levels.get(i) == null) ? "" : levels.get(i));
		}
		return b.toString();
	}

	/** The marks (if any) and the whole written payload, whatever the read cursor. */
	public byte[] toWire() {
		byte[] payload = _payload.toBytes();
		if (!_reply && (_ack == null) && (_error == null)) {
			return payload;
		}
		SmCborBuffer head = new SmCborBuffer();
		head.startOmap(null);
		if (_reply) {
			head.put("reply");
			head.put(Boolean.TRUE);
		}
		if (_ack != null) {
			head.put("ack", _ack);
		}
		if (_error != null) {
			head.put("error", _error);
		}
		head.end();
		byte[] marks = head.toBytes();
		byte[] out = new byte[3 + marks.length + payload.length];
		out[0] = (byte) 0xD9;
		out[1] = (byte) 0xD9;
		out[2] = (byte) 0xF7;
		System.arraycopy(marks, 0, out, 3, marks.length);
		System.arraycopy(payload, 0, out, 3 + marks.length, payload.length);
		return out;
	}

	public static SystemMessage fromWire(String topic, byte[] data) {
		String[] lv = topic.split("/", -1);
		SystemMessage sm = new SystemMessage(null, null, null, lv[0]);
		sm._topic = topic;
		sm._domain = (lv.length > 1) ? lv[1] : "";
		sm._channel = (lv.length > 2) ? lv[2] : "";
		sm._api = (lv.length > 3) ? lv[3] : "";
		sm._messageId = ((lv.length > 4) && !lv[4].isEmpty()) ? lv[4] : null;
		if (lv.length > 5) {
			sm._topicExtension = Arrays.copyOfRange(lv, 5, lv.length);
		}
		if ((data.length >= 3) && ((data[0] & 0xFF) == 0xD9) && ((data[1] & 0xFF) == 0xD9)
				&& ((data[2] & 0xFF) == 0xF7)) {
			SmCborBuffer all = new SmCborBuffer(data);
			SmOmap marks = (SmOmap) all.getObject(); // the tag is skipped
			sm._reply = Boolean.TRUE.equals(marks.get("reply"));
			sm._ack = (String) marks.get("ack");
			sm._error = (String) marks.get("error");
			data = Arrays.copyOfRange(data, all.position(), data.length);
		}
		sm._payload = new SmCborBuffer(data);
		return sm;
	}
}
