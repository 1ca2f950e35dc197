/*
 * Immutable description of one machine channel: its context, server, property and device, the
 * history and archive sources, a description, a value range, units and a short name. The
 * constructor turns null strings other than the device into "". It also lets the history and
 * archive settings fill each other in.
 */
package de.pellerio.tine.apps.mca;

public class MachineConfiguration
{
	private String context = "";
	private String server = "";
	private String property = "";
	private String device = "";
	private String hstServer = "";
	private String hstProperty = "";
	private String arcServer = "";
	private String arcProperty = "";
	private String description = "";
	/**
	 * The constructor always overwrites both bounds, so NaN remains only when it is passed in.
	 */
	private double max = Double.NaN;
	private double min = Double.NaN;
	private String units;
	private String shortName;

	/**
	 * Note that max comes before min in the argument list.
	 */
	MachineConfiguration(String context, String server, String property, String device, String hstServer, String hstProperty,
	        String arcServer, String arcProperty, String description, double max, double min, String units,
	        String shortName)
	{
		// The parameters shadow the fields, so nulls are replaced before assignment. The device is
		// not replaced and may stay null.
		context = (context == null) ? "" : context;
		server = (server == null) ? "" : server;
		property = (property == null) ? "" : property;
		description = (description == null) ? "" : description;
		hstServer = (hstServer == null) ? "" : hstServer;
		hstProperty = (hstProperty == null) ? "" : hstProperty;
		arcServer = (arcServer == null) ? "" : arcServer;
		arcProperty = (arcProperty == null) ? "" : arcProperty;
		units = (units == null) ? "" : units;
		shortName = (shortName == null) ? "" : shortName;
		this.context = context;
		this.server = server;
		this.property = property;
		this.device = device;
		this.description = description;
		this.hstProperty = hstProperty;
		this.hstServer = hstServer;
		this.arcServer = arcServer;
		this.arcProperty = arcProperty;
		this.min = min;
		this.max = max;
		this.units = units;
		this.shortName = shortName;
		// An empty history property takes the archive one: "" and "P" give "P" for both. Otherwise
		// an empty archive property copies the history one; when both are empty, both stay "".
		if ("".equals(this.hstProperty))
			this.hstProperty = this.arcProperty;
		else if ("".equals(this.arcProperty))
			this.arcProperty = this.hstProperty;

		// For the server only the history side is trimmed. A history server of " " is replaced by
		// the archive server, while a blank archive server is not filled.
		if ("".equals(this.hstServer.trim()))
			this.hstServer = this.arcServer;
		else if ("".equals(this.arcServer))
			this.arcServer = this.hstServer;
	}

	public String getArcProperty()
	{
		return arcProperty;
	}

	public String getArcServer()
	{
		return arcServer;
	}

	public String getContext()
	{
		return context;
	}

	public String getDescription()
	{
		return description;
	}

	public String getUnits()
	{
		return units;
	}

	public String getHstProperty()
	{
		return hstProperty;
	}

	public String getHstServer()
	{
		return hstServer;
	}

	public double getMax()
	{
		return max;
	}

	public double getMin()
	{
		return min;
	}

	public String getDevice()
	{
		return device;
	}

	public String getProperty()
	{
		return property;
	}

	public String getServer()
	{
		return server;
	}

	public String getShortName()
	{
		return shortName;
	}

	/**
	 * The name a configuration list shows.
	 */
	public String toString()
	{
		// Empty when no short name was given, since null becomes "".
		return getShortName();
	}
}
