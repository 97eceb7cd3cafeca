package pelvono.whiteboard.rtPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Text editing dialog. The result is the edited text, or null on Cancel or window close.
 */
public class Dialog_Text extends JDialog
{
  private Object _choice = null;		// null if cancel or escape
  private RtTextArea _tarea = new RtTextArea();

  /** Construct a Dialog_Text.
   *
   * @param parent
   * @param modal		true if this should be modal (blocking)
   * @param promptMessage title for the dialog box.
   * @param contents text contents of the <TEXTAREA>
   * @param buttons	An additional list of buttons/buttonEvents to show
   */
  public Dialog_Text(
      Frame parent, boolean modal, String promptMessage,
      String contents, ArrayList<String> buttons)
  {
    super(parent, promptMessage, modal);
    // Needed so processWindowEvent receives WINDOW_CLOSING and can turn it into a cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    if (promptMessage != null)
      setTitle(promptMessage);

    // Put Text into our Text Area
    _tarea.setText(contents);
    _tarea.setupContextMenu();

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

    // A Cancel button is added only if no caller label already matched "cancel" ignoring case.
    if (!gotCancel)
    {
      JButton butn = new JButton("Cancel");
      pnlS.add(butn);
      butn.addActionListener(_cancelAction);
    }

    // Layout the panel and show the dialog!
    JScrollPane tarea = new JScrollPane(_tarea,
	ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
	ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(tarea, BorderLayout.CENTER);
    this.getContentPane().add(pnlS, BorderLayout.SOUTH);
    RtPanel.setWindowSize(_tarea,"100@200");
    // validate() lays out without pack(), so the dialog is not resized to its children's preferred
    // sizes.
    validate();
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
    // The text area's current contents, including edits, become the result.
    _choice = _tarea.getText();
    setVisible(false);
    dispose();
  }

  private void doCancel()	// equivalent button to "cancel"
  {
    _choice = null;
    setVisible(false);
    dispose();
  }

  /**
   * Unlike Dialog_List, the pressed button's label is not returned. Any extra button yields the
   * text, just as Select does.
   */
  private void doButtonEventEmit(ActionEvent e)
  {
    _choice = e.getActionCommand();
    if (_choice.equals("cancel"))
    {
      _choice = null;
    }
    else
    {
      _choice = _tarea.getText();
    }
    setVisible(false);
    dispose();
  }

  /** Return result choice of value, or null if cancelled/ escaped. */
  public Object getChoice()
  {
    return _choice;
  }

  /** Closing the window triggers a cancel. */
  protected void processWindowEvent(WindowEvent e)
  {
    // Window close is treated as cancel and disposes the dialog. All other window events take the
    // normal path.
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
