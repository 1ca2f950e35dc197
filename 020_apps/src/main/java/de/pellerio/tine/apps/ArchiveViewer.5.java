package de.pellerio.tine.apps;
import com.cosylab.util.DateSpan;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverChart;
import de.pellerio.tine.apps.archview.ArchiverConfiguration;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.ChartOptionsPanel2;
import de.pellerio.tine.apps.archview.ChartScalePanel;
import de.pellerio.tine.apps.archview.Configuration;
import de.pellerio.tine.apps.archview.DataOptionDialog;
import de.pellerio.tine.apps.archview.VisualConfiguration;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.RunnableWithID;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.ChartMouseListener;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * 
 *  Archive viewer GUI.<br>
 */
public class ArchiveViewer extends AbstractFrame<ArchiverEngine> {

    private ArchiverChart trendChart;
    private ChartOptionsPanel2 chartOptionsPanel;
    private JMenuItem saveConfigurationFileMI;
    private JMenuItem openConfigurationFileMI;
    private JMenuItem saveVisualConfigurationMI;
    private JMenuItem openVisualConfigurationMI;
    private JMenuItem abortMI;

    /** If auto-scaling was performed. */
    private boolean xAutoScale;
    private DataOptionDialog dataOptionDialog;
    /** When <code>true</code>, the scale of selected trace in the array chart corresponds to the general scale in the main chart. */
    private boolean lockYAxisToMainChart = true;
    
    /**
     * Holds each zoom index mapped to a [low, high] window in epoch milliseconds. It is filled and
     * read only for optical zoom while system stamps are in use.
     */
    private HashMap<Integer, long[]> zoomWindows = new LinkedHashMap<Integer, long[]>();

    /**
     * Created once on first use, together with its mouse, drag-and-drop and property listeners.
     * Its initial span is the engine's selected date span.
     */
    private ArchiverChart getTrendChart() {
        if (trendChart == null) {
            trendChart = new ArchiverChart(getEngine());
            trendChart.setAxisTraceVisible(true);
            trendChart.addChartMouseListener(new ChartMouseListener() {
                public void chartMouseClicked(final ChartMouseEvent event) {
                    // Clicks set the array-data timestamp only while the array view is selected,
                    // and then on every selected channel. The click's x value is read as a system
                    // stamp or as a time depending on the chart's mode.
                    if (getDisplayWindowPanel().isArraySelected()) {
                        for (ArchiverChannel c : getEngine().getSelectedChannel()) {
                            if (getTrendChart().isUseSystemStamp()) {
                                c.setArrayDataTimestamp(trendChart.transformToTimeStamp(event.getXValue(), true));
                            } else {
                                c.setArrayDataTimestamp(Utilities.toUTC(event.getXValue()));
                            }
                        }
                    }
                }

                public void chartMouseMoved(final ChartMouseEvent event) {
                    double xValue = event.getXValue();
                    if (getTrendChart().isUseSystemStamp()) {
                        getTracesTablePanel().updateValueTimestamp(trendChart.transformToTimeStamp(xValue, true));
                        // Adding 0.5 before the cast rounds non-negative x values to the nearest
                        // long, so 12.6 becomes 13. When the x axis is not the system stamp, -1 is
                        // passed instead.
                        getTracesTablePanel().updateValueSystemStamp((long) (xValue + 0.5));
                    } else {
                        getTracesTablePanel().updateValueTimestamp(Utilities.toUTC(xValue));
                        getTracesTablePanel().updateValueSystemStamp(-1);
                    }
                }

                public void chartZoomed(final ChartMouseEvent e) {
                    if (getEngine().isUseOpticalZoom()) {
	                    if (getTrendChart().isUseSystemStamp()) {
                            if (getTrendChart().isZoomed()) {
                                // Zoom bounds are kept per zoom index. The first event at an index
                                // stores the window from the transformed x bounds. A later event
                                // at the same index removes that entry and reloads the stored
                                // bounds instead of the newly transformed ones.
                                long[] val = zoomWindows.get(e.getZoomIndex());
                                long high = getTrendChart().transformToTimeStamp(e.getZoomXMax(), true);
                                long low = getTrendChart().transformToTimeStamp(e.getZoomXMin(), true);
                                if (val != null) {
                                    zoomWindows.remove(e.getZoomIndex());
                                    low = val[0];
                                    high = val[1];
                                } else {
                                    val = new long[]{low, high};
                                    zoomWindows.put(e.getZoomIndex(), val);
                                }
                                spanChanged(new DateSpan(new Date(low), new Date(high)));
                            } else {
                                // Leaving the zoom drops all stored windows and returns to the
                                // engine's selected span.
                                zoomWindows.clear();
                                spanChanged(getEngine().getSelectedDateSpan());
                            }
	                    } else {
	                        // A reload is requested only when the zoomed span differs from the
	                        // chart's current span. A zoom that leaves the span unchanged causes
	                        // no reload.
	                        if (!getTrendChart().getDateSpan().equals(e.getDateSpan())) {
	                            spanChanged(e.getDateSpan());
	                        }
	                    }
                    }
                    // With the lock on, the array chart takes the zoomed range of whichever axis
                    // its channel uses. It takes the secondary range only when the channel is set
                    // to the secondary axis.
                    if (lockYAxisToMainChart) {
                        ArchiverChannel channel = getArrayChart().getChannel();
                        if (channel != null && channel.isUseSecondaryAxis()) {
                            double max = getTrendChart().getZoomedSecondaryYMax();
                            double min = getTrendChart().getZoomedSecondaryYMin();
                            getArrayChart().setYRange(min, max);
                        } else {
                            double max = getTrendChart().getZoomedMaxY();
                            double min = getTrendChart().getZoomedMinY();
                            getArrayChart().setYRange(min, max);
                        }
                    }
                    if (trendChart.isZoomed()) {
                        // The forced fraction is 1% of the zoomed primary y range. A zoom from 0
                        // to 200 gives 2. When unzoomed, the fraction falls back to 1.
                        getSelectedTracePanel().setForcedDxFraction((trendChart.getZoomedMaxY() - trendChart.getZoomedMinY()) / 100.0);
                    } else {
                        getSelectedTracePanel().setForcedDxFraction(1);
                        if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                            defaultScale();
                        }
                    }
                }
            });
            trendChart.setDateSpan(getEngine().getSelectedDateSpan());
            trendChart.setAbsoluteTimeScaleEnabled(true);
            trendChart.addDnDListener(getDndListneer());
            trendChart.addPropertyChangeListener(evt -> {
                // While the array chart is showing, main-chart range changes are not copied to the
                // scale panel or the array chart.
                if (!getArrayChart().isShowing()) {
                    String name = evt.getPropertyName();
                    if ("yRangeMax".equals(name) || "secondaryYRangeMax".equals(name)) {
                        if ("yRangeMax".equals(name)) {
                            getChartScalePanel().setMax(trendChart.getYRangeMax(), false);
                        } else {
                            getChartScalePanel().setSecondaryMax(trendChart.getSecondaryYRangeMax(), false);
                        }
                        if (lockYAxisToMainChart) {
                            if (getArrayChart().getChannel() != null && getArrayChart().getChannel().isUseSecondaryAxis()) {
                                getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(), getTrendChart().getSecondaryYRangeMax());
                            } else {
                                getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                            }
                        }
                    } else if ("yRangeMin".equals(name) || "secondaryYRangeMin".equals(name)) {
                        if ("yRangeMin".equals(name)) {
                            getChartScalePanel().setMin(trendChart.getYRangeMin(), false);
                        } else {
                            getChartScalePanel().setSecondaryMin(trendChart.getSecondaryYRangeMin(), false);
                        }
                        if (lockYAxisToMainChart) {
                            if (getArrayChart().getChannel() != null && getArrayChart().getChannel().isUseSecondaryAxis()) {
                                getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(), getTrendChart().getSecondaryYRangeMax());
                            } else {
                                getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                            }
                        }
                    } else if ("zoomed".equals(name) && !getTrendChart().isZoomed()) {
                        zoomWindows.clear();
                    }
                }
            });
        }
        return trendChart;
    }

    /**
     * Nothing is reloaded in live mode, or for the one span change that follows an "autoscale"
     * command. The flag is cleared at the end in every case, so only one change is skipped per
     * autoscale.
     */
    private void spanChanged(final DateSpan span) {
        if (!getEngine().isLiveMode() && !xAutoScale) {
            final long start = span.getStartingDate().getTime();
            final long stop = span.getFinishingDate().getTime();
            setLeftRightLabels(start, stop);
            getEngine().getDismissableExecutorService().execute(new RunnableWithID() {

				@Override
				public void run() {

					// The chart stays suspended while every channel is reloaded for the new start
					// and stop, then it is resumed.
					getTrendChart().setSuspended(true);
					getEngine().reloadChannels(getEngine().getChannels(), start, stop);		
					getTrendChart().setSuspended(false);
					
				}

				@Override
				public int getID() {
					return 1;
				}});

        }
        xAutoScale = false;
    }

    /**
     * Writes the span as a coarse duration, with a month counted as 30 days. Only the next smaller
     * unit is kept. For example, 90061 s gives "1 Days 1 Hours" and the remaining seconds are
     * dropped.
     */
    private void setLeftRightLabels(long left, long right) {
        if (getEngine().isUseSystemStamp()) {
            long diff = (right - left) / 1000;
            String label = diff + " Seconds";
            // The bounds use strict greater-than, so exactly 86400 s falls through to "24 Hours"
            // and exactly 3600 s to "60 Minutes". The difference is truncated to whole seconds
            // first, so spans under 1 s read "0 Seconds".
            if (diff > 3600 * 24 * 30) {
                long days = diff % (3600 * 24 * 30) / (3600 * 24);
                diff = diff / (3600 * 24 * 30);
                if (days != 0) {
                    label = diff + " Months " + days + " Days";
                } else {
                    label = diff + " Months";
                }
            } else if (diff > 3600 * 24) {
                long hours = diff % (3600 * 24) / (3600);
                diff = diff / (3600 * 24);
                if (hours != 0) {
                    label = diff + " Days " + hours + " Hours";
                } else {
                    label = diff + " Days";
                }
            } else if (diff > 3600) {
                long minutes = diff % 3600 / 60;
                diff = diff / 3600;
                if (minutes != 0) {
                    label = diff + " Hours " + minutes + " Minutes";
                } else {
                    label = diff + " Hours";
                }
            } else if (diff > 60) {
                long seconds = diff % 60;
                diff = diff / 60;
                if (seconds != 0) {
                    label = diff + " Minutes " + seconds + " Seconds";
                } else {
                    label = diff + " Minutes";
                }
            }
            // The left label shows the start time in the default Date format. With system stamps
            // off, both labels are cleared.
            getTrendChart().setXLeftLabel(new Date(left).toString());
            getTrendChart().getAcop().setXRightLabel(label);
        } else {
            getTrendChart().setXLeftLabel("");
            getTrendChart().getAcop().setXRightLabel("");
        }
    }

    private ChartOptionsPanel2 getChartOptionsPanel() {
        if (chartOptionsPanel == null) {
            chartOptionsPanel = new ChartOptionsPanel2();

            chartOptionsPanel.addPropertyChangeListener("useBestScale", PropertyChangeListenerAdapter.b(bestScale -> {
                    getTrendChart().setBestScale(bestScale);
                    getArrayChart().setBestScale(bestScale);
                    getCorrelationChart().setBestScale(bestScale);
                    // The reload runs on the executor rather than the calling thread. It reloads
                    // every channel so the new best-scale setting takes effect.
                    getEngine().getExecutorService().execute(() -> getEngine().reloadChannels(getEngine().getChannels()));
                }
            ));

            chartOptionsPanel.addPropertyChangeListener("lineDisplayMode", e -> setLineDisplayMode());

            chartOptionsPanel.addPropertyChangeListener("chubbyLines", PropertyChangeListenerAdapter.b(getTrendChart()::setChubbyLines));

            chartOptionsPanel.addPropertyChangeListener("textSelected", PropertyChangeListenerAdapter.b(getTrendChart()::setPrintText));

            chartOptionsPanel.addPropertyChangeListener("absoluteView", PropertyChangeListenerAdapter.notb(getEngine()::setNormalizedMode));

            chartOptionsPanel.addPropertyChangeListener("showTolerance", PropertyChangeListenerAdapter.b(getTrendChart()::setShowTolerance));

            // One panel property feeds several targets. The grid setting goes to all three charts,
            // and the extra-digits setting to six components.
            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getTrendChart()::setShowGrid));
            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getArrayChart()::setShowGrid));
            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getCorrelationChart()::setShowGrid));

            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getTracesTablePanel()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getSelectedTracePanel()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getTrendChart()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getCorrelationChart()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getArrayChart()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getChartScalePanel()::setExtraDigits));

            // These values are set after the listeners are registered, so any change events these
            // setters fire reach the charts. A null line mode selects the default line mode.
            chartOptionsPanel.setUseBestScale(true);
            chartOptionsPanel.setShowGrid(true);
            chartOptionsPanel.setLineDisplayMode(null);

        }
        return chartOptionsPanel;
    }

    private void setLineDisplayMode() {
        // A null mode means the default line mode, with both flags set.
        if (chartOptionsPanel.getLineDisplayMode() != null) {
            getTrendChart().setLineDisplayMode(chartOptionsPanel.getLineDisplayMode());
        } else {
            getTrendChart().setDefaultLineMode(true, true);
        }
    }

    private DataOptionDialog getDataOptionDialog() {
        if (dataOptionDialog == null) {
            dataOptionDialog = new DataOptionDialog(getEngine(), getTrendChart());
            dataOptionDialog.setLocationRelativeTo(this);
            // Marks that the next span change comes from autoscaling, so spanChanged skips its
            // reload.
            dataOptionDialog.addActionListener(ActionAdapter.command("autoscale", e -> {
                    xAutoScale = true;
                }
            ));
        }
        return dataOptionDialog;
    }

    @Override
    protected JMenuBar getApplicationMenuBar() {
        // The menu bar is built once, and later calls return the same instance.
        if (menubar == null) {
            menubar = super.getApplicationMenuBar();
            openConfigurationFileMI = new JMenuItem("Open Configuration File...", KeyEvent.VK_O);
            openConfigurationFileMI.addActionListener(e -> {
                if (getConfigFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().openChannelConfiguration(getConfigFileChooser().getSelectedFile());
                }
            });
            saveConfigurationFileMI = new JMenuItem("Save Configuration File...", KeyEvent.VK_S);
            saveConfigurationFileMI.addActionListener(e -> {
                if (getConfigFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().saveConfigurationFile(getConfigFileChooser().getSelectedFile());
                }
            });
            openVisualConfigurationMI = new JMenuItem("Open Visual Configuration File...", KeyEvent.VK_V);
            openVisualConfigurationMI.addActionListener(e -> {
                if (getConfigFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    File f = getConfigFileChooser().getSelectedFile();
                    // The file is read on the executor and applied on the Swing thread. A null
                    // result leaves the current view unchanged.
                    getEngine().getExecutorService().execute(() -> {
                        VisualConfiguration configuration = getEngine().openVisualConfiguration(f);
                        if (configuration == null) {
                            return;
                        }
                        SwingUtilities.invokeLater(() -> {
                            applyVisualConfiguration(configuration);
                        });
                    });
                }
            });
            saveVisualConfigurationMI = new JMenuItem("Save Visual Configuration File...", KeyEvent.VK_C);
            saveVisualConfigurationMI.addActionListener(e -> {
                if (getConfigFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().saveVisualConfigurationFile(getConfigFileChooser().getSelectedFile(), createVisualConfiguration());
                }
            });
            JMenuItem saveSettings = new JMenuItem("Save Settings...");
            saveSettings.addActionListener(e -> {
                getEngine().saveSettings(createArchiverConfig(), false);
            });
            JMenuItem revertSettings = new JMenuItem("Default Settings");
            revertSettings.addActionListener(e -> {
                getEngine().saveSettings(null, true);
            });
            abortMI = new JMenuItem("Abort Activity", KeyEvent.VK_A);
            abortMI.addActionListener(e -> getEngine().abortAll());
            Utilities.addToMenu(fileMenu, new JMenuItem[]{
                getSaveVisibleDataMenuItem(), getSaveAllDataMenuItem(), getSaveInterpolatedDataMenuItem(), getSaveArrayDataMenuItem(),
                null, openConfigurationFileMI, saveConfigurationFileMI, openVisualConfigurationMI, saveVisualConfigurationMI,
                null, saveSettings, revertSettings, null, abortMI, null, getExitMenuItem()
            });
            menubar.add(getNavigateMenu());
            menubar.add(getOptionsMenu());
            menubar.add(helpMenu);
        }
        return menubar;
    }

    @Override
    protected void applyPredefinedSettings(String[] args) {
        // The external application parameters are copied to system properties before the stored
        // settings are applied. The superclass settings are applied last.
        Map<String, String> map = de.pellerio.acop.launcher.Utilities.argsToParameters(args);
        String name = map.get("extApp");
        if (name != null) {
            System.setProperty("extApp", name);
        }
        name = map.get("extAppName");
        if (name != null) {
            System.setProperty("extAppName", name);
        }

        applyArchiverConfiguration(getEngine().loadSettings());

        super.applyPredefinedSettings(args);
    }

    private void applyArchiverConfiguration(ArchiverConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        applyVisualConfiguration(configuration.getVisualConfiguration());
        getEngine().setUseExtendedRange(configuration.isUseExtendedRange());
        getEngine().setUseOpticalZoom(configuration.isUseOpticalZoom());
        getEngine().setUseSystemStamp(configuration.isUseSystemStamp());
        getCentralHistorySelector().setEnableHover(configuration.isShowSources());
        getEngine().getSelector().setLoadHoverData(configuration.isShowSources());
        getEngine().setWarnAboutLogChannels(configuration.isWarnAboutLogChannels());
        // The timespan counts days and may be fractional. It is computed as a double and then
        // truncated to milliseconds. For example, 0.5 gives 43,200,000 ms, which is 12 hours
        // before now.
        DateSpan span = new DateSpan(new Date(System.currentTimeMillis() - (long) (1000D * 60 * 60 * 24 * configuration.getTimespan())), new Date());
        getEngine().setDefaultSpan(configuration.getTimespan());
        getEngine().setSelectedDateSpan(span);
        getTrendChart().setAbsoluteTimeScaleEnabled(configuration.isAbsoluteXScale());
        getTrendChart().setLiveFutureOffset(configuration.getLiveModeTimeOffset());
        getEngine().setLiveDataAppendBufferSize(configuration.getLiveDataAppendBufferSize());
        getEngine().setNumberOfHistoryPoints(configuration.getNumberOfHistoryPoints());
        getEngine().setPollingRate(configuration.getPollingRate());
        getEngine().setPlotAllBitsAtZero(configuration.isPlotBitChannelsAtZero());
        getEngine().setTimeout(configuration.getConnectionTimeout());
        // Any value other than the German locale selects the UK locale.
        getEngine().setSelectedLocale(configuration.isUseGermanLocale() ? Locale.GERMANY : Locale.UK);
    }

    public void applyVisualConfiguration(VisualConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        // All current channels are removed first. If the configuration holds no channels, the
        // engine is left with none. Loaded channels are marked as read from file before they are
        // added.
        getEngine().removeAllChannels();
        Configuration[] configurations = configuration.getChannels();
        if (configurations != null) {
            for (Configuration c : configurations) {
                c.setReadFromFile(true);
            }
            getEngine().addChannels(configurations, null);
        }
        getArrayChart().configure(configuration.getArrayConfiguration());
        getCorrelationChart().configure(configuration.getCorrelationConfiguration());
        getTrendChart().configure(configuration.getTrendConfiguration());

        getChartOptionsPanel().setUseBestScale(configuration.isBestScale());
        getChartOptionsPanel().setShowGrid(configuration.isShowGrid());
        getChartOptionsPanel().setLineDisplayMode(configuration.getDisplayMode());
        // The line mode is applied directly as well, so the trend chart follows the loaded mode
        // even if the panel fires no change event for it.
        setLineDisplayMode();
        getChartOptionsPanel().setChubbyLines(configuration.isChubbyLines());
        getChartOptionsPanel().setExtraDigits(configuration.isExtraDigits());
        getChartOptionsPanel().setTextSelected(configuration.isText());

        getChartOptionsPanel().setAbsoluteView(configuration.isAbsoluteView());
        
        getArrayChartBitsCheckBox().setSelected(configuration.isArrayBitBreakdown());
        getArrayChartLogCombo().setSelectedItem(configuration.getArrayChartAxisStyle());
        getDisplayWindowPanel().setCorrelationSelected(configuration.isShowCorrelationChart());
        getDisplayWindowPanel().setMainSelected(configuration.isShowMainChart());
        getDisplayWindowPanel().setArraySelected(configuration.isShowArrayChart());

        getChartScalePanel().setScaleType(configuration.getScaleType());
        getChartScalePanel().setMax(configuration.getPrimaryMax());
        getChartScalePanel().setMin(configuration.getPrimaryMin());
        getChartScalePanel().setLinLogStyle(configuration.getPrimaryLinLogStyle());
        getChartScalePanel().setSecondaryMax(configuration.getSecondaryMax());
        getChartScalePanel().setSecondaryMin(configuration.getSecondaryMin());

        Configuration arrayC = configuration.getArrayChannel();
        Configuration xCorrC = configuration.getXCorrChannel();
        Configuration yCorrC = configuration.getYCorrChannel();

        // Matching runs after the channels have been added. If several channels match the array
        // entry, the last one stays selected. Because of the else-if chain, a channel that matches
        // the array entry is not checked against the correlation entries.
        ArchiverChannel channels[] = getEngine().getChannels();
        for (ArchiverChannel c : channels) {
            if (ArchiverEngine.belongTogether(arrayC, c)) {
                getTracesTablePanel().setSelectedChannel(new ArchiverChannel[]{c});
                getEngine().setSelectedChannel(c);
            } else if (ArchiverEngine.belongTogether(xCorrC, c)) {
                getTracesTablePanel().setCorrXChannel(c);
            } else if (ArchiverEngine.belongTogether(yCorrC, c)) {
                getTracesTablePanel().setCorrYChannel(c);
            }
        }
    }
}
