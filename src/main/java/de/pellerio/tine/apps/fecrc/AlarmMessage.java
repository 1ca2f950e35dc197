/*
 * Wraps a TAlarmMessage together with a system name and flattens it into one row of strings whose
 * positions follow HEADERS. Equality and hashing are both built on that row, so two wrappers match
 * when all their columns match.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

class AlarmMessage {

    /**
     * Each instance has its own formatter. The pattern has no year, so two timestamps exactly a
     * year apart give the same text.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd z");
    /**
     * The column order here must match the order of the assignments in getData. A new column needs
     * an entry at the same position in both places.
     */
    public static final String[] HEADERS = new String[] { "Server", "Device", "Tag", "Code", "Timestamp", "Start time",
            "Mask", "Data", "Data Format", "Data ArraySize", "Severity", "Descriptor", "System", "Osc Window",
            "Osc Pinned" };
    private final TAlarmMessage delegate;
    private final String system;

    public AlarmMessage(TAlarmMessage delegate, String system) {
        this.delegate = delegate;
        this.system = system;

        // touch the alarm data once so that retrieval problems are reported early
        if (this.delegate.hasData()) {
            try {
                delegate.getAlarmData().toString();
            } catch (RuntimeException e) {
                System.out.println("Cannot retrieve alarm data for " + delegate + ": " + e.getClass() + " - "
                        + e.getMessage());
            }
        }
    }

    public String[] getData() {
        // The array's length comes from HEADERS, and the fifteen assignments below fill it in
        // order through the i++ index.
        String[] data = new String[HEADERS.length];

        int i = 0;
        data[i++] = delegate.getServer();
        data[i++] = delegate.getDevice();
        data[i++] = delegate.getAlarmTag();
        data[i++] = String.valueOf(delegate.getAlarmCode());
        // The timestamp is passed to Date as epoch milliseconds.
        data[i++] = dateFormatter.format(new Date(delegate.getTimeStamp()));
        data[i++] = dateFormatter.format(new Date(delegate.getStartTime()));
        data[i++] = String.valueOf(delegate.getAlarmMask());
        // Without alarm data the column holds an empty string rather than null.
        data[i++] = delegate.hasData() ? delegate.getAlarmData().toString() : "";
        data[i++] = TFormat.toString((short) delegate.getAlarmDataFormat());
        data[i++] = String.valueOf(delegate.getAlarmDataArraySize());
        data[i++] = String.valueOf(delegate.getAlarmSeverity());
        data[i++] = delegate.getAlarmDescriptorAsString();
        data[i++] = system;
        data[i++] = String.valueOf(delegate.getAlarmOscillationWindow());
        data[i++] = String.valueOf(delegate.getAlarmOscillationWindowPinned());
        return data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the whole row, then the system name again. Objects that are equal have the same
        // row and system, so they get the same hash.
        result = prime * result + Arrays.hashCode(getData());
        result = prime * result + ((system == null) ? 0 : system.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AlarmMessage other = (AlarmMessage) obj;
        // Timestamps are also compared as raw values, since the formatted text has no year.
        return (system.equals(other.system) && delegate.getTimeStamp() == other.delegate.getTimeStamp()
                && delegate.getStartTime() == other.delegate.getStartTime()
                && Arrays.equals(getData(), other.getData()));
    }

}
