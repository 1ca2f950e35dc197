/*
 * Holds one server-table row with four texts, two ints and a flag. The row converts to and from
 * tab-separated text through CdiDbManager.
 */
package de.pellerio.cdi.utils;

import de.pellerio.tine.structUtils.TTaggedStructure;

/** One row of a CDI server's server table: a property it exports, with format, size, timer and history. */
public class CdiSrvEntry extends TTaggedStructure {

	private final String property, device, format, tolerance;
	private final int size, timer;
	private final boolean history;

	public CdiSrvEntry(String property, String device, String format, String tolerance, int size, int timer,
			boolean history) {
		super("CdiSrvEntry");
		this.property = property;
		this.device = device;
		this.format = format;
		this.tolerance = tolerance;
		this.size = size;
		this.timer = timer;
		this.history = history;
	}

	static CdiSrvEntry fromRow(String[] c) {
		// Boolean.parseBoolean yields true only for "true" in any letter case. An empty padded
		// cell or any other text gives false, and a non-numeric size or timer gives 0.
		return new CdiSrvEntry(c[0], c[1], c[2], c[3], CdiDbManager.toInt(c[4]), CdiDbManager.toInt(c[5]),
				Boolean.parseBoolean(c[6]));
	}

	String toRow() {
		// history is written as "true" or "false", which fromRow reads back unchanged.
		return CdiDbManager.row(property, device, format, tolerance, size, timer, history);
	}

	public String getProperty() { return property; }
	public String getDevice() { return device; }
	public String getFormat() { return format; }
	public String getTolerance() { return tolerance; }
	public int getSize() { return size; }
	public int getTimer() { return timer; }
	public boolean getHistory() { return history; }
}
