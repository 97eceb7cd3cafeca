// Stand-in replacing the absent ri.core library: ri.core.tablemodel.SortButtonRenderer.
package ri.core.tablemodel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Header renderer: the table header's own look, with an arrow on the sorted column. */
public class SortButtonRenderer implements TableCellRenderer {

	private int _sortCol = -1;
	private boolean _ascending = true;

	/** Marks the model column col as sorted in the given direction. */
	void setSortedColumn(int col, boolean ascending) {
		_sortCol = col;
		_ascending = ascending;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col) {
		if (table.convertColumnIndexToModel(col) == _sortCol)
			value = value + (_ascending ? " \u25b2" : " \u25bc");
		return table.getTableHeader().getDefaultRenderer()
				.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
	}
}
