// Stand-in replacing the absent ri.core library: ri.core.container.OrderedMap.
package ri.core.container;

import java.util.ArrayList;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

/**
 * An ordered list of (key, value) entries addressed by index. Duplicate keys are kept; keys and
 * values may be null.
 */
public class OrderedMap {

	private ArrayList<String> _keys = new ArrayList<String>();
	private ArrayList<Object> _values = new ArrayList<Object>();

	/** The flag is not used. */
	public OrderedMap(boolean b) { }

	/**
	 * A named omap starts with (name, null); then every entry follows in order. Arrays become
	 * strings with each item led by '\u001e' (an empty array gives ""), nested omaps are kept as
	 * they are, and other values become Strings.
	 */
	public OrderedMap(SmOmap omap) {
		String name = omap.getName();
		if (name != null && !name.isEmpty())
			put(name, null);
		omap.forEach((k, v) -> {
			_keys.add(k);
			_values.add(v == null || v instanceof SmOmap ? v : v instanceof SmArray ? joinArray((SmArray) v) : String.valueOf(v));
		});
	}

	private static String joinArray(SmArray a) {
		StringBuilder sb = new StringBuilder();
		for (String s : a.toList())
			sb.append('\u001e').append(s == null ? "" : s);
		return sb.toString();
	}

	/** Appends an entry. */
	public void put(String key, String value) {
		_keys.add(key);
		_values.add(value);
	}

	public int size() { return _keys.size(); }

	/** The key at i, or null when i is out of range. */
	public String getKeyAtAsString(int i) {
		return i >= 0 && i < _keys.size() ? _keys.get(i) : null;
	}

	/** The value at i as a String, or null when there is none or i is out of range. */
	public String getValueAtAsString(int i) {
		Object v = i >= 0 && i < _values.size() ? _values.get(i) : null;
		return v == null ? null : v.toString();
	}

	/** Removes entry i, shifting the later ones down; an out-of-range i does nothing. */
	public void remove(int i) {
		if (i < 0 || i >= _keys.size())
			return;
		_keys.remove(i);
		_values.remove(i);
	}

	/** Index of the first key equal to key ignoring case, or -1. */
	public int getIndexForIgnoreCase(String key) {
		for (int i = 0; i < _keys.size(); i++) {
			if (key != null && key.equalsIgnoreCase(_keys.get(i)))
				return i;
		}
		return -1;
	}

	/** The value of the first entry with exactly this key, or null. */
	public Object get(String key) {
		int i = _keys.indexOf(key);
		return i < 0 ? null : _values.get(i);
	}

	public String getValueAsString(String key) {
		return getValueAtAsString(_keys.indexOf(key));
	}

	public boolean containsKey(String key) {
		return _keys.contains(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < _keys.size(); i++)
			sb.append(i == 0 ? "" : ", ").append(_keys.get(i)).append('=').append(_values.get(i));
		return sb.append('}').toString();
	}
}
