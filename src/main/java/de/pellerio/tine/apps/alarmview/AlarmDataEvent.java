package de.pellerio.tine.apps.alarmview;

import java.util.Date;
import java.util.EventObject;

/**
 * Describes a state change of an {@link AlarmData} model.
 *
 */
public class AlarmDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    /**
     * Milliseconds since the epoch, as Date(long) expects in getDate.
     */
    private final long time;
    private final int warningCount;
    private final int errorCount;
    private final int fatalCount;
    private final int disabledCount;
    /**
     * Neither status nor severity is checked for null, and the counts are stored as given without
     * range checks.
     */
    private final AlarmStatus status;
    private final Severity severity;

    /**
     * Constructs a new event used by an alarm data object to describe the event.
     *
     * @param source        the alarm data object.
     * @param time          the timestamp of the event.
     * @param warningCount  the number of warning alarms contained in an alarm data packet.
     * @param errorCount    the number of error alarms contained in an alarm data packet.
     * @param fatalCount    the number of fatal alarms contained in an alarm data packet.
     * @param disabledCount the number of disabled alarms contained in an alarm data packet.
     * @param status        the acknowledgement status of the alarm data object.
     * @param severity      the maximum severity of alarms contained in an alarm data packet.
     */
    public AlarmDataEvent(AlarmData source, long time, int warningCount, int errorCount, int fatalCount,
                          int disabledCount, AlarmStatus status, Severity severity) {
        // EventObject rejects a null source with an IllegalArgumentException.
        super(source);
        this.time = time;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.fatalCount = fatalCount;
        this.disabledCount = disabledCount;
        this.status = status;
        this.severity = severity;
    }

    /**
     * @return the alarm data object causing this event.
     */
    public AlarmData getAlarmData() {
        // The cast holds because the constructor accepts only an AlarmData source. EventObject
        // keeps the source transient, so on a deserialized event this returns null.
        return ((AlarmData) getSource());
    }

    /**
     * @return the time of this event in UTC milli seconds.
     */
    public long getTime() {
        return time;
    }

    /**
     * @return the date object corresponding with this event.
     */
    public Date getDate() {
        // A new Date on each call; changing it does not affect this event.
        return new Date(time);
    }

    /**
     * @return the number of warning alarms.
     */
    public int getWarningCount() {
        return warningCount;
    }

    /**
     * @return the number of error alarms.
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * @return the number of fatal alarms.
     */
    public int getFatalCount() {
        return fatalCount;
    }

    /**
     * @return the number of disabled alarms.
     */
    public int getDisabledCount() {
        return disabledCount;
    }

    /**
     * @return the alarm status.
     */
    public AlarmStatus getAlarmStatus() {
        return status;
    }

    /**
     * @return the maximum severity of alarms.
     */
    public Severity getSeverity() {
        return severity;
    }
}
