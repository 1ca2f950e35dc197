/*
 * Extends Channel with array-valued data: a timestamped value array, a reference snapshot taken on
 * request, the last touched index and peak-hold data.
 */
package de.pellerio.tine.apps.common.channel;

public interface ArrayChannel extends Channel {
	double[] getArrayData();

	void setArrayDataTimestamp(long time);

	long getArrayDataTimestamp();

	void grabArrayReferenceValues();

	double[] getArrayReferenceValues();

	long getArrayReferenceTimestamp();

	void setLastTouchedIndex(int index);

	int getLastTouchedIndex();

	void setPeakHold(boolean peak);

	boolean isPeakHold();

	double[] getPeakData();
}
