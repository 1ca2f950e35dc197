/*
 * Names the three values kept for each procedure; their ordinals index the data columns.
 */
package de.pellerio.tine.apps.operationhistory;

public enum OperationBucket
{
  TOTAL, BEAM, ERROR;
}
