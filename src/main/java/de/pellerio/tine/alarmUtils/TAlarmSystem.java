package de.pellerio.tine.alarmUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.histUtils.ServiceRecords;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.types.NAME16I;
import de.pellerio.tine.types.NAME16II;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the central alarm server (CAS) of a context, server /ctx/CAS. Times are ms since
 * 1970. A subsystem argument is an alarm system's tag or a subsystem ("ALL" or null: all).
 * <p>
 * Requests: ALARMS (input: server, subsystem, start, stop, lowest severity, include terminated,
 * show hidden) answers alarm messages (tagged structure "AlmMsg"); device _CAS property SUMMARY
 * answers int[3] {non-terminated, alarms, disabled} for the monitors; the tables SYSTEMS and
 * SERVERS describe the alarm systems and the watched servers. A server's own alarm definitions
 * and watch table are its stock properties ALARMDEFS and ALARMWATCH.
 */
public final class TAlarmSystem {

  private static final int TIMEOUT = 3000;
  private static final int MAX_ALARMS = 1000;

  private TAlarmSystem() {}

  private static String row(Object... c) {
    return ServiceRecords.row(c);
  }

  private static String filter(String srv, String sys, long start, long stop, int sev, boolean includeTerminated, boolean showHidden) {
    return row(srv == null ? "" : srv, sys == null ? "ALL" : sys, start, stop, sev, includeTerminated, showHidden);
  }

  private static TLink link(String dev, String prp, TDataType out, String in) {
    return new TLink(dev, prp, out, in == null ? null : new TDataType(in), (short) 1);
  }

  private static TAlarmMessage[] alarms(String ctx, String srv, String sys, long start, long stop, int sev, boolean includeTerminated,
      boolean showHidden) {
    TAlarmMessage[] a = new TAlarmMessage[MAX_ALARMS];
    TDataType d = new TDataType(a);
    try {
      int cc = link(TAlarmDataBase.cas(ctx), "ALARMS", d, filter(srv, sys, start, stop, sev, includeTerminated, showHidden)).executeAndClose(TIMEOUT);
      ServiceRecords.lastStatus = cc;
      if (cc != 0)
        return null;
    }
    catch (UnresolvedAddressException e) {
      ServiceRecords.lastStatus = TErrorList.unresolved_address;
      return null;
    }
    return Arrays.copyOf(a, Math.min(d.getCompletionLength(), a.length));
  }

  /**
   * @return the alarms of a subsystem in [start, stop] with at least severity sev (terminated ones included), or null
   */
  public static TAlarmMessage[] getAlarms(String ctx, String sys, long start, long stop, int sev) {
    return alarms(ctx, null, sys, start, stop, sev, true, false);
  }

  public static TAlarmMessage[] getAlarms(String ctx, String srv, String sys, long start, long stop, int sev) {
    return alarms(ctx, srv, sys, start, stop, sev, true, false);
  }

  public static TAlarmMessage[] getAlarms(String ctx, String srv, String sys, long start, long stop, int sev, boolean includeTerminated) {
    return alarms(ctx, srv, sys, start, stop, sev, includeTerminated, false);
  }

  public static TAlarmMessage[] getAlarms(String ctx, String srv, String sys, long start, long stop, int sev, boolean includeTerminated,
      boolean showHidden) {
    return alarms(ctx, srv, sys, start, stop, sev, includeTerminated, showHidden);
  }

  /**
   * @return the number of alarms of a subsystem in [start, stop] (terminated ones included), or -error
   */
  public static int getNumberOfAlarms(String ctx, String sys, long start, long stop, int sev) {
    String[] r = ServiceRecords.read(TAlarmDataBase.cas(ctx), "NALARMS", filter(null, sys, start, stop, sev, true, true));
    return r == null || r.length == 0 ? -ServiceRecords.lastStatus : Integer.parseInt(r[0].trim());
  }

  /**
   * Requests alarms asynchronously: the returned array (null on failure) is the link's output,
   * filled when cb is called; the completion length of the link's output says how many came.
   */
  public static TAlarmMessage[] getAlarmsAsync(int nMax, String ctx, String srv, String sys, long start, long stop, int sev,
      boolean includeTerminated, boolean acquireAll, boolean showHidden, TLinkCallback cb) {
    TAlarmMessage[] a = new TAlarmMessage[Math.max(1, nMax)];
    try {
      TLink l = link(TAlarmDataBase.cas(ctx), "ALARMS", new TDataType(a),
          filter(srv, sys, acquireAll ? 0 : start, stop, sev, includeTerminated, showHidden));
      return l.attach(1, cb, 0) < 0 ? null : a;
    }
    catch (UnresolvedAddressException e) {
      return null;
    }
  }

  public static TAlarmMessage[] getAlarmsAsync(int nMax, String ctx, String srv, String sys, long start, long stop, int sev,
      boolean includeTerminated, TLinkCallback cb) {
    return getAlarmsAsync(nMax, ctx, srv, sys, start, stop, sev, includeTerminated, false, false, cb);
  }

  /**
   * Starts monitoring alarms: polls the alarm server's summary each second and hands new alarm
   * sets to the monitor's handler.
   * @return the monitoring link (close it to stop), or null if the alarm server is unknown
   */
  public static TLink monitorAlarms(String ctx, String srv, String sys, int sev, AlarmMonitor monitor, boolean includeTerminated,
      boolean showHidden) {
    AlarmMonitorCallback cb = new AlarmMonitorCallback(ctx, srv, sys, sev, includeTerminated, false);
    cb.setShowHidden(showHidden);
    monitor.setCallback(cb);
    cb.setAlarmMonitor(monitor);
    try {
      TLink l = link(TAlarmDataBase.cas(ctx) + "/_CAS", "SUMMARY", new TDataType(new int[3]), row(srv == null ? "" : srv, sys == null ? "ALL" : sys,
          sev, showHidden));
      l.attach(3, cb, 1000);
      return l;
    }
    catch (UnresolvedAddressException e) {
      monitor.setConnectionStatus(TErrorList.unresolved_address);
      return null;
    }
  }

  public static TLink monitorAlarms(String ctx, String srv, String sys, int sev, AlarmMonitor monitor, boolean includeTerminated) {
    return monitorAlarms(ctx, srv, sys, sev, monitor, includeTerminated, false);
  }

  /**
   * @return the messages with the later of two equal alarms (server, device, code, start) only
   */
  public static TAlarmMessage[] removeDuplicates(TAlarmMessage[] alarms) {
    if (alarms == null)
      return null;
    Map<String, TAlarmMessage> m = new LinkedHashMap<String, TAlarmMessage>();
    for (TAlarmMessage a : alarms) {
      String k = a.getServer() + "/" + a.getDevice() + "/" + a.getAlarmCode() + "/" + a.getStartTime();
      TAlarmMessage o = m.get(k);
      if (o == null || o.getTimeStamp() <= a.getTimeStamp())
        m.put(k, a);
    }
    return m.values().toArray(new TAlarmMessage[m.size()]);
  }

  // ------------------------------------------------------------ definitions and watch tables

  private static TAlarmDefinition[] definitions(String dev, String input) {
    return ServiceRecords.fromRows(TAlarmDefinition.class, ServiceRecords.read(dev, "ALARMDEFS", input));
  }

  /**
   * @return the definitions of a server's alarms as the alarm server knows them (code 0: all)
   */
  public static TAlarmDefinition[] getAlarmDefinitions(String ctx, String server, int code) {
    return definitions(TAlarmDataBase.cas(ctx), row(server, code));
  }

  public static TAlarmDefinition[] getAlarmDefinitions(String ctx, String server) {
    return getAlarmDefinitions(ctx, server, 0);
  }

  /**
   * @return the alarm definitions the server itself reports
   */
  public static TAlarmDefinition[] getAlarmDefinitionsFromServer(String ctx, String server) {
    return definitions("/" + ctx + "/" + server, "0");
  }

  /**
   * Sets (adds or replaces, by code) an alarm definition of a server.
   */
  public static int setAlarmDefinition(String ctx, String server, TAlarmDefinition def) {
    return ServiceRecords.write("/" + ctx + "/" + server, "ALARMDEFS", ServiceRecords.toRow(def));
  }

  /**
   * Makes a server watch a property: an alarm of the severity is raised while its value leaves [lo, hi].
   */
  public static int addToWatchTable(String ctx, String server, String property, String device, int size, int format, int severity, float hi,
      float lo) {
    return ServiceRecords.write("/" + ctx + "/" + server + "/" + (device == null ? "#0" : device), "ALARMWATCH",
        row(property, size, format, severity, hi, lo));
  }

  // ------------------------------------------------------------ alarm systems and servers

  private static CasAlarmSys[] systems(String ctx, boolean showHidden) {
    CasAlarmSys[] s;
    try {
      s = TAlarmDataBase.getAlarmSystemList(ctx);
    } catch (IOException e) {
      return null;
    }
    if (showHidden)
      return s;
    List<CasAlarmSys> l = new ArrayList<CasAlarmSys>();
    for (CasAlarmSys x : s)
      if (!x.isHidden())
        l.add(x);
    return l.toArray(new CasAlarmSys[l.size()]);
  }

  /**
   * @return the tag of alarm system number n, or null
   */
  public static String getAlarmSystem(String ctx, int n) {
    CasAlarmSys[] s = systems(ctx, true);
    if (s != null)
      for (CasAlarmSys x : s)
        if (x.getNumber() == n)
          return x.getTag();
    return null;
  }

  /**
   * @return the number of an alarm system, or -1
   */
  public static int getAlarmSystemNumber(String ctx, String name) {
    CasAlarmSys[] s = systems(ctx, true);
    if (s != null)
      for (CasAlarmSys x : s)
        if (x.getTag().equalsIgnoreCase(name))
          return x.getNumber();
    return -1;
  }

  public static String[] getAlarmSystems(String ctx, boolean showHidden) {
    CasAlarmSys[] s = systems(ctx, showHidden);
    if (s == null)
      return null;
    String[] n = new String[s.length];
    for (int i = 0; i < n.length; i++)
      n[i] = s[i].getTag();
    return n;
  }

  /**
   * @return the alarm systems as {tag, number, viewer column}
   */
  public static NAME16II[] getAlarmSystemsMap(String ctx, boolean showHidden) {
    CasAlarmSys[] s = systems(ctx, showHidden);
    if (s == null)
      return null;
    NAME16II[] m = new NAME16II[s.length];
    for (int i = 0; i < m.length; i++) {
      m[i] = new NAME16II();
      m[i].name = s[i].getTag();
      m[i].i1val = s[i].getNumber();
      m[i].i2val = s[i].getColumn();
    }
    return m;
  }

  /**
   * @return the tags of the alarm systems in a column of the alarm viewer, by row
   */
  public static String[] getAlarmSystemsViewerColumn(String ctx, int column, boolean showHidden) {
    CasAlarmSys[] s = systems(ctx, showHidden);
    if (s == null)
      return null;
    List<CasAlarmSys> l = new ArrayList<CasAlarmSys>();
    for (CasAlarmSys x : s)
      if (x.getColumn() == column)
        l.add(x);
    l.sort((a, b) -> a.getRow() - b.getRow());
    String[] n = new String[l.size()];
    for (int i = 0; i < n.length; i++)
      n[i] = l.get(i).getTag();
    return n;
  }

  /**
   * @return the regions (viewer columns) of the alarm systems: {subsystem, column}
   */
  public static NAME16I[] getAlarmRegions(String ctx) {
    CasAlarmSys[] s = systems(ctx, false);
    if (s == null)
      return null;
    Map<Integer, String> m = new LinkedHashMap<Integer, String>();
    for (CasAlarmSys x : s)
      m.putIfAbsent(x.getColumn(), x.getSubsystem());
    NAME16I[] r = new NAME16I[m.size()];
    int i = 0;
    for (Map.Entry<Integer, String> e : m.entrySet()) {
      r[i] = new NAME16I();
      r[i].name = e.getValue();
      r[i++].ival = e.getKey();
    }
    return r;
  }

  /**
   * @return the servers the alarm server watches in a subsystem or alarm system ("ALL" or null: all)
   */
  public static String[] getAlarmServerServers(String ctx, String sys) {
    CasDb[] d;
    try {
      d = TAlarmDataBase.getServerList(ctx);
    } catch (IOException e) {
      return null;
    }
    int n = sys == null ? -1 : getAlarmSystemNumber(ctx, sys);
    List<String> l = new ArrayList<String>();
    for (CasDb x : d)
      if (sys == null || sys.equalsIgnoreCase("ALL") || x.getSubsystem().equalsIgnoreCase(sys) || x.getAlarmSystem() == n)
        l.add(x.getServer());
    return l.toArray(new String[l.size()]);
  }

  public static boolean isMonitoredByCAS(String ctx, String srv) {
    try {
      for (CasDb x : TAlarmDataBase.getServerList(ctx))
        if (x.getServer().equalsIgnoreCase(srv) && (x.getOffline() & 1) == 0)
          return true;
    } catch (IOException e) {
      return false;
    }
    return false;
  }

  /**
   * @return the contexts with an alarm server (importance "IMPORTANT": only those whose alarm server
   *   runs on a front end of some importance; "ALL" or null: all)
   */
  public static String[] getAlarmServerContexts(String importance) {
    String[] s = ServiceRecords.read("/SITE/ENS", "SRVTABLE", "");
    String[] f = "IMPORTANT".equalsIgnoreCase(importance) ? ServiceRecords.read("/SITE/ENS", "FECTABLE", "") : null;
    if (s == null)
      return null;
    List<String> l = new ArrayList<String>();
    for (String r : s) {
      String[] c = r.split("\t");
      if (c.length > 3 && c[1].equalsIgnoreCase("CAS") && (f == null || important(f, c[3])))
        l.add(c[0]);
    }
    return l.toArray(new String[l.size()]);
  }

  private static boolean important(String[] fecs, String fec) {
    for (String r : fecs) {
      String[] c = r.split("\t");
      if (c[0].equalsIgnoreCase(fec))
        return c.length > 9 && !c[9].trim().equals("0");
    }
    return false;
  }

  public static String[] getAlarmServerContexts() {
    return getAlarmServerContexts(null);
  }

  // ------------------------------------------------------------ disabled alarms

  private static int disable(String ctx, String mode, String server, String device, int code, String comment, String user) {
    return ServiceRecords.write(TAlarmDataBase.cas(ctx), "DISABLE", row(mode, server, device == null ? "" : device, code, user == null ? "" : user,
        comment == null ? "" : comment));
  }

  /**
   * Disables an alarm of a server for all devices.
   */
  public static int disableAlarm(String ctx, String server, int code, String user) {
    return disable(ctx, "server", server, "", code, "", user);
  }

  public static int disableAlarm(String ctx, String server, String device, int code, String comment, String user) {
    return disable(ctx, "device", server, device, code, comment, user);
  }

  /**
   * Disables the alarm while it is active; it is enabled again when it terminates.
   */
  public static int disableCurrentAlarm(String ctx, String server, String device, int code) {
    return disable(ctx, "current", server, device, code, "", System.getProperty("user.name"));
  }

  public static int enableAlarm(String ctx, String server, int code) {
    return disable(ctx, "enable", server, "", code, "", System.getProperty("user.name"));
  }

  public static int annotateDisablingAction(String ctx, String server, String device, int code, String comment, String user) {
    return disable(ctx, "annotate", server, device, code, comment, user);
  }

  private static String[] disabled(String ctx, String sys) {
    return ServiceRecords.read(TAlarmDataBase.cas(ctx), "DISABLED", sys == null ? "ALL" : sys);
  }

  /**
   * @return the disabled alarms of an alarm system as messages (descriptor: terminated if not active;
   *   the alarm data: who disabled it)
   */
  public static TAlarmMessage[] getDisabledAlarms(String ctx, String sys) {
    String[] r = disabled(ctx, sys);
    if (r == null)
      return null;
    TAlarmMessage[] a = new TAlarmMessage[r.length];
    for (int i = 0; i < r.length; i++) {
      String[] c = r[i].split("\t", -1);
      long t = Long.parseLong(c[6]);
      a[i] = new TAlarmMessage(ctx, c[0], c[1], c[5], Integer.parseInt(c[2]), t, t, Integer.parseInt(c[9]), Integer.parseInt(c[10]),
          Boolean.parseBoolean(c[7]) ? 0 : TAlarmMessage.ALM_TERMINATED, new TDataType(c[3]));
    }
    return a;
  }

  private static String[] disabledRow(String ctx, String server, String device, int code) {
    String[] r = disabled(ctx, null);
    if (r != null)
      for (String x : r) {
        String[] c = x.split("\t", -1);
        if (c[0].equalsIgnoreCase(server) && (c[1].isEmpty() || c[1].equalsIgnoreCase(device)) && Integer.parseInt(c[2]) == code)
          return c;
      }
    return null;
  }

  /**
   * @return whether a disabled alarm is being raised right now
   */
  public static boolean isDisabledAlarmActive(String ctx, String server, String device, int code) {
    String[] c = disabledRow(ctx, server, device, code);
    return c != null && Boolean.parseBoolean(c[7]);
  }

  /**
   * @return the comment of whoever disabled the alarm, or null
   */
  public static String getDisablingActionAnnotation(String ctx, String server, String device, int code) {
    String[] c = disabledRow(ctx, server, device, code);
    return c == null ? null : c[4];
  }
}
