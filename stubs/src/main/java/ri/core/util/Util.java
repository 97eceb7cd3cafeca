// Stand-in replacing the absent ri.core library: ri.core.util.Util.
package ri.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Small conversions. */
public class Util {

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The int in s (spaces trimmed), or dflt for null, "" or non-numeric text. */
	public static int intFrom(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** "true" or "false" in any case; anything else gives dflt. */
	public static boolean boolFrom(String s, boolean dflt) {
		if ("true".equalsIgnoreCase(s))
			return true;
		if ("false".equalsIgnoreCase(s))
			return false;
		return dflt;
	}

	/** The first entry whose emitted form equals selection, or null (also for null arguments). */
	public static Object getMatchingEntryFrom(String selection, RiString[] entries) {
		if (selection == null || entries == null)
			return null;
		for (RiString entry : entries) {
			if (entry != null && selection.equals(entry.emitSelfAsString()))
				return entry;
		}
		return null;
	}
}
