// Stand-in replacing the absent ri.core library: ri.core.tablemodel.JTableUtils.
package ri.core.tablemodel;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Table helpers. */
public class JTableUtils {

	/**
	 * Sets the preferred width of view column col to its widest header or cell plus padding, at
	 * least minWidth, and returns that width.
	 */
	public static int autoResizeColumn(JTable table, int col, int padding, int minWidth) {
		TableColumn column = table.getColumnModel().getColumn(col);
		TableCellRenderer hr = column.getHeaderRenderer() != null ? column.getHeaderRenderer()
				: table.getTableHeader().getDefaultRenderer();
		int width = hr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col)
				.getPreferredSize().width;
		for (int row = 0; row < table.getRowCount(); row++)
			width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, col), row, col)
					.getPreferredSize().width);
		width = Math.max(width + padding, minWidth);
		column.setPreferredWidth(width);
		return width;
	}
}
