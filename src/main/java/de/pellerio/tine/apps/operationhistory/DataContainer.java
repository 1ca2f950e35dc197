/*
 * Holds one procedure's loaded series: parallel timestamp and difference arrays plus its bucket
 * and units. DataBank.fillModel reads difference[j-1] for the interval that ends at timestamp[j].
 */
package de.pellerio.tine.apps.operationhistory;

class DataContainer {
  private long[] difference;
  private String procedure;
  private OperationBucket bucket;
  private double[] timestamp;
  private String units;

  DataContainer(long[] difference, String procedure, OperationBucket bucket, double[] timestamp,
      String units) {
    this.difference = difference;
    this.procedure = procedure;
    this.bucket = bucket;
    this.timestamp = timestamp;
    this.units = units;
  }

  String getUnits() {
    return units;
  }

  OperationBucket getBucket() {
    return bucket;
  }

  long[] getDifference() {
    return difference;
  }

  String getProcedure() {
    return procedure;
  }

  double[] getTimestamp() {
    return timestamp;
  }
}
