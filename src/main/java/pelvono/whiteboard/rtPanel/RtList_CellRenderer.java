package pelvono.whiteboard.rtPanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ri.core.util.RiString;

/**
 * Renders list and combo entries: an RiString shows its text (without tag) in its font and colour,
 * anything else its toString.
 */
public class RtList_CellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (!(value instanceof RiString))
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		RiString rs = (RiString) value;
		super.getListCellRendererComponent(list, rs.getString(), index, isSelected, cellHasFocus);
		rs.setFontFor(this);
		rs.setColorFor(this);
		return this;
	}
}
