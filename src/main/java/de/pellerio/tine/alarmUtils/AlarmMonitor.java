package de.pellerio.tine.alarmUtils;

import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors the alarms of an alarm system: made by the caller with its handler and handed to
 * TAlarmSystem.monitorAlarms, which attaches an AlarmMonitorCallback to the alarm server. The
 * handler is called with this monitor whenever a new alarm set was acquired.
 */
public class AlarmMonitor {

  private final AlarmMonitorHandler amHdlr;
  private AlarmMonitorCallback callback;
  private int connectionStatus;

  /**
   * @param handler receives the alarm sets
   */
  public AlarmMonitor(AlarmMonitorHandler handler) {
    amHdlr = handler;
  }

  void setCallback(AlarmMonitorCallback cb) {
    callback = cb;
  }

  public AlarmMonitorHandler getAmHdlr() {
    return amHdlr;
  }

  /**
   * @return 0 while the alarm server answers, else the last link error code
   */
  public int getConnectionStatus() {
    return connectionStatus;
  }

  public void setConnectionStatus(int status) {
    connectionStatus = status;
  }

  /**
   * @return the current alarm set (not a copy; empty if there is none)
   */
  public TAlarmMessage[] getAlarms() {
    TAlarmMessage[] a = callback == null ? null : callback.getAlarms();
    return a == null ? new TAlarmMessage[0] : a;
  }

  /**
   * @param severity lowest severity to keep
   * @param activeOnly whether terminated alarms are dropped
   * @return a filtered copy of the current alarm set (empty if there is none)
   */
  public TAlarmMessage[] getAlarms(int severity, boolean activeOnly) {
    return filter(getAlarms(), severity, activeOnly);
  }

  private static TAlarmMessage[] filter(TAlarmMessage[] a, int severity, boolean activeOnly) {
    List<TAlarmMessage> l = new ArrayList<TAlarmMessage>();
    if (a != null) {
      for (TAlarmMessage m : a) {
        if (m.getAlarmSeverity() >= severity && (!activeOnly || !m.isTerminated()))
          l.add(m);
      }
    }
    return l.toArray(new TAlarmMessage[l.size()]);
  }

  /**
   * @return the alarms acquired since the last call
   */
  public TAlarmMessage[] getLastAcquiredAlarms() {
    return callback == null ? null : callback.getLastAcquiredAlarms();
  }

  /**
   * @param severity lowest severity to keep
   * @param activeOnly whether terminated alarms are dropped
   * @return the alarms acquired since the last call, filtered (empty if there are none)
   */
  public TAlarmMessage[] getLastAcquiredAlarms(int severity, boolean activeOnly) {
    return filter(getLastAcquiredAlarms(), severity, activeOnly);
  }

  /**
   * @return when the alarms were last acquired (ms since 1970)
   */
  public long getLastAcquiredAlarmTime() {
    return callback == null ? 0 : callback.getLastAcquired();
  }

  public int getNumberDisabledAlarms() {
    return callback == null ? 0 : callback.getNumberDisableAlarms();
  }

  /**
   * removes the alarms older than the monitor's depth
   */
  public void clearNonRecent() {
    if (callback != null)
      callback.clearNonRecent();
  }
}
