package de.pellerio.tine.apps.operationhistory;

/**
 * Enum for handling the OperationProfile.
 */
public enum OperationProfileType {
  /**
   * The name of the profile is included in the PieChart.
   */
  SLICE,
  /**
   * The name of the profile is included in the PieChart. If the sum is 0 only, it is NOT shown in the PieChart.
   */
  OPTIONAL,
  /**
   * The name of the profile is included in the PieChart.
   */
  ERROR,
  /**
   * Profile is used for statistics of the beam.
   */
  BEAM;

}
