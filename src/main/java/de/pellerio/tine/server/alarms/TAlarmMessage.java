package de.pellerio.tine.server.alarms;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.structUtils.TTaggedStructure;

import java.util.Date;

/**
 * One alarm message of the central alarm server (tagged structure "AlmMsg"): where and what the
 * alarm is, when it started and was last seen (ms since 1970), its severity, system, descriptor
 * bits and the data that raised it (as text in the data's format). Messages order by time stamp.
 */
public class TAlarmMessage extends TTaggedStructure implements Comparable<TAlarmMessage>
{
	/** descriptor bits */
	public static final int ALM_NEW = 0x01, ALM_DATA_CHANGE = 0x02, ALM_HEARTBEAT = 0x04, ALM_TRANSIENT = 0x08, ALM_OSCILLATING = 0x10,
			ALM_TERMINATED = 0x40;

	private final char[] context = new char[32];
	private final char[] server = new char[32];
	private final char[] device = new char[64];
	private final char[] alarmTag = new char[64];
	private final int[] alarmCode = new int[1];
	private final double[] timeStamp = new double[1];
	private final double[] startTime = new double[1];
	private final int[] alarmSeverity = new int[1];
	private final int[] alarmSystem = new int[1];
	private final int[] alarmDescriptor = new int[1];
	private final int[] alarmMask = new int[1];
	private final int[] dataFormat = new int[1];
	private final int[] dataSize = new int[1];
	private final char[] dataText = new char[64];
	private final int[] oscillationWindow = new int[1];

	public TAlarmMessage()
	{
		super("AlmMsg");
		addField(context, "context");
		addField(server, "server");
		addField(device, "device");
		addField(alarmTag, "alarmTag");
		addField(alarmCode, "alarmCode");
		addField(timeStamp, "timeStamp");
		addField(startTime, "startTime");
		addField(alarmSeverity, "alarmSeverity");
		addField(alarmSystem, "alarmSystem");
		addField(alarmDescriptor, "alarmDescriptor");
		addField(alarmMask, "alarmMask");
		addField(dataFormat, "dataFormat");
		addField(dataSize, "dataSize");
		addField(dataText, "dataText");
		addField(oscillationWindow, "oscillationWindow");
		initDone();
	}

	/** A message as the alarm server makes it. */
	public TAlarmMessage(String context, String server, String device, String tag, int code, long timeStamp, long startTime, int severity,
			int system, int descriptor, TDataType data)
	{
		this();
		pushChars(context, this.context);
		pushChars(server, this.server);
		pushChars(device, this.device);
		pushChars(tag, alarmTag);
		alarmCode[0] = code;
		this.timeStamp[0] = timeStamp;
		this.startTime[0] = startTime;
		alarmSeverity[0] = severity;
		alarmSystem[0] = system;
		alarmDescriptor[0] = descriptor;
		if (data != null)
		{
			dataFormat[0] = data.getFormat();
			dataSize[0] = data.getArrayLength();
			data.setArrayDelimiter(";");
			pushChars(data.toString(), dataText);
		}
	}

	private static void pushChars(String s, char[] c)
	{
		java.util.Arrays.fill(c, (char) 0);
		if (s != null) s.getChars(0, Math.min(s.length(), c.length), c, 0);
	}

	private static String text(char[] c)
	{
		int n = 0;
		while (n < c.length && c[n] != 0) n++;
		return new String(c, 0, n).trim();
	}

	public String getContext() { return text(context); }
	public String getServer() { return text(server); }
	public String getDevice() { return text(device); }
	public String getAlarmTag() { return text(alarmTag); }
	public int getAlarmCode() { return alarmCode[0]; }
	/** @return the time the alarm was last seen, ms since 1970 */
	public long getTimeStamp() { return (long) timeStamp[0]; }
	/** @return the time the alarm started, ms since 1970 */
	public long getStartTime() { return (long) startTime[0]; }
	public int getAlarmSeverity() { return alarmSeverity[0]; }
	public int getAlarmSystem() { return alarmSystem[0]; }
	public int getAlarmDescriptor() { return alarmDescriptor[0]; }
	public int getAlarmMask() { return alarmMask[0]; }
	public int getAlarmDataFormat() { return dataFormat[0]; }
	public int getAlarmDataArraySize() { return dataSize[0]; }
	public int getAlarmOscillationWindow() { return oscillationWindow[0]; }
	public boolean getAlarmOscillationWindowPinned() { return (alarmDescriptor[0] & ALM_OSCILLATING) != 0; }

	/** @return the data that raised the alarm, in its own format (empty text if it has none) */
	public TDataType getAlarmData()
	{
		TDataType d = hasData() ? TDataType.toTDataType(text(dataText), (short) dataFormat[0]) : null;
		return d != null ? d : new TDataType(text(dataText));
	}

	public boolean hasData() { return dataSize[0] > 0; }
	public boolean isNew() { return (alarmDescriptor[0] & ALM_NEW) != 0; }
	public boolean isDataChange() { return (alarmDescriptor[0] & ALM_DATA_CHANGE) != 0; }
	public boolean isTransient() { return (alarmDescriptor[0] & ALM_TRANSIENT) != 0; }
	public boolean isTerminated() { return (alarmDescriptor[0] & ALM_TERMINATED) != 0; }
	public boolean isActive() { return !isTerminated(); }

	/** @return the descriptor bits by name, e.g. "new data change" */
	public String getAlarmDescriptorAsString()
	{
		StringBuilder sb = new StringBuilder();
		String[] n = { "new", "data change", "heartbeat", "transient", "oscillating", "", "terminated" };
		for (int i = 0; i < n.length; i++)
			if ((alarmDescriptor[0] & (1 << i)) != 0 && n[i].length() > 0) sb.append(sb.length() > 0 ? " " : "").append(n[i]);
		return sb.length() > 0 ? sb.toString() : "active";
	}

	@Override
	public int compareTo(TAlarmMessage o) { return Double.compare(timeStamp[0], o.timeStamp[0]); }

	@Override
	public String toString() { return toString(true); }

	/** @param labelled fields with their names (else separated by commas, as a CSV line) */
	public String toString(boolean labelled)
	{
		String data = hasData() ? text(dataText) + " (" + TFormat.toString(dataFormat[0]) + ")" : "";
		if (!labelled)
			return String.join(",", getContext(), getServer(), getDevice(), getAlarmTag(), "" + getAlarmCode(), new Date(getTimeStamp()).toString(),
					new Date(getStartTime()).toString(), "" + getAlarmSeverity(), "" + getAlarmSystem(), getAlarmDescriptorAsString(), data);
		return "/" + getContext() + "/" + getServer() + "/" + getDevice() + " : " + getAlarmTag() + " (code " + getAlarmCode() + ", severity "
				+ getAlarmSeverity() + ", system " + getAlarmSystem() + ") " + getAlarmDescriptorAsString() + "\n\tsince " + new Date(getStartTime())
				+ ", last " + new Date(getTimeStamp()) + (data.isEmpty() ? "" : "\n\tdata: " + data);
	}
}
