/*
 * Plots live readings as a time trend in an embedded Acop chart, one trace per set of graph
 * parameters. Adding parameters creates a Trace, obtains a data source from the adapter factory
 * and registers the Trace as that source's consumer. Each reading then goes through addPoint,
 * which keeps a list of {time, value} points for the trace, limited to the time span, and redraws
 * the trace from that list. The point lists and the drawing are guarded by the Acop's monitor, and
 * the trace list by its own. A change of display mode or line width clears the chart and replays
 * all kept points.
 */
package de.pellerio.acop.displayers;

import com.cosylab.gui.components.customizer.AbstractCustomizerPanel;
import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.DoubleSeqConsumer;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.AcopTrendChartConsumer;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A live trend chart: each displayer parameter set added becomes a trace fed by a data source of
 * its connection, one point per reading at the reading's time. The time axis shows the last
 * time span; with "auto scale to live data" it follows the newest reading. Bound properties:
 * "consumers" (the traces, as DataConsumer[]), "xRangeMin", "xRangeMax", "yRangeMin", "yRangeMax",
 * "yAutoScale", "yLogScale", "bestScale", "showGrid", "displayMode" and "chubbyLines".
 */
public class AcopTrendChart extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Colours for traces whose parameters carry none, chosen by the current number of traces, so
     * the ninth trace gets blue again.
     */
    private static final Color[] COLORS = { Color.BLUE, Color.RED, new Color(0, 128, 0), Color.MAGENTA, Color.ORANGE, Color.CYAN, Color.PINK, Color.DARK_GRAY };

    private final Acop acop = new Acop();
    private final List<Trace> traces = new ArrayList<Trace>();
    /**
     * Width of the time axis in seconds, which is also the age limit for kept points.
     */
    private double timeSpan = 600;
    /**
     * When set, each reading moves the time axis so that it ends at that reading, unless the user
     * has zoomed.
     */
    private boolean autoScaleToLiveData = true;
    private boolean yAutoScale;
    private boolean yLogScale;
    private boolean bestScale;
    private boolean showGrid;
    private boolean chubbyLines;
    private AcopDisplayMode displayMode = AcopDisplayMode.PolyLine;
    private AbstractCustomizerPanel customizer;

    /** One trace and the data source feeding it. */
    private class Trace implements AcopTrendChartConsumer, DoubleSeqConsumer {
        private final AcopGraphParameters parameters;
        private final Color color;
        private AcopTransportDataSource source;
        private int handle = -1;
        /**
         * Kept points as {time in s, value}, oldest first; they are changed only while the Acop's
         * lock is held.
         */
        private final List<double[]> points = new ArrayList<double[]>();

        Trace(AcopGraphParameters parameters, Color color) {
            this.parameters = parameters;
            this.color = color;
        }

        public AcopGraphParameters getDisplayerParameters() {
            return parameters;
        }

        public Color getColor() {
            return color;
        }

        public void updateValue(long timestamp, double[] value) {
            if (value == null || value.length == 0) {
                return;
            }
            // Clamps the configured index into the array: index 5 of a three-element array reads
            // value[2], and a negative index reads value[0].
            int index = Math.max(0, Math.min(parameters.getArrayIndex(), value.length - 1));
            // Timestamps arrive in milliseconds, while the time axis uses seconds.
            addPoint(this, timestamp / 1000.0, value[index]);
        }

        @SuppressWarnings("unchecked")
        public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
            return type.isInstance(this) ? (D) this : null;
        }

        public DataConsumer getDefaultDataConsumer() {
            return this;
        }

        public void updateDataState(DataState state) {
            // Sets the tooltip of the whole chart, so the last state reported by any trace wins,
            // and a non-error state clears it; getName here is the trace's own method, which
            // returns the remote name.
            setToolTipText("Error".equals(state.type) ? getName() + ": " + state.description : null);
        }

        public void setCharacteristics(Map<String, Object> characteristics) {
        }

        public String getName() {
            return parameters.getConnectionParameters() == null ? "" : parameters.getConnectionParameters().getRemoteName();
        }

        public String[] getSupportedCharacteristics() {
            return new String[0];
        }

        @SuppressWarnings("unchecked")
        public Class<DataConsumer>[] getSupportedConsumerTypes() {
            return new Class[] { DoubleSeqConsumer.class };
        }
    }

    public AcopTrendChart() {
        setLayout(new BorderLayout());
        add(acop, BorderLayout.CENTER);
        acop.setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
        acop.setFrameLeftOffset(20);
        // Starts with the time span ending now, in seconds since 1970, before any data has
        // arrived.
        double now = System.currentTimeMillis() / 1000.0;
        acop.setXMin(now - timeSpan);
        acop.setXMax(now);
    }

    public Acop getAcop() {
        return acop;
    }

    /**
     * Adds a trace for the parameters and connects it to their data source.
     */
    public void addDisplayerParameters(AcopGraphParameters parameters) {
        Trace t;
        synchronized (traces) {
            // the colour given to a trace without one is kept in its parameters, so a saved trace keeps it
            if (parameters.getColor() == null) {
                parameters.setColor(COLORS[traces.size() % COLORS.length]);
            }
            t = new Trace(parameters, parameters.getColor());
            // The trace is listed before connecting, so a trace whose connection fails stays in
            // the chart with no source and with the error in the tooltip.
            traces.add(t);
        }
        try {
            t.source = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(parameters.getConnectionParameters());
            t.source.addConsumer(t);
        } catch (ConnectionFailed e) {
            t.updateDataState(new DataState("Error", System.currentTimeMillis(), e.getMessage()));
        } catch (PropertyVetoException e) {
            t.updateDataState(new DataState("Error", System.currentTimeMillis(), e.getMessage()));
        }
        // Fired whether or not the connection succeeded.
        fireConsumers();
    }

    /**
     * Removes the trace of the parameters and releases its data source.
     */
    public void removeDisplayerParameters(AcopGraphParameters parameters) {
        Trace found = null;
        synchronized (traces) {
            for (Trace t : traces) {
                // Parameters are compared by identity, so an equal but distinct object matches
                // nothing; if the same object is listed twice, the last match is removed.
                if (t.parameters == parameters) {
                    found = t;
                }
            }
            // When nothing matched, found is null and removing it changes nothing.
            traces.remove(found);
        }
        if (found == null) {
            return;
        }
        // Only traces that connected have a source to detach and release.
        if (found.source != null) {
            found.source.removeConsumer(found);
            AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(found.source);
        }
        synchronized (acop) {
            // A trace that never received a reading has nothing drawn to delete.
            if (found.handle >= 0) {
                acop.deleteScreen(found.handle);
            }
        }
        fireConsumers();
    }

    /**
     * @return the parameters of the traces, in the order they were added
     */
    public AcopGraphParameters[] getDisplayerParameters() {
        synchronized (traces) {
            AcopGraphParameters[] p = new AcopGraphParameters[traces.size()];
            for (int i = 0; i < p.length; i++) {
                p[i] = traces.get(i).parameters;
            }
            return p;
        }
    }

    /**
     * Replaces all traces by the traces of the given parameters.
     */
    public void setDisplayerParameters(AcopGraphParameters[] parameters) {
        // Loops over the array returned by getDisplayerParameters rather than the list, so
        // removing inside the loop does not disturb it; parameters must not be null, and by the
        // time it is read the old traces are already gone.
        for (AcopGraphParameters p : getDisplayerParameters()) {
            removeDisplayerParameters(p);
        }
        for (AcopGraphParameters p : parameters) {
            addDisplayerParameters(p);
        }
    }

    /**
     * @return the readings shown for the trace of the parameters as {time in s, value} pairs,
     *         oldest first; empty if there is no such trace
     */
    public double[][] getDisplayerData(AcopGraphParameters parameters) {
        synchronized (traces) {
            for (Trace t : traces) {
                if (t.parameters == parameters) {
                    // Points change only under the Acop's lock, so the copy is taken under it; the
                    // copy holds the same {time, value} arrays as the trace.
                    synchronized (acop) {
                        return t.points.toArray(new double[t.points.size()][]);
                    }
                }
            }
        }
        return new double[0][];
    }

    private void fireConsumers() {
        DataConsumer[] c;
        synchronized (traces) {
            c = traces.toArray(new DataConsumer[traces.size()]);
        }
        // A null old value makes the event fire on every call.
        firePropertyChange("consumers", null, c);
    }

    /**
     * Adds a reading to a trace, drops the readings older than the time span, and moves the time
     * axis along when it follows the live data.
     */
    void addPoint(Trace t, double time, double value) {
        synchronized (acop) {
            t.points.add(new double[] { time, value });
            // Drops points from the head while they are older than the span, always keeping at
            // least one: with a span of 600 and a reading at 1000 s, points before 400 s go. Only
            // the head is checked, so later points are trimmed fully only when readings arrive in
            // time order.
            while (t.points.size() > 1 && t.points.get(0)[0] < time - timeSpan) {
                t.points.remove(0);
            }
            // This is the first reading of the trace, or the first since a restyle; the style
            // setters and draw run together under the lock, so no other trace's colour gets in
            // between.
            if (t.handle < 0) {
                acop.setForeground(t.color);
                acop.setDisplayMode(displayMode.ordinal());
                acop.setDrawWidth(chubbyLines ? 3 : 1);
                t.handle = acop.draw(new double[] { value }, new double[] { time });
            } else {
                // Later readings redraw the whole kept list, so the trace shows exactly the points
                // inside the span.
                double[] x = new double[t.points.size()], y = new double[x.length];
                for (int i = 0; i < x.length; i++) {
                    x[i] = t.points.get(i)[0];
                    y[i] = t.points.get(i)[1];
                }
                acop.refreshScreen(y, t.handle, x);
            }
            // While the chart is zoomed the axis stays put, but readings still go into the list.
            if (autoScaleToLiveData && !acop.isZoomed()) {
                acop.setXMax(time);
                acop.setXMin(time - timeSpan);
            }
            // Runs inside the lock, so the range events reach listeners while the Acop is held.
            if (yAutoScale) {
                rescale();
            }
        }
    }

    private void rescale() {
        double min = getYRangeMin(), max = getYRangeMax();
        // Only y is auto scaled; x is driven by the time span.
        acop.autoScale(false, false, true, true);
        firePropertyChange("yRangeMin", min, getYRangeMin());
        firePropertyChange("yRangeMax", max, getYRangeMax());
    }

    /**
     * Redraws every trace in the current display mode and line width.
     */
    private void restyle() {
        // Locks are taken in the order traces, then Acop, the same as in getDisplayerData.
        synchronized (traces) {
            synchronized (acop) {
                acop.clearScreen();
                for (Trace t : traces) {
                    t.handle = -1;
                    // Replays a copy of the points through addPoint, which draws the trace anew at
                    // the first point and refreshes it for each further one; when following live
                    // data and not zoomed, the axis ends at the newest point of the last trace.
                    List<double[]> p = new ArrayList<double[]>(t.points);
                    t.points.clear();
                    for (double[] xy : p) {
                        addPoint(t, xy[0], xy[1]);
                    }
                }
            }
        }
    }

    /**
     * @param span the width of the time axis in seconds
     */
    public void setTimeSpan(Double span) {
        // Null, zero and negative spans are ignored.
        if (span == null || span <= 0) {
            return;
        }
        double oldMin = getXRangeMin();
        timeSpan = span;
        // Keeps the right end of the axis and moves the left end, so a maximum of 1000 with a span
        // of 300 gives a minimum of 700; kept points are trimmed to the new span only at the next
        // reading.
        acop.setXMin(getXRangeMax() - span);
        firePropertyChange("xRangeMin", oldMin, getXRangeMin());
        // The null old value makes this event always fire, even though the maximum is unchanged.
        firePropertyChange("xRangeMax", null, getXRangeMax());
    }

    public void setAutoScaleToLiveData(boolean b) {
        // Fires no event and takes effect with the next reading.
        autoScaleToLiveData = b;
    }

    public double getXRangeMin() {
        return acop.getXMin();
    }

    public double getXRangeMax() {
        return acop.getXMax();
    }

    public double getYRangeMin() {
        return acop.getYMin();
    }

    public void setYRangeMin(double min) {
        double old = getYRangeMin();
        acop.setYMin(min);
        firePropertyChange("yRangeMin", old, min);
    }

    public double getYRangeMax() {
        return acop.getYMax();
    }

    public void setYRangeMax(double max) {
        double old = getYRangeMax();
        acop.setYMax(max);
        firePropertyChange("yRangeMax", old, max);
    }

    public boolean isYAutoScale() {
        return yAutoScale;
    }

    public void setYAutoScale(boolean b) {
        if (yAutoScale == b) {
            return;
        }
        yAutoScale = b;
        // Turning it off leaves the last auto scaled range in place.
        if (b) {
            rescale();
        }
        firePropertyChange("yAutoScale", !b, b);
    }

    public boolean isYLogScale() {
        return yLogScale;
    }

    public void setYLogScale(boolean b) {
        if (yLogScale == b) {
            return;
        }
        yLogScale = b;
        // The x axis stays a time axis; only the y part changes.
        acop.setGraphStyle((b ? AcopGraphStyleEnum.TimeLog : AcopGraphStyleEnum.TimeLin).ordinal());
        firePropertyChange("yLogScale", !b, b);
    }

    public boolean isBestScale() {
        return bestScale;
    }

    public void setBestScale(boolean b) {
        if (bestScale == b) {
            return;
        }
        bestScale = b;
        // Only y gets best scale, because x follows the time span.
        acop.setYBestScale(b);
        firePropertyChange("bestScale", !b, b);
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean b) {
        if (showGrid == b) {
            return;
        }
        showGrid = b;
        acop.setXGrid(b);
        acop.setYGrid(b);
        firePropertyChange("showGrid", !b, b);
    }

    public boolean isChubbyLines() {
        return chubbyLines;
    }

    public void setChubbyLines(boolean b) {
        if (chubbyLines == b) {
            return;
        }
        chubbyLines = b;
        // Redraws from the kept points, so no shown data is lost.
        restyle();
        firePropertyChange("chubbyLines", !b, b);
    }

    public AcopDisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(AcopDisplayMode mode) {
        if (mode == null || displayMode == mode) {
            return;
        }
        AcopDisplayMode old = displayMode;
        displayMode = mode;
        restyle();
        firePropertyChange("displayMode", old, mode);
    }

    /**
     * @return the customizer of this chart, the same each time
     */
    public AbstractCustomizerPanel getCustomizer() {
        if (customizer == null) {
            // A null result is not stored, so the lookup is repeated on the next call.
            customizer = AbstractCustomizerPanel.findCustomizer(this);
        }
        return customizer;
    }
}
