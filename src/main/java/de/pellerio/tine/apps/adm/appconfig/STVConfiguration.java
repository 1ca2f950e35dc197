/*
 * Extends a channel address with the trace viewer's display settings for that channel, set only
 * through the full constructor and read through getters. The no-argument constructor leaves the
 * address and text fields null and the numbers at zero.
 */
package de.pellerio.tine.apps.adm.appconfig;

/**
 * Trace viewer channel configuration, as stored on the archive server (HstCfg): index and sub
 * index in the trace, units, scale, offset, limits, description, plot style and draw mode.
 */
public class STVConfiguration extends DeviceConfiguration {

	private int index;
	private int subIndex;
	private String units;
	private double scale;
	private double offset;
	private double max;
	private double min;
	private String description;
	private int plot;
	private int drawMode;

	public STVConfiguration() {
		super();
	}

	/**
	 * Each argument goes to the field of the same name; callers must pass max before min, in that
	 * order.
	 */
	public STVConfiguration(String context, String server, String device, String property, int index, int subIndex,
			String units, double scale, double offset, double max, double min, String description, int plot,
			int drawMode) {
		super(context, server, device, property);
		this.index = index;
		this.subIndex = subIndex;
		this.units = units;
		this.scale = scale;
		this.offset = offset;
		this.max = max;
		this.min = min;
		this.description = description;
		this.plot = plot;
		this.drawMode = drawMode;
	}

	public int getIndex() {
		return index;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public String getUnits() {
		return units;
	}

	public double getScale() {
		return scale;
	}

	public double getOffset() {
		return offset;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	public String getDescription() {
		return description;
	}

	public int getPlot() {
		return plot;
	}

	public int getDrawMode() {
		return drawMode;
	}

	@Override
	public String toString() {
		// Shows description, property and device, leaving out context and server; e.g. description
		// Beam, property CURRENT, device D1 give "Beam: CURRENT [D1]".
		return description + ": " + getProperty() + " [" + getDevice() + "]";
	}
}
