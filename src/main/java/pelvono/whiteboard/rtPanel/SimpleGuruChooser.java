/*
 * A modal dialog that lets the user choose one object from a guru channel. The top table lists
 * objects that match the constraints and an optional filter value, the middle table shows the
 * chosen row's attributes, and OK or Cancel sets the flag that getSelected and
 * getSelectedAttributes check. The constructor reads the label, channel, scope, constraints,
 * display keys and filter keys from an SmOmap; showOpen must then be called to build the GUI, send
 * the first requests and show the dialog. Requests coded KT, KA and KR go through sendSyncSm on
 * background threads, and their replies are applied on the Swing event thread; the object and
 * attribute requests keep their latest message in a field so that stale replies are dropped.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.panel.RiComboBoxModel;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.rtPanel.gridpane.GridDbTableModel;
import pelvono.whiteboard.rtPanel.gridpane.GridJTable;

public class SimpleGuruChooser extends JDialog {

	/**
	 * Starts true, so closing the dialog without pressing OK makes both getters return null.
	 */
	private boolean _cancelled = true;
	private JTextField		_selection = new JTextField();
	private ArrayList<String>			_selectedRow;
	private ArrayList<String>			_selectedAttrRow;
	private SystemMessage		_tableQuery;	// the latest object list request
	private SystemMessage		_attrQuery;		// the latest attribute request
	private GridDbTableModel  _tableModel = new GridDbTableModel(1);
	private GridJTable _jtable 		= new GridJTable(_tableModel);

	private GridDbTableModel  _attrTableModel = new GridDbTableModel(1);
	private GridJTable _attrTable 		= new GridJTable(_attrTableModel);
	private JCheckBox		_chkLocalScope = new JCheckBox("Local Scope",false);

	private JComboBox	_cboxFilterKey = null;


	// Required inputs
	private RtPanel				_panel;
	/**
	 * Defaults, replaced by the "guruChannel" and "guruScope" entries of the constructor's map
	 * when they are present.
	 */
	private String				_guruChannel = "guru";
	private String				_guruScope = "update";

	// from the message 
	private HashMap<String,String> _constraints;
	private ArrayList<String>	_displayKeys;
	private ArrayList<String>	_filterKeys;
	/**
	 * The value "-all-" means updateTable adds no filter-key entry to the query.
	 */
	private String				_filterValue = "-all-";
	private SmOmap 				_selectedObjectAttrs;


	/**
	 * The "constraints" entry must be an SmOmap, because a missing one makes toMap throw a
	 * NullPointerException.
	 */
	public SimpleGuruChooser(SmOmap omap,Frame owner,RtPanel panel) {
		super(owner,true);		// modal dialog must be initialized here.
		_panel = panel;
		
		String	promptMessage = (String)omap.get("label");
		if (promptMessage != null && promptMessage.trim().length() > 0) {
			setDialogTitle(promptMessage);
		}
		String guruCh = (String)omap.get("guruChannel");
		if (guruCh != null) {
			setGuruChannel(guruCh);
		}
		guruCh = (String)omap.get("guruScope");
		if (guruCh != null) {
			setGuruScope(guruCh);
		}
		_constraints = ((SmOmap)omap.get("constraints")).toMap();
		_displayKeys = omap.getArray("displayKeys").toList();
		// ri.sys.Cid is appended as the last column so the last cell of each row is the object's
		// Cid, which doSelectOn and getSelected read; for example, display keys [name, owner]
		// become three columns [name, owner, ri.sys.Cid].
		_displayKeys.add("ri.sys.Cid");
		_filterKeys = omap.getArray("filterKeys").toList();
		
		_tableModel.setColumnCnt(_displayKeys.size(),false);
		_tableModel.setColumnNames(_displayKeys, true);
		
		_attrTableModel.setColumnCnt(2,false);
		ArrayList<String> tmp = new ArrayList<String>();
		tmp.add("key");
		tmp.add("value");
		_attrTableModel.setColumnNames(tmp, true);
		
		ArrayList<String> tlist = new ArrayList<String>();
		tlist.add("");tlist.add("");
		// Seeds the attribute table with one blank key/value pair, in the same flat key, value
		// layout that doSelectOn fills it with.
		_attrTable.setContents(tlist);

	}

	public void setDialogTitle(String title) {
		setTitle(title);
	}
	/**
	 * can be done in a setProperties type event afterwards
	 * @param panel
	 */
	public void setPanel(RtPanel panel) {
		_panel = panel;
	}
	
	/**
	 * set the guru channel.
	 * default is guru.
	 * @param guru
	 */
	public void setGuruChannel(String guru) {
		_guruChannel = guru;
	}
	/**
	 * set a guru scope
	 * default scope is "update"
	 * @param guru
	 */
	public void setGuruScope(String guru) {
		_guruScope = guru;
	}

	
	/**
	 * guiInit must run before fillFilterKeys, because that reply fills _cboxFilterKey, which
	 * guiInit creates. enableEvents lets processWindowEvent see window closing. setVisible on this
	 * modal dialog returns only after doAccept or doCancel hides it.
	 */
	public void showOpen() {
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		guiInit();
		fillFilterKeys();
		
		updateTable();
		setupTheSize();
		validate();
		setVisible(true); // Make it show up!
	}
	
	private void guiInit() {
		
	
		_jtable.setSelectMode("row");
		((GridDbTableModel)_jtable.getModel()).setTableIsEditable(false);
		_jtable.autoAdjustColumns();
		ListSelectionModel cellSelectionModel = _jtable.getSelectionModel();
		cellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Events raised while the table is filling its own contents, or while a mouse drag is
		// still adjusting, are skipped, so one finished click gives one doSelectOn call.
		cellSelectionModel.addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (_jtable._ignoreSelectionEvents) {
					return;
				}
		        if (e.getValueIsAdjusting()) {
		          // The mouse button has not yet been released
		        	return;
		        }
		        doSelectOn(_jtable.getMouseSelection());
			}
		});
		
		_attrTable.setSelectMode("row");
		setupAttrMenu();
		((GridDbTableModel)_attrTable.getModel()).setTableIsEditable(false);
		_attrTable.autoAdjustColumns();
		ListSelectionModel attrCellSelectionModel = _attrTable.getSelectionModel();
		attrCellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		attrCellSelectionModel.addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (_attrTable._ignoreSelectionEvents) {
					return;
				}
		        if (e.getValueIsAdjusting()) {
		          // The mouse button has not yet been released
		        	return;
		        }
		        // Only records the attribute row; the Add Filter and Add Column menu items read
		        // it.
		        _selectedAttrRow = _attrTable.getMouseSelection();
			}
		});
		
		_cboxFilterKey = new JComboBox(new RiComboBoxModel());
		_cboxFilterKey.setRenderer(new RtList_CellRenderer());
		// Picking a filter value reruns the object query through doSelectFilter.
		_cboxFilterKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			      Object ob = _cboxFilterKey.getSelectedItem();
			      if (ob != null) {
			    	  doSelectFilter(ob);
			      }
			}
		});
		        
		

		JButton 		butnAccept;
		JButton 		butnCancel;

		butnAccept = new JButton("OK");
		butnCancel = new JButton("Cancel");

		butnAccept.setToolTipText("Accept the selected item and return (also can double click on an entry)");
		butnCancel.setToolTipText("Cancels, Selects nothing.");
		
		JPanel pnlS = new JPanel(new BorderLayout());
		Box pnlSS = new Box(BoxLayout.Y_AXIS);
		JPanel pnl = new JPanel();
		// With no filter keys given, ri.sys.ObjClass is used. Only the first filter key labels the
		// combo box and goes into the object query.
		if (_filterKeys.isEmpty()) {
			_filterKeys.add("ri.sys.ObjClass");
		}
		pnl.add(new JLabel(_filterKeys.get(0) + " ="));
		pnl.add(_cboxFilterKey);
		pnl.add(this._chkLocalScope);
		pnlSS.add(pnl);
		pnl = new JPanel(); 
		pnl.add(butnAccept);pnl.add(butnCancel);
		pnlSS.add(pnl);
		pnlS.add(new JLabel("Selection"),BorderLayout.WEST);
		pnlS.add(_selection, BorderLayout.CENTER);
		pnlS.add(pnlSS, BorderLayout.SOUTH);
		
		//layout grid pane 
		getContentPane().setLayout(new BorderLayout());
		JScrollPane tmp = new JScrollPane(_jtable,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// In BorderLayout the north area takes its preferred height, so the object list is 200
		// high and the attribute table gets the space left in the center.
		tmp.setPreferredSize(new Dimension(500,200));
		getContentPane().add(tmp, BorderLayout.NORTH);
		
		getContentPane().add(new JScrollPane(_attrTable,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		
		butnAccept.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAccept();
			}
		});
		butnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		});
		// Toggling the checkbox switches the scope between "local" and "update" and reruns the
		// query with the current filter value. "-all-" is not empty, so doSelectFilter always goes
		// on to query.
		_chkLocalScope.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (_chkLocalScope.isSelected()) {
					_guruScope = "local";
				}
				else {
					_guruScope = "update";
				}
				doSelectFilter(_filterValue);
			}
		});
	}
	
	/**
	 * Null or empty values are ignored. The cast requires the combo items to be Strings.
	 */
	private void doSelectFilter(Object ob) {
		if (ob == null || ((String)ob).isEmpty()) {
			return;
		}
		_jtable.clearSelection();
		_filterValue = (String) ob;
		updateTable();
	}
	// get or update the table contents
	private void updateTable() {

		SystemMessage		query = new SystemMessage(_guruChannel,"action",null,null);
		SmCborBuffer		buf = query.getPayload();
		
		// The query map holds the filter entry, if any, followed by every constraint. For example,
		// filter key ri.sys.ObjClass with value A and constraints {k=v} give the query
		// {ri.sys.ObjClass=A, k=v}, with the display keys as the columns to return.
		SmOmap tquery = new SmOmap();
		
		if (!_filterValue.equals("-all-")) {
			tquery.add(_filterKeys.get(0), _filterValue);

		}
		_constraints.forEach((k,v) -> tquery.add(k, v));
		
		buf.startOmap("KT");
		buf.put("scope");
			buf.put(_guruScope);
		buf.put("query");
			buf.put(tquery);
		buf.put("keys");
			buf.put(_displayKeys);
		buf.end();

		// sendSyncSm blocks, so the request runs on its own thread and the table is filled back on
		// the Swing event thread, from the reply to the latest request only.
		_tableQuery = query;
		Thread t = new Thread("GuruReq") {
			public void run() {
				SystemMessage objs = _panel.sendSyncSm(query);
				if (!objs.isError()) {
					// do a screen update
					SwingUtilities.invokeLater(new Runnable () {
						public void run() {
							// Identity check: a reply to an older request, replaced when the
							// filter, scope, constraints or columns changed, is discarded.
							if (query != _tableQuery)
								return;
							ArrayList<String> tmpList = objs._payload.getArray().toList();
							_jtable.setContents(tmpList);
						}
					});
				}
			}
		};
		t.start();
	}
	
	/**
	 * The old attribute row and attributes are cleared first, so getSelected can never pair a new
	 * row with the previous object's attributes, even if the new request fails.
	 */
	private void doSelectOn(ArrayList<String> ob) {
		_selectedRow = ob;
		_selectedAttrRow = null;
		_selectedObjectAttrs = null;
		if (ob == null || ob.isEmpty()) {
			return;
		}
		// The Selection field shows the row's second cell.
		_selection.setText(ob.get(1));
		
		// do keyAttr which com back async.
		SystemMessage		query = new SystemMessage(_guruChannel,"action",null,null);
		SmCborBuffer		buf = query.getPayload();

		// The KA request asks for every attribute of the one object whose Cid is in the selected
		// row.
		buf.startOmap("KA");
		buf.put("scope");
			buf.put(_guruScope);
		buf.put("query");
			buf.startOmap(null);
			// the Cid is always the last display column
			buf.put("ri.sys.Cid",_selectedRow.get(_selectedRow.size() - 1));
			buf.end();
		buf.end();
		_attrQuery = query;
		Thread t = new Thread("GuruReq") {
			public void run() {
				SystemMessage objs = _panel.sendSyncSm(query);
				if (!objs.isError()) {
					// do a screen update
					SwingUtilities.invokeLater(new Runnable () {
						public void run() {
							if (query != _attrQuery)
								return;	// another row was chosen since
							ArrayList<String> alist = new ArrayList<String>();
							
							// The attributes are stored only when this reply belongs to the latest
							// selection. The map is flattened into key, value pairs (values cast
							// to String), which fill the two-column table.
							_selectedObjectAttrs = objs._payload.getOmap();
							_selectedObjectAttrs.forEach((k,v) -> {
								alist.add(k);alist.add((String)v);
							});
							_attrTable.setContents(alist);
							_attrTable.sortOnCurrentlySelectedColumn();
		
						}
					});
				}
			}
		};
		t.start();
	}
	
	/**
	 * A KR request with an empty query asks for the values of the filter keys. The reply's values
	 * are added to the combo box and sorted. There is no latest-request check here, because
	 * showOpen sends this request once.
	 */
	private void	fillFilterKeys() {

		SystemMessage		query = new SystemMessage(_guruChannel,"action",null,null);
		SmCborBuffer		buf = query.getPayload();
		
		SmOmap tquery = new SmOmap();
		
		buf.startOmap("KR");
		buf.put("scope");
			buf.put(_guruScope);
		buf.put("query");
			buf.put(tquery);
		buf.put("keys");
			buf.put(_filterKeys);
		buf.end();

		Thread t = new Thread("GuruReq") {
			public void run() {
				SystemMessage objs = _panel.sendSyncSm(query);
				if (!objs.isError()) {
					// do a screen update
					SwingUtilities.invokeLater(new Runnable () {
						public void run() {
							ArrayList<String> tmpList = objs._payload.getArray().toList();
							((RiComboBoxModel)_cboxFilterKey.getModel()).addItems(tmpList, false);
							((RiComboBoxModel)_cboxFilterKey.getModel()).sortEntries(true);
						}
					});
				}
			}
		};
		t.start();
	}


	/**
	 * Returns null when the dialog was cancelled or no row was chosen. Otherwise it returns
	 * "selection" set to the row's Cid (its last cell), plus "guruKeys" if the attribute reply has
	 * already arrived.
	 */
	public SmOmap getSelected() {
		if (_cancelled) {
			return null;
		}
		if (_selectedRow == null || _selectedRow.isEmpty()) {
			return null;
		}
		
		SmOmap rtn = new SmOmap();
		rtn.add("selection",_selectedRow.get(_selectedRow.size()-1));
		if (_selectedObjectAttrs != null) {
			rtn.add("guruKeys",_selectedObjectAttrs);
		}
		return rtn;
	}
	
	/**
	 * Returns the attribute map itself. It is null unless OK was pressed, a row was chosen and its
	 * attribute reply arrived.
	 */
	public SmOmap getSelectedAttributes() {
		if (_cancelled) {
			return null;
		}
		if (_selectedRow == null) {
			return null;
		}
		if (_selectedObjectAttrs == null) {
			return null;
		}
		return _selectedObjectAttrs;
	}


	/**
	 * OK does not require a selection; getSelected returns null in that case.
	 */
	private void doAccept() {
		_cancelled = false;
		setVisible(false);
	}

	private void doCancel() {
		_cancelled = true;
		_selection.setText("");
		setVisible(false);
	}

	/**
	 * Closing the window counts as Cancel. This method receives the event only because showOpen
	 * enabled window events.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			doCancel();
		}
	}
	
	private void setupAttrMenu() {
		// create the popup menu and items
		JPopupMenu popupMenu = new JPopupMenu("Menu");
		_attrTable.setComponentPopupMenu(popupMenu);
		
		// Opens the popup on a right-button click.
		_attrTable.addMouseListener(new MouseAdapter() {
				 
			// if right mouse button clicked
			
			public void mouseClicked(MouseEvent e) {
				boolean rtClicked = e.getButton() == MouseEvent.BUTTON3; 	
				if (rtClicked)
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		
		JMenuItem menuItemAddCol = new JMenuItem("Add Column");
		JMenuItem menuItemClear = new JMenuItem("Clear Filters");
		JMenuItem menuItemRemove = new JMenuItem("Remove Filter");
		JMenuItem menuItemAdd = new JMenuItem("Add Filter");
		
		popupMenu.add(menuItemAddCol);
		popupMenu.add(menuItemClear);
		popupMenu.add(menuItemRemove);
		popupMenu.add(menuItemAdd);
		
		menuItemClear.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
			}
		});
		menuItemRemove.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
			}
		});
		// getKeyRange calls sendSyncSm on the event thread, so the dialog waits for the reply
		// before the list of values appears. The chosen value becomes a constraint under the text
		// of cell 1 of the attribute row, replacing any earlier value for that key, and the object
		// list is re-queried.
		menuItemAdd.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// nothing to do until an attribute row is chosen
				if (_selectedAttrRow == null || _selectedAttrRow.isEmpty())
					return;
				// show input dailog
				Object ob = JOptionPane.showInputDialog(_attrTable, 
														_selectedAttrRow.get(1),"Select from List", 
														JOptionPane.QUESTION_MESSAGE, 
														null, 
														getKeyRange(_selectedAttrRow.get(1)),
														null);
				if (ob != null) {
					_constraints.put(_selectedAttrRow.get(1), (String)ob);
					updateTable();
				}
			}
		});
		// Adds a display column for cell 1 of the attribute row.
		menuItemAddCol.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// Index 1 of the selected attribute row is used as the key name; nothing to do
				// until an attribute row is chosen.
				if (_selectedAttrRow == null || _selectedAttrRow.isEmpty())
					return;
				String ob = _selectedAttrRow.get(1);
				if (ob != null) {
					// The trailing Cid is removed and appended again so it stays the last column;
					// for example, [name, ri.sys.Cid] plus owner becomes [name, owner,
					// ri.sys.Cid].
					_displayKeys.remove(_displayKeys.size() - 1);
					_displayKeys.add(ob);
					_displayKeys.add("ri.sys.Cid");

					_tableModel.setColumnCnt(_displayKeys.size(),false);
					_tableModel.setColumnNames(_displayKeys, true);
					updateTable();
				}
			}
		});		
		
	}
	
	private void setupTheSize() {
		// A fixed size; the 200-high object list leaves the rest for the attribute table and the
		// controls.
		setSize(600,600);
	}
	

	/**
	 * Builds a KR request whose query holds the current constraints and asks for the one key. It
	 * returns that key's values sorted, or an empty array if the reply is an error.
	 */
	private String[]	getKeyRange(String keyName) {
		SystemMessage		query = new SystemMessage(_guruChannel,"action",null,null);
		SmCborBuffer		buf = query.getPayload();

		buf.startOmap("KR");
		buf.put("scope");
			buf.put(_guruScope);
		buf.put("query");
			buf.startOmap(null);
			_constraints.forEach((k,v) -> buf.put(k,v));
			buf.end();
		buf.put("keys");
		buf.startArray();
			buf.put(keyName);
		buf.end();
		buf.end();
		SystemMessage objs =_panel.sendSyncSm(query);
		if (objs.isError())
			return new String[0];	// no values to offer
		ArrayList<String> vals =  objs._payload.getArray().toList();
		Collections.sort(vals);
		return vals.toArray(new String[vals.size()]);
	}

}
