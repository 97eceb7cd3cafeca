/*
 * Wraps the grid model in a JTable with a text-field editor, a sort button on each column header,
 * and three string-named selection modes. The value of _selMode chooses the layout of the lists
 * that getSelection and getMouseSelection return. In both layouts the first element is a tag and
 * the String cell values follow. setContents refills the model row by row from one flat list and
 * fires one data-change event. setSortEnable switches header sorting on or off by writing the
 * header listener's public flag.
 */
package pelvono.whiteboard.rtPanel.gridpane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import ri.core.tablemodel.HeaderListener_SortWithMultiSelection;
import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.SortButtonRenderer;

/**
 * JTable in the GridPane
 */

public class GridJTable extends JTable {


    private GridTableCellRenderer _cellRenderer = null;
    private HeaderListener_SortWithMultiSelection _headerListener = null;

    // default selection mode = "rows"; other options = "row", "cells"
    public String _selMode = "rows";

    public boolean _ignoreSelectionEvents = false;


    public GridJTable(GridDbTableModel tableModel) {
        super(tableModel);

        // The renderer takes the table's font here, before any cell is drawn.
        _cellRenderer = new GridTableCellRenderer(tableModel);
        _cellRenderer.setFont(getFont());
        setFillsViewportHeight(true);

        setDefaultEditor(Object.class, new GridTableCellEditor(tableModel));

        // allow column movement by dragging the header
        getTableHeader().setReorderingAllowed(true);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);

        // install sort-on-column-head listener
        SortButtonRenderer renderer = new SortButtonRenderer();
        JTableHeader header = this.getTableHeader();

        _headerListener =
                new HeaderListener_SortWithMultiSelection(this, header, renderer, false);
        header.addMouseListener(_headerListener);

        TableColumnModel columnModel = this.getColumnModel();
        int colCnt = tableModel.getColumnCount();
        // Each model column gets the same SortButtonRenderer, so every header can show sort state;
        // this covers only the columns present at construction.
        for (int i = 0; i < colCnt; i++) {
            columnModel.getColumn(i).setHeaderRenderer(renderer);
        }
        // The initial sort on column 0 runs after every header renderer is in place.
        _headerListener.sortColumn(0, 0);
    }


    public void sortOnCurrentlySelectedColumn() {
        _headerListener.sortCurrentColumn();
    }

    /**
     * Matching is exact and case-sensitive. A string other than "cells", "row" or "rows" leaves
     * both the selection flags and _selMode unchanged. A null mode throws NullPointerException on
     * the first equals call.
     */
    public void setSelectMode(String mode) {
        if (mode.equals("cells")) {
            setColumnSelectionAllowed(true);
            setRowSelectionAllowed(true);
            _selMode = "cells";
            // this sets selection "extended" to take advantage of shift key multiple selections
            getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }

        if (mode.equals("row")) {
            setColumnSelectionAllowed(false);
            setRowSelectionAllowed(true);
            _selMode = "row";
            getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        if (mode.equals("rows")) {
            setColumnSelectionAllowed(false);
            setRowSelectionAllowed(true);
            _selMode = "rows";
            getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
    }


    /**
     * Auto-adjust column widths to just accommodate contents.
     */
    public int autoAdjustColumns() {
        int total = 0;

        int resizeMode = getAutoResizeMode();
        // Under AUTO_RESIZE_ALL_COLUMNS, a width set on one column is spread across the others by
        // the table. Switching resizing off lets each computed width stick, and the saved mode is
        // then put back.
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        int colCnt = getColumnCount();
        for (int col = 0; col < colCnt; col++) {
            total += JTableUtils.autoResizeColumn(this, col, 5, 30);
        }

        this.setAutoResizeMode(resizeMode);

        // Sum of the values autoResizeColumn returns, one call per column.
        return total;
    }

    /**
     * In "rows" or "row" mode the list is the mode tag, then every column value of each selected
     * row. For example, two selected rows in a 3-column model give 7 elements. In any other mode
     * it is the first selected column's index as a decimal string, then that column's value for
     * each selected row. It returns null when nothing is selected, and each value is cast to
     * String.
     */
    public ArrayList<String> getSelection() {
        GridDbTableModel model = (GridDbTableModel) getModel();
        int cnt = 0;

        int[] sel = getSelectedRows();
        int[] selc = getSelectedColumns();

        if (_selMode.equals("rows") || _selMode.equals("row")) {

            cnt = sel == null ? 0 : sel.length;
            if (cnt == 0) return null;

            ArrayList<String> rtn = new ArrayList<String>();
            int ccnt = model.getColumnCount();


            rtn.add(_selMode);
            for (int i = 0; i < cnt; i++) {
                for (int j = 0; j < ccnt; j++) {
                    rtn.add((String) model.getValueAt(sel[i], j));
                }
            }

            return rtn;

        } else {

            int colCount = (selc == null ? 0 : selc.length);
            if (colCount == 0) return null;

            ArrayList<String> rtn = new ArrayList<String>();
            // only the first selected column is returned
            rtn.add(Integer.toString(selc[0]));
            for (int i = 0; i < sel.length; i++) {
                rtn.add((String) model.getValueAt(sel[i], selc[0]));
            }

            return rtn;
        }
    }


    /**
     * Unlike getSelection, this returns an empty list, not null, when nothing is selected. It
     * reads only getSelectedRow, the lowest selected row, so it never returns more than one row.
     * The tag is "row" in both row modes. In "cells" mode the tag is the selected column's index,
     * yet the values are still the full row.
     */
    public ArrayList<String> getMouseSelection() {
        GridDbTableModel model = (GridDbTableModel) getModel();
        getSelectedColumns();
        ArrayList<String> rtn = new ArrayList<String>();


        if (_selMode.equals("rows") || _selMode.equals("row")) {
            if (getSelectedRow() != -1) {
                rtn.add("row");
                for (int i = 0; i < model.getColumnCount(); i++) {
                    rtn.add((String) model.getValueAt(getSelectedRow(), i));
                }
                return rtn;
            }
        } else {
            if (getSelectedColumn() != -1 && getSelectedRow() != -1) {
                rtn.add(Integer.toString(getSelectedColumn()));
                for (int i = 0; i < model.getColumnCount(); i++) {
                    rtn.add((String) model.getValueAt(getSelectedRow(), i));
                }
                return rtn;
            }
        }
        return rtn;
    }


    /**
     * Sets the contents of this Grid.
     * Any previous data is replaced.
     *
     * @param entries Data vector; format is row0Col0, row0Col1, row0Col2 ..., row1Col0, row1Col1...
     */
    public void setContents(List<String> entries) {
        GridDbTableModel tableModel = (GridDbTableModel) getModel();
        // Earlier rows are cleared before refilling, so rows beyond the new data do not remain.
        tableModel.clear(true);
        int colCnt = tableModel.getColumnCount();
        int row = 0;
        int col = 0;
        for (String entry : entries) {
            tableModel.setValueAt(entry, row, col);
            // The column wraps after the last index. With 3 columns and 7 entries: entries 0–2
            // fill row 0, entries 3–5 fill row 1, and entry 6 lands at row 2, col 0.
            if (col >= colCnt - 1) {
                ++row;
                col = 0;
            } else {
                ++col;
            }
        }

        // Listeners get one data change once the whole grid is filled; the columns stay as they
        // are, with their renderers, order and widths.
        tableModel.fireTableDataChanged();
    }


    /**
     * Tells grid to enable or ignore the action of clicking on columns to sort.
     */
    public void setSortEnable(boolean ena) {
        // Writes straight into the header listener's public field; clicking a header to sort then
        // has no effect while this is false.
        _headerListener._sortEnable = ena;
    }

}
