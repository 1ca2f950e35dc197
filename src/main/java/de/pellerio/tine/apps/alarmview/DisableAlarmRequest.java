/*
 * Holds the alarms to disable together with a comment and an actor name in final fields. Each
 * alarm is wrapped in an Entry that carries per-alarm flags.
 */
package de.pellerio.tine.apps.alarmview;

import java.util.Objects;

public class DisableAlarmRequest {

  public static class Entry implements Comparable<Entry>, Cloneable {
    final Alarm   alarm;
    /**
     * Every flag defaults to true except hidden.
     */
    boolean deviceSelected = true;
    boolean selected       = true;
    boolean hidden         = false;
    boolean reset          = true;

    Entry(Alarm alarm) {
      this.alarm = alarm;
    }

    @Override
    public int compareTo(Entry o) {
      // Entries are ordered by device only, while equals and hashCode use the cas code and server,
      // so compareTo can return 0 for entries that are not equal.
      return alarm.getDevice().compareTo(o.alarm.getDevice());
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(alarm.getCasCode(), alarm.getServer());
    } 

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Entry other = (Entry) obj;
      return Objects.equals(alarm.getCasCode(), other.alarm.getCasCode()) && Objects.equals(alarm.getServer(), other.alarm.getServer());
    }

    @Override
    protected Object clone() {
      // The copy shares the same Alarm object and copies the four flags.
      Entry entry = new Entry(alarm);
      entry.deviceSelected = this.deviceSelected;
      entry.hidden = this.hidden;
      entry.reset = this.reset;
      entry.selected = this.selected;
      return entry;
    }
  }

  public final  Entry[] alarms;
  public final  String  comment;
  public final  String  actor;
  
  public DisableAlarmRequest(Entry[] alarms, String comment, String actor) {
    this.alarms = alarms;
    this.comment = comment;
    this.actor = actor;
  }
}
