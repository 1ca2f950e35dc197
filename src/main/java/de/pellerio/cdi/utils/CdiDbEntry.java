/*
 * Holds one address-table row as fifteen text columns and three numbers. It converts the row to
 * and from the tab-separated text that CdiDbManager reads and writes. Its fields are final and are
 * set only in the constructor.
 */
package de.pellerio.cdi.utils;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * One row of a CDI server's address table (cdiaddr): a device name with its bus, line, address,
 * format, access and rules, as the CDI server stores it.
 */
public class CdiDbEntry extends TTaggedStructure {

	/**
	 * text keeps the constructor's string parameters in order without line, number and interval,
	 * so index 7 is mask and index 14 is ruleSend; each getter reads its fixed index.
	 */
	final String[] text;
	final int line, number, interval;

	public CdiDbEntry(String devName, String bus, String description, String baseAddress, String addrParameters,
			String addrMap, String access, int line, int number, int interval, String mask, String pattern,
			String tolerance, String format, String input, String limit, String ruleRecv, String ruleSend) {
		super("CdiDbEntry");
		this.text = new String[] { devName, bus, description, baseAddress, addrParameters, addrMap, access, mask,
				pattern, tolerance, format, input, limit, ruleRecv, ruleSend };
		this.line = line;
		this.number = number;
		this.interval = interval;
	}

	/** An entry from a row of {@link #toRow()}. */
	static CdiDbEntry fromRow(String[] c) {
		// c needs at least 18 entries, which CdiDbManager.read provides by padding with empty
		// strings. Columns 7 to 9 become ints, and an empty or non-numeric cell gives 0.
		return new CdiDbEntry(c[0], c[1], c[2], c[3], c[4], c[5], c[6], CdiDbManager.toInt(c[7]),
				CdiDbManager.toInt(c[8]), CdiDbManager.toInt(c[9]), c[10], c[11], c[12], c[13], c[14], c[15], c[16], c[17]);
	}

	String toRow() {
		// Columns are written in the same order fromRow reads them, so a written row reads back as
		// the same entry. The exceptions are null, which is written as "", and tabs or newlines
		// inside a value, which become spaces.
		return CdiDbManager.row(text[0], text[1], text[2], text[3], text[4], text[5], text[6], line, number, interval,
				text[7], text[8], text[9], text[10], text[11], text[12], text[13], text[14]);
	}

	public String getDevName() { return text[0]; }
	public String getBus() { return text[1]; }
	public String getDescription() { return text[2]; }
	public String getBaseAddress() { return text[3]; }
	public String getAddrParameters() { return text[4]; }
	public String getAddrMap() { return text[5]; }
	public String getAccess() { return text[6]; }
	public int getLine() { return line; }
	public int getNumber() { return number; }
	public int getInterval() { return interval; }
	public String getMask() { return text[7]; }
	public String getPattern() { return text[8]; }
	public String getTolerance() { return text[9]; }
	public String getFormat() { return text[10]; }
	public String getInput() { return text[11]; }
	public String getLimit() { return text[12]; }
	public String getRuleRecv() { return text[13]; }
	public String getRuleSend() { return text[14]; }
}
