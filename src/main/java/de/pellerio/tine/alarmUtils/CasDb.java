package de.pellerio.tine.alarmUtils;

/**
 * A server record of the central alarm server's database: which server it watches, its
 * subsystem and alarm system, the levels from which alarms are raised, weighted and archived,
 * the archive file extension and retention, and the offline bits (1: not watched).
 */
public class CasDb {

  private String context = "";
  private String server = "";
  private String subsystem = "";
  private String arcExt = "";
  private int alarmLevel;
  private int severityLevel;
  private int archiveLevel;
  private int retention = 30;
  private int alarmSystem;
  private int offline;

  /**
   * the archive file extension for a server: its name without '.' and '_', at most 16 characters
   * @param server server name
   * @return the extension, or null if nothing is left
   */
  public static String makeExtensionFromServerName(String server) {
    if (server == null)
      return null;
    String e = server.replace(".", "").replace("_", "").trim();
    if (e.length() > 16)
      e = e.substring(0, 16);
    return e.isEmpty() ? null : e;
  }

  public String getContext() { return context; }
  public void setContext(String context) { this.context = context; }
  public String getServer() { return server; }
  public void setServer(String server) { this.server = server; }
  public String getSubsystem() { return subsystem; }
  public void setSubsystem(String subsystem) { this.subsystem = subsystem; }
  public String getArcExt() { return arcExt; }
  public void setArcExt(String ext) { arcExt = ext; }
  public int getAlarmLevel() { return alarmLevel; }
  public void setAlarmLevel(int level) { alarmLevel = level; }
  public int getSeverityLevel() { return severityLevel; }
  public void setSeverityLevel(int level) { severityLevel = level; }
  public int getArchiveLevel() { return archiveLevel; }
  public void setArchiveLevel(int level) { archiveLevel = level; }
  public int getRetention() { return retention; }
  public void setRetention(int days) { retention = days; }
  public int getAlarmSystem() { return alarmSystem; }
  public void setAlarmSystem(int system) { alarmSystem = system; }
  public int getOffline() { return offline; }
  public void setOffline(int offline) { this.offline = offline; }
}
