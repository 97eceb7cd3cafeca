package pelvono.whiteboard.rtPanel;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ri.core.container.OrderedMap;
import ri.core.panel.PanelUtil;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;
import ri.core.util.RiString;
import ri.core.util.Util;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

@SuppressWarnings("deprecation")
public class RtPanel extends JPanel  {

	// ===============================================================================
	// Member data declarations
	//
	private RtWidgetMap _widgets = new RtWidgetMap();
	private String _modelSmResponseAddress = ""; // address to use as source in response sms
	private WbTopPanelInterface _parent;   	
	private String _windowSizeSetting = null; 
	private static RiString EMPTY_RISTRING = new RiString("");
	private HashMap<String,String[]>     _selectionGroups = new HashMap<String,String[]>(); // key is the (sorted) concat of the ids+,, value is the array of ids
	private HashMap<String,ButtonGroup>  _buttonGroups    = new HashMap<String,ButtonGroup>(); // key is button group name, value is the ButtonGroup object
	
	private String _smSrcFieldCsv = null;          // set by passSmToApp() when a SM is passed to us from outside
    private ArrayList<JMenuItem> _menuItemsList = new ArrayList<JMenuItem>(); // list of menu items. It is cleared at start of handleMsg_Command().
	private HashMap<String,String> _cmdArgs = new HashMap<String,String>();
	
	private ArrayList<RtWidget_> _windowResizeListeners = null;
	
	// ===============================================================================
	// RtPanel()
	//
	public RtPanel(WbTopPanelInterface parent) {
		_parent      = parent;
		// Needed so processComponentEvent receives resize events without a registered listener.
		enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
		setLayout(new RtPanelLayout());			
	}
	public boolean isPelvono() {
		return _parent.isPelvono();
	}
	
	public void setWindowSizeSetting(String s) {
		_windowSizeSetting = s;
	}
	public void addWindowResizeListener(RtWidget_ w) {
		if (_windowResizeListeners == null)
			_windowResizeListeners = new ArrayList<RtWidget_>();
		
		_windowResizeListeners.add(w);
	}
	
	/** Set a command argument such as "dbpath". Null or blank values are ignored. */
	public void setCmdArg(String key, String s) {
		// Null or blank values never overwrite an existing argument.
		if (s==null || s.toLowerCase().trim().length()==0)
			return;
		_cmdArgs.put(key, s);
	}
	/** Return the named command argument, or null */
	public String getCmdArg(String key) {
		if (!_cmdArgs.containsKey(key))
			return null;
		return _cmdArgs.get(key);
	}
	
	// ===============================================================================
	// public getTopWindow()
	//
	/** Return the top-level window object. */
	public WbTopPanelInterface getTopWindow() {
		return _parent;
	}

	public ArrayList<JMenuItem> getMenuItemsList() {
	    return _menuItemsList;
	}

	// ===============================================================================
	// receiveSystemMessage()
	//
	public void receiveSystemMessage(SystemMessage sm) {
		// Parsing changes Swing components, so it is queued on the event thread whatever thread
		// delivers the message.
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			parsePelvono(sm); 
		}});
	}


	// ===============================================================================
	// parsePelvono() 
	//
	private void parsePelvono(SystemMessage sm) {
		SmOmap nextOmap = null;
		
		while ((nextOmap = sm.nextOmap()) != null) {
			if (nextOmap.getName() != null && nextOmap.getName().equals("dialog")) {
			    // A dialog omap without a "type" entry is only a header; the next omap carries the
			    // dialog definition. The dialog is the last omap handled from this message.
			    if (nextOmap.get("type")==null) {
			        nextOmap = sm.nextOmap();
			    }
				Object response = DialogFactory.instance().handleMsg_Dialog(nextOmap, sm, this);
				emitPelvonoSmForDialogEvent(response, nextOmap, sm);
				return;
			}
			// let the object handle the parsing of its message
			else if (nextOmap.containsKey("executeMethod")) {
				// The widget must declare a public method named by executeMethod that takes
				// (SystemMessage, SmOmap). getDeclaredMethod does not search superclasses, so an
				// inherited method is not found.
				RtWidget_ w = _widgets.getWidget(nextOmap.getName());
				Method method = null;
				if (w==null) {
					System.out.println("RtPanel: Unrecognized cmd or widget ["+nextOmap.getName()+"]");
				} else {
					String methodName = (String)nextOmap.get("executeMethod");
					try {
						method = w.getClass().getDeclaredMethod(methodName, SystemMessage .class, SmOmap.class);
						method.invoke(w, sm, nextOmap);
					} catch (Exception e) {
						System.out.println("missing method "+methodName);
						e.printStackTrace();
					}
				}
				// Returns once the method is found, even if invoke then threw. Only an unknown
				// widget or a failed lookup falls through to the generic parsing below, and either
				// way the remaining omaps are not processed.
				if (method != null)
					return;
				// fall into old code if there was a problem
			}
			OrderedMap map = new OrderedMap(nextOmap);
			int subMsgCnt = map==null ? 0 : map.size();
			if (subMsgCnt==0)
				continue;
	
			// The first entry of each omap is the command. When its key is null the value is used
			// as the command, so both {toppane: x} and {null: "toppane"} work.
			String cmd = map.getKeyAtAsString(0);
			String arg = map.getValueAtAsString(0);
			map.remove(0); // delete the command and argument from ordered map
			if (cmd==null) {
				cmd = arg;
				arg = null;
			}

			if (cmd == null) {
				System.out.println("RtPanel got a null cmd ["+map.toString()+"]");
				continue;
			}
			
			String cmdOrig = cmd;
			cmd     = cmd.toLowerCase();
			
			try {
				if (cmd.equals("toppane"))
					handleMsg_TopPane(map);
				else if (cmd.equals("subpane")) 
					handleMsg_SubPane(map);
				else if (cmd.equals("menu")) 
					handleMsg_Menu(map);
				else if (cmd.equals("command"))
					handleMsg_Command(arg, map);
				else {
					// Widget ids are tried as sent first, then in lower case.
					RtWidget_ w = _widgets.getWidget(cmdOrig);
					if (w==null)
						w = _widgets.getWidget(cmdOrig.toLowerCase());
					if (w == null) {
						System.out.println("RtPanel: Unrecognized cmd or widget ["+cmdOrig+"] ["+map.toString()+"]");
					}
					else
						w.parse(map);
				}
			} catch (Exception e) {
				System.out.println("RtPanel: Exception ["+e+"] msg ["+map+"]");
				e.printStackTrace();
			}
		}
		
		return;
	}

	// ===============================================================================
	// handleMsg_TopPane() 
	// The toppane is the main container of the Whiteboard. There will only be one of
	// these. Subsequently, when one is received it means that the view being set up is
	// entirely new, so all the widgets are getting deleted. 
	//
	private void handleMsg_TopPane(OrderedMap map) {
		String         rtClassName = "TopPane";
		map.remove(map.getIndexForIgnoreCase("class")); 

		// The widget is created before anything is cleared, so if creation fails the current view
		// stays intact.
		RtWidget_ widget = RtWidget_.createWidgetFor(this, rtClassName);
		if (widget == null) {
			System.out.println("RtPanel: Unable to create a Widget of type ["+rtClassName+"]");
			return;
		}
			
		// The old view is hidden and all widget, selection-group and button-group maps are emptied
		// before parse, so the new top pane and its children register into clean maps.
		PanelUtil.showComponentsOf(this, false);   // in case the RtPanel was already in use
		removeAll();  // remove all the Swing child components that may be there
		_widgets.clear(); // clear out the map of widget components
		_selectionGroups.clear();
		_buttonGroups.clear();
		widget.parse(map);
	}

	// ===============================================================================
	// handleMsg_SubPane() 
	// 
	private void handleMsg_SubPane(OrderedMap map) {
		String rtClassName = map.getValueAsString("class");
		if (rtClassName == null) {
			System.out.println("RtPanel: Missing required element for subPane: no 'class' element found in ["+map+"]");
			return;
		}
		map.remove(map.getIndexForIgnoreCase("class")); 

		RtWidget_ widget = RtWidget_.createWidgetFor(this, rtClassName);
		if (widget == null) 
			System.out.println("RtPanel: Unable to create a Widget of type ["+rtClassName+"]");
		else
			widget.parse(map);
	}

	// ===============================================================================
	// handleMsg_Menu() 
	// 
	private void handleMsg_Menu(OrderedMap map) {
		String rtClassName = "Menu";

		map.remove(map.getIndexForIgnoreCase("class")); 

		RtWidget_ widget = RtWidget_.createWidgetFor(this, rtClassName);
		if (widget == null) 
			System.out.println("RtPanel: Unable to create a Widget of type ["+rtClassName+"]");
		else {
			widget.parse(map);
			// Run only after parse has filled in the whole menu definition.
			widget.setupContextMenu(); // as a final step in handling the new menu definition
		}
	}
	private void handleMsg_Menu(SmOmap map) {
		RtWidget_ widget = RtWidget_.createWidgetFor(this, "Menu");
		OrderedMap om = new OrderedMap(true);
		om.put(map.getName(), null);
		while (!map.atEnd()) {
		    om.put(map._contents.getString(), (String) map._contents.getObject());
		}
		widget.parse(om);
	}
	// ===============================================================================
	// handleMsg_Command() 
	// 
	private void handleMsg_Command(String arg, OrderedMap map) {
		try {
			if (arg==null || arg.length()==0) {
				System.out.println("RtPanel handleMsg_Command(): Got no command ["+map+"]");
				return;
			}
			String argAsSent = arg;   // the dbpath value keeps its case
			arg = arg.toLowerCase();  // accept commands in any case
	
			if (arg.equals("close")) 
				doCloseDown();

		        // Cleared on every command message, not only createview.
		        _menuItemsList.clear();
			
			String[] args = Csv.toArray(arg);
			int alen = args==null ? 0 : args.length;

			String command     = alen >0 ? args[0] : "";

			if (command.equals("createview")) {
			    String dbpath = null;
			    // The dbpath value follows ",dbpath=" and runs to the end of arg. Example:
			    // "createview,dbpath=abc" gives p=10, and substring(18) is "abc". p must be
			    // greater than 0, so a command must come first. The key is found in the
			    // lower-cased arg, the value is taken from the arg as sent.
			    int p = arg.indexOf(",dbpath=",0);
			    if (p>0)
				dbpath = argAsSent.substring(p+8, argAsSent.length());
			    setCmdArg("dbpath", dbpath);
			    // -----------------------------------------------------------------------------
			    //  let all the menu widgets create themselves
			    // but first, get a list of which ones are the top-level menus
			    // -- we assume they have already been created and are in _widgets array.
			    // -----------------------------------------------------------------------------
			    ArrayList<RtWidget_Menu> topMenusList = new ArrayList<RtWidget_Menu>();
			    Iterator<RtWidget_> iter1 = _widgets.orderedWidgets();
				while (iter1.hasNext()) {
					RtWidget_ widget = iter1.next();
					if (widget instanceof RtWidget_Menu)
					    if (((RtWidget_Menu)widget).isTopMenu())
						topMenusList.add((RtWidget_Menu)widget);
				}
				// The menu bar is installed before the window is sized, so the sizing below works
				// from a window that already has it.
				if (topMenusList.size()>0)
				    setupMenuBar(topMenusList);

				// ------------------------------------------------------------------------
				//  set window size
				// ------------------------------------------------------------------------
				Window parentWindow = PanelUtil.getWindowFor(this);
				// The default means 60 character widths by 40 character heights.
				if (_windowSizeSetting == null)
					_windowSizeSetting = "60@40"; // set it to something in case change window size in use
				if (_windowSizeSetting != null) {
                    parentWindow.validate();
                    setWindowSize(this, _windowSizeSetting);
				}
				
				// ---------------------------------------------------------------------------
				//  Tell all widget to createView. 
				// ---------------------------------------------------------------------------
				Iterator<String> iter = _widgets.keySet().iterator();
				while (iter.hasNext()) {
					RtWidget_ widget = _widgets.getWidget(iter.next().toString());
					widget.doCreateViewAction();
				}
				// Widgets build their views first, then the window is laid out and shown, and only
				// then do they get doPostVisibleInitialize, which runs on realized components.
				invalidate();
				parentWindow.validate();
				setVisible(true);
				
				iter = _widgets.keySet().iterator();
				while (iter.hasNext()) {
					RtWidget_ widget = _widgets.getWidget(iter.next().toString());
					widget.doPostVisibleInitialize();
				}
				
				return;
			}
		
			if (command.equals("resubscribe"))
				;
			else if (command.equals("top"))
				;
			else 
				System.out.println("RtPanel: Unrecognized command msg '"+arg+"' ["+map+"]");
		} catch (Exception e) {
			System.out.println("RtPanel: Error in command msg '"+arg+"': ["+map+"]: "+e);
			System.out.println("Stack Trace: "+Util.getStackTrace(e));
			e.printStackTrace();
		}
		
		return;
	}
	
	private void handleMsg_CreateSubscriber(String subscriberChannel, OrderedMap parameters) {
		if (subscriberChannel==null || subscriberChannel.length()==0) {
			System.out.println("RtPanel handleMsg_CreateSubscriber(): "
				+"Got no subscriber channel name ["+parameters+"]");
			return;
		}
	}
	private void handleMsg_Unsubscribe(String unsubscribeChannel) {
		if (unsubscribeChannel==null || unsubscribeChannel.length()==0) {
			System.out.println("RtPanel handleMsg_Unsubscribe(): "
				+"Got no unsubscriber channel name. Ignored");
			return;
		}
		
		// Only an unsubscribe for the channel this panel replies to closes it down; others are
		// logged and ignored.
		if (!unsubscribeChannel.equals(_modelSmResponseAddress)) {
			System.out.println("RtPanel handleMsg_Unsubscribe(): Got unsubscribe message from "
				+unsubscribeChannel+". But my model is "+_modelSmResponseAddress+". Ignored");
			return;
		}
		doCloseDown();
	}

	// ===============================================================================
	// emitSmForPelvonoEvent() 
	//
	protected void emitSmForPelvonoEvent(RtWidget_ eventWidget, Object selectionEvent, 
			RiString menuPick, String content, String mouseEventName) {
		
		String widgetId = _widgets.getIdForWidget(eventWidget);
		if (widgetId == null)
			widgetId = "unknown";

		SystemMessage sm = new SystemMessage(_modelSmResponseAddress,"action",null,_parent.getSmReceiveChannel());
		SmCborBuffer buffer = sm.getPayload();
		
		// Normal widget selection - Button or menu click - quoted first argument
		buffer.startOmap("event");
		buffer.put("widget",widgetId);
		buffer.put("channel",_parent.getSmReceiveChannel());

		if (selectionEvent != null)  { 
			if (selectionEvent instanceof RiString ) { 
				buffer.put("selection",((RiString) selectionEvent).emitSelfAsString());
			} else {
				buffer.put("selection");
				insertArrayOrString(buffer,selectionEvent);
			}
		}
		
		// A result of a context menu pick 
		if (menuPick != null)    
			buffer.put("selection",menuPick.emitSelfAsString());
		
		// A result of a context menu pick for a textfield containing a string value
		if (content != null)     
			buffer.put("content",content);
		
		// A result of a mouse action
		if (mouseEventName != null)
			buffer.put("mouse",mouseEventName);
		
		String selectorAttribute = eventWidget.getSelectorAttribute();
		if (selectorAttribute != null)
			buffer.put("selector",selectorAttribute);
		
		if (mouseEventName != null) {
			buffer.put("mouse",mouseEventName);	
		}
		
		// Insert the current value of all widgets on the current panel 
		Iterator iter = _widgets.keySet().iterator();
		while (iter.hasNext()) {
			Object which = iter.next();
			String id = which==null ? null : which.toString();
			
			RtWidget_ w = _widgets.getWidget(id);
			if (w==null) 
				continue;
			
			Object selectn = w.getSelection();
			
			if (selectn != null) {
				if (selectn instanceof RiString) {
					buffer.put("selection"+id,((RiString) selectn).emitSelfAsString());
				} else {
					buffer.put("selection"+id);
					insertArrayOrString(buffer,selectn);
				}
			}
			// Get the other attributes & selections from the widget and insert into the same message
			Object attr = w.getAttributes();
			if (attr != null && attr instanceof Map) {
				Map list = (Map) attr;
				Iterator keys = list.keySet().iterator();
				while (keys.hasNext()) {
					Object key = keys.next();
					Object keyval = list.get(key);
					// Each attribute value must be a String of the form "key=value". A value
					// without '=' throws, and text after a second '=' is dropped.
					String[] kv = ((String) keyval).split("=");
					buffer.put(kv[0], kv[1]);
				}
			}
		}
		
		buffer.end();
		_parent.sendSm(sm);
	}
	
	/**
	 * Precondition: selectn is a String. A first byte of 0x1e marks a separator-joined list, which
	 * is written as a CBOR array of its fields; anything else is written as one string.
	 */
	private void insertArrayOrString(SmCborBuffer buffer,Object selectn) {
		byte[] tmp = GuruUtilities.asBytes((String) selectn);
		// for the case of arrays; an empty string is written as one string
		if (tmp.length > 0 && tmp[0] == 0x1e) {
			byte[][] list = ririToArray(tmp, 0x1e);
			buffer.startArray();
			for (int i=0;i < list.length;i++) {
				buffer.put(GuruUtilities.asString(list[i]));
			}
			buffer.end();
		} else { // for the case of String
			buffer.put(selectn.toString());
		}
	}
	
	public void emitPelvonoSmForDialogEvent(Object response, SmOmap omap, SystemMessage sm) {
		SystemMessage reply = null;		
		// A sync request gets its reply built here and always sent. For async requests,
		// asyncReplyFrom may supply a ready reply; otherwise a plain reply event is started.
		if (sm.isSync()) {
			reply = sm.syncReplyFrom(_parent.getSmReceiveChannel(),"action");
			SmCborBuffer buffer = reply.getPayload();
			buffer.startOmap("event");
			buffer.put("widget",(String) omap.get("selector"));
			buffer.put("selector",(String) omap.get("selector"));
			buffer.put("channel",_parent.getSmReceiveChannel());
			if (omap.containsKey("cookie")) {
				buffer.put("cookie");
				buffer.put( omap.get("cookie"));
			}
		} else {
			reply = sm.asyncReplyFrom(sm, omap, _parent.getSmReceiveChannel());
			if (reply == null) {
				reply = sm.replyFrom(_parent.getSmReceiveChannel(),"action",null);
				SmCborBuffer buffer = reply.getPayload();
				buffer.startOmap("event");
				buffer.put("selector",(String) omap.get("selector"));
				if (omap.containsKey("cookie")) {
					buffer.put("cookie");
					buffer.put( omap.get("cookie"));
				}
			}
			
			// For async requests, nothing is sent unless an "ack" was asked for or the dialog
			// produced a response.
			if ( ((String) omap.get("ack") == null) && (response == null)) {
				return;
			}
			SmCborBuffer buffer = reply.getPayload();
			buffer.put("widget",(String)omap.get("replySelector"));
			buffer.put("channel",_parent.getSmReceiveChannel());
		}
		
		SmCborBuffer buffer = reply.getPayload();
		
		if (response != null) {
			// Exact class checks: a subclass of SmOmap or String goes to the last branch and is
			// cast to ArrayList.
			if (response.getClass() == SmOmap.class) {
				((SmOmap) response).forEach((k,v) -> {
					buffer.put(k);
					buffer.put(v);
				});
			} else if (response.getClass() == String.class) {
				// A leading U+FEFF is stripped from string responses before sending.
				if (((String) response).startsWith("\ufeff")) {
					buffer.put("selection",((String) response).substring(1));
				} else {
					buffer.put("selection",(String) response);			
				}
			} else {
				buffer.put("selection");
				buffer.put((ArrayList) response);
			}
		}
		
		// Add the attributes of the "top" widget
		RtWidget_ widget = this.getWidgetNamed("top");
		HashMap<String,Object> attr = null;
		if (widget != null) 
			attr = widget.getAttributes();

		if (attr != null) {
			attr.forEach((k,v) -> {
				buffer.put(k);
				buffer.put(v);
			});
		}
		
		buffer.end();
		_parent.sendSm(reply);
		return;
	}
	
	public SystemMessage sendSyncSm(SystemMessage sm) {
		return _parent.sendSyncSm(sm);
	}
	public boolean sendSm(SystemMessage sm) {
		return _parent.sendSm(sm);
	}
	
	/** Parse a SystemMessage passed in from outside, on the Swing event thread. */
	public void passSmToApp(SystemMessage sm) {
		final SystemMessage msg = sm;
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			// The source is recorded on the event thread just before parsing, so it belongs to the
			// message being parsed.
			_smSrcFieldCsv = msg.getSource();
			parsePelvono(msg);
		}});
	}


	// ===============================================================================
	// addWidget() 
	//
	public void addWidget(String id, RtWidget_ w) {
		_widgets.add(id, w);
	}
	public RtWidget_ getWidgetNamed(String id) {
		return _widgets.getWidget(id);
	}
	String getIdForWidget(RtWidget_ w) {
		return _widgets.getIdForWidget(w);
	}

	// ===============================================================================
	// setModelSmResponseAddress() 
	//
	public void setModelSmResponseAddress(String s) {
		_modelSmResponseAddress = s;
	}

	// ===============================================================================
	// setRtTitle()
	//
	public void setRtTitle(String label) {
		PanelUtil.setTitleForEnclosingWindow(this, label);
	}

	// ===============================================================================
	// setupMenuBar() 
	//
	private void setupMenuBar(ArrayList<RtWidget_Menu> topMenusList) {
	    int len = topMenusList==null ? 0 : topMenusList.size();
	    if (len==0)
		return;
	    JMenuBar menuBar = new JMenuBar();
	    _parent.setJMenuBar(menuBar);

	    for (int i=0; i<len; i++) {
		RtWidget_Menu menuWidget = topMenusList.get(i);
		String        title      = menuWidget.getMenuTitle();
		ArrayList<RiString>  menuEvents = menuWidget.getMenuActions();
		RtWidget_[]   actionHandlers = menuWidget.getActionHandlers();
		int           ahlen      = actionHandlers==null ? 0 : actionHandlers.length;
		JMenu aMenu = new JMenu(title);
		menuBar.add(aMenu);
		int eventCnt = menuEvents==null ? 0 : menuEvents.size();
		for (int j=0; j<eventCnt; j++) {
		    JMenuItem menuItem = new JMenuItem(menuEvents.get(j).getString());
		    aMenu.add(menuItem);
		    // Handlers are matched to menu entries by index. Entries past the end of the handler
		    // array get none and fall back to sending an event.
		    RtWidget_ actionHandler = j<ahlen ? actionHandlers[j] : null;
		    menuItem.addActionListener(new MenuWidgetActionListener(menuWidget, menuEvents.get(j), actionHandler));
		}
	    }

	}
	class MenuWidgetActionListener implements ActionListener {
		private RtWidget_Menu _menuWidget;
		private RiString      _selectionEvent;
		private RtWidget_     _actionHandler = null;
		
		public MenuWidgetActionListener(RtWidget_Menu menuWidget, RiString action, RtWidget_ actionHandler) {
			_menuWidget     = menuWidget;
			_selectionEvent = action;
			_actionHandler = actionHandler;
		}
		public void actionPerformed(ActionEvent e){
			Integer actionTag = _selectionEvent.getTag();

			if (_actionHandler != null) {
				_actionHandler.handleMenuAction(_selectionEvent, actionTag);
			} else if (actionTag.intValue() >= 2000) {
				emitSmForPelvonoEvent(_menuWidget, _selectionEvent, null, null, null);
			} else {
				System.out.println("Error: Unrecognized Context Menu action: "+_selectionEvent+" ("+actionTag+")");
			}
		}
	}

	// ===============================================================================
	// setWindowSize()
	//
	public static void setWindowSize(JComponent co, String windowSzString) {
		// A setting without '@' or with non-numeric parts throws here; the error is only logged
		// and the window keeps its size.
		try {
			String[] sa = Csv.toArray(windowSzString, '@');
			int      wd = Integer.parseInt(sa[0]);
			int      ht = Integer.parseInt(sa[1]);
			double ratio = ((double) wd) / ht;

			Window parentWindow = PanelUtil.getWindowFor(co);
			Toolkit.getDefaultToolkit();
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(parentWindow.getFont());
			int charWd	= fontMetrics.stringWidth("H");  // want average char width, not getHeight()
			int charHt	= fontMetrics.getHeight();
			
			if (charWd<10)
				charWd = 10; // minimum char width
			Dimension parentSz = parentWindow.getSize();
			Dimension thisSz   = co.getSize(); // this is only the size assigned to the RtPanel, not inflated to reflect widgets' effects
			// minimum panel size
			if (thisSz.width  < 400)
				thisSz.width  = 400;
			if (thisSz.height < 300)
				thisSz.height = 300;
			
			// delta is the space the window uses outside this panel (frame, menu bar). Clamping
			// the panel to at least 400x300 keeps the delta small, and it is never negative.
			int deltaWd = parentSz.width  - thisSz.width;
			int deltaHt = parentSz.height - thisSz.height;		
			if (deltaWd < 0)
				deltaWd = 0;
			if (deltaHt < 0)
				deltaHt = 0;
				
			int newSzWd = wd * charWd + deltaWd;
			int newSzHt = ht * charHt + deltaHt;
			// The character-height estimate is overwritten here: height follows the wd:ht ratio of
			// the setting. Example: "60@40" with charWd 10 and deltaWd 0 gives width 600 and
			// height 600/1.5 = 400.
			newSzHt =  (int) (newSzWd / ratio);
			Dimension newSz = new Dimension(newSzWd, newSzHt);
		
			// Now, don't make it larger than maybe some percent of screen size
			Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
			// Each side is capped at 80% of the screen. After that, the location shift below can
			// only move the window onto the screen, never to negative coordinates.
			if (newSz.width > (scnSz.width * 8 / 10))
				newSz.width = (scnSz.width * 8 / 10);
			if (newSz.height > (scnSz.height * 8 / 10))
				newSz.height = (scnSz.height * 8 / 10);	
			
		    // The conditionals below handles the case when the advised size exceeds the size of the screen
			parentWindow.setSize(newSz);
			Point p = parentWindow.getLocation();
			if (p.x + newSz.width > scnSz.width)
				p.x = scnSz.width - newSz.width;
			if (p.y + newSz.height > scnSz.height)
				p.y = scnSz.height - newSz.height;	
			parentWindow.setLocation(p);
		} catch (Exception e) {
			System.out.println("RtPanel: Unable to set Whiteboard size because: "+e);
			System.out.println("Stack Trace: "+Util.getStackTrace(e));
		}
	}
	
	/**
	 * Removes the first group that contains w and returns its widgets in sorted-id order. An id
	 * with no widget gives a null slot. Returns null when w has no id or is in no group.
	 */
	public RtWidget_[] getAndClearSelectionGroupFor(RtWidget_ w) {
		Iterator iter = _selectionGroups.keySet().iterator();
		String thisId = getIdForWidget(w);
		if (thisId==null)
			return null;

		while (iter.hasNext()) {
			String csvKey = iter.next().toString();
			String[] widgetIds  = _selectionGroups.get(csvKey);
			int len   = widgetIds==null ? 0 : widgetIds.length;
			for (int i=0; i<len; i++) {
				if (thisId.equals(widgetIds[i])) {
					// Removing while iterating is fine only because the method returns immediately
					// after.
					_selectionGroups.remove(csvKey);
					RtWidget_[] widgets = new RtWidget_[len];
					for (int j=0; j<len; j++)
						widgets[j] = getWidgetNamed(widgetIds[j]);
					return widgets;
				}
			}
		}
		return null;
	}
	
	/**
	 * Members and widgetId are de-duplicated and sorted, so any widget naming the same set maps to
	 * one key. Example: widget "b" with members "c","a" stores key "a,b,c" with {"a","b","c"}. A
	 * later call with the same set replaces the entry.
	 */
	public void addToSelectionGroup(String widgetId, String selectionGroupMembers) {
		String[] members = RiriSep.separateAtLevel(3, selectionGroupMembers);
		HashSet<String> set  = new HashSet<String>();
		if (widgetId != null && widgetId.length()>0)
			set.add(widgetId);
		for (int i=members.length-1; i>=0; i--) {
			if (members[i]!=null && members[i].length()>0)
				set.add(members[i]);
		}
		Object[] sortedIds = set.toArray();
		Arrays.sort(sortedIds);  // key is a consistent concat of the ids
		
		StringBuffer sb = new StringBuffer();
		int len = sortedIds.length;
		String[] widgetIds = new String[len];
		for (int i=0; i<len; i++) {
			String s = sortedIds[i].toString();
			widgetIds[i] = s;
			if (i != 0)
				sb.append(',');
			sb.append(s);
		}
		String csvName = sb.toString();
		_selectionGroups.put(csvName, widgetIds);
	}

	/**
	 * Used by Radio buttons to group them together. The Swing ButtonGroup provides automatic
	 * mutual exclusion capability when the buttons in it are pressed. 
	 */
	public void addToButtonGroup(RtWidget_ w, String buttonGroupName) {
		// The group is created even when the widget has no component. A component that is not an
		// AbstractButton is logged and left out.
		ButtonGroup buttonGroup = _buttonGroups.get(buttonGroupName);
		if (buttonGroup == null) {
			buttonGroup = new ButtonGroup();
			_buttonGroups.put(buttonGroupName, buttonGroup);
		}
		JComponent guiComp = w.getGuiComponent();
		if (guiComp==null)
			return;
		try {
			buttonGroup.add((AbstractButton)guiComp);
		} catch (Exception e) {
			String cname = guiComp==null ? "null" : guiComp.getClass().getName();
			String id    = w==null ? "(null)" : w._widgetId;
			System.out.println("Error adding widget '"+id+"' to selection group. "
				+"Expecting a 'button' type, got '"
				+cname+"': "+e);
		}
	}
	
	// ===============================================================================
	// doCloseDown()
	//
	/**
	 * Tell all our widgets to close down and perform any required cleanup,
	 * then exit the parent window.
	 */
	public void doCloseDown() {
		closeDownAllWidgets();
		_parent.doExit(null,false);
	}
	
	
	public void closeDownAllWidgets() {
		// Widgets close in registration order, then the map is emptied, so a second call does
		// nothing.
		Iterator<RtWidget_> iter = _widgets.orderedWidgets();
		while (iter.hasNext()) {
			RtWidget_ w = iter.next();
			w.closeDown();
		}
		_widgets.clear();
	}

	// ===============================================================================
	// checkForModifications()
	//
	public boolean checkForModifications() {
		// Stops at the first modified widget.
		Iterator<RtWidget_> iter = _widgets.orderedWidgets();
		while (iter.hasNext()) {
			RtWidget_ w = iter.next();
			if (w.checkForModifications())
				return true;
		}
		return false;
	}

	// ===============================================================================
	// processComponentEvent() 
	//
	protected void processComponentEvent(ComponentEvent e) {
		// super runs first so ordinary ComponentListeners still get every event. Only resize
		// events reach the listeners below.
		super.processComponentEvent(e);
		if (e.getID() != ComponentEvent.COMPONENT_RESIZED)
			return;
		
		if (_windowResizeListeners==null)
		    return;

		for (RtWidget_ w : _windowResizeListeners)
		    w.containerWindowResized();
	}
	
	/**
	 * Splits s at every sepBy byte; a single leading separator is skipped rather than producing an
	 * empty first field. Counting starts at index 1 for the same reason, so fieldCnt is always at
	 * least 1. Example: {0x1e,'a',0x1e,'b'} gives {"a","b"}; {'a',0x1e,0x1e,'b'} gives
	 * {"a","","b"}; {0x1e,'a',0x1e} gives {"a",""}. Null or zero-length input returns null.
	 */
	public static byte[][] ririToArray(byte[] s, int sepBy) {
	    
	    if (s == null)
		return null;
	
	    int    strLen   = s.length;
	    if (strLen==0)
		return null;

	    int fieldCnt = 1;  // assume at least one field
	    int start    = 0;
	    int stop     = 0;

	    // ------------------------------------------------------------------
	    //  Count how many substrings there will be.
	    // ------------------------------------------------------------------
	    for (int i=1; i<strLen; i++) {
		if (s[i]==sepBy)
		    fieldCnt++;
	    }
	
	    byte[][] outArray = new byte[fieldCnt][];
	    if (fieldCnt == 0)
		return outArray; // empty array

	    // ---------------------------------------------------------------------------
	    //  If the string begins with the sepBy char, skip over it.
	    // ---------------------------------------------------------------------------
	    if (s[0]==sepBy) {
		start = 1;
		stop  = 1;
	    }

	    // --------------------------------------------------------------------------------------------------------
	    //  If there's only 1 field left at this point, the rest of the string is just that one field, and we know
	    // the substring it takes is the entire rest of the source string
	    // --------------------------------------------------------------------------------------------------------
	    if (fieldCnt == 1) {
		outArray[0] = Arrays.copyOfRange(s, start, s.length);
		return outArray;
	    }

	    int i = start;
	    int   whichString = 0;
	    boolean done = false;

	    do {
		boolean loopDone = false;
		do {
		    // A field ends at a separator or at the last byte. The last byte is kept only when it
		    // is not itself a separator.
		    if (i >= strLen-1 || s[i]==sepBy) {
			stop = i;
			loopDone = true;
			if (i >= strLen-1) {
			    done = true;
			    if (s[i] != sepBy) {	// include last char if not part of the delimiter
				stop = i + 1;
			    }
			}
		    }
		    i++;
		} while (!loopDone);

		outArray[whichString++] = Arrays.copyOfRange(s, start, stop);
		start   = stop+1;  // skip over the sep char
		loopDone=false;
	    } while (!done);

	    // last field is still open -> it has to be the empty string
	    if (s[strLen-1]==sepBy)
		outArray[whichString] = new byte[0];
	    
	    return outArray;
	}

	public void addSubscription(String channel) {
	  _parent.addSubscription(channel);
	}
}
