/*
 * Single-method callback interface signalling that alarm state has changed.
 */
package de.pellerio.tine.apps.alarmview;

public interface AlarmListener {
    /**
     * Takes no arguments, so listeners must query current state themselves.
     */
    void alarmChanged();
}
