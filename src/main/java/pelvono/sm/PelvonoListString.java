package pelvono.sm;

/**
 * A tagged list or tree entry. Its text form is depth TAB characters, then "%<tag> ", then the text,
 * e.g. "\t\t%3 ping"; a menu pick is "%4001 Send Msg". Text without a tag has tag 0 and comes back
 * unchanged from emitSelfAsString().
 */
public class PelvonoListString {

	private String _text;
	private int _tag = 0;
	private int _depth = 0;
	private boolean _tagged;

	/** Parses the text form. */
	public PelvonoListString(String s) {
		if (s == null) {
			s = "";
		}
		while ((_depth < s.length()) && (s.charAt(_depth) == '\t')) {
			_depth++;
		}
		_text = s.substring(_depth);
		int i = 1;
		while ((i < _text.length()) && Character.isDigit(_text.charAt(i))) {
			i++;
		}
		_tagged = _text.startsWith("%") && (i > 1) && ((i == _text.length()) || (_text.charAt(i) == ' '))
				&& (i < 11);
		if (_tagged) {
			_tag = Integer.parseInt(_text.substring(1, i));
			_text = _text.substring(Math.min(i + 1, _text.length()));
		}
	}

	public PelvonoListString(String text, int tag, int depth) {
		_text = text;
		_tag = tag;
		_depth = depth;
		_tagged = true;
	}

	public int getTag() {
		return _tag;
	}

	public String getText() {
		return _text;
	}

	public int getDepth() {
		return _depth;
	}

	public String emitSelfAsString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < _depth; i++) {
			b.append('\t');
		}
		if (_tagged) {
			b.append('%').append(_tag).append(' ');
		}
		return b.append(_text).toString();
	}
}
