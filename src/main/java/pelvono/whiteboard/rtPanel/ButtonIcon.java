/*
 * Paints a rounded rectangle filled with the component's background and draws the text centred in
 * the component's foreground colour and font. width and height start at 32 but are reset to the
 * component's size on every paint.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import ri.core.util.RiString;

public class ButtonIcon implements Icon {
	public int 	width = 32;
	public int 	height = 32;
	public Color color = Color.red;
	public String text = "";
	
	@Override
	public int getIconHeight () {
		return height;
	}
	
	@Override
	public int getIconWidth () {
		return width;
	}
	
	@Override
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		// After the first paint, getIconWidth and getIconHeight report the last painted component
		// size, not 32.
		height = c.getHeight();
		width = c.getWidth();
		
		Font font = c.getFont();
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setColor( c.getBackground());
		int offset = 5;
		// The box is inset 5 pixels on each side and raised 1 pixel, with 8-pixel corner arcs.
		g2d.fillRoundRect(offset, offset - 1, width - (2 * offset), height - (2 * offset), 8, 8);
		g2d.setColor( c.getForeground() );
		g2d.setFont( font );
		FontMetrics fm = g2d.getFontMetrics(font);
		int sw = fm.stringWidth(text) / 2;
		int sh = fm.getAscent() / 4;
		// For width 60 and a text 20 pixels wide, sw is 10 and x is 20. The baseline sits a
		// quarter of the ascent below the middle.
		g2d.drawString(text, (width/2) - sw, (height/2) + sh);
		g2d.dispose();
	}
	
	public void setText( RiString string ) {
		text = string.getString() ;
	}
}
