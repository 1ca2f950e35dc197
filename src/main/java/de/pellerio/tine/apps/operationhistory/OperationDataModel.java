/*
 * Holds three long values and their unit strings for each procedure of the selected operation
 * info, one per bucket, and sums them into that info's per-profile figures. setOperationInfo
 * builds the procedure index and empties the tables, and setData fills single cells.
 * fireArrayDataChanged pushes the sums into the info and notifies listeners with the previous
 * snapshot and the current table.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperationDataModel extends PropertyChangeSupportAdapter
{

  /**
   * Rows follow procedure indexes; columns follow bucket ordinals.
   */
  private long[][] diffData = new long[0][3];

  private String[][] units = new String[0][3];

  private OperationInfo operationInfo;

  /**
   * Maps each procedure name to its row in first-seen order, so getProcedures lists the names in
   * row order.
   */
  private Map<String, Integer> procedures;

  /**
   * Copy of the table as last announced, used as the old value of the next 'data' event.
   */
  private long[][] oldData = diffData;

  private boolean alternativeStatistics;

  public OperationDataModel()
  {
    super(false);
    procedures = new LinkedHashMap<String, Integer>();
    alternativeStatistics = false;
  }

  public int procedure2index(String procedure)
  {
    Integer i = procedures.get(procedure);
    if (i == null)
    {
      return -1;
    }
    return i.intValue();
  }

  private void updateInfoData()
  {
    if (getOperationInfo() == null)
    {
      return;
    }
    long[] data = new long[getOperationInfo().size()];
    for (int i = 0; i < data.length; i++)
    {
      OperationProfile op = getOperationInfo().getProfile(i);
      if (op.isBeamStatisticsType())
      {
        for (int j = 0; j < op.getSize(); j++)
        {
          data[i] += getData(op.getDevice(j), OperationBucket.BEAM);
        }
      }
      else if (op.isErrorChartSliceType())
      {
        for (int j = 0; j < op.getSize(); j++)
        {
          data[i] += getData(op.getDevice(j), OperationBucket.ERROR);
        }
      }
      else
      {
        // Errors are only collected from non-optional profiles and only subtracted in alternative
        // mode. Example: totals of 100 and 50 with errors of 10 and 70 give 150 - 80 = 70.
        long err = 0;
        for (int j = 0; j < op.getSize(); j++)
        {
          data[i] += getData(op.getDevice(j), OperationBucket.TOTAL);
          if (!op.isOptionalChartSliceType())
          {
            err += getData(op.getDevice(j), OperationBucket.ERROR);
          }
        }
        if (alternativeStatistics)
        {
          data[i] -= err;
        }
      }
    }
    for (int i = 0; i < data.length; i++)
    {
      // Clamps the result, so errors larger than the total give 0 instead of a negative figure.
      if (data[i] < 0)
      {
        data[i] = 0;
      }
    }
    getOperationInfo().setData(data);
  }

  public long[][] getData()
  {
    long[][] copy = new long[diffData.length][3];
    for (int i = 0; i < diffData.length; i++)
    {
      copy[i][0] = diffData[i][0];
      copy[i][1] = diffData[i][1];
      copy[i][2] = diffData[i][2];
    }
    return copy;
  }

  public long getData(String state, OperationBucket bucket)
  {
    // The state must be known; an unknown one gives index -1, and the array access throws.
    return diffData[procedure2index(state)][bucket.ordinal()];
  }

  public void setData(long value, String state, OperationBucket bucket, String units)
  {
    int idx = procedure2index(state);
    // Unknown states are silently ignored, unlike in the getter.
    if (idx < 0)
    {
      return;
    }
    diffData[idx][bucket.ordinal()] = value;
    this.units[idx][bucket.ordinal()] = units;
  }

  public int getNumberOfProcedures()
  {
    return procedures.size();
  }

  public String[] getProcedures()
  {
    String[] s = new String[getNumberOfProcedures()];
    Iterator<String> iter = procedures.keySet().iterator();
    int i = 0;
    while (iter.hasNext())
    {
      s[i++] = iter.next();
    }
    return s;
  }

  public String[][] getUnits()
  {
    String[][] copy = new String[units.length][3];
    for (int i = 0; i < units.length; i++)
    {
      copy[i][0] = units[i][0];
      copy[i][1] = units[i][1];
      copy[i][2] = units[i][2];
    }
    return copy;
  }

  public OperationInfo getOperationInfo()
  {
    return operationInfo;
  }

  public void setOperationInfo(OperationInfo selectedInfo)
  {
    if (operationInfo == selectedInfo)
    {
      return;
    }
    operationInfo = selectedInfo;
    procedures.clear();
    if (selectedInfo == null)
    {
      diffData = new long[0][3];
      units = new String[0][3];
    }
    else
    {
      for (OperationProfile profile : selectedInfo.getProfiles())
      {
        for (String state : profile.getProcedures())
        {
          if (!procedures.containsKey(state))
          {
            // A procedure shared by several profiles gets only one row, so its values count toward
            // every profile that lists it.
            procedures.put(state, procedures.size());
          }
        }
      }
      // The new arrays start with zero values and null units; values from the previous info are
      // dropped.
      diffData = new long[procedures.size()][3];
      units = new String[procedures.size()][3];
    }
    firePropertyChange("data", oldData, diffData);
    oldData = getData();
  }

  /**
   * Call this after a batch of setData calls; nothing is recomputed or announced before then.
   */
  public void fireArrayDataChanged()
  {
    updateInfoData();
    firePropertyChange("data", oldData, diffData);
    oldData = getData();
  }

  void setAlternativeStatistics(boolean alternativeStatistics)
  {
    this.alternativeStatistics = alternativeStatistics;
  }
}
