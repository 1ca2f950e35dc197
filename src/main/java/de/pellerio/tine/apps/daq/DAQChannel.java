/*
 * Chart channel that holds a series of DataContainers, one per recorded data array with its own
 * timestamp and system stamp, and shows one of them at a time. Selecting an index pushes that
 * array's x values, with either y or amplitude values, to the chart on the executor. Selecting a
 * timestamp maps it to the array whose time interval contains it, which assumes the containers are
 * sorted by ascending timestamp. A trend channel is created on first request, refreshed whenever
 * the containers are replaced, and follows this channel's visibility and destruction.
 */
package de.pellerio.tine.apps.daq;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.channel.CommonScatterChannel;
import de.pellerio.tine.apps.daq.data.ChannelDescriptor;
import de.pellerio.tine.apps.daq.data.DataContainer;

public class DAQChannel extends CommonScatterChannel {
  /**
   * Starts empty, and setDataContainers turns null into an empty array, so length checks here need
   * no null test.
   */
  private DataContainer[] dataContainers = new DataContainer[0];
  private final ChannelDescriptor descriptor;
  private final String experiment;
  private final String subChannelName;
  /**
   * Also acts as the guard in setSelectedTimestamp: asking again for the same value does nothing.
   */
  private long selectedTimestamp = 0;
  private boolean displayAmplitudeAndPhase = false;
  private DAQTrendChannel trendChannel;

  public DAQChannel(final DAQService service, final ChannelDescriptor descriptor, final String subChannelName, String experiment) {
    super(service, new ConnectionParameters("DAQ", experiment, descriptor.getDAQName(), subChannelName, descriptor
        .getProperty(), AccessMode.READ, 1000), new HistoryParameters(experiment, descriptor.getDAQName(), subChannelName,
        descriptor.getProperty(), 0), "", "", Double.NaN, Double.NaN, "");
    this.descriptor = descriptor;
    this.experiment = experiment;
    this.subChannelName = subChannelName;
    setCharacteristics(this.descriptor.toCharacteristics());
    
  }
  
  public boolean isSlowChannel() {
    // The slow flag is taken from the first container only; with no containers the channel counts
    // as not slow.
    if (dataContainers.length > 0) {
      return dataContainers[0].isSlowChannel();
    }
    return false;
  }

  public void setDisplayAmplitudeAndPhase(final boolean display) {
    // Enabling the display needs amplitude and phase data, but turning it off is always allowed.
    if (!hasAmplitudeAndPhase() && display) {
      throw new UnsupportedOperationException();
    }
    if (displayAmplitudeAndPhase == display) {
      return;
    }
    displayAmplitudeAndPhase = display;
    // The old value is the negation of the new one, because only a real change gets past the
    // equality check.
    firePropertyChange("displayAmplitudeAndPhase", !displayAmplitudeAndPhase, displayAmplitudeAndPhase);
    // Re-pushes the current array so the chart switches between y values and amplitude values.
    setSelectedIndexSilently(getSelectedIndex());
  }

  public boolean isDisplayAmplitudeAndPhase() {
    return displayAmplitudeAndPhase;
  }

  public double[][] getSecondaryData() {
    if (hasAmplitudeAndPhase()) {
      DataContainer c = dataContainers[getSelectedIndex()];
      return getData(new double[][] { toDouble(c.getXValues()), toDouble(c.getPhaseValues()) });
    }
    return (double[][]) null;
  }

  public boolean hasAmplitudeAndPhase() {
    if (dataContainers != null && dataContainers.length > 0) {
      return dataContainers[0].isAmplitudePhaseAvailable();
    }
    return false;
  }

  public boolean isSelected() {
    return ((DAQService) engine).isChannelSelected(this);
  }

  public int getNumberOfDataArrays() {
    return dataContainers.length;
  }
  
  public long[] getAllTimestamps() {
    long[] t = new long[dataContainers.length];
    for (int i = 0; i < t.length; i++) {
      t[i] = dataContainers[i].getTimestamp();
    }
    return t;
  }
  
  public int[] getAllSystemstamps() {
    int[] t = new int[dataContainers.length];
    for (int i = 0; i < t.length; i++) {
      t[i] = dataContainers[i].getSystemStamp();
    }
    return t;
  }
  
  public long getSelectedTimestamp() {
    return selectedTimestamp;
  }
  
  public int getSelectedSystemStamp() {
    int index  = getSelectedIndex();
    if (index >= 0) {
      return dataContainers[index].getSystemStamp();
    }
    return 0;
  }
  
  public long getTrueTimestamp() {
    if (isSlowChannel()) {
      // For slow channels the last touched x value is scaled by 1000 and truncated, e.g. 12.5
      // gives 12500.
      return (long) (getLastTouchedXValue()*1000d);
    }
    int index  = getSelectedIndex();
    if (index >= 0) {
      return dataContainers[index].getTimestamp();
    }
    return 0;
  }
  
  public void setDataContainers(DataContainer[] containers) {
    if (containers == null) {
      containers = new DataContainer[0];
    }
    int  oldValue = getNumberOfDataArrays();
    DataContainer[] oldContainers = this.dataContainers;
    this.dataContainers = containers;
    // Both events fire before the selection is reset, so listeners already see the new container
    // count and array.
    firePropertyChange("numberOfDataArrays", oldValue, getNumberOfDataArrays());
    firePropertyChange("dataContainers", oldContainers, this.dataContainers);
    // A non-empty list selects the first array, which also sets selectedTimestamp to its
    // timestamp; an empty list clears the chart data.
    if (containers.length != 0) {
      setSelectedIndex(0);
    } else {
      setSelectedIndex(-1);
    }
    if (trendChannel != null) {
      trendChannel.update();
    }
  }
  
  public DataContainer[] getDataContainers() {
    return dataContainers;
  }
  
  @Override
  public void setSelectedIndex(int index) {
    setSelectedIndexSilently(index);
    if (index >= 0) {
      // The timestamp lookup runs again on the new index; for distinct sorted timestamps it
      // resolves back to the same index, and it is skipped when the timestamp is unchanged.
      setSelectedTimestamp(dataContainers[index].getTimestamp());
    }
  }
  
  
  /**
   * Changes the index and chart data without touching selectedTimestamp, which is why the
   * timestamp path uses it to avoid recursing.
   */
  private void setSelectedIndexSilently(final int index) {
    super.setSelectedIndex(index);
    if (index == -1) {
      setTineData(new double[2][0]);
    } else {
      // Captures the current array so that a later setDataContainers cannot change which array the
      // queued task reads.
      final DataContainer[] containers = dataContainers;
      // The float-to-double conversion and setTineData run on the executor instead of the calling
      // thread.
      getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          if (isDisplayAmplitudeAndPhase()) {
            setTineData(new double[][] { toDouble(containers[index].getXValues()),
                                        toDouble(containers[index].getAmplitudeValues()) });
          } else {
            setTineData(new double[][] { toDouble(containers[index].getXValues()),
                                        toDouble(containers[index].getYValues()) });
          }
        }
      });
    }
  }
  
  /**
   * Selects the data array that belongs to the given timestamp.
   * 
   * @param timestamp
   */
  public void setSelectedTimestamp(long timestamp) {
    if (selectedTimestamp == timestamp) {
      return;
    }
    long oldValue = selectedTimestamp;
    this.selectedTimestamp = timestamp;
    if (this.dataContainers == null || this.dataContainers.length == 0) {
      setSelectedIndexSilently(-1);
    } else {
      // For timestamps 100, 200 and 300: 250 selects index 1 inside the loop, 300 selects index 2
      // through the check below, and 50 or 100 fall to index 0.
      if (this.dataContainers[0].getTimestamp() < timestamp) {
        for (int i = 1; i < this.dataContainers.length; i++) {
          if (this.dataContainers[i-1].getTimestamp() <= timestamp && this.dataContainers[i].getTimestamp() > timestamp) {
            setSelectedIndexSilently(i-1);
            break;
          }
        }
        // Covers timestamps at or after the last container, which the pairwise test above never
        // matches.
        if (this.dataContainers[this.dataContainers.length - 1].getTimestamp() <= timestamp) {
          setSelectedIndexSilently(this.dataContainers.length - 1);
        }
      } else {
        setSelectedIndexSilently(0);
      }
    }
    // Fired whenever the timestamp differs, even if the selected index stays the same.
    firePropertyChange("selectedTimestamp", oldValue, timestamp);
  }

  public ChannelDescriptor getDescriptor() {
    return descriptor;
  }
  
  public String getName() {
    return descriptor.getDAQName() + " [" + subChannelName + "]";
  }

  public String getFullName() {
    return getName();
  }
  
  @Override
  public String getYUnits() {
    return super.getYUnits();
  }

  public String getSubChannelName() {
    return subChannelName;
  }

  public String getExperiment() {
    return experiment;
  }

  public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
  }

  public DAQTrendChannel getTrendChannelIfExists() {
    return trendChannel;
  }

  public synchronized DAQTrendChannel getTrendChannel() {
    // Synchronized so that concurrent callers get a single trend channel, which is filled
    // immediately by update.
    if (trendChannel == null) {
      trendChannel = new DAQTrendChannel(engine, this);
      trendChannel.update();
    }
    return trendChannel;
  }

  void setLastTouchedValueDAQ(double value, double xValue) {
    // The touched x value is recorded before the touched value is set.
    updateTouchedValue(xValue);
    super.setLastTouchedValue(value);
  }

  @Override
  public boolean hasData() {
    if (isSlowChannel()) {
      // For slow channels, whether there is data is decided by the trend channel, which is created
      // here if needed.
      return getTrendChannel().hasData();
    }
    return super.hasData();
  }
  
  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (trendChannel != null) {
      trendChannel.setVisible(visible);
    }
  }

  public static double[] toDouble(float[] vals) {
    double[] d = new double[vals.length];
    for (int i = 0; i < vals.length; i++) {
      // Going through Float.toString keeps the float's shortest decimal form, e.g. 0.1f becomes
      // 0.1 rather than 0.10000000149011612 from a widening cast.
      d[i] = Double.parseDouble(Float.toString(vals[i]));
    }
    return d;
  }

  @Override
  public void destroy() {
    super.destroy();
    if (trendChannel != null) {
      // The trend channel belongs to this channel, so it is destroyed together with it.
      trendChannel.destroy();
    }
  }

}
