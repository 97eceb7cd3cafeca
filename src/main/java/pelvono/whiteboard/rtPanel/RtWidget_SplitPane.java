package pelvono.whiteboard.rtPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane: the first child goes left (or top), the second right (or bottom). Frame ratios of
 * the children are not used.
 */
public class RtWidget_SplitPane extends RtWidget_ {

	// ===============================================================================
	// Member data declarations
	//
	/** Share of the first component, 0 to 1; -1 if none given. */
	private double _divider = -1;
	/** Set once the user presses the divider: from then on it stays where the user puts it. */
	private boolean _userMoved = false;

	// ===============================================================================
	// RtWidget_SplitPane()
	//
	protected RtWidget_SplitPane(RtPanel rtPanel) {
		super(rtPanel, "SplitPane");
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// The share is applied whenever the pane gets a new size: the first layout, late resizes
		// of a new window, and a move of an outer divider.
		split.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (_divider >= 0 && !_userMoved)
					split.setDividerLocation(_divider);
			}
		});
		((BasicSplitPaneUI) split.getUI()).getDivider().addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				_userMoved = true;
			}
		});
		setGuiComponent(split);
	}

	private JSplitPane getMySplitPane() {
		return (JSplitPane) getGuiComponent();
	}

	// ===============================================================================
	// addWidgetComponent()
	//
	@Override
	protected void addWidgetComponent(RtWidget_ childWidget) {
		if (childWidget instanceof RtWidget_Menu) {
			setMenuWidget((RtWidget_Menu) childWidget);
			return;
		}
		JComponent component = childWidget.getGuiComponent();
		JScrollPane scrollPane = childWidget.getScrollPane();
		JSplitPane split = getMySplitPane();
		if (split.getLeftComponent() == null)
			split.setLeftComponent((scrollPane == null) ? component : scrollPane);
		else
			split.setRightComponent((scrollPane == null) ? component : scrollPane);
	}

	// ===============================================================================
	// parseSubMsg()
	//
	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		JSplitPane split = getMySplitPane();
		if (cmd.equals("orientation")) {
			// "vert" puts the children top and bottom; anything else side by side
			boolean vert = val != null && val.toLowerCase().startsWith("vert");
			split.setOrientation(vert ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		}
		else if (cmd.equals("divider")) {
			// percent of the first component, e.g. 30
			_divider = Double.parseDouble(val) / 100;
		}
		else if (cmd.equals("resizeweight")) {
			split.setResizeWeight(Double.parseDouble(val));
		}
		else if (cmd.equals("onetouchexpand")) {
			split.setOneTouchExpandable("true".equalsIgnoreCase(val));
		}
		else
			return super.parseSubMsg(cmd, val);
		return true;
	}
}
