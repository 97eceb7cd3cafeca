/*
 * Pairs a click-region position with the widget that owns it, and exposes the region's z-order as
 * the sort key.
 */
package pelvono.whiteboard.rtPanel.turtle;

/**
 * Act as sort info holder for ClickRegion sort
 */

public class ClickRegionHolder {
    public TurtlePos clickRegion;
    public TurtleWidget widget;

    //------------------------------------------------------------------------------------------------

    public ClickRegionHolder(TurtlePos clickRegion, TurtleWidget widget) {
        this.clickRegion = clickRegion;
        this.widget = widget;
    }

    public int zOrder() {
        // A holder with no region sorts as z-order 0.
        return clickRegion == null ? 0 : clickRegion.zOrder;
    }

    @Override
    public String toString() {
        return "Z=" + zOrder();
    }


}
