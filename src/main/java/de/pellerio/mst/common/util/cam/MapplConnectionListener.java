package de.pellerio.mst.common.util.cam;

/**
 * Listener of the connections of managed applications.
 */
public interface MapplConnectionListener {

	public void connected(MapplConnectionEvent e);

	public void disconnected(MapplConnectionEvent e);

	public void timeouted(MapplConnectionEvent e);
}
