package pelvono.whiteboard.rtPanel;

import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The top pane of a view: its container is the RtPanel itself. It sets the window title, size and
 * the model address that every widget event goes to, and keeps the view's attributes, which go out
 * with every event.
 */
public class RtWidget_TopPane extends RtWidget_ {

	// ===============================================================================
	// Member data declarations
	//
	/** Attribute name to the whole "name=value" text, the form RtPanel splits into each event. */
	private HashMap<String,Object> _attributes = new HashMap<String,Object>();

	// ===============================================================================
	// RtWidget_TopPane()
	//
	/** Adds nothing to the panel: RtPanel clears its children after this is built. */
	protected RtWidget_TopPane(RtPanel rtPanel) {
		super(rtPanel, "TopPane");
		setGuiComponent(rtPanel);
	}

	@Override
	public HashMap<String,Object> getAttributes() {
		return _attributes;
	}

	// ===============================================================================
	// addWidgetComponent()
	//
	/**
	 * Children are placed in the panel by their frame ratio. Menus owned by the top pane become the
	 * menu bar at createView, so they are accepted and not made a popup.
	 */
	@Override
	protected void addWidgetComponent(RtWidget_ childWidget) {
		if (childWidget instanceof RtWidget_Menu)
			return;
		JComponent component = childWidget.getGuiComponent();
		JScrollPane scrollPane = childWidget.getScrollPane();
		_rtPanel.add(childWidget.getFrameRatio(), (scrollPane == null) ? component : scrollPane);
	}

	// ===============================================================================
	// parseSubMsg()
	//
	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		if (cmd.equals("label")) {
			_rtPanel.setRtTitle(val);
		}
		else if (cmd.equals("windowsize")) {
			_rtPanel.setWindowSizeSetting(val);
		}
		else if (cmd.equals("model")) {
			_rtPanel.setModelSmResponseAddress(val);
		}
		else if (cmd.equals("type")) {
			// "viewModel" is the only type sent; nothing to do
		}
		else if (cmd.equals("attribute")) {
			// "queryMode=show": a repeated name replaces the old value
			int p = (val == null) ? -1 : val.indexOf('=');
			if (p > 0)
				_attributes.put(val.substring(0, p), val);
		}
		else
			return super.parseSubMsg(cmd, val);
		return true;
	}
}
