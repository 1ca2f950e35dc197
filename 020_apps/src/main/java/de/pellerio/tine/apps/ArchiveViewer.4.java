package de.pellerio.tine.apps;
import com.cosylab.util.DateSpan;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.archview.AddToLocalHistoryDialog;
import de.pellerio.tine.apps.archview.ArchiveArrayChart;
import de.pellerio.tine.apps.archview.ArchiveVideo;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.ChartScalePanel;
import de.pellerio.tine.apps.archview.DisplayWindowPanel;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.beans.AbstractChart;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.beans.CorrelationChart;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.KinoControlPanel;
import de.pellerio.tine.apps.common.beans.ReferencePanel;
import de.pellerio.tine.apps.common.channel.CorrelationLinLogStyle;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import javax.swing.SwingUtilities;

public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {

    private CorrelationChart correlationChart;
    private ArrayChart<ArchiverChannel> arrayChart;

    private ArchiveVideo archiveVideo;
    private DateSelector dateSelector;
    private ChartScalePanel chartScalePanel;
    private DisplayWindowPanel displayWindowPanel;
    private ReferencePanel referencePanel;

    private KinoControlPanel kinoControlPanel;
    private AddToLocalHistoryDialog addToLocalHistoryDialog;
    private boolean lockYAxisToMainChart = true;
    
    /**
     * Created once and reused, and positioned relative to this frame only at creation.
     */
    private AddToLocalHistoryDialog getAddToLocalHistoryDialog() {
        if (addToLocalHistoryDialog == null) {
            addToLocalHistoryDialog = new AddToLocalHistoryDialog(getEngine());
            addToLocalHistoryDialog.setLocationRelativeTo(this);
        }
        return addToLocalHistoryDialog;
    }
    
    private DateSelector getDateSelector() {
        if (dateSelector == null) {
            dateSelector = new DateSelector(true, true, true, true, true, true, e -> {
                // Picking up a span only makes sense while the trend chart is zoomed; otherwise
                // the callback does nothing.
                if (!getTrendChart().isZoomed()) {
                    return;
                }
                long min = 0;
                long max = 0;
                if (getEngine().isUseSystemStamp()) {
                    // Walks to the end on purpose; with insertion order, the final entry is the
                    // newest zoom window.
                    Iterator<long[]> values = zoomWindows.values().iterator();
                    long[] boundaries = null;
                    while (values.hasNext()) {
                        boundaries = values.next();
                    }
                    max = boundaries[1];
                    min = boundaries[0];
                } else {
                    max = Utilities.toUTC(getTrendChart().getZoomedMax());
                    min = Utilities.toUTC(getTrendChart().getZoomedMin());
                }
                // A bound of zero or below leaves the engine's span unchanged.
                if (min > 0 && max > 0) {
                    DateSpan span = new DateSpan(new Date(min), new Date(max));
                    getEngine().setSelectedDateSpan(span);
                }
            });
            dateSelector.addPropertyChangeListener("selectedDateSpan",
                    PropertyChangeListenerAdapter.p(getEngine()::setSelectedDateSpan));
            dateSelector.setMinimumSize(new Dimension(1, 30));
            dateSelector.setSelectedDateSpan(getEngine().getSelectedDateSpan());
        }
        return dateSelector;
    }

    private ChartScalePanel getChartScalePanel() {
        if (chartScalePanel == null) {
            chartScalePanel = new ChartScalePanel();
            chartScalePanel
                    .addPropertyChangeListener(
                            "scaleType", PropertyChangeListenerAdapter
                                    .p((ChartScalePanel.ScaleType type) -> applyScaleType(type)));
            chartScalePanel.addPropertyChangeListener("linLogStyle",
                    PropertyChangeListenerAdapter.p((LinLogStyle style) -> {
                        if (style == null) {
                            return;
                        }
                        // Log style clears reference subtraction before disabling its control. Lin
                        // style only re-enables the control and leaves the subtraction setting as
                        // it was.
                        boolean lin = style == LinLogStyle.LIN;
                        if (!lin) {
                            getReferencePanel().setSubtractReference(lin);
                        }
                        getReferencePanel().setSubtractReferenceEnabled(lin);
                        AcopGraphStyleEnum acopStyle = lin ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog;
                        getTrendChart().setAxisStyle(acopStyle);
                        // After an axis style switch the current scale type is applied again, so
                        // the ranges are set under the new style.
                        applyScaleType(chartScalePanel.getScaleType());
                    }));
            // Fires once per changed property, so changing both min and max updates the charts
            // twice. The same primary range goes to the trend and array charts.
            PropertyChangeListener minMaxListener = e -> {
                double min = chartScalePanel.getMin();
                double max = chartScalePanel.getMax();
                getTrendChart().setYRange(min, max);
                getArrayChart().setYRange(min, max);
            };
            chartScalePanel.addPropertyChangeListener("min", minMaxListener);
            chartScalePanel.addPropertyChangeListener("max", minMaxListener);

            // The secondary range applies to the trend chart only.
            PropertyChangeListener secMinMaxListener = e -> {
                double min = chartScalePanel.getSecondaryMin();
                double max = chartScalePanel.getSecondaryMax();
                getTrendChart().setSecondaryYRange(min, max);
            };
            chartScalePanel.addPropertyChangeListener("secondaryMin", secMinMaxListener);
            chartScalePanel.addPropertyChangeListener("secondaryMax", secMinMaxListener);
        }
        return chartScalePanel;
    }
    
    /**
     * Applies the chosen scale type to all charts. The trend chart's zoom state is read first,
     * because the AUTO branch uses it after autoscale has been switched on.
     */
    private void applyScaleType(ChartScalePanel.ScaleType type) {

        boolean zoom = getTrendChart().isZoomed();
        if (zoom) {
            getArrayChart().resetZoom();
        }
        boolean autoscale = type == ChartScalePanel.ScaleType.AUTO;
        // The autoscale flag drives the Y axis of all three charts and, below, the X axis of the
        // correlation chart.
        Arrays.asList(new AbstractChart[] {getTrendChart(), getArrayChart(), getCorrelationChart()})
                .forEach(c -> c.setYAutoScale(autoscale));

        getCorrelationChart().setXAutoScale(autoscale);

        if (autoscale) {
            if (zoom) {
                getTrendChart().autoScaleZoom();
            }
        } else {
            if (type == ChartScalePanel.ScaleType.DEFAULT) {
                // In absolute view the ranges come from the channel defaults; otherwise each
                // channel's own autoscale is switched off and the charts keep their per-channel
                // scaling.
                if (getChartOptionsPanel().isAbsoluteView()) {
                    defaultScale();
                } else {
                    Arrays.stream(getEngine().getChannels()).forEach(c -> {
                        c.setAutoScale(false);
                    });
                }
                getCorrelationChart().defaultScale();
            } else if (type == ChartScalePanel.ScaleType.CUSTOM) {
                double min = chartScalePanel.getMin();
                double max = chartScalePanel.getMax();
                if (getChartOptionsPanel().isAbsoluteView()) {
                    getTrendChart().setYRange(min, max);
                    // The array chart follows the secondary range when the first selected channel
                    // uses the secondary axis. With no selection it is left untouched.
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
                    if (channels.length != 0) {
                        if (channels[0].isUseSecondaryAxis()) {
                            min = chartScalePanel.getSecondaryMin();
                            max = chartScalePanel.getSecondaryMax();
                        }
                        getArrayChart().setYRange(min, max);
                    }
                    // Re-read here because min and max may still hold the primary values at this
                    // point.
                    min = chartScalePanel.getSecondaryMin();
                    max = chartScalePanel.getSecondaryMax();
                    getTrendChart().setSecondaryYRange(min, max);
                } else {
                    Arrays.stream(getEngine().getChannels()).forEach(c -> {
                        c.setAutoScale(false);
                    });
                }
            }
        }
    }

    private DisplayWindowPanel getDisplayWindowPanel() {
        if (displayWindowPanel == null) {
            displayWindowPanel = new DisplayWindowPanel();
            displayWindowPanel.addPropertyChangeListener("mainSelected",
                    PropertyChangeListenerAdapter.b(getTrendChart()::setVisible));

            displayWindowPanel.addPropertyChangeListener("arraySelected", evt -> {
                arraySelected();
            });

            displayWindowPanel.addPropertyChangeListener("correlationSelected",
                    PropertyChangeListenerAdapter.b(correlation -> {
                        getTracesTablePanel().setCorrelation(correlation);
                        getCorrelationChart().setVisible(correlation);
                        if (correlation) {
                            ArchiverChannel[] channels = getEngine().getChannels();
                            // Both correlation axes default to the first channel when unset. A
                            // null or empty channel list leaves them unset.
                            if (channels != null && channels.length > 0) {
                                if (getTracesTablePanel().getCorrXChannel() == null) {
                                    getTracesTablePanel().setCorrXChannel(channels[0]);
                                }
                                if (getTracesTablePanel().getCorrYChannel() == null) {
                                    getTracesTablePanel().setCorrYChannel(channels[0]);
                                }
                            }
                        }
                    }));
        }
        return displayWindowPanel;
    }

    /**
     * Shows or hides the array view for a single channel. If the selection is not exactly one
     * channel, the first channel with more than one device is selected in the engine and used
     * instead.
     */
    private void arraySelected() {
        ArchiverChannel[] channels = getEngine().getSelectedChannel();
        ArchiverChannel channel = null;
        if (channels.length != 1) {
            channel = null;
        } else {
            channel = channels[0];
        }
        if (channel == null) {
            // Find array channel in channels and select it.
            channels = getEngine().getChannels();
            for (ArchiverChannel c : channels) {
                if (c.getDevicesArray() != null && c.getDevicesArray().length > 1) {
                    channel = c;
                    getEngine().setSelectedChannel(c);
                    break;
                }
            }
        }
        boolean plotArray = displayWindowPanel.isArraySelected();
        if (channel != null) {
            double[][] data = channel.getTineData();
            // Row 0 holds the sample times, and the middle one becomes the array timestamp. For
            // example, 7 samples use index 3.
            if (data != null && data[0].length > 0) {
                channel.setArrayDataTimestamp(Utilities.toUTC(channel.getTineData()[0][channel.getTineData()[0].length / 2]));
            }
            // Live array updates are started or stopped only in live mode.
            if (getEngine().isLiveMode()) {
                if (plotArray) {
                    channel.startArrayLive();
                } else {
                    channel.stopArrayLive();
                }
            }
        }
        // Image channels go to the video view, and others go to the array chart. Both are hidden
        // when the array display is off.
        boolean isImage = channel != null && channel.isImage();
        getArchiveVideo().setVisible(plotArray && isImage);
        getArrayChart().setVisible(plotArray && !isImage);
        getSaveArrayDataMenuItem().setEnabled(plotArray);
        // Read once so both branches can tell the reference panel whether stored reference data
        // exists.
        double[] storedReference = getArrayChart().getStoredReferenceData();
        if (plotArray) {
            double min = getChartScalePanel().getMin();
            double max = getChartScalePanel().getMax();
            if (channel != null) {
                if (channel.isUseSecondaryAxis()) {
                    min = getChartScalePanel().getSecondaryMin();
                    max = getChartScalePanel().getSecondaryMax();
                }
            }
            getArrayChart().setChannel(channel);
            // Kino playback is offered only for a channel that is not live.
            if (channel != null && !channel.isLive()) {
                getKinoControlPanel().setChannel(channel);
            } else {
                getKinoControlPanel().setChannel(null);
            }
            getReferencePanel().setChannel(channel, storedReference != null && storedReference.length > 0);
            if (channel != null) {
                LinLogStyle style = channel.getStyle();
                // Any style other than LIN is shown as LOG.
                getArrayChartLogCombo().setSelectedItem(style == LinLogStyle.LIN ? LinLogStyle.LIN : LinLogStyle.LOG);
            }
            // Bit breakdown is offered only when the channel bit is not 32. This also guards the
            // null channel before the next lines dereference it.
            boolean e = channel != null && channel.getChannelBit() != 32;
            getArrayChartBitsCheckBox().setEnabled(e);
            if (e) {
                getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                getArrayChart().setTaggedChannels(getEngine().getChannels());
            }
            applyArrayScale(min, max);
        } else {
            getReferencePanel().setDisplayReference(false);
            getTrendChart().removeGeneralMark();
            getTrendChart().setTitle(null);
            getArrayChart().setChannel(null);
            getKinoControlPanel().setChannel(null);
            getKinoControlPanel().setEnabled(false);
            getReferencePanel().setChannel(null, storedReference != null && storedReference.length > 0);
            getArrayChartBitsCheckBox().setEnabled(false);
        }
    }

    /**
     * Does nothing unless exactly one channel is selected.
     */
    private void applyArrayScale(double min, double max) {
        ArchiverChannel[] channels = getEngine().getSelectedChannel();
        if (channels.length != 1) {
            return;
        }
        ArchiverChannel channel = channels[0];
        if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
            // In DEFAULT mode the panel shows the channel's original defaults, on the secondary
            // fields too when the channel uses the secondary axis.
            getChartScalePanel().setMax(channel.getOriginalDefaultMax(), false);
            getChartScalePanel().setMin(channel.getOriginalDefaultMin(), false);
            if (channel.isUseSecondaryAxis()) {
                getChartScalePanel().setSecondaryMax(channel.getOriginalDefaultMax(), false);
                getChartScalePanel().setSecondaryMin(channel.getOriginalDefaultMin(), false);
            }
            getArrayChart().defaultScale();
            // When locked, and not in normalized mode, the array Y range is copied from the
            // matching trend axis. This overrides the range set by defaultScale just above.
            if (lockYAxisToMainChart && !getEngine().isNormalizedMode()) {
                if (getArrayChart().getChannel() != null
                        && ((ArchiverChannel) getArrayChart().getChannel()).isUseSecondaryAxis()) {
                    getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(),
                            getTrendChart().getSecondaryYRangeMax());
                } else {
                    getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                }
            }
        } else if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.CUSTOM) {
            // NaN min or max falls back to the panel value for the axis the channel uses.
            if (Double.isNaN(min)) {
                if (channel.isUseSecondaryAxis()) {
                    min = getChartScalePanel().getSecondaryMin();
                } else {
                    min = getChartScalePanel().getMin();
                }
            }
            if (Double.isNaN(max)) {
                if (channel.isUseSecondaryAxis()) {
                    max = getChartScalePanel().getSecondaryMax();
                } else {
                    max = getChartScalePanel().getMax();
                }
            }
            getArrayChart().setYRange(min, max);
            // The lock overrides the custom range just set, and in CUSTOM mode it applies even in
            // normalized mode.
            if (lockYAxisToMainChart) {
                if (getArrayChart().getChannel() != null
                        && ((ArchiverChannel) getArrayChart().getChannel()).isUseSecondaryAxis()) {
                    getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(),
                            getTrendChart().getSecondaryYRangeMax());
                } else {
                    getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                }
            }
        }
    }

    /**
     * Sets default Y ranges from the visible channels and returns {leftMin, leftMax}. With no
     * channels it returns {0, 0} and leaves the charts alone.
     */
    private double[] defaultScale() {
        ArchiverChannel[] channels = getEngine().getChannels();
        if (channels.length == 0) {
            return new double[] {0, 0};
        }
        // The sentinels survive only when no visible channel sits on that axis. In that case the
        // left axis falls back to 0..100 and the right axis to 1..100.
        double leftMin = Double.MAX_VALUE;
        double leftMax = -Double.MAX_VALUE;
        double rightMin = Double.MAX_VALUE;
        double rightMax = -Double.MAX_VALUE;
        // Stays true only if every visible channel is a bit channel, and also stays true when no
        // channel is visible.
        boolean bit = true;
        for (ArchiverChannel c : channels) {
            if (c.isVisible()) {
                if (c.isUseSecondaryAxis()) {
                    rightMax = Math.max(rightMax, c.getDefaultMax());
                    rightMin = Math.min(rightMin, c.getDefaultMin());
                } else {
                    leftMax = Math.max(leftMax, c.getDefaultMax());
                    leftMin = Math.min(leftMin, c.getDefaultMin());
                }
                bit = bit && c.isBitChannel();
            }
        }
        // Zoom is read before the array chart's zoom is reset. The date span is only reapplied
        // when the trend chart is not zoomed, so an active zoom is kept.
        boolean zoomed = getTrendChart().isZoomed();
        getArrayChart().resetZoom();
        if (leftMin == Double.MAX_VALUE && leftMax == -Double.MAX_VALUE) {
            leftMin = 0;
            leftMax = 100;
        }
        if (rightMin == Double.MAX_VALUE && rightMax == -Double.MAX_VALUE) {
            rightMin = 1;
            rightMax = 100;
        }
        // Normalized mode uses a fixed 0..2 or 0..100. Outside it, 0..2 is used only when all
        // visible channels are bit channels and bits are plotted at zero.
        if (getEngine().isNormalizedMode()) {
            if (getEngine().isPlotBitsAtZero()) {
                getTrendChart().setYRange(0, 2);
            } else {
                getTrendChart().setYRange(0, 100);
            }
        } else if (bit && getEngine().isPlotBitsAtZero()) {
            getTrendChart().setYRange(0, 2);
        } else {
            getTrendChart().setYRange(leftMin, leftMax);
        }
        getArrayChart().defaultScale();
        getTrendChart().setSecondaryYRange(rightMin, rightMax);
        if (!zoomed) {
            getTrendChart().setDateSpan(getEngine().getSelectedDateSpan());
        }
        return new double[] {leftMin, leftMax};
    }

    private ReferencePanel getReferencePanel() {
        if (referencePanel == null) {
            referencePanel = new ReferencePanel();
            // One listener for all properties, dispatched by name. Display and subtraction of the
            // reference exclude each other: switching one on switches the other off.
            referencePanel.addPropertyChangeListener(evt -> {
                String propertyName = evt.getPropertyName();
                if ("displayReference".equals(propertyName)) {
                    getArrayChart().setDisplayReference(referencePanel.isDisplayReference());
                    if (referencePanel.isDisplayReference() && getEngine().getSelectedChannel() != null) {
                        ArchiverChannel[] channels = getEngine().getSelectedChannel();
                        if (channels.length == 1) {
                            long time = channels[0].getArrayReferenceTimestamp();
                            if (getEngine().isUseSystemStamp()) {
                                // The transformed stamp is scaled by 1000 before conversion, for
                                // example 12.5 becomes 12500.
                                time = (long) (getTrendChart().transformToSystemStamp(time) * 1000d);
                            }
                            getTrendChart().setReferenceMark(Utilities.toTineTime(time));
                            referencePanel.setSubtractReference(false);
                        }
                    } else if (!referencePanel.isSubtractReference()) {
                        // The mark stays while subtraction is still active.
                        getTrendChart().removeReferenceMark();
                    }
                } else if ("subtractReference".equals(propertyName)) {
                    getArrayChart().setSubtractReference(referencePanel.isSubtractReference());
                    if (referencePanel.isSubtractReference()) {
                        referencePanel.setDisplayReference(false);
                    }
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
                    // The mark is shown while either option is on and something is selected.
                    if ((referencePanel.isSubtractReference() || referencePanel.isDisplayReference())
                            && channels.length > 0) {
                        long time = channels[0].getArrayReferenceTimestamp();
                        if (getEngine().isUseSystemStamp()) {
                            time = (long) (getTrendChart().transformToSystemStamp(time) * 1000d);
                        }
                        getTrendChart().setReferenceMark(Utilities.toTineTime(time));
                    } else {
                        getTrendChart().removeReferenceMark();
                    }
                }
            });
        }
        return referencePanel;
    }

    private KinoControlPanel getKinoControlPanel() {
        if (kinoControlPanel == null) {
            kinoControlPanel = new KinoControlPanel();
            // The save-array-data item is enabled as the inverse of the kino flag.
            kinoControlPanel.addPropertyChangeListener("kino",
                    PropertyChangeListenerAdapter.notb(getSaveArrayDataMenuItem()::setEnabled));
            kinoControlPanel.setEnabled(false);
        }
        return kinoControlPanel;
    }

    private CorrelationChart getCorrelationChart() {
        if (correlationChart == null) {
            correlationChart = new CorrelationChart();
            correlationChart.setVisible(false);
            correlationChart.addDnDListener(getDndListneer());
            // Keeps the combo in step with the axis style; any unlisted style shows LINLIN.
            correlationChart.addPropertyChangeListener("axisStyle", evt -> {
                AcopGraphStyleEnum style = correlationChart.getAxisStyle();
                if (style == AcopGraphStyleEnum.LinLin) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LINLIN);
                } else if (style == AcopGraphStyleEnum.LinLog) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LINLOG);
                } else if (style == AcopGraphStyleEnum.LogLin) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LOGLIN);
                } else if (style == AcopGraphStyleEnum.LogLog) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LOGLOG);
                } else {
                    // Default value LINLIN
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LINLIN);
                }
            });
        }
        return correlationChart;
    }

    private ArchiveVideo getArchiveVideo() {
        if (archiveVideo == null) {
            archiveVideo = new ArchiveVideo();
        }
        return archiveVideo;
    }

    private ArrayChart<ArchiverChannel> getArrayChart() {
        if (arrayChart == null) {
            arrayChart = new ArchiveArrayChart();
            // A left click on a bin adds a channel for that array element. A negative bin index is
            // treated as 0, and the index must lie within the devices array.
            arrayChart.addChartMouseListener(ChartMouseAdapter.clicked(e -> {
                if (SwingUtilities.isLeftMouseButton(e.getTrigger())) {
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
                    if (channels.length != 1) {
                        return;
                    }
                    ArchiverChannel channel = channels[0].getArrayChannel();
                    int index = (e.getHistogramBinIndex() < 0) ? 0 : e.getHistogramBinIndex();
                    if (channel != null && channel.getDevicesArray() != null
                            && channel.getDevicesArray().length > index) {
                        if (getArrayChartBitsCheckBox().isSelected()) {
                            // Channel creation runs on the executor, off the event thread. Tagging
                            // the chart goes back to the event thread through invokeLater.
                            getEngine().getExecutorService().execute(() -> {
                                ArchiverChannel c = getEngine().addBitChannel(channel, index);
                                getEngine().setSelectedChannel(c);
                                SwingUtilities.invokeLater(() -> getArrayChart().tag(index, c.getColor()));
                            });
                        } else {
                            getEngine().getExecutorService().execute(() -> {
                                ArchiverChannel c = getEngine().addChannel(channel, index);
                                getEngine().setSelectedChannel(c);
                                SwingUtilities.invokeLater(() -> getArrayChart().tag(index, c.getColor()));
                            });
                        }
                    }
                }
            }));
            arrayChart.setVisible(false);
            arrayChart.addDnDListener(getDndListneer());
            arrayChart.addPropertyChangeListener("displayMode",
                    PropertyChangeListenerAdapter.p(getArrayChartDisplayModeCombo()::setSelectedItem));
            // Reacts only while the array chart is showing. In CUSTOM mode the new value goes to
            // both the primary and secondary fields; otherwise the panel is reset to the first
            // selected channel's original default.
            arrayChart
                    .addPropertyChangeListener(
                            "yRangeMax", PropertyChangeAdapter.condition(
                                    e -> getArrayChart().isShowing(),
                                    PropertyChangeListenerAdapter.d(v -> {
                                        if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.CUSTOM) {
                                            getChartScalePanel().setMax(v, true);
                                            getChartScalePanel().setSecondaryMax(v, true);
                                        } else {
                                            ArchiverChannel[] channels = getEngine().getSelectedChannel();
                                            if (channels.length > 0) {
                                                getChartScalePanel().setMax(channels[0].getOriginalDefaultMax(), false);
                                                getChartScalePanel().setSecondaryMax(channels[0].getOriginalDefaultMax(), false);
                                            }
                                        }
                                    })));
            arrayChart
                    .addPropertyChangeListener(
                            "yRangeMin", PropertyChangeAdapter.condition(
                                    e -> getArrayChart().isShowing(),
                                    PropertyChangeListenerAdapter.d(v -> {
                                        if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.CUSTOM) {
                                            getChartScalePanel().setMin(v, true);
                                            getChartScalePanel().setSecondaryMin(v, true);
                                        } else {
                                            ArchiverChannel[] channels = getEngine().getSelectedChannel();
                                            if (channels.length > 0) {
                                                getChartScalePanel().setMin(channels[0].getOriginalDefaultMin(), false);
                                                getChartScalePanel().setSecondaryMin(channels[0].getOriginalDefaultMin(), false);
                                            }
                                        }
                                    })));
        }
        return arrayChart;
    }

    /**
     * Declared as HashMap but built as a LinkedHashMap, so iteration follows insertion order. The
     * date selector relies on this: the last value it reaches is the most recently added zoom
     * window. Each value is a {min, max} pair passed to Date, so in epoch milliseconds.
     */
    private HashMap<Integer, long[]> zoomWindows = new LinkedHashMap<>();

}
