/*
 * Holds the four address parts of one recorded channel as plain strings. Each starts empty rather
 * than null, and each has a getter and a setter that check nothing.
 */
package de.pellerio.tine.eventArchive;

/**
 * A channel of a transient recorder: the address of the recorded property.
 */
public class TrgChn {
	private String context = "";
	private String server = "";
	private String device = "";
	private String property = "";

	public String getContext() { return context; }
	public void setContext(String context) { this.context = context; }
	public String getServer() { return server; }
	public void setServer(String server) { this.server = server; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public String getProperty() { return property; }
	public void setProperty(String property) { this.property = property; }
}
