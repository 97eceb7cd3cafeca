/*
 * Builds a Swing button for a panel widget and picks its concrete class only when the component is
 * first requested. parseSubMsg records style, selection group or pane, owner, contents and the
 * selected flag, and applies contents and selection at once if the button already exists.
 * doCreateViewAction then creates the button, applies contents, attaches the click listener,
 * resolves the owner and puts the widgets the panel returns into one ButtonGroup. Clicks emit an
 * event through the panel; inside a group pane they may first be checked for unsaved
 * modifications.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import ri.core.riri.RiriSep;
import ri.core.util.RiString;

// **********************************************************************************************************************
// **********************************************************************************************************************
public class RtWidget_Button extends RtWidget_
{
	/**
	 * Button text with its font and colour; it is also the value returned by getSelection and sent
	 * with each click event.
	 */
	public RiString	 _riListString = null;
	/**
	 * Selection requested before the button exists, held until doCreateViewAction applies it.
	 */
	private boolean  _isRtSelected = false;
	private boolean	 _isMomentary = false;
	private String   _buttonStyle = null;
	private String   _selectionGroup = null;
	private String   _selectionPane = null;
	private String   _theOwner = null;
	private ButtonIcon  _icon = null;
	/**
	 * Widgets the panel hands back in doCreateViewAction, to be joined into one ButtonGroup.
	 */
	private RtWidget_[] _selectGroup;

	// ******************************************************************************************************************
	protected RtWidget_Button(RtPanel rtPanel)
	{
		super(rtPanel,"Button");
	}

	// ******************************************************************************************************************
	public JComponent getGuiComponent()
	{
		if (super.getGuiComponent() == null)
		{
			AbstractButton	butn = null;
			
			// An explicit style wins; only "checkbox" is matched ignoring case, while "radio",
			// "toggle" and "button" must match exactly.
			if (_buttonStyle != null)
			{
				if ( _buttonStyle.equalsIgnoreCase("checkbox") )
					butn = new JCheckBox();
				else if (_buttonStyle.equals("radio"))
					butn = new JRadioButton();
				else if (_buttonStyle.equals("toggle"))
				{
					// Toggle and plain button styles draw their label through a ButtonIcon, so
					// later text changes go to the icon rather than to setText.
					_icon = new ButtonIcon();
					butn = new JToggleButton( _icon );
				}
				else if ( _buttonStyle.equals("button") )
				{
					_icon = new ButtonIcon();
					_icon.setText(_riListString);
					butn = new JButton( _icon );
				}
				else System.out.println("Warning. Unrecognized button style: " + _buttonStyle);
			}
			// With no usable style, grouping decides: no group or pane gives a JButton, and a
			// group or pane gives a radio button.
			if (butn == null)
			{
				if ( _selectionGroup == null && _selectionPane == null)
					butn = new JButton();
				else if ( _selectionGroup != null )
				{
					String[] members = RiriSep.separateAtLevel(3,  _selectionGroup);
					// One is added to the split count, so a radio button is made whenever the
					// split yields at least one entry; for example two entries give 3. A null
					// split gives 1, and the code falls through to the toggle button below.
					int memberCnt = ( ( members == null ? 0 : members.length ) + 1 );
					if (memberCnt > 1 ) butn = new JRadioButton();
				}
				else
					if ( _selectionPane != null ) butn = new JRadioButton();	// In a pane; not a group as such?!!
			}
			// Last fallback, reached for example when a group string splits to nothing.
			if (butn == null) butn = new JToggleButton();
			setGuiComponent(butn);
		}
		return super.getGuiComponent();
	}

	// ******************************************************************************************************************
	public void doCreateViewAction()
	{
		super.doCreateViewAction();
		AbstractButton	butn = (AbstractButton) getGuiComponent();  // this is causing the component to be instantiated!
		doSetContents(butn, _riListString);
		makeActionListenerFor(butn);
		setUpOwner(_theOwner);
		
		// Grouping is done here rather than at parse time so that every member widget can build
		// its component first.
		_selectGroup = _rtPanel.getAndClearSelectionGroupFor(this);
		int selGroupCnt = _selectGroup == null ? 0 : _selectGroup.length;
		if (selGroupCnt > 0 )
		{
			ButtonGroup buttonGroup = new ButtonGroup();
			for(int i=0; i<selGroupCnt; i++)
			{
				RtWidget_ w = _selectGroup[i];
				JComponent guiComp = w.getGuiComponent();
				try
				{
					// A member whose component is not an AbstractButton fails this cast; the error
					// is logged and the remaining members are still added.
					buttonGroup.add((AbstractButton)guiComp);
				}		
				catch (Exception e) 
				{
					String cname = guiComp == null ? "null" : guiComp.getClass().getName();
					System.out.println("Error adding widget '" + _widgetId + "' to selection group. Expecting a 'button' type, got '" + cname + "': " + e);
				}	
			}
		}
		// The stored selection is applied after grouping so that the ButtonGroup keeps only one
		// member selected. The flag is then cleared, because later "selected" messages set the
		// existing button directly.
		if (_isRtSelected) ((AbstractButton) getGuiComponent()).setSelected( true );
		_isRtSelected = false;
	}

	// ******************************************************************************************************************
	private void doSetContents(AbstractButton butn, RiString contents)
	{
		if (contents != null)
		{
			// Text goes to the icon for icon-based styles and to the button label otherwise,
			// matching how getGuiComponent built the button.
			if ( _icon != null)
				_icon.setText( _riListString);
			else butn.setText( _riListString.getString() );
			contents.setFontFor(butn);
			contents.setColorFor(butn);
		}
	}

	// ******************************************************************************************************************
	private void makeActionListenerFor(final AbstractButton butn)
	{
		butn.addActionListener(new ActionListener()
		{
			// **********************************************************************************************************
			public void actionPerformed(ActionEvent e)
			{
				// The exact class is compared, so a subclass of RtWidget_GroupPane takes the plain
				// emit path.
				if ( _parent.getClass() == RtWidget_GroupPane.class )
				{
					RtWidget_GroupPane bParent = (RtWidget_GroupPane) _parent;
					if (_checkForModified) 
					{
						// When the modification check returns false, the click is recorded and
						// emitted. Otherwise the pane's previous selection is selected again, and
						// no event is sent.
						if (!_rtPanel.checkForModifications())
						{
							bParent.setlastSelection( butn);
							_rtPanel.emitSmForPelvonoEvent(RtWidget_Button.this,  _riListString, null, null, null);
						}
						else if (bParent.getlastSelection() != null) bParent.getlastSelection().setSelected( true );
					}
					else
					{
						bParent.setlastSelection( butn);
						_rtPanel.emitSmForPelvonoEvent(RtWidget_Button.this,  _riListString, null, null, null);
					}
				}
				else _rtPanel.emitSmForPelvonoEvent( RtWidget_Button.this, _riListString, null, null, null);
			}
		});
	}

	// ******************************************************************************************************************
	public Object getSelection()
	{
		AbstractButton butn = (AbstractButton) getGuiComponent();
		// Returns the contents string while the button is selected, and null otherwise.
		return butn.isSelected() ?  _riListString  :  null;
	}

	// ******************************************************************************************************************
	// ******************************************************************************************************************
	// ******************************************************************************************************************
	protected boolean	parseSubMsg(String cmd, String val)
	{
		if (cmd.equals("contents"))
		{
			_riListString = new RiString(val);
			// super.getGuiComponent is used so the button is not created before its style and
			// grouping messages arrive.
			AbstractButton butn = (AbstractButton) super.getGuiComponent();
			if ((butn != null) && (val != null))
			{
				if ( _icon != null)
					_icon.setText( _riListString);
				else
					butn.setText( _riListString.getString());
				_riListString.setFontFor(butn);
				_riListString.setColorFor(butn);
			}
			return true;
		}
		else if (cmd.equals("owner"))
		{	// the owner can't be processed now. The owner message usually comes BEFORE the owner widget, so it
			// can't work yet. When doCreateViewAction is called, we can finish initialization of this widget
			// when all other widgets exist.
			_theOwner = val;
			return true;
		}
		else if (cmd.equals("selected"))
		{
			AbstractButton butn = (AbstractButton) super.getGuiComponent();
			// Any value other than "true", in any case, clears the selection.
			if (val.equalsIgnoreCase("true"))
				_isRtSelected = true;
			else _isRtSelected = false;
			if (butn != null) 			// the widget is already instantiated. So set the selection.
			{
				butn.setSelected(_isRtSelected);
			}
			return true;
		}
		else if (cmd.equals("selectiongroup"))
		{
			_selectionGroup = val;
			// Registration uses the widget id, while selectionpane below registers the widget
			// object itself.
			_rtPanel.addToSelectionGroup(_widgetId, _selectionGroup);
			return true;
		}
		else if (cmd.equals("selectionpane"))
		{
			_selectionPane = val;
			_rtPanel.addToButtonGroup(this, _selectionPane);
			return true;
		}
		else if (cmd.equals("style"))
		{
			_buttonStyle = val;
			return true;
		}
		else if (cmd.equals("type"))
		{
			// Only "momentary" is recognised; other values are logged but the message still counts
			// as handled.
			if        ( val.equalsIgnoreCase("momentary") ) 
				_isMomentary = true;
			else System.out.println("Warning. Unrecognized button 'type' setting: " + val);
			return true;
		}
		else if (cmd.equals("enableevent"))
		{
			// Accepted and ignored, so the base class never sees it.
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
