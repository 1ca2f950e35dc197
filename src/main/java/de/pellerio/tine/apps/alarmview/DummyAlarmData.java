package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.DateSpan;

import java.awt.Component;

/**
 * Dummy Alarm Data that is used to reduce null pointer checking.
 */
public class DummyAlarmData extends AlarmData {

	/**
	 * An AlarmData that does nothing. Every override below is empty, and the status is always
	 * NoAlarm. Engine, context, column and row are passed straight to the superclass.
	 */
	DummyAlarmData(AlarmEngine engine, String context, int column, int row) {
		super(engine, context, "", column, row);
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#start(long, boolean, boolean, boolean, boolean)
	 */
	@Override
	void start(long window, boolean includeTerminated, boolean collapseEqual,
			boolean collapseEvents, boolean showHiddenAlarms) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#stop()
	 */
	@Override
	void stop() {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#clearNonRecent()
	 */
	@Override
	void clearNonRecent() {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#disableAlarms(de.pellerio.tine.apps.alarmview.DisableAlarmRequest)
	 */
	@Override
	void disableAlarms(DisableAlarmRequest request) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#enableAlarms(de.pellerio.tine.apps.alarmview.Alarm[])
	 */
	@Override
	void enableAlarms(Alarm... alarms) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#acknowledgeLocally()
	 */
	@Override
	void acknowledgeLocally() {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#unAcknowledgeLocally()
	 */
	@Override
	void unAcknowledgeLocally() {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#showServers(java.awt.Component)
	 */
	@Override
	void showServers(Component parent) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#setSuspended(boolean)
	 */
	@Override
	void setSuspended(boolean suspended) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#setMaxAlarmListSize(int)
	 */
	@Override
	void setMaxAlarmListSize(int maxAlarmListSize) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#setIncludeTerminated(boolean)
	 */
	@Override
	void setIncludeTerminated(boolean includeTerminated) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#setCollapseEqual(boolean)
	 */
	@Override
	void setCollapseEqual(boolean collapseEqual) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#setCollapseEvents(boolean)
	 */
	@Override
	void setCollapseEvents(boolean collapseEvents) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#refreshDuration()
	 */
	@Override
	void refreshDuration() {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#loadHitory(com.cosylab.util.DateSpan, boolean, boolean, boolean)
	 */
	@Override
	void loadHitory(DateSpan history, boolean collapseEqual, boolean collapseEvents,
			boolean showHiddenAlarms) {
	}

	/**
	 * {@inheritDoc}
	 * @see de.pellerio.tine.apps.alarmview.AlarmData#getAlarmStatus()
	 */
	@Override
	AlarmStatus getAlarmStatus() {
		// Always reports no alarm, whatever has been requested.
		return AlarmStatus.NoAlarm;
	}

}
