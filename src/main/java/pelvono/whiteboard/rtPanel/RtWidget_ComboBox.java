/*
 * Wraps a Swing combo box whose items come from a model held in a field and whose cells are drawn
 * by RtList_CellRenderer. A "contents" message replaces every item, "setselected" selects by value
 * and "editable" toggles free entry. Each time the combo box fires an action with a non-null
 * selected item, the item's text is emitted to the panel as an event.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import ri.core.panel.RiComboBoxModel;
import ri.core.util.RiString;

// **********************************************************************************************************************
// **********************************************************************************************************************
public class RtWidget_ComboBox extends RtWidget_
{
	/**
	 * The model is kept in a field so that "contents" can refill it directly, without going
	 * through the combo box.
	 */
	private RiComboBoxModel<Object> _cboxModel = new RiComboBoxModel<Object>();

	// ******************************************************************************************************************
	protected RtWidget_ComboBox(RtPanel rtPanel)
	{
		super(rtPanel,"ComboBox");
		JComboBox<Object> cbox = new JComboBox<Object>(_cboxModel);
		cbox.setRenderer(new RtList_CellRenderer());
		cbox.addActionListener(new ActionListener()
		{
			// **********************************************************************************************************
			public void actionPerformed(ActionEvent e)
			{
				JComboBox<Object> cbox = getMyComboBox();
				Object ob = cbox.getSelectedItem();
				// A null selection emits nothing. Swing also fires this listener when the
				// selection is changed by code, so a "setselected" that changes the selection
				// emits an event too.
				if ( ob != null) _rtPanel.emitSmForPelvonoEvent(RtWidget_ComboBox.this, new RiString(ob.toString()), null, null, null);
			}
		});
		setGuiComponent(cbox);
	}

	// ******************************************************************************************************************
	@SuppressWarnings("unchecked")
	private JComboBox<Object> getMyComboBox()
	{
		return (JComboBox<Object>) (getGuiComponent());
	}

	// ******************************************************************************************************************
	public Object getSelection()
	{
		JComboBox<Object> cbox = getMyComboBox();
		return cbox.getSelectedItem();
	}

	// ******************************************************************************************************************
	// ******************************************************************************************************************
	// ******************************************************************************************************************
	protected boolean	parseSubMsg(String cmd, String val)
	{
		if (cmd.equals("contents"))
		{
			_cboxModel.clear(true);
			// Items are split at the ASCII record separator character, and each piece becomes one
			// RiString entry.
			RiString[] rsa = RiString.getAsArray(val,'\u001e',-1);
			_cboxModel.addItems(rsa, true);
			return true;
		}
		else if (cmd.equals("setselected"))
		{
			JComboBox<Object> cbox = getMyComboBox();
			// The raw message string is passed as the item to select.
			cbox.setSelectedItem(val);
			return true;
		}
		else if (cmd.equals("editable"))
		{
			JComboBox<Object> cbox = getMyComboBox();
			// Any value other than "true", in any case, makes the box non-editable.
			cbox.setEditable(val.equalsIgnoreCase("true"));
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
