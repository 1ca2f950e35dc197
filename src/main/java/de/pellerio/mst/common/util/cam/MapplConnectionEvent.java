package de.pellerio.mst.common.util.cam;

/**
 * A managed application connected to, disconnected from or did not reach the manager in time.
 */
public class MapplConnectionEvent {

	private final String id;
	private final int port;
	private final String daemon;
	private final boolean tcpIp;
	private final boolean jmx;

	public MapplConnectionEvent(String id, int port, String daemon, boolean tcpIp) {
		this(id, port, daemon, tcpIp, false);
	}

	/**
	 * @param jmx true if the application itself registered over JMX.
	 */
	public MapplConnectionEvent(String id, int port, String daemon, boolean tcpIp, boolean jmx) {
		this.id = id;
		this.port = port;
		this.daemon = daemon;
		this.tcpIp = tcpIp;
		this.jmx = jmx;
	}

	public String getId() {
		return id;
	}

	public int getPort() {
		return port;
	}

	public String getDaemon() {
		return daemon;
	}

	public boolean isTcpIpbasedConnection() {
		return tcpIp;
	}

	public boolean isJmx() {
		return jmx;
	}

	@Override
	public String toString() {
		return id + "@" + daemon + ":" + port + (tcpIp ? " (tcp/ip)" : "") + (jmx ? " (jmx)" : "");
	}
}
