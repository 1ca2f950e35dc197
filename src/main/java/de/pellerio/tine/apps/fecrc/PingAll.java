/*
 * Pings every TableData entry of a batch and combines the results. startPingAll resets all
 * entries, announces the start and creates one Ping per entry, passing itself to each. Each
 * pingCompleted call updates shared counters under the object lock and then notifies the
 * PingAllListener outside it. The batch ends when the last response arrives, when timeoutPing
 * runs, or when abort cuts it short. After that, the done and aborted flags turn later completions
 * into no-ops.
 */
package de.pellerio.tine.apps.fecrc;

public class PingAll extends PingAdapter {

    /**
     * Listener managed in this class
     */
    protected PingAllListener listener;

    /**
     * Logic
     */
    private TableData[] data;
    /**
     * responseCount counts every completion, while activeCount counts only those whose entry
     * reports active; the run finishes when responseCount equals data.length.
     */
    private int responseCount = 0;
    private int activeCount = 0;
    private Ping[] pings;

    /**
     * State flags
     */
    private boolean aborted = false;
    private boolean done = false;

    /**
     * Constructor
     *
     * @param data
     * @param listener
     */
    public PingAll(TableData[] data, PingAllListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public void startPingAll() {
        synchronized (this) {
            // The array is allocated before the start event so that abort can walk it. Slots stay
            // null until their Ping is created.
            pings = new Ping[data.length];
            for (TableData d : data) {
                d.setNotInitialized();
            }
        }

        listener.pingAllStarted(new PingAllEvent(this, 0, data.length, null, System.currentTimeMillis()));
        for (int i = 0; i < data.length; i++) {
            // Checked on each iteration, so an abort during the loop stops further pings from
            // being created; abort only reaches pings already stored.
            if (aborted) {
                return;
            }

            pings[i] = new Ping(data[i], data[i].getDSName(), this, null, null, null);
        }
    }

    /**
     * Method call at the end of ping
     *
     * @param event
     */

    @Override
    public void pingCompleted(PingEvent event) {
        int localCount = 0;
        // This local shadows the field so that the decision made under the lock can still be used
        // after leaving it.
        boolean done = false;

        synchronized (this) {
            if (aborted) {
                return;
            }

            if (this.done) {
                return;
            }

            responseCount++;

            if (event.getTableData().isActive()) {
                activeCount++;
            }
            localCount = activeCount;
            // With 3 entries, the third completion makes responseCount 3, sets done and fires
            // pingAllCompleted after activeChanged. Any later call returns at the this.done check.
            done = responseCount == data.length;
            this.done = done;
        }

        // Listeners are called outside the synchronized block.
        listener.activeChanged(new PingAllEvent(this, localCount, data.length, event.getTableData(), System.currentTimeMillis()));
        if (done) {
            this.done = true;
            listener.pingAllCompleted(new PingAllEvent(this, localCount, data.length, null, System.currentTimeMillis()));
        }
    }

    public void abort() {
        aborted = true;

        if (data != null) {
            for (TableData d : data) {
                // Entries not yet filled in by a ping are marked inactive.
                if (!d.isInitialized()) {
                    d.setActive(false);
                }
            }

            listener.pingAllAborted(new PingAllEvent(this, activeCount, data.length, null, System.currentTimeMillis()));
        } else {
            // With no data, the total is reported as 0.
            listener.pingAllAborted(new PingAllEvent(this, activeCount, 0, null, System.currentTimeMillis()));
        }

        if (pings != null) {
            for (Ping p : pings) {
                if (p != null) {
                    p.abort();
                }
            }
        }
    }

    /**
     * Not all pings have finished in time.
     * Stop all running pings and report completion.
     */
    public synchronized void timeoutPing() {
        if (done) {
            return;
        }
        if (aborted) {
            return;
        }

        // Setting aborted makes pending pingCompleted calls return early, so their results are not
        // counted.
        aborted = true;

        if (pings != null) {
            for (Ping p : pings) {
                if (p != null) {
                    p.abort();
                }
            }
        }

        done = true;
        // This is reported as a completion, not an abort, with the active count reached so far.
        // The listener runs while this object's lock is held.
        listener.pingAllCompleted(new PingAllEvent(this, activeCount, data.length, null, System.currentTimeMillis()));
    }

    public boolean isDone() {
        return done;
    }

    public boolean isAborted() {
        return aborted;
    }

    @Override
    public String toString() {
        return "PING ALL: " + data.length;
    }
}
