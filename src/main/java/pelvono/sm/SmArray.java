package pelvono.sm;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * A decoded CBOR array with a read position. Integers are Long; toList() gives the elements as text.
 */
public class SmArray {

	private final ArrayList<Object> _items = new ArrayList<>();
	private int _pos = 0;

	SmArray() {
	}

	void add(Object o) {
		_items.add(o);
	}

	/** A fresh list of the elements as text (integers without a decimal point; null stays null). */
	public ArrayList<String> toList() {
		ArrayList<String> list = new ArrayList<>();
		for (Object o : _items) {
			list.add((o == null) ? null : SmOmap.text(o));
		}
		return list;
	}

	/** The element at the read position, then moves on; null past the end. */
	public Object getNext() {
		return (_pos < _items.size()) ? _items.get(_pos++) : null;
	}

	public void positionAtStart() {
		_pos = 0;
	}

	public boolean atEnd() {
		return _pos >= _items.size();
	}

	public boolean isEmpty() {
		return _items.isEmpty();
	}

	public void forEach(Consumer<Object> f) {
		_items.forEach(f);
	}

	/** Appends readable text, as SmOmap.printToBuffer does. */
	public void printToBuffer(StringBuffer out, int width, int indent) {
		print(out, width, indent, 0);
	}

	// Elements separated by ", ", a new line (indented one level deeper) once a line passes width.
	void print(StringBuffer out, int width, int indent, int level) {
		int lineStart = out.lastIndexOf("\n") + 1;
		out.append('[');
		for (int i = 0; i < _items.size(); i++) {
			Object o = _items.get(i);
			if (i > 0) {
				out.append(", ");
				if ((out.length() - lineStart) > width) {
					out.append('\n');
					lineStart = out.length();
					SmOmap.pad(out, indent * level);
				}
			}
			if (o instanceof SmOmap) {
				out.append('\n');
				((SmOmap) o).print(out, width, indent, level);
				SmOmap.pad(out, indent * level);
				lineStart = out.lastIndexOf("\n") + 1;
			} else if (o instanceof SmArray) {
				((SmArray) o).print(out, width, indent, level + 1);
			} else {
				out.append(SmOmap.text(o));
			}
		}
		out.append(']');
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < _items.size(); i++) {
			b.append((i > 0) ? ", " : "").append(SmOmap.text(_items.get(i)));
		}
		return b.append(']').toString();
	}
}
