package de.pellerio.tine.apps;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.ChartScalePanel;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.util.Utilities;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * Archive viewer frame that keeps charts, tables and selectors in step with the property changes
 * of its ArchiverEngine.
 */
public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {

    private ArchiverEngine engine;

    private ChartScalePanel chartScalePanel;

    private JRadioButton allDevicesBox;
    private JRadioButton devicesOfSubdeviceBox;
    private JRadioButton subdevicesOfDeviceBox;

    private JRadioButtonMenuItem useSystemStampOffsetMI;
    private JRadioButtonMenuItem useMinSystemStampOffsetMI;

    @Override
    public ArchiverEngine getEngine() {
        // Creates the engine lazily on first call and registers the property, channel and message
        // handling exactly once.
        if (engine == null) {
            engine = new ArchiverEngine(this);
            engine.addPropertyChangeListener(new PropertyChangeListener() {

                private LinLogStyle previousLinLogStyle = LinLogStyle.LIN; 

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();

                    if ("dataFilters".equals(propertyName)) {
                        // The channel array is taken now, so the reload works on the channels
                        // present when the filter changed. Null or empty means there is nothing to
                        // reload.
                        final ArchiverChannel ch[] = engine.getChannels();
                        if (ch == null || ch.length == 0) {
                            return;
                        }
                        // The reload runs on the engine's executor. The chart is suspended around
                        // it and resumed only after all channels are reloaded.
                        engine.getExecutorService().execute(() -> {
                            // reload all channels
                            getTrendChart().setSuspended(true);
                            engine.reloadChannels(ch);
                            getTrendChart().setSuspended(false);
                        });
                    } else if ("channels".equals(propertyName)) {
                        // Axis ranges are recomputed only in absolute view with the default scale
                        // type. A zoomed trend chart keeps its current range.
                        if (getChartOptionsPanel().isAbsoluteView() && getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                            if (! getTrendChart().isZoomed()) {
                                double leftMin = Double.MAX_VALUE;
                                // Seeded with -Double.MAX_VALUE, not Double.MIN_VALUE, because
                                // Double.MIN_VALUE is the smallest positive double and would
                                // wrongly win for channels whose maxima are negative.
                                double leftMax = - Double.MAX_VALUE;
                                double rightMin = Double.MAX_VALUE;
                                double rightMax = - Double.MAX_VALUE;
                                ArchiverChannel[] channels = getEngine().getChannels();
                                // Returning here also skips the tagged-channel update on line 93.
                                if (channels.length == 0) {
                                    return;
                                }
                                for (ArchiverChannel c: channels) {
                                    // Each channel widens only the axis it is drawn on; primary
                                    // and secondary ranges are kept apart.
                                    if (c.isUseSecondaryAxis()) {
                                        rightMax = Math.max(rightMax, c.getDefaultMax());
                                        rightMin = Math.min(rightMin, c.getDefaultMin());
                                    } else {
                                        leftMax = Math.max(leftMax, c.getDefaultMax());
                                        leftMin = Math.min(leftMin, c.getDefaultMin());
                                    }    
                                }
                                getTrendChart().setYRange(leftMin, leftMax);
                                getTrendChart().setSecondaryYRange(rightMin, rightMax);
                            }
                            ArchiverChannel[] selectedChannel = engine.getSelectedChannel();
                            if (selectedChannel.length > 0) {
                                // The array chart follows the first selected channel only.
                                getArrayChart().setYRange(selectedChannel[0].getMin(), selectedChannel[0].getMax());
                            }
                        }
                        getArrayChart().setTaggedChannels(getEngine().getChannels());
                    } else if ("selectedDateSpan".equals(propertyName)) {
                        final DateSpan span = getEngine().getSelectedDateSpan();
                        getDateSelector().setSelectedDateSpan(span);
                        getTrendChart().setDateSpan(span);
                        getTrendChart().resetZoom();
                        spanChanged(span);
                    } else if ("liveMode".equals(propertyName)) {
                        boolean live = getEngine().isLiveMode();
                        // Save actions are available only in historic mode and while the GUI is
                        // not blocked.
                        boolean enabled = !live && !isGUIBlocked();
                        // The first call always passes false. The second call passes the
                        // whole-hour flag, computed from the span after the trend chart has taken
                        // the engine's span.
                        getDateSelector().setRecentView(live, false);
                        getTrendChart().setDateSpan(engine.getSelectedDateSpan());
                        // The span is in milliseconds, so this gives minutes. For example,
                        // 7,200,000 ms becomes 120 minutes and 120 % 60 == 0 passes true; a
                        // 90-minute span passes false.
                        long timestamp = getDateSelector().getSelectedDateSpan().getTimeSpan() / 1000 / 60;
                        getDateSelector().setRecentView(live, timestamp % 60 == 0);
                        Arrays.asList( //
                                getSaveArrayDataMenuItem(), //
                                getSaveInterpolatedDataMenuItem(), //
                                getSaveVisibleDataMenuItem(), //
                                getSaveAllDataMenuItem() //
                        ).forEach(c -> {
                            c.setEnabled(enabled);
                        });

                        getTrendChart().setLive(live);
                        getTracesTablePanel().setLiveMode(live);
                        // After leaving live mode the date span is applied again, following
                        // setLive(false).
                        if (!live) {
                            getTrendChart().setDateSpan(engine.getSelectedDateSpan());
                        }
                        getTrendChart().setRightTimeLabel(live);

                        if (live) {
                            getControlTabs().setSelectedIndex(0);
                        } else {
                            // Leaving live mode resets the selector to the span from the start of
                            // the current day up to now.
                            Calendar calendar = GregorianCalendar.getInstance();
                            DateSpanSelector.normalizeToBeginningOfDay(calendar);
                            getDateSelector().setSelectedDateSpan(new DateSpan(calendar.getTime(), new Date()));
                        }

                        // also apply array live mode to the channels
                        if (getEngine().isLiveMode()) {
                            // Array live updates are switched per selected channel, and only while
                            // the engine is in live mode.
                            for (ArchiverChannel c : getEngine().getSelectedChannel()) {
                                if (getDisplayWindowPanel().isArraySelected()) {
                                    c.startArrayLive();
                                } else {
                                    c.stopArrayLive();
                                }
                            }
                        }
                        
                    } else if ("historyBrowsingType".equals(propertyName)) {
                        getLocalHistorySelector().setVisible(getEngine().getHistoryBrowsingType().isLocalHistory());
                        getCentralHistorySelector().setVisible(getEngine().getHistoryBrowsingType().isCentralArchive());
                        getSubsystemSelector().setVisible(getEngine().getHistoryBrowsingType().isConfigurationBrowsing());
                        getConfigurationSelector().setEnabled(! getEngine().getHistoryBrowsingType().isLocalHistory());

                        // Tab 1 is about to be disabled for local history, so a selection on it is
                        // moved to tab 2 first.
                        if (getEngine().getHistoryBrowsingType().isLocalHistory() && getControlTabs().getSelectedIndex() == 1) {
                            getControlTabs().setSelectedIndex(2);
                        }
                        getControlTabs().setEnabledAt(1, ! getEngine().getHistoryBrowsingType().isLocalHistory());

                        if (getEngine().getHistoryBrowsingType().isCentralArchive()) {
                            getCentralHistorySelector().reset();
                        } else if (getEngine().getHistoryBrowsingType().isLocalHistory()) {
                            getLocalHistorySelector().reset();
                            // Local contexts are fetched on the executor; the selector is filled
                            // back on the Swing event thread.
                            getEngine().getExecutorService().execute(() -> {
                                String[] contexts = getEngine().getSelector().getAvailableLocalContexts();
                                SwingUtilities.invokeLater(() -> {
                                    getLocalHistorySelector().setContexts(contexts);
                                });
                            }); 
                        } else {
                            getSubsystemSelector().reset();
                        }
                    } else if ("selectedChannel".equals(propertyName)) {

                        // Listeners on the previously selected channels are removed before one is
                        // added on line 228, so a channel is only observed while it is selected
                        // and never collects duplicate listeners.
                        if (evt.getOldValue() != null) {
                            Arrays.stream((ArchiverChannel[]) evt.getOldValue()).forEach(c -> {
                                c.removePropertyChangeListener(getSelectedChannelListener());
                            });
                        }

                        ArchiverChannel channels[] = engine.getSelectedChannel();
                        // The primary-axis scale is applied first. Line 209 overrides it when the
                        // single selected channel uses the secondary axis.
                        double min = getChartScalePanel().getMin();
                        double max = getChartScalePanel().getMax();
                        applyArrayScale(min, max);
                        // The marker is read before the trend chart's selection changes on the
                        // next line; line 203 uses this earlier value as the array timestamp.
                        double marker = getTrendChart().getGeneralMark();
                        getTrendChart().setSelectedChannel(channels);
                        double[] storedReference = getArrayChart().getStoredReferenceData();

                        // Any selection other than exactly one channel clears the single-channel
                        // views and disables the array controls.
                        if (channels.length != 1) {
                            getArchiveVideo().setChannel(null);
                            getArrayChart().setChannel(null);
                            getTrendChart().removeGeneralMark();
                            getTrendChart().setTitle(null);
                            getKinoControlPanel().setChannel(null);
                            // The stored-reference flag is true only for a non-null, non-empty
                            // reference array.
                            getReferencePanel().setChannel(null, storedReference != null && storedReference.length > 0);

                            Arrays.asList( //
                                    getArrayChartBitsCheckBox(), //
                                    getArrayChartBitsCheckBox(), //
                                    getArrayPresentationPanel() //
                            ).forEach(c -> {
                                c.setEnabled(false);
                            });

                        } else {
                            ArchiverChannel channel = channels[0];

                            if (getDisplayWindowPanel().isArraySelected()) {
                                arraySelected();
                                channel.setArrayDataTimestamp(Utilities.toUTC(marker));
                            }

                            if (channel.isUseSecondaryAxis()) {
                                min = getChartScalePanel().getSecondaryMin();
                                max = getChartScalePanel().getSecondaryMax();
                                applyArrayScale(min, max);
                            }
                            
                            // Bit breakdown is only switched on here, for bit channels while the
                            // checkbox is ticked; it is never switched off here.
                            if (channel.isBitChannel() && getArrayChartBitsCheckBox().isSelected()) {
                                channel.setArrayBitBreakdown(true);
                            }

                            getArchiveVideo().setChannel(channel);
                            getArrayChart().setChannel(channel);
                            getArrayChart().setTaggedChannels(getEngine().getChannels());
                            if (getDisplayWindowPanel().isArraySelected()) {
                                // The kino panel gets only non-live channels; a live channel
                                // clears it.
                                if (!channel.isLive()) {
                                    getKinoControlPanel().setChannel(channel);
                                } else {
                                    getKinoControlPanel().setChannel(null);
                                }
                                getReferencePanel().setChannel(channel, storedReference != null && storedReference.length > 0);
                            }

                            channel.addPropertyChangeListener(getSelectedChannelListener());
                            getArrayChartLogCombo().setSelectedItem(channel.getStyle());
                            if (channel.getChannelBit() != TArchiverSelector.Bit.ALL_BIT.bit) {
                                // The bits checkbox is enabled only in array view and only when
                                // the channel bit is not 32.
                                getArrayChartBitsCheckBox().setEnabled(getDisplayWindowPanel().isArraySelected() && channel.getChannelBit() != 32);
                                getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                            }

                            // Array presentation choices apply only to channels with a subdevice
                            // name.
                            getArrayPresentationPanel().setEnabled(channel.getSubdeviceName() != null);

                            final ArchiverChannel.ArrayPresentation ap = channel.getArrayPresentation();

                            // Exactly the radio button matching the channel's presentation ends up
                            // selected.
                            allDevicesBox.setSelected(ap == ArchiverChannel.ArrayPresentation.ALL);
                            devicesOfSubdeviceBox.setSelected(ap == ArchiverChannel.ArrayPresentation.DEVICES);
                            subdevicesOfDeviceBox.setSelected(ap == ArchiverChannel.ArrayPresentation.SUBDEVICES);
                            if (getDisplayWindowPanel().isArraySelected()) {
                                updateGeneralMark(channel);
                            }
                        }

                        // update the table list selection
                        getTracesTablePanel().setSelectedChannel(channels);

                    } else if ("normalizedMode".equals(propertyName)) {

                        final boolean normalized = getEngine().isNormalizedMode();
                        if (normalized) {
                            // Only a zoomed chart is reloaded before its zoom is reset. Unlike the
                            // other reloads here, this one runs inline in the listener rather than
                            // on the executor.
                            boolean reload = getTrendChart().isZoomed();
                            if (reload) {
                                getTrendChart().setSuspended(true);
                                getEngine().reloadChannels(getEngine().getChannels());
                                getTrendChart().setSuspended(false);
                            }
                            getTrendChart().resetZoom();
                            getArrayChart().resetZoom();
                            getTrendChart().setDateSpan(getEngine().getSelectedDateSpan());
                            if (getEngine().isPlotBitsAtZero()) {
                                // Normalized range is 0..2 when bits are plotted at zero,
                                // otherwise 0..100.
                                getTrendChart().setYRange(0.0, 2.0);
                            } else {
                                getTrendChart().setYRange(0.0, 100.0);
                            }
                            getTrendChart().setYBestScale(false);
                            getTrendChart().setTitle("Normalized values");
                            // Saves the scale style on entering normalized mode. Line 297 then
                            // forces LIN while normalized and restores this value on leaving. It
                            // starts as LIN, so leaving without ever entering gives LIN.
                            previousLinLogStyle = getChartScalePanel().getLinLogStyle();
                        } else {
                            if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                                defaultScale();
                            } else if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.CUSTOM) {
                                double min = getChartScalePanel().getMin();
                                double max = getChartScalePanel().getMax();
                                getTrendChart().setYRange(min, max);
                                ArchiverChannel[] selectedChannel = engine.getSelectedChannel();
                                if (selectedChannel.length > 0) {
                                    getArrayChart().setYRange(selectedChannel[0].getMin(), selectedChannel[0].getMax());
                                }

                                min = getChartScalePanel().getSecondaryMin();
                                max = getChartScalePanel().getSecondaryMax();
                                getTrendChart().setSecondaryYRange(min, max);
                            }

                            Channel c = getArrayChart().getChannel();
                            if (c != null) {
                                getArrayChart().setYRange(c.getMin(), c.getMax());
                            }
                            getTrendChart().setTitle("");

                            getTrendChart().setYBestScale(getChartOptionsPanel().isBestScaleView());
                        }

                        getChartScalePanel().setLinLogStyle(normalized ? LinLogStyle.LIN : previousLinLogStyle);
                        getTrendChart().setShowVerticalLabels(! normalized);
                        // Scale controls stay disabled while normalized or while the GUI is
                        // blocked.
                        getChartScalePanel().setMinMaxEnabled(!normalized && !isGUIBlocked());
                        getChartScalePanel().setAutoScaleButtonEnabled(!normalized && !isGUIBlocked());
                        getChartScalePanel().setLinLogComboBoxEnabled(!normalized && !isGUIBlocked());

                    } else if ("extendedRange".equals(propertyName)) {
                        long start = 0;
                        long stop = 0;
                        if (getTrendChart().isZoomed()) {
                            if (getTrendChart().isUseSystemStamp()) {
                                start = getTrendChart().transformToTimeStamp(getTrendChart().getZoomedMin(), true);
                                stop = getTrendChart().transformToTimeStamp(getTrendChart().getZoomedMax(), true);
                            } else {
                                start = Utilities.toUTC(getTrendChart().getZoomedMin());
                                stop = Utilities.toUTC(getTrendChart().getZoomedMax());
                            }

                        } else {
                            DateSpan span = getTrendChart().getDateSpan();
                            if (getTrendChart().isUseSystemStamp()) {
                                // Date millis are divided by 1000d because the chart's x values
                                // are seconds. For example, 1,000,000,000,000 ms becomes
                                // 1,000,000,000.0 before transforming.
                                start = getTrendChart().transformToTimeStamp(span.getStartingDate().getTime() / 1000d, true);
                                stop = getTrendChart().transformToTimeStamp(span.getFinishingDate().getTime() / 1000d, true);
                            } else {
                                start = span.getStartingDate().getTime();
                                stop = span.getFinishingDate().getTime();
                            }

                        }
                        // If either bound came out as 0, both bounds fall back to the engine's
                        // selected span.
                        if (start == 0 || stop == 0) {
                            DateSpan span = getEngine().getSelectedDateSpan();
                            start = span.getStartingDate().getTime();
                            stop = span.getFinishingDate().getTime();
                        }

                        // Copied into final locals so the reload task can capture them.
                        final long s = start;
                        final long en = stop;

                        getEngine().getExecutorService().execute(() -> {
                            // reload all channels
                            getTrendChart().setSuspended(true);
                            getEngine().reloadChannels(getEngine().getChannels(), s, en);
                            getTrendChart().setSuspended(false);
                        });
                    } else if ("plotAllBitsAtZero".equals(propertyName)) {
                        if (getEngine().isPlotBitsAtZero()) {
                            getTrendChart().setYRange(0.0, 2.0);
                        } else {
                            // Leaving bits-at-zero restores whatever scale type the panel
                            // currently holds.
                            applyScaleType(chartScalePanel.getScaleType());
                        }
                    } else if ("useSystemStamp".equals(propertyName)) {
                        final boolean use = getEngine().isUseSystemStamp();
                        getTrendChart().setUseSystemStamp(use);
                        final DateSpan span = getEngine().getSelectedDateSpan();
                        setLeftRightLabels(span.getStartingDate().getTime(), span.getFinishingDate().getTime());
                        getEngine().getExecutorService().execute(() -> {
                            // reload all channels
                            getEngine().reloadChannels(getEngine().getChannels());
                        });
                        // The offset mode follows the two menu items only while system stamps are
                        // used; otherwise it is always 0.
                        if (use) {
                            if (useSystemStampOffsetMI.isSelected()) {
                                getTrendChart().getAcop().setXAxisDisplayOffsetMode(2);
                            } else if (useMinSystemStampOffsetMI.isSelected()) {
                                getTrendChart().getAcop().setXAxisDisplayOffsetMode(1);
                            } else {
                                getTrendChart().getAcop().setXAxisDisplayOffsetMode(0);
                            }
                        } else {
                            getTrendChart().getAcop().setXAxisDisplayOffsetMode(0);
                        }
                    } else if ("selectedLocale".equals(propertyName)) {
                        updateLocale();
                    }
                    
                }
            });
            
            // The selector is set up only after the property listener is registered.
            setUpSelector();

            engine.addChannelListener(new ChannelListener<ArchiverChannel>() {
                @Override
                public void channelsAdded(ChannelEvent<ArchiverChannel> e) {
                    // Channel events are handed to the Swing event thread before any table or
                    // chart is touched.
                    SwingUtilities.invokeLater(() -> {
                        handleAddedChannels(e.getChannels());
                    });
                }
                
                @Override
                public void channelsRemoved(ChannelEvent<ArchiverChannel> e) {
                    SwingUtilities.invokeLater(() -> {
                        handleRemovedChannels(e.getChannels());
                    });
                }
            });

            // Everything above runs once, on the first call, because the engine is created lazily
            // and kept.
            engine.setMessageHandler(new SmartMessageHandler(this));
        }
        return engine;
    }

    /**
     * Detaches each removed channel from the listener, traces table and trend chart, and untags it
     * from the array chart by its history index. It then clears the trend chart selection.
     */
    private void handleRemovedChannels(final ArchiverChannel[] ch) {
        Arrays.stream(ch).forEach(c -> {
            c.removePropertyChangeListener(getAllListener());
            getTracesTablePanel().removeChannel(c);
            getTrendChart().removeChannel(c);
            getArrayChart().unTag(c.getHistoryParameters().getHistoryIndex());
        });
        getTrendChart().setSelectedChannel(new ArchiverChannel[]{});
        ArchiverChannel[] channels = getEngine().getChannels();
        // Once the last channel is gone, the engine selection is cleared as well.
        if (getEngine().getChannelCount() == 0) {
            getEngine().setSelectedChannel(); // no channels left
        }
        // The display mode is changed only when a bit channel remains; otherwise it is left as it
        // is.
        if (Arrays.stream(channels).anyMatch(c -> c.isBitChannel())) {
            // bar+line mode if there are bit channels
            getChartOptionsPanel().setLineDisplayMode(AcopDisplayMode.BarLine);
        }
    }
}
