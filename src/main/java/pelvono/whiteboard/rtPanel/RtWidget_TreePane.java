package pelvono.whiteboard.rtPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ri.core.riri.RiriSep;

import pelvono.sm.PelvonoListString;

/**
 * A tree filled from tree entries (PelvonoListString strings with depth and tag). A node is a
 * child of the last node one level up. Selecting a node and double-clicking it send events; the
 * selected node goes back as the entry exactly as received, so its tag can be read from it.
 */
public class RtWidget_TreePane extends RtWidget_ {

	// ===============================================================================
	// Member data declarations
	//
	private DefaultMutableTreeNode _root = new DefaultMutableTreeNode();
	/** Set while "contents" refills the tree, so that refill sends no selection event. */
	private boolean _ignoreSelectionEvents = false;

	/** A node: the entry as received, shown by its text. */
	private static class Entry {
		String _entry;
		String _text;

		Entry(String entry) {
			_entry = entry;
			_text = new PelvonoListString(entry).getText();
		}

		@Override
		public String toString() {
			return _text;
		}
	}

	// ===============================================================================
	// RtWidget_TreePane()
	//
	protected RtWidget_TreePane(RtPanel rtPanel) {
		super(rtPanel, "TreePane");
		JTree tree = new JTree(new DefaultTreeModel(_root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(e -> {
			Object selection = getSelection();
			if (!_ignoreSelectionEvents && selection != null)
				_rtPanel.emitSmForPelvonoEvent(RtWidget_TreePane.this, selection, null, null, null);
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1)
					return;
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path != null)
					_rtPanel.emitSmForPelvonoEvent(RtWidget_TreePane.this, entryOf(path), null, null, "doubleclick");
			}
		});
		setGuiComponent(tree);
		_scrollPane = new JScrollPane(tree);
	}

	private JTree getMyTree() {
		return (JTree) getGuiComponent();
	}

	private static String entryOf(TreePath path) {
		return ((Entry) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject())._entry;
	}

	/** The selected entry as received, or null. */
	@Override
	public Object getSelection() {
		TreePath path = getMyTree().getSelectionPath();
		return (path == null) ? null : entryOf(path);
	}

	// ===============================================================================
	// doFillTree()
	//
	/** Replaces the whole tree and shows it expanded. */
	private void doFillTree(String val) {
		_root.removeAllChildren();
		String[] entries = RiriSep.separateAtLevel(3, val);
		int len = (entries == null) ? 0 : entries.length;
		DefaultMutableTreeNode[] last = new DefaultMutableTreeNode[len + 1];
		last[0] = _root;
		int deepest = 0;
		for (int i = 0; i < len; i++) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Entry(entries[i]));
			// a depth deeper than any parent so far hangs below the deepest node
			int depth = Math.min(new PelvonoListString(entries[i]).getDepth(), deepest);
			last[depth].add(node);
			last[depth + 1] = node;
			deepest = depth + 1;
		}
		JTree tree = getMyTree();
		((DefaultTreeModel) tree.getModel()).reload();
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
	}

	// ===============================================================================
	// parseSubMsg()
	//
	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		if (cmd.equals("contents")) {
			_ignoreSelectionEvents = true;
			getMyTree().clearSelection();
			doFillTree(val);
			_ignoreSelectionEvents = false;
		}
		else
			return super.parseSubMsg(cmd, val);
		return true;
	}
}
