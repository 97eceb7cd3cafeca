// Stand-in replacing the absent ri.core library: ri.core.panel.MenuPromptDialog.
package ri.core.panel;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ri.core.util.RiString;

/**
 * Modal dialog listing the items; clicking one closes it with that item chosen. Closing the
 * window chooses nothing.
 */
public class MenuPromptDialog extends JDialog {

	private Object _selectedValue = null;

	/** selectedNdx below 0 preselects nothing; useScrollBars puts the list in a scroll pane. */
	public MenuPromptDialog(JFrame owner, String title, RiString[] items, int selectedNdx, boolean useScrollBars) {
		super(owner, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JList<RiString> list = new JList<RiString>(items == null ? new RiString[0] : items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (selectedNdx >= 0)
			list.setSelectedIndex(selectedNdx);
		list.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				int ndx = list.locationToIndex(p);
				if (ndx >= 0 && list.getCellBounds(ndx, ndx).contains(p)) {
					_selectedValue = list.getModel().getElementAt(ndx);
					dispose();
				}
			}
		});
		if (useScrollBars) {
			list.setVisibleRowCount(8);
			getContentPane().add(new JScrollPane(list));
		} else
			getContentPane().add(list);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The chosen item, or null when the dialog was closed without a choice. */
	public Object getSelectedValue() { return _selectedValue; }
}
