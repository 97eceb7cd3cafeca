/*
 * Pairs an int command code with one argument of any type. Each typed getter casts that argument,
 * so the caller must pick the getter that matches the command.
 */
package pelvono.whiteboard.rtPanel.turtle;

import java.awt.Color;
import java.awt.Stroke;

/**
 * Internal representation of a parsed incoming command to pane's update queue.
 */
public class TurtleCmd {
    private int _cmd;
    private Object _arg;

    //------------------------------------------------------------------------------------------------

    public TurtleCmd(int cmd, Object arg) {
        _cmd = cmd;
        _arg = arg;
    }

    public int getCmd() {
        return _cmd;
    }

    /**
     * The getters cast without checking: asking for the wrong type throws ClassCastException, and
     * a null argument comes back as null.
     */
    public String getAsString() {
        return (String) _arg;
    }

    public TurtlePos getAsTurtlePos() {
        return (TurtlePos) _arg;
    }

    public TurtlePos[] getAsTurtlePosArray() {
        return (TurtlePos[]) _arg;
    }

    public Stroke getAsStroke() {
        return (Stroke) _arg;
    }

    public Color getAsColor() {
        return (Color) _arg;
    }


    @Override
    public String toString() {
        // Formatted as "code:arg"; the argument appears through its own toString.
        return _cmd + ":" + _arg;
    }


}
