package de.pellerio.tine.apps.alarmview;

import java.util.EventListener;

/**
 * A listener updated by an instance of class {@link AlarmData} on the UI of an {@link AlarmView} instance.
 */
public interface AlarmDataListener extends EventListener {
    /**
     * Is called when an alarm data snapshot is dispatched in order to give a client the opportunity to flush its resources.
     *
     * @param e the alarm data event.
     */
    default void alarmsDispatched(AlarmDataEvent e) {
    }

    /**
     * Updated by {@link AlarmView} on receiving the new number of alarms.
     *
     * @param e the data object describing the new number of alarms.
     */
    default void alarmsCountChanged(final AlarmDataEvent e) {
    }

    /**
     * Updated by {@link AlarmView} when a new alarm status has been received.
     *
     * @param e the alarm status event object.
     */
    default void alarmStatusChanged(final AlarmDataEvent e) {
    }

    /**
     * Updated by {@link AlarmData} to give the listener a chose to react whenever new pending alarms are waiting to be
     * dispatched. This is can result after resuming an alarm data that was explicitly suspended or on getting new pending data.
     *
     * @param e the alarm data object describing the new number of waiting alarms.
     */
    default void changedWhileSuspended(final AlarmDataEvent e) {
    }

    /**
     * Is called when the maximum severity of an alarm snapshot has been changed.
     *
     * @param e the alarm data event.
     */
    default void severityChanged(AlarmDataEvent e) {
    }

    /**
     * Updated by {@link AlarmData} when a new snapshot is committed to the user interface. An AlarmDataListener implementation
     * should use this event to start an indicator signaling the UI is busy.
     *
     * @param e the alarm data object.
     */
    default void busy(final AlarmDataEvent e) {
    }

    /**
     * Is called by {@link AlarmData} when the UI of the alarm data model finished a commit to insert alarm visualizations into the UI.
     * An AlarmDataListener implementation should use this event to stop a progress indicator signaling the UI is busy.
     *
     * @param e the alarm data object.
     */
    default void free(final AlarmDataEvent e) {
    }

    /**
     * Updated by {@link AlarmData} when a new alarm visualization was composed. Note that this event is separated from the
     * model change event {@link AlarmDataListener#alarmsCountChanged(AlarmDataEvent)}. In case you want to do something
     * here, keep in mind that you block the composition.
     *
     * @param e The AlarmEvent containing the parsed text and alarm meta information.
     */
    default void textLoaded(final AlarmEvent e) {
    }
}
