package de.pellerio.tine.server.histories;

/**
 * How a server keeps the local history of a property: the data's size and format, polling and
 * archive rates (ms), short and long depth (points), heartbeat (s) and the tolerances that decide
 * whether a new value is stored.
 */
public class THistoryRecordStruct
{
	private String property = "";
	private int size;
	private int format;
	private int pollingRate;
	private int archiveRate;
	private int depthShort;
	private int depthLong;
	private int heartbeat;
	private float percentTolerance;
	private float absoluteTolerance;

	public THistoryRecordStruct() {}

	public THistoryRecordStruct(String property, int size, int format, int pollingRate, int archiveRate, int depthShort, int depthLong,
			int heartbeat, float percentTolerance, float absoluteTolerance)
	{
		this.property = property;
		this.size = size;
		this.format = format;
		this.pollingRate = pollingRate;
		this.archiveRate = archiveRate;
		this.depthShort = depthShort;
		this.depthLong = depthLong;
		this.heartbeat = heartbeat;
		this.percentTolerance = percentTolerance;
		this.absoluteTolerance = absoluteTolerance;
	}

	public int getSize() { return size; }
	public int getFormat() { return format; }
	public int getPollingRate() { return pollingRate; }
	public int getArchiveRate() { return archiveRate; }
	public int getDepthShort() { return depthShort; }
	public int getDepthLong() { return depthLong; }
	public int getHeartbeat() { return heartbeat; }
	public float getPercentTolerance() { return percentTolerance; }
	public float getAbsoluteTolerance() { return absoluteTolerance; }

	@Override
	public String toString()
	{
		return property + ": size " + size + ", format " + de.pellerio.tine.definitions.TFormat.toString(format) + ", polling " + pollingRate
				+ " ms, archive " + archiveRate + " ms, depth " + depthShort + "/" + depthLong + ", heartbeat " + heartbeat + " s, tolerance "
				+ percentTolerance + " % / " + absoluteTolerance;
	}
}
