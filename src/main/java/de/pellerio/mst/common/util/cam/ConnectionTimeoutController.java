/*
 * Watches one awaited application: a non-repeating Swing timer of 5 × 60 × 1000 ms, five minutes,
 * starts in the constructor and calls ConnectionManager.timeout with the path, daemon and port. If
 * ConnectionManager calls stop first, once a matching connection or daemon application appears,
 * the timer never fires.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class ConnectionTimeoutController {
	private final ConnectionManager connectionManager;
	private final McsAppInfo mcsAppInfo;
	private final int port;
	private final Timer timer;
	
	
	private class ConnectionTimeoutListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Swing timers fire on the event dispatch thread, so timeout runs there.
			connectionManager.timeout(mcsAppInfo.getPath(), mcsAppInfo.getDaemon(), port);
		}
		
	}
	
	public ConnectionTimeoutController(final ConnectionManager connectionManager, final McsAppInfo mcsAppInfo, final int port) {
		this.connectionManager = connectionManager;
		this.mcsAppInfo = mcsAppInfo;
		this.port = port;
		
		timer = new Timer(5 * 60 * 1000, new ConnectionTimeoutListener());
		timer.setRepeats(false);
		timer.start();
	}
	
	McsAppInfo getMcsAppInfo() {
		return mcsAppInfo;
	}
	
	int getPort() {
		return port;
	}
	
	void stop() {
		timer.stop();
	}
}
