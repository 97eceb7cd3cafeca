package pelvono.cff;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes CFF text (see CffReader) to a stream.
 */
public class CffWriter {

	private final OutputStream _out;

	public CffWriter(OutputStream out) {
		_out = out;
	}

	/**
	 * Converts text to the stored CFF form: UTF-8 with every line ended by '\n'. The result is also
	 * written to the stream. Converting the result again gives the same bytes.
	 */
	public byte[] toCffBytes(byte[] text) {
		String s = new String(text, StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\r', '\n');
		if (!s.isEmpty() && !s.endsWith("\n")) {
			s += "\n";
		}
		byte[] out = s.getBytes(StandardCharsets.UTF_8);
		try {
			_out.write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out;
	}

	public void close() throws IOException {
		_out.close();
	}
}
