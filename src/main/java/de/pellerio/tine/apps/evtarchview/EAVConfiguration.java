/*
 * Holds a context and event-server pair with no setters after validated construction; equality and
 * hashing both use the two strings, so pairs with equal strings act as the same map key or set
 * member.
 */
package de.pellerio.tine.apps.evtarchview;

public class EAVConfiguration {

	private String context;
	private String eventServer;

	/**
	 * Both values must be non-null and non-empty, which lets equals dereference them without
	 * checks.
	 */
	public EAVConfiguration(String context, String eventServer) {
		if ((context == null) || (eventServer == null) || (context.length() == 0)
				|| (eventServer.length() == 0)) {
			throw new IllegalArgumentException(
					"Null and empty values not allowed in configuration");
		}
		this.context = context;
		this.eventServer = eventServer;
	}

	public String getContext() {
		return context;
	}

	public String getEventServer() {
		return eventServer;
	}

	/**
	 * Newline-separated: context, then event server.
	 */
	public String toString() {
		return context + "\n" + eventServer + "\n";
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without throwing.
		if (!(obj instanceof EAVConfiguration)) {
			return false;
		}
		EAVConfiguration pmc = (EAVConfiguration) obj;
		if (pmc.context.equals(context) && pmc.eventServer.equals(eventServer)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Field order matters: for strings ("a", "b") the result is 31*97+98 = 3105, but ("b",
		// "a") gives 3135.
		return 31 * context.hashCode() + eventServer.hashCode();
	}
}
