package pelvono.cff;

import java.util.LinkedHashMap;

/**
 * The attributes of a CFF item header, in the order written.
 */
public class CffAttributes {

	private final LinkedHashMap<String, String> _values = new LinkedHashMap<>();

	void put(String key, String value) {
		_values.put(key, value);
	}

	/** The value for key; null if absent. */
	public String getValFor(String key) {
		return _values.get(key);
	}
}
