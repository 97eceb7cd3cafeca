package pelvono.cff;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads a CFF file: UTF-8 text made of items. An item starts with a header line
 *   @NAME+key=value+key=value
 * (the name up to the first '+', each attribute up to the next '+'; a value may hold spaces and '='),
 * and its body is every following line up to the next header line or the end of the file.
 */
public class CffReader {

	private final List<String> _lines;
	private int _line = 0;

	private CffReader(List<String> lines) {
		_lines = lines;
	}

	public static CffReader getCffReaderFor(File f) {
		try {
			return new CffReader(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Moves to the next item header and returns it; null at the end of the file. */
	public CffItemHeader getNextItemAndAttributes() throws IOException {
		while ((_line < _lines.size()) && !isHeader(_lines.get(_line))) {
			_line++;
		}
		if (_line >= _lines.size()) {
			return null;
		}
		String[] parts = _lines.get(_line++).substring(1).split("\\+");
		CffAttributes attrs = new CffAttributes();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq < 0) {
				throw new IOException("CFF attribute without '=' in line " + _line + ": " + parts[i]);
			}
			attrs.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		return new CffItemHeader(parts[0].trim(), attrs);
	}

	/** The body of the current item: its lines up to the next header, each ended by '\n'. */
	public String readToNextItem() throws IOException {
		StringBuilder b = new StringBuilder();
		while ((_line < _lines.size()) && !isHeader(_lines.get(_line))) {
			b.append(_lines.get(_line++)).append('\n');
		}
		return b.toString();
	}

	static boolean isHeader(String line) {
		return line.startsWith("@");
	}
}
