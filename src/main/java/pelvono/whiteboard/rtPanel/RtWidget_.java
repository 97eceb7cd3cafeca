package pelvono.whiteboard.rtPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.undo.UndoManager;

import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;
import ri.core.util.RiAttributes;
import ri.core.util.RiAttributesSet;
import ri.core.util.RiString;

/**
 * The base class for all RtWidgets. An RtWidget encapsulates and calls the standard JComponents
 * (JButton, JMenuBar, etc.), providing a dynamically "spawned" construction system for GUI 
 * layout elements and expressed as a small text-based language.<p>
 * 
 * This allows that certain behaviors, which do not need programming, can be added to GUIs and
 * modified "on the fly", without re-compiling the code.
 *  
 * @see pelvono.whiteboard.rtPanel.RtPanel
 */  
public abstract class RtWidget_ {
	/** The JComponent for the user-visible GUI. Derived-class elements should set this field. */
	private JComponent _guiComponent = null;
	
	/** The widget's layout record within the parent's client area.
	 * See derived class comments for their interpretation.
	 */
	private String _frameRatio = "0@100@100@0";
	
	/** The "selector" attribute of this widget, as set by a "selector" command. */
	private String _selectorAttribute = null;
	
	/** Holds color mappings set in this widget, keyed by variable name. */
	private HashMap< String, VarColorMap > _varColors = null;

	/** Holds Ri attributes set in this widget. */
	private RiAttributesSet _riAttributesSet = null;
	
	/** Any popup menu associated with the _guiComponent */
	private JPopupMenu _popupMenu = null;
	
	/** The key for this widget, set when an "identifier" command is encountered. */
	protected String _widgetId = null;
	
	/** The parent RtPanel containing this widget. This is fixed by constructor argument. */
	protected RtPanel _rtPanel = null;
	
	/** The owner of this widget, set by an "owner" command. */
	protected RtWidget_ _parent = null;
	
	/** A description of this widget, used in messages and by toString(). */
	protected String _widgetDescription = "RtWidget";
	
	/** Any JScrollpane object used by this object. */
	protected JScrollPane _scrollPane = null;
	
	/** Should the widget maintain a reference value that can be checked against 
	 * to discover changes / modifications ? */
	protected boolean _checkForModified = false;

	/** A local menu used with this widget (e.g., attached to a text field)
	 */
	protected RtWidget_Menu _menuWidget = null;

	/** An Undo Manager that can be optionally used. */
	protected final UndoManager _undoMgr = new UndoManager();

	/** Instantiate a widget for the given class name. 
	 * 
	 * Classes supported directly:
	 *  
	 *   - button
	 *   - cardpane
	 *   - combobox
	 *   - chartpanex, chartpanej, chartpaner
	 *   - graphpane
	 *   - gridpane
	 *   - grouppane
	 *   - imageviewer
	 *   - label
	 *   - listpane
	 *   - menu
	 *   - panelpane
	 *   - scrollbar
	 *   - splitpane
	 *   - textentry
	 *   - textpane
	 *   - toppane
	 *   - treepane
	 *   
	 * For any other name, this method adds the prefix "RtWidget_" to the name and tries
	 * to load that class from this package. If this fails, the name is tried in this
	 * package, then as a fully qualified name. If that fails, null is returned.<p>
	 * 
	 * The class file must have a public constructor that takes RtPanel as its single constructor
	 * argument.
	 * 
	 * @param rtPanel the parent for all widgets being created.
	 * @param rtClassname a valid classname for the new instance, or null.
	 * @return an instance of the requested object, or null.
	 */
	public static RtWidget_ createWidgetFor( RtPanel rtPanel, String rtClassname) {
		if ( (rtClassname == null) || (rtClassname.length() == 0)) return null;
		
		// Handle standard classes (the fast way)
		
		String nm = rtClassname.toLowerCase();
		
		// Names are lowercased first, so the built-in names match in any case. The first character
		// only narrows the comparisons. A name that matches nothing here falls through to the
		// class lookup below.
		switch (nm.charAt(0)) {
		case 'b':
			if ( nm.equals( "button")) {	
				return new RtWidget_Button( rtPanel);
			}
			break;
		case 'c':
			if (nm.equals( "cardpane")) {
				return new RtWidget_CardPane( rtPanel);
				
			} else if ( nm.equals( "combobox")) {	
				return new RtWidget_ComboBox( rtPanel);
				
			} else if (nm.equals( "chartpanex")) {
				return new RtWidget_XchartPane( rtPanel);
				
			} else if (nm.equals( "chartpanej")) {
				return new RtWidget_JchartPane( rtPanel);
				
			} else if (nm.equals( "chartpaner")) {
				return new RtWidget_RchartPane( rtPanel);
			}
			break;
		case 'g':
			if ( nm.equals( "graphpane")) {	
				return new RtWidget_GraphPane( rtPanel);
				
			} else if ( nm.equals( "gridpane")) {	
				return new RtWidget_GridPane( rtPanel);

			} else if ( nm.equals( "grouppane")) {	
				return new RtWidget_GroupPane( rtPanel);
			} 
			break;
		case 'i':
			if ( nm.equals( "imageviewer")) {	
				// "imageviewer" builds the same widget class as "label".
				return new RtWidget_Label( rtPanel);  //  Yes, really, a Label variation... 
			} 
			break;
		case 'l':
			if ( nm.equals( "label")) {	
				return new RtWidget_Label( rtPanel);
			} else if ( nm.equals( "listpane")) {	
				return new RtWidget_ListPane( rtPanel);
			}
			
			break;
		case 'm':
			if (nm.equals( "menu")) {
				return new RtWidget_Menu( rtPanel);
			}
			
			break;
		case 'p':
			if (nm.equals( "panelpane")) {
				return new RtWidget_PanelPane( rtPanel);
			}
			
			break;
		case 's':
			if ( nm.equals( "scrollbar")) {
				return new RtWidget_Scrollbar( rtPanel);
			} else if ( nm.equals( "splitpane")) {
				return new RtWidget_SplitPane( rtPanel);
			}
			break;
		case 't':
			if ( nm.equals( "textentry")) {	
				return new RtWidget_TextEntry( rtPanel);
			} else if ( nm.equals( "textpane")) {	
				return new RtWidget_TextPane( rtPanel);
			} else if ( nm.equals( "toppane")) {
				return new RtWidget_TopPane( rtPanel);
			} else if ( nm.equals( "treepane")) {	
				return new RtWidget_TreePane( rtPanel);
			}
			
			break;
		}
		
		// Otherwise, look the class up by name

		try {
			String pkgName = RtWidget_.class.getName();
			int pos = pkgName.lastIndexOf( '.');
			if ( pos >= 0) pkgName = pkgName.substring( 0, pos);
			Class< ? > funcClass = null;
			try {
				// The reflective lookup uses the name as given, not lowercased, so case matters
				// here. The three tries run in order, each only if the one before threw
				// ClassNotFoundException: "RtWidget_" + name in this package, then the bare name
				// in this package, then the name as fully qualified.
				funcClass = Class.forName( pkgName + ".RtWidget_" + rtClassname);
			} catch (ClassNotFoundException e) {
				try {
					funcClass = Class.forName( pkgName + '.' + rtClassname);
				} catch (ClassNotFoundException e1) {
					try {
						funcClass = Class.forName( rtClassname);
					} catch (ClassNotFoundException e2) {
						funcClass = null;
					}
				}
			}

			if (funcClass == null) return null;

			// The class needs a public constructor taking exactly one RtPanel. A missing
			// constructor, an access failure or an exception thrown inside the constructor is
			// caught below and yields null, as does a class that is not an RtWidget_.
			Constructor< ? > construc = funcClass.getConstructor( RtPanel.class);
			Object ob;
			ob = construc.newInstance( rtPanel );
			
			if ( ob instanceof RtWidget_) {
				return (RtWidget_) ob;
				
			} else {
				System.out.println( "Unable to create '" + rtClassname + "' because is not of type 'RtWidget_'");
				return null;
			}
			
		} catch (Exception e) {
			System.out.println( "Unable to create RtWidget because: " + e);
			return null;
		}
	}
	
	/** The constructor. 
	 * @param rtPanel the parent panel for this widget.
	 * @param description a description for this object.
	**/
	protected RtWidget_( RtPanel rtPanel, String description) {
		_rtPanel = rtPanel;
		_widgetDescription = description;
	}

	/** Get the string value of the key argument from the ordered map, removing this key:value 
	 * pair if found. 
	 * @param argName the key to search for (case insensitive).
	 * @param map the map to search.
	 * @return the key's value, or null if not found.
	 */
	public static String getArgValue( String argName, OrderedMap map) {
		// Matching is case-insensitive, and the found entry is removed. A second call for the same
		// name returns the next matching entry, or null.
		int ndx = map.getIndexForIgnoreCase( argName);
		if (ndx == -1) return null;
	
		String val = map.getValueAtAsString( ndx);
		map.remove( ndx);
		return val;
	}

	/** Callback when the contain window resizes, allowing this widget
	 * to react in an appropriate way.
	 */
	public void containerWindowResized() { }

	/** Get the attribute at the desired index, or null of it is not set. 
	 * The search first goes up to the most proximate parent that is not null, 
	 * thence to the default attribute list.
	 * @param ndx the index to retrieve.
	 * @return the RiAttributes object, or null of not set.
	 */
	public RiAttributes getRiAttributes( int ndx) {
		// Lookup order is this widget's own set, then the parent chain through recursion, then the
		// shared default set. The first non-null entry wins, so a widget setting an index shadows
		// all its ancestors for that index.
		if ( _riAttributesSet != null) {
			RiAttributes attr = _riAttributesSet.get( ndx);
			if (attr != null) return attr;
		}

		if (_parent != null) {
			RiAttributes attr = _parent.getRiAttributes( ndx);
			if (attr != null) return attr;
		}

		return RiAttributesSet.instance().get( ndx);
	}

	/** Set the Ri Attribute elements for this widget, overriding
	 * any default values and setting for any parent widget 
	 * @param riri the string defining the attribute values.
	 */
	public void setRiAttributesFrom( String riri) {
		if (_riAttributesSet == null) {
			_riAttributesSet = new RiAttributesSet( false);
		}
		_riAttributesSet.setFrom( riri);
	}

	/** Set the attribute at the given index for this widget only.
	 * 
	 * @param ndx the index in the attribute list.
	 * @param attrib the RiAttributes value.
	 */
	public void setRiAttributes( int ndx, RiAttributes attrib) {
		if (_riAttributesSet == null) {
			_riAttributesSet = new RiAttributesSet( false);
		}
		_riAttributesSet.setAttribute( ndx, attrib);
	}

	/** Get any color map info for displaying this variable. It might be not set,
	 * in which case null is returned.
	 * 
	 * @param varName the variable name.
	 * @return the mapping, or null if not set.
	 */
	public VarColorMap getVarColorsFor( String varName) {
		return (_varColors == null) ? null : _varColors.get( varName);
	}

	/** Get the names of all variables with a color map defined.
	 * 
	 * @return a list of names, or null if none.
	 */
	public Set< String > getVarColorNames() {
		// keySet is a live view of the map, so later setVarColor calls show up in a set returned
		// earlier.
		return (_varColors == null) ? null : _varColors.keySet();
	}

	/** Set the color mapping data for a specific variable. 
	 * 
	 * @param val the set variablecolors data.
	 * @return the variable name.
	 */
	protected String setVarColor( String val) {
		// A second mapping for the same variable name replaces the first.
		if (_varColors == null) _varColors = new HashMap< String, VarColorMap >();
		VarColorMap v = new VarColorMap( val);
		String nm = v.getVarName();
		_varColors.put( nm, v);
		return nm;
	}


	/** Get the GUI element associated with this component, if any. 
	 * 
	 * @return the GUI component.
	 */
	protected JComponent getGuiComponent() {
		return _guiComponent;
	}


	/** Get the GUI element associated with this component for anchoring a Context Menu, if any. 
	 * Some custom components have sub-components ("children"), but the parent should be used
	 * for attaching a popupMenu.
     *
	 * @return the GUI component used for a Context Menu.
	 */
	protected JComponent getGuiComponent_ForMenus() {
		// Widgets made of child components can override this so the popup attaches to the outer
		// component.
		return _guiComponent;
	}

	/** Set the GUI element associated with this component, if any. 
	 * 
	 * @param guiComponent the GUI component.
	 */
	protected void setGuiComponent( JComponent guiComponent) {
		_guiComponent = guiComponent;
	}

	/** Get the parent object to this one. This is usually the Pane Widget that this
	 * object is added to.
	 *  
	 * @return the parent.  
	 */
	protected RtWidget_ getParent() {
		return _parent;
	}

	/** Get the scroll pane container object for this objec, or null if none.
	 * 
	 * @return the container.
	 */
	protected JScrollPane getScrollPane() {
		return _scrollPane;
	}


	/** Get the frame ratio string for this widget, as set by a "frameratio" command.
	 * 
	 * @return the ratio string.
	 */
	protected String getFrameRatio() {
		return _frameRatio;
	}

	
	/** Get the "selector" attribute of this widget.
	 * 
	 * @return the selector name.
	 */
	public String getSelectorAttribute() {
		return _selectorAttribute;
	}

	/** Reset all scrollbar positions to zero.
	 */
	public void resetScrollbars() {
		if (_scrollPane == null) return;
		// The vertical bar is reset before the horizontal one.
		_scrollPane.getVerticalScrollBar().setValue( 0);
		_scrollPane.getHorizontalScrollBar().setValue( 0);
	}


	/** Once any sub-windows are closed, tell the derived class to perform any
	 * intermediate shutdown processing required.
	 */
	public void closeDown() {
		// Nothing to do...
	}

	/** Called just before the window is made visible. The base class sets up
	 * the context menu, if one is defined.
     */
	public void doCreateViewAction() {
		// The context menu is built only when a menu widget has been attached, through "owner" or
		// setMenuWidget.
		if (_menuWidget != null) {
			setupContextMenu();
		}
	}
	

	/** Called after the widget has been made visible. The base class does nothing.
     */
	@SuppressWarnings( "static-method")
	public void doPostVisibleInitialize() { }
	
	/** Return a string identifying the widget. 
	 * 
	 * @return the description.
	 */
	@Override
	public String toString() {
		return _widgetDescription;
	}

	
	/** Get the ordered keys whose associated data must be processed before the
	 * remaining arguments.
	 * 
	 * @return the array of ordered keys for the initial pass over the data.
	 */
	@SuppressWarnings( "static-method")
	public String[] argParseOrder() {
		// "identifier" comes before "owner" so this widget is registered with the panel under its
		// id before it is handed to its parent's addWidgetComponent.
		String[] initialTodos = new String[] { 
			// In necessary order!
			"identifier", "submenu",
			"type",	"frameratio", "owner", // Really basic
		};
	
		return initialTodos;
	}


	// ===================== Methods for Creating Parsing ===========================

	/** Parse the list of arguments in this widget. When a value is processed, this method
	 * uses {@link parseSubMsg} if the key is not recognized. Derived classes in this package
	 * must implement all values they can handle.
	 * 
	 * @param map of arguments for this widget.
	 */
	public void parse( OrderedMap map) {
		// Keys from argParseOrder are handled strictly in array order before any other entry,
		// whatever their position in the map. Derived classes that override argParseOrder change
		// which keys get this first pass.
		String[] initialTodos = argParseOrder();
		int initialTodosCnt = initialTodos.length;
		
		for (int i = 0; i < initialTodosCnt; ++i) {
			int ndx = map.getIndexForIgnoreCase( initialTodos[ i]);
			
			String key = map.getKeyAtAsString( ndx);
			key = (key == null) ? null : key.toLowerCase();   // NPE default protection
			String val = map.getValueAtAsString( ndx);
			
			if (key == null) {
				map.remove( ndx);
				
			} else if ( key.equals( "type")) {
				// parseType receives the whole map, not just the value. If it declines, the "type"
				// entry still gets offered to parseSubMsg like any other key.
				if ( parseType( map)) {   // This must be implemented in any custom widgets
					map.remove( ndx);
					
				} else if ( parseSubMsg( key.toLowerCase(), val)) {
					map.remove( ndx);
				}
				
			} else if (parseSubMsg( key.toLowerCase(), val)) {
				map.remove( ndx);
			}
		}
		
		// We first handled the keys in the required order. In the second round we look
		// at all other commands. 
		
		int ndx = 0;
		// ndx only advances when an entry is left in place, because removing an entry shifts the
		// later ones down into the current index. Entries no handler consumes stay in the map and
		// are reported as unrecognized after the loop.
		while (ndx < map.size()) {
			String key = map.getKeyAtAsString( ndx);
			key = (key == null) ? key : key.toLowerCase();
			String val = map.getValueAtAsString( ndx);
			
			// An entry with no key, such as a bare word, is tried as a command named by its value
			// with no argument.
			if (key == null) {
				key = val;
				val = null;
			}
			
			if (key == null) {  // whoops...
				System.out.println( "Entry #" + ndx + " has a null key in [" + map + "]");
				map.remove( ndx);
				
			} else if ( key.equals( "update")) {
				if ( parseUpdate( map)) {  // This must be implemented in any custom widgets
					map.remove( ndx);
					
				} else if ( parseSubMsg( key.toLowerCase(), val)) {
					map.remove( ndx);
				} else {
					++ndx;
				}
				
			} else if (parseSubMsg( key, val)) {
				map.remove( ndx);
				
			} else {
				++ndx;
			}
		}

		int mapSz = map.size();
		if (mapSz > 0) {
			if (mapSz ==1) {
				System.out.println( "Warning. Unrecognized message for " + _widgetDescription + ": " + map);
			} else {
				System.out.println( "Warning. " + mapSz + " unrecognized messages for " + _widgetDescription + ": " + map);
			}
		}
	}

	/** Parse a "type" entry in the arguments list, before it is offered to
	 * parseSubMsg. The base class returns false and does nothing.
	 * 
	 * @param map the arguments for this widget.
	 * @return whether this message was parsed and consumed (removed from the list).
	 */
	public boolean parseType( @SuppressWarnings( "unused") OrderedMap map) {
		return false;
	}

	/** Parse an "update" entry in the arguments list, before it is offered to
	 * parseSubMsg. The base class returns false and does nothing.
	 * 
	 * @param map the arguments for this widget.
	 * @return whether this message was parsed and consumed (removed from the list).
	 */
	public boolean parseUpdate( @SuppressWarnings( "unused") OrderedMap map) {
		return false;
	}

	/** Set the menu widget for this one. This method can be overridden for some
	 * layout components.
	 * 
 	 * @param w the menu widget value.
	*/
	protected void setMenuWidget( RtWidget_Menu w) {
		_menuWidget = w;
	}
	
	
	/** Handle the case where a menu item was selected and the context was the action.
	 * 
	 * @param action the string action name.
	 * @param actionTag the unique tag value for this action.
	 */
	public void handleMenuAction( RiString action, int actionTag) {
		// Tags of 2000 and above are sent to the panel with the menu widget as the event source.
		// Lower tags are reported as unrecognized.
		if (actionTag >= 2000) {
			_rtPanel.emitSmForPelvonoEvent( _menuWidget, null, action, null, null);
		} else {
			System.out.println( "Error: Unrecognized Context Menu action: " + action + 
								" (" + actionTag +")");
		}
	}

	/** Set up the context menu for this object from its menu widget, if one is
	 * defined. If no menu is used, nothing happens. 
	 */
	protected void setupContextMenu() {
		if (_menuWidget == null) return;
		
		JComponent guiComponent = getGuiComponent_ForMenus();
		if ( guiComponent != null) {
			// An existing component popup is reused. The mouse listener is only added when a new
			// popup is created here, and it reads _popupMenu at click time, so it always shows the
			// current menu.
			_popupMenu = guiComponent.getComponentPopupMenu();
			if (_popupMenu == null) {
				_popupMenu = new JPopupMenu( "Menu");
				guiComponent.add( _popupMenu);
				guiComponent.addMouseListener( new MouseAdapter() {
					@Override	public void mouseClicked(MouseEvent e) {
						// Button 3 is MouseEvent.BUTTON3, so only that button opens the menu.
						boolean rtClicked = e.getButton() == MouseEvent.BUTTON3;
						if (rtClicked && _popupMenu != null) {
							_popupMenu.show( e.getComponent(), e.getX(), e.getY());
						}
					}
				});
			}

			Component[] coa = _popupMenu.getComponents();
			if (coa != null) {
				// Items are removed from the last index down so the remaining indices stay valid
				// while the menu is emptied before it is rebuilt.
				for (int i = coa.length - 1;  i >= 0;  --i) {
					_popupMenu.remove( i);
				}
			}
		}  

		// Submenus are matched to actions by tag. An action with a matching submenu becomes a
		// JMenu holding that submenu's own actions. Any other action becomes a plain item.
		ArrayList< RtWidget_Menu > subMenus = _menuWidget.getSubMenus();
		int submenuCnt = (subMenus == null) ? 0 : subMenus.size();
		ArrayList< RiString > menuActions = _menuWidget.getMenuActions();
		int len = (menuActions == null) ? 0 : menuActions.size();
		RtWidget_[] actionHandlers = _menuWidget.getActionHandlers();
		int ahlen = (actionHandlers == null) ? 0 : actionHandlers.length;

		for (int i = 0;  i < len;  ++i) {   // For each menu action looking for submenu match...
			RiString action = menuActions.get( i);
			String actionName = action.getString();
			JMenuItem menuItem = null;
            for (int j = 0;  j < submenuCnt;  ++j) {
				RtWidget_Menu submenuWidget = subMenus.get( j);
				RiString submenuName = submenuWidget.getNameInParent();
				if ( (submenuName != null) && (action != null) && (submenuName.getTag() == action.getTag())) {
					// Found a match!
					menuItem = new JMenu( actionName);
					if (_popupMenu != null) {
						_popupMenu.add( menuItem);
					} else {
						System.out.println( "Internal error in finishContextMenuSetup: cannot add menu item '" +
											actionName + "' because no popup menu defined.");
					}
					
					ArrayList< RiString > submenuActions = submenuWidget.getMenuActions();
					int smaCnt = (submenuActions == null) ? 0 : submenuActions.size();

					for (int k = 0;  k < smaCnt;  ++k) {
						RiString submAction = submenuActions.get( k);
						String nm = submAction.getString();
						JMenuItem jmenuItem = new JMenuItem( nm) ;
						menuItem.add( jmenuItem);

						menuset( submenuWidget, jmenuItem, submAction);
					}
					
					break;
				}
			}
            
            if (menuItem == null) {
            	// Is a simple (non-submenu) entry, set up the handlers in that context. 
            	
				menuItem = new JMenuItem( actionName);
				// Plain items are recorded in the panel's menu item list even when there is no
				// popup to hold them.
				_rtPanel.getMenuItemsList().add( menuItem);
				if (_popupMenu != null) {
					_popupMenu.add( menuItem);
				}

				// Allow any specified handler to be used, or default to context.
				RtWidget_ actionHandler = (i < ahlen) ?  actionHandlers[ i] : null;
				menuItem.addActionListener( new MenuWidgetActionListener( action, actionHandler));
            }
		}
	}

	
	/** The ActionListener for the local menu in a widget, sometimes called 
	 * a Context Menu.
	 */
	class MenuWidgetActionListener implements ActionListener {
		private RiString _action;
		private RtWidget_ _actionHandler = null;

		public MenuWidgetActionListener( RiString action, RtWidget_ actionHandler) {
			_action = action;
			_actionHandler = actionHandler;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Integer actionTag = _action.getTag();
			if (_actionHandler != null) {
				_actionHandler.handleMenuAction( _action, actionTag);

			} else {
				RtWidget_.this.handleMenuAction( _action, actionTag);
			}
		}
	}

	/** Set a menu item's action listener. 
	 * 
	 * @param menuWidget the parent widget for this item.
	 * @param jmenuItem the source item.
	 * @param submValue the string to set.
	 */
	private void menuset(RtWidget_Menu menuWidget, JMenuItem jmenuItem, RiString submValue) {
		// The action travels through the item's action command string. The listener rebuilds an
		// RiString from it to recover the tag, so the emitted form must carry the tag.
		jmenuItem.setActionCommand( submValue.emitSelfAsString());
		jmenuItem.addActionListener( new ActionListener() {
			@Override	public void actionPerformed(ActionEvent ev) {
				String cmd = ev.getActionCommand();
				RiString action = new RiString( cmd);
				Integer actionTag = action.getTag();
				// Only tags of 2000 and above are forwarded to the panel as events from the
				// submenu widget. Lower tags are only reported.
				if ( actionTag >= 2000) {
					_rtPanel.emitSmForPelvonoEvent( menuWidget, null, action, null, null);
				} else {
					System.out.println( "Error: Unrecognized Context Menu action: " + action + 
										" (" + actionTag +")");
				}
			}
		});
	}

	
	/** For "Selector" attributed widgets, the method of obtaining the 
	 * tag or value for the widget's current state.<p>
	 * 
	 * Widgets that can return a value should override (implement) this method.
	 *  
	 * @return the Ri object to assigned to the Selector for this object.
	 */
	@SuppressWarnings( "static-method")
	public Object getSelection() {  
		return null;
	}

	
	/** User-modifiable attributes of the object. Returning null in the event that
	 * no information is required.
	 *  
	 * @return a key-value map of attributes, some of which may be changed. 
	 */
	@SuppressWarnings( "static-method")
	public HashMap< String, Object > getAttributes() {
		return null;
	}
	

	/** Indicates if this widget is a "single select" pane, showing widgets as
	 * selected one-at-a-time.
	 *  
	 * @return false, by default.
	 */
	@SuppressWarnings( "static-method")
	public boolean isSingleSelectPane() {
		return false;
	}
	

	/** Add a component to this one. This class accepts RtWidget_Menu(s), and other 
	 * classes override this method.
	 * 
	 * @param childWidget the widget to be added to this one.
	 * @throws an IllegalActionException.
	 */
	protected void addWidgetComponent( RtWidget_ childWidget) throws IllegalActionException {
		// The base class accepts only menus. A later menu replaces an earlier one, since only one
		// menu widget is kept.
		if ( childWidget instanceof RtWidget_Menu) {
			setMenuWidget( (RtWidget_Menu) childWidget);
		} else {
			throw new IllegalActionException( "Attempted to add a non-menu widget to a " + _widgetDescription);
		}
	}

	
	/** "owner=WidgetID" adds the current widget as a child of the widget 
	 * referenced.
	 * 
	 * @param parentWidgetId the identifier of the widget that owns this.
	 */
	protected void setUpOwner( String parentWidgetId) {
		// The owner must already be registered under parentWidgetId, through its own "identifier",
		// for the lookup to succeed. If it is not found, _parent stays null and attribute lookup
		// for this widget skips straight to the defaults.
		_parent = _rtPanel.getWidgetNamed( parentWidgetId);
		if (_parent == null) {
			System.out.println( "Note: Widget parent " + parentWidgetId + " for " + _widgetDescription +
					" set to null");
		} else if ( (getGuiComponent() == null) && !(this instanceof RtWidget_Menu)) {
			// A chart pane whose chart could not be made has no component to add.
			System.out.println( "Note: " + _widgetDescription + " has no component to add to " + parentWidgetId);
		} else {
			try {
				_parent.addWidgetComponent( this);
			} catch (IllegalActionException e) {
				System.out.println( "Error. Unable to add component to parent because: " + e);
			}
		}
	}

	
	/** Parse any remaining commands in an arguments list.
	 * 
	 * @param cmd the command to be parsed.
	 * @param val the arguments associated with the command, if any.
	 * @return whether this message was parsed and consumed (removed from the list).
	 */
	protected boolean parseSubMsg( String cmd, String val) {
		if (cmd.equals( "backcolor")) {
			JComponent co = getGuiComponent();

			// The command counts as consumed even when there is no GUI component or the color does
			// not parse. The same holds for the other component commands here, so they never show
			// up as unrecognized.
			if (co != null) {
				Color colr = RiString.getColor( val);
				if (colr != null) co.setBackground( colr);
			}

			return true;

		} else if (cmd.equals( "font")) {
			// The value is split into three parts and joined with dashes in the Font.decode
			// "name-style-size" form. For example, parts Dialog, BOLD and 12 give
			// "Dialog-BOLD-12".
			String[] sa = RiriSep.separateAtLevel( 3, val);
			Font font = Font.decode( sa[0] + "-" + sa[1] + "-" + sa[2]);

			if (font != null) {
				JComponent co = getGuiComponent();
				if (co != null) co.setFont( font);
			}

			return true;

		} else if (cmd.equals( "forecolor")) {
			JComponent co = getGuiComponent();

			if (co != null) {
				Color colr = RiString.getColor( val);
				if (colr != null) co.setForeground( colr);
			}

			return true;

		} else if (cmd.equals( "frameratio")) {    // All paned components can use this...
			_frameRatio = val;
			
			return true;
			
		} else if (cmd.equals( "hovertext")) {
			JComponent co = getGuiComponent();
			
			if (co != null) co.setToolTipText( val);
			
			return true;
			
		} else if (cmd.equals( "hscroll")) {
			// "true" or "on" shows the bar always, "false" or "off" never, and any other value or
			// none leaves it as needed. Without a scroll pane the command has no effect but is
			// still consumed, so it is not warned about.
			if (_scrollPane != null) {
				int policy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
				if (val != null) {
					if (val.equalsIgnoreCase( "true")  ||  val.equalsIgnoreCase( "on")) {
						policy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;
					} else if (val.equalsIgnoreCase( "false")  ||  val.equalsIgnoreCase( "off")) {
						policy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
					}
				}
				_scrollPane.setHorizontalScrollBarPolicy( policy);
			}
			
			return true;
			
		} else if ( cmd.equals( "identifier")) {
			_widgetId = val;
			// The panel registers this widget under the id, which is what later "owner" commands
			// look up.
			_rtPanel.addWidget( val, this);
			
			return true;
			
		} else if ( cmd.equals( "owner")) {
			setUpOwner( val);
				
			return true;

		} else if ( cmd.equals( "selector")) {
			_selectorAttribute = val;

			return true;

		} else if ( cmd.equals( "setrendering")) {
			setRiAttributesFrom( val);
			return true;
			
		} else if (cmd.equals( "setvarcolor")) {
			setVarColor( val);
			return true;
			
		} else if (cmd.equals( "vscroll")) {
			if (_scrollPane != null) {
				int policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
				if (val != null) {
					if ( val.equalsIgnoreCase( "true")  ||  val.equalsIgnoreCase( "on")) {
						policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
					} else if (val.equalsIgnoreCase( "false")  ||  val.equalsIgnoreCase( "off")) {
						policy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
					}
				}
				_scrollPane.setVerticalScrollBarPolicy( policy);
			}

			return true;
						
		} else if (cmd.equals( "checkformodified")) {
			// Only "true", in any case, enables the check. Unlike the scroll commands, "on" leaves
			// it off.
			if ("true".equalsIgnoreCase( val)) {
				_checkForModified = true;
			} else {
				_checkForModified = false;
			}
				
			return true;
			
		} else {
			return false;
		}
	}
	
	
	/** Does this pane hold a reference value that can be checked against to discover changes / modifications ? 
	 * @return  whether there is a change.
	 */
	public boolean checkForModifications() {
		return false;  // Not implemented...
	}


	/** If there is an Undo Manager, "undo" one operation. Derived
	 * classes need to mark and unmark "significant" actions.
	 */
	public void doWidgetUndo() {
		if (_undoMgr == null) return;
	
		try {
			// Exceptions from the undo manager are swallowed, so a failed undo leaves the widget
			// as it was without reporting anything.
			if (_undoMgr.canUndo()) _undoMgr.undo();
		} catch (Exception e) {
			/* Ignore ... */
		}
	}

	
	/** If there is an Undo Manager, "redo" one operation. Derived
	 * classes need to mark and unmark "significant" actions.
	 */
	public void doWidgetRedo() {
		if (_undoMgr == null) return;
		
		try {
			// Exceptions from the undo manager are swallowed, so a failed redo leaves the widget
			// as it was without reporting anything.
			if (_undoMgr.canRedo()) _undoMgr.redo();
		} catch (Exception e) {
			/* Ignore ... */
		}
	}
}
