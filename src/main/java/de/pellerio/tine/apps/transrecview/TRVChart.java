/*
 * Scatter chart of TRVChannels that keeps its axis ranges and labels in step with the channels it
 * shows. Adding or removing a channel subscribes or unsubscribes the chart to that channel's
 * property changes and recomputes both scales. Later changes to range, scaling or visible data are
 * handled on the Swing event thread by updateScale or updateXScale, and updateScale also refreshes
 * the axis labels. Optional vertical boundary lines are drawn through the Acop widget and tracked
 * by their draw handles in the shared handles list.
 */
package de.pellerio.tine.apps.transrecview;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.common.beans.ScatterChart;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class TRVChart extends ScatterChart<TRVChannel> implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * NaN means no boundary line on that side.
     */
    private double boundaryMin = Double.NaN;
    private double boundaryMax = Double.NaN;

    /**
     * Acop draw handles of the current boundary lines, -1 when none is drawn.
     */
    private int boundaryMinHandle = -1;
    private int boundaryMaxHandle = -1;

    public TRVChart() {
        super();

        this.setBestScale(true);
        this.setShowGrid(true);
        this.setAxisTraceVisible(true);

        this.setAutomaticColorChoosing(false);

        this.setXAutoScale(true);

        this.setScaleDialogEnabled(true);

        this.getAcop().setForceWidth(false);
    }

    /**
     * Returns a new array snapshot of the channel collection.
     */
    @Override
    public TRVChannel[] getChannels() {
        return channels.toArray(new TRVChannel[0]);
    }

    @Override
    public void addChannel(final TRVChannel channel) {
        super.addChannel(channel);

        // Subscribing lets later range and visible-data changes of the channel rescale the chart.
        channel.addPropertyChangeListener(this);

        this.updateScale();
        this.updateXScale();
    }

    @Override
    public void removeChannel(final TRVChannel channel) {
        super.removeChannel(channel);

        channel.removePropertyChangeListener(this);

        this.updateScale();
        this.updateXScale();
    }

    /**
     * Updates the scale so that it represents all properties
     * 
     * @return array of values starting from min and then max in absolute values
     */
    public double[] updateScale() {
        TRVChannel[] ch = getChannels();
        // The y range is the union of the channels' default ranges, e.g. [-5, 5] and [0, 20] give
        // -5 to 20; with no channels the sentinels remain and fall back to 0 to 1.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        boolean scaled = true;

        for (TRVChannel c : ch) {
            min = Math.min(min, c.getDefaultMin());
            max = Math.max(max, c.getDefaultMax());
            scaled = scaled && c.isScaledData();
        }

        if (min == Double.MAX_VALUE)
            min = 0;
        if (max == -Double.MAX_VALUE)
            max = 1;

        // scaled starts true, so the length check keeps an empty chart from switching to the 0 to
        // 100 percent range used when every channel shows scaled data.
        if (scaled && ch.length > 0) {
            min = 0;
            max = 100;
        }

        setYRangeMin(min);
        setYRangeMax(max);

        updateCharacteristics();

        return new double[] { min, max };
    }

    public void updateXScale() {
        double xMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;

        TRVChannel[] ch = getChannels();

        // Uses the first and last visible x of each channel, which assumes each time axis is in
        // ascending order; channels with no visible data are skipped.
        for (TRVChannel c : ch) {
            double[] d = c.getVisibleData()[0];
            if (d.length > 0) {
                xMin = Math.min(xMin, d[0]);
                xMax = Math.max(xMax, d[d.length - 1]);
            }
        }

        if (xMin == Double.MAX_VALUE)
            xMin = 0;
        if (xMax == -Double.MAX_VALUE)
            xMax = 1;

        setXRangeMin(xMin);
        setXRangeMax(xMax);
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // Deferred to the Swing event thread, since the scale and label updates change the Swing
        // component.
        SwingUtilities.invokeLater(() -> {
            final String propertyName = evt.getPropertyName();

            if ("defaultMin".equals(propertyName) || "defaultMax".equals(propertyName) || "min".equals(propertyName)
                    || "max".equals(propertyName) || "scaledData".equals(propertyName)) {
                updateScale();
            } else if ("visibleData".equals(propertyName)) {
                updateXScale();
            }
        });
    }

    private void updateCharacteristics() {
        TRVChannel[] channels = this.getChannels();

        // scaled mode, hide individual scales.
        boolean scaled = true;

        // A single channel labels the axes with its own units.
        if (channels.length == 1) {
            this.setYAxisLabel(channels[0].getYUnits());
            this.setXAxisLabel("time [" + channels[0].getXUnits() + "]");
            scaled = channels[0].isScaledData();
        } else if (channels.length > 1) {
            String yUnits = channels[0].getYUnits();
            String xUnits = channels[0].getXUnits();

            boolean y = true;
            boolean x = true;

            for (TRVChannel c : channels) {
                // With several channels the y label is kept only if every channel has the same
                // non-null units and none shows scaled data; the x label needs only matching
                // units.
                if (c.getYUnits() == null || !c.getYUnits().equals(yUnits) || c.isScaledData())
                    y = false;
                if (c.getXUnits() == null || !c.getXUnits().equals(xUnits))
                    x = false;

                scaled = scaled && c.isScaledData();
            }

            if (y)
                this.setYAxisLabel(yUnits);
            else
                this.setYAxisLabel("");
            if (x)
                this.setXAxisLabel("time [" + xUnits + "]");
            else
                this.setXAxisLabel("time");
        }

        // Vertical labels are hidden when every channel is scaled, which includes the case of no
        // channels.
        this.setShowVerticalLabels(!scaled);
    }

    /**
     * If set to true, the chart will be drawn always filling all the available drawing area
     */
    public void setForcedWidth(final boolean force) {
        // No event or redraw when the value is unchanged.
        if (this.isForceWidth() == force) {
            return;
        }

        this.getAcop().setForceWidth(force);
        this.firePropertyChange("forceWidth", !force, force);

        this.redrawAllPlots();
    }

    /**
     * 
     * @return true if force width is in place (i.e. chart drawn always filling all the available drawing area)
     */
    public boolean isForceWidth() {
        return this.getAcop().isForceWidth();
    }

    /**
     * Sets a pair of vertical boundary lines on the chart
     */
    public void setBoundary(final double min, final double max) {
        // Passing NaN for either side removes that line on the next draw.
        boundaryMin = min;
        boundaryMax = max;

        drawBoundary();
    }

    /**
     * Draws boundary threshold one time on a chart
     */
    protected void drawBoundary() {
        // Any earlier line is cleared and its handle dropped before drawing, so repeated calls
        // replace lines rather than add them.
        if (boundaryMinHandle >= 0) {
            getAcop().clearScreen(boundaryMinHandle);
            handles.remove(Integer.valueOf(boundaryMinHandle));
            boundaryMinHandle = -1;
        }

        if (!Double.isNaN(boundaryMin)) {
            double x[] = new double[] { boundaryMin, boundaryMin };
            double y[];

            double min = getYRangeMin();
            double max = getYRangeMax();

            final AcopGraphStyleEnum style = getAxisStyle();
            // On logarithmic y styles with a positive max, the line spans from 0 to max rounded up
            // to a power of ten, e.g. 350 gives log10 of about 2.54, ceiling 3, so 1000.
            if (max > 0 && (style == AcopGraphStyleEnum.LinLog || style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog)) {
                min = 0;
                max = Math.ceil(Math.log10(max));
                max = Math.pow(10, max);
            }

            y = new double[] { min, max };

            getAcop().setForeground(Color.BLUE.brighter());
            getAcop().setDrawWidth(2);
            getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
            boundaryMinHandle = getAcop().draw(y, x);
            // A handle that matches a plot's handle makes all plots be removed and redrawn, and
            // the boundary handle is then not added to the handles list.
            if (handles.contains(boundaryMinHandle)) {
                // The vertical line uses the same handles as one of the plots.
                removeAllPlots();
                redrawAllPlots();
            } else if (boundaryMinHandle >= 0) {
                handles.add(boundaryMinHandle);
            }
        }

        // The max line repeats the same clear, range and draw steps as the min line.
        if (boundaryMaxHandle >= 0) {
            getAcop().clearScreen(boundaryMaxHandle);
            handles.remove(Integer.valueOf(boundaryMaxHandle));
            boundaryMaxHandle = -1;
        }

        if (!Double.isNaN(boundaryMax)) {
            double x[] = new double[] { boundaryMax, boundaryMax };
            double y[];

            double min = getYRangeMin();
            double max = getYRangeMax();

            final AcopGraphStyleEnum style = getAxisStyle();
            if (max > 0 && (style == AcopGraphStyleEnum.LinLog || style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog)) {
                min = 0;
                max = Math.ceil(Math.log10(max));
                max = Math.pow(10, max);
            }

            y = new double[] { min, max };

            getAcop().setForeground(Color.BLUE.brighter());
            getAcop().setDrawWidth(2);
            getAcop().setDisplayMode(AcopDisplayMode.PolyLine.ordinal());
            boundaryMaxHandle = getAcop().draw(y, x);
            if (handles.contains(boundaryMaxHandle)) {
                // The vertical line uses the same handles as one of the plots.
                removeAllPlots();
                redrawAllPlots();
            } else if (boundaryMaxHandle >= 0) {
                handles.add(boundaryMaxHandle);
            }
        }
    }

}
