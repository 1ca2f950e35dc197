/*
 * Runs two alarm monitors with the same link arguments, the second opened 30 seconds after the
 * first, and prints each monitor's alarm list tagged with its number, 1 or 2. The constructor
 * opens the first link; a background thread sleeps, then builds the second handler, monitor and
 * link and writes them into the shared fields. A shutdown hook closes the first link, and the
 * second only if it was assigned by then.
 */
package de.pellerio.tine.apps.test;

import de.pellerio.tine.alarmUtils.AlarmMonitor;
import de.pellerio.tine.alarmUtils.AlarmMonitorHandler;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmViewerMonitorTest {

  private AlarmMonitor        almMonitor;
  private TLink               alarmLink;
  private AlarmMonitorHandler almHandler;

  private AlarmMonitor        almMonitor2;
  private TLink               alarmLink2;
  private AlarmMonitorHandler almHandler2;

  public static void main(String[] args) {

    try {
      new AlarmViewerMonitorTest();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }// main

  private SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss:SSS");

  public AlarmViewerMonitorTest() {

    this.almHandler = new AlarmMonitorHandler() {

      public void alarmsHandler(AlarmMonitor almMon) {

        AlarmViewerMonitorTest.this.print(1, almMon);
      }
    };

    this.almMonitor = new AlarmMonitor(this.almHandler);
    this.alarmLink = TAlarmSystem.monitorAlarms("LINAC2", null, "Start-Up", 0,
        this.almMonitor, true);// connect link

    System.out.println("link 1 connected");

    new Thread(new Runnable() {

      public void run() {

        try {
          // 1000 * 30 ms is 30 s; if the sleep is interrupted, the trace is printed and the second
          // link is opened early.
          Thread.sleep(1000 * 30);
        } catch (Exception e) {
          e.printStackTrace();
        }

        AlarmViewerMonitorTest.this.almHandler2 = new AlarmMonitorHandler() {

          public void alarmsHandler(AlarmMonitor almMon) {

            AlarmViewerMonitorTest.this.print(2, almMon);
          }
        };

        AlarmViewerMonitorTest.this.almMonitor2 = new AlarmMonitor(
            AlarmViewerMonitorTest.this.almHandler2);
        AlarmViewerMonitorTest.this.alarmLink2 = TAlarmSystem.monitorAlarms(
            "LINAC2", null, "Start-Up", 0,
            AlarmViewerMonitorTest.this.almMonitor2, true);// connect link
        System.out.println("link 2 connected");
      }
    }).start();

    Runtime.getRuntime().addShutdownHook(new Thread() {

      @Override
      public void run() {

        AlarmViewerMonitorTest.this.alarmLink.close();
        // Still null if the JVM exits before the delayed thread has assigned the second link.
        if (AlarmViewerMonitorTest.this.alarmLink2 != null) {
          AlarmViewerMonitorTest.this.alarmLink2.close();
        }
      }

    });

  }

  /**
   * The monitor argument tags every line, so output from both monitors can be told apart when it
   * interleaves on stdout.
   */
  protected void print(int monitor, AlarmMonitor almMon) {

    TAlarmMessage[] am = almMon.getAlarms();
    System.out.println("*> |" + this.f.format(new Date()) + "|" + am.length);

    for (int i = 0; i < am.length; i++) {

      if (am[i] != null) {

        // Each alarm is shown as server/device, then its start time, last time stamp and active
        // flag.
        System.out.println(monitor + " " + i + " > |" + am[i].getServer() + "/"
            + am[i].getDevice() + "|"
            + this.f.format(new Date(am[i].getStartTime())) + "|"
            + this.f.format(new Date(am[i].getTimeStamp())) + "|"
            + am[i].isActive());
      }
      else {

        System.out.println(monitor + " " + i + " > |" + "null");
      }
    }
  }
}
