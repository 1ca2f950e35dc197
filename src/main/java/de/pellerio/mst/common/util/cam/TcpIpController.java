package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.cam.tcpIpSupport.TcpIpConnector;

import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls an application connected through the TcpIpConnector. The client's session is looked up
 * by port on every call, as it is registered only once the port is handed out; listeners added
 * before that wait in the TcpIpConnector for the session.
 */
public class TcpIpController implements AppController {

	private final String applicationId;
	private final String host;
	private final int port;
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

	public TcpIpController(String applicationId, String daemon, int port, ConnectionManager connectionManager) {
		this.applicationId = applicationId;
		this.host = daemon;
		this.port = port;
	}

	private TcpIpConnector.Session session() {
		return TcpIpConnector.findSession(port);
	}

	@Override
	public void addListener(ActionListener listener) {
		listeners.add(listener);
		TcpIpConnector.addListener(port, listener);
	}

	@Override
	public void removeListener(ActionListener listener) {
		listeners.remove(listener);
		TcpIpConnector.removeListener(port, listener);
	}

	@Override
	public void cleanup() {
		for (ActionListener l : listeners) {
			TcpIpConnector.removeListener(port, l);
		}
		listeners.clear();
	}

	@Override
	public FrameGeometry[] getFramesGeometry() {
		TcpIpConnector.Session s = session();
		return s == null ? new FrameGeometry[0] : s.getFrames();
	}

	@Override
	public void setFrameGeometry(CAMframeControlProxy proxy, FrameGeometry fg) {
		TcpIpConnector.Session s = session();
		if (s != null) {
			s.setGeometry(fg);
		}
	}

	@Override
	public void setFramesGeometry(FrameGeometry[] fg) {
		for (FrameGeometry f : fg) {
			setFrameGeometry(null, f);
		}
	}

	/**
	 * Asks the client to close; false if it is not connected.
	 */
	@Override
	public boolean kill() {
		TcpIpConnector.Session s = session();
		if (s == null) {
			return false;
		}
		s.sendClose();
		return true;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return applicationId + "@" + host + ":" + port + " (tcp/ip)";
	}
}
