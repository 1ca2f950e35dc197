package de.pellerio.tine.apps.common.channel;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.BaseEngine;
import de.pellerio.tine.apps.common.util.Utilities;

import java.util.Date;

/**
 * Trend channel whose x axis is "time": tineData holds TINE-format times in row 0 and values in
 * row 1, and live points are appended to it within a sliding time window.
 */
public abstract class CommonTrendChannel extends CommonScatterChannel implements TrendChannel {

	// the device index of the data property
	private int deviceIndex;
	// the subindex of the data property
	private int dataSubindex;
	// the subindex of the history property
	private int historySubindex;

	/**
	 * A runnable loading the history for the given live span, ending now.
	 * The channel is put into the pending load state on creation.
	 */
	protected class LiveThread implements Runnable {
		// the range in milliseconds to be loaded from history
		private long liveSpan;

		/**
		 * Receiving the range to be loaded from history.
		 */
		public LiveThread (long liveSpan) {
			// The status is set when the runnable is created, not when it runs. A load still
			// waiting in the executor queue already counts as PendingLoad, so callers checking
			// that status do not schedule a second one.
			setStatus(new ChannelStatus(ChannelStatus.Status.PendingLoad, "Waiting for history data to be loaded.", CommonTrendChannel.this));
			this.liveSpan = liveSpan;
		}

		/**
		 * Loads data from history for the time frame from now - span to now.
		 */
		@Override
		public void run() {
			// The end time is read when the task runs, so a queued load still ends at the current
			// time.
			long stop = System.currentTimeMillis();
			engine.loadHistory(CommonTrendChannel.this, stop - liveSpan, stop);
		}
	};
	
	// If live the live range to be used for update in milliseconds
	private long liveSpan = 0;

	// indicates if there is data also from database in case of history
	private boolean hasCentralData;
	// indicates the number of central data points
	private int totalNumberOfPointsCentral = 0;
	// indicates the number of local data points
	private int totalNumberOfPointsLocal = 0;
	
	// indicates the channel is ready as the buffer and all attributes were created and initialized
	private boolean initialized = false;
	
	/**
	 * Field initializers run after the super constructor, so initialized is false while the super
	 * constructor runs and the guarded overrides return early. Setting it here enables updates
	 * once construction is complete.
	 */
	protected CommonTrendChannel() {
		this.initialized = true;
	}

	/**
	 * Calls the super constructor and records the data device index and the subindices.
	 */
	protected CommonTrendChannel(BaseEngine<? extends ScatterChannel> engine, 
			ConnectionParameters connectionParameters, HistoryParameters historyParameters, 
			String units, double max, double min, String description,				
			int dataDeviceIndex, int dataSubindex, int historySubindex) {
		// During this call initialized is still false, so updateVisibleData and updateValue do
		// nothing until the last line of this constructor.
		super(engine, connectionParameters, historyParameters, units, "time", max, min, description);
		setDataDeviceIndex(dataDeviceIndex);
		setDataSubindex(dataSubindex);
		setHistorySubindex(historySubindex);
		this.initialized = true;
	}

	/**
	 * Calls super only when the channel is initialized and not destroyed.
	 */
	@Override
	protected void updateVisibleData() {
		if (isDestroyed() || !this.initialized) return;
		super.updateVisibleData();
	}

	/**
	 * Transforms the value according to the given style and scaling.
	 * @param y the value
	 * @return the transformed one
	 */
	private double transform(double y) {
		if (getStyle() == LinLogStyle.LIN) {
			if (isScaledData()) {
				// Maps min..max onto 0..100. For example, min 10, max 30 and y 20 give scale 0.2
				// and a result of 50.
				double scale = (getMax() - getMin()) / 100.0;
				return (y - getMin()) / scale;
			} else {
				return y;
			}
		} else if (getStyle() == LinLogStyle.LOG) {
			if (isScaledData()) {
				// Maps the decades from min to max onto 0..100. For example, min 1, max 1000 and y
				// 10 give about 33.3. Values of zero or below give NaN or -Infinity.
				double min = Math.log10(getMin());
				double scale = (Math.log10(getMax()) - min) / 100.0;
				return (Math.log10(y) - min) / scale;
			} else {
				return Math.log10(y);
			}			
		} else {
			return y;
		}		
	}

	/**
	 * Overriding to set the requested live span before actually switching the mode.
	 */
	public void setLive(boolean live, long liveSpan) {
		// The span is stored without loading, so setLive(live) below triggers at most one history
		// load.
		setLiveSpanInternally(liveSpan, false);
		setLive(live);
	}
	
	/**
	 * Delegates to the private implementation.
	 * When live the history for the new time frame is loaded.
	 */
	public void setLiveSpan(long liveSpan) {
		setLiveSpanInternally(liveSpan, true);
	}
	
	/**
	 * Setting the new live time span in case different from the current one. PCL is fired
	 * for the live span property.
	 * When live and requested, the history for the new time frame is loaded unless
	 * a load is already pending or running.
	 */
	private void setLiveSpanInternally(long liveSpan, boolean loadData) {		
		// An unchanged span fires no event and starts no load.
		if (isDestroyed() || this.liveSpan == liveSpan) return;
		long oldValue = this.liveSpan;
		this.liveSpan = liveSpan;
		firePropertyChange("liveSpan", oldValue, this.liveSpan);
		if (!isLive()) return;
		if (!loadData) return;
		if (this.getStatus().getStatus() == ChannelStatus.Status.Loading ||
				this.getStatus().getStatus() == ChannelStatus.Status.PendingLoad) return;
		LiveThread th = new LiveThread(liveSpan);
		// With a thread executor the load runs synchronously in the caller's thread; otherwise it
		// is queued.
		if (engine.isThreadExecutor())
			th.run();
		else
			engine.getExecutorService().execute(th);
	}
	
	/**
	 * Overriding to load from history when going into live mode.
	 */
	public void setLive(boolean live) {
		super.setLive(live);
		if (live) {
			if (this.getStatus().getStatus() == ChannelStatus.Status.Loading ||
					this.getStatus().getStatus() == ChannelStatus.Status.PendingLoad) return;
			LiveThread th = new LiveThread(liveSpan);
			if (engine.isThreadExecutor())
				th.run();
			else
				engine.getExecutorService().execute(th);
		}
	}

	/**
	 * Returns the current span.
	 * @return the span in milliseconds
	 */
	public long getLiveSpan() {
		return liveSpan;
	}
	
	/**
	 * Clock bookkeeping for updateValue, all in milliseconds UTC, used to build increasing
	 * timestamps from the server's timestamps.
	 */
	protected long lastServerTimeStamp = 0;
	protected long lastLocalTimeStampOnChange = 0;

	private double lastReceivedValue = Double.NaN;
	protected long lastTimeStamp = 0;
	protected long lastNow = 0;

	/**
	 * Updating when live using the new server time obtained from the data reference
	 * and just appending to the buffer.
	 * It is an online data receiver from soft channels and/or server.
	 */
	@Override
	public void updateValue(long timestamp, double[] value) throws CommonException {
		// Only value[0] is used, and it is read here before the guard, so value must hold at least
		// one element.
		engine.log(">>>> Live data received: " + getName() + ". Val: " + value[0] + 
				", Timestamp: " + Utilities.format(new Date(timestamp)), 3);
		if (!this.initialized || isDestroyed()) return;
		long now = System.currentTimeMillis();
		if (lastServerTimeStamp != timestamp) {
			lastServerTimeStamp = timestamp;
			lastLocalTimeStampOnChange = now;
		} else {
			// A repeated server timestamp is advanced by the local time elapsed since it last
			// changed. For example, server time 1000 first seen at local 5000 and repeated at
			// local 5300 becomes 1300.
			timestamp = lastServerTimeStamp + now - lastLocalTimeStampOnChange; // new timestamp, based on the server's timestamp
		}
		// just a little extra caution
		if (lastTimeStamp > timestamp) {
			timestamp = lastTimeStamp + now - lastNow;
		}
		double oldValue = lastReceivedValue;
		long oldTimestamp = lastTimeStamp;
		lastReceivedValue = value[0];
		lastTimeStamp = timestamp;
		lastNow = now;
		engine.log("     Registered: " + getName() + ". Val: " + value[0] + 
				", Timestamp: " + Utilities.format(new Date(lastTimeStamp)), 3);
		// informing listeners
		firePropertyChange("lastReceivedValue", oldValue, lastReceivedValue);
		firePropertyChange("lastReceivedTimestamp", oldTimestamp, lastTimeStamp);
		// adding data to buffer
		appendToBuffer(value[0], timestamp);
	}

	/**
	 * Attaching the new point to the buffer. Internal usage only.
	 * @param val the new point
	 * @param timestamp the timestamp for the new point
	 */
	protected void appendToBuffer(double val, long timestamp) {
		// A new array is built rather than changing tineData in place. The copy and setTineData
		// both run under mutex.
		double[][] data = null;
		synchronized (mutex) {
			try {
				double tineTime = Utilities.toTineTime(timestamp); // in TINE format
				// handling the live span
				if (tineData[0].length > 1) { // bigger than 1 means enough to get the first timestamp for the time frame
					long currentTime = timestamp;
					if (currentTime - liveSpan >= Utilities.toUTC(tineData[0][0])) { // outside the range
						int i = 1; // having for sure at least 2 points
						while (i < tineData[0].length && currentTime - liveSpan >= Utilities.toUTC(tineData[0][i])) i++;
						// If every point is older than the window, only the last one is kept, and
						// the window-start value is then extrapolated from the last two points.
						if (i == tineData[0].length) i--; // avoid exception when the time jump is bigger
						// creating the new buffer, from i to the last plus the transition point and the new value
						data = new double[2][tineData[0].length - i + 2];
						System.arraycopy(tineData[0], i, data[0], 1, tineData[0].length - i);
						System.arraycopy(tineData[1], i, data[1], 1, tineData[0].length - i);
						// initialize the transition point by linear interpolation
						data[1][0] = (tineData[1][i] - tineData[1][i - 1]) /
								(Utilities.toUTC(tineData[0][i]) - Utilities.toUTC(tineData[0][i - 1])) * 
								(currentTime - liveSpan - Utilities.toUTC(tineData[0][i - 1])) + tineData[1][i - 1];
						data[0][0] = Utilities.toTineTime(currentTime - liveSpan);
						// attach the value
						data[0][data[0].length - 1] = tineTime;
						data[1][data[0].length - 1] = val;
					} else { // is the simple case
						data = new double[2][tineData[0].length + 1];
						System.arraycopy(tineData[0], 0, data[0], 0, tineData[0].length);
						System.arraycopy(tineData[1], 0, data[1], 0, tineData[0].length);
						// attach the value
						data[0][data[0].length - 1] = tineTime;
						data[1][data[0].length - 1] = val;			
					}
				} else if (tineData[0].length == 1) {
					data = new double[][] {
							{tineData[0][0], tineTime},
							{tineData[1][0], val},
					};				
				} else {
					data = new double[][] {
							{tineTime},
							{val},
					};
				}
			} catch (Exception e) {
				// On any exception the point is dropped after being reported.
				engine.reportException(e);
				return;
			}
			if (data[0].length <= 3000) setTineData(data);
		} // unsynch
		// Above 3000 points this buffer is discarded and the whole live span is reloaded from
		// history instead.
		if (data[0].length > 3000) {
			// too many local points: reload from history instead
			if (this.getStatus().getStatus() == ChannelStatus.Status.Loading ||
					this.getStatus().getStatus() == ChannelStatus.Status.PendingLoad) return;
			LiveThread th = new LiveThread(liveSpan);
			if (engine.isThreadExecutor())
				th.run();
			else
				engine.getExecutorService().execute(th);
		}
	}

	
	/**
	 * @return the value in the same units as visible data
	 */
	public double getLastReceivedValue() {
		// Uses the same transformation as the visible data. Before the first update this is NaN.
		return transform(lastReceivedValue);
	}

	/**
	 * @return the timestamp of the last received value in milliseconds UTC
	 */
	public long getLastReceivedTimestamp() {
		return lastTimeStamp;
	}

	/**
	 * @return the number of central points
	 */
	public int getTotalNumberOfPointsCentral() {
		return totalNumberOfPointsCentral;
	}

	/**
	 * Fires a PCL when changed.
	 * @param totalNumberOfPoints the new value
	 */
	public void setTotalNumberOfPointsCentral(int totalNumberOfPoints) {
		if (this.totalNumberOfPointsCentral == totalNumberOfPoints) return;
		int oldValue = this.totalNumberOfPointsCentral;
		this.totalNumberOfPointsCentral = totalNumberOfPoints;
		firePropertyChange("totalNumberOfPointsCentral", oldValue, this.totalNumberOfPointsCentral);
	}

	/**
	 * @return the number of local points
	 */
	public int getTotalNumberOfPointsLocal() {
		return totalNumberOfPointsLocal;
	}

	/**
	 * Fires a PCL when changed.
	 * @param numberOfPoints the new value
	 */
	public void setTotalNumberOfPointsLocal(int numberOfPoints) {
		if (this.totalNumberOfPointsLocal == numberOfPoints) return;
		int oldValue = this.totalNumberOfPointsLocal;
		this.totalNumberOfPointsLocal = numberOfPoints;
		firePropertyChange("totalNumberOfPointsLocal", oldValue, this.totalNumberOfPointsLocal);
	}

	/**
	 * @return true if there is central data
	 */
	public boolean getHasCentralData() {
		return hasCentralData;
	}
	
	/**
	 * @param central true when there is central data
	 */
	public void setHasCentralData(boolean central) {
		if (this.hasCentralData == central) return;
		this.hasCentralData = central;
		// The old value is always !central, because an equal value has already returned.
		firePropertyChange("hasCentralData", !central, this.hasCentralData);
	}

	/**
	 * @return the device index for data property
	 */
	public int getDataDeviceIndex() {
		return deviceIndex;
	}

	/**
	 * @param index the new index
	 */
	protected void setDataDeviceIndex(int index) {
		if (isDestroyed()) return;
		int oldValue = deviceIndex;
		this.deviceIndex = index;
		firePropertyChange("dataDeviceIndex", oldValue, this.deviceIndex);
	}

	/**
	 * @param index the new index
	 */
	protected void setHistoryDeviceIndex(int index) {
		if (isDestroyed()) return;
		int oldValue = getHistoryParameters().getHistoryIndex();
		// The old index is read through the getter, but the new one is written to the field
		// directly.
		historyParameters.setHistoryIndex(index);
		firePropertyChange("historyDeviceIndex", oldValue, index);
	}

	/**
	 * @return the subindex for data property
	 */
	public int getDataSubindex() {
		return dataSubindex;
	}

	/**
	 * @param subindex the subindex
	 */
	protected void setDataSubindex(int subindex) {
		if (this.dataSubindex == subindex || isDestroyed()) return;
		int oldValue = this.dataSubindex;
		this.dataSubindex = subindex;
		firePropertyChange("dataSubindex", oldValue, this.dataSubindex);
	}

	/**
	 * @return the subindex for history property
	 */
	public int getHistorySubindex() {
		return historySubindex;
	}

	
	/**
	 * @param subindex the subindex
	 */
	protected void setHistorySubindex(int subindex) {
		if (this.historySubindex == subindex || isDestroyed()) return;
		int oldValue = this.historySubindex;
		this.historySubindex = subindex;
		firePropertyChange("historySubindex", oldValue, this.historySubindex);
	}

	@Override
	public void updateTouchedValue(long timeInMillis) {
		// toTineTime yields a double, so this calls the double overload of ScatterChannel, not
		// this method again.
		updateTouchedValue(Utilities.toTineTime(timeInMillis));
	}

}
