/*
 * Holds one alarm definition in private fields. The full constructor sets every field, while the
 * no-argument constructor keeps the defaults. Most fields have getters, but only tag, severity and
 * system can be changed afterwards. toString builds a one-line summary from them.
 */
package de.pellerio.tine.server.alarms;

import de.pellerio.tine.definitions.TFormat;

/**
 * The definition of an alarm a server can raise: tag, texts, code, severity, system, mask, the
 * format and size of its data and a link to more information.
 */
public class TAlarmDefinition
{
	private String alarmTag = "";
	private String alarmText = "";
	private String deviceText = "";
	private int alarmCode;
	private int alarmSeverity;
	private int alarmSystem;
	/**
	 * -1 sets every bit of the mask.
	 */
	private int alarmMask = -1;
	/**
	 * This is the default format; toString only shows the format when the data size is above zero.
	 */
	private int alarmDataFormat = 255;
	private int alarmDataArraySize;
	private String dataText = "";
	private String url = "";

	public TAlarmDefinition() {}

	public TAlarmDefinition(String tag, String text, String devText, int code, int severity, int system, int mask, short dataFormat,
			int dataSize, String dataText, String url)
	{
		alarmTag = tag;
		alarmText = text;
		deviceText = devText;
		alarmCode = code;
		alarmSeverity = severity;
		alarmSystem = system;
		alarmMask = mask;
		// The short argument widens to int here.
		alarmDataFormat = dataFormat;
		alarmDataArraySize = dataSize;
		this.dataText = dataText;
		this.url = url;
	}

	public String getAlarmTag() { return alarmTag; }
	public void setAlarmTag(String tag) { alarmTag = tag; }
	public String getAlarmText() { return alarmText; }
	public String getDeviceText() { return deviceText; }
	public int getAlarmCode() { return alarmCode; }
	public int getAlarmSeverity() { return alarmSeverity; }
	public void setAlarmSeverity(int severity) { alarmSeverity = severity; }
	public int getAlarmSystem() { return alarmSystem; }
	public void setAlarmSystem(int system) { alarmSystem = system; }
	public int getAlarmDataFormat() { return alarmDataFormat; }
	public int getAlarmDataArraySize() { return alarmDataArraySize; }
	public String getDataText() { return dataText; }
	public String getUrl() { return url; }

	@Override
	public String toString()
	{
		// The device text appears in brackets only if it is not empty, and the data part only when
		// the size is above zero. For example, a size of 4 gives ", data 4 x " followed by the
		// format name from TFormat and the data text. deviceText and dataText must be non-null
		// because isEmpty is called on them.
		return alarmCode + " " + alarmTag + " (severity " + alarmSeverity + ", system " + alarmSystem + "): " + alarmText
				+ (deviceText.isEmpty() ? "" : " [" + deviceText + "]") + (alarmDataArraySize > 0 ? ", data " + alarmDataArraySize + " x "
						+ TFormat.toString(alarmDataFormat) + (dataText.isEmpty() ? "" : " " + dataText) : "");
	}
}
