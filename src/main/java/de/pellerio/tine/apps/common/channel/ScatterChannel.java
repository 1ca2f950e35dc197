package de.pellerio.tine.apps.common.channel;

/**
 * Channel holding x/y data as a two-row array: row 0 is x, row 1 is y. The same layout is used for
 * tine data and visible data.
 */
public interface ScatterChannel extends Channel, StatisticsChannel {
    
    /**
     * Enumeration of possible references for the scatter channel.
     */
    public static enum Reference {
        /**
         * toString() returns the display label rather than the constant name, so
         * Reference.valueOf(ref.toString()) fails for every constant except MAX, MIN and CUSTOM
         * only if labels differ; here every label differs in case from its name.
         */
        NO_REFERENCE("None", "Nothing is subtracted"), MAX("Max", "The maximum of the data is subtracted"),
        MIN("Min", "The minimum of the data is subtracted"), AVERAGE("Average", "The average of the data is subtracted"),
        CUSTOM("Custom", "The value entered is subtracted"), CHANNEL("Channel", "The values of another channel are subtracted");

        private final String toString;
        private final String description;

        Reference(String toString, String description) {
            this.toString = toString;
            this.description = description;
        }

        /**
         * @return what is subtracted from the data, for tooltips
         */
        public String getDescription() {
            return description;
        }
        
        @Override
        public String toString() {
            return toString;
        }
    }

    /**
     * Returns all tine data of this channel. First row corresponds to x values of the data.
     * 
     * @return double[][]
     */
    public double[][] getTineData();

    /**
     * Sets tine data of this channel. First row corresponds to x values of the data.
     * 
     * @param data
     *            double[][] data
     */
    public void setTineData(double[][] data);

    /**
     * Returns the visible data of the channel. First row corresponds to x values of the data.
     * 
     * @return double[][]
     */
    public double[][] getVisibleData();

    /**
     * Returns the X units.
     */
    public String getXUnits();

    /**
     * Updates the touched value.
     * 
     * @param value
     *            double value
     */
    public void updateTouchedValue(double value);

    /**
     * Returns the last touched value.
     * 
     * @return double last touched value
     */
    public double getLastTouchedValue();

    /**
     * Sets the selected index of the channel.
     * 
     * @param index
     *            int index
     */
    public void setSelectedIndex(int index);

    /**
     * Returns the selected index of the channel.
     */
    public int getSelectedIndex();

    /**
     * Returns whether the channel has data.
     * 
     * @return boolean
     */
    public boolean hasData();

    /**
     * Returns upper tolerances of the channel.
     * 
     * @return double[]
     */
    public double[] getUpperTolerance();

    /**
     * Returns lower tolerances of the channel.
     * 
     * @return double[]
     */
    public double[] getLowerTolerance();

    /**
     * Sets the custom reference value.
     * 
     * @param referenceValue
     *            double value of the custom reference
     */
    public void setReferenceValue(double referenceValue);

    /**
     * Sets the reference channel.
     * 
     * @param reference
     *            ScatterChannel
     */
    public void setReferenceChannel(ScatterChannel reference);

    /**
     * Returns the reference channel.
     * 
     * @return ScatterChannel reference channel
     */
    public ScatterChannel getReferenceChannel();

    /**
     * Returns the custom reference value.
     * 
     * @return double custom reference value
     */
    public double getReferenceValue();

    /**
     * Returns the detailed description of the channel.
     * 
     * @return String the detailed description
     */
    public String getDetailedDescription();

}
