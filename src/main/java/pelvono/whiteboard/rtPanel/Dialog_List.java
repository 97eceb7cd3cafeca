package pelvono.whiteboard.rtPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ri.core.util.RiString;

/**
 * List chooser. The result is the selected items followed by the label of the button pressed, or
 * null on Cancel or window close.
 */
public class Dialog_List extends JDialog
{
  private List<RiString> _choice = null;		// null if cancel or escape
  private JList<RiString> _jlist = null;
  private int _buttonCount = 1;
  private boolean _multiSelect=false;

  /** Construct a Dialog_List.
   *
   * @param parent
   * @param modal		true if this should be modal (blocking)
   * @param promptMessage title for the dialog box.
   * @param contents
   * @param defaultChoice An existing item in the list to be default selected.
   * @param buttons	An additional list of buttons/buttonEvents to show
   */
  public Dialog_List(
	  Frame parent, boolean modal, String promptMessage,
	  RiString[] contents, Object defaultChoice,
	  ArrayList<String> buttons, boolean multiselect)
  {
    super(parent, promptMessage, modal);
    // Without this mask processWindowEvent would not see WINDOW_CLOSING, and closing the window
    // would not map to a cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    // Counts the caller's buttons plus the built-in Cancel, e.g. ["Select","Apply"] gives 3.
    _buttonCount = 1+(buttons == null ? 0 : buttons.size());
    _multiSelect = multiselect;
    if (promptMessage != null)
      setTitle(promptMessage);

    _jlist = new JList<RiString>(contents);
    // JList allows multiple selection by default, so only the single-select case needs setting.
    if (! _multiSelect)
      _jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Button panel
    JPanel pnlS = new JPanel();

    // Create our buttons for each item in the button list
    int butnLen = (buttons == null ? 0 : buttons.size());
    boolean gotCancel=false;
    for (int i=0;i<butnLen;i++)
    {
      String lbl = buttons.get(i);
      JButton butn = new JButton(lbl);
      pnlS.add(butn);

      // If it's "cancel" we'll hook it directly to the _cancelAction.
      // Otherwise, if it's a "select", we directly to the _selectAction.
      // Otherwise, we'll emit a root-level event
      if (lbl.equalsIgnoreCase("cancel"))
      {
	butn.addActionListener(_cancelAction);
	gotCancel = true;
      }
      else
      if (lbl.equalsIgnoreCase("select"))
      {
	butn.addActionListener(_selectAction);
      }
      else
      {
	butn.addActionListener(_emitAction);
      }
    }

    // There is always exactly one Cancel button: it is added here only when no caller label
    // matched "cancel" ignoring case.
    if (!gotCancel)
    {
      JButton butn = new JButton("Cancel");
      pnlS.add(butn);
      butn.addActionListener(_cancelAction);
    }

    // Select the item that the caller wants as their default selection
    if (defaultChoice != null)
    {
      int len = contents.length;
      for (int i=0;i<len;i++)
      {
	// Null entries are skipped and only the first equal entry is selected; if nothing matches,
	// nothing is preselected.
	if (contents[i] != null && contents[i].equals(defaultChoice))
	{
	  _jlist.setSelectedIndex(i);
	  break;
	}
      }
    }

    // Layout the panel and show the dialog!
    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(new JScrollPane(_jlist), BorderLayout.CENTER);
    this.getContentPane().add(pnlS, BorderLayout.SOUTH);
    // pack() runs before setLocationRelativeTo so centring uses the final size. When modal,
    // setVisible(true) blocks, so the constructor returns only after the dialog is hidden.
    pack();
    this.setLocationRelativeTo(parent);
    this.setVisible(true);
  }

  //////////////////////////////////////////////////////////////////////////
  /////////////////////////////// BUTTONS //////////////////////////////////
  //////////////////////////////////////////////////////////////////////////

  ActionListener _cancelAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	doCancel();
      }
    };

  ActionListener _selectAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	doSelect();
      }
    };

  ActionListener _emitAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
	doButtonEventEmit(e);
      }
    };

  private void doSelect()	// equivalent button to "select"
  {
    if (_multiSelect)
    {
      List<RiString> selects = _jlist.getSelectedValuesList();
      if (selects.size() != 0)	// worked?
	_choice = selects;
    }
    else
    {
      RiString select = _jlist.getSelectedValue();
      if (select != null)	// worked?
      {
	_choice = new ArrayList<RiString>();
	_choice.add(select);	// single value, wrap with ArrayList
      }
    }
    // The marker "select" always goes last, e.g. picking A and B gives [A, B, select], and
    // nothing picked gives [select].
    if (_choice == null)
      _choice = new ArrayList<RiString>();
    _choice.add(new RiString("select"));	// add event!
    setVisible(false);
    dispose();
  }

  private void doCancel()	// equivalent button to "cancel"
  {
    _choice = null;
    setVisible(false);
    dispose();
  }

  private void doButtonEventEmit(ActionEvent e)
  {
    if (_multiSelect)
    {
      List<RiString> selects = _jlist.getSelectedValuesList();
      if (selects.size() != 0)	// worked?
	_choice = selects;
    }
    else
    {
      RiString select = _jlist.getSelectedValue();
      if (select != null)	// worked?
      {
	_choice = new ArrayList<RiString>();
	_choice.add(select);	// single value, wrap with ArrayList
      }
    }
    // A JButton's action command defaults to its label, so the pressed button's label ends the
    // list; with nothing picked it is the whole list.
    if (_choice == null)
      _choice = new ArrayList<RiString>();
    _choice.add(new RiString(e.getActionCommand()));	// add event!
    setVisible(false);
    dispose();
  }

  /** Return result choice of value, or null if cancelled/ escaped. */
  public Object getChoice()
  {
    // Callers cast this to a List of RiString, or get null after a cancel.
    return _choice;
  }

  /** Closing the window triggers a cancel. */
  protected void processWindowEvent(WindowEvent e)
  {
    // Closing is handled entirely by doCancel, which disposes. Other window events go to the
    // superclass so normal handling continues.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      doCancel();
    }
    else
    {
      super.processWindowEvent(e);
    }
  }
}
