/*
 * Reads and writes the tables of a context's alarm server at device /ctx/CAS through
 * ServiceRecords. Reads turn text rows into CasAlarmSys, CasDb, CasAction or int arrays, and
 * writes send a key line followed by the rows. Some reads return null on failure while others
 * throw an IOException. Writes that go through reached turn only an unresolved address into an
 * exception and return any other completion code.
 */
package de.pellerio.tine.alarmUtils;

import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.ServiceRecords;

import java.io.IOException;

/**
 * The configuration database of a context's central alarm server (/ctx/CAS): the alarm systems,
 * the watched servers, the actions per server and the alarm codes per alarm system. Setters
 * return the completion code; reloadDataBase makes the alarm server apply them. The calls of the
 * database manager throw an IOException when the alarm server cannot be reached.
 */
public final class TAlarmDataBase {

  private TAlarmDataBase() {}

  /**
   * For context "HERA" this gives "/HERA/CAS", which every method uses as the device.
   */
  static String cas(String ctx) {
    return "/" + ctx + "/CAS";
  }

  /**
   * The first line of the written text is the key, "" for whole-table writes, and the rows from
   * ServiceRecords.toRows follow it.
   */
  private static int set(String ctx, String table, Object[] rows, String key) {
    return ServiceRecords.write(cas(ctx), table, key + "\n" + ServiceRecords.toRows(rows));
  }

  /**
   * A null from ServiceRecords.read means failure; the message takes its code from the static
   * ServiceRecords.lastStatus, so no other ServiceRecords call may come between.
   */
  private static String[] read(String ctx, String table) throws IOException {
    String[] r = ServiceRecords.read(cas(ctx), table, "");
    if (r == null)
      throw new IOException(cas(ctx) + ": " + TErrorList.getErrorString(ServiceRecords.lastStatus));
    return r;
  }

  /**
   * Only unresolved_address becomes an exception; every other code, including link errors, is
   * returned to the caller.
   */
  private static int reached(String ctx, int cc) throws IOException {
    if (cc == TErrorList.unresolved_address)
      throw new IOException(cas(ctx) + ": " + TErrorList.getErrorString(cc));
    return cc;
  }

  public static CasAlarmSys[] getAlarmSystemList(String ctx) throws IOException {
    return ServiceRecords.fromRows(CasAlarmSys.class, read(ctx, "SYSTEMS"));
  }

  public static int setAlarmSystemList(String ctx, CasAlarmSys[] systems) {
    return set(ctx, "SYSTEMS", systems, "");
  }

  public static CasDb[] getServerList(String ctx) throws IOException {
    return ServiceRecords.fromRows(CasDb.class, read(ctx, "SERVERS"));
  }

  public static int setServerList(String ctx, CasDb[] servers) throws IOException {
    return reached(ctx, set(ctx, "SERVERS", servers, ""));
  }

  /**
   * @param server "server" or "server@context"
   */
  public static CasAction[] getActionList(String ctx, String server) {
    String[] r = ServiceRecords.read(cas(ctx), "ACTIONS", server);
    if (r == null)
      return null;
    CasAction[] a = new CasAction[r.length];
    for (int i = 0; i < r.length; i++) {
      // The -1 limit keeps trailing empty columns. Columns 0 to 7 must exist, and non-numeric
      // columns 6 or 7 throw NumberFormatException.
      String[] c = r[i].split("\t", -1);
      a[i] = new CasAction();
      a[i].setEmail(c[0]);
      a[i].setContext(c[1]);
      a[i].setServer(c[2]);
      a[i].setDevice(c[3]);
      a[i].setProperty(c[4]);
      a[i].setActionSignal(c[5]);
      a[i].setActionSignalFormat(Integer.parseInt(c[6]));
      a[i].setAlarmCode(Integer.parseInt(c[7]));
      a[i].setActionFilter(c.length > 8 ? c[8] : "");
    }
    return a;
  }

  public static int setActionList(String ctx, String server, CasAction[] actions) throws IOException {
    // The server key comes first, then one tab-separated row per action; an empty array sends only
    // the key.
    StringBuilder sb = new StringBuilder(server).append('\n');
    for (CasAction a : actions)
      sb.append(ServiceRecords.row(a.getEmail(), a.getContext(), a.getServer(), a.getDevice(), a.getProperty(), a.getActionSignal(),
          a.getActionSignalFormat(), a.getAlarmCode(), a.getActionFilter())).append('\n');
    return reached(ctx, ServiceRecords.write(cas(ctx), "ACTIONS", sb.toString()));
  }

  /**
   * @return the alarm codes that belong to an alarm system for a server
   */
  public static int[] getAlarmSystemCodeList(String ctx, String system) {
    String[] r = ServiceRecords.read(cas(ctx), "SYSTEMCODES", system);
    if (r == null)
      return null;
    int[] c = new int[r.length];
    // Each row holds one code, and blanks around it are trimmed before parsing.
    for (int i = 0; i < c.length; i++)
      c[i] = Integer.parseInt(r[i].trim());
    return c;
  }

  public static int setAlarmSystemCodeList(String ctx, String system, int[] codes) throws IOException {
    StringBuilder sb = new StringBuilder(system).append('\n');
    for (int c : codes)
      sb.append(c).append('\n');
    return reached(ctx, ServiceRecords.write(cas(ctx), "SYSTEMCODES", sb.toString()));
  }

  public static int reloadDataBase(String ctx) throws IOException {
    return reached(ctx, ServiceRecords.write(cas(ctx), "RELOAD", ""));
  }
}
