// Stand-in replacing the absent ri.core library: ri.core.tablemodel.RiTableModel.
package ri.core.tablemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table of cell values with a set column count. setValueAt grows the row count as needed and
 * fires nothing; callers fire once after a bulk fill.
 */
public class RiTableModel extends AbstractTableModel {

	private ArrayList<Object[]> _rows = new ArrayList<Object[]>();
	private int _colCnt;
	private String[] _colNames = new String[0];
	private boolean _editable = true;

	/** Starts with colCnt columns and no rows. */
	public RiTableModel(int colCnt) {
		_colCnt = colCnt;
	}

	/** Sets the column count; existing rows are cut or padded with nulls. */
	public void setColumnCnt(int n, boolean fire) {
		_colCnt = n;
		for (int i = 0; i < _rows.size(); i++)
			_rows.set(i, Arrays.copyOf(_rows.get(i), n));
		if (fire)
			fireTableStructureChanged();
	}

	public void setColumnNames(String[] names, boolean fire) {
		_colNames = names.clone();
		if (fire)
			fireTableStructureChanged();
	}

	public void setColumnNames(List<String> names, boolean fire) {
		setColumnNames(names.toArray(new String[0]), fire);
	}

	/** Removes every row; the columns stay. */
	public void clear(boolean fire) {
		_rows.clear();
		if (fire)
			fireTableDataChanged();
	}

	public void fireStructureChanged() {
		fireTableStructureChanged();
	}

	public void setTableIsEditable(boolean editable) {
		_editable = editable;
	}

	/** Reorders the rows by the values in column col; nulls first, numbers compared as numbers. */
	void sortRows(int col, boolean ascending) {
		_rows.sort((a, b) -> (ascending ? 1 : -1) * compare(a[col], b[col]));
		fireTableDataChanged();
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}

	@Override
	public String getColumnName(int col) {
		return col < _colNames.length && _colNames[col] != null ? _colNames[col] : "";
	}

	@Override
	public boolean isCellEditable(int row, int col) { return _editable; }

	@Override
	public int getRowCount() { return _rows.size(); }

	@Override
	public int getColumnCount() { return _colCnt; }

	@Override
	public Object getValueAt(int row, int col) {
		return row >= 0 && row < _rows.size() && col >= 0 && col < _colCnt ? _rows.get(row)[col] : null;
	}

	/** Adds empty rows up to row if needed; a column outside the table is ignored. */
	@Override
	public void setValueAt(Object value, int row, int col) {
		if (row < 0 || col < 0 || col >= _colCnt)
			return;
		while (_rows.size() <= row)
			_rows.add(new Object[_colCnt]);
		_rows.get(row)[col] = value;
	}
}
