package de.pellerio.tine.apps.alarmview;

import java.util.EventObject;

/**
 * Event fired when the number of managed alarms has been changed.
 */
public class AlarmDescriptorEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    /**
     * Not final, but nothing here changes them after construction.
     */
    private int oldNumberOfAlarms, newNumberOfAlarms;
    private long timestamp;

    public AlarmDescriptorEvent(AlarmDescriptor source, long timestamp, int oldNumberOfAlarms, int newNumberOfAlarms) {
        super(source);
        this.oldNumberOfAlarms = oldNumberOfAlarms;
        this.newNumberOfAlarms = newNumberOfAlarms;
        this.timestamp = timestamp;
    }

    public AlarmDescriptor getAlarmDescriptor() {
        // The cast holds because the constructor accepts only an AlarmDescriptor. EventObject
        // keeps the source transient, so after deserialization this returns null.
        return ((AlarmDescriptor) getSource());
    }

    /**
     * @return the number of alarms this descriptor is handling.
     */
    public int getNewNumberOfAlarms() {
        return newNumberOfAlarms;
    }

    /**
     * @return the number of alarms this descriptor has been handling before the change.
     */
    public int getOldNumberOfAlarms() {
        return oldNumberOfAlarms;
    }

    /**
     * @return the timestamp of the event.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
