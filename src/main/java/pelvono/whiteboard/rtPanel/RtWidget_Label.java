/*
 * Wraps a JLabel: "contents" sets its text, font and colour from an RiString built from val, and
 * "align" sets horizontal alignment. Each resize rescales the base image, when one is set, to the
 * label's size. "setimage" is accepted without effect.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ri.core.util.RiString;

public class RtWidget_Label extends RtWidget_ {

	//------------------------------------------------------------------------
	// TODO: ? add function to scale image to dimensions

	private ImageIcon _baseIcon = null;
	/**
	 * Latest rescaled copy of _baseIcon, replaced on every resize.
	 */
	private ImageIcon _scaledIcon = null;

	//------------------------------------------------------------------------

	protected RtWidget_Label( RtPanel rtPanel) {
		super(rtPanel,"Label");
		JLabel label = new JLabel( );
		setGuiComponent(label);

		label.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				componentWasResized(e);
			}
		});

	}
	private void componentWasResized(ComponentEvent e) { 
		JLabel label = (JLabel)getGuiComponent();
		// nothing to scale until an image has been set
		if (_baseIcon == null) return;
		int baseW = _baseIcon.getIconWidth();
		int baseH = _baseIcon.getIconHeight();

		Dimension sz = label.getSize();
		int tmpH = sz.height;
		int tmpW = sz.width;
		// The image is stretched to the label's exact width and height, ignoring its aspect, so a
		// 100x50 image in a 300x300 label becomes 300x300.
		_scaledIcon = new ImageIcon(_baseIcon.getImage().
		getScaledInstance(tmpW, tmpH, java.awt.Image.SCALE_SMOOTH));
		label.setIcon(_scaledIcon);
	}

	protected boolean parseSubMsg(String cmd, String val) { 
		if (cmd.equals("contents")) {
			RiString rs = new RiString(val);
			JLabel label = (JLabel)getGuiComponent();
			label.setText(rs.getString());
			rs.setFontFor(label);
			rs.setColorFor(label);
			return true; 
		}
		if (cmd.equals("setimage")) {
			return true; 
		}
		if (cmd.equals("align")) {
			JLabel label = (JLabel)getGuiComponent();
			if (val == null) val = "";
			val = val.toLowerCase();
			// Matching is by lowercase substring with right tested first, so "Right-Left" aligns
			// right; a null or unmatched value leaves alignment unchanged.
			if (val.indexOf("right") >= 0) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);				
			}
			else if (val.indexOf("left") >= 0) {
				label.setHorizontalAlignment(SwingConstants.LEFT);			
			}
			else if (val.indexOf("center") >= 0) {
				label.setHorizontalAlignment(SwingConstants.CENTER);			
			}
			return true;			
		}
		else return super.parseSubMsg(cmd, val);
	} // end parseSubMsg

} // end class
