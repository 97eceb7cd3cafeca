// Stand-in replacing the absent ri.core library: ri.core.util.RiAttributesSet.
package ri.core.util;

import java.util.ArrayList;

import ri.core.riri.RiriSep;

/** Rendering attributes by index. Unset indices give null. */
public class RiAttributesSet {

	private static RiAttributesSet _instance = new RiAttributesSet(true);

	private ArrayList<RiAttributes> _attributes = new ArrayList<RiAttributes>();

	/** The flag is not used. */
	public RiAttributesSet(boolean isDefault) { }

	/** The shared default set, empty until something is set on it. */
	public static RiAttributesSet instance() { return _instance; }

	public RiAttributes get(int ndx) {
		return ndx >= 0 && ndx < _attributes.size() ? _attributes.get(ndx) : null;
	}

	public void setAttribute(int ndx, RiAttributes attr) {
		while (_attributes.size() <= ndx)
			_attributes.add(null);
		_attributes.set(ndx, attr);
	}

	/**
	 * A level-3 list of colours (RiString.getColor form), four per index in the order fgnd, bgnd,
	 * selFgnd, selBgnd: index 0 takes items 0-3, index 1 items 4-7. An empty item leaves that
	 * colour unset.
	 */
	public void setFrom(String riri) {
		String[] sa = RiriSep.separateAtLevel(3, riri);
		for (int i = 0; i + 3 < sa.length; i += 4)
			setAttribute(i / 4, new RiAttributes(RiString.getColor(sa[i]), RiString.getColor(sa[i + 1]),
					RiString.getColor(sa[i + 2]), RiString.getColor(sa[i + 3])));
	}
}
