// Stand-in replacing the absent ri.core library: ri.core.panel.ActionList.
package ri.core.panel;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** A popup of the listener's actions at the mouse position; setVisible(true) shows it. */
public class ActionList extends JPopupMenu {

	public ActionList(Component invoker, MouseEvent e, ActionListListener l) {
		Object[] actions = l.getActions();
		for (int i = 0; i < actions.length; i++) {
			final int ndx = i;
			JMenuItem item = new JMenuItem(String.valueOf(actions[i]));
			item.addActionListener(ev -> l.doAction(ndx, e));
			add(item);
		}
		setInvoker(invoker);
		setLocation(e.getXOnScreen(), e.getYOnScreen());
	}
}
