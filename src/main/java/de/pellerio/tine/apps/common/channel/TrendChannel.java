package de.pellerio.tine.apps.common.channel;

import com.cosylab.gui.displayers.DoubleSeqConsumer;

/**
 * This interface extends both {@link DoubleSeqConsumer} and {@link ScatterChannel} interfaces.
 *
 */
public interface TrendChannel extends ScatterChannel, DoubleSeqConsumer {
	/**
	 * Takes milliseconds UTC, while the ScatterChannel overload takes TINE-format time.
	 */
	public void updateTouchedValue(long timeInMillis);
	public int getTotalNumberOfPointsCentral();
	public void setTotalNumberOfPointsCentral(int totalNumberOfPoints);
	public int getTotalNumberOfPointsLocal();
	public void setTotalNumberOfPointsLocal(int numberOfPoints);
	public boolean getHasCentralData();
	public void setHasCentralData(boolean central);
	public int getDataDeviceIndex();
	public int getDataSubindex();
	/**
	 * The sub-index of the archived property, as the history parameters give it.
	 */
	public default int getHistorySubindex() {
		return getHistoryParameters().getSubIndex();
	}
	public double[][] getTineData();
	public double[][] getVisibleData();
	/**
	 * The span is set before live mode is switched, so entering live mode loads that span.
	 */
	public void setLive(boolean live, long liveSpan);
	public long getLiveSpan();
	public void setLiveSpan(long liveSpan);
	public double getLastReceivedValue();
	/**
	 * In milliseconds UTC.
	 */
	public long getLastReceivedTimestamp();
	/**
	 * @return true when the values are times (units "UTC")
	 */
	public boolean isUTCType();
	/**
	 * The server's system stamps of the samples, in TINE time, or null when the server gave none.
	 */
	public double[] getSystemStamps();
	public void setSystemStamps(double[] systemStamps);
}
