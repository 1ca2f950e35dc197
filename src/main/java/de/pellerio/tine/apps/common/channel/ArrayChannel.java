package de.pellerio.tine.apps.common.channel;

import java.util.Map;

public interface ArrayChannel extends Channel, StatisticsChannel {
    public double[] getArrayData();

    /**
     * False unless an implementation supplies its own x values for the array.
     */
    default boolean hasCustomXData() {
        return false;
    }

    public void setArrayDataTimestamp(long t);

    public long getArrayDataTimestamp();

    public void grabArrayReferenceValues();

    /** @return reference values of the array */
    public double[] getArrayReferenceValues();

    public long getArrayReferenceTimestamp();

    /**
     * The index is stored by the implementer. No range check is implied by this interface.
     */
    public void setLastTouchedIndex(int index);

    public int getLastTouchedIndex();

    public void setPeakHold(boolean enabled);

    public boolean isPeakHold();

    /** @return peak hold data of the array */
    public double[] getPeakData();

    /** @return thresholds of the array */
    public double[][] getThresholds();

    public void setArrayBitBreakdown(boolean enabled);

    public boolean isArrayBitBreakdown();

    /**
     * @return the name of the property for the given index
     */
    public String getPropertyForIndex(int index);

    public Map<String, Object> getCharacteristics();
}
