/*
 * Carries one archiver filter as a bean whose private fields double as its text row.
 * ServiceRecords.toRow writes them as tab-separated columns in declaration order, and fromRow
 * reads them back in the same order. TArchiver reads the filter table with fromRows and hands
 * filters to THistory.setTable for writing. Strings start empty and numbers start at zero, and a
 * missing or unparsable column leaves that start value.
 */
package de.pellerio.tine.histUtils;

/**
 * A filter of the central archiver: data are only archived while the value of the key lies in
 * the valid range (or equals the valid string).
 */
public class DAQFltr
{
	/**
	 * Field order is the column order of the row, so inserting, removing or reordering fields
	 * shifts every later column and misreads rows from the archiver.
	 */
	private String key = "";
	private String tag = "";
	private String description = "";
	/**
	 * Integer columns are parsed as doubles and then truncated, so a column "3.0" sets 3.
	 */
	private int mask;
	private int active;
	private int valid;
	private double validMinimum;
	private int validMinFormat;
	private double validMaximum;
	private int validMaxFormat;
	private int validStringComparitor;
	private String validString = "";

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public int getMask() { return mask; }
	public void setMask(int mask) { this.mask = mask; }
	public int getActive() { return active; }
	public void setActive(int active) { this.active = active; }
	public int getValid() { return valid; }
	public void setValid(int valid) { this.valid = valid; }
	public double getValidMinimum() { return validMinimum; }
	public void setValidMinimum(double v) { validMinimum = v; }
	public int getValidMinFormat() { return validMinFormat; }
	public void setValidMinFormat(int f) { validMinFormat = f; }
	public double getValidMaximum() { return validMaximum; }
	public void setValidMaximum(double v) { validMaximum = v; }
	public int getValidMaxFormat() { return validMaxFormat; }
	public void setValidMaxFormat(int f) { validMaxFormat = f; }
	public int getValidStringComparitor() { return validStringComparitor; }
	public void setValidStringComparitor(int c) { validStringComparitor = c; }
	public String getValidString() { return validString; }
	public void setValidString(String s) { validString = s; }

	@Override
	public String toString() { return ServiceRecords.describe(this); }
}
