/*
 * Opens an alarm-monitoring link through TAlarmSystem and prints the monitor's alarm list each
 * time the monitor calls its handler. The constructor builds the handler, wraps it in an
 * AlarmMonitor, opens the link with that monitor, then registers a shutdown hook that closes the
 * link when the JVM exits.
 */
package de.pellerio.tine.apps.test;

import de.pellerio.tine.alarmUtils.AlarmMonitor;
import de.pellerio.tine.alarmUtils.AlarmMonitorHandler;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmMonitorTest {
  
  private AlarmMonitor        almMonitor;
  private TLink               alarmLink;
  private AlarmMonitorHandler almHandler;

  public static void main(String[] args) {

    try {
      new AlarmMonitorTest();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }// main

  /**
   * Formats as hours, minutes, seconds and milliseconds, for example 14:03:07:042.
   */
  private SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss:SSS");

  public AlarmMonitorTest() {

    this.almHandler = new AlarmMonitorHandler() {

      public void alarmsHandler(AlarmMonitor almMon) {

        AlarmMonitorTest.this.print(almMon);
      }
    };

    this.almMonitor = new AlarmMonitor(this.almHandler);
    this.alarmLink = TAlarmSystem.monitorAlarms("LINAC2", null, "Start-Up", 0,
        this.almMonitor, true);// connect link

    // The hook reads the field when the JVM exits, so the link assigned just above is closed.
    Runtime.getRuntime().addShutdownHook(new Thread() {

      @Override
      public void run() {

        AlarmMonitorTest.this.alarmLink.close();
      }

    });
  }

  protected void print(AlarmMonitor almMon) {

    TAlarmMessage[] am = almMon.getAlarms();
    // The header line carries the print time and the array length, including null slots.
    System.out.println("*> |" + this.f.format(new Date()) + "|" + am.length);

    for (int i = 0; i < am.length; i++) {

      // Empty slots are printed as null rather than skipped, so each printed index matches its
      // array position.
      if (am[i] != null) {

        System.out.println(i + " > |" + am[i].getName() + "|"
            + this.f.format(new Date(am[i].getStartTime())) + "|"
            + this.f.format(new Date(am[i].getTimeStamp())) + "|"
            + am[i].isActive());
      }
      else {

        System.out.println(i + " > |" + "null");
      }
    }
  }
}
