/*
 * Holds one channel's address (context, server, device, property) and a mutable editing status
 * that starts at CLEAN. Only the full constructor sets the address, and it has no setters
 * afterwards.
 */
package de.pellerio.tine.apps.adm.appconfig;

/**
 * One channel of a viewer configuration: the address context/server/device/property and the
 * editing status of the entry.
 */
public class DeviceConfiguration {

	private String context;
	private String server;
	private String device;
	private String property;
	private Status status = Status.CLEAN;

	public DeviceConfiguration() {
	}

	public DeviceConfiguration(String context, String server, String device, String property) {
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = property;
	}

	public String getContext() {
		return context;
	}

	public String getServer() {
		return server;
	}

	public String getDevice() {
		return device;
	}

	public String getProperty() {
		return property;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Joins the parts into a slash path, e.g. context A, server S, device D, property P give
		// /A/S/D/P; a null part prints as null.
		return "/" + context + "/" + server + "/" + device + "/" + property;
	}
}
