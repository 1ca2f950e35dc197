package de.pellerio.tine.apps.alarmview;

/**
 * Status of a single alarm. Waiting differs from NoAlarm because the state is still unknown.
 */
public enum AlarmStatus {
    /**
     * The alarm is active.
     */
    Active,

    /**
     * The alarm is suppressed.
     */
    Suppressed,

    /**
     * The alarm is acknowledged.
     */
    Acknowledged,

    /**
     * The alarm is inactive.
     */
    NoAlarm,

    /**
     * Waiting for the first update; the actual state of the alarm is unknown.
     */
    Waiting,

    /**
     * An error occurred.
     */
    Error,

    /**
     * An alarm status update request timed out.
     */
    Timeout;
}
