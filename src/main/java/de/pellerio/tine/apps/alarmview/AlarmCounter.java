package de.pellerio.tine.apps.alarmview;

/**
 * Internal helper class to cumulate alarms per severity.
 */
class AlarmCounter {

    private int count = 0;
    private final int lower, upper;
    private final AlarmDescriptor descriptor;

    /**
     * Constructs an alarm counter. It counts alarms with a severity lying between lower (inclusive) and higher (exclusive).
     * For the fatal severity there is no upper bound.
     *
     * @param descriptor the target descriptor to send the cumulated number of alarms.
     */
    AlarmCounter(AlarmDescriptor descriptor) {
        this.descriptor = descriptor;
        this.lower = descriptor.getLower();
        // Fatal gets Integer.MAX_VALUE as exclusive bound, so its descriptor's higher bound is
        // ignored and every severity from lower upward counts.
        this.upper = descriptor.getSeverity() == Severity.Fatal ? Integer.MAX_VALUE : descriptor.getHigher();
    }

    /**
     * Increases the number of alarms counted by this counter if the severity matches the lower/upper range given during construction.
     *
     * @param severity the severity of the alarm to count.
     * @return true if the alarm with the given severity has been considered, false otherwise.
     */
    boolean increase(int severity) {
        // Half-open range: with lower 2 and upper 4, severities 2 and 3 count, 4 does not.
        if (severity >= lower && severity < upper) {
            count++;
            return true;
        }
        return false;
    }

    /**
     * Dispatches the counted number of alarms to the descriptor.
     */
    void dispatch() {
        // Sends the running total, since count is never reset here. The descriptor fires only if
        // the total differs.
        descriptor.setNumberOfAlarms(count);
    }
}
