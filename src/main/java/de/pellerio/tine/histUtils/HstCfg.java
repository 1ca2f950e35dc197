/*
 * Holds one viewer trace: its address, naming and units, index and sub-index, drawing and graph
 * modes, range and scaling. ServiceRecords.describe gives toString one "name: value" line per
 * field in declaration order. The same order defines the columns when the bean goes through
 * ServiceRecords.toRow or fromRow.
 */
package de.pellerio.tine.histUtils;

/**
 * One trace of an archive viewer configuration: the archived address with its name, units,
 * drawing and scaling.
 */
public class HstCfg
{
	private String context = "";
	private String server = "";
	private String device = "";
	private String property = "";
	/**
	 * Has a getter but no setter, so from outside it only gets a value when ServiceRecords.fromRow
	 * sets fields by reflection.
	 */
	private String name = "";
	private String description = "";
	private String units = "";
	private int index;
	private int subIndex;
	private int drawMode;
	private int graphMode;
	private float min;
	private float max;
	/**
	 * Scale starts at 1, while offset and range start at 0, and a missing column leaves these
	 * starts in place.
	 */
	private float scale = 1;
	private float offset;

	public String getContext() { return context; }
	public void setContext(String context) { this.context = context; }
	public String getServer() { return server; }
	public void setServer(String server) { this.server = server; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public String getProperty() { return property; }
	public void setProperty(String property) { this.property = property; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getUnits() { return units; }
	public void setUnits(String units) { this.units = units; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public int getSubIndex() { return subIndex; }
	public void setSubIndex(int subIndex) { this.subIndex = subIndex; }
	public int getDrawMode() { return drawMode; }
	public void setDrawMode(int mode) { drawMode = mode; }
	/**
	 * getPlot below returns this same field, so both getters always agree.
	 */
	public int getGraphMode() { return graphMode; }
	public void setGraphMode(int mode) { graphMode = mode; }
	/** @return how the trace is plotted (its graph mode) */
	public int getPlot() { return graphMode; }
	public float getMin() { return min; }
	public void setMin(float min) { this.min = min; }
	public float getMax() { return max; }
	public void setMax(float max) { this.max = max; }
	public float getScale() { return scale; }
	public void setScale(float scale) { this.scale = scale; }
	public float getOffset() { return offset; }
	public void setOffset(float offset) { this.offset = offset; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
