/*
 * Immutable record of one history configuration's fields, all held as strings. export joins them
 * with ", " in declaration order into a single line.
 */
package de.pellerio.tine.apps.fecrc;

public class History {

	public final String property;
	public final String device;
	public final String dataSize;
	public final String dataFormat;
	public final String pollingRate;
	public final String archiveRate;
	public final String depthShort;
	public final String depthLong;
	public final String heartbeat;
	public final String pTolerance;
	public final String aTolerance;

	public History(String property) {
		// All fields except property become empty strings, so export yields the property followed
		// by ten ", " separators with nothing between them.
		this(property, "", "", "", "", "", "", "", "", "", "");
	}

	public History(String property, String device, String dataSize, String dataFormat, String pollingRate,
			String archiveRate, String depthShort, String depthLong, String heartbeat, String pTolerance,
			String aTolerance) {
		this.property = property;
		this.device = device;
		this.dataSize = dataSize;
		this.dataFormat = dataFormat;
		this.pollingRate = pollingRate;
		this.archiveRate = archiveRate;
		this.depthShort = depthShort;
		this.depthLong = depthLong;
		this.heartbeat = heartbeat;
		this.pTolerance = pTolerance;
		this.aTolerance = aTolerance;
	}

	/**
	 * Values are appended as they are, without quoting. A null field is written as "null" by
	 * StringBuilder.
	 */
	public String export() {
		StringBuilder sb = new StringBuilder(200);
		sb.append(property).append(", ");
		sb.append(device).append(", ");
		sb.append(dataSize).append(", ");
		sb.append(dataFormat).append(", ");
		sb.append(pollingRate).append(", ");
		sb.append(archiveRate).append(", ");
		sb.append(depthShort).append(", ");
		sb.append(depthLong).append(", ");
		sb.append(heartbeat).append(", ");
		sb.append(pTolerance).append(", ");
		sb.append(aTolerance);
		return sb.toString();
	}
}
