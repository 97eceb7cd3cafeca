// Stand-in replacing the absent ri.core library: ri.core.panel.RiComboBoxModel.
package ri.core.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/** A combo box model whose changes notify listeners only when asked to. */
public class RiComboBoxModel<E> extends AbstractListModel<E> implements ComboBoxModel<E> {

	private ArrayList<E> _items = new ArrayList<E>();
	private Object _selected = null;

	/** Removes every item and the selection. */
	public void clear(boolean fire) {
		int n = _items.size();
		_items.clear();
		_selected = null;
		if (fire && n > 0)
			fireIntervalRemoved(this, 0, n - 1);
	}

	/** Appends the items; null adds nothing. */
	public void addItems(E[] items, boolean fire) {
		if (items != null)
			addItems(Arrays.asList(items), fire);
	}

	public void addItems(Collection<? extends E> items, boolean fire) {
		int n = _items.size();
		_items.addAll(items);
		if (fire && _items.size() > n)
			fireIntervalAdded(this, n, _items.size() - 1);
	}

	/** Sorts the items by their text. */
	public void sortEntries(boolean fire) {
		_items.sort(Comparator.comparing(String::valueOf));
		if (fire && !_items.isEmpty())
			fireContentsChanged(this, 0, _items.size() - 1);
	}

	@Override
	public void setSelectedItem(Object item) {
		_selected = item;
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() { return _selected; }

	@Override
	public int getSize() { return _items.size(); }

	@Override
	public E getElementAt(int i) { return _items.get(i); }
}
