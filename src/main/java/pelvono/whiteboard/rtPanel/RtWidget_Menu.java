/*
 * Holds a menu description: its title, a list of action labels with optional handler widget ids,
 * child submenus, and whether its owner is a top pane. parseSubMsg fills these from messages.
 * "value" replaces the whole action list and asks the parent to rebuild its context menu, while
 * "menuitem" appends one entry. _menuActions and _actionHandlers are kept the same length, so
 * entry i of one belongs with entry i of the other. "enable" and "disable" act on menu items the
 * panel knows, matched by tag.
 */
package pelvono.whiteboard.rtPanel;

import java.util.ArrayList;

import javax.swing.JMenuItem;

import ri.core.util.RiString;

public class RtWidget_Menu extends RtWidget_ {
    private String _menuTitle = null;
    private boolean _isTopMenu = false;
    /**
     * Set by the "submenu" sub-message, and stays null until then.
     */
    private RiString _submenuNameInParent = null;
    /**
     * Stays null until the first child menu is added, so getSubMenus can return null.
     */
    private ArrayList<RtWidget_Menu> _subMenus = null;
    private ArrayList<RiString> _menuActions = new ArrayList<RiString>();
    /**
     * Widget ids of the handlers, one for each action; null where an item names no handler.
     */
    private ArrayList<String> _actionHandlers = new ArrayList<String>();

    protected RtWidget_Menu(RtPanel rtPanel) {
        super(rtPanel, "Menu");
    }

    public boolean isTopMenu() {
        return _isTopMenu;
    }

    public ArrayList<RiString> getMenuActions() {
        return _menuActions;
    }

    /**
     * Ids are looked up through the panel on each call, so the result reflects the widgets known
     * at call time. A null id gives a null slot.
     */
    public RtWidget_[] getActionHandlers() {
        int len = (_actionHandlers == null ? 0 : _actionHandlers.size());
        RtWidget_[] widgets = new RtWidget_[len];
        for (int j = 0; j < len; j++) {
            String id = _actionHandlers.get(j);
            widgets[j] = (id == null ? null : _rtPanel.getWidgetNamed(id));
        }
        return widgets;
    }

    public ArrayList<RtWidget_Menu> getSubMenus() {
        return _subMenus;
    }

    public RiString getNameInParent() {
        return _submenuNameInParent;
    }

    /**
     * With no title set, or an empty one, the widget id is used only when it is longer than two
     * characters: id "ab" gives "", and id "abc" gives "abc".
     */
    public String getMenuTitle() {
        if (_menuTitle == null || _menuTitle.length() <= 0) {
            if (_widgetId == null || _widgetId.length() <= 2) {
                return "";
            }
            else {
                return _widgetId;
            }
        }
        else {
            return _menuTitle;
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public void addWidgetComponent(RtWidget_ childWidget) throws IllegalActionException {
        // Only menu widgets can be children; each one is appended to _subMenus and also passed to
        // setMenuWidget.
        if (childWidget instanceof RtWidget_Menu) {
            if (_subMenus == null)
                _subMenus = new ArrayList<RtWidget_Menu>();
            _subMenus.add((RtWidget_Menu) childWidget);
            setMenuWidget((RtWidget_Menu) childWidget);
        }
        else
            throw new IllegalActionException("Attempted to add a non-menu widget to a menu widget.");
    }

    private void enableDisableMenuItems(String val, boolean enable) {
        RiString[] entries = RiString.getAsArray(val, '\u001e', -1);
        int entryCnt = (entries == null ? 0 : entries.length);
        boolean doAll = entryCnt == 0;
        ArrayList<JMenuItem> menuItems = _rtPanel.getMenuItemsList();  // all known menu items
        int menuCnt = menuItems.size();
        for (int menuNdx = 0; menuNdx < menuCnt; menuNdx++) {
            JMenuItem jmenuItem = menuItems.get(menuNdx);
            RiString action = new RiString(jmenuItem.getActionCommand());
            int menuTag = action.getTag();
            if (!doAll) {
                for (int entryNdx = 0; entryNdx < entryCnt; entryNdx++) {
                    if (menuTag == entries[entryNdx].getTag()) {
                        jmenuItem.setEnabled(enable);
                    }
                }
            }
            else {
                // No entries provided - apply to all items.
                jmenuItem.setEnabled(enable);
            }
        }
    }

    @Override
    protected boolean parseSubMsg(String cmd, String val) {
        if (cmd.equals("title")) {
            _menuTitle = val;
        }
        else
        if (cmd.equals("disable")) {
            enableDisableMenuItems(val, false);
        }
        else
        if (cmd.equals("enable")) {
            enableDisableMenuItems(val, true);
        }
        else
        if (cmd.equals("frameratio")) {
            // Accepted with only a warning, so the command is still reported as handled.
            System.out.println("Warning: cannot set frameRatio on a " + _widgetDescription);
        }
        else
        if (cmd.equals("owner")) {
            // The top-menu flag is recorded here, and the command then goes to the base class so
            // that its own owner handling still runs.
            RtWidget_ ownerWidget = _rtPanel.getWidgetNamed(val);
            if (ownerWidget instanceof RtWidget_TopPane)
                _isTopMenu = true;
            return super.parseSubMsg(cmd, val);
        }
        else
        if (cmd.equals("submenu")) {
            _submenuNameInParent = new RiString(val);
        }
        else
        if (cmd.equals("value")) {
            // Both lists are rebuilt together with a null handler for each label, which keeps them
            // the same length.
            RiString[] ria = RiString.getAsArray(val, '\u001e', -1);
            _menuActions = new ArrayList<RiString>();
            _actionHandlers = new ArrayList<String>();
            int len = ria == null ? 0 : ria.length;
            for (int i = 0; i < len; i++) {
                _menuActions.add(ria[i]);
                _actionHandlers.add(null);
            }
            // The parent is told only after both lists are complete, so it rebuilds from the new
            // actions.
            if (_parent != null)
                _parent.setupContextMenu();
        }
        else
        if (cmd.equals("menuitem")) {
            // label, optionally followed by the id of the handling widget
            RiString[] ria = RiString.getAsArray(val, '\u001e', -1);
            // Field 0 is the label and field 1 is the optional handler id, and any further fields
            // are ignored. An empty val gives a null label, and a blank handler id is stored as
            // null.
            int i = 0, len = ria == null ? 0 : ria.length;
            RiString menuLabel = (i >= len ? null : ria[i++]);
            String actionHandler = (i >= len ? null : ria[i++].getString());
            if (actionHandler != null && actionHandler.trim().length() == 0)
                actionHandler = null;
            _menuActions.add(menuLabel);
            _actionHandlers.add(actionHandler);
        }
        else
            return super.parseSubMsg(cmd, val);
        return true;
    }

    /**
     * Context-menu action tags matched by widgets' handleMenuAction; ListPane sends tags of 2000
     * and above to the panel as menu-button actions instead.
     */
    public static final int ACTIONTAG_UNDO = 1000;
    public static final int ACTIONTAG_CUT = 1001;
    public static final int ACTIONTAG_COPY = 1002;
    public static final int ACTIONTAG_PASTE = 1003;
    public static final int ACTIONTAG_DELETE = 1004;
    public static final int ACTIONTAG_SELECTALL = 1005;
    public static final int ACTIONTAG_WORDWRAP = 1006;
    public static final int ACTIONTAG_FINDREPLACE = 1007;
    public static final int ACTIONTAG_FINDAGAIN = 1008;
    public static final int ACTIONTAG_SAVECSV = 1010;
    public static final int ACTIONTAG_SAVESTDF = 1011;
    public static final int ACTIONTAG_SAVEGURUCSV = 1012;
    public static final int ACTIONTAG_SAVEGURUSTDF = 1013;
    public static final int ACTIONTAG_SCROLLTOGGLE = 1030;
    public static final int ACTIONTAG_AUTO_WIDTH = 1031;
    public static final int ACTIONTAG_COLUMN_CNT = 1032;
    public static final int ACTIONTAG_DEBUG_MODE = 1033;
    public static final int ACTIONTAG_CLEAR_ALL = 1034;
    public static final int ACTIONTAG_SELECT_FONT = 1035;

}
