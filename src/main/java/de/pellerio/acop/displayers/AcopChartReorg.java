/*
 * Shows named value streams as traces of one embedded Acop chart. Callers get a consumer for each
 * name from getConsumer and push arrays into it. The first array creates that consumer's trace
 * with the chart's current colour, display mode and line width, and later arrays refresh the
 * trace. Each consumer remembers its last array, so a change of display mode or line width clears
 * the chart and replays those arrays. Axis setters forward to the Acop and fire bound property
 * changes, and auto scaling is rerun after each update.
 */
package de.pellerio.acop.displayers;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.AcopChartConsumer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A chart of named traces fed through consumers ({@link #getConsumer(String, Class)}), with the
 * bound properties "yRangeMin", "yRangeMax", "yAutoScale", "xAutoScale", "yLogScale",
 * "bestScale", "showGrid", "displayMode" and "chubbyLines".
 */
public class AcopChartReorg extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Trace colours are handed out in the order names are first requested, so the seventh name
     * wraps round to blue again.
     */
    private static final Color[] COLORS = { Color.BLUE, Color.RED, new Color(0, 128, 0), Color.MAGENTA, Color.ORANGE, Color.CYAN };

    private final Acop acop = new Acop();
    /**
     * Keyed by trace name in insertion order, which fixes both the colour index and the order in
     * which restyle redraws the traces; it is guarded by its own monitor.
     */
    private final Map<String, ChartConsumer> consumers = new LinkedHashMap<String, ChartConsumer>();
    private boolean xAutoScale;
    private boolean yAutoScale;
    private boolean yLogScale;
    private boolean bestScale;
    private boolean showGrid;
    private boolean chubbyLines;
    private AcopDisplayMode displayMode = AcopDisplayMode.PolyLine;

    /** Draws the values of one consumer as one trace. */
    private class ChartConsumer implements AcopChartConsumer {
        private final Color color;
        /**
         * Index of the trace in the Acop, or -1 while there is none; restyle sets it back to -1 so
         * that the next update draws the trace afresh.
         */
        private int handle = -1;
        /**
         * Last array received, kept so restyle can replay it; it is never null once set.
         */
        private double[] last;

        ChartConsumer(Color color) {
            this.color = color;
        }

        public void updateValue(long time, double[] values) {
            if (values == null) {
                return;
            }
            last = values;
            // The style setters and draw share the Acop's state, so they run under one lock, and
            // another consumer cannot change the colour between applyStyle and draw.
            synchronized (acop) {
                if (handle < 0) {
                    applyStyle(color);
                    handle = acop.draw(values);
                } else {
                    acop.refreshScreen(values, handle, null);
                }
            }
            // Called after the lock is released here; when reached from restyle, it still runs
            // under restyle's locks.
            rescale();
        }
    }

    public AcopChartReorg() {
        setLayout(new BorderLayout());
        add(acop, BorderLayout.CENTER);
        acop.setFrameLeftOffset(20);
    }

    public Acop getAcop() {
        return acop;
    }

    /**
     * @return the consumer feeding the trace of the given name, created on first use
     */
    public Object getConsumer(String name, Class<?> type) {
        synchronized (consumers) {
            ChartConsumer c = consumers.get(name);
            if (c == null) {
                // The colour index is the number of names added before this one, so the third name
                // gets COLORS[2].
                c = new ChartConsumer(COLORS[consumers.size() % COLORS.length]);
                consumers.put(name, c);
            }
            // The consumer is created and kept even when it does not match the requested type; in
            // that case the caller gets null.
            return type.isInstance(c) ? c : null;
        }
    }

    /**
     * Sets colour, display mode and width on the chart just before draw creates a trace; changing
     * mode or width later goes through restyle, which redraws every trace.
     */
    private void applyStyle(Color color) {
        acop.setForeground(color);
        acop.setDisplayMode(displayMode.ordinal());
        acop.setDrawWidth(chubbyLines ? 3 : 1);
    }

    /**
     * Redraws every trace in the current display mode and line width.
     */
    private void restyle() {
        // Locks are taken in the order Acop, then consumers; updateValue takes the Acop lock
        // again, which Java allows for the same thread.
        synchronized (acop) {
            acop.clearScreen();
            synchronized (consumers) {
                for (ChartConsumer c : consumers.values()) {
                    // Sends updateValue back into the draw path, which applies the new style;
                    // consumers that never received data stay without a trace.
                    c.handle = -1;
                    if (c.last != null) {
                        // The time argument is ignored by updateValue, so 0 is passed.
                        c.updateValue(0, c.last);
                    }
                }
            }
        }
    }

    private void rescale() {
        if (xAutoScale || yAutoScale) {
            // Old limits are read before autoScale so the events carry both the old and the new
            // values; equal doubles fire no event.
            double min = getYRangeMin(), max = getYRangeMax();
            acop.autoScale(xAutoScale, xAutoScale, yAutoScale, yAutoScale);
            firePropertyChange("yRangeMin", min, getYRangeMin());
            firePropertyChange("yRangeMax", max, getYRangeMax());
        }
    }

    public void setPropertiesPopupEnabled(boolean enabled) {
        acop.setPopupEnabled(enabled);
    }

    public double getYRangeMin() {
        return acop.getYMin();
    }

    public void setYRangeMin(double min) {
        double old = getYRangeMin();
        acop.setYMin(min);
        // Fires the requested value, not the value read back from the Acop.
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

    public void setXAutoScale(boolean b) {
        if (xAutoScale == b) {
            return;
        }
        xAutoScale = b;
        // Rescales at once with the new flag; once both flags are off, the ranges stay as they
        // are.
        rescale();
        firePropertyChange("xAutoScale", !b, b);
    }

    public boolean isYAutoScale() {
        return yAutoScale;
    }

    public void setYAutoScale(boolean b) {
        if (yAutoScale == b) {
            return;
        }
        yAutoScale = b;
        rescale();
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
        // The x axis stays linear; only the y part of the style changes.
        acop.setGraphStyle((b ? AcopGraphStyleEnum.LinLog : AcopGraphStyleEnum.LinLin).ordinal());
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
        // Both axes get best scale; the following rescale redoes the auto scaling with it, and
        // does nothing when no auto scale flag is set.
        acop.setXBestScale(b);
        acop.setYBestScale(b);
        rescale();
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

    public AcopDisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(AcopDisplayMode mode) {
        // A null mode or the current mode is ignored, so no redraw happens and no event fires.
        if (mode == null || displayMode == mode) {
            return;
        }
        AcopDisplayMode old = displayMode;
        displayMode = mode;
        restyle();
        firePropertyChange("displayMode", old, mode);
    }

    public boolean isChubbyLines() {
        return chubbyLines;
    }

    public void setChubbyLines(boolean b) {
        if (chubbyLines == b) {
            return;
        }
        chubbyLines = b;
        restyle();
        firePropertyChange("chubbyLines", !b, b);
    }
}
