package pelvono.whiteboard.rtPanel;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.Timer;

import ri.core.util.RiString;
import ri.core.util.Util;

/**
 * Scrollbar widget that emits its value as an event, with events throttled to at most one per
 * _delay milliseconds.
 */
public class RtWidget_Scrollbar extends RtWidget_
{


    protected RtWidget_Scrollbar(RtPanel rtPanel)
    {
        super(rtPanel, "Scrollbar");

        final JScrollBar sbar = new JScrollBar();
        setGuiComponent(sbar);
        sbar.addAdjustmentListener(new AdjustmentListener()
        {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                JScrollBar sbar = ((JScrollBar) getGuiComponent()); // make sure I get the latest object

                // events are throttled to at most one per _delay milliseconds
                long tnow = System.currentTimeMillis();
                // A change inside the window is deferred to the window's end, when the bar's value
                // then is sent. With _delay 50, changes at t and t+20 send the first at t and the
                // value of the second just after t+50.
                if (tnow > _nextScrollTime)
                {
                    _nextScrollTime = tnow + _delay;
                    // An unchanged value emits nothing but still uses up the window.
                    if (sbar.getValue() == _lastValue)
                        return;
                    _lastValue = sbar.getValue();
                    RiString eventValue = new RiString("" + _lastValue);
                    _rtPanel.emitSmForPelvonoEvent(RtWidget_Scrollbar.this, eventValue, null, null, null);
                }
                else if (sbar.getValue() != _lastValue)
                {
                    _deferred.setInitialDelay((int) (_nextScrollTime - tnow) + 1);
                    _deferred.restart();
                }
            }
        });
        _deferred.setRepeats(false);

        sbar.addMouseWheelListener(new MouseWheelListener()
        {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
                {
                    System.out.println("scroll " + e.isShiftDown());
                    // getUnitsToScroll is the scroll amount times the rotation (amount 3 and one
                    // notch down give 3); amt is cut so that the new value stays in the bar's range.
                    int amt = Math.max(sbar.getMinimum(), Math.min(sbar.getMaximum() - sbar.getVisibleAmount(),
                            sbar.getValue() + e.getUnitsToScroll())) - sbar.getValue();
                    long tnow = System.currentTimeMillis();
                    if (tnow > _nextScrollTime)
                    {
                        _nextScrollTime = tnow + _delay;
                        // _lastValue moves before the orientation check, so a wheel event that
                        // moves no bar still updates it and uses up the window.
                        if (sbar.getValue() + amt == _lastValue)
                            return;
                        _lastValue = sbar.getValue() + amt;
                        // Vertical bars follow the plain wheel and horizontal bars the shifted
                        // wheel.
                        if (sbar.getOrientation() == JScrollBar.VERTICAL && !e.isShiftDown())
                        {
                            // setValue fires the adjustment listener in the same window, so that
                            // listener drops it and no second event is sent.
                            sbar.setValue(_lastValue);
                            RiString eventValue = new RiString("" + _lastValue);
                            _rtPanel.emitSmForPelvonoEvent(RtWidget_Scrollbar.this, eventValue, null, null, null);
                        }
                        if (sbar.getOrientation() == JScrollBar.HORIZONTAL && e.isShiftDown())
                        {
                            sbar.setValue(_lastValue);
                            RiString eventValue = new RiString("" + _lastValue);
                            _rtPanel.emitSmForPelvonoEvent(RtWidget_Scrollbar.this, eventValue, null, null, null);
                        }
                    }
                }
            }
        });

    }

    @Override
    public Object getSelection()
    {
        JScrollBar sbar = ((JScrollBar) getGuiComponent());
        return "" + sbar.getValue();
    }

    /**
     * Shared by the adjustment and wheel listeners.
     */
    int _lastValue = 0;
    int _delay = 50;
    long _nextScrollTime = 0;
    /** Runs the adjustment listener again once the window of a deferred event has passed. */
    Timer _deferred = new Timer(0, e -> ((JScrollBar) getGuiComponent()).getAdjustmentListeners()[0].adjustmentValueChanged(null));

    @Override
    protected boolean parseSubMsg(String cmd, String val)
    {
        JScrollBar sbar = ((JScrollBar) getGuiComponent());
        boolean boolVal;
        // Lowercased before every command; null becomes "".
        val = val == null ? "" : val.toLowerCase();
        if (cmd.equals("orientation"))
        {
            // Any value not starting with "horiz" gives a vertical bar.
            if (val.startsWith("horiz"))
                sbar.setOrientation(JScrollBar.HORIZONTAL);
            else
                sbar.setOrientation(JScrollBar.VERTICAL);
        }
        else
        if (cmd.equals("min"))
        { // minimum value
            sbar.setMinimum(Util.intFrom(val, 0));
        }
        else
        if (cmd.equals("max"))
        { // maximum value
            sbar.setMaximum(Util.intFrom(val, 100));
        }
        else
        if (cmd.equals("blockincrement"))
        { // block increment
            sbar.setBlockIncrement(Util.intFrom(val, 10));
        }
        else
        if (cmd.equals("visible"))
        { // visible amount 
            sbar.setVisibleAmount(Util.intFrom(val, 10));
        }
        else
        if (cmd.equals("unitincrement"))
        { // unit increment
            sbar.setUnitIncrement(Util.intFrom(val, 1));
        }
        else
        if (cmd.equals("enabled"))
        {
            boolVal = Util.boolFrom(val, false);
            sbar.setEnabled(boolVal);
        }
        else
        if (cmd.equals("value"))
        { // current value
            sbar.setValue(Util.intFrom(val, 0));
        }
        
        else
        if (cmd.equals("maxrate"))
        { // minimum milliseconds between scroll events
            // Unlike the other numeric commands there is no fallback: a non-numeric value throws
            // NumberFormatException.
            _delay = Integer.parseInt(val);
        }
        
        
        else
        if (cmd.equals("scrollmaster"))
        { // let wheel events over the named widget drive this scrollbar
            // Attaches this bar's first registered wheel listener to the named widget's component,
            // so wheel events there move this bar by the rules above.
            RtWidget_ widget = _rtPanel.getWidgetNamed(val);
            MouseWheelListener ml = sbar.getMouseWheelListeners()[0] ;
            JComponent masterComp = widget.getGuiComponent();
            
            masterComp.addMouseWheelListener(ml);
            
        }

        else
            return super.parseSubMsg(cmd, val);
        return true;
    }

}
