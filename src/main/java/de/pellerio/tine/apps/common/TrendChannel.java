/*
 * Contract for a trend channel that consumes double sequences and exposes its data as
 * two-dimensional arrays. It has separate device and subindex settings for data, history and
 * archiver sources, plus a live mode with a time span.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.gui.displayers.DoubleSeqConsumer;

public interface TrendChannel extends Channel, DoubleSeqConsumer {

	double getLastTouchedValue();

	void updateTouchedValue(long time);

	int getTotalNumberOfPoints();

	void setTotalNumberOfPoints(int totalPoints);

	int getDataDeviceIndex();

	int getHistoryDeviceIndex();

	int getArchiverDeviceIndex();

	int getDataSubindex();

	int getHistorySubindex();

	int getArchiverSubindex();

	double[][] getTineData();

	void setTineData(double[][] data);

	double[][] getVisibleData();

	double[][] getScaledVisibleData();

	void setLive(boolean enabled, long recentInMilis);

	long getLiveSpan();

	void setLiveSpan(long span);

	double getLastReceivedValue();

	long getLastReceivedTimestamp();

}
