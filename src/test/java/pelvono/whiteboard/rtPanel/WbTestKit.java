package pelvono.whiteboard.rtPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.whiteboard.Whiteboard;

/** Helpers for the whiteboard tests: a recording portal, the widgets of a shown view, clicks. */
public class WbTestKit {

	/** Broker from the system property, a fresh domain and whiteboard channel. */
	public static HashMap<String,String> args() {
		HashMap<String,String> args = new HashMap<String,String>();
		args.put("broker", System.getProperty("broker", "tcp://localhost:1883"));
		args.put("domain", "t" + PelvonoAppPortal.shortUUID());
		args.put("wbChannel", "wb" + PelvonoAppPortal.shortUUID());
		return args;
	}

	/** A portal keeping every message it gets; with keepAdmin also the nodeAdmin ones. */
	public static class Recorder extends PelvonoAppPortal {
		public LinkedBlockingQueue<SystemMessage> _got = new LinkedBlockingQueue<SystemMessage>();
		public CountDownLatch _closed = new CountDownLatch(1);
		private boolean _keepAdmin;

		public Recorder(HashMap<String,String> args, String channel, boolean keepAdmin) {
			_keepAdmin = keepAdmin;
			_channel = channel;
			initConnection(args);
			createConnection(null);
		}

		@Override
		public void passSmToApp(SystemMessage sm) {
			_got.add(sm);
		}

		@Override
		public void handleAdminMessage(SystemMessage sm) {
			if (_keepAdmin)
				_got.add(sm);
			else
				super.handleAdminMessage(sm);
		}

		@Override
		public void close() {
			super.close();
			_closed.countDown();
		}

		/** The next message with this api (others are dropped), within 30 s. */
		public SystemMessage next(String api) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				SystemMessage sm = _got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (sm != null && sm.getApi().equals(api))
					return sm;
			}
			throw new AssertionError("no " + api + " message");
		}

		/** The omap of the next event from a view. */
		public SmOmap nextEvent() throws InterruptedException {
			return next("action").nextOmap();
		}
	}

	// ===============================================================================
	// the event thread

	public static <T> T onEdt(Supplier<T> s) throws Exception {
		ArrayList<T> r = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> r.add(s.get()));
		return r.get(0);
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Polls s on the event thread until it gives non-null (or true), for 30 s. */
	public static <T> T await(Supplier<T> s) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = onEdt(s);
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	// ===============================================================================
	// windows and widgets

	/** The panel of the shown whiteboard window whose title contains the text. */
	public static RtPanel panel(String title) throws Exception {
		return await(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof Whiteboard && f.isShowing() && f.getTitle().contains(title))
					return (RtPanel) ((Whiteboard) f).getContentPane().getComponent(0);
			}
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends JComponent> T gui(RtPanel panel, String id) throws Exception {
		return (T) await(() -> panel.getWidgetNamed(id) == null ? null : panel.getWidgetNamed(id).getGuiComponent());
	}

	/** Clicks the button or menu item with this text inside c (a popup is a child of its owner). */
	public static void pick(Container c, String text) throws Exception {
		AbstractButton b = await(() -> find(c, text));
		onEdt(() -> b.doClick());
	}

	private static AbstractButton find(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents()
				: (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			AbstractButton b = find(child, text);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Double-clicks the row of a tree, as the mouse does: the first press selects it. */
	public static void doubleClick(JTree tree, int row) throws Exception {
		onEdt(() -> {
			Rectangle r = tree.getRowBounds(row);
			for (int n = 1; n <= 2; n++) {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(),
							id == MouseEvent.MOUSE_CLICKED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, n, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** Types the text into the shown input dialog and presses OK. */
	public static void answer(String text) throws Exception {
		JDialog d = await(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					return (JDialog) w;
			}
			return null;
		});
		onEdt(() -> ((JTextField) findField(d)).setText(text));
		pick(d, "OK");
	}

	private static Component findField(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField)
				return child;
			if (child instanceof Container && findField((Container) child) != null)
				return findField((Container) child);
		}
		return null;
	}
}
