package de.pellerio.tine.apps.common.channel;

/**
 * Interface extending {@link Channel} focussed on linear data such as time series or spectra. 
 *
 */
public interface ScatterChannel extends Channel {
	/**
	 * In trend channels row 0 holds TINE-format times and row 1 the values.
	 */
	public double[][] getTineData();
	/**
	 * Proper values and time values meant to be transformed to selected formats.
	 * @param tineData the data to be shown
	 */
	public void setTineData(double[][] tineData);
	/**
	 * Unlike getScaledVisibleData, this is not scaled to the axes.
	 */
	public double[][] getVisibleData();
	/**
	 * Filtered value getter, according to scale and min-max.
	 * @return the visible data scaled for both axes
	 */
	public double[][] getScaledVisibleData();
	/**
	 * @return the units of the x axis
	 */
	public String getXUnits();
	/**
	 * This is the main entry point to touch a point. The user is supposed to call this method prior to
	 * calling the apropriate getter for the value.
	 * @param timeStamp the time stamp associated with the value to be obtained
	 */
	public void updateTouchedValue(double timeStamp);
	/**
	 * This is not a property - it is immediate data.
	 * @return the value according to previous updateTouchedValue(double timeStamp) call.
	 */
	public double getLastTouchedValue();
	public void setSelectedIndex(int index);
	public int getSelectedIndex();
	/**
	 * @return true when the channel has data
	 */
	public boolean hasData();
}
