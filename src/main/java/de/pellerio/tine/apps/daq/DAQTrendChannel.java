package de.pellerio.tine.apps.daq;

import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.daq.data.DataContainer;
import de.pellerio.tine.apps.daq.ui.SlowChannelChartOptions.SlowChartOption;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A concrete implementation of a channel viewed through the Trend interface. The parent channel is stored as a
 * reference.
 *
 */

public class DAQTrendChannel extends CommonTrendChannel {
    /**
     * Reference to a parent channel.
     */
    private DAQChannel parent;

    /**
     * Only update() reads this, and only for slow channels, so a change takes effect on the next
     * update.
     */
    private SlowChartOption slowChartOption = SlowChartOption.NORMAL;

    /**
     * Creates a new instance of TrendChannel
     * 
     * @param service
     *            the reference to current application service
     * @param parentChannel
     *            the channel that is used as a basis.
     */
    DAQTrendChannel(DefaultApplicationService<?> service, DAQChannel parentChannel) {
        // The trend starts with the parent's connection, history, units, range and description;
        // later parent changes arrive only through the listeners below.
        super((DefaultApplicationService) service, parentChannel.getConnectionParameters(), parentChannel
                .getHistoryParameters(), parentChannel.getYUnits(), parentChannel.getMax(), parentChannel.getMin(),
                parentChannel.getDescription(), 0, 0);
        this.parent = parentChannel;
        // Listeners are wired only for slow channels; for other channels, trend and parent are not
        // kept in step after construction.
        if (parent.isSlowChannel()) {
            // Trend to parent: selection, last touched value, style and color set on this trend
            // are copied to the parent.
            this.addPropertyChangeListener(new PropertyChangeListener() {
                /**
                 * Listens for the following properties for the change:
                 * 
                 * <li>{@code selectedIndex} <li>{@code lastTouchedValue} <li>{@code lastTouchedXValue} <li>{@code style} <li>{@code color}
                 * <p>
                 * The changes are re-transmitted to the parent channel.
                 * 
                 * @param evt
                 *            the property change event.
                 */
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String prp = evt.getPropertyName();
                    if ("selectedIndex".equals(prp)) {
                        parent.setSelectedIndex(getSelectedIndex());
                    } else if ("lastTouchedValue".equals(prp) || "lastTouchedXValue".equals(prp)) {
                        parent.setLastTouchedValueDAQ(getLastTouchedValue(), getLastTouchedXValue());
                    } else if ("style".equals(prp)) {
                        parent.setStyle(getStyle());
                    } else if ("color".equals(prp)) {
                        parent.setColor(getColor());
                    }
                }

            });
            // Parent to trend: visibility, style and range changes on the parent are applied here.
            parent.addPropertyChangeListener(new PropertyChangeListener() {
                /**
                 * Listens for the following properties for the change:
                 * 
                 * <li>{@code visible} <li>{@code style} <li>{@code min} <li>{@code max}
                 * <p>
                 * The changes are applied to this trend channel.
                 * 
                 * @param evt
                 *            the property change event.
                 */
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String prp = evt.getPropertyName();
                    if ("visible".equals(prp)) {
                        setVisible(parent.isVisible());
                    } else if ("style".equals(prp)) {
                        setStyle(parent.getStyle());
                    } else if ("min".equals(prp)) {
                        setMin(parent.getMin());
                    } else if ("max".equals(prp)) {
                        setMax(parent.getMax());
                    }
                }

            });
        }
    }

    /**
     * Returns the parent channel.
     * 
     * @return the parent channel, object of type DAQChannel.
     */
    public DAQChannel getParent() {
        return parent;
    }

    void update() {
        // Runs later on the executor, so it reads the parent's data at execution time, not at call
        // time.
        this.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (parent.isSlowChannel()) {
                    // A slow channel is plotted from its first container only; an empty container
                    // array throws here.
                    DataContainer dc = parent.getDataContainers()[0];

                    if (slowChartOption == SlowChartOption.NORMAL) {
                        setTineData(new double[][] { dc.getXSlow(), dc.getYSlow() });
                    } else if (slowChartOption == SlowChartOption.MEAN) {
                        double[] org = dc.getYSlow();
                        double[] y = new double[org.length];
                        double mean = dc.getMean();
                        for (int i = 0; i < org.length; i++) {
                            // Relative deviation from the mean: value 12 with mean 10 gives 0.2; a
                            // mean of 0 yields infinite or NaN points.
                            y[i] = (org[i] - mean) / mean;
                        }
                        setTineData(new double[][] { dc.getXSlow(), y });
                    } else if (slowChartOption == SlowChartOption.MAX) {
                        double[] org = dc.getYSlow();
                        double[] y = new double[org.length];
                        double max = dc.getMax();
                        for (int i = 0; i < org.length; i++) {
                            // Normalised to the maximum: value 5 with max 20 gives 0.25.
                            y[i] = org[i] / max;
                        }
                        setTineData(new double[][] { dc.getXSlow(), y });
                    }

                } else {
                    DataContainer[] dataContainers = parent.getDataContainers();
                    double[] timestamp = new double[dataContainers.length];
                    double[] values = new double[dataContainers.length];
                    for (int i = 0; i < dataContainers.length; i++) {
                        // Scaled by 1/1000 as a double, e.g. 1500 becomes 1.5.
                        timestamp[i] = dataContainers[i].getTimestamp() / 1000.;
                        float[] y = dataContainers[i].getYValues();
                        double sum = 0;
                        for (int j = 0; j < y.length; j++) {
                            sum += y[j];
                        }
                        // One point per container, the average of its Y values; an empty Y array
                        // gives 0/0, which is NaN.
                        values[i] = sum / y.length;
                    }
                    setTineData(new double[][] { timestamp, values });
                }
            }
        });
    }

    public void setSlowChartOption(SlowChartOption slowChartOption) {
        this.slowChartOption = slowChartOption;
        // Non-slow channels ignore the option, so no refresh is needed.
        if (parent.isSlowChannel()) {
            update();
        }
    }
}
