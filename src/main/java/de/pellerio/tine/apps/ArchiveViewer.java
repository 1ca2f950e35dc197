/*
 * Builds the archive viewer's main window. The user picks archived channels, their history is
 * loaded over a date span, and the result is shown in a trend chart, a correlation chart and an
 * array chart or video view. Every widget is created lazily by its getter, and each getter wires
 * that widget's listeners when it first runs. The ArchiverEngine built in getEngine owns the
 * channels, the selector state and the background executors: the frame turns its property changes
 * and channel events into UI updates, and UI actions call back into it. Slow engine calls run on
 * the engine executor, and results return to Swing through SwingUtilities.invokeLater. Y scaling
 * is shared state that the ChartScalePanel, the trend chart and the array chart keep in step,
 * governed by the scale type, absolute versus normalized view, and the axis-lock flag.
 */
package de.pellerio.tine.apps;

import com.cosylab.util.DateSpan;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.archview.AddToLocalHistoryDialog;
import de.pellerio.tine.apps.archview.AddedChannelsTableOverview;
import de.pellerio.tine.apps.archview.ArchiveVideo;
import de.pellerio.tine.apps.archview.ArchiverChannel;
import de.pellerio.tine.apps.archview.ArchiverChart;
import de.pellerio.tine.apps.archview.ArchiverEngine;
import de.pellerio.tine.apps.archview.CentralHistorySelector;
import de.pellerio.tine.apps.archview.ChartOptionsPanel2;
import de.pellerio.tine.apps.archview.ChartScalePanel;
import de.pellerio.tine.apps.archview.ConfigurationSelector;
import de.pellerio.tine.apps.archview.ConfigurationWrapper;
import de.pellerio.tine.apps.archview.DataOptionDialog;
import de.pellerio.tine.apps.archview.DisplayWindowPanel;
import de.pellerio.tine.apps.archview.HistoryPropertyInfo;
import de.pellerio.tine.apps.archview.LiveButtonPanel;
import de.pellerio.tine.apps.archview.Property;
import de.pellerio.tine.apps.archview.SelectedTracePanel;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.InterpolationDialog;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.beans.CorrelationChart;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.KinoControlPanel;
import de.pellerio.tine.apps.common.beans.ReferencePanel;
import de.pellerio.tine.apps.common.channel.CorrelationLinLogStyle;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.MulticastMessenger;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.THistory;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;
import com.cosylab.util.CommonException;
import de.pellerio.tine.apps.archview.TArchiverSelector;
import de.pellerio.tine.apps.archview.VisualConfiguration;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import static de.pellerio.tine.apps.common.function.PropertyChangeAdapter.condition;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.s;
import static de.pellerio.tine.apps.common.util.Utilities.extractDeviceIndex;
import de.pellerio.tine.apps.archview.MachineData;
import de.pellerio.tine.apps.archview.TArchiverSelector.Bit;
import de.pellerio.tine.apps.archview.TArchiverSelector.DeviceSubDevice;
import javax.swing.JOptionPane;
import de.pellerio.tine.apps.archview.ArchiveArrayChart;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.beans.AbstractChart;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import de.pellerio.tine.apps.archview.ArchiverConfiguration;
import de.pellerio.tine.apps.archview.Configuration;
import de.pellerio.tine.apps.common.RunnableWithID;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.ChartMouseListener;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Map;
import javax.swing.JMenuBar;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import javax.swing.ButtonGroup;
import com.cosylab.gui.components.DateSpanSelector;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.swing.JComponent;



/**
 * Main frame of the viewer. AbstractFrame supplies the menubar, fileMenu, helpMenu and exit item
 * that getApplicationMenuBar extends, and the GUI-blocking hook that setGUIBlocked overrides.
 */
public class ArchiveViewer extends AbstractFrame< ArchiverEngine>{
	private static final long serialVersionUID = 1L;
// ====== launcher =================================
	public static void main(String[] args) {
		// Delegates start-up to CommonLauncher, passing this class and the untouched command-line
		// arguments.
		CommonLauncher.launch(ArchiveViewer.class, args);
	}
// ====== application infos ========================
	private static final String MOTTO = "     Motto: Hold the Pickles, Hold the Lettuce...";
	/**
	 * Base of the default window title, with MOTTO appended, and the value returned by
	 * getApplicationName.
	 */
	private static final String APPLICATION_NAME = "Archive Viewer";
	protected String getApplicationName() {
		return APPLICATION_NAME;
	}
	/**
	 * The leading '#' makes this a fragment identifier when it is appended to a help address.
	 */
	protected String getHelpReferenceAppendix() {
		return "#studioArchiveViewer";
	}
// ====== attributes ===============================
	private ArchiverEngine engine;
	/**
	 * Vertical split with the chart area on top and the control area below, built once by
	 * getContentPanel.
	 */
	private JSplitPane contentPaneSplit;
	/**
	 * Time-series chart of all channels. Its zoom state and y ranges drive data reloading, the
	 * scale panel and, while the axis lock is on, the array chart's range.
	 */
	private ArchiverChart trendChart;
	/**
	 * Plots one channel against another; the X and Y channels come from the traces table's corrX
	 * and corrY actions.
	 */
	private CorrelationChart correlationChart;
	/**
	 * Shows the array data of the single selected channel. It shares a grid cell with
	 * archiveVideo, and arraySelected decides which of the two is visible.
	 */
	private ArrayChart<ArchiverChannel> arrayChart;
	/**
	 * Video view used in place of the array chart when the bound channel reports isImage.
	 */
	private ArchiveVideo archiveVideo;
	/**
	 * Table of added channels; its 'refreshAll', 'corrX' and 'corrY' actions are handled in
	 * getTracesTablePanel.
	 */
	private AddedChannelsTableOverview tracesTablePanel;
	/**
	 * Tabs by index: 0 Time Span, 1 Configurations, 2 Selector, 3 Chart & Trace, 4 View & Movie.
	 * Live mode selects tab 0, and local history disables tab 1 and moves away from it, so these
	 * indices must stay in this order.
	 */
	private JTabbedPane controlTabs;
	private DateSelector dateSelector;
	private ConfigurationSelector<ConfigurationWrapper> configurationSelector;
	/**
	 * Three selectors stacked in the same cell of the Selector tab, one per history browsing type;
	 * the engine's browsing type decides which one is visible and which one receives selector
	 * events.
	 */
	private CentralHistorySelector<HistoryPropertyInfo> centralHistorySelector;
	private CentralHistorySelector<HistoryPropertyInfo> localHistorySelector;
	private CentralHistorySelector< Property> subsystemSelector;
	private SelectedTracePanel selectedTracePanel;
	/**
	 * Holds the scale type, lin/log style and the primary and secondary min and max. Its listeners
	 * push these values to the charts, and chart listeners push chart ranges back into it.
	 */
	private ChartScalePanel chartScalePanel;
	private ChartOptionsPanel2 chartOptionsPanel;
	//correlation chart
	private JPanel correlationChartOptionsPanel;
	/**
	 * Bound both ways to the correlation chart's axis style: choosing an item sets the style, and
	 * the chart's axisStyle property selects the matching item.
	 */
	private JComboBox<CorrelationLinLogStyle> correlationChartLogCombo;
	//array display
	private JPanel arrayChartOptionsPanel;
	/**
	 * Drives the array chart's axis: LIN gives a linear time axis, and every other entry gives a
	 * log time axis.
	 */
	private JComboBox<LinLogStyle> arrayChartLogCombo;
	/**
	 * Chooses the array chart display mode and is kept in step with the chart's displayMode
	 * property.
	 */
	private JComboBox <AcopDisplayMode> arrayChartDisplayCombo;
	private JCheckBox arrayChartBitsCheckBox;
	/**
	 * Sets lockYAxisToMainChart and starts selected.
	 */
	private JCheckBox arrayChartLockCheckBox;
	private DisplayWindowPanel displayWindowPanel;
	private JButton dataOptionsButton;
	private JPanel arrayPresentationPanel;
	private JRadioButton	allDevicesBox;		// array view present all devices
	private JRadioButton	devicesOfSubdeviceBox;	// array view present devices of current subdevice
	private JRadioButton	subdevicesOfDeviceBox;	// array view present subdevices of current device
	private ReferencePanel referencePanel;
	private KinoControlPanel kinoControlPanel;
	private LiveButtonPanel liveButtonPanel;
	/**
	 * Shared by channel configuration files and visual configuration files (.xml). It is created
	 * once and starts in the configuration handler's working folder.
	 */
	private JFileChooser configFileChooser;
	/**
	 * One chooser serves every CSV export, so each export dialog opens in the folder the previous
	 * one used.
	 */
	private JFileChooser csvFileChooser;
	private InterpolationDialog interpolationDialog;
	private JMenuItem saveAllDataMI;
	private JMenuItem saveVisibleDataMI;
	private JMenuItem saveInterpolatedDataMI;
	private JMenuItem saveArrayDataMI;
	private JMenuItem saveConfigurationFileMI;
	private JMenuItem openConfigurationFileMI;
	private JMenuItem saveVisualConfigurationMI;
	private JMenuItem openVisualConfigurationMI;
	private JMenuItem abortMI;
	private JMenu optionsMenu;
	private JMenuItem dataOptionsMI;
	//history view menu items
	private JCheckBoxMenuItem useSystemStampMI;
	/**
	 * Submenu holding the three x-axis offset modes; it is enabled only while the engine uses
	 * system stamps.
	 */
	private JMenu systemStampOffsetMI;
	private JRadioButtonMenuItem useSystemStampOffsetMI;
	private JRadioButtonMenuItem useMinSystemStampOffsetMI;
	private JRadioButtonMenuItem useNoSystemStampOffsetMI;
	private JCheckBoxMenuItem	sourceDebugMI;
	/**
	 * The three browsing-type items form one exclusive group. Selecting one sets the engine's
	 * browsing type, and the engine's change event swaps the visible selector.
	 */
	private JRadioButtonMenuItem	localHistoryMI;
	private JRadioButtonMenuItem	centralHistoryMI;
	private JRadioButtonMenuItem	configurationHistoryMI;
	//navigation
	private JMenu navigateMenu;
	/**
	 * Member of the navigate button group that is never added to the menu. Selecting it deselects
	 * every machine item, which is how "no machine selected" is shown.
	 */
	private JMenuItem silentNavigateMenuItem;
	/**
	 * Toggles the selector's important-contexts-only mode. The resulting selector event reloads
	 * the machine list through fillUpNavigateMenu.
	 */
	private JCheckBoxMenuItem importantOnlyItem;
// ====== chart data handling methods ==============
	private Consumer<AcopGraphParameters> getDndListneer() {
		// Drop handler shared by all three charts. It rewrites the dropped address into a
		// history-server address for the selected machine, then adds the channel in the
		// background.
		return p -> {
			ConnectionParameters cp = p.getConnectionParameters();
			String remoteName = cp.getRemoteName();
			// A trailing '/' is removed before conversion, so 'A/B/' is handled as 'A/B'.
			if (remoteName.charAt(remoteName.length() - 1) == '/') {
				remoteName = remoteName.substring(0, remoteName.length() - 1);
			}
			// THistory maps the address into its history-server form for the selected machine; the
			// check below treats a null result as "keep the original parameters".
			remoteName = THistory.getHistoryServerDropString(
					getEngine().getSelector().getSelectedMachineData().getMachine(), remoteName);

			// The parameters are rebuilt only when conversion produced a different address.
			// Colour, FFT, draw style, mode, width, trend flag, trend length and converter are
			// copied unchanged.
			if (remoteName != null && !remoteName.equals(cp.getRemoteName())) {
				p = new AcopGraphParameters(new ConnectionParameters(remoteName), p.getColor(), p.getFFT(),
						p.getDrawStyle(), p.getMode(), p.getWidth(), p.isTrend(), p.getTrendLength(), p.getConverter());
			}

			// p was reassigned above, so the background task needs this effectively final copy.
			AcopGraphParameters pr = p;
			// addChannel runs on the engine executor so that the drop handler returns at once on
			// the Swing thread.
			getEngine().getExecutorService().execute(() -> {
				getEngine().addChannel(pr);
			});

		};
	}
	/**
	 * Set by the Data Options dialog's 'autoscale' action. The next spanChanged call skips its
	 * reload and clears the flag, so the flag suppresses exactly one reload.
	 */
	private boolean xAutoScale = false;
	private DataOptionDialog dataOptionDialog;
	private AddToLocalHistoryDialog addToLocalHistoryDialog;

	
	// synchronization
	private PropertyChangeListener selectedChannelListener;
	/**
	 * One instance is attached to every channel in handleAddedChannels and detached in
	 * handleRemovedChannels; the same object must be used in both, or removal would not find it.
	 */
	private PropertyChangeListener allChannelListener;
// only scale with main chart enable/disable
	private boolean lockYAxisToMainChart = true;
// ====== construction =============================
	private static final int HEIGHT = 768;
	private static final int WIDTH = 1024;
	/**
	 * Fixed port of the multicast messenger created in initialize. Every action command received
	 * there is treated as a channel address and added.
	 */
	private static final int MulticastMessengerPort = 51005;

	/**
	 * Equivalent to constructing with null arguments.
	 */
	public ArchiveViewer() {
		this(null);
	}
	public ArchiveViewer(String[] args) {
		super(args);
		setIconImage(Utilities.getImage("archiveviewer.png"));
		// initialize calls getDateSelector and getEngine, so if the superclass has not already
		// built the engine and the date selector, they are built here.
		initialize();
	}

	private void initialize() {
		
		setSize(WIDTH, HEIGHT);
		// A title set during superclass construction is kept; only an unset title receives the
		// default with the motto.
		if(getTitle()==null)
			setTitle(APPLICATION_NAME + MOTTO);
		// Pushes the engine's current span into the date selector so both start in agreement.
		getDateSelector().setSelectedDateSpan(getEngine().getSelectedDateSpan());
		
		// Each message carries a remote channel address as its action command. It is added with
		// default graph parameters on the engine executor, away from the messenger's callback.
		MulticastMessenger messenger = new MulticastMessenger(MulticastMessengerPort);
		messenger.addActionListener(e -> {
			getEngine().getExecutorService().execute(() -> getEngine()
					.addChannel(new AcopGraphParameters(new ConnectionParameters(e.getActionCommand()))));
		});

	}

	/**
	 * Fixed offset of 58 plus half the trend chart's height; for example, a chart 400 high gives
	 * 58 + 200 = 258.
	 */
	protected int getOverlayPositionY() {
		return 58 + getTrendChart().getHeight() / 2;
	}
// ====== file choosers ============================
	private JFileChooser getCSVFileChooser() {
		// Created once so the chosen folder and filter persist. The filter accepts directories, so
		// the user can navigate, and names ending in .csv in any letter case.
		if (csvFileChooser == null) {
			csvFileChooser = new JFileChooser();
			FileFilter filter = new SimpleFileFilter("CSV data file", f -> (f.isDirectory() ||
						f.getAbsolutePath().toLowerCase().endsWith(".csv")));
			csvFileChooser.addChoosableFileFilter(filter);
			csvFileChooser.setFileFilter(filter);
		}
		return csvFileChooser;
	}

	private JFileChooser getConfigFileChooser() {
		// Selecting the '.' entry of the working folder makes the chooser open inside that folder.
		// The filter keeps directories and names ending in .xml in any letter case.
		if (configFileChooser == null) {
			configFileChooser = new JFileChooser();
			FileFilter configFilter = new SimpleFileFilter("Configuration file (.xml)", f -> (f.isDirectory() ||
						f.getAbsolutePath().toLowerCase().endsWith(".xml")));
			configFileChooser.addChoosableFileFilter(configFilter);
			configFileChooser.setFileFilter(configFilter);
			configFileChooser.setSelectedFile(new File(getEngine().getConfigurationHandler().getWorkingFolder(), "."));
		}
		return configFileChooser;
	}

// ====== components ===============================
	
	@Override
	protected JSplitPane getContentPanel() {
		// Every panel and both splits get zero minimum sizes, so the one-touch dividers can
		// collapse either side completely.
		if (contentPaneSplit == null) {

			JPanel chartPanel = new JPanel(new GridBagLayout());
			// time view
			chartPanel.add(getTrendChart(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1));
			// correlation view
			chartPanel.add(getCorrelationChart(), Utilities.gbc(1, 0, 1, 1, 1., 1., 10, 1));
			// array view
			chartPanel.add(getArrayChart(), Utilities.gbc(2, 0, 1, 1, 1., 1., 10, 1));
			// The video is placed in the same grid cell (2,0) as the array chart and starts
			// hidden; arraySelected later shows at most one of the two.
			chartPanel.add(getArchiveVideo(), Utilities.gbc(2, 0, 1, 1, 1., 1., 10, 1));
			chartPanel.setMinimumSize(new Dimension(0, 0));
			getArchiveVideo().setVisible(false);

			JSplitPane controlPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			controlPanel.setContinuousLayout(true);
			controlPanel.setOneTouchExpandable(true);
			controlPanel.setLeftComponent(getTracesTablePanel());
			JPanel rightControlPanel = new JPanel(new BorderLayout());

			rightControlPanel.add(getControlTabs(), BorderLayout.CENTER);
			rightControlPanel.add(getLiveButtonPanel(), BorderLayout.SOUTH);
			rightControlPanel.setMinimumSize(new Dimension(0, 0));
			controlPanel.setRightComponent(rightControlPanel);
			// A resize weight of 0.75 gives three quarters of any extra width to the traces table;
			// the divider starts at 512.
			controlPanel.setResizeWeight(0.75);
			controlPanel.setDividerLocation(512);
			controlPanel.setMinimumSize(new Dimension(0, 0));

			contentPaneSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			contentPaneSplit.setOneTouchExpandable(true);
			contentPaneSplit.setTopComponent(chartPanel);
			contentPaneSplit.setBottomComponent(controlPanel);
			contentPaneSplit.setContinuousLayout(true);
			// The charts receive 70% of any extra height; the divider starts at 307.
			contentPaneSplit.setResizeWeight(0.7);
			contentPaneSplit.setDividerLocation(307);

		}
		return contentPaneSplit;
	}
	private AddedChannelsTableOverview getTracesTablePanel() {
		// Table created with the engine. Its action commands are dispatched below: 'refreshAll'
		// reloads data, and 'corrX' and 'corrY' pick the correlation channels.
		if (tracesTablePanel == null) {
			tracesTablePanel = new AddedChannelsTableOverview(getEngine(), true);
			tracesTablePanel.setMinimumSize(new Dimension(0, 0));
			tracesTablePanel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					String command = e.getActionCommand();
					// Reloads every channel over the range actually on screen: the zoom window
					// when zoomed, otherwise the chart's date span.
					if ("refreshAll".equals(command)) {

						long start = 0, stop = 0;
						if (getTrendChart().isZoomed()) {
							// take over zooming if present
							if (getTrendChart().isUseSystemStamp()) {
								// In system-stamp mode chart x values are not times, so
								// transformToTimeStamp maps them back to millisecond times;
								// otherwise toUTC converts the chart's x value directly.
								start = getTrendChart().transformToTimeStamp(getTrendChart().getZoomedMin(), true);
								stop = getTrendChart().transformToTimeStamp(getTrendChart().getZoomedMax(), true);
							} else {
								start = Utilities.toUTC(getTrendChart().getZoomedMin());
								stop = Utilities.toUTC(getTrendChart().getZoomedMax());
							}
						} else {
							DateSpan span = getTrendChart().getDateSpan();
							if (getTrendChart().isUseSystemStamp()) {
								// Date spans are in milliseconds while transformToTimeStamp takes
								// chart values, hence the division by 1000; for example, 5000 ms
								// becomes 5.0.
								start = getTrendChart()
										.transformToTimeStamp((span.getStartingDate().getTime()) / 1000., true);
								stop = getTrendChart()
										.transformToTimeStamp((span.getFinishingDate().getTime()) / 1000., true);
							} else {
								start = span.getStartingDate().getTime();
								stop = span.getFinishingDate().getTime();
							}
						}

						// If either bound is still 0, both bounds fall back to the engine's
						// selected span, so a half-defined range is never reloaded.
						if (start == 0 || stop == 0) {
							DateSpan span = getEngine().getSelectedDateSpan();
							start = span.getStartingDate().getTime();
							stop = span.getFinishingDate().getTime();
						}

						final long s = start;
						final long en = stop;
						// Runs on the engine executor. The cache is cleared so data is fetched
						// again, and the trend chart is suspended during the reload so it redraws
						// once at the end.
						getEngine().getExecutorService().execute(() -> {
							getEngine().clearCache();
							getTrendChart().setSuspended(true);
							getEngine().reloadChannels(getEngine().getChannels(), s, en);
							getTrendChart().setSuspended(false);
						});

					} else if ("corrX".equals(command)) {
						// corrX and corrY set the chosen channel on the correlation chart, then
						// recompute the axis style from both channels.
						getCorrelationChart().setXChannel(getTracesTablePanel().getCorrXChannel());
						updateAxis();
					} else if ("corrY".equals(command)) {
						getCorrelationChart().setYChannel(getTracesTablePanel().getCorrYChannel());
						updateAxis();
					}
				}
				// Derives the correlation axis style from the X and Y channel styles. Nothing
				// changes until both channels are set.
				private void updateAxis() {
					ArchiverChannel xchannel = (ArchiverChannel) getTracesTablePanel().getCorrXChannel();
					ArchiverChannel ychannel = (ArchiverChannel) getTracesTablePanel().getCorrYChannel();
					if (xchannel == null || ychannel == null) {
						return;
					}
					// a channel in 'real' log mode is still shown on a log scale
					LinLogStyle xstyle = xchannel.getStyle();
					LinLogStyle ystyle = ychannel.getStyle();
					if (xstyle == LinLogStyle.REAL_LOG) {
						xstyle = LinLogStyle.LOG;
					}
					if (ystyle == LinLogStyle.REAL_LOG) {
						ystyle = LinLogStyle.LOG;
					}

					// With x first, the four combinations map to LogLog, LogLin, LinLog and
					// LinLin; for example, X in LOG and Y in LIN gives LogLin. Any other pair of
					// styles leaves the axis style as it was.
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

			});
		}
		return tracesTablePanel;
	}
	private JTabbedPane getControlTabs() {
		if (controlTabs == null) {
			// Other code relies on these tab indices: going live selects index 0, and local
			// history disables index 1 and moves from it to index 2.
			controlTabs = new JTabbedPane();

			// ---------- time span -------------
			controlTabs.add("Time Span", getDateSelector());

			// ---------- configurations -----------
			JPanel configPanel = new JPanel(new GridBagLayout());
			configPanel.add(getConfigurationSelector(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1, 2));
			controlTabs.add("Configurations", configPanel);

			
			// All three selectors occupy cell (0,0). Visibility, set here from the browsing type
			// and again on every historyBrowsingType event, decides which one shows.
			JPanel selectorPanel = new JPanel(new GridBagLayout());
			selectorPanel.add(getCentralHistorySelector(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1));
			selectorPanel.add(getLocalHistorySelector(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1));
			selectorPanel.add(getSubsystemSelector(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1));
			getLocalHistorySelector().setVisible(getEngine().getHistoryBrowsingType().isLocalHistory());
			getCentralHistorySelector().setVisible(getEngine().getHistoryBrowsingType().isCentralArchive());
			getSubsystemSelector().setVisible(getEngine().getHistoryBrowsingType().isConfigurationBrowsing());
			selectorPanel.setMinimumSize(new Dimension(0, 30));
			controlTabs.add("Selector", selectorPanel);

			// ---------- selected curve ---------
			JPanel selectedTracePanel = new JPanel(new GridBagLayout());
			selectedTracePanel.add(getSelectedTracePanel(),
					Utilities.gbc(0, 0, 1, 1, 1., 1., 18, 1, 2, 2, 2, 1, 150, 0));
			selectedTracePanel.add(Utilities.makeBorder(getChartScalePanel(), "Chart Scale", 11, 2),
					Utilities.gbc(1, 0, 1, 1, 0., 0., 12, 1, 2, 1, 2, 1));
			selectedTracePanel.add(Utilities.makeBorder(getChartOptionsPanel(), "Chart Options", 11, 2),
					Utilities.gbc(2, 0, 1, 1, 0., 0., 12, 1, 2, 1, 2, 2));
			selectedTracePanel.setMinimumSize(new Dimension(0, 30));
			controlTabs.add("Chart & Trace", selectedTracePanel);

			// ---------- view & movie ------------------------
			JPanel viewMovie = new JPanel(new GridBagLayout());
			viewMovie.setMinimumSize(new Dimension(0, 30));
			// display window and chart options
			JPanel left = new JPanel(new GridBagLayout());
			left.add(getDisplayWindowPanel(), Utilities.gbc(0, 0, 1, 1, 0., 0., 18, 0, 2, 2, 0, 1));
			left.add(getArrayChartOptions(), Utilities.gbc(0, 1, 1, 1, 0., 0., 18, 2, 2, 2, 0, 1));
			left.add(getCorrelationChartOptions(), Utilities.gbc(0, 2, 1, 1, 0., 1., 18, 2, 2, 2, 2, 1));
			// array view
			JPanel arrayOptions = new JPanel(new GridBagLayout());
			arrayOptions.add(getArrayPresentationPanel(), Utilities.gbc(0, 0, 1, 1, 1., 0., 17, 0, 0, 2, 1, 2));
			arrayOptions.add(getKinoControlPanel(), Utilities.gbc(0, 1, 1, 1, 1., 0., 13, 1, 2, 2, 5, 2));
			arrayOptions.add(getReferencePanel(), Utilities.gbc(0, 2, 1, 1, 1., 1., 18, 0, 0, 2, 4, 2));
			arrayOptions.setBorder(BorderFactory.createTitledBorder("Array Options"));

			JPanel right = new JPanel(new GridBagLayout());
			right.add(arrayOptions, Utilities.gbc(1, 0, 1, 2, 1., 1., 13, 1, 2, 2, 2, 2));
			right.add(getDataOptionsButton(), Utilities.gbc(0, 2, 2, 1, 0., 0., 12, 0, 0, 0, 4, 4));
			viewMovie.add(left, Utilities.gbc(0, 0, 1, 1, 0., 1., 18, 0));
			viewMovie.add(right, Utilities.gbc(1, 0, 1, 1, 1., 1., 18, 1));
			controlTabs.add("View & Movie", viewMovie);

			controlTabs.setSelectedComponent(configPanel);
		}
		return controlTabs;
	}





	/**
	 * Three exclusive radio buttons choose how the selected channel's array is grouped: all
	 * devices, the devices of its subdevice, or the subdevices of its device.
	 */
	private JPanel getArrayPresentationPanel() {
		if (this.arrayPresentationPanel == null) {
			this.arrayPresentationPanel = new JPanel(new FlowLayout()) {
				private static final long serialVersionUID = 1L;

				// Enabling or disabling the panel does the same to its three buttons. The buttons
				// are created after the panel, so setEnabled must not run before they exist; the
				// first call, at the end of this getter, keeps that order.
				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
					Arrays.asList(new JRadioButton[] { ArchiveViewer.this.allDevicesBox,
							ArchiveViewer.this.devicesOfSubdeviceBox, ArchiveViewer.this.subdevicesOfDeviceBox })
							.forEach(c -> c.setEnabled(enabled));
				}
			};
			this.allDevicesBox = new JRadioButton("All Devices");
			this.allDevicesBox.setToolTipText("Display Historgram of All Devices and Subdevices");
			// When selected, each button stores its presentation on the array chart's current
			// channel, if there is one, and re-tags all channels so the chart redraws with the new
			// grouping.
			this.allDevicesBox.addItemListener(ItemListenerAdapter.selected(e -> {
				ArchiverChannel ac = (ArchiverChannel) this.getArrayChart().getChannel();
				if (ac != null) {
					ac.setArrayPresentation(ArchiverChannel.ArrayPresentation.ALL);
				}
				getArrayChart().setTaggedChannels(getEngine().getChannels());
			}));
			this.devicesOfSubdeviceBox = new JRadioButton("Devices");
			this.devicesOfSubdeviceBox.setToolTipText("Display Histogram of All Devices For Selected Subdevice");
			this.devicesOfSubdeviceBox.addItemListener(ItemListenerAdapter.selected(e -> {
				ArchiverChannel ac = (ArchiverChannel) this.getArrayChart().getChannel();
				if (ac != null) {
					ac.setArrayPresentation(ArchiverChannel.ArrayPresentation.DEVICES);
				}
				getArrayChart().setTaggedChannels(getEngine().getChannels());
			}));
			this.subdevicesOfDeviceBox = new JRadioButton("Subdevices");
			this.subdevicesOfDeviceBox.setToolTipText("Display Histogram of All Subdevices For Selected Device");
			this.subdevicesOfDeviceBox.addItemListener(ItemListenerAdapter.selected(e -> {
				ArchiverChannel ac = (ArchiverChannel) this.getArrayChart().getChannel();
				if (ac != null) {
					ac.setArrayPresentation(ArchiverChannel.ArrayPresentation.SUBDEVICES);
				}
				getArrayChart().setTaggedChannels(getEngine().getChannels());
			}));

			// The three buttons are grouped with AdvancedButtonGroup before the initial selection
			// is made.
			AdvancedButtonGroup.of(new AbstractButton[] { this.allDevicesBox, this.devicesOfSubdeviceBox,
					this.subdevicesOfDeviceBox });

			// ALL is the default presentation. It is chosen after the listeners exist, so a
			// channel already bound to the array chart receives it too.
			this.allDevicesBox.setSelected(true);

			Utilities.addToGridPanel(this.arrayPresentationPanel, new Component[] { this.allDevicesBox,
					this.devicesOfSubdeviceBox, this.subdevicesOfDeviceBox });

			this.arrayPresentationPanel.setEnabled(false); // set all children
															// disabled
		}
		return this.arrayPresentationPanel;
	}

	private SelectedTracePanel getSelectedTracePanel() {
		if (this.selectedTracePanel == null) {
			this.selectedTracePanel = new SelectedTracePanel(getEngine());
		}
		return this.selectedTracePanel;
	}

	/**
	 * Builds the array chart box with one control per grid row: axis-scale label and combo, bit
	 * breakdown, axis lock and display mode.
	 */
	private JPanel getArrayChartOptions() {
		if (this.arrayChartOptionsPanel == null) {
			this.arrayChartOptionsPanel = new JPanel(new GridBagLayout());
			this.arrayChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Array Chart Options"));
			this.arrayChartOptionsPanel.add(new JLabel("Axis Scale:"),
					Utilities.gbc(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartLogCombo(),
					Utilities.gbc(0, 1, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartBitsCheckBox(),
					Utilities.gbc(0, 2, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartAxisLockCheckBox(),
					Utilities.gbc(0, 3, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
			this.arrayChartOptionsPanel.add(this.getArrayChartDisplayModeCombo(),
					Utilities.gbc(0, 4, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
		}

		return this.arrayChartOptionsPanel;
	}

	private JPanel getCorrelationChartOptions() {
		if (this.correlationChartOptionsPanel == null) {
			this.correlationChartOptionsPanel = new JPanel(new GridBagLayout());
			this.correlationChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Corr. Chart Options"));
			this.correlationChartOptionsPanel.add(new JLabel("Axis Scale (X-Y):"),
					Utilities.gbc(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, 0, 1, 2, 1));
			this.correlationChartOptionsPanel.add(this.getCorrChartLogCombo(),
					Utilities.gbc(0, 1, 1, 1, 1.0D, 0.0D, 17, 2, 0, 1, 2, 1));
		}
		return this.correlationChartOptionsPanel;
	}

	/**
	 * Each combo item maps one-to-one onto a correlation chart axis style. The chart's axisStyle
	 * listener maps the other way, so combo and chart stay consistent.
	 */
	private JComboBox<CorrelationLinLogStyle> getCorrChartLogCombo() {
		if (this.correlationChartLogCombo == null) {
			this.correlationChartLogCombo = new JComboBox<>(CorrelationLinLogStyle.values());
			Utilities.setFixedSize(this.correlationChartLogCombo, new Dimension(10, 21));
			this.correlationChartLogCombo.addItemListener(ItemListenerAdapter.sel(lin -> {
				if (lin == CorrelationLinLogStyle.LINLIN) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLin);
				} else if (lin == CorrelationLinLogStyle.LINLOG) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LinLog);
				} else if (lin == CorrelationLinLogStyle.LOGLIN) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLin);
				} else if (lin == CorrelationLinLogStyle.LOGLOG) {
					getCorrelationChart().setAxisStyle(AcopGraphStyleEnum.LogLog);
				}
			}));
		}
		return this.correlationChartLogCombo;
	}

	private JComboBox<LinLogStyle> getArrayChartLogCombo() {
		if (this.arrayChartLogCombo == null) {
			// Items come from LinLogStyle.getValues(). The listener maps LIN to TimeLin and every
			// other item, log variants included, to TimeLog.
			this.arrayChartLogCombo = new JComboBox<>(LinLogStyle.getValues());
			Utilities.setFixedSize(this.arrayChartLogCombo, new Dimension(10, 21));
			this.arrayChartLogCombo.addItemListener(ItemListenerAdapter.sel((e) -> {
				getArrayChart()
						.setAxisStyle(e == LinLogStyle.LIN ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog);
			}));
		}
		return this.arrayChartLogCombo;
	}

	private JComboBox<AcopDisplayMode> getArrayChartDisplayModeCombo() {
		if (this.arrayChartDisplayCombo == null) {

			// Status and Annotation are removed from the choices; every other display mode is
			// offered.
			AcopDisplayMode[] modes = Arrays.stream(AcopDisplayMode.values())
					.filter(m -> m != AcopDisplayMode.Status && m != AcopDisplayMode.Annotation)
					.toArray(AcopDisplayMode[]::new);

			// The field is assigned before getArrayChart is first used below. getArrayChart asks
			// for this combo in turn, so the early assignment makes that nested call return this
			// same instance instead of building a second one.
			this.arrayChartDisplayCombo = new JComboBox<>(modes);
			Utilities.setFixedSize(this.arrayChartDisplayCombo, new Dimension(10, 21));
			// The listener is installed before the initial selection, so combo and chart start on
			// the chart's own mode; the chart's displayMode listener closes the loop in the other
			// direction.
			this.arrayChartDisplayCombo.addItemListener(ItemListenerAdapter.sel(getArrayChart()::setDisplayMode));
			this.arrayChartDisplayCombo.setSelectedItem(getArrayChart().getDisplayMode());
		}
		return this.arrayChartDisplayCombo;
	}

	private JCheckBox getArrayChartBitsCheckBox() {
		if (this.arrayChartBitsCheckBox == null) {
			// Bit breakdown acts only when exactly one channel is selected: the flag is set on
			// that channel and the array chart is re-tagged. The box starts disabled, and
			// arraySelected and the selectedChannel handler enable it.
			this.arrayChartBitsCheckBox = new JCheckBox("Bit Breakdown");
			this.arrayChartBitsCheckBox.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
				ArchiverChannel[] channels = getEngine().getSelectedChannel();
				if (channels.length == 1) {
					channels[0].setArrayBitBreakdown(selected);
					getArrayChart().setTaggedChannels(getEngine().getChannels());
				}
			}));
			this.arrayChartBitsCheckBox.setEnabled(false);
		}
		return this.arrayChartBitsCheckBox;
	}

	private JCheckBox getArrayChartAxisLockCheckBox() {
		if (this.arrayChartLockCheckBox == null) {
			this.arrayChartLockCheckBox = new JCheckBox("Lock Axis");
			this.arrayChartLockCheckBox.setToolTipText("Lock the Vertical Axis to the Main Chart Axis");
			// Stores the lock flag and calls defaultScale, so the array chart's y range is
			// re-synced with the trend chart at once.
			this.arrayChartLockCheckBox.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
				this.lockYAxisToMainChart = selected;
				this.defaultScale();
			}));
			// Selecting it after the listener exists sends the initial true through the same
			// listener a user click would use.
			this.arrayChartLockCheckBox.setSelected(true);
		}
		return this.arrayChartLockCheckBox;
	}

	private JButton getDataOptionsButton() {
		if (this.dataOptionsButton == null) {
			this.dataOptionsButton = new JButton("Data Options...");
			// Shows and raises the shared DataOptionDialog; the Options menu item opens the same
			// dialog.
			this.dataOptionsButton.addActionListener(e -> {
				this.getDataOptionDialog().setVisible(true);
				this.getDataOptionDialog().toFront();
			});
		}
		return this.dataOptionsButton;
	}

	private LiveButtonPanel getLiveButtonPanel() {
		if (this.liveButtonPanel == null) {
			this.liveButtonPanel = new LiveButtonPanel(getEngine());
		}
		return this.liveButtonPanel;
	}

	private ConfigurationSelector<ConfigurationWrapper> getConfigurationSelector() {
		// Choosing a configuration loads it in the background. A remote configuration adds its
		// channels for the selected machine; a local file is opened as a visual configuration and
		// applied on the Swing thread.
		if (this.configurationSelector == null) {
			this.configurationSelector = new ConfigurationSelector<ConfigurationWrapper>();
			this.configurationSelector.addPropertyChangeListener("selectedObject",
					PropertyChangeListenerAdapter.<ConfigurationWrapper>pNotNull(file -> {
						getEngine().getExecutorService().execute(() -> {
							if (file.remoteConfiguration != null) {
								try {
									getEngine().addChannels(file.remoteConfiguration.getConfigurations(),
											getEngine().getSelector().getSelectedMachineData().getMachine());
									SwingUtilities.invokeLater(() -> {
										// Clearing the selection means that choosing the same
										// entry again is a change from null.
										getConfigurationSelector().setSelectedObject(null);
									});
								} catch (CommonException e) {
									// A failed remote load is reported through the engine instead
									// of escaping the executor task.
									getEngine().reportException(e);
								}
							} else if (file.localConfiguration != null) {
								// A null result means nothing is applied and the current channels
								// stay.
								VisualConfiguration config = getEngine().openVisualConfiguration(file.localConfiguration);
								if (config == null) {
									return;
								}
								SwingUtilities.invokeLater(() -> {
									applyVisualConfiguration(config);
								});
							}
						});
					}));
			// The selector's 'open' command removes every channel from the engine.
			this.configurationSelector.addActionListener(ActionAdapter.command("open", e -> {
				getEngine().removeAllChannels();
			}));

			this.configurationSelector.setBorder(BorderFactory.createTitledBorder("Pre-Defined Configurations"));
			this.configurationSelector.setMinimumSize(new Dimension(1, 30));
		}
		return this.configurationSelector;
	}

	private CentralHistorySelector<Property> getSubsystemSelector() {
		// Selector for subsystem browsing. All three selectors fire the same property names, so
		// each forwarding listener here is gated on configuration browsing.
		if (this.subsystemSelector == null) {
			this.subsystemSelector = new CentralHistorySelector<>("Subsystem", false);
			// Bits are fixed to ALL_BIT for this selector.
			this.subsystemSelector.setBits(new TArchiverSelector.Bit[] { TArchiverSelector.Bit.ALL_BIT }, false);
			this.subsystemSelector.setSelectedBit(TArchiverSelector.Bit.ALL_BIT);

			// One predicate gates every forwarding listener below.
			Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType()
					.isConfigurationBrowsing();

			this.subsystemSelector.addPropertyChangeListener("selectedSubsystem", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedSubsystem)));
			this.subsystemSelector.addPropertyChangeListener("selectedTag", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedProperty)));
			this.subsystemSelector.addPropertyChangeListener("selectedSubdevice", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.s(getEngine().getSelector()::setSelectedSubdevice)));
			this.subsystemSelector.addPropertyChangeListener("selectedField", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedField)));
			this.subsystemSelector.addPropertyChangeListener("selectedTraceIndex", PropertyChangeAdapter.condition(cond,
					PropertyChangeListenerAdapter.p(getEngine().getSelector()::setSelectedTraceIndex)));

			// Action commands add channels. Selector values are read on the Swing thread when the
			// action fires, and the slow engine calls run on the executor.
			this.subsystemSelector.addActionListener(e -> {
				if (e.getActionCommand().equals("addSelection")) {
					Property property = this.subsystemSelector.getSelectedTag();
					String dev = this.subsystemSelector.getSelectedDevice();
					if ((dev == null || dev.isEmpty() || dev.equals("keyword")) && property != null) {
						// no concrete device chosen: fall back to the property's device
						dev = property.getDeviceName();
					}
					final String device = dev;
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
					final String subDevice = getEngine().getSelector().getSelectedSubdevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							if (dsd != null) {
								// Flat index of a device and subdevice pair: subdevice count times
								// device index plus subdevice index. For example, 4 subdevices,
								// device 2 and subdevice 1 give 4*2+1 = 9.
								int deviceIndex = dsd.getDeviceIndex(device);
								int subdeviceIndex = dsd.getSubdeviceIndex(subDevice);
								int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
								getEngine().addChannel(property, device, bit, index, subDevice, dsd, field);
							} else {
								// Without a device/subdevice table the channel is added with index
								// 0 and no subdevice.
								getEngine().addChannel(property, device, bit, 0, null, null, field);
							}
						}
					});

				} else if (e.getActionCommand().equals("addAll")) {
					// 'addAll' adds the property for every available device with the chosen bit
					// and field. The trend chart is suspended meanwhile, and the finally block
					// resumes it even if adding throws.
					Property property = this.subsystemSelector.getSelectedTag();
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.Field field = this.subsystemSelector.getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							try {
								this.getTrendChart().setSuspended(true);
								getEngine().addChannels(property, getEngine().getSelector().getAvailableDevices(), bit,
										field);
							} finally {
								this.getTrendChart().setSuspended(false);
							}
						}
					});

				} else if (e.getActionCommand().equals("addAllBits")) {
					// 'addAllBits' and 'addAllActiveBits' differ only in their bit list, for the
					// selected device: every available bit, or only the active ones.
					final TArchiverSelector.Bit[] bits = getEngine().getSelector().getAvailableBits();
					final Property property = this.subsystemSelector.getSelectedTag();
					final String device = getEngine().getSelector().getSelectedDevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						this.getTrendChart().setSuspended(true);
						try {
							getEngine().addChannels(property, device, bits, field);
						} finally {
							this.getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllActiveBits")) {
					final TArchiverSelector.Bit[] bits = getEngine().getSelector().getActiveBits();
					final Property property = this.subsystemSelector.getSelectedTag();
					final String device = getEngine().getSelector().getSelectedDevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						this.getTrendChart().setSuspended(true);
						try {
							getEngine().addChannels(property, device, bits, field);
						} finally {
							this.getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllDevices")) {
					// 'addAllDevices' adds the selected subdevice across all devices when a
					// device/subdevice table exists; without one it falls back to one channel per
					// available device.
					Property property = this.subsystemSelector.getSelectedTag();
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
					final String subdevice = getEngine().getSelector().getSelectedSubdevice();
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							try {
								this.getTrendChart().setSuspended(true);
								if (dsd == null) {
									getEngine().addChannels(property, getEngine().getSelector().getAvailableDevices(),
											bit, field);
								} else {
									// The subdevice index and subdevices.length are passed
									// together; they are the same two numbers the flat index
									// formula in addSelection uses.
									int subdeviceIndex = getEngine().getSelector().getDeviceSubdevice()
											.getSubdeviceIndex(subdevice);
									String[] devices = getEngine().getSelector().getAvailableDevices();
									String[] subdevices = getEngine().getSelector().getDeviceSubdevice().subdevices;
									getEngine().addChannelsForSubdevice(property, devices, bit, subdeviceIndex,
											subdevice, subdevices.length, dsd, field);
								}
							} finally {
								this.getTrendChart().setSuspended(false);
							}
						}
					});
				} else if (e.getActionCommand().equals("addAllSubdevices")) {
					// 'addAllSubdevices' adds every subdevice of one device. It uses the same
					// device fallback as addSelection, and with no table it adds one channel per
					// available device.
					Property property = this.subsystemSelector.getSelectedTag();
					TArchiverSelector.Bit bit = this.subsystemSelector.getSelectedBit();
					TArchiverSelector.DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
					String dev = this.subsystemSelector.getSelectedDevice();
					if ((dev == null || dev.isEmpty() || dev.equals("keyword")) && property != null) {
						// no concrete device chosen: fall back to the property's device
						dev = property.getDeviceName();
					}
					final String device = dev;
					final TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
					getEngine().getExecutorService().execute(() -> {
						if (property != null) {
							try {
								this.getTrendChart().setSuspended(true);
								if (dsd == null) {
									getEngine().addChannels(property, getEngine().getSelector().getAvailableDevices(),
											bit, field);
								} else {
									int deviceIndex = getEngine().getSelector().getDeviceSubdevice()
											.getDeviceIndex(device);
									String[] subdevices = getEngine().getSelector().getDeviceSubdevice().subdevices;
									getEngine().addChannelsForDevice(property, subdevices, device, bit, deviceIndex,
											dsd, field);
								}
							} finally {
								this.getTrendChart().setSuspended(false);
							}
						}
					});
				}

			});

			this.subsystemSelector.setMinimumSize(new Dimension(1, 30));
		}

		return this.subsystemSelector;
	}






	/**
	 * Central archive selector. Each property is forwarded to the engine's selector only while the
	 * browsing type is the central archive.
	 */
	private CentralHistorySelector<HistoryPropertyInfo> getCentralHistorySelector() {
		if (centralHistorySelector == null) {
			centralHistorySelector = new CentralHistorySelector<HistoryPropertyInfo>("Subsystem", false, false, false, true, true);
			Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType().isCentralArchive();
			centralHistorySelector.addPropertyChangeListener("selectedSubsystem",
					condition(cond, s(getEngine().getSelector()::setSelectedSubsystem)));
			centralHistorySelector.addPropertyChangeListener("selectedTag",
					condition(cond, p(getEngine().getSelector()::setSelectedTag)));
			centralHistorySelector.addPropertyChangeListener("selectedDevice",
					condition(cond, s(getEngine().getSelector()::setSelectedDevice)));
			centralHistorySelector.addPropertyChangeListener("selectedBit",
					condition(cond, p(getEngine().getSelector()::setSelectedBit)));
			centralHistorySelector.addPropertyChangeListener("hoveredTag",
					condition(cond, p(getEngine().getSelector()::setHoveredTag)));
			centralHistorySelector.addPropertyChangeListener("selectedSubdevice",
					condition(cond, s(getEngine().getSelector()::setSelectedSubdevice)));
			// 'enableHover' ticks the source-address menu item, whose own listener updates this
			// selector and hover-data loading, so menu and selector stay in step.
			centralHistorySelector.addPropertyChangeListener("enableHover",
					condition(cond, b(getSourceDebugMenuItem()::setSelected)));
			centralHistorySelector.addPropertyChangeListener("selectedAnnotatedTag",
					condition(cond, s(getEngine().getSelector()::setSelectedAnnotatedProperty)));
			centralHistorySelector.addPropertyChangeListener("selectedField",
					condition(cond, p(getEngine().getSelector()::setSelectedField)));
			centralHistorySelector.addPropertyChangeListener("selectedTraceIndex",
					condition(cond, p(getEngine().getSelector()::setSelectedTraceIndex)));
			// Field and bit are read once on the Swing thread when the action fires, so every
			// channel added by one action shares them.
			centralHistorySelector.addActionListener(e -> {
				TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
				TArchiverSelector.Bit bit = getEngine().getSelector().getSelectedBit();
				if (e.getActionCommand().equals("addSelection")) {
					getEngine().getExecutorService().execute(() -> {
						// 'addSelection' has three cases. With no device, device name '#0' and
						// indexes 0 are used with the machine's archive server; a device with a
						// subdevice uses the flat index; any other device uses index 0 without a
						// subdevice.
						if (getEngine().getSelector().getSelectedDevice() == null) {

							getEngine().addChannel(getEngine().getSelector().getSelectedMachineData().getMachine(),
									getEngine().getSelector().getSelectedMachineData().getArchiveServer(), "#0",
									getEngine().getSelector().getSelectedTag(), 0, 0, false, null, null, field, bit);
						} else if (getEngine().getSelector().getSelectedSubdevice() != null) {
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());
							int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
							// Same flat index as in the subsystem selector; for example, 3
							// subdevices, device 1 and subdevice 2 give 3*1+2 = 5.
							int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
							getEngine().addChannel(index, getEngine().getSelector().getSelectedSubdevice(), dsd, false, field, bit);
						} else {
							getEngine().addChannel(0, null, null, false, field, bit);
						}
					});
				} else if (e.getActionCommand().equals("addAnnotated")) {
					getEngine().getExecutorService().execute(() -> {
						if (getEngine().getSelector().getSelectedDevice() == null) {
							getEngine().addChannel(getEngine().getSelector().getSelectedMachineData().getMachine(),
									getEngine().getSelector().getSelectedMachineData().getArchiveServer(), "#0",
									new HistoryPropertyInfo(getEngine().getSelector().getSelectedAnnotatedProperty()), 0, 0,
									false, null, null, field, bit);
						} else if (getEngine().getSelector().getSelectedSubdevice() != null) {
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
							int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());
							int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
							getEngine().addChannel(index, getEngine().getSelector().getSelectedSubdevice(), dsd, true, field, bit);
						} else {
							getEngine().addChannel(0, null, null, true, field, bit);
						}
					});
				} else if (e.getActionCommand().equals("addAll")) {
					String[] devices = getEngine().getSelector().getAvailableDevices();
					if (devices == null) {
						return;
					}
					// More than 25 devices requires confirmation on the Swing thread before any
					// background work, and anything but Yes cancels: 26 devices prompt, 25 do not.
					// A null device list does nothing.
					if (devices.length > 25) {
						int ans = JOptionPane.showConfirmDialog(ArchiveViewer.this,
								"You are about to add " + devices.length + " channels. Are you sure?", "Too Many Channels",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (ans != JOptionPane.YES_OPTION) {
							return;
						}
					}
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							getEngine().addChannels(getEngine().getSelector().getSelectedMachineData().getMachine(),
									getEngine().getSelector().getSelectedMachineData().getArchiveServer(), devices,
									getEngine().getSelector().getSelectedTag(), false, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllAnnotated")) {
					// Each annotated property becomes its own channel with ALL_BIT, device '#0'
					// and indexes 0. A null or empty list does nothing.
					String[] properties = getEngine().getSelector().getAnnotatedPropertes();
					if (properties == null || properties.length == 0) {
						return;
					}
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							for (String s : properties) {
								getEngine().addChannel(getEngine().getSelector().getSelectedMachineData().getMachine(),
										getEngine().getSelector().getSelectedMachineData().getArchiveServer(), "#0",
										new HistoryPropertyInfo(s), 0, 0, false, null, null, field, Bit.ALL_BIT);
							}
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllBits")) {
					// The bit list is read on the Swing thread; context, servers, tag and devices
					// are read on the executor.
					Bit[] bits = getEngine().getSelector().getAvailableBits();
					getEngine().getExecutorService().execute(() -> {
						getTrendChart().setSuspended(true);
						try {
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllActiveBits")) {
					Bit[] bits = getEngine().getSelector().getActiveBits();
					getEngine().getExecutorService().execute(() -> {
						getTrendChart().setSuspended(true);
						try {
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllDevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String subdevice = getEngine().getSelector().getSelectedSubdevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int subdeviceIndex = dsd.getSubdeviceIndex(subdevice);
							String[] devices = getEngine().getSelector().getAvailableDevices();
							String[] subdevices = dsd.subdevices;
							getEngine().addChannelsForSubdevice(context, server, dataServer, property, subdevice, subdeviceIndex,
									devices, subdevices.length, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllSubdevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							String context = getEngine().getSelector().getSelectedMachineData().getMachine();
							String server = getEngine().getSelector().getSelectedMachineData().getArchiveServer();
							String dataServer = getEngine().getSelector().getSelectedMachineData().getDataServer();
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(device);
							String[] subdevices = dsd.subdevices;
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannelsForDevice(context, server, dataServer, property, device, deviceIndex, subdevices,
									devices, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				}
			});

			centralHistorySelector.setMinimumSize(new Dimension(1, 30));
		}
		return centralHistorySelector;
	}

	/**
	 * Local history selector. Its subsystem list holds server names, and it has its own context
	 * choice; forwarding is active only while browsing local history.
	 */
	private CentralHistorySelector<HistoryPropertyInfo> getLocalHistorySelector() {
		if (localHistorySelector == null) {
			localHistorySelector = new CentralHistorySelector<>("Server", false, true, true, true, false);
			localHistorySelector.setBits(new Bit[] { Bit.ALL_BIT }, false);
			localHistorySelector.setSelectedBit(Bit.ALL_BIT);

			Predicate<PropertyChangeEvent> cond = e -> getEngine().getHistoryBrowsingType().isLocalHistory();
			// Because this selector's subsystem slot carries servers, selectedSubsystem is
			// forwarded to setSelectedServer.
			localHistorySelector.addPropertyChangeListener("selectedSubsystem",
					condition(cond, s(getEngine().getSelector()::setSelectedServer)));
			localHistorySelector.addPropertyChangeListener("selectedTag", condition(cond, p(getEngine().getSelector()::setSelectedTag)));
			localHistorySelector.addPropertyChangeListener("selectedDevice",
					condition(cond, s(getEngine().getSelector()::setSelectedDevice)));
			localHistorySelector.addPropertyChangeListener("selectedBit", condition(cond, p(getEngine().getSelector()::setSelectedBit)));
			localHistorySelector.addPropertyChangeListener("selectedContext",
					condition(cond, s(getEngine().getSelector()::setSelectedLocalContext)));
			localHistorySelector.addPropertyChangeListener("selectedSubdevice",
					condition(cond, s(getEngine().getSelector()::setSelectedSubdevice)));
			localHistorySelector.addPropertyChangeListener("selectedField", condition(cond, p(getEngine().getSelector()::setSelectedField)));
			localHistorySelector.addPropertyChangeListener("selectedTraceIndex",
					condition(cond, p(getEngine().getSelector()::setSelectedTraceIndex)));
			localHistorySelector.addActionListener(e -> {
				TArchiverSelector.Field field = getEngine().getSelector().getSelectedField();
				TArchiverSelector.Bit bit = getEngine().getSelector().getSelectedBit();
				if (e.getActionCommand().equals("addSelection")) {
					getEngine().getExecutorService().execute(() -> {
						// The context falls back to the selected machine; if there is neither a
						// context nor a machine, nothing is added.
						String context = getEngine().getSelector().getSelectedLocalContext();
						if (context == null) {
							MachineData machine = getEngine().getSelector().getSelectedMachineData();
							if (machine == null) {
								return;
							}
							context = machine.getMachine();
						}
						// The flat index needs both a subdevice and a device/subdevice table.
						// Otherwise a trace index above -1 is used as the index, and failing that
						// index 0.
						if (getEngine().getSelector().getSelectedSubdevice() != null
								&& getEngine().getSelector().getDeviceSubdevice() != null) {
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(getEngine().getSelector().getSelectedDevice());
							int subdeviceIndex = dsd.getSubdeviceIndex(getEngine().getSelector().getSelectedSubdevice());

							int index = dsd.subdevices.length * deviceIndex + subdeviceIndex;
							// Device index and flat index are passed separately; for example, 2
							// subdevices, device 3 and subdevice 0 give a flat index of 6.
							getEngine().addChannel(context, getEngine().getSelector().getSelectedServer(),
									getEngine().getSelector().getSelectedDevice(), getEngine().getSelector().getSelectedTag(),
									deviceIndex, index, false, getEngine().getSelector().getSelectedSubdevice(), dsd, field, bit);
						} else if (getEngine().getSelector().getSelectedTraceIndex() > -1) {

							getEngine().addChannel(context, getEngine().getSelector().getSelectedServer(),
									getEngine().getSelector().getSelectedDevice(), getEngine().getSelector().getSelectedTag(),
									extractDeviceIndex(getEngine().getSelector().getAvailableDevices(),
											getEngine().getSelector().getSelectedDevice()),
									getEngine().getSelector().getSelectedTraceIndex(), false, null, null, field, bit);

						} else {

							getEngine().addChannel(context, getEngine().getSelector().getSelectedServer(),
									getEngine().getSelector().getSelectedDevice(), getEngine().getSelector().getSelectedTag(),
									extractDeviceIndex(getEngine().getSelector().getAvailableDevices(),
											getEngine().getSelector().getSelectedDevice()),
									0, false, null, null, field, bit);
						}
					});
				} else if (e.getActionCommand().equals("addAll")) {
					// Same rules as the central selector: a null list does nothing, and more than
					// 25 devices needs a Yes.
					String[] devices = getEngine().getSelector().getAvailableDevices();
					if (devices == null) {
						return;
					}
					if (devices.length > 25) {
						int ans = JOptionPane.showConfirmDialog(ArchiveViewer.this,
								"You are about to add " + devices.length + " channels. Are you sure?", "Too Many Channels",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (ans != JOptionPane.YES_OPTION) {
							return;
						}
					}
					getEngine().getExecutorService().execute(() -> {
						String context = getEngine().getSelector().getSelectedLocalContext();
						if (context == null) {
							MachineData machine = getEngine().getSelector().getSelectedMachineData();
							if (machine == null) {
								return;
							}
							context = machine.getMachine();
						}
						try {
							getTrendChart().setSuspended(true);
							getEngine().addChannels(context, getEngine().getSelector().getSelectedServer(), devices,
									getEngine().getSelector().getSelectedTag(), false, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllBits")) {
					Bit[] bits = getEngine().getSelector().getAvailableBits();
					getEngine().getExecutorService().execute(() -> {
						try {
							String context = getEngine().getSelector().getSelectedLocalContext();
							if (context == null) {
								MachineData machine = getEngine().getSelector().getSelectedMachineData();
								if (machine == null) {
									return;
								}
								context = machine.getMachine();
							}
							getTrendChart().setSuspended(true);
							String server = getEngine().getSelector().getSelectedServer();
							// In local history the data server is the selected server itself.
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllActiveBits")) {
					Bit[] bits = getEngine().getSelector().getActiveBits();
					getEngine().getExecutorService().execute(() -> {
						try {
							String context = getEngine().getSelector().getSelectedLocalContext();
							if (context == null) {
								MachineData machine = getEngine().getSelector().getSelectedMachineData();
								if (machine == null) {
									return;
								}
								context = machine.getMachine();
							}
							getTrendChart().setSuspended(true);
							String server = getEngine().getSelector().getSelectedServer();
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannels(context, server, dataServer, device, property, devices, bits, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});
				} else if (e.getActionCommand().equals("addToHistory")) {
					// 'addToHistory' opens the dialog, fills it with context, server, device and
					// tag name (null without a tag), and brings it to the front.
					this.getAddToLocalHistoryDialog().setVisible(true);
					HistoryPropertyInfo info = getEngine().getSelector().getSelectedTag();
					this.getAddToLocalHistoryDialog().setValues(getEngine().getSelector().getSelectedLocalContext(),
							getEngine().getSelector().getSelectedServer(), getEngine().getSelector().getSelectedDevice(),
							info != null ? info.name : null);
					this.getAddToLocalHistoryDialog().toFront();
				} else if (e.getActionCommand().equals("addAllDevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							// Unlike addSelection, these two branches take the local context as it
							// is, without the machine fallback.
							String context = getEngine().getSelector().getSelectedLocalContext();
							String server = getEngine().getSelector().getSelectedServer();
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String subdevice = getEngine().getSelector().getSelectedSubdevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int subdeviceIndex = dsd.getSubdeviceIndex(subdevice);
							String[] devices = getEngine().getSelector().getAvailableDevices();
							String[] subdevices = dsd.subdevices;
							getEngine().addChannelsForSubdevice(context, server, dataServer, property, subdevice, subdeviceIndex,
									devices, subdevices.length, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				} else if (e.getActionCommand().equals("addAllSubdevices")) {
					getEngine().getExecutorService().execute(() -> {
						try {
							getTrendChart().setSuspended(true);
							String context = getEngine().getSelector().getSelectedLocalContext();
							String server = getEngine().getSelector().getSelectedServer();
							String dataServer = server;
							HistoryPropertyInfo property = getEngine().getSelector().getSelectedTag();
							String device = getEngine().getSelector().getSelectedDevice();
							DeviceSubDevice dsd = getEngine().getSelector().getDeviceSubdevice();
							int deviceIndex = dsd.getDeviceIndex(device);
							String[] subdevices = dsd.subdevices;
							String[] devices = getEngine().getSelector().getAvailableDevices();
							getEngine().addChannelsForDevice(context, server, dataServer, property, device, deviceIndex, subdevices,
									devices, dsd, field);
						} finally {
							getTrendChart().setSuspended(false);
						}
					});

				}
			});
			// Contexts are loaded once after construction. The outer invokeLater defers the
			// request until current event handling ends, the list is fetched on the executor, and
			// the result is set on the Swing thread.
			SwingUtilities.invokeLater(() -> {
				getEngine().getExecutorService().execute(() -> {
					String[] contexts = getEngine().getSelector().getAvailableLocalContexts();
					SwingUtilities.invokeLater(() -> {
						localHistorySelector.setContexts(contexts);
					});

				});

			});
			localHistorySelector.setMinimumSize(new Dimension(1, 30));
		}
		return localHistorySelector;
	}





    
    private AddToLocalHistoryDialog getAddToLocalHistoryDialog() {
        if (addToLocalHistoryDialog == null) {
            addToLocalHistoryDialog = new AddToLocalHistoryDialog(getEngine());
            addToLocalHistoryDialog.setLocationRelativeTo(this);
        }
        return addToLocalHistoryDialog;
    }
    
    private DateSelector getDateSelector() {
        if (dateSelector == null) {
            // The DateSelector callback turns the current trend zoom into the selected date span;
            // without a zoom it does nothing.
            dateSelector = new DateSelector(true, true, true, true, true, true, e -> {
                if (!getTrendChart().isZoomed()) {
                    return;
                }
                long min = 0;
                long max = 0;
                // With system stamps, the newest stored zoom window is used, found by walking the
                // insertion-ordered map to its last entry. If none is stored, the chart's zoom
                // bounds are transformed back to times.
                if (getEngine().isUseSystemStamp()) {
                    Iterator<long[]> values = zoomWindows.values().iterator();
                    long[] boundaries = null;
                    while (values.hasNext()) {
                        boundaries = values.next();
                    }
                    if (boundaries != null) {
                        max = boundaries[1];
                        min = boundaries[0];
                    } else {
                        max = getTrendChart().transformToTimeStamp(getTrendChart().getZoomedMax(), true);
                        min = getTrendChart().transformToTimeStamp(getTrendChart().getZoomedMin(), true);
                    }
                } else {
                    max = Utilities.toUTC(getTrendChart().getZoomedMax());
                    min = Utilities.toUTC(getTrendChart().getZoomedMin());
                }
                // Both bounds must be positive. The engine's selectedDateSpan event, handled in
                // getEngine, then resets zoom and reloads.
                if (min > 0 && max > 0) {
                    DateSpan span = new DateSpan(new Date(min), new Date(max));
                    getEngine().setSelectedDateSpan(span);
                }
            });
            // Span edits made in the selector go straight to the engine, and the engine's event
            // updates the chart.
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
            // A scale type change is applied to all charts through applyScaleType.
            chartScalePanel
                    .addPropertyChangeListener(
                            "scaleType", PropertyChangeListenerAdapter
                                    .p((ChartScalePanel.ScaleType type) -> applyScaleType(type)));
            chartScalePanel.addPropertyChangeListener("linLogStyle",
                    PropertyChangeListenerAdapter.p((LinLogStyle style) -> {
                        // Any style other than LIN switches subtract-reference off and disables
                        // it; LIN enables it again.
                        if (style == null) {
                            return;
                        }
                        boolean lin = style == LinLogStyle.LIN;
                        if (!lin) {
                            getReferencePanel().setSubtractReference(lin);
                        }
                        getReferencePanel().setSubtractReferenceEnabled(lin);
                        AcopGraphStyleEnum acopStyle = lin ? AcopGraphStyleEnum.TimeLin : AcopGraphStyleEnum.TimeLog;
                        getTrendChart().setAxisStyle(acopStyle);
                        // The scale type is re-applied so the ranges fit the new axis style.
                        applyScaleType(chartScalePanel.getScaleType());
                    }));
            // Primary min and max go to both the trend chart and the array chart; the secondary
            // pair goes only to the trend chart.
            PropertyChangeListener minMaxListener = e -> {
                double min = chartScalePanel.getMin();
                double max = chartScalePanel.getMax();
                getTrendChart().setYRange(min, max);
                getArrayChart().setYRange(min, max);
            };
            chartScalePanel.addPropertyChangeListener("min", minMaxListener);
            chartScalePanel.addPropertyChangeListener("max", minMaxListener);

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
     * Applies a scale type to the three charts. Y autoscale is set on all three and x autoscale on
     * the correlation chart. AUTO then only autoscales an existing zoom, DEFAULT uses channel
     * defaults, and CUSTOM uses the scale panel values.
     */
    private void applyScaleType(ChartScalePanel.ScaleType type) {

        boolean zoom = getTrendChart().isZoomed();
        // When the trend chart is zoomed, the array chart's zoom is reset first, so the array
        // chart is unzoomed before new ranges apply.
        if (zoom) {
            getArrayChart().resetZoom();
        }
        boolean autoscale = type == ChartScalePanel.ScaleType.AUTO;
        Arrays.asList(new AbstractChart[] {getTrendChart(), getArrayChart(), getCorrelationChart()})
                .forEach(c -> c.setYAutoScale(autoscale));

        getCorrelationChart().setXAutoScale(autoscale);

        if (autoscale) {
            if (zoom) {
                getTrendChart().autoScaleZoom();
            }
        } else {
            if (type == ChartScalePanel.ScaleType.DEFAULT) {
                // In normalized view, per-channel autoscale is switched off instead of chart
                // ranges being set.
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
                    // The array chart follows the first selected channel's axis, taking the
                    // secondary values if that channel uses the secondary axis. With no selection
                    // the array range is left alone.
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
                    if (channels.length != 0) {
                        if (channels[0].isUseSecondaryAxis()) {
                            min = chartScalePanel.getSecondaryMin();
                            max = chartScalePanel.getSecondaryMax();
                        }
                        getArrayChart().setYRange(min, max);
                    }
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
            // mainSelected toggles the trend chart's visibility; arraySelected runs
            // arraySelected().
            displayWindowPanel.addPropertyChangeListener("mainSelected",
                    PropertyChangeListenerAdapter.b(getTrendChart()::setVisible));

            displayWindowPanel.addPropertyChangeListener("arraySelected", evt -> {
                arraySelected();
            });

            displayWindowPanel.addPropertyChangeListener("correlationSelected",
                    PropertyChangeListenerAdapter.b(correlation -> {
                        getTracesTablePanel().setCorrelation(correlation);
                        getCorrelationChart().setVisible(correlation);
                        // When correlation is switched on, an unset X or Y defaults to the first
                        // channel; with channels A and B and neither chosen, A is plotted against
                        // A.
                        if (correlation) {
                            ArchiverChannel[] channels = getEngine().getChannels();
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
     * Shows or hides the array view as the display-window panel says and binds it to a channel:
     * the single selected channel, otherwise the first channel with more than one device, which
     * then becomes the engine's selection.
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
            // Only channels whose devices array holds at least two entries qualify, and the first
            // match is selected in the engine.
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
            // The array timestamp starts at the middle sample of the first data row; for example,
            // 101 samples give index 50.
            if (data != null && data[0].length > 0) {
                channel.setArrayDataTimestamp(Utilities.toUTC(channel.getTineData()[0][channel.getTineData()[0].length / 2]));
            }
            // In live mode, the channel's array live updates follow the array view's visibility.
            if (getEngine().isLiveMode()) {
                if (plotArray) {
                    channel.startArrayLive();
                } else {
                    channel.stopArrayLive();
                }
            }
        }
        // Image channels appear in the video view and all others in the array chart; with no
        // channel and the view on, the array chart is shown empty.
        boolean isImage = channel != null && channel.isImage();
        getArchiveVideo().setVisible(plotArray && isImage);
        getArrayChart().setVisible(plotArray && !isImage);
        getSaveArrayDataMenuItem().setEnabled(plotArray);
        // Whether a stored reference with at least one value exists is passed to the reference
        // panel in both branches.
        double[] storedReference = getArrayChart().getStoredReferenceData();
        if (plotArray) {
            // The scale bounds come from the secondary pair when the channel uses the secondary
            // axis.
            double min = getChartScalePanel().getMin();
            double max = getChartScalePanel().getMax();
            if (channel != null) {
                if (channel.isUseSecondaryAxis()) {
                    min = getChartScalePanel().getSecondaryMin();
                    max = getChartScalePanel().getSecondaryMax();
                }
            }
            getArrayChart().setChannel(channel);
            // The kino control receives the channel only when the channel is not live.
            if (channel != null && !channel.isLive()) {
                getKinoControlPanel().setChannel(channel);
            } else {
                getKinoControlPanel().setChannel(null);
            }
            getReferencePanel().setChannel(channel, storedReference != null && storedReference.length > 0);
            if (channel != null) {
                LinLogStyle style = channel.getStyle();
                // The array log combo shows LIN for linear channels and LOG for every other style.
                getArrayChartLogCombo().setSelectedItem(style == LinLogStyle.LIN ? LinLogStyle.LIN : LinLogStyle.LOG);
            }
            // Bit breakdown is offered for a channel whose bit is not 32; when offered, the
            // checkbox mirrors the channel's flag and the chart is re-tagged.
            boolean e = channel != null && channel.getChannelBit() != 32;
            getArrayChartBitsCheckBox().setEnabled(e);
            if (e) {
                getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                getArrayChart().setTaggedChannels(getEngine().getChannels());
            }
            applyArrayScale(min, max);
        } else {
            // Hiding the array view turns off the reference display and clears the general mark,
            // the chart title and the channel bindings.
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
     * Applies a y range to the array chart for the single selected channel, following the scale
     * type. AUTO, or any selection other than one channel, changes nothing.
     */
    private void applyArrayScale(double min, double max) {
        ArchiverChannel[] channels = getEngine().getSelectedChannel();
        if (channels.length != 1) {
            return;
        }
        ArchiverChannel channel = channels[0];
        if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
            // DEFAULT writes the channel's original default bounds into the panel, with false as
            // the second argument, then lets the array chart use its own defaults.
            getChartScalePanel().setMax(channel.getOriginalDefaultMax(), false);
            getChartScalePanel().setMin(channel.getOriginalDefaultMin(), false);
            if (channel.isUseSecondaryAxis()) {
                getChartScalePanel().setSecondaryMax(channel.getOriginalDefaultMax(), false);
                getChartScalePanel().setSecondaryMin(channel.getOriginalDefaultMin(), false);
            }
            getArrayChart().defaultScale();
            // With the lock on and not in normalized mode, the trend chart's matching range
            // overrides the defaults: secondary or primary, according to the array channel's axis.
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
            // NaN bounds mean "not given" and are replaced by the panel values for the channel's
            // axis; for example, (NaN, 10) for a primary-axis channel becomes (panel min, 10).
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
            // In CUSTOM the lock overrides even the given bounds and, unlike DEFAULT, applies in
            // normalized mode as well.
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
     * Sets default ranges from the visible channels' defaults: the left axis from primary
     * channels, the right from secondary ones. It returns the left range it used, or {0,0} without
     * touching any chart when there are no channels.
     */
    private double[] defaultScale() {
        ArchiverChannel[] channels = getEngine().getChannels();
        if (channels.length == 0) {
            return new double[] {0, 0};
        }
        // The extremes start at opposite ends so the first channel replaces them. An axis with no
        // visible channel still holds these values afterwards, which is how the fallbacks below
        // detect it.
        double leftMin = Double.MAX_VALUE;
        double leftMax = -Double.MAX_VALUE;
        double rightMin = Double.MAX_VALUE;
        double rightMax = -Double.MAX_VALUE;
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
                // bit stays true only if every visible channel is a bit channel.
                bit = bit && c.isBitChannel();
            }
        }
        boolean zoomed = getTrendChart().isZoomed();
        getArrayChart().resetZoom();
        // Fallbacks: an unused left axis gets 0..100 and an unused right axis 1..100.
        if (leftMin == Double.MAX_VALUE && leftMax == -Double.MAX_VALUE) {
            leftMin = 0;
            leftMax = 100;
        }
        if (rightMin == Double.MAX_VALUE && rightMax == -Double.MAX_VALUE) {
            rightMin = 1;
            rightMax = 100;
        }
        // Normalized mode gives 0..2 with bits at zero and 0..100 without. Outside it, all-bit
        // channels with bits at zero give 0..2; for example, two visible primary bit channels give
        // 0..2 whatever their defaults.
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
        // The x span is reset to the engine span only when the chart is not zoomed, so an active
        // zoom survives rescaling.
        if (!zoomed) {
            getTrendChart().setDateSpan(getEngine().getSelectedDateSpan());
        }
        return new double[] {leftMin, leftMax};
    }

    private ReferencePanel getReferencePanel() {
        if (referencePanel == null) {
            referencePanel = new ReferencePanel();
            // Keeps the reference options consistent. Display and subtract are mutually exclusive,
            // and the trend chart's reference mark shows whenever either one is on for a selected
            // channel.
            referencePanel.addPropertyChangeListener(evt -> {
                String propertyName = evt.getPropertyName();
                if ("displayReference".equals(propertyName)) {
                    getArrayChart().setDisplayReference(referencePanel.isDisplayReference());
                    if (referencePanel.isDisplayReference() && getEngine().getSelectedChannel() != null) {
                        ArchiverChannel[] channels = getEngine().getSelectedChannel();
                        if (channels.length == 1) {
                            // In system-stamp mode the reference time is mapped onto that axis and
                            // scaled by 1000, the inverse of the division by 1000 used when chart
                            // values are built from millisecond times.
                            long time = channels[0].getArrayReferenceTimestamp();
                            if (getEngine().isUseSystemStamp()) {
                                time = (long) (getTrendChart().transformToSystemStamp(time) * 1000d);
                            }
                            getTrendChart().setReferenceMark(Utilities.toTineTime(time));
                            referencePanel.setSubtractReference(false);
                        }
                    } else if (!referencePanel.isSubtractReference()) {
                        getTrendChart().removeReferenceMark();
                    }
                } else if ("subtractReference".equals(propertyName)) {
                    getArrayChart().setSubtractReference(referencePanel.isSubtractReference());
                    // Turning subtraction on switches display off; if that fires displayReference,
                    // its branch keeps the mark because subtract is still on.
                    if (referencePanel.isSubtractReference()) {
                        referencePanel.setDisplayReference(false);
                    }
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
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
            // The kino control starts disabled; its 'kino' state is wired through notb to the
            // array-export item.
            kinoControlPanel = new KinoControlPanel();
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
            // Drops on the correlation chart go to the same drop handler as the other charts.
            correlationChart.addDnDListener(e -> getDndListneer().accept(e.getReceivedData()));
            // Maps the chart's axis style back to the combo; any unrecognised style selects
            // LINLIN.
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
        // The field is assigned first because listeners below call getArrayChart, and
        // getArrayChartDisplayModeCombo calls it back; both nested calls must see this instance.
        if (arrayChart == null) {
            arrayChart = new ArchiveArrayChart();
            arrayChart.addChartMouseListener(ChartMouseAdapter.clicked(e -> {
                // A left click on a bin adds that element of the selected channel's array channel
                // as its own channel, or as a bit channel when bit breakdown is on. The new
                // channel is selected, and the bin is tagged with its colour on the Swing thread.
                if (SwingUtilities.isLeftMouseButton(e.getTrigger())) {
                    ArchiverChannel[] channels = getEngine().getSelectedChannel();
                    if (channels.length != 1) {
                        return;
                    }
                    ArchiverChannel channel = channels[0].getArrayChannel();
                    // A negative bin index counts as 0, and the index must be below the devices
                    // array length, so 8 devices accept indexes 0 to 7.
                    int index = (e.getHistogramBinIndex() < 0) ? 0 : e.getHistogramBinIndex();
                    if (channel != null && channel.getDevicesArray() != null
                            && channel.getDevicesArray().length > index) {
                        if (getArrayChartBitsCheckBox().isSelected()) {
                            getEngine().getExecutorService().execute(() -> {
                                ArchiverChannel c = getEngine().addBitChannel(channel, index);
                                // A null result from the engine adds nothing and leaves selection
                                // and tags unchanged.
                                if (c == null) {
                                    return;
                                }
                                getEngine().setSelectedChannel(c);
                                SwingUtilities.invokeLater(() -> getArrayChart().tag(index, c.getColor()));
                            });
                        } else {
                            getEngine().getExecutorService().execute(() -> {
                                ArchiverChannel c = getEngine().addChannel(channel, index);
                                if (c == null) {
                                    return;
                                }
                                getEngine().setSelectedChannel(c);
                                SwingUtilities.invokeLater(() -> getArrayChart().tag(index, c.getColor()));
                            });
                        }
                    }
                }
            }));
            arrayChart.setVisible(false);
            arrayChart.addDnDListener(e -> getDndListneer().accept(e.getReceivedData()));
            arrayChart.addPropertyChangeListener("displayMode",
                    PropertyChangeListenerAdapter.p(getArrayChartDisplayModeCombo()::setSelectedItem));
            // Array chart range changes feed the scale panel only while the array chart is
            // showing. The trend chart's listener covers the other case, so only one chart at a
            // time drives the panel.
            arrayChart
                    .addPropertyChangeListener(
                            "yRangeMax", PropertyChangeAdapter.condition(
                                    e -> getArrayChart().isShowing(),
                                    PropertyChangeListenerAdapter.d(v -> {
                                        // In CUSTOM, the new max is written as both primary and
                                        // secondary max; otherwise the panel is reset to the
                                        // selected channel's original default max.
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
                                        // Same rule for the minimum: CUSTOM copies the value to
                                        // both minima, and any other type restores the selected
                                        // channel's original default min.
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
     * Zoom windows in system-stamp mode, keyed by zoom index and holding {low, high} in
     * milliseconds. Insertion order matters because the DateSelector callback takes the last
     * entry. The map is cleared whenever the trend chart leaves zoom.
     */
    private HashMap<Integer, long[]> zoomWindows = new LinkedHashMap<>();


	/**
	 * 
	 *  Archive viewer GUI.<br>
	 */


    /** If auto-scaling was performed. */
    /** When <code>true</code>, the scale of selected trace in the array chart corresponds to the general scale in the main chart. */
    

    private ArchiverChart getTrendChart() {
        // Trend chart built with the engine. Its mouse, zoom, drop and property listeners tie it
        // to the array view, the traces table, the scale panel and data reloading.
        if (trendChart == null) {
            trendChart = new ArchiverChart(getEngine());
            trendChart.setAxisTraceVisible(true);
            trendChart.addChartMouseListener(new ChartMouseListener() {
                public void chartMouseClicked(final ChartMouseEvent event) {
                    // With the array view on, a click moves the array timestamp of each selected
                    // channel to the clicked x position, converted to a time as in reloading.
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
                        // The system stamp is the x value rounded to the nearest integer, so 41.6
                        // gives 42; without system stamps -1 is passed.
                        getTracesTablePanel().updateValueSystemStamp((long) (xValue + 0.5));
                    } else {
                        getTracesTablePanel().updateValueTimestamp(Utilities.toUTC(xValue));
                        getTracesTablePanel().updateValueSystemStamp(-1);
                    }
                }

                public void chartZoomed(final ChartMouseEvent e) {
                    // Zooming reloads data only with optical zoom on. In system-stamp mode each
                    // zoom level's window is remembered: a known index means returning to that
                    // level, so its stored window is used and dropped, while a new index stores
                    // the current window.
                    if (getEngine().isUseOpticalZoom()) {
	                    if (getTrendChart().isUseSystemStamp()) {
                            if (getTrendChart().isZoomed()) {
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
                                // Leaving zoom clears all stored windows and reloads the engine's
                                // full span.
                                zoomWindows.clear();
                                spanChanged(getEngine().getSelectedDateSpan());
                            }
	                    } else {
	                        // Without system stamps, a reload happens only when the zoom actually
	                        // changed the date span.
	                        if (!getTrendChart().getDateSpan().equals(e.getDateSpan())) {
	                            spanChanged(e.getDateSpan());
	                        }
	                    }
                    }
                    // With the lock on, the array chart copies the zoomed y range of whichever
                    // axis its channel uses.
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
                        // The forced dx fraction is 1% of the zoomed y span, so a zoom from 0 to
                        // 50 gives 0.5; unzoomed it goes back to 1.
                        getSelectedTracePanel().setForcedDxFraction((trendChart.getZoomedMaxY() - trendChart.getZoomedMinY()) / 100.0);
                    } else {
                        getSelectedTracePanel().setForcedDxFraction(1);
                        // Unzooming in DEFAULT scale restores the default ranges.
                        if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                            defaultScale();
                        }
                    }
                }
            });
            trendChart.setDateSpan(getEngine().getSelectedDateSpan());
            trendChart.setAbsoluteTimeScaleEnabled(true);
            trendChart.addDnDListener(e -> getDndListneer().accept(e.getReceivedData()));
            // While the array chart is hidden, trend range changes are copied into the scale panel
            // and, with the lock on, into the array chart. When the array chart is showing, its
            // own listeners update the panel instead.
            trendChart.addPropertyChangeListener(evt -> {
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
     * Reloads all channels for a new span on the dismissable executor unless live mode is on or an
     * x autoscale is pending. The autoscale flag is cleared either way, so it skips one call only.
     */
    private void spanChanged(final DateSpan span) {
        if (!getEngine().isLiveMode() && !xAutoScale) {
            final long start = span.getStartingDate().getTime();
            final long stop = span.getFinishingDate().getTime();
            setLeftRightLabels(start, stop);
            // Each reload task reports ID 1, and the chart is suspended during the reload so it
            // redraws once.
            getEngine().getDismissableExecutorService().execute(new RunnableWithID() {

				@Override
				public void run() {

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
     * In system-stamp mode, labels the x axis: the left label is the start time, and the right
     * label is the span length in the largest fitting unit plus the next smaller unit as
     * remainder. Outside system-stamp mode both labels are empty.
     */
    private void setLeftRightLabels(long left, long right) {
        if (getEngine().isUseSystemStamp()) {
            // A month counts as 30 days (2,592,000 s). Examples: 90,061 s gives '1 Days 1 Hours',
            // 3,000,000 s gives '1 Months 4 Days', and 61 s gives '1 Minutes 1 Seconds'.
            long diff = (right - left) / 1000;
            String label = diff + " Seconds";
            // The comparisons are strict, so exact boundaries fall to the smaller unit: 3,600 s
            // reads '60 Minutes' and 60 s reads '60 Seconds'.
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
            getTrendChart().setXLeftLabel(new Date(left).toString());
            getTrendChart().getAcop().setXRightLabel(label);
        } else {
            getTrendChart().setXLeftLabel("");
            getTrendChart().getAcop().setXRightLabel("");
        }
    }

    /**
     * Options panel whose properties fan out to the charts, tables and engine. The initial setters
     * at the end run after all listeners exist, so their values reach every target.
     */
    private ChartOptionsPanel2 getChartOptionsPanel() {
        if (chartOptionsPanel == null) {
            chartOptionsPanel = new ChartOptionsPanel2();

            chartOptionsPanel.addPropertyChangeListener("useBestScale", PropertyChangeListenerAdapter.b(bestScale -> {
                    getTrendChart().setBestScale(bestScale);
                    getArrayChart().setBestScale(bestScale);
                    getCorrelationChart().setBestScale(bestScale);
                    // Changing best scale also reloads all channels in the background.
                    getEngine().getExecutorService().execute(() -> getEngine().reloadChannels(getEngine().getChannels()));
                }
            ));

            chartOptionsPanel.addPropertyChangeListener("lineDisplayMode", e -> setLineDisplayMode());

            chartOptionsPanel.addPropertyChangeListener("chubbyLines", PropertyChangeListenerAdapter.b(getTrendChart()::setChubbyLines));

            chartOptionsPanel.addPropertyChangeListener("textSelected", PropertyChangeListenerAdapter.b(getTrendChart()::setPrintText));

            // Absolute view is the inverse of the engine's normalized mode.
            chartOptionsPanel.addPropertyChangeListener("absoluteView", PropertyChangeListenerAdapter.notb(getEngine()::setNormalizedMode));

            chartOptionsPanel.addPropertyChangeListener("showTolerance", PropertyChangeListenerAdapter.b(getTrendChart()::setShowTolerance));

            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getTrendChart()::setShowGrid));
            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getArrayChart()::setShowGrid));
            chartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b(getCorrelationChart()::setShowGrid));

            // The extra-digits setting goes to six components: traces table, selected trace panel,
            // the three charts and the scale panel.
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getTracesTablePanel()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getSelectedTracePanel()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getTrendChart()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getCorrelationChart()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getArrayChart()::setExtraDigits));
            chartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getChartScalePanel()::setExtraDigits));

            chartOptionsPanel.setUseBestScale(true);
            chartOptionsPanel.setShowGrid(true);
            // A null line display mode stands for the chart's default line mode; see
            // setLineDisplayMode.
            chartOptionsPanel.setLineDisplayMode(null);

        }
        return chartOptionsPanel;
    }

    /**
     * Applies the chosen line display mode, or the trend chart's default line mode when none is
     * chosen. It reads the field directly, so getChartOptionsPanel must have run first.
     */
    private void setLineDisplayMode() {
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
            // The dialog's 'autoscale' action sets xAutoScale, so the next span change does not
            // reload.
            dataOptionDialog.addActionListener(ActionAdapter.command("autoscale", e -> {
                    xAutoScale = true;
                }
            ));
        }
        return dataOptionDialog;
    }

    /**
     * Extends the inherited menubar once. The file menu gets exports, configuration files,
     * settings, abort and exit; then Navigate, Options and Help are added in that order.
     */
    @Override
    protected JMenuBar getApplicationMenuBar() {
        if (menubar == null) {
            menubar = super.getApplicationMenuBar();
            openConfigurationFileMI = new JMenuItem("Open Configuration File...", KeyEvent.VK_O);
            openConfigurationFileMI.addActionListener(e -> {
                // Opening a channel configuration is handed to the engine directly on the Swing
                // thread.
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
                    // The visual configuration file is parsed on the executor and applied on the
                    // Swing thread; a null result applies nothing.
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
                    // Saves the current visual state built by createVisualConfiguration.
                    getEngine().saveVisualConfigurationFile(getConfigFileChooser().getSelectedFile(), createVisualConfiguration());
                }
            });
            JMenuItem saveSettings = new JMenuItem("Save Settings...");
            saveSettings.addActionListener(e -> {
                // Save Settings stores the full archiver configuration; Default Settings passes
                // null with the second flag set to true.
                getEngine().saveSettings(createArchiverConfig(), false);
            });
            JMenuItem revertSettings = new JMenuItem("Default Settings");
            revertSettings.addActionListener(e -> {
                getEngine().saveSettings(null, true);
            });
            abortMI = new JMenuItem("Abort Activity", KeyEvent.VK_A);
            // Abort asks the engine to stop all running activity.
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

    /**
     * Copies extApp and extAppName from the arguments into system properties, applies the saved
     * archiver settings, and only then lets the superclass apply the arguments.
     */
    @Override
    protected void applyPredefinedSettings(String[] args) {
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

    /**
     * Applies a stored ArchiverConfiguration, visual state first and then the engine options. A
     * null configuration changes nothing.
     */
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
        // The timespan is in days and the span ends now; for example, 0.5 gives 43,200,000 ms, the
        // last 12 hours.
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
        // The locale flag selects Germany, otherwise UK.
        getEngine().setSelectedLocale(configuration.isUseGermanLocale() ? Locale.GERMANY : Locale.UK);
    }

    /**
     * Replaces the current view with a visual configuration. All channels are removed and re-added
     * from the configuration, charts and panels are restored, and the array and correlation
     * channels are reselected by matching.
     */
    public void applyVisualConfiguration(VisualConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        getEngine().removeAllChannels();
        Configuration[] configurations = configuration.getChannels();
        if (configurations != null) {
            // Each channel configuration is flagged as read from file before it is added.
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
        // setLineDisplayMode is called explicitly after the panel's mode is set.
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

        // Matching uses ArchiverEngine.belongTogether. The else-if chain gives each channel at
        // most one role, tested in this order: array, correlation X, correlation Y.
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






    /*
     * Archiver Configuration generation
     */
    private ArchiverConfiguration createArchiverConfig() {
        // Snapshots engine options, the hover setting and the current visual configuration; the
        // arguments must stay in the order of the ArchiverConfiguration constructor.
        VisualConfiguration vc = createVisualConfiguration();
        return new ArchiverConfiguration(getEngine().isUseExtendedRange(), getEngine().isUseOpticalZoom(),
                getEngine().isUseSystemStamp(), getCentralHistorySelector().isEnableHover(),
                getEngine().isWarnAboutLogChannels(), getEngine().getDefaultSpan(),
                getTrendChart().isAbsoluteTimeScaleEnabled(), getTrendChart().getLiveFutureOffset(),
                getEngine().getLiveDataAppendBufferSize(), getEngine().getNumberOfHistoryPoints(),
                getEngine().isPlotBitsAtZero(), getEngine().getTimeout(), vc,
                getEngine().getSelectedLocale() == Locale.GERMANY, getEngine().getPollingRate());
    }

    /**
     * Builds a VisualConfiguration from the current charts, panels and channels. The array and
     * correlation entries stay null when no such channel is set.
     */
    private VisualConfiguration createVisualConfiguration() {
        ChartConfiguration arrayConfiguration = getArrayChart().toConfig();
        ChartConfiguration trendConfiguration = getTrendChart().toConfig();
        ChartConfiguration correlationConfiguration = getCorrelationChart().toConfig();
        ArchiverChannel channel = (ArchiverChannel) getArrayChart().getChannel();
        Configuration array = null, xCorr = null, yCorr = null;
        if (channel != null) {
            array = channel.toConfiguration();
        }
        channel = (ArchiverChannel) getCorrelationChart().getXChannel();
        if (channel != null) {
            xCorr = channel.toConfiguration();
        }
        channel = (ArchiverChannel) getCorrelationChart().getYChannel();
        if (channel != null) {
            yCorr = channel.toConfiguration();
        }
        ArchiverChannel[] ch = getEngine().getChannels();
        Configuration[] configurations = new Configuration[ch.length];
        for (int i = 0; i < ch.length; i++) {
            configurations[i] = ch[i].toConfiguration();
        }
        return new VisualConfiguration(configurations, getChartScalePanel().getScaleType(),
                getChartScalePanel().getMax(), getChartScalePanel().getMin(), getChartScalePanel().getLinLogStyle(),
                getChartScalePanel().getSecondaryMax(), getChartScalePanel().getSecondaryMin(),
                getChartOptionsPanel().isExtraDigits(), getChartOptionsPanel().isTextSelected(),
                getChartOptionsPanel().isChubbyLines(), getChartOptionsPanel().isShowGrid(),
                getChartOptionsPanel().isUseBestScale(), getChartOptionsPanel().getLineDisplayMode(),
                getChartOptionsPanel().isAbsoluteView(), getDisplayWindowPanel().isMainSelected(),
                getDisplayWindowPanel().isCorrelationSelected(), getDisplayWindowPanel().isArraySelected(),
                (LinLogStyle) getArrayChartLogCombo().getSelectedItem(), getArrayChartBitsCheckBox().isSelected(),
                trendConfiguration, arrayConfiguration, correlationConfiguration, array, xCorr, yCorr);
    }

    /**
     * Options menu. Optical zoom, system stamp and log warnings are kept in step both ways with
     * the engine properties of the same names.
     */
    private JMenu getOptionsMenu() {
        if (optionsMenu == null) {
            optionsMenu = new JMenu("Options");
            optionsMenu.setMnemonic('O');
            dataOptionsMI = new JMenuItem("Data Options...", KeyEvent.VK_D);
            dataOptionsMI.addActionListener(e -> {
                getDataOptionDialog().setVisible(true);
                getDataOptionDialog().toFront();
            });

            JCheckBoxMenuItem useOpticalZoomMI = new JCheckBoxMenuItem("Use Optical Zoom");
            useOpticalZoomMI.setMnemonic('O');
            useOpticalZoomMI
                    .addItemListener(ItemListenerAdapter.stateChanged((getEngine()::setUseOpticalZoom)));
            useOpticalZoomMI.setSelected(getEngine().isUseOpticalZoom());
            getEngine().addPropertyChangeListener("useOpticalZoom",
                    PropertyChangeListenerAdapter.b(useOpticalZoomMI::setSelected));

            useSystemStampMI = new JCheckBoxMenuItem("Use System Stamp");
            useSystemStampMI.setMnemonic('S');
            useSystemStampMI
                    .addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setUseSystemStamp));

            useSystemStampMI.setSelected(getEngine().isUseSystemStamp());
            useSystemStampOffsetMI = new JRadioButtonMenuItem("Modular Offset");
            useSystemStampOffsetMI.setMnemonic('M');
            // Offset modes are passed as numbers: 2 for modular, 0 for none and 1 for minimum
            // value. The useSystemStamp handler in getEngine uses the same mapping.
            useSystemStampOffsetMI
                    .addItemListener(ItemListenerAdapter.selected(e -> getTrendChart().setXAxisDisplayOffsetMode(2)));

            useNoSystemStampOffsetMI = new JRadioButtonMenuItem("No Offset");
            useNoSystemStampOffsetMI.setMnemonic('N');
            useNoSystemStampOffsetMI
                    .addItemListener(ItemListenerAdapter.selected(e -> getTrendChart().setXAxisDisplayOffsetMode(0)));
            useMinSystemStampOffsetMI = new JRadioButtonMenuItem("Minimum Value Offset");
            useMinSystemStampOffsetMI.setMnemonic('M');
            useMinSystemStampOffsetMI
                    .addItemListener(ItemListenerAdapter.selected(e -> getTrendChart().setXAxisDisplayOffsetMode(1)));
            AdvancedButtonGroup.of(new AbstractButton[] { useSystemStampOffsetMI, useNoSystemStampOffsetMI,
                    useMinSystemStampOffsetMI });
            // Modular offset is the default.
            useSystemStampOffsetMI.setSelected(true);
            systemStampOffsetMI = new JMenu("System Stamp Offset");
            systemStampOffsetMI.add(useNoSystemStampOffsetMI);
            systemStampOffsetMI.add(useSystemStampOffsetMI);
            systemStampOffsetMI.add(useMinSystemStampOffsetMI);
            // The offset submenu is usable only with system stamps on and follows the engine's
            // useSystemStamp property.
            systemStampOffsetMI.setEnabled(getEngine().isUseSystemStamp());

            getEngine().addPropertyChangeListener("useSystemStamp",
                    PropertyChangeListenerAdapter.b(useSystemStampMI::setSelected));
            getEngine().addPropertyChangeListener("useSystemStamp",
                    PropertyChangeListenerAdapter.b(systemStampOffsetMI::setEnabled));

            centralHistoryMI = new JRadioButtonMenuItem("Central Archive");
            centralHistoryMI.setMnemonic('A');
            centralHistoryMI.addItemListener(ItemListenerAdapter
                    .selected(e -> getEngine().setHistoryBrowsingType(ArchiverEngine.BrowsingType.CENTRAL_ARCHIVE)));
            configurationHistoryMI = new JRadioButtonMenuItem("Subsystem Browsing");
            configurationHistoryMI.setMnemonic('C');
            configurationHistoryMI.addItemListener(ItemListenerAdapter
                    .selected(e -> getEngine().setHistoryBrowsingType(ArchiverEngine.BrowsingType.CONFIGURATIONS)));
            localHistoryMI = new JRadioButtonMenuItem("Local History Browsing");
            localHistoryMI.setMnemonic('L');
            localHistoryMI.addItemListener(ItemListenerAdapter
                    .selected(e -> getEngine().setHistoryBrowsingType(ArchiverEngine.BrowsingType.LOCAL_HISTORY)));
            // The three browsing items are grouped first, then the one matching the engine's
            // current type is selected.
            AdvancedButtonGroup.of(new AbstractButton[] { localHistoryMI, centralHistoryMI, configurationHistoryMI });
            localHistoryMI.setSelected(getEngine().getHistoryBrowsingType().isLocalHistory());
            centralHistoryMI.setSelected(getEngine().getHistoryBrowsingType().isCentralArchive());
            configurationHistoryMI.setSelected(getEngine().getHistoryBrowsingType().isConfigurationBrowsing());
            JMenuItem addToCentralHistoryMI = new JMenuItem("Request New Central Archive Keyword...");
            addToCentralHistoryMI.addActionListener(e -> {
                // The keyword request form gets the current context, empty without a machine, and
                // the subsystem as 'key=value' arguments; a null subsystem is written as
                // 'subsystem=null'.
                MachineData data = getEngine().getSelector().getSelectedMachineData();
                String subsystem = getEngine().getSelector().getSelectedSubsystem();
                String context = data == null ? "" : data.getMachine();
                ArchiveRequestForm frm = new ArchiveRequestForm(
                        new String[] { "context=" + context, "subsystem=" + subsystem });
                frm.setLocationRelativeTo(this);
                frm.setVisible(true);
            });
            JCheckBoxMenuItem warnAboutLogChannelsMI = new JCheckBoxMenuItem("Warn About Log Channels");
            warnAboutLogChannelsMI.setToolTipText("Display Warning When Logarithmic Channel Is Added");
            warnAboutLogChannelsMI
                    .addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setWarnAboutLogChannels));

            warnAboutLogChannelsMI.setSelected(getEngine().isWarnAboutLogChannels());
            getEngine().addPropertyChangeListener("warnAboutLogChannels",
                    PropertyChangeListenerAdapter.b(warnAboutLogChannelsMI::setSelected));

            Utilities.addToMenu(optionsMenu, new JMenuItem[] { dataOptionsMI, null, useOpticalZoomMI, null,
                    useSystemStampMI, systemStampOffsetMI, null, centralHistoryMI, configurationHistoryMI,
                    localHistoryMI, null, addToCentralHistoryMI, null, warnAboutLogChannelsMI, null,
                    getSourceDebugMenuItem() });
        }
        return optionsMenu;
    }

    private JMenuItem getSourceDebugMenuItem() {
        // Toggles hover display on the central selector and hover-data loading in the engine's
        // selector together; its initial state follows the central selector.
        if (sourceDebugMI == null) {
            sourceDebugMI = new JCheckBoxMenuItem("Show Source Address in Selector");
            sourceDebugMI.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
                getCentralHistorySelector().setEnableHover(selected);
                getEngine().getSelector().setLoadHoverData(selected);
            }));
            sourceDebugMI.setSelected(getCentralHistorySelector().isEnableHover());
        }
        return sourceDebugMI;
    }

    private JMenuItem getSilentNavigateMenuItem() {
        if (silentNavigateMenuItem == null) {
            silentNavigateMenuItem = new JRadioButtonMenuItem("silent machine");
            silentNavigateMenuItem.setSelected(false);
        }
        return silentNavigateMenuItem;
    }

    private JMenu getNavigateMenu() {
        // Navigate menu listing machines. It is filled asynchronously by fillUpNavigateMenu, so it
        // may be empty right after creation.
        if (navigateMenu == null) {
            navigateMenu = new JMenu("Navigate");
            navigateMenu.setMnemonic('N');
            importantOnlyItem = new JCheckBoxMenuItem("Important Only");
            importantOnlyItem.setActionCommand("importantContexts");
            importantOnlyItem.setToolTipText("Show Only Important Contexts or Load All Contexts");
            importantOnlyItem.addItemListener(
                    ItemListenerAdapter.stateChanged((getEngine().getSelector()::setImportantContextsOnly)));

            importantOnlyItem.setSelected(getEngine().getSelector().isImportantContextsOnly());
            fillUpNavigateMenu();
        }
        return navigateMenu;
    }

    private void fillUpNavigateMenu() {
        // Rebuilds the machine list: data is fetched on the executor and the menu is rebuilt on
        // the Swing thread. This reads the engine field directly, which getNavigateMenu has
        // already created through getEngine.
        engine.getExecutorService().execute(() -> {
            final MachineData[] data = getEngine().getSelector().getMachineData();
            SwingUtilities.invokeLater(() -> {
                getNavigateMenu().removeAll();
                ButtonGroup bg = new ButtonGroup();
                bg.add(getSilentNavigateMenuItem());
                MachineData selected = getEngine().getSelector().getSelectedMachineData();
                boolean itemSelected = false;
                for (MachineData md : data) {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(md.getMachine());
                    item.addActionListener(
                            e -> getEngine().getExecutorService().execute(
                                    () -> getEngine().getSelector().setSelectedMachineData(md)));
                    bg.add(item);
                    getNavigateMenu().add(item);
                    // With no selection the first machine is checked, becomes selected, and is set
                    // in the engine when browsing the central archive; later items then match only
                    // if equal. Example: machines A, B, C and no selection check A; selection B
                    // checks B.
                    if ((selected == null) || md.equals(selected)) {
                        item.setSelected(true);
                        if ((selected == null) && engine.getHistoryBrowsingType().isCentralArchive()) {
                            getEngine().getSelector().setSelectedMachineData(md);
                        }
                        itemSelected = true;
                        selected = md;
                    }
                }
                // A selected machine missing from the list is replaced by the first listed
                // machine, so selection X with A, B, C switches the engine to A. Item 0 is that
                // machine because the silent item is never added.
                if (!itemSelected && (data.length > 0)) {
                    getNavigateMenu().getItem(0).setSelected(true);
                    getEngine().getSelector().setSelectedMachineData(data[0]);
                }
                getNavigateMenu().addSeparator();
                // removeAll dropped the important-only toggle, so it is added again at the end
                // after a separator.
                getNavigateMenu().add(importantOnlyItem);
                MachineData d = getEngine().getSelector().getSelectedMachineData();
                if (d != null) {
                    setTitle("Archive Viewer: " + d.getMachine() + "     Motto: Hold the Pickles, Hold the Lettuce...");
                }
                importantOnlyItem.setSelected(getEngine().getSelector().isImportantContextsOnly());
            });
        });
    }

    private JMenuItem getSaveAllDataMenuItem() {
        // Exports stored data within the trend chart's x range, optionally into a single file;
        // nothing happens without channels.
        if (saveAllDataMI == null) {
            saveAllDataMI = new JMenuItem("Export Stored Data...", KeyEvent.VK_S);
            saveAllDataMI.addActionListener(e -> {
                if (getEngine().getChannelCount() == 0) {
                    return;
                }
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    File f = getCSVFileChooser().getSelectedFile();
                    int ans = JOptionPane.showConfirmDialog(this,
                            "Would you like to store the data into a single file?", "Use Single File",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    getEngine().storeAllChannelPureDataToFile(f, getTrendChart().getXRangeMin(),
                            getTrendChart().getXRangeMax(), ans == JOptionPane.YES_OPTION);
                }
            });
        }
        return saveAllDataMI;
    }

    private JMenuItem getSaveVisibleDataMenuItem() {
        if (saveVisibleDataMI == null) {
            saveVisibleDataMI = new JMenuItem("Export Displayed Data...", KeyEvent.VK_D);
            saveVisibleDataMI.addActionListener(e -> {
                if (getEngine().getChannelCount() == 0) {
                    return;
                }
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    // Exports the visible range. In system-stamp mode, chart x values are first
                    // mapped to times and then converted with toTineTime.
                    double start = getTrendChart().getXRangeMin();
                    double stop = getTrendChart().getXRangeMax();
                    if (getEngine().isUseSystemStamp()) {
                        start = Utilities.toTineTime(getTrendChart().transformToTimeStamp(start, true));
                        stop = Utilities.toTineTime(getTrendChart().transformToTimeStamp(stop, true));
                    }
                    getEngine().storeAllChannelDataToFile(getCSVFileChooser().getSelectedFile(), start,
                            stop);
                }
            });
        }
        return saveVisibleDataMI;
    }

    private JMenuItem getSaveInterpolatedDataMenuItem() {
        if (saveInterpolatedDataMI == null) {
            saveInterpolatedDataMI = new JMenuItem("Export Interpolated Data...", KeyEvent.VK_I);
            saveInterpolatedDataMI.addActionListener(e -> {
                if (getEngine().getChannelCount() == 0) {
                    return;
                }
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    // The interpolation choice is read right after setVisible(true) returns, and
                    // only OK leads to an export.
                    getInterpolationDialog().setVisible(true);
                    if (getInterpolationDialog().isOkPressed()) {
                        getEngine().storeInterpolatedChannelDataToFile(getCSVFileChooser().getSelectedFile(),
                                getTrendChart().getXRangeMin(), getTrendChart().getXRangeMax(),
                                getInterpolationDialog().getInterpolationType(),
                                getInterpolationDialog().getNumberOfPoints());
                    }
                }
            });
        }
        return saveInterpolatedDataMI;
    }

    private InterpolationDialog getInterpolationDialog() {
        if (interpolationDialog == null) {
            interpolationDialog = new InterpolationDialog(this);
        }
        return interpolationDialog;
    }


    private JMenuItem getSaveArrayDataMenuItem() {
        if (saveArrayDataMI == null) {
            saveArrayDataMI = new JMenuItem("Export Array Data...", KeyEvent.VK_A);
            saveArrayDataMI.addActionListener(e -> {
                // Array export needs exactly one selected channel. The item starts disabled and is
                // enabled by arraySelected, the kino panel and setGUIBlocked.
                ArchiverChannel[] channels = getEngine().getSelectedChannel();
                if (channels.length == 1) {
                    if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        getEngine().storeArrayDataToFile(getCSVFileChooser().getSelectedFile(),
                                channels[0]);
                    }
                }
            });
            saveArrayDataMI.setEnabled(false);
        }
        return saveArrayDataMI;
    }






    /**
     * Creates the engine once and wires it: a property listener mapping engine events to the UI,
     * the selector listeners, a channel listener and a message handler. Every other getter reaches
     * the engine through here.
     */
    @Override
    public ArchiverEngine getEngine() {
        if (engine == null) {
            engine = new ArchiverEngine(this);
            engine.addPropertyChangeListener(new PropertyChangeListener() {

                // Lin/log style saved on entering normalized mode and restored on leaving it.
                private LinLogStyle previousLinLogStyle = LinLogStyle.LIN; 

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    String propertyName = evt.getPropertyName();

                    // Changed data filters reload every channel in the background; with no
                    // channels nothing happens.
                    if ("dataFilters".equals(propertyName)) {
                        final ArchiverChannel ch[] = engine.getChannels();
                        if (ch == null || ch.length == 0) {
                            return;
                        }
                        engine.getExecutorService().execute(() -> {
                            // reload all channels
                            getTrendChart().setSuspended(true);
                            engine.reloadChannels(ch);
                            getTrendChart().setSuspended(false);
                        });
                    } else if ("channels".equals(propertyName)) {
                        // With absolute view and DEFAULT scale, a channel-set change recomputes
                        // the ranges from all channels, visible or not, unless zoomed. The array
                        // chart then takes the first selected channel's min and max.
                        if (getChartOptionsPanel().isAbsoluteView() && getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                            if (! getTrendChart().isZoomed()) {
                                double leftMin = Double.MAX_VALUE;
                                double leftMax = - Double.MAX_VALUE;
                                double rightMin = Double.MAX_VALUE;
                                double rightMax = - Double.MAX_VALUE;
                                ArchiverChannel[] channels = getEngine().getChannels();
                                // With no channels and no zoom, the handler returns before the tag
                                // update below.
                                if (channels.length == 0) {
                                    return;
                                }
                                for (ArchiverChannel c: channels) {
                                    if (c.isUseSecondaryAxis()) {
                                        rightMax = Math.max(rightMax, c.getDefaultMax());
                                        rightMin = Math.min(rightMin, c.getDefaultMin());
                                    } else {
                                        leftMax = Math.max(leftMax, c.getDefaultMax());
                                        leftMin = Math.min(leftMin, c.getDefaultMin());
                                    }    
                                }
                                if (leftMin == Double.MAX_VALUE && leftMax == -Double.MAX_VALUE) {
                                    leftMin = 0;
                                    leftMax = 100;
                                }
                                if (rightMin == Double.MAX_VALUE && rightMax == -Double.MAX_VALUE) {
                                    rightMin = 1;
                                    rightMax = 100;
                                }
                                getTrendChart().setYRange(leftMin, leftMax);
                                getTrendChart().setSecondaryYRange(rightMin, rightMax);
                            }
                            ArchiverChannel[] selectedChannel = engine.getSelectedChannel();
                            if (selectedChannel.length > 0) {
                                getArrayChart().setYRange(selectedChannel[0].getMin(), selectedChannel[0].getMax());
                            }
                        }
                        // Array chart tags are refreshed for every channels event except that
                        // early return.
                        getArrayChart().setTaggedChannels(getEngine().getChannels());
                    } else if ("selectedDateSpan".equals(propertyName)) {
                        // A new selected span updates the date selector and the chart span, resets
                        // zoom, and reloads through spanChanged.
                        final DateSpan span = getEngine().getSelectedDateSpan();
                        getDateSelector().setSelectedDateSpan(span);
                        getTrendChart().setDateSpan(span);
                        getTrendChart().resetZoom();
                        spanChanged(span);
                    } else if ("liveMode".equals(propertyName)) {
                        boolean live = getEngine().isLiveMode();
                        // Export items are usable only when not live and the GUI is not blocked.
                        boolean enabled = !live && !isGUIBlocked();
                        getDateSelector().setRecentView(live, false);
                        getTrendChart().setDateSpan(engine.getSelectedDateSpan());
                        // Span length in minutes; setRecentView receives whether it is a whole
                        // number of hours, so 120 minutes gives true and 90 gives false.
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
                        if (!live) {
                            getTrendChart().setDateSpan(engine.getSelectedDateSpan());
                        }
                        getTrendChart().setRightTimeLabel(live);

                        // Going live shows the Time Span tab; leaving live sets the date selector
                        // to the start of today up to now, which then reaches the engine.
                        if (live) {
                            getControlTabs().setSelectedIndex(0);
                        } else {
                            Calendar calendar = GregorianCalendar.getInstance();
                            DateSpanSelector.normalizeToBeginningOfDay(calendar);
                            getDateSelector().setSelectedDateSpan(new DateSpan(calendar.getTime(), new Date()));
                        }

                        // also apply array live mode to the channels
                        if (getEngine().isLiveMode()) {
                            // In live mode, array live updates of the selected channels follow the
                            // array view's visibility.
                            for (ArchiverChannel c : getEngine().getSelectedChannel()) {
                                if (getDisplayWindowPanel().isArraySelected()) {
                                    c.startArrayLive();
                                } else {
                                    c.stopArrayLive();
                                }
                            }
                        }
                        
                    } else if ("historyBrowsingType".equals(propertyName)) {
                        // Only the selector for the new browsing type is shown. The Configurations
                        // tab (index 1) is disabled for local history and left for the Selector
                        // tab, and the newly active selector is reset.
                        getLocalHistorySelector().setVisible(getEngine().getHistoryBrowsingType().isLocalHistory());
                        getCentralHistorySelector().setVisible(getEngine().getHistoryBrowsingType().isCentralArchive());
                        getSubsystemSelector().setVisible(getEngine().getHistoryBrowsingType().isConfigurationBrowsing());
                        getConfigurationSelector().setEnabled(! getEngine().getHistoryBrowsingType().isLocalHistory());

                        if (getEngine().getHistoryBrowsingType().isLocalHistory() && getControlTabs().getSelectedIndex() == 1) {
                            getControlTabs().setSelectedIndex(2);
                        }
                        getControlTabs().setEnabledAt(1, ! getEngine().getHistoryBrowsingType().isLocalHistory());

                        if (getEngine().getHistoryBrowsingType().isCentralArchive()) {
                            getCentralHistorySelector().reset();
                        } else if (getEngine().getHistoryBrowsingType().isLocalHistory()) {
                            getLocalHistorySelector().reset();
                            // Local history reloads its context list in the background.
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

                        // The selected-channel listener is removed from the previously selected
                        // channels, taken from the event's old value, before it is added to the
                        // new one.
                        if (evt.getOldValue() != null) {
                            Arrays.stream((ArchiverChannel[]) evt.getOldValue()).forEach(c -> {
                                c.removePropertyChangeListener(getSelectedChannelListener());
                            });
                        }

                        ArchiverChannel channels[] = engine.getSelectedChannel();
                        double min = getChartScalePanel().getMin();
                        double max = getChartScalePanel().getMax();
                        applyArrayScale(min, max);
                        // The general mark is read before the selection reaches the chart; the
                        // single-channel branch uses it as the new channel's array timestamp.
                        double marker = getTrendChart().getGeneralMark();
                        getTrendChart().setSelectedChannel(channels);
                        double[] storedReference = getArrayChart().getStoredReferenceData();

                        // Zero or several selected channels clear every array binding, the mark
                        // and the title, and disable the bit breakdown checkbox and the
                        // presentation panel.
                        if (channels.length != 1) {
                            getArchiveVideo().setChannel(null);
                            getArrayChart().setChannel(null);
                            getTrendChart().removeGeneralMark();
                            getTrendChart().setTitle(null);
                            getKinoControlPanel().setChannel(null);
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

                            // With the array view on, arraySelected rebinds the views first, then
                            // the array timestamp is set from the remembered general mark.
                            if (getDisplayWindowPanel().isArraySelected()) {
                                arraySelected();
                                channel.setArrayDataTimestamp(Utilities.toUTC(marker));
                            }

                            // A secondary-axis channel re-applies the array scale with the
                            // secondary bounds.
                            if (channel.isUseSecondaryAxis()) {
                                min = getChartScalePanel().getSecondaryMin();
                                max = getChartScalePanel().getSecondaryMax();
                                applyArrayScale(min, max);
                            }
                            
                            // A bit channel inherits the checked bit breakdown.
                            if (channel.isBitChannel() && getArrayChartBitsCheckBox().isSelected()) {
                                channel.setArrayBitBreakdown(true);
                            }

                            getArchiveVideo().setChannel(channel);
                            getArrayChart().setChannel(channel);
                            getArrayChart().setTaggedChannels(getEngine().getChannels());
                            if (getDisplayWindowPanel().isArraySelected()) {
                                if (!channel.isLive()) {
                                    getKinoControlPanel().setChannel(channel);
                                } else {
                                    getKinoControlPanel().setChannel(null);
                                }
                                getReferencePanel().setChannel(channel, storedReference != null && storedReference.length > 0);
                            }

                            channel.addPropertyChangeListener(getSelectedChannelListener());
                            getArrayChartLogCombo().setSelectedItem(channel.getStyle());
                            // For channels with a specific bit, the checkbox is enabled only with
                            // the array view on and a bit other than 32, and it mirrors the
                            // channel's flag.
                            if (channel.getChannelBit() != TArchiverSelector.Bit.ALL_BIT.bit) {
                                getArrayChartBitsCheckBox().setEnabled(getDisplayWindowPanel().isArraySelected() && channel.getChannelBit() != 32);
                                getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                            }

                            // Presentation choices apply only to channels with a subdevice name.
                            getArrayPresentationPanel().setEnabled(channel.getSubdeviceName() != null);

                            final ArchiverChannel.ArrayPresentation ap = channel.getArrayPresentation();

                            // The radio buttons reflect the channel's stored presentation.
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

                        // Entering normalized mode resets zoom, fixes the y range at 0..2 (bits at
                        // zero) or 0..100, titles the chart and saves the lin/log style. Leaving
                        // it rescales according to the scale type and restores that style.
                        final boolean normalized = getEngine().isNormalizedMode();
                        if (normalized) {
                            // A zoomed chart is reloaded synchronously in this listener before its
                            // zoom is reset.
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
                                getTrendChart().setYRange(0.0, 2.0);
                            } else {
                                getTrendChart().setYRange(0.0, 100.0);
                            }
                            getTrendChart().setYBestScale(false);
                            getTrendChart().setTitle("Normalized values");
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

                            getTrendChart().setYBestScale(getChartOptionsPanel().isUseBestScale());
                        }

                        // Normalized mode forces LIN. Min/max, autoscale and lin/log controls are
                        // disabled while normalized or while the GUI is blocked.
                        getChartScalePanel().setLinLogStyle(normalized ? LinLogStyle.LIN : previousLinLogStyle);
                        getTrendChart().setShowVerticalLabels(! normalized);
                        getChartScalePanel().setMinMaxEnabled(!normalized && !isGUIBlocked());
                        getChartScalePanel().setAutoScaleButtonEnabled(!normalized && !isGUIBlocked());
                        getChartScalePanel().setLinLogComboBoxEnabled(!normalized && !isGUIBlocked());

                    } else if ("extendedRange".equals(propertyName)) {
                        // Same range choice as refreshAll: the zoom window when zoomed, otherwise
                        // the chart's span, each converted according to system-stamp mode, with
                        // the engine span as fallback for zero bounds.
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
                                start = getTrendChart().transformToTimeStamp(span.getStartingDate().getTime() / 1000d, true);
                                stop = getTrendChart().transformToTimeStamp(span.getFinishingDate().getTime() / 1000d, true);
                            } else {
                                start = span.getStartingDate().getTime();
                                stop = span.getFinishingDate().getTime();
                            }

                        }
                        if (start == 0 || stop == 0) {
                            DateSpan span = getEngine().getSelectedDateSpan();
                            start = span.getStartingDate().getTime();
                            stop = span.getFinishingDate().getTime();
                        }

                        final long s = start;
                        final long en = stop;

                        getEngine().getExecutorService().execute(() -> {
                            // reload all channels
                            getTrendChart().setSuspended(true);
                            getEngine().reloadChannels(getEngine().getChannels(), s, en);
                            getTrendChart().setSuspended(false);
                        });
                    } else if ("plotAllBitsAtZero".equals(propertyName)) {
                        // Bits at zero fixes the range at 0..2; turning it off re-applies the
                        // scale type.
                        if (getEngine().isPlotBitsAtZero()) {
                            getTrendChart().setYRange(0.0, 2.0);
                        } else {
                            applyScaleType(chartScalePanel.getScaleType());
                        }
                    } else if ("useSystemStamp".equals(propertyName)) {
                        // Switching system stamps changes the chart mode, relabels the x axis,
                        // reloads all channels, and takes the x offset mode from the Options menu
                        // selection (0 when off).
                        final boolean use = getEngine().isUseSystemStamp();
                        getTrendChart().setUseSystemStamp(use);
                        final DateSpan span = getEngine().getSelectedDateSpan();
                        setLeftRightLabels(span.getStartingDate().getTime(), span.getFinishingDate().getTime());
                        getEngine().getExecutorService().execute(() -> {
                            // reload all channels
                            getEngine().reloadChannels(getEngine().getChannels());
                        });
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
            
            setUpSelector();

            // Channel add and remove events are handed to the Swing thread before any UI work.
            engine.addChannelListener(new ChannelListener<ArchiverChannel>() {
                @Override
                public void channelsAdded(ChannelEvent<ArchiverChannel> e) {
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

            // Engine messages are shown through a SmartMessageHandler bound to this frame.
            engine.setMessageHandler(new SmartMessageHandler(this));
        }
        return engine;
    }

    /**
     * Removes channels from the table, the trend chart and the array tags, and detaches the shared
     * listener. The trend selection is cleared, and if no channels remain the engine selection is
     * emptied.
     */
    private void handleRemovedChannels(final ArchiverChannel[] ch) {
        Arrays.stream(ch).forEach(c -> {
            c.removePropertyChangeListener(getAllListener());
            getTracesTablePanel().removeChannel(c);
            getTrendChart().removeChannel(c);
            // Array tags are keyed by the channel's history index.
            getArrayChart().unTag(c.getHistoryParameters().getHistoryIndex());
        });
        getTrendChart().setSelectedChannel(new ArchiverChannel[]{});
        ArchiverChannel[] channels = getEngine().getChannels();
        if (getEngine().getChannelCount() == 0) {
            getEngine().setSelectedChannel(); // no channels left
        }
        if (Arrays.stream(channels).anyMatch(c -> c.isBitChannel())) {
            // bar+line mode if there are bit channels
            getChartOptionsPanel().setLineDisplayMode(AcopDisplayMode.BarLine);
        }
    }





    /**
     * Adds each new channel to the chart and table, sets scaled data for normalized view, attaches
     * the shared listener, and may switch it to log scale. Then the trend selection is cleared,
     * and the array view is bound if it is on without a channel.
     */
    private void handleAddedChannels(ArchiverChannel[] ch) {
        for (ArchiverChannel c : ch) {
            getTrendChart().addChannel(c);
            c.setScaledData(!getChartOptionsPanel().isAbsoluteView());
            getTracesTablePanel().addChannel(c);
            c.addPropertyChangeListener(getAllListener());

            double max = c.getMax();
            double min = c.getMin();

            // channels spanning more than four decades are switched to log scale
            if (min > 0 && max > 0 && (max / min > 1e4) && !c.isLogCritical()) {
                // For example, min 0.01 and max 500 give a ratio of 50,000, above 1e4, so the
                // channel becomes LOG; a zero or negative bound never triggers this.
                c.setStyle(LinLogStyle.LOG);
                // The warning is skipped when warnings are off or the channel came from a file.
                if (getEngine().isWarnAboutLogChannels() && !c.isFromFile()) {
                    JOptionPane.showMessageDialog(this,
                            "Channel " + c.getName() + " is plotted in log scale. To plot it in linear scale" +
                                    "\nselect the channel, go to 'Chart & Trace', and select the 'Lin' scale in the 'Selected Trace' panel." +
                                    "\nTo disable these messages in the future, go to 'Options Menu' and uncheck 'Warn About Log Channels'.",
                            "Log Channel Added", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        getTrendChart().setSelectedChannel(new ArchiverChannel[0]);
        if (getDisplayWindowPanel().isArraySelected() && getArrayChart().getChannel() == null) {
            arraySelected();
        }
    }

    //---------------------------------------------------------------------------------------------------//
    //------------------------------------Historical data logic------------------------------------------//
    //---------------------------------------------------------------------------------------------------//
    @SuppressWarnings("unchecked")
    private <T> CentralHistorySelector<T> historySelector() {
        // Returns the selector for the current browsing type, or null when none matches. The
        // unchecked cast lets each caller choose the selector's element type.
        if (getEngine().getHistoryBrowsingType().isLocalHistory()) {
            return (CentralHistorySelector<T>) getLocalHistorySelector();
        } else if (getEngine().getHistoryBrowsingType().isCentralArchive()) {
            return (CentralHistorySelector<T>) getCentralHistorySelector();
        } else if (getEngine().getHistoryBrowsingType().isConfigurationBrowsing()) {
            return (CentralHistorySelector<T>) getSubsystemSelector();
        }
        return null;
    }

    /**
     * Forwards selector properties to the selector widgets. Properties common to all three go to
     * historySelector(), which follows the browsing type at each event; the rest go to a fixed
     * widget, some under a browsing-type condition.
     */
    private void setUpSelector() {
        TArchiverSelector selector = getEngine().getSelector();
        // Subsystem browsing takes its tags from 'properties'; the other two types use
        // 'availableTags'.
        selector.addPropertyChangeListener("properties",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<Property[]>p(getSubsystemSelector()::setTags)));
        selector.addPropertyChangeListener("availableTags",
                PropertyChangeAdapter
                        .condition(e -> !getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<HistoryPropertyInfo[]>p(tags -> historySelector().setTags(tags))));
        // Changing important-contexts-only reloads the machine menu.
        selector.addPropertyChangeListener("importantContextsOnly", e -> fillUpNavigateMenu());
        // Three 'selectedDevice' listeners: in subsystem browsing the device seeds an empty device
        // list, the active selector shows the device, and a tag with a description list fetches
        // its description in the background.
        selector.addPropertyChangeListener("selectedDevice",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<String>s(device -> {
                                    if (getSubsystemSelector().getDevices() == null) {
                                        getSubsystemSelector().setDevices(new String[]{device});
                                    }
                                })));
        selector.addPropertyChangeListener("selectedDevice",
                PropertyChangeListenerAdapter.<String>s(d -> historySelector().setSelectedDevice(d)));
        selector.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.<String>s(device -> {
            HistoryPropertyInfo info = getEngine().getSelector().getSelectedTag();
            if (info != null && info.hasDescList) {
                getEngine().getExecutorService().execute(() -> {
                    String desc = getEngine().getSelector().getDescription();
                    SwingUtilities.invokeLater(() -> {
                        getCentralHistorySelector().setDescription(desc);
                        getLocalHistorySelector().setDescription(desc);
                    });
                });
            }
        }));
        // Subsystem browsing shows the property's description, or an empty text when there is no
        // property.
        selector.addPropertyChangeListener("selectedProperty",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<Property>p(property -> {
                                    if (property == null) {
                                        subsystemSelector.setDescription("");
                                    } else {
                                        subsystemSelector.setDescription(property.getDescription());
                                    }
                                })));
        selector.addPropertyChangeListener("annotatedProperties",
                PropertyChangeListenerAdapter
                        .<String[]>p(getCentralHistorySelector()::setAnnotatedTags));
        selector.addPropertyChangeListener("configurationFiles",
                PropertyChangeListenerAdapter
                        .<ConfigurationWrapper[]>p(getConfigurationSelector()::setSelectableObjects));
        selector.addPropertyChangeListener("availableServers",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isLocalHistory(),
                                PropertyChangeListenerAdapter
                                        .<String[]>p(getLocalHistorySelector()::setSubsystems)));
        selector.addPropertyChangeListener("selectedServer",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isLocalHistory(),
                                PropertyChangeListenerAdapter
                                        .<String>p(getLocalHistorySelector()::setSelectedSubsystem)));
        selector.addPropertyChangeListener("availableSubsystems",
                PropertyChangeListenerAdapter
                        .<String[]>p(s -> historySelector().setSubsystems(s)));
        selector.addPropertyChangeListener("selectedSubsystem",
                PropertyChangeListenerAdapter
                        .<String>s(s -> historySelector().setSelectedSubsystem(s)));
        // In subsystem browsing the title shows machine and subsystem, or only the application
        // name if either is missing.
        selector.addPropertyChangeListener("selectedSubsystem",
                PropertyChangeAdapter
                        .condition(e -> getEngine().getHistoryBrowsingType().isConfigurationBrowsing(),
                                PropertyChangeListenerAdapter.<String>p(s -> {
                                    MachineData machineData = getEngine().getSelector().getSelectedMachineData();
                                    if (machineData == null || s == null) {
                                        setTitle("Archive Viewer     Motto: Hold the Pickles, Hold the Lettuce...");
                                    } else {
                                        setTitle("Archive Viewer: " + machineData.getMachine() + "/" + s +
                                                "     Motto: Hold the Pickles, Hold the Lettuce...");
                                    }
                                })));
        selector.addPropertyChangeListener("availableFields",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Field[]>p(f -> historySelector().setFields(f)));
        selector.addPropertyChangeListener("availableTraceIndexes",
                PropertyChangeListenerAdapter.<Integer[]>p(f -> historySelector().setTraceIndexes(f)));
        selector.addPropertyChangeListener("selectedField",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Field>p(f -> historySelector().setSelectedField(f)));
        selector.addPropertyChangeListener("selectedAnnotatedProperty",
                PropertyChangeListenerAdapter
                        .<String>s(getCentralHistorySelector()::setSelectedAnnotatedTag));
        // A selected tag is shown in the active selector, and its description is fetched in the
        // background from context and server (local history) or machine and archive server
        // (central archive). Subsystem browsing ignores it here.
        selector.addPropertyChangeListener("selectedTag",
                PropertyChangeListenerAdapter.<HistoryPropertyInfo>p(selectedTag -> {
                    if (getEngine().getHistoryBrowsingType().isLocalHistory()) {
                        getLocalHistorySelector().setSelectedTag(selectedTag);
                        MachineData machine = getEngine().getSelector().getSelectedMachineData();
                        if (machine == null) {
                            return;
                        }
                        String context = machine.getMachine();
                        String server = getEngine().getSelector().getSelectedServer();
                        if (context != null && server != null && selectedTag != null) {
                            getEngine().getExecutorService().execute(() -> {
                                String description = getEngine().getSelector().getDescription(context, server, selectedTag, null);
                                SwingUtilities.invokeLater(() -> getLocalHistorySelector().setDescription(description));
                            });
                        }
                    } else if (getEngine().getHistoryBrowsingType().isCentralArchive()) {
                        getCentralHistorySelector().setSelectedTag(selectedTag);
                        MachineData machineData = getEngine().getSelector().getSelectedMachineData();
                        if (machineData != null && selectedTag != null) {
                            getEngine().getExecutorService().execute(() -> {
                                String description = getEngine().getSelector().getDescription(machineData.getMachine(),
                                        machineData.getArchiveServer(),
                                        selectedTag,
                                        null);
                                SwingUtilities.invokeLater(() ->
                                        getCentralHistorySelector().setDescription(description));
                            });
                        }
                    }
                }));
        selector.addPropertyChangeListener("availableDevices",
                PropertyChangeListenerAdapter.<String[]>p(s -> historySelector().setDevices(s)));
        selector.addPropertyChangeListener("availableBits",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Bit[]>p(bits -> historySelector()
                                .setBits(bits, getEngine().getSelector().isEnumPropertyExists())));
        selector.addPropertyChangeListener("selectedBit",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.Bit>p(b -> historySelector().setSelectedBit(b)));
        // A null machine resets the title, checks the hidden silent item and clears the active
        // context. Otherwise the title and active context are set, and the menu item named after
        // the machine is checked, relying on an item's action command defaulting to its text.
        selector.addPropertyChangeListener("selectedMachineData", PropertyChangeListenerAdapter.<MachineData>p(data -> {
            if (data == null) {
                setTitle("Archive Viewer     Motto: Hold the Pickles, Hold the Lettuce...");
                getSilentNavigateMenuItem().setSelected(true);
                getTrendChart().setActiveContext(null);
            } else {
                String machine = data.getMachine();
                setTitle("Archive Viewer: " + machine + "     Motto: Hold the Pickles, Hold the Lettuce...");
                getTrendChart().setActiveContext(machine);

                for (int i = 0; i < getNavigateMenu().getItemCount(); i++) {
                    JMenuItem item = getNavigateMenu().getItem(i);
                    if (item != null && item.getActionCommand().equals(machine)) {
                        item.setSelected(true);
                        break;
                    }
                }
            }
        }));
        selector.addPropertyChangeListener("deviceSubDevice",
                PropertyChangeListenerAdapter
                        .<TArchiverSelector.DeviceSubDevice>p(dsd -> historySelector().setDeviceSubDevice(dsd)));
        selector.addPropertyChangeListener("selectedSubdevice",
                PropertyChangeListenerAdapter
                        .<String>s(dsd -> historySelector().setSelectedSubdevice(dsd)));
        selector.addPropertyChangeListener("selectedLocalContext",
                PropertyChangeListenerAdapter.s(getLocalHistorySelector()::setSelectedContext));
        selector.addPropertyChangeListener("availableLocalContexts",
                PropertyChangeListenerAdapter.p(getLocalHistorySelector()::setContexts));
        // Builds two texts for the hovered tag's sources: an HTML tooltip with <br> breaks and
        // plain text with newlines for pinning. Each line reads "device: source", taking
        // devices[i] when the devices array matches the sources in length and the single device
        // otherwise; devices d1,d2 with sources s1,s2 give 'd1: s1' and 'd2: s2'.
        selector.addPropertyChangeListener("sources", PropertyChangeListenerAdapter
                .<TArchiverSelector.Source>p(sources -> {
                    // Null sources clear the tooltip.
                    if (sources == null) {
                        getCentralHistorySelector()
                                .setHoveredTagTooltip(null, null, null);
                    } else {
                        StringBuilder sb = new StringBuilder(1000);
                        sb.append("<html>Source Address for <b>");
                        sb.append(getEngine().getSelector().getHoveredTag());
                        sb.append("</b><i>(right mouse click to pin)</i><br>");
                        for (int i = 0; i < sources.sources.length; i++) {
                            if (sources.devices != null && sources.devices.length == sources.sources.length) {
                                sb.append(sources.devices[i]);
                            } else {
                                sb.append(sources.device);
                            }
                            sb.append(": ");
                            sb.append(sources.sources[i]);
                            if (i < sources.sources.length - 1) {
                                sb.append("<br>");
                            }
                        }
                        sb.append("</html>");

                        StringBuilder sbPin = new StringBuilder(1000);
                        sbPin.append(getEngine().getSelector().getHoveredTag());
                        sbPin.append('\n');
                        for (int i = 0; i < sources.sources.length; i++) {
                            if (sources.devices != null && sources.devices.length == sources.sources.length) {
                                sbPin.append(sources.devices[i]);
                            } else {
                                sbPin.append(sources.device);
                            }
                            sbPin.append(": ");
                            sbPin.append(sources.sources[i]);
                            if (i < sources.sources.length - 1) {
                                sbPin.append('\n');
                            }
                        }
                        getCentralHistorySelector()
                                .setHoveredTagTooltip(sb.toString(), sbPin.toString(), sources.tag);
                    }
                }));
    }
    
    /**
     * Enables or disables the main controls with the GUI block, then recomputes the
     * selection-dependent ones: kino needs one non-live channel, reference needs one channel, and
     * bit breakdown needs one channel with a bit other than 32.
     */
    @Override
    protected void setGUIBlocked(boolean block) {
        super.setGUIBlocked(block);
        boolean enabled = !block;
        Arrays.asList(new JComponent[]{getSelectedTracePanel(),
                getTracesTablePanel(),
                getDateSelector(),
                getCentralHistorySelector(),
                getLocalHistorySelector(),
                getConfigurationSelector(),
                getSubsystemSelector(),
                getChartScalePanel(),
                getChartOptionsPanel(),
                getNavigateMenu(),
                getOptionsMenu(),
                getLiveButtonPanel(),
                getArrayChartLogCombo()}).forEach(c -> c.setEnabled(enabled));

        ArchiverChannel[] channel = getEngine().getSelectedChannel();
        // oneChannel is tested before channel[0] in each condition, so no element is read when the
        // selection is empty.
        boolean oneChannel = channel.length == 1;
        getKinoControlPanel().setEnabled(enabled && oneChannel && !channel[0].isLive());
        getReferencePanel().setEnabled(enabled && oneChannel);
        getArrayChartBitsCheckBox().setEnabled(enabled && oneChannel && channel[0].getChannelBit() != 32);
        // Min/max and lin/log also require absolute view.
        getChartScalePanel().setMinMaxEnabled(enabled && getChartOptionsPanel().isAbsoluteView());
        getChartScalePanel().setLinLogComboBoxEnabled(enabled && getChartOptionsPanel().isAbsoluteView());
        // Exports also require live mode off, and array export additionally needs one channel.
        boolean enabledNotLive = !getEngine().isLiveMode() && enabled;
        getSaveArrayDataMenuItem().setEnabled(enabledNotLive && oneChannel);
        Arrays.asList(new JMenuItem[]{getSaveInterpolatedDataMenuItem(),
                getSaveVisibleDataMenuItem(),
                getSaveAllDataMenuItem()}).forEach(c -> c.setEnabled(enabledNotLive));
    }

    @Override
    protected String getURL() {
        return super.getURL() + "ArchiveViewer.html";
    }

    /**
     * Places the trend chart's general mark at the channel's actual data time; in system-stamp
     * mode the time is mapped onto that axis and scaled by 1000.
     */
    private void updateGeneralMark(ArchiverChannel channel) {
        long time = channel.getActualDataTimestamp();
        long systemStamp = -1;
        if (getEngine().isUseSystemStamp()) {
            systemStamp = (long) (getTrendChart().transformToSystemStamp(time) * 1000);
            getTrendChart().setGeneralMark(Utilities.toTineTime(systemStamp));
        } else {
            getTrendChart().setGeneralMark(Utilities.toTineTime(time));
        }
    }

    /**
     * Listener attached only to the single selected channel, with all handling posted to the Swing
     * thread. It updates the general mark, bit checkbox, reference mark, kino binding and scale as
     * the channel changes.
     */
    private PropertyChangeListener getSelectedChannelListener() {
        if (selectedChannelListener == null) {
            selectedChannelListener = evt -> {
                ArchiverChannel channel = (ArchiverChannel) evt.getSource();
                if (channel == null) {
                    return;
                }
                SwingUtilities.invokeLater(() -> {
                    String propertyName = evt.getPropertyName();
                    if ("actualDataTimestamp".equals(propertyName)) {
                        if (getDisplayWindowPanel().isArraySelected()) {
                            updateGeneralMark(channel);
                        }
                    } else if ("arrayBitBreakdown".equals(propertyName)) {
                        getArrayChartBitsCheckBox().setSelected(channel.isArrayBitBreakdown());
                    } else if ("arrayReferenceTimestamp".equals(propertyName)) {
                        if (getReferencePanel().isDisplayReference()) {
                            long time = channel.getArrayReferenceTimestamp();
                            if (getEngine().isUseSystemStamp()) {
                                time = (long) (getTrendChart().transformToSystemStamp(time) * 1000);
                            }
                            getTrendChart().setReferenceMark(Utilities.toTineTime(time));
                        }
                    } else if ("live".equals(propertyName)) {
                        if (!channel.isLive()) {
                            getKinoControlPanel().setChannel(channel);
                        } else {
                            getKinoControlPanel().setChannel(null);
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
     * Listener attached to every channel. In DEFAULT mode, a change of default min, default max or
     * style rescales; a visibility change rescales too unless the chart is zoomed.
     */
    private PropertyChangeListener getAllListener() {
        if (allChannelListener == null) {
            allChannelListener = evt -> Utilities.executeOnSwingThread(() -> {
                String name = evt.getPropertyName();
                if ("defaultMax".equals(name) ||
                        "defaultMin".equals(name) ||
                        "style".equals(name)) {
                    if (getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT) {
                        defaultScale();
                    }
                } else if ("visible".equals(name)
                        && getChartScalePanel().getScaleType() == ChartScalePanel.ScaleType.DEFAULT
                        && !getTrendChart().isZoomed()) {
                    defaultScale();
                }
            });
        }
        return allChannelListener;
    }

    /**
     * The exports write numbers in the engine's locale; the window takes the same locale.
     */
    private void updateLocale() {
        // Applies the engine's locale to the frame and repaints, so visible texts are redrawn with
        // it.
        setLocale(getEngine().getSelectedLocale());
        repaint();
    }

    protected boolean isLocaleSwitchSupported() {
        return true;
    }
}
