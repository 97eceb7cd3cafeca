package pelvono.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pelvono.sm.SmCborBuffer;

/**
 * Static helpers: UTF-8 conversion, whole-file reads and writes, and the riri parser.
 */
public class GuruUtilities {

	public static byte[] asBytes(String s) {
		return (s == null) ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	public static String asString(byte[] b) {
		return (b == null) ? "" : new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] getFile(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void saveFile(File f, byte[] data) {
		try {
			Files.write(f.toPath(), (data == null) ? new byte[0] : data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ===============================================================================
	// riri
	//
	// riri   := omap+                    each omap starts with '^'; an empty name makes an unnamed omap
	// omap   := '^' name ('+' key '=' value)*
	// value  := '~' elem ('~' elem)*     a list, written as an array of text
	//         | '^' name ('+' key '=' value)* ['^']   a nested omap, written as a map value
	//         | text                     up to the next '+' or '^'
	// The key ends at the first '='; later '=' belong to the value.

	/** Parses riri text and appends its omaps to buf; bad syntax throws IllegalArgumentException. */
	public static void insertRiri(String riri, SmCborBuffer buf) {
		new Riri(riri, buf).parse();
	}

	private static class Riri {
		private final String _s;
		private final SmCborBuffer _buf;
		private int _pos = 0;

		Riri(String s, SmCborBuffer buf) {
			_s = (s == null) ? "" : s;
			_buf = buf;
		}

		void parse() {
			if (!_s.startsWith("^")) {
				throw new IllegalArgumentException("riri must start with '^': " + head(0));
			}
			while (_pos < _s.length() - 1) {
				_pos++; // '^'
				omap();
			}
		}

		// name and entries; stops at '^' or the end
		private void omap() {
			_buf.startOmap(scan("+^"));
			while ((_pos < _s.length()) && (_s.charAt(_pos) == '+')) {
				_pos++;
				entry();
			}
			_buf.end();
		}

		private void entry() {
			int start = _pos;
			String key = scan("=+^");
			if ((_pos >= _s.length()) || (_s.charAt(_pos) != '=') || key.isEmpty()) {
				throw new IllegalArgumentException("expected key=value at " + start + ": " + head(start));
			}
			_pos++; // '='
			_buf.put(key);
			if ((_pos < _s.length()) && (_s.charAt(_pos) == '~')) {
				_buf.startArray();
				while ((_pos < _s.length()) && (_s.charAt(_pos) == '~')) {
					_pos++;
					_buf.put(scan("~+^"));
				}
				_buf.end();
			} else if ((_pos < _s.length()) && (_s.charAt(_pos) == '^')) {
				_pos++;
				omap();
				if (_pos < _s.length()) {
					_pos++; // the closing '^'
				}
			} else {
				_buf.put(scan("+^"));
			}
		}

		// text up to the next of the stop characters
		private String scan(String stops) {
			int start = _pos;
			while ((_pos < _s.length()) && (stops.indexOf(_s.charAt(_pos)) < 0)) {
				_pos++;
			}
			return _s.substring(start, _pos);
		}

		private String head(int from) {
			String h = _s.substring(Math.max(0, Math.min(from, _s.length())));
			return (h.length() > 40) ? (h.substring(0, 40) + "...") : h;
		}
	}
}
