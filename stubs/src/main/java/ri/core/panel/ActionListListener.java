// Stand-in replacing the absent ri.core library: ri.core.panel.ActionListListener.
package ri.core.panel;

import java.awt.event.MouseEvent;

/** Supplies the labels an ActionList shows and handles the chosen one. */
public interface ActionListListener {

	/** The labels, shown by their toString. */
	Object[] getActions();

	/** Called with the index of the chosen label and the mouse event that opened the list. */
	void doAction(int index, MouseEvent e);
}
