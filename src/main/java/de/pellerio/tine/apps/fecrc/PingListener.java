/*
 * Callbacks for one ping's start, completion and abort, plus three further completion callbacks
 * named icmp, daemon and server.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.EventListener;

public interface PingListener extends EventListener {
	public void pingCompleted(PingEvent e);
	public void pingStarted(PingEvent e);
	public void pingAborted(PingEvent e);

	public void icmpCompleted(PingEvent e);
	public void daemonCompleted(PingEvent e);
	public void serverCompleted(PingEvent e);
}
