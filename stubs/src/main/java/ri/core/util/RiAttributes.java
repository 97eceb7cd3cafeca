// Stand-in replacing the absent ri.core library: ri.core.util.RiAttributes.
package ri.core.util;

import java.awt.Color;

/** Rendering colours; each may be null (not set). */
public class RiAttributes {

	private Color _fgnd, _bgnd, _selFgnd, _selBgnd;

	public RiAttributes(Color fgnd, Color bgnd, Color selFgnd, Color selBgnd) {
		_fgnd = fgnd;
		_bgnd = bgnd;
		_selFgnd = selFgnd;
		_selBgnd = selBgnd;
	}

	public Color fgnd() { return _fgnd; }
	public Color bgnd() { return _bgnd; }
	public Color selFgnd() { return _selFgnd; }
	public Color selBgnd() { return _selBgnd; }
}
