/*
 * Time-series chart of archived channels with a primary and a secondary y axis, tied to an
 * ArchiverEngine that holds the selected time span. Ctrl plus the mouse wheel widens or narrows
 * that span through the engine, and the engine's "suspended" property drives this chart's
 * suspended state. While zoomed, y range requests go to the Acop zoom instead of the axis ranges,
 * and autoScaleZoom fits the zoom to the visible data with a 5% margin. After each successful draw
 * and on offset-mode or best-scale changes, the left x label is rebuilt with the current display
 * offset.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopConst;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.beans.AbstractChart;
import de.pellerio.tine.apps.common.beans.SecondaryAxisChart;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;
import java.util.Date;

public class ArchiverChart extends SecondaryAxisChart<ArchiverChannel> {

    private static final long serialVersionUID = 1L;

    private final ArchiverEngine engine;

    private String xLeftLabel;
    private String xLeftOffset;

    /**
     * Cast of the superclass's Acop, cached on the first getAcop call.
     */
    private AppsAcop acop;

    private class ArchiverChannelListener extends SecondaryAxisChannelListener {

        public ArchiverChannelListener(ArchiverChannel channel) {
            super(channel);
        }

        public boolean drawData() {
            // Offsets are refreshed only when the superclass actually drew.
            if (super.drawData()) {
                adjustSystemStamps();
                return true;
            }
            return false;
        }

    }

    public ArchiverChart(ArchiverEngine archiverEngine) {
        super(true);
        this.engine = archiverEngine;
        this.engine.addPropertyChangeListener("suspended", PropertyChangeListenerAdapter.b(this::setSuspended));

        // ctrl + mouse wheel widens or narrows the selected time span
        getAcop().addMouseWheelListener(new MouseAdapter() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (e.isControlDown()) {
                    DateSpan span = engine.getSelectedDateSpan();
                    // Each wheel unit moves both ends outward by 5% of the span length, truncated
                    // before multiplying. Example: a span of 100000 and 3 units give 15000 at each
                    // end, so 130000 in total; negative units narrow it.
                    long diff = (long) (span.getTimeSpan() * 0.05) * e.getUnitsToScroll();
                    span = new DateSpan(new Date(span.getStartingDate().getTime() - diff),
                            new Date(span.getFinishingDate().getTime() + diff));
                    engine.setSelectedDateSpan(span);
                }
            }
        });
    }

    @Override
    public void autoScaleZoom() {
        if (isZoomed()) {
            ArchiverChannel[] channels = getChannels();
            // Sentinels: a bound still at its sentinel after the loop means no visible point on
            // that axis, so the current zoom bound is kept.
            double max = -Double.MAX_VALUE;
            double min = Double.MAX_VALUE;
            double smax = -Double.MAX_VALUE;
            double smin = Double.MAX_VALUE;
            for (ArchiverChannel c : channels) {
                if (c.isUseSecondaryAxis()) {
                    double[][] data = c.getVisibleData();
                    // Row 1 of each channel's visible data supplies the values scanned, split by
                    // the axis the channel uses.
                    for (double d : data[1]) {
                        if (d > smax) {
                            smax = d;
                        }
                        if (d < smin) {
                            smin = d;
                        }
                    }
                } else {
                    double[][] data = c.getVisibleData();
                    for (double d : data[1]) {
                        if (d > max) {
                            max = d;
                        }
                        if (d < min) {
                            min = d;
                        }
                    }
                }
            }
            if (max == -Double.MAX_VALUE) {
                max = getZoomedMaxY();
            } else {
                // Each found bound moves 5% of its magnitude away from the data, whatever its
                // sign. Example: values from -10 to 20 give a zoom of -10.5 to 21; a bound of 0
                // stays 0.
                max = max > 0 ? 1.05 * max : 0.95 * max;
            }
            if (min == Double.MAX_VALUE) {
                min = getZoomedMinY();
            } else {
                min = min > 0 ? 0.95 * min : 1.05 * min;
            }
            if (smax == -Double.MAX_VALUE) {
                smax = getZoomedSecondaryYMax();
            } else {
                smax = smax > 0 ? 1.05 * smax : 0.95 * smax;
            }
            if (smin == Double.MAX_VALUE) {
                smin = getZoomedSecondaryYMin();
            } else {
                smin = smin > 0 ? 0.95 * smin : 1.05 * smin;
            }
            getAcop().adjustYZoom(true, true, min, max, smin, smax);
        }
    }

    @Override
    public void setYRange(double min, double max) {
        if (isZoomed()) {
            // While zoomed, the request goes to the zoom with only the primary flag set; otherwise
            // the axis range itself changes.
            getAcop().adjustYZoom(true, false, min, max, 0, 0);
        } else {
            super.setYRange(min, max);
        }
    }

    @Override
    public void setSecondaryYRange(double min, double max) {
        if (isZoomed()) {
            getAcop().adjustYZoom(false, true, 0, 0, min, max);
        } else {
            super.setSecondaryYRange(min, max);
        }
    }

    @Override
    public AppsAcop getAcop() {
        if (acop == null) {
            // MAX_DISPLAY is a static shared value, set before the superclass builds the Acop; the
            // same depth is then applied to the new Acop.
            AcopConst.MAX_DISPLAY = 396;
            acop = (AppsAcop) super.getAcop();
            acop.setScreenDepth(AcopConst.MAX_DISPLAY);
        }
        return acop;
    }

    protected ArchiverChannelListener newChannelListener(ArchiverChannel channel) {
        return new ArchiverChannelListener(channel);
    }

    public ArchiverChannel[] getChannels() {
        // Returns a new array on each call.
        return channels.toArray(new ArchiverChannel[0]);
    }

    protected void fillPopupManager(PopupManager manager) {
        super.fillPopupManager(manager);
        manager.addAction(null);
        manager.addAction(new SimpleAction("Paste", e -> {
            try {
                String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                // The clipboard text is parsed as connection parameters and imported as a new
                // graph.
                AcopGraphParameters parameters = new AcopGraphParameters(new ConnectionParameters(text));
                importParameters(parameters);
            } catch (Exception e1) {
                // clipboard contents that can't be read or parsed are ignored
            }
        }));
        String appName = System.getProperty("extAppName");
        String app = System.getProperty("extApp");
        // The external application entry appears only when both system properties are set; it
        // receives the chart's date span and last touched value.
        if (app != null && appName != null) {
            manager.addAction(null);
            manager.addAction(new SimpleAction(appName, e -> {
                engine.startExternalApplication(getDateSpan(), lastTouchedValue);
            }));
        }
    }

    @Override
    protected boolean isUseSecondaryAxis(ArchiverChannel channel) {
        return channel.isUseSecondaryAxis();
    }

    public void setXLeftLabel(String label) {
        xLeftLabel = label;
        adjustXLeftLabel();
    }

    /**
     * Label forms: empty without a label, the bare label without an offset, otherwise e.g. "Time
     * (offset = 12.5)".
     */
    private void adjustXLeftLabel() {
        if (xLeftLabel == null || xLeftLabel.isEmpty()) {
            getAcop().setXLeftLabel("");
        } else if (xLeftOffset == null || xLeftOffset.isEmpty()) {
            getAcop().setXLeftLabel(xLeftLabel);
        } else
            getAcop().setXLeftLabel(xLeftLabel + " (offset = " + xLeftOffset + ")");
    }

    private void adjustSystemStamps() {
        int mode = getAcop().getXAxisDislayOffsetMode();
        // Any mode other than 0 shows the Acop's current display offset in the label; mode 0 drops
        // it.
        if (mode != 0) {
            this.xLeftOffset = String.valueOf(getAcop().getXAxisDisplayOffset());
        } else {
            this.xLeftOffset = null;
        }
        adjustXLeftLabel();
    }

    @Override
    public void setBestScale(boolean bestScale) {
        super.setBestScale(bestScale);
        adjustSystemStamps();
    }

    public void setXAxisDisplayOffsetMode(int mode) {
        getAcop().setXAxisDisplayOffsetMode(mode);
        adjustSystemStamps();
    }

    /**
     * Entries follow the order of getChannels, each with three extra parameters for source and
     * device fields.
     */
    public AcopGraphParameters[] exportParameters() {
        ArchiverChannel[] channels = getChannels();
        AcopGraphParameters[] parameters = new AcopGraphParameters[channels.length];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = Utilities.convertToParameters(channels[i], getLineDisplayMode());
            parameters[i].addParameter("ArchiveSource", channels[i].getExportedName());
            parameters[i].addParameter("subDeviceName", channels[i].getSubdeviceName());
            parameters[i].addParameter("allDevices", channels[i].getAllDevices());
        }
        return parameters;
    }

}
