/*
 * Builds the Swing main window of the alarm viewer and ties its menus, tables, labels and split
 * panes to one lazily created AlarmEngine and that engine's alarm selector. Nearly every widget is
 * built on first use by its getter. getEngine registers the listeners that push engine and
 * selector property changes back into the widgets, while widget listeners forward user actions to
 * the engine, so most state travels in a loop through the engine. Live versus archive mode is
 * driven by the width of the archive split pane and by the engine's live property, whose listener
 * saves and restores the terminated and collapse options across the switch. Saved settings load on
 * the engine's executor thread and are applied on the event dispatch thread, and the current
 * options can be written back as an AlarmConfiguration.
 */
package de.pellerio.tine.apps;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.launcher.Launcher;
import de.pellerio.tine.apps.alarmview.AddToWatchTableDialog;
import de.pellerio.tine.apps.alarmview.Alarm;
import de.pellerio.tine.apps.alarmview.AlarmData;
import de.pellerio.tine.apps.alarmview.AlarmConfiguration;
import de.pellerio.tine.apps.alarmview.AlarmDescriptor;
import de.pellerio.tine.apps.alarmview.AlarmDetailsTable;
import de.pellerio.tine.apps.alarmview.AlarmEngine;
import de.pellerio.tine.apps.alarmview.AlarmHistoryPopper;
import de.pellerio.tine.apps.alarmview.AlarmRegionsDisplayer;
import de.pellerio.tine.apps.alarmview.AlarmSeverityTable;
import de.pellerio.tine.apps.alarmview.AlarmSystemSelector;
import de.pellerio.tine.apps.alarmview.AlarmSystemTable;
import de.pellerio.tine.apps.alarmview.AlarmViewerDateSelector;
import de.pellerio.tine.apps.alarmview.DisplayBrowser;
import de.pellerio.tine.apps.alarmview.FilterDialog;
import de.pellerio.tine.apps.alarmview.SeverityCounterPanel;
import de.pellerio.tine.apps.alarmview.TableState;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * An alarm representation user interface.
 */
public class AlarmViewer extends AbstractFrame<AlarmEngine> {
	private static final long serialVersionUID = 1L;
	private DateFormat dateFormat;
	private JPanel contentPanel;
	private JLabel contextLabel;
	private JLabel suspendedLabel;
	private JPanel mainPanel;
	private JSplitPane mainSplitPane;
	private AlarmSystemTable alarmSystemTable;
	private AlarmSeverityTable alarmSeverityTable;
	private AlarmDetailsTable detailAlarmTable;
	private AlarmRegionsDisplayer alarmRegionsDisplayer;
	private JLabel timeLabel;
	private JLabel severityLabel;
	private JLabel numAlarmsLabel;
	private JLabel activeAlarmsLabel;
	private JLabel disabledAlarmsLabel;
	private DisplayBrowser displayBrowser;
	private AlarmViewerDateSelector dateSelector;
	private JSplitPane archiveSplitPane;
	private JPanel archivePanel;
	private SeverityCounterPanel severityCounterPanel;
	private JFileChooser fileChooser;
	private JFileChooser alarmFileChooser;
	private FilterDialog filterDialog;
	/**
	 * Created by getEngine and never reassigned afterwards. It has no initializer, so a value
	 * stored during the superclass constructor is not overwritten when this class's own field
	 * initializers run.
	 */
	private AlarmEngine engine;
	private JMenu machineMenu;
	private JMenu viewMenu;
	private JCheckBoxMenuItem alarmListMI;
	private JCheckBoxMenuItem extendedGridMI;
	private JCheckBoxMenuItem showRegionsMI;
	private JCheckBoxMenuItem alwaysOnTopMI;
	private JMenu optionsMenu;
	private JCheckBoxMenuItem suspendMI;
	private JMenuItem filterDialogMI;
	private JMenu acknowledgeMenu;
	private JMenuItem playLocalSoundMI;
	private JMenuItem showTerminatedAlarmsMI;
	private JMenuItem showHiddenAlarmMI;
	private JMenuItem collapseEqualAlarmsMI;
	private JMenuItem collapseAlarmEventsMI;
	private JMenuItem selectSystemsMI;
	private JMenu testSoundMenu;
	private JMenuItem addToWatchTableMI;
	private JCheckBoxMenuItem importantContextsOnlyMI;
	private AddToWatchTableDialog addToWatchTableDialog;
	private AlarmHistoryPopper alarmDefinitionsDialog;
	private AlarmSystemSelector alarmSystemSelector;
	
	/**
	 * Base of the window title, which the selectedContext listener extends with the current
	 * context name.
	 */
	private final static String APPLICATION_NAME = "Alarm Viewer";
	
	/**
	 * Texts shown in the active alarms label, chosen by the state of the show terminated alarms
	 * menu item.
	 */
	private static final String AL_SHOW_ACTIVE_ONLY = "Active Alarms Only";
	private static final String AL_SHOW_ALL = "Terminated Alarms Included";
	private static final String AL_DISABLED = "Disabled";
	/**
	 * Prefix of the counter label, followed by "selected/total", for example "Selected/Total No.
	 * of Alarms: 3/17".
	 */
	private static final String AL_SELECTED_TOTAL = "Selected/Total No. of Alarms: ";

	/**
	 * Create the application.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Construction and startup are delegated to CommonLauncher, which is given the class and
		// the raw arguments.
		CommonLauncher.launch(AlarmViewer.class, args);
	}

	/**
	 * Create the application.
	 */
	public AlarmViewer(String[] args) {
		super(args);
		// The icon, window setup and settings load run only after the superclass constructor has
		// finished.
		setIconImage(Utilities.getImage("alarmviewer.png"));
		initialize();
		// Returns at once, because the actual settings load is handed to the engine's executor.
		applySettings();
	}
	
	/**
	 * Loads and applies the saved settings.
	 */
	private void applySettings() {
		// The settings load runs on the engine's executor, so reading the stored configuration
		// does not block the event dispatch thread.
		getEngine().getExecutorService().execute(() -> {
			AlarmConfiguration configuration = getEngine().loadSettings();
			// A null configuration applies nothing, and every widget keeps the state it was built
			// with.
			if (configuration != null) {
				// The widget and engine updates are queued onto the event dispatch thread, because
				// Swing components must only be touched there.
				SwingUtilities.invokeLater(() -> {
					// The engine receives the negated flag, while the checkbox receives the flag
					// unchanged because its label reads "Show Active Alarms Only". The item's own
					// listener forwards the same negation, so both paths agree.
					getEngine().setIncludeTerminatedAlarms(!configuration.isShowActiveAlarmsOnly());
					getShowTerminatedAlarmsMI().setSelected(configuration.isShowActiveAlarmsOnly());
					
					getEngine().setShowHiddenAlarms(configuration.isShowHiddenAlarms());
					getShowHiddenAlarmMI().setSelected(configuration.isShowHiddenAlarms());
					
					getEngine().setLocalSoundNotifications(configuration.isSoundNotification());
					playLocalSoundMI.setSelected(configuration.isSoundNotification());
					
					// The always-on-top item reacts only to action events, which come from user
					// clicks. Calling setSelected on it would not change the window, so the window
					// is set directly here.
					setAlwaysOnTop(configuration.isAlwaysOnTop());
					alwaysOnTopMI.setSelected(configuration.isAlwaysOnTop());
					
					// Checking this item runs its item listener, which moves the main divider and
					// loads the detail list.
					getAlarmListMI().setSelected(configuration.isShowAlarmList());
					
					getDetailAlarmTable().setExtendedView(configuration.isExtendedGrid());
					extendedGridMI.setSelected(configuration.isExtendedGrid());
					
					getEngine().setShowAlarmRegions(configuration.isShowAlarmRegions());
					showRegionsMI.setSelected(configuration.isShowAlarmRegions());
					
					getEngine().setShowAcknowledgeOptions(configuration.isShowAcknowledgeOptions());
					
					getEngine().setCollapseEqualAlarms(configuration.isCollapseEqualAlarms());
					// The item is forced to checked while the engine is live and terminated alarms
					// are excluded, matching its disabled state. For example, with live true and
					// terminated excluded, the condition is false and the item shows checked
					// whatever the saved value.
					getCollapseEqualAlarmsMI().setSelected((engine.isIncludeTerminatedAlarms() || !engine.isLive()) ? configuration.isCollapseEqualAlarms() : true);
					
					getEngine().setCollapseAlarmEvents(configuration.isCollapseEqualsEvents());
					getCollapseAlarmEventsMI().setSelected((engine.isIncludeTerminatedAlarms() || !engine.isLive()) ? configuration.isCollapseEqualsEvents() : true);
					
					String[] selectedSystems = configuration.getSelectedAlarmSystems();
					// A null or empty list leaves the selector's current systems alone.
					// createAlarmConfig stores null when every system was selected.
					if (selectedSystems != null && selectedSystems.length > 0) {
						getEngine().getAlarmSelector().setSelectedSystems(selectedSystems, true);
					}
				});
			}
		});
	}
	
	/**
	 * Create the application.
	 */
	public AlarmViewer() {
		// Passes null as the command line arguments to the main constructor.
		this(null);
	}
	
	@Override
	protected String getApplicationName() {
		return APPLICATION_NAME;
	}
	
	@Override
	protected String getHelpReferenceAppendix() {
		// Fragment appended to the help reference to point at this application's section.
		return "#studioAlarmViewer";
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		setSize(1000, 600);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Alarm Viewer");
		// Asks the selector to reload its contexts. The Navigate menu listens to the selector's
		// availableContexts property and rebuilds itself from the result.
		getEngine().getAlarmSelector().reloadContexts();
	}

	private JCheckBoxMenuItem getAlarmListMI() {
		// Lazily created, like most getters here. Its checked state mirrors whether the detail
		// list below the main divider is visible.
		if (alarmListMI == null) {
			alarmListMI = new JCheckBoxMenuItem("Show Alarm List");
			alarmListMI.setMnemonic('L');
			alarmListMI.addItemListener(ItemListenerAdapter.stateChanged((selected) -> {
				if (selected) {
					// The detail table gets the lower 35% of the split pane. The system table's
					// current selection is then pushed to the engine, and the engine's
					// selectedAlarmData listener fills the detail table.
					getMainSplitPane().setDividerLocation(0.65d);
					getEngine().setSelectedAlarmData(getAlarmSystemTable().getSelectedAlarmData());
				} else {
					// A proportional location of 1.0 moves the divider to the bottom and hides the
					// detail table.
					getMainSplitPane().setDividerLocation(1.d);
				}
			}));
			alarmListMI.setToolTipText("Show/Hide Detail Alarm List in the Bottom of the Window");
		}
		return alarmListMI;
	}

	private JCheckBoxMenuItem getSuspendMI() {
		if (suspendMI == null) {
			suspendMI = new JCheckBoxMenuItem("Suspend Display");
			suspendMI.setMnemonic('S');
			// The engine's suspended listener sets this item again. Setting a toggle item to its
			// current state fires no item event, so the round trip stops there.
			suspendMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setSuspended));
			suspendMI.setToolTipText("Suspend All Tables - No New Alarms Are Shown While Suspended");
		}
		return suspendMI;
	}

	@Override
	protected JMenuBar getApplicationMenuBar() {
		// menubar, fileMenu, helpMenu and the exit item come from the superclass. The bar is
		// assembled once and the same instance is returned afterwards.
		if (menubar == null) {
			menubar = super.getApplicationMenuBar();
			JMenuItem dropAlarmToFileMI = new JMenuItem("Drop Data To File...");
			dropAlarmToFileMI.setMnemonic('D');
			dropAlarmToFileMI.setToolTipText("Save Alarm Data to the Selected File");
			dropAlarmToFileMI.addActionListener((e) -> {
				if (getAlarmFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					File file = getAlarmFileChooser().getSelectedFile();
					// The visible alarms are read on the event dispatch thread before the work
					// moves to the executor, so only the file write runs off the Swing thread.
					Alarm[] alarms = getDetailAlarmTable().getVisibleAlarms();
					engine.getExecutorService().execute(() -> {
						engine.saveAlarms(alarms, file);
					});
				}
			});
			JMenuItem loggingMI = new JCheckBoxMenuItem("Logging");
			loggingMI.setMnemonic('L');
			loggingMI.setToolTipText("Log All Received Alarms");
			// An action listener fires on user clicks only, so the setSelected call on the next
			// line just mirrors the engine's logging flag without setting it again.
			loggingMI.addActionListener((e) -> getEngine().setLogging(loggingMI.isSelected()));
			loggingMI.setSelected(getEngine().isLogging());
			JMenuItem resetMI = new JMenuItem("Reset");
			resetMI.setMnemonic('R');
			// Ctrl+R triggers the reset.
			resetMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
			resetMI.setToolTipText("Reset the Current Selection");
			resetMI.addActionListener((e) -> getEngine().reset());
			JMenuItem loadTableLayoutMI = new JMenuItem("Load Table Layout...");
			loadTableLayoutMI.setMnemonic('L');
			loadTableLayoutMI.addActionListener((e) -> {
				if (getFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					// Any failure while loading the layout is reported through the engine instead
					// of escaping into the event dispatch thread. A null state leaves the current
					// layout unchanged.
					try {
						TableState state = getEngine().getConfigurationLoader().loadTableLayout(getFileChooser().getSelectedFile());
						if (state != null) {
							getDetailAlarmTable().setTableState(state);
						}
					} catch (Exception ex) {
						getEngine().reportException(ex);
					}
				}
			});
			loadTableLayoutMI.setToolTipText("Load Detail Alarm Table Layout from XML File");
			JMenuItem saveTableLayoutMI = new JMenuItem("Save Table Layout...");
			saveTableLayoutMI.setMnemonic('S');
			saveTableLayoutMI.addActionListener((e) -> {
				if (getFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
					getEngine().getConfigurationLoader().saveTableLayout(getFileChooser().getSelectedFile(), getDetailAlarmTable().getTableState());
				}
			});
			saveTableLayoutMI.setToolTipText("Save Detail Alarm Table Layou to XML File");
			
			JMenuItem saveSettings = new JMenuItem("Save Settings...");
			// Saves a snapshot of the current options built by createAlarmConfig, with the flag
			// false.
			saveSettings.addActionListener((e) ->  getEngine().saveSettings(createAlarmConfig(), false));
			
			JMenuItem revertSettings = new JMenuItem("Default Settings");
			// Passes no configuration and the flag true, the opposite combination to Save
			// Settings.
			revertSettings.addActionListener((e) ->  getEngine().saveSettings(null, true));
			
			// The file menu entries are added in this order, with null entries between the groups.
			Utilities.addToMenu(fileMenu, dropAlarmToFileMI, null, loggingMI, resetMI, null, loadTableLayoutMI, saveTableLayoutMI, null, saveSettings, revertSettings, null, getExitMenuItem());
			// Menus follow the inherited File menu in the order View, Options, Navigate and Help.
			menubar.add(getViewMenu());
			menubar.add(getOptionsMenu());
			menubar.add(getMachineMenu());
			menubar.add(helpMenu);
		}
		return menubar;
	}
	
	/**
	 * Rebuilds the Options menu from scratch, on creation and whenever the engine's
	 * showAcknowledgeOptions property changes. getOptionsMenu is called first, so the items added
	 * here already exist. When getOptionsMenu itself calls this method at the end of construction,
	 * the field is already set and no recursion occurs.
	 */
	private void refillOptionsMenu() {
		JMenu optionsMenu = getOptionsMenu();
		optionsMenu.removeAll();
		boolean show = engine.isShowAcknowledgeOptions();
		// The Acknowledge submenu and its separator appear only while the engine enables
		// acknowledge options.
		if (show) {
			optionsMenu.add(acknowledgeMenu);
			optionsMenu.addSeparator();
		}
		Utilities.addToMenu(optionsMenu, addToWatchTableMI , null, filterDialogMI, null, getSuspendMI(), getShowTerminatedAlarmsMI(), getCollapseEqualAlarmsMI(), getCollapseAlarmEventsMI(), null, getShowHiddenAlarmMI(), getSelectSystemMI(), null, playLocalSoundMI, testSoundMenu);
	}
	
	private JMenu getOptionsMenu() {
		if (optionsMenu == null) {
			// Assigned before anything else, so the nested call through refillOptionsMenu returns
			// this menu instead of building a second one.
			optionsMenu = new JMenu("Options");
			optionsMenu.setMnemonic('O');
			JMenuItem acknowledgeSelectedLocallyMI = new JMenuItem("Acknowledge Selected Locally");
			acknowledgeSelectedLocallyMI.setMnemonic('S');
			acknowledgeSelectedLocallyMI.addActionListener((e) -> getEngine().acknowledgeSelectedLocally());
			acknowledgeSelectedLocallyMI.setToolTipText("Acknowledge All Selected Alarms on Local Level");
			JMenuItem acknowledgeAllLocallyMI = new JMenuItem("Acknowledge All Locally");
			acknowledgeAllLocallyMI.setMnemonic('A');
			acknowledgeAllLocallyMI.addActionListener((e) -> getEngine().acknowledgeAllLocally());
			acknowledgeAllLocallyMI.setToolTipText("Acknowledge All Shown Alarms on Local Level");
			JMenuItem unAcknowledgeSelectedLocallyMI = new JMenuItem("Unacknowledge Selected Locally");
			unAcknowledgeSelectedLocallyMI.setMnemonic('U');
			unAcknowledgeSelectedLocallyMI.addActionListener((e) -> getEngine().unAcknowledgeSelectedLocally());
			unAcknowledgeSelectedLocallyMI.setToolTipText("Unacknowledge All Selectefd Alarms on Local Level");
			JMenuItem unAcknowledgeAllLocallyMI = new JMenuItem("Unacknowledge All Locally");
			unAcknowledgeAllLocallyMI.setMnemonic('N');
			unAcknowledgeAllLocallyMI.addActionListener((e) -> getEngine().unAcknowledgeAllLocally());
			unAcknowledgeAllLocallyMI.setToolTipText("Unacknowledge All Shown Alarms on Local Level");
			acknowledgeMenu = new JMenu("Acknowledge");
			acknowledgeMenu.add(acknowledgeSelectedLocallyMI);
			acknowledgeMenu.add(acknowledgeAllLocallyMI);
			acknowledgeMenu.addSeparator();
			acknowledgeMenu.add(unAcknowledgeSelectedLocallyMI);
			acknowledgeMenu.add(unAcknowledgeAllLocallyMI);

			addToWatchTableMI = new JMenuItem("Add To Watch Table...");
			addToWatchTableMI.addActionListener((e) -> {
				// The dialog is shown first and then prefilled with the selected context and three
				// empty values.
				getAddToWatchTableDialog().setVisible(true);
				getAddToWatchTableDialog().setValues(getEngine().getAlarmSelector().getSelectedContext(), "", "", "");
				getAddToWatchTableDialog().toFront();
			});
			addToWatchTableMI.setToolTipText("Add Property To Alarm Watch Table");
			filterDialogMI = new JMenuItem("Open Filter Dialog...");
			filterDialogMI.addActionListener((e) -> {
				getFilterDialog().setVisible(true);
				getFilterDialog().requestFocus();
				getFilterDialog().toFront();
			});
			filterDialogMI.setToolTipText("Show Filter Dialog");

			playLocalSoundMI = new JCheckBoxMenuItem("Sound Notifications (local)");
			playLocalSoundMI.setMnemonic('N');
			// An item listener fires on programmatic setSelected as well, so applySettings and the
			// next line's sync both reach the engine.
			playLocalSoundMI.addItemListener((e) -> getEngine().setLocalSoundNotifications(e.getStateChange() == ItemEvent.SELECTED));
			playLocalSoundMI.setToolTipText("Play Sound Notifications When New Alarm Arrives");
			playLocalSoundMI.setSelected(getEngine().isLocalSoundNotifications());

			testSoundMenu = new JMenu("Test Sound (local)");
			testSoundMenu.setMnemonic('T');

			JMenuItem testFatalMI = new JMenuItem("Fatal");
			testFatalMI.setMnemonic('F');
			// Each test entry plays its clip through the engine's audio player, whatever the sound
			// notification setting.
			testFatalMI.addActionListener((e) -> getEngine().getAudioPlayer().playFatalClip());
			JMenuItem testErrorMI = new JMenuItem("Error");
			testErrorMI.setMnemonic('E');
			testErrorMI.addActionListener((e) -> getEngine().getAudioPlayer().playErrorClip());
			JMenuItem testWarningMI = new JMenuItem("Warning");
			testWarningMI.setMnemonic('W');
			testWarningMI.addActionListener((e) -> getEngine().getAudioPlayer().playWarningClip());

			testSoundMenu.add(testFatalMI);
			testSoundMenu.add(testErrorMI);
			testSoundMenu.add(testWarningMI);
			refillOptionsMenu();
		}
		return optionsMenu;
	}
	
	private JMenuItem getShowTerminatedAlarmsMI() {
		if (showTerminatedAlarmsMI == null) {
			// Checked means terminated alarms are excluded, so the item's state is the inverse of
			// the engine's includeTerminatedAlarms.
			showTerminatedAlarmsMI = new JCheckBoxMenuItem("Show Active Alarms Only");
			showTerminatedAlarmsMI.setMnemonic('A');
			// The not adapter forwards the inverted checked state to the engine.
			showTerminatedAlarmsMI.addItemListener(ItemListenerAdapter.not(getEngine()::setIncludeTerminatedAlarms));
			showTerminatedAlarmsMI.addItemListener(ItemListenerAdapter.stateChanged((selected) -> getActiveAlarmsLabel().setText(selected.booleanValue() ? AL_SHOW_ACTIVE_ONLY : AL_SHOW_ALL)));
			showTerminatedAlarmsMI.setToolTipText("Show Also Terminated Alarms beside Active Ones");
			// A new item starts unchecked, so this call fires the two listeners only when the
			// engine currently excludes terminated alarms.
			showTerminatedAlarmsMI.setSelected( ! getEngine().isIncludeTerminatedAlarms());
		}
		return showTerminatedAlarmsMI;
	}
	
	private JMenuItem getShowHiddenAlarmMI() {
		if (showHiddenAlarmMI == null) {
			showHiddenAlarmMI = new JCheckBoxMenuItem("Show Hidden Systems");
			showHiddenAlarmMI.setMnemonic('H');
			showHiddenAlarmMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setShowHiddenAlarms));
			showHiddenAlarmMI.setToolTipText("Show Hidden Alarm Systems");
			// The new item is already unchecked, so no event fires and the engine keeps its own
			// value.
			showHiddenAlarmMI.setSelected(false);
		}
		return showHiddenAlarmMI;
	}

	private JMenuItem getSelectSystemMI() {
		if (selectSystemsMI == null) {
			selectSystemsMI = new JMenuItem("Select Alarm Systems");
			selectSystemsMI.addActionListener((e) -> {
				// The selector dialog is refreshed with the available and currently selected
				// systems on every open.
				getAlarmSystemSelector().setAvailable(getEngine().getAlarmSelector().getAvailableSystems());
				getAlarmSystemSelector().setSelected(getEngine().getAlarmSelector().getSelectedSystems());
				getAlarmSystemSelector().setVisible(true);
				// The selection is read back as soon as setVisible returns and is applied to the
				// selector with the flag true.
				getEngine().getAlarmSelector().setSelectedSystems(getAlarmSystemSelector().getSelected(), true);
			});
		}
		return selectSystemsMI;
	}

	private AlarmSystemSelector getAlarmSystemSelector() {
		if (alarmSystemSelector == null) {
			// Created once with this frame as owner and reused on later opens.
			alarmSystemSelector = new AlarmSystemSelector(this);
		}
		return alarmSystemSelector;
	}
	
	private JMenuItem getCollapseEqualAlarmsMI() {
		if (collapseEqualAlarmsMI == null) {
			collapseEqualAlarmsMI = new JCheckBoxMenuItem("Collapse Equal Alarms");
			collapseEqualAlarmsMI.setMnemonic('C');
			collapseEqualAlarmsMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setCollapseEqualAlarms));
			collapseEqualAlarmsMI.setToolTipText("Only the Last Alarm From Each Server/Device/Code Is Shown");
			// Collapsing is editable only when terminated alarms are included or the engine is not
			// live. In the remaining case, live with active alarms only, the item is disabled and
			// shown checked.
			boolean enabled = engine.isIncludeTerminatedAlarms() || !engine.isLive();
			// Calls the getter from inside itself, which returns the field just assigned instead
			// of recursing.
			getCollapseEqualAlarmsMI().setEnabled(enabled);
			// setSelected still fires the item listener on a disabled item, so a forced check also
			// sets the engine flag to true.
			getCollapseEqualAlarmsMI().setSelected(enabled ? getEngine().isCollapseEqualAlarms() : true);
		}
		return collapseEqualAlarmsMI;
	}
	
	private JMenuItem getCollapseAlarmEventsMI() {
		if (collapseAlarmEventsMI == null) {
			collapseAlarmEventsMI = new JCheckBoxMenuItem("Collapse Alarm Events");
			collapseAlarmEventsMI.setMnemonic('E');
			collapseAlarmEventsMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setCollapseAlarmEvents));
			collapseAlarmEventsMI.setToolTipText("Only the Last Alarm From Each Alarm Event Is Shown");
			// Same enable rule and forced check as the collapse equal alarms item.
			boolean enabled = engine.isIncludeTerminatedAlarms() || !engine.isLive();
			getCollapseAlarmEventsMI().setEnabled(enabled);
			getCollapseAlarmEventsMI().setSelected(enabled ? getEngine().isCollapseAlarmEvents() : true);
		}
		return collapseAlarmEventsMI;
	}

	private JMenu getViewMenu() {
		if (viewMenu == null) {
			viewMenu = new JMenu("View");
			viewMenu.setMnemonic('V');
			// Starts unchecked; applySettings sets both this item and the detail table's extended
			// view from the saved configuration.
			extendedGridMI = new JCheckBoxMenuItem("Show Extended Grid");
			extendedGridMI.setMnemonic('G');
			extendedGridMI.addItemListener(ItemListenerAdapter.stateChanged(getDetailAlarmTable()::setExtendedView));
			extendedGridMI.setToolTipText("Extend the Grid of the Detail Alarm Table");
			showRegionsMI = new JCheckBoxMenuItem("Show Regions");
			showRegionsMI.setMnemonic('S');
			showRegionsMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine()::setShowAlarmRegions));
			showRegionsMI.setSelected(getEngine().isShowAlarmRegions());
			showRegionsMI.setToolTipText("Show Alarm Regions Panel");
			JMenuItem alarmDefinitionsMI = new JMenuItem("Alarm Definitions...");
			alarmDefinitionsMI.setMnemonic('D');
			alarmDefinitionsMI.addActionListener((e) -> {
				getAlarmDefinitionsDialog().setVisible(true);
				getAlarmDefinitionsDialog().requestFocus();
				getAlarmDefinitionsDialog().toFront();
			});
			alarmDefinitionsMI.setToolTipText("Show Alarm Definitions Dialog");
			alwaysOnTopMI = new JCheckBoxMenuItem("Always On Top");
			alwaysOnTopMI.setMnemonic('A');
			// Uses an action listener, which is why applySettings calls setAlwaysOnTop itself.
			alwaysOnTopMI.addActionListener((e) -> setAlwaysOnTop(alwaysOnTopMI.isSelected()));
			alwaysOnTopMI.setToolTipText("The AlarmViewer is Always the Top Window on the Screen");

			Utilities.addToMenu(viewMenu, getAlarmListMI(), extendedGridMI, showRegionsMI, null, alarmDefinitionsMI, null, alwaysOnTopMI);
		}
		return viewMenu;
	}

	private JMenu getMachineMenu() {
		if (machineMenu == null) {
			machineMenu = new JMenu("Navigate");
			machineMenu.setMnemonic('N');
			importantContextsOnlyMI = new JCheckBoxMenuItem("Important Only");
			importantContextsOnlyMI.setActionCommand("importantContexts");
			importantContextsOnlyMI.setToolTipText("Show Only Important Contexts or Load All Contexts");
			// The listener is attached before the item is checked, so checking it on the next line
			// tells the selector to load only important contexts.
			importantContextsOnlyMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getAlarmSelector()::setImportantContextsOnly));
			importantContextsOnlyMI.setSelected(true);
			
			// The menu rebuilds whenever the selector publishes new available contexts. It is
			// filled at once if contexts are already known.
			getEngine().getAlarmSelector().addPropertyChangeListener("availableContexts", PropertyChangeListenerAdapter.p(this::fillUpMachineMenu));
			String[] contexts = getEngine().getAlarmSelector().getAvailableContexts();
			if (contexts != null) {
				fillUpMachineMenu(contexts);
			}
		}
		return machineMenu;
	}
	
	/**
	 * Replaces all Navigate items with one radio item per context, grouped so that only one can be
	 * checked. Null input keeps the current items.
	 */
	private void fillUpMachineMenu(String[] contexts) {
		if (contexts == null) {
			return;
		}
		try {
			getMachineMenu().removeAll();
			ButtonGroup buttonGroup = new ButtonGroup();
			String selectedContext = getEngine().getAlarmSelector().getSelectedContext();
			for (String name : contexts) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
				item.addActionListener((e) -> getEngine().getAlarmSelector().setSelectedContext(name));
				item.setActionCommand(name);
				buttonGroup.add(item);
				getMachineMenu().add(item);
				// With no selected context, the first name is checked and becomes the selector's
				// context, and later names then fail to match. For example, ["A","B"] with null
				// selects A, and with "B" selects B. A selected name missing from the list leaves
				// every item unchecked and the selector unchanged.
				if (selectedContext == null || name.equals(selectedContext)) {
					item.setSelected(true);
					getEngine().getAlarmSelector().setSelectedContext(name);
					selectedContext = name;
				}
			}
			// The important-only toggle is appended again because removeAll removed it.
			getMachineMenu().addSeparator();
			getMachineMenu().add(importantContextsOnlyMI);
		} catch (Exception exception) {
			// Any failure during the rebuild is reported through the engine instead of
			// propagating.
			getEngine().reportException(exception);
		}
	}

	private AddToWatchTableDialog getAddToWatchTableDialog() {
		if (addToWatchTableDialog == null) {
			addToWatchTableDialog = new AddToWatchTableDialog(getEngine());
			addToWatchTableDialog.setLocationRelativeTo(this);
		}
		return addToWatchTableDialog;
	}

	private AlarmHistoryPopper getAlarmDefinitionsDialog() {
		if (alarmDefinitionsDialog == null) {
			alarmDefinitionsDialog =  new AlarmHistoryPopper(getEngine());
			alarmDefinitionsDialog.setLocationRelativeTo(this);
			// The dialog is given the engine's alarm descriptors once, at creation.
			alarmDefinitionsDialog.setAlarmDescriptors(getEngine().getAlarmDescriptors());
			alarmDefinitionsDialog.addWindowListener(new WindowAdapter() {
				// Alarm definitions are reloaded on the first activation after the dialog was
				// closed. The flag starts true, so the first activation loads them, and later
				// activations skip the load until a windowClosed event resets it.
				boolean closed = true;
				@Override
				public void windowActivated(WindowEvent e) {
					if (closed) {
						getEngine().getAlarmSelector().loadAlarmDefinitions();
					}
					closed = false;
				}
				@Override
				public void windowClosed(WindowEvent e) {
					closed = true;
				}
			});
		}
		return alarmDefinitionsDialog;
	}

	/**
	 * This method initializes contentPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	@Override
	protected JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			
			// Row 0 holds the context label and the suspended label; the suspended label takes the
			// horizontal slack.
			contentPanel.add(getContextLabel(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 5, 5, 0, 5));
			contentPanel.add(getSuspendedLabel(), Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5, 5, 0, 5));
			
			// The main split pane spans both columns of row 1 and receives all the extra space.
			contentPanel.add(getMainSplitPane(), Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 0, 0, 0));
		}
		return contentPanel;
	}
	
	private JLabel getContextLabel() {
		if (contextLabel == null) {
			contextLabel = new JLabel("Alarms for: N/A");
			// The label font is scaled by 2.3, so a 12 point font becomes 27.6 points.
			contextLabel.setFont(contextLabel.getFont().deriveFont(contextLabel.getFont().getSize() * 2.3f));
		}
		return contextLabel;
	}

	private JLabel getSuspendedLabel() {
		if (suspendedLabel == null) {
			suspendedLabel = new JLabel();
			suspendedLabel.setFont(suspendedLabel.getFont().deriveFont(suspendedLabel.getFont().getSize() * 2.0f));
		}
		return suspendedLabel;
	}
	
	private JSplitPane getMainSplitPane() {
		if (mainSplitPane == null) {
			// The archive split pane sits on top and the detail alarm table below. A resize weight
			// of 1 gives all extra height to the top, so the detail table keeps its height when
			// the window grows.
			mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainSplitPane.setOneTouchExpandable(true);
			mainSplitPane.setTopComponent(getArchiveSplitPane());
			mainSplitPane.setBottomComponent(getDetailAlarmTable());
			mainSplitPane.setResizeWeight(1.d);
			mainSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, (e) -> {
				// The item is checked only while more than 25 pixels remain below the divider. For
				// example, height 610, divider size 10 and location 570 leave 30 pixels, so the
				// item is checked; location 580 leaves 20, so it is unchecked.
				getAlarmListMI().setSelected( mainSplitPane.getHeight() - mainSplitPane.getDividerSize()-mainSplitPane.getDividerLocation() > 25);
			});
			// Deferred until after the first layout, because the pane's height is still zero
			// before it. The list starts hidden, and 65% of the usable height is stored as the
			// one-touch restore position: (610 - 10) * 0.65 = 390.
			SwingUtilities.invokeLater(() -> {
				mainSplitPane.setDividerLocation(1.d);
				mainSplitPane.setLastDividerLocation((int) ((mainSplitPane.getHeight() - mainSplitPane.getDividerSize()) * 0.65d));
			});
		}
		return mainSplitPane;
	}

	private JSplitPane getArchiveSplitPane() {
		if (archiveSplitPane == null) {
			// A default JSplitPane splits horizontally, with the alarm panel on the left and the
			// archive panel on the right.
			archiveSplitPane = new JSplitPane();
			archiveSplitPane.setOneTouchExpandable(true);
			archiveSplitPane.setLeftComponent(getAlarmPanel());
			archiveSplitPane.setRightComponent(getArchivePanel());
			archiveSplitPane.setResizeWeight(1.d);
			archiveSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, (e) -> {
				// The browser is live while the archive side is narrower than 25 pixels. For
				// example, width 1000, divider 10 and location 980 leave 10 pixels, which means
				// live; location 600 leaves 390, which means archive.
				getDisplayBrowser().setLive(archiveSplitPane.getWidth() - archiveSplitPane.getDividerSize() - archiveSplitPane.getDividerLocation() < 25);
			});
			SwingUtilities.invokeLater(() -> {
				// Starts fully collapsed, that is in live mode, with 65% of the usable width as
				// the one-touch restore position.
				archiveSplitPane.setDividerLocation(1.d);
				archiveSplitPane.setLastDividerLocation((int) ((archiveSplitPane.getWidth() - archiveSplitPane.getDividerSize()) * 0.65d));
			});
		}
		return archiveSplitPane;
	}

	private JPanel getArchivePanel() {
		if (archivePanel == null) {
			archivePanel = new JPanel(new GridBagLayout());
			archivePanel.add(getDateSelector(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, 5, 2, 5, 5));
			archivePanel.add(getSeverityCounterPanel(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 5, 5, 5, 2));
			// A zero minimum size lets the divider close the archive panel completely.
			archivePanel.setMinimumSize(new Dimension(0, 0));
		}
		return archivePanel;
	}
	
	private SeverityCounterPanel getSeverityCounterPanel() {
		if (severityCounterPanel == null) {
			severityCounterPanel = new SeverityCounterPanel();
			// The counter panel starts with the engine's current severity filter selected.
			severityCounterPanel.setSelectedSeverity(getEngine().getSeverityFilter());
		}
		return severityCounterPanel;
	}

	private JPanel getAlarmPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel(new GridBagLayout());

			JPanel northPanel = new JPanel(new GridBagLayout());
			// getAcopSpider comes from the superclass. It is pinned to 50 by 50 pixels so the
			// layout cannot stretch it.
			Utilities.setFixedSize(getAcopSpider(), new Dimension(50, 50));

			// The severity table, the spider and the display browser share row 1, and only the
			// table takes horizontal slack.
			northPanel.add(getAlarmSeverityTable(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 7, 0, 2, 2));
			northPanel.add(getAcopSpider(), Utilities.gbc(1, 1, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 7, 2, 2, 2));
			northPanel.add(getDisplayBrowser(), Utilities.gbc(2, 1, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL, 0, 2, 0, 0));
			
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(getTimeLabel(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 2));
			panel.add(getSeverityLabel(), Utilities.gbc(1, 0, 1, 1, 0.D, 0.D, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 20, 0, 0));
			panel.add(getNumAlarmsLabel(), Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 20, 0, 0));
			panel.add(getActiveAlarmsLabel(), Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 20, 0, 0));
			panel.add(getDisabledAlarmsLabel(), Utilities.gbc(4, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 0, 0));
			// The status labels sit in their own panel, which spans all three columns under row 1.
			northPanel.add(panel, Utilities.gbc(0, 2, 3, 1, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 0, 2, 2, 0));
			
			// Top to bottom: alarm regions, the severity row with status labels, and the alarm
			// system table, which takes all remaining height.
			mainPanel.add(getAlarmRegionsDisplayer(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 4, 11, 0, 11));
			mainPanel.add(northPanel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 11, 2, 11));
			mainPanel.add(getAlarmSystemTable(), Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, 2, 11, 11, 11));
			mainPanel.setMinimumSize(new Dimension(0, 0));
		}
		return mainPanel;
	}
	
	private DisplayBrowser getDisplayBrowser() {
		if (displayBrowser == null) {
			displayBrowser = new DisplayBrowser();
			// The browser's live property flows to the engine, which publishes its own live
			// property to the listener in getEngine.
			displayBrowser.addPropertyChangeListener("live", PropertyChangeListenerAdapter.p(getEngine()::setLive));
		}
		return displayBrowser;
	}

	private AlarmViewerDateSelector getDateSelector() {
		if (dateSelector == null) {
			dateSelector = new AlarmViewerDateSelector();
			// The listener is attached before the initial span is set, so the engine also receives
			// that initial value if the selector reports it as a change.
			dateSelector.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getEngine()::setSelectedDateSpan));
			dateSelector.setSelectedDateSpan(engine.getSelectedDateSpan());
		}
		return dateSelector;
	}
	/**
	 * This method initializes severityLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getSeverityLabel() {
		if (severityLabel == null) {
			severityLabel = new JLabel("");
			// Status labels in this row use fonts scaled by 1.3.
			severityLabel.setFont(severityLabel.getFont().deriveFont(severityLabel.getFont().getSize() * 1.3f));
			severityLabel.setToolTipText("Currently Selected Severity");
		}
		return severityLabel;
	}

	private JLabel getNumAlarmsLabel() {
		if (numAlarmsLabel == null) {
			numAlarmsLabel = new JLabel(AL_SELECTED_TOTAL + "0/0");
			numAlarmsLabel.setFont(numAlarmsLabel.getFont().deriveFont(numAlarmsLabel.getFont().getSize() * 1.3f));
			numAlarmsLabel.setToolTipText("Number of All Alarms");
		}
		return numAlarmsLabel;
	}

	private JLabel getTimeLabel() {
		if (timeLabel == null) {
			timeLabel = new JLabel("N/A");
			timeLabel.setFont(timeLabel.getFont().deriveFont(timeLabel.getFont().getSize() * 1.3f));
			timeLabel.setToolTipText("Timestamp of the Last Update of Alarm Tables");
		}
		return timeLabel;
	}

	private JLabel getActiveAlarmsLabel() {
		if (activeAlarmsLabel == null) {
			activeAlarmsLabel = new JLabel(AL_SHOW_ACTIVE_ONLY);
			activeAlarmsLabel.setFont(activeAlarmsLabel.getFont().deriveFont(activeAlarmsLabel.getFont().getSize() * 1.3f));
			activeAlarmsLabel.setToolTipText("Indication If Only Active Alarms Are Visible or Terminated Are Also Included");
		}
		return activeAlarmsLabel;
	}
	
	private JLabel getDisabledAlarmsLabel() {
		if (disabledAlarmsLabel == null) {
			disabledAlarmsLabel = new JLabel("");
			disabledAlarmsLabel.setFont(disabledAlarmsLabel.getFont().deriveFont(disabledAlarmsLabel.getFont().getSize() * 1.3f));
			disabledAlarmsLabel.setToolTipText("The Number of Disabled Alarms in the Machine");
		}
		return disabledAlarmsLabel;
	}

	/**
	 * This method initializes alarmSeverityTable
	 * 
	 * @return de.pellerio.tine.apps.alarmview.AlarmSeverityTable
	 */
	private AlarmSeverityTable getAlarmSeverityTable() {
		if (alarmSeverityTable == null) {
			alarmSeverityTable = new AlarmSeverityTable();
			alarmSeverityTable.setAlarmDescriptors(getEngine().getAlarmDescriptors());
			// The table publishes the update time as a Long in milliseconds, formatted here with
			// getDateFormat.
			alarmSeverityTable.addPropertyChangeListener("lastUpdateTimestamp", PropertyChangeListenerAdapter.p((timestamp) -> getTimeLabel().setText(getDateFormat().format(new Date(((Long) timestamp).longValue())))));
			alarmSeverityTable.addPropertyChangeListener("selectedDescriptor", PropertyChangeListenerAdapter.<AlarmDescriptor>p((descriptor) -> {
				// The engine is told first. The label and detail table updates are queued for a
				// later turn of the event thread, and the detail table then reads the engine's
				// selected alarm data.
				getEngine().setSelectedAlarmDescriptor(descriptor);
				SwingUtilities.invokeLater(() -> {
						// The text is the severity name, then " Severity >= ", then the
						// descriptor's lower bound.
						getSeverityLabel().setText(descriptor.getSeverity().name() + " Severity >= " + descriptor.getLower());
						getDetailAlarmTable().setAlarmData(engine.getSelectedAlarmData());
				});
			}));
			// The initial timestamp and descriptor are applied by hand because the listeners only
			// see later changes.
			getTimeLabel().setText(getDateFormat().format(new Date(alarmSeverityTable.getLastUpdateTimestamp())));
			AlarmDescriptor desc = alarmSeverityTable.getSelectedDescriptor();
			getEngine().setSelectedAlarmDescriptor(desc);
			if (desc != null) {
				getSeverityLabel().setText(desc.getSeverity().name() + " Severity >= " + desc.getLower());
			}
		}
		return alarmSeverityTable;
	}
	
	private AlarmSystemTable getAlarmSystemTable() {
		if (alarmSystemTable == null) {
			alarmSystemTable = new AlarmSystemTable(getEngine());
			alarmSystemTable.setAlarmDescriptors(getEngine().getAlarmDescriptors());
			alarmSystemTable.addPropertyChangeListener("selectedAlarmData", PropertyChangeListenerAdapter.p(getEngine()::setSelectedAlarmData));
			alarmSystemTable.addPropertyChangeListener("suspended", PropertyChangeListenerAdapter.p(getEngine()::setSuspended));
			// When the system table reports that at least one row is selected, the alarm list item
			// is checked, which opens the detail list.
			alarmSystemTable.addPropertyChangeListener("atLeastOneSelected", PropertyChangeAdapter.condition((e) -> alarmSystemTable.isAtLeastOneSelected(), (e) -> getAlarmListMI().setSelected(true)));
		}
		return alarmSystemTable;
	}
	
	private AlarmDetailsTable getDetailAlarmTable() {
		if (detailAlarmTable == null) {
			detailAlarmTable = new AlarmDetailsTable();
			detailAlarmTable.setAlarmDescriptors(getEngine().getAlarmDescriptors());
			// Row selections in the detail table go to the selector, whose selectedAlarm listener
			// in getEngine updates the definitions dialog.
			detailAlarmTable.addPropertyChangeListener("selectedAlarm", PropertyChangeListenerAdapter.p(getEngine().getAlarmSelector()::setSelectedAlarm));
			// Context actions from the detail table are matched by command string to the
			// definitions dialog and to the three related applications.
			detailAlarmTable.addActionListener(ActionAdapter.command("OpenDef", (e) -> {
				getAlarmDefinitionsDialog().setVisible(true);
				getAlarmDefinitionsDialog().requestFocus();
				getAlarmDefinitionsDialog().toFront();
			}));
			detailAlarmTable.addActionListener(ActionAdapter.command("OpenFEC", (e) -> openFEC()));
			detailAlarmTable.addActionListener(ActionAdapter.command("OpenOperationHistory", (e) -> openOH()));
			detailAlarmTable.addActionListener(ActionAdapter.command("OpenEventArchiveViewer", (e) -> openEAV()));
			detailAlarmTable.setMinimumSize(new Dimension(0, 0));
			// The table is collapsed when either collapse option is on in the engine.
			detailAlarmTable.setCollapsed(engine.isCollapseAlarmEvents() || engine.isCollapseEqualAlarms());
		}
		return detailAlarmTable;
	}
	
	private AlarmRegionsDisplayer getAlarmRegionsDisplayer() {
		if (alarmRegionsDisplayer == null) {
			alarmRegionsDisplayer = new AlarmRegionsDisplayer();
		}
		return alarmRegionsDisplayer;
	}

	private FilterDialog getFilterDialog() {
		if (filterDialog == null) {
			filterDialog = new FilterDialog(this);
			// Filters edited in the dialog go to the engine, whose filters listener passes them on
			// to the detail table.
			filterDialog.addPropertyChangeListener("filters", PropertyChangeListenerAdapter.p(getEngine()::setFilters));
			filterDialog.setLocationRelativeTo(this);
		}
		return filterDialog;
	}
	
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			// Directories are accepted so the user can navigate. Files match by a case-insensitive
			// .xml suffix.
			FileFilter configFilter = new SimpleFileFilter("Table layout file (.xml)", (file) -> file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".xml"));
			fileChooser.addChoosableFileFilter(configFilter);
			fileChooser.setFileFilter(configFilter);
		}
		return fileChooser;
	}
	
	private JFileChooser getAlarmFileChooser() {
		if (alarmFileChooser == null) {
			alarmFileChooser = new JFileChooser();
			// Same filter rule as the layout chooser, but for .txt files.
			FileFilter configFilter = new SimpleFileFilter("Text File (.txt)", (file) -> file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".txt"));
			alarmFileChooser.addChoosableFileFilter(configFilter);
			alarmFileChooser.setFileFilter(configFilter);
		}
		return alarmFileChooser;
	}
	
	private DateFormat getDateFormat() {
		if (dateFormat == null) {
			// The pattern has weekday, month, day and time but no year.
			dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss");
		}
		return dateFormat;
	}
	
	@Override
	protected void setGUIBlocked(boolean b) {
		super.setGUIBlocked(b);
		// Each getter here builds its component if it does not exist yet, so blocking the GUI also
		// creates every listed part.
		Arrays.asList(getContentPanel(), getAlarmSeverityTable(), getAlarmSystemTable(), getDateSelector(), getDetailAlarmTable(), getDisplayBrowser(), getMachineMenu(), getViewMenu(), getOptionsMenu(), getAlarmPanel(), getSuspendMI(), getArchiveSplitPane(), getSeverityCounterPanel())
		.forEach((component) -> {
			component.setEnabled( ! b);
		});
		// The filter dialog is created here if needed and follows the same blocked state.
		getFilterDialog().setEnabled( ! b);
	}
	
	/**
	 * Each related application is launched once with the selected context, and the instance is
	 * reused afterwards.
	 */
	private FECRemoteControl appFECRC;
	private OperationHistoryViewer appOH;
	private EventArchiveViewer appEAV;
	private void openFEC() {
		if (appFECRC == null) {
			appFECRC = (FECRemoteControl) Launcher.launch(FECRemoteControl.class, new String[] { engine.getAlarmSelector().getSelectedContext() });
		} else {
			// On reuse, only the FEC window is switched to the current context; the other two are
			// just shown again.
			appFECRC.getEngine().setSelectedContext(engine.getAlarmSelector().getSelectedContext());
			appFECRC.setVisible(true);
		}
	}
	private void openOH() {
		if (appOH == null) {
			appOH = (OperationHistoryViewer) Launcher.launch(OperationHistoryViewer.class, new String[] { engine.getAlarmSelector().getSelectedContext() });
		} else {
			appOH.setVisible(true);
		}
	}
	private void openEAV() {
		if (appEAV == null) {
			appEAV = (EventArchiveViewer) Launcher.launch(EventArchiveViewer.class, new String[] { engine.getAlarmSelector().getSelectedContext() });
		} else {
			appEAV.setVisible(true);
		}
	}
	
	@Override
	protected String getURL() {
		// Appends this application's page name to the base URL from the superclass.
		return super.getURL() + "AlarmViewer.html";
	}

	private AlarmConfiguration createAlarmConfig() {
		String[] alarmSystems = getEngine().getAlarmSelector().getSelectedSystems();
		String[] available = getEngine().getAlarmSelector().getAvailableSystems();
		// When the selected count equals the available count, the selection is saved as null, and
		// applySettings then leaves the system selection alone on load.
		if (alarmSystems != null && alarmSystems.length == available.length) {
			alarmSystems = null;
		}
		// The argument order must match the AlarmConfiguration constructor, since every flag is a
		// positional boolean.
		return new AlarmConfiguration(
				getEngine().isIncludeTerminatedAlarms(),
				getEngine().isShowHiddenAlarms(),
				alarmSystems,
				getEngine().isLocalSoundNotifications(),
				isAlwaysOnTop(),
				getAlarmListMI().isSelected(),
				getDetailAlarmTable().isExtendedView(),
				getEngine().isShowAcknowledgeOptions(),
				getEngine().isCollapseEqualAlarms(),
				getEngine().isCollapseAlarmEvents(),
				getEngine().isShowAlarmRegions()
		);
	}
	
	/**
	 * These initializers read the engine field directly, so the engine must already exist when
	 * they run, which is after the superclass constructor. They keep the options from before the
	 * last switch to archive mode, for the live listener to restore.
	 */
	private boolean prevTerminated = ! engine.isIncludeTerminatedAlarms();
	private boolean prevCollapseEqual = engine.isCollapseEqualAlarms();
	private boolean prevCollapseEvents = engine.isCollapseAlarmEvents();

	@Override
	public AlarmEngine getEngine() {
		// The field is assigned before any listener is registered, so getters that call getEngine
		// while being built get this instance instead of recursing.
		if (engine == null) {
			engine = new AlarmEngine(this);
			// New active alarm data always refreshes the system table, but it reaches the engine's
			// selected data only while the alarm list item is checked.
			engine.getAlarmSelector().addPropertyChangeListener("activeAlarmData", PropertyChangeListenerAdapter.p(getAlarmSystemTable()::setAlarmData));
			engine.getAlarmSelector().addPropertyChangeListener("activeAlarmData", PropertyChangeAdapter.condition((e) -> getAlarmListMI().isSelected(), PropertyChangeListenerAdapter.p(getEngine()::setSelectedAlarmData)));
			// Creating this listener also creates the definitions dialog.
			engine.getAlarmSelector().addPropertyChangeListener("alarmDefinitions", PropertyChangeListenerAdapter.p(getAlarmDefinitionsDialog()::updateAlarmDefinitions));
			engine.getAlarmSelector().addPropertyChangeListener("selectedAlarm", PropertyChangeListenerAdapter.<Alarm[]>p((selectedAlarms) -> {
				if (getAlarmDefinitionsDialog().isVisible()) {
					getEngine().getAlarmSelector().loadAlarmDefinitions();
				}
				// The dialog's parent alarm is the first selected alarm, or null when the
				// selection is null or empty.
				getAlarmDefinitionsDialog().setParentAlarm(selectedAlarms == null || selectedAlarms.length == 0 ? null : selectedAlarms[0]);
			}));
			engine.getAlarmSelector().addPropertyChangeListener("selectedContext", PropertyChangeListenerAdapter.s((context) -> {
				// A null or empty context resets the title and the context label to their
				// defaults.
				if (context == null || context.isEmpty()) {
					setTitle(APPLICATION_NAME);
					getContextLabel().setText("Alarms for: N/A");
				} else {
					setTitle(APPLICATION_NAME + ":   " + context);
					getContextLabel().setText("Alarms for: " + context);
				}
				// getItem returns null for the separator, hence the null check. The loop stops at
				// the first item whose action command equals the context, and checking it clears
				// the other radio items through their button group.
				for (int i = 0; i < getMachineMenu().getItemCount(); i++) {
					JMenuItem item = getMachineMenu().getItem(i);
					if (item != null && item.getActionCommand().equals(context)) {
						item.setSelected(true);
						return;
					}
				}
			}));
			// A change in the total count updates both the severity counters and the counter
			// label, and the label re-reads the selected count.
			engine.getAlarmSelector().addPropertyChangeListener("totalNumberOfAlarms", PropertyChangeListenerAdapter.p(getSeverityCounterPanel()::setCounter));
			engine.getAlarmSelector().addPropertyChangeListener("totalNumberOfAlarms", PropertyChangeListenerAdapter.i((total) -> getNumAlarmsLabel().setText(AL_SELECTED_TOTAL + engine.getAlarmSelector().getSelectedNumberOfAlarms() + "/" + total)));
			engine.getAlarmSelector().addPropertyChangeListener("selectedNumberOfAlarms", PropertyChangeListenerAdapter.i((selected) -> getNumAlarmsLabel().setText(AL_SELECTED_TOTAL + selected + "/" + engine.getAlarmSelector().getTotalNumberOfAlarms())));
			// The disabled count is shown only when it is positive, for example "(2 Disabled)";
			// zero clears the label.
			engine.getAlarmSelector().addPropertyChangeListener("disabledNumberOfAlarms", PropertyChangeListenerAdapter.i((disabled) -> getDisabledAlarmsLabel().setText(disabled.intValue() > 0 ? "(" + disabled + " " + AL_DISABLED + ")" : "")));
			// New alarm regions are passed to the regions displayer.
			engine.getAlarmSelector().addPropertyChangeListener("alarmRegions", PropertyChangeListenerAdapter.p(getAlarmRegionsDisplayer()::setAlarmRegions));
			engine.addPropertyChangeListener("live", PropertyChangeListenerAdapter.b((live) -> {
				getDisplayBrowser().setLive(live.booleanValue());
				// Going live restores the saved collapse flags and the active-only check, and
				// closes the archive pane.
				if (live.booleanValue()) {
					getEngine().setCollapseEqualAlarms(prevCollapseEqual);
					getEngine().setCollapseAlarmEvents(prevCollapseEvents);
					getArchiveSplitPane().setDividerLocation(1.d);
					getShowTerminatedAlarmsMI().setSelected(prevTerminated);
				} else {
					// Entering archive mode saves the current options, turns off collapse equal
					// alarms, includes terminated alarms by unchecking active-only, and opens the
					// archive pane at 65%.
					prevTerminated = getShowTerminatedAlarmsMI().isSelected();
					prevCollapseEqual = getEngine().isCollapseEqualAlarms();
					prevCollapseEvents = getEngine().isCollapseAlarmEvents(); 
					getEngine().setCollapseEqualAlarms(false);
					getShowTerminatedAlarmsMI().setSelected(false);
					getArchiveSplitPane().setDividerLocation(0.65d);
					// Unless the engine's start time is today, the date selector gets a span from
					// the start of today until now.
					if (engine.isStartTimeToday()) {
						getDateSelector().setSelectedDateSpan(engine.getSelectedDateSpan());
					} else  {
						Calendar calendar = GregorianCalendar.getInstance();
						DateSpanSelector.normalizeToBeginningOfDay(calendar);
						getDateSelector().setSelectedDateSpan(new DateSpan(calendar.getTime(), new Date()));
					}
				}
				// These controls are enabled only in live mode, while the severity counter panel
				// is enabled only in archive mode.
				Arrays.asList(getShowTerminatedAlarmsMI(), getSuspendMI(), getDateSelector(), getDetailAlarmTable(), getAlarmSystemTable(), getSuspendMI()).forEach((component) -> {
					component.setEnabled(live.booleanValue());
				});
				getSeverityCounterPanel().setEnabled( ! live.booleanValue());
				// Same enable rule as the collapse items: editable when terminated alarms are
				// included or the engine is not live.
				boolean enabled = engine.isIncludeTerminatedAlarms() || ! engine.isLive();
				Arrays.asList(getCollapseAlarmEventsMI(), getCollapseEqualAlarmsMI()).forEach((item) -> item.setEnabled(enabled));
				// When the items are editable, collapse equal mirrors the engine and alarm events
				// collapsing is switched on in the engine. Otherwise both items are forced
				// checked.
				if (enabled) {
					getCollapseEqualAlarmsMI().setSelected(engine.isCollapseEqualAlarms());
					engine.setCollapseAlarmEvents(true);
				} else {
					getCollapseEqualAlarmsMI().setSelected(true);
					getCollapseAlarmEventsMI().setSelected(true);
				}
			}));
			// The engine's selected alarm data always replaces the detail table's contents.
			engine.addPropertyChangeListener("selectedAlarmData", PropertyChangeListenerAdapter.<AlarmData[]>p(getDetailAlarmTable()::setAlarmData));
			engine.addPropertyChangeListener("suspended", PropertyChangeListenerAdapter.b(getDetailAlarmTable()::setSuspended));
			engine.addPropertyChangeListener("suspended", PropertyChangeListenerAdapter.b(getSuspendMI()::setSelected));
			engine.addPropertyChangeListener("suspended", PropertyChangeListenerAdapter.b(getAlarmSystemTable()::setSuspended));
			// While suspended, the label shows the time at which suspension began; resuming clears
			// it.
			engine.addPropertyChangeListener("suspended", PropertyChangeListenerAdapter.b((suspended) -> getSuspendedLabel().setText(suspended.booleanValue() ? "Updates Suspended: " + new Date() : "")));
			engine.addPropertyChangeListener("filters", PropertyChangeListenerAdapter.p(getDetailAlarmTable()::setFilters));
			engine.addPropertyChangeListener("severityFilter", PropertyChangeListenerAdapter.p(getDetailAlarmTable()::setSeverityFilter));
			// Every change to includeTerminatedAlarms reapplies the collapse enable rule, and the
			// items are shown checked whenever they are disabled.
			engine.addPropertyChangeListener("includeTerminatedAlarms", PropertyChangeListenerAdapter.b((include) -> {
				boolean enabled = include.booleanValue() || ! engine.isLive();
				getCollapseEqualAlarmsMI().setEnabled(enabled);
				getCollapseAlarmEventsMI().setEnabled(enabled);
				getCollapseEqualAlarmsMI().setSelected(enabled ? engine.isCollapseEqualAlarms() : true);
				getCollapseAlarmEventsMI().setSelected(enabled ? engine.isCollapseAlarmEvents() : true);
			}));
			// Shared by both collapse properties. It clears the detail selection before
			// recomputing the collapsed state from both engine flags.
			PropertyChangeListener collapseListener = PropertyChangeListenerAdapter.b((collapse) -> {
				getDetailAlarmTable().setSelectedAlarm((Alarm[]) null);
				getDetailAlarmTable().setCollapsed(engine.isCollapseAlarmEvents() || engine.isCollapseEqualAlarms());
			});
			engine.addPropertyChangeListener("collapseAlarmEvents", PropertyChangeListenerAdapter.b(getCollapseAlarmEventsMI()::setSelected));
			engine.addPropertyChangeListener("collapseAlarmEvents", collapseListener);
			engine.addPropertyChangeListener("collapseEqualAlarms", PropertyChangeListenerAdapter.b(getCollapseEqualAlarmsMI()::setSelected));
			engine.addPropertyChangeListener("collapseEqualAlarms", collapseListener);
			// Switching acknowledge options rebuilds the Options menu so that the Acknowledge
			// submenu appears or disappears.
			engine.addPropertyChangeListener("showAcknowledgeOptions", PropertyChangeListenerAdapter.p((e) -> refillOptionsMenu()));
			// The regions panel's visibility follows the engine's showAlarmRegions flag.
			engine.addPropertyChangeListener("showAlarmRegions", PropertyChangeListenerAdapter.b(getAlarmRegionsDisplayer()::setVisible));
		}
		return engine;
	}
	
}
