/*
 * JMX management interface implemented by ConnectionManager: clients get a port for an application
 * and host, give it back by disconnecting, and read the connection count.
 */
package de.pellerio.mst.common.util.cam;

/**
 * An interface for the central application manager
 *
 */
public interface ConnectionManagerMBean {
	public int getPort(String applicationId, String host, int preferedPortNo);
	public int getPort(String applicationId, int preferedPortNo);
	public int getConnectionsNumber();
	public int disconnect(String applicationId, String host, int port);
	public int disconnect(String applicationId, int port);
}
