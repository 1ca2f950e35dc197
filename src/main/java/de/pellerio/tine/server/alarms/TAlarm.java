package de.pellerio.tine.server.alarms;

/**
 * Alarm code ranges of the alarm system.
 */
public final class TAlarm
{
	/** Codes of the alarms the alarm server raises itself when it cannot reach a server. */
	public static final int LINK_ERROR_FIRST = 512, LINK_ERROR_LAST = 767;

	private TAlarm() {}

	public static boolean isLinkErrorAlarm(int alarmCode)
	{
		return alarmCode >= LINK_ERROR_FIRST && alarmCode <= LINK_ERROR_LAST;
	}
}
