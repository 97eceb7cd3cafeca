// Stand-in replacing the absent ri.core library: ri.core.util.Csv.
package ri.core.util;

import java.util.ArrayList;

/** Splitting of separated values. */
public class Csv {

	/** Splits at commas, see toArray(String,char). */
	public static String[] toArray(String s) {
		return toArray(s, ',');
	}

	/**
	 * Splits at sep; a double-quoted field may hold sep, and "" inside quotes is one quote.
	 * "60@40" with '@' gives [60, 40]. Null gives null.
	 */
	public static String[] toArray(String s, char sep) {
		if (s == null)
			return null;
		ArrayList<String> out = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				if (quoted && i + 1 < s.length() && s.charAt(i + 1) == '"')
					sb.append(s.charAt(++i));
				else
					quoted = !quoted;
			} else if (c == sep && !quoted) {
				out.add(sb.toString());
				sb.setLength(0);
			} else
				sb.append(c);
		}
		out.add(sb.toString());
		return out.toArray(new String[0]);
	}

	/**
	 * Splits at either separator, quotes being plain characters: "10@90;60@40" with ';' and '@'
	 * gives [10, 90, 60, 40]. Empty fields are kept. Null gives null. n is not used.
	 */
	public static String[] toArrayIgnoreQuotes(String s, char sepA, char sepB, int n) {
		if (s == null)
			return null;
		ArrayList<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sepA || s.charAt(i) == sepB) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		return out.toArray(new String[0]);
	}

	/** "1,2,3" gives {1,2,3}; null gives null. A field that is not a number throws. */
	public static double[] toDoubleArray(String s) {
		String[] sa = toArray(s);
		if (sa == null)
			return null;
		double[] da = new double[sa.length];
		for (int i = 0; i < sa.length; i++)
			da[i] = Double.parseDouble(sa[i].trim());
		return da;
	}
}
