package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.channel.LinLogStyle;

import java.io.Serializable;

/**
 * The Class Configuration is responsible for holding information for
 * archive configuration.
 */
public class Configuration implements Serializable {
  /**
   * Changing this value makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = 34080217642114144L;

  private String context = "";

  private String historyServer = "";

  private String dataServer = "";

  private String property = "";

  private int index = 0;

  private int subindex = 0;

  private double min = 0;

  private double max = 0;

  private LinLogStyle linLog = LinLogStyle.LIN;

  private String units = "";

  private String help = "";

  /**
   * hasDevice treats a leading '#' as "no device", so a default-constructed configuration reports
   * no device.
   */
  private String device = "#0";

  private boolean visible = true;

  /**
   * Transient, so every deserialized instance starts with false.
   */
  private transient boolean readFromFile = false;

  /**
   * Creates the configuration.
   */
  public Configuration() {
    super();
  }

  /**
   * Creates the configuration.
   *
   * @param context the context
   * @param historyServer the history server
   * @param dataServer the data server
   * @param property the property
   * @param device the device
   * @param index the index
   * @param subindex the subindex
   * @param min the min
   * @param max the max
   * @param units the units
   * @param help the help
   * @param visible the visible
   * @param linLog the lin log
   */
  Configuration(String context, String historyServer, String dataServer,
      String property, String device, int index, int subindex, double min, double max, String units,
      String help, boolean visible, LinLogStyle linLog) {
    // Arguments are stored as given; a null here replaces the "" or "#0" default.
    super();
    this.context = context;
    this.historyServer = historyServer;
    this.dataServer = dataServer;
    this.property = property;
    this.device = device;
    this.index = index;
    this.subindex = subindex;
    this.min = min;
    this.max = max;
    this.units = units;
    this.help = help;
    this.visible = visible;
    this.linLog = linLog;
  }

  /**
   * Sets the lin log.
   *
   * @param linLog the new lin log
   */
  public void setLinLog(LinLogStyle linLog) {
    this.linLog = linLog;
  }

  /**
   * Checks for context.
   *
   * @return true, if successful
   */
  boolean hasContext() {
    // A context made only of whitespace counts as missing.
    return context != null && !"".equals(context.trim());
  }

  /**
   * Gets the context.
   *
   * @return the context
   */
  public String getContext() {
    return context;
  }

  /**
   * Gets the help.
   *
   * @return the help
   */
  public String getHelp() {
    return help;
  }

  /**
   * Gets the device.
   *
   * @return the device
   */
  public String getDevice() {
    return device;
  }

  /**
   * Checks for device.
   *
   * @return true, if device is available and belongs to configuration.
   */
  public boolean hasDevice() {
    // A device starting with '#' after trimming is rejected. For example, "#0" gives false and
    // "BPM1" gives true.
    return device != null && !device.isEmpty()
        && (device.trim().length() == 0 || device.trim().charAt(0) != '#');
  }

  /**
   * Gets the index.
   *
   * @return the index
   */
  public int getIndex() {
    return index;
  }

  /**
   * Gets the lin log.
   *
   * @return the lin log
   */
  public LinLogStyle getLinLog() {
    return linLog;
  }

  /**
   * Gets the max.
   *
   * @return the max
   */
  public double getMax() {
    return max;
  }

  /**
   * Gets the min.
   *
   * @return the min
   */
  public double getMin() {
    return min;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    // The name and the property are the same field; setName writes it.
    return property;
  }

  /**
   * Gets the history server.
   *
   * @return the history server
   */
  public String getHistoryServer() {
    return historyServer;
  }

  /**
   * Gets the data server.
   *
   * @return the data server
   */
  public String getDataServer() {
    return dataServer;
  }

  /**
   * Gets the subindex.
   *
   * @return the subindex
   */
  public int getSubindex() {
    return subindex;
  }

  /**
   * Gets the units.
   *
   * @return the units
   */
  public String getUnits() {
    return units;
  }

  /**
   * Sets the context.
   *
   * @param context the new context
   */
  public void setContext(String context) {
    this.context = context;
  }

  /**
   * Sets the data server.
   *
   * @param dataServer the new data server
   */
  public void setDataServer(String dataServer) {
    this.dataServer = dataServer;
  }

  /**
   * Sets the help.
   *
   * @param help the new help
   */
  public void setHelp(String help) {
    this.help = help;
  }

  /**
   * Sets the history server.
   *
   * @param historyServer the new history server
   */
  public void setHistoryServer(String historyServer) {
    this.historyServer = historyServer;
  }

  /**
   * Sets the index.
   *
   * @param index the new index
   */
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Sets the max.
   *
   * @param max the new max
   */
  public void setMax(double max) {
    this.max = max;
  }

  /**
   * Sets the min.
   *
   * @param min the new min
   */
  public void setMin(double min) {
    this.min = min;
  }

  /**
   * Sets the name.
   *
   * @param name the new name
   */
  public void setName(String name) {
    this.property = name;
  }

  /**
   * Sets the subindex.
   *
   * @param subindex the new subindex
   */
  public void setSubindex(int subindex) {
    this.subindex = subindex;
  }

  /**
   * Sets the units.
   *
   * @param units the new units
   */
  public void setUnits(String units) {
    this.units = units;
  }

  /**
   * Checks if is visible.
   *
   * @return true, if is visible
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * Sets the visible.
   *
   * @param visible the new visible
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Sets the device.
   *
   * @param device the new device
   */
  public void setDevice(String device) {
    this.device = device;
  }


  /**
   * Configuration was read from configuration file.
   *
   * @param readFromFile the new read from file
   */
  public void setReadFromFile(boolean readFromFile) {
    this.readFromFile = readFromFile;
  }

  /**
   * Is read from configuration file.
   *
   * @return true, if is read from file
   */
  public boolean isReadFromFile() {
    return this.readFromFile;
  }

}
