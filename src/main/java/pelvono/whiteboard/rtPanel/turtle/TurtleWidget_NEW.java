/*
 * Holds the same data as TurtleWidget, a name, click regions and help text, but as a JPanel. The
 * name is returned through Component.getName, and toString produces the same text as TurtleWidget,
 * including the "TurtleWidget" prefix.
 */
package pelvono.whiteboard.rtPanel.turtle;

import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Holds some contents of a single turtle widget, as a JPanel.
 */
public class TurtleWidget_NEW extends JPanel {

    private String _name = null;
    private ArrayList _clickRegions = new ArrayList();
    private String _help = null;
    private TurtlePanel_ _parent;

    public TurtleWidget_NEW(TurtlePanel_ parent, String name) {
        _parent = parent;
        _name = name;
    }

    /**
     * Returns the name given to the constructor, so a later Component.setName call does not change
     * what getName returns.
     */
    @Override
    public String getName() {
        return _name;
    }


    public void addClickRegion(TurtlePos tpos) {
        _clickRegions.add(tpos);
    }

    public void setHelpString(String s) {
        _help = s;
    }

    public int getClickRegionCnt() {
        return _clickRegions.size();
    }

    public TurtlePos getClickRegion(int which) {
        // Regions come back in the order added and are cast to TurtlePos; an out-of-range index
        // throws IndexOutOfBoundsException.
        return (TurtlePos) _clickRegions.get(which);
    }

    public String getHelpString() {
        return _help;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix is "TurtleWidget", the same as the other class, so the two cannot be told
        // apart from this text.
        sb.append("TurtleWidget");
        if (_name != null) sb.append(" " + _name);
        int len = (_clickRegions == null ? 0 : _clickRegions.size());
        if (len > 0) {
            sb.append(", ClickRegions=");
            for (int i = 0; i < len; i++) {
                sb.append("\n    [" + _clickRegions.get(i) + "]");
            }
        }

        if (_help != null && _help.length() > 0) {
            sb.append("\nHelp=" + _help);
        }

        return sb.toString();
    }


    @Override
    public void paintComponent(Graphics g) {

    }
}
