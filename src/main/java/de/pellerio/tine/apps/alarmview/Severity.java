package de.pellerio.tine.apps.alarmview;

/**
 * The enumeration defining alarm severities
 */
public enum Severity {
	/**
	 * Declaration order fixes ordinal(): Warning is 0 and NoAlarm is 3.
	 */
	Warning,
	Error,
	Fatal,
	NoAlarm
}
