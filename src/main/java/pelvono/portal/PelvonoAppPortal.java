package pelvono.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Base of every Pelvono program: startup args, the MQTT connection and the portal's executor.
 * Subclasses set _args and _channel, call initConnection, set _connection._nodeName and call
 * createConnection. Inbound nodeAdmin messages are handled here (handleAdminMessage); all other
 * messages go to passSmToApp. Both run on _exec, one message at a time.
 *
 * Args (key=value): broker (default tcp://localhost:1883), domain (default local), channel is read
 * by the subclasses, standalone=true makes close() end the process.
 */
public abstract class PelvonoAppPortal {

	public HashMap<String, String> _args;
	public String _channel;
	protected PelvonoConnection _connection;
	protected ExecutorService _exec;

	private boolean _closed = false;
	private CountDownLatch _closeLatch = new CountDownLatch(1);

	/** Parses key=value tokens, split at the first '='; other tokens are ignored. */
	public static HashMap<String, String> parseArgs(String[] args) {
		HashMap<String, String> map = new HashMap<>();
		for (String a : args) {
			int i = a.indexOf('=');
			if (i > 0)
				map.put(a.substring(0, i), a.substring(i + 1));
		}
		return map;
	}

	/** A short unique id that is a valid topic level. */
	public static String shortUUID() {
		return Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE, 36);
	}

	// ===============================================================================
	// connection

	/** Builds the connection (broker, domain) and the executor; a null channel becomes shortUUID(). */
	public void initConnection(HashMap<String, String> args) {
		_args = args;
		if (_channel == null)
			_channel = shortUUID();
		_connection = new PelvonoConnection(this, args.getOrDefault("broker", "tcp://localhost:1883"),
				args.getOrDefault("domain", "local"));
		_connection._nodeName = _channel;
		_exec = Executors.newSingleThreadExecutor();
	}

	/** Connects with client id _channel; returns once the own channel and admin broadcast are subscribed. */
	public void createConnection(Object unused) {
		_connection.connect(_channel);
	}

	/** Subscribes to a filter relative to the own domain, at qos 2. */
	public void subscribe(String filter) {
		_connection.subscribe(filter, 2);
	}

	public String getDomain() {
		return _connection._domain;
	}

	public String getChannel() {
		return _channel;
	}

	public String nextSyncId() {
		return _connection.nextSyncId();
	}

	// ===============================================================================
	// sending

	/** Fills a missing domain and replyTo and publishes; false, never an exception, when not sent. */
	public boolean sendSmToCell(SystemMessage sm) {
		return sm.send(_connection);
	}

	/** Sends with the id (null: a fresh sync id) and returns the reply, or an error reply after the timeout. */
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String id) {
		return _connection.sendSync(sm, id);
	}

	public void logError(String text) {
		log("error", text);
	}

	public void logError(Exception e) {
		e.printStackTrace();
		log("error", e.toString());
	}

	public void logDebug(String text) {
		log("debug", text);
	}

	// to channel "log" with api = level, and printed here
	private void log(String level, String text) {
		(level.equals("error") ? System.err : System.out).println(_channel + " " + level + ": " + text);
		SystemMessage sm = new SystemMessage("log", level, "nolog", _channel);
		sm.getPayload().put(text);
		sm.setQos(0);
		sendSmToCell(sm);
	}

	// ===============================================================================
	// receiving

	/** Called by the connection for every message that is not an awaited sync reply. */
	void receive(SystemMessage sm) {
		if (sm.getApi().equalsIgnoreCase("nodeAdmin"))
			execute(() -> handleAdminMessage(sm));
		else
			execute(() -> passSmToApp(sm));
	}

	/** Runs the task on _exec; ignored once the portal is closed. */
	public void execute(Runnable task) {
		try {
			_exec.execute(task);
		} catch (RejectedExecutionException e) {
		}
	}

	public abstract void passSmToApp(SystemMessage sm);

	/**
	 * nodeAdmin: the first omap names the command: ping, getProperties, close and closeExit (with
	 * password admin). Anything else, a wrong password or an empty payload is ignored.
	 */
	public void handleAdminMessage(SystemMessage sm) {
		SmOmap omap = sm.nextOmap();
		if (omap == null)
			return;
		String cmd = omap.getName();
		if (cmd.equals("ping")) {
			SystemMessage reply = adminReply(sm, omap);
			SmCborBuffer buf = reply.getPayload();
			buf.put("nodeName", _connection._nodeName);
			buf.put("mqttId", _channel);
			extendPingResponse(buf);
			sendSmToCell(reply);
		} else if (cmd.equals("getProperties")) {
			SystemMessage reply = adminReply(sm, omap);
			SmCborBuffer buf = reply.getPayload();
			buf.put("props");
			buf.put(new HashMap<String, String>(_args));
			buf.end();
			sendSmToCell(reply);
		} else if (cmd.equals("close") || cmd.equals("closeExit")) {
			if (!"admin".equals(omap.get("password")))
				return;
			close();
			if (cmd.equals("closeExit"))
				System.exit(0);
		}
	}

	// the reply routed by the request's reply keys, else a sync or plain "reply"; its omap is left open
	private SystemMessage adminReply(SystemMessage sm, SmOmap omap) {
		SystemMessage reply;
		if (sm.isSync())
			reply = sm.syncReplyFrom(_channel, "reply");
		else {
			reply = SystemMessage.asyncReplyFrom(sm, omap, _channel);
			if (reply != null)
				return reply;
			reply = sm.replyFrom(_channel, "reply", null);
		}
		reply.getPayload().startOmap(omap.getName());
		return reply;
	}

	/** Adds to the open ping reply omap, then ends it. */
	public void extendPingResponse(SmCborBuffer reply) {
		reply.end();
	}

	/** Called first by close(). */
	public void sendShutdownEvent() {
	}

	// ===============================================================================
	// life cycle

	/**
	 * Closes once: sendShutdownEvent, the connection, the executor (without waiting) and releases
	 * monitorInput. A standalone=true portal then ends the process.
	 */
	public void close() {
		synchronized (this) {
			if (_closed)
				return;
			_closed = true;
		}
		sendShutdownEvent();
		_connection.close();
		_exec.shutdown();
		_closeLatch.countDown();
		if ("true".equalsIgnoreCase(_args.get("standalone")))
			System.exit(0);
	}

	/** Reads commands from standard input until the portal is closed; quit or exit closes it. */
	public void monitorInput() {
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("exit")) {
						close();
						return;
					}
					if (!line.isEmpty())
						System.out.println("commands: quit, exit");
				}
			} catch (IOException e) {
			}
			// end of input: the portal keeps running
		}, "monitorInput");
		reader.setDaemon(true);
		reader.start();
		while (true) {
			try {
				_closeLatch.await();
				return;
			} catch (InterruptedException e) {
			}
		}
	}
}
