// Stand-in replacing the absent ri.core library: ri.core.util.RiString.
package ri.core.util;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * A display string with an optional integer tag: "%4001 Send Msg" has tag 4001 and text
 * "Send Msg". Untagged text has tag 0 and is emitted unchanged.
 */
public class RiString {

	private int     _tag = 0;
	private boolean _tagged = false;
	private String  _text;

	/** Parses an optional "%<digits>" prefix, ended by the string end or one space. Null gives "". */
	public RiString(String s) {
		_text = s == null ? "" : s;
		int p = 1;
		if (!_text.startsWith("%"))
			return;
		while (p < _text.length() && Character.isDigit(_text.charAt(p)))
			p++;
		if (p == 1 || (p < _text.length() && _text.charAt(p) != ' '))
			return;
		try {
			_tag = Integer.parseInt(_text.substring(1, p));
		} catch (NumberFormatException e) {
			return;  // too many digits: stays plain text
		}
		_tagged = true;
		_text = p < _text.length() ? _text.substring(p + 1) : "";
	}

	public int getTag() { return _tag; }

	/** The display text, without the tag. */
	public String getString() { return _text; }

	/** "%tag text" for a tagged string, the text unchanged otherwise. */
	public String emitSelfAsString() {
		return _tagged ? "%" + _tag + " " + _text : _text;
	}

	/** The display text; lists showing these strings show it. */
	@Override
	public String toString() { return _text; }

	/** These strings carry no font of their own, so the component keeps its font. */
	public void setFontFor(JComponent c) { }

	/** These strings carry no colour of their own, so the component keeps its colours. */
	public void setColorFor(JComponent c) { }

	/**
	 * Splits a list whose items are each led by sep: a single leading sep is skipped and empty
	 * items are kept. n is a String.split limit (negative keeps trailing empty items). Null or ""
	 * gives an empty array.
	 */
	public static RiString[] getAsArray(String s, char sep, int n) {
		if (s == null || s.isEmpty())
			return new RiString[0];
		if (s.charAt(0) == sep)
			s = s.substring(1);
		String[] sa = s.split(Pattern.quote(String.valueOf(sep)), n);
		RiString[] ra = new RiString[sa.length];
		for (int i = 0; i < sa.length; i++)
			ra[i] = new RiString(sa[i]);
		return ra;
	}

	/** A colour in Color.decode form ("#ff0000", "0xff0000", "16711680"), or null. */
	public static Color getColor(String s) {
		try {
			return s == null ? null : Color.decode(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
