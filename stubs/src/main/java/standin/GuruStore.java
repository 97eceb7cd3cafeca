package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.sqlite.SQLiteConfig;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Stand-in for the guru object store, a server outside this repository. It keeps objects (an
 * attribute map of strings and a body) in the folder given by arg `store` (default
 * target/guruStore), as <tier>/<state>/<Cid>.attrs and .body, and answers on channel `guru`
 * (arg `channel`) the requests of the guru browser, the analytics explorer, the chart and
 * worksheet tools, the guru dialogs and the message tool:
 * KA, OA, KR, KT, the key names of the save dialog, OQ, OS, OR, OD, OX and GC.
 * Tiers: local, where OS saves, and update, which GC copies to; scope local, updateOnly,
 * update (both, local over update; the default) or all. States: main, history (old
 * revisions; state history also lists the current ones), deletes (OD), trash (OX).
 */
public class GuruStore extends PelvonoAppPortal {

	private static final DateTimeFormatter _dateFormat =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

	private File _folder;
	// every object of both tiers, in creation order
	private ArrayList<GuruObj> _objects = new ArrayList<GuruObj>();
	private long _lastCid = 1000;

	/** One stored object in a tier and a state. */
	static class GuruObj {
		String _tier;
		String _state;
		TreeMap<String,String> _attrs = new TreeMap<String,String>();
		File _body;
		String cid() { return _attrs.get("ri.sys.Cid"); }
	}

	public GuruStore(HashMap<String,String> args) {
		_args = args;
		_channel = args.getOrDefault("channel", "guru");
		initConnection(args);
		_connection._nodeName = "guru";
		_folder = new File(args.getOrDefault("store", "target/guruStore"));
		load();
		createConnection(null);
	}

	// =========================================================================
	// requests
	//
	public void passSmToApp(SystemMessage sm) {
		if (!sm.getApi().equalsIgnoreCase("action"))
			return;		// replies, also those sent to this channel as the replyTo of a request
		SmOmap op = sm.nextOmap();
		if (op == null) {
			StandinReply.sendError(this, sm, "no request");
			return;
		}
		String name = op.getName();
		if (name.isEmpty())	// the save dialog's requests have no name
			name = op.containsKey("keys") ? "KR" : op.containsKey("sort") ? "KA" : "KN";
		try {
			switch (name) {
			case "KA": sendAttributes(sm, op, false); break;
			case "OA": sendAttributes(sm, op, true); break;
			case "KR": sendKeyRange(sm, op); break;
			case "KT": sendKeyTuples(sm, op); break;
			case "KN": sendKeyNames(sm, op); break;
			case "OQ": sendQuery(sm, op); break;
			case "OS": save(sm, op, sm.nextBytes()); break;
			case "OR": sendBody(sm, op); break;
			case "OD": move(sm, select(op, null, "all"), "deletes"); break;
			case "OX":
				if (!"guru".equals(op.get("password"))) {
					StandinReply.sendError(this, sm, "wrong password");
					return;
				}
				move(sm, select(op, null, "all"), "trash");
				break;
			case "GC": copy(sm, select(op, null, "local"), op.get("copyTo") == null ? "update" : (String)op.get("copyTo")); break;
			default: StandinReply.sendError(this, sm, "unknown request " + name);
			}
		} catch (IOException | SQLException e) {
			StandinReply.sendError(this, sm, e.toString());
		}
	}

	/** KA: attribute omap of the first match, the last with sort=last; OA adds the body. */
	private void sendAttributes(SystemMessage sm, SmOmap op, boolean withBody) throws IOException {
		GuruObj o = pick(op, select(op, "main", "update"));
		SystemMessage reply = StandinReply.replyTo(this, sm);
		SmCborBuffer buf = reply.getPayload();
		buf.startOmap(op.getName());
		if (o != null)
			o._attrs.forEach((k, v) -> buf.put(k, v));
		buf.end();
		if (withBody)
			buf.put(o == null ? new byte[0] : Files.readAllBytes(o._body.toPath()));
		sendSmToCell(reply);
	}

	/** KR: distinct values of the keys (tuples for several keys), sorted; objects lacking one are left out. */
	private void sendKeyRange(SystemMessage sm, SmOmap op) {
		ArrayList<String> keys = op.getArray("keys").toList();
		TreeSet<ArrayList<String>> tuples = new TreeSet<ArrayList<String>>((a, b) -> String.join("\u001e", a).compareTo(String.join("\u001e", b)));
		for (GuruObj o : select(op, "main", "update")) {
			ArrayList<String> tuple = new ArrayList<String>();
			keys.forEach(k -> tuple.add(o._attrs.get(k)));
			if (!tuple.contains(null))
				tuples.add(tuple);
		}
		ArrayList<String> values = new ArrayList<String>();
		tuples.forEach(t -> values.addAll(t));
		sendArray(sm, values);
	}

	/** KT: the values of the keys for each match, row by row; "" where an object lacks a key. */
	private void sendKeyTuples(SystemMessage sm, SmOmap op) {
		ArrayList<String> keys = op.getArray("keys").toList();
		ArrayList<String> values = new ArrayList<String>();
		for (GuruObj o : select(op, "main", "update"))
			keys.forEach(k -> values.add(o._attrs.getOrDefault(k, "")));
		sendArray(sm, values);
	}

	/** The key names of the matches, sorted. */
	private void sendKeyNames(SystemMessage sm, SmOmap op) {
		TreeSet<String> names = new TreeSet<String>();
		select(op, "main", "update").forEach(o -> names.addAll(o._attrs.keySet()));
		sendArray(sm, new ArrayList<String>(names));
	}

	private void sendArray(SystemMessage sm, ArrayList<String> values) {
		SystemMessage reply = StandinReply.replyTo(this, sm);
		reply.getPayload().put(values);
		sendSmToCell(reply);
	}

	/** OQ: the sql on the body of the match, which must be a ritdb/sqlite object. */
	private void sendQuery(SystemMessage sm, SmOmap op) throws SQLException {
		GuruObj o = pick(op, select(op, null, "update"));
		String format = o == null ? null : o._attrs.get("ri.sys.ObjFormat");
		if (o == null || !("ritdb".equalsIgnoreCase(format) || "sqlite".equalsIgnoreCase(format))) {
			StandinReply.answerOq(this, sm, op, null, null, o == null ? "no such object" : "not a ritdb or sqlite object");
			return;
		}
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(true);
		try (Connection conn = config.createConnection("jdbc:sqlite:" + o._body.getPath())) {
			StandinReply.addEventDate(conn);
			String sql = (String)op.get("sql");
			StandinReply.answerOq(this, sm, op, conn, sql, sql == null ? "no sql" : null);
		}
	}

	/** OR: the body of the match as the only item of the reply. */
	private void sendBody(SystemMessage sm, SmOmap op) throws IOException {
		GuruObj o = pick(op, select(op, null, "update"));
		if (o == null) {
			StandinReply.sendError(this, sm, "no such object");
			return;
		}
		SystemMessage reply = StandinReply.replyTo(this, sm);
		reply.getPayload().put(Files.readAllBytes(o._body.toPath()));
		sendSmToCell(reply);
	}

	/**
	 * OS: saves the attributes (the `attributes` omap, else the request's own entries) and the
	 * body as a new object in the local tier with a new Cid and CreationDate. With RevisionOf it
	 * is the new revision of that tree, whose current revisions become obsolete history;
	 * without, it starts a tree of its own. Replies {ri.sys.Cid: new Cid}.
	 */
	private void save(SystemMessage sm, SmOmap op, byte[] body) throws IOException {
		SmOmap given = op.get("attributes") instanceof SmOmap ? (SmOmap)op.get("attributes") : op;
		GuruObj o = new GuruObj();
		given.forEach((k, v) -> {
			if (given != op || !k.equals("scope"))
				o._attrs.put(k, String.valueOf(v));
		});
		String cid = Long.toString(++_lastCid);
		String rid = o._attrs.get("ri.sys.RevisionOf");
		if (rid == null || rid.isEmpty()) {
			rid = cid;
		} else {
			for (GuruObj old : new ArrayList<GuruObj>(_objects)) {
				if (old._tier.equals("local") && old._state.equals("main") && rid.equals(old._attrs.get("ri.sys.RevisionOf"))) {
					old._attrs.put("ri.sys.Obsoleted", "true");
					write(old, "history", null);
				}
			}
		}
		o._attrs.put("ri.sys.Cid", cid);
		o._attrs.put("ri.sys.RevisionOf", rid);
		o._attrs.put("ri.sys.CreationDate", _dateFormat.format(Instant.now()));
		o._attrs.putIfAbsent("ri.sys.Obsoleted", "false");
		o._tier = "local";
		write(o, "main", body == null ? new byte[0] : body);
		_objects.add(o);

		SystemMessage reply = StandinReply.replyTo(this, sm);
		reply.getPayload().startOmap("OS");
		reply.getPayload().put("ri.sys.Cid", cid);
		reply.getPayload().end();
		sendSmToCell(reply);
	}

	/** OD and OX: the matches become obsolete and go to state deletes or trash. */
	private void move(SystemMessage sm, ArrayList<GuruObj> objs, String state) throws IOException {
		for (GuruObj o : objs) {
			o._attrs.put("ri.sys.Obsoleted", "true");
			write(o, state, null);
		}
		sendCount(sm, objs.size());
	}

	/** GC: copies the local matches to the tier copyTo, replacing a copy already there. */
	private void copy(SystemMessage sm, ArrayList<GuruObj> objs, String tier) throws IOException {
		int count = 0;
		for (GuruObj o : objs) {
			if (!o._tier.equals("local") || tier.equals("local"))
				continue;
			for (GuruObj old : new ArrayList<GuruObj>(_objects)) {
				if (old._tier.equals(tier) && old.cid().equals(o.cid())) {
					old._body.delete();
					attrsFile(old).delete();
					_objects.remove(old);
				}
			}
			GuruObj c = new GuruObj();
			c._tier = tier;
			c._attrs.putAll(o._attrs);
			write(c, o._state, Files.readAllBytes(o._body.toPath()));
			_objects.add(_objects.indexOf(o), c);
			count++;
		}
		sendCount(sm, count);
	}

	private void sendCount(SystemMessage sm, int count) {
		SystemMessage reply = StandinReply.replyTo(this, sm);
		reply.getPayload().startOmap("count");
		reply.getPayload().put("count", Integer.toString(count));
		reply.getPayload().end();
		sendSmToCell(reply);
	}

	// =========================================================================
	// selection
	//
	/**
	 * The objects in the request's scope and state (state null: any) whose attributes match its
	 * query, in creation order; the defaults hold where the request has no scope or state.
	 */
	ArrayList<GuruObj> select(SmOmap op, String defaultState, String defaultScope) {
		String scope = op.get("scope") == null ? defaultScope : op.get("scope").toString();
		String state = op.get("state") == null ? defaultState : op.get("state").toString();
		SmOmap query = op.get("query") instanceof SmOmap ? (SmOmap)op.get("query") : null;
		ArrayList<GuruObj> rtn = new ArrayList<GuruObj>();
		for (GuruObj o : _objects) {
			if (scope.equals("local") && !o._tier.equals("local")) continue;
			if (scope.equals("updateOnly") && !o._tier.equals("update")) continue;
			if (state != null && !o._state.equals(state) && !(state.equals("history") && o._state.equals("main"))) continue;
			if (matches(o._attrs, query))
				rtn.add(o);
		}
		if (scope.equals("update"))
			rtn.removeIf(u -> u._tier.equals("update") && rtn.stream().anyMatch(l -> l._tier.equals("local") && l.cid().equals(u.cid())));
		return rtn;
	}

	/**
	 * True when every key of the query matches: the attribute equals the value, or one of the
	 * values of an array. A missing attribute matches nothing; no query matches all.
	 */
	static boolean matches(TreeMap<String,String> attrs, SmOmap query) {
		if (query == null)
			return true;
		boolean[] ok = {true};
		query.forEach((k, v) -> {
			String have = attrs.get(k);
			if (have == null || v == null)
				ok[0] = false;
			else if (v instanceof SmArray)
				ok[0] &= ((SmArray)v).toList().contains(have);
			else
				ok[0] &= have.equals(v.toString());
		});
		return ok[0];
	}

	/** The newest of the matches with sort=last, else the first; null when none. */
	private GuruObj pick(SmOmap op, ArrayList<GuruObj> objs) {
		if (objs.isEmpty())
			return null;
		return "last".equals(op.get("sort")) ? objs.get(objs.size() - 1) : objs.get(0);
	}

	// =========================================================================
	// files
	//
	private File attrsFile(GuruObj o) {
		return new File(_folder, o._tier + "/" + o._state + "/" + o.cid() + ".attrs");
	}

	/** Writes the object's files in state (moving them there), with the body when given. */
	private void write(GuruObj o, String state, byte[] body) throws IOException {
		File newBody = new File(_folder, o._tier + "/" + state + "/" + o.cid() + ".body");
		newBody.getParentFile().mkdirs();
		if (o._state != null && !o._state.equals(state)) {
			attrsFile(o).delete();
			Files.move(o._body.toPath(), newBody.toPath());
		}
		o._state = state;
		o._body = newBody;
		if (body != null)
			Files.write(newBody.toPath(), body);
		Properties p = new Properties();
		p.putAll(o._attrs);
		try (OutputStream out = new FileOutputStream(attrsFile(o))) {
			p.store(out, null);
		}
	}

	/** Reads every object of the store folder. */
	private void load() {
		File[] tiers = _folder.listFiles(File::isDirectory);
		if (tiers == null)
			return;
		for (File tier : tiers) {
			for (File state : tier.listFiles(File::isDirectory)) {
				for (File f : state.listFiles((d, n) -> n.endsWith(".attrs"))) {
					GuruObj o = new GuruObj();
					o._tier = tier.getName();
					o._state = state.getName();
					Properties p = new Properties();
					try (InputStream in = new FileInputStream(f)) {
						p.load(in);
					} catch (IOException e) {
						logError(e);
						continue;
					}
					p.forEach((k, v) -> o._attrs.put((String)k, (String)v));
					o._body = new File(state, o.cid() + ".body");
					_objects.add(o);
					_lastCid = Math.max(_lastCid, Long.parseLong(o.cid()));
				}
			}
		}
		_objects.sort((a, b) -> Long.compare(Long.parseLong(a.cid()), Long.parseLong(b.cid())));
	}

	public static void main(String[] args) {
		GuruStore store = new GuruStore(parseArgs(args));
		store.monitorInput();
	}
}
