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

public class ArchiveViewer extends AbstractFrame< ArchiverEngine>{
	private static final long serialVersionUID = 1L;
// ====== launcher =================================
	public static void main(String[] args) {
		CommonLauncher.launch(ArchiveViewer.class, args);
	}
// ====== application infos ========================
	private static final String MOTTO = "     Motto: Hold the Pickles, Hold the Lettuce...";
	private static final String APPLICATION_NAME = "Archive Viewer";
	protected String getApplicationName() {
		return APPLICATION_NAME;
	}
	protected String getHelpReferenceAppendix() {
		return "#studioArchiveViewer";
	}
// ====== attributes ===============================
	private ArchiverEngine engine;
	private JSplitPane contentPaneSplit;
	private ArchiverChart trendChart;
	private CorrelationChart correlationChart;
	private ArrayChart<ArchiverChannel> arrayChart;
	private ArchiveVideo archiveVideo;
	private AddedChannelsTableOverview tracesTablePanel;
	private JTabbedPane controlTabs;
	private DateSelector dateSelector;
	private ConfigurationSelector<ConfigurationWrapper> configurationSelector;
	private CentralHistorySelector<HistoryPropertyInfo> centralHistorySelector;
	private CentralHistorySelector<HistoryPropertyInfo> localHistorySelector;
	private CentralHistorySelector< Property> subsystemSelector;
	private SelectedTracePanel selectedTracePanel;
	private ChartScalePanel chartScalePanel;
	private ChartOptionsPanel2 chartOptionsPanel;
	//correlation chart
	private JPanel correlationChartOptionsPanel;
	private JComboBox<CorrelationLinLogStyle> correlationChartLogCombo;
	//array display
	private JPanel arrayChartOptionsPanel;
	private JComboBox<LinLogStyle> arrayChartLogCombo;
	private JComboBox <AcopDisplayMode> arrayChartDisplayCombo;
	private JCheckBox arrayChartBitsCheckBox;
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
	private JFileChooser configFileChooser;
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
	private JMenu systemStampOffsetMI;
	private JRadioButtonMenuItem useSystemStampOffsetMI;
	private JRadioButtonMenuItem useMinSystemStampOffsetMI;
	private JRadioButtonMenuItem useNoSystemStampOffsetMI;
	private JCheckBoxMenuItem	sourceDebugMI;
	private JRadioButtonMenuItem	localHistoryMI;
	private JRadioButtonMenuItem	centralHistoryMI;
	private JRadioButtonMenuItem	configurationHistoryMI;
	//navigation
	private JMenu navigateMenu;
	private JMenuItem silentNavigateMenuItem;
	private JCheckBoxMenuItem importantOnlyItem;
// ====== chart data handling methods ==============
	private Consumer<AcopGraphParameters> getDndListneer() {
		// Dropped graph parameters arrive here. The remote name is mapped to the history server
		// for the selected machine before the channel is added.
		return p -> {
			ConnectionParameters cp = p.getConnectionParameters();
			String remoteName = cp.getRemoteName();
			// The remote name must not be empty, because charAt(length - 1) needs at least one
			// character. A single trailing slash is removed before the mapping.
			if (remoteName.charAt(remoteName.length() - 1) == '/') {
				remoteName = remoteName.substring(0, remoteName.length() - 1);
			}
			// The result is compared with the original name below, so a trailing slash that was
			// stripped also counts as a change.
			remoteName = THistory.getHistoryServerDropString(
					getEngine().getSelector().getSelectedMachineData().getMachine(), remoteName);

			// The parameters are rebuilt only when the mapping gives a different, non-null name.
			// Every other attribute is copied over unchanged, and a null mapping keeps the dropped
			// parameters.
			if (remoteName != null && !remoteName.equals(cp.getRemoteName())) {
				p = new AcopGraphParameters(new ConnectionParameters(remoteName), p.getColor(), p.getFFT(),
						p.getDrawStyle(), p.getMode(), p.getWidth(), p.isTrend(), p.getTrendLength(), p.getConverter());
			}

			// p is reassigned above, so the lambda needs this effectively final copy.
			AcopGraphParameters pr = p;
			// The channel is added on the engine executor, so the drop handler returns without
			// waiting for the channel to load.
			getEngine().getExecutorService().execute(() -> {
				getEngine().addChannel(pr);
			});

		};
	}
	private boolean xAutoScale = false;
	private DataOptionDialog dataOptionDialog;
	private AddToLocalHistoryDialog addToLocalHistoryDialog;

	
	// synchronization
	private PropertyChangeListener selectedChannelListener;
	private PropertyChangeListener allChannelListener;
// only scale with main chart enable/disable
	private boolean lockYAxisToMainChart = true;
// ====== construction =============================
	private static final int HEIGHT = 768;
	private static final int WIDTH = 1024;
	private static final int MulticastMessengerPort = 51005;

	public ArchiveViewer() {
		this(null);
	}
	public ArchiveViewer(String[] args) {
		super(args);
		setIconImage(Utilities.getImage("archiveviewer.png"));
		initialize();
	}

	private void initialize() {
		
		setSize(WIDTH, HEIGHT);
		// A title that was already set during the super constructor is kept. The default title is
		// applied only when none exists.
		if(getTitle()==null)
			setTitle(APPLICATION_NAME + MOTTO);
		// The date selector starts from the span the engine already holds, so the two agree from
		// the start.
		getDateSelector().setSelectedDateSpan(getEngine().getSelectedDateSpan());
		
		// Each message received on this port is taken as a channel name and added through the
		// engine executor, just like a dropped channel.
		MulticastMessenger messenger = new MulticastMessenger(MulticastMessengerPort);
		messenger.addActionListener(e -> {
			getEngine().getExecutorService().execute(() -> getEngine()
					.addChannel(new AcopGraphParameters(new ConnectionParameters(e.getActionCommand()))));
		});

	}

	protected int getOverlayPositionY() {
		// The overlay sits at a fixed offset plus half the trend chart height, e.g. a chart height
		// of 600 gives 58 + 300 = 358.
		return 58 + getTrendChart().getHeight() / 2;
	}
// ====== file choosers ============================
	private JFileChooser getCSVFileChooser() {
		if (csvFileChooser == null) {
			csvFileChooser = new JFileChooser();
			// Directories are accepted so the user can navigate. The extension check is
			// lower-cased, so ".CSV" matches as well.
			FileFilter filter = new SimpleFileFilter("CSV data file", f -> (f.isDirectory() ||
						f.getAbsolutePath().toLowerCase().endsWith(".csv")));
			csvFileChooser.addChoosableFileFilter(filter);
			csvFileChooser.setFileFilter(filter);
		}
		return csvFileChooser;
	}

	private JFileChooser getConfigFileChooser() {
		if (configFileChooser == null) {
			configFileChooser = new JFileChooser();
			FileFilter configFilter = new SimpleFileFilter("Configuration file (.xml)", f -> (f.isDirectory() ||
						f.getAbsolutePath().toLowerCase().endsWith(".xml")));
			configFileChooser.addChoosableFileFilter(configFilter);
			configFileChooser.setFileFilter(configFilter);
			// Selecting "." inside the working folder makes the chooser open in that folder.
			configFileChooser.setSelectedFile(new File(getEngine().getConfigurationHandler().getWorkingFolder(), "."));
		}
		return configFileChooser;
	}

// ====== components ===============================
	
	@Override
	protected JSplitPane getContentPanel() {
		if (contentPaneSplit == null) {

			JPanel chartPanel = new JPanel(new GridBagLayout());
			// time view
			chartPanel.add(getTrendChart(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1));
			// correlation view
			chartPanel.add(getCorrelationChart(), Utilities.gbc(1, 0, 1, 1, 1., 1., 10, 1));
			// array view
			chartPanel.add(getArrayChart(), Utilities.gbc(2, 0, 1, 1, 1., 1., 10, 1));
			// The archive video shares grid cell (2,0) with the array chart. It starts hidden so
			// only one of them takes the cell.
			chartPanel.add(getArchiveVideo(), Utilities.gbc(2, 0, 1, 1, 1., 1., 10, 1));
			// Minimum sizes of zero on these panels let the split pane dividers move all the way
			// to either edge.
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
			// The traces table gets 75% of any extra width. The divider starts at 512 pixels.
			controlPanel.setResizeWeight(0.75);
			controlPanel.setDividerLocation(512);
			controlPanel.setMinimumSize(new Dimension(0, 0));

			contentPaneSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			contentPaneSplit.setOneTouchExpandable(true);
			contentPaneSplit.setTopComponent(chartPanel);
			contentPaneSplit.setBottomComponent(controlPanel);
			contentPaneSplit.setContinuousLayout(true);
			contentPaneSplit.setResizeWeight(0.7);
			contentPaneSplit.setDividerLocation(307);

		}
		return contentPaneSplit;
	}
	private AddedChannelsTableOverview getTracesTablePanel() {
		if (tracesTablePanel == null) {
			tracesTablePanel = new AddedChannelsTableOverview(getEngine(), true);
			tracesTablePanel.setMinimumSize(new Dimension(0, 0));
			tracesTablePanel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					String command = e.getActionCommand();
					// refreshAll reloads all channels over the range the trend chart currently
					// shows.
					if ("refreshAll".equals(command)) {

						long start = 0, stop = 0;
						// A zoomed range takes priority over the chart's date span.
						if (getTrendChart().isZoomed()) {
							// take over zooming if present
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
								// The date span is in milliseconds, and the system stamp transform
								// takes seconds, e.g. 1500 ms becomes 1.5.
								start = getTrendChart()
										.transformToTimeStamp((span.getStartingDate().getTime()) / 1000., true);
								stop = getTrendChart()
										.transformToTimeStamp((span.getFinishingDate().getTime()) / 1000., true);
							} else {
								start = span.getStartingDate().getTime();
								stop = span.getFinishingDate().getTime();
							}
						}

						// If either bound is still 0, the engine's selected span is used for both
						// bounds.
						if (start == 0 || stop == 0) {
							DateSpan span = getEngine().getSelectedDateSpan();
							start = span.getStartingDate().getTime();
							stop = span.getFinishingDate().getTime();
						}

						// Final copies are needed for use inside the executor lambda.
						final long s = start;
						final long en = stop;
						getEngine().getExecutorService().execute(() -> {
							getEngine().clearCache();
							// The chart is suspended while the cache is cleared and all channels
							// are reloaded, then resumed.
							getTrendChart().setSuspended(true);
							getEngine().reloadChannels(getEngine().getChannels(), s, en);
							getTrendChart().setSuspended(false);
						});

					} else if ("corrX".equals(command)) {
						getCorrelationChart().setXChannel(getTracesTablePanel().getCorrXChannel());
						updateAxis();
					} else if ("corrY".equals(command)) {
						getCorrelationChart().setYChannel(getTracesTablePanel().getCorrYChannel());
						updateAxis();
					}
				}
				// Derives the correlation axis style from the lin/log styles of the X and Y
				// channels. It does nothing until both channels are set.
				private void updateAxis() {
					ArchiverChannel xchannel = (ArchiverChannel) getTracesTablePanel().getCorrXChannel();
					ArchiverChannel ychannel = (ArchiverChannel) getTracesTablePanel().getCorrYChannel();
					if (xchannel == null || ychannel == null) {
						return;
					}
					// a channel in 'real' log mode is still shown on a log scale
					LinLogStyle xstyle = xchannel.getStyle();
					LinLogStyle ystyle = ychannel.getStyle();
					// REAL_LOG is treated as LOG, so it only has to be handled once in the
					// comparisons below.
					if (xstyle == LinLogStyle.REAL_LOG) {
						xstyle = LinLogStyle.LOG;
					}
					if (ystyle == LinLogStyle.REAL_LOG) {
						ystyle = LinLogStyle.LOG;
					}

					// Only the four LIN/LOG combinations set an axis style. Any other pairing
					// leaves the current style unchanged.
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
			controlTabs = new JTabbedPane();

			// ---------- time span -------------
			controlTabs.add("Time Span", getDateSelector());

			// ---------- configurations -----------
			JPanel configPanel = new JPanel(new GridBagLayout());
			configPanel.add(getConfigurationSelector(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1, 2));
			controlTabs.add("Configurations", configPanel);

			
			JPanel selectorPanel = new JPanel(new GridBagLayout());
			selectorPanel.add(getCentralHistorySelector(), Utilities.gbc(0, 0, 1, 1, 1., 1., 10, 1));
			// All three selectors occupy the same grid cell. Only the one matching the engine's
			// history browsing type is made visible.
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

			// The Configurations tab is shown first, even though Time Span was added first.
			controlTabs.setSelectedComponent(configPanel);
		}
		return controlTabs;
	}
}
