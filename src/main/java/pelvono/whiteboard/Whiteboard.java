/*
 * A Swing frame that shows an RtPanel and links it to its SmPortalWhiteboard. Incoming messages
 * are filtered in receiveSystemMessage before they reach the panel, and the panel's outgoing sends
 * and subscriptions go through the portal. Closing the window runs doExit, then closeView, then
 * the portal's close. That close calls closeView again, and the nulled _topPanel makes the second
 * call return at once.
 */
package pelvono.whiteboard;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import pelvono.sm.SystemMessage;
import pelvono.whiteboard.rtPanel.RtPanel;
import pelvono.whiteboard.rtPanel.WbTopPanelInterface;

/**
 * Whiteboard frame hosting an RtPanel; system messages are passed on to the panel.
 */
public class Whiteboard extends JFrame implements WbTopPanelInterface {
	private RtPanel _topPanel = new RtPanel(this);
	private static Random _random = new Random();

	private SmPortalWhiteboard _portal;


	/**
	 * Construct and show the application.
	 */
	public Whiteboard(SmPortalWhiteboard conn) {
		super( "Whiteboard" );
		_portal = conn;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		guiInit();

		try {
			// This icon replaces the one set in guiInit when its resource loads; any failure is
			// swallowed and the earlier icon stays.
			setIconImage(new ImageIcon(getClass().getResource("icon_ball-32.png")).getImage());
		} catch(Exception e) {}

		Toolkit.getDefaultToolkit().getScreenSize();

		// The window is placed at a random position between 20 and 219 pixels on each axis, so
		// several views do not stack exactly.
		int xloc = _random.nextInt( 200 ) + 20;
		int yloc = _random.nextInt( 200 ) + 20;
		setLocation(xloc, yloc);
		setSize(300,200);

		setVisible(true);
	}

	private void guiInit() {
		try {
			setIconImage(new ImageIcon(getClass().getResource("CassiniBall.png")).getImage());
		}
		catch( Exception e ) {}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add( _topPanel, BorderLayout.CENTER);
	}

	public void smEchoMode( boolean b ) {

	}

	@Override
	public boolean smEchoMode() {
		return false;
	}

	private void doResizeableEmitPanel() {}

	@Override
	public String getSmReceiveChannel() {
		// The channel is the portal's own channel, used to match replies and updates to this view.
		return new String( _portal.getConnectionId() );
	}

	// runs the action on the Swing event dispatch thread
	class RunFromSwingThread {
		private ActionListener _actionListener;
		private ActionEvent _actionEvent;

		public RunFromSwingThread(ActionListener action, ActionEvent event) {
			_actionListener = action;
			_actionEvent = event;
			// Building an instance is enough to run the action: it is queued on the event dispatch
			// thread, and the constructor returns before the action runs.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_actionListener.actionPerformed(_actionEvent);
				}
			});
		}
	}


	/**
	 * Passes "action" messages and messages on this portal's channel to the panel.
	 */
	public void receiveSystemMessage(SystemMessage sm) {
		String channel = sm.getChannel();
		if( channel == null )
			return;  // malformed msg nothing to do
		// "action" messages pass on any channel; every other message passes only when its channel
		// equals this portal's channel.
		if( sm.getApi().equals("action") || new String(_portal.getConnectionId()).equals(channel))
		    _topPanel.receiveSystemMessage(sm);
	}

	@Override
	public void doExit(WindowEvent e, boolean promptUser) {
		// The view closes before the portal does; the portal's close then finds _topPanel null and
		// skips a second teardown.
		closeView(e);
		_portal.close();
	}

	public void closeView(WindowEvent e) {
		if( _topPanel == null )
			return;

		_topPanel.closeDownAllWidgets();
		// Asks the provider to unsubscribe this portal before the frame is hidden and disposed.
		_portal.closeApp();

		setVisible(false);
		// The event goes to the frame's default handling only when a real window event started the
		// close; the portal passes null.
		if( e != null )
			super.processWindowEvent(e);
		_topPanel = null;

		dispose();

	}

    /* window closing triggers the exit of the whiteboard */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// WINDOW_CLOSING is taken over so that closing the window also closes the portal; other
		// window events keep their default handling.
		if( e.getID() == WindowEvent.WINDOW_CLOSING ) {
			doExit(e, true);
		} else {
			super.processWindowEvent(e);
		}
	}

	@Override
	public boolean sendSm(SystemMessage sm) { return _portal.sendSmToCell(sm);}

    @Override
    public  boolean isPelvono() {return true;}

    @Override
    public SystemMessage sendSyncSm(SystemMessage sm){
        // Each sync send takes a fresh id from the portal.
        return _portal.sendSyncSmToCell( sm, _portal.nextSyncId());
    }
    @Override
    public void addSubscription(String sub) { _portal.subscribe(sub); }
	@Override
	public void setUpdateChannel(String smChannel, ActionListener actionListener) {}

}
