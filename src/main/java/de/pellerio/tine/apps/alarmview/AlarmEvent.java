package de.pellerio.tine.apps.alarmview;

import java.util.EventObject;

/**
 * Event whose source is an alarm.
 */
public class AlarmEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public AlarmEvent(Alarm source) {
		super(source);
	}

	public Alarm getAlarm() {
		// The cast holds because the only constructor accepts an Alarm.
		return (Alarm) getSource();
	}
}
