package de.pellerio.tine.apps.common.channel;

import java.beans.PropertyChangeListener;

/**
 * A channel whose chart computes statistics of the shown values. The channel keeps them and
 * fires "statisticalParameters" when they change.
 */
public interface StatisticsChannel {

    /**
     * @return min, max, mean and standard deviation of the shown values
     */
    public double[] getStatisticalParameters();

    public void setStatisticalParameters(double min, double max, double mean, double std);

    public boolean isScaledData();

    public String getYUnits();

    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);
}
