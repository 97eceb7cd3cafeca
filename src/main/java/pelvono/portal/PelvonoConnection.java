package pelvono.portal;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import pelvono.sm.SystemMessage;

/**
 * The MQTT connection of a portal (Paho client, client id = the portal's channel).
 * Topics: <replyTo>/<domain>/<channel>/<api>/<id>[/<ext>...]. Sync replies are matched here, on the
 * Paho callback thread; every other message goes to the portal.
 */
public class PelvonoConnection implements MqttCallback {

	/** Seconds sendSync waits when the message sets no timeout. */
	static final int DEFAULT_TIMEOUT_SECS = 20;

	public String _nodeName;
	public boolean _logSm = true;
	public String _domain;
	public String _brokerId;
	public String _brokerName;
	public String _ip;

	private PelvonoAppPortal _portal;
	private String _broker;
	private String _clientId;
	private MqttClient _client;
	private ConcurrentHashMap<String, CompletableFuture<SystemMessage>> _waiters = new ConcurrentHashMap<>();

	PelvonoConnection(PelvonoAppPortal portal, String broker, String domain) {
		_portal = portal;
		_broker = broker;
		_domain = domain;
		_brokerId = domain;
	}

	// ===============================================================================
	// connect and subscribe

	/** Connects with the client id, then subscribes to the own channel and the admin broadcast (acked on return). */
	void connect(String clientId) {
		_clientId = clientId;
		_brokerName = _broker;
		try {
			_ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			_ip = null;
		}
		try {
			// the domain keeps equal channels of two domains on one broker apart
			_client = new MqttClient(_broker, _domain + ":" + clientId, new MemoryPersistence());
			_client.setCallback(this);
			MqttConnectOptions opts = new MqttConnectOptions();
			opts.setCleanSession(true);
			_client.connect(opts);
			_client.subscribe(new String[] { "+/" + _domain + "/" + clientId + "/#", "+/" + _domain + "/admin/nodeAdmin/#" },
					new int[] { 2, 2 });
		} catch (MqttException e) {
			throw new IllegalStateException("cannot connect " + clientId + " to " + _broker + ": " + e, e);
		}
	}

	/** Subscribes to a filter relative to the own domain: +/<domain>/filter. */
	public void subscribe(String filter, int qos) {
		subscribeBasic("+/" + _domain + "/" + filter, qos);
	}

	/** Subscribes to the filter as given. */
	public void subscribeBasic(String filter, int qos) {
		try {
			_client.subscribe(filter, qos);
		} catch (MqttException e) {
			throw new IllegalStateException("cannot subscribe " + filter + ": " + e, e);
		}
	}

	private void unsubscribe(String filter) {
		try {
			if (filter != null)
				_client.unsubscribe(filter);
		} catch (MqttException e) {
			System.err.println(_clientId + ": cannot unsubscribe " + filter + ": " + e);
		}
	}

	public synchronized void close() {
		if (_client == null)
			return;
		try {
			if (_client.isConnected())
				_client.disconnect();
			_client.close();
		} catch (MqttException e) {
			System.err.println(_clientId + ": close: " + e);
		}
	}

	// ===============================================================================
	// sending

	/**
	 * Publishes sm after filling its domain and replyTo; false when not connected, without a
	 * destination channel or when the publish fails. A copy goes to channel "log", api "sm" when
	 * _logSm is set, unless the id is "nolog".
	 */
	public boolean publish(SystemMessage sm) {
		sm.fillDefaults(_domain, _clientId);
		if ((_client == null) || !_client.isConnected() || (sm.getChannel() == null))
			return false;
		String topic = sm.toTopic();
		if (!publishRaw(topic, sm.toWire(), sm.getQos()))
			return false;
		if (_logSm && !"nolog".equals(sm.getMessageId())) {
			SystemMessage copy = new SystemMessage(_domain + ":log", "sm", null, _clientId);
			copy.setTopicExtension(topic.split("/", -1));
			copy._payload = sm._payload;
			publishRaw(copy.toTopic(), copy.toWire(), 0);
		}
		return true;
	}

	private synchronized boolean publishRaw(String topic, byte[] data, int qos) {
		try {
			MqttMessage m = new MqttMessage(data);
			m.setQos(qos);
			_client.publish(topic, m);
			return true;
		} catch (MqttException | RuntimeException e) {
			System.err.println(_clientId + ": cannot publish " + topic + ": " + e);
			return false;
		}
	}

	/** A fresh sync id: "sync-" then a short unique level. */
	public String nextSyncId() {
		return "sync-" + PelvonoAppPortal.shortUUID();
	}

	/**
	 * Sends sm with the id (a fresh sync id when null) and waits for the reply carrying that id, at
	 * most the message's timeout (default 20 s). Without a reply it returns an error reply.
	 */
	SystemMessage sendSync(SystemMessage sm, String id) {
		if (id == null)
			id = nextSyncId();
		sm.setMessageId(id);
		CompletableFuture<SystemMessage> waiter = new CompletableFuture<>();
		_waiters.put(id, waiter);
		int secs = (sm.getTimeOutSecs() > 0) ? sm.getTimeOutSecs() : DEFAULT_TIMEOUT_SECS;
		sm.fillDefaults(_domain, _clientId);
		// a reply sent to another channel or domain (the message tool's RA) is caught by its id
		boolean toMe = sm.getSource().equals(_domain + ":" + _clientId) || (_clientId.equals(sm.getSource()) && _domain.equals(sm.getDomain()));
		String byId = toMe ? null : "+/+/+/+/" + id + "/#";
		if (byId != null)
			subscribeBasic(byId, 2);
		String why;
		if (publish(sm)) {
			try {
				SystemMessage reply = waiter.get(secs, TimeUnit.SECONDS);
				unsubscribe(byId);
				return reply;
			} catch (TimeoutException e) {
				why = "timeout after " + secs + " s waiting for a reply to " + sm.toTopic();
			} catch (Exception e) {
				why = "no reply to " + sm.toTopic() + ": " + e;
			}
		} else
			why = "not sent: " + sm.toTopic();
		_waiters.remove(id);
		unsubscribe(byId);
		SystemMessage err = sm.replyFrom(sm.getChannel(), sm.getApi(), id);
		err.setError(why);
		return err;
	}

	// ===============================================================================
	// Paho callbacks

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		// an exception here would make Paho drop the connection
		try {
			SystemMessage sm = SystemMessage.fromWire(topic, message.getPayload());
			String id = sm.getMessageId();
			if ((id != null) && !sm.isSync()) {
				CompletableFuture<SystemMessage> waiter = _waiters.remove(id);
				if (waiter != null) {
					waiter.complete(sm);
					return;
				}
			}
			_portal.receive(sm);
		} catch (Exception e) {
			System.err.println(_clientId + ": bad message on " + topic + ": " + e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		System.err.println(_clientId + ": connection lost: " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
