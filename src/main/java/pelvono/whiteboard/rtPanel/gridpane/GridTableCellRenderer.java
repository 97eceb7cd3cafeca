/*
 * Draws each grid cell with a single reused JLabel. The first getTableCellRendererComponent call
 * copies the table's selection colors, the table's plain colors and the UIManager focus border
 * into static fields. Each later call sets the text, the colors and the border for that cell and
 * returns this same label. Foreground and background are kept in the instance's own fields, and
 * isOpaque and paint depend on them. The repaint, layout and property-change overrides stop the
 * label from notifying or laying out while it is stamped.
 */
package pelvono.whiteboard.rtPanel.gridpane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import ri.core.util.RiAttributes;

/**
 * Label-based cell renderer for the grid table.
 */
public class GridTableCellRenderer
        extends JLabel
        implements TableCellRenderer {

    //------------------------------------------------------------------------------------------------
    private static Border _borderForNoFocus;
    /**
     * These statics are shared by every renderer instance. Each new instance overwrites them on
     * its own first render.
     */
    private static Border _borderForHasFocus;

    private static Color _colrFocusCellFgnd;
    private static Color _colrFocusCellBgnd;

    private static Color _colrUnselFgnd;
    private static Color _colrUnselBgnd;
    private static Color _colrSelFgnd;
    private static Color _colrSelBgnd;

    private static Font _defaultFont;

    /**
     * Per instance, so setupInitialValues runs once for each renderer, on its first call.
     */
    private boolean _initialized = false;

    private GridDbTableModel _tableModel = null;

    private Color _currentForeground;
    private Color _currentBackground;

    //------------------------------------------------------------------------------------------------

    public GridTableCellRenderer(GridDbTableModel tableModel) {
        super();
        _tableModel = tableModel;
    }


    protected void setupInitialValues(JTable table) {
        this.setFont(table.getFont());

        this.setOpaque(true);

        _colrSelFgnd = table.getSelectionForeground();
        _colrSelBgnd = table.getSelectionBackground();
        _colrUnselFgnd = table.getForeground();
        _colrUnselBgnd = table.getBackground();
        _borderForNoFocus = new EmptyBorder(1, 2, 1, 2);
        // The focus border and the focus colors come from the current look and feel's "Table.*"
        // keys.
        _borderForHasFocus = UIManager.getBorder("Table.focusCellHighlightBorder");
        _colrFocusCellFgnd = UIManager.getColor("Table.focusCellForeground");
        _colrFocusCellBgnd = UIManager.getColor("Table.focusCellBackground");

        _defaultFont = this.getFont();

        _initialized = true;
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int col) {
        // The colors come from whichever table calls first; later tables with other colors still
        // get the first table's colors.
        if (!_initialized) setupInitialValues(table);

        setText((value == null) ? "" : value.toString());
        // Selected cells take the table's selection colors; all other cells take its plain colors.
        setForeground(isSelected ? _colrSelFgnd : _colrUnselFgnd);
        setBackground(isSelected ? _colrSelBgnd : _colrUnselBgnd);

        // handle focus
        if (hasFocus) {
            setBorder(_borderForHasFocus);
        } else {
            setBorder(_borderForNoFocus);
        }

        return this;
    }


    /**
     * Chooses colors from an RiAttributes. When a selected cell has no selection colors, the plain
     * colors are swapped: with fgnd black, bgnd white and both selection colors null, the result
     * is a white foreground on a black background.
     */
    private void setFrom(RiAttributes attr, boolean isSelected) {
        Color fgnd = attr.fgnd();
        Color bgnd = attr.bgnd();
        Color selFgnd = attr.selFgnd();
        Color selBgnd = attr.selBgnd();
        Font font = _defaultFont;

        // set colors if necessary

        if (isSelected) {
            if (selFgnd != null) {
                setForeground(selFgnd);
            } else {
                setForeground(bgnd);
            }

            if (selBgnd != null) {
                setBackground(selBgnd);
            } else {
                setBackground(fgnd);
            }

        } else {                         // not selected
            if (fgnd != null) {
                setForeground(fgnd);
            } else {
                setForeground(_colrUnselFgnd);
            }

            // A null bgnd is stored as is, which makes isOpaque false, so no background is filled
            // behind this cell.
            setBackground(bgnd);
        }

        // font is always _defaultFont here, so both branches set the same font.
        if (font != null) {
            setFont(font);
        } else {                         // font not specified ...
            setFont(_defaultFont);         //  ... use default for all cells of table
        }
    }

    /*
     * The following overrides turn repaint, layout and property-change
     * notifications into no-ops.
     */

    @Override
    public void revalidate() {
    }

    /**
     * The label is only stamped onto the table, never added to it, so these calls have nothing to
     * act on; DefaultTableCellRenderer drops them in the same way.
     */
    @Override
    public void repaint(Rectangle r) {
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
    }

    @Override
    public void validate() {
    }

    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    }

    @Override
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void repaint() {
    }

    /**
     * Opaque only when a background color is set.
     */
    @Override
    public boolean isOpaque() {
        // This depends only on _currentBackground; the earlier setOpaque(true) call does not
        // affect the result.
        if (_currentBackground != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints the cell renderer.
     *
     * @param g Graphics rendering context
     */
    @Override
    public void paint(Graphics g) {
        // ComponentUI.update fills the bounds with getBackground only when isOpaque is true, then
        // paints the label.
        ui.update(g, this);
    }


    @Override
    public void setBackground(Color c) {
        // The color is kept only in this field; the superclass's background is never set.
        _currentBackground = c;
    }

    @Override
    public Color getBackground() {
        return _currentBackground;
    }

    @Override
    public void setForeground(Color c) {
        _currentForeground = c;
    }

    @Override
    public Color getForeground() {
        return _currentForeground;
    }


}
