package de.pellerio.tine.apps.archview;

import de.pellerio.tine.apps.common.channel.Channel;

/**
 * 
 * Object in this class represents a data filter for specific property of a
 * machine data. It is governed by lower and upper values.
 *
 */
public class DataFilter {

  private boolean applied = false;

  private String property;

  private double lower;

  private double upper;

  private MachineData machineData;

  /**
   * Constructor.
   *
   * @param machineData machine data object to which the filter applies
   * @param property property of machine data to be filtered
   * @param lower minimum value to be accepted
   * @param upper maximum value to be accepted
   */
  public DataFilter(MachineData machineData, String property, double lower, double upper) {
    super();
    this.machineData = machineData;
    this.property = property;
    this.lower = lower;
    this.upper = upper;
  }

  /**
   * Lower value.
   *
   * @return lower value
   */
  public double getLowerValue() {
    return this.lower;
  }

  /**
   * Filtered property.
   *
   * @return property string
   */
  public String getProperty() {
    return this.property;
  }

  /**
   * Upper value.
   *
   * @return upper value
   */
  public double getUpperValue() {
    return this.upper;
  }

  /**
   * MachineData object to which filter applies.
   *
   * @return machine data object
   */
  public MachineData getMachineData() {
    return this.machineData;
  }

  /**
   * Filter for given channel.
   *
   * @param channel channel for filtering
   * @return true if filter may be applied to a channel
   */
  public boolean isForChannel(Channel channel) {
    // All three checks are exact, case-sensitive string comparisons. The channel's history context
    // must equal the machine, and its server must equal the archive server.
    if (!channel.getHistoryParameters().getHistoryProperty().equals(this.property)) {
      return false;
    }

    if (!channel.getHistoryParameters().getHistoryContext()
        .equals(this.machineData.getMachine())) {
      return false;
    }

    if (!channel.getHistoryParameters().getHistoryServer()
        .equals(this.machineData.getArchiveServer())) {
      return false;
    }

    return true;
  }

  /**
   * Checks if data to be filtered meets the filter conditions.
   *
   * @param data value to be tested
   * @return true if data value accepted
   */
  public boolean isAcceptable(double data) {
    // Both bounds are inclusive; for example, lower 1.0 and upper 5.0 accept 1.0 and 5.0. NaN is
    // never accepted, and lower > upper rejects every value.
    if (data >= this.lower && data <= this.upper) {
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    // Produces, for example, "P: 1.0 <= (value) <= 5.0".
    StringBuilder sb = new StringBuilder(100);

    sb.append(this.property);
    sb.append(':');
    sb.append(' ');
    sb.append(this.lower);
    sb.append(' ');
    sb.append("<=");
    sb.append(' ');
    sb.append("(value)");
    sb.append(' ');
    sb.append("<=");
    sb.append(' ');
    sb.append(this.upper);

    return sb.toString();
  }

  /**
   * Filter is in process of being applied.
   *
   * @param applied filter is being applied flag
   */
  void setFilterApplied(boolean applied) {
    // Only stores the flag; this class never reads it when filtering.
    this.applied = applied;
  }

  /**
   * Filter is being applied status.
   *
   * @return true if filter applying
   */
  boolean isApplied() {
    return applied;
  }
}
