/*
 * Keeps a time-ordered trend of one device value as two parallel rows, with times in TINE time in
 * row 0 and values in row 1, and derives display rows from it for linear or logarithmic style, raw
 * or percent-scaled. Live samples enter through updateValue, which corrects repeated server
 * timestamps, and then appendToBuffer. appendToBuffer drops points older than the live span,
 * interpolates a new first point at the window edge, appends the sample, and setTineData publishes
 * the result. When the buffer would exceed BUFFER_LIMIT, or when live mode or its span changes, a
 * LiveThread on the engine's executor asks the engine to load that window from history instead.
 * Reads and swaps of tineData lock mutex, and each change is announced as a bean property change.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.chart.LinLogStyle;
import de.pellerio.acop.transport.ConnectionParameters;

public abstract class CommonTrendChannel extends CommonChannel implements TrendChannel {

	/**
	 * 
	 * Task to capture history up to point where live variable should 
	 * start display.
	 */
	protected class LiveThread implements Runnable {
		/**
		 * Window width in milliseconds; run asks the engine for history from that many
		 * milliseconds before its start time up to that time.
		 */
		private long liveSpan;
		
		public LiveThread(long liveSpan) {
			this.liveSpan = liveSpan;
		}
		public void run() {
			// The window ends when the executor runs the task, not when it was queued.
			long stop = System.currentTimeMillis();
			engine.loadHistory(CommonTrendChannel.this, stop - this.liveSpan, stop);
		}
	}

	/**
	 * Position in each received value array that updateValue takes as this channel's sample.
	 */
	private int deviceIndex;
	private int dataSubindex; 
	private int historySubindex;
	private int archiverSubindex;
	private boolean autoScale = false;
	private long liveSpan = 0;
	/**
	 * Row 0 holds sample times in TINE time and row 1 the matching values. This class replaces the
	 * array as a whole rather than editing it, so a reader holding an old reference keeps a
	 * consistent pair.
	 */
	protected volatile double [][] tineData = new double [2][0];
	/**
	 * Display form of tineData as built by getData for the current style and scaling; for unscaled
	 * LIN it is the very same array object as tineData.
	 */
	protected double [][] visibleData = new double [2][0];
	private int totalNumberOfPoints = 0;
	private double lastTouchedValue;
	/**
	 * Guards replacement and reading of tineData and is shared with subclasses; the private
	 * getters lock it again from inside getData, which Java permits for the thread already holding
	 * it.
	 */
	protected Object mutex = new Object();
	/**
	 * Point count above which appendToBuffer stops growing the buffer and queues a history load
	 * instead.
	 */
	protected static final int BUFFER_LIMIT = 3000;
	/**
	 * Field initializers run only after the base constructor returns, so this is false while
	 * CommonChannel's constructor runs and until each constructor here finishes. updateValue and
	 * updateVisibleData ignore calls until then, when fields of this class may not be set yet.
	 */
	private boolean initialized = false;
	
	protected CommonTrendChannel() {
		super();
		initialized = true;
	}

	protected CommonTrendChannel(BaseEngine engine,
			ConnectionParameters connectionParameters,
			HistoryParameters historyParameters,
			HistoryParameters archiveParameters,
			String units, double max, double min, String description, 
			int dataDeviceIndex, int dataSubindex, int historySubindex, int archiverSubindex) {
		super(engine, connectionParameters, historyParameters, archiveParameters, units, max, min, description);
		this.setDataDeviceIndex(dataDeviceIndex);
		this.setDataSubindex(dataSubindex);
		this.setHistorySubindex(historySubindex);
		this.setArchiverSubindex(archiverSubindex);
		initialized = true;
	}
	
	public double [][] getTineData() {
		return this.tineData;
	}

	/**
	 * log10 of zero gives negative infinity and of a negative value NaN; times are copied
	 * unchanged.
	 */
	private double [][] getLogVisibleData() {
		synchronized (mutex) {
			double [][] logData = new double[2][this.tineData[0].length];
			for (int i = 0; i < logData[0].length; i++) {
				logData[0][i] = this.tineData[0][i];
				logData[1][i] = Math.log10(this.tineData[1][i]);
			}
			return logData;
		}
	}

	/**
	 * Maps min to 0 and max to 100: with min 10 and max 20 the scale is 0.1 and a value of 15
	 * becomes 50. Equal min and max give a zero scale and so infinite or NaN results.
	 */
	public double [][] getScaledVisibleData() {
		synchronized (mutex) {
			double [][] data = new double[2][this.tineData[0].length];
			double scale = (this.getMax() - this.getMin()) / 100;
			for (int i = 0; i < data[0].length; i++) {
				data[0][i] = this.tineData[0][i];
				data[1][i] = (this.tineData[1][i] - this.getMin()) / scale;
			}
			return data;
		}
	}

	/**
	 * Same percent mapping on the log10 axis: with min 1 and max 100, log min is 0 and scale 0.02,
	 * so a value of 10 becomes (1 - 0) / 0.02 = 50.
	 */
	private double [][] getScaledLogVisibleData() {
		synchronized (mutex) {
			double [][] logData = new double[2][this.tineData[0].length];
			double min = Math.log10(this.getMin());
			double scale = (Math.log10(this.getMax()) - min) / 100;
			for (int i = 0; i < logData[0].length; i++) {
				logData[0][i] = this.tineData[0][i];
				logData[1][i] = (Math.log10(this.tineData[1][i]) - min) / scale;
			}
			return logData;
		}
	}

	/**
	 * Rebuilds visibleData from tineData and flags it log-critical when any displayed value is
	 * zero or negative; the base class clears that flag whenever the style is LOG.
	 */
	protected void updateVisibleData() {
		if (isDestroyed() || !initialized) return;
		double [][] oldValue = this.visibleData;
		this.visibleData = getData();
		boolean logCritical = false;
		for (double d : visibleData[1]) {
			if (d <= 0) {
				logCritical = true;
				break;
			}
		}
		setLogCritical(logCritical);
		firePropertyChange("visibleData", oldValue, this.visibleData);
	}
	
	/**
	 * Scaled LIN gives a 0..1 fraction: min 10, max 20, y 15 gives 0.5. Unscaled LOG returns the
	 * base-10 logarithm.
	 */
	private double transform(double y) {
		if (getStyle() == LinLogStyle.LIN) {
			if (isScaledData()) {
				double scale = this.getMax() - this.getMin();
				return (y - this.getMin()) / scale;
			} else {
				return y;
			}
		} else if (getStyle() == LinLogStyle.LOG) {
			if (isScaledData()) {
				double min = Math.log10(this.getMin());
				double scale = Math.log10(this.getMax()) - min;
				return (Math.log10(y) - min) / scale;
			} else {
				return Math.log10(y);
			}
		} else {
			return y;
		}
	}
	
	public double [][] getVisibleData() {
		return visibleData; 
	}

	
	/**
	 * Any style other than LIN or LOG yields an empty array.
	 */
	private double [][] getData() {
		synchronized (mutex) {
			if (getStyle() == LinLogStyle.LIN) {
				if (isScaledData()) {
					return getScaledVisibleData();
				} else {
					return getRegularData();
				}
			} else if (getStyle() == LinLogStyle.LOG) {
				if (isScaledData()) {
					return getScaledLogVisibleData();
				} else {
					return getLogVisibleData();
				}
			} else {
				return new double[0][0]; 
			}
		}
	}

	/**
	 * Returns tineData itself, not a copy.
	 */
	private double [][] getRegularData() {
		synchronized (mutex) {
			return this.getTineData();
		}
	}

	/**
	 * The reference swap is locked, then visible data is rebuilt and announced before listeners
	 * hear of the new tineData.
	 */
	public void setTineData(double [][] tineData) {
		if (isDestroyed()) return;
		double [][] oldValue = this.tineData;
		synchronized (mutex) {
			this.tineData = tineData;
		}
		updateVisibleData();
		firePropertyChange("tineData", oldValue, this.tineData);
	}
	
	/**
	 * Times before the first or after the last sample clamp to that sample's value; otherwise it
	 * interpolates linearly between the two neighbours. With samples at TINE times 0 and 10
	 * holding 2 and 4, time 5 gives slope 0.2 and value 3. Empty data leaves the last value
	 * unchanged.
	 */
	public void updateTouchedValue(long timeInMillis) {
		synchronized (mutex) {
		if (tineData == null || tineData[0].length == 0 || isDestroyed())
			return;
		double time = Utilities.toTineTime(timeInMillis);
		int n = tineData[0].length;
		if (time <= tineData[0][0]) {
			this.setLastTouchedValue(tineData[1][0]);
		} else
		if (time >= tineData[0][n - 1]) {
			this.setLastTouchedValue(tineData[1][n - 1]);
		} else {
			for (int i = 0; i < n - 1; i++) {
				if (tineData[0][i] <= time && tineData[0][i + 1] >= time) {
					double k = (tineData[1][i + 1] - tineData[1][i]) / (tineData[0][i + 1] - tineData[0][i]);
					this.setLastTouchedValue(k * (time - tineData[0][i]) + tineData[1][i]);
					break;
				}
			}
		}
		}
	}
	
	private void setLastTouchedValue(double value) {
		if (isDestroyed()) return;
		double oldValue = this.lastTouchedValue;
		this.lastTouchedValue = value;
		firePropertyChange("lastTouchedValue", oldValue, value);
	}

	public double getLastTouchedValue() {
		return lastTouchedValue;
	}

	/**
	 * The span is set first so that the history load queued by setLive uses it; if the channel was
	 * already live and the span changes, both setters queue a load.
	 */
	public void setLive(boolean live, long liveSpan) {
		this.setLiveSpan(liveSpan);
		this.setLive(live);
	}

	/**
	 * Changing the span while live queues a history load for the new window; an unchanged span
	 * does nothing.
	 */
	public void setLiveSpan(long liveSpan) {
		if (isDestroyed() || this.liveSpan == liveSpan) {
			return;
		}
		long oldValue = this.liveSpan;
		this.liveSpan = liveSpan;
		firePropertyChange("liveSpan", oldValue, this.liveSpan);
		if (!isLive()) {
			return;
		}
		engine.getExecutorService().execute(new LiveThread(liveSpan));
	}
	
	/**
	 * Every call with true queues a history load, even when the channel was already live.
	 */
	public void setLive(boolean live) {
		super.setLive(live);
		if (live) {
			engine.getExecutorService().execute(new LiveThread(this.liveSpan));
		}
	}

	public long getLiveSpan() {
		return liveSpan;
	}

	/**
	 * The server timestamp last seen to change, and the local clock at that moment, are used to
	 * extrapolate repeated timestamps.
	 */
	private long lastServerTimeStamp = 0;
	private long lastLocalTimeStampOnChange = 0;
	private double lastReceivedValue = Double.NaN;
	private long lastTimeStamp = 0; 
	/**
	 * When the server repeats its previous timestamp, the sample is stamped with it plus the local
	 * time elapsed since it last changed. For example, a change to 5000 seen locally at 1000,
	 * followed by a repeat arriving locally at 1300, is stamped 5300.
	 */
	public void updateValue(long timestamp, double [] value) throws CommonException {
		if (!initialized) return;
		if (this.isDestroyed()) return;
		
		if (lastServerTimeStamp != timestamp) {
			lastServerTimeStamp = timestamp;
			lastLocalTimeStampOnChange = System.currentTimeMillis();
		} else {
			timestamp = lastServerTimeStamp + System.currentTimeMillis() - lastLocalTimeStampOnChange;
		}
		
		double oldValue = lastReceivedValue;
		long oldTimestamp = lastTimeStamp;
		// value must have more than getDataDeviceIndex() entries, or this throws
		// ArrayIndexOutOfBoundsException.
		lastReceivedValue = value[getDataDeviceIndex()];
		lastTimeStamp = timestamp;
		firePropertyChange("lastReceivedValue", oldValue, lastReceivedValue);
		firePropertyChange("lastReceivedTimestamp", oldTimestamp, lastTimeStamp);
		appendToBuffer(value[getDataDeviceIndex()], timestamp);
	}


	/**
	 * Builds a new array rather than editing tineData and publishes it through setTineData outside
	 * the lock; any exception while building goes to the engine and the sample is dropped.
	 */
	protected void appendToBuffer(double val, long timestamp) {
		double [][] data = (double[][])null;
		synchronized (mutex) {
			try {
			if (tineData[0].length > 1) {
				long currentTime = System.currentTimeMillis();
				// Trims only when the oldest point lies at or before the window start, currentTime
				// minus liveSpan in UTC milliseconds.
				if (currentTime - liveSpan >= Utilities.toUTC(tineData[0][0])) {
					int i;
					// Finds the first point after the window start; i starts at 1 because point 0
					// is already known to be outside, so index i - 1 below always exists.
					for (i = 1;i < tineData[0].length && currentTime - liveSpan >= Utilities.toUTC(tineData[0][i]); i++) {
						//empty
					}
					// If every point is at or before the window start, i falls back to the last
					// point, which is kept and used with its predecessor to extrapolate the edge
					// value.
					if (i == tineData[0].length) {
						i--;
					}
	
					// Room for one edge point, the kept points i to n - 1, and the new sample:
					// with 5 points and i = 2 the result has 5 - 2 + 2 = 5 entries.
					data = new double[2][tineData[0].length - i + 2];
					
					System.arraycopy(tineData[0], i, data[0], 1, tineData[0].length - i);
					System.arraycopy(tineData[1], i, data[1], 1, tineData[0].length - i);
				 	 
					// Edge value by linear interpolation between points i - 1 and i at the window
					// start: points at 200 and 300 ms with values 1 and 3 and a window start of
					// 250 give 2.
					data[1][0] = (tineData[1][i] - tineData[1][i - 1]) / (Utilities.toUTC(tineData[0][i]) - Utilities.toUTC(tineData[0][i - 1]))
										* (currentTime - liveSpan - Utilities.toUTC(tineData[0][i - 1])) 
										+ tineData[1][i - 1];
					data[0][0] = Utilities.toTineTime(currentTime - liveSpan);
					
					data[0][data[0].length - 1] = Utilities.toTineTime(timestamp);
					data[1][data[0].length - 1] = val;
				} else {
					data = new double[2][tineData[0].length + 1];
					System.arraycopy(tineData[0], 0, data[0], 0, tineData[0].length);
					System.arraycopy(tineData[1], 0, data[1], 0, tineData[0].length);
					data[0][data[0].length - 1] = Utilities.toTineTime(timestamp);
					data[1][data[0].length - 1] = val;
				}
			} else {
				// With fewer than two points the sample is simply appended.
				data = new double[2][tineData[0].length + 1];
				System.arraycopy(tineData[0], 0, data[0], 0, tineData[0].length);
				System.arraycopy(tineData[1], 0, data[1], 0, tineData[0].length);
				data[0][data[0].length - 1] = Utilities.toTineTime(timestamp);
				data[1][data[0].length - 1] = val;
			}
			} catch (Exception e) {
				engine.reportException(e);
				return;
			}
		}
		// An oversized buffer is not published; the history load is queued instead and the current
		// sample is not stored here.
		if  (data[0].length > BUFFER_LIMIT) {
			engine.getExecutorService().execute(new LiveThread(liveSpan));
		} else if (data != null) {
			setTineData(data);
		}
	}
	
	/**
	 * Applies the current style and scaling to the last received sample before returning it.
	 */
	public double getLastReceivedValue() {
		return transform(lastReceivedValue);
	}

	public long getLastReceivedTimestamp() {
		return lastTimeStamp;
	}

	public int getTotalNumberOfPoints() {
		return totalNumberOfPoints;
	}

	public void setTotalNumberOfPoints(int totalNumberOfPoints) {
		if (this.totalNumberOfPoints == totalNumberOfPoints) return;
		int oldValue = this.totalNumberOfPoints;
		this.totalNumberOfPoints = totalNumberOfPoints;
		firePropertyChange("totalNumberOfPoints", oldValue, this.totalNumberOfPoints);
	}

	/**
	 * Turning on sets max and min to the data's extremes without refreshing, then refreshes once,
	 * switching to scaled view if needed. With no data the flag and its event change but the range
	 * does not. Turning off restores the default range and refreshes, leaving scaling as it is.
	 */
	public void setAutoScale(boolean autoScale) {
		if (isDestroyed() || this.autoScale == autoScale) return;
		this.autoScale = autoScale;
		firePropertyChange("autoScale", !this.autoScale, this.autoScale);
		if (autoScale) {
			synchronized (mutex) {
				if (tineData == null || tineData[0].length == 0) return;
				double max = tineData[1][0];
				double min = tineData[1][0];
				for (int i = 1; i < tineData[0].length; i++) {
					max = Math.max(max, tineData[1][i]);
					min = Math.min(min, tineData[1][i]);
				}
				setMax(max, false);
				setMin(min, false);
				if (isScaledData()) {
					updateVisibleData();
				} else {
					setScaledData(true);
				}
			}
		} else {
			setMax(getDefaultMax(), false);
			setMin(getDefaultMin(), false);
			updateVisibleData();
		}
	}
	
	public boolean isAutoScale() {
		return this.autoScale;
	}
	
	public int getDataDeviceIndex() {
		return deviceIndex;
	}

	protected void setDataDeviceIndex(int index) {
		if (isDestroyed()) return;
		int oldValue = this.deviceIndex;
		this.deviceIndex = index;
		firePropertyChange("dataDeviceIndex", oldValue, this.deviceIndex);
	}

	/**
	 * The archiver and history device indices are kept in the HistoryParameters objects rather
	 * than in fields here.
	 */
	public int getArchiverDeviceIndex() {
		return this.archiveParameters.getHistoryIndex();
	}

	protected void setArchiverDeviceIndex(int index) {
		if (isDestroyed()) return;
		int oldValue = this.getArchiverDeviceIndex();
		this.archiveParameters.setHistoryIndex(index);
		firePropertyChange("archiverDeviceIndex", oldValue, index);
	}

	public int getHistoryDeviceIndex() {
		return this.historyParameters.getHistoryIndex();
	}

	protected void setHistoryDeviceIndex(int index) {
		if (isDestroyed()) return;
		int oldValue = getHistoryDeviceIndex();
		this.historyParameters.setHistoryIndex(index);
		firePropertyChange("historyDeviceIndex", oldValue, index);
	}
	
	public int getDataSubindex() {
		return this.dataSubindex;
	}

	protected void setDataSubindex(int subindex) {
		if (this.dataSubindex == subindex || isDestroyed()) return;
		int oldValue = this.dataSubindex;
		this.dataSubindex = subindex;
		firePropertyChange("dataSubindex", oldValue, this.dataSubindex);
	}

	public int getHistorySubindex() {
		return historySubindex;
	}

	protected void setHistorySubindex(int subindex) {
		if (this.historySubindex == subindex || isDestroyed()) return;
		int oldValue = this.historySubindex;
		this.historySubindex = subindex;
		firePropertyChange("historySubindex", oldValue, this.historySubindex);
	}

	public int getArchiverSubindex() {
		return archiverSubindex;
	}

	protected void setArchiverSubindex(int subindex) {
		if (this.archiverSubindex == subindex || isDestroyed()) return;
		int oldValue = this.archiverSubindex;
		this.archiverSubindex = subindex;
		firePropertyChange("archiverSubindex", oldValue, this.archiverSubindex);
	}

	/**
	 * Always refuses cloning.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Clone not supported.");
	}

}
