/*
 * Callback reporting refresh progress as current of total, and a stop.
 */
package de.pellerio.tine.apps.fecrc;

public interface RefreshListener {

    void refreshing(long current, long total);
    void stopped();
}
