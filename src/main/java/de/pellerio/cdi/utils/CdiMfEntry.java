/*
 * Holds one manifest row of three texts and three ints. It is built from, and written back to, a
 * tab-separated row through CdiDbManager.
 */
package de.pellerio.cdi.utils;

import de.pellerio.tine.structUtils.TTaggedStructure;

/** One row of a CDI server's manifest: a bus with its library, environment, id and settings. */
public class CdiMfEntry extends TTaggedStructure {

	private final String bus, lib, env;
	private final int id, simulate, threshold;

	public CdiMfEntry(String bus, String lib, String env, int id, int simulate, int threshold) {
		super("CdiMfEntry");
		this.bus = bus;
		this.lib = lib;
		this.env = env;
		this.id = id;
		this.simulate = simulate;
		this.threshold = threshold;
	}

	static CdiMfEntry fromRow(String[] c) {
		// Cells 3 to 5 become ints, and an empty or non-numeric cell gives 0. Padded cells after
		// column 5 are ignored.
		return new CdiMfEntry(c[0], c[1], c[2], CdiDbManager.toInt(c[3]), CdiDbManager.toInt(c[4]), CdiDbManager.toInt(c[5]));
	}

	String toRow() {
		// The column order matches fromRow, so a written row reads back alike.
		return CdiDbManager.row(bus, lib, env, id, simulate, threshold);
	}

	public String getBus() { return bus; }
	public String getLib() { return lib; }
	public String getEnv() { return env; }
	public int getId() { return id; }
	public int getSimulate() { return simulate; }
	public int getThreshold() { return threshold; }
}
