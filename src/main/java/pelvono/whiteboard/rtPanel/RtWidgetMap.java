package pelvono.whiteboard.rtPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The widgets of one RtPanel, keyed by their identifier exactly as given, in registration order.
 * A repeated id replaces the earlier widget in the id map; every widget added stays in the ordered
 * list, so closeDown reaches it.
 */
public class RtWidgetMap {

	// ===============================================================================
	// Member data declarations
	//
	private LinkedHashMap<String,RtWidget_> _widgets = new LinkedHashMap<String,RtWidget_>();
	private ArrayList<RtWidget_> _ordered = new ArrayList<RtWidget_>();

	// ===============================================================================
	// add()
	//
	/** A null id (a progress dialog without identifier) only puts the widget in the ordered list. */
	public void add(String id, RtWidget_ w) {
		if (!_ordered.contains(w))
			_ordered.add(w);
		if (id != null)
			_widgets.put(id, w);
	}

	/** The widget registered under id, or null. */
	public RtWidget_ getWidget(String id) {
		return id == null ? null : _widgets.get(id);
	}

	/** Reverse lookup by identity, or null. */
	public String getIdForWidget(RtWidget_ w) {
		for (Map.Entry<String,RtWidget_> e : _widgets.entrySet()) {
			if (e.getValue() == w)
				return e.getKey();
		}
		return null;
	}

	public Iterator<RtWidget_> orderedWidgets() {
		return _ordered.iterator();
	}

	public Set<String> keySet() {
		return _widgets.keySet();
	}

	public void clear() {
		_widgets.clear();
		_ordered.clear();
	}
}
