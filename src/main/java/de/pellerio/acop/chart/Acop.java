package de.pellerio.acop.chart;

import com.cosylab.gui.components.util.PopupManageable;
import com.cosylab.gui.components.util.PopupManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.swing.JComponent;

/**
 * The chart bean: draws traces ("screens", each known by an int handle) into a frame with x and y
 * axes, an optional secondary y axis, grid, caption, texts, tags and a cursor marker. The setters
 * of display mode, draw style, draw width and foreground colour act on the traces drawn next.
 * <p>
 * Axis ranges: xMin/xMax/yMin/yMax hold the chart's range. A mouse drag (or {@link #SetZoom})
 * shows a smaller part of it without changing that range; {@link #isZoomed()} tells whether such a
 * zoomed view is shown. A double click goes back one zoom step.
 * <p>
 * Time axes (styles TimeLin, TimeLog) take x in seconds since 1970 UTC.
 */
public class Acop extends JComponent implements PopupManageable {

    private static final long serialVersionUID = 1L;

    /**
     * Display mode numbers of the older interface, for {@link #setDisplayMode(int)}.
     */
    public static final class displayModes {
        public static final int polyline = AcopDisplayMode.PolyLine.ordinal();
        public static final int barline = AcopDisplayMode.BarLine.ordinal();
        public static final int dots = AcopDisplayMode.Dots.ordinal();

        private displayModes() {
        }
    }

    /** One trace: its points and how it is drawn. */
    private static class Trace {
        double[] x;
        double[] y;
        int n;
        int depth;
        int mode;
        int style;
        int width;
        Color color;
        boolean secondary;
        String[] labels;
        Color[] colors;
        double ganttHeight;
        double ganttBase;
        final Map<Integer, Color> tags = new TreeMap<Integer, Color>();
        int persistDepth;
        boolean persistInfinite;
        Color persistColor;
        final LinkedList<double[][]> persisted = new LinkedList<double[][]>();
    }

    /** A text printed at a data position. */
    private static class Text {
        String text;
        double x;
        double y;
        Color color;
        Font font;
    }

    private static final double LOG_FLOOR = 1e-12;
    private static final int MIN_DRAG = 5;
    private static final double[] TIME_STEPS = { 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200,
            3 * 3600, 6 * 3600, 12 * 3600, 86400, 2 * 86400, 7 * 86400, 14 * 86400, 30 * 86400, 91 * 86400, 365 * 86400 };

    private final TreeMap<Integer, Trace> traces = new TreeMap<Integer, Trace>();
    private final TreeMap<Integer, Text> texts = new TreeMap<Integer, Text>();
    private final List<AcopListener> listeners = new ArrayList<AcopListener>();

    // settings for the next draw
    private int displayMode = AcopDisplayMode.PolyLine.ordinal();
    private int drawStyle = AcopDrawStyleEnum.PS_SOLID.ordinal();
    private int drawWidth = 1;
    private double ganttBitDisplayHeight = 1.0;
    private double ganttBitDisplayBase = 0.0;
    private int screenDepth = AcopConst.MAX_DISPLAY;

    // axes
    private double xMin = 0, xMax = 10, yMin = 0, yMax = 10;
    private double secondaryYMin = 0, secondaryYMax = 10;
    private boolean xBestScale, yBestScale, secondaryYBestScale;
    private int graphStyle = AcopGraphStyleEnum.LinLin.ordinal();
    private boolean secondaryYAxisOn, secondaryYLogOn, secondaryYTickText = true;
    private boolean absTimeDisplay = true, leftTimeLabel = true, snapZoomToNearestHour;
    private int xTicks = 5, yTicks = 5;
    private boolean yTickText = true;
    private int xLabelRotation;
    private boolean limitXTickToBoundaries;
    private int yLabelDisplayOffset;
    private String xAxisLabel, yAxisLabel, caption;
    private boolean forceWidth;
    /** Factor applied to the x values of the traces drawn (units of the x axis). */
    protected double xScale = 1.0;
    /** Offset added to the index positions of traces drawn without x values. */
    protected int xShift;

    // frame
    private boolean xGrid, yGrid;
    private Color gridColor = Color.GRAY;
    private Color frameForeColor = Color.BLACK;
    private Font frameFont = new Font("Dialog", Font.PLAIN, 11);
    private int frameLeftOffset, frameRightOffset, frameTopOffset, frameBottomOffset;
    private Color xTickLabelColor = Color.BLACK, yTickLabelColor = Color.BLACK;
    private boolean textAntiAliasing = true;
    private boolean popupEnabled = true;

    // zoom
    private boolean zoomed;
    private double zoomXMin, zoomXMax, zoomYMin, zoomYMax, zoomSYMin, zoomSYMax;
    private final LinkedList<double[]> zoomStack = new LinkedList<double[]>();
    private int zooming = AcopZoomingStyleEnum.BufferedZoom.ordinal();
    private Point dragStart, dragEnd;

    // cursor, tags, text
    private int cursorMarkerMode = AcopCursorMarkerModeEnum.NoMarker.ordinal();
    private Color cursorMarkerColor = Color.RED;
    private int cursorMarkerWidth = 1;
    private boolean cursorLocked;
    private double lockedCursorX = Double.NaN;
    private int cursorPx = -1, cursorPy = -1;
    private boolean tagging;
    private Color tagColor = Color.RED;
    private boolean printTextLine;

    private PopupManager popupManager;

    public Acop() {
        setOpaque(true);
        setBackground(Color.WHITE);
        setForeground(Color.BLUE);
        setFont(new Font("Dialog", Font.BOLD, 12));
        MouseAdapter mouse = new MouseHandler();
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(300, 200);
    }

    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : new Dimension(60, 40);
    }

    // ------------------------------------------------------------------ traces

    public int draw(double[] y) {
        return draw(y, null, false);
    }

    /**
     * Draws a new trace of y over x (x null: over the sample index) in the current display mode,
     * draw style, width and foreground colour. In the modes Status and Annotation x holds the
     * positions of the markers.
     * 
     * @return the handle of the trace
     */
    public int draw(double[] y, double[] x) {
        return draw(y, x, false);
    }

    /**
     * @param secondary true to bind the trace to the secondary y axis
     */
    public int draw(double[] y, double[] x, boolean secondary) {
        return addTrace(y, x, null, null, 0, 0, secondary);
    }

    /**
     * Draws a trace of the first {@code length} samples (all if 0) that keeps up to {@code depth}
     * points when appended to (the screen depth if 0). Labels name the samples on the x axis
     * (histogram), colours give each sample its own colour; both may be null.
     */
    public int draw(double[] y, double[] x, Color[] colors, String[] labels, int length, int depth) {
        return addTrace(y, x, colors, labels, length, depth, false);
    }

    public int draw(int[] y, int[] x, Color[] colors, String[] labels, int length, int depth) {
        return addTrace(toDouble(y), toDouble(x), colors, labels, length, depth, false);
    }

    private int addTrace(double[] y, double[] x, Color[] colors, String[] labels, int length, int depth, boolean secondary) {
        if (y == null) {
            return -1;
        }
        Trace t = new Trace();
        t.mode = displayMode;
        t.style = drawStyle;
        t.width = drawWidth;
        t.color = getForeground();
        t.secondary = secondary;
        t.labels = labels;
        t.colors = colors;
        t.ganttHeight = ganttBitDisplayHeight;
        t.ganttBase = ganttBitDisplayBase;
        int n = length > 0 ? Math.min(length, y.length) : y.length;
        t.depth = Math.max(depth > 0 ? depth : screenDepth, n);
        setData(t, y, x, n);
        int handle;
        synchronized (traces) {
            handle = 0;
            while (traces.containsKey(handle)) {
                handle++;
            }
            traces.put(handle, t);
        }
        dataChanged(handle);
        return handle;
    }

    private void setData(Trace t, double[] y, double[] x, int n) {
        int cap = Math.max(t.depth, n);
        t.y = new double[cap];
        System.arraycopy(y, 0, t.y, 0, n);
        boolean index = x == null || t.labels != null;
        t.x = new double[cap];
        for (int i = 0; i < n; i++) {
            t.x[i] = index ? i + xShift : (i < x.length ? x[i] * xScale : Double.NaN);
        }
        t.n = n;
    }

    /**
     * Replaces the samples of a trace; its x values stay.
     */
    public void refreshScreen(double[] y, int handle) {
        refreshScreen(y, handle, null, true);
    }

    /**
     * Replaces the samples of a trace; x null draws them over the sample index.
     */
    public void refreshScreen(double[] y, int handle, double[] x) {
        refreshScreen(y, handle, x, false);
    }

    private void refreshScreen(double[] y, int handle, double[] x, boolean keepX) {
        if (y == null) {
            return;
        }
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null) {
                return;
            }
            if (t.persistDepth > 0 || t.persistInfinite) {
                t.persisted.addFirst(new double[][] { copy(t.x, t.n), copy(t.y, t.n) });
                while (!t.persistInfinite && t.persisted.size() > t.persistDepth) {
                    t.persisted.removeLast();
                }
            }
            double[] oldX = t.x;
            int oldN = t.n;
            t.depth = Math.max(t.depth, y.length);
            if (keepX) {
                setData(t, y, null, y.length);
                for (int i = 0; i < Math.min(oldN, y.length); i++) {
                    t.x[i] = oldX[i];
                }
            } else {
                setData(t, y, x, y.length);
            }
        }
        dataChanged(handle);
    }

    /**
     * Appends one sample at x to a trace; the oldest sample goes once the trace holds its depth.
     * A sample right of the x range moves the range along (same width, ending at the sample),
     * unless the chart is zoomed.
     */
    public void appendScreen(double y, double x, int handle) {
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null) {
                return;
            }
            if (t.n == t.y.length) {
                if (t.n >= t.depth) {
                    System.arraycopy(t.y, 1, t.y, 0, t.n - 1);
                    System.arraycopy(t.x, 1, t.x, 0, t.n - 1);
                    t.n--;
                } else {
                    t.y = java.util.Arrays.copyOf(t.y, Math.min(t.depth, Math.max(16, t.n * 2)));
                    t.x = java.util.Arrays.copyOf(t.x, t.y.length);
                }
            }
            t.y[t.n] = y;
            t.x[t.n] = x;
            t.n++;
        }
        if (x > xMax && !zoomed) {
            double width = xMax - xMin;
            setXMax(x);
            setXMin(x - width);
        }
        dataChanged(handle);
    }

    /**
     * Appends one sample at time x[0]; with x null the sample goes one index after the last.
     */
    public void appendScreen(double y, int handle, double[] x) {
        appendScreen(new double[] { y }, handle, x);
    }

    /**
     * Appends samples at the times x (x null: at the next indices).
     */
    public void appendScreen(double[] y, int handle, double[] x) {
        for (int i = 0; i < y.length; i++) {
            double xi;
            if (x != null && i < x.length) {
                xi = x[i] * xScale;
            } else {
                synchronized (traces) {
                    Trace t = traces.get(handle);
                    if (t == null) {
                        return;
                    }
                    xi = t.n > 0 ? t.x[t.n - 1] + 1 : xShift;
                }
            }
            appendScreen(y[i], xi, handle);
        }
    }

    /**
     * Removes every trace.
     */
    public void clearScreen() {
        synchronized (traces) {
            traces.clear();
        }
        repaint();
    }

    /**
     * Removes a trace; its handle is free for the next draw.
     */
    public void clearScreen(int handle) {
        synchronized (traces) {
            traces.remove(handle);
        }
        repaint();
    }

    /**
     * Clears a trace down to {@code depth} persisted copies. With handle -1 the oldest traces are
     * removed until {@code depth} traces remain.
     */
    public void clearScreen(int handle, int depth) {
        synchronized (traces) {
            if (handle == -1) {
                while (traces.size() > Math.max(depth, 0)) {
                    traces.remove(traces.firstKey());
                }
            } else {
                Trace t = traces.get(handle);
                if (t != null) {
                    while (t.persisted.size() > Math.max(depth, 0)) {
                        t.persisted.removeLast();
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Deletes a trace, or every trace with handle -1.
     */
    public void deleteScreen(int handle) {
        if (handle == -1) {
            clearScreen();
        } else {
            clearScreen(handle);
        }
    }

    /**
     * Keeps the last {@code depth} data sets of a trace on screen in the given colour when it is
     * refreshed (all of them if infinite).
     */
    public void persistScreen(int handle, int depth, boolean on, boolean infinite, Color color) {
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null) {
                return;
            }
            t.persistDepth = on ? depth : 0;
            t.persistInfinite = on && infinite;
            t.persistColor = color;
            if (!on) {
                t.persisted.clear();
            }
        }
        repaint();
    }

    public void setScreenDepth(int depth) {
        this.screenDepth = depth;
    }

    public void bindToSecondaryYScale(int handle, boolean bind) {
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t != null) {
                t.secondary = bind;
            }
        }
        repaint();
    }

    /**
     * @return the x pixel of each status marker of the trace, null if there is no such trace
     */
    public int[] getStatuses(int handle) {
        return getMarkerPixels(handle);
    }

    /**
     * @return the x pixel of each annotation marker of the trace, null if there is no such trace
     */
    public int[] getAnnotations(int handle) {
        return getMarkerPixels(handle);
    }

    private int[] getMarkerPixels(int handle) {
        Rectangle r = getPlotArea();
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null) {
                return null;
            }
            int[] px = new int[t.n];
            for (int i = 0; i < t.n; i++) {
                px[i] = (int) Math.round(toPx(t.x[i], r));
            }
            return px;
        }
    }

    private void dataChanged(int handle) {
        repaint();
        if (!listeners.isEmpty()) {
            fire(new AcopEvent(this, new Point(-1, -1), Double.NaN, Double.NaN, -1, getViewXMin(), getViewXMax()),
                    ListenerCall.RECEIVE);
        }
    }

    // ------------------------------------------------------------------ statistics

    public double getYDataMax(int handle) {
        return stat(handle, 0);
    }

    public double getYDataMin(int handle) {
        return stat(handle, 1);
    }

    public double getYDataMean(int handle) {
        return stat(handle, 2);
    }

    public double getYDataStdDiv(int handle) {
        return stat(handle, 3);
    }

    private double stat(int handle, int which) {
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null || t.n == 0) {
                return Double.NaN;
            }
            double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum = 0, sum2 = 0;
            for (int i = 0; i < t.n; i++) {
                double v = t.y[i];
                max = Math.max(max, v);
                min = Math.min(min, v);
                sum += v;
                sum2 += v * v;
            }
            double mean = sum / t.n;
            switch (which) {
            case 0:
                return max;
            case 1:
                return min;
            case 2:
                return mean;
            default:
                return Math.sqrt(Math.max(0, sum2 / t.n - mean * mean));
            }
        }
    }

    // ------------------------------------------------------------------ per trace settings

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDrawStyle(int style) {
        this.drawStyle = style;
    }

    public void setDrawWidth(int width) {
        this.drawWidth = width;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public void setGanttBitDisplayHeight(double height) {
        this.ganttBitDisplayHeight = height;
    }

    public void setGanttBitDisplayBase(double base) {
        this.ganttBitDisplayBase = base;
    }

    // ------------------------------------------------------------------ axes

    public double getXMin() {
        return xMin;
    }

    public void setXMin(double v) {
        double old = xMin;
        xMin = v;
        rangeChanged("xMin", old, v);
    }

    public double getXMax() {
        return xMax;
    }

    public void setXMax(double v) {
        double old = xMax;
        xMax = v;
        rangeChanged("xMax", old, v);
    }

    public double getYMin() {
        return yMin;
    }

    public void setYMin(double v) {
        double old = yMin;
        yMin = v;
        rangeChanged("yMin", old, v);
    }

    public double getYMax() {
        return yMax;
    }

    public void setYMax(double v) {
        double old = yMax;
        yMax = v;
        rangeChanged("yMax", old, v);
    }

    public double getSecondaryYMin() {
        return secondaryYMin;
    }

    public void setSecondaryYMin(double v) {
        double old = secondaryYMin;
        secondaryYMin = v;
        rangeChanged("secondaryYMin", old, v);
    }

    public double getSecondaryYMax() {
        return secondaryYMax;
    }

    public void setSecondaryYMax(double v) {
        double old = secondaryYMax;
        secondaryYMax = v;
        rangeChanged("secondaryYMax", old, v);
    }

    private void rangeChanged(String name, double old, double v) {
        firePropertyChange(name, old, v);
        repaint();
    }

    public void setXBestScale(boolean b) {
        xBestScale = b;
    }

    public void setYBestScale(boolean b) {
        yBestScale = b;
    }

    public boolean isYBestScale() {
        return yBestScale;
    }

    public void setSecondaryYBestScale(boolean b) {
        secondaryYBestScale = b;
    }

    /**
     * Sets the chosen bounds to the extent of the traces' data (primary y from the traces on the
     * primary axis, and the secondary y range from those on the secondary axis). With best scale on
     * an axis the bounds are widened to whole tick steps. Traces with labels span their slots.
     * Bounds without data, or all on one value, are widened so the range is never empty.
     */
    public void autoScale(boolean xmax, boolean xmin, boolean ymax, boolean ymin) {
        double[] ext = getDataExtent();
        if (ext == null) {
            return;
        }
        if (xmax || xmin) {
            double[] r = fitRange(ext[0], ext[1], isXLog(), xBestScale && !isXTime(), xTicks);
            if (xmin) {
                setXMin(r[0]);
            }
            if (xmax) {
                setXMax(r[1]);
            }
        }
        if (ymax || ymin) {
            if (ext[2] <= ext[3]) {
                double[] r = fitRange(ext[2], ext[3], isYLog(), yBestScale, yTicks);
                if (ymin) {
                    setYMin(r[0]);
                }
                if (ymax) {
                    setYMax(r[1]);
                }
            }
            if (ext[4] <= ext[5]) {
                double[] r = fitRange(ext[4], ext[5], secondaryYLogOn, secondaryYBestScale, yTicks);
                if (ymin) {
                    setSecondaryYMin(r[0]);
                }
                if (ymax) {
                    setSecondaryYMax(r[1]);
                }
            }
        }
    }

    /**
     * @return x min/max, primary y min/max and secondary y min/max of all data (a min above its max
     *         where an axis has none), null if no trace holds data
     */
    private double[] getDataExtent() {
        double[] e = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
        boolean any = false;
        synchronized (traces) {
            for (Trace t : traces.values()) {
                int o = t.secondary ? 4 : 2;
                boolean slots = t.labels != null || t.mode == AcopDisplayMode.BarLine.ordinal()
                        || t.mode == AcopDisplayMode.SimpleHistogram.ordinal();
                for (int i = 0; i < t.n; i++) {
                    double x = t.x[i], y = t.y[i];
                    // on a time axis 0 (1970) is no time but a sample not set yet
                    if (Double.isNaN(x) || Double.isInfinite(x) || x == 0 && isXTime()) {
                        continue;
                    }
                    any = true;
                    double half = t.labels != null ? 0.5 : 0;
                    e[0] = Math.min(e[0], x - half);
                    e[1] = Math.max(e[1], x + half);
                    if (Double.isNaN(y) || Double.isInfinite(y)) {
                        continue;
                    }
                    e[o] = Math.min(e[o], y);
                    e[o + 1] = Math.max(e[o + 1], y);
                    if (slots) {
                        e[o] = Math.min(e[o], 0);
                    }
                }
            }
        }
        return any ? e : null;
    }

    /**
     * The range shown for data from lo to hi.
     */
    static double[] fitRange(double lo, double hi, boolean log, boolean best, int ticks) {
        if (log) {
            lo = lo > 0 ? lo : (hi > 0 ? hi / 1000 : 0.1);
            hi = hi > lo ? hi : lo * 10;
            if (best) {
                lo = Math.pow(10, Math.floor(Math.log10(lo) + 1e-9));
                hi = Math.pow(10, Math.ceil(Math.log10(hi) - 1e-9));
            }
            return new double[] { lo, hi };
        }
        if (hi <= lo) {
            double d = lo == 0 ? 1 : Math.abs(lo) * 0.1;
            lo -= d;
            hi += d;
        }
        if (best) {
            double step = niceStep((hi - lo) / Math.max(ticks, 1));
            lo = Math.floor(lo / step + 1e-9) * step;
            hi = Math.ceil(hi / step - 1e-9) * step;
        }
        return new double[] { lo, hi };
    }

    /**
     * @return 1, 2 or 5 times a power of ten, the smallest such value not below raw
     */
    static double niceStep(double raw) {
        if (!(raw > 0) || Double.isInfinite(raw)) {
            return 1;
        }
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / p;
        double n = f <= 1.0 + 1e-9 ? 1 : f <= 2.0 + 1e-9 ? 2 : f <= 5.0 + 1e-9 ? 5 : 10;
        return n * p;
    }

    public void setGraphStyle(int style) {
        int old = graphStyle;
        graphStyle = style;
        firePropertyChange("graphStyle", old, style);
        repaint();
    }

    public int getGraphStyle() {
        return graphStyle;
    }

    private AcopGraphStyleEnum style() {
        AcopGraphStyleEnum[] v = AcopGraphStyleEnum.values();
        return graphStyle >= 0 && graphStyle < v.length ? v[graphStyle] : AcopGraphStyleEnum.LinLin;
    }

    private boolean isXLog() {
        return style().isXLog();
    }

    private boolean isYLog() {
        return style().isYLog();
    }

    private boolean isXTime() {
        return style().isXTime();
    }

    public void setAbsTimeDisplay(boolean b) {
        absTimeDisplay = b;
        repaint();
    }

    public boolean isAbsTimeDisplay() {
        return absTimeDisplay;
    }

    public void setLeftTimeLabel(boolean b) {
        leftTimeLabel = b;
        repaint();
    }

    public void setSnapZoomToNearestHour(boolean b) {
        snapZoomToNearestHour = b;
    }

    public void setXTicks(int n) {
        xTicks = n;
        repaint();
    }

    public void setYTicks(int n) {
        yTicks = n;
        repaint();
    }

    public void setYTickText(boolean b) {
        yTickText = b;
        repaint();
    }

    public void setXlabelRotation(int degrees) {
        xLabelRotation = degrees;
        repaint();
    }

    public void setLimitXTickToBoundaries(boolean b) {
        limitXTickToBoundaries = b;
        repaint();
    }

    public void setYLabelDisplayOffset(int offset) {
        yLabelDisplayOffset = offset;
        repaint();
    }

    public void setXAxisLabel(String s) {
        xAxisLabel = s;
        repaint();
    }

    public void setYAxisLabel(String s) {
        yAxisLabel = s;
        repaint();
    }

    public void setCaption(String s) {
        String old = caption;
        caption = s;
        firePropertyChange("caption", old, s);
        repaint();
    }

    public String getCaption() {
        return caption;
    }

    public void setSecondaryYAxisOn(boolean b) {
        secondaryYAxisOn = b;
        repaint();
    }

    public boolean isSecondaryYAxisOn() {
        return secondaryYAxisOn;
    }

    public void setSecondaryYLogOn(boolean b) {
        secondaryYLogOn = b;
        repaint();
    }

    public void setSecondaryYTickText(boolean b) {
        secondaryYTickText = b;
        repaint();
    }

    /**
     * With force width on, bars are drawn at least one slot wide whatever the draw width.
     */
    public void setForceWidth(boolean b) {
        forceWidth = b;
        repaint();
    }

    public boolean isForceWidth() {
        return forceWidth;
    }

    // ------------------------------------------------------------------ frame and colours

    public void setXGrid(boolean b) {
        xGrid = b;
        repaint();
    }

    public void setYGrid(boolean b) {
        yGrid = b;
        repaint();
    }

    public void setGridColor(Color c) {
        gridColor = c;
        repaint();
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setFrameForeColor(Color c) {
        frameForeColor = c;
        repaint();
    }

    public Color getFrameForeColor() {
        return frameForeColor;
    }

    public void setFrameFont(Font f) {
        frameFont = f;
        repaint();
    }

    public Font getFrameFont() {
        return frameFont;
    }

    public int getFrameLeftOffset() {
        return frameLeftOffset;
    }

    public void setFrameLeftOffset(int v) {
        frameLeftOffset = v;
        repaint();
    }

    public int getFrameRightOffset() {
        return frameRightOffset;
    }

    public void setFrameRightOffset(int v) {
        frameRightOffset = v;
        repaint();
    }

    public int getFrameTopOffset() {
        return frameTopOffset;
    }

    public void setFrameTopOffset(int v) {
        frameTopOffset = v;
        repaint();
    }

    public int getFrameBottomOffset() {
        return frameBottomOffset;
    }

    public void setFrameBottomOffset(int v) {
        frameBottomOffset = v;
        repaint();
    }

    /**
     * @return the width in pixels of the margin between the component edge and the plot frame on
     *         each side, before the frame offsets are added
     */
    public int getFrameWidth() {
        return Math.max(20, 2 * getFontMetrics(frameFont).getHeight() + 2);
    }

    public void setXTickLabelColor(Color c) {
        xTickLabelColor = c;
        repaint();
    }

    public Color getXTickLabelColor() {
        return xTickLabelColor;
    }

    public void setYTickLabelColor(Color c) {
        yTickLabelColor = c;
        repaint();
    }

    public Color getYTickLabelColor() {
        return yTickLabelColor;
    }

    public void setTextAntiAliasing(boolean b) {
        textAntiAliasing = b;
        repaint();
    }

    /**
     * With the popup disabled the right mouse button opens no popup menu: the popup manager's
     * mouse hook is taken off the chart.
     */
    public void setPopupEnabled(boolean b) {
        popupEnabled = b;
        if (isDisplayable()) {
            hookPopup();
        }
    }

    public PopupManager getPopupManager() {
        if (popupManager == null) {
            popupManager = new PopupManager(this, true);
        }
        return popupManager;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        hookPopup();
    }

    private void hookPopup() {
        PopupManager pm = getPopupManager();
        if (pm == null || pm.getMouseHook() == null) {
            return;
        }
        boolean hooked = java.util.Arrays.asList(getMouseListeners()).contains(pm.getMouseHook());
        if (popupEnabled && !hooked) {
            addMouseListener(pm.getMouseHook());
        } else if (!popupEnabled && hooked) {
            removeMouseListener(pm.getMouseHook());
        }
    }

    // ------------------------------------------------------------------ zoom

    /**
     * Sets the bounds of the zoomed view whose flag is true (in the order x max, x min, y max,
     * y min). The chart counts as zoomed while that view differs from the x and y ranges; given
     * those ranges the zoom ends, on the secondary axis too.
     */
    public void SetZoom(boolean setXMax, boolean setXMin, boolean setYMax, boolean setYMin, double xmax, double xmin, double ymax, double ymin) {
        if (!zoomed) {
            zoomXMin = xMin;
            zoomXMax = xMax;
            zoomYMin = yMin;
            zoomYMax = yMax;
            zoomSYMin = secondaryYMin;
            zoomSYMax = secondaryYMax;
        }
        if (setXMax) {
            zoomXMax = xmax;
        }
        if (setXMin) {
            zoomXMin = xmin;
        }
        if (setYMax) {
            zoomYMax = ymax;
        }
        if (setYMin) {
            zoomYMin = ymin;
        }
        zoomed = zoomXMin != xMin || zoomXMax != xMax || zoomYMin != yMin || zoomYMax != yMax;
        if (!zoomed) {
            zoomStack.clear();
            zoomSYMin = secondaryYMin;
            zoomSYMax = secondaryYMax;
        }
        repaint();
    }

    /**
     * Changes the y bounds of the zoomed view: the primary ones if {@code primary}, the secondary
     * ones if {@code secondary}.
     */
    public void adjustYZoom(boolean primary, boolean secondary, double min, double max, double smin, double smax) {
        if (!zoomed) {
            return;
        }
        if (primary) {
            zoomYMin = min;
            zoomYMax = max;
        }
        if (secondary) {
            zoomSYMin = smin;
            zoomSYMax = smax;
        }
        repaint();
    }

    public boolean isZoomed() {
        return zoomed;
    }

    public void setZooming(int style) {
        zooming = style;
    }

    /**
     * Zooms into the pixel rectangle (x along, y too unless zooming horizontally) and keeps the
     * previous view for {@link #unzoom()}.
     */
    void zoomTo(Rectangle sel) {
        Rectangle r = getPlotArea();
        zoomStack.push(new double[] { getViewXMin(), getViewXMax(), getViewYMin(false), getViewYMax(false),
                getViewYMin(true), getViewYMax(true), zoomed ? 1 : 0 });
        double x0 = fromPx(sel.x, r), x1 = fromPx(sel.x + sel.width, r);
        if (snapZoomToNearestHour && isXTime()) {
            x0 = Math.round(x0 / 3600) * 3600.0;
            x1 = Math.round(x1 / 3600) * 3600.0;
            if (x1 <= x0) {
                x1 = x0 + 3600;
            }
        }
        double y0 = getViewYMin(false), y1 = getViewYMax(false), s0 = getViewYMin(true), s1 = getViewYMax(true);
        if (zooming != AcopZoomingStyleEnum.BufferedZoomHorizontal.ordinal()) {
            y0 = fromPy(sel.y + sel.height, r, false);
            y1 = fromPy(sel.y, r, false);
            s0 = fromPy(sel.y + sel.height, r, true);
            s1 = fromPy(sel.y, r, true);
        }
        zoomXMin = x0;
        zoomXMax = x1;
        zoomYMin = y0;
        zoomYMax = y1;
        zoomSYMin = s0;
        zoomSYMax = s1;
        zoomed = true;
        repaint();
    }

    /**
     * Goes back to the view before the last mouse zoom.
     * 
     * @return false if there was no zoom to undo
     */
    boolean unzoom() {
        if (zoomStack.isEmpty()) {
            if (!zoomed) {
                return false;
            }
            zoomed = false;
        } else {
            double[] v = zoomStack.pop();
            zoomXMin = v[0];
            zoomXMax = v[1];
            zoomYMin = v[2];
            zoomYMax = v[3];
            zoomSYMin = v[4];
            zoomSYMax = v[5];
            zoomed = v[6] != 0;
        }
        repaint();
        return true;
    }

    /**
     * @return the smallest x shown (of the zoomed view while zoomed)
     */
    protected double getViewXMin() {
        return zoomed ? zoomXMin : xMin;
    }

    /**
     * @return the largest x shown (of the zoomed view while zoomed)
     */
    protected double getViewXMax() {
        return zoomed ? zoomXMax : xMax;
    }

    private double getViewYMin(boolean secondary) {
        return secondary ? (zoomed ? zoomSYMin : secondaryYMin) : (zoomed ? zoomYMin : yMin);
    }

    private double getViewYMax(boolean secondary) {
        return secondary ? (zoomed ? zoomSYMax : secondaryYMax) : (zoomed ? zoomYMax : yMax);
    }

    // ------------------------------------------------------------------ cursor, tags, text

    public void setCursorMarkerMode(int mode) {
        cursorMarkerMode = mode;
        repaint();
    }

    public void setCursorMarkerColor(Color c) {
        cursorMarkerColor = c;
        repaint();
    }

    public Color getCursorMarkerColor() {
        return cursorMarkerColor;
    }

    public void setCursorMarkerWidth(int w) {
        cursorMarkerWidth = w;
        repaint();
    }

    /**
     * Locks the cursor marker where it is, or lets it follow the mouse again.
     */
    public void lockCursorMarker(boolean lock) {
        lockCursorMarker(lock, false, 0, false, 0);
    }

    /**
     * Locks the cursor marker, at data x if {@code atX} and at pixel row y if {@code atY}, or
     * unlocks it.
     */
    public void lockCursorMarker(boolean lock, boolean atX, double x, boolean atY, int y) {
        cursorLocked = lock;
        lockedCursorX = lock && atX ? x : Double.NaN;
        if (lock && !atX && cursorPx >= 0) {
            lockedCursorX = fromPx(cursorPx, getPlotArea());
        }
        if (lock && atY) {
            cursorPy = y;
        }
        repaint();
    }

    public void lockCursorToCurrentScreenPosition(boolean lock) {
        lockCursorMarker(lock);
    }

    public void setCursorXPosition(int px) {
        cursorPx = px;
        if (cursorLocked) {
            lockedCursorX = fromPx(px, getPlotArea());
        }
        repaint();
    }

    private double getCursorDataX() {
        if (!Double.isNaN(lockedCursorX)) {
            return lockedCursorX;
        }
        return cursorPx < 0 ? Double.NaN : fromPx(cursorPx, getPlotArea());
    }

    /**
     * @return the x value of the trace's sample nearest to the cursor marker, NaN if none
     */
    public double getCursorXValue(int handle) {
        double cx = getCursorDataX();
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null || Double.isNaN(cx)) {
                return Double.NaN;
            }
            int i = nearest(t, cx);
            return i < 0 ? Double.NaN : t.x[i];
        }
    }

    private static int nearest(Trace t, double x) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < t.n; i++) {
            double d = Math.abs(t.x[i] - x);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    public void setTagging(boolean b) {
        tagging = b;
        repaint();
    }

    public void setTagColor(Color c) {
        tagColor = c;
    }

    /**
     * Tags the sample {@code index} of a trace in the tag colour (mode 1), removes its tag (mode 0)
     * or only asks (mode -1).
     * 
     * @return whether the sample is tagged afterwards
     */
    public boolean isTagged(int index, int mode, int handle) {
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t == null || index < 0) {
                return false;
            }
            if (mode == 1) {
                t.tags.put(index, tagColor);
            } else if (mode == 0) {
                t.tags.remove(index);
            }
            if (mode != -1) {
                repaint();
            }
            return t.tags.containsKey(index);
        }
    }

    public void clearTags(int handle) {
        synchronized (traces) {
            Trace t = traces.get(handle);
            if (t != null) {
                t.tags.clear();
            }
        }
        repaint();
    }

    /**
     * Prints a text at a data position in the current foreground colour and font.
     * 
     * @return the handle of the text
     */
    public int printText(String s, double x, double y) {
        Text t = new Text();
        t.text = s;
        t.x = x;
        t.y = y;
        t.color = getForeground();
        t.font = getFont();
        int h = 0;
        synchronized (texts) {
            while (texts.containsKey(h)) {
                h++;
            }
            texts.put(h, t);
        }
        repaint();
        return h;
    }

    /**
     * With text lines on, each printed text is underlined from its position.
     */
    public void setPrintTextLine(boolean b) {
        printTextLine = b;
        repaint();
    }

    public void clearText() {
        synchronized (texts) {
            texts.clear();
        }
        repaint();
    }

    public void clearText(int handle) {
        synchronized (texts) {
            texts.remove(handle);
        }
        repaint();
    }

    // ------------------------------------------------------------------ listeners

    public void addAcopListener(AcopListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeAcopListener(AcopListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    private enum ListenerCall {
        CLICK, DOUBLE_CLICK, MOVE, ENTER, EXIT, ZOOM, PRESSED, RECEIVE
    }

    private void fire(AcopEvent e, ListenerCall call) {
        AcopListener[] ls;
        synchronized (listeners) {
            ls = listeners.toArray(new AcopListener[listeners.size()]);
        }
        for (AcopListener l : ls) {
            if (e.isConsumed()) {
                return;
            }
            switch (call) {
            case CLICK:
                l.acopMouseClick(e);
                break;
            case DOUBLE_CLICK:
                l.acopMouseDoubleClick(e);
                break;
            case MOVE:
                l.acopMouseMove(e);
                break;
            case ENTER:
                l.acopMouseEnter(e);
                break;
            case EXIT:
                l.acopMouseExit(e);
                break;
            case ZOOM:
                l.acopMouseZoom(e);
                break;
            case PRESSED:
                l.acopMousePressed(e);
                break;
            default:
                l.acopReceive(e);
            }
        }
    }

    /**
     * @return the event for a mouse point: its data position and the index of the nearest sample
     *         of the first trace (of the bar under the mouse for a trace with labels, -1 if none)
     */
    AcopEvent createEvent(Point p) {
        Rectangle r = getPlotArea();
        double x = fromPx(p.x, r);
        double y = fromPy(p.y, r, false);
        int index = -1;
        synchronized (traces) {
            if (!traces.isEmpty()) {
                Trace t = traces.firstEntry().getValue();
                index = nearest(t, x);
                if (index >= 0 && t.labels != null && Math.abs(t.x[index] - x) > 0.5) {
                    index = -1;
                }
            }
        }
        return new AcopEvent(this, p, x, y, index, getViewXMin(), getViewXMax());
    }

    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseMoved(MouseEvent e) {
            if (!cursorLocked) {
                cursorPx = e.getX();
                cursorPy = e.getY();
                if (cursorMarkerMode != AcopCursorMarkerModeEnum.NoMarker.ordinal()) {
                    repaint();
                }
            }
            fire(createEvent(e.getPoint()), ListenerCall.MOVE);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            fire(createEvent(e.getPoint()), ListenerCall.ENTER);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (!cursorLocked) {
                cursorPx = -1;
                repaint();
            }
            fire(createEvent(e.getPoint()), ListenerCall.EXIT);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
                dragStart = e.getPoint();
                dragEnd = null;
            }
            fire(createEvent(e.getPoint()), ListenerCall.PRESSED);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragStart != null) {
                dragEnd = e.getPoint();
                repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (dragStart != null && dragEnd != null) {
                Rectangle sel = new Rectangle(dragStart);
                sel.add(dragEnd);
                sel = sel.intersection(getPlotArea());
                dragStart = null;
                dragEnd = null;
                if (sel.width >= MIN_DRAG && (sel.height >= MIN_DRAG
                        || zooming == AcopZoomingStyleEnum.BufferedZoomHorizontal.ordinal())) {
                    zoomTo(sel);
                    AcopEvent z = createEvent(e.getPoint());
                    fire(new AcopEvent(Acop.this, e.getPoint(), z.getMousePositionX(), z.getMousePositionY(),
                            z.getHistoIndex(), zoomXMin, zoomXMax), ListenerCall.ZOOM);
                }
                repaint();
            }
            dragStart = null;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                // with the popup off, a click of another button is the listeners' (a chart's own menu)
                if (!popupEnabled) {
                    fire(createEvent(e.getPoint()), ListenerCall.CLICK);
                }
                return;
            }
            if (e.getClickCount() == 2) {
                fire(createEvent(e.getPoint()), ListenerCall.DOUBLE_CLICK);
                if (unzoom()) {
                    AcopEvent z = createEvent(e.getPoint());
                    fire(new AcopEvent(Acop.this, e.getPoint(), z.getMousePositionX(), z.getMousePositionY(),
                            z.getHistoIndex(), getViewXMin(), getViewXMax()), ListenerCall.ZOOM);
                }
            } else {
                fire(createEvent(e.getPoint()), ListenerCall.CLICK);
            }
        }
    }

    // ------------------------------------------------------------------ transforms

    /**
     * @return the plot frame in component pixels
     */
    protected Rectangle getPlotArea() {
        int fw = getFrameWidth();
        int left = fw + frameLeftOffset;
        int right = fw + frameRightOffset + (secondaryYAxisOn ? fw : 0);
        int top = fw + frameTopOffset;
        int bottom = fw + frameBottomOffset;
        return new Rectangle(left, top, Math.max(1, getWidth() - left - right), Math.max(1, getHeight() - top - bottom));
    }

    private static double tr(double v, boolean log) {
        return log ? Math.log10(Math.max(v, LOG_FLOOR)) : v;
    }

    private static double untr(double v, boolean log) {
        return log ? Math.pow(10, v) : v;
    }

    private static double[] bounds(double lo, double hi, boolean log) {
        if (log) {
            lo = lo > 0 ? lo : (hi > 0 ? hi / 1000 : LOG_FLOOR);
            hi = hi > lo ? hi : lo * 10;
        } else if (hi == lo) {
            hi = lo + 1;
        }
        return new double[] { tr(lo, log), tr(hi, log) };
    }

    double toPx(double x, Rectangle r) {
        double[] b = bounds(getViewXMin(), getViewXMax(), isXLog());
        return r.x + (tr(x, isXLog()) - b[0]) / (b[1] - b[0]) * r.width;
    }

    double fromPx(double px, Rectangle r) {
        double[] b = bounds(getViewXMin(), getViewXMax(), isXLog());
        return untr(b[0] + (px - r.x) / r.width * (b[1] - b[0]), isXLog());
    }

    private boolean yLog(boolean secondary) {
        return secondary && secondaryYAxisOn ? secondaryYLogOn : isYLog();
    }

    double toPy(double y, Rectangle r, boolean secondary) {
        boolean s = secondary && secondaryYAxisOn;
        double[] b = bounds(getViewYMin(s), getViewYMax(s), yLog(s));
        return r.y + r.height - (tr(y, yLog(s)) - b[0]) / (b[1] - b[0]) * r.height;
    }

    double fromPy(double py, Rectangle r, boolean secondary) {
        boolean s = secondary && secondaryYAxisOn;
        double[] b = bounds(getViewYMin(s), getViewYMax(s), yLog(s));
        return untr(b[0] + (r.y + r.height - py) / r.height * (b[1] - b[0]), yLog(s));
    }

    // ------------------------------------------------------------------ painting

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntiAliasing
                    ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            paintChart(g);
        } finally {
            g.dispose();
        }
    }

    /**
     * Paints the whole chart (background, frame, axes, traces, texts, markers) into g.
     */
    public void paintChart(Graphics2D g) {
        Rectangle r = getPlotArea();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (caption != null && caption.length() > 0) {
            g.setFont(getFont());
            g.setColor(frameForeColor);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(caption, (getWidth() - fm.stringWidth(caption)) / 2, Math.max(fm.getAscent(), r.y - fm.getDescent() - 2));
        }
        paintXAxis(g, r);
        paintYAxis(g, r, false);
        if (secondaryYAxisOn) {
            paintYAxis(g, r, true);
        }
        Shape clip = g.getClip();
        g.clipRect(r.x, r.y, r.width + 1, r.height + 1);
        synchronized (traces) {
            for (Trace t : traces.values()) {
                for (double[][] p : t.persisted) {
                    paintTrace(g, r, t, p[0], p[1], p[0].length, t.persistColor != null ? t.persistColor : t.color, false);
                }
            }
            for (Trace t : traces.values()) {
                if (t.mode != AcopDisplayMode.Annotation.ordinal()) {
                    paintTrace(g, r, t, t.x, t.y, t.n, t.color, true);
                }
            }
        }
        paintTexts(g, r);
        paintCursor(g, r);
        if (dragStart != null && dragEnd != null) {
            Rectangle sel = new Rectangle(dragStart);
            sel.add(dragEnd);
            if (zooming == AcopZoomingStyleEnum.BufferedZoomHorizontal.ordinal()) {
                sel.y = r.y;
                sel.height = r.height;
            }
            g.setColor(frameForeColor);
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
            g.draw(sel);
        }
        g.setClip(clip);
        g.setStroke(new BasicStroke(1));
        g.setColor(frameForeColor);
        g.drawRect(r.x, r.y, r.width, r.height);
        synchronized (traces) {
            for (Trace t : traces.values()) {
                if (t.mode == AcopDisplayMode.Annotation.ordinal()) {
                    paintAnnotations(g, r, t);
                }
            }
        }
    }

    private Stroke stroke(Trace t, int width) {
        float w = Math.max(1, width);
        if (t.style == AcopDrawStyleEnum.PS_DASH.ordinal()) {
            return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[] { 6 * w, 4 * w }, 0);
        }
        if (t.style == AcopDrawStyleEnum.PS_DOT.ordinal()) {
            return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float[] { w, 2 * w }, 0);
        }
        return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    private void paintTrace(Graphics2D g, Rectangle r, Trace t, double[] xs, double[] ys, int n, Color color, boolean current) {
        AcopDisplayMode[] modes = AcopDisplayMode.values();
        AcopDisplayMode mode = t.mode >= 0 && t.mode < modes.length ? modes[t.mode] : AcopDisplayMode.PolyLine;
        g.setColor(color);
        g.setStroke(stroke(t, t.width));
        double base = toPy(0, r, t.secondary);
        base = Math.max(r.y, Math.min(r.y + r.height, base));
        double slot = n > 1 ? Math.abs(toPx(xs[n - 1], r) - toPx(xs[0], r)) / (n - 1) : r.width / 10.0;
        int dot = Math.max(2, t.width + 1);
        Path2D.Double path = new Path2D.Double();
        boolean pen = false;
        for (int i = 0; i < n; i++) {
            double px = toPx(xs[i], r);
            double py = toPy(ys[i], r, t.secondary);
            if (Double.isNaN(px) || Double.isNaN(py)) {
                pen = false;
                continue;
            }
            g.setColor(t.colors != null && i < t.colors.length && t.colors[i] != null ? t.colors[i] : color);
            Color tag = tagging && current ? t.tags.get(i) : null;
            switch (mode) {
            case BarLine:
                double bw = t.labels != null || forceWidth ? Math.max(t.width, slot * 0.8) : t.width;
                if (tag != null) {
                    g.setColor(tag);
                }
                g.fill(new java.awt.geom.Rectangle2D.Double(px - bw / 2, Math.min(py, base), Math.max(bw, 1), Math.abs(base - py)));
                tag = null;
                break;
            case Dots:
                g.fill(new java.awt.geom.Ellipse2D.Double(px - dot / 2.0, py - dot / 2.0, dot, dot));
                break;
            case Rectangle:
                g.draw(new java.awt.geom.Rectangle2D.Double(px - dot, py - dot, 2 * dot, 2 * dot));
                break;
            case SimpleHistogram:
                // a bar as wide as the draw width (the charts set it to their bin width); a tag colours it
                if (tag != null) {
                    g.setColor(tag);
                }
                g.fill(new java.awt.geom.Rectangle2D.Double(px - Math.max(1, t.width) / 2.0, Math.min(py, base), Math.max(1, t.width), Math.abs(base - py)));
                tag = null;
                break;
            case Status:
                g.fill(new java.awt.geom.Rectangle2D.Double(px - Math.max(1, t.width) / 2.0, r.y + r.height - 8, Math.max(1, t.width), 8));
                break;
            case BarlineGantt:
                if (ys[i] == 0 && t.ganttBase != -1) {
                    break;
                }
                double top = t.ganttBase == -1 ? ys[i] : t.ganttBase + t.ganttHeight;
                double bottom = top - t.ganttHeight;
                // a sample lasts until the next one; the last one marks the end of the span
                double next = i + 1 < n ? toPx(xs[i + 1], r) : px;
                double gy0 = toPy(top, r, t.secondary), gy1 = toPy(bottom, r, t.secondary);
                g.fill(new java.awt.geom.Rectangle2D.Double(px, Math.min(gy0, gy1), Math.max(1, next - px), Math.max(1, Math.abs(gy1 - gy0))));
                break;
            default:
                if (pen) {
                    path.lineTo(px, py);
                } else {
                    path.moveTo(px, py);
                }
                pen = true;
                if (mode == AcopDisplayMode.PolyLineDots) {
                    g.fill(new java.awt.geom.Ellipse2D.Double(px - dot / 2.0 - 1, py - dot / 2.0 - 1, dot + 2, dot + 2));
                } else if (mode == AcopDisplayMode.PolyLineCross) {
                    g.draw(new java.awt.geom.Line2D.Double(px - dot, py - dot, px + dot, py + dot));
                    g.draw(new java.awt.geom.Line2D.Double(px - dot, py + dot, px + dot, py - dot));
                }
            }
            if (tag != null) {
                Color c = g.getColor();
                g.setColor(tag);
                g.fill(new java.awt.geom.Ellipse2D.Double(px - dot - 1, py - dot - 1, 2 * dot + 2, 2 * dot + 2));
                g.setColor(c);
            }
        }
        g.setColor(color);
        g.draw(path);
    }

    private void paintAnnotations(Graphics2D g, Rectangle r, Trace t) {
        g.setColor(t.color);
        g.setStroke(new BasicStroke(1));
        for (int i = 0; i < t.n; i++) {
            int px = (int) Math.round(toPx(t.x[i], r));
            if (px < r.x || px > r.x + r.width) {
                continue;
            }
            g.fillRect(px, 2, 10, 7);
            g.drawLine(px, 2, px, 16);
            g.setColor(frameForeColor);
            g.drawRect(px, 2, 10, 7);
            g.setColor(t.color);
        }
    }

    private void paintTexts(Graphics2D g, Rectangle r) {
        synchronized (texts) {
            for (Text t : texts.values()) {
                g.setFont(t.font);
                g.setColor(t.color);
                int px = (int) Math.round(toPx(t.x, r));
                int py = (int) Math.round(toPy(t.y, r, false));
                g.drawString(t.text, px, py);
                if (printTextLine) {
                    g.drawLine(px, py + 2, px + g.getFontMetrics().stringWidth(t.text), py + 2);
                }
            }
        }
    }

    private void paintCursor(Graphics2D g, Rectangle r) {
        if (cursorMarkerMode == AcopCursorMarkerModeEnum.NoMarker.ordinal()) {
            return;
        }
        double cx = getCursorDataX();
        if (Double.isNaN(cx)) {
            return;
        }
        int px = (int) Math.round(toPx(cx, r));
        g.setColor(cursorMarkerColor);
        g.setStroke(new BasicStroke(Math.max(1, cursorMarkerWidth)));
        g.drawLine(px, r.y, px, r.y + r.height);
        if (cursorMarkerMode == AcopCursorMarkerModeEnum.CrossHair.ordinal() && cursorPy >= 0) {
            g.drawLine(r.x, cursorPy, r.x + r.width, cursorPy);
        }
    }

    private String[] firstLabels() {
        synchronized (traces) {
            for (Trace t : traces.values()) {
                if (t.labels != null) {
                    return t.labels;
                }
            }
        }
        return null;
    }

    private void paintXAxis(Graphics2D g, Rectangle r) {
        g.setFont(frameFont);
        FontMetrics fm = g.getFontMetrics();
        double lo = getViewXMin(), hi = getViewXMax();
        List<Double> ticks = new ArrayList<Double>();
        List<String> names = new ArrayList<String>();
        String[] labels = firstLabels();
        if (xTicks > 0) {
            if (labels != null) {
                int every = Math.max(1, (int) Math.ceil(labels.length * (fm.getHeight() + 2) / (double) Math.max(1, r.width)));
                if (xLabelRotation == 0) {
                    int widest = 1;
                    for (String s : labels) {
                        widest = Math.max(widest, s == null ? 1 : fm.stringWidth(s) + 6);
                    }
                    every = Math.max(1, (int) Math.ceil(labels.length * widest / (double) Math.max(1, r.width)));
                }
                for (int i = 0; i < labels.length; i += every) {
                    ticks.add((double) (i + xShift));
                    names.add(labels[i] == null ? "" : labels[i]);
                }
            } else if (isXTime()) {
                double step = TIME_STEPS[TIME_STEPS.length - 1];
                for (double s : TIME_STEPS) {
                    if ((hi - lo) / s <= Math.max(xTicks, 1) * 1.5) {
                        step = s;
                        break;
                    }
                }
                long zone = TimeZone.getDefault().getOffset((long) (lo * 1000)) / 1000;
                double first = step >= 86400 ? Math.ceil((lo + zone) / step) * step - zone : Math.ceil(lo / step) * step;
                SimpleDateFormat f = new SimpleDateFormat(hi - lo > 2 * 86400 ? "dd.MM HH:mm" : step < 60 ? "HH:mm:ss" : "HH:mm");
                for (double v = first; v <= hi + step * 1e-9; v += step) {
                    ticks.add(v);
                    names.add(absTimeDisplay ? f.format(new Date(Math.round(v * 1000))) : formatNumber(v - hi, step) + "s");
                }
            } else {
                addTicks(lo, hi, isXLog(), xTicks, ticks, names);
                if (!isXLog() && ticks.size() > 1) {
                    double step = ticks.get(1) - ticks.get(0);
                    for (int i = 0; i < ticks.size(); i++) {
                        names.set(i, formatXTick(ticks.get(i), step));
                    }
                }
            }
        }
        for (int i = 0; i < ticks.size(); i++) {
            double px = toPx(ticks.get(i), r);
            if (px < r.x - 1 || px > r.x + r.width + 1) {
                continue;
            }
            int ix = (int) Math.round(px);
            if (xGrid) {
                g.setColor(gridColor);
                g.drawLine(ix, r.y, ix, r.y + r.height);
            }
            g.setColor(frameForeColor);
            g.drawLine(ix, r.y + r.height, ix, r.y + r.height + 3);
            g.setColor(xTickLabelColor);
            String s = names.get(i);
            int w = fm.stringWidth(s);
            int ty = r.y + r.height + 4 + fm.getAscent();
            if (xLabelRotation != 0) {
                AffineTransform old = g.getTransform();
                g.rotate(Math.toRadians(xLabelRotation), ix, r.y + r.height + 5);
                g.drawString(s, xLabelRotation < 0 ? ix - w : ix, ty);
                g.setTransform(old);
            } else {
                int lx = ix - w / 2;
                if (limitXTickToBoundaries) {
                    lx = Math.max(r.x, Math.min(r.x + r.width - w, lx));
                }
                g.drawString(s, lx, ty);
            }
        }
        g.setColor(xTickLabelColor);
        int bottomLine = Math.min(getHeight() - fm.getDescent(), r.y + r.height + 4 + fm.getAscent() + fm.getHeight());
        if (isXTime() && leftTimeLabel && labels == null) {
            g.drawString(new SimpleDateFormat("dd.MM.yyyy").format(new Date(Math.round(lo * 1000))), r.x, bottomLine);
        }
        if (xAxisLabel != null && xAxisLabel.length() > 0) {
            g.setColor(frameForeColor);
            g.drawString(xAxisLabel, r.x + r.width - fm.stringWidth(xAxisLabel), bottomLine);
        }
        paintXAxisExtras(g, r, bottomLine);
    }

    /**
     * @return the label of a tick of a linear x axis at v, ticks being step apart
     */
    protected String formatXTick(double v, double step) {
        return formatNumber(v, step);
    }

    /**
     * Paints further labels under the x axis; the baseline of the line under the tick labels is
     * given. Nothing by default.
     */
    protected void paintXAxisExtras(Graphics2D g, Rectangle plot, int baseline) {
    }

    private void paintYAxis(Graphics2D g, Rectangle r, boolean secondary) {
        g.setFont(frameFont);
        FontMetrics fm = g.getFontMetrics();
        List<Double> ticks = new ArrayList<Double>();
        List<String> names = new ArrayList<String>();
        if (yTicks > 0) {
            addTicks(getViewYMin(secondary), getViewYMax(secondary), yLog(secondary), yTicks, ticks, names);
        }
        boolean text = secondary ? secondaryYTickText : yTickText;
        for (int i = 0; i < ticks.size(); i++) {
            double py = toPy(ticks.get(i), r, secondary);
            if (py < r.y - 1 || py > r.y + r.height + 1) {
                continue;
            }
            int iy = (int) Math.round(py);
            if (yGrid && !secondary) {
                g.setColor(gridColor);
                g.drawLine(r.x, iy, r.x + r.width, iy);
            }
            g.setColor(frameForeColor);
            int edge = secondary ? r.x + r.width : r.x;
            g.drawLine(edge, iy, secondary ? edge + 3 : edge - 3, iy);
            if (text) {
                g.setColor(yTickLabelColor);
                String s = names.get(i);
                int lx = secondary ? edge + 5 : edge - 5 - fm.stringWidth(s) - yLabelDisplayOffset;
                g.drawString(s, Math.max(0, lx), iy + fm.getAscent() / 2 - 1);
            }
        }
        if (!secondary && yAxisLabel != null && yAxisLabel.length() > 0) {
            g.setColor(frameForeColor);
            g.drawString(yAxisLabel, 2, Math.max(fm.getAscent(), r.y - 4));
        }
    }

    /**
     * Adds ticks and their labels between lo and hi: whole steps of 1, 2 or 5 times a power of ten
     * giving about n ticks, or the decades on a log axis spanning at least two decades.
     */
    static void addTicks(double lo, double hi, boolean log, int n, List<Double> ticks, List<String> names) {
        if (hi < lo) {
            double t = lo;
            lo = hi;
            hi = t;
        }
        if (log && lo > 0 && hi / lo >= 100) {
            int d0 = (int) Math.ceil(Math.log10(lo) - 1e-9), d1 = (int) Math.floor(Math.log10(hi) + 1e-9);
            int every = Math.max(1, (d1 - d0 + 1) / Math.max(n, 1));
            for (int d = d0; d <= d1; d += every) {
                ticks.add(Math.pow(10, d));
                names.add("1E" + d);
            }
            return;
        }
        double step = niceStep((hi - lo) / Math.max(n, 1));
        if (step <= 0 || (hi - lo) / step > 1000) {
            return;
        }
        for (double v = Math.ceil(lo / step - 1e-9) * step; v <= hi + step * 1e-9; v += step) {
            double rv = Math.abs(v) < step * 1e-9 ? 0 : v;
            ticks.add(rv);
            names.add(formatNumber(rv, step));
        }
    }

    /**
     * @return v with as many decimals as the step needs, or in exponent form for very large or
     *         small values
     */
    static String formatNumber(double v, double step) {
        double a = Math.abs(v);
        if (a != 0 && (a >= 1e6 || a < 1e-4 || step < 1e-4)) {
            return new DecimalFormat("0.##E0").format(v);
        }
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
        StringBuilder p = new StringBuilder("0");
        if (decimals > 0) {
            p.append('.');
            for (int i = 0; i < decimals; i++) {
                p.append('0');
            }
        }
        return new DecimalFormat(p.toString()).format(v);
    }

    private static double[] copy(double[] a, int n) {
        return java.util.Arrays.copyOf(a, n);
    }

    private static double[] toDouble(int[] a) {
        if (a == null) {
            return null;
        }
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }
}
