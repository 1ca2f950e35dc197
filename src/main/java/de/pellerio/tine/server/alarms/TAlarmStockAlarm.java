/*
 * Defines the four stock alarm codes and builds a TAlarmDefinition for each. The class cannot be
 * instantiated and holds no state.
 */
package de.pellerio.tine.server.alarms;

/**
 * The alarms every server can raise, whatever its own definitions.
 */
public final class TAlarmStockAlarm
{
	/** codes of the stock alarms */
	public static final int VALUE_TOO_HIGH = 1, VALUE_TOO_LOW = 2, LINK_ERROR = TAlarm.LINK_ERROR_FIRST, SERVER_RESTART = 768;

	private TAlarmStockAlarm() {}

	public static TAlarmDefinition[] getAlarmDefinitions()
	{
		// Each call builds a new array in the order of the constants, so a caller that changes it
		// leaves later calls unaffected.
		return new TAlarmDefinition[] {
				new TAlarmDefinition("value_too_high", "value above its upper limit", "", VALUE_TOO_HIGH, 8, 0, -1, (short) 5, 1, "value", ""),
				new TAlarmDefinition("value_too_low", "value below its lower limit", "", VALUE_TOO_LOW, 8, 0, -1, (short) 5, 1, "value", ""),
				new TAlarmDefinition("link_error", "the server does not answer", "", LINK_ERROR, 10, 0, -1, (short) 3, 1, "error code", ""),
				new TAlarmDefinition("server_restart", "the server was restarted", "", SERVER_RESTART, 2, 0, -1, (short) 255, 0, "", "") };
	}
}
