/*
 * Holds the four strings that make up one configuration (name, context, system, server); only code
 * in this package can construct one. clone builds a new instance that shares the same string
 * references.
 */
package de.pellerio.tine.apps.amv;

public class AMVConfiguration implements Cloneable {

	private String name;
	private String context;
	private String system;
	private String server;

	AMVConfiguration(String name, String context, String system, String server) {
		this.name = name;
		this.context = context;
		this.system = system;
		this.server = server;

	}

	public String getName() {
		return name;
	}

	public String getContext() {
		return context;
	}

	public String getServer() {
		return server;
	}

	public String getSystem() {
		return system;
	}

	@Override
	protected AMVConfiguration clone() throws CloneNotSupportedException {
		return new AMVConfiguration(name, context, system, server);
	}

}
