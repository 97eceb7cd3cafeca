/*
 * Operations a top-level whiteboard panel offers its components: sending system messages with or
 * without waiting for a reply, subscribing to channels, update listeners, menu bar, exit and mode
 * queries.
 */
package pelvono.whiteboard.rtPanel;

import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JMenuBar;

import pelvono.sm.SystemMessage;

public interface WbTopPanelInterface {
	public abstract String getSmReceiveChannel();
	abstract void setJMenuBar(JMenuBar mb);
	public boolean smEchoMode();
	abstract void doExit(WindowEvent e, boolean force);
	public void setUpdateChannel(String channelName, ActionListener listener);
	public abstract boolean sendSm(SystemMessage sm);
	public abstract SystemMessage sendSyncSm(SystemMessage sm);
	public abstract boolean isPelvono();
    public void addSubscription(String channel);
}
