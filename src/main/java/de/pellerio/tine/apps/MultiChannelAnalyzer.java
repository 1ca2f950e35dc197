/*
 * Builds the Swing main window of a multi-channel analyzer. The left side stacks three chart rows:
 * the array chart of the selected main channel, the history trend chart and the overview trend
 * chart, each paired with an FFT scatter chart; the right side holds tab groups of controls. Most
 * widgets are created lazily by getters that wire listeners into one another, so the first call of
 * one getter may construct several others. The MCAEngine, built lazily in getEngine, reports
 * machine selection, date spans, live mode and added or removed channels through listeners that
 * update the widgets on the Swing thread. Loading and storing is handed to the engine's executor
 * service, and results come back through SwingUtilities.invokeLater, while frame-wide flags
 * coordinate zoom between the trend charts, one-shot reload skipping and timestamp reentry.
 */
package de.pellerio.tine.apps;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.chart.StyleComboRenderer;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.InterpolationDialog;
import de.pellerio.tine.apps.common.KeyPressAdapter;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.beans.AnnotatedTrendChart;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.KinoControlPanel;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.LinLogStyle;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.mca.Configuration;
import de.pellerio.tine.apps.mca.ConfigurationLoaderPanel;
import de.pellerio.tine.apps.mca.CorrelationDialog;
import de.pellerio.tine.apps.mca.DataOptionDialog;
import de.pellerio.tine.apps.mca.GeneralBrowsingPanel;
import de.pellerio.tine.apps.mca.HistoryPositionPanel;
import de.pellerio.tine.apps.mca.MCAChannel;
import de.pellerio.tine.apps.mca.MCAConfiguration;
import de.pellerio.tine.apps.mca.MCAEngine;
import de.pellerio.tine.apps.mca.MCAEngineListener;
import de.pellerio.tine.apps.mca.MCASelectedChannelPanel;
import de.pellerio.tine.apps.mca.MCATrendChart;
import de.pellerio.tine.apps.mca.MachineConfiguration;
import de.pellerio.tine.apps.mca.MachineData;
import de.pellerio.tine.apps.mca.MainChannel;
import de.pellerio.tine.apps.mca.MainChart;
import de.pellerio.tine.apps.mca.OverViewPositionPanel;
import de.pellerio.tine.apps.mca.Reference;
import de.pellerio.tine.apps.mca.SelectorGUI;
import de.pellerio.tine.apps.mca.StatisticsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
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
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/*
 * <code>MultiChannelAnalyzer</code> is the main class of the MultiChannelAnalyzer application
 * derived from {@link AbstractFrame}
 *
 */
public class MultiChannelAnalyzer extends AbstractFrame<MCAEngine> {

	/**
	 * Pairs an overview channel with one of its device names for the overview device combo.
	 * toString returns the bare device, so the combo shows only that name, and the Add Device
	 * button passes both fields to addOverViewChannel.
	 */
	private static class OVDeviceSelection {
		final MCAChannel selectedChannel;
		final String device;
		
		public OVDeviceSelection(MCAChannel selectedChannel, String device) {
			this.selectedChannel = selectedChannel;
			this.device = device;
		}
		
		@Override
		public String toString() {
			return device;
		}
	}
	
	/**
	 * One entry of the history device combo: the array channel it comes from, the element index
	 * within that array, and an optional forced name that addDevice hands to addHistoryChannel.
	 * The display name also serves as the key in deviceSelectionMapping.
	 */
	private static class DeviceSelection {
		final ArrayChannel parent;
		final String device;
		final int index;
		final String name;
		final String forcedName;

		/**
		 * Units are taken from the parent only when it is a MainChannel.
		 */
		private DeviceSelection(ArrayChannel parent, String device, int index, String fn) {
			this.parent = parent;
			this.device = device;
			this.index = index;
			forcedName = fn;
			String units = parent instanceof MainChannel ? ((MainChannel) parent).getDynamicUnits() : null; 
			// A null or empty unit string leaves the name equal to the device; otherwise a space
			// and the units are appended, e.g. device "ch7" with units "mA" gives "ch7 mA".
			if (units != null && units.length() > 0) {
				name = device + " " + units;
			} else {
				name = device;
			}
		}

		@Override
		public String toString() {
			return name;
		}

	}

	private static final long serialVersionUID = 1L;
	/**
	 * Created on the first getEngine call; updateOverviewChartTitle and setMainChartDefaultScale
	 * read this field directly and so depend on that call having happened.
	 */
	private MCAEngine engine;
	private JPanel contentPanel;
	private SelectorGUI selectorGUI;
	private JSplitPane mainSplitPane;
	private JPanel chartPanel;
	private AnnotatedTrendChart<MCAChannel> overViewChart;

	private MainChart arrayChart;
	
	private MCATrendChart historyChart;

	private ScatterChart<MCAChannel> overViewSecondChart;

	private ScatterChart<MainChannel> arraySecondChart;

	private ScatterChart<MCAChannel> historySecondChart;

	private OverViewPositionPanel overviewPositionPanel;

	private HistoryPositionPanel historyPositionPanel;
	private ConfigurationLoaderPanel configLoadPanel;

	private JRadioButton liveRadioButton;
	private JRadioButton historyRadioButton;
	
	private KinoControlPanel kinoControlPanel;
	
	private JTabbedPane overviewTab;
	
	private JCheckBox cursorCheckBox;

	private DateSelector dateSelector;

	private JLabel timeLabel;
	
	private JLabel realTimeLabel;
	
	private Timer timer;
	
	private ScalePanel mcScalePanel;
	
	private JComboBox<String> deviceCombo;
	private JButton addDeviceButton;
	
	private ScalePanel historyScalePanel;
	
	private ScalePanel historySecondaryScalePanel;

	private MCASelectedChannelPanel selectedChannelHistoryPanel;
	
	private ScalePanel overviewScalePanel;
	
	private MCASelectedChannelPanel selectedChannelOverviewPanel;
	
	private StatisticsPanel mainStatisticsPanel;
	
	private JFileChooser fileChooser;
	
	private JCheckBox subtractHistoryReferenceCheckBox;
	
	private JButton correlationDialogButton;
	
	private JCheckBox mcDisplayReferenceCheckBox;
	private JCheckBox mcSubReferenceCheckBox;
	private JButton mcSaveReferenceButton;

	private JCheckBox mcPeakHoldCheckBox;

	private JCheckBox showThresholdsCheckBox;

	private JCheckBox showAsPercentOfThresholdCheckBox;
	
	private JCheckBox ovHideCheckBox;
	
	private JComboBox<OVDeviceSelection> ovDevicesCombo;
	private JButton ovAddDeviceButton;
	
	private JPanel ovOptionsPanel;
	private JRadioButton ovAbsoluteRadioButton;
	private JRadioButton ovNormalizedRadioButton;

	private CorrelationDialog correlationDialog;

	private JLabel nowLabel;

	private JMenu navigateMenu;

	private JCheckBoxMenuItem importantOnlyItem;

	private JMenuItem silentNavigateMenuItem;

	private JCheckBoxMenuItem bestScaleMI;

	private JCheckBoxMenuItem showGridMI;

	private DataOptionDialog dataOptionsDialog;
	
	/**
	 * One-shot skip flags: the Data Options "autoscale" action sets both in history mode, the next
	 * overViewSpanChanged or historySpanChanged then skips its reload, and each method resets its
	 * own flag to false afterwards.
	 */
	private boolean xAutoScaleOverview = false;
	private boolean xAutoScaleHistory =  false;

	/**
	 * Maps the text shown in the history device combo to its DeviceSelection; rebuilt by
	 * fillUpDevicesCombo and looked up by addDevice with the combo's current text.
	 */
	private Map<String,DeviceSelection> deviceSelectionMapping;

	/**
	 * Built once and attached to whichever MainChannel is selected; the same instance is needed to
	 * detach it from the previous channel when the selection changes.
	 */
	private PropertyChangeListener mainChannelPropertyChangeListener;

	/**
	 * The interpolation dialog used for the interpolated data export
	 */
	private InterpolationDialog interpolationDialog;

	private static final String APPLICATION_NAME = "Multi-Channel Analyzer";

	/**
	 * History Channel listener
	 */
	private PropertyChangeListener historyChannelListener = (evt) -> Utilities.executeOnSwingThread(()-> {
		// Added to each history channel without a property name, so it receives all of that
		// channel's events and acts on two of them. A visibility change recomputes both history
		// axis ranges with setRange true; a "channel" change re-tags the history channels on the
		// array chart.
		String pName = evt.getPropertyName();
		if ("visible".equals(pName)) {
			calculateHistoryScaleRange(true);
		} else if ("channel".equals(pName)) {
			getArrayChart().setTaggedChannels(engine.getHistoryChannels());
		}
	});
	


	/**
	 * Overview Channel listener
	 */
	private PropertyChangeListener overviewChannelListener = (evt) -> Utilities.executeOnSwingThread(()-> {
		// Registered for "visible" only, so every event it receives means an overview channel was
		// shown or hidden and the overview range must be recomputed from the visible channels.
		adjustOverviewScaleRange();
	});

	
	/**
	 * The superclass constructor runs first; initialize then sizes the frame and starts the clock,
	 * using getters that create their widgets on demand.
	 */
	public MultiChannelAnalyzer(String[] args) {
		super(args);
		initialize();
	}

	public MultiChannelAnalyzer() {
		// Equivalent to starting without command-line arguments.
		this( null);
	}
	

	protected String getApplicationName() {
		return APPLICATION_NAME;
	}

	protected String getHelpReferenceAppendix() {
		return "#studioViewers";
	}

	@Override
	protected void setGUIBlocked(boolean block) {
		// All listed panels and controls follow the blocked state; each getter creates its widget
		// if it does not yet exist.
		super.setGUIBlocked(block);
		boolean enabled = !block;
		Arrays.asList(getHistoryDataScalePanel(),
				getHistorySecondaryDataScalePanel(),
				getHistoryPositionPanel(),
				getMultiChannelScalePanel(),
				getOverViewPositionPanel(),
				getDateSelector(),
				getSelectorGUI(),
				getNavigateMenu(),
				getDeviceCombo(),
				getAddDeviceButton(),
				getConfigLoadPanel()).forEach(c -> c.setEnabled(enabled));
		// The Live and History buttons exist only after createMainControlPanel has run, hence the
		// null check; both are created together, so checking one is enough.
		if (liveRadioButton != null) {
			liveRadioButton.setEnabled(! block);
			historyRadioButton.setEnabled(! block);
		}
	}
	
	protected int getOverlayPositionY() {
		// Half the frame height plus 48 pixels, e.g. 448 for a frame 800 pixels high.
		return getHeight() / 2 + 48;
	}

	/**
	 * Initializes the frame
	 */
	private void initialize() {
		/* Closing operation*/
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(1024, 800);
		setIconImage(Utilities.getImage("multichannelanalyzer.png"));
		// The one-second clock label starts running immediately; the liveMode listener stops it in
		// history mode and restarts it in live mode.
		getTimeLabelTimer().start();
		// Copies the engine's selected span into the date selector.
		getDateSelector().setSelectedDateSpan(getEngine().getSelectedDateSpan());
	}

	private Timer getTimeLabelTimer() {
		if (timer == null) {
			// The Swing timer fires every 1000 ms on the Swing thread and writes the current
			// wall-clock time into the real-time label.
			timer = new Timer(1000, (e) -> {
				getRealTimeLabel().setText(Utilities.formatSimple(new Date()));
			});
		}
		return timer;
	}


	/**
	 * This method initializes contentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	protected JPanel getContentPanel() {
		// Charts go to the left of a horizontal split and the control tabs to the right, with the
		// machine selector above both. A resize weight of 0.8 gives the charts 80% of any extra
		// width, and the divider starts 660 pixels from the left.
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());
			mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			mainSplitPane.setOneTouchExpandable(true);
			mainSplitPane.setContinuousLayout(true);

			mainSplitPane.setResizeWeight(0.8);
			mainSplitPane.setDividerLocation(660);

			mainSplitPane.setLeftComponent(getChartPanel());
			mainSplitPane.setRightComponent(createRightPanel());
			
			contentPanel.add(mainSplitPane, BorderLayout.CENTER);
			contentPanel.add(getSelectorGUI(), BorderLayout.NORTH);
		}
		return contentPanel;
	}


	private SelectorGUI getSelectorGUI() {
		if (selectorGUI == null) {
			selectorGUI = new SelectorGUI(this.getEngine());
		}
		return selectorGUI;
	}


	private JLabel getTimeLabel() {
		if (timeLabel == null) {
			timeLabel = new JLabel("");
		}
		return timeLabel;
	}
	
	private JLabel getRealTimeLabel() {
		if (realTimeLabel == null) {
			realTimeLabel = new JLabel("");
		}
		return realTimeLabel;
	}

	private JPanel createMainControlPanel() {
		// Builds the Live/History switch and the Cursor box. Live is wired straight to
		// engine.setLiveMode; History needs no listener of its own because the button group
		// deselects Live, which then reports false.
		JPanel mainControlPanel = new JPanel(new GridBagLayout());
		liveRadioButton = new JRadioButton("Live");
		liveRadioButton.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setLiveMode));
		Dimension dim = new Dimension(70,21);
		Utilities.setFixedSize(liveRadioButton, dim);
		historyRadioButton = new JRadioButton("History");
		Utilities.setFixedSize(historyRadioButton, dim);
		AdvancedButtonGroup.of(liveRadioButton, historyRadioButton);
		// The listener is attached before this call, so the initial selection change is delivered
		// to the engine through it.
		liveRadioButton.setSelected(true);
		
		cursorCheckBox = new JCheckBox("Cursor");
		// One Cursor box drives the axis trace of both the array chart and its FFT chart.
		cursorCheckBox.addItemListener(ItemListenerAdapter.stateChanged(getArrayChart()::setAxisTraceVisible));
		cursorCheckBox.addItemListener(ItemListenerAdapter.stateChanged(getArraySecondChart()::setAxisTraceVisible));
		Utilities.setFixedSize(cursorCheckBox, dim);
		// Live sits in grid column 1 and History in column 0, so History appears first; the Cursor
		// box takes the remaining width and is anchored to the right.
		mainControlPanel.add(liveRadioButton, Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		mainControlPanel.add(historyRadioButton, Utilities.gbc(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		mainControlPanel.add(cursorCheckBox, Utilities.gbc(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
		
		return mainControlPanel;
		
	}

	
	private JPanel createRightPanel() {
		
		// Stacks four parts vertically: the multi-channel tabs, the history tabs, the overview
		// tabs and two rows of time labels. Only the history tabs get vertical weight, so they
		// absorb extra height, while the multi-channel tabs are fixed at 220 pixels high.
		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setMinimumSize(new Dimension(50, 100));
		
		JTabbedPane mcTab = new JTabbedPane();
		JPanel mcTabMainPanel = new JPanel(new GridBagLayout());
		mcTabMainPanel.add(createMainControlPanel(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 1, 3, 1, 1));
		mcTabMainPanel.add(getDateSelector(), Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 1, 3, 1, 1));
		mcTab.add("M-C Display", mcTabMainPanel);
		mcTab.add("Options", createMcTabOptionsPanel());
		JPanel mcScalePanelTab = new JPanel(new GridBagLayout());
		mcScalePanelTab.add(getMultiChannelScalePanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
		mcTab.add("Scale", mcScalePanelTab);
		mcTab.add("Stats", getMainStatisticsPanel());
		mcTab.add("Movie", getKinoControlPanel());
		Utilities.setFixedSize(mcTab, new Dimension(10,220));
		
		JTabbedPane historyTab = new JTabbedPane();
		JPanel historyTabMainPanel = new JPanel(new GridBagLayout());
		historyTabMainPanel.add(getDeviceCombo(), Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
		historyTabMainPanel.add(getAddDeviceButton(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
		historyTabMainPanel.add(getConfigLoadPanel(), Utilities.gbc(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE ,1, 1, 2, 1));
		historyTabMainPanel.add(getHistoryPositionPanel(), Utilities.gbc(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH ,5, 1, 5, 1));
		historyTab.add("History Display", historyTabMainPanel);

		JPanel historyOptions = new JPanel(new GridBagLayout());
		historyOptions.add(getSubtractHistoryReferenceCheckBox(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 3));
		historyOptions.add(getCorrelationDialogButton(), Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 3));
		historyTab.add("Options", historyOptions);
		
		JPanel p = new JPanel(new GridBagLayout());
		p.add(getHistoryDataScalePanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 2));
		p.add(getHistorySecondaryDataScalePanel(), Utilities.gbc(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 0, 2));
		JPanel tt = new JPanel(new GridBagLayout());
		tt.add(p, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.CENTER));
		historyTab.add("Scale", tt);
		historyTab.add("Stats", getHistorySelectedChannelPanel());
		// Index 3 is the "Stats" tab (History Display, Options, Scale, Stats); opening it with no
		// selected channel selects the first one so the statistics have something to show.
		historyTab.addChangeListener((e)->{
			if (historyTab.getSelectedIndex() == 3 && getHistoryPositionPanel().getSelectedChannel() == null) {
				getHistoryPositionPanel().selectFirst();
			}
		});

		JPanel timeLabelPanel = new JPanel(new GridBagLayout());
		nowLabel = new JLabel("Now: ");
		timeLabelPanel.add(nowLabel, Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,1, 3, 1, 1));
		timeLabelPanel.add(getRealTimeLabel(), Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,1));
		timeLabelPanel.add(new JLabel("Cursor: "), Utilities.gbc(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,1, 3, 1, 1));
		timeLabelPanel.add(getTimeLabel(), Utilities.gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,1));

		rightPanel.add(mcTab, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		rightPanel.add(historyTab, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		rightPanel.add(getOverViewTabbedPane(), Utilities.gbc(0, 2, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		rightPanel.add(timeLabelPanel, Utilities.gbc(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
		rightPanel.setMinimumSize(new Dimension(0,0));
		
		// getOverViewTabbedPane already built the tabs on creation; this second call rebuilds them
		// after removeAll, so nothing is duplicated.
		initializeOverViewTab();
		return rightPanel;
	}

	private JTabbedPane getOverViewTabbedPane() {
		// Created once; initializeOverViewTab calls this getter again from inside, which returns
		// the field because it is assigned first.
		if (overviewTab == null) {
			overviewTab = new JTabbedPane();
			initializeOverViewTab();
			overviewTab.addChangeListener((e)->{
				// Index 3 is the "Stats" tab in the full layout; while the overview is hidden only
				// one tab exists and this branch cannot trigger.
				if (overviewTab.getSelectedIndex() == 3 && getOverViewPositionPanel().getSelectedChannel() == null) {
					getOverViewPositionPanel().selectFirst();
				}
			});
		}
		return overviewTab;
	}

	
	private void initializeOverViewTab() {
		// Tabs are removed first so that repeated calls, from the Hide box and from
		// createRightPanel, rebuild rather than append. With Hide selected only the Hide box,
		// device combo and Add button remain; otherwise the position panel and the Options, Scale,
		// Stats and General Browsing tabs are added.
		getOverViewTabbedPane().removeAll();
		if (getOvHideCheckBox().isSelected()) {
			JPanel overviewTabMainPanel = new JPanel(new  GridBagLayout());
			overviewTabMainPanel.add(getOvHideCheckBox(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.00001, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
			overviewTabMainPanel.add(getOvDevicesCombo(), Utilities.gbc(1, 0, 1, 1, 1.0, 0.00001, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
			overviewTabMainPanel.add(getOvAddDeviceButton(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.00001, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
			getOverViewTabbedPane().add("Overview Display", overviewTabMainPanel);
		} else {
			JPanel overviewTabMainPanel = new JPanel(new  GridBagLayout());
			overviewTabMainPanel.add(getOvHideCheckBox(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.00001, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
			overviewTabMainPanel.add(getOvDevicesCombo(), Utilities.gbc(1, 0, 1, 1, 1.0, 0.00001, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
			overviewTabMainPanel.add(getOvAddDeviceButton(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.00001, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 1, 1, 1));
			overviewTabMainPanel.add(getOverViewPositionPanel(), Utilities.gbc(0, 2, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH ,1));
			getOverViewTabbedPane().add("Overview Display", overviewTabMainPanel);
			getOverViewTabbedPane().add("Options", getOvOptionsPanel());
			JPanel p = new JPanel(new GridBagLayout());
			p.add(getOverviewDataScalePanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
			getOverViewTabbedPane().add("Scale", p);
			getOverViewTabbedPane().add("Stats", getOverviewSelectedChannelPanel());
			// A fresh GeneralBrowsingPanel is created on every rebuild of the full layout.
			getOverViewTabbedPane().add("General Browsing", new GeneralBrowsingPanel(getEngine()));
		}
	}





	private JPanel getConfigLoadPanel() {
			// Created once and bound to the shared engine; setGUIBlocked enables and disables it
			// with the other controls.
			if (configLoadPanel == null) {
				configLoadPanel = new ConfigurationLoaderPanel(this.getEngine());
			}
			return configLoadPanel;
	}


	private JCheckBox getOvHideCheckBox() {
		if (ovHideCheckBox == null) {
			ovHideCheckBox = new JCheckBox("Hide");
			// Any state change rebuilds both the chart column and the overview tabs, so the
			// overview row and its tabs appear or disappear together. The selectedMachineData
			// listener also sets this box when a machine has no overview configurations.
			ovHideCheckBox.addItemListener((e)-> {
				initializeChartPanel();
				initializeOverViewTab();
			});
		}
		return ovHideCheckBox;
	}


	private JComboBox<OVDeviceSelection> getOvDevicesCombo() {
		if (ovDevicesCombo == null) {
			ovDevicesCombo = new JComboBox<>();
			Utilities.setFixedSize(ovDevicesCombo, new Dimension(0,21));
		}
		return ovDevicesCombo;
	}


	private JButton getOvAddDeviceButton() {
		if (ovAddDeviceButton == null) {
			ovAddDeviceButton = new JButton("Add Device");
			ovAddDeviceButton.addActionListener((e) -> {
				// Nothing happens when the combo is empty; otherwise the overview channel for the
				// chosen device is added on the executor thread so loading does not run on the
				// Swing thread.
				OVDeviceSelection selection = (OVDeviceSelection) getOvDevicesCombo().getSelectedItem();
				if (selection != null) {
					this.getEngine().getExecutorService().execute(()-> getEngine().addOverViewChannel(selection.selectedChannel, selection.device));
				}
			});
			Utilities.setFixedSize(ovAddDeviceButton, new Dimension(100,21));
			ovAddDeviceButton.setMargin(new java.awt.Insets(0,5,0,5));
			// Stays disabled until the overview position panel selects a channel that has a
			// devices array.
			ovAddDeviceButton.setEnabled(false);
		}
		return ovAddDeviceButton;
	}


	private JPanel getOvOptionsPanel() {
		if (ovOptionsPanel == null) {
			ovOptionsPanel = new JPanel(new GridBagLayout());
			ovAbsoluteRadioButton = new JRadioButton("Absolute Scale");
			ovNormalizedRadioButton = new JRadioButton("Normalized Scale");
			// Only the normalized button has a listener: choosing Absolute deselects Normalized,
			// which reports false and restores absolute scaling.
			ovNormalizedRadioButton.addItemListener(ItemListenerAdapter.stateChanged(this::setOvScaledChannels));
			AdvancedButtonGroup.of(ovAbsoluteRadioButton, ovNormalizedRadioButton);
			// Normalized is not selected at this point, so making Absolute the initial choice
			// fires no event on Normalized and triggers no rescaling.
			ovAbsoluteRadioButton.setSelected(true);
			ovOptionsPanel.add(ovAbsoluteRadioButton, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 3));
			ovOptionsPanel.add(ovNormalizedRadioButton, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 3));
		}
		return ovOptionsPanel;
	}
	
	private void setOvScaledChannels(boolean scaled) {
		// Every overview channel switches its scaled-data mode first. Going normalized, the zoom
		// state is read before resetZoom; a zoomed chart has its channels reloaded on the calling
		// thread, then the Y range is fixed to -5..105, i.e. 0..100 with a 5-unit margin on each
		// side. Going absolute, the Y range returns to the scale panel's defaults, which
		// adjustOverviewScaleRange keeps up to date.
		Arrays.stream(this.getEngine().getOverViewChannels()).forEach((c) -> c.setScaledData(scaled));
		if (scaled) {
			boolean reload = getOverViewChart().isZoomed();
			if (reload) {
				getEngine().reloadChannels(getEngine().getOverViewChannels());
			}
			getOverViewChart().resetZoom();
			getOverviewDataScalePanel().setMin(-5);
			getOverviewDataScalePanel().setMax(105);
			getOverViewChart().setYRange(-5, 105);
		} else {
			double max = getOverviewDataScalePanel().getDefaultMax();
			double min = getOverviewDataScalePanel().getDefaultMin();
			getOverViewChart().setYRange(min,max);
		}
		updateOverviewChartTitle();
	}


	private void updateOverviewChartTitle() {
		// Without a selected machine there is no name for the title, so both titles stay
		// unchanged.
		if (this.engine.getSelector().getSelectedMachineData() == null) {
			return;
		}
		// Ensures the radio buttons exist before ovAbsoluteRadioButton is read.
		this.getOvOptionsPanel();
		boolean scaled = ! ovAbsoluteRadioButton.isSelected();
		// For a machine named "abc" the titles become "OverView of ABC operations" and "FFT of
		// OverView of ABC operations"; the " [normalized]" suffix is added after the FFT title is
		// set, so only the trend chart shows it.
		String title = "OverView of " + this.engine.getSelector().getSelectedMachineData().getMachineName().toUpperCase() + " operations";
		getOverViewSecondChart().setTitle("FFT of " + title);
		if (scaled) {
			title = title + " [normalized]";
		}
		getOverViewChart().setTitle(title);
	}


	private JCheckBox getMCDisplayReferenceCheckBox() {
		if (mcDisplayReferenceCheckBox == null) {
			mcDisplayReferenceCheckBox = new JCheckBox("Display Reference");
			// Selecting shows the reference on the array chart and marks its timestamp, converted
			// to TINE time, on the history and overview charts; deselecting removes both marks.
			// With no selected main channel the array chart flag still changes but the marks are
			// left as they were.
			mcDisplayReferenceCheckBox.addItemListener(ItemListenerAdapter.stateChanged((selected)->{
				getArrayChart().setDisplayReference(selected);
				if (selected) {
					MainChannel channel = getEngine().getSelectedMainChannel();
					if (channel == null) return;
					long time = channel.getArrayReferenceTimestamp();
					double mark = Utilities.toTineTime(time);
					getHistoryChart().setReferenceMark(mark);
					getOverViewChart().setReferenceMark(mark);
				} else {
					getHistoryChart().removeReferenceMark();
					getOverViewChart().removeReferenceMark();
				}
			}));
		}
		return mcDisplayReferenceCheckBox;
	}


	private JCheckBox getMCSubtractReferenceCheckBox() {
		if (mcSubReferenceCheckBox == null) {
			mcSubReferenceCheckBox = new JCheckBox("Subtract Reference");
			// The history box is enabled only while main subtraction is on, and the engine
			// subtracts from history channels only when both boxes are selected; both listeners
			// compute the same conjunction, so either box can change it.
			mcSubReferenceCheckBox.addItemListener(ItemListenerAdapter.stateChanged((sub)->{
				getSubtractHistoryReferenceCheckBox().setEnabled(sub);
				getArrayChart().setSubtractReference(sub);
				getEngine().setSubtractHistoryReference(sub && getSubtractHistoryReferenceCheckBox().isSelected());
			}));
		}
		return mcSubReferenceCheckBox;
	}
	
	private JCheckBox getSubtractHistoryReferenceCheckBox() {
		if (subtractHistoryReferenceCheckBox == null) {
			subtractHistoryReferenceCheckBox = new JCheckBox("Subtract Reference");
			subtractHistoryReferenceCheckBox.addItemListener(
					ItemListenerAdapter.stateChanged((selected) -> getEngine().setSubtractHistoryReference(selected && this.getMCSubtractReferenceCheckBox().isSelected())));
			// Starts selected but disabled, so turning on main subtraction immediately enables
			// history subtraction as well. Selecting here fires the listener while the main box is
			// still unselected, so the engine receives false.
			subtractHistoryReferenceCheckBox.setSelected(true);
			subtractHistoryReferenceCheckBox.setEnabled(false);
		}
		return subtractHistoryReferenceCheckBox;
	}
	
	private JButton getCorrelationDialogButton() {
		if (correlationDialogButton == null) {
			correlationDialogButton = new JButton("Correlation");
			correlationDialogButton.setToolTipText("Open Correlation Chart");
			// The dialog is created once and reused; toFront raises it if it was already open
			// behind the frame.
			correlationDialogButton.addActionListener((e) ->{
				this.getCorrelationDialog().setVisible(true);
				this.getCorrelationDialog().toFront();
			});
		}
		return correlationDialogButton;
	}


	private KinoControlPanel getKinoControlPanel() {
		if (kinoControlPanel == null) {
			// Subclassed so the "selectedIndex" listener follows the current channel: it is
			// removed from the old channel before super.setChannel and added to the new one after,
			// keeping a single registration.
			kinoControlPanel = new KinoControlPanel() {
				private static final long serialVersionUID = 1L;
				// On a frame step, takes the timestamp from row 0 of the channel's TINE data at
				// the selected index and moves the marker as a motion update (clicked false), so
				// no clicked timestamp is stored on the main channel.
				private final PropertyChangeListener kinoPropertyChangeListener = (evt) -> {
					MCAChannel channel = (MCAChannel)(evt.getSource());
					updateSelectedTimestamp(channel.getTineData()[0][channel.getSelectedIndex()], false);
				};
				
				@Override
				public void setChannel(ScatterChannel c) {
					if (getChannel() != null) {
						getChannel().removePropertyChangeListener("selectedIndex", kinoPropertyChangeListener);
					}
					super.setChannel(c);
					if (getChannel() != null) {
						getChannel().addPropertyChangeListener("selectedIndex", kinoPropertyChangeListener);
					}
				};
			};
			// Disabled until the liveMode listener switches to history mode.
			kinoControlPanel.setEnabled(false);
		}
		return kinoControlPanel;
	}


	private JPanel createMcTabOptionsPanel() {
		JPanel mcTabOptionsPanel = new JPanel(new GridBagLayout());
		mcSaveReferenceButton = new JButton("Save as Reference");
		// Copies the selected main channel's current array into its reference, then re-applies the
		// display flag so the array chart picks up the new reference; without a main channel the
		// button does nothing.
		mcSaveReferenceButton.addActionListener((e)->{
			if (getEngine().getSelectedMainChannel() != null) {
				getEngine().getSelectedMainChannel().grabArrayReferenceValues();
				getArrayChart().setDisplayReference(getMCDisplayReferenceCheckBox().isSelected());
			}
		});
		mcTabOptionsPanel.add(mcSaveReferenceButton, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 5, 4, 0, 4));
		mcTabOptionsPanel.add(getMCDisplayReferenceCheckBox(), Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 4, 0, 4));
		// Both reference boxes start disabled; updateReference enables them once a reference
		// exists on the channel or on the chart.
		getMCDisplayReferenceCheckBox().setEnabled(false);
		mcTabOptionsPanel.add(getMCSubtractReferenceCheckBox(), Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 4, 0, 4));
		getMCSubtractReferenceCheckBox().setEnabled(false);
		
		mcPeakHoldCheckBox = new JCheckBox("Peak Hold");
		mcPeakHoldCheckBox.addItemListener(ItemListenerAdapter.stateChanged((selected) -> {
			// Peak hold applies to the selected main channel only; with none selected the box
			// changes state and nothing else happens.
			Optional.ofNullable(getEngine().getSelectedMainChannel()).ifPresent((c) -> {
				c.setPeakHold(selected);
				getArrayChart().setDisplayPeakHold(selected);
				});
		}));
		mcTabOptionsPanel.add(mcPeakHoldCheckBox, Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 4, 0, 4));
		
		
		mcTabOptionsPanel.add(getShowThresholdsCheckBox(), Utilities.gbc(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 4, 0, 4));
		mcTabOptionsPanel.add(getShowAsPercentOfThresholdCheckBox(), Utilities.gbc(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 2, 4, 0, 4));
		
		return mcTabOptionsPanel;
	}
	
	private JCheckBox getShowThresholdsCheckBox() {
		if (showThresholdsCheckBox == null) {
			showThresholdsCheckBox = new JCheckBox("Show Threshold");
			// Show Threshold toggles the array chart; the chart's "showThreshold" event then
			// enables or disables the percent box through the listener set in getArrayChart.
			showThresholdsCheckBox.addItemListener(ItemListenerAdapter.stateChanged((getArrayChart()::setShowThreshold)));
			showThresholdsCheckBox.setSelected(false);
		}
		return showThresholdsCheckBox;
	}
	
	private JCheckBox getShowAsPercentOfThresholdCheckBox() {
		if (showAsPercentOfThresholdCheckBox == null) {
			showAsPercentOfThresholdCheckBox = new JCheckBox("Display As Percent of Threshold");
			showAsPercentOfThresholdCheckBox.addItemListener(ItemListenerAdapter.stateChanged((getArrayChart()::setDisplayAsPercentOfThreshold)));
			showAsPercentOfThresholdCheckBox.setSelected(false);
			// The percent box is usable only while thresholds are shown; initially both are off.
			showAsPercentOfThresholdCheckBox.setEnabled(getShowThresholdsCheckBox().isSelected());
		}
		return showAsPercentOfThresholdCheckBox;
	}


	private DateSelector getDateSelector() {
		if (dateSelector == null) {
			// The callback copies the history chart's zoomed X range, converted to UTC
			// milliseconds, into the engine span so the zoom becomes the selected period. It does
			// nothing unless the history chart is zoomed, and ignores results where either end is
			// not positive.
			dateSelector = new DateSelector(true, true, true, false, false, false, (e) -> {
					if (! getHistoryChart().isZoomed()) return;
					long max = Utilities.toUTC((getHistoryChart().getZoomedMax()));
					long min = Utilities.toUTC((getHistoryChart().getZoomedMin()));
					
					if (min > 0 && max > 0) {
						DateSpan span = new DateSpan(new Date(min), new Date(max));
						this.getEngine().setSelectedDateSpan(span);
					}
			});
			// User changes flow to the engine; the engine's "selectedDateSpan" listener writes the
			// span back into this selector, keeping the two in step.
			dateSelector.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(this.getEngine()::setSelectedDateSpan));
			dateSelector.setSelectedDateSpan(this.getEngine().getSelectedDateSpan());
			dateSelector.setCompactView(true);
			// dateSelector is already assigned, so this nested getter call returns it instead of
			// creating another.
			getDateSelector().setRecentView(true, false);
		}
		return dateSelector;
	}


	private JComboBox<String> getDeviceCombo() {
		if (deviceCombo == null) {
			// Editable with auto-completion, so a device can be typed; addDevice looks up the
			// typed text, and text not produced by fillUpDevicesCombo adds nothing.
			deviceCombo = new JComboBox<>();
			deviceCombo.setModel(new AcopComboBoxModel(String.class));
			Utilities.setFixedSize(deviceCombo, new Dimension(170, 21));
			deviceCombo.setEditable(true);
			AutoCompleteDecorator.decorate(deviceCombo);
			deviceCombo.setMaximumRowCount(8);
			deviceCombo.setLightWeightPopupEnabled(false);
			deviceCombo.setAutoscrolls(true);
			deviceCombo.setFocusCycleRoot(false);
			// Enter in the editor adds the device only when the combo has a selected item.
			deviceCombo.getEditor().getEditorComponent().addKeyListener(KeyPressAdapter.pressEnter((e)->{
				Optional.ofNullable(deviceCombo.getSelectedItem()).ifPresent((c)->{
					addDevice();
				});
			}));
		}
		return deviceCombo;
	}


	private void addDevice() {
		// The key is the exact display text, units included when a MainChannel supplies them.
		String dev = (String) getDeviceCombo().getSelectedItem();
		DeviceSelection device = getDeviceSelectionMapping().get(dev);
		if (device != null) {
			// Adding runs on the executor. When addHistoryChannel returns non-null, a snapshot of
			// the history channels is taken on the worker thread and handed to the Swing thread to
			// tag the array chart.
			this.getEngine().getExecutorService().execute(()->{
				if (this.getEngine().addHistoryChannel(device.parent, device.index, device.forcedName) != null) {
					MCAChannel[] channels = this.getEngine().getHistoryChannels();
					SwingUtilities.invokeLater(()->this.getArrayChart().setTaggedChannels(channels));
				}
			});
		}
	}


	private JButton getAddDeviceButton() {
		if (addDeviceButton == null) {
			// Shares addDevice with the Enter key in the device combo editor.
			addDeviceButton = new JButton("Add Device");
			addDeviceButton.addActionListener((e) -> {
				addDevice();
			});
			Utilities.setFixedSize(addDeviceButton, new Dimension(100,21));
			addDeviceButton.setMargin(new java.awt.Insets(0,5,0,5));
		}
		return addDeviceButton;
	}


	private ScalePanel getHistoryDataScalePanel() {
		if (historyScalePanel == null) {
			// Offers linear and log styles for the history primary axis and forwards auto-scale,
			// style, min and max to the history chart. Two "style" listeners are registered: the
			// first changes the axis style, the second then re-applies the panel's current min and
			// max as the Y range.
			historyScalePanel = new ScalePanel();
			historyScalePanel.setName("Scale");
			historyScalePanel.setBorder(null);
			historyScalePanel.setRelativeScaleMode(true);
			AcopGraphStyleEnum[] styles = new AcopGraphStyleEnum[] {AcopGraphStyleEnum.LinLin, AcopGraphStyleEnum.LinLog};
			historyScalePanel.setAvailableStyles(styles);
			historyScalePanel.setStyleComboRenderer(new StyleComboRenderer());
			historyScalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getHistoryChart()::setYAutoScale));
			historyScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(getHistoryChart()::setAxisStyle));
			historyScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p((v)->
				getHistoryChart().setYRange(historyScalePanel.getMin(), historyScalePanel.getMax()))
			);
			historyScalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(getHistoryChart()::setYRangeMin));
			historyScalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(getHistoryChart()::setYRangeMax));
			historyScalePanel.setBorder(BorderFactory.createTitledBorder("Primary Axis"));
		}
		return historyScalePanel;
	}


	private ScalePanel getHistorySecondaryDataScalePanel() {
		if (historySecondaryScalePanel == null) {
			// Constructed with all four options off; only min and max are forwarded, to the
			// history chart's secondary axis, and the chart's secondary range events are fed back
			// in getHistoryChart.
			historySecondaryScalePanel = new ScalePanel(false, false, false, false);
			historySecondaryScalePanel.setName("SecondaryScale");
			historySecondaryScalePanel.setBorder(null);
			historySecondaryScalePanel.setRelativeScaleMode(true);
			Utilities.setFixedSize(historySecondaryScalePanel, new Dimension(120, 10));
			historySecondaryScalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(getHistoryChart()::setSecondaryYRangeMin));
			historySecondaryScalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(getHistoryChart()::setSecondaryYRangeMax));
			historySecondaryScalePanel.setBorder(BorderFactory.createTitledBorder("Secondary Axis"));
		}
		return historySecondaryScalePanel;
	}


	/**
	 * Decorates channel panels
	 * @param p
	 * @param chart
	 * @param getChannels
	 */
	private void decorateChannelPanel(MCASelectedChannelPanel p, ScatterChart<MCAChannel> chart, Supplier<MCAChannel[]> getChannels) {
		// When the FFT type becomes NoFFT the FFT chart is hidden and emptied; any other type
		// shows it and adds every channel the supplier returns at that moment. Channels added
		// later reach the FFT chart only while it is showing, as channelsAdded and
		// overViewChannelsAdded check. A lin/log change maps LIN to LinLin and anything else to
		// LinLog.
		p.addPropertyChangeListener(evt -> {
			String propertyName = evt.getPropertyName();			
			if ("fFTType".equals(propertyName)) {
				AcopFFTEnum type = (AcopFFTEnum) evt.getNewValue();
				chart.setFFTType(type);
				boolean visible = type != AcopFFTEnum.NoFFT;
				chart.setVisible(visible);
				if (visible) {
					Arrays.stream(getChannels.get()).forEach(chart::addChannel);
				} else {
					chart.removeAllChannels();
				}
			} else if ("linLogStyle".equals(propertyName)) {
				chart.setAxisStyle(evt.getNewValue() == LinLogStyle.LIN ?
						AcopGraphStyleEnum.LinLin : AcopGraphStyleEnum.LinLog);
			}
		});

	}

	
	private MCASelectedChannelPanel getHistorySelectedChannelPanel() {
		if (selectedChannelHistoryPanel == null) {
			selectedChannelHistoryPanel = new MCASelectedChannelPanel();
			// The history stats panel drives the history FFT chart with the engine's current
			// history channels.
			decorateChannelPanel(selectedChannelHistoryPanel, getHistorySecondChart(), getEngine()::getHistoryChannels);
		}
		return selectedChannelHistoryPanel;
	}

	private MCASelectedChannelPanel getOverviewSelectedChannelPanel() {
		if (selectedChannelOverviewPanel == null) {
			selectedChannelOverviewPanel = new MCASelectedChannelPanel();
			// The overview stats panel drives the overview FFT chart with the engine's current
			// overview channels.
			decorateChannelPanel(selectedChannelOverviewPanel, getOverViewSecondChart(), getEngine()::getOverViewChannels);
		}
		return selectedChannelOverviewPanel;
	}

	private StatisticsPanel getMainStatisticsPanel() {
		if (mainStatisticsPanel == null) {
			mainStatisticsPanel = new StatisticsPanel();
			// Unlike decorateChannelPanel, an FFT type change here only sets type and visibility;
			// the array FFT chart's channel is set by the selectedMainChannel listener.
			mainStatisticsPanel.addPropertyChangeListener(evt -> {
				String propertyName = evt.getPropertyName();			
				if ("fFTType".equals(propertyName)) {
					AcopFFTEnum type = (AcopFFTEnum) evt.getNewValue();
					getArraySecondChart().setFFTType(type);
					getArraySecondChart().setVisible(type != AcopFFTEnum.NoFFT);
				} else if ("linLogStyle".equals(propertyName)) {
					getArraySecondChart().setAxisStyle(
							evt.getNewValue() == LinLogStyle.LIN ? AcopGraphStyleEnum.LinLin : AcopGraphStyleEnum.LinLog);
				}
			});
		}
		return mainStatisticsPanel;
	}
	

	private  ScalePanel getOverviewDataScalePanel() {
		if (overviewScalePanel == null) {
			// Same wiring as the history primary panel, aimed at the overview chart;
			// adjustOverviewScaleRange and setOvScaledChannels write its defaults and limits.
			overviewScalePanel = new ScalePanel();
			overviewScalePanel.setName("Scale");
			overviewScalePanel.setBorder(null);
			overviewScalePanel.setRelativeScaleMode(true);
			AcopGraphStyleEnum[] styles = new AcopGraphStyleEnum[] {AcopGraphStyleEnum.LinLin, AcopGraphStyleEnum.LinLog};
			overviewScalePanel.setAvailableStyles(styles);
			overviewScalePanel.setStyleComboRenderer(new StyleComboRenderer());
			overviewScalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getOverViewChart()::setYAutoScale));
			overviewScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(getOverViewChart()::setAxisStyle));
			overviewScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p((v)->
				getOverViewChart().setYRange(overviewScalePanel.getMin(), overviewScalePanel.getMax())));
			overviewScalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(getOverViewChart()::setYRangeMin));
			overviewScalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(getOverViewChart()::setYRangeMax));
		}
		return overviewScalePanel;
	}


	private ScalePanel getMultiChannelScalePanel() {
		if (mcScalePanel == null) {
			// Besides the array chart, min and max are stored on the selected main channel; the
			// selectedMainChannel listener reads them back with getMin and getMax whenever that
			// channel is selected.
			mcScalePanel = new ScalePanel();
			mcScalePanel.setName("Scale");
			mcScalePanel.setBorder(null);
			mcScalePanel.setRelativeScaleMode(true);
			AcopGraphStyleEnum[] styles = new AcopGraphStyleEnum[] {AcopGraphStyleEnum.LinLin, AcopGraphStyleEnum.LinLog};
			mcScalePanel.setAvailableStyles(styles);
			mcScalePanel.setStyleComboRenderer(new StyleComboRenderer());
			mcScalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getArrayChart()::setYAutoScale));
			mcScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(getArrayChart()::setAxisStyle));
			mcScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p((v)->
				getArrayChart().setYRange(mcScalePanel.getMin(), mcScalePanel.getMax())));
			mcScalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d((v)->{
				getArrayChart().setYRangeMin(v);
				Optional.ofNullable(getEngine().getSelectedMainChannel()).ifPresent((c)->c.setMin(v));
			}));
			mcScalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d((v)-> {
				getArrayChart().setYRangeMax(v);
				Optional.ofNullable(getEngine().getSelectedMainChannel()).ifPresent((c)->c.setMax(v));
			}));
		}
		return mcScalePanel;
	}


	/**
	 * This method initializes chartPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getChartPanel() {
		// Created once with a zero minimum size so the split pane can shrink it fully;
		// initializeChartPanel fills it.
		if (chartPanel == null) {
			chartPanel = new JPanel(new GridBagLayout());
			chartPanel.setMinimumSize(new Dimension(0,0));
			initializeChartPanel();
		}
		return chartPanel;
	}
	
	private void initializeChartPanel() {
		// Each call rebuilds the rows: array and array FFT first, then history and history FFT,
		// then overview and overview FFT only while Hide is off. Every rebuild ends with the three
		// FFT charts hidden.
		getChartPanel().removeAll();
		JPanel p1 = new JPanel(new GridBagLayout());
		p1.add(getArrayChart(), Utilities.gbc(0, 0, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		p1.add(getArraySecondChart(), Utilities.gbc(1, 0, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		JPanel p2 = new JPanel(new GridBagLayout());
		p2.add(getHistoryChart(), Utilities.gbc(0, 1, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		p2.add(getHistorySecondChart(), Utilities.gbc(1, 1, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		getChartPanel().add(p1, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		getChartPanel().add(p2, Utilities.gbc(0, 1, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		if (! getOvHideCheckBox().isSelected()) {
			JPanel p3 = new JPanel(new GridBagLayout());
			p3.add(getOverViewChart(), Utilities.gbc(0, 2, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
			p3.add(getOverViewSecondChart(), Utilities.gbc(1, 2, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
			getChartPanel().add(p3, Utilities.gbc(0, 2, 1, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH));
			// The overview cursor is aligned with the history cursor only when the overview chart
			// is already on screen.
			if (getOverViewChart().isShowing()) {
				getOverViewChart().setCursorPosition(getHistoryChart().getCursorPosition());
			}
		}
		Arrays.asList(getArraySecondChart(), getHistorySecondChart(), getOverViewSecondChart()).forEach((c)->{
			c.setVisible(false);
		});
	}


	private ScatterChart<MainChannel> getArraySecondChart() {
		if (arraySecondChart == null) {
			// FFT chart of the array row; auto-scales both axes with best scale and offers the
			// scale dialog.
			arraySecondChart = new ScatterChart<>();
			arraySecondChart.setBestScale(true);
			arraySecondChart.setXAutoScale(true);
			arraySecondChart.setYAutoScale(true);
			arraySecondChart.setScaleDialogEnabled(true);
		}
		return arraySecondChart;
	}


	/**
	 * This method initializes arrayChart	
	 * 	
	 * @return the array chart
	 */
	private ArrayChart<MainChannel> getArrayChart() {
		if (arrayChart == null) {
			// Mouse events on array bins drive history channel selection, while the chart's range,
			// style, threshold and reference events are mirrored into the multi-channel scale
			// panel and the option boxes.
			arrayChart = new MainChart();
			arrayChart.addChartMouseListener(new ChartMouseAdapter() {
				@Override
				public void chartMouseMoved(ChartMouseEvent e) {
					// Hovering selects the combo entry at the bin index; fillUpDevicesCombo adds
					// entries in array index order. A bin outside the combo, e.g. -1, falls back
					// to entry 0, and an empty combo is left alone.
					int index = e.getHistogramBinIndex();
					if (index < 0 || index >= getDeviceCombo().getItemCount()) {
						index = 0;
					}
					if (getDeviceCombo().getItemCount() > 0) {
						getDeviceCombo().setSelectedIndex(index);
					}
				}

				@Override
				public void chartMouseClicked(ChartMouseEvent e) {
					// Only left clicks add a history channel for the clicked bin, and negative bin
					// indexes are ignored; the add itself runs on the executor.
					if (! SwingUtilities.isLeftMouseButton(e.getTrigger())) return;
					int device = e.getHistogramBinIndex();
					if (device >= 0) {
						getEngine().getExecutorService().execute(() -> {
							MainChannel channel = getEngine().getSelectedMainChannel();
							String forcedName = null;
							// For channels with an X array the history channel is named after the
							// X value at the bin: whole numbers drop the fraction, so 12.0 gives
							// "12" while 12.5 stays "12.5". Bins past the X array keep a null
							// name.
							if (channel.isUseXArrayData()) {
								double[] xValues = channel.getVisibleData()[0];
								if (device < xValues.length) {
									forcedName = xValues[device] == ((long)xValues[device]) ?
											 String.valueOf((long)xValues[device]) : String.valueOf(xValues[device]);
								}
							}
							getEngine().addHistoryChannel(getEngine().getSelectedMainChannel(), device, forcedName);
						});

					}
				}
			});
			arrayChart.addPropertyChangeListener("yRangeMax", PropertyChangeListenerAdapter.d(
					getMultiChannelScalePanel()::setMax));
			arrayChart.addPropertyChangeListener("yRangeMin", PropertyChangeListenerAdapter.d(
					getMultiChannelScalePanel()::setMin));
			arrayChart.addPropertyChangeListener("axisStyle", PropertyChangeListenerAdapter.p(
					getMultiChannelScalePanel()::setStyle));
			arrayChart.addPropertyChangeListener("displayAsPercentOfThreshold", PropertyChangeListenerAdapter.b(
					getShowAsPercentOfThresholdCheckBox()::setSelected));
			// Switching percent-of-threshold display also swaps the default Y range through
			// setMainChartDefaultScale.
			arrayChart.addPropertyChangeListener("displayAsPercentOfThreshold", (e)-> setMainChartDefaultScale());
			arrayChart.addPropertyChangeListener("showThreshold", PropertyChangeListenerAdapter.b(
					getShowAsPercentOfThresholdCheckBox()::setEnabled));
			arrayChart.addPropertyChangeListener("displayReference", PropertyChangeListenerAdapter.b(
					getMCDisplayReferenceCheckBox()::setSelected));
			
			// Initial sync of the scale panel with the chart's current range.
			getMultiChannelScalePanel().setMax(arrayChart.getYRangeMax());
			getMultiChannelScalePanel().setMin(arrayChart.getYRangeMin());
		}
		return arrayChart;
	}


	/**
	 * Sets the default Y axis scale for the main chart
	 */
	private void setMainChartDefaultScale() {
		// Percent-of-threshold mode uses fixed defaults of -0.1 to 1.2. Otherwise the defaults
		// come from the selected main channel, or collapse to 0 and 0 when none is selected.
		if (getArrayChart().isDisplayAsPercentOfThreshold()) {
			getMultiChannelScalePanel().setDefaultMax(1.2);
			getMultiChannelScalePanel().setDefaultMin(-0.1);
		} else {
			// NO Threshold, update bounds from channel
			MainChannel ch = engine.getSelectedMainChannel();
			if (ch != null) {
				getMultiChannelScalePanel().setDefaultMax(ch.getDefaultMax());
				getMultiChannelScalePanel().setDefaultMin(ch.getDefaultMin());
			} else {
				getMultiChannelScalePanel().setDefaultMax(0.0);
				getMultiChannelScalePanel().setDefaultMin(0.0);
			}
		}
	}


	/**
	 * Best-scale states of the two trend charts, saved at the start of a zoom and restored when it
	 * ends.
	 */
	private boolean oldBestScaleOV = true;

	private boolean oldBestScaleHIST = true;
	
	/**
	 * True while no zoom is in progress; the first zoom step clears it after saving the two
	 * states, so later zoom steps do not overwrite the saved values with the temporarily changed
	 * ones.
	 */
	private boolean trapBestScale = true;

	/**
	 * Chart Mouse Handler
	 *
	 */
	private class ChartMouseHandler extends ChartMouseAdapter {

		/**
		 * Binds one trend chart to its partner: zooming either chart applies the same span to the
		 * other and reloads both channel lists, the partner's cursor follows mouse motion, and the
		 * chart's Y range is mirrored into a scale panel. Two instances exist, one per direction,
		 * created in getOverViewChart and getHistoryChart.
		 */
		private final AnnotatedTrendChart<MCAChannel> primaryChart;

		private final AnnotatedTrendChart<MCAChannel> secondaryChart;
	
		/**
		 * Supplies the channel list belonging to the primary chart; a click with an empty list
		 * cannot be mapped to a timestamp.
		 */
		private final Supplier<MCAChannel[]> getChannels;

		private final ScalePanel scalePanel;

		/**
		 * Constructor
		 * @param primary
		 * @param secondary
		 * @param ascalePanel
		 * @param getChannels 
		 */
		ChartMouseHandler(AnnotatedTrendChart<MCAChannel> primary, AnnotatedTrendChart<MCAChannel> secondary, 
				ScalePanel ascalePanel, Supplier<MCAChannel[]> getChannels) {
			// The constructor registers itself and its property listeners on the primary chart
			// only; the partner gets the mirror-image handler.
			this.primaryChart = primary;
			this.secondaryChart = secondary;
			this.getChannels = getChannels;
			this.scalePanel = ascalePanel;
			primaryChart.addChartMouseListener(this);
			// The cursor X value is converted to UTC milliseconds and formatted by the engine for
			// the cursor label.
			primaryChart.addPropertyChangeListener("cursorXValue", 
					PropertyChangeListenerAdapter.d(
							(v) -> getTimeLabel().setText(getEngine().format(new Date(Utilities.toUTC(v))))));
			primaryChart.addPropertyChangeListener("yRangeMax", PropertyChangeListenerAdapter.d(
					scalePanel::setMax));
			primaryChart.addPropertyChangeListener("yRangeMin", PropertyChangeListenerAdapter.d(
					scalePanel::setMin));
			// Leaving zoom on one chart also resets the partner's zoom and restores both saved
			// best-scale flags, then re-arms trapBestScale for the next zoom.
			primaryChart.addPropertyChangeListener("zoomed", PropertyChangeListenerAdapter.b((zoomed) -> {
					if (! zoomed) {
						/* reset the second chart */
						secondaryChart.resetZoom();
						/* restoring flags */
						getHistoryChart().setBestScale(oldBestScaleHIST);
						getOverViewChart().setBestScale(oldBestScaleOV);
						trapBestScale = true;
						
					}
			}));
			primaryChart.addPropertyChangeListener("chartHasFocus", PropertyChangeListenerAdapter.b((e) -> {
				// The cursor is locked to the screen only when neither chart of the pair has
				// focus; both charts get the same setting.
				boolean b = ! secondaryChart.isChartHasFocus() && ! e;
				primaryChart.lockCursorToScreen(b);
				secondaryChart.lockCursorToScreen(b);
			}));
			
			scalePanel.setMax(primaryChart.getYRangeMax());
			scalePanel.setMin(primaryChart.getYRangeMin());
			// The trend chart first gets the generic decoration of the FFT charts and then
			// overrides part of it: no best scale, no scale dialog, absolute time axis.
			decorateSecondChart(primaryChart);
			primaryChart.setBestScale(false);
			primaryChart.setScaleDialogEnabled(false);
			primaryChart.setAbsoluteTimeScaleEnabled(true);
		}

		/**
		 * Updates the selected timestamp at the clicked position
		 */
		@Override
		public void chartMouseClicked(ChartMouseEvent event) {
			// Only in history mode with a selected main channel does a click move the marker; with
			// an empty channel list for this chart no timestamp can be resolved, so the user is
			// told to add a channel.
			if (! getEngine().isLiveMode() && getEngine().getSelectedMainChannel() != null) {
				// there is a main channel
				if (getChannels.get().length == 0) {
					JOptionPane.showMessageDialog(MultiChannelAnalyzer.this, "Timestamp at mouse position unknown. Please add a channel first.", "No Channel", JOptionPane.INFORMATION_MESSAGE);
				} else {
					updateSelectedTimestamp(event.getXValue(), true);
				}
			}
		}


		/**
		 * Synchronizes the date span of both charts and reloads the channels
		 */
		@Override
		public void chartZoomed(ChartMouseEvent e) {
			// When both charts are unzoomed, both get the engine's span directly, both lists
			// reload, and the other chart's best-scale flag is restored. When zoomed, only the
			// partner's list is respanned: zooming the history chart gives
			// overViewSpanChanged(span, true, true) and historySpanChanged(span, false, true),
			// since the primary chart already shows its own zoom.
			if(! secondaryChart.isZoomed() && ! primaryChart.isZoomed()) {
					primaryChart.setDateSpan(getEngine().getSelectedDateSpan());
					secondaryChart.setDateSpan(getEngine().getSelectedDateSpan());
					MultiChannelAnalyzer.this.overViewSpanChanged(MultiChannelAnalyzer.this.getEngine().getSelectedDateSpan(), true, false);
					MultiChannelAnalyzer.this.historySpanChanged(MultiChannelAnalyzer.this.getEngine().getSelectedDateSpan(), true, false);
					/* restoring flags */
					if (primaryChart == getOverViewChart()) { 
						getHistoryChart().setBestScale(oldBestScaleHIST);
					} else {
						getOverViewChart().setBestScale(oldBestScaleOV);
					}
					trapBestScale = true;
					
			} else {
				// On the first zoom step both trend charts' best-scale flags are saved before the
				// partner's flag is changed below.
				if (trapBestScale) {
					oldBestScaleHIST = getHistoryChart().isBestScale();
					oldBestScaleOV = getOverViewChart().isBestScale();
					trapBestScale = false;
				}
				// The partner keeps its best-scale preference for the Y axis only, with full best
				// scale switched off while it takes the zoomed span.
				boolean bestScale = secondaryChart.isBestScale();
				secondaryChart.setBestScale(false);
				secondaryChart.setYBestScale(bestScale);
				secondaryChart.setDateSpan(e.getDateSpan(), true);
				MultiChannelAnalyzer.this.overViewSpanChanged(e.getDateSpan(), primaryChart == getHistoryChart(), true);
				MultiChannelAnalyzer.this.historySpanChanged(e.getDateSpan(), primaryChart == getOverViewChart(), true);
			}
		}


		@Override
		public void chartMouseMoved(ChartMouseEvent event) {
			// The cursor position is copied to the partner only while it is on screen, e.g. not
			// while the overview row is hidden.
			if (secondaryChart.isShowing()) {
				secondaryChart.setCursorPosition(primaryChart.getCursorPosition());
			}
			// The X value is converted to UTC milliseconds and formatted by the engine for the
			// cursor label.
			long position = (long) Utilities.toUTC(event.getXValue());
			getTimeLabel().setText(getEngine().format(new Date(position)));
		}
		
	}

	
	/**
	 * This method initializes overViewChart	
	 * 	
	 * @return the overview chart
	 */
	private AnnotatedTrendChart<MCAChannel> getOverViewChart() {
		// overViewChart is assigned before its handler is built; the handler calls
		// getHistoryChart, which builds the history chart and its handler, and that handler's
		// getOverViewChart call returns the existing field instead of recursing.
		if (overViewChart == null) {
			overViewChart = new MCATrendChart();
			new ChartMouseHandler(overViewChart, getHistoryChart(), getOverviewDataScalePanel(), getEngine()::getOverViewChannels);
		}
		return overViewChart;
	}


	private MCATrendChart getHistoryChart() {
		if (historyChart == null) {
			historyChart = new MCATrendChart();
			// The mirror-image handler; getOverViewChart here either builds the overview chart,
			// which then finds this field set, or returns the existing one.
			new ChartMouseHandler(historyChart, getOverViewChart(), getHistoryDataScalePanel(), getEngine()::getHistoryChannels);
			historyChart.addPropertyChangeListener("secondaryYRangeMax", PropertyChangeListenerAdapter.d(
					getHistorySecondaryDataScalePanel()::setMax));
			historyChart.addPropertyChangeListener("secondaryYRangeMin", PropertyChangeListenerAdapter.d(
					getHistorySecondaryDataScalePanel()::setMin));
			// The history chart's right frame offset is copied to the overview chart now and on
			// every change, keeping the two offsets equal.
			historyChart.addPropertyChangeListener("frameRightOffset", PropertyChangeListenerAdapter.i(
					getOverViewChart()::setFrameRightOffset));
			getHistorySecondaryDataScalePanel().setMax(historyChart.getSecondaryYRangeMax());
			getHistorySecondaryDataScalePanel().setMin(historyChart.getSecondaryYRangeMin());
			getOverViewChart().setFrameRightOffset(historyChart.getFrameRightOffset());
			historyChart.setTitle("Trend Chart");
			// Data dropped onto the history chart is added as a history channel on the executor
			// thread.
			historyChart.addDnDListener((e) -> {
				this.getEngine().getExecutorService().execute(()->{
					this.getEngine().addHistoryChannel(e.getReceivedData());
				});
			});
		}
		return historyChart;
	}


	private static void decorateSecondChart(ScatterChart<?> c) {
		// Shared defaults for the three FFT charts and, partly overridden in ChartMouseHandler,
		// for the two trend charts.
		c.setAxisTraceVisible(true);
		c.setBestScale(true);
		c.setUnlockCursorOnEnter(true);
		c.setYAutoScale(true);
		c.setXAutoScale(true);
		c.setScaleDialogEnabled(true);

	}


	private ScatterChart<MCAChannel> getOverViewSecondChart() {
		if (overViewSecondChart == null) {
			// Overview FFT chart; its title is set by updateOverviewChartTitle.
			overViewSecondChart = new ScatterChart<>();
			decorateSecondChart(overViewSecondChart);
		}
		return overViewSecondChart;
	}


	private ScatterChart<MCAChannel> getHistorySecondChart() {
		if (historySecondChart == null) {
			historySecondChart = new ScatterChart<>();
			decorateSecondChart(historySecondChart);
			historySecondChart.setTitle("FFT Trend Chart");
		}
		return historySecondChart;
	}


	/**
	 * This is the actual span seeker after span has been changed
	 * @param span
	 */
	private void overViewSpanChanged(DateSpan span, boolean respanChart, boolean zoomed) {
		// Skipped once after an "autoscale" action. Otherwise the engine's current span is the
		// given span while the overview chart is zoomed and null when not; channelsAdded reads it
		// to put new history channels on the zoomed span. The reload runs on the executor with
		// epoch-millisecond bounds, and the chart is respanned only when both respanChart and
		// zoomed are true.
		if (! xAutoScaleOverview) {
			if (getOverViewChart().isZoomed()) {
				getEngine().setCurrentDateSpan(span);
			} else {
				getEngine().setCurrentDateSpan(null);
			}
			long start = span.getStartingDate().getTime();
			long stop = span.getFinishingDate().getTime();
			getEngine().getExecutorService().execute(()->{
				getEngine().reloadChannels(getEngine().getOverViewChannels(), start, stop);
				if (respanChart && zoomed) {
					SwingUtilities.invokeLater(()->getOverViewChart().setDateSpan(span, zoomed));
				}
			});
		}
		// Reset in either branch so the skip covers exactly one call.
		xAutoScaleOverview = false;
	}


	private void historySpanChanged(DateSpan span, boolean respanChart, boolean zoomed) {
		// Unlike the overview variant, respanChart alone decides whether the chart gets the span,
		// with zoomed passed through; the engine's current span is not touched here.
		if (! xAutoScaleHistory) {
			long start = span.getStartingDate().getTime();
			long stop = span.getFinishingDate().getTime();
			getEngine().getExecutorService().execute(()->{
				getEngine().reloadChannels(getEngine().getHistoryChannels(), start, stop);
				if (respanChart) {
					SwingUtilities.invokeLater(()->getHistoryChart().setDateSpan(span, zoomed));
				}
			});
		}
		xAutoScaleHistory = false;
	}


	/* guarding flag */
	private boolean updating = false;
	
	/**
	 * Sets the selected timestamp
	 * @param d
	 * @param clicked or moved...
	 */
	private void updateSelectedTimestamp(double d, boolean clicked) {
		// Returns at once from nested calls made while an update is in progress; the flag is
		// cleared in finally, so an exception cannot leave updates blocked.
		if (updating) return;
		updating = true;
		try {
			/* first try the history channels */
			MCAChannel[] channels = getEngine().getHistoryChannels();
			// Each history channel snaps its marker to d, and the first non-NaN result becomes the
			// marker time. With no history channels the overview channels take that role;
			// otherwise they only get their markers moved. The central-data flag comes from the
			// first channel of whichever list was used, and is false when both lists are empty.
			double timestamp = Double.NaN; 
			for (MCAChannel c : channels) {
				double t = c.updateMarkerTimestamp(d);
				if (Double.isNaN(timestamp)) timestamp = t;
			}
			boolean central = channels.length > 0 ? channels[0].getHasCentralData() : false;
			if (channels.length == 0) { 
				/* if empty update overview channels */
				channels = getEngine().getOverViewChannels();
				for (MCAChannel c : channels) {
					double t = c.updateMarkerTimestamp(d);
					if (Double.isNaN(timestamp)) timestamp = t;
				}
				central = channels.length > 0 ? channels[0].getHasCentralData() : false;
			} else {
				/* Trigger also update event by overview channels */
				Arrays.stream(getEngine().getOverViewChannels()).forEach((c)-> c.updateMarkerTimestamp(d));
			}
			// A NaN input yields NaN as marker time, even if a channel returned a value.
			if (Double.isNaN(d)) timestamp = d;
			long position = (long) Utilities.toUTC(timestamp);
			if (getEngine().getSelectedMainChannel() != null) {
				// A click stores the raw position d, with the central flag, as clicked timestamp;
				// both clicks and motion move the array data to the snapped marker time.
				if (clicked) { 
					/* clicked is true; otherwise only motion */
					getEngine().getSelectedMainChannel().setClickedTimestamp(Utilities.toUTC(d), central);
				}
				getEngine().getSelectedMainChannel().setArrayDataTimestamp(position);;
			}
			double time = timestamp;
			// Chart marks and the label are set through invokeLater, using the snapped marker
			// time.
			SwingUtilities.invokeLater(() -> {
				getHistoryChart().setGeneralMark(time);
				getOverViewChart().setGeneralMark(time);
				getRealTimeLabel().setText(getEngine().format(new Date(position)));

			});
		} finally {
			updating = false;
		}
	}


	private DataOptionDialog getDataOptionDialog() {
		if (dataOptionsDialog == null) {
			// The dialog changes the history and overview charts directly; the frame only reacts
			// to its "autoscale" action.
			dataOptionsDialog = new DataOptionDialog(getEngine(), getHistoryChart(), getOverViewChart());
			dataOptionsDialog.setLocationRelativeTo(this);
			dataOptionsDialog.addActionListener(ActionAdapter.command("autoscale", (e) -> {
				// In history mode the next span change of each trend chart is skipped once rather
				// than reloading the channels; in live mode the action has no effect here.
				if (! getEngine().isLiveMode()) {
					xAutoScaleHistory = true;
					xAutoScaleOverview = true;
				}
			}));
		}
		return dataOptionsDialog;
	}


	private OverViewPositionPanel getOverViewPositionPanel() {
		if (overviewPositionPanel == null) {
			overviewPositionPanel = new OverViewPositionPanel(this.getEngine());
			// The chosen overview channel is pushed to the chart, back to the panel itself and to
			// the stats panel, and its devices refill the overview device combo. The Add button is
			// enabled whenever the channel has a devices array, even an empty one, and disabled
			// with no channel.
			overviewPositionPanel.addPropertyChangeListener("selectedChannel", (e) -> {
				MCAChannel channel = overviewPositionPanel.getSelectedChannel();
				getOverViewChart().setSelectedChannel(channel);
				getOverViewPositionPanel().setSelectedChannel(channel);
				getOverviewSelectedChannelPanel().setSelectedChannel(channel);
				getOvDevicesCombo().removeAllItems();
				if (channel != null) {
					String[] devices = channel.getDevicesArray();
					getOvAddDeviceButton().setEnabled(devices != null);
					Utilities.stream(devices).forEach((c) -> getOvDevicesCombo().addItem(new OVDeviceSelection(channel, c)));
				} else {
					getOvAddDeviceButton().setEnabled(false);
				}
			});
		}
		return overviewPositionPanel;
	}


	private HistoryPositionPanel getHistoryPositionPanel() {
		if (historyPositionPanel == null) {
			historyPositionPanel = new HistoryPositionPanel();
			// "remove" removes only the selected channel and does nothing without one; "remove
			// all" removes every history channel; "refresh" reloads them on the executor.
			historyPositionPanel.addActionListener(ActionAdapter.command("remove", (e) -> {
				Optional.ofNullable(getHistoryPositionPanel().getSelectedChannel()).ifPresent(getEngine()::removeHistoryChannel);
			}));
			historyPositionPanel.addActionListener(ActionAdapter.command("remove all", (e) -> {
				Arrays.stream(getEngine().getHistoryChannels()).forEach(getEngine()::removeHistoryChannel);
			}));
			historyPositionPanel.addActionListener(ActionAdapter.command("refresh", (e) -> {
				this.getEngine().getExecutorService().execute(()->getEngine().reloadChannels(getEngine().getHistoryChannels()));
			}));
			// Selecting a history channel rebuilds the device combo from that channel's parent.
			historyPositionPanel.addPropertyChangeListener("selectedChannel", (e)->fillUpDevicesCombo());
		}
		return historyPositionPanel;
	}


	/**
	 * Fills up the combo box
	 */
	@SuppressWarnings("unchecked")
	private void fillUpDevicesCombo() {
		// Wrapped so the model and mapping are touched only on the Swing thread. Entries come from
		// the parent of the selected history channel, or from the selected main channel when none
		// is selected. Channels with X-array data list one entry per X value, whole numbers
		// without a fraction (3.0 gives "3"), with the same text as forced name; others list their
		// device names with no forced name.
		Utilities.executeOnSwingThread(()->{
			/* The code below must run in the swing thread!!! */
			MCAChannel channel = getHistoryPositionPanel().getSelectedChannel();
			getHistoryChart().setSelectedChannel(channel);
			getHistoryPositionPanel().setSelectedChannel(channel);
			getHistorySelectedChannelPanel().setSelectedChannel(channel);
			AcopComboBoxModel<String> model = (AcopComboBoxModel<String>) getDeviceCombo().getModel();
			List<DeviceSelection> data = new ArrayList<>();
			if (channel != null) {
				ArrayChannel parent = channel.getParent();
				boolean done = false;
				if (parent instanceof MainChannel) {
					MainChannel ch = (MainChannel) parent;
					if (ch.isUseXArrayData()) {
						double[] xValues = ch.getVisibleData()[0];
						for (int i = 0; i < xValues.length; i++) {
							if (xValues[i] == (long)xValues[i]) {
								data.add(new DeviceSelection(channel.getParent(), String.valueOf((long)xValues[i]), i, String.valueOf((long)xValues[i])));
							} else {
								data.add(new DeviceSelection(channel.getParent(), String.valueOf(xValues[i]), i, String.valueOf(xValues[i])));
							}
						}
						done = true;
					}
				}
				if (! done) {
					String[] devices = channel.getParent().getDevicesArray();
					for (int i = 0; i < devices.length; i++) {
						data.add(new DeviceSelection(channel.getParent(), devices[i], i, null));
					}
				}
			} else {
				MainChannel mchannel = this.getEngine().getSelectedMainChannel();
				if (mchannel != null) {
					boolean done = false;
					if (mchannel.isUseXArrayData()) {
						double[] xValues = mchannel.getVisibleData()[0];
						for (int i = 0; i < xValues.length; i++) {
							if (xValues[i] == (long)xValues[i]) {
								data.add(new DeviceSelection(mchannel, String.valueOf((long)xValues[i]), i, String.valueOf((long)xValues[i])));
							} else {
								data.add(new DeviceSelection(mchannel, String.valueOf(xValues[i]), i, String.valueOf(xValues[i])));
							}
						}
						done = true;
					}
					if (! done) {
						String[] devices = mchannel.getDevicesArray();
						if (devices != null) {
							for (int i = 0; i < devices.length; i++) {
								data.add(new DeviceSelection(mchannel, devices[i], i, null));
							}
						}
					}
				}
			}
			// The mapping is replaced together with the model; two entries with the same display
			// text map to the later one, while the combo lists both.
			getDeviceSelectionMapping().clear();
			String[] names = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				names[i] = data.get(i).toString();
				getDeviceSelectionMapping().put(names[i], data.get(i));
			}
			model.setElements(names);
			// The first entry is preselected when any exist.
			if (data.size() > 0) {
				getDeviceCombo().setSelectedIndex(0);
			}
		});
	}


	/**
	 * Gets the mapping. This is filled in the swing thread only!
	 * @return
	 */
	private Map<String, DeviceSelection> getDeviceSelectionMapping() {
		// Lazily created; fillUpDevicesCombo is its only writer, on the Swing thread.
		if (deviceSelectionMapping == null) {
			deviceSelectionMapping = new HashMap<>();
		}
		return deviceSelectionMapping;
	}


	/**
	 * Gets the correlation dialog
	 * @return
	 */
	private CorrelationDialog getCorrelationDialog() {
		// Created once, positioned relative to the frame, and fed history channels by
		// channelsAdded and channelsRemoved.
		if (correlationDialog == null) {
			correlationDialog = new CorrelationDialog();
			correlationDialog.setLocationRelativeTo(this);
		}
		return correlationDialog;
	}


	/* (non-Javadoc)
	 * @see de.pellerio.tine.apps.common.AbstractFrame#getApplicationMenuBar()
	 */
	@Override
	protected JMenuBar getApplicationMenuBar() {
		// Extends the inherited menu bar once: export, reference and settings items go into the
		// File menu, followed by the Navigate and Options menus and then the help menu.
		if (menubar == null) {
			menubar = super.getApplicationMenuBar();
			
			JMenuItem saveReferenceMI = new JMenuItem("Save Reference...");
			saveReferenceMI.addActionListener((ev) -> {
				// Saving needs a reference stored on the array chart; otherwise the user is told
				// to grab one first.
				if (this.getArrayChart().getStoredReferenceData() == null) {
					JOptionPane.showMessageDialog(this, "You need to grab a reference in the Options tab first.", "No Reference", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				/* there is data to store... Do it... */
				if (getEngine().getSelectedMainChannel() != null) {
					MainChannel c = getEngine().getSelectedMainChannel();
					// The proposed name is the channel's full name, the reference time in
					// yyyy-MMM-dd-HHmmss form and ".csv"; any chosen name gets ".csv" appended
					// when it lacks that ending in any case.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd-HHmmss");
					File f = new File(c.getFullName() + "-" + formatter.format(new Date(c.getArrayReferenceTimestamp()) ) + ".csv");
					getFileChooser().setSelectedFile(f);
				}
				if (getFileChooser().showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
				File f = getFileChooser().getSelectedFile();
				String n = f.getAbsolutePath();
				if (! n.toLowerCase().endsWith(".csv")) {
					f = new File(n + ".csv");
				}
				File file = f;
				// Data and timestamp are read on the Swing thread before the file is written on
				// the executor.
				double[] reference = getArrayChart().getStoredReferenceData();
				long time = getArrayChart().getStoredReferenceTimestamp();
				this.getEngine().getExecutorService().execute(()-> {
					getEngine().saveReference(file, reference, time);
				});
			});
			
			JMenuItem loadReferenceMI = new JMenuItem("Load Reference...");
			loadReferenceMI.addActionListener((ev) -> {
				if (this.getFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					File f =  this.getFileChooser().getSelectedFile();
					if (f != null && f.exists()) {
						this.getEngine().getExecutorService().execute(()->{
							// Loading runs on the executor; a non-null Reference is stored on the
							// array chart, and the reference controls are refreshed on the Swing
							// thread with updateReference(null), which looks only at the chart's
							// stored reference.
							Reference r = getEngine().loadReference(f);
							if (r != null) {
								this.getArrayChart().setStoredReference(r.data, r.timestamp);
								SwingUtilities.invokeLater(()->this.updateReference(null));
							}
						});
					}
				}
			});
			
			
			JMenuItem saveSettings = new JMenuItem("Save Settings...");
			saveSettings.addActionListener((e) -> {
				// Saves the current chart and engine settings built by createMCAConfig; "Default
				// Settings" passes no configuration and true instead.
				getEngine().saveSettings(createMCAConfig(), false);
			});
			JMenuItem revertSettings = new JMenuItem("Default Settings");
			revertSettings.addActionListener((e) -> {
				getEngine().saveSettings(null, true);
			});
			
			JMenuItem abortMI = new JMenuItem("Abort Activity", KeyEvent.VK_A);
			// Aborts the engine's running activities.
			abortMI.addActionListener((e)-> getEngine().abortAll());
			
			Utilities.addToMenu(fileMenu, 
					createSaveVisibleDataMenuItem(), 
					createSaveAllDataMenuItem(), 
					createSaveInterpolatedDataMenuItem(), 
					createSaveArrayDataMenuItem(),
					saveReferenceMI, 
					loadReferenceMI,
					null,
					saveSettings,
					revertSettings,
					null,
					abortMI,
					null,
					getExitMenuItem());
			JMenu optionsMenu = new JMenu("Options");
			optionsMenu.setMnemonic('O');
			JMenuItem optionsDMI = new JMenuItem("Data Options...");
			optionsDMI.addActionListener((e) -> {
				getDataOptionDialog().setVisible(true);
				getDataOptionDialog().toFront();
			});
			Utilities.addToMenu(optionsMenu, optionsDMI, null, getBestScaleMenuItem(), getShowGridMenuitem());
			menubar.add(getNavigateMenu());
			menubar.add(optionsMenu);
			menubar.add(helpMenu);
		}
		return menubar;
	}


	private JMenuItem createSaveAllDataMenuItem() {
		JMenuItem saveAllDataMI = new JMenuItem("Export Stored Data...");
		saveAllDataMI.setMnemonic('S');
		saveAllDataMI.addActionListener((e) -> {
			// After a file is chosen the user decides between one file and several; stored data
			// within the history chart's X range is then written from the Swing thread.
			selectFile("all").ifPresent((f) -> {
				int ans = JOptionPane.showConfirmDialog(this, "Would you like to store the data into a single file?", "Use Single File", 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				this.getEngine().storeAllChannelPureDataToFile(f,
						this.getHistoryChart().getXRangeMin(),
						this.getHistoryChart().getXRangeMax(), ans == JOptionPane.YES_OPTION);
			});
		});
		return saveAllDataMI;
	}


	private JMenuItem createSaveVisibleDataMenuItem() {
		JMenuItem saveVisibleDataMI = new JMenuItem("Export Displayed Data...");
		saveVisibleDataMI.setMnemonic('D');
		saveVisibleDataMI.addActionListener((e) -> {
			selectFile("history").ifPresent((f)->{
				getEngine().getExecutorService().execute(()->{
					try {
						// The history chart's X range bounds the export; with system stamps the
						// bounds are first transformed to timestamps and converted back to TINE
						// time.
						double start, end;
						start = this.getHistoryChart().getXRangeMin();
						end = this.getHistoryChart().getXRangeMax();
						if (getEngine().isUseSystemStamp()) {
							start = Utilities.toTineTime(this.getHistoryChart().transformToTimeStamp(start, true));
							end = Utilities.toTineTime(this.getHistoryChart().transformToTimeStamp(end, true));
						}
						this.getEngine().storeDataToFile(f, this.getEngine().getHistoryChannels(), start, end);
						String name=  f.getAbsolutePath();
						// The overview export goes to a sibling file: the four-character ".csv"
						// ending, guaranteed by selectFile, is replaced, so "run.csv" gives
						// "run_overview.csv". Both exports use the same bounds.
						name = name.substring(0, name.length()-4) + "_overview.csv";
						this.getEngine().storeDataToFile(new File(name), this.getEngine().getOverViewChannels(), start, end);
					} catch (IOException ex) {
						// Write errors are reported through the engine.
						this.getEngine().reportException(ex);
					}
				});
			});
		});
		return saveVisibleDataMI;
		
	}

	private InterpolationDialog getInterpolationDialog() {
		if (interpolationDialog == null) {
			// Created once with the frame as owner and reused for every interpolated export.
			interpolationDialog = new InterpolationDialog(this);
		}
		return interpolationDialog;
	}

	
	private JMenuItem createSaveInterpolatedDataMenuItem() {
		JMenuItem saveInterpolatedDataMI = new JMenuItem("Export Interpolated Data...");
		saveInterpolatedDataMI.setMnemonic('I');
		saveInterpolatedDataMI.addActionListener((e) -> {
			selectFile("historyinterpolated").ifPresent((f)->{
				getEngine().getExecutorService().execute(()->{
					// The dialog is opened from the executor thread; the export runs only when it
					// reports OK, with the chosen interpolation type and point count, over the
					// same bounds as the displayed-data export.
					getInterpolationDialog().setVisible(true);
					if (getInterpolationDialog().isOkPressed()) {
						double start, end;
						start = this.getHistoryChart().getXRangeMin();
						end = this.getHistoryChart().getXRangeMax();
						if (getEngine().isUseSystemStamp()) {
							start = Utilities.toTineTime(this.getHistoryChart().transformToTimeStamp(start, true));
							end = Utilities.toTineTime(this.getHistoryChart().transformToTimeStamp(end, true));
						}
						this.getEngine().storeInterpolatedChannelDataToFile(f, start, end, getInterpolationDialog().getInterpolationType(), getInterpolationDialog().getNumberOfPoints());
					}
				});
			});
		});
		return saveInterpolatedDataMI;
	}


	private JMenuItem createSaveArrayDataMenuItem() {
		JMenuItem saveArrayDataMI = new JMenuItem("Export Array Data...");
		saveArrayDataMI.setMnemonic('A');
		saveArrayDataMI.addActionListener((e) -> {
			selectFile("array").ifPresent((f)->{
				getEngine().getExecutorService().execute(()->{
					try {
						// Writes the array data of the currently selected main channel; I/O errors
						// go to the engine's reporter.
						this.getEngine().storeArrayDataToFile(f, getEngine().getSelectedMainChannel());
					} catch (IOException ex) {
						this.getEngine().reportException(ex);
					}
				});
			});
		});
		return saveArrayDataMI;
	}
	
	
	/**
	 * Lets the user choose a CSV file to save to
	 * @param suffix appended to the proposed file name
	 * @return the selected file, empty if the dialog was cancelled
	 */
	private Optional<File> selectFile(String suffix) {
		// Proposes "<configuration><date>_<suffix>.csv" when a main channel is selected, using the
		// configuration's string form and getFileNameDate; otherwise the chooser keeps its
		// previous selection. Cancelling yields an empty Optional, and ".csv" is appended when the
		// chosen path lacks it in any case, so "out.CSV" stays and "out" becomes "out.csv".
		if (getEngine().getSelectedMainChannel() != null) {
			Configuration c = getEngine().getSelectedMainChannel().getConfiguration();
			File f = new File(c + getFileNameDate() + "_" + suffix + ".csv");
			getFileChooser().setSelectedFile(f);
		}
		if (getFileChooser().showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return Optional.empty();
		File f = getFileChooser().getSelectedFile();
		String n = f.getAbsolutePath();
		if (! n.toLowerCase().endsWith(".csv")) { n = n + ".csv"; }
		return Optional.of(new File(n));
	}


	private JMenuItem getBestScaleMenuItem() {
		if (bestScaleMI == null) {
			bestScaleMI = new JCheckBoxMenuItem("Best Scale");
			// Applies to all six charts at once; the item starts selected, which fires the
			// listener.
			bestScaleMI.addItemListener(ItemListenerAdapter.stateChanged(
					(selected) -> Arrays.asList(getOverViewChart(),
							getOverViewSecondChart(),
							getHistoryChart(),
							getHistorySecondChart(),
							getArrayChart(),
							getArraySecondChart()).forEach((c)->c.setBestScale(selected))));
			bestScaleMI.setSelected(true);
		}
		return bestScaleMI;
	}


	private JMenuItem getShowGridMenuitem() {
		if (showGridMI == null) {
			showGridMI = new JCheckBoxMenuItem("Show Grid");
			// Applies to all six charts at once; the item starts selected, which fires the
			// listener.
			showGridMI.addItemListener(ItemListenerAdapter.stateChanged(
					(selected) -> Arrays.asList(getOverViewChart(),
							getOverViewSecondChart(),
							getHistoryChart(),
							getHistorySecondChart(),
							getArrayChart(),
							getArraySecondChart()).forEach((c)->c.setShowGrid(selected))));
			showGridMI.setSelected(true);
		}
		return showGridMI;
	}


	private JMenu getNavigateMenu() {
		if (navigateMenu == null) {
			// Holds one radio item per machine plus the "Important Only" toggle; the toggle is
			// selected after its listener is attached, so the selector receives the change.
			navigateMenu = new JMenu("Navigate");
			navigateMenu.setMnemonic('N');
			importantOnlyItem = new JCheckBoxMenuItem("Important Only");
			importantOnlyItem.setActionCommand("importantContexts");
			importantOnlyItem.setToolTipText("Show Only Important Contexts or Load All Contexts");
			importantOnlyItem.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getSelector()::setImportantContextsOnly));
			importantOnlyItem.setSelected(true);
			// The machine items are filled in asynchronously by fillUpNavigateMenu.
			fillUpNavigateMenu();
		}
		return navigateMenu;
	}


	private void fillUpNavigateMenu() {
		// Machine data is fetched on the executor and the menu rebuilt on the Swing thread. The
		// "silent machine" item shares the button group but is not added to the menu, so selecting
		// it clears the visible check. The current machine is checked; with none selected the
		// first machine is checked and set in the selector, and if the current one is missing from
		// the list the first item is checked and selected.
		getEngine().getExecutorService().execute(()-> {
			MachineData[] data = getEngine().getSelector().getMachineData();
			SwingUtilities.invokeLater(()->{
				getNavigateMenu().removeAll();
				ButtonGroup bg = new ButtonGroup();
				bg.add(getSilentNavigateMenuItem());
				MachineData selected = getEngine().getSelector().getSelectedMachineData();
				boolean itemSelected = false;
				for (MachineData s : data) {
					JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getMachineName());
					// Choosing a machine hands it to the selector on the executor; the selector's
					// "selectedMachineData" event then updates charts and title.
					item.addActionListener((e) -> {
						this.getEngine().getExecutorService().execute(()->this.getEngine().getSelector().setSelectedMachineData(s));
					});
					bg.add(item);
					getNavigateMenu().add(item);
					if (selected == null || s.equals(selected)) {
						item.setSelected(true);
						if (selected == null) {
							getEngine().getSelector().setSelectedMachineData(s);;
						}
						selected = s;
						itemSelected = true;
					}
				}
				if (! itemSelected && data.length > 0) {
					getNavigateMenu().getItem(0).setSelected(true);
					getEngine().getSelector().setSelectedMachineData(data[0]);
				}
				getNavigateMenu().addSeparator();
				getNavigateMenu().add(importantOnlyItem);
				

				MachineData d = getEngine().getSelector().getSelectedMachineData();
				if (d != null) {
					setTitle(getApplicationName() + ": " + d.getMachineName());
				}
			});
		});
	}


	private JMenuItem getSilentNavigateMenuItem() {
		if (silentNavigateMenuItem == null) {
			// Kept out of the menu; exists only so that selecting it deselects the visible machine
			// items when the selector has no machine.
			silentNavigateMenuItem = new JRadioButtonMenuItem("silent machine");
			silentNavigateMenuItem.setSelected(false);
		}
		return silentNavigateMenuItem;
	}


	private MCAConfiguration createMCAConfig() {
		// Settings snapshot: engine options, the history chart's time-axis options and the three
		// chart configurations. The German-locale flag is an identity comparison with
		// Locale.GERMANY, the instance applyMCAConfiguration sets.
		ChartConfiguration arrayConfiguration = getArrayChart().toConfig();
		ChartConfiguration historyConfig = getHistoryChart().toConfig();
		ChartConfiguration overviewConfig = getOverViewChart().toConfig();
		return new MCAConfiguration(getEngine().isUseExtendedRange(),
				getEngine().isUseSystemStamp(),
				getEngine().getDefaultSpan(),
				getEngine().getDefaultLiveSpan(),
				getHistoryChart().isAbsoluteTimeScaleEnabled(),
				getHistoryChart().getLiveFutureOffset(),
				getEngine().getLiveDataAppendBufferSize(),
				getEngine().getNumberOfHistoryPoints(),
				getEngine().getTimeout(),
				getShowGridMenuitem().isSelected(),
				getBestScaleMenuItem().isSelected(),
				arrayConfiguration, historyConfig, overviewConfig,
				getEngine().getSelectedLocale() == Locale.GERMANY,
				getEngine().getPollingRate());
	}

	@Override
	protected void applyPredefinedSettings(String[] args) {
		// Saved settings are applied before the superclass processes the command-line arguments.
		applyMCAConfiguration(getEngine().loadSettings());
		super.applyPredefinedSettings(args);
	}


	private void applyMCAConfiguration(MCAConfiguration configuration) {
		// Without saved settings nothing is changed.
		if (configuration == null) return;
		getEngine().setUseExtendedRange(configuration.isUseExtendedRange());
		getEngine().setUseSystemStamp(configuration.isUseSystemStamp());
		/* timespan is given in days */
		DateSpan span = new DateSpan(new Date(System.currentTimeMillis() - (long)(8.64E7 * configuration.getTimespan())), new Date());
		getEngine().setDefaultSpan(configuration.getTimespan());
		/* update date span */
		getEngine().setSelectedDateSpan(span);
		getHistoryChart().setAbsoluteTimeScaleEnabled(configuration.isAbsoluteXScale());
		getHistoryChart().setLiveFutureOffset(configuration.getLiveModeTimeOffset());
		getOverViewChart().setAbsoluteTimeScaleEnabled(configuration.isAbsoluteXScale());
		getOverViewChart().setLiveFutureOffset(configuration.getLiveModeTimeOffset());
		getEngine().setLiveDataAppendBufferSize(configuration.getLiveDataAppendBufferSize());
		getEngine().setNumberOfHistoryPoints(configuration.getNumberOfHistoryPoints());
		getEngine().setPollingRate(configuration.getPollingRate());
		getEngine().setTimeout(configuration.getConnectionTimeout());
		getDateSelector().setRecentSpan(configuration.getDefaultLiveSpan());
		getEngine().setDefaultLiveSpan(configuration.getDefaultLiveSpan());
		getShowGridMenuitem().setSelected(configuration.isShowGrid());
		getBestScaleMenuItem().setSelected(configuration.isBestScale());
		getArrayChart().configure(configuration.getArrayConfiguration());
		getHistoryChart().configure(configuration.getHistoryConfiguration());
		getOverViewChart().configure(configuration.getOverviewConfiguration());
		// Anything but the German flag maps to Locale.UK.
		getEngine().setSelectedLocale(configuration.isUseGermanLocale() ? Locale.GERMANY : Locale.UK);
	}


	private PropertyChangeListener getMainChannelPropertyChangeListener() {
		if (mainChannelPropertyChangeListener == null) {
			// Each event is handled through invokeLater. lastTouchedIndex selects the matching
			// combo entry with the same fallback to 0 as hovering the array chart; a reference
			// change refreshes the reference controls; the first visibleData after a channel
			// switch, or any while the combo is empty, rebuilds the combo; Z scale, offset or
			// position changes rebuild it every time.
			mainChannelPropertyChangeListener = (evt) -> {
				SwingUtilities.invokeLater(()-> 
				{
					String propertyName = evt.getPropertyName();
					if ("lastTouchedIndex".equals(propertyName)) {
						int index = (Integer)evt.getNewValue();
						if (index < 0 || index >= getDeviceCombo().getItemCount()) {
							index = 0;
						}
						if (getDeviceCombo().getItemCount() > 0) {
							getDeviceCombo().setSelectedIndex(index);
						}
					} else if ("arrayReferenceValues".equals(propertyName)) {
						updateReference((ArrayChannel) evt.getSource());
					} else if ("visibleData".equals(propertyName)) {
						if (firstTimeVisibleData || getDeviceCombo().getItemCount() == 0) {
							fillUpDevicesCombo();
						}
						firstTimeVisibleData = false;
					} else if ("zScaleData".equals(propertyName) ||
							"zOffsetData".equals(propertyName) ||
							"zPosData".equals(propertyName)) {
						/* Z settings become available or change */
						fillUpDevicesCombo();
					}
				});
			};
		}
		return mainChannelPropertyChangeListener;
	}


	/**
	 * The flag which tells that VISIBLE data has been called for the first 
	 * since the MainChannel has been set
	 */
	private boolean firstTimeVisibleData = true;


	private void updateReference(ArrayChannel ch) {
		// A reference counts as available when the channel holds a non-empty reference array or
		// the chart holds a stored one. The channel's timestamp is used unless it is 0, in which
		// case the chart's stored timestamp is shown and marked. With a null channel only the
		// chart's stored reference counts.
		if (ch != null) {
			boolean reference = ch.getArrayReferenceValues() != null && ch.getArrayReferenceValues().length > 0 || getArrayChart().getStoredReferenceData() != null;
			getMCDisplayReferenceCheckBox().setEnabled(reference);
			getMCSubtractReferenceCheckBox().setEnabled(reference);
			if (reference) {
				long timestamp = ch.getArrayReferenceTimestamp();
				if (timestamp == 0) {
					timestamp = getArrayChart().getStoredReferenceTimestamp();
				}
				getMCDisplayReferenceCheckBox().setText("Display Reference: " +  Utilities.format(new Date(timestamp)));
				// The mark position on the trend charts is the reference time converted to TINE
				// time.
				double mark = Utilities.toTineTime(timestamp);
				getOverViewChart().setReferenceMark(mark);
				getHistoryChart().setReferenceMark(mark);
			} else {
				getMCDisplayReferenceCheckBox().setText("Display Reference");
				getOverViewChart().removeReferenceMark();
				getHistoryChart().removeReferenceMark();
			}
		} else {
			boolean reference =getArrayChart().getStoredReferenceData() != null;
			getMCDisplayReferenceCheckBox().setEnabled(reference);
			getMCSubtractReferenceCheckBox().setEnabled(reference);
			if (reference) {
				long timestamp = getArrayChart().getStoredReferenceTimestamp();
				getMCDisplayReferenceCheckBox().setText("Display Reference: " +  Utilities.format(new Date(timestamp)));
				double mark = Utilities.toTineTime(timestamp);
				getOverViewChart().setReferenceMark(mark);
				getHistoryChart().setReferenceMark(mark);
			} else {
				getMCDisplayReferenceCheckBox().setText("Display Reference");
				getOverViewChart().removeReferenceMark();
				getHistoryChart().removeReferenceMark();
			}
		}
	}

	@Override
	public MCAEngine getEngine() {
		// Creating the engine registers the frame-level listeners once: selector events, engine
		// property events, channel add and remove events, and the message handler.
		if (engine == null) {
			engine = new MCAEngine(this);
			engine.getSelector().addPropertyChangeListener((evt)-> {
				String propertyName = evt.getPropertyName();
				if ("selectedMachineData".equals(propertyName)) {
					MachineData data = (MachineData) evt.getNewValue();
					// With no machine the chart contexts are cleared, the title reverts to the
					// application name, and the hidden silent item is selected to clear the
					// Navigate menu's check.
					if (data == null) {
						getHistoryChart().setActiveContext(null);
						getOverViewChart().setActiveContext(null);
						setTitle(APPLICATION_NAME);
						getSilentNavigateMenuItem().setSelected(true);
						return;
					}
					setTitle(APPLICATION_NAME + ": " + data.getMachineName());
					// The new machine's overview channels are added on the executor; invokeAndWait
					// then holds that worker until the Swing thread has set Hide for a machine
					// without overview configurations, rebuilt the chart column, and shown the
					// overview tabs only if overview or viewer configurations exist.
					getEngine().getExecutorService().execute(()->{
						try {
							MachineConfiguration[] mc = engine.getSelector().getSelectedMachineData().getMachineConfigurations();
							engine.addOverViewChannels(mc);
							MachineConfiguration[] props = engine.getSelector().getSelectedMachineData().getViewerConfigurations();
							SwingUtilities.invokeAndWait(()->{
								getOvHideCheckBox().setSelected(mc == null || mc.length == 0);
								initializeChartPanel();
								getOverViewTabbedPane().setVisible((mc != null && mc.length > 0) || (props != null && props.length > 0));
								if (mc == null || mc.length == 0) getOverViewChart().setTitle("Overview");
							});
						} catch (Exception e) {
							getEngine().reportException(e);
						}
					});
					String machine = data.getMachineName();
					// Navigate items created without an explicit action command report their
					// label, so the item whose label equals the machine name is checked;
					// separators come back as null and are filtered out.
					IntStream.range(0, getNavigateMenu().getItemCount())
						.mapToObj((i) -> getNavigateMenu().getItem(i))
						.filter((item) -> item != null && item.getActionCommand().equals(machine))
						.findFirst()
						.ifPresent((item)->item.setSelected(true));

					updateOverviewChartTitle();
					/* Now switch the active context on charts -> will influence axis */
					String context = data.getMachineName();
					// The machine name becomes the active context on both trend charts.
					getHistoryChart().setActiveContext(context);
					getOverViewChart().setActiveContext(context);
					
				} else if ("importantContextsOnly".equals(propertyName)) {
					fillUpNavigateMenu();
				}
			});
			engine.addPropertyChangeListener((evt)-> {
				String propertyName = evt.getPropertyName();
				// A new span is mirrored into the date selector and both trend charts; in history
				// mode both channel lists are reloaded and the array data moves to the span's
				// start.
				if ("selectedDateSpan".equals(propertyName)) {
					DateSpan span = (DateSpan) evt.getNewValue();
					getDateSelector().setSelectedDateSpan(span);
					getOverViewChart().setDateSpan(span);
					getHistoryChart().setDateSpan(span);
					if (! getEngine().isLiveMode()) {
						overViewSpanChanged(span, true, false);
						historySpanChanged(span, true, false);
					}
					if (! getEngine().isLiveMode() && getEngine().getSelectedMainChannel() != null) {
						getEngine().getSelectedMainChannel().setArrayDataTimestamp(span.getStartingDate().getTime());
					}
					MainChannel channel = getEngine().getSelectedMainChannel();
					if (channel != null) {
						// When the main channel's configuration names a Z scale property, its
						// history over the span is fetched on the executor. If at least two
						// samples come back and the first and last values of row 1 differ, a
						// warning names the time of the second sample, data[0][1], converted to a
						// Date.
						String prop = channel.getConfiguration().getZScaleProperty();
						if (prop != null) {
							getEngine().getExecutorService().execute(()->{
								ConnectionParameters cp = new ConnectionParameters(prop);
								double[][] data = (double[][]) engine.getHistoryData(cp.getDeviceContext(), 
										cp.getDeviceGroup(), cp.getDeviceName(), cp.getDeviceProperty(), span.getStartingDate().getTime(), span.getFinishingDate().getTime(), 4, false).getData();
								if (data[0].length >= 2) {
									if (data[1][0] != data[1][data[0].length-1]) {
										SwingUtilities.invokeLater(()-> {
											JOptionPane.showMessageDialog(this, "You have selected a time window during which the scale of the histogram\n" + 
													"has changed. To avoid incorrect trends please select a time window that starts after or ends before " + new Date(Utilities.toUTC(data[0][1])) + ".",
													"Scale Changes",
													JOptionPane.WARNING_MESSAGE);
										});
									}
								}
							});
						}
					}
				} else if ("selectedMainChannel".equals(propertyName)) {
					// The shared listener is detached from the previous main channel and its
					// reference marks are removed before the new channel is wired.
					MainChannel old = (MainChannel) evt.getOldValue();
					if (old != null) {
						old.removePropertyChangeListener(getMainChannelPropertyChangeListener());
						
						/* remove references from charts */
						getOverViewChart().removeReferenceMark();
						getHistoryChart().removeReferenceMark();
					}
					MainChannel ch = getEngine().getSelectedMainChannel();
					getMainStatisticsPanel().setSelectedChannel(ch);
					/* set the VISIBLE_DATA flag */
					firstTimeVisibleData = true;
					if (ch != null && ch.getDevicesArray() != null) {
						ch.addPropertyChangeListener(getMainChannelPropertyChangeListener());
						setMainChartDefaultScale();
						getMultiChannelScalePanel().setMin(ch.getMin());
						getMultiChannelScalePanel().setMax(ch.getMax());
						// A positive default range spanning a factor of at least 10000 picks a log
						// axis: 0.01 to 1000 is a factor of 100000 and gives LinLog, while 1 to
						// 5000 stays LinLin.
						if (ch.getDefaultMin() > 0 && ch.getDefaultMax() > 0 &&
							ch.getDefaultMax()/ch.getDefaultMin() >= 10000) {
							getMultiChannelScalePanel().setStyle(AcopGraphStyleEnum.LinLog);
						} else {
							getMultiChannelScalePanel().setStyle(AcopGraphStyleEnum.LinLin);
						}						
					} else {
						// Without a channel, or with one lacking a devices array, the scale
						// collapses to 0..0 and the reference boxes are disabled; such a channel
						// does not get the property listener.
						getMultiChannelScalePanel().setDefaultMax(0);
						getMultiChannelScalePanel().setDefaultMin(0);
						getMultiChannelScalePanel().setMin(0);
						getMultiChannelScalePanel().setMax(0);
						getMCDisplayReferenceCheckBox().setEnabled(false);
						getMCSubtractReferenceCheckBox().setEnabled(false);
					}
					
					// The array chart and its FFT chart are switched even when ch is null, and the
					// Y label becomes the channel's units in brackets, e.g. "[mA]", or empty
					// without a channel.
					getArrayChart().setChannel(ch);
					getArrayChart().setYAxisLabel(ch != null ?
							'[' + ch.getYUnits() + ']' : "");
					getArraySecondChart().removeAllChannels();
					getArraySecondChart().addChannel(ch);
						
					Configuration c = getEngine().getSelector().getSelectedConfiguration();
					// Without a configuration only the FFT chart title is cleared; the array chart
					// keeps its previous title.
					if (c == null) {
						getArraySecondChart().setTitle("");
					} else {
						getArrayChart().setTitle(c.getDescription());
						getArraySecondChart().setTitle(c.getDescription());
					}
					getArrayChart().setTaggedChannels(getEngine().getHistoryChannels());
					if (ch != null) {
						getArrayChart().setYRangeMax(ch.getDefaultMax());
						getArrayChart().setYRangeMin(ch.getDefaultMin());
					}
					fillUpDevicesCombo();
					updateReference(ch);
					
				} else if ("liveMode".equals(propertyName)) {
					
					// Both trend charts auto-scale their X axis only in live mode, and both are
					// given the engine's span again.
					boolean live = getEngine().isLiveMode();
					getDateSelector().setRecentView(live, false);
					getHistoryChart().setXAutoScale(live);
					getOverViewChart().setXAutoScale(live);
					getOverViewChart().setDateSpan(getEngine().getSelectedDateSpan());
					getHistoryChart().setDateSpan(getEngine().getSelectedDateSpan());
					if (live) {
						nowLabel.setText("Now: ");
						getRealTimeLabel().setText(getEngine().format(new Date()));
						getTimeLabelTimer().start();
						getOverViewChart().removeGeneralMark();
						getHistoryChart().removeGeneralMark();
					} else {
						nowLabel.setText("Marker: ");
						getRealTimeLabel().setText("");
						getTimeLabelTimer().stop();
						// In history mode a span that does not start today is replaced by one
						// running from the beginning of today until now.
						if (! engine.isStartTimeToday()) {
							Calendar calendar = GregorianCalendar.getInstance();
							DateSpanSelector.normalizeToBeginningOfDay(calendar);
							getDateSelector().setSelectedDateSpan(new DateSpan(calendar.getTime(), new Date()));
						}
					}
					getOverViewChart().setRightTimeLabel(live);
					getHistoryChart().setRightTimeLabel(live);
					getOverViewPositionPanel().setLive(live);
					getHistoryPositionPanel().setLive(live);
					// The movie panel gets a channel only in history mode: the selected history
					// channel, else the first history channel, else the first overview channel, or
					// none.
					if (live) {
						getKinoControlPanel().setChannel(null);
					} else {
						/* Fill up kinoControlPanel list */
						MCAChannel[] c = getEngine().getHistoryChannels();
						MCAChannel channel = null;
						if (c != null && c.length != 0) {
							channel = getHistoryPositionPanel().getSelectedChannel();
							if (channel == null) {
								channel = c[0];
							}
						} else {
							c = getEngine().getOverViewChannels();
							if (c != null && c.length > 0) {
								channel = c[0];
							}
						}
						getKinoControlPanel().setChannel(channel);
					}
					getKinoControlPanel().setEnabled(! live);
				}
			});
			engine.addChannelListener(new MCAEngineListener() {

				// On the Swing thread, each new overview channel joins the position panel and
				// chart, reaches the FFT chart only while it is showing, and inherits the current
				// marker and cursor positions; the "visible" listener lets later visibility
				// changes rescale the overview.
				@Override
				public void overViewChannelsAdded(ChannelEvent<MCAChannel> e) {
					SwingUtilities.invokeLater(() -> {
						MCAChannel[] channels = e.getChannels();
						for (MCAChannel c : channels) {
							getOverViewPositionPanel().addChannel(c);
							getOverViewChart().addChannel(c);
							if (getOverViewSecondChart().isShowing()) {
								getOverViewSecondChart().addChannel(c);
							}
							c.updateMarkerTimestamp(getOverViewChart().getGeneralMark());
							c.updateTouchedValue(getOverViewChart().getCursorXValue());
							c.addPropertyChangeListener("visible", overviewChannelListener);
						}
						// In history mode with no history channels, the first new overview channel
						// drives the movie panel.
						if (channels.length > 0 && MultiChannelAnalyzer.this.getEngine().getHistoryChannels().length == 0 &&
								! MultiChannelAnalyzer.this.getEngine().isLiveMode()) {
							MultiChannelAnalyzer.this.getKinoControlPanel().setChannel(channels[0]);
						}
						double[] minmax = adjustOverviewScaleRange();
						
						// For an event with one channel, the style follows the visible range over
						// all overview channels: a positive minimum with max/min of at least 10000
						// picks LinLog.
						if (channels.length == 1) {
							if (minmax[0] > 0 && minmax[1]/minmax[0] >= 10000) {
								MultiChannelAnalyzer.this.getOverviewDataScalePanel().setStyle(AcopGraphStyleEnum.LinLog);
							} else {
								MultiChannelAnalyzer.this.getOverviewDataScalePanel().setStyle(AcopGraphStyleEnum.LinLin);
							}
						}
						setUnits(MultiChannelAnalyzer.this.getOverViewChart());
					});
				}

				// Channels are detached from all three overview views and lose the visibility
				// listener; the range is recomputed from the remaining visible channels, and
				// auto-scale is re-applied if the panel has it on.
				@Override
				public void overViewChannelsRemoved(ChannelEvent<MCAChannel> e) {
					SwingUtilities.invokeLater(() -> {
						MCAChannel[] channels = e.getChannels();
						for (MCAChannel c : channels) {
							getOverViewPositionPanel().removeChannel(c);
							getOverViewChart().removeChannel(c);
							getOverViewSecondChart().removeChannel(c);
							c.removePropertyChangeListener("visible", overviewChannelListener);
						}
						channels = MultiChannelAnalyzer.this.getEngine().getOverViewChannels();
						adjustOverviewScaleRange();
						if (getOverviewDataScalePanel().isAutoScale()) {
							getOverViewChart().setYAutoScale(getOverviewDataScalePanel().isAutoScale());
						}
						setUnits(MultiChannelAnalyzer.this.getOverViewChart());
					});
				}

				@Override
				public void channelsAdded(ChannelEvent<MCAChannel> e) {
					SwingUtilities.invokeLater(() -> {
						// Computed before the new channels are added; with an empty chart allMatch
						// yields true.
						boolean wereAllChannelsSecondary = Arrays.stream(MultiChannelAnalyzer.this.getHistoryChart().getChannels())
								.allMatch(MCAChannel::isSecondaryAxisChannel);
						MCAChannel[] channels = e.getChannels();
						for (MCAChannel c : channels) {
							getHistoryPositionPanel().addChannel(c);
							getHistoryChart().addChannel(c);
							if (getHistorySecondChart().isShowing()) {
								getHistorySecondChart().addChannel(c);
							}
							c.addPropertyChangeListener(historyChannelListener);
							// which chart was active last
							double d = getHistoryChart().getGeneralMark();
							// New history channels take the history chart's marker, or the
							// overview's when the history mark is -1, and likewise the cursor
							// position, falling back when the history value is negative.
							if (d == -1) {
								d = getOverViewChart().getGeneralMark();
							}
							c.updateMarkerTimestamp(d);
							double a = getHistoryChart().getCursorXValue();
							if (a < 0) {
								a = getOverViewChart().getCursorXValue();
							}
							c.updateTouchedValue(a);
						}
						// In history mode the movie panel follows the selected history channel, or
						// the first one when none is selected.
						if (! MultiChannelAnalyzer.this.getEngine().isLiveMode() && MultiChannelAnalyzer.this.getEngine().getHistoryChannels().length > 0) {
							MCAChannel channel = MultiChannelAnalyzer.this.getHistoryPositionPanel().getSelectedChannel();
							if (channel == null) {
								channel = MultiChannelAnalyzer.this.getEngine().getHistoryChannels()[0];
							}
							MultiChannelAnalyzer.this.getKinoControlPanel().setChannel(channel);
						}
						getCorrelationDialog().addChannel(channels);
						// The ranges are reset when the event reports a total of one channel, or
						// when the primary range is still at its defaults.
						double[] minmax = calculateHistoryScaleRange(e.getNumAllChannels() == 1 || isDefaultHistoryRange());
						MCAChannel[] chs = MultiChannelAnalyzer.this.getHistoryChart().getChannels();
						boolean first = false;
						boolean second = false;
						// first records a channel on the primary axis, second one on the secondary
						// axis.
						for (MCAChannel c : chs) {
							second |= c.isSecondaryAxisChannel();
							first |= ! c.isSecondaryAxisChannel();
						}
						// For the first channel the primary range is copied in and the style
						// chosen: log when the multi-channel scale already uses LinLog or the
						// range spans a factor of 10000 from a positive minimum, except that a
						// chart mixing primary and secondary channels stays linear.
						if (e.getNumAllChannels() == 1) {
							getHistoryDataScalePanel().setMax(minmax[1]);
							getHistoryDataScalePanel().setMin(minmax[0]);
							if (getMultiChannelScalePanel().getStyle() == AcopGraphStyleEnum.LinLog || (minmax[0] > 0 && minmax[1]/minmax[0] >= 10000)) {
								if (first && second) {
									getHistoryDataScalePanel().setStyle(AcopGraphStyleEnum.LinLin);
								} else {
									getHistoryDataScalePanel().setStyle(AcopGraphStyleEnum.LinLog);
								}
							} else {
								getHistoryDataScalePanel().setStyle(AcopGraphStyleEnum.LinLin);
							}
						} else {
						    // When channels end up mixed and all previous ones were secondary, the
						    // primary axis is set to linear; otherwise its style is kept.
						    if (first && second) {
						    	//have mixed channels, all have to be linear
						    	if (wereAllChannelsSecondary) {
						    		/* set the style on the primary axis... */
						    		getHistoryDataScalePanel().setStyle(AcopGraphStyleEnum.LinLin);
						    	}
						    }
						}
						MultiChannelAnalyzer.this.getArrayChart().setTaggedChannels(getEngine().getHistoryChannels());
						setUnits(MultiChannelAnalyzer.this.getHistoryChart());
						// While the overview chart is zoomed the history chart takes the engine's
						// current span, which overViewSpanChanged set to that zoom.
						if (getOverViewChart().isZoomed()) {
							getHistoryChart().setDateSpan(getEngine().getCurrentDateSpan(), true);
						}
					});
				}

				// On the Swing thread, removed channels leave the history views and lose the
				// listener; the movie panel and correlation dialog are updated, and the range is
				// reset only if the primary range is still at its defaults.
				@Override
				public void channelsRemoved(ChannelEvent<MCAChannel> e) {
					SwingUtilities.invokeLater(() -> {
						MCAChannel[] channels = e.getChannels();
						for (MCAChannel c : channels) {
							getHistoryPositionPanel().removeChannel(c);
							getHistoryChart().removeChannel(c);
							getHistorySecondChart().removeChannel(c);
							c.removePropertyChangeListener(historyChannelListener);
						}
						if (! MultiChannelAnalyzer.this.getEngine().isLiveMode() && MultiChannelAnalyzer.this.getEngine().getHistoryChannels().length > 0) {
							MCAChannel channel = MultiChannelAnalyzer.this.getHistoryPositionPanel().getSelectedChannel();
							if (channel == null) {
								channel = MultiChannelAnalyzer.this.getEngine().getHistoryChannels()[0];
							}
							MultiChannelAnalyzer.this.getKinoControlPanel().setChannel(channel);
						}
						getCorrelationDialog().removeChannel(channels);
						calculateHistoryScaleRange(isDefaultHistoryRange());
						if (getHistoryDataScalePanel().isAutoScale()) {
							getHistoryChart().setYAutoScale(getHistoryDataScalePanel().isAutoScale());
						}
						MultiChannelAnalyzer.this.getArrayChart().setTaggedChannels(getEngine().getHistoryChannels());
						setUnits(MultiChannelAnalyzer.this.getHistoryChart());
					});
				}
				
				private void setUnits(TrendChart<? extends MCAChannel> chart) {
					// Builds one bracketed label from the distinct units of the chart's channels
					// in first-seen order, e.g. "mA", "V", "mA" give "[mA,V]", with the trailing
					// comma cut by substring; an empty chart gets an empty label.
					TrendChannel[] channels = chart.getChannels();
					if (channels.length == 0) {
						chart.setYAxisLabel("");
						return;
					}
					List<String> units = Arrays.stream(channels).map(Channel::getYUnits).distinct().collect(Collectors.toList());
					StringBuilder sb = new StringBuilder(units.size() * 15);
					sb.append("[");
					for (String s : units) {
						sb.append(s).append(",");
					}
					chart.setYAxisLabel(sb.substring(0, sb.length()-1) + "]");
				}
			});
			// Engine messages are shown through a SmartMessageHandler owned by this frame.
			engine.setMessageHandler(new SmartMessageHandler(this));
		}
		return engine;
	}
	
	/**
	 * Returns true in case the history primary axis is scaled with its
	 * default range.
	 * @return
	 */
	private boolean isDefaultHistoryRange() {
		// Exact double comparison of both bounds; any manual change to either bound counts as
		// non-default.
		return getHistoryDataScalePanel().getDefaultMax() == getHistoryDataScalePanel().getMax() && 
				getHistoryDataScalePanel().getDefaultMin() == getHistoryDataScalePanel().getMin();
	}


	/**
	 * Finds & adjusts history scale, considering channel visibility
	 * @param setRange
	 * @return min and max values
	 */
	private double[] calculateHistoryScaleRange(boolean setRange) {
		// handle properly "hidden" channels
		MCAChannel[] channels = getEngine().getHistoryChannels();
		// Only visible channels count, split by the axis the history chart assigns them, starting
		// from extreme sentinels; e.g. primary defaults 0..10 and -2..5 give -2..10. An axis
		// without a visible channel keeps min above max, fails the min < max test and is left
		// untouched. Only the primary pair is returned, possibly as the sentinels.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		
		double smin = Double.MAX_VALUE;
		double smax = -Double.MAX_VALUE;
		
		for (MCAChannel c : channels) {
			if (c.isVisible()) {
				if (getHistoryChart().isUseSecondaryAxis(c)) {
					smax = Math.max(c.getDefaultMax(), smax);
					smin = Math.min(c.getDefaultMin(), smin);
				} else {
					max = Math.max(c.getDefaultMax(), max);
					min = Math.min(c.getDefaultMin(), min);
				}
			}
		}
		
		if (setRange) {
			if (min < max) {
				getHistoryDataScalePanel().setDefaultMax(max);
				getHistoryDataScalePanel().setDefaultMin(min);
				getHistoryDataScalePanel().setMin(min);
				getHistoryDataScalePanel().setMax(max);
				getHistoryChart().setYRange(min, max);
			}
			if (smin < smax) {
				getHistorySecondaryDataScalePanel().setDefaultMax(smax);
				getHistorySecondaryDataScalePanel().setDefaultMin(smin);
				getHistorySecondaryDataScalePanel().setMax(smax);
				getHistorySecondaryDataScalePanel().setMin(smin);
				getHistoryChart().setSecondaryYRange(smin, smax);
			}
		}
		return new double[] {min, max};
	}

	private double[] adjustOverviewScaleRange() {
		// handle properly "hidden" channels
		MCAChannel[] channels = getEngine().getOverViewChannels();
		// Same pass for overview channels on a single axis, but without the min < max test, so
		// with no visible channel the panel defaults, limits and chart range receive
		// Double.MAX_VALUE and -Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
	
		for (MCAChannel c : channels) {
			if (c.isVisible()) {
				max = Math.max(c.getDefaultMax(), max);
				min = Math.min(c.getDefaultMin(), min);
			}
		}
		getOverviewDataScalePanel().setDefaultMax(max);
		getOverviewDataScalePanel().setDefaultMin(min);
		getOverviewDataScalePanel().setMin(min);
		getOverviewDataScalePanel().setMax(max);
		getOverViewChart().setYRange(min, max);
		return new double[] {min, max};
	}


	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			// One filter, also made the active one, that lists directories and files ending in
			// ".csv" in any case.
			FileFilter filter = new SimpleFileFilter("CSV data file", 
					(f) -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".csv"));
			fileChooser.addChoosableFileFilter(filter);
			fileChooser.setFileFilter(filter);
		}
		return fileChooser;
	}
	
	
	@Override
	protected String getURL() {
		// The help page name is appended to the base URL from the superclass.
		return super.getURL() + "MultiChannelAnalyzer.html";
	}


	/**
	 * @return a date string
	 */
	private String getFileNameDate() {
		// The array data time of the selected main channel names the file, with the current time
		// as fallback; the pattern dd-MMM-yyyy-HH-mm-ss uses the default locale for month names.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy-HH-mm-ss");
		MainChannel channel = getEngine().getSelectedMainChannel();
		if (channel != null) {
			return sdf.format(new Date(channel.getArrayDataTimestamp()));
		} else {
		return sdf.format(new Date());
		}
	}


	protected boolean isLocaleSwitchSupported() {
		return true;
	}

	
	public static void main(String[] args) {
		// Starts the frame through CommonLauncher with the raw arguments.
		CommonLauncher.launch(MultiChannelAnalyzer.class, args);
	}

}
