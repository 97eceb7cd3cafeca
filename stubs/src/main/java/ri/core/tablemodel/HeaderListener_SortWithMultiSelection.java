// Stand-in replacing the absent ri.core library: ri.core.tablemodel.HeaderListener_SortWithMultiSelection.
package ri.core.tablemodel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Sorts the rows of the table's RiTableModel when a header is clicked: a new column sorts
 * ascending, the same column again flips the direction. Clicks are ignored while _sortEnable is
 * false.
 */
public class HeaderListener_SortWithMultiSelection extends MouseAdapter {

	public boolean _sortEnable = true;

	private JTable _table;
	private JTableHeader _header;
	private SortButtonRenderer _renderer;
	private int _sortCol = -1;
	private int _direction = 0;  // 0 ascending, 1 descending

	/** The flag is not used. */
	public HeaderListener_SortWithMultiSelection(JTable table, JTableHeader header, SortButtonRenderer renderer, boolean b) {
		_table = table;
		_header = header;
		_renderer = renderer;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int viewCol = _header.columnAtPoint(e.getPoint());
		if (!_sortEnable || viewCol < 0)
			return;
		int col = _table.convertColumnIndexToModel(viewCol);
		sortColumn(col, col == _sortCol ? 1 - _direction : 0);
	}

	/** Sorts on model column col, direction 0 ascending or 1 descending, and remembers both. */
	public void sortColumn(int col, int direction) {
		_sortCol = col;
		_direction = direction;
		_renderer.setSortedColumn(col, direction == 0);
		if (col < _table.getModel().getColumnCount())
			((RiTableModel) _table.getModel()).sortRows(col, direction == 0);
		_header.repaint();
	}

	/** Sorts again on the remembered column and direction. */
	public void sortCurrentColumn() {
		if (_sortCol >= 0)
			sortColumn(_sortCol, _direction);
	}
}
