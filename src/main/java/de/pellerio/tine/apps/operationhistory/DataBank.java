/*
 * Caches the data loaded for one date range: arrays of per-procedure containers, alarm containers
 * keyed by device, state corrections and per-system availability correction counts. The fill
 * methods convert a date to a time, look up the value at that time and push it into a model, and
 * fillModel can add state corrections. applyDates and emptyBank drop the loaded containers but
 * keep both sets of corrections.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.StateCor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class DataBank {
  /**
   * Each entry is an array of containers; fillModel reads index i from every array that is long
   * enough.
   */
  private ArrayList<DataContainer[]> dataBank = new ArrayList<>();
  /**
   * Insertion order lets the key order and the value order in fillAlarmModel line up position by
   * position.
   */
  private LinkedHashMap<String, AlarmDataContainer> alarmsBank = new LinkedHashMap<>();
  private Date start = new Date();
  private Date end = new Date();
  private StateCor[] stateCorrections = new StateCor[0];
  private Map<String, Integer> availabilityCorrections = new HashMap<>();

  void applyDates(final Date start, final Date end) {
    this.start = start;
    this.end = end;
    emptyBank();
  }

  void addContainer(final DataContainer[] container) {
    dataBank.add(container);
  }

  void addAlarmData(String device, AlarmDataContainer data) {
    alarmsBank.put(device, data);
  }

  Collection<AlarmDataContainer> getAlarmData() {
    return alarmsBank.values();
  }

  AlarmDataContainer getAlarmDataContainer(String system) {
    return alarmsBank.get(system);
  }

  void emptyBank() {
    dataBank.clear();
    alarmsBank.clear();
  }

  Date getEnd() {
    return end;
  }

  Date getStart() {
    return start;
  }

  /**
   * Ready when the start matches exactly and the stored end reaches the requested end: a bank for
   * 0..100 serves 0..80, but not 10..80 or 0..120.
   */
  boolean isBankReady(final Date start, final Date end) {
    return ((getStart().getTime() == start.getTime()) && (getEnd().getTime() >= end.getTime()));
  }

  void fillAlarmModel(final AlarmModel model, Date date) {
    double time = Utilities.toTineTime(date.getTime());
    Iterator<AlarmDataContainer> it = getAlarmData().iterator();
    // Names come from keySet while counts come from values(); a LinkedHashMap iterates both in the
    // same order, so index i refers to the same device.
    String[] names = alarmsBank.keySet().toArray(new String[alarmsBank.size()]);
    double[][] data = new double[2][names.length];
    AvailabilityChannel[] channels = new AvailabilityChannel[names.length];
    int i = 0;
    while (it.hasNext()) {
      final AlarmDataContainer container = it.next();
      data[0][i] = container.getAlarmCount(time);
      data[1][i] = container.getAlarmCountAll(time);
      channels[i] = container.getChannel();
      i++;
    }
    model.setData(names, data, channels);
  }

  /**
   * For each container at index i, it finds the first interval with timestamp[j-1] <= time <=
   * timestamp[j] and reports difference[j-1]. With timestamps [10,20,30], time 25 gives j=2 and
   * difference[1], and time 20 already matches at j=1 and gives difference[0]. A time outside the
   * timestamps sets nothing for that container.
   */
  void fillModel(final OperationDataModel model, Date date, int i, boolean applyCorrections) {
    double time = Utilities.toTineTime(date.getTime());
    for (DataContainer[] dc : dataBank) {
      if (dc.length <= i) {
        continue;
      }
      final DataContainer sc = dc[i];
      final double[] timestamp = sc.getTimestamp();
      final long[] difference = sc.getDifference();
      for (int j = 1; j < timestamp.length; j++) {
        if ((timestamp[j] >= time) && (timestamp[j-1] <= time)) {
          long corr = applyCorrections ? getStateCorrection(sc.getProcedure(), time) : 0l;
          model.setData(difference[j - 1] + corr, sc.getProcedure(), sc.getBucket(), sc.getUnits());
          break;
        }
      }
    }
  }

  private long getStateCorrection(String procedure, double time) {
    // Subtract the correction from 'fromProcedure', add it to 'toProcedure';
    // only corrections that ended by the given time count
    long corr = 0;
    for (StateCor sc : stateCorrections) {
      if (sc.getStopTime() > time) {
        continue;
      }
      // A correction of 5 counts from A to B gives -5 for A and +5 for B, and a correction whose
      // from and to states are equal adds nothing.
      if (procedure.equals(sc.getFromState()) && !procedure.equals(sc.getToState())) {
        corr -= sc.getCounts();
      } else if (procedure.equals(sc.getToState()) && !procedure.equals(sc.getFromState())) {
        corr += sc.getCounts();
      }
    }
    return corr;
  }

  /**
   * Keeps the array reference passed in.
   */
  void setStateCorrections(StateCor[] corrections) {
    stateCorrections = corrections;
  }

  /**
   * Copies the entries into this bank's own map, so later changes to the caller's map have no
   * effect here.
   */
  void setAvailabilityCorrections(Map<String, Integer> data) {
    availabilityCorrections.clear();
    availabilityCorrections.putAll(data);
  }

  int getCorrection(String system) {
    Integer i = availabilityCorrections.get(system);
    return i == null ? 0 : i.intValue();
  }
}
