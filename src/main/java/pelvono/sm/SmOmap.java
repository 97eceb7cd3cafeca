package pelvono.sm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BiConsumer;

/**
 * A named, ordered multimap: keys may repeat and the entries keep their order. Values are String,
 * Long, Double, Boolean, byte[], SmArray, SmOmap or null (decoded), or whatever add() was given.
 * An unnamed omap has the name "".
 */
public class SmOmap {

	// the routing and dispatch keys left out by forEachIgnoreAsync
	private static final HashSet<String> ASYNC_KEYS = new HashSet<>(Arrays.asList("selector", "replyApi",
			"replyEvent", "replySelector", "replyChannel", "replyMethod", "executeMethod", "cookie"));

	private String _name;
	private final ArrayList<String> _keys = new ArrayList<>();
	private final ArrayList<Object> _values = new ArrayList<>();

	/** The encoded entries (key, value, key, value ...) of a decoded omap, read by atEnd(). */
	public SmCborBuffer _contents = new SmCborBuffer();

	public SmOmap() {
		this("");
	}

	public SmOmap(String name) {
		setName(name);
	}

	void setName(String name) {
		_name = (name == null) ? "" : name;
	}

	public String getName() {
		return _name;
	}

	/** The first value for k; null if absent. */
	public Object get(String k) {
		int i = _keys.indexOf(k);
		return (i < 0) ? null : _values.get(i);
	}

	/**
	 * The array value for k; a single text value comes as a one-element array (the chooser dialog
	 * sends filterKeys=ri.mes.DeviceID without '~'). Null when absent.
	 */
	public SmArray getArray(String k) {
		Object v = get(k);
		if (v instanceof String) {
			SmArray a = new SmArray();
			a.add(v);
			return a;
		}
		return (v instanceof SmArray) ? (SmArray) v : null;
	}

	public boolean containsKey(String k) {
		return _keys.contains(k);
	}

	public void add(String k, Object v) {
		_keys.add(k);
		_values.add(v);
	}

	public void forEach(BiConsumer<String, Object> f) {
		for (int i = 0; i < _keys.size(); i++) {
			f.accept(_keys.get(i), _values.get(i));
		}
	}

	/** Like forEach, but skips the reply-routing and dispatch keys. */
	public void forEachIgnoreAsync(BiConsumer<String, Object> f) {
		forEach((k, v) -> {
			if (!ASYNC_KEYS.contains(k)) {
				f.accept(k, v);
			}
		});
	}

	/** A fresh map of the entries with the values as text; the first value of a repeated key wins. */
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = new HashMap<>();
		forEach((k, v) -> map.putIfAbsent(k, (v == null) ? null : v.toString()));
		return map;
	}

	/** True when the encoded entries have been read through _contents. */
	public boolean atEnd() {
		return _contents.atEnd();
	}

	/**
	 * Appends readable text: the name on a line, then one "key = value" line per entry. Nesting is
	 * shown by indent spaces per level; array elements are wrapped onto new lines past width characters.
	 */
	public void printToBuffer(StringBuffer out, int width, int indent) {
		print(out, width, indent, 0);
	}

	void print(StringBuffer out, int width, int indent, int level) {
		if (!_name.isEmpty()) {
			pad(out, indent * level).append(_name).append('\n');
			level++;
		}
		for (int i = 0; i < _keys.size(); i++) {
			Object v = _values.get(i);
			pad(out, indent * level).append(_keys.get(i));
			if (v instanceof SmOmap) {
				out.append(" :\n");
				((SmOmap) v).print(out, width, indent, level + 1);
			} else {
				out.append(" = ");
				if (v instanceof SmArray) {
					((SmArray) v).print(out, width, indent, level + 1);
				} else {
					out.append(text(v));
				}
				out.append('\n');
			}
		}
	}

	static StringBuffer pad(StringBuffer out, int n) {
		for (int i = 0; i < n; i++) {
			out.append(' ');
		}
		return out;
	}

	static String text(Object v) {
		if (v instanceof byte[]) {
			return "ByteArray[" + ((byte[]) v).length + "]";
		}
		if (v instanceof String[]) {
			return Arrays.toString((String[]) v);
		}
		return String.valueOf(v);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(_name).append('{');
		for (int i = 0; i < _keys.size(); i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(_keys.get(i)).append('=').append(text(_values.get(i)));
		}
		return b.append('}').toString();
	}
}
