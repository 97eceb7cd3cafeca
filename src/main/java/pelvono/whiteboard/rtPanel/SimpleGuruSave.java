/*
 * Modal dialog that fetches one attribute map from the guru channel, shows it as a two-column
 * key/value table, lets the user change it through a right-click popup and reports whether the
 * user saved or cancelled. The constructor reads the channel, scope and template from the omap,
 * and showOpen then builds the GUI, starts the background request, sizes the dialog and blocks
 * while it is visible. The reply's first omap becomes _editAttributes on the event thread, and
 * cleanAttributes flattens it into the table. Popup actions change that same map and redisplay it,
 * and Add Key and Pick Value send further synchronous queries from the event thread. After
 * showOpen returns, the caller reads getSelected, which gives null once the dialog was cancelled.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.rtPanel.gridpane.GridDbTableModel;
import pelvono.whiteboard.rtPanel.gridpane.GridJTable;

//===================================================================================
/** Modal dialog for viewing and editing guru attributes before a save.
  */ //=================================================================================
public class SimpleGuruSave extends JDialog {
  /**
   * Starts true, so only doSave or doSaveAs make getSelected return a value; closing the window or
   * Cancel keeps it null.
   */
  private boolean			  _cancelled = true;
  /**
   * Row list last passed to doSelectOn; may be null or empty when nothing is chosen.
   */
  private ArrayList<String>   _selectedRow;
  private GridDbTableModel    _tableModel   = new GridDbTableModel(2);
  private GridJTable		  _jtable 	    = new GridJTable(_tableModel);
  private JTextField		  _title  	    = new JTextField();
  private RtPanel       	  _panel;
  /**
   * Defaults used unless the omap overrides them; they are sent as the channel and "scope" of
   * every query this dialog makes.
   */
  private String			  _guruChannel	= "guru";
  private String			  _guruScope	= "update";
  private HashMap<String,String> _saveAttributes;
  /**
   * Empty by default, so queries carry an empty query map when the omap has no "template".
   */
  private HashMap<String,String> _template = new HashMap<String,String>();
  /**
   * Stays null until the first reply is applied on the event thread; the popup actions read and
   * change it.
   */
  private HashMap<String,String> _editAttributes;


  //=======================================================================================
  /** The omap's "label" sets the dialog title; "guruChannel" and "guruScope" override
    * the defaults, "saveAttributes" is required and "template" is optional.
    */ //=====================================================================================
  public SimpleGuruSave(SmOmap omap, Frame owner, RtPanel panel) {
    super(owner, true);  // Want this to be modal
    _panel = panel;


      // Set up the right-click popup for editing attributes
    _jtable.addMouseListener(getDefaultMouseListener());
    String promptMessage = (String) omap.get("label");
    if (promptMessage != null && promptMessage.trim().length() > 0)
      setTitle(promptMessage);

	String guruCh = (String) omap.get("guruChannel");
	if (guruCh != null)  _guruChannel = guruCh;
	guruCh = (String) omap.get("guruScope");
	if (guruCh != null)  _guruScope = guruCh;

    _saveAttributes = ((SmOmap) omap.get("saveAttributes")).toMap();

	if (omap.containsKey("template"))
      _template = ((SmOmap)omap.get("template")).toMap();

    ArrayList<String> tmp = new ArrayList<String>();
    tmp.add("key");
    tmp.add("value");
    _tableModel.setColumnNames(tmp, true);
  }



  //=================================================================================
  /** Builds the gui, requests the attributes and shows the dialog (enables events first)
    */ //===============================================================================
  public void showOpen() {
    // Window events must be enabled so processWindowEvent receives WINDOW_CLOSING and can turn it
    // into a cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    guiInit();
    // Returns at once; the table is filled later when the background reply arrives.
    fillAttributes();
    setupTheSize();
    validate();
    // The dialog is modal, so this blocks until doSave, doSaveAs or doCancel hides it.
    setVisible(true);
  }



  //=================================================================================
  /** Initialize the gui interface
    */ //===============================================================================
  private void guiInit() {
    _jtable.setSelectMode("row");
    ((GridDbTableModel) _jtable.getModel()).setTableIsEditable(false);
     _jtable.autoAdjustColumns();

    ListSelectionModel cellSelectionModel = _jtable.getSelectionModel();
    cellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    cellSelectionModel.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Skips events while the table's _ignoreSelectionEvents flag is set and intermediate
        // adjusting events, so doSelectOn runs once per settled choice.
        if (!_jtable._ignoreSelectionEvents && !e.getValueIsAdjusting())
          doSelectOn(_jtable.getMouseSelection());
      }
    });

    // Initialize the component Buttons
    JButton butnSave   = new JButton("Save");
    JButton butnSaveAs = new JButton("SaveAs");
    JButton butnCancel = new JButton("Cancel");
    butnSaveAs.setToolTipText("Assign a new revison tree and return");
    butnSave.setToolTipText("Use revision tree of exiting object");
    butnCancel.setToolTipText("Cancels, Returns nothing.");

        // Table in the center, title field and buttons at the bottom
    JPanel pnlS = new JPanel(new BorderLayout());
    Box    pnlSS = new Box(BoxLayout.Y_AXIS);
    // An empty panel sits above the button row in the vertical box.
    JPanel pnl = new JPanel();
    pnlSS.add(pnl);
    pnl = new JPanel();
    pnl.add(butnSave);
    pnl.add(butnSaveAs);
    pnl.add(butnCancel);
    pnlSS.add(pnl);
    pnlS.add(new JLabel("Title"), BorderLayout.WEST);
    pnlS.add(_title, BorderLayout.CENTER);
    pnlS.add(pnlSS, BorderLayout.SOUTH);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(_jtable,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
      BorderLayout.CENTER);
    getContentPane().add(pnlS , BorderLayout.SOUTH);

    // Set the listeners for the buttons
    butnSave.addActionListener(new ActionListener() {
      @Override
	  public void actionPerformed(ActionEvent e) {doSave();}
    });
    butnSaveAs.addActionListener(new ActionListener() {
      @Override
	  public void actionPerformed(ActionEvent e) {doSaveAs();}
    });
    butnCancel.addActionListener(new ActionListener() {
      @Override
	  public void actionPerformed(ActionEvent e) {doCancel();}
    });
  }


  private void fillAttributes() {
    // Payload is an omap of scope, query (the template entries) and sort=last.
    SystemMessage query = new SystemMessage(_guruChannel, "action", null, null);
    SmCborBuffer buf = query.getPayload();
	SmOmap tquery = new SmOmap();
	// Template entries are copied into an SmOmap so the whole query can be written as one value.
	_template.forEach((k,v) -> {tquery.add(k,v);});
	buf.startOmap("");
	buf.put("scope"); buf.put(_guruScope);
	buf.put("query"); buf.put(tquery);
	buf.put("sort", "last");		// Return by time last
	buf.end();

	query.setTimeOutSecs(30);
	// sendSyncSm blocks for the reply, for up to the 30 seconds set above, so it runs on its own
	// thread rather than the event thread.
	Thread t = new Thread("GuruReq") {
	  @Override
	  public void run() {
	    SystemMessage objs = _panel.sendSyncSm(query);
	    // Only the first omap in the reply is used.
	    SmOmap tmp = objs.nextOmap();
	    // the popup edits the map on the event thread, so it is set and read there
	    SwingUtilities.invokeLater(() -> {
	      _editAttributes = tmp.toMap();
	      cleanAttributes();
	    });
	  }
	};
	t.start();
  }



  private void cleanAttributes() {
    ArrayList<String> tmpList = new ArrayList<String>();
    // Flattens the map into alternating key and value entries, e.g. {a=1, b=2} becomes [a, 1, b,
    // 2], in HashMap iteration order.
    _editAttributes.forEach((k,v) -> {tmpList.add(k); tmpList.add(v);});
    // The list is built before posting, so each later map change needs another call to show up.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
                _jtable.setContents(tmpList);
      }
    });
  }


  //=================================================================================
  /** Remember the selected row and copy its key into the title field
	* @param ob The value in the row
	*/ //===============================================================================
  private void doSelectOn(ArrayList<String> ob) {
    _selectedRow = ob;
    // Null or empty selections still overwrite _selectedRow but leave the title text unchanged.
    if (ob == null || ob.isEmpty())
      return;
    // Element 1 of the row is the same element the popup treats as the key.
    _title.setText(ob.get(1));
  }

  public String getSelected() {
    if (_cancelled || _selectedRow == null || _selectedRow.isEmpty()) return null;
	// Returns the last element of the stored row, or null when cancelled or nothing is selected.
	return _selectedRow.get(_selectedRow.size()-1);
  }

  //=================================================================================
  /** Mark as not cancelled and hide the dialog
    */ //===============================================================================
  private void doSave() {
    _cancelled = false;
    setVisible(false);
  }
  /**
   * Has the same effect as doSave: clears the cancel flag and hides the dialog.
   */
  private void doSaveAs() {
    _cancelled = false;
    setVisible(false);
  }

  private void doCancel() {
    _cancelled = true;
    // The title field is cleared on cancel.
    _title.setText("");
    setVisible(false);
  }

  protected void processWindowEvent(WindowEvent e)
  { // A window close is handled as a cancel
    // Default handling runs first, then a closing window is treated like Cancel.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      doCancel();
  }


  //=================================================================================
  /** Set size of dialog to work for title and table
    */ //===============================================================================
  private void setupTheSize() {
    // Check the title first (add 50%)
    pack();
    // Measures the title in the dialog font and widens the window to 1.5 times that width, e.g. a
    // 200-pixel title needs 300 pixels; a wider packed window is kept.
    Rectangle2D  titleSize = getFontMetrics(getFont()).getStringBounds(getTitle(), getGraphics());
    Dimension    windowSz  = getSize();
    int twidth = (int) (titleSize.getBounds().width * 1.5);
    if (twidth > windowSz.width) {
      windowSz.width = twidth;
      setSize(windowSz);
      validate();
    }

    windowSz = getSize();
    // Then widens to the table's width if that is larger; the height is never changed.
    Dimension tblSz = _jtable.getSize();
    if (tblSz.width > windowSz.width) {
      windowSz.width = tblSz.width;
      setSize(windowSz);
      validate();
    }
  }



  public final MouseListener  getDefaultMouseListener() {
    MouseListener ml =  new MouseListener() {
         public void mouseClicked(MouseEvent e) {
			int mod = e.getModifiers();
			// Only right-button clicks open the popup.
			if ((mod & MouseEvent.BUTTON3_MASK) != 0) {
			  ActionListListener actn = new ActionListListener() {
		          // Each action's array index is the case number handled in doAction.
		          String[] _actions = {"Delete Key", "Add Key", "Edit Value", "Pick Value"};

		          public Object[] getActions() {return _actions;}

		          public void doAction(int index, MouseEvent e) {
					ArrayList<String> sel = _jtable.getMouseSelection();
					// With no row chosen only index 1 (Add Key) proceeds.
					if (sel.isEmpty() && index != 1)
					  return;	// only Add Key works before a row is chosen
				    switch (index) {
					  // Removes the row's key from the map and redisplays.
					  case 0: _editAttributes.remove(sel.get(1)); cleanAttributes(); break;
					  // A key picked from the server's key list is added with an empty value;
					  // picking a key that already exists resets its value to "".
					  case 1: getKeyChoices("attr"); break;
					  case 2: editValue(sel.get(1), sel.get(2)); break;
					  case 3: getEditChoices(sel.get(1)); break;
				    }
		          }
			  }; // End action interface
		      ActionList popup = new ActionList(_jtable, e, actn);
		      popup.setVisible(true);
			}
		}
         public void mouseEntered(MouseEvent e) {}
         public void mouseExited(MouseEvent e) {;}
         public void mousePressed(MouseEvent e) {;}
         public void mouseReleased(MouseEvent e) {;}
      };
      return ml;
    }



  private void getEditChoices(String key) {
    // Offers the sorted values the server reports for this key; a choice replaces the key's value,
    // and cancelling returns null and changes nothing.
    Object ob = JOptionPane.showInputDialog(this, key, "Select from List",
		    JOptionPane.QUESTION_MESSAGE, null, getKeyRange(key), null);
	if (ob != null) {
	  _editAttributes.put(key, ob.toString());
	  cleanAttributes();
	}
  }


  private void getKeyChoices(String key) {
    Object ob = JOptionPane.showInputDialog(this, null, "Select key from List",
		    JOptionPane.QUESTION_MESSAGE, null, getKeyNames(), null);
	if (ob != null) {
	  _editAttributes.put(ob.toString(), "");
	  cleanAttributes();
	}
  }


  private void editValue(String key, String value) {
    // Null on cancel leaves the map unchanged; an empty string is stored as the new value.
    String newValue = JOptionPane.showInputDialog(this, "Edit Key "+key, value);
	if (newValue != null) {
	  _editAttributes.put(key, newValue);
	  cleanAttributes();
	}
  }

  private String[] getKeyRange(String keyName) {
    // Same scope and template as fillAttributes, with the template written straight into a nested
    // omap plus a one-element "keys" array naming the key; blocks the event thread until the reply
    // comes.
    SystemMessage query = new SystemMessage(_guruChannel, "action", null, null);
    SmCborBuffer buf = query.getPayload();
	buf.startOmap("");
	buf.put("scope"); buf.put(_guruScope);
	buf.put("query"); buf.startOmap(null);
	_template.forEach((k,v) -> {buf.put(k,v);});
	buf.end();
	buf.put("keys"); buf.startArray(); buf.put(keyName); buf.end();
	buf.end();
	SystemMessage objs = _panel.sendSyncSm(query);
	// The reply payload is read as an array of strings and sorted in natural string order.
	ArrayList<String> vals = objs._payload.getArray().toList();
	Collections.sort(vals);
	return vals.toArray(new String[vals.size()]);
  }


  /**
   * Same query as getKeyRange but without a "keys" array; the reply array is taken as the key
   * names and sorted.
   */
  private String[] getKeyNames() {
    SystemMessage query = new SystemMessage(_guruChannel, "action", null, null);
    SmCborBuffer buf = query.getPayload();
	buf.startOmap("");
	buf.put("scope"); buf.put(_guruScope);
	buf.put("query"); buf.startOmap(null);
	_template.forEach((k,v) -> {buf.put(k,v);});
	buf.end();
	buf.end();
	SystemMessage objs = _panel.sendSyncSm(query);
	ArrayList<String> vals = objs._payload.getArray().toList();
	Collections.sort(vals);
	return vals.toArray(new String[vals.size()]);
  }
}
