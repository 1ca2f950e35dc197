/*
 * Builds and runs the main window of a trend chart viewer: a toolbar, a split pane with the chart
 * on the left and tabbed controls on the right, and a one-line status label. Each widget is held
 * in a field and created on the first call to its getter, so the getters decide the order in which
 * things are built. The chart and the scale, options and timespan controls stay in step through
 * property change listeners that run both ways: control events call chart setters, and chart
 * events update the controls. A lazily created TrendViewerEngine, built around the chart, opens,
 * imports, saves and dumps data. Its "message" events fill the status label, and its configuration
 * handler's "recentFiles" events rebuild the Recent Files menu and the window title.
 */
package de.pellerio.tine.apps;

import com.cosylab.gui.components.customizer.AbstractCustomizerPanel;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.gui.displayers.DataConsumer;

import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.displayers.AcopTrendChart;
import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.RecentTimespanSelector;
import de.pellerio.acop.launcher.Launcher;
import de.pellerio.acop.launcher.Utilities;
import de.pellerio.tine.apps.common.beans.about.AboutDialog;
import de.pellerio.tine.apps.trendview.TracesTable;
import de.pellerio.tine.apps.trendview.TrendView;
import de.pellerio.tine.apps.trendview.TrendViewerEngine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Main frame. Once a getter has built its widget it returns that same instance on every later
 * call, so any listener may call a getter without creating a second copy.
 */
public class TrendViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Initial frame height, and the preferred height of both the chart and the controls panel.
	 */
	private static final int HEIGHT = 600;
	/**
	 * Initial frame width. With SMALL_WIDTH this places the split pane divider at 1000 - 300 =
	 * 700.
	 */
	private static final int WIDTH = 1000;
	/**
	 * Preferred width of the controls panel; the chart gets WIDTH minus this, i.e. 700.
	 */
	private static final int SMALL_WIDTH = 300;
	
	/**
	 * Title used until a recent-files event sets a title that ends with a file path.
	 */
	private static final String TITLE = "Trend Chart Viewer";
	
	/**
	 * Name passed to the About dialog through getApplicationName.
	 */
	public final static String APPLICATION_NAME = "Trend Viewer";

	private JButton openFileButton;
	private JButton saveFileButton;
	private JButton loadFileButton;
	private JPanel buttonPanel;
	private JPanel contentPanel;
	private JSplitPane splitPane;
	private AcopTrendChart trendChart;
	private JPanel controlsPanel;
	private JTabbedPane tabbedPane;
	private JPanel optionsPanel;
	private TracesTable tracesTable;
	private JButton dataDumpButton;
	private JButton exitButton;
	private JButton addButton;
	private JButton removeButton;
	private JComboBox viewCombo;
	private JFileChooser csvFileChooser;
	private JFileChooser configFileChooser;
	private AcopSpider spider;
	private JLabel statusLabel;
	private RecentTimespanSelector timeSpanSelector;
	private JCheckBox autoScaleToLiveDataBox;
	private JPanel timespanPanel;
	private ScalePanel scalePanel;
	private ChartOptionsPanel chartOptionsPanel;
	private AboutDialog aboutDialog;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem openMI;
	private JMenuItem importMI;
	private JMenuItem saveMI;
	private JMenu recentMenu;
	private JMenuItem exitMI;
	private JMenu helpMenu;
	private JMenuItem aboutMI;
	
	/**
	 * Read from the "app.url" parameter and given a trailing slash; when null, getURL falls back
	 * to the "about.webpage" property.
	 */
	private String url;

	/**
	 * Formats the time-of-day prefix that the engine's message listener puts in front of each
	 * status line.
	 */
	private SimpleDateFormat statusDateFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Created on first use by getEngine; configuration files, recent files, data dumps and status
	 * messages all go through it.
	 */
	private TrendViewerEngine engine;
	
	/**
	 * Creates the viewer and applies the given command line arguments.
	 */
	public TrendViewer(String[] args) {
		// initialize builds the UI, and building the menu bar already creates the engine through
		// reloadRecentFiles.
		super();
		initialize();
		// Must run after initialize: it sets url before getAboutDialog is first called, so the
		// dialog shows the URL from the arguments and not the fallback.
		applyParameters(args);
		
		// Sent last, so the status label already exists and the listener from getEngine writes the
		// message with a time prefix.
		getEngine().setMessage("Application started.");
	}
	
	public TrendViewer() {
		// Passes null arguments; only the parameter helper and the engine decide how null is
		// handled.
		this(null);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setTitle(TITLE);
		this.setSize(WIDTH, HEIGHT);
		this.setContentPane(getContentPanel());
		// exit() reads the default close operation, set to EXIT_ON_CLOSE below, so closing the
		// window stores the recent files list and then calls System.exit(0).
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Built after the content pane. Building it fills the Recent Files menu, which needs the
		// engine, which in turn is built around the chart that already exists at this point.
		setJMenuBar(getApplicationMenuBar());
	}

	/**
	 * This method initializes contentPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	/*	
	 * 	0 - button panel
	 * 	1 - split pane	(chart and controls)
	 *  2 - status label
	 *   
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			contentPanel.add(getButtonPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// Only this row has vertical weight, so all extra window height goes to the split
			// pane; the toolbar and status rows keep their preferred height.
			contentPanel.add(getSplitPane(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1));
			contentPanel.add(getStatusLabel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 0), 0, 0));
		}
		return contentPanel;
	}

	/**
	 * This method initializes buttonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new GridBagLayout());
			// Minimum, maximum and preferred sizes are all set to this, so GridBagLayout keeps the
			// icon buttons square at 25 by 25 pixels.
			Dimension buttonDim = new Dimension(25, 25);
			openFileButton = new JButton(IconHelper.createIcon("icons/general/Open16.gif"));
			openFileButton.setToolTipText("Load Configurations from File");
			openFileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					open();
				}
			});
			openFileButton.setMinimumSize(buttonDim);
			openFileButton.setMaximumSize(buttonDim);
			openFileButton.setPreferredSize(buttonDim);
			loadFileButton = new JButton(IconHelper.createIcon("icons/general/Export16.gif"));
			loadFileButton.setToolTipText("Add Configurations from File");
			loadFileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					load();
				}
			});
			loadFileButton.setMinimumSize(buttonDim);
			loadFileButton.setMaximumSize(buttonDim);
			loadFileButton.setPreferredSize(buttonDim);
			saveFileButton = new JButton(IconHelper.createIcon("icons/general/Save16.gif"));
			saveFileButton.setToolTipText("Save Configurations to File");
			saveFileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
			saveFileButton.setMinimumSize(buttonDim);
			saveFileButton.setMaximumSize(buttonDim);
			saveFileButton.setPreferredSize(buttonDim);
			buttonPanel.add(openFileButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			buttonPanel.add(loadFileButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			buttonPanel.add(saveFileButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		}
		return buttonPanel;
	}

	/**
	 * Replaces the current channel configuration with the chosen file. Cancelling or closing the
	 * dialog leaves everything as it was.
	 */
	private void open() {
		// load and save share this chooser, so the folder the user last visited carries over
		// between the three dialogs.
		if (getConfigFileChooser().showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = getConfigFileChooser().getSelectedFile();
		getEngine().getChannelConfigurationHandler().openChannelConfiguration(f);
	}

	/**
	 * Same dialog as open, but hands the file to loadChannelConfiguration, which the toolbar and
	 * the Import menu item describe as adding configurations instead of replacing them.
	 */
	private void load() {
		if (getConfigFileChooser().showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = getConfigFileChooser().getSelectedFile();
		getEngine().getChannelConfigurationHandler().loadChannelConfiguration(f);
	}

	/**
	 * Writes the current channel configuration to the chosen file through the engine's handler.
	 * Cancel returns without writing.
	 */
	private void save() {
		if (getConfigFileChooser().showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = getConfigFileChooser().getSelectedFile();
		getEngine().getChannelConfigurationHandler().storeChannelConfiguration(f);
	}
	
	/**
	 * Shared by window closing and the Exit menu item. The recent files list is stored before
	 * anything else, so it is saved even when the close operation does nothing.
	 */
	private void exit() {
		getEngine().getChannelConfigurationHandler().storeRecentFiles();
		int operation = getDefaultCloseOperation();
		switch (operation) {
		case DO_NOTHING_ON_CLOSE:
			return;
		case HIDE_ON_CLOSE:
			setVisible(false);
			return;
		case DISPOSE_ON_CLOSE:
			dispose();
			return;
		case EXIT_ON_CLOSE:
			// System.exit does not return normally, so control never falls through to the default
			// branch.
			System.exit(0);
		default:
			return;
		}
	}

	/**
	 * This method initializes splitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	/* 
	 * 	left  - chart
	 *  right - controls panel
	 */
	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane();
			// Continuous layout redraws both sides while the divider moves; one-touch arrows let
			// the user collapse either side.
			splitPane.setContinuousLayout(true);
			splitPane.setOneTouchExpandable(true);
			splitPane.setLeftComponent(getTrendChart());
			splitPane.setRightComponent(getControlsPanel());
			// 1000 - 300 = 700 pixels, matching the chart's preferred width.
			splitPane.setDividerLocation(WIDTH - SMALL_WIDTH);
			// A weight of 1 gives all later width changes to the chart on the left, so the
			// controls keep their width when the window is resized.
			splitPane.setResizeWeight(1);
		}
		return splitPane;
	}

	/**
	 * This method initializes trendChart	
	 * 	
	 * @return de.pellerio.acop.displayers.AcopTrendChart	
	 */
	private AcopTrendChart getTrendChart() {
		if (trendChart == null) {
			trendChart = new AcopTrendChart();
			trendChart.setPreferredSize(new Dimension(WIDTH - SMALL_WIDTH, HEIGHT));
			// A zero minimum size, also set on the controls panel, lets the divider collapse this
			// side completely.
			trendChart.setMinimumSize(new Dimension(0, 0));
			// The traces table mirrors the chart. Each time the chart's consumers change, the new
			// array replaces the table contents, and this is the only place that fills the table.
			trendChart.addPropertyChangeListener("consumers", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					getTracesTable().setTraces((DataConsumer[])evt.getNewValue());
				}
			});
			// Appearance of the underlying plot: a 25 pixel right and 16 pixel bottom frame
			// offset, a white background, a light gray grid, black frame and tick labels, and a
			// blue cursor marker.
			trendChart.getAcop().setFrameRightOffset(25);
			trendChart.getAcop().setFrameBottomOffset(16);
			trendChart.getAcop().setLeftTimeLabel(false);
			trendChart.getAcop().setBackground(Color.WHITE);
			trendChart.getAcop().setGridColor(Color.GRAY.brighter());
			trendChart.getAcop().setFrameForeColor(Color.BLACK);
			trendChart.getAcop().setYTickLabelColor(Color.BLACK);
			trendChart.getAcop().setXTickLabelColor(Color.BLACK);
			trendChart.getAcop().setCursorMarkerColor(Color.BLUE);
			// Reverse half of the two-way binding: changes to chart properties are copied into the
			// scale and options panels, whose own listeners push user edits into the chart.
			trendChart.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if ("yAutoScale".equals(propertyName)) {
						getScalePanel().setAutoScale(trendChart.isYAutoScale());
					} else if ("yRangeMax".equals(propertyName)) {
						// The same call is made for yRangeMin below; both pass false as the second
						// argument.
						getScalePanel().setMax(trendChart.getYRangeMax(), false);
					} else if ("yRangeMin".equals(propertyName)) {
						getScalePanel().setMin(trendChart.getYRangeMin(), false);
					} else if ("yLogScale".equals(propertyName)) {
						// The scale panel shows the log style only when the chart uses a log Y
						// scale; otherwise it shows linear.
						getScalePanel().setStyle(trendChart.isYLogScale() ? AcopGraphStyleEnum.TimeLog : AcopGraphStyleEnum.TimeLin);
					} else if ("bestScale".equals(propertyName)) {
						getChartOptionsPanel().setUseBestScale(trendChart.isBestScale());
					} else if ("showGrid".equals(propertyName)) {
						getChartOptionsPanel().setShowGrid(trendChart.isShowGrid());
					} else if ("displayMode".equals(propertyName)) {
						getChartOptionsPanel().setLineDisplayMode(trendChart.getDisplayMode());
					} else if ("chubbyLines".equals(propertyName)) {
						getChartOptionsPanel().setChubbyLines(trendChart.isChubbyLines());
					} else if (propertyName.equals("xRangeMin") || 
							   propertyName.equals("xRangeMax")) {
						// The selector shows the width of the visible X range, e.g. xRangeMin 1000
						// and xRangeMax 4600 give a span of 3600.
						getTimeSpanSelector().setTimeSpan(getTrendChart().getXRangeMax() - getTrendChart().getXRangeMin());
					}
						
				}
			});
		}
		return trendChart;
	}

	/**
	 * This method initializes controlsPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getControlsPanel() {
		if (controlsPanel == null) {
			controlsPanel = new JPanel();
			controlsPanel.setLayout(new GridBagLayout());
			JPanel bottomPanel = new JPanel();
			bottomPanel.setLayout(new GridBagLayout());
			// In column 0, the dump and exit buttons sit in rows 1 and 2; the spider in column 1
			// spans rows 0 to 2 and is anchored to the lower right corner.
			bottomPanel.add(getDataDumpButton(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 1, 3, 1), 0, 0));
			bottomPanel.add(getExitButton(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 1, 3, 1), 0, 0));
			bottomPanel.add(getSpider(), new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0, GridBagConstraints.LAST_LINE_END, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			// The tabs take all vertical weight; the bottom panel fills only horizontally and
			// keeps its preferred height.
			controlsPanel.add(getTabbedPane(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
			controlsPanel.add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
			controlsPanel.setPreferredSize(new Dimension(SMALL_WIDTH, HEIGHT));
			controlsPanel.setMinimumSize(new Dimension(0, 0));
		}
		return controlsPanel;
	}

	/**
	 * This method initializes tabbedPane	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			// Traces tab: the table spans both columns and takes all extra space, with the Add and
			// Remove buttons side by side beneath it.
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(getTracesTable(), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(getAddButton(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			panel.add(getRemoveButton(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			// Tabs are added in the order Traces, Options, Timespan and Scale.
			tabbedPane.add("Traces", panel);
			tabbedPane.add("Options", getOptionsPanel());
			tabbedPane.add("Timespan", getTimespanPanel());
			JPanel p = new JPanel(new GridBagLayout());
			JPanel innerPanel = new JPanel(new GridBagLayout());
			innerPanel.add(getScalePanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// The scale panel sits in a non-filling inner panel anchored north inside a weighted
			// outer panel, so it keeps its preferred size at the top of the tab instead of
			// stretching.
			p.add(innerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			tabbedPane.add("Scale", p);
		}
		return tabbedPane;
	}

	/**
	 * This method initializes optionsPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel(new GridBagLayout());
			JPanel innerPanel = new JPanel();
			innerPanel.setLayout(new GridBagLayout());
			JPanel comboPanel = new JPanel();
			comboPanel.setBorder(new TitledBorder("View"));
			comboPanel.setLayout(new GridBagLayout());
			comboPanel.add(getViewCombo(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			innerPanel.add(comboPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			innerPanel.add(getChartOptionsPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
			// As with the Scale tab, north anchoring without fill keeps the view box and chart
			// options compact at the top of the tab.
			optionsPanel.add(innerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		}
		return optionsPanel;
	}

	/**
	 * This method initializes tracesTable	
	 * 	
	 * @return de.pellerio.tine.apps.trendview.TracesTable	
	 */
	private TracesTable getTracesTable() {
		if (tracesTable == null) {
			
			tracesTable = new TracesTable();
		}
		return tracesTable;
	}

	/**
	 * This method initializes addButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add...");
			addButton.setPreferredSize(new Dimension(120, 25));
			addButton.setMinimumSize(new Dimension(120, 25));
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the chart's own customizer on its "Connections" page. The table is not
					// touched here; it follows the chart only through the consumers listener.
					openCustomizerAspect("Connections");
				}
			});
		}
		return addButton;
	}

	/**
	 * This method initializes removeButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton("Remove");
			removeButton.setPreferredSize(new Dimension(120, 25));
			removeButton.setMinimumSize(new Dimension(120, 25));
			removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only the chart is changed; the table updates through the consumers listener.
					// With an empty selection the loop does nothing.
					AcopGraphParameters[] selected = getTracesTable().getSelectedParameters();
					for (AcopGraphParameters p: selected) {
						getTrendChart().removeDisplayerParameters(p);
					}
				}
			});
		}
		return removeButton;
	}

	/**
	 * This method initializes dataDumpButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDataDumpButton() {
		if (dataDumpButton == null) {
			dataDumpButton = new JButton("Dump data...");
			dataDumpButton.setPreferredSize(new Dimension(120, 25));
			dataDumpButton.setMinimumSize(new Dimension(120, 25));
			dataDumpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel returns without writing. The file is passed on exactly as chosen, and
					// no ".csv" extension is added here.
					if (getCSVFileChooser().showSaveDialog(TrendViewer.this) != JFileChooser.APPROVE_OPTION) {
						return;
					}
					File f = getCSVFileChooser().getSelectedFile();
					getEngine().storeAllChannelDataToFile(f);
				}
			});
		}
		return dataDumpButton;
	}

	/**
	 * This method initializes exitButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getExitButton() {
		if (exitButton == null) {
			exitButton = new JButton("Exit");
			exitButton.setPreferredSize(new Dimension(120, 25));
			exitButton.setMinimumSize(new Dimension(120, 25));
			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Stores the recent files list and exits directly, without going through
					// exit(), so the frame's default close operation is not consulted.
					getEngine().getChannelConfigurationHandler().storeRecentFiles();
					System.exit(0);
				}
			});
		}
		return exitButton;
	}

	/**
	 * This method initializes viewCombo	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getViewCombo() {
		if (viewCombo == null) {
			viewCombo = new JComboBox(TrendView.values());
			viewCombo.setPreferredSize(new Dimension(120, 21));
			viewCombo.setMinimumSize(new Dimension(120, 21));
			viewCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				}
			});
			viewCombo.setEnabled(false);
		}
		return viewCombo;
	}

	/**
	 * This method initializes csvFileChooser	
	 * 	
	 * @return javax.swing.JFileChooser	
	 */
	private JFileChooser getCSVFileChooser() {
		if (csvFileChooser == null) {
			csvFileChooser = new JFileChooser();
			FileFilter csvFilter = new FileFilter() {
				public boolean accept(File f) {
					// Directories are accepted so the user can browse into them. Files match
					// case-insensitively on the full path, so both "run.csv" and "RUN.CSV" are
					// listed.
					if (f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".csv")) {
						return true;
					}
					return false;
				}
				public String getDescription() {
					return "CSV data file (.csv)";
				}
			};
			// Adding the filter makes it selectable in the dialog; setting it also makes it the
			// active filter when the dialog first opens.
			csvFileChooser.addChoosableFileFilter(csvFilter);
			csvFileChooser.setFileFilter(csvFilter);
		}
		return csvFileChooser;
	}

	/**
	 * This method initializes configFileChooser	
	 * 	
	 * @return javax.swing.JFileChooser	
	 */
	private JFileChooser getConfigFileChooser() {
		if (configFileChooser == null) {
			configFileChooser = new JFileChooser();
			FileFilter configFilter = new FileFilter() {
				public boolean accept(File f) {
					// Same rule as the CSV filter, but for ".xml" configuration files.
					if (f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".xml")) {
						return true;
					}
					return false;
				}
				public String getDescription() {
					return "Configuration file (.xml)";
				}
			};
			configFileChooser.addChoosableFileFilter(configFilter);
			configFileChooser.setFileFilter(configFilter);
			// Selecting "." inside the handler's working folder makes the first dialog open in
			// that folder. This calls getEngine when the chooser is first created.
			File f = new File(getEngine().getChannelConfigurationHandler().getWorkingFolder(), ".");
			configFileChooser.setSelectedFile(f);
		}
		return configFileChooser;
	}

	/**
	 * This method initializes spider	
	 * 	
	 * @return de.pellerio.acop.displayers.AcopSpider	
	 */
	private AcopSpider getSpider() {
		if (spider == null) {
			spider = new AcopSpider();
			// Minimum, maximum and preferred sizes are all 40 by 40, so the layout never resizes
			// the spider.
			spider.setMaximumSize(new Dimension(40, 40));
			spider.setMinimumSize(new Dimension(40, 40));
			spider.setPreferredSize(new Dimension(40, 40));
		}
		return spider;
	}

	/**
	 * This method initializes statusLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getStatusLabel() {
		if (statusLabel == null) {
			// Placeholder text, replaced by the constructor's "Application started." message once
			// the engine is wired.
			statusLabel = new JLabel("Status");
		}
		return statusLabel;
	}

	private JMenuBar getApplicationMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			fileMenu = new JMenu("File");
			fileMenu.setMnemonic('F');
			openMI = new JMenuItem("Open...");
			openMI.setMnemonic('O');
			openMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
			openMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					open();
				}
			});
			fileMenu.add(openMI);
			importMI = new JMenuItem("Import...");
			importMI.setMnemonic('I');
			importMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
			importMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					load();
				}
			});
			fileMenu.add(importMI);
			recentMenu = new JMenu("Recent Files");
			recentMenu.setMnemonic('R');
			// Must follow the assignment of recentMenu, because reloadRecentFiles returns at once
			// while the menu is null. This first call also creates the engine.
			reloadRecentFiles();
			fileMenu.add(recentMenu);
			fileMenu.addSeparator();
			saveMI = new JMenuItem("Save...");
			saveMI.setMnemonic('S');
			saveMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
			saveMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
			fileMenu.add(saveMI);
			fileMenu.addSeparator();
			exitMI = new JMenuItem("Exit");
			exitMI.setMnemonic('X');
			exitMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Goes through exit(), unlike the Exit button, so the default close operation
					// applies.
					exit();
				}
			});
			fileMenu.add(exitMI);
			menuBar.add(fileMenu);
			helpMenu = new JMenu("Help");
			helpMenu.setMnemonic('H');
			aboutMI = new JMenuItem("About");
			aboutMI.setMnemonic('A');
			aboutMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getAboutDialog().setVisible(true);
				}
			});
			helpMenu.add(aboutMI);
			menuBar.add(helpMenu);
		}
		return menuBar;
	}
	
	protected AboutDialog getAboutDialog() {
		// Modal and centered on the frame. The title and URL are read only here, so a later change
		// to url does not reach an existing dialog.
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(this);
			aboutDialog.setModal(true);
			aboutDialog.setLocationRelativeTo(this);
			aboutDialog.setApplicationTitle(getApplicationName());
			aboutDialog.setApplicationURL(getURL());
		}
		return aboutDialog;
	}
	
	private String getApplicationName() {
		return APPLICATION_NAME;
	}

	private String getURL() {
		if (url == null) {
			// This fallback is read on each call and is not cached, and unlike app.url it is not
			// given a trailing slash.
			return Utilities.getAcopProperty("about.webpage");
		}
		return url;
	}

	private void reloadRecentFiles() {
		if (recentMenu == null) {
			return;
		}
		// The menu is cleared and rebuilt from the handler's current list on every call, so stale
		// entries never remain. Items follow the order of the array.
		recentMenu.removeAll();
		File[] recentFiles = getEngine().getChannelConfigurationHandler().getRecentFiles();
		for (File f: recentFiles) {
			JMenuItem item = new JMenuItem(new RecentAction(f));
			recentMenu.add(item);
		}
	}

	/**
	 * Menu action for one recent file: the item's label is the file's absolute path, and choosing
	 * it opens that configuration in place of the current one, just like open().
	 */
	private class RecentAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		
		private File file;

		public RecentAction(File file) {
			super(file.getAbsolutePath());
			this.file = file;
		}
		
		public void actionPerformed(ActionEvent e) {
			getEngine().getChannelConfigurationHandler().openChannelConfiguration(file);
		}
		
	}

	private TrendViewerEngine getEngine() {
		if (engine == null) {
			// The engine needs the chart, so the chart is created first if it does not yet exist.
			engine = new TrendViewerEngine(getTrendChart());
			engine.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("message")) {
						// For example, a message "Application started." at 14:05:09 is shown as
						// "14:05:09: Application started.".
						getStatusLabel().setText(statusDateFormat.format(System.currentTimeMillis()) + ": " + evt.getNewValue());
					}
				}
			});
			engine.getChannelConfigurationHandler().addPropertyChangeListener("recentFiles", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Calling getEngine here returns the engine that already exists, since the
					// field is set before any event can reach this listener.
					reloadRecentFiles();
					File[] files = getEngine().getChannelConfigurationHandler().getRecentFiles();
					if (files.length > 0) {
						// The last entry of the array is taken as the current file: for [a.xml,
						// b.xml] the title ends with the absolute path of b.xml. An empty list
						// leaves the title unchanged.
						setTitle("Trend Chart Viewer - " + files[files.length-1].getAbsolutePath());
					}
				}
			});
		}
		return engine;
	}

	public static void main(final String[] args) {
		// Launcher.launch is scheduled on the Swing event dispatch thread, so the frame is built
		// on that thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Launcher.launch(TrendViewer.class, args, true);
			}
		});
	}
	
	private void openCustomizerAspect(String aspect) {
		AbstractCustomizerPanel customizer = getTrendChart().getCustomizer();
		// The aspect is selected before the dialog is shown, so the dialog opens directly on that
		// page.
		customizer.selectAspect(aspect);
		customizer.showDialog();
	}

	/**
	 * Get the scale panel.
	 * @return the scale panel
	 */
	private ScalePanel getScalePanel() {
		if (scalePanel == null) {
			scalePanel = new ScalePanel();
			// The default range is 0 to 100, and only linear and log time styles are offered.
			scalePanel.setDefaultMax(100);
			scalePanel.setDefaultMin(0);
			scalePanel.setRelativeScaleMode(true);
			scalePanel.setBorder(BorderFactory.createTitledBorder("Chart Scale"));
			AcopGraphStyleEnum[] styles = {AcopGraphStyleEnum.TimeLin, AcopGraphStyleEnum.TimeLog};
			scalePanel.setAvailableStyles(styles);
			scalePanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if ("autoScale".equals(propertyName)) {
						// While auto scale is on, the min and max fields are disabled, and the
						// same flag is passed to the chart.
						scalePanel.setMinMaxEnabled(!scalePanel.isAutoScale());
						getTrendChart().setYAutoScale(scalePanel.isAutoScale());
					} else if ("max".equals(propertyName)) {
						getTrendChart().setYRangeMax(scalePanel.getMax());
					} else if ("min".equals(propertyName)) {
						getTrendChart().setYRangeMin(scalePanel.getMin());
					} else if ("style".equals(propertyName)) {
						// Any style other than TimeLog switches the chart to a linear Y scale.
						getTrendChart().setYLogScale(scalePanel.getStyle() == AcopGraphStyleEnum.TimeLog);
					}
				}
			});
			// Called after the listener is registered, so if these setters fire "max" and "min"
			// events, the listener passes 100 and 0 to the chart.
			scalePanel.setMax(100);
			scalePanel.setMin(0);
		}
		return scalePanel;
	}

	private ChartOptionsPanel getChartOptionsPanel() {
		if (chartOptionsPanel == null) {
			chartOptionsPanel = new ChartOptionsPanel();
			chartOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Chart Options"));
			chartOptionsPanel.setTextView(false);
			chartOptionsPanel.setExtraDigitsView(false);
			chartOptionsPanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if ("useBestScale".equals(propertyName)) {
						getTrendChart().setBestScale(chartOptionsPanel.isUseBestScale());
					} else if ("showGrid".equals(propertyName)) {
						getTrendChart().setShowGrid(chartOptionsPanel.isShowGrid());
					} else if ("lineDisplayMode".equals(propertyName)) {
						// A null display mode is ignored, so the chart keeps its previous mode.
						if (chartOptionsPanel.getLineDisplayMode() != null) {
							getTrendChart().setDisplayMode(chartOptionsPanel.getLineDisplayMode());
						}
					} else if ("chubbyLines".equals(propertyName)) {
						getTrendChart().setChubbyLines(chartOptionsPanel.isChubbyLines());
					}
				}
			});
			// As with the scale panel, these defaults are set after the listener is added, so any
			// events they fire also configure the chart.
			chartOptionsPanel.setUseBestScale(true);
			chartOptionsPanel.setShowGrid(true);
		}
		return chartOptionsPanel;
	}

	/**
	 * @return the timespanPanel
	 */
	protected javax.swing.JPanel getTimespanPanel() {
		if (timespanPanel == null) {
			timespanPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
			// The check box sits above the selector; only the selector fills its cell.
			timespanPanel.add(getAllDataBox(), new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE,
					new java.awt.Insets(1, 1, 1, 1), 0, 0));
			timespanPanel.add(getTimeSpanSelector(), new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
					java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH,
					new java.awt.Insets(1, 1, 1, 1), 0, 0));
		}
		return timespanPanel;
	}

	/**
	 * Get the check box for autoscaling to live data.
	 * @return the check box
	 */
	private javax.swing.JCheckBox getAllDataBox() {
		if (autoScaleToLiveDataBox == null) {
			autoScaleToLiveDataBox = new javax.swing.JCheckBox("Autoscale to Live Data");
			autoScaleToLiveDataBox.setToolTipText("Adjusts displayed time span to include new live data");
			autoScaleToLiveDataBox.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					getTrendChart().setAutoScaleToLiveData(autoScaleToLiveDataBox.isSelected());
					// While the chart follows live data, the manual span selector is disabled;
					// unchecking the box turns it back on.
					getTimeSpanSelector().setEnabled(!autoScaleToLiveDataBox.isSelected());
				}
			});
			// setSelected does not fire action events, so the chart is set to false explicitly to
			// match the unchecked box.
			autoScaleToLiveDataBox.setSelected(false);
			getTrendChart().setAutoScaleToLiveData(false);
		}
		return autoScaleToLiveDataBox;
	}

	/**
	 * Get the time span selector.
	 * @return the time span selector
	 */
	private RecentTimespanSelector getTimeSpanSelector() {
		if (timeSpanSelector == null) {
			timeSpanSelector = new RecentTimespanSelector();
			timeSpanSelector.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if ("timeSpan".equals(evt.getPropertyName())) {
						// The new value is cast to Double and passed on. Chart X-range events feed
						// the span back into this selector through the chart listener.
						getTrendChart().setTimeSpan((Double)evt.getNewValue());
					}
				}
			});
		}
		return timeSpanSelector;
	}
	
	private void applyParameters(String[] args) {
		// Command-line arguments are merged with the system properties; keys that are not present
		// come back as null and are passed on as null.
		Properties properties = de.pellerio.tine.apps.common.util.Utilities.argsToParameters(args, System.getProperties());
		String name = properties.getProperty("contact.name");
		String mail = properties.getProperty("contact.mail");
		String phone = properties.getProperty("contact.phone");
		url = properties.getProperty("app.url");
		// Ensures a trailing slash, e.g. a value ending in "viewer" becomes "viewer/". A null
		// value stays null, so getURL later uses the fallback.
		if (url != null && !url.endsWith("/")) {
			url += "/";
		}
		getAboutDialog().setResponsible(name, mail, phone);
		// The engine receives the raw arguments as well, after the About dialog has been given the
		// contact data.
		getEngine().applyParameters(args);
	}
}
