package pelvono.whiteboard.rtPanel;

import javax.swing.JScrollPane;

import ri.core.util.RiString;

/**
 * A multi-line text pane. Typing sends no events; menu items of tag 2000 and up send an event
 * carrying the whole text as "content", and the built-in edit tags act locally.
 */
public class RtWidget_TextPane extends RtWidget_ {

	// ===============================================================================
	// RtWidget_TextPane()
	//
	protected RtWidget_TextPane(RtPanel rtPanel) {
		super(rtPanel, "TextPane");
		RtTextArea tarea = new RtTextArea();
		tarea.getDocument().addUndoableEditListener(_undoMgr);
		setGuiComponent(tarea);
		_scrollPane = new JScrollPane(tarea);
	}

	private RtTextArea getMyTextArea() {
		return (RtTextArea) getGuiComponent();
	}

	// ===============================================================================
	// handleMenuAction()
	//
	@Override
	public void handleMenuAction(RiString action, int actionTag) {
		if (actionTag == RtWidget_Menu.ACTIONTAG_UNDO)
			doWidgetUndo();
		else if (actionTag >= 2000)
			_rtPanel.emitSmForPelvonoEvent(_menuWidget, null, action, getMyTextArea().getText(), null);
		else if (!getMyTextArea().doEditAction(actionTag))
			System.out.println("Error: Unrecognized Context Menu action: " + action + " (" + actionTag + ")");
	}

	// ===============================================================================
	// parseSubMsg()
	//
	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		RtTextArea tarea = getMyTextArea();
		if (cmd.equals("contents") || cmd.equals("setcontents")) {
			tarea.setText(val);
			tarea.setCaretPosition(0);
			_undoMgr.discardAllEdits();
		}
		else if (cmd.equals("append")) {
			// one log line per message: end it and show it
			tarea.append(val + "\n");
			tarea.setCaretPosition(tarea.getDocument().getLength());
		}
		else if (cmd.equals("clear")) {
			tarea.setText("");
		}
		else if (cmd.equals("readonly")) {
			tarea.setEditable(!"true".equalsIgnoreCase(val));
		}
		else if (cmd.equals("events")) {
			// accepted, nothing to do: typing sends no events
		}
		else
			return super.parseSubMsg(cmd, val);
		return true;
	}
}
