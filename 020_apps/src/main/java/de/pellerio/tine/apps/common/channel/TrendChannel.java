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
	public int getHistorySubindex();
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
}
