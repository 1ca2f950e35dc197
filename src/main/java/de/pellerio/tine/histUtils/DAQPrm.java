/*
 * Describes one column of a data-acquisition record and goes through ServiceRecords as a
 * tab-separated row whose columns follow the field declaration order. TArchiver.getDAQKeyInfo
 * reads a key file's parameters this way with fromRows. Fields missing from a row keep their
 * initial values, so size stays 1, the scale factor stays 1 and the offset stays 0.
 */
package de.pellerio.tine.histUtils;

/**
 * A key parameter of the central archiver: one column of a data-acquisition record, with its
 * format, size, units, range, tolerances, plot type and scaling.
 */
public class DAQPrm
{
	/**
	 * Field order defines the row layout, so adding or moving a field shifts the columns of every
	 * row read or written.
	 */
	private String key = "";
	private int format;
	private int size = 1;
	private String units = "";
	/**
	 * Float columns go through Float.parseFloat, and a malformed entry leaves the field at zero
	 * instead of raising an error.
	 */
	private float minimum;
	private float maximum;
	private float absTolerance;
	private float pctTolerance;
	private String plotType = "";
	/**
	 * Starts at 1 rather than the float default 0, and a row that lacks or garbles this column
	 * leaves it at 1.
	 */
	private float scaleFactor = 1;
	private float scaleOffset;
	private String description = "";
	private String associate = "";
	private String boundTo = "";
	private String subSystem = "";

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public int getFormat() { return format; }
	public void setFormat(int format) { this.format = format; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public String getUnits() { return units; }
	public void setUnits(String units) { this.units = units; }
	public float getMinimum() { return minimum; }
	public void setMinimum(float v) { minimum = v; }
	public float getMaximum() { return maximum; }
	public void setMaximum(float v) { maximum = v; }
	public float getAbsTolerance() { return absTolerance; }
	public void setAbsTolerance(float v) { absTolerance = v; }
	public float getPctTolerance() { return pctTolerance; }
	public void setPctTolerance(float v) { pctTolerance = v; }
	public String getPlotType() { return plotType; }
	public void setPlotType(String type) { plotType = type; }
	public float getScaleFactor() { return scaleFactor; }
	public void setScaleFactor(float v) { scaleFactor = v; }
	public float getScaleOffset() { return scaleOffset; }
	public void setScaleOffset(float v) { scaleOffset = v; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getAssociate() { return associate; }
	public void setAssociate(String associate) { this.associate = associate; }
	public String getBoundTo() { return boundTo; }
	public void setBoundTo(String boundTo) { this.boundTo = boundTo; }
	public String getSubSystem() { return subSystem; }
	public void setSubSystem(String subSystem) { this.subSystem = subSystem; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
