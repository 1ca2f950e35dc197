/*
 * Builds the main Swing window of a trend viewer that plots archived history channels over time,
 * with an optional correlation chart and array chart beside the trend chart and a tabbed control
 * area below. A TrendViewerEngine, created lazily in getEngine, holds the channel list, the
 * selection, the date span, the selector state and a background executor. The frame registers
 * listeners on the engine and its selector, and widgets push user choices back into them. Data
 * loading is handed to the executor service, while channel events are moved onto the Swing thread
 * with invokeLater. Every widget is built by its own lazy getter, so listeners reach one another
 * through getters, and y-axis ranges are kept in step among the trend chart, the chart scale panel
 * and, when locked, the array chart.
 */
package de.pellerio.tine.apps;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.archview.AddedChannelsTableOverview;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverChannel.ArrayPresentation;
import de.pellerio.tine.apps.archview.ArchiverChart;
import de.pellerio.tine.apps.archview.CentralHistorySelector;
import de.pellerio.tine.apps.archview.ChartOptionsPanel2;
import de.pellerio.tine.apps.archview.ChartScalePanel;
import de.pellerio.tine.apps.archview.ChartScalePanel.ScaleType;
import de.pellerio.tine.apps.archview.DisplayWindowPanel;
import de.pellerio.tine.apps.archview.HistoryPropertyInfo;
import de.pellerio.tine.apps.archview.MachineData;
import de.pellerio.tine.apps.archview.SelectedTracePanel;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.archview.TArchiverSelector.Bit;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.RadioButtonIcon;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.CorrelationChart;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.ReferencePanel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.CorrelationLinLogStyle;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.MulticastMessenger;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.trendview.TrendViewerEngine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Main frame parameterised on TrendViewerEngine; all its components are created on first request
 * by the private getters below, so the order in which getters are first called decides when each
 * set of listeners gets registered.
 */
public class TrendChartViewer extends AbstractFrame<TrendViewerEngine> {

    private static final long serialVersionUID = 1L;

    private static final String APPLICATION_NAME = "Trend Chart Viewer";

    /**
     * Created on the first getEngine call and reused afterwards; it stays null until then.
     */
    private TrendViewerEngine engine;

    private JSplitPane mainSplitPane;

    private ArchiverChart trendChart;

    private CorrelationChart correlationChart;
    private ArrayChart<ArchiverChannel> arrayChart;

    private JSplitPane controlPanel;
    private AddedChannelsTableOverview tracesTablePanel;
    private JTabbedPane controlTabs;
    private DateSelector dateSelector;
    /**
     * Widget for choosing server, tag, device, subdevice and bit; its choices reach the engine's
     * selector only while the engine browses local history.
     */
    private CentralHistorySelector<HistoryPropertyInfo> localHistorySelector;

    private SelectedTracePanel selectedTracePanel;
    private ChartScalePanel chartScalePanel;
    private ChartOptionsPanel2 chartOptionsPanel;

    private JPanel correlationChartOptionsPanel;
    private JComboBox<CorrelationLinLogStyle> correlationChartLogCombo;

    private JPanel arrayChartOptionsPanel;
    private JComboBox<LinLogStyle> arrayChartLogCombo;
    private JCheckBox arrayChartBitsCheckBox;
    private JCheckBox arrayChartLockCheckBox;

    private DisplayWindowPanel displayWindowPanel;
    private ReferencePanel referencePanel;

    private JFileChooser configFileChooser;
    private JFileChooser csvFileChooser;

    /**
     * The menu item fields are filled while getApplicationMenuBar builds the File menu.
     */
    private JMenuItem saveVisibleDataMI;

    private JMenuItem saveConfigurationFileMI;

    private JMenuItem openConfigurationFileMI;

    private JMenuItem abortMI;

    private JMenu navigateMenu;

    /**
     * Listener attached to the single selected channel only; it is moved from the old selection to
     * the new one by the engine's selectedChannel listener.
     */
    private PropertyChangeListener selectedChannelListener;
    /**
     * When true, the array chart copies the trend chart's y range, taking the secondary range if
     * the array channel uses the secondary axis and the primary range otherwise. The Lock Axis
     * check box writes this flag and starts out selected.
     */
    private boolean lockYAxisToMainChart = true;
    /**
     * Listener attached to every channel as it is added and detached as it is removed; it re-runs
     * the default scale when limits, style or visibility change.
     */
    private PropertyChangeListener allChannelListener;

    /**
     * Each call returns a new consumer; dropped graph parameters are added through the executor so
     * the drop handler on the Swing thread does not wait for the engine to connect the channel.
     */
    private Consumer<AcopGraphParameters> getDnDListener() {
        return parameters -> getEngine().getExecutorService().execute(
                () -> getEngine().addChannel(parameters));
    }

    /**
     * Passes null arguments to the other constructor, so startup then depends only on what the
     * superclass does with a null array.
     */
    public TrendChartViewer() {
        this(null);
    }

    /**
     * The superclass constructor runs first with the arguments; initialize then builds the window
     * on top of it.
     */
    public TrendChartViewer(String[] args) {
        super(args);
        initialize();
    }

    protected String getApplicationName() {
        return APPLICATION_NAME;
    }

    /**
     * Sizes the window, sets icon and title, copies the engine's date span into the date selector
     * and starts listening for channels sent by other applications.
     */
    private void initialize() {
        setSize(1025, 768);
        setIconImage(Utilities.getImage("trendviewer.png"));
        // A title already set, for instance by the superclass from the arguments, is kept; only a
        // null or blank title is replaced with the application name.
        if (getTitle() == null || getTitle().trim().isEmpty()) {
            setTitle(APPLICATION_NAME);
        }
        // getEngine creates the engine on first use, so the date selector starts with whatever
        // span the engine begins with.
        getDateSelector().setSelectedDateSpan(getEngine().getSelectedDateSpan());
        // channels announced by other applications via multicast are added to this viewer
        new MulticastMessenger(MulticastMessengerPort).addActionListener(e -> {
            // The action command of the received message is taken as the connection string for
            // ConnectionParameters; the channel is added on the executor because adding connects
            // to the data source.
            getEngine().getExecutorService().execute(
                () -> getEngine().addChannel(
                    new AcopGraphParameters(new ConnectionParameters(e.getActionCommand()))));
        });
    }

    /**
     * Derived from the control panel's current y position: 58 plus half of it, so a control panel
     * at y = 400 gives 258.
     */
    protected int getOverlayPositionY() {
        return 58 + getControlPanel().getY() / 2;
    }

    /**
     * Built once; the filter accepts directories so the user can move between folders, and files
     * whose path ends in .csv in any letter case, since the path is lowered first (DATA.CSV
     * passes).
     */
    private JFileChooser getCSVFileChooser() {
        if (csvFileChooser == null) {
            csvFileChooser = new JFileChooser();
            FileFilter filter = new SimpleFileFilter("CSV data file",
                    f -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".csv"));
            csvFileChooser.addChoosableFileFilter(filter);
            csvFileChooser.setFileFilter(filter);
        }
        return csvFileChooser;
    }

    /**
     * Places the three charts in one GridBagLayout row with equal weights; GridBagLayout skips
     * invisible components, so the correlation and array charts, which start hidden, take space
     * only once shown.
     */
    @Override
    protected JSplitPane getContentPanel() {
        if (mainSplitPane == null) {
            JPanel p = new JPanel(new GridBagLayout());
            p.add(getTrendChart(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            p.add(getCorrelationChart(), Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            p.add(getArrayChart(), Utilities.gbc(2, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            // A zero minimum size lets the one-touch divider collapse the charts area completely.
            p.setMinimumSize(new Dimension(0, 0));

            mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            mainSplitPane.setOneTouchExpandable(true);
            mainSplitPane.setTopComponent(p);
            mainSplitPane.setBottomComponent(getControlPanel());
            // Resize weight 0.7 gives 70 % of any extra height to the charts and 30 % to the
            // controls.
            mainSplitPane.setResizeWeight(0.7);
            mainSplitPane.setContinuousLayout(true);
            mainSplitPane.setDividerLocation(380);
        }
        return mainSplitPane;
    }

    /**
     * Trace table on the left and control tabs on the right; resize weight 0.75 hands three
     * quarters of extra width to the table.
     */
    private JSplitPane getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            controlPanel.setOneTouchExpandable(true);
            controlPanel.setLeftComponent(getTracesTablePanel());
            controlPanel.setRightComponent(getControlTabs());
            controlPanel.setResizeWeight(0.75);
            controlPanel.setContinuousLayout(true);
            controlPanel.setDividerLocation(512);
            controlPanel.setMinimumSize(new Dimension(0, 0));

        }
        return controlPanel;
    }

    /**
     * Builds the table of added channels and reacts to its commands: refreshAll reloads every
     * channel over the visible time window, while corrX and corrY pick the correlation chart's
     * axis channels.
     */
    private AddedChannelsTableOverview getTracesTablePanel() {
        if (tracesTablePanel == null) {
            tracesTablePanel = new AddedChannelsTableOverview(getEngine(), false);
            tracesTablePanel.setMinimumSize(new Dimension(0, 0));
            tracesTablePanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String command = e.getActionCommand();
                    if ("refreshAll".equals(command)) {
                        long start = 0L;
                        long stop = 0L;
                        // The window to reload is the zoomed x range converted to UTC when the
                        // chart is zoomed, otherwise the chart's whole date span in milliseconds.
                        if (getTrendChart().isZoomed()) {
                            start = Utilities.toUTC(getTrendChart().getZoomedMin());
                            stop = Utilities.toUTC(getTrendChart().getZoomedMax());
                        } else {
                            DateSpan span = getTrendChart().getDateSpan();
                            start = span.getStartingDate().getTime();
                            stop = span.getFinishingDate().getTime();
                        }
                        // Copies into final locals because the lambda below may only capture
                        // effectively final variables.
                        final long s = start;
                        final long en = stop;
                        getEngine().getExecutorService().execute(() -> {
                            // The chart is suspended while channels reload and resumed when
                            // reloadChannels returns.
                            getTrendChart().setSuspended(true);
                            getEngine().reloadChannels(getEngine().getChannels(), s, en);
                            getTrendChart().setSuspended(false);

                        });
                    } else {
                        if ("corrX".equals(command)) {
                            // The axis channel is set on the executor, and the axis style is
                            // recomputed afterwards from both chosen channels.
                            getEngine().getExecutorService().execute(() -> {
                                getCorrelationChart().setXChannel(getTracesTablePanel().getCorrXChannel());
                                updateAxis();
                            });
                        } else {
                            if ("corrY".equals(command)) {
                                getEngine().getExecutorService().execute(() -> {
                                    getCorrelationChart().setYChannel(getTracesTablePanel().getCorrYChannel());
                                    updateAxis();
                                });
                            }
                        }
                    }

                }

                // Derives the correlation chart's axis style from the two chosen channels.
                // REAL_LOG counts as LOG, so an x channel in REAL_LOG and a y channel in LIN gives
                // LogLin. Nothing happens until both channels are chosen, and a style other than
                // LIN or LOG leaves the axis style as it was.
                private void updateAxis() {
                    ArchiverChannel xchannel = (ArchiverChannel) getTracesTablePanel().getCorrXChannel();
                    ArchiverChannel ychannel = (ArchiverChannel) getTracesTablePanel().getCorrYChannel();
                    if (xchannel != null && ychannel != null) {
                        LinLogStyle xstyle = xchannel.getStyle();
                        LinLogStyle ystyle = ychannel.getStyle();
                        if (xstyle == LinLogStyle.REAL_LOG)
                            xstyle = LinLogStyle.LOG;
                        if (ystyle == LinLogStyle.REAL_LOG)
                            ystyle = LinLogStyle.LOG;
                        if (xstyle == LinLogStyle.LOG && ystyle == LinLogStyle.LOG) {
                            getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLog);
                        } else if (xstyle == LinLogStyle.LOG && ystyle == LinLogStyle.LIN) {
                            getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLin);
                        } else if (xstyle == LinLogStyle.LIN && ystyle == LinLogStyle.LOG) {
                            getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLog);
                        } else if (xstyle == LinLogStyle.LIN && ystyle == LinLogStyle.LIN) {
                            getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLin);
                        }
                    }
                }
            });
            tracesTablePanel.setLiveMode(true);
        }
        return tracesTablePanel;
    }

    /**
     * Builds four tabs: Selector, Chart & Trace, Time Span and View; Selector is the one shown at
     * start.
     */
    private JTabbedPane getControlTabs() {
        if (controlTabs == null) {
            controlTabs = new JTabbedPane();

            JPanel selectorPanel = new JPanel(new GridBagLayout());
            selectorPanel.add(getLocalHistorySelector(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            selectorPanel.setMinimumSize(new Dimension(1, 30));
            controlTabs.add("Selector", selectorPanel);

            JPanel stp = new JPanel(new GridBagLayout());
            stp.add(getSelectedTracePanel(),
                    Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 1, 1, 1, 1, 150, 0));

            JPanel p = new JPanel(new GridBagLayout());
            p.setBorder(BorderFactory.createTitledBorder("Chart Scale"));
            p.add(getChartScalePanel(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
            // The scale column gets a small weight of 0.08, and the options column below gets
            // weight 0, so it keeps its preferred width.
            stp.add(p, Utilities.gbc(1, 0, 1, 1, 0.08, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, 1));

            JPanel pp = new JPanel(new GridBagLayout());
            pp.add(getChartOptionsPanel(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
            pp.setBorder(BorderFactory.createTitledBorder("Chart Options"));
            stp.add(pp, Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, 1));
            stp.setMinimumSize(new Dimension(1, 30));

            controlTabs.add("Chart & Trace", stp);
            controlTabs.add("Time Span", getDateSelector());

            // The View tab: the left column stacks the window toggles and the array and
            // correlation options, and the right column holds the array presentation and reference
            // controls.
            JPanel viewMovie = new JPanel(new GridBagLayout());
            viewMovie.setMinimumSize(new Dimension(1, 30));
            JPanel left = new JPanel(new GridBagLayout());

            left.add(getDisplayWindowPanel(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 4, 0, 2));
            left.add(getArrayChartOptions(), Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 1, 4, 0, 2));
            // Vertical weight 1 on the last left-column item takes up the spare height, which
            // keeps the stack above it pinned to the top.
            left.add(getCorrelectionChartOptions(),
                    Utilities.gbc(0, 2, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 1, 4, 0, 2));
            JPanel arrayOptions = new JPanel(new GridBagLayout());

            arrayOptions.add(getArrayPresentationPanel(),
                    Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 2));
            arrayOptions.add(getReferencePanel(),
                    Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 2, 4, 2));
            arrayOptions.setBorder(BorderFactory.createTitledBorder("Array Options"));

            JPanel right = new JPanel(new GridBagLayout());
            right.add(arrayOptions, Utilities.gbc(1, 0, 1, 2, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, 0, 2, 2, 4));

            viewMovie.add(left, Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
            viewMovie.add(right, Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
            controlTabs.add("View", viewMovie);
            controlTabs.setSelectedComponent(selectorPanel);
            controlTabs.setMinimumSize(new Dimension(0, 0));
        }
        return controlTabs;
    }

    /**
     * Radio buttons choosing how an array channel's histogram is grouped; they are created inside
     * getArrayPresentationPanel.
     */
    private JPanel arrayPresentationPanel;
    private JRadioButton allDevicesBox;
    private JRadioButton devicesOfSubdeviceBox;
    private JRadioButton subdevicesOfDeviceBox;

    /**
     * Creates the presentation panel; each button, when selected, sets the matching
     * ArrayPresentation on the array chart's current channel, and Optional skips this when the
     * chart has no channel.
     */
    private JPanel getArrayPresentationPanel() {
        if (arrayPresentationPanel == null) {
            arrayPresentationPanel = new JPanel(new FlowLayout()) {
                private static final long serialVersionUID = 1L;

                @Override
                public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    // JPanel.setEnabled does not reach child components, so the override passes
                    // the state on to the three buttons; the buttons have to be assigned before
                    // this runs, and the first explicit call comes after they are built below.
                    Arrays.asList(allDevicesBox, devicesOfSubdeviceBox, subdevicesOfDeviceBox).forEach(c -> c.setEnabled(enabled));
                }
            };
            allDevicesBox = new JRadioButton("All Devices");
            allDevicesBox.setToolTipText("Display Historgram of All Devices and Subdevices");
            allDevicesBox.addItemListener(ItemListenerAdapter.selected(e -> {
                Optional.ofNullable(getArrayChart().getChannel())
                    .ifPresent(c -> c.setArrayPresentation(ArchiverChannel.ArrayPresentation.ALL));
            }));
            devicesOfSubdeviceBox = new JRadioButton("Devices");
            devicesOfSubdeviceBox.setToolTipText("Display Histogram of All Devices For Selected Subdevice");
            devicesOfSubdeviceBox.addItemListener(ItemListenerAdapter.selected(e -> {
                Optional.ofNullable(getArrayChart().getChannel())
                    .ifPresent(c -> c.setArrayPresentation(ArchiverChannel.ArrayPresentation.DEVICES));
            }));
            subdevicesOfDeviceBox = new JRadioButton("Subdevices");
            subdevicesOfDeviceBox.setToolTipText("Display Histogram of All Subdevices For Selected Device");
            subdevicesOfDeviceBox.addItemListener(ItemListenerAdapter.selected(e -> {
                Optional.ofNullable(getArrayChart().getChannel())
                    .ifPresent(c -> c.setArrayPresentation(ArchiverChannel.ArrayPresentation.SUBDEVICES));
            }));
            AdvancedButtonGroup.of(new AbstractButton[] { allDevicesBox, devicesOfSubdeviceBox,
                    subdevicesOfDeviceBox });
            // Selecting All Devices here fires its listener; the Optional guard covers the array
            // chart still having no channel.
            allDevicesBox.setSelected(true);
            Utilities.addToGridPanel(arrayPresentationPanel,
                    new Component[] { allDevicesBox, devicesOfSubdeviceBox, subdevicesOfDeviceBox });
            // Starts disabled; the selectedChannel listener enables it for a single selected
            // channel that has a subdevice name.
            arrayPresentationPanel.setEnabled(false);
        }
        return arrayPresentationPanel;
    }

    /**
     * Stacks the axis-scale label and combo, the Bit Breakdown box and the Lock Axis box in rows 0
     * to 3 of one column.
     */
    private JPanel getArrayChartOptions() {
        if (arrayChartOptionsPanel == null) {
            arrayChartOptionsPanel = new JPanel(new GridBagLayout());
            arrayChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Array Chart Options"));
            arrayChartOptionsPanel.add(new JLabel("Axis Scale:"),
                    Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 1, 2, 1));
            arrayChartOptionsPanel.add(getArrayChartLogCombo(),
                    Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 1, 2, 1));
            arrayChartOptionsPanel.add(getArrayChartBitsCheckBox(),
                    Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 1, 2, 1));
            arrayChartOptionsPanel.add(getArrayChartAxisLockCheckBox(),
                    Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 1, 2, 1));
        }
        return arrayChartOptionsPanel;
    }

    /**
     * Holds the label and combo for the correlation chart's X-Y axis scale.
     */
    private JPanel getCorrelectionChartOptions() {
        if (correlationChartOptionsPanel == null) {
            correlationChartOptionsPanel = new JPanel(new GridBagLayout());
            correlationChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Corr. Chart Options"));
            correlationChartOptionsPanel.add(new JLabel("Axis Scale (X-Y):"),
                    Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 1, 2, 1));
            correlationChartOptionsPanel.add(getCorrChartLogCombo(),
                    Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 1, 2, 1));
        }
        return correlationChartOptionsPanel;
    }

    /**
     * Maps each combo choice to the correlation axis style of the same name. The chart's axisStyle
     * listener writes the combo back, and JComboBox fires no item event when the item is already
     * selected, which keeps the two from looping.
     */
    private JComboBox<CorrelationLinLogStyle> getCorrChartLogCombo() {
        if (correlationChartLogCombo == null) {
            correlationChartLogCombo = new JComboBox<>(CorrelationLinLogStyle.values());
            Utilities.setFixedSize(correlationChartLogCombo, new Dimension(10, 21));
            correlationChartLogCombo.addItemListener(ItemListenerAdapter.sel(e -> {
                if (e == CorrelationLinLogStyle.LINLIN) {
                    getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLin);
                } else if (e == CorrelationLinLogStyle.LINLOG) {
                    getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLog);
                } else if (e == CorrelationLinLogStyle.LOGLIN) {
                    getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLin);
                } else if (e == CorrelationLinLogStyle.LOGLOG) {
                    getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLog);
                }
            }));
        }
        return correlationChartLogCombo;
    }

    /**
     * LIN gives a linear time axis on the array chart; every other entry gives a logarithmic one.
     */
    private JComboBox<LinLogStyle> getArrayChartLogCombo() {
        if (arrayChartLogCombo == null) {
            arrayChartLogCombo = new JComboBox<>(LinLogStyle.getValues());
            Utilities.setFixedSize(arrayChartLogCombo, new Dimension(10, 21));
            arrayChartLogCombo.addItemListener(ItemListenerAdapter.sel(e -> {
                getArrayChart().setAxisStyle(e == LinLogStyle.LIN ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog);
            }));
        }
        return arrayChartLogCombo;
    }

    /**
     * The breakdown flag is written to the selected channel only when exactly one channel is
     * selected; with none or several selected, the click changes nothing in the engine.
     */
    private JCheckBox getArrayChartBitsCheckBox() {
        if (arrayChartBitsCheckBox == null) {
            arrayChartBitsCheckBox = new JCheckBox("Bit Breakdown");
            arrayChartBitsCheckBox.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
                ArchiverChannel[] channels = getEngine().getSelectedChannel();
                if (channels.length == 1) {
                    channels[0].setArrayBitBreakdown(selected);
                }
            }));
            arrayChartBitsCheckBox.setEnabled(false);
        }
        return arrayChartBitsCheckBox;
    }

    /**
     * Toggling stores the lock flag and re-runs defaultScale, which resets zoom on both charts and
     * recomputes the ranges.
     */
    private JCheckBox getArrayChartAxisLockCheckBox() {
        if (arrayChartLockCheckBox == null) {
            arrayChartLockCheckBox = new JCheckBox("Lock Axis");
            arrayChartLockCheckBox.setToolTipText("Lock the Vertical Axis to the Main Chart Axis");
            arrayChartLockCheckBox.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
                lockYAxisToMainChart = selected;
                defaultScale();
            }));
            // The box starts unselected, so this fires the listener and runs defaultScale as soon
            // as the box is built; the field itself already starts true.
            arrayChartLockCheckBox.setSelected(true);
        }
        return arrayChartLockCheckBox;
    }

    private SelectedTracePanel getSelectedTracePanel() {
        if (selectedTracePanel == null) {
            selectedTracePanel = new SelectedTracePanel(getEngine());
        }
        return selectedTracePanel;
    }

    /**
     * Builds the history selector, which starts with ALL_BIT as its only bit, and forwards each
     * selection to the engine's selector.
     */
    private CentralHistorySelector<HistoryPropertyInfo> getLocalHistorySelector() {
        if (localHistorySelector == null) {
            localHistorySelector = new CentralHistorySelector<>("Server", true, false, false,
                    true, false);
            localHistorySelector.setBits(new Bit[] { Bit.ALL_BIT }, false);
            localHistorySelector.setSelectedBit(Bit.ALL_BIT);

            // Shared guard: selector events reach the engine only while the engine's history
            // browsing type is local history.
            Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType().isLocalHistory();

            localHistorySelector.addPropertyChangeListener("selectedSubsystem", PropertyChangeAdapter.condition(cond,
                PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedServer)));
            localHistorySelector.addPropertyChangeListener("selectedTag", PropertyChangeAdapter.condition(cond,
                PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedTag)));
            localHistorySelector.addPropertyChangeListener("selectedDevice", PropertyChangeAdapter.condition(cond,
                PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedDevice)));
            localHistorySelector.addPropertyChangeListener("selectedBit", PropertyChangeAdapter.condition(cond,
                PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedBit)));
            localHistorySelector.addPropertyChangeListener("selectedPollingRate", PropertyChangeAdapter.condition(cond,
                PropertyChangeListenerAdapter.i(getEngine()::setSelectedPollingRate)));
            localHistorySelector.addPropertyChangeListener("selectedSubdevice", PropertyChangeAdapter.condition(cond,
                PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedSubdevice)));

            // Handles the add commands. Field and bit are read on the Swing thread when the button
            // is pressed, while the other selector values are read later inside the background
            // jobs.
            localHistorySelector.addActionListener(e -> {
                TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
                TArchiverSelector.Bit bit = getEngine().getSelector().getSelectedBit();
                if (e.getActionCommand().equals("addSelection")) {
                    // Adds the current selection; nothing is added if no machine is selected.
                    getEngine().getExecutorService().execute(() -> {
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null)
                            return;
                        if (getEngine().getSelector().getSelectedSubdevice() != null) {
                            TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
                            int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
                            int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());
                            // The flat array index is row-major over device and subdevice: with 4
                            // subdevices, device index 2 and subdevice index 1 give 4 × 2 + 1 = 9.
                            int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
                            getEngine().addChannel(machine.getMachine(),
                                    getEngine().getSelector().getSelectedServer(),
                                    getEngine().getSelector().getSelectedDevice(),
                                    getEngine().getSelector().getSelectedTag(), deviceIndex, index, false,
                                    getEngine().getSelector().getSelectedSubdevice(), dsd, field, bit);
                        } else
                            getEngine().addChannel(machine.getMachine(), getEngine().getSelector().getSelectedServer(),
                                    getEngine().getSelector().getSelectedDevice(),
                                    getEngine().getSelector().getSelectedTag(),
                                    Utilities.extractDeviceIndex(getEngine().getSelector().getAvailableDevices(),
                                            getEngine().getSelector().getSelectedDevice()),
                                    0, false, null, null, field, bit);
                    });
                } else if (e.getActionCommand().equals("addAll")) {
                    // Adds one channel per available device; the check and the confirmation dialog
                    // run on the Swing thread before any work is scheduled.
                    String[] devices = getEngine().getSelector().getAvailableDevices();
                    if (devices == null) {
                        return;
                    }
                    // More than 25 devices asks for confirmation. Any answer but Yes, closing the
                    // dialog included, cancels.
                    if (devices.length > 25) {
                        int ans = JOptionPane.showConfirmDialog(this,
                                "You are about to add " + devices.length + " channels. Are you sure?",
                                "Too Many Channels", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ans != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    getEngine().getExecutorService().execute(() -> {
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null)
                            return;
                        getEngine().addChannels(machine.getMachine(), getEngine().getSelector().getSelectedServer(),
                                devices, getEngine().getSelector().getSelectedTag(),
                                false, field);
                    });
                } else if (e.getActionCommand().equals("addAllBits")) {
                    // Adds a channel for every available bit of the selected device, with the same
                    // confirmation threshold as addAll.
                    TArchiverSelector.Bit[] bits = getEngine().getSelector().getAvailableBits();
                    if (bits == null) {
                        return;
                    }
                    if (bits.length > 25) {
                        int ans = JOptionPane.showConfirmDialog(this,
                                "You are about to add " + (bits.length - 1) + " channels. Are you sure?",
                                "Too Many Channels", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ans != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    getEngine().getExecutorService().execute(() -> {
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null)
                            return;
                        String context = machine.getMachine();
                        String server = getEngine().getSelector().getSelectedServer();
                        String dataServer = server;
                        HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
                        String device = getEngine().getSelector().getSelectedDevice();
                        String devices[] = getEngine().getSelector().getAvailableDevices();
                        getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
                    });
                } else if (e.getActionCommand().equals("addAllActiveBits")) {
                    // Same as addAllBits, but only with the bits the selector reports as active.
                    TArchiverSelector.Bit[] bits = getEngine().getSelector().getActiveBits();
                    if (bits == null) {
                        return;
                    }
                    if (bits.length > 25) {
                        int ans = JOptionPane.showConfirmDialog(this,
                                "You are about to add " + (bits.length - 1) + " channels. Are you sure?",
                                "Too Many Channels", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ans != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    getEngine().getExecutorService().execute(() -> {
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null)
                            return;
                        String context = machine.getMachine();
                        String server = getEngine().getSelector().getSelectedServer();
                        String dataServer = server;
                        HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
                        String device = getEngine().getSelector().getSelectedDevice();
                        String devices[] = getEngine().getSelector().getAvailableDevices();
                        getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
                    });
                } else if (e.getActionCommand().equals("addAllDevices")) {
                    // Adds the selected subdevice for every device, passing the subdevice index
                    // and the number of subdevices, the same two values that form the flat index
                    // in addSelection. No confirmation is asked here.
                    getEngine().getExecutorService().execute(() -> {
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null)
                            return;
                        String context = machine.getMachine();
                        String server = getEngine().getSelector().getSelectedServer();
                        String dataServer = server;
                        HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
                        String subdevice = getEngine().getSelector().getSelectedSubdevice();
                        TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
                        int subdeviceIndex = dsd.getSubdeviceIndex(subdevice);
                        String devices[] = getEngine().getSelector().getAvailableDevices();
                        String subdevices[] = dsd.subdevices;
                        getEngine().addChannelsForSubdevice(context, server, dataServer, property, subdevice,
                                subdeviceIndex, devices, subdevices.length, dsd, field);
                    });
                } else if (e.getActionCommand().equals("addAllSubdevices")) {
                    // Adds every subdevice of the selected device, passing the device index with
                    // the subdevice and device lists; this case asks for no confirmation either.
                    getEngine().getExecutorService().execute(() -> {
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null)
                            return;
                        String context = machine.getMachine();
                        String server = getEngine().getSelector().getSelectedServer();
                        String dataServer = server;
                        HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
                        String device = getEngine().getSelector().getSelectedDevice();
                        TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
                        int deviceIndex = dsd.getDeviceIndex(device);
                        String subdevices[] = dsd.subdevices;
                        String devices[] = getEngine().getSelector().getAvailableDevices();
                        getEngine().addChannelsForDevice(context, server, dataServer, property, device, deviceIndex,
                                subdevices,
                                devices, dsd, field);
                    });
                }
            });
            localHistorySelector.setMinimumSize(new Dimension(1, 30));
        }
        return localHistorySelector;
    }

    /**
     * User changes of the span go to the engine, and the engine's selectedDateSpan listener writes
     * the span back to this selector and the trend chart.
     */
    private DateSelector getDateSelector() {
        if (dateSelector == null) {
            dateSelector = new DateSelector(true, false, false);
            dateSelector.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getEngine()::setSelectedDateSpan));
            dateSelector.setMinimumSize(new Dimension(1, 30));
            dateSelector.setSelectedDateSpan(getEngine().getSelectedDateSpan());
            dateSelector.setShowDays(true);
            dateSelector.setRecentView(true, false);
            // Starts on the first recent-span button.
            dateSelector.setSelectedRecentButton(0);
        }
        return dateSelector;
    }

    /**
     * Filters for .xml files in any letter case, and preselects "." inside the engine's working
     * folder so the dialog opens in that folder.
     */
    private JFileChooser getConfigFileChooser() {
        if (configFileChooser == null) {
            configFileChooser = new JFileChooser();
            FileFilter configFilter = new SimpleFileFilter("Configuration file (.xml)",
                f -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".xml"));
            configFileChooser.addChoosableFileFilter(configFilter);
            configFileChooser.setFileFilter(configFilter);
            File f = new File(getEngine().getConfigurationHandler().getWorkingFolder(), ".");
            configFileChooser.setSelectedFile(f);
        }
        return configFileChooser;
    }

    /**
     * Links the scale panel to the trend chart: a scale type change goes through applyScaleType,
     * and min/max edits set the primary or secondary y range directly.
     */
    private ChartScalePanel getChartScalePanel() {
        if (chartScalePanel == null) {
            chartScalePanel = new ChartScalePanel();
            chartScalePanel.addPropertyChangeListener("scaleType", PropertyChangeListenerAdapter.p(this::applyScaleType));
            chartScalePanel.addPropertyChangeListener("linLogStyle", PropertyChangeListenerAdapter.p(style -> {
                boolean lin = style == LinLogStyle.LIN;
                AcopGraphStyleEnum acopStyle = lin ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog;
                getTrendChart().setAxisStyle(acopStyle);
                // A logarithmic axis turns reference subtraction off before the option is
                // disabled, so no subtraction stays active while it can't be changed.
                if (!lin) {
                    getReferencePanel().setSubtractReference(lin);
                }
                getReferencePanel().setSubtractReferenceEnabled(lin);
                // The scale type is re-applied because a change of axis style alters the ranges
                // that the default or custom scale produces.
                applyScaleType(chartScalePanel.getScaleType());
            }));
            PropertyChangeListener listener = e -> {
                double min = chartScalePanel.getMin();
                double max = chartScalePanel.getMax();
                getTrendChart().setYRange(min, max);
            };
            chartScalePanel.addPropertyChangeListener("min", listener);
            chartScalePanel.addPropertyChangeListener("max", listener);
            PropertyChangeListener secondaryListener = e -> {
                double min = chartScalePanel.getSecondaryMin();
                double max = chartScalePanel.getSecondaryMax();
                getTrendChart().setSecondaryYRange(min, max);
            };
            chartScalePanel.addPropertyChangeListener("secondaryMin", secondaryListener);
            chartScalePanel.addPropertyChangeListener("secondaryMax", secondaryListener);
        }
        return chartScalePanel;
    }

    /**
     * Resets zoom on both charts, then applies the type: AUTO turns y autoscaling on for both
     * charts and any other type turns it off. DEFAULT and CUSTOM set ranges in absolute view and
     * otherwise switch off per-channel autoscaling.
     */
    private void applyScaleType(ScaleType type) {

        if (getTrendChart().isZoomed()) {
            getTrendChart().resetZoom();
            getArrayChart().resetZoom();
        }
        getTrendChart().setYAutoScale(type == ScaleType.AUTO);
        getArrayChart().setYAutoScale(type == ScaleType.AUTO);
        if (type == ScaleType.DEFAULT) {
            if (getChartOptionsPanel().isAbsoluteView()) {
                defaultScale();
            } else {
                Arrays.stream(getEngine().getChannels()).forEach(c -> c.setAutoScale(false));
            }
        } else if (type == ScaleType.CUSTOM) {
            if (getChartOptionsPanel().isAbsoluteView()) {
                // CUSTOM in absolute view copies the panel's primary limits to the primary axis
                // and its secondary limits to the secondary axis.
                double min = chartScalePanel.getMin();
                double max = chartScalePanel.getMax();
                getTrendChart().setYRange(min, max);
                ArchiverChannel[] channels = getEngine().getSelectedChannel();
                if (channels.length != 0 && channels[0].isUseSecondaryAxis()) {
                    min = chartScalePanel.getSecondaryMin();
                    max = chartScalePanel.getSecondaryMax();
                }
                min = chartScalePanel.getSecondaryMin();
                max = chartScalePanel.getSecondaryMax();
                getTrendChart().setSecondaryYRange(min, max);
            } else {
                Arrays.stream(getEngine().getChannels()).forEach(c -> c.setAutoScale(false));
            }
        }
    }

    /**
     * Binds the three window toggles: main shows or hides the trend chart, correlation switches
     * both the table's correlation mode and the chart's visibility, and array goes through
     * arraySelected.
     */
    private DisplayWindowPanel getDisplayWindowPanel() {
        if (displayWindowPanel == null) {
            displayWindowPanel = new DisplayWindowPanel();
            displayWindowPanel.addPropertyChangeListener("mainSelected", PropertyChangeListenerAdapter.b(getTrendChart()::setVisible));
            displayWindowPanel.addPropertyChangeListener("correlationSelected",
                    PropertyChangeListenerAdapter.b(getTracesTablePanel()::setCorrelation));
            displayWindowPanel.addPropertyChangeListener("correlationSelected",
                    PropertyChangeListenerAdapter.b(getCorrelationChart()::setVisible));

            displayWindowPanel.addPropertyChangeListener("arraySelected", e -> {
                arraySelected();
            });
        }
        return displayWindowPanel;
    }

    /**
     * Chooses the array channel and shows or hides the array chart. A single selected channel is
     * used; otherwise the first channel with more than one device becomes the selection. When
     * shown, the chart, reference panel, combo, bits box and scale follow that channel, and when
     * hidden, they are cleared.
     */
    private void arraySelected() {

        ArchiverChannel[] channels = getEngine().getSelectedChannel();
        ArchiverChannel channel = channels.length == 1 ? channels[0] : null;
        if (channel == null) {
            Optional<ArchiverChannel> ch = Arrays.stream(getEngine().getChannels()).filter(
                c -> c.getDevicesArray().length > 1).findFirst();
            if (ch.isPresent()) {
                channel = ch.get();
                getEngine().setSelectedChannel(channel);
            }
        }
        boolean plotArray = displayWindowPanel.isArraySelected();
        if (channel != null) {
            double data[][] = channel.getTineData();
            // Places the array timestamp at the middle sample of the first data row: 200 samples
            // give index 100.
            if (data != null && data[0].length > 0) {
                channel.setArrayDataTimestamp(channel.getTineData()[0].length / 2);
            }
            if (plotArray) {
                channel.startArrayLive();
            } else {
                channel.stopArrayLive();
            }
        }
        getArrayChart().setVisible(plotArray);
        double[] storedReference = getArrayChart().getStoredReferenceData();
        // The array range starts from the panel's primary limits, or its secondary ones when the
        // channel uses the secondary axis, and applyArrayScale then adjusts it for the scale type.
        if (plotArray) {
            double min = getChartScalePanel().getMin();
            double max = getChartScalePanel().getMax();
            if (channel != null && channel.isUseSecondaryAxis()) {
                min = getChartScalePanel().getSecondaryMin();
                max = getChartScalePanel().getSecondaryMax();
            }
            getArrayChart().setChannel(channel);
            getReferencePanel().setChannel(channel, storedReference != null && storedReference.length > 0);
            if (channel != null) {
                LinLogStyle style = channel.getStyle();
                // The combo offers only LIN and LOG here, so REAL_LOG and any other non-linear
                // style show as LOG.
                getArrayChartLogCombo().setSelectedItem(style == LinLogStyle.LIN ? LinLogStyle.LIN : LinLogStyle.LOG);
            }
            getArrayChartBitsCheckBox().setEnabled(channel != null && channel.getChannelBit() != 32);
            applyArrayScale(min, max);
        } else {
            // Hiding the array view also hides the reference and removes the general mark that
            // tracks the array timestamp on the trend chart.
            getReferencePanel().setDisplayReference(false);
            getTrendChart().removeGeneralMark();
            getArrayChart().setChannel(null);
            getReferencePanel().setChannel(null, storedReference != null && storedReference.length > 0);
            getArrayChartBitsCheckBox().setEnabled(false);
        }
    }

    /**
     * Sets the array chart's y range for the single selected channel and does nothing with zero or
     * several selected. DEFAULT uses the channel's original default limits, and CUSTOM uses the
     * given limits, with NaN replaced by the panel values for the channel's axis. With the lock
     * on, the trend chart's range then replaces either result, except in normalized mode under
     * DEFAULT. AUTO leaves the range alone.
     */
    private void applyArrayScale(double min, double max) {
        ArchiverChannel[] channels = getEngine().getSelectedChannel();
        if (channels.length != 1) {
            return;
        }
        ArchiverChannel channel = channels[0];
        if (getChartScalePanel().getScaleType() == ScaleType.DEFAULT) {
            // The limits are written to the scale panel with false as the second argument, the
            // form this class also uses when mirroring ranges back from the charts.
            getChartScalePanel().setMax(channel.getOriginalDefaultMax(), false);
            getChartScalePanel().setMin(channel.getOriginalDefaultMin(), false);
            if (channel.isUseSecondaryAxis()) {
                getChartScalePanel().setSecondaryMax(channel.getOriginalDefaultMax(), false);
                getChartScalePanel().setSecondaryMin(channel.getOriginalDefaultMin(), false);
            }
            getArrayChart().defaultScale();
            if (lockYAxisToMainChart && !getEngine().isNormalizedMode()) {
                if (getArrayChart().getChannel() != null
                        && getArrayChart().getChannel().isUseSecondaryAxis()) {
                    getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(), getTrendChart().getSecondaryYRangeMax());
                } else {
                    getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                }
            }
        } else if (getChartScalePanel().getScaleType() == ScaleType.CUSTOM) {
            if (Double.isNaN(min)) {
                min = channel.isUseSecondaryAxis() ? getChartScalePanel().getSecondaryMin() : getChartScalePanel().getMin();
            }
            if (Double.isNaN(max)) {
                max = channel.isUseSecondaryAxis() ? getChartScalePanel().getSecondaryMax() : getChartScalePanel().getMax();
            }
            getArrayChart().setYRange(min, max);
            // The locked trend chart range overrides the custom limits just set.
            if (lockYAxisToMainChart) {
                if (getArrayChart().getChannel() != null
                        && getArrayChart().getChannel().isUseSecondaryAxis()) {
                    getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(), getTrendChart().getSecondaryYRangeMax());
                } else {
                    getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                }
            }
        }
    }

    /**
     * Recomputes default ranges from all channels' default limits, one envelope per axis: left
     * channels with 0..10 and -5..3 give -5..10. An axis with no channels falls back to 0..100 on
     * the left or 1..100 on the right. Normalized mode puts the left axis at 0..100, and the date
     * span is restored. With no channels it returns {0, 0} and changes nothing; otherwise it
     * returns the left range.
     */
    private double[] defaultScale() {
        ArchiverChannel[] channels = getEngine().getChannels();
        if (channels.length == 0) {
            return new double[] { 0.0, 0.0 };
        }
        double leftMin = Double.MAX_VALUE;
        double leftMax = -Double.MAX_VALUE;
        double rightMin = Double.MAX_VALUE;
        double rightMax = -Double.MAX_VALUE;
        for (ArchiverChannel c : channels) {
            if (c.isUseSecondaryAxis()) {
                rightMax = Math.max(rightMax, c.getDefaultMax());
                rightMin = Math.min(rightMin, c.getDefaultMin());
            } else {
                leftMax = Math.max(leftMax, c.getDefaultMax());
                leftMin = Math.min(leftMin, c.getDefaultMin());
            }
        }
        boolean reload = getTrendChart().isZoomed();
        // When zoomed, channels are reloaded with the chart suspended before the zoom is reset.
        if (reload) {
            getTrendChart().setSuspended(true);
            getEngine().reloadChannels(getEngine().getChannels());
            getTrendChart().setSuspended(false);
        }
        getTrendChart().resetZoom();
        getArrayChart().resetZoom();
        if (leftMin == Double.MAX_VALUE && leftMax == -Double.MAX_VALUE) {
            leftMin = 0.0;
            leftMax = 100.0;
        }
        if (rightMin == Double.MAX_VALUE && rightMax == -Double.MAX_VALUE) {
            rightMin = 1.0;
            rightMax = 100.0;
        }
        if (getEngine().isNormalizedMode()) {
            getTrendChart().setYRange(0, 100);
        } else {
            getTrendChart().setYRange(leftMin, leftMax);
        }
        getArrayChart().defaultScale();
        getTrendChart().setSecondaryYRange(rightMin, rightMax);
        getTrendChart().setDateSpan(getEngine().getSelectedDateSpan());
        return new double[] { leftMin, leftMax };
    }

    /**
     * Keeps showing and subtracting the reference mutually exclusive: showing it turns subtraction
     * off, and subtracting turns the display off. The trend chart shows a reference mark at the
     * selected channel's reference timestamp while either is active, and the mark is removed when
     * neither is.
     */
    private ReferencePanel getReferencePanel() {
        if (referencePanel == null) {
            referencePanel = new ReferencePanel();
            referencePanel.addPropertyChangeListener("displayReference", PropertyChangeListenerAdapter.b(display -> {
                getArrayChart().setDisplayReference(display);
                if (display && getEngine().getSelectedChannel() != null) {
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
                    // The mark needs exactly one selected channel; with several selected it is
                    // neither set nor removed.
                    if (channels.length == 1) {
                        getTrendChart()
                            .setReferenceMark(Utilities.toTineTime(channels[0].getArrayReferenceTimestamp()));
                        referencePanel.setSubtractReference(false);
                    }
                } else if (!referencePanel.isSubtractReference()) {
                    getTrendChart().removeReferenceMark();
                }

            }));
            referencePanel.addPropertyChangeListener("subtractReference", PropertyChangeListenerAdapter.b(subtract -> {
                getArrayChart().setSubtractReference(subtract);
                if (subtract) {
                    referencePanel.setDisplayReference(false);
                }
                ArchiverChannel[] channels = getEngine().getSelectedChannel();
                if ((subtract || referencePanel.isDisplayReference()) && channels.length > 0) {
                    getTrendChart().setReferenceMark(Utilities.toTineTime(channels[0].getArrayReferenceTimestamp()));
                } else {
                    getTrendChart().removeReferenceMark();
                }
            }));
        }
        return referencePanel;
    }

    /**
     * Starts hidden. A drop adds the dropped channel, and axis style changes are mirrored into the
     * combo, with any style outside the four shown as LINLIN.
     */
    private CorrelationChart getCorrelationChart() {
        if (correlationChart == null) {
            correlationChart = new CorrelationChart();
            correlationChart.setVisible(false);
            correlationChart.addDnDListener(e -> getDnDListener().accept(e.getReceivedData()));
            correlationChart.addPropertyChangeListener("axisStyle", PropertyChangeListenerAdapter.p(style -> {
                if (style == AcopGraphStyleEnum.LinLin) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LINLIN);
                } else if (style == AcopGraphStyleEnum.LinLog) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LINLOG);
                } else if (style == AcopGraphStyleEnum.LogLin) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LOGLIN);
                } else if (style == AcopGraphStyleEnum.LogLog) {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LOGLOG);
                } else {
                    getCorrChartLogCombo().setSelectedItem(CorrelationLinLogStyle.LINLIN);
                }
            }));
        }
        return correlationChart;
    }

    /**
     * Builds the array chart. A click adds the clicked histogram bin as its own channel, and range
     * changes are mirrored into the scale panel while the chart is showing.
     */
    private ArrayChart<ArchiverChannel> getArrayChart() {
        if (arrayChart == null) {
            arrayChart = new ArrayChart();
            arrayChart.addChartMouseListener(ChartMouseAdapter.clicked(e -> {
                ArchiverChannel[] channels = getEngine().getSelectedChannel();
                if (channels.length != 1) {
                    return;
                }
                // A negative bin index is treated as 0; the add happens only when the index falls
                // inside the selected channel's device array.
                int index = e.getHistogramBinIndex() < 0 ? 0 : e.getHistogramBinIndex();
                if (channels[0] != null && channels[0].getDevicesArray() != null
                        && channels[0].getDevicesArray().length > index) {
                    // adds the clicked array element as its own channel and tags it in the array chart
                    getEngine().getExecutorService().execute(() -> {
                        ArchiverChannel c = getEngine().addChannel(channels[0], index);
                        getEngine().setSelectedChannel(c);
                        // The engine call runs on the executor, so tagging the bin with the new
                        // channel's colour is moved back to the Swing thread.
                        SwingUtilities.invokeLater(() -> getArrayChart().tag(index, c.getColor()));
                    });
                }
            }));
            arrayChart.setVisible(false);
            arrayChart.addDnDListener(e -> getDnDListener().accept(e.getReceivedData()));
            arrayChart.addPropertyChangeListener(evt -> {
                if (getArrayChart().isShowing()) {
                    String name = evt.getPropertyName();
                    // In CUSTOM mode, the chart's own range goes into both the primary and
                    // secondary panel fields; otherwise the panel shows the selected channel's
                    // original default limits.
                    if (getChartScalePanel().getScaleType() == ScaleType.CUSTOM) {
                        if ("yRangeMax".equals(name)) {
                            getChartScalePanel().setMax(arrayChart.getYRangeMax(), true);
                            getChartScalePanel().setSecondaryMax(arrayChart.getYRangeMax(), true);
                        } else if ("yRangeMin".equals(name)) {
                            getChartScalePanel().setMin(arrayChart.getYRangeMin(), true);
                            getChartScalePanel().setSecondaryMin(arrayChart.getYRangeMin(), true);
                        }
                    } else {
                        ArchiverChannel[] channels = getEngine().getSelectedChannel();
                        if (channels.length > 0) {
                            if ("yRangeMax".equals(name)) {
                                getChartScalePanel().setMax(channels[0].getOriginalDefaultMax(), false);
                                getChartScalePanel().setSecondaryMax(channels[0].getOriginalDefaultMax(), false);
                            } else if ("yRangeMin".equals(name)) {
                                getChartScalePanel().setMin(channels[0].getOriginalDefaultMin(), false);
                                getChartScalePanel().setSecondaryMin(channels[0].getOriginalDefaultMin(), false);
                            }
                        }
                    }
                }
            });
        }
        return arrayChart;
    }

    /**
     * Builds the trend chart. Mouse movement updates the table's values at the cursor time, zooms
     * are turned into scale or span changes, and y range changes are copied to the scale panel
     * and, when locked, to the array chart.
     */
    private ArchiverChart getTrendChart() {
        if (trendChart == null) {
            trendChart = new ArchiverChart(getEngine());
            trendChart.setAxisTraceVisible(true);
            trendChart.addChartMouseListener(new ChartMouseAdapter() {
                @Override
                public void chartMouseMoved(ChartMouseEvent event) {
                    getTracesTablePanel().updateValueTimestamp(Utilities.toUTC(event.getXValue()));
                }

                @Override
                public void chartZoomed(ChartMouseEvent e) {
                    DateSpan newd = e.getDateSpan();
                    DateSpan oldd = getTrendChart().getDateSpan();
                    // A zoom whose end reaches or passes the current end turns into a new recent
                    // span: the zoom is undone, the zoomed y ranges become custom limits, and the
                    // span runs from the new start to the old end. An old end of 12:00 and a new
                    // start of 10:30 give 90 minutes.
                    if (newd.getFinishingDate().getTime() >= oldd.getFinishingDate().getTime()) {
                        double max = getTrendChart().getZoomedMaxY();
                        double min = getTrendChart().getZoomedMinY();
                        double smax = getTrendChart().getZoomedSecondaryYMax();
                        double smin = getTrendChart().getZoomedSecondaryYMin();
                        getTrendChart().resetZoom();
                        // The zoomed ranges are read before resetZoom and applied afterwards,
                        // since resetting would otherwise lose them.
                        getChartScalePanel().setScaleType(ScaleType.CUSTOM);
                        getChartScalePanel().setMax(max);
                        getChartScalePanel().setMin(min);
                        getChartScalePanel().setSecondaryMax(smax);
                        getChartScalePanel().setSecondaryMin(smin);
                        getDateSelector().setRecentSpan(
                                (int) ((oldd.getFinishingDate().getTime() - newd.getStartingDate().getTime())
                                        / 60000L));
                        if (lockYAxisToMainChart) {
                            ArchiverChannel channel = getArrayChart().getChannel();
                            if (channel != null && channel.isUseSecondaryAxis()) {
                                getArrayChart().setYRange(smin, smax);
                            } else {
                                getArrayChart().setYRange(min, max);
                            }
                        }
                    } else {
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
                        // Inside a zoom, the forced fraction is one hundredth of the zoomed y
                        // height: y 20..70 gives 0.5. When the zoom has been undone it goes back
                        // to 1.0, and the default scale is re-applied in DEFAULT mode.
                        if (trendChart.isZoomed()) {
                            getSelectedTracePanel()
                                    .setForcedDxFraction((trendChart.getZoomedMaxY() - trendChart.getZoomedMinY())
                                            / 100.0);
                        } else {
                            getSelectedTracePanel().setForcedDxFraction(1.0);
                            if (getChartScalePanel().getScaleType() == ScaleType.DEFAULT) {
                                defaultScale();
                            }
                        }
                    }
                }
            });
            trendChart.setDateSpan(getEngine().getSelectedDateSpan());
            trendChart.setAbsoluteTimeScaleEnabled(true);
            trendChart.addDnDListener(e -> getDnDListener().accept(e.getReceivedData()));
            // Either primary or secondary change refreshes both panel fields, because the event
            // names are matched in pairs.
            trendChart.addPropertyChangeListener(evt -> {
                String name = evt.getPropertyName();
                if ("yRangeMax".equals(name) || "secondaryYRangeMax".equals(name)) {
                    getChartScalePanel().setMax(trendChart.getYRangeMax(), false);
                    getChartScalePanel().setSecondaryMax(trendChart.getSecondaryYRangeMax(), false);
                    if (lockYAxisToMainChart) {
                        ArchiverChannel channel = getArrayChart().getChannel();
                        if (channel != null && channel.isUseSecondaryAxis()) {
                            getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(), getTrendChart().getSecondaryYRangeMax());
                        } else {
                            getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                        }
                    }
                } else if ("yRangeMin".equals(name) || "secondaryYRangeMin".equals(name)) {
                    getChartScalePanel().setMin(trendChart.getYRangeMin(), false);
                    getChartScalePanel().setSecondaryMin(trendChart.getSecondaryYRangeMin(), false);
                    if (lockYAxisToMainChart) {
                        ArchiverChannel channel = getArrayChart().getChannel();
                        if (channel != null && channel.isUseSecondaryAxis()) {
                            getArrayChart().setYRange(getTrendChart().getSecondaryYRangeMin(), getTrendChart().getSecondaryYRangeMax());
                        } else {
                            getArrayChart().setYRange(getTrendChart().getYRangeMin(), getTrendChart().getYRangeMax());
                        }
                    }
                }
            });
            trendChart.setLive(true);
        }
        return trendChart;
    }

    /**
     * Fans each option out to the charts and panels. absoluteView sets the engine's normalized
     * mode to its negation. The three setters at the end fire the listeners, so the charts receive
     * the starting values.
     */
    private ChartOptionsPanel2 getChartOptionsPanel() {
        if (chartOptionsPanel == null) {
            chartOptionsPanel = new ChartOptionsPanel2();
            chartOptionsPanel.addPropertyChangeListener("useBestScale", PropertyChangeListenerAdapter.b(bestScale -> {
                Arrays.asList(getTrendChart(), getArrayChart(),
                        getCorrelationChart()).forEach(c -> c.setBestScale(bestScale));
            }));
            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(showGrid -> {
                Arrays.asList(getTrendChart(), getArrayChart(), getCorrelationChart())
                    .forEach(c -> c.setShowGrid(showGrid));
            }));
            chartOptionsPanel.addPropertyChangeListener("lineDisplayMode",
                    PropertyChangeListenerAdapter.p(displayMode -> {
                        // A failure to set the line display mode is reported through the engine
                        // instead of escaping the listener.
                        try {
                            getTrendChart().setLineDisplayMode((AcopDisplayMode) displayMode);
                        } catch (Exception e) {
                            getEngine().reportException(e);
                        }
                    }));
            chartOptionsPanel.addPropertyChangeListener("chubbyLines",
                    PropertyChangeListenerAdapter.b(getTrendChart()::setChubbyLines));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(extra -> {
                getTracesTablePanel().setExtraDigits(extra);
                getSelectedTracePanel().setExtraDigits(extra);
                Arrays.asList(getTrendChart(), getCorrelationChart(), getArrayChart()).forEach(c -> c.setExtraDigits(extra));
            }));
            chartOptionsPanel.addPropertyChangeListener("textSelected",
                    PropertyChangeListenerAdapter.b(getTrendChart()::setPrintText));
            chartOptionsPanel.addPropertyChangeListener("absoluteView",
                    PropertyChangeListenerAdapter.notb(getEngine()::setNormalizedMode));
            chartOptionsPanel.addPropertyChangeListener("showTolerance",
                    PropertyChangeListenerAdapter.b(getTrendChart()::setShowTolerance));
            chartOptionsPanel.setUseBestScale(true);
            chartOptionsPanel.setShowGrid(true);
            chartOptionsPanel.setLineDisplayMode(AcopDisplayMode.PolyLineDots);
        }
        return chartOptionsPanel;
    }

    /**
     * Extends the superclass menu bar. The File menu gets Save Visible Data, then the open and
     * save configuration items, then Abort Activity and Exit, divided by separators; Navigate and
     * Help follow.
     */
    @Override
    protected JMenuBar getApplicationMenuBar() {
        if (menubar == null) {
            menubar = super.getApplicationMenuBar();
            fileMenu.add(getSaveVisibleDataMenuItem());
            fileMenu.addSeparator();
            openConfigurationFileMI = new JMenuItem("Open Configuration File...");
            openConfigurationFileMI.setMnemonic('O');
            openConfigurationFileMI.addActionListener(e -> {
                if (getConfigFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().openChannelConfiguration(getConfigFileChooser().getSelectedFile());
                }
            });
            fileMenu.add(openConfigurationFileMI);

            saveConfigurationFileMI = new JMenuItem("Save Configuration File...");
            saveConfigurationFileMI.setMnemonic('S');
            saveConfigurationFileMI.addActionListener(e -> {
                if (getConfigFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().saveConfigurationFile(getConfigFileChooser().getSelectedFile());
                }
            });
            fileMenu.add(saveConfigurationFileMI);
            fileMenu.addSeparator();
            abortMI = new JMenuItem("Abort Activity");
            abortMI.setMnemonic('A');
            abortMI.addActionListener(e -> getEngine().abortAll());
            fileMenu.add(abortMI);
            fileMenu.addSeparator();

            fileMenu.add(getExitMenuItem());

            menubar.add(getNavigateMenu());
            menubar.add(helpMenu);
        }
        return menubar;
    }

    /**
     * Creates the Navigate menu at once and fills it later: machine data is fetched on the
     * executor, and the items are built on the Swing thread.
     */
    private JMenu getNavigateMenu() {
        if (navigateMenu == null) {
            navigateMenu = new JMenu("Navigate");
            navigateMenu.setMnemonic('N');
            getEngine().getExecutorService().execute(() -> {
                MachineData data[] = getEngine().getSelector().getMachineData();
                SwingUtilities.invokeLater(() -> {
                    ButtonGroup bg = new ButtonGroup();
                    MachineData selected = getEngine().getSelector().getSelectedMachineData();
                    boolean itemSelected = false;
                    // machines are grouped into submenus by the name prefix before '.', '_' or trailing digits
                    LinkedHashMap<String, List<MachineData>> menus = new LinkedHashMap<>();
                    List<MachineData> nonDistributed = new ArrayList<>();
                    for (MachineData md : data) {
                        String name = md.getMachine();
                        List<MachineData> list = menus.get(name);
                        int idx = md.getMachine().indexOf('.');
                        if (list == null) {
                            if (idx > 0) {
                                name = md.getMachine().substring(0, idx);
                                list = menus.get(name);
                                if (list == null) {
                                    list = new ArrayList<>();
                                }
                            }
                        }
                        idx = md.getMachine().indexOf('_');
                        if (list == null) {
                            if (idx > 0) {
                                name = md.getMachine().substring(0, idx);
                                list = menus.get(name);
                                if (list == null) {
                                    list = new ArrayList<>();
                                }
                            }
                        }
                        if (list != null) {
                            list.add(md);
                            menus.put(name, list);
                        } else {
                            nonDistributed.add(md);
                        }

                    }
                    // Second pass: a trailing run of digits is stripped, and the machine joins
                    // that group or starts it. With A.x, A.y, RING3 and RING, the result is group
                    // A with two members, and RING3 starts group RING, which RING then joins.
                    for (MachineData md : nonDistributed) {
                        String name = md.getMachine();
                        List<MachineData> list = menus.get(name);
                        if (list == null && Character.isDigit(name.charAt(name.length() - 1))) {
                            int idx = name.length() - 2;
                            while (idx >= 0 && Character.isDigit(name.charAt(idx))) {
                                idx--;
                            }
                            name = name.substring(0, idx + 1);
                            list = menus.get(name);
                        }

                        if (list == null) {
                            list = new ArrayList<>();
                            menus.put(name, list);
                        }
                        list.add(md);
                    }
                    Iterator<String> it = menus.keySet().iterator();
                    JRadioButtonMenuItem firstItem = null;
                    List<JMenuItem> itemList = new ArrayList<>();
                    while (it.hasNext()) {
                        String name = it.next();
                        List<MachineData> list = menus.get(name);
                        // Groups with several machines become submenus; a group with one machine
                        // becomes a plain radio item, and all items share one button group.
                        if (list.size() > 1) {
                            JMenu menu = new JMenu(name);
                            for (MachineData md : list) {
                                JRadioButtonMenuItem item = new JRadioButtonMenuItem(new MachineDataAction(md));
                                bg.add(item);
                                menu.add(item);
                                if (md.equals(selected)) {
                                    item.setSelected(true);
                                    itemSelected = true;
                                }
                                if (firstItem == null) {
                                    firstItem = item;
                                }
                            }
                            itemList.add(menu);
                        } else if (list.size() == 1) {
                            MachineData md = list.get(0);
                            JRadioButtonMenuItem item = new JRadioButtonMenuItem(new MachineDataAction(md));
                            bg.add(item);
                            itemList.add(item);
                            if (md.equals(selected)) {
                                item.setSelected(true);
                                itemSelected = true;
                            }
                            if (firstItem == null) {
                                firstItem = item;
                            }
                        }
                    }
                    // Sorts top-level entries by text with String.compareTo, so upper-case names
                    // come before lower-case ones.
                    Collections.sort(itemList, (o1, o2) -> o1.getText().compareTo(o2.getText()));
                    itemList.forEach(getNavigateMenu()::add);
                    // If the engine's selected machine matched no item, the first fetched machine
                    // is selected, pushed to the selector and shown in the title.
                    if (!itemSelected && data.length > 0) {
                        selectMachineItem(data[0]);
                        getEngine().getSelector().setSelectedMachineData(data[0]);
                        setTitle(APPLICATION_NAME + ": " + data[0].getMachine());
                    }
                });
            });
        }
        return navigateMenu;
    }

    /**
     * Saves the chart's visible x range. With system stamps, the x values are first turned into
     * timestamps and converted to TINE time before the engine writes the CSV.
     */
    private JMenuItem getSaveVisibleDataMenuItem() {
        if (saveVisibleDataMI == null) {
            saveVisibleDataMI = new JMenuItem("Save Visible Data...");
            saveVisibleDataMI.setMnemonic('V');
            saveVisibleDataMI.addActionListener(e -> {
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    double start = getTrendChart().getXRangeMin();
                    double stop = getTrendChart().getXRangeMax();
                    if (getEngine().isUseSystemStamp()) {
                        start = Utilities.toTineTime(getTrendChart().transformToTimeStamp(start, true));
                        stop = Utilities.toTineTime(getTrendChart().transformToTimeStamp(stop, true));
                    }
                    getEngine().storeAllChannelDataToFile(getCSVFileChooser().getSelectedFile(), start, stop);
                }
            });
        }
        return saveVisibleDataMI;
    }

    /**
     * Port handed to MulticastMessenger in initialize.
     */
    private static final int MulticastMessengerPort = 51007;

    /**
     * Creates the engine on first use and links it to the GUI: filters, channel list, date span,
     * selection and normalized mode each have a listener, the selector is connected, and channel
     * add or remove events are handled.
     */
    @Override
    public TrendViewerEngine getEngine() {
        if (engine == null) {
            // The field is assigned before any listener is registered, so the getters called below
            // that call getEngine again receive this instance instead of building another one.
            engine = new TrendViewerEngine(this);

            engine.addPropertyChangeListener("selectedPollingRate",
                    PropertyChangeListenerAdapter.i(getLocalHistorySelector()::setSelectedPollingRate));
            // A change of data filters reloads every channel on the executor with the chart
            // suspended; with no channels nothing happens.
            engine.addPropertyChangeListener("dataFilters", PropertyChangeListenerAdapter.p(filters -> {
                ArchiverChannel[] ch = engine.getChannels();
                if (ch != null && ch.length != 0) {
                    engine.getExecutorService().execute(() -> {
                        getTrendChart().setSuspended(true);
                        engine.reloadChannels(ch);
                        getTrendChart().setSuspended(false);
                    });
                }
            }));
            engine.addPropertyChangeListener("channels", PropertyChangeListenerAdapter.pt((name, oldObject, newObject) -> {
                ArchiverChannel[] oldValue = (ArchiverChannel[]) oldObject;
                ArchiverChannel[] newValue = (ArchiverChannel[]) newObject;
                if (getChartOptionsPanel().isAbsoluteView() && getChartScalePanel().getScaleType() == ScaleType.DEFAULT) {
                    // When channels were removed, the envelopes are recomputed from the remaining
                    // ones without reload or zoom reset, and only axes that still have channels
                    // are changed. Removing the last channel returns early, which also skips the
                    // tag update at the end.
                    if (newValue.length < oldValue.length) {
                        double leftMin = Double.MAX_VALUE;
                        double leftMax = -Double.MAX_VALUE;
                        double rightMin = Double.MAX_VALUE;
                        double rightMax = -Double.MAX_VALUE;
                        if (newValue.length == 0) {
                            return;
                        }
                        for (ArchiverChannel c : newValue) {
                            if (c.isUseSecondaryAxis()) {
                                rightMax = Math.max(rightMax, c.getDefaultMax());
                                rightMin = Math.min(rightMin, c.getDefaultMin());
                            } else {
                                leftMax = Math.max(leftMax, c.getDefaultMax());
                                leftMin = Math.min(leftMin, c.getDefaultMin());
                            }
                        }
                        if (leftMin != Double.MAX_VALUE && leftMax != -Double.MAX_VALUE) {
                            getTrendChart().setYRange(leftMin, leftMax);
                        }
                        if (rightMin != Double.MAX_VALUE && rightMax != -Double.MAX_VALUE) {
                            getTrendChart().setSecondaryYRange(rightMin, rightMax);
                        }
                        ArchiverChannel[] selectedChannel = engine.getSelectedChannel();
                        if (selectedChannel.length > 0) {
                            getArrayChart().setYRange(selectedChannel[0].getMin(), selectedChannel[0].getMax());
                        }
                    } else {
                        // Added channels, or a same-length change, run the full defaultScale.
                        defaultScale();
                    }
                }
                getArrayChart().setTaggedChannels(newValue);

            }));
            engine.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.<DateSpan>p(span -> {
                getDateSelector().setSelectedDateSpan(span);
                getTrendChart().setDateSpan(span);
                getTrendChart().resetZoom();
            }));
            // Moves the selected-channel listener from the old selection to the new single channel
            // and updates the array widgets; with zero or several channels selected, the array
            // view is cleared.
            engine.addPropertyChangeListener("selectedChannel", PropertyChangeListenerAdapter.pt((name, oldObject, newObject) -> {
                ArchiverChannel[] oldValue = (ArchiverChannel[]) oldObject;
                ArchiverChannel[] newValue = (ArchiverChannel[]) newObject;
                Utilities.stream(oldValue).forEach(c -> c.removePropertyChangeListener(getSelectedChannelListener()));
                double min = getChartScalePanel().getMin();
                double max = getChartScalePanel().getMax();
                applyArrayScale(min, max);
                getTrendChart().setSelectedChannel(newValue);
                double[] storedReference = getArrayChart().getStoredReferenceData();
                if (newValue.length == 1) {
                    if (getDisplayWindowPanel().isArraySelected()) {
                        arraySelected();
                    }
                    ArchiverChannel channel = newValue[0];
                    if (channel.isUseSecondaryAxis()) {
                        min = getChartScalePanel().getSecondaryMin();
                        max = getChartScalePanel().getSecondaryMax();
                        applyArrayScale(min, max);
                    }
                    getArrayChart().setChannel(channel);
                    getArrayChart().setTaggedChannels(getEngine().getChannels());
                    if (getDisplayWindowPanel().isArraySelected()) {
                        getReferencePanel().setChannel(channel, storedReference != null && storedReference.length > 0);
                    }
                    channel.addPropertyChangeListener(getSelectedChannelListener());
                    getArrayChartLogCombo().setSelectedItem(channel.getStyle());
                    // The bits box is only touched for channels whose bit differs from ALL_BIT's.
                    if (channel.getChannelBit() != Bit.ALL_BIT.bit) {
                        getArrayChartBitsCheckBox()
                                .setEnabled(getDisplayWindowPanel().isArraySelected() && channel.getChannelBit() != 32);
                        getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                    }
                    getArrayPresentationPanel().setEnabled(channel.getSubdeviceName() != null);
                    ArrayPresentation ap = channel.getArrayPresentation();
                    allDevicesBox.setSelected(ap == ArrayPresentation.ALL);
                    devicesOfSubdeviceBox.setSelected(ap == ArrayPresentation.DEVICES);
                    subdevicesOfDeviceBox.setSelected(ap == ArrayPresentation.SUBDEVICES);
                } else {
                    getArrayChart().setChannel(null);
                    getTrendChart().removeGeneralMark();
                    getReferencePanel().setChannel(null, storedReference != null && storedReference.length > 0);
                    getArrayChartBitsCheckBox().setSelected(false);
                    getArrayChartBitsCheckBox().setEnabled(false);
                    getArrayPresentationPanel().setEnabled(false);
                }
                getTracesTablePanel().setSelectedChannel(newValue);
            }));

            // The anonymous listener remembers the lin/log style in use before normalized mode was
            // entered, so leaving the mode restores it.
            engine.addPropertyChangeListener("normalizedMode", new PropertyChangeListener() {
                private LinLogStyle previousLinLogStyle = LinLogStyle.LIN;

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    boolean normalized = getEngine().isNormalizedMode();
                    if (normalized) {
                        boolean reload = getTrendChart().isZoomed();
                        if (reload) {
                            getTrendChart().setSuspended(true);
                            getEngine().reloadChannels(getEngine().getChannels());
                            getTrendChart().setSuspended(false);
                        }
                        getTrendChart().resetZoom();
                        getArrayChart().resetZoom();
                        getTrendChart().setDateSpan(getEngine().getSelectedDateSpan());
                        getTrendChart().setYRange(0, 100);
                        getTrendChart().setYBestScale(false);
                        getTrendChart().setTitle("Normalized values");
                        // Saved before the LIN style is forced further down, otherwise the style
                        // to restore would be lost.
                        previousLinLogStyle = getChartScalePanel().getLinLogStyle();
                    } else {
                        if (getChartScalePanel().getScaleType() == ScaleType.DEFAULT) {
                            defaultScale();
                        } else if (getChartScalePanel().getScaleType() == ScaleType.CUSTOM) {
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
                        getTrendChart().setTitle("");
                        getTrendChart().setYBestScale(getChartOptionsPanel().isUseBestScale());
                    }

                    getChartScalePanel().setLinLogStyle(normalized ? LinLogStyle.LIN : previousLinLogStyle);
                    getTrendChart().setShowVerticalLabels(!normalized);
                    // Scale controls are enabled only when not normalized and the GUI is not
                    // blocked.
                    getChartScalePanel().setMinMaxEnabled(!normalized && !isGUIBlocked());
                    getChartScalePanel().setAutoScaleButtonEnabled(!normalized && !isGUIBlocked());
                    getChartScalePanel().setLinLogComboBoxEnabled(!normalized && !isGUIBlocked());
                }
            });
            setUpSelector();
            engine.addChannelListener(new ChannelListener<ArchiverChannel>() {
                @Override
                public void channelsAdded(ChannelEvent<ArchiverChannel> e) {
                    // Channel events may come from engine threads, so both handlers run on the
                    // Swing thread.
                    SwingUtilities.invokeLater(() -> handleAddedChannels((ArchiverChannel[]) e.getChannels()));
                }

                @Override
                public void channelsRemoved(ChannelEvent<ArchiverChannel> e) {
                    SwingUtilities.invokeLater(() -> handleRemovedChannels((ArchiverChannel[]) e.getChannels()));
                }
            });
            engine.setMessageHandler(new SmartMessageHandler(this));
        }
        return engine;
    }

    /**
     * Detaches each removed channel from the listener, table and chart and untags its history
     * index. If any remaining channel is a bit channel, the line mode switches to BarLine.
     */
    private void handleRemovedChannels(ArchiverChannel[] ch) {
        for (ArchiverChannel c : ch) {
            c.removePropertyChangeListener(getAllListener());
            getTracesTablePanel().removeChannel(c);
            getTrendChart().removeChannel(c);
            getArrayChart().unTag(c.getHistoryParameters().getHistoryIndex());
        }
        Arrays.stream(getEngine().getChannels()).filter(
            c -> c.isBitChannel()).findAny().ifPresent(
                c -> getChartOptionsPanel().setLineDisplayMode(AcopDisplayMode.BarLine));
    }

    /**
     * Adds each channel to the chart and the table, and switches it to scaled data unless absolute
     * view is on. A channel whose limits are both positive with max/min above 10000 and that isn't
     * log-critical is set to LOG: min 0.01 and max 500 give 50000. A dialog explains this only if
     * the engine's warning option is on.
     */
    private void handleAddedChannels(ArchiverChannel[] ch) {
        for (ArchiverChannel c : ch) {
            getTrendChart().addChannel(c);
            c.setScaledData(!getChartOptionsPanel().isAbsoluteView());
            getTracesTablePanel().addChannel(c);
            c.addPropertyChangeListener(getAllListener());
            double max = c.getMax();
            double min = c.getMin();
            if (min > 0.0 && max > 0.0 && max / min > 10000.0 && !c.isLogCritical()) {
                c.setStyle(LinLogStyle.LOG);
                if (getEngine().isWarnAboutLogChannels()) {
                    JOptionPane.showMessageDialog(this, "Channel " + c.getName()
                            + " is plotted in log scale. To plot it in linear scale\n"
                            + "select the channel, go to 'Chart & Trace', and select the 'Lin' scale in the 'Selected Trace' panel.\n"
                            + "To disable these messages in the future, go to 'Options Menu' and uncheck 'Warn About Log Channels'.",
                            "Log Channel Added", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        // Clears the chart selection after the additions, switches to BarLine if any bit channel
        // exists, and fills the array view if it is shown but empty.
        getTrendChart().setSelectedChannel(new ArchiverChannel[0]);
        if (Arrays.stream(getEngine().getChannels()).anyMatch(c -> c.isBitChannel())) {
            getChartOptionsPanel().setLineDisplayMode(AcopDisplayMode.BarLine);
        }
        if (getDisplayWindowPanel().isArraySelected() && getArrayChart().getChannel() == null) {
            arraySelected();
        }
    }

    /**
     * Copies the engine selector's lists and choices into the history selector widget; together
     * with the guarded listeners in getLocalHistorySelector this links the two in both directions.
     */
    private void setUpSelector() {
        TArchiverSelector selector = getEngine().getSelector();
        selector.addPropertyChangeListener("availableServers", PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setSubsystems));
        selector.addPropertyChangeListener("availableTags", PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setTags));
        // A new tag also fetches its description on the executor, shows it on the Swing thread and
        // switches to the Selector tab.
        selector.addPropertyChangeListener("selectedTag", PropertyChangeListenerAdapter.<HistoryPropertyInfo>p(selectedTag -> {
            getLocalHistorySelector().setSelectedTag(selectedTag);
            MachineData machine = getEngine().getSelector().getSelectedMachineData();
            if (machine == null)
                return;
            String context = machine.getMachine();
            String server = getEngine().getSelector().getSelectedServer();
            if (context != null && server != null && selectedTag != null) {
                getEngine().getExecutorService().execute(() -> {
                    String description = getEngine().getSelector().getDescription(context,
                        server, selectedTag, null);
                    SwingUtilities.invokeLater(() -> getLocalHistorySelector().setDescription(description));
                });
            }
            getControlTabs().setSelectedIndex(0);
        }));
        selector.addPropertyChangeListener("selectedServer",
                PropertyChangeListenerAdapter.s(getLocalHistorySelector()::setSelectedSubsystem));
        selector.addPropertyChangeListener("availableDevices", PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setDevices));
        selector.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.s(getLocalHistorySelector()::setSelectedDevice));
        selector.addPropertyChangeListener("availableBits", PropertyChangeListenerAdapter.<TArchiverSelector.Bit[]>p(
                bits -> getLocalHistorySelector().setBits(bits, getEngine().getSelector().isEnumPropertyExists())));
        selector.addPropertyChangeListener("selectedMachineData", PropertyChangeListenerAdapter.p(this::selectMachineItem));
        selector.addPropertyChangeListener("deviceSubDevice", PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setDeviceSubDevice));
        selector.addPropertyChangeListener("selectedSubdevice", PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setSelectedSubdevice));
    }

    /**
     * Puts the machine name in the title and sets the chart's active context; null clears both. It
     * then marks the matching menu item. getActionCommand falls back to the item text, which is
     * the machine name given by MachineDataAction.
     */
    private void selectMachineItem(MachineData data) {
        if (data == null) {
            setTitle(APPLICATION_NAME);
            getTrendChart().setActiveContext(null);
        } else {
            setTitle(APPLICATION_NAME + ": " + data.getMachine());
            getTrendChart().setActiveContext(data.getMachine());
            for (int i = 0; i < getNavigateMenu().getItemCount(); i++) {
                JMenuItem item = getNavigateMenu().getItem(i);
                // Clears submenu icons first, so that only the submenu holding the new selection
                // gets the radio icon.
                if (item instanceof JMenu) {
                    item.setIcon(null);
                }
            }
            for (int i = 0; i < getNavigateMenu().getItemCount(); i++) {
                JMenuItem item = getNavigateMenu().getItem(i);
                if (item instanceof JRadioButtonMenuItem) {
                    if (item.getActionCommand().equals(data.getMachine())) {
                        item.setSelected(true);
                        return;
                    }
                } else if (item instanceof JMenu) {
                    JMenu menu = (JMenu) item;
                    for (int j = 0; j < menu.getItemCount(); j++) {
                        item = menu.getItem(j);
                        if (item.getActionCommand().equals(data.getMachine())) {
                            item.setSelected(true);
                            menu.setIcon(new RadioButtonIcon());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Enables or disables the main widgets together. Min/max and lin/log also need absolute view,
     * the reference panel needs exactly one selected channel, and the length check runs before
     * channel[0] is read.
     */
    @Override
    protected void setGUIBlocked(boolean block) {
        super.setGUIBlocked(block);
        boolean enabled = !block;
        Arrays.asList(getSelectedTracePanel(), getTracesTablePanel(),
                getDateSelector(), getLocalHistorySelector(), getChartScalePanel(),
                getChartOptionsPanel(), getNavigateMenu(), getSaveVisibleDataMenuItem(),
                getArrayChartLogCombo()).forEach(c -> c.setEnabled(enabled));
        getChartScalePanel().setMinMaxEnabled(enabled && getChartOptionsPanel().isAbsoluteView());
        getChartScalePanel().setLinLogComboBoxEnabled(enabled && getChartOptionsPanel().isAbsoluteView());
        ArchiverChannel[] channel = getEngine().getSelectedChannel();
        getReferencePanel().setEnabled(enabled && channel.length == 1);
        getArrayChartBitsCheckBox().setEnabled(enabled && channel.length == 1
                && channel[0].getChannelBit() != 32);
    }

    /**
     * Built once. Channel events are handled on the Swing thread: the array timestamp moves the
     * general mark while the array view is shown, the breakdown flag updates the box, the
     * reference timestamp moves the reference mark while it is displayed, and a style change
     * re-applies the scale type.
     */
    private PropertyChangeListener getSelectedChannelListener() {
        if (selectedChannelListener == null) {
            selectedChannelListener = evt -> {
                ArchiverChannel channel = (ArchiverChannel) evt.getSource();
                SwingUtilities.invokeLater(() -> {
                    String propertyName = evt.getPropertyName();
                    if ("arrayDataTimestamp".equals(propertyName)) {
                        if (getDisplayWindowPanel().isArraySelected()) {
                            getTrendChart().setGeneralMark(Utilities.toTineTime(channel.getArrayDataTimestamp()));
                        }
                    } else if ("arrayBitBreakdown".equals(propertyName)) {
                        getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                    } else if ("arrayReferenceTimestamp".equals(propertyName)) {
                        if (getReferencePanel().isDisplayReference()) {
                            getTrendChart().setReferenceMark(Utilities.toTineTime(channel.getArrayReferenceTimestamp()));
                        }
                    } else if ("style".equals(propertyName)) {
                        applyScaleType(chartScalePanel.getScaleType());
                    }
                });
            };
        }
        return selectedChannelListener;
    }

    /**
     * Built once and shared by all channels. In DEFAULT mode, a change of default limits or style
     * re-runs defaultScale, and a visibility change does so only when the chart is not zoomed.
     */
    private PropertyChangeListener getAllListener() {
        if (allChannelListener == null) {
            allChannelListener = evt -> Utilities.executeOnSwingThread(() -> {
                String name = evt.getPropertyName();
                if ("defaultMax".equals(name) || "defaultMin".equals(name) || "style".equals(name)) {
                    if (getChartScalePanel().getScaleType() == ScaleType.DEFAULT) {
                        defaultScale();
                    }
                } else if ("visible".equals(name)) {
                    if (getChartScalePanel().getScaleType() == ScaleType.DEFAULT && !getTrendChart().isZoomed()) {
                        defaultScale();
                    }
                }
            });

        }
        return allChannelListener;
    }

    /**
     * Tells the superclass that this window supports switching locale.
     */
    protected boolean isLocaleSwitchSupported() {
        return true;
    }

    /**
     * Besides the superclass behaviour, disables the history selector while a response is awaited.
     */
    @Override
    protected void setWaitingResponse() {
        super.setWaitingResponse();
        getLocalHistorySelector().setEnabled(false);
    }

    /**
     * Starts the frame through CommonLauncher with the command-line arguments.
     */
    public static void main(String[] args) {
        CommonLauncher.launch(TrendChartViewer.class, args);
    }

    /**
     * Menu action named after a machine; choosing it sets that machine in the selector on the
     * executor, and the selector's selectedMachineData event then reaches selectMachineItem.
     */
    private class MachineDataAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private MachineData data;

        public MachineDataAction(MachineData data) {
            super(data.getMachine());
            this.data = data;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getEngine().getExecutorService().execute(
                () -> getEngine().getSelector().setSelectedMachineData(data));
        }

    }
}
