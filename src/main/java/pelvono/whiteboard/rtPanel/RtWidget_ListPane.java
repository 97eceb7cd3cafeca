/*
 * Shows a scrollable list of RiString entries and reports user selections to the panel. Incoming
 * "contents", "append", "clear" and "selection" sub-messages change the model through doFillList,
 * doSelectOn and the delete action; other commands go to the base class. Before a user selection
 * change is reported, the listener asks the panel whether unsaved modifications exist, and if so
 * it puts the list back to the last accepted index. Code that changes the list itself sets
 * _ignoreSelectionEvents around the work, so the listener does not treat those changes as user
 * choices.
 */
package pelvono.whiteboard.rtPanel;

import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.container.RiListModel;
import ri.core.util.ClipboardUtil;
import ri.core.util.RiString;

public class RtWidget_ListPane extends RtWidget_ {
    /**
     * Index of the last selection the listener accepted, restored when the panel reports unsaved
     * modifications; it starts at 0, so a first revert goes to the top entry.
     */
    private int _lastSelectionIndex = 0;
    /**
     * Set while the listener restores the old selection, so that the event fired by that restore
     * returns early instead of checking for modifications again.
     */
    private boolean _reverting = false;
    /**
     * Set by parseSubMsg around changes it makes itself, so those changes neither emit events nor
     * update _lastSelectionIndex.
     */
    private boolean _ignoreSelectionEvents = false;

    //--------------------------------------------------------------------------
    protected RtWidget_ListPane(RtPanel rtPanel) {
        super(rtPanel, "ListPane");

        //create the list and put it in a scroll pane

        RiListModel<Object> m = new RiListModel<Object>();
        // Later methods fetch this model back through getModel and cast it to RiListModel, so the
        // list must keep a model of that type.
        JList<Object> jlist = new JList<Object>(m);
        jlist.setAutoscrolls(true);
        jlist.setCellRenderer(new RtList_CellRenderer());
        jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jlist.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                @SuppressWarnings("unchecked")
                JList<Object> jlist = ((JList<Object>) e.getSource());
                // With several intervals selected this is the lowest selected index, and
                // getSelectedValue returns the entry at that same index; it is -1 when nothing is
                // selected.
                int ndx = jlist.getSelectedIndex();
                if (_ignoreSelectionEvents)
                    return;
                if (e.getValueIsAdjusting()) // The mouse button has not yet been released
                    return;
                if (_reverting) {
                    _reverting = false;
                    return;
                }
                if (_rtPanel.checkForModifications()) {
                    // unsaved modifications: go back to the previous selection
                    _reverting = true;
                    jlist.ensureIndexIsVisible(_lastSelectionIndex);
                    // Swing fires valueChanged again from inside this call, and that nested call
                    // sees _reverting set, clears it and returns without emitting anything.
                    jlist.setSelectedIndex(_lastSelectionIndex);
                    // An index of -1 or past the end fires no event, so the flag is cleared here
                    // and the next user change is handled.
                    _reverting = false;
                }
                else {
                    // Clearing the selection records -1 here but emits nothing, because
                    // getSelectedValue is then null.
                    _lastSelectionIndex = ndx;
                    jlist.ensureIndexIsVisible(ndx);
                    // The cast relies on the model holding only RiString entries, which is all
                    // that doFillList adds.
                    RiString selected = (RiString) jlist.getSelectedValue();
                    if (selected != null) {
                        _rtPanel.emitSmForPelvonoEvent(RtWidget_ListPane.this, selected, null, null, null);
                    }
                }

            }
        });

        setGuiComponent(jlist);
        _scrollPane = new JScrollPane(jlist);


    }

    
    /**
     * Selected entries are joined in list order with "\n" between them and no trailing newline, so
     * "a" and "b" give "a\nb". RiString entries are written with emitSelfAsString and any other
     * entry with toString. With nothing selected, the clipboard is left as it was.
     */
    public void doContextMenuAction_Copy()
    {
        JList<Object> list = getMyJlist();
        List<Object> oa = list.getSelectedValuesList();
        int oaLen = oa == null ? 0 : oa.size();
        if (oaLen == 0) {
            return;
        }
        String toPaste;
        if (oaLen != 1) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < oaLen; i++) {
                if (oa.get(i) instanceof RiString)
                    sb.append(((RiString) oa.get(i)).emitSelfAsString());
                else
                    sb.append(oa.get(i).toString());
                if (i != (oaLen - 1))
                    sb.append("\n");
            }
            toPaste = sb.toString();
        }
        else {
            if (oa.get(0) instanceof RiString)
                toPaste = ((RiString) oa.get(0)).emitSelfAsString();
            else
                toPaste = oa.get(0).toString();
        }
        ClipboardUtil.putToClipboard(toPaste);

    }

    /**
     * The component stored in the constructor is the JList itself, not the scroll pane that wraps
     * it.
     */
    JList<Object> getMyJlist() {
        @SuppressWarnings("unchecked")
        JList<Object> jlist = (JList<Object>) getGuiComponent();
        return jlist;
    }

    /**
     * Selects indices 0 through size-1; this is not masked by _ignoreSelectionEvents, so the
     * listener handles it like a user change, including the modification check.
     */
    public void doContextMenuAction_SelectAll() {
        JList<Object> jlist = getMyJlist();
        jlist.setSelectionInterval(0, jlist.getModel().getSize() - 1);
    }

    /**
     * Empties the whole model, not just the selected entries; it also serves the "clear"
     * sub-message.
     */
    public void doContextMenuAction_Delete() {
        JList<Object> jlist = getMyJlist();
        ((RiListModel<?>) jlist.getModel()).clear(true);
    }

    @Override
    public Object getSelection() {
        JList<Object> list = getMyJlist();
        return list.getSelectedValue();
    }

    /**
     * Respond to the given context menu action.
     */
    @Override
    public void handleMenuAction(RiString action, int actionTag) {
        // Tags below 2000 must match one of the RtWidget_Menu constants handled here; other tags
        // below 2000 are only printed.
        switch (actionTag) {
            case RtWidget_Menu.ACTIONTAG_UNDO:
                doWidgetUndo();
                break;
            case RtWidget_Menu.ACTIONTAG_COPY:
                doContextMenuAction_Copy();
                break;
            case RtWidget_Menu.ACTIONTAG_DELETE:
                doContextMenuAction_Delete();
                break;
            case RtWidget_Menu.ACTIONTAG_SELECTALL:
                doContextMenuAction_SelectAll();
                break;

            default: {
                if (actionTag >= 2000) {
                    // Menu items with tags>=2000 are for the menu button. Put the action
                    // text in the first value spot of the sm, so the glass
                    // can use context to handle the menu item.
                    _rtPanel.emitSmForPelvonoEvent(_menuWidget, null, action, null, null);
                }
                else {
                    System.out.println("Error: Unrecognized Context Menu action: " + action + " (" + actionTag + ")");
                }
            }
        } //end switch 
    }

    //--------------------------------------------------------------------------
    private void doFillList(String val, boolean doAppend, boolean doScrollToView) {
        // Entries are added one by one, and a single interval-added event is then fired starting
        // at the old size. "contents" passes doAppend false to replace everything, while "append"
        // keeps the old entries and scrolls to the new last one.
        JList<Object> jlist = getMyJlist();

        @SuppressWarnings("unchecked")
        RiListModel<Object> m = (RiListModel<Object>) jlist.getModel();
        // A null result from the split counts as zero entries, so an append with nothing in it
        // adds nothing and only fires the event.
        RiString[] ra = RiString.getAsArray(val, '\u001e', -1);
        int len = (ra == null ? 0 : ra.length);
        if (!doAppend) {
            m.clear(true);
        }
        int initialSz = m.getSize();
        for (int i = 0; i < len; i++) {
            m.add(ra[i], false);
        }
        int finalSz = m.getSize();
        m.fireIntervalAdded(initialSz, finalSz);
        // The size check keeps an empty list from asking to show index -1.
        if (doScrollToView && finalSz > 0) {
            jlist.ensureIndexIsVisible(finalSz - 1);
        }

    }

    // ------------------------------------------------------------
    private void doSelectOn(RiString riString) {
        // Matching is by tag, not by text, and only the first entry with an equal tag is selected
        // and scrolled into view. If no entry matches, the selection is left unchanged.
        if (riString == null)
            return;
        int matchTag = riString.getTag();
        JList<Object> jlist = getMyJlist();

        @SuppressWarnings("unchecked")
        RiListModel<Object> m = (RiListModel<Object>) jlist.getModel();
        int len = m.getSize();
        for (int ndx = 0; ndx < len; ndx++) {
            RiString entry = (RiString) m.getElementAt(ndx);
            if (entry != null && entry.getTag() == matchTag) {
                jlist.ensureIndexIsVisible(ndx);
                jlist.setSelectedIndex(ndx);
                return;
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected boolean parseSubMsg(String cmd, String val) {

        // The selection is cleared before the refill so that no old index points into the new
        // contents. Events stay suppressed until the scrollbars are reset.
        if (cmd.equals("contents")) {
            _ignoreSelectionEvents = true; // because this will otherwise think the lastSelection isn't visible.
            JList<Object> jlist = getMyJlist();
            jlist.clearSelection();
            doFillList(val, false, false); // doAppend, doScrollToView
            resetScrollbars();
            _ignoreSelectionEvents = false;
        }
        else
        if (cmd.equals("append")) {
            doFillList(val, true, true); // doAppend, doScrollToView
        }
        else
        if (cmd.equals("clear")) {
            doContextMenuAction_Delete();
        }
        else
        if (cmd.equals("selection")) {
            // A selection set by a message is not reported back to the panel as an event.
            _ignoreSelectionEvents = true;
            doSelectOn(new RiString(val));
            _ignoreSelectionEvents = false;
        }
        else
        if (cmd.equals("select")) {
            // accepted, nothing to do
        }
        else
        if (cmd.equals("selecttag")) {
            // accepted, nothing to do
        }
        else
        if (cmd.equals("selectindex")) {
            // accepted, nothing to do
        }
        else
        if    (cmd.equals("enableevent"))
        {
            //selection events are always enabled
        }        
        else
            return super.parseSubMsg(cmd, val);
        // Returning true tells the caller the command was consumed here.
        return true;
    }

}
