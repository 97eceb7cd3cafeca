package pelvono.whiteboard.rtPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.util.HashMap;

import ri.core.util.Csv;

/** LayoutManager to provide flexible layout based on frame ratios.
 */
public class RtPanelLayout implements LayoutManager
{
  // Hashmap to map format  'Component','frameRatio'. for all components in this layout.
  // Enter this when a new component is added,
  // delete it when a component is removed.
  private HashMap<Component, String> _mapLayout = new HashMap<Component,String>();

  /**
   * Returned as-is by minimumLayoutSize, 10x10 unless replaced.
   */
  Dimension _minSize = new Dimension(10,10);

  //////////////////////////////////////////////////////////////////////////////
  // Implements java.awt.LayoutManager
  //////////////////////////////////////////////////////////////////////////////

  public void setMinimumSize(Dimension d)
  {
    _minSize = d;
  }

  public void addLayoutComponent(String frameRatio, Component comp)
  {
    // The constraint given on add is the frame ratio. A null ratio makes the component fall back
    // to its preferred size.
    _mapLayout.put(comp, frameRatio);
  }

  public void removeLayoutComponent(Component comp)
  {
    _mapLayout.remove(comp);
  }

  public Dimension minimumLayoutSize(Container target)
  {
    return(_minSize);
  }

  /**
   * Runs under the tree lock, as AWT layout expects. Invisible children keep their bounds.
   */
  public void layoutContainer(Container target)
  {
    synchronized(target.getTreeLock())
    {
      Insets insets = target.getInsets();

      int cnt = target.getComponentCount();
      for (int i=0 ; i < cnt ; i++)
      {
	Component m = target.getComponent(i);
	if (m.isVisible())
	{
	  String fratio = _mapLayout.get(m);
	  boolean frOk = setFrameRatio(target, fratio, m);
	  if (!frOk)		// If we can't use the frame ratio, use old method
	  {
	    m.setSize(m.getPreferredSize());	// Old method, before frameratio
	  }

	  Point p = m.getLocation();
	  // Ratio-less children keep their own location, so every child is pushed inside the left and
	  // top insets.
	  if (p.x < insets.left)
	    p.x = insets.left;
	  if (p.y < insets.top)
	    p.y = insets.top;
	  m.setLocation(p);
	}
      }
    }
  }

  /**
   * This also resizes and moves children as a side effect. E.g. a child at (10,20) sized 50x30
   * with insets of 5 gives 65x55.
   */
  public Dimension preferredLayoutSize(Container target)
  {
    synchronized (target.getTreeLock())
    {
      int maxX=0, maxY=0;
      int cnt = target.getComponentCount();
      for (int i=0 ; i < cnt ; i++)
      {
	Component m = target.getComponent(i);
	if (m.isVisible())
	{
	  String fratio = _mapLayout.get(m);
          boolean frOk = setFrameRatio(target, fratio, m);
          if (!frOk)            // If we can't use the frame ratio, use old method
          {
            m.setSize(m.getPreferredSize());
          }

          Point p = m.getLocation();
          int x = p.x + m.getWidth();
          int y = p.y + m.getHeight();
	  if (x > maxX)
	    maxX = x;
	  if (y > maxY)
	    maxY = y;
	}
      }
      Insets insets = target.getInsets();
      maxX += insets.right;
      maxY += insets.bottom;
      return new Dimension(maxX, maxY);
    }
  }

  public String toString()
  {
    return("RtPanelLayout");
  }

  ////////////////////////////////////////////////////////////////////////////////
  ///////////////////////////////// FRAME RATIO CODE /////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////
  // Offsets are given in terms of % of parent container size, as
  // "left@top;right@bottom", with vertical values measured up from the bottom.

  private static boolean setFrameRatio(Container target, String frameRatio, Component co)
  {
    // Parse failures (not four fields, non-numbers) return false, so the caller falls back to
    // preferred size.
    if (frameRatio == null)
      return(false);

    Dimension targetSz = target.getSize();
    String[] sa = Csv.toArrayIgnoreQuotes(frameRatio,';','@', 0);
    try
    {
      // Parse the left/top/right/bottom percentages
      int lt = Integer.parseInt(sa[0]);
      int top = Integer.parseInt(sa[1]);
      int rt = Integer.parseInt(sa[2]);
      int bot = Integer.parseInt(sa[3]);

      // Map to screen coordinates
      int topWd = targetSz.width;
      int topHt = targetSz.height;

      // E.g. 200x100 with "10@90;60@40" gives location (20,10) and size 100x50. Top must exceed
      // bottom for a positive height.
      lt = (int) Math.round(topWd * lt/100.0);
      rt = (int) Math.round(topWd * rt/100.0);

      top = topHt - (int) Math.round(topHt * top/100.0);
      bot = topHt - (int) Math.round(topHt * bot/100.0);

      Dimension d = new Dimension(rt-lt, bot-top);
      co.setLocation(lt, top);
      co.setSize(d);
      return(true);
    }
    catch(Exception e)
    {
    }
    return(false);
  }

  // Compute pixel location and size {x, y, width, height} from a frame ratio
  private static int[] getValsFromFrameRatio(Container target, String frameRatio)
  {
    if (frameRatio == null)
      return(null);

    Dimension targetSz = target.getSize();
    String[] sa = Csv.toArrayIgnoreQuotes(frameRatio,';','@', 0);
    try
    {
      // Parse the left/top/right/bottom percentages
      int lt = Integer.parseInt(sa[0]);
      int top = Integer.parseInt(sa[1]);
      int rt = Integer.parseInt(sa[2]);
      int bot = Integer.parseInt(sa[3]);

      // Map to screen coordinates
      int topWd = targetSz.width;
      int topHt = targetSz.height;

      lt = (int) Math.round(topWd * lt/100.0);
      rt = (int) Math.round(topWd * rt/100.0);

      top = topHt - (int) Math.round(topHt * top/100.0);
      bot = topHt - (int) Math.round(topHt * bot/100.0);

      Dimension d = new Dimension(rt-lt, bot-top);
      System.out.println("FrameRatio: Given " + frameRatio + ", loc=(" + lt + 
		"," + top + ") Sz=(" + d.width + "," + d.height + ")");
      return(new int[] { lt, top, d.width, d.height });
    }
    catch(Exception e)
    {
      ;
    }
    return(null);
  }

  // Given a location co-ordinate (in pixels), what is the ratio for that?
  public static String getFrameRatioFor(Dimension parentSz, Point childLoc, Dimension childSz)
  {
    int pWid = parentSz.width;
    int pHt = parentSz.height;
    int lt = childLoc.x;
    int rt = childSz.width + childLoc.x;
    int top = pHt - childLoc.y;
    int bot = pHt - (childSz.height + childLoc.y);

    lt = (int) Math.round((lt / (double) pWid)*100.0);
    rt = (int) Math.round((rt / (double) pWid)*100.0);
    top = (int) Math.round((top / (double) pHt)*100.0);
    bot = (int) Math.round((bot / (double) pHt)*100.0);

    String fr = "" + lt + "@" + top + ";" + rt + "@" + bot;
  
    return(fr);
  }

  /**
   * Ad hoc round trip that prints the result to stdout.
   */
  public static void main(String[] args)		// testing
  {
    Container target = new Container();
    target.setSize(200,100);
    target.setLocation(30,40);
    int vals[] = getValsFromFrameRatio(target, "0@90;90;0");
    String fr = getFrameRatioFor(target.getSize(),
	new Point(vals[0],vals[1]), new Dimension(vals[2],vals[3]));
    System.out.println("FrameRatio: " + fr);
  }
}
