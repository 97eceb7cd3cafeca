package pelvono.whiteboard.rtPanel;

import javax.swing.JTextField;

/**
 * A one-line text field. Enter sends the text as the selection; the text is also the widget's
 * selection in every event while it is not empty.
 */
public class RtWidget_TextEntry extends RtWidget_ {

	// ===============================================================================
	// RtWidget_TextEntry()
	//
	protected RtWidget_TextEntry(RtPanel rtPanel) {
		super(rtPanel, "TextEntry");
		JTextField field = new JTextField();
		field.addActionListener(e -> {
			Object selection = getSelection();
			if (selection != null)
				_rtPanel.emitSmForPelvonoEvent(RtWidget_TextEntry.this, selection, null, null, null);
		});
		setGuiComponent(field);
	}

	/** The text, or null when empty (an empty selection cannot be sent). */
	@Override
	public Object getSelection() {
		String text = ((JTextField) getGuiComponent()).getText();
		return text.isEmpty() ? null : text;
	}

	// ===============================================================================
	// parseSubMsg()
	//
	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		JTextField field = (JTextField) getGuiComponent();
		if (cmd.equals("contents") || cmd.equals("setcontents")) {
			field.setText(val);
		}
		else if (cmd.equals("clear")) {
			field.setText("");
		}
		else if (cmd.equals("readonly")) {
			field.setEditable(!"true".equalsIgnoreCase(val));
		}
		else
			return super.parseSubMsg(cmd, val);
		return true;
	}
}
