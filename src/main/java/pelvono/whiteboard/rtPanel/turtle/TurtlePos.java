package pelvono.whiteboard.rtPanel.turtle;

import ri.core.util.Csv;

/**
 * Internal representation of a turtle panel pen/clickregion position.
 * This is parsed from a turtle panel string, either as a point "x@y"
 * or as an area "left@top;right@bot", optionally followed by a name
 * and a z-order. When a pane size is given, the values are scaled
 * relative to it.
 */

public class TurtlePos {

    static public final int DEFAULT_ZORDER = 3;

    /**
     * After parse, points and areas both fill x/y and left/top/right/bot, so callers can read
     * either set.
     */
    public float x = 0;
    public float y = 0;

    public float wd = 0;
    public float ht = 0;

    public float left = 0;
    public float top = 0;

    public float right = 0;
    public float bot = 0;

    public String name = null;

    public int zOrder = DEFAULT_ZORDER;

    // corresponding TurtlePanel's size
    private TurtlePos _paneSize;

    //------------------------------------------------------------------------------------------------

    public TurtlePos(TurtlePos paneSize) {
        _paneSize = paneSize;
    }

    public TurtlePos(TurtlePos paneSize, String s, boolean isXy) throws TurtlePosException {
        _paneSize = paneSize;
        parse(s, isXy);
    }

    private void parse(String s, boolean isXy) throws TurtlePosException {
        // A null string leaves every field at its default, with zOrder at DEFAULT_ZORDER.
        if (s == null) return;

        String[] sa = Csv.toArrayIgnoreQuotes(s, ';', '@', 0);
        int saLen = sa == null ? 0 : sa.length;
        try {
            if (isXy) {
                // The fields are read by position: x, y, name, z for a point, and left, top,
                // right, bot, name, z for an area.
                if (saLen < 2)
                    throw new TurtlePosException("TurtlePos 'x@y' string received with " + saLen + " arg.");

                x = Float.parseFloat(sa[0]);
                y = Float.parseFloat(sa[1]);
                if (saLen >= 3) name = sa[2];
                if (saLen >= 4) {
                    try {
                        // A z-order that is not an integer falls back to DEFAULT_ZORDER instead of
                        // failing the parse.
                        zOrder = Integer.parseInt(sa[3]);
                    } catch (Exception e) {
                        zOrder = DEFAULT_ZORDER;
                    }
                }

                if (saLen > 4)
                    System.out.println("Warning: TurtlePos 'left@top;right@bottom' string received with " + saLen + " args");

            } else {
                if (saLen < 4)
                    throw new TurtlePosException("TurtlePos 'left@top;right@bottom' string received with " + saLen + " args.");

                left = Float.parseFloat(sa[0]);
                top = Float.parseFloat(sa[1]);
                right = Float.parseFloat(sa[2]);
                bot = Float.parseFloat(sa[3]);
                if (saLen >= 5) name = sa[4];
                if (saLen >= 6) {
                    try {
                        zOrder = Integer.parseInt(sa[5]);
                    } catch (Exception e) {
                        zOrder = DEFAULT_ZORDER;
                    }
                }

                if (saLen > 6)
                    System.out.println("Warning: TurtlePos 'left@top;right@bottom' string received with " + saLen + " args");
            }

            // apply paneSize
            if (_paneSize != null) {
                float pnlWd = _paneSize.right - _paneSize.left;
                // Height is top minus bot, so y grows upward.
                float pnlHt = _paneSize.top - _paneSize.bot;

                // A zero width or height gives an infinite scale by float division, not an
                // exception.
                float xscale = 1.0f / (pnlWd);
                float yscale = 1.0f / (pnlHt);

                float xoff = _paneSize.left;
                float yoff = _paneSize.bot;


                if (isXy) {
                    // For example, a pane with left 100, top 200, right 300 and bot 100 turns
                    // x=150, y=125 into 0.25, 0.25.
                    x = (x - xoff) * xscale;
                    y = (y - yoff) * yscale;
                } else {
                    left = (left - xoff) * xscale;
                    top = (top - yoff) * yscale;
                    right = (right - xoff) * xscale;
                    bot = (bot - yoff) * yscale;
                }
            }

            // don't want to assume the right and bot values are non-zero
            // to differentiate points from areas
            if (isXy) {
                // A point is stored as a zero-size area at x,y.
                wd = 0;
                ht = 0;

                left = x;
                top = y;
                right = x;
                bot = y;

            } else {
                x = left;
                y = top;
                wd = right - left;
                ht = top - bot;
            }

        } catch (Exception e) {
            // This also catches the TurtlePosException thrown above; the caller gets one for any
            // malformed string, and does not use the half-set position.
            throw new TurtlePosException("TurtlePos: problem parsing '" + s + "': " + e);
        }
    } // end, parse(..)


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("x=" + x
                        + " y=" + y
                        + " wd=" + wd
                        + " ht=" + ht
                        + " Lt=" + left
                        + " Top=" + top
                        + " Rt=" + right
                        + " Bot=" + bot
                        + " Nm=" + name
                        + " Z=" + zOrder
                        + " paneSz=" + _paneSize
        );

        return sb.toString();
    }


}
