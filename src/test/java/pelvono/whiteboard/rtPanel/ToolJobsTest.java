/*
 * Runs the console, message tool and props editor against a whiteboard server in a fresh domain,
 * next to a Recorder portal named other that sends what peer programs would send and records what
 * the tools send to it. send builds messages from other, and each tool's answer is checked either
 * in its panel text, awaited with await, or taken from a recorder with next. Windows are found by
 * title with panel and their parts by name with gui.
 */
package pelvono.whiteboard.rtPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pelvono.whiteboard.rtPanel.WbTestKit.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pelvono.models.PelvonoModelPortal;
import pelvono.sm.SystemMessage;
import pelvono.tools.ConsolePortal;
import pelvono.tools.PelvonoMessageSenderTool;
import pelvono.whiteboard.SmPortalWhiteboard;

/**
 * The console, message tool and props editor jobs, as a user does them: the whiteboard server and
 * the tool in a fresh domain; clicks and menu picks are made on the tool's window, and a test portal
 * sends what other programs would send.
 */
public class ToolJobsTest {

	/**
	 * The domain and broker args from WbTestKit, copied by with for each tool.
	 */
	static HashMap<String,String> _args = args();
	static SmPortalWhiteboard _wb;
	static Recorder _other;

	@BeforeClass
	public static void start() {
		_wb = new SmPortalWhiteboard(_args);
		_other = new Recorder(_args, "other", false);
	}

	@AfterClass
	public static void stop() {
		_other.close();
		_wb.close();
	}

	/**
	 * A copy of the shared args with the given key and value pairs added, so tests never change
	 * _args.
	 */
	static HashMap<String,String> with(String... kv) {
		HashMap<String,String> args = new HashMap<String,String>(_args);
		for (int i = 0; i < kv.length; i += 2)
			args.put(kv[i], kv[i + 1]);
		return args;
	}

	/**
	 * A payload starting with ^ is parsed as riri text; anything else is put as one plain value.
	 */
	static void send(String dest, String api, Object payload) {
		SystemMessage sm = new SystemMessage(dest, api, null, null);
		if (payload instanceof String && ((String) payload).startsWith("^"))
			sm.addRiriString((String) payload);
		else
			sm.getPayload().put((String) payload);
		_other.sendSmToCell(sm);
	}

	static void await(JTextArea pane, String text) throws Exception {
		WbTestKit.await(() -> pane.getText().contains(text));
	}

	@Test
	public void console() throws Exception {
		// Receives the nodeAdmin message the console sends when its window closes.
		Recorder admin = new Recorder(_args, "administrator", true);
		// closeAdminOnClose true is what makes closing the window send closeExit to the
		// administrator.
		new ConsolePortal(null, with("channel", "admin", "closeAdminOnClose", "true", "title", "console " + _args.get("domain")));
		RtPanel panel = panel("console " + _args.get("domain"));
		JTextArea transcript = gui(panel, "transcript");
		JTextArea log = gui(panel, "log");
		send("admin", "log", "hello transcript");
		await(transcript, "hello transcript");
		send("log", "error", "an error " + _args.get("domain"));
		await(log, "an error " + _args.get("domain"));
		pick(log, "Clear Log");
		assertTrue(onEdt(() -> log.getText().isEmpty()));

		// Registers an app under tools/hello whose action topic is other/run, so running it
		// reaches the other recorder.
		send("admin", "register", "^choose+path=tools/hello+actionTopic=other/run^hello+a=1");
		JTree apps = gui(panel, "apps");
		WbTestKit.await(() -> apps.getRowCount() == 2);
		// Double-clicking the app sends its omap, a=1, to other/run; Run App below sends the hello
		// omap.
		doubleClick(apps, 1);
		assertEquals("1", _other.next("run").nextOmap().get("a"));
		pick(apps, "Run App");
		assertEquals("hello", _other.next("run").nextOmap().getName());

		Frame frame = (Frame) SwingUtilities.getWindowAncestor(panel);
		// Closing the window must produce closeExit on the administrator portal.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals("closeExit", admin.next("nodeAdmin").nextOmap().getName());
		admin.close();
	}

	@Test
	public void messageTool() throws Exception {
		PelvonoMessageSenderTool tool = new PelvonoMessageSenderTool(null, with());
		RtPanel panel = panel("Message Tool to " + _args.get("domain"));
		JTree examples = gui(panel, "examples");
		JTextArea message = gui(panel, "message");
		JTextArea transcript = gui(panel, "transcript");
		onEdt(() -> examples.setSelectionRow(0));	// a folder: nothing happens
		onEdt(() -> examples.setSelectionRow(1));
		await(message, "^ping");
		pick(message, "Send Msg");
		await(transcript, "mqttId");	// the sync ping's reply

		// Relabels the view, adds a button and a graph pane to it and builds it; the window title
		// then becomes relabelled.
		onEdt(() -> message.setText("/wb/action/id\n^top+label=relabelled\n"
				+ "^subpane+class=Button+identifier=b1+owner=top+frameRatio=0@10;10@0+contents=Press\n"
				+ "^subpane+class=GraphPane+identifier=g1+owner=top+frameRatio=10@20;20@10+contents=1,2,3,5\n^+command=createView"));
		pick(message, "Send Msg");
		panel("relabelled");
		ChartPanel graph = gui(panel, "g1");
		WbTestKit.await(() -> graph.getChart());
		// Pressing the button sends its identifier, b1, which the transcript shows.
		pick(panel, "Press");
		await(transcript, "b1");

		// A prompt dialog whose reply, the answered name, lands in the transcript.
		onEdt(() -> message.setText("/wb/action/id\n^dialog+type=prompt+selector=p1+replySelector=p1+label=Name"));
		pick(message, "Send Msg");
		answer("bob");
		await(transcript, "bob");

		onEdt(() -> message.setText("/other/testRiri\n^a+x=1\n^b+y=2\n^c+z=3"));	// every line goes into the text
		pick(message, "Send Msg");
		assertTrue(((String) _other.next("testRiri").getPayload().getObject()).endsWith("^b+y=2^c+z=3"));
		// A target line with only a comment after it still sends a message, which next receives.
		onEdt(() -> message.setText("/other/bare\n// a comment, no body"));
		pick(message, "Send Msg");
		_other.next("bare");
		tool.close();
	}

	@Test
	public void propsEditor() throws Exception {
		Recorder victim = new Recorder(_args, "victim", false) {
			@Override
			public void handleAdminMessage(SystemMessage sm) {	// keeps the set of Edit Prop
				if (sm.getPayload().ifNextOmapName("set"))
					_got.add(sm);
				else
					super.handleAdminMessage(sm);
			}
		};
		PelvonoModelPortal tool = new PelvonoModelPortal(null, with("model", "pelvono.tools.PelvonoPropsEditorModel"));
		String domain = _args.get("domain");
		RtPanel panel = panel("props for domain " + domain);
		JList<?> apps = gui(panel, "apps");
		// The apps list fills as each portal of the domain answers the refresh.
		pick(apps, "Refresh");
		// victim's row is picked once all five portals of the test have answered (the whiteboard server
		// and this view, other, victim, the editor): each reply resends the list in HashMap order
		WbTestKit.await(() -> {
			for (int i = 0; i < apps.getModel().getSize(); i++)
				if ((apps.getModel().getSize() == 5) && apps.getModel().getElementAt(i).toString().equals("victim : victim")) {
					apps.setSelectedIndex(i);
					return true;
				}
			return false;
		});
		JList<?> ping = gui(panel, "ping");
		JTable props = gui(panel, "props");
		WbTestKit.await(() -> ping.getModel().getSize() > 0 && props.getRowCount() > 0);
		// The ping list of the picked portal starts with its node name.
		assertEquals("nodeName : victim", ping.getModel().getElementAt(0).toString());
		onEdt(() -> props.setRowSelectionInterval(0, 0));
		String prop = onEdt(() -> props.getValueAt(0, 0).toString());
		pick(props, "Edit Prop");
		answer("v2");
		// Edit Prop sends victim a set omap holding the first property with the answered value.
		assertEquals("v2", victim.next("nodeAdmin").nextOmap().get(prop));
		pick(apps, "Kill");
		// Kill closes the victim portal, which counts down its _closed latch.
		assertTrue(victim._closed.await(30, TimeUnit.SECONDS));

		JMenuBar guru = ((JFrame) SwingUtilities.getWindowAncestor(panel)).getJMenuBar();
		// Domain switches the editor to the answered domain and Local back to its own, each shown
		// by the window title.
		pick(guru, "Domain");
		answer("elsewhere");
		panel("props for domain elsewhere");
		pick(guru, "Local");
		panel("props for domain " + domain);
		tool.close();
	}
}
