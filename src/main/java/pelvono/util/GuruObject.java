package pelvono.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * An object of the store: its attribute map and, once fetched, its contents.
 */
public class GuruObject {

	public HashMap<String, String> _attributes;

	private byte[] _contents;

	/** An object known by its attributes only. */
	public GuruObject(HashMap<String, String> attributes) {
		this(attributes, null);
	}

	public GuruObject(HashMap<String, String> attributes, byte[] contents) {
		_attributes = (attributes == null) ? new HashMap<>() : attributes;
		_contents = contents;
	}

	/** True when the query matched nothing. */
	public boolean isNull() {
		return _attributes.isEmpty();
	}

	/** True when the contents are held here. */
	public boolean isLocal() {
		return _contents != null;
	}

	public byte[] toBytes() {
		return _contents;
	}

	public static File generateTmpFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}
}
