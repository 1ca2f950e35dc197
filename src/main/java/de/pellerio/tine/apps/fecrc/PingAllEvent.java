package de.pellerio.tine.apps.fecrc;

import java.util.EventObject;

/**
 * Snapshot of a ping-all run with the active count, the total number of entries, the entry that
 * just changed, and the time. The changed entry is null for start, completion and abort events.
 */
public class PingAllEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Number of active servers
     */
    private int active;

    private int total;

    private TableData changed;

    /**
     * Timestamp of the ping action
     */
    private long timestamp;

    /**
     * Constructor
     *
     * @param source
     * @param active
     * @param total
     * @param changed
     * @param timestamp
     */
    public PingAllEvent(Object source, int active, int total, TableData changed, long timestamp) {
        super(source);
        this.active = active;
        this.total = total;
        this.changed = changed;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getActiveCount() {
        return active;
    }

    public int getTotalCount() {
        return total;
    }

    public TableData getChanged() {
        return changed;
    }
}
