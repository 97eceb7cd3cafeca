/*
 * Puts a TurtlePanel drawing surface in a scroll pane and passes draw content and clear commands
 * to it. Selections reported from the drawing go to the panel as events that carry the selected
 * TurtleWidget's name and the mouse event name.
 */
package pelvono.whiteboard.rtPanel;

import javax.swing.JScrollPane;

import pelvono.whiteboard.rtPanel.turtle.TurtlePanel;
import pelvono.whiteboard.rtPanel.turtle.TurtleWidget;

public class RtWidget_PanelPane extends RtWidget_
{
    //--------------------------------------------------------------------------
    protected RtWidget_PanelPane(RtPanel rtPanel)
    {
        super(rtPanel, "PanelPane");

        TurtlePanel turtlePanel = new TurtlePanel(this);
        setGuiComponent(turtlePanel);
        _scrollPane = new JScrollPane(turtlePanel);
    }

    //-------------------------------------------------------------------------
    public void emitSmForSelectionEvent(RtWidget_ eventWidget, TurtleWidget selection, String mouseEventName)
    {
        // The selection must be non-null because its name is read; the name goes in the value slot
        // and the mouse event name in the last slot.
        _rtPanel.emitSmForPelvonoEvent(eventWidget, selection.getName(), null, null, mouseEventName);
    }


    //-------------------------------------------------------------------------
    @Override
    protected boolean parseSubMsg(String cmd, String val)
    {
        if (cmd.equals("contents"))
        {
            ((TurtlePanel) this.getGuiComponent()).setDrawContent(val);
        }
        else
            if (cmd.equals("clear"))
            {
                ((TurtlePanel) this.getGuiComponent()).clear();
            }
            else
            {
                // "readonly", "panemodenoredraw" and "stretch" are consumed without effect, so the
                // base class never sees them.
                if (cmd.equals("readonly"))
                {
                    // accepted, nothing to do
                }
                else
                    if (cmd.equals("panemodenoredraw"))
                    {
                        // accepted, nothing to do
                    }
                    else
                        if (cmd.equals("stretch"))
                        {
                            // accepted, nothing to do
                        }
                        else
                        {
                            return super.parseSubMsg(cmd, val);
                        }
            }
        return true;
    }

}
