/*
 * Holds a widget's name, its help text and its click-region positions in the order they were
 * added. Regions can be read back by index or counted. toString lists each region on its own
 * indented line.
 */
package pelvono.whiteboard.rtPanel.turtle;

import java.util.ArrayList;

/**
 * Holds some contents of a single turtle widget.
 */
public class TurtleWidget {
    private String _name = null;
    /**
     * A raw list that holds only TurtlePos objects, because addClickRegion is the only way in.
     */
    private ArrayList _clickRegions = new ArrayList();
    private String _help = null;
    private TurtlePanel_ _parent;

    public TurtleWidget(TurtlePanel_ parent, String name) {
        _parent = parent;
        _name = name;
    }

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
        // Index order is insertion order; an index outside 0..getClickRegionCnt()-1 throws
        // IndexOutOfBoundsException.
        return (TurtlePos) _clickRegions.get(which);
    }

    public String getHelpString() {
        return _help;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TurtleWidget");
        if (_name != null) sb.append(" " + _name);
        // The name is added only when set, the regions only when there are some, and the help text
        // only when non-empty.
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


}
