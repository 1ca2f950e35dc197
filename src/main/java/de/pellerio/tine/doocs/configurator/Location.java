/*
 * Names one location by facility, device and location. It displays as the location part alone,
 * gives the slash-joined full path on request, and orders by location name only.
 */
package de.pellerio.tine.doocs.configurator;

public class Location implements Comparable<Location> {
	public final String facility;
	public final String device;
	public final String location;
	
	public Location(String facility, String device, String location) {
		super();
		this.facility = facility;
		this.device = device;
		this.location = location;
	}
	
	@Override
	public String toString() {
		return location;
	}
	
	public String getFullName() {
		return facility + "/" + device + "/" + location;
	}
	
	@Override
	public int compareTo(Location o) {
		return location.compareTo(o.location);
	}
}
