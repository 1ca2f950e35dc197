/*
 * Feeds one trend line for one device column of a watchdog master channel, combining live samples
 * with archived history. Each "liveData" event from the master adds a time/value pair to two
 * paired ring buffers. When the buffers fill up or cover more than 1.1 times the live span, the
 * channel reloads the last live span from the ".HIST" archive property and rebuilds the buffers
 * from that. Every change is published on the Swing event thread as "tineData" and "visibleData"
 * events. A shared loading flag, reported to the master through updateBusy, stops a second reload
 * from being requested while one is pending. Most of the remaining TrendChannel methods are empty
 * or return fixed values.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.util.CommonException;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.types.DBLDBL;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class WatchdogTrendChannel extends PropertyChangeSupportAdapter implements PropertyChangeListener, TrendChannel
{
    /**
     * Capacity of both ring buffers. appendToBuffer starts an archive reload when the buffered
     * size reaches 2999, one below this limit.
     */
    private static final int BUFFER_LIMIT = 3000;

    /**
     * Captures the span when it is created and, when run, reloads the window from (now - span) up
     * to now. restart runs it on the master's executor, and appendToBuffer runs it directly.
     */
    private class LiveThread implements Runnable
    {
        private long liveSpan;

        public LiveThread(long liveSpan)
        {
            this.liveSpan = liveSpan;
        }

        @Override
        public void run()
        {
            long stop = System.currentTimeMillis();
            reloadData(stop - liveSpan, stop);
        }
    }

    /**
     * Defaults to 86,400,000 ms (24 h). It sets the width of each archive reload and is the basis
     * of the 1.1× overflow check in appendToBuffer.
     */
    private long liveSpan = 24*60*60*1000; // ms

    private final int deviceIndex;

    private final String device;

    private final String name;

    private final WatchdogMasterChannel masterChannel;

    /**
     * xData holds timestamps and yData holds values, paired by position. Both are reset or
     * appended only while bufferLock is held, so the two are always changed together.
     */
    private RingBuffer xData = new RingBuffer(BUFFER_LIMIT);
    private RingBuffer yData = new RingBuffer(BUFFER_LIMIT);
    private final Object bufferLock = new Object();
    /**
     * Set by whichever of appendToBuffer or restart wins compareAndSet(false, true), and cleared
     * by reloadData on every path. The master is told through updateBusy after each change.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Row 0 holds times and row 1 holds values. The array is replaced only on the Swing thread by
     * setData. It starts empty, so updateTouchedValue does nothing until the first data arrives.
     */
    private double[][] tineData = new double[2][0];
    private boolean visible = true;
    private final Color color;

    private final boolean isMemory;
    private final boolean isNetwork;

    private final double max;

    private static final double MEGABYTE = 1024 * 1024;

    public WatchdogTrendChannel(String device, String name, int index,
            WatchdogMasterChannel masterChannel, Color color, double max,
            boolean isNetwork)
    {
        super(true);
        this.device = device;
        this.name = name;
        this.isNetwork = isNetwork;
        this.masterChannel = masterChannel;
        this.deviceIndex = index;
        this.color = color;
        // A case-insensitive "memory" in the master's property name switches value scaling to
        // megabytes in reloadData.
        this.isMemory = masterChannel.getProperty().toLowerCase()
                .contains("memory");

        // Each live sample from the master reaches propertyChange through this registration.
        this.masterChannel.addPropertyChangeListener("liveData", this);
        // A max of exactly 1,048,576 is replaced by 100. Any other value is kept as given.
        this.max = max == MEGABYTE ? 100 : max;
    }

    /**
     * Blocking fetch of archived points for [start, end] in milliseconds. On success it replaces
     * the whole buffer contents and publishes them. On every path it clears the loading flag so a
     * later reload can be started.
     */
    void reloadData(long start, long end)
    {
        // A hidden channel skips the fetch, but it must still clear the flag set by its caller.
        if (!visible)
        {
            loading.set(false);
            masterChannel.updateBusy();
            return;
        }
        // At most 1500 points are received. The copy loops below stop at the first null entry or
        // zero timestamp, so unused slots are ignored.
        DBLDBL[] data = new DBLDBL[1500];
        THistorySource src = new THistorySource();
        // The window is converted from milliseconds to seconds, e.g. 1,700,000,000,000 ms becomes
        // 1,700,000,000.0. The device index is sent only for network channels and is 0 otherwise.
        int ans = THistory.getArchivedData(masterChannel.getContext(),
                masterChannel.getServer(),
                masterChannel.getProperty() + ".HIST", device, isNetwork ? deviceIndex : 0,
                start / 1000.0, end / 1000.0, data, src, 2000, false);
        // Only a return of 0 replaces the buffers. On any other result the previous buffer
        // contents and tineData stay as they were.
        if (ans == 0) synchronized (bufferLock)
        {
            xData.reset();
            yData.reset();
            if (isMemory)
            {
                for (int i = 0; i < data.length && data[i] != null
                        && data[i].d2val != 0; i++)
                {
                    // Memory values are divided by 1,048,576, so 52,428,800 is stored as 50.0.
                    yData.add(data[i].d1val / MEGABYTE);
                    xData.add(data[i].d2val);
                }
            } else
            {
                for (int i = 0; i < data.length && data[i] != null
                        && data[i].d2val != 0; i++)
                {
                    yData.add(data[i].d1val);
                    xData.add(data[i].d2val);
                }
            }
            setData(new double[][] { xData.getData(), yData.getData() });
        }
        loading.set(false);
        masterChannel.updateBusy();
    }

    /**
     * Swaps tineData on the Swing thread and fires both property names with the same old and new
     * arrays, so listeners on either name see each update.
     */
    private void setData(double[][] data)
    {
        SwingUtilities.invokeLater(() -> {
            double[][] oldValue = tineData;
            tineData = data;
            firePropertyChange("tineData", oldValue, tineData, true);
            firePropertyChange("visibleData", oldValue, tineData, true);
        });
    }

    public double[][] getData()
    {
        return tineData;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The event's new value must be a Sample. deviceIndex selects this channel's column from
        // the sample's data array.
        WatchdogMasterChannel.Sample sample = (WatchdogMasterChannel.Sample) evt.getNewValue();
        appendToBuffer(sample.data[deviceIndex], sample.timestamp);
    }

    /**
     * Adds one live sample. It then either publishes the grown buffers or, on overflow, replaces
     * them with a fresh archive reload.
     */
    void appendToBuffer(double val, long timestamp)
    {
        if (!visible)
        {
            return;
        }
        // The millisecond timestamp is converted with Utilities.toTineTime and compared below with
        // liveSpan converted to seconds.
        final double tineTime = Utilities.toTineTime(timestamp);
        final double first;
        final int size;
        // The oldest time and the size are read inside the same lock as the append, so the
        // overflow check sees a consistent state.
        synchronized (bufferLock)
        {
            xData.add(tineTime);
            yData.add(val);
            first = xData.getFirst();
            size = xData.getSize();
        }
        // With the default 24 h span, the threshold is 86,400 × 1.1 = 95,040 s. A reload starts
        // once the newest point is more than 26.4 h after the oldest point, or when 2999 points
        // are buffered.
        if (size == BUFFER_LIMIT - 1
                || tineTime - first > liveSpan / 1000.0 * 1.1)
        {
            // If a reload is already flagged, this sample stays in the buffers but is not
            // published now.
            if (!loading.compareAndSet(false, true))
            {
                return;
            }
            masterChannel.updateBusy();
            // The reload runs synchronously on the thread that delivered the live sample, whereas
            // restart hands it to the master's executor.
            new LiveThread(liveSpan).run();
        } else
        {
            // Both buffers are read under the lock so the time and value arrays match.
            synchronized (bufferLock)
            {
                setData(new double[][] { xData.getData(), yData.getData() });
            }
        }
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Showing the channel triggers a reload through restart. Hiding it makes appendToBuffer,
     * reloadData and updateTouchedValue return early.
     */
    public void setVisible(boolean visible)
    {
        if (this.visible == visible)
        {
            return;
        }
        this.visible = visible;
        firePropertyChange("visible", !visible, visible);
        restart();
    }

    /**
     * A changed span starts a reload of the new window. An unchanged span does nothing.
     */
    public void setLiveSpan(long liveSpan)
    {
        if (this.liveSpan == liveSpan)
        {
            return;
        }
        this.liveSpan = liveSpan;
        restart();
    }

    public long getLiveSpan()
    {
        return liveSpan;
    }

    /**
     * Starts an asynchronous reload of the current span. It does nothing while the channel is
     * hidden or while another reload holds the loading flag.
     */
    private void restart()
    {
        if (!visible)
        {
            return;
        }
        if (!loading.compareAndSet(false, true))
        {
            return;
        }
        masterChannel.updateBusy();
        long span = liveSpan;
        masterChannel.getExecutor().execute(new LiveThread(span));
    }

    public boolean isLoading()
    {
        return loading.get();
    }

    /**
     * The argument is ignored. tineData changes only through setData.
     */
    @Override
    public void setTineData(double[][] tineData)
    {

    }

    public String getXUnits()
    {
        return null;
    }

    public void setSelectedIndex(int index)
    {

    }

    public int getSelectedIndex()
    {
        return 0;
    }

    public boolean hasData()
    {
        return true;
    }

    public double[] getUpperTolerance()
    {
        return null;
    }

    public double[] getLowerTolerance()
    {
        return null;
    }

    public void setReferenceValue(double reference)
    {
    }

    public void setReferenceChannel(ScatterChannel referenceChannel)
    {
    }

    public ScatterChannel getReferenceChannel()
    {
        return null;
    }

    public double getReferenceValue()
    {
        return 0;
    }

    public String getDetailedDescription()
    {
        return null;
    }

    public String getDescription()
    {
        return getName();
    }

    public String getDevice()
    {
        return device;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Built once from literal strings. The same object is returned on every call.
     */
    private final ConnectionParameters cp = new ConnectionParameters("context",
            "server", "device", "property", AccessMode.POLL, 1000);

    public ConnectionParameters getConnectionParameters()
    {
        return cp;
    }

    private final HistoryParameters hp = new HistoryParameters("context",
            "server", "device", "property", 0);

    @Override
    public HistoryParameters getHistoryParameters()
    {
        return hp;
    }

    public String[] getDevicesArray()
    {
        return null;
    }

    public void setDevicesArray(String[] devices)
    {

    }

    public void setMax(double max)
    {
    }

    @Override
    public double getMin()
    {
        return 0;
    }

    public void setMin(double min)
    {
    }

    @Override
    public String getYUnits()
    {
        return null;
    }

    public void setUnits(String units)
    {
    }

    public void setAutoScale(boolean autoScale)
    {
    }

    @Override
    public boolean isAutoScale()
    {
        return false;
    }

    public void setScaledData(boolean scaled)
    {
    }

    public boolean isScaledData()
    {
        return false;
    }

    public void setStyle(LinLogStyle style)
    {
    }

    @Override
    public LinLogStyle getStyle()
    {
        return LinLogStyle.LIN;
    }

    @Override
    public boolean isLogCritical()
    {
        return false;
    }

    @Override
    public Color getColor()
    {
        return color;
    }

    public void setColor(Color c)
    {
    }

    @Override
    public double getMax()
    {
        return max;
    }

    @Override
    public double getDefaultMax()
    {
        return getMax();
    }

    @Override
    public double getDefaultMin()
    {
        return 0;
    }

    @Override
    public double getOriginalDefaultMax()
    {
        return getMax();
    }

    @Override
    public double getOriginalDefaultMin()
    {
        return 0;
    }

    public boolean isDestroyed()
    {
        return false;
    }

    @Override
    public String getFullName()
    {
        return null;
    }

    @Override
    public void setStatus(ChannelStatus status)
    {
    }

    /**
     * setStatus is empty, so this Normal/"OK" status is what getStatus returns.
     */
    private ChannelStatus status = new ChannelStatus(ChannelStatus.Status.Normal,
            "OK", this);

    @Override
    public ChannelStatus getStatus()
    {
        return status;
    }

    public void setLive(boolean live)
    {
    }

    public boolean isLive()
    {
        return false;
    }

    public AcopDisplayMode getPreferredDisplayMode()
    {
        return AcopDisplayMode.PolyLineDots;
    }

    public int getDevicesSize()
    {
        return 0;
    }

    @Override
    public boolean isBitChannel()
    {
        return false;
    }

    public void setStatisticalParameters(double yMin,
            double yMax, double mean, double std)
    {
    }

    public double[] getStatisticalParameters()
    {
        return null;
    }

    /**
     * Converts milliseconds to seconds, e.g. 1500 ms becomes 1.5, then delegates to the double
     * overload.
     */
    public void updateTouchedValue(long timeInMillis)
    {
        updateTouchedValue((double)timeInMillis/1000);
    }

    /**
     * Value found by the last updateTouchedValue call. touchedTimestamp records the time
     * requested, so repeated requests for the same time are skipped.
     */
    private double lastTouchedValue;

    private double touchedTimestamp;

    public double getLastTouchedValue()
    {
        return lastTouchedValue;
    }

    /**
     * Looks up the displayed value at a time in seconds, treating the data as steps. Times before
     * the first point give the first value, and times after the last point give the last value.
     * Example: times [10, 20, 30], values [1, 2, 3]: t = 5 gives 1, t = 25 gives 2, t = 35 gives
     * 3.
     */
    public void updateTouchedValue(double timestamp)
    {
        if(!visible)
        {
            return;
        }
        if (touchedTimestamp == timestamp)
        {
            return;
        }
        touchedTimestamp = timestamp;
        double oldValue = lastTouchedValue;
        // With no data, nothing is set and no event fires. The timestamp is still recorded, so the
        // same time is skipped later even after data arrives.
        if (tineData[0].length > 0)
        {
            if (timestamp <= tineData[0][0])
            {
                lastTouchedValue = tineData[1][0];
            } else if (timestamp >= tineData[0][tineData[0].length - 1])
            {
                lastTouchedValue = tineData[1][tineData[0].length - 1];
            } else
            {
                // The linear scan takes the left point of the first interval that contains the
                // timestamp. An exact hit on an inner point therefore returns the value of the
                // interval that ends there.
                for (int i = 0; i < tineData[0].length - 1; i++)
                {
                    if (tineData[0][i] <= timestamp
                            && tineData[0][i + 1] >= timestamp)
                    {
                        lastTouchedValue = tineData[1][i];
                        break;
                    }
                }
            }
            firePropertyChange("lastTouchedValue", oldValue, lastTouchedValue);
        }
    }

    public int getTotalNumberOfPointsCentral()
    {
        return 0;
    }

    @Override
    public void setTotalNumberOfPointsCentral(int numberOfPoints)
    {
    }

    public int getTotalNumberOfPointsLocal()
    {
        return 0;
    }

    @Override
    public void setTotalNumberOfPointsLocal(int numberOfPoints)
    {
    }

    public boolean getHasCentralData()
    {
        return false;
    }

    @Override
    public void setHasCentralData(boolean central)
    {
    }

    public int getDataDeviceIndex()
    {
        return 0;
    }

    public int getDataSubindex()
    {
        return 0;
    }

    /**
     * getTineData and getVisibleData both return the same current array.
     */
    @Override
    public double[][] getTineData()
    {
        return getData();
    }

    public double[][] getVisibleData()
    {
        return getData();
    }

    public void setLive(boolean live, long liveSpan)
    {
    }

    public double getLastReceivedValue()
    {
        return 0;
    }

    public long getLastReceivedTimestamp()
    {
        return 0;
    }

    public boolean isUTCType()
    {
        return false;
    }

    @Override
    public void setSystemStamps(double[] systemStamps)
    {
    }

    public double[] getSystemStamps()
    {
        return null;
    }

    public void updateValue(long timestamp, long systemstamp, long userstamp,
            double[] value) throws CommonException
    {
    }

    public <D extends DataConsumer> D getDataConsumer(Class<D> type)
    {
        return null;
    }

    public DataConsumer getDefaultDataConsumer()
    {
        return null;
    }

    public void updateDataState(DataState state)
    {
    }

    public void setCharacteristics(Map<String, Object> characteristics)
    {
    }

    public String[] getSupportedCharacteristics()
    {
        return null;
    }

    public Class<DataConsumer>[] getSupportedConsumerTypes()
    {
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    @Override
    public void destroy()
    {
        super.destroy();
    }
}
