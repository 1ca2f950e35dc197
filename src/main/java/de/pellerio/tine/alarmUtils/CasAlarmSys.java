package de.pellerio.tine.alarmUtils;

/**
 * An alarm system of the central alarm server's database: its tag, the subsystem it covers, its
 * number, and its place (row, column) in the alarm viewer's grid; hidden systems are shown only
 * on request.
 */
public class CasAlarmSys {

  private String tag = "";
  private String subsystem = "";
  private int number;
  private int row;
  private int column;
  private int hidden;

  public String getTag() { return tag; }
  public void setTag(String tag) { this.tag = tag; }
  public String getSubsystem() { return subsystem; }
  public void setSubsystem(String subsystem) { this.subsystem = subsystem; }
  public int getNumber() { return number; }
  public void setNumber(int number) { this.number = number; }
  public int getRow() { return row; }
  public void setRow(int row) { this.row = row; }
  public int getColumn() { return column; }
  public void setColumn(int column) { this.column = column; }
  boolean isHidden() { return hidden != 0; }

  public String toString() { return number + " " + tag + " (" + subsystem + ")"; }
}
