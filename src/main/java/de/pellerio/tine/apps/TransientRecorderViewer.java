/*
 * Builds and wires the main window for browsing recorded events and their channels. A horizontal
 * split holds two charts on the left; the right side holds the configuration, browse and event
 * panels and two channel tables. One engine, created lazily in getEngine, is the hub: its
 * selectors publish property changes that the panels listen to, and the panels push user choices
 * back through selector setters. Channels from the engine fill the main table, whose selection
 * drives the upper chart, while engine selection events fill the second table, whose selection
 * drives the lower chart.
 */
package de.pellerio.tine.apps;

import com.cosylab.application.AutoScalableDialog;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.MulticastMessenger;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.transrecview.BoundaryViewer;
import de.pellerio.tine.apps.transrecview.BrowsePanel;
import de.pellerio.tine.apps.transrecview.ChannelTable;
import de.pellerio.tine.apps.transrecview.ConfigPanel;
import de.pellerio.tine.apps.transrecview.ConfigurationComponent;
import de.pellerio.tine.apps.transrecview.Event;
import de.pellerio.tine.apps.transrecview.TRVChannel;
import de.pellerio.tine.apps.transrecview.TRVChannelListener;
import de.pellerio.tine.apps.transrecview.TRVChart;
import de.pellerio.tine.apps.transrecview.TRVEngine;
import de.pellerio.tine.apps.transrecview.ViewPanel;
import de.pellerio.tine.startup.TInitializerFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Every component is built on first access by its getter. Getters such as getEngine, getChart,
 * getChannelTable and getNavigateMenu store the new instance in its field before wiring listeners,
 * so getters that call each other during construction get that same instance instead of recursing.
 */
public class TransientRecorderViewer extends AbstractFrame<TRVEngine> {

	private static final long serialVersionUID = 1L;

	/**
	 * Created and wired only by getEngine; a few listeners read this field directly, which works
	 * because getEngine has already run by the time they fire.
	 */
	private TRVEngine engine;

	private JSplitPane mainSplitPane;
	private JSplitPane leftSplitPane;
	private ConfigPanel configPanel;
	private ViewPanel viewPanel;
	private BrowsePanel browsePanel;
	private JFileChooser configChooser;
	private TRVChart chart;
	private ChannelTable table;

	private JSplitPane rightSplitPane;
	private TRVChart alternativeChart;
	private ChannelTable alternativeTable;

	private JMenu navigateMenu;
	private JCheckBoxMenuItem loadImportantOnlyMI;
	private JCheckBoxMenuItem displayDeviceNamesFromHeaderMI;

	private JDialog dateDialog;
	private DateSelector dateSelector;

	private static final String APPLICATION_NAME = "Transient Recorder Viewer";

	/**
	 * UDP port of the multicast messenger opened in initialize, whose messages become new
	 * channels.
	 */
	private static final int MulticastMessengerPort = 51006;

	/**
	 * Passes null arguments to the main constructor.
	 */
	public TransientRecorderViewer() {
		this(null);
	}

	public TransientRecorderViewer(String[] args) {
		super(args);
		// Runs after the superclass constructor, so engine and component creation start here
		// through the lazy getters.
		initialize();
	}

	protected String getApplicationName() {
		return APPLICATION_NAME;
	}

	private void initialize() {
		setSize(1100, 900);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(APPLICATION_NAME);
		setIconImage(Utilities.getImage("transientrecorderviewer.png"));

		// Contexts and user configurations are reloaded before the window shows; the resulting
		// property changes reach the Navigate menu and the config panel through the listeners that
		// getEngine wires.
		getEngine().getSelector().reloadContexts();
		getEngine().getConfigSelector().reloadUserConfigurations();

		// The default date span runs from the same moment one year ago until now.
		// GregorianCalendar is lenient, so on 29 February the earlier end rolls over to 1 March.
		GregorianCalendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
		getDateSelector().setSelectedDateSpan(new DateSpan(c.getTime(), new Date()));

		// Each received message's action command is parsed as connection parameters and added as a
		// channel on the engine's executor, keeping connection work off the event thread.
		new MulticastMessenger(MulticastMessengerPort)
				.addActionListener(e -> getEngine().getExecutorService()
						.execute(() -> getEngine().addChannel(new ConnectionParameters(e.getActionCommand()))));
	}

	/**
	 * Vertical overlay position: half of the chart height plus a graph height derived from the
	 * window width. For a width of 1100, (1100 × 0.8 − 25) / 8.3 + 3 ≈ 106.0, truncated to 106;
	 * with a chart 800 high the result is (800 + 106) / 2 = 453.
	 */
	protected int getOverlayPositionY() {
		double graphHeight = ((getWidth() * 0.8 - 25) / 8.3) + 3;
		return (getChart().getHeight() + (int) graphHeight) / 2;
	}

	@Override
	protected JSplitPane getContentPanel() {
		// The left side holds the two charts and the right side the panels and tables. A resize
		// weight of 0.55 gives the left side 55% of any extra width.
		if (mainSplitPane == null) {
			mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getLeftSplitPane(), getRightSplitPane());
			mainSplitPane.setOneTouchExpandable(true);
			mainSplitPane.setResizeWeight(0.55);
			mainSplitPane.setContinuousLayout(true);
			mainSplitPane.setDividerLocation(700);
		}
		return mainSplitPane;
	}

	/**
	 * Builds the right column. Its top has a vertical split: above are the spider component and a
	 * tab pane with Configurations (config panel over view panel) and Browse; below is the main
	 * channel table. The bottom of the right column holds the alternative table.
	 */
	private JSplitPane getRightSplitPane() {
		if (rightSplitPane == null) {
			rightSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			rightSplitPane.setOneTouchExpandable(true);
			// Zero minimum sizes here and on the inner panels let the one-touch arrows and
			// dragging collapse a side completely; JSplitPane stops dividers at component minimum
			// sizes.
			rightSplitPane.setMinimumSize(new Dimension(0, 0));
			rightSplitPane.setContinuousLayout(true);

			JPanel p = new JPanel(new GridBagLayout());

			JTabbedPane pane = new JTabbedPane();
			pane.setMinimumSize(new Dimension(0, 0));

			JPanel p2 = new JPanel(new GridBagLayout());
			p2.add(getConfigPanel(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
			p2.add(getViewPanel(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH));

			pane.add("Configurations", p2);
			pane.add("Browse", getBrowsePanel());

			p.add(getAcopSpider(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));
			p.add(pane, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, -20, 0, 0, 0));
			p.setMinimumSize(new Dimension(0, 0));

			JPanel panel = new JPanel(new GridBagLayout());
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, p, getChannelTable());
			split.setDividerSize(10);
			split.setResizeWeight(0.3);
			split.setContinuousLayout(true);
			panel.add(split, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 2));

			JPanel alternativePanel = new JPanel(new GridBagLayout());
			alternativePanel.setMinimumSize(new Dimension(0, 0));
			alternativePanel.add(getAlternativeTable(), Utilities.gbc(0, 1, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2));

			rightSplitPane.setTopComponent(panel);
			rightSplitPane.setBottomComponent(alternativePanel);
			// A weight of 1 gives all extra height to the top, so the alternative table keeps its
			// size when the window grows.
			rightSplitPane.setResizeWeight(1);
			rightSplitPane.setDividerLocation(650);

			rightSplitPane.setDividerLocation(900);
			// Initial divider of the inner split: the panels get 500 pixels and the main table the
			// rest. A weight of 0.3 then shares later growth 30/70.
			split.setDividerLocation(500);
		}
		return rightSplitPane;
	}

	@Override
	protected JMenuBar getApplicationMenuBar() {
		// The bar is built once on top of the superclass menus; fileMenu, helpMenu and menubar
		// come from the superclass.
		if (menubar == null) {
			menubar = super.getApplicationMenuBar();

			JMenuItem abortMI = new JMenuItem("Abort Activity");
			abortMI.setMnemonic('A');
			// Asks the engine to abort all running work.
			abortMI.addActionListener(e -> getEngine().abortAll());

			// A null entry in addToMenu places a separator, which puts the exit item apart from
			// the abort item.
			Utilities.addToMenu(fileMenu, abortMI, null, getExitMenuItem());

			menubar.add(getNavigateMenu());

			JMenu optionMenu = new JMenu("Options");
			optionMenu.setMnemonic('O');

			JMenuItem selectDateMI = new JMenuItem("Select Date Span...");
			selectDateMI.addActionListener(e -> {
				getDateDialog().setVisible(true);
				getDateDialog().toFront();
			});

			JMenuItem numberOfeventstMI = new JMenuItem("Number of Events...", KeyEvent.VK_N);
			numberOfeventstMI.addActionListener(e -> {
				// A cancelled dialog returns null and changes nothing. Non-positive values are
				// routed into the same error path as unparsable text: "0" and "abc" both show the
				// error, while "50" sets the limit to 50 events.
				Object o = JOptionPane.showInputDialog(this, "Enter new max number of loaded events.\nCurrent value is '" + getEngine().getSelector().getNumberOfEvents() + "' events.",
						"Number of Events", JOptionPane.QUESTION_MESSAGE);
				if (o != null)
					try {
						int events = Integer.parseInt(o.toString());
						if (events <= 0) {
							throw new NumberFormatException();
						}
						getEngine().getSelector().setNumberOfEvents(events);
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(this, o + " is not a valid number of events.", "Incorrect input", JOptionPane.ERROR_MESSAGE);
					}
			});

			JRadioButtonMenuItem absoluteViewMI = new JRadioButtonMenuItem("Absolute View");
			// Only the absolute item carries a listener. Choosing normalized deselects it and
			// fires this with false, which turns normalized mode on. Zoom is reset on both charts
			// before the mode changes, because old zoom bounds are in the other scale.
			absoluteViewMI.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
				getChart().resetZoom();
				getAlternativeChart().resetZoom();
				getEngine().setNormalizedMode(!selected);
			}));

			JRadioButtonMenuItem normalizedViewMI = new JRadioButtonMenuItem("Normalized View");

			// The items are grouped before their initial selection, so setting the engine's
			// current mode selects exactly one of them.
			AdvancedButtonGroup.of(absoluteViewMI, normalizedViewMI);
			normalizedViewMI.setSelected(getEngine().isNormalizedMode());
			absoluteViewMI.setSelected(!getEngine().isNormalizedMode());

			JCheckBoxMenuItem thickLinesMI = new JCheckBoxMenuItem("Thick Selected Line");
			// Both charts follow the same check box; each registers its own listener bound to that
			// chart.
			thickLinesMI.addItemListener(ItemListenerAdapter.stateChanged(getChart()::setForcedWidth));
			thickLinesMI.addItemListener(ItemListenerAdapter.stateChanged(getAlternativeChart()::setForcedWidth));
			thickLinesMI.setSelected(false);

			JMenuItem boundaryMI = new JMenuItem("Measure Viewer");
			// Opens the measure viewer on the channels the engine currently holds.
			boundaryMI.addActionListener(e -> BoundaryViewer.showDialog(this, getEngine(), getEngine().getChannels()));

			Utilities.addToMenu(optionMenu, selectDateMI, numberOfeventstMI, null, absoluteViewMI, normalizedViewMI, null, thickLinesMI, null, getDisplayDeviceNamesMI(), null, boundaryMI);
			menubar.add(optionMenu);

			menubar.add(helpMenu);
		}
		return menubar;
	}

	private JCheckBoxMenuItem getDisplayDeviceNamesMI() {
		if (displayDeviceNamesFromHeaderMI == null) {
			displayDeviceNamesFromHeaderMI = new JCheckBoxMenuItem("Get Device Descriptions from Header");
			displayDeviceNamesFromHeaderMI.setToolTipText("Device selection combo in the Browsing Tab will display device descriptions from headers");
			// The method reference binds the advanced selector at creation time. The reverse
			// binding from the selector back to this item is wired in getEngine.
			displayDeviceNamesFromHeaderMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getAdvancedSelector()::setLoadDevicesFromHeader));
			displayDeviceNamesFromHeaderMI.setSelected(getEngine().getAdvancedSelector().isLoadDevicesFromHeader());
		}
		return displayDeviceNamesFromHeaderMI;
	}

	/**
	 * The context list is refilled whenever the selector's available contexts change. The field is
	 * assigned before fillUpMachineMenu runs, because that method reads the menu through this
	 * getter.
	 */
	private JMenu getNavigateMenu() {
		if (navigateMenu == null) {
			navigateMenu = new JMenu("Navigate");
			navigateMenu.setMnemonic('N');
			loadImportantOnlyMI = new JCheckBoxMenuItem("Important Only");
			loadImportantOnlyMI.setActionCommand("importantContexts");
			loadImportantOnlyMI.setToolTipText("Show Only Important Contexts or Load All Contexts");
			// Unchecking the item makes the selector include all contexts rather than only the
			// important ones. The initial setSelected(true) pushes the important-only mode into
			// the selector.
			loadImportantOnlyMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getSelector()::setImportantContextsOnly));
			loadImportantOnlyMI.setSelected(true);

			getEngine().getSelector().addPropertyChangeListener("availableContexts", PropertyChangeListenerAdapter.p(this::fillUpMachineMenu));
			fillUpMachineMenu(getEngine().getSelector().getAvailableContexts());
		}

		return navigateMenu;
	}

	/**
	 * Rebuilds the Navigate menu as one radio group of contexts, followed by a separator and the
	 * important-only toggle. A null array leaves the menu unchanged.
	 */
	private void fillUpMachineMenu(String[] contexts) {
		if (contexts == null) {
			return;
		}

		try {
			getNavigateMenu().removeAll();
			ButtonGroup bg = new ButtonGroup();

			String selectedContext = getEngine().getSelector().getSelectedContext();
			for (final String s : contexts) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
				item.addActionListener(e -> getEngine().getSelector().setSelectedContext(s));
				bg.add(item);
				getNavigateMenu().add(item);

				// With no selected context, the first entry becomes selected and is pushed to the
				// selector; later entries then compare against it. For contexts {A, B}: with none
				// selected, A is chosen; with B selected, B is checked. If the selected context is
				// not in the list, no item is checked.
				if ((selectedContext == null)||(s.equals(selectedContext))) {
					item.setSelected(true);
					getEngine().getSelector().setSelectedContext(s);
					selectedContext = s;
				}
			}
			getNavigateMenu().addSeparator();
			getNavigateMenu().add(loadImportantOnlyMI);
		} catch (Exception e1) {
			// Any failure while rebuilding is handed to the engine's exception reporting instead
			// of escaping to the caller.
			getEngine().reportException(e1);
		}
	}

	/**
	 * Close and the window button both dispose the dialog; the field keeps the instance, and the
	 * menu action shows it again.
	 */
	private JDialog getDateDialog() {
		if (dateDialog == null) {
			dateDialog = new AutoScalableDialog(this);
			dateDialog.setSize(300, 300);
			dateDialog.setLocationRelativeTo(this);
			dateDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			JPanel p = new JPanel(new GridBagLayout());
			p.add(getDateSelector(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5));

			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(e -> getDateDialog().dispose());
			p.add(closeButton, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 5, 5));
			dateDialog.setContentPane(p);
			dateDialog.setTitle("Select Date Span");
		}
		return dateDialog;
	}

	private DateSelector getDateSelector() {
		if (dateSelector == null) {
			dateSelector = new DateSelector();
			dateSelector.setRecentView(false, false);
			// Span changes go to the engine, and getEngine wires the engine's span changes back to
			// this selector, so the two stay in step whichever side changes.
			dateSelector.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getEngine()::setSelectedDateSpan));
		}
		return dateSelector;
	}

	private JSplitPane getLeftSplitPane() {
		if (leftSplitPane == null) {
			leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			leftSplitPane.setMinimumSize(new Dimension(0, 0));
			leftSplitPane.setOneTouchExpandable(true);
			leftSplitPane.setTopComponent(getChart());
			leftSplitPane.setBottomComponent(getAlternativeChart());
			leftSplitPane.setResizeWeight(1.0);
			leftSplitPane.setContinuousLayout(true);
			leftSplitPane.setDividerLocation(900);
			leftSplitPane.setName("test");
		}
		return leftSplitPane;
	}

	private ViewPanel getViewPanel() {
		if (viewPanel == null) {
			viewPanel = new ViewPanel(getEngine());
			// Event index choices in the panel go to the selector. The selector's
			// "selectedEventIndex" listener in getEngine then updates the title and the config
			// panel context.
			viewPanel.addPropertyChangeListener("selectedEventIndex", PropertyChangeListenerAdapter.i(getEngine().getSelector()::setSelectedEventIndex));

			viewPanel.addActionListener(e -> {
				if ("refresh".equals(e.getActionCommand())) {
					// Refresh keeps the current start date and moves the end to now before
					// reloading, so events recorded since the last load are included.
					getEngine().setSelectedDateSpan(new DateSpan(getEngine().getSelectedDateSpan().getStartingDate(), new Date()));
					getEngine().getSelector().loadEvents();
				}
			});
		}
		return viewPanel;
	}

	private ConfigPanel getConfigPanel() {
		if (configPanel == null) {
			configPanel = new ConfigPanel();
			// Three panel selections are forwarded to the config selector. getEngine wires the
			// same properties back from the selector to the panel.
			configPanel.addPropertyChangeListener("selectedConfigurationName", PropertyChangeListenerAdapter.s(getEngine().getConfigSelector()::setSelectedConfigurationName));
			configPanel.addPropertyChangeListener("selectedConfigurationComponent", PropertyChangeListenerAdapter.p(getEngine().getConfigSelector()::setSelectedConfigurationComponent));
			configPanel.addPropertyChangeListener("selectedUserConfigurationComponent", PropertyChangeListenerAdapter.p(getEngine().getConfigSelector()::setSelectedUserConfiguration));

			// Dispatches the panel's commands. Load and save go through the shared file chooser
			// and act only on an approved, non-null file. Open and add call the same loader for
			// the selected user configuration, with true for open and false for add; configOpen
			// and configAdd do the same for the selected configuration component.
			configPanel.addActionListener(e -> {
				String s = e.getActionCommand();
				if ("load".equals(s)) {
					int ans = getConfigChooser().showOpenDialog(null);
					File file = getConfigChooser().getSelectedFile();
					if (ans == JFileChooser.APPROVE_OPTION && file != null) {
						engine.getConfigSelector().loadUserConfiguration(file, true);
					}
				} else if ("save".equals(s)) {
					int ans = getConfigChooser().showSaveDialog(null);
					File file = getConfigChooser().getSelectedFile();
					if (ans == JFileChooser.APPROVE_OPTION && file != null) {
						engine.getConfigSelector().saveUserConfiguration(file);
					}
				} else if ("open".equals(s)) {
					engine.getConfigSelector().loadSelectedUserConfiguration(true);
				} else if ("add".equals(s)) {
					engine.getConfigSelector().loadSelectedUserConfiguration(false);
				} else if ("configOpen".equals(s)) {
					engine.getConfigSelector().loadSelectedConfigurationComponent(true);
				} else if ("configAdd".equals(s)) {
					engine.getConfigSelector().loadSelectedConfigurationComponent(false);
				}
			});
		}
		return configPanel;
	}

	private JFileChooser getConfigChooser() {
		if (configChooser == null) {
			configChooser = new JFileChooser();
			// Directories are accepted so the user can navigate into them. Files match on a
			// case-insensitive ".trv" suffix, so "Run.TRV" is listed too.
			configChooser.setFileFilter(new SimpleFileFilter("TRV Configuration (*.trv)", f -> f.isDirectory() || f.getName().toLowerCase().endsWith(".trv")));
		}
		return configChooser;
	}

	private BrowsePanel getBrowsePanel() {
		if (browsePanel == null) {
			browsePanel = new BrowsePanel();
			// Browse selections feed the advanced selector, whose device and property lists come
			// back through the listeners in getEngine.
			browsePanel.addPropertyChangeListener("selectedDeviceServer", PropertyChangeListenerAdapter.s(getEngine().getAdvancedSelector()::setSelectedDeviceServer));
			browsePanel.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.p(getEngine().getAdvancedSelector()::setSelectedDevice));
			browsePanel.addPropertyChangeListener("selectedProperty", PropertyChangeListenerAdapter.s(getEngine().getAdvancedSelector()::setSelectedProperty));

			// The "add" command creates a channel from the advanced selector's current server,
			// device and property.
			browsePanel.addActionListener(ActionAdapter.command("add", e -> getEngine().addChannelFromAdvancedSelector()));
		}
		return browsePanel;
	}

	private TRVChart getChart() {
		if (chart == null) {
			chart = new TRVChart();
			chart.setMinimumSize(new Dimension(0, 0));
			chart.addChartMouseListener(new ChartMouseAdapter() {
				@Override
				public void chartZoomed(ChartMouseEvent e) {
					// When zoomed, the table's forced fraction is 1% of the visible y range: a
					// zoom to 20..70 gives 0.5. Without zoom it is reset to 1.0.
					if (chart.isZoomed()) {
						getChannelTable().setForcedDxFraction((chart.getZoomedMaxY() - chart.getZoomedMinY()) / 100);
					} else {
						getChannelTable().setForcedDxFraction(1.0);
					}
				}

				@Override
				public void chartMouseMoved(ChartMouseEvent e) {
					// Hovering passes the cursor's x value to every channel the engine holds, not
					// only those drawn in this chart.
					Arrays.stream(getEngine().getChannels()).forEach(c -> c.updateTouchedValue(e.getXValue()));
				}
			});
			// The chart's autoscale flag is mirrored into the main table, and the table's
			// "autoscale" listener sends changes back, linking the two both ways.
			chart.addPropertyChangeListener("yAutoScale", PropertyChangeListenerAdapter.b(getChannelTable()::setAutoscale));
		}
		return chart;
	}

	private TRVChart getAlternativeChart() {
		if (alternativeChart == null) {
			alternativeChart = new TRVChart();
			alternativeChart.setMinimumSize(new Dimension(0, 0));
			alternativeChart.addChartMouseListener(new ChartMouseAdapter() {
				@Override
				public void chartZoomed(ChartMouseEvent e) {
					if (alternativeChart.isZoomed()) {
						getAlternativeTable().setForcedDxFraction((alternativeChart.getZoomedMaxY() - alternativeChart.getZoomedMinY()) / 100);
					} else {
						getAlternativeTable().setForcedDxFraction(1.0);
					}
				}

				@Override
				public void chartMouseMoved(ChartMouseEvent e) {
					// The lower chart reads the bank channels instead of the main channel list.
					Arrays.stream(getEngine().getChannelsBank()).forEach(c -> c.updateTouchedValue(e.getXValue()));
				}
			});
			alternativeChart.addPropertyChangeListener("yAutoScale", PropertyChangeListenerAdapter.b(getAlternativeTable()::setAutoscale));
		}
		return alternativeChart;
	}

	private ChannelTable getAlternativeTable() {
		if (alternativeTable == null) {
			// Unlike the main table, this table is built with false and with automatic color
			// picking off.
			alternativeTable = new ChannelTable(false);
			alternativeTable.addChannelListener(new TRVChannelListener() {
				@Override
				public void channelsAdded(ChannelEvent<TRVChannel> e) {
				}

				@Override
				public void channelsRemoved(ChannelEvent<TRVChannel> e) {
					// Removing rows here removes the channels from the engine's bank only.
					getEngine().removeChannelsFromBank(e.getChannels());
				}

				@Override
				public void channelsSelected(ChannelEvent<TRVChannel> e) {
					Arrays.stream(e.getChannels()).forEach(getAlternativeChart()::addChannel);
					// Once the lower chart has any channel, both dividers move to proportional
					// positions: 70% of the right column and 55% of the left column. This reveals
					// the lower table and chart.
					if (getAlternativeChart().getChannels().length > 0) {
						getRightSplitPane().setDividerLocation(0.7);
						getLeftSplitPane().setDividerLocation(0.55);
					}
				}

				@Override
				public void channelsDeselected(ChannelEvent<TRVChannel> e) {
					Arrays.stream(e.getChannels()).forEach(getAlternativeChart()::removeChannel);
				}
			});

			alternativeTable.setAutomaticColorPicking(false);
			alternativeTable.setMinimumSize(new Dimension(0, 0));
			// Turning autoscale off makes the chart recompute its scale from the current settings
			// instead of autoscaling.
			alternativeTable.addPropertyChangeListener("autoscale", PropertyChangeListenerAdapter.b(autoscale -> {
				getAlternativeChart().setYAutoScale(autoscale);
				if (autoscale) {
					getAlternativeChart().setYAutoScale(autoscale);
				} else {
					getAlternativeChart().updateScale();
				}
			}));
			// Focused rows become the chart's selected channel, which the thick-line option can
			// draw wider.
			alternativeTable.addPropertyChangeListener("focusedChannels", PropertyChangeListenerAdapter.<TRVChannel[]>p(getAlternativeChart()::setSelectedChannel));

		}
		return alternativeTable;
	}

	private ChannelTable getChannelTable() {
		if (table == null) {
			// The main table is built with true and picks channel colors automatically.
			table = new ChannelTable(true);
			table.addChannelListener(new TRVChannelListener() {
				@Override
				public void channelsDeselected(ChannelEvent<TRVChannel> e) {
					TRVChannel[] chs = e.getChannels();
					for (TRVChannel c : chs) {
						getChart().removeChannel(c);
					}
				}

				@Override
				public void channelsSelected(ChannelEvent<TRVChannel> e) {
					TRVChannel[] chs = e.getChannels();
					for (TRVChannel c : chs) {
						getChart().addChannel(c);
					}
				}

				@Override
				public void channelsAdded(ChannelEvent<TRVChannel> e) {
					// Rows added to the main table are passed to the engine's bank. Rows removed
					// here are removed from the engine entirely.
					getEngine().addChannelsToBank(e.getChannels());
				}

				@Override
				public void channelsRemoved(ChannelEvent<TRVChannel> e) {
					getEngine().removeChannels(e.getChannels());
				}
			});

			table.setAutomaticColorPicking(true);
			table.setMinimumSize(new Dimension(0, 0));
			table.addPropertyChangeListener("autoscale", PropertyChangeListenerAdapter.b(autoscale -> {
				getChart().setYAutoScale(autoscale);
				if (autoscale) {
					getChart().setYAutoScale(autoscale);
				} else {
					getChart().updateScale();
				}
			}));

			table.addPropertyChangeListener("focusedChannels", PropertyChangeListenerAdapter.<TRVChannel[]>p(getChart()::setSelectedChannel));
			// Channels dropped onto the table are added to the engine by their connection
			// parameters.
			table.addDnDListener(parameters -> getEngine().addChannel(parameters.getConnectionParameters()));
		}
		return table;
	}

	@Override
	public TRVEngine getEngine() {
		if (engine == null) {
			// The field is set before any listener is wired. Components created during wiring call
			// getEngine again and must get this instance rather than start a second engine.
			engine = new TRVEngine(this);
			// Engine span changes are shown in the date selector; getDateSelector wires the
			// opposite direction.
			engine.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getDateSelector()::setSelectedDateSpan));
			// A mode switch changes the value range, so both charts recompute their scales.
			engine.addPropertyChangeListener("normalizedMode", e -> {
				getAlternativeChart().updateScale();
				getChart().updateScale();
			});
			// Each boundary change reads the other bound back from the engine, so the upper chart
			// always gets a complete min/max pair.
			engine.addPropertyChangeListener("boundaryMin", PropertyChangeListenerAdapter.d(min -> getChart().setBoundary(min, getEngine().getBoundaryMax())));
			engine.addPropertyChangeListener("boundaryMax", PropertyChangeListenerAdapter.d(max -> getChart().setBoundary(getEngine().getBoundaryMin(), max)));

			engine.getSelector().addPropertyChangeListener("events", PropertyChangeListenerAdapter.p(getViewPanel()::setEvents));
			engine.getSelector().addPropertyChangeListener("selectedEventComment", PropertyChangeListenerAdapter.s(getViewPanel()::setDescription));

			// An empty or null context leaves the plain application name as the title; otherwise
			// the context is appended.
			engine.getSelector().addPropertyChangeListener("selectedContext", PropertyChangeListenerAdapter.s(context -> {
				if ((context != null) && (context.length() > 0)) {
					setTitle(APPLICATION_NAME + ":   " + context);
				} else {
					setTitle(APPLICATION_NAME);
				}

				// The menu item whose action command equals the context gets checked. A radio item
				// with no explicit command reports its text, which here is the context name.
				// Separators come back from getItem as null and are filtered out.
				IntStream.range(0, getNavigateMenu().getItemCount()).mapToObj(i -> getNavigateMenu().getItem(i)).filter(item -> (item != null) && (item.getActionCommand().equals(context))).findAny()
						.ifPresent(item -> item.setSelected(true));
			}));

			engine.getSelector().addPropertyChangeListener("selectedEventIndex", PropertyChangeListenerAdapter.i(i -> {
				updateTitle();

				// Sync the config panel with the context of the selected event
				Event e = engine.getSelector().getTrueSelectedEvent();
				// The config panel context comes from the selected event's configuration trigger
				// when it has one; otherwise from the selector's event context; with no event it
				// is null.
				if (e == null) {
					getConfigPanel().setSelectedEventContext(null);
				} else if (e.getConfigurationComponent() != null) {
					getConfigPanel().setSelectedEventContext(e.getConfigurationComponent().getTrigger());
				} else {
					getConfigPanel().setSelectedEventContext(engine.getSelector().getSelectedEventContext());
				}
			}));

			engine.getSelector().addPropertyChangeListener("selectedEventContext", PropertyChangeListenerAdapter.s(getConfigPanel()::setSelectedEventContext));

			// Components listen to Config Selector
			engine.getConfigSelector().addPropertyChangeListener("configurationNames", PropertyChangeListenerAdapter.p(getConfigPanel()::setConfigurationNames));
			// The condition passes the new components to the panel and negates its result. The
			// paired action returns the application state to NORMAL with "Loading completed.".
			engine.getConfigSelector().addPropertyChangeListener("configurationComponents", PropertyChangeAdapter.condition(e -> {
				return !getConfigPanel().setConfigurationComponents((ConfigurationComponent[]) e.getNewValue());
			}, e -> {
				getEngine().getStateMachine().setState(State.ApplicationState.NORMAL, "Loading completed.");
			}));

			engine.getConfigSelector().addPropertyChangeListener("selectedConfigurationComponent", PropertyChangeListenerAdapter.p((ConfigurationComponent cc) -> {
				getConfigPanel().setSelectedConfigurationComponent(cc);
				// A new configuration component also sets the browse panel's event context to its
				// trigger, or null when none is selected, and refreshes the chart title.
				getBrowsePanel().setSelectedEventContext(cc == null ? null : cc.getTrigger());
				updateTitle();
			}));

			engine.getConfigSelector().addPropertyChangeListener("selectedConfigurationName", PropertyChangeListenerAdapter.s(getConfigPanel()::setSelectedConfigurationName));

			engine.getConfigSelector().addPropertyChangeListener("userConfigurations", PropertyChangeListenerAdapter.p(getConfigPanel()::setUserConfigurationComponents));
			engine.getConfigSelector().addPropertyChangeListener("selectedUserConfiguration", PropertyChangeListenerAdapter.p(getConfigPanel()::setSelectedUserConfigurationComponent));

			engine.getAdvancedSelector().addPropertyChangeListener("deviceServers", PropertyChangeListenerAdapter.p(getBrowsePanel()::setDeviceServers));
			engine.getAdvancedSelector().addPropertyChangeListener("devices", PropertyChangeListenerAdapter.p(getBrowsePanel()::setDevices));
			engine.getAdvancedSelector().addPropertyChangeListener("selectedDeviceServer", PropertyChangeListenerAdapter.s(getBrowsePanel()::setSelectedDeviceServer));
			engine.getAdvancedSelector().addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.p(getBrowsePanel()::setSelectedDevice));
			engine.getAdvancedSelector().addPropertyChangeListener("selectedProperty", PropertyChangeListenerAdapter.s(getBrowsePanel()::setSelectedProperty));
			engine.getAdvancedSelector().addPropertyChangeListener("properties", PropertyChangeListenerAdapter.p(getBrowsePanel()::setProperties));

			// Keeps the Options check box in step when the selector's header setting changes from
			// elsewhere.
			engine.getAdvancedSelector().addPropertyChangeListener("loadDevicesFromHeader", PropertyChangeListenerAdapter.b(getDisplayDeviceNamesMI()::setSelected));

			// Engine channel events can arrive off the event thread, so each table update is
			// queued with invokeLater. Added and removed channels go to the main table; selected
			// and deselected channels go to the alternative table.
			engine.addChannelListener(new TRVChannelListener() {

				@Override
				public void channelsAdded(ChannelEvent<TRVChannel> e) {
					SwingUtilities.invokeLater(() -> getChannelTable().addChannels(e.getChannels()));
				}

				@Override
				public void channelsRemoved(ChannelEvent<TRVChannel> e) {
					SwingUtilities.invokeLater(() -> getChannelTable().removeChannels(e.getChannels()));
				}

				@Override
				public void channelsDeselected(ChannelEvent<TRVChannel> e) {
					SwingUtilities.invokeLater(() -> getAlternativeTable().removeChannels(e.getChannels()));
				}

				@Override
				public void channelsSelected(ChannelEvent<TRVChannel> e) {
					SwingUtilities.invokeLater(() -> getAlternativeTable().addChannels(e.getChannels()));
				}
			});
		}
		return engine;
	}

	/**
	 * Sets the upper chart's title to the configuration name, plus the selected event's text when
	 * the index is in range. An index of -1, null events, or an index equal to the event count
	 * leaves just the name.
	 */
	private void updateTitle() {
		String name = getEngine().getConfigSelector().getSelectedConfigurationName();
		int index = engine.getSelector().getSelectedEventIndex();
		Event[] events = engine.getSelector().getEvents();

		if ((index >= 0) && (events != null) && (index < events.length)) {
			getChart().setTitle(name + " - " + events[index].getStringEvent());
		} else {
			getChart().setTitle(name);
		}
	}

	@Override
	protected void setGUIBlocked(boolean block) {
		super.setGUIBlocked(block);
		boolean enabled = !block;
		Arrays.asList(getViewPanel(), getConfigPanel(), getBrowsePanel(), getChannelTable(), getAlternativeTable()).forEach(c -> c.setEnabled(enabled));
	}

	public static void main(String[] args) {
		// Sets the client receive buffer to 512 × 1024 = 524288 bytes before the frame is
		// launched, so it applies before any connection is opened.
		TInitializerFactory.getInstance().getInitializer().setClnRcvBufferSize(512 * 1024);
		CommonLauncher.launch(TransientRecorderViewer.class, args);
	}

}
