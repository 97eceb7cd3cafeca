/*
 * Grid table model whose column count is fixed at construction and passed to RiTableModel.
 */
package pelvono.whiteboard.rtPanel.gridpane;

import ri.core.tablemodel.RiTableModel;

/**
 * Model for grid JTable
 */

public class GridDbTableModel extends RiTableModel {

    public GridDbTableModel(int colCnt) {
        super(colCnt);
    }

}
