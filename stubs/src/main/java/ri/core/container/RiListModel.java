// Stand-in replacing the absent ri.core library: ri.core.container.RiListModel.
package ri.core.container;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

/** A list model whose changes notify listeners only when asked to. */
public class RiListModel<E> extends AbstractListModel<E> {

	private ArrayList<E> _items = new ArrayList<E>();

	public void clear(boolean fire) {
		int n = _items.size();
		_items.clear();
		if (fire && n > 0)
			fireIntervalRemoved(this, 0, n - 1);
	}

	public void add(E item, boolean fire) {
		_items.add(item);
		if (fire)
			fireIntervalAdded(this, _items.size() - 1, _items.size() - 1);
	}

	/** Reports rows from..to-1 as added; nothing when to <= from. */
	public void fireIntervalAdded(int from, int to) {
		if (to > from)
			fireIntervalAdded(this, from, to - 1);
	}

	@Override
	public int getSize() { return _items.size(); }

	@Override
	public E getElementAt(int i) { return _items.get(i); }
}
