/*
 * Holds string constants naming two remote servers, alarm count entries and state counter
 * properties, shared by importing the interface.
 */
package de.pellerio.tine.apps.operationhistory;

public interface RemoteNames {
	/**
	 * Interface fields are implicitly public static final, so each name is a compile-time
	 * constant.
	 */
	String SERVER = "HISTORY";
	String ALARM_SERVER = "ALARMSTATE";

	// For alarm server
	String ALARMS_COUNT = "AlarmsCount";
	String ALARMS_COUNT_ALL = "AlarmsCountALL";
	String ALARMS_ISREADY = "AlarmsISREADY";

	String PROPERTY_TOTAL = "STATECNT";
	String PROPERTY_BEAM = "STATECNTB";
	String PROPERTY_ERROR = "STATECNTMS";
}
