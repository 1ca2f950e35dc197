/*
 * Immutable holder for a named configuration's context, description, server, history server,
 * property and device strings. Every value is stored as given except the name, which loses at most
 * one surrounding double quote on each side.
 */
package de.pellerio.tine.apps.operationhistory;

public class Configuration {

	private final String name;
	private final String description;
	private final String server;
	private final String historyServer;
	private final String property;
	private final String device;
	private final String context;

	public Configuration(String name, String context, String description, String server, String historyServer,
			String property, String device) {
		// strip surrounding quotes
		if ((name.length() > 0) && (name.charAt(0) == '\"')) {
			name = name.substring(1);
		}
		if (name.endsWith("\"")) {
			name = name.substring(0, name.length() - 1);
		}
		this.name = name;
		this.context = context;
		this.description = description;
		this.server = server;
		this.historyServer = historyServer;		
		this.property = property;
		this.device = device;
	}

	public String getContext() {
		return this.context;
	}

	public String getDescription() {
		return this.description;
	}

	public String getDevice() {
		return this.device;
	}

	public String getProperty() {
		return this.property;
	}

	public String getServer() {
		return this.server;
	}

	public String getName() {
		return this.name;
	}
	
	public String getHistoryServer() {
		return this.historyServer;
	}

}
