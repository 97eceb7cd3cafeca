/*
 * Shows one child widget at a time inside an ACardLayoutPanel that is created in the constructor.
 * Each non-menu child is added as a card keyed by its widget id. A "select" message shows the card
 * with that id, "removeall" clears every card, and getSelection reports the name of the card now
 * shown.
 */
package pelvono.whiteboard.rtPanel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

// **********************************************************************************************************************
// **********************************************************************************************************************
public class RtWidget_CardPane	 extends RtWidget_
{
	// ******************************************************************************************************************
	protected RtWidget_CardPane(RtPanel rtPanel)
	{
		super(rtPanel,"CardPane");
		ACardLayoutPanel cpanel = new ACardLayoutPanel();
		setGuiComponent(cpanel);
	}

	// ******************************************************************************************************************
	public Object	getSelection()
	{
		ACardLayoutPanel cpanel = (ACardLayoutPanel)getGuiComponent();
		return cpanel.getSelectedName();
	}

	// ******************************************************************************************************************
	public void addWidgetComponent(RtWidget_ childWidget)
	{
		// A menu child becomes the pane's menu and never becomes a card.
		if (childWidget instanceof RtWidget_Menu) setMenuWidget((RtWidget_Menu)childWidget);
		else 
		{
			JComponent m = childWidget.getGuiComponent();
			JScrollPane spane = childWidget.getScrollPane();
			ACardLayoutPanel cpanel = (ACardLayoutPanel)getGuiComponent();
			// The child's scroll pane is added when it has one, otherwise its bare component. The
			// card name is the widget id, so "select" values must be widget ids.
			cpanel.addThisOne(childWidget._widgetId, spane == null ? m : spane);
		}
	}

	// ******************************************************************************************************************
	// ******************************************************************************************************************
	// ******************************************************************************************************************
	@Override
	protected boolean	parseSubMsg(String cmd, String val)
	{
		// The panel is fetched before any command is checked, even for commands passed on to the
		// base class.
		ACardLayoutPanel cpanel = (ACardLayoutPanel) getGuiComponent();
		if 		(cmd.equals("select"))
		{
			cpanel.showThisOne(val);
			return true;
		}
		else if (cmd.equals("removeall"))
		{
			cpanel.clearAll();
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
