/*
 * Holds one row parsed from the Unix watchdog's process listing: name, status, change time and
 * description.
 */
package de.pellerio.tine.apps.fecrc.impl;

class UnixProcessInfo {
	String name;
	String status;
	String statusChange;
	String description;

	UnixProcessInfo(String name, String status, String statusChage,
			String description) {
		super();
		this.name = name;
		this.status = status;
		this.statusChange = statusChage;
		this.description = description;
	}
}
