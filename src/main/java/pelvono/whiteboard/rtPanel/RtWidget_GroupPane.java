/*
 * Lays child widgets out in a panel using RtPanelLayout, keyed by each child's frame ratio, adding
 * the child's scroll pane when it has one. After "singleselect true", button children added from
 * then on join one ButtonGroup so only one stays selected; children added earlier are not grouped.
 */
package pelvono.whiteboard.rtPanel;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RtWidget_GroupPane extends RtWidget_ {

	private ButtonGroup _butnGroup = new ButtonGroup();
	private AbstractButton _lastButton = null;
	boolean _singleSelect = false;

	protected RtWidget_GroupPane(RtPanel rtPanel) {
		super(rtPanel,"GroupPane");

		JPanel pnl = new JPanel(new RtPanelLayout());
		setGuiComponent(pnl);
	}
	
	public AbstractButton getlastSelection()
	{
		return _lastButton;
	}
	
	public void setlastSelection(AbstractButton butn)
	{
		 _lastButton= butn;
	}
	
	public boolean isSingleSelectPane()
	{
		return _singleSelect;
	}

	public void addWidgetComponent(RtWidget_ childWidget) 
	{

		// A menu child becomes this pane's menu widget and is not placed in the layout.
		if(childWidget instanceof RtWidget_Menu)
		{
			setMenuWidget( (RtWidget_Menu)childWidget );
		}else {

			JComponent component = childWidget.getGuiComponent( );
			JScrollPane scrollPane = childWidget.getScrollPane();
			if(_singleSelect && component instanceof AbstractButton)
				_butnGroup.add((AbstractButton) component);

			String frameRatio = childWidget.getFrameRatio(); 
			getGuiComponent( ).add( frameRatio, (scrollPane == null) ? component : scrollPane);
			// A null frame ratio is still passed as the constraint; the warning only reports it.
			if (frameRatio == null){
				System.out.println("Warning: "+childWidget._widgetDescription+" placed inside of "+_widgetDescription+" w/o layout info (i.e. frameRatio)");
			}
		}
	}

	protected boolean parseSubMsg(String cmd, String val)
	{
		if(cmd.equals("singleselect"))
		{
			if(val.equalsIgnoreCase("true"))
				_singleSelect = true;
			else
				_singleSelect = false;

			return true;
		}
		else return super.parseSubMsg(cmd, val);
	}

} // end class
