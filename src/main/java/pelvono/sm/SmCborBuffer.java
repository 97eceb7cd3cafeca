package pelvono.sm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelvono.util.GuruUtilities;

/**
 * A message payload: a sequence of CBOR items (RFC 8949) written with startOmap/put/startArray/end and
 * read back through a cursor (getObject, getOmap, getArray, ...). rewind() moves the cursor to the start.
 *
 * Encoding:
 * - An omap is an indefinite-length map (0xBF ... 0xFF). A named omap carries its name as the first
 *   entry, under the key null (0xF6, then the name as text). An unnamed omap has no such entry; its
 *   name reads back as "". Keys may repeat; the order of the entries is kept.
 * - An array is an indefinite-length array (0x9F ... 0xFF).
 * - Text, byte strings, integers (read back as Long), floats (written as 64-bit, read back as Double),
 *   booleans and null are the plain CBOR items. Tags are skipped on reading.
 */
public class SmCborBuffer {

	private byte[] _buf;
	private int _len = 0;
	private int _pos = 0;	// read cursor
	private int _open = 0;	// containers open for writing

	public SmCborBuffer() {
		_buf = new byte[64];
	}

	SmCborBuffer(byte[] data) {
		_buf = data;
		_len = data.length;
	}

	// ===============================================================================
	// writing

	public void startOmap(String name) {
		writeByte(0xBF);
		_open++;
		if ((name != null) && !name.isEmpty()) {
			writeByte(0xF6);
			put(name);
		}
	}

	public void startArray() {
		writeByte(0x9F);
		_open++;
	}

	/** Closes the innermost open omap or array. */
	public void end() {
		if (_open > 0) {
			writeByte(0xFF);
			_open--;
		}
	}

	public void put(String s) {
		if (s == null) {
			writeByte(0xF6);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeHead(3, b.length);
		writeBytes(b);
	}

	public void put(String k, String v) {
		put(k);
		put(v);
	}

	public void put(byte[] b) {
		if (b == null) {
			writeByte(0xF6);
			return;
		}
		writeHead(2, b.length);
		writeBytes(b);
	}

	public void put(ArrayList<?> list) {
		putList(list);
	}

	public void put(HashMap<?, ?> map) {
		putMap(map);
	}

	/** Writes the omap, with its name, as one map item. */
	public void put(SmOmap omap) {
		if (omap == null) {
			writeByte(0xF6);
			return;
		}
		startOmap(omap.getName());
		omap.forEach((k, v) -> {
			put(k);
			put(v);
		});
		end();
	}

	/** Writes any value by its runtime type. */
	public void put(Object o) {
		if ((o == null) || (o instanceof String)) {
			put((String) o);
		} else if ((o instanceof Long) || (o instanceof Integer) || (o instanceof Short) || (o instanceof Byte)) {
			long v = ((Number) o).longValue();
			if (v >= 0) {
				writeHead(0, v);
			} else {
				writeHead(1, -1 - v);
			}
		} else if ((o instanceof Double) || (o instanceof Float)) {
			writeByte(0xFB);
			long bits = Double.doubleToLongBits(((Number) o).doubleValue());
			for (int i = 56; i >= 0; i -= 8) {
				writeByte((int) (bits >>> i));
			}
		} else if (o instanceof Boolean) {
			writeByte(((Boolean) o) ? 0xF5 : 0xF4);
		} else if (o instanceof byte[]) {
			put((byte[]) o);
		} else if (o instanceof String[]) {
			startArray();
			for (String s : (String[]) o) {
				put(s);
			}
			end();
		} else if (o instanceof List) {
			putList((List<?>) o);
		} else if (o instanceof Map) {
			putMap((Map<?, ?>) o);
		} else if (o instanceof SmOmap) {
			put((SmOmap) o);
		} else if (o instanceof SmArray) {
			startArray();
			((SmArray) o).forEach(e -> put(e));
			end();
		} else {
			put(o.toString());
		}
	}

	/** Puts the reply-routing keys of an async request into the open omap; null arguments are left out. */
	public void putAsyncParameters(String replyApi, String replyChannel, String replyEvent, String replyMethod,
			String replySelector) {
		if (replyApi != null) {
			put("replyApi", replyApi);
		}
		if (replyChannel != null) {
			put("replyChannel", replyChannel);
		}
		if (replyEvent != null) {
			put("replyEvent", replyEvent);
		}
		if (replyMethod != null) {
			put("replyMethod", replyMethod);
		}
		if (replySelector != null) {
			put("replySelector", replySelector);
		}
	}

	/** Parses riri text and appends its omaps. */
	public void addRiriString(String riri) {
		GuruUtilities.insertRiri(riri, this);
	}

	private void putList(List<?> list) {
		if (list == null) {
			writeByte(0xF6);
			return;
		}
		startArray();
		for (Object e : list) {
			put(e);
		}
		end();
	}

	private void putMap(Map<?, ?> map) {
		if (map == null) {
			writeByte(0xF6);
			return;
		}
		startOmap(null);
		map.forEach((k, v) -> {
			put(k == null ? null : k.toString());
			put(v);
		});
		end();
	}

	private void writeHead(int major, long arg) {
		int m = major << 5;
		if ((arg >= 0) && (arg < 24)) {
			writeByte(m | (int) arg);
		} else if ((arg >= 0) && (arg < 0x100)) {
			writeByte(m | 24);
			writeByte((int) arg);
		} else if ((arg >= 0) && (arg < 0x10000)) {
			writeByte(m | 25);
			writeByte((int) (arg >>> 8));
			writeByte((int) arg);
		} else if ((arg >= 0) && (arg < 0x100000000L)) {
			writeByte(m | 26);
			for (int i = 24; i >= 0; i -= 8) {
				writeByte((int) (arg >>> i));
			}
		} else {
			writeByte(m | 27);
			for (int i = 56; i >= 0; i -= 8) {
				writeByte((int) (arg >>> i));
			}
		}
	}

	private void writeByte(int b) {
		if (_len == _buf.length) {
			byte[] n = new byte[Math.max(64, _buf.length * 2)];
			System.arraycopy(_buf, 0, n, 0, _len);
			_buf = n;
		}
		_buf[_len++] = (byte) b;
	}

	private void writeBytes(byte[] b) {
		for (byte x : b) {
			writeByte(x);
		}
	}

	/** The whole written buffer, whatever the read cursor. */
	byte[] toBytes() {
		byte[] out = new byte[_len];
		System.arraycopy(_buf, 0, out, 0, _len);
		return out;
	}

	// ===============================================================================
	// reading

	public void rewind() {
		_pos = 0;
	}

	public boolean atEnd() {
		return _pos >= _len;
	}

	/** The next item (String, Long, Double, Boolean, byte[], SmOmap, SmArray); null at the end. */
	public Object getObject() {
		if (atEnd()) {
			return null;
		}
		return readItem();
	}

	public String getString() {
		Object o = getObject();
		return (o == null) ? null : o.toString();
	}

	/** The next omap, skipping other items; null when none is left. */
	public SmOmap getOmap() {
		while (!atEnd()) {
			Object o = readItem();
			if (o instanceof SmOmap) {
				return (SmOmap) o;
			}
		}
		return null;
	}

	/** The next array, skipping other items; null when none is left. */
	public SmArray getArray() {
		while (!atEnd()) {
			Object o = readItem();
			if (o instanceof SmArray) {
				return (SmArray) o;
			}
		}
		return null;
	}

	/** The next byte string, skipping other items; null when none is left. */
	byte[] getBytes() {
		while (!atEnd()) {
			Object o = readItem();
			if (o instanceof byte[]) {
				return (byte[]) o;
			}
		}
		return null;
	}

	/** Name of the next item when it is an omap, without consuming it; "" otherwise. */
	public String peekNextOmapName() {
		int save = _pos;
		Object o = getObject();
		_pos = save;
		return (o instanceof SmOmap) ? ((SmOmap) o).getName() : "";
	}

	public boolean ifNextOmapName(String name) {
		return peekNextOmapName().equals(name);
	}

	int position() {
		return _pos;
	}

	private Object readItem() {
		int ib = next();
		int major = ib >>> 5;
		int info = ib & 31;
		switch (major) {
		case 0:
			return readArg(info);
		case 1:
			return -1 - readArg(info);
		case 2:
			return readString(2, info);
		case 3:
			return new String(readString(3, info), StandardCharsets.UTF_8);
		case 4: {
			SmArray a = new SmArray();
			long n = (info == 31) ? -1 : readArg(info);
			while ((n < 0) ? !isBreak() : (n-- > 0)) {
				a.add(readItem());
			}
			return a;
		}
		case 5: {
			SmOmap m = new SmOmap();
			long n = (info == 31) ? -1 : readArg(info);
			boolean first = true;
			int start = _pos;
			while ((n < 0) ? !isBreak() : (n-- > 0)) {
				Object k = readItem();
				Object v = readItem();
				if (first && (k == null)) {
					m.setName((v == null) ? "" : v.toString());
					start = _pos;
				} else {
					m.add((k == null) ? null : k.toString(), v);
				}
				first = false;
			}
			int stop = (info == 31) ? (_pos - 1) : _pos;
			byte[] entries = new byte[stop - start];
			System.arraycopy(_buf, start, entries, 0, entries.length);
			m._contents = new SmCborBuffer(entries);
			return m;
		}
		case 6:
			readArg(info);
			return readItem();
		default:
			switch (info) {
			case 20:
				return Boolean.FALSE;
			case 21:
				return Boolean.TRUE;
			case 25: {
				int h = (int) readArg(info);
				int exp = (h >> 10) & 0x1F;
				int mant = h & 0x3FF;
				double v;
				if (exp == 0) {
					v = mant * Math.pow(2, -24);
				} else if (exp == 31) {
					v = (mant == 0) ? Double.POSITIVE_INFINITY : Double.NaN;
				} else {
					v = (mant + 1024) * Math.pow(2, exp - 25);
				}
				return ((h & 0x8000) != 0) ? -v : v;
			}
			case 26:
				return (double) Float.intBitsToFloat((int) readArg(info));
			case 27:
				return Double.longBitsToDouble(readArg(info));
			default:
				if (info == 24) {
					next();
				}
				return null; // null, undefined and other simple values
			}
		}
	}

	private boolean isBreak() {
		if (_pos >= _len) {
			throw new IllegalStateException("CBOR data ends inside an item");
		}
		if ((_buf[_pos] & 0xFF) == 0xFF) {
			_pos++;
			return true;
		}
		return false;
	}

	private byte[] readString(int major, int info) {
		if (info != 31) {
			int n = (int) readArg(info);
			byte[] b = new byte[n];
			System.arraycopy(_buf, _pos, b, 0, n);
			_pos += n;
			return b;
		}
		// indefinite length: definite chunks up to a break
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		while (!isBreak()) {
			int cb = next();
			byte[] chunk = readString(major, cb & 31);
			out.write(chunk, 0, chunk.length);
		}
		return out.toByteArray();
	}

	private long readArg(int info) {
		if (info < 24) {
			return info;
		}
		int n = (info == 24) ? 1 : (info == 25) ? 2 : (info == 26) ? 4 : 8;
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | next();
		}
		return v;
	}

	private int next() {
		if (_pos >= _len) {
			throw new IllegalStateException("CBOR data ends inside an item");
		}
		return _buf[_pos++] & 0xFF;
	}
}
