package de.pellerio.tine.apps;

import com.cosylab.gui.components.NumberField;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.launcher.Launcher;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.MessageHandler;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.StateMachineEvent;
import de.pellerio.tine.apps.common.StateMachineListener;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.ChartMouseListener;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.operationhistory.AlarmModel;
import de.pellerio.tine.apps.operationhistory.AlarmTable;
import de.pellerio.tine.apps.operationhistory.AvailabilityChannel;
import de.pellerio.tine.apps.operationhistory.CursorTable;
import de.pellerio.tine.apps.operationhistory.EngineStatusListener;
import de.pellerio.tine.apps.operationhistory.OperationHistoryChannel;
import de.pellerio.tine.apps.operationhistory.OperationHistoryEngine;
import de.pellerio.tine.apps.operationhistory.OperationInfo;
import de.pellerio.tine.apps.operationhistory.PieChartPanel;
import de.pellerio.tine.apps.operationhistory.ProfileDisplayerEngine;
import de.pellerio.tine.apps.operationhistory.StateTable;
import de.pellerio.tine.apps.operationhistory.SubsystemPanel;
import de.pellerio.tine.apps.operationhistory.TimeInfoPanel;
import de.pellerio.tine.apps.operationhistory.WarningDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Main frame of Operation History, serving as the view in an MVC pattern
 *
 */
public class OperationHistory extends AbstractFrame<OperationHistoryEngine> {

	/** Generated serial UID */
	private static final long		serialVersionUID			= 1L;

	/** Default width of the application */
	private static final int		WIDTH					= 1000;

	/** Default height of the application */
	private static final int		HEIGHT					= 700;

	/** String used when no info is available ready */
	private static final String		NONE					= "<NONE>";

	/** Core Engine for this application */
	private OperationHistoryEngine	engine;

	/** Warning dialog */
	private WarningDialog			warningDialog;

	/** Menu Item for aborting all activities */
	private JMenuItem				abortMI;

	/** Options menu */
	private JMenu					optionsMenu;

	/** Chart optiones menu item */
	private JMenuItem				chartOptionsMI;

	/** Reload menu item */
	private JMenuItem				reloadConfigurationsMI;

	/** Menu Item enabling bad data filtering */
	private JMenuItem				filterBadDataMI;

	/** Options menu for pie chart */
	private JMenu					pieChartUnitsMenu;

	/** Default units radio button */
	private JRadioButtonMenuItem		defaultUnitsMI;

	/** Hours units radio button */
	private JRadioButtonMenuItem		hoursUnitsMI;

	/** Percentage units radio button */
	private JRadioButtonMenuItem		percentageUnitsMI;

	/** Debug data menu item */
	private JMenuItem				debugDataMI;

	/** Alternative statistics toggle */
	private JCheckBoxMenuItem		alterStatMI;

	/** Debug mode toggle */
	private JCheckBoxMenuItem		debugModeMI;

	/** Split pane for two big panels */
	private JSplitPane			splitPane;

	/** Panel containing combo boxes with contexts and profiles */
	private JPanel				selectorPanel;

	/** Panel for data display*/
	private JPanel				dataPanel;

	/** Panel for chart, cursor tables and performance */
	private JPanel				chartPanel;

	/** Profile selector model */
	private ComboBoxModel		selectorModel;

	/** Context selector model */
	private ComboBoxModel		contextModel;

	/** Profile selector combo box */
	private JComboBox			selectorCombo;

	/** Context selector combo box */
	private JComboBox			contextCombo;

	/** Panel for pie chart */
	private PieChartPanel		pieChartPanel;

	/** Engine for processing data into strings and displaying them on PieChartPanel */
	private ProfileDisplayerEngine	profileDisplayerEngine;

	/** Date selector, dialog with calendar, allows selection of time span */
	private DateSelector			dateSelector;

	/** Panel for selected state display */
	private TimeInfoPanel			timeInfoPanel;

	/** Live checkbox, swtiches between live and history data mode */
	private JCheckBox				liveBox;

	/** Number field for selecting a polling rate in the live mode */
	private NumberField				intervalField;

	/** Progress spider */
	private AcopSpider				spider;

	/** Trend chart used for the display, overview chart */
	private TrendChart				trendChart;

	/** Label for cursor time */
	private JLabel				cursorLabel;

	/** Table used for trend channels traced by the cursor */
	private CursorTable			cursorTable;

	/** Chart options button */
	private JButton				chartOptionsButton;

	/** Dialog opened by the button */
	private JDialog				chartOptionsDialog;

	/** Panel for chart options */
	private ChartOptionsPanel		chartOptionsPanel;

	/** Panel for scaling */
	private ScalePanel			scalePanel;

	/** Debug data window */
	private JDialog				debugDialog;

	/** Tabbed pane for data */
	private JTabbedPane			tabbedPane;

	/** Data table */
	private StateTable			stateTable;

	/** Scrolling panel for total data table */
	private JScrollPane			tablePane;

	/** State table for marker data */
	private StateTable			markerStateTable;

	/** Scrolling panel for marker state table */
	private JScrollPane			markerTablePane;

	/** Tabbed panel for calendar and info */
	private JTabbedPane			calendarTabPane;

	/** Tabbed pane under the chart */
	private JTabbedPane			underChartTabPane;

	/** Chart for availability info */
	private TrendChart			availabilityChart;

	/** Table for captured alarms */
	private AlarmTable			alarmTable;

	/** Panel containing debug infos */
	private JPanel				debugPanel;

	/** Panel containing subsystems and availability channels */
	private SubsystemPanel		subsystemPanel;

	/** Model containing alarms for available subsystem */
	private AlarmModel			alarmModel;

	/**
	 * Comboboxmodel which can select objects independent on their typed
	 */
	private class ComboBoxModel extends AcopComboBoxModel<String> {
		/**
		 * Model for the context and overview combo boxes that can select an element by value and
		 * reports whether it was found.
		 */
		private static final long serialVersionUID	= 1L;

		/** Default constructor */
		public ComboBoxModel() {
			super(String.class);
		}

		/**
		 * Selects the given object if it equals one of the string elements,
		 * clears the selection if there are no elements or no object
		 * 
		 * @param anObject element to be found
		 * @return true if item found
		 */
		public boolean setSelected(Object anObject) {
			// Elements are compared with String.equals, so an object that is not a String never
			// matches. The array must not contain null entries. A null array or null object clears
			// the selection and returns false.
			String[] elements = getElements();
			if (elements == null || anObject == null) {
				setSelectedItem(null);
				return false;
			}
			for (String st : elements) {
				if (st.equals(anObject)) {
					super.setSelectedItem(anObject);
					return true;
				}
			}
			// No match leaves the previous selection untouched.
			return false;
		}
	}

	/** Flag informing about the current modality */
	private boolean	live	= false;

	/**
	 * Flag informing if this is the first time to have the live modality
	 * switched on
	 */
	private boolean	firstTimeLive;

	/** The name of the application for display and identification */
	private static final String APPLICATION_NAME		= "Operation History";

	/**
	 * Renderer that makes the list objects be rendered as strings, without
	 * depending on their type
	 *
	 */
	private class SelectorRenderer extends DefaultListCellRenderer {

		/**
		 * Renders String values as their text with a matching tooltip.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Enforces selected list elements to be strings
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
																				  boolean cellHasFocus) {

			// Only String values get their text and tooltip set here. The tooltip shows the full
			// name when the 200-pixel combo box cuts it off.
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (c instanceof JLabel) {
				if (value instanceof String) {
					JLabel label = ((JLabel) c);
					label.setText((String) value);
					label.setToolTipText((String) value);
				}
			}
			return c;
		}
	}

	/**
	 * Constructor that accepts predefined settings
	 * 
	 * @param args
	 *        predefined settings
	 */
	public OperationHistory(String[] args) {
		// args[0] is taken as the context and args[1] as the overview name. Both are stored before
		// initialize() starts loading contexts. The selection handlers for "availableContexts" and
		// "operationInfos" then prefer them over the defaults.
		if (args != null && args.length > 0) {
			getEngine().setSelectedContext(args[0]);
			if (args.length > 1) {
				getEngine().setSelectedInfo(args[1]);
			}
		}
		initialize();
	}

	/**
	 * Returns the name of the application
	 */
	@Override
	protected String getApplicationName() {
		return APPLICATION_NAME;
	}

	/**
	 * Constructor
	 */
	public OperationHistory() {
		this(null);
	}

	/**
	 * Initialization of all common GUI components and states
	 */
	private void initialize() {
		setSize(WIDTH, HEIGHT);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setTitle("Operation History");
		getEngine().getStateMachine().addStateMachineListener(new StateMachineListener() {
			public void stateChanged(final StateMachineEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (e.getState().getMachineState() != State.ApplicationState.NORMAL) {
							if (e.getState().getMachineState() != State.ApplicationState.LOADING_DATA) {
							} else {

							}
						}
					}
				});
			}
		});
		// The default span is the last 24 hours: 86400000 ms = 24 × 60 × 60 × 1000. It is set
		// before the contexts are loaded, so the first data request already has a span.
		getEngine().setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - 86400000L), new Date()));
		getEngine().loadAvailableContexts();
	}

	/**
	 * Returns the content panel of the application which contains the main split pane
	 * 
	 * @return the main split pane
	 */
	@Override
	protected JSplitPane getContentPanel() {
		if (splitPane == null) {
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// One-touch arrows let either side be collapsed fully.
			splitPane.setOneTouchExpandable(true);
			splitPane.setLeftComponent(getDataPanel());
			splitPane.setRightComponent(getChartPanel());
		}
		return splitPane;
	}

	/**
	 * Returns a dialog displaying debug data
	 * 
	 * @return fully constructed dialog with debug data
	 */
	private JDialog getDebugDataDialog() {
		if (debugDialog == null) {
			debugDialog = new JDialog();
			debugDialog.setTitle("Debug Data");
			// Created once and reused. Closing it only disposes it, and the isVisible checks
			// elsewhere decide whether debug data is reloaded.
			debugDialog.setSize(600, 600);
			debugDialog.setLocationRelativeTo(this);
			JPanel debugPanel = new JPanel(new GridBagLayout());
			// The debug tables live only in this dialog, because a Swing component can have only
			// one parent.
			debugPanel.add(getTabbedPane(), new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER,
																   GridBagConstraints.BOTH, new Insets(11, 11, 5,
																									   11), 0, 0));
			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					debugDialog.dispose();
				}
			});
			debugPanel.add(closeButton, new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.EAST,
															   GridBagConstraints.NONE, new Insets(5, 11, 11, 11), 0,
															   0));
			debugDialog.setContentPane(debugPanel);
			debugDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}
		return debugDialog;
	}

	/**
	 * Returns the tabbed pane in the debug data dialog, containing a set of tabbed tables
	 * 
	 * @return tabbed pane ready to be used
	 */
	private JTabbedPane getTabbedPane() {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.add("Total Data", getTablePane());
			tabbedPane.add("Marker Data", getMarkerTablePane());
			tabbedPane.add("Alarms", getAlarmTable());
			// Minimum width 0 lets the pane be squeezed freely, but its height stays at 700.
			tabbedPane.setPreferredSize(new Dimension(450, 700));
			tabbedPane.setMinimumSize(new Dimension(0, 700));
		}
		return tabbedPane;
	}

	/**
	 * Returns the table displaying captured alarms
	 * 
	 * @return alarm table
	 */
	private AlarmTable getAlarmTable() {
		if (alarmTable == null) {
			alarmTable = new AlarmTable(getAlarmModel());
		}
		return alarmTable;
	}

	/**
	 * Returns the model used by the alarm table, containing captured alarms
	 * 
	 * @return model containing captured alarms
	 */
	private AlarmModel getAlarmModel() {
		if (alarmModel == null) {
			alarmModel = new AlarmModel();
		}
		return alarmModel;
	}

	/**
	 * Returns the marker state table panel (inside scroll pane)
	 * 
	 * @return marker state table panel
	 */
	private JScrollPane getMarkerTablePane() {
		if (markerTablePane == null) {
			markerTablePane = new JScrollPane(getMarkerStateTable());
		}
		return markerTablePane;
	}

	/**
	 * Returns the table with marker channels info
	 * 
	 * @return marker model state table
	 */
	private StateTable getMarkerStateTable() {
		if (markerStateTable == null) {
			markerStateTable = new StateTable(getEngine().getMarkerModel());
		}
		return markerStateTable;
	}

	/**
	 * Returns the left panel for data display
	 * 
	 * @return dat-containing panel ready for displaying
	 */
	private JPanel getDataPanel() {
		if (dataPanel == null) {
			dataPanel = new JPanel(new GridBagLayout());
			dataPanel.setPreferredSize(new Dimension(450, 700));
			// Width 0 lets the split pane collapse this side completely; the height stays at 700.
			dataPanel.setMinimumSize(new Dimension(0, 700));
			dataPanel.add(getSelectorPanel(), new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST,
																	 GridBagConstraints.NONE, new Insets(1, 1, 1, 1),
																	 0, 0));
			// The pie chart keeps at least 450 × 350, so it is never shrunk below that.
			getPieChartPanel().setPreferredSize(new Dimension(450, 350));
			getPieChartPanel().setMinimumSize(new Dimension(450, 350));
			dataPanel.add(getPieChartPanel(),
						  new GridBagConstraints(0, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER,
												 GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
			dataPanel.add(getCalendarTabPane(), new GridBagConstraints(0, 2, 1, 1, 1d, 1d, GridBagConstraints.CENTER,
																	   GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
																	   0, 0));
			JPanel bottomPanel = new JPanel(new GridBagLayout());
			bottomPanel.setPreferredSize(new Dimension(450, 35));
			bottomPanel.setMinimumSize(new Dimension(450, 35));
			JPanel livePanel = new JPanel(new GridBagLayout());
			livePanel.add(getLiveBox(), new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
															   GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5),
															   0, 0));
			livePanel.add(new JLabel("Interval:"), new GridBagConstraints(1, 0, 1, 1, 0d, 0d,
																		  GridBagConstraints.CENTER,
																		  GridBagConstraints.HORIZONTAL, new Insets(0, 3,
																												  0, 5),
																		  0, 0));
			livePanel.add(getIntervalField(), new GridBagConstraints(2, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
																	 GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
																											 0), 0,
																	 0));
			livePanel.add(new JLabel("seconds"), new GridBagConstraints(3, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
																		GridBagConstraints.HORIZONTAL, new Insets(0, 3,
																												0, 0),
																		0, 0));
			bottomPanel.add(livePanel, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST,
															  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			bottomPanel.add(getSpider(), new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.EAST,
																GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
																0));
			dataPanel.add(bottomPanel, new GridBagConstraints(0, 3, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
															  GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
															  0, 0));
		}
		return dataPanel;
	}

	/**
	 * Returns a tabbed pane with the date span selector and the info panel
	 * 
	 * @return tabbed calendar ready to be used
	 */
	private JTabbedPane getCalendarTabPane() {
		if (calendarTabPane == null) {
			calendarTabPane = new JTabbedPane();
			calendarTabPane.add("Date Span", getDateSelector());
			calendarTabPane.add("Info", getDebugPanel());
			calendarTabPane.setToolTipTextAt(0, "Time Span Selection");
			calendarTabPane.setToolTipTextAt(1, "Selected Profile Info");
			calendarTabPane.setPreferredSize(new Dimension(450, 244));
			calendarTabPane.setMinimumSize(new Dimension(450, 244));
		}
		return calendarTabPane;
	}

	/**
	 * Returns a panel for debug info
	 * 
	 * @return debug panel
	 */
	private JPanel getDebugPanel() {
		if (debugPanel == null) {
			GridLayout layout = new GridLayout(1, 2);
			layout.setHgap(5);
			layout.setVgap(5);
			debugPanel = new JPanel(layout);
			debugPanel.add(getTimeInfoPanel());
			debugPanel.add(getSubsystemPanel());
		}
		return debugPanel;
	}

	/**
	 * Returns the panel with subsystem availability channels
	 * 
	 * @return subsystem availability panel
	 */
	private SubsystemPanel getSubsystemPanel() {
		if (subsystemPanel == null) {
			subsystemPanel = new SubsystemPanel();
			// Starts disabled because debug mode is off at start.
			subsystemPanel.setEnabled(false);
			subsystemPanel.addPropertyChangeListener("subsystemSelected", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// The engine's debug subsystem flag follows the panel's selection.
					getEngine().setDebugSubsystemSelected(subsystemPanel.isSubsystemSelected());
				}
			});
		}
		return subsystemPanel;
	}

	/**
	 * Returns the right panel, presumably for chart display
	 * 
	 * @return chart panel, fully constructed
	 */
	private JPanel getChartPanel() {
		if (chartPanel == null) {
			chartPanel = new JPanel(new GridBagLayout());
			chartPanel.add(getTrendChart(), new GridBagConstraints(0, 0, 3, 1, 1d, 1d, GridBagConstraints.NORTH,
																   GridBagConstraints.BOTH, new Insets(1, 1, 1, 1),
																   0, 0));
			chartPanel.add(new JLabel("Cursor:"), new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST,
																		 GridBagConstraints.NONE, new Insets(1, 4, 1,
																											 1), 0,
																		 0));
			chartPanel.add(getCursorLabel(), new GridBagConstraints(1, 1, 1, 1, 1d, 0d, GridBagConstraints.WEST,
																	GridBagConstraints.HORIZONTAL,
																	new Insets(1, 1, 1, 1),
																	0, 0));
			chartPanel.add(getChartOptionsButton(), new GridBagConstraints(2, 1, 1, 1, 0d, 0d, GridBagConstraints.EAST,
																		   GridBagConstraints.NONE, new Insets(4, 1, 4,
																											   4),
																		   0, 0));
			chartPanel.add(getUnderChartTabPane(), new GridBagConstraints(0, 2, 3, 1, 1d, 1d,
																		  GridBagConstraints.NORTH,
																		  GridBagConstraints.BOTH,
																		  new Insets(1, 4, 4, 4), 0, 0));
			chartPanel.setPreferredSize(new Dimension(450, 700));
			chartPanel.setMinimumSize(new Dimension(0, 700));
		}
		return chartPanel;
	}

	/**
	 * Returns a tabbed pane under the chart
	 * 
	 * @return tabbed pane under the chart, ready to be used
	 */
	private JTabbedPane getUnderChartTabPane() {
		if (underChartTabPane == null) {
			underChartTabPane = new JTabbedPane(SwingConstants.BOTTOM);
			JScrollPane scrollPane = new JScrollPane(getCursorTable());
			underChartTabPane.add("Cursor", scrollPane);
			underChartTabPane.add("Availability", getAvailabilityChart());
			underChartTabPane.setToolTipTextAt(0, "Overview Chart Trace Table");
			underChartTabPane.setToolTipTextAt(1, "Availability Chart (Only in Debug Mode)");
			// The Availability tab (index 1) starts disabled and is enabled only by debug mode.
			// The debug toggle addresses it by the same index.
			underChartTabPane.setEnabledAt(1, false);
		}
		return underChartTabPane;
	}

	/**
	 * Returns the scrollpane with the total data state table in it
	 * 
	 * @return total data scroll panel table
	 */
	private JScrollPane getTablePane() {
		if (tablePane == null) {
			tablePane = new JScrollPane(getStateTable());
		}
		return tablePane;
	}

	/**
	 * Returns the table, showing selected total data of the profiles
	 * 
	 * @return total data state table
	 */
	private StateTable getStateTable() {
		if (stateTable == null) {
			stateTable = new StateTable(getEngine().getModel());
		}
		return stateTable;
	}

	/**
	 * Returns the application menu bar, with special menus: file and options
	 * 
	 * @return application menu bar
	 */
	@Override
	protected JMenuBar getApplicationMenuBar() {
		if (menubar == null) {
			menubar = super.getApplicationMenuBar();
			abortMI = new JMenuItem("Abort Activity");
			abortMI.setMnemonic('A');
			abortMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getEngine().abortAll();
				}
			});
			abortMI.setToolTipText("Aborts All Activities");
			fileMenu.add(abortMI);
			fileMenu.addSeparator();
			fileMenu.add(getExitMenuItem());
			menubar.add(fileMenu);
			optionsMenu = new JMenu("Options");
			optionsMenu.setMnemonic('O');
			chartOptionsMI = new JMenuItem("Chart Options...");
			chartOptionsMI.setMnemonic('C');
			chartOptionsMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getChartOptionsDialog().setVisible(true);
					getChartOptionsDialog().toFront();
				}
			});
			chartOptionsMI.setToolTipText("Opens Overview Chart Options Dialog");
			optionsMenu.add(chartOptionsMI);
			pieChartUnitsMenu = new JMenu("Pie Chart Units");
			pieChartUnitsMenu.setMnemonic('P');
			pieChartUnitsMenu.setToolTipText("Available Units for Pie Chart Data");
			defaultUnitsMI = new JRadioButtonMenuItem("Default");
			defaultUnitsMI.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						getPieChartPanel().setUnits(PieChartPanel.Units.DEFAULT);
					}
				}
			});
			pieChartUnitsMenu.add(defaultUnitsMI);
			hoursUnitsMI = new JRadioButtonMenuItem("Hours");
			hoursUnitsMI.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						getPieChartPanel().setUnits(PieChartPanel.Units.HOURS);
					}
				}
			});
			pieChartUnitsMenu.add(hoursUnitsMI);
			percentageUnitsMI = new JRadioButtonMenuItem("Percentage");
			percentageUnitsMI.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						getPieChartPanel().setUnits(PieChartPanel.Units.PERCENTAGE);
					}
				}
			});
			pieChartUnitsMenu.add(percentageUnitsMI);
			ButtonGroup bg = new ButtonGroup();
			bg.add(defaultUnitsMI);
			bg.add(hoursUnitsMI);
			bg.add(percentageUnitsMI);
			// Selecting after the listeners are attached pushes DEFAULT units to the pie chart at
			// start.
			defaultUnitsMI.setSelected(true);
			optionsMenu.add(pieChartUnitsMenu);
			optionsMenu.addSeparator();
			optionsMenu.add(getDebugModeMI());
			debugDataMI = new JMenuItem("Debug Data Window...");
			debugDataMI.setMnemonic('W');
			debugDataMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getDebugDataDialog().setVisible(true);
					getDebugDataDialog().toFront();
				}
			});
			debugDataMI.setToolTipText("Opens Debug Data Dialog");
			// The debug data window can be opened only in debug mode; the debug toggle enables it.
			debugDataMI.setEnabled(false);
			optionsMenu.add(debugDataMI);
			filterBadDataMI = new JCheckBoxMenuItem("Filter Bad Data");
			filterBadDataMI.setMnemonic('F');
			filterBadDataMI.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					getEngine().setCheckForBadData(filterBadDataMI.isSelected());
				}
			});
			// Selected after the listener is attached, so the engine receives the initial "filter
			// on" state.
			filterBadDataMI.setSelected(true);
			filterBadDataMI.setToolTipText("Filters Out All Data Greater Than 1e30");

			optionsMenu.add(filterBadDataMI);
			alterStatMI = new JCheckBoxMenuItem("Use Alternative Statistics");
			alterStatMI.setMnemonic('A');
			alterStatMI.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					getEngine().setAlternativeStatistics(alterStatMI.isSelected());
					reloadOverviews();
					// An open debug dialog is refreshed so its tables match the new statistics
					// mode.
					if (getDebugDataDialog().isVisible()) {
						getEngine().loadDebugData(getEngine().getSelectedDateSpan().getStartingDate(),
												  getEngine().getSelectedDateSpan().getFinishingDate(), true);
					}
				}
			});
			alterStatMI.setToolTipText("Enables Usage of Alternative Statistics");
			optionsMenu.add(alterStatMI);
			// Keeps the checkbox in step when the engine changes the setting itself.
			getEngine().addPropertyChangeListener("alternativeStatistics", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					alterStatMI.setSelected(getEngine().isAlternativeStatistics());
				}
			});
			// If the engine already uses alternative statistics, this change fires the listener
			// above. That also reloads the overviews and creates the debug dialog.
			alterStatMI.setSelected(getEngine().isAlternativeStatistics());
			reloadConfigurationsMI = new JMenuItem("Reload Configurations");
			reloadConfigurationsMI.setMnemonic('R');
			reloadConfigurationsMI.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The overview list is emptied before reloading, so stale names cannot stay
					// selectable.
					getSelectorComboBox().removeAllItems();
					reloadOverviews();
				}
			});
			reloadConfigurationsMI.setToolTipText("Reloads Available Profiles");
			optionsMenu.add(reloadConfigurationsMI);
			menubar.add(optionsMenu);
			menubar.add(helpMenu);
		}
		return menubar;
	}

	/**
	 * Returns the menuitem wich toggles debug mode
	 * 
	 * @return menu item for debug mode toggling
	 */
	private JCheckBoxMenuItem getDebugModeMI() {
		if (debugModeMI == null) {
			debugModeMI = new JCheckBoxMenuItem("Debug Mode");
			debugModeMI.setMnemonic('D');
			debugModeMI.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// This runs only on user toggles after the menu bar exists, because
					// debugDataMI is created after this item is added to the menu.
					boolean debug = (e.getStateChange() == ItemEvent.SELECTED);
					debugDataMI.setEnabled(debug);
					getUnderChartTabPane().setEnabledAt(1, debug);
					getSubsystemPanel().setEnabled(debug);
					if (!debug) {
						// When debug mode is turned off, the Cursor tab is selected so a disabled
						// tab is not left in front. The subsystem channels are dropped.
						getUnderChartTabPane().setSelectedIndex(0);
						getSubsystemPanel().removeAllChannels();
					} else {
						// Turning debug mode on loads debug data and marker alarms for the whole
						// selected span at once.
						getEngine().loadDebugData(getEngine().getSelectedDateSpan().getStartingDate(),
												  getEngine().getSelectedDateSpan().getFinishingDate(), false);
						getEngine().loadAlarmDataForMarker(getAlarmModel(),
														   getEngine().getSelectedDateSpan().getStartingDate(),
														   getEngine().getSelectedDateSpan().getFinishingDate());
					}
				}
			});
			debugModeMI.setToolTipText("Enable Debug Mode");
		}
		return debugModeMI;
	}

	/**
	 * Returns the selector panel containing selector combo boxes
	 * 
	 * @return fully constructed selector panel
	 */
	private JPanel getSelectorPanel() {
		if (selectorPanel == null) {
			selectorPanel = new JPanel(new GridBagLayout());
			selectorPanel.add(new JLabel("Selected Context:"), new GridBagConstraints(0, 0, 1, 1, 0d, 0d,
																					  GridBagConstraints.CENTER,
																					  GridBagConstraints.NONE,
																					  new Insets(1, 4, 1, 4), 0, 0));
			selectorPanel.add(getContextComboBox(), new GridBagConstraints(1, 0, 1, 1, 0d, 0d,
																		   GridBagConstraints.CENTER,
																		   GridBagConstraints.NONE,
																		   new Insets(1, 4, 1, 1), 0, 0));
			selectorPanel.add(new JLabel("Selected Overview:"), new GridBagConstraints(0, 1, 1, 1, 0d, 0d,
																					   GridBagConstraints.CENTER,
																					   GridBagConstraints.NONE,
																					   new Insets(1, 4, 1, 4), 0, 0));
			selectorPanel.add(getSelectorComboBox(), new GridBagConstraints(1, 1, 1, 1, 0d, 0d,
																			GridBagConstraints.CENTER,
																			GridBagConstraints.NONE,
																			new Insets(1, 4, 1, 1), 0, 0));
		}
		return selectorPanel;
	}

	/**
	 * Returns the comboboxmodel used by the profile combo box
	 * 
	 * @return combo box model containing available profiles
	 */
	private ComboBoxModel getSelectorModel() {
		if (selectorModel == null) {
			selectorModel = new ComboBoxModel();
		}
		return selectorModel;
	}

	/**
	 * Returns the comboboxmodel used by the context combo box
	 * 
	 * @return combo box model containing available contexts
	 */
	private ComboBoxModel getContextModel() {
		if (contextModel == null) {
			contextModel = new ComboBoxModel();
		}
		return contextModel;
	}

	/**
	 * Returns the combo box with available/selected profiles 
	 * 
	 * @return profiles combo box
	 */
	private JComboBox getSelectorComboBox() {
		if (selectorCombo == null) {
			selectorCombo = new JComboBox<>(getSelectorModel());
			selectorCombo.setRenderer(new SelectorRenderer());
			selectorCombo.setPreferredSize(new Dimension(200, 21));
			selectorCombo.setMinimumSize(new Dimension(200, 21));
			selectorCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object selected = selectorCombo.getSelectedItem();
					// Both the NONE placeholder instance and an empty selection clear the engine's
					// selected info. The cast to OperationInfo picks the overload that takes an
					// info object instead of a name.
					if (selected == NONE || selected == null) {
						getEngine().setSelectedInfo((OperationInfo) null);
					} else {
						getEngine().setSelectedInfo((String) selected);
					}
				}
			});
			selectorCombo.setToolTipText("Available Profiles");
		}
		return selectorCombo;
	}

	/**
	 * Returns the combo box with available/selected context
	 * 
	 * @return context combo box
	 */
	private JComboBox getContextComboBox() {
		if (contextCombo == null) {
			contextCombo = new JComboBox<>(getContextModel());
			contextCombo.setRenderer(new SelectorRenderer());
			contextCombo.setPreferredSize(new Dimension(200, 21));
			contextCombo.setMinimumSize(new Dimension(200, 21));
			contextCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getEngine().setSelectedContext((String) contextCombo.getSelectedItem());
				}
			});
			contextCombo.setToolTipText("Available Contexts");
		}
		return contextCombo;
	}

	/**
	 * Invoked when reloading the profiles, removes all operation infos and
	 * reloads the available contexts
	 */
	private void reloadOverviews() {
		getEngine().removeOperationInfos();
		getEngine().loadAvailableContexts();
	}

	/**
	 * Returns the pie chart panel ready to be used
	 * 
	 * @return pie chart panel for data display
	 */
	private PieChartPanel getPieChartPanel() {
		if (pieChartPanel == null) {
			pieChartPanel = new PieChartPanel(getEngine());
			pieChartPanel.setBorder(new LineBorder(Color.black));
		}
		return pieChartPanel;
	}

	/**
	 * Returns the pie chart engine
	 * 
	 * @return fully built pie chart engine
	 */
	private ProfileDisplayerEngine getPieChartEngine() {
		if (profileDisplayerEngine == null) {
			// The pie chart panel and the time info panel are shared with this engine, which fills
			// them for the selected overview.
			profileDisplayerEngine = new ProfileDisplayerEngine(getPieChartPanel(), getTimeInfoPanel(), getEngine());
		}
		return profileDisplayerEngine;
	}

	/**
	 * Returns the date span dialog, allowing calendar-like selection of time span
	 * 
	 * @return date selector dialog
	 */
	private DateSelector getDateSelector() {
		if (dateSelector == null) {
			dateSelector = new DateSelector();
			dateSelector.setBorder(new LineBorder(Color.black));
			// The selector starts from the engine's span. Later user changes are written back to
			// the engine through the listener.
			dateSelector.setSelectedDateSpan(getEngine().getSelectedDateSpan());
			dateSelector.addPropertyChangeListener("selectedDateSpan", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					getEngine().setSelectedDateSpan((DateSpan) evt.getNewValue());
				}
			});
		}
		return dateSelector;
	}

	/**
	 * Returns the panel with selected profile info
	 * 
	 * @return panel for selected profile info
	 */
	private TimeInfoPanel getTimeInfoPanel() {
		if (timeInfoPanel == null) {
			timeInfoPanel = new TimeInfoPanel();
			timeInfoPanel.setDateSpan(getEngine().getSelectedDateSpan());
		}
		return timeInfoPanel;
	}

	/**
	 * Returns the checkbox to switch between live and history modes
	 * 
	 * @return live mode checkbox ready to be used
	 */
	private JCheckBox getLiveBox() {
		if (liveBox == null) {
			liveBox = new JCheckBox("Live Mode");
			liveBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setLive(liveBox.isSelected());
				}
			});
			liveBox.setToolTipText("Switch Between Live and History Data");
		}
		return liveBox;
	}

	/**
	 * Returns the number field allowing setting a polling rate
	 * 
	 * @return polling rate box
	 */
	private NumberField getIntervalField() {
		if (intervalField == null) {
			intervalField = new NumberField();
			// The initial value is taken from the engine before the listener exists, so it does
			// not pass through the lower bound check.
			intervalField.setValue(getEngine().getLiveInterval());
			intervalField.setColumns(4);
			intervalField.setNumberType(Integer.class);
			intervalField.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					Number number = (Number) evt.getNewValue();
					int value = number.intValue();
					// Only values of 30 seconds or more reach the engine. A smaller entry is
					// replaced by 30 in the field, so 30 itself is accepted.
					if (value < 30) {
						intervalField.setValue(30);
					} else {
						getEngine().setLiveInterval(value);
					}
				}
			});
			// Values below 30 are raised to 30.
			intervalField.setToolTipText("Polling Rate in seconds (>30)");
		}
		return intervalField;
	}

	/**
	 * Returns a progress spider
	 * 
	 * @return progress spider
	 */
	private AcopSpider getSpider() {
		if (spider == null) {
			spider = new AcopSpider();
			spider.setMaximumSize(new Dimension(35, 35));
			spider.setMinimumSize(new Dimension(35, 35));
			spider.setPreferredSize(new Dimension(35, 35));
		}
		return spider;
	}

	/**
	 * Returns the chart for availability channels
	 * 
	 * @return availability chart ready to be used
	 */
	private TrendChart getAvailabilityChart() {
		if (availabilityChart == null) {
			availabilityChart = new TrendChart();
			availabilityChart.setShowGrid(true);
			availabilityChart.setShowVerticalLabels(false);
			availabilityChart.setAxisTraceVisible(true);
			availabilityChart.setYAutoScale(true);
			availabilityChart.setRightTimeLabel(false);
			availabilityChart.setLineDisplayMode(AcopDisplayMode.BarLine);
			availabilityChart.addChartMouseListener(new ChartMouseListener() {
				public void chartMouseMoved(ChartMouseEvent e) {
					// Alarms are reloaded on hover only while the debug dialog is open on the
					// "Alarms" tab, index 2 in getTabbedPane. Changing the tab order there changes
					// this.
					if (getDebugDataDialog().isVisible() && getTabbedPane().getSelectedIndex() == 2) {
						getEngine().loadAlarmDataForMarker(getAlarmModel(),
														   getEngine().getSelectedDateSpan().getStartingDate(),
														   new Date(Utilities.toUTC(e.getXValue())));
					}
				}

				public void chartMouseClicked(ChartMouseEvent e) {

				}

				public void chartZoomed(ChartMouseEvent e) {
				}
			});
		}
		return availabilityChart;
	}

	/**
	 * Returns the chart for operation overview channels
	 * 
	 * @return the overview trend chart ready to be used
	 */
	private TrendChart getTrendChart() {
		if (trendChart == null) {
			trendChart = new TrendChart();
			// Colours are not picked automatically, so traces keep the colours given to their
			// channels.
			trendChart.setAutomaticColorChoosing(false);
			trendChart.setShowGrid(true);
			trendChart.setAxisTraceVisible(true);
			trendChart.setYAutoScale(true);
			trendChart.setBestScale(true);
			trendChart.addChartMouseListener(new ChartMouseListener() {
				public void chartMouseMoved(ChartMouseEvent e) {
					// The chart X value is converted to a UTC millisecond timestamp. The label and
					// the cursor table both use this timestamp.
					long timestamp = Utilities.toUTC(e.getXValue());
					Date date = new Date(timestamp);
					getCursorLabel().setText(date.toString());
					getCursorTable().setTimestamp(timestamp);
					// Marker data is reloaded on hover only while the debug dialog shows the
					// "Marker Data" tab, index 1 in getTabbedPane. The marker span runs from the
					// selected start to the cursor time.
					if (getDebugDataDialog().isVisible() && getTabbedPane().getSelectedIndex() == 1) {
						getEngine().loadDataForMarker(getEngine().getSelectedDateSpan().getStartingDate(), date, 0, false);
					}
				}

				public void chartMouseClicked(ChartMouseEvent e) {
				}

				public void chartZoomed(ChartMouseEvent e) {
					spanChanged(e.getDateSpan());
				}
			});
			trendChart.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					// The chart's Y range is copied into the scale panel, so the manual range
					// starts from what is shown.
					if ("yRangeMax".equals(propertyName)) {
						getScalePanel().setMax(trendChart.getYRangeMax());
					} else if ("yRangeMin".equals(propertyName)) {
						getScalePanel().setMin(trendChart.getYRangeMin());
					}
				}
			});
		}
		return trendChart;
	}

	/**
	 * Triggered when zooming and scrolling on the overview chart
	 * 
	 * @param span
	 *        new time span for checking new data
	 */
	private void spanChanged(final DateSpan span) {
		// Zooming reloads history only outside live mode. In live mode the chart scrolls by
		// itself.
		if (!getEngine().isLiveMode()) {
			// The bounds are copied now, so the background reload uses the span as it was at the
			// moment of the zoom.
			final long start = span.getStartingDate().getTime();
			final long stop = span.getFinishingDate().getTime();
			getEngine().getExecutorService().execute(new Runnable() {
				public void run() {
					getEngine().reloadChannels(getEngine().getInfoChannels(), start, stop);
					// After a zoom-triggered reload the GUI is re-enabled on the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							enableGUI(true);
						}
					});
				}
			});
		}
	}

	/**
	 * Creates a label with cursor time
	 * 
	 * @return fully created cursor time-label
	 */
	private JLabel getCursorLabel() {
		if (cursorLabel == null) {
			cursorLabel = new JLabel("");
		}
		return cursorLabel;
	}

	/**
	 * Returns a button for opening chart settings
	 * 
	 * @return chart options button
	 */
	private JButton getChartOptionsButton() {
		if (chartOptionsButton == null) {
			chartOptionsButton = new JButton("Chart Options...");
			chartOptionsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getChartOptionsDialog().setVisible(true);
					getChartOptionsDialog().toFront();
				}
			});
			chartOptionsButton.setToolTipText("Opens Overview Chart Settings Dialog");
		}
		return chartOptionsButton;
	}

	/**
	 * Returns the table for overview chart traces, filled by cursor
	 * 
	 * @return cursor table ready to be used
	 */
	private CursorTable getCursorTable() {
		if (cursorTable == null) {
			// Ticking or unticking channels in the cursor table adds them to or removes them from
			// the engine's selection. The engine then adds or removes them on the overview chart.
			cursorTable = new CursorTable(new ChannelListener<OperationHistoryChannel>() {
				public void channelsAdded(ChannelEvent<OperationHistoryChannel> event) {
					getEngine().addSelectedChannels(event.getChannels());
				}

				public void channelsRemoved(ChannelEvent<OperationHistoryChannel> event) {
					getEngine().removeSelectedChannels(event.getChannels());
				}
			});
		}
		return cursorTable;
	}

	/**
	 * Returns the main Engine for operation displaying
	 * 
	 * @return Engine
	 */
	@Override
	public OperationHistoryEngine getEngine() {
		if (engine == null) {
			engine = new OperationHistoryEngine(new EngineStatusListener() {
				
				public void engineBusy(boolean busy){
					// Busy disables the controls and idle enables them again.
					enableGUI(!busy);
				}
				
				public void engineActionsAborted(){
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// After an abort the overview selection is cleared on the event thread
							// and the GUI is enabled again.
							getSelectorModel().setSelectedItem(null);
							enableGUI(true);
						}
					});
				}

				public void engineWarning(String details) {
					getWarningDialog().openDialog(details);
				}
			});
			engine.addPropertyChangeListener(new PropertyChangeListener() {	
				public void propertyChange(PropertyChangeEvent evt) {
					final String propertyName = evt.getPropertyName();
					// A new span is pushed to both charts, the date selector and the info panel,
					// so all four show the same range.
					if ("selectedDateSpan".equals(propertyName)) {
						DateSpan newSpan = (DateSpan) evt.getNewValue();
						getTrendChart().setDateSpan(newSpan);
						getAvailabilityChart().setDateSpan(newSpan);
						getDateSelector().setSelectedDateSpan(newSpan);
						getTimeInfoPanel().setDateSpan(newSpan);
						// An open debug dialog is reloaded for the new span; a closed one is left
						// until it is next needed.
						if (getDebugDataDialog().isVisible()) {
							getEngine().loadDebugData(newSpan.getStartingDate(), newSpan.getFinishingDate(), true);
						}
					} else if ("selectedInfo".equals(propertyName)) {
						// The pie chart engine is updated first, then the combo box is aligned
						// with the new selection.
						getPieChartEngine().setSelectedOperationInfo((OperationInfo) evt.getNewValue());
						getSelectorComboBox().setSelectedItem(evt.getNewValue() == null ? null : ((OperationInfo) evt.getNewValue()).getName());
						if (getDebugDataDialog().isVisible()) {
							getEngine().loadDebugData(engine.getSelectedDateSpan().getStartingDate(),
													  engine.getSelectedDateSpan().getFinishingDate(), true);
						}
					} else if ("operationInfos".equals(propertyName)) {
						// Model updates are moved onto the event thread. The selection is chosen
						// in this order: the engine's current info, then the default info name,
						// then the first element. A null or empty list leaves the selection
						// cleared.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String[] infos = getEngine().getOperationInfos();
								getSelectorModel().setElements(infos);
								if (getEngine().getSelectedInfo() == null) {
									if (!getSelectorModel().setSelected(getEngine().getDefaultInfoName()) &&
										infos != null && infos.length > 0) {
										getSelectorModel().setSelected(infos[0]);
									}
								} else {
									if (!getSelectorModel().setSelected(getEngine().getSelectedInfo().getName()) &&
										infos != null && infos.length > 0) {
										getSelectorModel().setSelected(infos[0]);
									}
								}
							}
						});
					} else if ("availableContexts".equals(propertyName)) {
						// Same rule as for the overviews: the current context, else the default
						// context, else the first one. A null or empty list leaves nothing
						// selected.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								String[] contexts = getEngine().getAvailableContexts();
								getContextModel().setElements(contexts);
								if (getEngine().getSelectedContext() == null) {
									if (!getContextModel().setSelected(getEngine().getDefaultContext())) {
										if (contexts != null && contexts.length > 0) {
											getContextModel().setSelected(contexts[0]);
										}
									}
								} else {
									if (!getContextModel().setSelected(getEngine().getSelectedContext())) {
										if (contexts != null && contexts.length > 0) {
											getContextModel().setSelected(contexts[0]);
										}
									}
								}
							}
						});
					} else if ("infoChannels".equals(propertyName)) {
						// The cursor table always lists the engine's current overview channels.
						getCursorTable().setChannels((OperationHistoryChannel[]) evt.getNewValue());
					} else if ("selectedContext".equals(propertyName)) {
						getContextModel().setSelectedItem(getEngine().getSelectedContext());
					} else if ("chartTitle".equals(propertyName)) {
						getTrendChart().setTitle((String) evt.getNewValue());
					} else if ("liveMode".equals(propertyName)) {
						boolean live = getEngine().isLiveMode();
						getDateSelector().setRecentView(live);
						if (live && firstTimeLive) {
							// This runs only on the first switch into live mode after the
							// predefined settings were applied, and the flag is then cleared. The
							// span is 3000000 ms = 50 minutes back from now. Later switches keep
							// whatever span the selector holds.
							getDateSelector().setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() -
																						3000000L), new Date()));
							firstTimeLive = false;
						}
						// In live mode both charts follow the X axis themselves and show the
						// right-hand time label. Back in history mode they are pinned to the
						// engine's selected span again.
						getTrendChart().setXAutoScale(live);
						if (!live) {
							getTrendChart().setDateSpan(engine.getSelectedDateSpan());
						}
						getTrendChart().setRightTimeLabel(live);
						getAvailabilityChart().setXAutoScale(live);
						if (!live) {
							getAvailabilityChart().setDateSpan(engine.getSelectedDateSpan());
						}
						getAvailabilityChart().setRightTimeLabel(live);
						// Leaving live mode resets the date selector to the start of today (local
						// midnight) until now. For example, switching off at 14:37 gives a span of
						// 00:00 to 14:37 of the same day.
						if (!live) {
							Calendar calendar = GregorianCalendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, 0);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
							calendar.set(Calendar.MILLISECOND, 0);
							getDateSelector().setSelectedDateSpan(new DateSpan(calendar.getTime(), new Date()));
						}
						// The overview selector stays disabled while live, and also while the date
						// selector is disabled.
						getSelectorComboBox().setEnabled(getDateSelector().isEnabled() && !live);
					} else if ("availabilityChannels".equals(propertyName)) {
						// The old value must be a non-null array, since it is iterated without a
						// check. The old channels leave the chart before the engine's current ones
						// are added, so no channel appears twice.
						AvailabilityChannel[] channels = (AvailabilityChannel[]) evt.getOldValue();
						for (AvailabilityChannel channel : channels) {
							getAvailabilityChart().removeChannel(channel);
						}
						channels = getEngine().getAvailabilityChannels();
						// The subsystem panel is emptied and refilled from the same list, so it
						// always mirrors the availability chart.
						getSubsystemPanel().removeAllChannels();
						for (AvailabilityChannel channel : channels) {
							getAvailabilityChart().addChannel(channel);
							getSubsystemPanel().addChannel(channel);
						}
						// The Y range is fitted once to the new channel set instead of keeping
						// continuous autoscale.
						getAvailabilityChart().autoScaleOnce();
					}
				}
			});
			engine.addChannelListener(new ChannelListener<OperationHistoryChannel>() {
				public void channelsAdded(ChannelEvent<OperationHistoryChannel> event) {
					for (OperationHistoryChannel channel : event.getChannels()) {
						getTrendChart().addChannel(channel);
					}
					// After each batch of added or removed channels the Y range is fitted once.
					getTrendChart().autoScaleYOnce();
				}

				public void channelsRemoved(ChannelEvent<OperationHistoryChannel> event) {
					for (OperationHistoryChannel channel : event.getChannels()) {
						getTrendChart().removeChannel(channel);
					}
					getTrendChart().autoScaleYOnce();
				}
			});
			engine.setMessageHandler(new MessageHandler() {
				public void errorLoadingConfiguration(File f) {
				}

				public boolean errorInitializingChannel(String message, ErrorType type) {
					return false;
				}

				public boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType type, String sourceName,
													   String message) {
					// Returning true asks the caller to retry the read. YES retries. CANCEL aborts
					// every engine activity and does not retry. NO or closing the dialog just
					// skips this channel without aborting.
					if (type == ErrorType.TIMEOUT) {
						int command = JOptionPane.showConfirmDialog(OperationHistory.this,
																	"Error reading archived data for " + sourceName +
																	".\nDo you want to retry?",
																	"Timeout Reading History",
																	JOptionPane.YES_NO_CANCEL_OPTION,
																	JOptionPane.ERROR_MESSAGE);
						if (command == JOptionPane.YES_OPTION) {
							return true;
						} else if (command == JOptionPane.CANCEL_OPTION) {
							getEngine().abortAll();
						}
					} else if (type == ErrorType.NODATA) {
						int command = JOptionPane.showConfirmDialog(OperationHistory.this,
																	"Error reading archived data for " + sourceName +
																	".\nDo you want to retry?",
																	"No Data in History",
																	JOptionPane.YES_NO_CANCEL_OPTION,
																	JOptionPane.WARNING_MESSAGE);
						if (command == JOptionPane.YES_OPTION) {
							return true;
						} else if (command == JOptionPane.CANCEL_OPTION) {
							getEngine().abortAll();
						}
					} else {
						// For any other error type the engine's message is included in the
						// question.
						int command = JOptionPane.showConfirmDialog(OperationHistory.this,
																	"Error reading archived data for " + sourceName +
																	".\n" + message + " Do you want to retry?",
																	"Unknown error", JOptionPane.YES_NO_CANCEL_OPTION,
																	JOptionPane.WARNING_MESSAGE);
						if (command == JOptionPane.YES_OPTION) {
							return true;
						} else if (command == JOptionPane.CANCEL_OPTION) {
							getEngine().abortAll();
						}
					}

					// Reached for NO, CANCEL or a closed dialog; none of them retries.
					return false;
				}

				public void dataStored(ScatterChannel[] channels, String fileName, boolean successful) {
				}

				public void dataStored(ArrayChannel channel, String fileName, boolean successful) {
				}

				public void configurationStored(ScatterChannel[] channels, String fileName, boolean successful) {
				}
			});
		}
		return engine;
	}

	/**
	 * Returns the warning dialog
	 * 
	 * @return warning dialog popup
	 */
	private WarningDialog getWarningDialog() {
		if (warningDialog == null) {
			// Built on the first warning with the engine's message and contact address.
			warningDialog = new WarningDialog(this, getEngine().getWarningMessage(), getEngine().getWarningEmail());
			warningDialog.setLocationRelativeTo(this);
		}
		return warningDialog;
	}

	/**
	 * Enables or disables all necessary UI components
	 * 
	 * @param enable
	 *        flag whether the gui should be enabled
	 */
	private void enableGUI(boolean enable) {
		// While live, the overview and context selectors and the reload item stay disabled even
		// when the engine is idle. The menu item is read directly, so this must not run before
		// getApplicationMenuBar has built it.
		getSelectorComboBox().setEnabled(enable && !live);
		getContextComboBox().setEnabled(enable && !live);
		reloadConfigurationsMI.setEnabled(enable && !live);
		getDateSelector().setEnabled(enable);
		getCursorTable().setEnabled(enable);
		// The subsystem panel needs both an idle engine and debug mode.
		getSubsystemPanel().setEnabled(enable && getDebugModeMI().isSelected());
		getUnderChartTabPane().setEnabled(enable);
		getLiveBox().setEnabled(enable);
	}

	/**
	 * Changes the mode of the application to live or not
	 * 
	 * @param live
	 *        true if current watching mode is live mode
	 */
	private void setLive(boolean live) {
		// The local flag is set first, because enableGUI reads it to keep the selectors disabled
		// in live mode.
		this.live = live;
		getLiveBox().setSelected(live);
		// The polling interval can be edited only outside live mode.
		getIntervalField().setEnabled(!live);
		// The engine fires "liveMode", and the chart and date selector adjustments happen in that
		// handler.
		getEngine().setLiveMode(live);
	}

	/**
	 * Returns the panel for Y axis scaling settings
	 * 
	 * @return scale panel connected to chart range
	 */
	private ScalePanel getScalePanel() {
		if (scalePanel == null) {
			scalePanel = new ScalePanel();
			// Defaults of 0 to 150 are used while no manual range is set. Only linear and log Y
			// styles are offered.
			scalePanel.setDefaultMax(150);
			scalePanel.setDefaultMin(0);
			scalePanel.setRelativeScaleMode(true);
			scalePanel.setBorder(BorderFactory.createTitledBorder("Chart Scale"));
			AcopGraphStyleEnum[] styles = { AcopGraphStyleEnum.LinLin, AcopGraphStyleEnum.LinLog };
			scalePanel.setAvailableStyles(styles);
			scalePanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if ("autoScale".equals(propertyName)) {
						// The min and max fields are editable only while autoscale is off.
						scalePanel.setMinMaxEnabled(!scalePanel.isAutoScale());
						getTrendChart().setYAutoScale(scalePanel.isAutoScale());
					} else if ("max".equals(propertyName)) {
						getTrendChart().setYRangeMax(scalePanel.getMax());
					} else if ("min".equals(propertyName)) {
						getTrendChart().setYRangeMin(scalePanel.getMin());
					} else if ("style".equals(propertyName)) {
						getTrendChart().setAxisStyle(scalePanel.getStyle());
					}
				}
			});
			// These are set after the listener is attached, so any change events they raise reach
			// the chart. Autoscale is last, so it ends up on with the min and max fields disabled.
			scalePanel.setMax(150);
			scalePanel.setMin(0);
			scalePanel.setAutoScale(true);
		}
		return scalePanel;
	}

	/**
	 * Returns the panel with chart options
	 * 
	 * @return panel for toggling chart options
	 */
	private ChartOptionsPanel getChartOptionsPanel() {
		if (chartOptionsPanel == null) {
			chartOptionsPanel = new ChartOptionsPanel();
			chartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Chart Options"));
			chartOptionsPanel.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					String propertyName = evt.getPropertyName();
					if ("useBestScale".equals(propertyName)) {
						getTrendChart().setBestScale(chartOptionsPanel.isUseBestScale());
					} else if ("showGrid".equals(propertyName)) {
						getTrendChart().setShowGrid(chartOptionsPanel.isShowGrid());
					} else if ("lineDisplayMode".equals(propertyName)) {
						// A null display mode is ignored and the chart keeps its current one.
						if (chartOptionsPanel.getLineDisplayMode() != null) {
							getTrendChart().setLineDisplayMode(chartOptionsPanel.getLineDisplayMode());
						}
					} else if ("chubbyLines".equals(propertyName)) {
						getTrendChart().setChubbyLines(chartOptionsPanel.isChubbyLines());
					} else if ("extraDigits".equals(propertyName)) {
						getCursorTable().setShowAllDigits(chartOptionsPanel.isExtraDigits());
					} else if ("textSelected".equals(propertyName)) {
						getTrendChart().setPrintText(chartOptionsPanel.isTextSelected());
					}
				}
			});
			// Set after the listener is attached, so the initial options reach the chart and the
			// cursor table.
			chartOptionsPanel.setUseBestScale(true);
			chartOptionsPanel.setShowGrid(true);
			chartOptionsPanel.setLineDisplayMode(AcopDisplayMode.PolyLine);
		}
		return chartOptionsPanel;
	}

	/**
	 * Dialog created when the user asks for chart settings
	 * 
	 * @return dialog with chart settings, ready to be opened
	 */
	private JDialog getChartOptionsDialog() {
		if (chartOptionsDialog == null) {
			chartOptionsDialog = new JDialog();
			chartOptionsDialog.setTitle("Chart Options");
			chartOptionsDialog.setSize(400, 280);
			chartOptionsDialog.setLocationRelativeTo(this);
			JPanel contentPane = new JPanel(new GridBagLayout());
			contentPane.add(getScalePanel(), new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST,
																	GridBagConstraints.BOTH, new Insets(11, 11, 5, 5),
																	0, 0));
			contentPane.add(getChartOptionsPanel(), new GridBagConstraints(1, 0, 1, 1, 0.1d, 1d,
																		   GridBagConstraints.EAST,
																		   GridBagConstraints.BOTH,
																		   new Insets(11, 5, 5, 11), 0, 0));
			JButton button = new JButton("Close");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					chartOptionsDialog.dispose();
				}
			});
			contentPane.add(button, new GridBagConstraints(1, 1, 1, 1, 0d, 0d, GridBagConstraints.EAST,
														   GridBagConstraints.NONE, new Insets(5, 5, 11, 11), 0, 0));
			chartOptionsDialog.setContentPane(contentPane);
		}
		return chartOptionsDialog;
	}

	/**
	 * This method is called by arguments given at the commandline. By overriding this method, it
	 * can be configured what to do with them.
	 * 
	 * @param args
	 *        the commandline arguments
	 */
	@Override
	protected void applyPredefinedSettings(String[] args) {
		// The flag is raised before the superclass applies the command-line settings. A live-mode
		// switch caused by those settings then sees it and gets the short recent span.
		firstTimeLive = true;
		super.applyPredefinedSettings(args);
	}

	/**
	 * Returns the URL of the application-specific html file
	 * 
	 * @return application html file URL
	 */
	@Override
	protected String getURL() {
		// The base URL must end where a file name can be appended directly.
		return super.getURL() + "OperationHistory.html";
	}

	/**
	 * Starts the application by simply initializing it in an event thread
	 * 
	 * @param args
	 *        initial arguments
	 */
	public static void main(String[] args) {

		// The frame is launched on the event thread, since the constructor builds Swing
		// components.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Launcher.launch(OperationHistory.class, args, true);
			}
		});
	}

}
