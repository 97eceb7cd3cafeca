package pelvono.whiteboard.rtPanel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ProgressMonitor;
import javax.swing.Timer;

import ri.core.panel.PanelUtil;

/**
 * ProgressDialog: a widget to track progression of a task.
 * <p>Message buffers are formatted as follows:
 * <table>
 * <tr valign=top><td colspan=2><center><b>Msg Name/Val Pairs</b>
 * <tr valign=top><td>percent<td>Progress value
 * <tr valign=top><td>contents<td>How the progress bar should read
 * </table>
 */
public class ProgressDialog extends RtWidget_
{
  private ProgressMonitor _progressMon = null;		// Swing device to monitor progress
  private int _progressBarValue = 0;			// Current value, starts at the low limit
  private Timer _progressBarTimer = null;

  ////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////// CONSTRUCTORS /////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////

  private boolean _isDone = false;	// is progress done?
  private boolean _showDefaultNotes = true; // show the 'Progressed to xxx'?
  private int _loLimit = 0;
  private int _hiLimit = 100;
  private boolean _countingUp = true;	// are we counting up from low to high?

  public ProgressDialog(RtPanel rtPanel, String title, String note, int loLmt, int hiLmt)
  {
    super(rtPanel, "Progress");

    _loLimit = loLmt;
    _hiLimit = hiLmt;
    // Equal limits count down, so with lo == hi the first tick already reports finished.
    _countingUp = (_hiLimit > _loLimit);
    _progressBarValue = _loLimit;

    if (_progressBarTimer != null && _progressBarTimer.isRunning())
    {
      _progressBarTimer.stop();
    }
    if (_progressMon != null)
    {
      _progressMon.close();
    }

    // The monitor is placed relative to the Frame holding the panel.
    Frame frame = PanelUtil.getFrameFor(rtPanel);

    _progressMon = new ProgressMonitor(frame, title, note, _loLimit, _hiLimit);
    // The monitor waits 400 ms before deciding, and pops up only if the task looks longer than 400
    // ms.
    _progressMon.setMillisToDecideToPopup(400);
    _progressMon.setMillisToPopup(400);

    // A Swing timer fires every second on the event thread. Each tick shows the value, checks for
    // cancel or the end limit, then may auto-step.
    _progressBarTimer = new Timer(1000, new ActionListener()
      {
	public void actionPerformed(ActionEvent event)
	{
	  if (_showDefaultNotes)
	    _progressMon.setNote("Progressed to " + _progressBarValue);

	  _progressMon.setProgress(_progressBarValue);
	  boolean allDone = false;
	  if (_progressMon.isCanceled())
	  {
	    System.out.println("Progress bar cancelled");
	    allDone = true;
	    _isDone = true;
	  }
	  // Finished means the value has reached or passed hiLimit in the counting direction.
	  if ((_countingUp && _progressBarValue >= _hiLimit)
		|| (!_countingUp && _progressBarValue <= _hiLimit))
	  {
	    System.out.println("Progress bar finished");
	    allDone = true;
	    _isDone = true;
	  }
	  if (allDone)
	  {
	    _progressBarTimer.stop();
	  }

	  // Short of 90% of the way from the low limit, step automatically by 10% of the range
	  int maxIncr = (int) (0.9 * (_hiLimit - _loLimit));
	  // With 0..100, the value steps 0,10,…,90 and then stops auto-stepping, so reaching 100 needs
	  // setProgress or a "percent" message; 200..300 steps 200,…,290 and 100..0 steps 100,…,10.
	  if (_countingUp ? _progressBarValue < _loLimit + maxIncr : _progressBarValue > _loLimit + maxIncr)
	  {
	    int incrAmt = (int) (0.1 * (_hiLimit - _loLimit));
	    // ensure at least a unit step in the counting direction
	    if (_countingUp && incrAmt < 1) incrAmt = 1;
	    else
	    if (!_countingUp && incrAmt > -1) incrAmt = -1;

	    _progressBarValue += incrAmt;
	  }
	}
      });
    _progressBarTimer.start();
  }
  //////////////////////////////////////////////////////////////////////////////
  ///////////////////////// PUBLICS (for application access) //////////////////
  //////////////////////////////////////////////////////////////////////////////
  /** Manually set the progress bar to the given value.
   */
  public void setProgress(int val)
  {
    // The value is not clamped to the limits. Reaching or passing hiLimit stops the timer and
    // marks the dialog done.
    _progressBarValue = val;
    _progressMon.setProgress(_progressBarValue);

    if ((_countingUp && _progressBarValue >= _hiLimit)
	   || (!_countingUp && _progressBarValue <= _hiLimit))
    {
	_progressBarTimer.stop();
	_isDone = true;
    }
  }

  /** Override the default note text.
   * By default, we have text "Progressed to xxx".
   */
  public void setNote(String note)
  {
    // Once set, the timer stops overwriting the note with "Progressed to N" for the rest of this
    // dialog's life.
    _showDefaultNotes = false;		// not doing the xxx
    _progressMon.setNote(note);
  }

  /** Query if progress monitor has finished. */
  public boolean isDone()
  {
    return(_isDone);
  }
 
  ////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////// RtWidget_ BASE-CLASS OVERRIDES /////////////////
  ////////////////////////////////////////////////////////////////////////////////

  // Progress can't have any children.
  public void addWidgetComponent(RtWidget_ childWidget)
  {
    // Children are refused with a console message, not an exception.
    System.out.println("Error: attempted to add a child widget to a progress monitor");
  }

  /** Handle "percent" and "contents" messages; anything else goes to the base class.
   */
  protected boolean parseSubMsg(String cmd, String val)
  {
    if (cmd.equals("percent"))
    {
      try
      {
	// The value is in the lo/hi limit units, which equal percent only for 0..100. A parse failure
	// is logged and the message still counts as handled.
	int intVal = Integer.parseInt(val);
	setProgress(intVal);
      }
      catch(Exception e)
      {
        System.out.println("Error setting progress monitor to value=[" + val + "]:" + e);
      }
    } else
    if (cmd.equals("contents"))
    {
      setNote(val);
    }
    else
    {
      return super.parseSubMsg(cmd, val);
    }

    return true;
  }

}
