package de.pellerio.tine.apps.alarmview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Describes a severity range and the number of alarms lying within it.
 */
public class AlarmDescriptor {
    private final Severity severity;
    private final int lower, higher;
    /**
     * Starts at 0, so setting 0 before any other value fires no event.
     */
    private int numberOfAlarms = 0;
    /**
     * Copy-on-write lets a listener add or remove listeners while an event is fired; the running
     * loop keeps its snapshot, so such a change applies from the next event.
     */
    private final List<Consumer<AlarmDescriptorEvent>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Constructs an alarm descriptor containing lower and higher bound of a severity range. An alarm with a severity lower than the
     * higher and higher or equal than lower bound is handled by this descriptor.
     *
     * @param severity the severity values used by the {@code severity} field of an alarm definition.
     * @param lower    the inclusive lower bound of the severity range to consider.
     * @param higher   the exclusive higher bound of the severity range to evaluate.
     */
    public AlarmDescriptor(Severity severity, int lower, int higher) {
        this.severity = severity;
        this.lower = lower;
        this.higher = higher;
    }

    /**
     * @return the exclusive higher bound of the severity range.
     */
    public int getHigher() {
        return higher;
    }

    /**
     * @return the inclusive lower bound of the severity range.
     */
    public int getLower() {
        return lower;
    }

    /**
     * @return the severity.
     */
    public Severity getSeverity() {
        return severity;
    }

    /**
     * Sets the number of the current alarms handled by this descriptor.
     *
     * @param num the number of alarms.
     */
    public void setNumberOfAlarms(int num) {
        // An unchanged value fires no event.
        if (numberOfAlarms == num) {
            return;
        }
        int oldValue = numberOfAlarms;
        numberOfAlarms = num;
        // The field is updated first, so a listener reading getNumberOfAlarms sees the new value.
        fireNumberOfAlarmsChanged(oldValue, numberOfAlarms);
    }

    /**
     * @return the number of alarms managed by this descriptor.
     */
    public int getNumberOfAlarms() {
        return numberOfAlarms;
    }

    /**
     * Adds an alarm descriptor listener to this descriptor.
     *
     * @param l the listener to add.
     */
    public void addAlarmDescriptorListener(Consumer<AlarmDescriptorEvent> l) {
        // Duplicates are kept: a listener added twice is notified twice, and remove drops one
        // occurrence.
        listeners.add(l);
    }

    /**
     * Removes an alarm descriptor listener from this descriptor.
     *
     * @param l the listener to remove.
     */
    public void removeAlarmDescriptorListener(Consumer<AlarmDescriptorEvent> l) {
        listeners.remove(l);
    }

    private void fireNumberOfAlarmsChanged(int oldValue, int newValue) {
        final AlarmDescriptorEvent e = new AlarmDescriptorEvent(this, System.currentTimeMillis(), oldValue, newValue);
        // All listeners share one event. An exception from a listener propagates out of
        // setNumberOfAlarms and skips the remaining listeners, with the new count already stored.
        listeners.forEach(c -> c.accept(e));
    }
}
