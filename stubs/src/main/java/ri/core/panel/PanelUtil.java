// Stand-in replacing the absent ri.core library: ri.core.panel.PanelUtil.
package ri.core.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/** Helpers for the windows that hold components. */
public class PanelUtil {

	/** Shows or hides every child of c. */
	public static void showComponentsOf(Container c, boolean show) {
		for (Component child : c.getComponents())
			child.setVisible(show);
	}

	/** The window holding c (c itself when it is one), or null. */
	public static Window getWindowFor(Component c) {
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/** Sets the title of the Frame or Dialog holding c. */
	public static void setTitleForEnclosingWindow(Component c, String title) {
		Window w = getWindowFor(c);
		if (w instanceof Frame)
			((Frame) w).setTitle(title);
		else if (w instanceof Dialog)
			((Dialog) w).setTitle(title);
	}

	/** The Frame holding c (c itself when it is one), or null. */
	public static Frame getFrameFor(Component c) {
		return c instanceof Frame ? (Frame) c : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
	}
}
