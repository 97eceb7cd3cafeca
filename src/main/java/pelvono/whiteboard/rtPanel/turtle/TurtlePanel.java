package pelvono.whiteboard.rtPanel.turtle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import ri.core.riri.RiriSep;
import ri.core.util.RiString;

import pelvono.whiteboard.rtPanel.RtWidget_PanelPane;

/**
 * The drawing pane of a PanelPane. "contents" is a list of verb=arg items, drawn in order:
 * <pre>
 *   size=l@t;r@b            coordinates of the pane (default 0..1, y measured upward)
 *   color=c  pen=width      colour and line width of what follows
 *   moveto=x@y  lineto=x@y  move the pen, or draw a line to the point
 *   rect=l@t;r@b  fillrect=l@t;r@b
 *   text=s                  a label at the pen, which the user can drag
 *   widget=name  region=l@t;r@b[;name;z]  help=s
 *                           a named item, its click regions and its tooltip
 * </pre>
 * A click on a region is sent as the selection of the widget whose region has the highest z.
 */
public class TurtlePanel extends JPanel implements TurtlePanel_ {

	// ===============================================================================
	// Member data declarations
	//
	private static final int CMD_COLOR = 1;
	private static final int CMD_PEN = 2;
	private static final int CMD_MOVETO = 3;
	private static final int CMD_LINETO = 4;
	private static final int CMD_RECT = 5;
	private static final int CMD_FILLRECT = 6;

	private RtWidget_PanelPane _pane;
	private TurtlePos _paneSize = null;
	private ArrayList<TurtleCmd> _cmds = new ArrayList<TurtleCmd>();
	private ArrayList<TurtleWidget> _widgets = new ArrayList<TurtleWidget>();

	// ===============================================================================
	// TurtlePanel()
	//
	public TurtlePanel(RtWidget_PanelPane pane) {
		_pane = pane;
		setLayout(null);
		setBackground(Color.white);
		// small, so that the scroll pane stretches it to its own size
		setPreferredSize(new Dimension(10, 10));
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TurtleWidget w = widgetAt(e.getX(), e.getY());
				if (w != null)
					_pane.emitSmForSelectionEvent(_pane, w, e.getClickCount() == 2 ? "doubleclick" : "click");
			}
		});
	}

	@Override
	public TurtlePos makeNewTurtlePos(String s, boolean isXy) throws TurtlePosException {
		return new TurtlePos(_paneSize, s, isXy);
	}

	// ===============================================================================
	// clear(), setDrawContent()
	//
	public void clear() {
		_paneSize = null;
		_cmds.clear();
		_widgets.clear();
		removeAll();
		repaint();
	}

	/** Replaces the drawing with the items of s, a '\u001e'-led list. */
	public void setDrawContent(String s) {
		clear();
		TurtlePos pen = new TurtlePos(null);
		Color color = Color.black;
		TurtleWidget widget = null;
		for (String item : RiriSep.separateAtLevel(3, s)) {
			int p = item.indexOf('=');
			String verb = (p < 0) ? item : item.substring(0, p).toLowerCase();
			String arg = (p < 0) ? "" : item.substring(p + 1);
			try {
				if (verb.equals("size")) {
					_paneSize = new TurtlePos(null, arg, false);
				} else if (verb.equals("color")) {
					color = RiString.getColor(arg);
					_cmds.add(new TurtleCmd(CMD_COLOR, color));
				} else if (verb.equals("pen")) {
					_cmds.add(new TurtleCmd(CMD_PEN, new BasicStroke(Float.parseFloat(arg))));
				} else if (verb.equals("moveto") || verb.equals("lineto")) {
					pen = makeNewTurtlePos(arg, true);
					_cmds.add(new TurtleCmd(verb.equals("moveto") ? CMD_MOVETO : CMD_LINETO, pen));
				} else if (verb.equals("rect") || verb.equals("fillrect")) {
					_cmds.add(new TurtleCmd(verb.equals("rect") ? CMD_RECT : CMD_FILLRECT, makeNewTurtlePos(arg, false)));
				} else if (verb.equals("text")) {
					addLabel(arg, pen, color);
				} else if (verb.equals("widget")) {
					widget = new TurtleWidget(this, arg);
					_widgets.add(widget);
				} else if (verb.equals("region") && widget != null) {
					widget.addClickRegion(makeNewTurtlePos(arg, false));
				} else if (verb.equals("help") && widget != null) {
					widget.setHelpString(arg);
				} else {
					System.out.println("TurtlePanel: unrecognized item '" + item + "'");
				}
			} catch (Exception e) {
				System.out.println("TurtlePanel: cannot draw '" + item + "': " + e);
			}
		}
		revalidate();
		repaint();
	}

	// ===============================================================================
	// Text labels
	//
	private void addLabel(String text, TurtlePos pos, Color color) {
		JLabel label = new JLabel(text);
		if (color != null)
			label.setForeground(color);
		label.putClientProperty(TurtlePos.class, pos);
		DragMouseListener drag = new DragMouseListener(this);
		label.addMouseListener(drag);
		label.addMouseMotionListener(drag);
		add(label);
	}

	/** Puts each label's lower left corner at its pen position; a resize undoes any drag. */
	@Override
	public void doLayout() {
		for (Component co : getComponents()) {
			TurtlePos pos = (TurtlePos) ((JComponent) co).getClientProperty(TurtlePos.class);
			co.setSize(co.getPreferredSize());
			co.setLocation(toX(pos.x), toY(pos.y) - co.getHeight());
		}
	}

	// ===============================================================================
	// Painting
	//
	private int toX(float x) {
		return (int) (x * getWidth());
	}

	private int toY(float y) {
		return (int) ((1 - y) * getHeight());
	}

	private Rectangle toRect(TurtlePos a) {
		int x1 = toX(a.left), x2 = toX(a.right), y1 = toY(a.top), y2 = toY(a.bot);
		return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.black);
		int penX = toX(0), penY = toY(0);
		for (TurtleCmd cmd : _cmds) {
			switch (cmd.getCmd()) {
				case CMD_COLOR:
					if (cmd.getAsColor() != null)
						g2.setColor(cmd.getAsColor());
					break;
				case CMD_PEN:
					g2.setStroke(cmd.getAsStroke());
					break;
				case CMD_MOVETO:
				case CMD_LINETO:
					int x = toX(cmd.getAsTurtlePos().x), y = toY(cmd.getAsTurtlePos().y);
					if (cmd.getCmd() == CMD_LINETO)
						g2.drawLine(penX, penY, x, y);
					penX = x;
					penY = y;
					break;
				case CMD_RECT:
					g2.draw(toRect(cmd.getAsTurtlePos()));
					break;
				case CMD_FILLRECT:
					g2.fill(toRect(cmd.getAsTurtlePos()));
					break;
			}
		}
	}

	// ===============================================================================
	// Click regions
	//
	/** The widget owning the highest-z region that holds the point, or null. */
	private TurtleWidget widgetAt(int px, int py) {
		float fx = (float) px / getWidth(), fy = 1 - (float) py / getHeight();
		ArrayList<ClickRegionHolder> holders = new ArrayList<ClickRegionHolder>();
		for (TurtleWidget w : _widgets) {
			for (int i = 0; i < w.getClickRegionCnt(); i++)
				holders.add(new ClickRegionHolder(w.getClickRegion(i), w));
		}
		holders.sort((a, b) -> b.zOrder() - a.zOrder());
		for (ClickRegionHolder h : holders) {
			TurtlePos r = h.clickRegion;
			if (fx >= Math.min(r.left, r.right) && fx <= Math.max(r.left, r.right)
					&& fy >= Math.min(r.top, r.bot) && fy <= Math.max(r.top, r.bot))
				return h.widget;
		}
		return null;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		TurtleWidget w = widgetAt(e.getX(), e.getY());
		return (w == null) ? null : w.getHelpString();
	}
}
