// Stand-in replacing the absent ri.core library: ri.core.util.ClipboardUtil.
package ri.core.util;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/** System clipboard access. */
public class ClipboardUtil {

	public static void putToClipboard(String text) {
		StringSelection sel = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
	}
}
