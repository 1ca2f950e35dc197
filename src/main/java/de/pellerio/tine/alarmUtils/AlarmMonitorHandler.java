package de.pellerio.tine.alarmUtils;

/**
 * Receives the alarm sets an AlarmMonitor acquires.
 */
public interface AlarmMonitorHandler {
  /**
   * called (on the link's thread) when the monitor has acquired a new alarm set or lost its link
   * @param m the monitor; read its alarms and connection status
   */
  void alarmsHandler(AlarmMonitor m);
}
