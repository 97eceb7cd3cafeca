/*
 * Mouse listener that moves the component it is attached to by dragging, and keeps it inside its
 * parent's insets. It must be registered both as a MouseListener, so a press records the grab
 * point, and as a MouseMotionListener, so drags move the component. It can also repaint a given
 * container on each drag, or revalidate and repaint it on release.
 */
package pelvono.whiteboard.rtPanel.turtle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Allows any component to move inside the <code>Container</code> area
 */
public class DragMouseListener extends MouseAdapter
        implements MouseMotionListener {

    /**
     * Grab offset inside the component from the last press; a drag before any press uses (0,0).
     */
    private Point relativePoint = new Point(0, 0);
    private Container _repaintThis = null;
    boolean _repaintOnMouseRelease = false;

    public DragMouseListener() {
        this(null, false);
    }

    /**
     * Specify a container to repaint() on each drag
     */
    public DragMouseListener(Container repaintThis) {
        this(repaintThis, false);
    }


    public DragMouseListener(Container repaintThis, boolean repaintOnMouseRelease) {
        _repaintThis = repaintThis;
        _repaintOnMouseRelease = repaintOnMouseRelease;
    }


    @Override
    public void mouseDragged(MouseEvent e) {
        Component co = e.getComponent();
        Point panelLoc = co.getLocation();
        Container parent = co.getParent();
        Point compLoc = e.getPoint();
        // The grab point stays under the pointer. A component at (50,40) pressed at (5,5) and
        // dragged to a local point (12,8) moves to (57,43).
        int newX = panelLoc.x + compLoc.x - relativePoint.x;
        int newY = panelLoc.y + compLoc.y - relativePoint.y;

        // adjust new x,y to be less than right margin and bottom margin

        Dimension parentSz = parent.getSize();
        Insets insets = parent.getInsets();

        // The left edge stays at least 10 pixels inside the right inset, so part of the component
        // always stays visible.
        if (newX > parentSz.width - insets.right - 10) {
            newX = parentSz.width - insets.right - 10;
        }

        // adjust if x < left margin
        if (newX < insets.left) {
            newX = insets.left;
        }

        if (newY > parentSz.height - insets.bottom - 10) {
            newY = parentSz.height - insets.bottom - 10;
        }

        // adjust if y < top margin
        if (newY < insets.top) {
            newY = insets.top;
        }

        co.setLocation(newX, newY);

        if (_repaintThis != null) {
            _repaintThis.repaint();
        }
    }


    @Override
    public void mouseMoved(MouseEvent e) {
    }


    @Override
    public void mousePressed(MouseEvent e) {
        relativePoint = e.getPoint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // On release, the container is revalidated and repainted only when the flag is set and a
        // container was given.
        if (_repaintOnMouseRelease && _repaintThis != null) {
            _repaintThis.invalidate();
            _repaintThis.validate();
            _repaintThis.repaint();
        }
    }


}
