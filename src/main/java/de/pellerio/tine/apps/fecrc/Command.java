/*
 * Records who set which property on which device, from where and when, and builds its display text
 * once at construction.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.Date;

public class Command {
	public final String user, address, property, device;
	public final long timestamp;
	private final String name;

	public Command(String user, String address, String property, String device, long timestamp) {
		super();
		this.user = user;
		this.address = address;
		this.device = device;
		this.property = property;
		this.timestamp = timestamp;

		// The timestamp is read as milliseconds since the epoch, and Date prints it in the default
		// time zone; toString returns this fixed text.
		this.name = new Date(this.timestamp) + ": " + this.property + "[" + this.device + "]" + " set by " + this.user
				+ " from " + this.address;
	}

	@Override
	public String toString() {

		return this.name;
	}
}
