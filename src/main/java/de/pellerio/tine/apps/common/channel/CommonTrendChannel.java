/*
 * Keeps a time-ordered trend of one value over a sliding live window. History for the window is
 * loaded through the engine, and each live update is appended while points older than the window
 * are cut off. Turning live on, or changing the span while live, suspends the channel and runs a
 * LiveThread, either inline or on the engine's executor. That thread loads the window ending at
 * its own run time and then resumes the channel. Live appends rebuild tineData and systemStamps
 * under mutex, and when an append would grow past bufferLimit the whole window is reloaded
 * instead.
 */
package de.pellerio.tine.apps.common.channel;

import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.THistorySource;

import java.util.Date;

public abstract class CommonTrendChannel extends CommonScatterChannel implements TrendChannel{

    /*
     * Loads the history for the live span ending now and resumes the channel afterwards.
     */
    protected class LiveThread implements Runnable {
        
        /**
         * Captured at construction, so a later span change does not alter a load that is already
         * queued.
         */
        private long liveSpan;
        private boolean merge;
        
        public LiveThread(long liveSpan) {
            // The PendingLoad status set here is what setLive, setLiveSpan and appendToBuffer
            // test, so they do not start a second load while this one waits or runs.
            setStatus(new ChannelStatus(ChannelStatus.Status.PendingLoad, "Waiting for history data to be loaded.", CommonTrendChannel.this));
            this.liveSpan = liveSpan;
        }

        /**
         * The reload of a subclass channel, which must be this channel; with merge the loaded span
         * replaces only that part of its data.
         */
        public LiveThread(CommonTrendChannel channel, long liveSpan, boolean merge) {
            this(liveSpan);
            this.merge = merge;
        }

        @Override
        public void run() {
            // The window ends when the task runs, not when it was created, so a load queued on the
            // executor still covers the latest liveSpan milliseconds; the resume balances the
            // suspend done before each LiveThread is created in this class.
            long stop = System.currentTimeMillis();
            engine.loadHistory(CommonTrendChannel.this, stop - liveSpan, stop, merge);
            CommonTrendChannel.this.resume();
        }
    }   
    
    /**
     * Width of the live window in milliseconds, since it is subtracted from millisecond
     * timestamps; 0 until set.
     */
    private long liveSpan = 0;

    private boolean hasCentralData;
    private int totalNumberOfPointsCentral = 0;
    private int totalNumberOfPointsLocal = 0;
    
    /**
     * False while the superclass constructor runs, because this class's field initializers and
     * constructor body only run afterwards; updateVisibleData and updateValue return early until
     * it is true.
     */
    private boolean initialized = false;
    
    private DateSpan loadedHistoryDateSpan;
    private THistorySource src;
    
    /**
     * Largest number of points an append may publish; past it appendToBuffer reloads the live
     * window instead.
     */
    protected int bufferLimit = 3000;

    /*
     * SystemStamps for tine data
     */
    protected double[] systemStamps = null;
    
    protected CommonTrendChannel() {
        initialized = true;
    }
    
    protected CommonTrendChannel(DefaultApplicationService<?> engine, ConnectionParameters connectionParameters, HistoryParameters historyParameters,
            String units, double max, double min, String description, int dataDeviceIndex, int dataSubindex) {
        super(engine, connectionParameters, historyParameters, units, "time", max, min, description);
        setDataDeviceIndex(dataDeviceIndex);
        setDataSubindex(dataSubindex);
        initialized = true;
    }
    
    @Override
    protected void updateVisibleData(boolean onSameThread) {
        if (isDestroyed() || !initialized) {
            return;
        }
        super.updateVisibleData(onSameThread);
    }

    /**
     * Maps y onto the plot scale: with scaled data it gives the percentage of the min..max range,
     * linear or in log10, otherwise the raw value or its log10. For example, LOG scaled with min
     * 10, max 1000 and y 100 gives (2 - 1) / 0.02 = 50, and LIN scaled with min 0, max 200 and y
     * 50 gives 25. REAL_LOG with unscaled data, and any other style, returns y unchanged.
     */
    protected double transform(double y) {
        if (getStyle() == LinLogStyle.LIN || (getStyle() == LinLogStyle.REAL_LOG && isScaledData() == false)) {
            if (isScaledData()) {
                double f = (getMax() - getMin()) / 100;
                return (y - getMin()) / f;
            }
            return y;
        }
        if (getStyle() == LinLogStyle.LOG || (getStyle() == LinLogStyle.REAL_LOG && isScaledData())) {
            if (isScaledData()) {
                double min = Math.log10(getMin());
                double f = (Math.log10(getMax()) - min) / 100;
                double log = (Math.log10(y) - min) / f;
                return log;
            }
            return Math.log10(y);
        }
        return y;
    }

    @Override
    public void setLive(boolean live, long liveSpan) {
        // Stores the span without loading, because setLive loads the window itself when live is
        // true.
        setLiveSpanInternally(liveSpan, false);
        setLive(live);
    }
    
    @Override
    public void setLiveSpan(long liveSpan) {
        setLiveSpanInternally(liveSpan, true);
    }
    
    /**
     * Returns early when destroyed, unchanged or not live, but the liveSpan event fires even when
     * not live. A load already loading or pending makes this skip its own load, so that load
     * covers the span its LiveThread captured, not the new one.
     */
    private void setLiveSpanInternally(long liveSpan, boolean loadData) {
        if (isDestroyed()) {
            return;
        }
        if (this.liveSpan == liveSpan) {
            return;
        }
        
        long oldValue = this.liveSpan;
        
        this.liveSpan = liveSpan;
        firePropertyChange("liveSpan", oldValue, this.liveSpan);
        
        if (!isLive()) {
            return;
        }     
        
        if (loadData) {
            
            if (getStatus().getStatus() == ChannelStatus.Status.Loading || getStatus().getStatus() == ChannelStatus.Status.PendingLoad) {
                return;
            }

            suspend();
            LiveThread th = new LiveThread(liveSpan);
            // Runs inline when the engine executes on the calling thread, otherwise queued; either
            // way run() resumes the channel.
            if (engine.isThreadExecutor()) {
                th.run();
            } else {
                engine.getExecutorService().execute(th);
            }
        }
    }

    @Override
    public void setLive(boolean live) {
        // Suspends before super.setLive; the matching resume comes right below if a load is
        // already under way, or at the end of LiveThread.run otherwise.
        if (live) {
            suspend();
        }
        
        super.setLive(live);
        
        if (live) {
            
            if (getStatus().getStatus() == ChannelStatus.Status.Loading || getStatus().getStatus() == ChannelStatus.Status.PendingLoad) {
                resume();
                return;
            }
            
            LiveThread th = new LiveThread(liveSpan);
            if (engine.isThreadExecutor()) {
                th.run();
            } else {
                engine.getExecutorService().execute(th);
            }
        }
    }

    /**
     * Nesting counter: each suspend needs one resume; synchronized so concurrent callers and
     * LiveThreads do not lose updates.
     */
    public synchronized void suspend() {
        suspended++;
    }

    public synchronized void resume() {
        suspended--;
    }

    protected int suspended = 0;


    @Override
    public long getLiveSpan() {
        return liveSpan;
    }

    private double lastReceivedValue = Double.NaN;

    /**
     * Timestamp in UTC milliseconds of the last live update; lastSystemstamp holds its matching
     * systemstamp.
     */
    protected long lastTimeStamp = 0;
    protected long lastSystemstamp = 0;
    
    @Override
    public void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
        // Logged at level 3 before the initialized check, so updates dropped during construction
        // or after destroy still appear in the log.
        engine.log(">>>> Live data received: " + getName() + ". Val: " + value[0] + ", Timestamp: " + Utilities.format(new Date(timestamp)), 3);
        
        if (!initialized || isDestroyed()) {
            return;
        }
        
        
        long oldTimestamp = lastTimeStamp;
        // An out-of-range history sub-index, such as -1 or one past the array, falls back to
        // element 0.
        int subIndex = getHistoryParameters().getSubIndex();
        if (subIndex < 0 || subIndex >= value.length) {
            subIndex = 0;
        }
        setLastReceivedValue(value[subIndex]);
        lastTimeStamp = timestamp;
        lastSystemstamp = systemstamp;
        engine.log("     Registered: " + getName() + ". Val: " + value[0] + ", Timestamp: " + Utilities.format(new Date(timestamp)), 3);
       
        // Fires with the previous timestamp as the old value before the point is appended.
        firePropertyChange("lastReceivedTimestamp", oldTimestamp, timestamp);
        appendToBuffer(value[0], timestamp, systemstamp);
        
    }
    
    protected void setLastReceivedValue(double value) {
        // Starts as NaN; since NaN never equals itself, the first value and any NaN always fire
        // lastReceivedValue.
        if (lastReceivedValue == value) {
            return;
        }
        double oldValue = lastReceivedValue;
        lastReceivedValue = value;
        firePropertyChange("lastReceivedValue", oldValue, lastReceivedValue);
    }

    /**
     * New arrays are built and published under mutex, so a concurrent update or load is not
     * overwritten. Returns false, with data and stamps unchanged, if building fails or the result
     * would exceed bufferLimit.
     */
    protected boolean appendToBuffer(double val, long timestamp, long systemStamp) {
        
        double[][] data = null;
        double[] sysStData = null;
        synchronized (mutex) {
            try {
                double tineTime = Utilities.toTineTime(timestamp);
                // Row 0 holds x values in tine time and row 1 the y values; times go through
                // Utilities.toUTC so they compare with the millisecond timestamp and liveSpan.
                if (tineData[0].length > 1) {
                    long currentTime = timestamp;
                    // The window start lies before the first stored point, so nothing is dropped:
                    // all points are copied and the new one is appended, growing the arrays by
                    // one.
                    if (currentTime - liveSpan < Utilities.toUTC(tineData[0][0])) {
                        data = new double[2][tineData[0].length + 1];
                        System.arraycopy(tineData[0], 0, data[0], 0, tineData[0].length);
                        System.arraycopy(tineData[1], 0, data[1], 0, tineData[0].length);
                        data[0][data[0].length - 1] = tineTime;
                        data[1][data[0].length - 1] = val;

                        if (systemStamps != null) {
                            sysStData = new double[systemStamps.length + 1];
                            System.arraycopy(systemStamps, 0, sysStData, 0, systemStamps.length);
                            sysStData[sysStData.length-1] = systemStamp;
                        }
                    } else {
                        int i;
                        // Stops at the first index i whose time is after the window start, now
                        // minus liveSpan; points 0..i-1 are older.
                        for (i = 1; i < tineData[0].length && currentTime - liveSpan >= Utilities.toUTC(tineData[0][i]); ++i) {
                            // find the first point inside the live span
                        }
                        // If every point is older, i falls back to the last point, and i is kept
                        // at least 1 so that point i-1 exists for interpolation.
                        if (i == tineData[0].length) {
                            --i;
                        }
                        if (i < 1) {
                            i = 1;
                        }
                        // Slot 0 gets a point at exactly the window start, interpolated linearly
                        // between points i-1 and i (extrapolated when all points are older),
                        // followed by points i..end and then the new value. Example in
                        // milliseconds: points at 0, 10, 20 with values 0, 100, 200, liveSpan 15,
                        // and a new point at 25 give a window start of 10 and i = 2. The result is
                        // (10, 100), (20, 200), (25, val).
                        data = new double[2][tineData[0].length - i + 2];
                        System.arraycopy(tineData[0], i, data[0], 1, tineData[0].length - i);
                        System.arraycopy(tineData[1], i, data[1], 1, tineData[0].length - i);
                        data[1][0] = (tineData[1][i] - tineData[1][i - 1])
                                / (Utilities.toUTC(tineData[0][i]) - Utilities.toUTC(tineData[0][i - 1]))
                                * (currentTime - liveSpan - Utilities.toUTC(tineData[0][i - 1])) + tineData[1][i - 1];
                        data[0][0] = Utilities.toTineTime(currentTime - liveSpan);
                        data[0][data[0].length - 1] = tineTime;
                        data[1][data[0].length - 1] = val;

                        // Slot 0 reuses the stamp of point i-1 for the interpolated start point,
                        // so stamps that matched the old data length also match the new one.
                        if (systemStamps != null) {
                            sysStData = new double[systemStamps.length - i + 2];
                            System.arraycopy(systemStamps, i-1, sysStData, 0, systemStamps.length - i+1);
                            sysStData[sysStData.length-1] = systemStamp;
                        }
                    }
                } else {
                    // With one stored point the new one is simply added; with none a one-point
                    // trend starts, and stamps are created even if systemStamps was null.
                    if (tineData[0].length == 1) {
                        data = new double[][] { { tineData[0][0], tineTime }, { tineData[1][0], val } };

                        if (systemStamps != null) {
                            sysStData = new double[] { systemStamps[0], systemStamp };
                        }
                    } else {
                        data = new double[][] { { tineTime }, { val } };
                        sysStData = new double[] { systemStamp };
                    }
                }
            } catch (Exception e) {
                // Any failure while building is reported and leaves the published data and stamps
                // untouched.
                engine.reportException(e);
                return false;
            }
            // Only a result within bufferLimit is published, stamps before data.
            if (data[0].length <= this.bufferLimit) {
                setSystemStamps(sysStData);
                setTineData(data);
            }
        }
        
        // Checked after leaving mutex, so the reload, which may run inline, does not hold the
        // lock. An oversized buffer is dropped and the whole window is reloaded unless a load is
        // already loading or pending; false is returned either way.
        if (data[0].length > this.bufferLimit) {
            if (getStatus().getStatus() != ChannelStatus.Status.Loading && getStatus().getStatus() != ChannelStatus.Status.PendingLoad) {
                suspend();
                LiveThread th = new LiveThread(liveSpan);
                if (engine.isThreadExecutor()) {
                    th.run();
                } else {
                    engine.getExecutorService().execute(th);
                }
            }
            return false;
        }
        return true;
    }
    
    /**
     * Affects only appends made after the change; stored data is not trimmed here.
     */
    public void setBufferLimit(int bufferLimit) {
        this.bufferLimit = bufferLimit;
    }

    
    @Override
    public double getLastReceivedValue() {
        return lastReceivedValue;
    }
    
    /**
     * Returns the last used timestamp. This is usually the timestamp that was previously received from server (UTC).
     * 
     * @return long the last used timestamp
     */
    @Override
    public long getLastReceivedTimestamp() {
        return lastTimeStamp;
    }
    
    /**
     * Returns the last used systemstamp. This is usually the systemstamp that was previously received from server.
     * 
     * @return long the last used systemstamp
     */
    public long getLastReceivedSystemstamp() {
        return lastSystemstamp;
    }

    @Override
    public int getTotalNumberOfPointsCentral() {
        return totalNumberOfPointsCentral;
    }
    
    @Override
    public void setTotalNumberOfPointsCentral(int totalNumberOfPoints) {
        if (totalNumberOfPointsCentral == totalNumberOfPoints) {
            return;
        }
        int oldValue = totalNumberOfPointsCentral;
        totalNumberOfPointsCentral = totalNumberOfPoints;
        firePropertyChange("totalNumberOfPointsCentral", oldValue, totalNumberOfPointsCentral);
    }
    
    @Override
    public int getTotalNumberOfPointsLocal() {
        return totalNumberOfPointsLocal;
    }
    
    @Override
    public void setTotalNumberOfPointsLocal(int numberOfPoints) {
        if (totalNumberOfPointsLocal == numberOfPoints) {
            return;
        }
        int oldValue = totalNumberOfPointsLocal;
        totalNumberOfPointsLocal = numberOfPoints;
        firePropertyChange("totalNumberOfPointsLocal", oldValue, totalNumberOfPointsLocal);
    }
    
    
    @Override
    public boolean getHasCentralData() {
        return hasCentralData;
    }
    
    /**
     * Sets whether this channel has central data.
     * 
     * @param central
     */
    @Override
    public void setHasCentralData(boolean central) {
        if (hasCentralData == central) {
            return;
        }
        hasCentralData = central;
        // Only reached on a real change, so the old value is the opposite of the new one.
        firePropertyChange("hasCentralData", !central, central);
    }
    
    private int deviceIndex;
    @Override
    public int getDataDeviceIndex() {
        return deviceIndex;
    }
    
    protected void setDataDeviceIndex(int index) {
        // Unlike setDataSubindex, this has no equality check, so firePropertyChange is called even
        // when the index is unchanged.
        if (isDestroyed()) {
            return;
        }
        int oldValue = deviceIndex;
        deviceIndex = index;
        firePropertyChange("dataDeviceIndex", oldValue, deviceIndex);
    }

    protected void setHistoryDeviceIndex(int index) {
        if (isDestroyed()) {
            return;
        }
        int oldValue = getHistoryParameters().getHistoryIndex();
        this.historyParameters.setHistoryIndex(index);
        firePropertyChange("historyDeviceIndex", oldValue, index);
    }

    private int dataSubindex;
    
    @Override
    public int getDataSubindex() {
        return dataSubindex;
    }
    
    protected void setDataSubindex(int subindex) {
        if (dataSubindex == subindex) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        int oldValue = dataSubindex;
        dataSubindex = subindex;
        firePropertyChange("dataSubindex", oldValue, dataSubindex);
    }

    @Override
    public void updateTouchedValue(long timeInMillis) {
        // Converts milliseconds to tine time and delegates to the double overload declared by
        // ScatterChannel.
        updateTouchedValue(Utilities.toTineTime(timeInMillis));
    }

    @Override
    public boolean isUTCType() {
        // True only for y units spelled utc in any letter case; null units give false.
        return getYUnits() != null && getYUnits().equalsIgnoreCase("utc");
    }

    public void setLoadedHistoryDateSpan(DateSpan span) {
        this.loadedHistoryDateSpan = span;
    }

    public DateSpan getLoadedHistoryDateSpan() {
        return loadedHistoryDateSpan;
    }

    public void setHistorySource(THistorySource src) {
        this.src = src;
    }

    public THistorySource getHistorySource() {
        return src;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CommonTrendChannel)) {
            return false;
        }
        // Adds dataSubindex to the superclass equality, so two channels that differ only in
        // sub-index are unequal; hashCode mixes it in the same way to stay consistent.
        return super.equals(obj) && ((CommonTrendChannel) obj).dataSubindex == dataSubindex;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + dataSubindex;
        return result;
    }

    @Override
    public void setSystemStamps(double[] systemStamps) {
        // Only two nulls count as unchanged; any other call fires systemStamps, even when the same
        // array is passed again.
        if (this.systemStamps == null && systemStamps == null) {
            return;
        }

        double[] oldValue = this.systemStamps;
        this.systemStamps = systemStamps;
        firePropertyChange("systemStamps", oldValue, this.systemStamps);
    }
    
    @Override
    public double[] getSystemStamps() {
        return systemStamps;
    }
    @Override
    protected void clearData() {
        super.clearData();
        // Stamps are cleared without a systemStamps event, unlike a call to setSystemStamps.
        this.systemStamps = null;
    }
}
