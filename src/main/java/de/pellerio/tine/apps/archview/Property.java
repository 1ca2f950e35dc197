/*
 * Immutable record of one property: its name, context, server, device, description, units, plot
 * range, history server and history path. The constructor replaces every null string with "", so
 * no getter returns null and equals can call equals on each string field directly. Sorting uses
 * the history path alone, while equals and hashCode use all eleven fields. As a result, two
 * properties with the same path but a different description compare as 0 yet are not equal.
 * toString shows the description.
 */
package de.pellerio.tine.apps.archview;

import java.util.Objects;

/**
 * Holds Data for one Property.
 */
public class Property implements Comparable<Property> {
	private final String name;
	private final String context;
	private final String server;
	private final String property;
	private final String deviceName;
	private final String description;
	private final String units;
	private final double plotMin;
	private final double plotMax;
	private final String historyServer;
	private final String historyProperty;

	/**
	 * hServer is stored as historyServer and hPath as historyProperty. The plot limits are kept as
	 * given, with no defaulting.
	 */
	Property(String name, String context, String server, String property, String deviceName, String description,
			String units, double plotMin, double plotMax, String hServer, String hPath) {
		this.name = name == null ? "" : name;
		this.context = context == null ? "" : context;
		this.server = server == null ? "" : server;
		this.property = property == null ? "" : property;
		this.deviceName = deviceName == null ? "" : deviceName;
		this.description = description == null ? "" : description;
		this.units = units == null ? "" : units;
		this.plotMin = plotMin;
		this.plotMax = plotMax;
		this.historyServer = hServer == null ? "" : hServer;
		this.historyProperty = hPath == null ? "" : hPath;
	}

	public String getHistoryServer() {
		return historyServer;
	}

	public String getHistoryProperty() {
		return historyProperty;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the device
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the plotMax
	 */
	public double getPlotMax() {
		return plotMax;
	}

	/**
	 * @return the plotMin
	 */
	public double getPlotMin() {
		return plotMin;
	}

	/**
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @return the units
	 */
	public String getUnits() {
		return units;
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public int compareTo(Property o) {
		// Example: history paths "a/x" and "a/y" sort a/x first, whatever the other fields hold.
		return historyProperty.compareTo(o.historyProperty);
	}

	@Override
	public int hashCode() {
		// Hashes the same eleven fields that equals compares, so equal properties always get equal
		// hash codes.
		return Objects.hash(context,description,deviceName,historyProperty,historyServer,
				name,plotMax,plotMin,property,server,units);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Property)) {
			return false;
		}
		Property p = (Property)obj;
		return (
			p.context.equals(context) &&
			p.description.equals(description) &&
			p.deviceName.equals(deviceName) &&
			p.historyProperty.equals(historyProperty) &&
			p.historyServer.equals(historyServer) &&
			p.name.equals(name) &&
			p.plotMax == plotMax &&
			p.plotMin == plotMin &&
			p.property.equals(property) &&
			p.server.equals(server) &&
			p.units.equals(units)
		);
	}
}
