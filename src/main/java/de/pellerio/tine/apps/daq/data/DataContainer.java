package de.pellerio.tine.apps.daq.data;

/**
 * The basic piece of the data consisting of time and either "Y" values or "Q" and "I".
 * <p>
 * Transparently can host amplitude and phase between two arrays and also has getXValues() and getYValues()
 * methods.
 *
 */
public class DataContainer {
    /**
     * Shared by every slow container, so the float getters return an empty array, never null.
     */
    private static final float[] EMPTY_ARRAY = new float[0];
    /**
     * The conversion parameter to convert some values from Rad to Deg and back.
     */
    public static final double RAD_IN_DEG = 180. / Math.PI;

    private final long timestamp;
    private final int systemStamp;
    private final float[] xValues;
    private final float[] yValues;
    private final float[] iValues;
    private final float[] qValues;
    private final double[] xSlow;
    private final double[] ySlow;
    /**
     * Statistics are known only for slow containers; the other constructors set them to NaN.
     */
    private final double rms;
    private final double mean;
    private final double max;
    private final double min;
    private final double std;
    private final boolean slowChannel;
    private final int timeLow;

    /**
     * Caches filled on first request by the amplitude and phase getters, then reused.
     */
    private float[] amplitude;
    private float[] phase;

    /**
     * Creates a new instance of DataContainer with "I" and "Q" values.
     * 
     * @param timestamp
     *            the timestamp to set
     * @param systemStamp
     *            the system stamp
     * @param xValues
     *            the values
     * @param iValues
     *            the "I" values, also used as the "Y" values
     * @param qValues
     *            the "Q" values
     */
    public DataContainer(long timestamp, int systemStamp, float[] xValues, float[] iValues, float[] qValues) {
        this.timestamp = timestamp;
        this.systemStamp = systemStamp;
        this.xValues = xValues;
        this.iValues = iValues;
        this.qValues = qValues;
        // Y is the same array as I, not a copy; writes through either are seen by both.
        this.yValues = iValues;
        this.rms = Double.NaN;
        this.mean = Double.NaN;
        this.max = Double.NaN;
        this.min = Double.NaN;
        this.std = Double.NaN;
        this.timeLow = 0;
        this.xSlow = null;
        this.ySlow = null;
        this.slowChannel = false;
    }

    /**
     * Creates a new instance of DataContainer.
     * 
     * @param timestamp
     *            the timestamp to set
     * @param systemStamp
     *            the system stamp
     * @param xValues
     *            the values
     * @param yValues
     *            the values
     */
    public DataContainer(long timestamp, int systemStamp, float[] xValues, float[] yValues) {
        this.timestamp = timestamp;
        this.systemStamp = systemStamp;
        this.xValues = xValues;
        this.yValues = yValues;
        this.qValues = null;
        this.iValues = null;
        this.rms = Double.NaN;
        this.mean = Double.NaN;
        this.max = Double.NaN;
        this.min = Double.NaN;
        this.std = Double.NaN;
        this.timeLow = 0;
        this.xSlow = null;
        this.ySlow = null;
        this.slowChannel = false;
    }

    /**
     * Creates a new (special cased) instance of the DataContainer to accommodate Slow channel case
     * 
     * @param timestamp
     *            the timestamp to set
     * @param timeLow
     *            the time
     * @param systemStamp
     *            the system stamp
     * @param xValues
     *            the x values on the graph
     * @param yValues
     *            the y values on the graph
     * @param min
     *            the minimum value in the graph
     * @param max
     *            the maximum value in the graph
     * @param mean
     *            the mean value of the graph
     * @param std
     *            the standard deviation of the graph
     * @param rms
     *            the rms of the graph
     */
    public DataContainer(long timestamp, int timeLow, int systemStamp, double[] xValues, double[] yValues,
            double min, double max, double mean, double std, double rms) {
        this.timestamp = timestamp;
        this.systemStamp = systemStamp;
        // Slow data lives only in the double arrays; code reading the float arrays sees length 0.
        this.xValues = EMPTY_ARRAY;
        this.yValues = EMPTY_ARRAY;
        this.xSlow = xValues;
        this.ySlow = yValues;
        this.qValues = null;
        this.iValues = null;
        this.min = min;
        this.max = max;
        this.mean = mean;
        this.std = std;
        this.rms = rms;
        this.timeLow = timeLow;
        this.slowChannel = true;
    }

    /**
     * Returns whether this container contains slow channel data or not
     * 
     * @return whether this container contains slow channel data or not
     */
    public boolean isSlowChannel() {
        return slowChannel;
    }

    /**
     * Returns the flag indicating that this is an amplitude/phase container.
     * 
     * @return true if the container has amplitude and phase values.
     */
    public boolean isAmplitudePhaseAvailable() {
        // Decided by Q alone; the I/Q constructor is the only one that sets it.
        return qValues != null;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the systemStamp
     */
    public int getSystemStamp() {
        return systemStamp;
    }

    /**
     * Returns the X values of the data set.
     * 
     * @return the X values of the data set.
     */
    public float[] getXValues() {
        return xValues;
    }

    /**
     * Returns the Y values of the data set.
     * 
     * @return the Y values of the data set.
     */
    public float[] getYValues() {
        return yValues;
    }

    /**
     * Returns the "Q" array of values if this is the "Amplitude/Phase" setup
     * 
     * @return the "Q" array of values, or null if this container has "Y" only.
     */
    public float[] getQValues() {
        return qValues;
    }

    /**
     * Returns the "I" array of values if this is the "Amplitude/Phase" setup
     * 
     * @return the "I" array of values, or null if this container has "Y" only.
     */
    public float[] getIValues() {
        return iValues;
    }

    /**
     * Returns the minimum value of this container.
     * 
     * @return the minimum value of this container.
     */
    public double getMin() {
        return min;
    }

    /**
     * Returns the maximum value of this container.
     * 
     * @return the maximum value of this container.
     */
    public double getMax() {
        return max;
    }

    /**
     * Returns the mean value of this container.
     * 
     * @return the mean value of this container.
     */
    public double getMean() {
        return mean;
    }

    /**
     * Returns the STD value of this container.
     * 
     * @return the STD value of this container.
     */
    public double getStd() {
        return std;
    }

    /**
     * Returns the RMS value of this container.
     * 
     * @return the RMS value of this container.
     */
    public double getRms() {
        return rms;
    }

    /**
     * 
     * @return the time low value, special for slow channels
     */
    public int getTimeLow() {
        return timeLow;
    }

    /**
     * Returns the X values of the slow channels data set.
     * 
     * @return the X values of the data set.
     */
    public double[] getXSlow() {
        return xSlow;
    }

    /**
     * Returns the Y values of the slow channels data set.
     * 
     * @return the Y values of the data set.
     */
    public double[] getYSlow() {
        return ySlow;
    }

    /**
     * Returns the array of amplitude values calculated on a fly.
     * 
     * @return the array of amplitude values calculated on a fly.
     */
    public float[] getAmplitudeValues() {
        if (qValues == null || iValues == null) {
            return null;
        }
        if (amplitude == null) {
            amplitude = new float[qValues.length];
            for (int i = 0; i < amplitude.length; i++) {
                // Magnitude of the I/Q pair: I = 3, Q = 4 gives 5.
                amplitude[i] = (float) Math.sqrt(qValues[i] * qValues[i] + iValues[i] * iValues[i]);
            }
        }
        // Returns the cached array itself; changing it alters every later result.
        return amplitude;
    }

    /**
     * Returns the array of phase values calculated on a fly.
     * 
     * @return the array of phase values calculated on a fly.
     */
    public float[] getPhaseValues() {
        if (qValues == null || iValues == null) {
            return null;
        }
        if (phase == null) {
            phase = new float[qValues.length];
            for (int i = 0; i < phase.length; i++) {
                phase[i] = (float) (iValues[i] < 0 && qValues[i] < 0
                        ? Math.atan2(qValues[i], iValues[i]) * RAD_IN_DEG + 360.
                        : Math.atan2(qValues[i], iValues[i]) * RAD_IN_DEG);
            }
        }
        return phase;
    }

    /**
     * Return a proper string representation.
     */
    @Override
    public String toString() {
        return "Data @ " + timestamp;
    }
}
