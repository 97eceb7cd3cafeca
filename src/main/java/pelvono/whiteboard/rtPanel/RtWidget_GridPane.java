/*
 * Shows a table widget whose columns, contents, selection and look are set by text sub-messages in
 * parseSubMsg, and reports the user's selections back through the panel as events. Contents come
 * either as one flat list from "setcontents" or as keys and values in updateChart. Both paths fill
 * the shared model row by row, or column by column after "transpose true", then fire one structure
 * change and re-sort when sorting is on. Mouse selection changes from both the row and the column
 * selection models meet in doSelectOn, which a 20 ms timer throttles. The "select" command raises
 * the table's _ignoreSelectionEvents flag so its own changes are not reported.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.riri.RiriSep;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.rtPanel.gridpane.GridDbTableModel;
import pelvono.whiteboard.rtPanel.gridpane.GridJTable;

public class RtWidget_GridPane extends RtWidget_ {

	/**
	 * One model backs the table; columntitles, columncount, setcontents, clear and updateChart all
	 * write to it.
	 */
	private GridDbTableModel _tableModel = new GridDbTableModel(3);
	/**
	 * True from an emitted selection until the timer next fires; while it is true, doSelectOn
	 * drops its input. It is written both from the timer callback and from doSelectOn.
	 */
	private volatile boolean _selHoldOff = false;
	/**
	 * Chooses column-by-column filling; only "transpose true" changes it, and nothing here sets it
	 * back.
	 */
	private boolean _transpose = false;
	/**
	 * When true, every contents load ends by re-sorting on the selected column; only enablesort
	 * changes it.
	 */
	private boolean _enableSort = true;
	/**
	 * Stops itself on its first tick, so each start clears _selHoldOff once, about 20 ms later, on
	 * the Swing event thread.
	 */
	private Timer _selTimer = new Timer(20, new ActionListener( ) {
		public void actionPerformed(ActionEvent e) {
			_selTimer.stop( );
			_selHoldOff = false;
		}
	});

	protected RtWidget_GridPane(RtPanel rtPanel) {
		super(rtPanel, "GridPane");

		// The inherited _scrollPane made here is what the columncount command later adjusts.
		final GridJTable jtable = new GridJTable(_tableModel);
		setGuiComponent(jtable);
		_scrollPane = new JScrollPane(jtable);

		jtable.addMouseListener(new MouseAdapter( ) {

			// In "cells" mode, a press while more than one column is selected collapses the
			// selection to the single cell under the pointer.
			public void mousePressed(MouseEvent e) {
				GridJTable jtable = (GridJTable) getGuiComponent( );
				String selectMode = jtable._selMode;
				if (selectMode.equals("cells") && jtable
				.getSelectedColumnCount( ) > 1) {
					int row = jtable.rowAtPoint(e.getPoint( ));
					int column = jtable.columnAtPoint(e.getPoint( ));
					jtable.clearSelection( );
					jtable.setRowSelectionInterval(row, row);
					jtable.setColumnSelectionInterval(column, column);
				}
			}
		});

		ListSelectionModel cellSelectionModel = jtable.getSelectionModel( );
		// Only the row model is made single-selection; the column model keeps whatever mode
		// GridJTable gives it.
		cellSelectionModel.setSelectionMode(ListSelectionModel
		.SINGLE_SELECTION);
		cellSelectionModel.addListSelectionListener(new ListSelectionListener( ) {

			public void valueChanged(ListSelectionEvent e) {
				if (jtable._ignoreSelectionEvents) return;
				// Only the final event of a drag or adjusting sequence reports the table's mouse
				// selection.
				if (e.getValueIsAdjusting( ) == false) { // finished
					ArrayList<String> selectOn = ((GridJTable)
					getGuiComponent( )).getMouseSelection( );
					doSelectOn(selectOn);
				}
			}
		});
		// Column selection changes are reported the same way; a click that moves both row and
		// column fires both listeners, and doSelectOn's holdoff drops the second if it comes
		// within the 20 ms.
		jtable.getColumnModel( ).getSelectionModel( )
		.addListSelectionListener(new ListSelectionListener( ) {

			public void valueChanged(ListSelectionEvent e) {
				if (jtable._ignoreSelectionEvents) return;
				if (e.getValueIsAdjusting( ) == false) { // finished
					ArrayList<String> selectOn = ((GridJTable)
					getGuiComponent( )).getMouseSelection( );
					doSelectOn(selectOn);
				}
			}
		});

	} // end constructor 

	@Override
	public String getSelection( ) {
		// Each selected item is preceded by the '\036' character, so ["a", "b"] gives
		// "\036a\036b"; an empty list gives an empty string and null stays null.
		ArrayList<String> selected = ((GridJTable)
		getGuiComponent( )).getSelection( );
		if (selected == null) return null;
		StringBuilder sb = new StringBuilder( );
		for (int i = 0; i < selected.size( ); i += 1) {
			sb.append('\036');
			sb.append(selected.get(i));
		}
		return sb.toString( );
	}

	public void doSelectOn(ArrayList<String> selected) {
		// Empty input returns before the holdoff is touched, so it neither emits nor starts the
		// timer.
		if (selected == null || selected.isEmpty( )) return;
		if (_selHoldOff) return;
		// The first call sets the holdoff and starts the timer; further calls within about 20 ms
		// return at the check above.
		_selHoldOff = true;
		if (!_selTimer.isRunning( )) _selTimer.start( );
		StringBuilder sb = new StringBuilder( );
		for (int i = 0; i < selected.size( ); i += 1) {
			sb.append('\036');
			sb.append(selected.get(i));
		}
		// The event text uses the same '\036'-prefixed joining as getSelection.
		_rtPanel.emitSmForPelvonoEvent(this, sb.toString( ), null, null, null);
	}

	protected boolean parseSubMsg(String cmd, String val) {
		// Only one trailing space is removed; a null val passes through unchanged.
		if (val != null && val.endsWith(" "))
			val = val.substring(0, val.length( ) - 1);

		if (cmd.equals("columntitles")) {
			// The column count is set to the number of titles before the titles are applied, so
			// three titles give three columns.
			String[] colNames = RiriSep.separateAtLevel(3,val);
			_tableModel.setColumnCnt(colNames.length, false);
			_tableModel.setColumnNames(colNames, true);
			return true;
		}
		if (cmd.equals("columncount")) {
			// val must be a decimal integer; parseInt throws NumberFormatException otherwise.
			_tableModel.setColumnCnt(Integer.parseInt(val), false);
			// No titles come with a bare count, so the header row is hidden. The table puts its
			// header in the scroll pane only once it is shown, so it is put there now.
			_scrollPane.setColumnHeaderView(((GridJTable) getGuiComponent( )).getTableHeader( ));
			_scrollPane.getColumnHeader().setVisible(false);
			return true;
		}
		// Removes the column at that view index from the table's column model only, so the model
		// keeps it and later content fills still count it as a column.
		if (cmd.equals("removecolumn")) {
			((GridJTable) getGuiComponent( ))
			.removeColumn(((GridJTable)
				getGuiComponent( )).getColumnModel( ).getColumn
					(Integer.parseInt(val)));
			return true;
		}
		if (cmd.equals("grids")) {
			((GridJTable)
			getGuiComponent( )).setShowGrid(true);
			((GridJTable)
			getGuiComponent( )).setGridColor(Color.LIGHT_GRAY);
			return true;
		}
		if (cmd.equals("select")) {
			// The first entry of val is a column index; every row whose cell in that column equals
			// any entry of the list is selected. For example "2", "x", "y" selects the rows whose
			// column 2 holds x or y.
			String[] rowcols = RiriSep.separateAtLevel(3,val);
			List<String> list = Arrays.asList(rowcols);
			int rows = ((GridJTable) getGuiComponent( )).getRowCount( );
			((GridJTable) getGuiComponent( )).clearSelection( );
			int col = Integer.parseInt(rowcols[0]);
			((GridJTable) getGuiComponent( ))._ignoreSelectionEvents =
			true;
			boolean changed = false;
			// The ignore flag is up for the whole loop, so these changes do not reach doSelectOn.
			for (int i = 0; i < rows; i++) {
				// Each match is toggled on after the clear above, adding it without extending from
				// the anchor.
				if (list.contains(_tableModel.getValueAt(i, col))) {
					((GridJTable)
					getGuiComponent( )).changeSelection(i, col, true, false);
					changed = true;
				}
			}
			((GridJTable) getGuiComponent( ))._ignoreSelectionEvents =
			false;

			return true;
		}
		// This command and the next three are accepted and do nothing.
		if (cmd.equals("selecttag")) {
			return true;
		}
		if (cmd.equals("selectindex")) {
			return true;
		}
		if (cmd.equals("selectcolumn")) {
			return true;
		}
		if (cmd.equals("selectcell")) {
			String[] rowcols = RiriSep.separateAtLevel(3,val);
			// val holds row, column pairs; each changeSelection replaces the selection, so
			// "1,2,3,4" ends with cell (3,4) selected. The ignore flag is not raised here, so
			// these changes reach doSelectOn unless disableevent was sent.
			for (int i = 0; i < rowcols.length; i++, i++) {
				((GridJTable) getGuiComponent( ))
				.changeSelection(Integer.parseInt(rowcols
						[i]), Integer.parseInt(rowcols[i + 1]), false, false);
			}
			return true;
		}
		if (cmd.equals("selectcolcell")) {
			return true;
		}
		if (cmd.equals("selectnames")) {
			String[] rowcols = RiriSep.separateAtLevel(3,val);
			List<String> list = Arrays.asList(rowcols);
			int rows = ((GridJTable) getGuiComponent( )).getRowCount( );
			((GridJTable) getGuiComponent( )).clearSelection( );
			// The first entry of val is a row index; each column of that row whose cell equals an
			// entry of the list is selected, each call replacing the last, so the rightmost match
			// stays selected.
			int row = Integer.parseInt(rowcols[0]);
			for (int i = 0; i < _tableModel.getColumnCount( ); i++) {
				if (list.contains(_tableModel.getValueAt(row, i))) {
					((GridJTable)
					getGuiComponent( )).changeSelection(row, i, false, false);
				}
			}
			return true;
		}
		if (cmd.equals("setcontents")) {
			_tableModel.clear(true); // removes rows but not columns
			((GridJTable)
			getGuiComponent( )).clearSelection( );
			String[] entries = RiriSep.separateAtLevel(3,val);
			if (entries == null) entries = new String[0];
			if (_transpose)
			{
				// Entries fill column 0 top to bottom, then column 1, with rowCnt = entries /
				// columns. For 3 columns and 6 entries rowCnt is 2, and cells go (0,0), (1,0),
				// (0,1), (1,1), (0,2), (1,2).
				int colCnt = _tableModel.getColumnCount();
				int rowCnt = entries.length/colCnt;
				int row = 0;
				int col = 0;
				for (String entry : entries) {
					_tableModel.setValueAt(entry, row, col); // no update for speed
					if (row >= rowCnt - 1) {
						col++;
						row = 0;
					} else row++;
				}
			}
			else
			{
				// Entries fill row 0 left to right, then row 1. For 3 columns and 7 entries rows 0
				// and 1 are full and the seventh lands at (2,0).
				int colCnt = _tableModel.getColumnCount();
				int row = 0;
				int col = 0;
				for (String entry : entries) {
					_tableModel.setValueAt(entry, row, col); // no update for speed
					if (col >= colCnt - 1) {
						row++;
						col = 0;
					} else col++;
				}
			}
			_tableModel.fireStructureChanged(); // update the client
			// Sorting runs after the structure change so it orders the rows just loaded.
			if (_enableSort) ((GridJTable)
			getGuiComponent( )).sortOnCurrentlySelectedColumn( );
			return true;
		}
		// Commands from here fall through to the shared return true at the end; an unmatched one
		// goes to the base class.
		if(cmd.equals("selectmode"))
		{
			GridJTable jtable = (GridJTable) getGuiComponent();
			// The mouse handler above acts only when the table's mode is "cells".
			jtable.setSelectMode(val);
		}
		else if(cmd.equals("transpose"))
		{
			// Any value other than "true" leaves the flag as it is.
			if(val.equals("true"))
			{
				_transpose = true;
			}
		}
		else if(cmd.equals("clear"))
		{
			_tableModel.clear(true);
			((GridJTable) getGuiComponent( )).clearSelection( );
			// Fires the same structure change as a contents load, so the view shows no rows.
			_tableModel.fireStructureChanged( );
		}	
		else if(cmd.equals("clearselection"))
		{
			((GridJTable) getGuiComponent( )).clearSelection( );
			// A structure change is fired even though only the selection was cleared.
			_tableModel.fireStructureChanged( );
		}
		else if (cmd.equals("columnresize")) {
			GridJTable jtable = (GridJTable) getGuiComponent( );
			// off, last, sub and next pick the matching JTable resize mode, fit sizes columns
			// through the table's autoAdjustColumns, and any other value changes nothing.
			if (val.equals("off"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			if (val.equals("last"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			if (val.equals("sub"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			if (val.equals("next"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			if (val.equals("fit"))
				jtable.autoAdjustColumns( );
		}
		else if (cmd.equals("readonly")) {
			// Any value but "true" makes the table editable.
			if (val.equals("true"))
				_tableModel.setTableIsEditable(false);
			else _tableModel.setTableIsEditable(true);
		}
		else if (cmd.equals("enablesort")) {
			// Any value but "true" turns sorting off, but only "false" also disables the header,
			// so "no" keeps the header enabled with sorting off.
			if (val.equals("true")) {
				((GridJTable) getGuiComponent( )).getTableHeader( )
				.setEnabled(true);
				_enableSort = true;
				((GridJTable) getGuiComponent( ))
				.setSortEnable(_enableSort);
			} else {
				if (val.equals("false"))
					((GridJTable) getGuiComponent( )).getTableHeader( )
					.setEnabled(false);
				_enableSort = false;
				((GridJTable) getGuiComponent( ))
				.setSortEnable(_enableSort);
			}
		}
		
		else if(cmd.equals("enableevent"))
		{
			// These two commands toggle the table flag that the selection listeners check; only
			// the value "select" is acted on.
			if (val.equals("select")) 
				((GridJTable) getGuiComponent( )).
				_ignoreSelectionEvents = false;
		}
		else if (cmd.equals("disableevent")) {
			if (val.equals("select")) 
				((GridJTable) getGuiComponent( )).
				_ignoreSelectionEvents = true;
		}
		
		

		else return super.parseSubMsg(cmd, val);
		return true;
	}

	public void updateChart(SystemMessage sm, SmOmap omap) 
	{
		// keys become column titles and values the flat cell list; both entries must be SmArrays,
		// and a missing one makes the call throw.
		ArrayList<String> values = ((SmArray) omap.get("values")).toList();
		ArrayList<String> keys = ((SmArray) omap.get("keys")).toList();
		String[] colNames = new String[keys.size( )];
		colNames = keys.toArray(colNames);
		// Columns are reset before the rows are cleared, then cells are filled as setcontents
		// fills them, by row or by column depending on _transpose.
		_tableModel.setColumnCnt(colNames.length, false);
		_tableModel.setColumnNames(colNames, true);
		_tableModel.clear(true); // removes rows but not columns
		((GridJTable)
		getGuiComponent( )).clearSelection( );

		if(_transpose)
		{
			int colCnt = _tableModel.getColumnCount();
			int rowCnt = values.size()/colCnt;
			int row = 0;
			int col = 0;
			for (int i = 0; i < values.size( ); i += 1) {  
				_tableModel.setValueAt(values.get(i), row, col); // no update for speed
				if (row >= rowCnt - 1) {
					col++;
					row = 0;
				} else row++;
			}
		}
		else
		{
			int colCnt = _tableModel.getColumnCount();
			int row = 0;
			int col = 0;
			for (int i = 0; i < values.size( ); i += 1) {  
				_tableModel.setValueAt(values.get(i), row, col); // no update for speed
				if (col >= colCnt - 1) {
					row++;
					col = 0;
				} else col++;
			}
		}
		_tableModel.fireStructureChanged(); // update the client
		if (_enableSort) ((GridJTable)
		getGuiComponent( )).sortOnCurrentlySelectedColumn( );
	}


} // end class
