// Stand-in replacing the absent ri.core library: ri.core.riri.RiriSep.
package ri.core.riri;

import java.util.regex.Pattern;

/**
 * Splits separator-led lists. Level 3 is the separator '\u001e', which leads each item:
 * "\u001ea\u001eb" gives [a, b].
 */
public class RiriSep {

	/**
	 * A single leading separator is skipped and empty items are kept, trailing ones included:
	 * "\u001ea\u001e" gives [a, ""]. Null or "" gives an empty array. Level n uses the character
	 * 0x1b+n (level 3 = 0x1e).
	 */
	public static String[] separateAtLevel(int level, String s) {
		if (s == null || s.isEmpty())
			return new String[0];
		char sep = (char) (0x1b + level);
		if (s.charAt(0) == sep)
			s = s.substring(1);
		return s.split(Pattern.quote(String.valueOf(sep)), -1);
	}
}
