package de.pellerio.cdi.utils;

import de.pellerio.tine.structUtils.TTaggedStructure;

/** One row of a CDI server's schedule table: a property and device scheduled with a tolerance. */
public class CdiSchEntry extends TTaggedStructure {

	private final String prp, dev, tol;

	public CdiSchEntry(String prp, String dev, String tol) {
		super("CdiSchEntry");
		this.prp = prp;
		this.dev = dev;
		this.tol = tol;
	}

	static CdiSchEntry fromRow(String[] c) {
		return new CdiSchEntry(c[0], c[1], c[2]);
	}

	String toRow() {
		return CdiDbManager.row(prp, dev, tol);
	}

	public String getPrp() { return prp; }
	public String getDev() { return dev; }
	public String getTol() { return tol; }
}
