package pelvono.whiteboard.rtPanel;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

/**
 * The text area of TextPanes and of the text dialog. It performs the built-in edit actions of the
 * menu tags 1001-1008 and 1034 (Clear Log).
 */
public class RtTextArea extends JTextArea {

	// ===============================================================================
	// Member data declarations
	//
	/** The text of the last find, searched again by Find Again. */
	private String _findText = null;

	// ===============================================================================
	// setupContextMenu()
	//
	/** Installs an edit popup: cut, copy, paste and select all. */
	public void setupContextMenu() {
		JPopupMenu popup = new JPopupMenu();
		addPopupItem(popup, "Cut", RtWidget_Menu.ACTIONTAG_CUT);
		addPopupItem(popup, "Copy", RtWidget_Menu.ACTIONTAG_COPY);
		addPopupItem(popup, "Paste", RtWidget_Menu.ACTIONTAG_PASTE);
		addPopupItem(popup, "Select All", RtWidget_Menu.ACTIONTAG_SELECTALL);
		setComponentPopupMenu(popup);
	}

	private void addPopupItem(JPopupMenu popup, String label, int actionTag) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(e -> doEditAction(actionTag));
		popup.add(item);
	}

	// ===============================================================================
	// doEditAction()
	//
	/**
	 * Performs a built-in edit action. Cut, paste and delete do nothing on a read-only area.
	 * @return false if the tag is not one of them.
	 */
	public boolean doEditAction(int actionTag) {
		switch (actionTag) {
			case RtWidget_Menu.ACTIONTAG_CUT:
				cut();
				break;
			case RtWidget_Menu.ACTIONTAG_COPY:
				copy();
				break;
			case RtWidget_Menu.ACTIONTAG_PASTE:
				paste();
				break;
			case RtWidget_Menu.ACTIONTAG_DELETE:
				replaceSelection("");
				break;
			case RtWidget_Menu.ACTIONTAG_SELECTALL:
				selectAll();
				break;
			case RtWidget_Menu.ACTIONTAG_WORDWRAP:
				setLineWrap(!getLineWrap());
				setWrapStyleWord(true);
				break;
			case RtWidget_Menu.ACTIONTAG_FINDREPLACE:
				doFindReplace();
				break;
			case RtWidget_Menu.ACTIONTAG_FINDAGAIN:
				doFind();
				break;
			case RtWidget_Menu.ACTIONTAG_CLEAR_ALL:
				setText("");
				break;
			default:
				return false;
		}
		return true;
	}

	// ===============================================================================
	// doFindReplace(), doFind()
	//
	/** Asks for a text to find, then, if editable, for a replacement of every match. */
	private void doFindReplace() {
		String find = JOptionPane.showInputDialog(this, "Find", _findText);
		if (find == null || find.isEmpty())
			return;
		_findText = find;
		String replace = isEditable() ? JOptionPane.showInputDialog(this, "Replace all with (Cancel: find only)") : null;
		if (replace != null)
			setText(getText().replace(find, replace));
		else
			doFind();
	}

	/** Selects the next match after the current selection, wrapping to the start. */
	private void doFind() {
		if (_findText == null)
			return;
		String text = getText();
		int p = text.indexOf(_findText, getSelectionEnd());
		if (p < 0)
			p = text.indexOf(_findText);
		if (p < 0)
			return;
		select(p, p + _findText.length());
		getCaret().setSelectionVisible(true);
	}
}
