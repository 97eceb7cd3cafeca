/*
 * Edits grid cells as plain text with one JTextField that is reused for every cell. The editor
 * component is loaded with the cell's value when editing starts, and the field's text is returned
 * as a String when editing stops.
 */
package pelvono.whiteboard.rtPanel.gridpane;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Text field cell editor for the grid table.
 */

public class GridTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    private GridDbTableModel _tableModel;

    private JTextField _textEditor = new JTextField();


    //------------------------------------------------------------------------------------------------

    public GridTableCellEditor(GridDbTableModel tableModel) {
        super();
        _tableModel = tableModel;
        _textEditor.setEditable(true);
    }

    @Override
    public Object getCellEditorValue() {

        // The result is always a String, whatever type the cell held before editing.
        return _textEditor.getText();

    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object val, boolean isSel, int row, int col) {
        // A null cell opens as an empty field; any other value shows its toString text.
        _textEditor.setText(val == null ? "" : val.toString());
        return _textEditor;
    }


} // end, class GridTableCellEditor
