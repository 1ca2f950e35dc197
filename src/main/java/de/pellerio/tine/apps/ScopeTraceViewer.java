/*
 * Builds and runs the main Swing window of a scope trace viewer on top of a ScopeTraceEngine,
 * which holds the channels, data mode, polling and time span. Most widgets are made on first use
 * by their getters and stored in fields, so call order decides only when a widget is built. User
 * actions call into the engine, often through its executor service. The engine, its selector and
 * its event helper report back through property-change and channel listeners that update the three
 * trace charts, the trend chart, the tables and the selection lists on the Swing thread. Switching
 * between live, history and event mode shows and hides panels and resets the time span. Settings
 * move between the widgets and an STVConfiguration when saved, loaded or reset.
 */
package de.pellerio.tine.apps;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopConst;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.ChartOptionsPanel;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.chart.ScalePanel;
import de.pellerio.acop.displayers.chart.StyleComboRenderer;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.AutoSelectionListComboModel;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.KinoControlPanel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.CommonChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.SimpleFileFilter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.ChartConfiguration;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.evtarchview.Comment;
import de.pellerio.tine.apps.evtarchview.CommentDialog;
import de.pellerio.tine.apps.scopetraceview.AveragePanel;
import de.pellerio.tine.apps.scopetraceview.ChannelPolling;
import de.pellerio.tine.apps.scopetraceview.ChannelUnits;
import de.pellerio.tine.apps.scopetraceview.Configuration;
import de.pellerio.tine.apps.scopetraceview.DataMode;
import de.pellerio.tine.apps.scopetraceview.DataOptionDialog;
import de.pellerio.tine.apps.scopetraceview.HistoryChannel;
import de.pellerio.tine.apps.scopetraceview.PersistencePanel;
import de.pellerio.tine.apps.scopetraceview.ReferencePanel;
import de.pellerio.tine.apps.scopetraceview.STVConfiguration;
import de.pellerio.tine.apps.scopetraceview.STVTrendChart;
import de.pellerio.tine.apps.scopetraceview.ScopeKinoControlPanel;
import de.pellerio.tine.apps.scopetraceview.ScopeTraceEngine;
import de.pellerio.tine.apps.scopetraceview.Selector;
import de.pellerio.tine.apps.scopetraceview.SequencePanel;
import de.pellerio.tine.apps.scopetraceview.TraceChannel;
import de.pellerio.tine.apps.scopetraceview.TraceChart;
import de.pellerio.tine.apps.scopetraceview.TraceTable;
import de.pellerio.tine.apps.scopetraceview.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * This class implements the main ScopeTraceViewer functionality. It extends the
 * {@link AbstractFrame} class and is equipped with the {@link ScopeTraceEngine}
 * instance.
 */
public class ScopeTraceViewer extends AbstractFrame<ScopeTraceEngine> {

    private static final long serialVersionUID = 1L;

    /**
     * The motto
     */
    public static final String MOTTO = "     Motto: ...you just might find, you get what you need!";

    /**
     * The name of the viewer
     */
    public static final String APPLICATION_NAME = "Scope Trace Viewer";

    /**
     * Set by getEngine on its first call. A few click handlers read this field directly instead of
     * calling getEngine, so they rely on the engine having been built by then.
     */
    private ScopeTraceEngine engine;

    private JPanel contentPanel;
    private JTabbedPane controlTabPane;


    /**
     * The three trace charts that channels are routed to by their Charts value: traceChart1 for
     * Top, traceChart2 for Middle and traceChart3 for Bottom.
     */
    private TraceChart traceChart1, traceChart2, traceChart3;
    private STVTrendChart trendChart;
    /**
     * Lists the configurations the selector offers. Selecting a row here sets the selector's
     * configuration, and the selector's "selectedConfiguration" listener moves the selection back
     * here.
     */
    private JList<Configuration> configurationList;
    private JComboBox<String> devicesCombo;
    private JComboBox<Charts> chartCombo;
    private JButton addButton, addAllButton;
    private JButton selectButton;
    private JPanel historyPanel;
    /**
     * Holds the configurations used for the trend; only enabled while the "Configuration:" radio
     * button is chosen.
     */
    private JComboBox<Configuration> historyList;
    private JComboBox<Selector.DeviceProperty> trendDeviceCombo;
    /**
     * The two trend radio buttons pick the source of history channels: the selected configuration,
     * or a single device/property with a trace element index.
     */
    private JRadioButton trendConfRadioButton;
    private JRadioButton trendPropRadioButton;
    private JComboBox<String> trendIndexCombo;

    private JButton addTrendButton;
    private JPanel controlPanel;
    private JButton removeButton, removeAllButton;

    private JPanel liveButtonPanel;
    private JButton updateOnceButton;
    private JToggleButton pollButton;
    private JTextField pollField;
    /**
     * HW Rate, Poll and Update Once work as a set: each one turns the other modes off and sets a
     * different ChannelPolling value on the engine.
     */
    private JToggleButton hwRateButton;

    private JPanel dataModePanel;

    private JRadioButton liveRadioButton;
    private JRadioButton historyRadioButton;
    private JRadioButton eventRadioButton;
    /**
     * The layout used unless simpleMode is set: a split pane with the stacked charts on the left
     * and the control tabs on the right.
     */
    private JSplitPane normalModePanel;

    private JPanel simpleModePanel;
    private PersistencePanel persistencePanel;
    private ReferencePanel referencePanel;
    private AveragePanel averagePanel;
    private SequencePanel sequencePanel;
    private ViewPanel viewPanel;

    /**
     * The top scale panel is built here and wired to traceChart1. The middle and bottom ones are
     * taken from their charts' own visualization dialogs.
     */
    private ScalePanel topChartScalePanel;
    private ScalePanel middleChartScalePanel;
    private ScalePanel bottomChartScalePanel;
    private JButton topChartScaleButton;

    private DateSelector dateSelector;
    private ScalePanel trendChartScalePanel;
    private ChartOptionsPanel trendChartOptionsPanel;
    private KinoControlPanel kinoControlPanel;

    private JPanel multipleChartTab;
    private TraceTable traceTable;
    /**
     * A second table that receives the same channels as traceTable. It has no selection link to
     * the engine.
     */
    private TraceTable comparisonTraceTable;

    private JList<String> predefinedConfigurationsList;
    private JButton addPredefButton;
    private JButton selectPredefButton;
    private JButton compRemoveButton, compRemoveAllButton;
    private JLabel currentTimestampLabel;
    private JLabel currentSystemstampLabel;
    private JLabel referenceStampLabel;
    private JButton addEventButton;
    private JButton addEventForAllDevicesButton;
    private JButton refreshEventsButton;

    private JPanel eventPanel;
    private JComboBox<String> eventTriggerList;
    private JComboBox<String> eventPropertyList;
    private JList<Integer> eventList;
    private JPanel commentPanel;
    private JTextArea commentArea;
    private JButton commentUpdateButton;
    /**
     * An empty panel placed in the same grid cell as eventPanel. The two have opposite visibility,
     * so one of them always fills that cell.
     */
    private JPanel fakePanel;

    /**
     * A single shared instance, so the exact listener added to each channel in channelsAdded can
     * be removed again in channelsRemoved.
     */
    private PropertyChangeListener traceChannelListener;

    /**
     * Attached only to the channel the engine currently has selected. It is moved from the old to
     * the new channel when the selection changes.
     */
    private PropertyChangeListener selectedChannelListener;

    private JRadioButtonMenuItem xTimeScaleMI;
    private JRadioButtonMenuItem xArrayIndexMI;
    private JCheckBoxMenuItem showAxisTraceMI;
    private JCheckBoxMenuItem previewEventsMI;
    private JCheckBoxMenuItem loadImportantOnlyMI;
    private JPopupMenu eventPopup;
    private JMenu machineMenu;

    private JFileChooser fileChooser;

    /**
     * This enum represents the charts available in the user interface.
     */
    public enum Charts {
        /**
         * The top chart
         */
        Top,
        /**
         * The middle chart
         */
        Middle,
        /**
         * The bottom chart
         */
        Bottom;

        /**
         * The chart combo shows these values, so Top is labelled "Top (Default)" there, while
         * Middle and Bottom show their plain names.
         */
        @Override
        public String toString() {

            if (this == Top) {
                return "Top (Default)";
            }

            return super.toString();
        }

        /**
         * Get the short name of this enumeration item, i.e. just the name of the
         * enumeration item, without adornments, such as "Default"
         * 
         * @return the short name of this enumeration as string
         */
        public String getShortName() {
            // Always the bare constant name, for example "Top", even where toString adds the
            // "(Default)" suffix.
            return super.toString();
        }

        /**
         * Method to get appropriated <code>Charts</code> element from the given
         * String
         * 
         * @param parameter
         *            used in calculating of resulting <code>Charts</code>
         * @return a <code>Charts</code> element, according to the given parameter.
         */
        public static Charts getChart(String parameter) {
            // Only the first two characters are checked. For example "-Middle" and "-M" both give
            // Middle, while anything without one of the three prefixes (such as "-X" or "") falls
            // through to Top. A null parameter throws NullPointerException from startsWith.
            if (parameter.startsWith("-T")) {
                return Top;
            }
            if (parameter.startsWith("-M")) {
                return Middle;
            }
            if (parameter.startsWith("-B")) {
                return Bottom;
            }
            return Top;
        }
    }

    /**
     * Read only when the content panel and the two mode panels are first built.
     * applyPredefinedSettings sets it from "stv.simplemode", which takes effect only if that runs
     * before getContentPanel caches its panel.
     */
    private boolean simpleMode = false;
    private DataOptionDialog dataOptionsDialog;
    /**
     * Set by the data options dialog's "autoscale" command outside live mode. spanChanged then
     * skips one reload and clears the flag.
     */
    private boolean xAutoScale;
    /**
     * The first switch into HISTORY mode starts the span the engine's default number of days back.
     * Later switches start at the beginning of the current day.
     */
    private boolean firstTimeHistory = true;
    /**
     * Pattern for the event list rows, giving day, month and time without a year. SimpleDateFormat
     * is not thread-safe, and here it is used only by the list renderer.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd.MM. HH:mm:ss");

    /**
     * Construct a new instance of <code>ScopeTraceViewer</code>
     */
    public ScopeTraceViewer() {
        // Passes null so the superclass receives no command line arguments.
        this(null);
    }

    /**
     * Construct a new instance of <code>ScopeTraceViewer</code>
     * 
     * @param args
     *            the command line arguments
     */
    public ScopeTraceViewer(String[] args) {
        super(args);
        // Runs after the superclass constructor has finished, so the size, title and icon set here
        // override any it applied.
        initialize();
    }


    /**
     * Sets a fixed start size of 1130 by 800 pixels. Closing the window ends the whole
     * application.
     */
    private void initialize() {

        this.setSize(1130, 800);
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.setTitle(APPLICATION_NAME + MOTTO);
        setIconImage(Utilities.getImage("scopetraceviewer.png"));
    }

    protected String getApplicationName() {
        return APPLICATION_NAME;
    }

    protected String getHelpReferenceAppendix() {
        return "#studioViewers";
    }

    /**
     * Shares one JFileChooser with getCSVFileChooser. Each call puts the .stv filter back as the
     * active one, so Save Config after Data To File shows .stv files again. Directories pass the
     * filter so the user can still browse, and the extension test ignores case: "RUN.STV" matches.
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }

        fileChooser
                .setFileFilter(new SimpleFileFilter("Scope Trace Viewer Files (*.stv)", f -> f.isDirectory() || f.getName().toLowerCase().endsWith(".stv")));

        return fileChooser;
    }

    /**
     * Uses the same chooser instance as getFileChooser. It registers the CSV filter in the
     * choosable list and makes it the active one, matching ".csv" in the absolute path without
     * regard to case.
     */
    private JFileChooser getCSVFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
        }

        FileFilter filter = new SimpleFileFilter("CSV data file",
                f -> f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".csv"));

        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);

        return fileChooser;
    }

    /**
     * Built once. It extends the menu bar from the superclass with file, navigation, options and
     * help entries, and reuses the inherited fileMenu, helpMenu and menubar fields.
     */
    @Override
    protected JMenuBar getApplicationMenuBar() {
        if (menubar == null) {
            menubar = super.getApplicationMenuBar();

            JMenuItem saveConfigMI = new JMenuItem("Save Config");
            // Save and load pass the chosen file straight to the engine, and only when the user
            // confirms the dialog. Cancelling does nothing.
            saveConfigMI.addActionListener(e -> {
                if (getFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().saveConfigFile(getFileChooser().getSelectedFile());
                }
            });

            JMenuItem loadConfigMI = new JMenuItem("Load Config");
            loadConfigMI.addActionListener(e -> {
                if (getFileChooser().showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().openConfigFile(getFileChooser().getSelectedFile());
                }
            });

            JMenuItem dataToFile = new JMenuItem("Data To File");
            dataToFile.addActionListener(e -> {
                if (getCSVFileChooser().showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                    getEngine().storeAllChannelDataToFile(getCSVFileChooser().getSelectedFile());
                }
            });

            JMenuItem saveSettings = new JMenuItem("Save Settings...");
            // Takes a fresh snapshot of the current engine and chart settings through
            // createSTVConfig each time it is chosen.
            saveSettings.addActionListener(e -> getEngine().saveSettings(createSTVConfig(), false));

            JMenuItem revertSettings = new JMenuItem("Default Settings");
            // Passes no configuration and true, the reverse of the Save Settings call, to ask the
            // engine for its default settings.
            revertSettings.addActionListener(e -> getEngine().saveSettings(null, true));

            JMenuItem abortMI = new JMenuItem("Abort Activity", KeyEvent.VK_A);
            abortMI.addActionListener(e -> getEngine().abortAll());

            Utilities.addToMenu(fileMenu, saveConfigMI, loadConfigMI, null, dataToFile, null, saveSettings,
                    revertSettings, null, abortMI, null, getExitMenuItem());
            menubar.add(getMachineMenu());

            JMenu optionsMenu = new JMenu("Options");
            optionsMenu.setMnemonic('O');

            JMenuItem optionsDMI = new JMenuItem("Data Options...");
            optionsDMI.addActionListener(e -> {
                getDataOptionDialog().setVisible(true);
                getDataOptionDialog().toFront();
            });

            xTimeScaleMI = new JRadioButtonMenuItem("X in Time Scale");
            xTimeScaleMI.setMnemonic('T');
            // Only this item has a listener. Because both items share a button group, picking "X
            // in Array Index" deselects this one, which sends false to setUseUnits.
            xTimeScaleMI.addItemListener(e -> getEngine().setUseUnits(e.getStateChange() == ItemEvent.SELECTED));

            xArrayIndexMI = new JRadioButtonMenuItem("X in Array Index");
            xArrayIndexMI.setMnemonic('A');
            AdvancedButtonGroup.of(xTimeScaleMI, xArrayIndexMI);
            // The listener is already attached, so this initial selection passes the engine's
            // current value straight back to setUseUnits.
            xTimeScaleMI.setSelected(getEngine().isUseUnits());
            xArrayIndexMI.setSelected(!getEngine().isUseUnits());

            showAxisTraceMI = new JCheckBoxMenuItem("Show Cursor");
            showAxisTraceMI.setMnemonic('C');
            // The cursor setting applies to all three trace charts at once. The initial check
            // state is copied from traceChart1.
            showAxisTraceMI.addItemListener(ItemListenerAdapter.stateChanged( b ->
                Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setAxisTraceVisible(b))));
            showAxisTraceMI.setSelected(getTraceChart1().isAxisTraceVisible());

            JCheckBoxMenuItem displayShorNamesMI = new JCheckBoxMenuItem("Display Short Names in Grid");
            displayShorNamesMI.setMnemonic('D');
            displayShorNamesMI.addItemListener(ItemListenerAdapter.stateChanged(getTraceTable()::setDisplayShortNames));
            displayShorNamesMI.setSelected(getTraceTable().isDisplayShortNames());

            JCheckBoxMenuItem displayAmplitudeMI = new JCheckBoxMenuItem("Display Amplitude in Grid");
            displayAmplitudeMI.setMnemonic('A');
            // One switch drives both views: the sample marks on all three charts and the amplitude
            // column of the trace table.
            displayAmplitudeMI.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
                Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).stream()
                        .forEach(c -> c.setDisplaySampleMark(selected));
                getTraceTable().setDisplayAmplitude(selected);
            }));
            displayAmplitudeMI.setSelected(getTraceTable().isDisplayAmplitude());

            Utilities.addToMenu(optionsMenu, optionsDMI, null, xTimeScaleMI, xArrayIndexMI, null, showAxisTraceMI,
                    displayShorNamesMI, displayAmplitudeMI, getPreviewEventsMI());
            menubar.add(optionsMenu);
            menubar.add(helpMenu);
        }
        return menubar;
    }

    /**
     * Built on demand because the event list and channel listeners ask for its state before the
     * menu bar may exist. It is selected after the listener is attached, so that first selection
     * already goes through previewEvent(false).
     */
    private JMenuItem getPreviewEventsMI() {
        if (previewEventsMI == null) {
            previewEventsMI = new JCheckBoxMenuItem("Enable Event Preview");
            previewEventsMI.setMnemonic('E');
            previewEventsMI.addItemListener(ItemListenerAdapter.selected(e -> getEngine().previewEvent(false)));
            previewEventsMI.setSelected(true);
        }
        return previewEventsMI;
    }

    /**
     * The menu field is assigned before fillUpMachineMenu runs, and fillUpMachineMenu calls this
     * getter again, so the second call returns the existing menu instead of recursing.
     * loadImportantOnlyMI must exist first because each refill appends it at the end.
     */
    private JMenu getMachineMenu() {
        if (machineMenu == null) {
            machineMenu = new JMenu("Navigate");
            machineMenu.setMnemonic('N');
            loadImportantOnlyMI = new JCheckBoxMenuItem("Important Only");
            loadImportantOnlyMI.setActionCommand("importantContexts");
            loadImportantOnlyMI.setToolTipText("Show Only Important Contexts or Load All Contexts");
            loadImportantOnlyMI.addItemListener(ItemListenerAdapter.stateChanged(getEngine().getSelector()::setImportantContextsOnly));

            loadImportantOnlyMI.setSelected(true);

            // Each time the selector reports a new context array, the navigation menu is rebuilt
            // from it.
            getEngine().getSelector().addPropertyChangeListener("availableContexts", PropertyChangeListenerAdapter
                    .p(c -> fillUpMachineMenu((String []) c)));
            fillUpMachineMenu(getEngine().getSelector().getAvailableContexts());
        }
        return machineMenu;
    }

    /**
     * Rebuilds the context items in one button group, followed by a separator and the "Important
     * Only" item. A null array leaves the menu as it was. If no context is selected, the first one
     * is chosen and pushed to the selector. For example, with [A, B] and nothing selected, A is
     * selected, and because selectedContext becomes A, B is not. If the selected context is
     * missing from the array, no item is selected and the selector is not changed.
     */
    private void fillUpMachineMenu(String[] contexts) {
        if (contexts == null) {
            return;
        }
        try {
            getMachineMenu().removeAll();
            ButtonGroup bg = new ButtonGroup();
            String selectedContext = getEngine().getSelector().getSelectedContext();

            for (final String s : contexts) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
                item.addActionListener(e -> getEngine().getSelector().setSelectedContext(s));
                bg.add(item);
                getMachineMenu().add(item);
                if (selectedContext == null || s.equals(selectedContext)) {
                    item.setSelected(true);
                    getEngine().getSelector().setSelectedContext(s);
                    selectedContext = s;
                }
            }
            getMachineMenu().addSeparator();
            getMachineMenu().add(loadImportantOnlyMI);
        } catch (final Exception e1) {
            // Any failure while rebuilding is passed to the engine's exception reporting instead
            // of propagating into the Swing caller.
            getEngine().reportException(e1);
        }
    }

    /**
     * Three radio buttons in one group. Each sets the engine's DataMode when it becomes selected,
     * and the engine's "dataMode" listener then runs setUpForMode.
     */
    private JPanel getDataModePanel() {

        if (dataModePanel == null) {
            dataModePanel = new JPanel(new GridBagLayout());

            liveRadioButton = new JRadioButton("Live");
            liveRadioButton.addItemListener(ItemListenerAdapter.selected(e -> getEngine().setDataMode(DataMode.LIVE)));

            historyRadioButton = new JRadioButton("History");
            historyRadioButton.addItemListener(ItemListenerAdapter.selected(e -> getEngine().setDataMode(DataMode.HISTORY)));

            eventRadioButton = new JRadioButton("Event");
            eventRadioButton.addItemListener(ItemListenerAdapter.selected(e -> getEngine().setDataMode(DataMode.EVENT)));

            AdvancedButtonGroup.of(liveRadioButton, historyRadioButton, eventRadioButton);
            
            final DataMode mode =
                    getEngine().getDataMode();

            // The listeners are already attached, so selecting the button for the current mode
            // also calls setDataMode with that same mode. A mode other than the three shown leaves
            // all buttons unselected.
            if (mode == DataMode.LIVE) {
                liveRadioButton.setSelected(true);
            } else if (mode == DataMode.HISTORY) {
                historyRadioButton.setSelected(true);
            } else if (mode == DataMode.EVENT) {
                eventRadioButton.setSelected(true);
            }

            dataModePanel.add(liveRadioButton, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 0, 2));
            dataModePanel.add(historyRadioButton, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 0, 2));
            dataModePanel.add(eventRadioButton, Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0));
        }

        return dataModePanel;
    }

    /**
     * Links one trace chart to its scale panel and to the two other charts. Changes to the chart's
     * y range, auto scale and axis style are copied into the panel, and choosing another device in
     * the chart replaces its channels. Cursor moves on the chart are mirrored on the others, so
     * all three cursors follow the mouse together.
     */
    private void decorateChart(final TraceChart primary, final ScalePanel scalePanel, final Charts charts, final TraceChart... others) {
        primary.setScaleDialogEnabled(true);
        primary.setMinimumSize(new Dimension(0, 0));
        primary.setXAutoScale(true);
        primary.addPropertyChangeListener("yRangeMax", PropertyChangeListenerAdapter.d(scalePanel::setMax));
        primary.addPropertyChangeListener("yRangeMin", PropertyChangeListenerAdapter.d(scalePanel::setMin));
        primary.addPropertyChangeListener("yAutoScale", PropertyChangeListenerAdapter.b(scalePanel::setAutoScale));
        primary.addPropertyChangeListener("axisStyle", PropertyChangeListenerAdapter.p(scalePanel::setStyle));
        // Runs on the engine's executor. With no channels, the selected configuration and the
        // chart's device are added to Top, whatever chart this is. With exactly one channel, its
        // connection is copied with the new device name and its history parameters are reused for
        // the new device, keeping the same chart and no sequence. With two or more, they are
        // removed and none are added.
        primary.addPropertyChangeListener("selectedDevice", PropertyChangeListenerAdapter.s(s ->
            getEngine().getExecutorService().execute(() -> {
                final TraceChannel[] channels = primary.getChannels();
                getEngine().removeChannels(channels);
                if (channels.length == 0) {
                    getEngine().addChannel( getEngine().getSelector().getSelectedConfiguration(),
                            primary.getSelectedDevice(),
                            Charts.Top, true);
                } else if (channels.length == 1) {

                    final HistoryParameters p = channels[0].getHistoryParameters();
                    p.setHistoryDevice(s);

                    getEngine().addChannel(channels[0].getConnectionParameters().deriveWithDeviceName(s),
                            p,
                            charts,  ScopeTraceEngine.Sequence.NONE, true);
                }
            }))
        );
        primary.addChartMouseListener(ChartMouseAdapter.moved(e -> {
            // Only events the chart counts as a trigger are forwarded, through triggerEvent on
            // each of the other charts.
            if (primary.isTrigger(e)) {
                Arrays.stream(others).forEach(c -> c.triggerEvent(e));
            }
        }));
        primary.setUnlockCursorOnEnter(true);
    }

    /**
     * The field is assigned before decorateChart runs. decorateChart and the scale panel getters
     * call back into the getters for all three charts, and those calls must find this chart
     * already stored or the getters would recurse without end.
     */
    private TraceChart getTraceChart1() {
        if (traceChart1 == null) {
            traceChart1 = new TraceChart();
            decorateChart(traceChart1, getTopChartScalePanel(), Charts.Top, getTraceChart2(), getTraceChart3());
        }
        return traceChart1;
    }

    private TraceChart getTraceChart2() {
        if (traceChart2 == null) {
            traceChart2 = new TraceChart();
            decorateChart(traceChart2, getMiddleChartScalePanel(), Charts.Middle, getTraceChart1(), getTraceChart3());
        }
        return traceChart2;
    }

    private TraceChart getTraceChart3() {
        if (traceChart3 == null) {
            traceChart3 = new TraceChart();
            decorateChart(traceChart3, getBottomChartScalePanel(), Charts.Bottom, getTraceChart1(), getTraceChart2());
        }
        return traceChart3;
    }

    /**
     * Clicks act only in HISTORY mode. The x value is converted to a UTC time, the engine previews
     * history at that time, and every history channel gets it as its selected timestamp. Zooming
     * sends the new span to spanChanged, which reloads the history channels over it.
     */
    private STVTrendChart getTrendChart() {
        if (trendChart == null) {
            trendChart = new STVTrendChart();
            trendChart.setMinimumSize(new Dimension(0, 0));
            trendChart.setDateSpan(getEngine().getSelectedDateSpan());
            trendChart.setAxisTraceVisible(true);
            trendChart.setDefaultLineMode(true, false);

            trendChart.addChartMouseListener(ChartMouseAdapter.clicked(e -> {
                if (getEngine().getDataMode() == DataMode.HISTORY) {
                    long time = Utilities.toUTC(e.getXValue());
                    getEngine().previewHistory(time);
                    HistoryChannel[] channels = getEngine().getHistoryChannels();
                    for (final HistoryChannel c : channels) {
                        c.setSelectedTimestamp(time);
                    }

                }
            }));

            trendChart.addChartMouseListener(ChartMouseAdapter.zoomed(e -> spanChanged(e.getDateSpan())));
            trendChart.addPropertyChangeListener("yRangeMax", PropertyChangeListenerAdapter.d(getTrendChartScalePanel()::setMax));
            trendChart.addPropertyChangeListener("yRangeMin", PropertyChangeListenerAdapter.d(getTrendChartScalePanel()::setMin));
        }
        return trendChart;
    }

    /**
     * The channel is added on the executor using the selector's configuration and device and the
     * chart chosen in the chart combo, so channels from other devices stay in place.
     */
    private javax.swing.JButton getAddButton() {
        if (addButton == null) {
            addButton = new javax.swing.JButton("Add Device");

            addButton.addActionListener(e -> getEngine().getExecutorService().execute(() -> getEngine().addChannel(
                    getEngine().getSelector().getSelectedConfiguration(),
                    getEngine().getSelector().getSelectedDevice(),
                    (Charts) getChartCombo().getSelectedItem(), true)));

        }
        return addButton;
    }

    private JButton getAddAllButton() {
        if (addAllButton == null) {
            addAllButton = new javax.swing.JButton("Set All");
            // Resets colors only on traceChart1, removes every trace channel on all charts, then
            // adds one channel per available device to the chosen chart. For example, three
            // devices with Middle chosen give three channels on Middle and none elsewhere.
            addAllButton.addActionListener(e -> getEngine().getExecutorService().execute(() -> {
                        getTraceChart1().resetColorManager();
                        getEngine().removeChannels(getEngine().getTraceChannels());
                        Arrays.stream(getEngine().getSelector().getAvailableDevices()).forEach(s -> getEngine().addChannel(
                                getEngine().getSelector().getSelectedConfiguration(),
                                s,
                                (Charts) getChartCombo().getSelectedItem(), true));
                    }));
        }
        return addAllButton;
    }

    private javax.swing.JButton getSelectButton() {
        if (selectButton == null) {
            selectButton = new javax.swing.JButton("Set Device");
            selectButton.addActionListener(e -> {
                // Resets the colors of the chosen chart only, but removes the trace channels of
                // all charts before adding the single selected device.
                getEngine().getExecutorService().execute(() -> {
                            Charts chart = (Charts) getChartCombo().getSelectedItem();
                            if (chart == Charts.Top) {
                                getTraceChart1().resetColorManager();
                            } else if (chart == Charts.Middle) {
                                getTraceChart2().resetColorManager();
                            } else if (chart == Charts.Bottom) {
                                getTraceChart3().resetColorManager();
                            }
                            getEngine().removeChannels(getEngine().getTraceChannels());
                            getEngine().addChannel(getEngine().getSelector().getSelectedConfiguration(),
                                    getEngine().getSelector().getSelectedDevice(),
                                    (Charts) getChartCombo().getSelectedItem(), true);
                        });

            });
        }
        return selectButton;
    }

    /**
     * Works in both directions: a user change goes to the engine through this listener, and an
     * engine change comes back through the "selectedDateSpan" listener in getEngine. The initial
     * span is set after the listener is attached, so the engine also receives it once.
     */
    private DateSelector getDateSelector() {
        if (dateSelector == null) {
            dateSelector = new DateSelector(false, true, true);
            dateSelector.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getEngine()::setSelectedDateSpan));
            dateSelector.setSelectedDateSpan(getEngine().getSelectedDateSpan());
        }
        return dateSelector;
    }

    /**
     * The table's "remove" command removes only its selected channel, while "remove all" removes
     * every trace channel in the engine. A selection in this table becomes the engine's selected
     * channel, which then triggers the engine's "selectedChannel" handling.
     */
    private TraceTable getTraceTable() {
        if (traceTable == null) {
            traceTable = new TraceTable();
            traceTable.addActionListener(ActionAdapter.command("remove", e -> getEngine().removeChannels(traceTable.getSelectedChannel())));
            traceTable.addActionListener(ActionAdapter.command("remove all", e -> getEngine().removeChannels(getEngine().getTraceChannels())));
            traceTable.addPropertyChangeListener("selectedChannel", PropertyChangeListenerAdapter.p(getEngine()::setSelectedChannel));
        }
        return traceTable;
    }

    /**
     * Has the same remove commands as the trace table but no link to the engine's selected
     * channel.
     */
    private TraceTable getComparisonTraceTable() {
        if (comparisonTraceTable == null) {
            comparisonTraceTable = new TraceTable();
            comparisonTraceTable.addActionListener(ActionAdapter.command("remove", e -> getEngine().removeChannels(comparisonTraceTable.getSelectedChannel())));
            comparisonTraceTable.addActionListener(ActionAdapter.command("remove all", e -> getEngine().removeChannels(getEngine().getTraceChannels())));
        }
        return comparisonTraceTable;
    }

    /**
     * Chooses the layout once, from simpleMode at the time of the first call. Later changes to
     * simpleMode do not rebuild it.
     */
    @Override
    protected JPanel getContentPanel() {
        if (contentPanel == null) {

            contentPanel = new JPanel(new BorderLayout());
            if (simpleMode) {
                contentPanel.add(getSimpleModePanel(), BorderLayout.CENTER);
            } else {
                contentPanel.add(getNormalModePanel(), BorderLayout.CENTER);
            }
        }
        return contentPanel;
    }


    /**
     * A two by two grid with the top chart, the table, the middle chart and the bottom chart. It
     * stays empty unless simpleMode was set when it was first built.
     */
    private JPanel getSimpleModePanel() {
        if (simpleModePanel == null) {

            simpleModePanel = new JPanel(new GridLayout(2, 2, 3, 3));

            if (simpleMode) {
                Utilities.addToGridPanel(simpleModePanel, getTraceChart1(), getTraceTable(), getTraceChart2(),
                        getTraceChart3());
            }
        }
        return simpleModePanel;
    }

    /**
     * Stacks the three trace charts and the trend chart in one column on the left, with the
     * control tabs on the right. The left side receives 75 percent of any extra width.
     */
    private JSplitPane getNormalModePanel() {
        if (normalModePanel == null) {
            normalModePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            normalModePanel.setOneTouchExpandable(true);
            normalModePanel.setContinuousLayout(true);

            if (!simpleMode) {
                JPanel p = new JPanel(new GridBagLayout());
                p.add(getTraceChart1(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH));
                p.add(getTraceChart2(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH));
                p.add(getTraceChart3(), Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH));
                p.add(getTrendChart(), Utilities.gbc(0, 3, 1, 1, 1, 1, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH));

                normalModePanel.setLeftComponent(p);
                normalModePanel.setRightComponent(getControlTabPane());
                normalModePanel.setResizeWeight(0.75);

                // A proportional divider location has no effect until the split pane has a size,
                // so it is applied later on the Swing thread, once layout is done.
                SwingUtilities.invokeLater(() -> normalModePanel.setDividerLocation(0.59D));

                // Only the top chart starts visible. The trend chart appears only outside live
                // mode, and the middle and bottom scale panels stay disabled until those charts
                // receive channels while tab index 1 is showing.
                getTrendChart().setVisible(!getEngine().isLiveMode());
                getTraceChart1().setVisible(true);
                getTraceChart2().setVisible(false);
                getTraceChart3().setVisible(false);
                getMiddleChartScalePanel().setEnabled(false);
                getBottomChartScalePanel().setEnabled(false);
            }
        }
        return normalModePanel;
    }

    /**
     * Tab 0 holds the trace and chart controls, and tab 1 the date span, playback, trend selection
     * and trend chart options. Tab 1 can be used only outside LIVE mode.
     */
    private JTabbedPane getControlTabPane() {
        if (controlTabPane == null) {
            controlTabPane = new JTabbedPane();

            JPanel historyTab = new JPanel(new GridBagLayout());
            historyTab.add(getDateSelector(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, 2));
            historyTab.add(getKinoControlPanel(), Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, 2));
            historyTab.add(getHistoryPanel(), Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, 2));

            final JPanel b1 = new JPanel(new GridBagLayout());
            b1.add(getTrendChartScalePanel(),
                    Utilities.gbc(0,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,2));
            b1.add(getTrendChartOptionsPanel(),
                    Utilities.gbc(1,0,1,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,2));

            historyTab.add(b1, Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 2, 0, 2, 0));

            controlTabPane.add("Trace & Chart", getControlPanel());
            controlTabPane.add("Trend & History", historyTab);

            // On each tab switch the chart visibility is recomputed. A lower scale panel is
            // enabled only while tab 1 is selected and its chart has channels. For example, on tab
            // 1 with two channels on Middle and none on Bottom, only the middle panel is enabled.
            controlTabPane.getModel().addChangeListener(e -> {
                int index = getControlTabPane().getSelectedIndex();

                setChartsVisibility();

                    getMiddleChartScalePanel().setEnabled(index == 1 && getTraceChart2().getChannels().length > 0);
                    getBottomChartScalePanel().setEnabled(index == 1 && getTraceChart3().getChannels().length > 0);
            });

            controlTabPane.setMinimumSize(new Dimension(0, 0));

            controlTabPane.setEnabledAt(1, getEngine().getDataMode() != DataMode.LIVE);
        }
        return controlTabPane;
    }

    /**
     * The predefined configuration list, with Add and Set buttons below it.
     */
    private JPanel getMultipleChartTab() {
        if (multipleChartTab == null) {
            multipleChartTab = new JPanel(new GridBagLayout());

            JScrollPane scroll = new JScrollPane(getPredefinedConfigList());
            scroll.setBorder(BorderFactory.createTitledBorder("Predefined Configurations"));

            multipleChartTab.add(scroll, Utilities.gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, 0, 0, 4, 0));

            JPanel buttonPanel = new JPanel(new GridBagLayout());

            buttonPanel.add(getAddPredefButton(), Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.EAST, 0, 0, 0, 0, 2));
            buttonPanel.add(getSelectPredefButton(), Utilities.gbc(1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, 0, 0, 2, 0, 0));

            multipleChartTab.add(buttonPanel, Utilities.gbc(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        }
        return multipleChartTab;
    }

    /**
     * Enabled only if the engine is in HISTORY mode when the panel is first built. setUpForMode
     * turns it on or off on later mode changes.
     */
    private KinoControlPanel getKinoControlPanel() {
        if (kinoControlPanel == null) {
            kinoControlPanel = new ScopeKinoControlPanel();
            kinoControlPanel.setEnabled(getEngine().getDataMode() == DataMode.HISTORY);
        }

        return kinoControlPanel;
    }

    private JButton getAddPredefButton() {

        if (addPredefButton == null) {
            addPredefButton = new JButton("Add");
            addPredefButton.setToolTipText("Add Configuration");

            // Reads the list selection and context on the Swing thread and hands those values to
            // the executor task. The engine is put into the LOADING_DATA state first, and the
            // existing channels are kept.
            addPredefButton.addActionListener(e -> {
                String c = getPredefinedConfigList().getSelectedValue();
                String context = getEngine().getSelector().getSelectedContext();
                engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading configurations.");
                getEngine().getExecutorService().execute(() -> getEngine().getSelector().applyPredefinedConfiguration(context, c));
            });
        }

        return addPredefButton;
    }

    private JButton getSelectPredefButton() {

        if (selectPredefButton == null) {
            selectPredefButton = new JButton("Set");
            selectPredefButton.setToolTipText("Set Configuration");
            // Same as Add, except that all trace channels are removed first, so the predefined
            // configuration replaces the current traces.
            selectPredefButton.addActionListener(e -> {
                getEngine().removeChannels(getEngine().getTraceChannels());
                String c = getPredefinedConfigList().getSelectedValue();
                String context = getEngine().getSelector().getSelectedContext();
                engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading configurations.");
                getEngine().getExecutorService().execute(() -> getEngine().getSelector().applyPredefinedConfiguration(context, c));
            });
        }

        return selectPredefButton;
    }

    private JList<String> getPredefinedConfigList() {

        if (predefinedConfigurationsList == null) {
            predefinedConfigurationsList = new JList<>();
            // The model gets the list's selection model, so it can keep the selection in step when
            // its elements are replaced.
            predefinedConfigurationsList.setModel(new AutoSelectionListComboModel<>(String.class, Optional.of(predefinedConfigurationsList.getSelectionModel())));

            predefinedConfigurationsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // A double-click acts like the Set button: it clears all traces and applies the
            // selected predefined configuration.
            predefinedConfigurationsList.addMouseListener(MouseClickAdapter.doubleClick(e -> {

                getEngine().removeChannels(getEngine().getTraceChannels());
                String c = getPredefinedConfigList().getSelectedValue();
                String context = getEngine().getSelector().getSelectedContext();
                engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading configurations.");
                getEngine().getExecutorService().execute(() -> getEngine().getSelector().applyPredefinedConfiguration(context, c));
            }));
        }

        return predefinedConfigurationsList;
    }

    /**
     * Stacks the trace and predefined selection lists, the device and chart combos, the action
     * buttons, the trace table, the three stamp labels, the remove buttons and the comment panel.
     * Below them are the reference, average, sequence, update rate, persistence and event panels,
     * and finally the view options and data mode buttons.
     */
    private JPanel getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JPanel(new GridBagLayout());

            JPanel p = new JPanel(new GridLayout(1, 2));
            JScrollPane sp1 = new JScrollPane(getConfigurationList());

            sp1.setBorder(BorderFactory.createTitledBorder("Trace Selection"));
            p.add(sp1);
            p.add(getMultipleChartTab());

            Utilities.setFixedSize(p, new Dimension(20, 160));
            
            controlPanel.add(p, Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2));

            // Device descriptor panel
            JPanel p2 = new JPanel(new GridBagLayout());
            JPanel devicesComboPanel = new JPanel(new BorderLayout());
            devicesComboPanel.setBorder(BorderFactory.createTitledBorder("Devices"));
            devicesComboPanel.add(getDevicesCombo(), BorderLayout.CENTER);

            p2.add(devicesComboPanel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH,
                    GridBagConstraints.HORIZONTAL, 2));
            JPanel chartComboPanel = new JPanel(new BorderLayout());
            chartComboPanel.setBorder(BorderFactory.createTitledBorder("Chart"));
            chartComboPanel.add(getChartCombo(), BorderLayout.CENTER);

            p2.add(chartComboPanel, Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.NORTH,
                    0, 2));

            controlPanel.add(p2, Utilities.gbc(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTH,
                    GridBagConstraints.HORIZONTAL));

            JPanel btnP = new JPanel(new GridBagLayout());
            btnP.add(getAddButton(), Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 2));
            btnP.add(getSelectButton(), Utilities.gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 2));
            btnP.add(getAddAllButton(), Utilities.gbc(2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0, 2));
            btnP.add(getTopChartScaleButton(), Utilities.gbc(3, 0, 1, 1, 0, 1, GridBagConstraints.EAST,
                    0, 2));

            controlPanel.add(btnP, Utilities.gbc(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, 2));
            controlPanel.add(getTraceTable(), Utilities.gbc(0, 3, 2, 1, 1, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, 2));


            JPanel tp = new JPanel(new GridBagLayout());
            tp.add(new JLabel("Timestamp:"), Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 1, 1, 1, 3));
            tp.add(getTimestampLabel(), Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0, 1, 0, 1, 1));

            tp.add(new JLabel("System Stamp:"), Utilities.gbc(0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 1, 1, 1, 3));
            tp.add(getSystemstampLabel(), Utilities.gbc(1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, 0, 1, 0, 1, 1));

            tp.add(new JLabel("Reference Stamp:"), Utilities.gbc(0, 2, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 1, 1, 1, 3));
            tp.add(getReferenceStampLabel(), Utilities.gbc(1, 2, 1, 1, 1, 1, GridBagConstraints.WEST, 0, 1, 0, 1, 1));

            controlPanel.add(tp, Utilities.gbc(0, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0));


            JPanel bp = new JPanel(new GridBagLayout());
            bp.add(getRemoveButton(), Utilities.gbc(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0, 2));
            bp.add(getRemoveAllButton(), Utilities.gbc(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 0, 2));

            controlPanel.add(bp, Utilities.gbc(0, 5, 2, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, 2, 2, 5, 2));
            controlPanel.add(getCommentPanel(), Utilities.gbc(0, 6, 2, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, 0, 1, 2, 2));


            JPanel lowerControlPanel = new JPanel(new GridBagLayout());

            JPanel p3 = new JPanel(new GridBagLayout());
            p3.add(getReferencePanel(), Utilities.gbc(0, 6, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, 2, 1, 0, 1));
            p3.add(getAveragePanel(), Utilities.gbc(0, 7, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, 0, 1, 0, 1));

            JPanel p4 = new JPanel(new GridBagLayout());
            p4.add(getSequencePanel(), Utilities.gbc(1, 6, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, 2, 0, 0, 1));

            JPanel p5 = new JPanel(new GridBagLayout());
            p5.add(getLiveButtonPanel(), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, 0));
            p5.add(getPersistencePanel(), Utilities.gbc(0, 1, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, 1));
            // fakePanel and eventPanel occupy the same grid cell. Only one of them is visible at a
            // time, so the cell never collapses when the event panel is hidden.
            p5.add(getFakePanel(), Utilities.gbc(1, 0, 1, 2, 1, 0, GridBagConstraints.NORTHWEST, 1));
            p5.add(getEventPanel(), Utilities.gbc(1, 0, 1, 2, 1, 1, GridBagConstraints.NORTHWEST, 1));

            lowerControlPanel.add(p3, Utilities.gbc(0, 6, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, 1, 0, 0, 0, 1));
            lowerControlPanel.add(p4, Utilities.gbc(1, 6, 1, 1, 0.75, 1, GridBagConstraints.NORTHWEST, 1, 0, 0, 0, 1));
            lowerControlPanel.add(p5, Utilities.gbc(2, 6, 1, 2, 1, 1, GridBagConstraints.NORTHWEST, 1, 2, 0, 0, 1));

            JPanel bottom = new JPanel(new GridBagLayout());
            bottom.add(getViewPanel(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, 0, 0, 2, 0, 0));
            bottom.add(getDataModePanel(), Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, 0,
                    2, 2, 2, 0));
            bottom.add(getAcopSpider(), Utilities.gbc(1, 0, 1, 2, 0, 0, GridBagConstraints.SOUTHEAST, 0, 0,
                    2, 2, 2));

            controlPanel.add(lowerControlPanel, Utilities.gbc(0, 7, 2, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH));
            controlPanel.add(bottom, Utilities.gbc(0, 8, 2, 1, 0, 0, GridBagConstraints.NORTH,
                    GridBagConstraints.BOTH));

            // The starting visibility follows the engine's current mode. setUpForMode changes it
            // on later mode switches.
            getEventPanel().setVisible(getEngine().getDataMode() == DataMode.EVENT);
            getCommentPanel().setVisible(getEngine().getDataMode() == DataMode.EVENT);
            getFakePanel().setVisible(getEngine().getDataMode() != DataMode.EVENT);
        }
        return controlPanel;
    }

    /**
     * The three stamp labels show "N/A" until a channel reports data or a reference timestamp.
     */
    private JLabel getTimestampLabel() {
        if (currentTimestampLabel == null) {
            currentTimestampLabel = new JLabel("N/A");
        }
        return currentTimestampLabel;
    }

    private JLabel getSystemstampLabel() {
        if (currentSystemstampLabel == null) {
            currentSystemstampLabel = new JLabel("N/A");
        }
        return currentSystemstampLabel;
    }

    private JLabel getReferenceStampLabel() {
        if (referenceStampLabel == null) {
            referenceStampLabel = new JLabel("N/A");
        }
        return referenceStampLabel;
    }

    /**
     * A read-only, word-wrapped text area with the frame's background color. Its text comes from
     * the event helper's "selectedEventComment" and is cleared when no channel is selected.
     */
    private JPanel getCommentPanel() {
        if (commentPanel == null) {
            commentPanel = new JPanel(new GridBagLayout());
            commentPanel.setBorder(BorderFactory.createTitledBorder("Comment"));
            commentArea = new JTextArea();
            commentArea.setBackground(getBackground());
            commentArea.setLineWrap(true);
            commentArea.setWrapStyleWord(true);
            commentArea.setEditable(false);
            commentPanel.add(new JScrollPane(commentArea), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, 0, 0, 0, 2));
            commentPanel.add(getSendHeaderCommentButton(), Utilities.gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
                    0));
        }
        return commentPanel;
    }

    private JButton getSendHeaderCommentButton() {
        if (commentUpdateButton == null) {
            commentUpdateButton = new JButton("Update Comment");
            commentUpdateButton.setToolTipText("Update Header Comment");
            commentUpdateButton.setMargin(new Insets(2,4,2,4));
            // Collects the selected context, trigger, event number and comment from the event
            // helper and opens the comment dialog with them. A null result from the dialog sends
            // nothing.
            commentUpdateButton.addActionListener(e -> {
                String context = getEngine().getEventHelper().getSelectedContext();
                String trigger = getEngine().getEventHelper().getSelectedTrigger();
                int event = getEngine().getEventHelper().getSelectedEvent();
                String eventAsString = getEngine().getEventHelper().getSelectedEventAsString();
                String comment = getEngine().getEventHelper().getSelectedEventComment();

                String s = CommentDialog.show(context, eventAsString, comment, this);

                if (s != null) {
                    getEngine().getEventHelper().sendComment(s, context, trigger, event);
                }
            });
            // Starts disabled. It is enabled once the event helper reports a selected event of 0
            // or more, and setGUIBlocked also requires EVENT mode.
            commentUpdateButton.setEnabled(false);
        }
        return commentUpdateButton;
    }

    private JPanel getHistoryPanel() {
        if (historyPanel == null) {
            historyPanel = new JPanel(new GridBagLayout());
            historyPanel.setBorder(BorderFactory.createTitledBorder("Trend Selection"));

            // Keeps the tooltip equal to the label, so the full text can still be read if the
            // button is too narrow to show it.
            trendPropRadioButton = new JRadioButton("Device/Property:") {

                private static final long serialVersionUID = -5474843713369454343L;

                @Override
                public void setText(String text) {
                    super.setText(text);
                    setToolTipText(text);
                }
            };

            // Each radio button enables its own inputs and disables the others, so only one trend
            // source can be edited at a time.
            trendPropRadioButton.addItemListener(ItemListenerAdapter.selected(e -> {
                getTrendDeviceCombo().setEnabled(true);
                getTrendIndexCombo().setEnabled(true);
                getHistoryList().setEnabled(false);
            }));

            trendConfRadioButton = new JRadioButton("Configuration:");
            trendConfRadioButton.addItemListener(ItemListenerAdapter.selected(e -> {
                getTrendDeviceCombo().setEnabled(false);
                getTrendIndexCombo().setEnabled(false);
                getHistoryList().setEnabled(true);
            }));

            AdvancedButtonGroup.of(trendPropRadioButton, trendConfRadioButton);

            addTrendButton = new JButton("Select");
            // On the executor, the device/property choice builds one history channel over the
            // trend chart's visible span. Otherwise history channels are built from the selected
            // history configuration.
            addTrendButton.addActionListener(e -> getEngine().getExecutorService().execute(() -> {
                if (trendPropRadioButton.isSelected()) {
                    getEngine().createHistoryChannelFromSelection(getTrendChart().getActualDateSpan());
                } else {
                    getEngine().createHistoryChannels();
                }
            }));

            historyPanel.add(trendConfRadioButton, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 4, 2));
            historyPanel.add(getHistoryList(), Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 4, 0));
            historyPanel.add(trendPropRadioButton, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 4, 2));
            historyPanel.add(getTrendDeviceCombo(), Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 4, 0));
            historyPanel.add(new JLabel("Trace Element Index:"), Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 0, 0, 0, 4, 2));
            historyPanel.add(getTrendIndexCombo(), Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 0, 4, 0));

            JPanel bottomPanel = new JPanel(new GridBagLayout());
            bottomPanel.add(addTrendButton, Utilities.gbc(2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, 0));

            historyPanel.add(bottomPanel, Utilities.gbc(0, 5, 2, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.BOTH));

            // Configuration mode is the default, with the device and index combos disabled to
            // match.
            trendConfRadioButton.setSelected(true);
            getTrendDeviceCombo().setEnabled(false);
            getTrendIndexCombo().setEnabled(false);

            // The field is already assigned, so this call returns the panel being built instead of
            // creating a new one.
            getHistoryPanel().setEnabled(true);
        }
        return historyPanel;
    }

    /**
     * Editable with autocompletion, so an index can be typed as well as picked. Each selection
     * goes straight to the selector.
     */
    private JComboBox<String> getTrendIndexCombo() {
        if (trendIndexCombo == null) {
            trendIndexCombo = new JComboBox<String>(
                    new AutoSelectionListComboModel<>(String.class, Optional.empty()));
            trendIndexCombo.setEditable(true);
            AutoCompleteDecorator.decorate(trendIndexCombo);

            trendIndexCombo.addItemListener(ItemListenerAdapter.sel(getEngine().getSelector()::setSelectedTrendIndex));
        }
        return trendIndexCombo;
    }

    private JComboBox<Selector.DeviceProperty> getTrendDeviceCombo() {
        if (trendDeviceCombo == null) {
            trendDeviceCombo = new JComboBox<>();

            trendDeviceCombo.setModel(new AutoSelectionListComboModel<>(Selector.DeviceProperty.class, Optional.empty()));

            trendDeviceCombo.addItemListener(ItemListenerAdapter.sel(getEngine().getSelector()::setSelectedTrendDevice));
        }
        return trendDeviceCombo;
    }

    private JPanel getFakePanel() {
        if (fakePanel == null) {
            fakePanel = new JPanel();
        }
        return fakePanel;
    }

    private JComboBox<String> getEventTriggerList() {
        if (eventTriggerList == null) {
            eventTriggerList = new JComboBox<>();
            eventTriggerList.setModel(new AutoSelectionListComboModel<>(String.class, Optional.empty()));
            // Each trigger value is shown through the event helper's description for it, not as
            // the raw string.
            eventTriggerList
                    .setRenderer(DefaultListRenderer.with(v -> (String) v, 
                    		(Function<String,Object>)getEngine().getEventHelper()::getTriggerDescriptrion));
            eventTriggerList.addItemListener(ItemListenerAdapter.sel(getEngine().getEventHelper()::setSelectedTrigger));
        }

        return eventTriggerList;
    }

    private JComboBox<String> getEventPropertyList() {
        if (eventPropertyList == null) {
            eventPropertyList = new JComboBox<>();
            eventPropertyList.addItemListener(ItemListenerAdapter.sel(getEngine().getEventHelper()::setSelectedArchiveProperty));
            eventPropertyList.setModel(new AutoSelectionListComboModel<>(String.class, Optional.empty()));
        }

        return eventPropertyList;
    }

    /**
     * Rows show a 1-based position and the event time, converted from the stored integer by
     * Utilities.toUTC. For example, the third row starts with "3. ". Several rows can be selected
     * for the popup's delete actions, but only the lowest selected index is passed to the event
     * helper.
     */
    private JList<Integer> getEventList() {
        if (eventList == null) {
            eventList = new JList<>();

            eventList.setModel(new AutoSelectionListComboModel<>(Integer.class, Optional.of(eventList.getSelectionModel())));

            eventList.setAutoscrolls(true);
            eventList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            eventList.setCellRenderer(DefaultListRenderer.with(v -> v, (c, v, i, s, f) -> {
                int val = (Integer) v;
                long utc = Utilities.toUTC(val);
                c.setText((i + 1) + ". " + format.format(new Date(utc)));
                c.setToolTipText(new Date(utc).toString());
            }));

            // Reacts only once a selection gesture has finished. A preview starts only while
            // "Enable Event Preview" is checked.
            eventList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
                getEngine().getEventHelper().setSelectedEventIndex(eventList.getSelectedIndex());
                if (getPreviewEventsMI().isSelected()) {
                    getEngine().previewEvent(true);
                }
            }));

            eventList.addMouseListener(MouseClickAdapter.popup(e -> getEventPopup().show(eventList, e.getX(), e.getY())));
        }

        return eventList;
    }

    /**
     * Holds trigger and property selection, the event list and the Add, Add All and refresh
     * buttons.
     */
    private JPanel getEventPanel() {
        if (eventPanel == null) {
            eventPanel = new JPanel(new GridBagLayout());
            eventPanel.setBorder(BorderFactory.createTitledBorder("Event Selection"));
            final JScrollPane eventScroll = new JScrollPane(getEventList());
            addEventButton = new JButton("Add");
            addEventButton.setToolTipText("Add a new trace for the selected event and device (all existing traces are untouched)");
            addEventButton.addActionListener(e -> addEventHistoryItem());

            addEventForAllDevicesButton = new JButton("Add All");
            addEventForAllDevicesButton.setToolTipText("Add a trace for all devices that are already in the grid");
            // For each channel of the selected configuration on the chosen chart that is not
            // already in EVENT mode, the same device is added again with false as the last
            // argument. For example, live channels for d1 and d2 plus an event channel for d1 add
            // d1 and d2 once each.
            addEventForAllDevicesButton.addActionListener(e -> {
                Configuration configuration = getEngine().getSelector().getSelectedConfiguration();
                final Charts chart = (Charts) getChartCombo().getSelectedItem();
                Arrays.stream(getEngine().getChannels(configuration, chart)).filter(c -> c.getChannelMode() != DataMode.EVENT).map(b -> b.getConnectionParameters().getDeviceName()).forEach(params -> {
                    getEngine().addChannel(configuration, params, chart, false);
                });
            });

            refreshEventsButton = new JButton(IconHelper.createIcon("icons/general/Refresh16.gif"));
            refreshEventsButton.setToolTipText("Refresh Event List");
            // Keeps the start of the span and moves its end to the current time. Setting the span
            // on the engine triggers the span listeners in getEngine.
            refreshEventsButton.addActionListener(e -> {
                final DateSpan span = getEngine().getSelectedDateSpan();
                final DateSpan newSpan = new DateSpan(span.getStartingDate(), new Date());
                getEngine().setSelectedDateSpan(newSpan);
            });
            refreshEventsButton.setMargin(new Insets(0, 0, 0, 0));

            eventPanel.add(getEventTriggerList(), Utilities.gbc(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, 1, 0,
                    2, 2, 2));
            eventPanel.add(getEventPropertyList(), Utilities.gbc(0, 1, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, 1,
                    0, 2, 2, 2));
            eventPanel.add(eventScroll, Utilities.gbc(0, 2, 3, 1, 1, 1, GridBagConstraints.NORTHWEST, 1, 0, 2, 2, 2));
            eventPanel.add(addEventButton, Utilities.gbc(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, 3, 0, 2, 2, 2));
            eventPanel.add(addEventForAllDevicesButton, Utilities.gbc(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, 3, 0, 2,
                    2, 2));
            eventPanel.add(refreshEventsButton, Utilities.gbc(2, 3, 1, 1, 0, 0, GridBagConstraints.EAST, 3, 0, 2, 2, 2));
            eventPanel.setMinimumSize(new Dimension(140, 1));
        }

        return eventPanel;
    }

    private JPopupMenu getEventPopup() {
        if (eventPopup == null) {
            eventPopup = new JPopupMenu();

            JMenuItem deleteDeletedEvents = new JMenuItem("Delete Events Marked for Removal");
            deleteDeletedEvents.setToolTipText("Delete Selected Events Only Marked for Removal");
            // Both actions pass the selected row indices, not the event values, to the event
            // helper.
            deleteDeletedEvents.addActionListener(e -> getEngine().getEventHelper().deleteEventsForDeletion(getEventList().getSelectedIndices()));
            JMenuItem deleteNotKeptEvents = new JMenuItem("Delete Unkept Events");
            deleteNotKeptEvents.setToolTipText("Delete Selected Events Not Marked to Be Kept");
            deleteNotKeptEvents.addActionListener(e -> getEngine().getEventHelper().deleteEventsForNotKeeping(getEventList().getSelectedIndices()));

            eventPopup.add(deleteDeletedEvents);
            eventPopup.add(deleteNotKeptEvents);
        }

        return eventPopup;
    }

    /**
     * Runs on the executor and adds one channel for the selector's configuration and device on the
     * chosen chart, with false as the last argument, leaving existing traces alone.
     */
    private void addEventHistoryItem() {
        getEngine().getExecutorService().execute(() -> {
            Configuration configuration = getEngine().getSelector().getSelectedConfiguration();
            String device = getEngine().getSelector().getSelectedDevice();

            Charts chart = (Charts) getChartCombo().getSelectedItem();

            getEngine().addChannel(configuration, device, chart, false);
        });
    }

    private JPanel getLiveButtonPanel() {
        if (liveButtonPanel == null) {
            liveButtonPanel = new JPanel(new GridBagLayout());
            liveButtonPanel.setBorder(BorderFactory.createTitledBorder("Update Rate"));

            liveButtonPanel.add(getUpdateOnceButton(), Utilities.gbc(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, 3, 0, 2, 2, 2));
            liveButtonPanel.add(getHWRateButton(), Utilities.gbc(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, 3, 0, 2, 2, 2));
            liveButtonPanel.add(getPollButton(), Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 3, 0, 2, 2, 2));
            liveButtonPanel.add(getPollField(), Utilities.gbc(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, 3, 0, 2, 2, 2));

        }
        return liveButtonPanel;
    }

    private ReferencePanel getReferencePanel() {
        if (referencePanel == null) {
            referencePanel = new ReferencePanel(getEngine());
            referencePanel.setBorder(BorderFactory.createTitledBorder("Reference"));
        }
        return referencePanel;
    }

    private AveragePanel getAveragePanel() {
        if (averagePanel == null) {
            averagePanel = new AveragePanel(getEngine());
            averagePanel.setBorder(BorderFactory.createTitledBorder("Average"));
        }
        return averagePanel;
    }

    private PersistencePanel getPersistencePanel() {
        if (persistencePanel == null) {
            persistencePanel = new PersistencePanel();
            persistencePanel.setBorder(BorderFactory.createTitledBorder("Persistence"));
            // One depth value drives all three charts.
            persistencePanel.addPropertyChangeListener("persistenceDepth", PropertyChangeListenerAdapter.i(getTraceChart1()::setPersistenceDepth));
            persistencePanel.addPropertyChangeListener("persistenceDepth", PropertyChangeListenerAdapter.i(getTraceChart2()::setPersistenceDepth));
            persistencePanel.addPropertyChangeListener("persistenceDepth", PropertyChangeListenerAdapter.i(getTraceChart3()::setPersistenceDepth));
            // Turning persistence off sets depth 0 on every chart. Turning it on restores the
            // depth shown in the panel.
            persistencePanel.addPropertyChangeListener("persistenceEnabled", PropertyChangeListenerAdapter.b( enabled -> {
                int depth = enabled ? persistencePanel.getPersistenceDepth() : 0;
                Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setPersistenceDepth(depth));
            }));
            persistencePanel.addPropertyChangeListener("infinitePersistenceEnabled", PropertyChangeListenerAdapter.b(enabled -> {
                // With infinite persistence on, the depth is 10. With it off, the depth is the
                // panel depth if persistence is enabled, otherwise 0. For example, infinite off
                // with persistence on at depth 5 gives 5. Snapshot printing follows the infinite
                // setting.
                int depth = enabled ? 10 : persistencePanel.isPersistenceEnabled() ? persistencePanel.getPersistenceDepth() : 0;
                Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).stream().peek(c -> c.setPersistenceDepth(depth)).forEach(c -> c.setInfinitePersistence(enabled));
                setSnapshotPrinting(enabled);
            }));
        }
        return persistencePanel;
    }

    private ViewPanel getViewPanel() {
        if (viewPanel == null) {
            viewPanel = new ViewPanel();
            // The flag is inverted on the way to the engine: an absolute view turns normalized
            // mode off, and a relative view turns it on.
            viewPanel.addPropertyChangeListener("absoluteView", PropertyChangeListenerAdapter.notb(getEngine()::setNormalizedMode));
        }
        return viewPanel;
    }

    private SequencePanel getSequencePanel() {
        if (sequencePanel == null) {
            sequencePanel = new SequencePanel();
            sequencePanel.setBorder(BorderFactory.createTitledBorder("Sequence"));
            // Sequence use applies only to the engine's selected channel, and only if one exists.
            // The linear flag applies to every trace channel, and the selected sequence goes to
            // all three charts.
            sequencePanel.addPropertyChangeListener("useSequence", PropertyChangeListenerAdapter.b(seq ->
                    getEngine().getExecutorService().execute(() -> {
                        if (getEngine().getSelectedChannel() != null) {
                            getEngine().getSelectedChannel().setUseSequence(seq);
                        }
                    })));
            sequencePanel.addPropertyChangeListener("linear", PropertyChangeListenerAdapter.b(linear ->
                    getEngine().getExecutorService().execute(() -> Arrays.stream(getEngine().getTraceChannels()).forEach(c -> c.setLinearSequence(linear)))));
            sequencePanel.addPropertyChangeListener("selectedSequence", PropertyChangeListenerAdapter.<int[]>p(seq -> {
                getTraceChart1().setSelectedSequence(seq);
                getTraceChart2().setSelectedSequence(seq);
                getTraceChart3().setSelectedSequence(seq);
            }));
        }
        return sequencePanel;
    }

    private JComboBox<Charts> getChartCombo() {
        if (chartCombo == null) {
            // Lists the Charts constants in declaration order, so index 0 is Top, shown as "Top
            // (Default)".
            chartCombo = new JComboBox<Charts>(Charts.values());
            chartCombo.setSelectedIndex(0);
        }

        return chartCombo;
    }

    private JComboBox<String> getDevicesCombo() {
        if (devicesCombo == null) {
            devicesCombo = new JComboBox<String>(new AutoSelectionListComboModel<>(String.class, Optional.empty()));

            devicesCombo.addItemListener(ItemListenerAdapter.sel(getEngine().getSelector()::setSelectedDevice));
        }
        return devicesCombo;
    }

    private JList<Configuration> getConfigurationList() {
        if (configurationList == null) {

            configurationList = new JList<>();

            configurationList.setModel(new AutoSelectionListComboModel<>(Configuration.class, Optional.of(configurationList.getSelectionModel())));

            configurationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Fires on every selection change, including intermediate ones while the user is still
            // dragging.
            configurationList.addListSelectionListener(e -> getEngine().getSelector().setSelectedConfiguration(configurationList.getSelectedValue()));

            // Shows the trimmed description, with the trimmed remote name as the tooltip.
            configurationList.setCellRenderer(DefaultListRenderer.with(v -> (Configuration) v, v -> v.getDescription().trim(),
                    (c, v, i, s, f) -> c.setToolTipText(v.getRemoteName().trim())));
        }
        return configurationList;
    }

    private JComboBox<Configuration> getHistoryList() {
        if (historyList == null) {

            historyList = new JComboBox<>(new AutoSelectionListComboModel<>(Configuration.class, Optional.empty()));
            // The history configuration is set on the executor. In HISTORY mode the selector's
            // "selectedHistoryConfiguration" event then rebuilds the history channels.
            historyList.addItemListener(ItemListenerAdapter.sel(e -> getEngine().getExecutorService().execute(() ->
                            getEngine().getSelector().setSelectedHistoryConfiguration((Configuration) e))));

            historyList.setRenderer(DefaultListRenderer.with(v -> (Configuration) v, v -> v.getDescription(),
                    (c, v, i, s, f) -> c.setToolTipText(v.getRemoteName())));
        }
        return historyList;
    }

    private ChartOptionsPanel getTrendChartOptionsPanel() {
        if (trendChartOptionsPanel == null) {
            trendChartOptionsPanel = new ChartOptionsPanel();
            trendChartOptionsPanel.setBorder(BorderFactory.createTitledBorder("Chart Options"));
            trendChartOptionsPanel.addPropertyChangeListener("useBestScale", PropertyChangeListenerAdapter.b( b -> getTrendChart().setBestScale(b)));
            trendChartOptionsPanel.addPropertyChangeListener("showGrid", PropertyChangeListenerAdapter.b( b -> getTrendChart().setShowGrid(b)));
            // Null line modes are filtered out, so clearing the option never passes null to the
            // trend chart.
            trendChartOptionsPanel.addPropertyChangeListener("lineDisplayMode", PropertyChangeAdapter.condition(evt -> evt.getNewValue() != null,
                    PropertyChangeListenerAdapter.p(getTrendChart()::setLineDisplayMode)));
            trendChartOptionsPanel.addPropertyChangeListener("chubbyLines", PropertyChangeListenerAdapter.b( b -> getTrendChart().setChubbyLines(b)));
            trendChartOptionsPanel.addPropertyChangeListener("extraDigits", PropertyChangeListenerAdapter.b(getTrendChartScalePanel()::setExtraDigits));
            trendChartOptionsPanel.addPropertyChangeListener("textSelected", PropertyChangeListenerAdapter.b( b -> getTrendChart().setPrintText(b)));
            trendChartOptionsPanel.setUseBestScale(true);
            trendChartOptionsPanel.setShowGrid(true);
        }

        return trendChartOptionsPanel;
    }

    /**
     * Pushes panel changes to traceChart1, while decorateChart pushes chart changes back to the
     * panel. Together they keep both showing the same range, auto scale and axis style.
     */
    private ScalePanel getTopChartScalePanel() {
        if (topChartScalePanel == null) {
            topChartScalePanel = new ScalePanel();
            topChartScalePanel.setBorder(BorderFactory.createTitledBorder("Top Chart Scale"));
            topChartScalePanel.setAvailableStyles(getTraceChart1().getSupportedAxisStyles());
            topChartScalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getTraceChart1()::setYAutoScale));
            topChartScalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(getTraceChart1()::setYRangeMax));
            topChartScalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(getTraceChart1()::setYRangeMin));
            topChartScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(getTraceChart1()::setAxisStyle));
            topChartScalePanel.setRelativeScaleMode(true);
        }
        return topChartScalePanel;
    }

    /**
     * Reuses the scale panel from the middle chart's own visualization dialog, so it needs no
     * wiring here.
     */
    private ScalePanel getMiddleChartScalePanel() {
        if (middleChartScalePanel == null) {
            middleChartScalePanel = getTraceChart2().getVisualizationDialog().getScalePanel();
            middleChartScalePanel.setRelativeScaleMode(true);
        }
        return middleChartScalePanel;
    }

    private ScalePanel getBottomChartScalePanel() {
        if (bottomChartScalePanel == null) {
            bottomChartScalePanel = getTraceChart3().getVisualizationDialog().getScalePanel();
            bottomChartScalePanel.setRelativeScaleMode(true);
        }
        return bottomChartScalePanel;
    }

    private JButton getTopChartScaleButton() {
        if (topChartScaleButton == null) {
            topChartScaleButton = new JButton("Chart Scale");
            topChartScaleButton.setToolTipText("Open Chart Scale Configuration Panel (Current Chart Only)");
            // Only the top chart's scale panel is opened, whichever chart is selected in the
            // combo.
            topChartScaleButton.addActionListener(e -> getTraceChart1().showScalePanel());
        }
        return topChartScaleButton;
    }

    /**
     * The trend chart offers only linear and logarithmic time axis styles. Panel changes go to the
     * trend chart, and the trend chart returns its y range through its own listeners.
     */
    private ScalePanel getTrendChartScalePanel() {
        if (trendChartScalePanel == null) {
            trendChartScalePanel = new ScalePanel();
            trendChartScalePanel.setBorder(BorderFactory.createTitledBorder("Trend Chart Scale"));

            AcopGraphStyleEnum[] styles = { AcopGraphStyleEnum.TimeLin, AcopGraphStyleEnum.TimeLog };
            trendChartScalePanel.setAvailableStyles(styles);
            trendChartScalePanel.setStyleComboRenderer(new StyleComboRenderer());
            trendChartScalePanel.addPropertyChangeListener("autoScale", PropertyChangeListenerAdapter.b(getTrendChart()::setYAutoScale));
            trendChartScalePanel.addPropertyChangeListener("max", PropertyChangeListenerAdapter.d(getTrendChart()::setYRangeMax));
            trendChartScalePanel.addPropertyChangeListener("min", PropertyChangeListenerAdapter.d(getTrendChart()::setYRangeMin));
            trendChartScalePanel.addPropertyChangeListener("style", PropertyChangeListenerAdapter.p(getTrendChart()::setAxisStyle));
            trendChartScalePanel.setRelativeScaleMode(true);
        }
        return trendChartScalePanel;
    }

    private javax.swing.JButton getUpdateOnceButton() {
        if (updateOnceButton == null) {
            updateOnceButton = new javax.swing.JButton();
            updateOnceButton.setText("Update Once");
            updateOnceButton.setMargin(new Insets(2, 5, 2, 5));
            // setSelected on the toggle buttons fires no action events, so their own handlers do
            // not run here. The engine is set to a single update and the poll rate field is
            // unlocked.
            updateOnceButton.addActionListener(e -> {
                        getPollButton().setSelected(false);
                        getHWRateButton().setSelected(false);
                        getEngine().setChannelPolling(ChannelPolling.SINGLE);
                        getPollField().setEnabled(true);
                    });
        }
        return updateOnceButton;
    }

    private JToggleButton getPollButton() {
        if (pollButton == null) {
            pollButton = new JToggleButton();
            pollButton.setText("Poll");
            pollButton.setMargin(new Insets(2, 5, 2, 5));
            // Pressing reads the rate from the field. For "500", the rate becomes 500, polling
            // becomes CONTINUOUS, HW Rate is turned off and the field is locked. If parsing fails,
            // for example on an empty field, the button pops back up and nothing else changes.
            // Releasing sets polling to NONE and unlocks the field.
            pollButton.addActionListener(e -> {

                boolean pressed = pollButton.isSelected();

                if (pressed) {
                    try {
                        getEngine().setPollingRate(Integer.parseInt(getPollField().getText()));
                    } catch (NumberFormatException ex) {
                        pollButton.setSelected(false);
                        return;
                    }
                    getEngine().setChannelPolling(ChannelPolling.CONTINUOUS);
                    getHWRateButton().setSelected(false);
                } else {
                    getEngine().setChannelPolling(ChannelPolling.NONE);
                }

                getPollField().setEnabled(!pressed);
            });

            // A selected button is drawn in blue and an unselected one in black, including when it
            // is changed in code.
            pollButton.addItemListener(ItemListenerAdapter.stateChanged(c -> pollButton.setForeground(c ? Color.BLUE : Color.BLACK)));
        }
        return pollButton;
    }

    private JTextField getPollField() {
        if (pollField == null) {
            pollField = new JTextField(6);
            // IntegerDocument restricts typing to integers. The default rate is "500", and the
            // field is locked while polling is on.
            pollField.setDocument(new IntegerDocument());
            pollField.setText("500");
            pollField.setToolTipText("Poll Rate");
            pollField.setEnabled(!getPollButton().isSelected());
        }
        return pollField;
    }

    private JToggleButton getHWRateButton() {
        if (hwRateButton == null) {
            hwRateButton = new JToggleButton();
            hwRateButton.setText("HW Rate");
            hwRateButton.setMargin(new Insets(2, 5, 2, 5));
            // Pressing switches to HWRATE, turns Poll off and unlocks the rate field. Releasing
            // sets polling to NONE.
            hwRateButton.addActionListener(e -> {

                boolean pressed = hwRateButton.isSelected();

                if (pressed) {
                    getEngine().setChannelPolling(ChannelPolling.HWRATE);
                    getPollButton().setSelected(false);
                    getPollField().setEnabled(true);
                } else {
                    getEngine().setChannelPolling(ChannelPolling.NONE);
                }
            });
            hwRateButton.addItemListener(ItemListenerAdapter.stateChanged(c -> hwRateButton.setForeground(c ? Color.BLUE : Color.BLACK)));
            // Starts disabled. The engine's "hwRateSupported" event, setGUIBlocked and
            // setUpForMode enable it when the engine reports support.
            hwRateButton.setEnabled(false);
        }
        return hwRateButton;
    }

    private javax.swing.JButton getRemoveButton() {
        if (removeButton == null) {
            removeButton = new javax.swing.JButton();
            removeButton.setText("Remove Selected");
            // Removes the trace table's selected channel. The "remove" command inside the table
            // does the same.
            removeButton.addActionListener(e -> getEngine().removeChannels(getTraceTable().getSelectedChannel()));
            removeButton.setToolTipText("Remove the Selected Trace");
        }
        return removeButton;
    }

    private JButton getRemoveAllButton() {
        if (removeAllButton == null) {
            removeAllButton = new JButton("Remove All");
            removeAllButton.addActionListener(e -> getEngine().removeChannels(getEngine().getTraceChannels()));
            removeAllButton.setToolTipText("Remove All Traces");
        }
        return removeAllButton;
    }

    private JButton getCompRemoveButton() {
        if (compRemoveButton == null) {
            compRemoveButton = new JButton("Remove Selected");
            // The comparison buttons act through the comparison table's selection, but "Remove
            // All" still clears every trace channel in the engine.
            compRemoveButton.addActionListener(e -> getEngine().removeChannels(getComparisonTraceTable().getSelectedChannel()));
            compRemoveButton.setToolTipText("Remove the Selected Trace");
        }
        return compRemoveButton;
    }

    private JButton getCompRemoveAllButton() {
        if (compRemoveAllButton == null) {
            compRemoveAllButton = new JButton("Remove All");
            compRemoveAllButton.addActionListener(e -> getEngine().removeChannels(getEngine().getTraceChannels()));
            compRemoveAllButton.setToolTipText("Remove All Traces");
        }
        return compRemoveAllButton;
    }

    /**
     * Only a true argument has an effect: sequences are turned on in non-linear form and the
     * divider moves fully to the right, so the charts take the whole window. The divider is set
     * again later because a proportional location is ignored until the split pane has a size.
     */
    private void applyFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getSequencePanel().setUseSequence(true);
            getSequencePanel().setLinear(false);
            getNormalModePanel().setDividerLocation(1.0D);

            SwingUtilities.invokeLater(() -> getNormalModePanel().setDividerLocation(1.0D));
        }
    }

    /**
     * Disables or re-enables almost every control. Trend and event controls are touched only if
     * their panels have been built, since their fields are null before that.
     */
    @Override
    protected void setGUIBlocked(boolean blocked) {
        super.setGUIBlocked(blocked);

        final boolean enabled = !blocked;
        
        getHistoryList().setEnabled(enabled);

        if (trendDeviceCombo != null) {
            final boolean a = enabled && !trendConfRadioButton.isSelected();
            Arrays.asList(trendDeviceCombo, trendIndexCombo).forEach(c -> c.setEnabled(a));
            getHistoryList().setEnabled(enabled && trendConfRadioButton.isSelected());
            Arrays.asList(addTrendButton, trendConfRadioButton, trendPropRadioButton).forEach(c -> c.setEnabled(enabled));
        }
        
        if (refreshEventsButton != null) {
               Arrays.asList(addEventButton, addEventForAllDevicesButton, refreshEventsButton).forEach(c -> c.setEnabled(enabled));

        }
        
        Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3(), getConfigurationList(), getMultipleChartTab(), getAddButton(),
        		getAddAllButton(), getSelectButton(), getAddPredefButton(), getSelectPredefButton(), getPredefinedConfigList(), getTraceTable(),
        		getComparisonTraceTable(), getTopChartScalePanel(), getMiddleChartScalePanel(), getBottomChartScalePanel(), getPollButton(), getDevicesCombo(),
        		getUpdateOnceButton(), getRemoveButton(), getRemoveAllButton(), getCompRemoveButton(), getCompRemoveAllButton(), getReferencePanel(), getSequencePanel(),
        		getAveragePanel(), getChartCombo(), getViewPanel(), getPersistencePanel()).forEach(c -> c.setEnabled(enabled));


        // While blocked, the poll and HW Rate buttons also show as released. These setSelected
        // calls fire no action events, so the engine's polling mode is not changed.
        getHWRateButton().setEnabled(enabled && getEngine().isHWRateSupported());
        getPollButton().setSelected(enabled && getEngine().getChannelPolling() == ChannelPolling.CONTINUOUS);
        getPollField().setEnabled(enabled && !getPollButton().isSelected());
        getHWRateButton().setSelected(enabled && getEngine().getChannelPolling() == ChannelPolling.HWRATE);
        // Comments can be sent only when the GUI is free, an event is selected and the engine is
        // in EVENT mode.
        getSendHeaderCommentButton().setEnabled(enabled && getEngine().getEventHelper().getSelectedEvent() >= 0 && getEngine().getDataMode() == DataMode.EVENT);
    }

    /**
     * Reloads the history channels over a new span, except in live mode or directly after the data
     * options "autoscale" command. The flag is cleared on every call, so only one reload is
     * skipped.
     */
    private void spanChanged(final DateSpan span) {
        if (!getEngine().isLiveMode() && !xAutoScale) {
            final long start = span.getStartingDate().getTime();
            final long stop = span.getFinishingDate().getTime();

            getEngine().getExecutorService().execute(() -> {
                final boolean use = getEngine().isUseExtendedRange();
                // Spans shorter than 100,000 ms turn the engine's extended range off for this
                // reload only, and the previous value is restored afterward. A 60 s zoom reloads
                // without extended range, while a one hour span keeps the current setting.
                if ((stop - start) < 100000.0) {
                    getEngine().setUseExtendedRange(false);
                }
                getEngine().reloadChannels(getEngine().getHistoryChannels(), start, stop);
                getEngine().setUseExtendedRange(use);
            });
        }
        xAutoScale = false;
    }

    private PropertyChangeListener getTraceChannelListener() {
        if (traceChannelListener == null) {
            // Runs every channel event on the Swing thread, because channels may report from other
            // threads.
            traceChannelListener = evt ->
                    SwingUtilities.invokeLater(() -> {
                        final String propertyName = evt.getPropertyName();
                        // A history timestamp from the selected channel moves the trend chart's
                        // mark. Events from other channels are ignored.
                        if ("historyTimeStamp".equals(propertyName)) {
                            final TraceChannel ch = (TraceChannel) evt.getSource();
                            if (ch == getEngine().getSelectedChannel()) {
                                getTrendChart().setGeneralMark(Utilities.toTineTime(ch.getHistoryTimeStamp()));
                            }
                        } else if ("visible".equals(propertyName) ||
                                "averageEnabled".equals(propertyName) ||
                                "referenceEnabled".equals(propertyName) ||
                                "useSequence".equals(propertyName)) {
                            // Any change to what a channel draws may empty or fill a chart, so
                            // visibility and the default scales are recomputed.
                            setChartsVisibility();
                            applyDefaultScale();
                        } else if ("lastTimestamp".equals(propertyName)) {
                            final TraceChannel ch = (TraceChannel) evt.getSource();

                            // Hidden channels never update the timestamp labels.
                            if (!ch.isVisible()) {
                                return;
                            }

                            // Labels follow the selected channel, or any visible channel when none
                            // is selected. A system stamp of 0 is shown as "N/A".
                            if (engine.getSelectedChannel() == null || engine.getSelectedChannel() == ch) {
                                final long time = (Long) evt.getNewValue();
                                getTimestampLabel().setText(Utilities.formatFull(new Date(time)));
                                final TraceChannel tc = (TraceChannel) evt.getSource();
                                final long stamp = tc.getLastSystemstamp();
                                getSystemstampLabel().setText((stamp != 0) ? String.valueOf(stamp) : "N/A");
                            }
                        }
                    });
        }

        return traceChannelListener;
    }

    /**
     * For each chart, calculateDefaultRange gives min and max at indices 0 and 1. These become
     * both the current and the default range of that chart's scale panel.
     */
    private void applyDefaultScale() {
    	BiConsumer<TraceChart, ScalePanel> set = (chart, panel) -> {
    		final double[] vals = chart.calculateDefaultRange();

            panel.setMin(vals[0]);
            panel.setMax(vals[1]);
            panel.setDefaultMin(vals[0]);
            panel.setDefaultMax(vals[1]);
    	};
    	
    	set.accept(getTraceChart1(), getTopChartScalePanel());
    	set.accept(getTraceChart2(), getMiddleChartScalePanel());
    	set.accept(getTraceChart3(), getBottomChartScalePanel());

    }

    /**
     * A chart is visible only while at least one of its channels is visible or has average,
     * reference or sequence display on. A chart with no channels is hidden, the top chart
     * included.
     */
    private void setChartsVisibility() {
        Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach( chart ->
            chart.setVisible(Arrays.stream(chart.getChannels()).anyMatch(c -> c.isVisible() || c.isAverageEnabled() ||
                    c.isReferenceEnabled() || c.isUseSequence()))
        );
    }

    private DataOptionDialog getDataOptionDialog() {
        if (dataOptionsDialog == null) {
            dataOptionsDialog = new DataOptionDialog(getEngine(), getTrendChart());
            dataOptionsDialog.setLocationRelativeTo(this);
            // The "autoscale" command sets the flag only outside live mode, where spanChanged
            // would otherwise reload. In live mode the flag stays as it was.
            dataOptionsDialog.addActionListener(ActionAdapter.command("autoscale", e -> {
                xAutoScale = getEngine().isLiveMode() ? xAutoScale : true;
            }));
        }
        return dataOptionsDialog;
    }

    /**
     * A field, so setKinoControl can remove exactly this instance from the previous channel. The
     * trend chart mark is moved on the Swing thread.
     */
    private PropertyChangeListener kinoChannelListener = evt -> {
        final HistoryChannel c = (HistoryChannel) evt.getSource();
        final double time = c.getHistoryTimestampReal();
        SwingUtilities.invokeLater(() -> getTrendChart().setGeneralMark(time));
    };


    /**
     * The field is assigned right after construction, before any listener is wired. The widget
     * getters called during wiring call getEngine again and receive this instance instead of
     * recursing.
     */
    @Override
    public ScopeTraceEngine getEngine() {
        if (engine == null) {
            engine = new ScopeTraceEngine(this);

            engine.setLiveMode(true);

            // Each selector list change replaces a model's elements, and the current selection is
            // passed along so it can be kept.
            engine.getSelector().addPropertyChangeListener("availableDevices", PropertyChangeListenerAdapter.p(devices ->
                    ((AutoSelectionListComboModel<String>) getDevicesCombo().getModel()).setElements((String[]) devices,
                            engine.getSelector().getSelectedDevice())));

            engine.getSelector().addPropertyChangeListener("availableConfigurations", PropertyChangeListenerAdapter.p(configs ->
                    ((AutoSelectionListComboModel<Configuration>) getConfigurationList().getModel()).setElements((Configuration[]) configs,
                            engine.getSelector().getSelectedConfiguration())));

            engine.getSelector().addPropertyChangeListener("availableHistoryConfigurations", PropertyChangeListenerAdapter.p(
                    ((AutoSelectionListComboModel<Configuration>) getHistoryList().getModel())::setSelectElements));

            // Rebuilds history channels only in HISTORY mode, outside live mode, and for a
            // non-null configuration.
            engine.getSelector().addPropertyChangeListener("selectedHistoryConfiguration", PropertyChangeAdapter.condition(c ->
                    engine.getDataMode() == DataMode.HISTORY && !getEngine().isLiveMode() && c.getNewValue() != null,
                    PropertyChangeListenerAdapter.p(c -> getEngine().createHistoryChannels())));

            engine.getSelector().addPropertyChangeListener("selectedContext", PropertyChangeListenerAdapter.s(context -> {
                if (context != null) {
                    setTitle(APPLICATION_NAME + ": " + context + MOTTO);

                    // Separators come back from getItem as null, so they are skipped. An item's
                    // action command defaults to its label, so the context item whose label equals
                    // the context is selected.
                    for (int i = 0; i < getMachineMenu().getItemCount(); i++) {
                        JMenuItem item = getMachineMenu().getItem(i);

                        if (item != null && item.getActionCommand().equals(context)) {
                            item.setSelected(true);
                            break;
                        }
                    }
                } else {
                    setTitle(APPLICATION_NAME + MOTTO);
                }

                // Runs on every context change. initEvents does nothing unless the engine is in
                // EVENT mode.
                initEvents();
            }));

            engine.getSelector().addPropertyChangeListener("predefinedConfigNames", PropertyChangeListenerAdapter.p(
                    ((AutoSelectionListComboModel<String>) getPredefinedConfigList().getModel())::setSelectElements));

            // A null configuration selects the first row if the list has any, so some
            // configuration stays selected.
            engine.getSelector().addPropertyChangeListener("selectedConfiguration", PropertyChangeListenerAdapter.p(c -> {
                if (c != null) {
                    getConfigurationList().setSelectedValue(c, true);
                } else if (getConfigurationList().getModel().getSize() > 0) {
                    getConfigurationList().setSelectedIndex(0);
                }

                initEvents();
            }));

            // A null device selects the first combo entry if there is one. The event helper is
            // told about the device either way, null included.
            engine.getSelector().addPropertyChangeListener("selectedDevice",
            		PropertyChangeListenerAdapter.s(device -> {
            				if (device != null) {
            					getDevicesCombo().setSelectedItem(device);
            				} else if (getDevicesCombo().getItemCount() > 0) {
            					getDevicesCombo().setSelectedIndex(0);
            				}

            				getEngine().getEventHelper().setSelectedDevice(device);
                            }));

            engine.getSelector().addPropertyChangeListener("selectedTrendDevice",
                    PropertyChangeListenerAdapter.p(getTrendDeviceCombo()::setSelectedItem));

            engine.getSelector().addPropertyChangeListener("selectedTrendIndex",
            		PropertyChangeListenerAdapter.s(getTrendIndexCombo()::setSelectedItem));

            engine.getSelector().addPropertyChangeListener("availableTrendDevices", PropertyChangeListenerAdapter.p(
                    ((AutoSelectionListComboModel<Selector.DeviceProperty>) getTrendDeviceCombo().getModel())::setSelectElements));

            engine.getSelector().addPropertyChangeListener("availableTrendIndexes", PropertyChangeListenerAdapter.p(
                    ((AutoSelectionListComboModel<String>) getTrendIndexCombo().getModel())::setSelectElements));

            // Channel add and remove events are handled on the Swing thread.
            engine.addChannelListener(new ChannelListener<TraceChannel>() {

                @Override
                public void channelsAdded(final ChannelEvent<TraceChannel> e) {
                    SwingUtilities.invokeLater(() -> {
                        final TraceChannel[] channels = e.getChannels();

                        // Each new channel goes to the chart that matches its Charts value, and
                        // that chart's y range is set from the channel's min and max. A channel
                        // with no chart is still listed in both tables and still receives the
                        // shared channel listener.
                        Arrays.stream(channels).forEach(channel -> {
                            final TraceChart chart = (channel.getChart() == Charts.Top) ? getTraceChart1()
                                    : (channel.getChart() == Charts.Middle) ? getTraceChart2()
                                    : (channel.getChart() == Charts.Bottom) ? getTraceChart3() : null;
                            if (chart != null) {
                                chart.addChannel(channel);
                                chart.setYRange(channel.getMin(), channel.getMax());
                            }
                            getTraceTable().addChannel(channel);
                            getComparisonTraceTable().addChannel(channel);
                            channel.addPropertyChangeListener(getTraceChannelListener());
                        });
                        // After the batch, visibility, scale panel enablement, default scales and
                        // the playback channel are recomputed once.
                        final int index = getControlTabPane().getSelectedIndex();
                        setChartsVisibility();
                        getMiddleChartScalePanel().setEnabled(index == 1 && getTraceChart2().getChannels().length > 0);
                        getBottomChartScalePanel().setEnabled(index == 1 && getTraceChart3().getChannels().length > 0);
                        applyDefaultScale();
                        setKinoControl();


                        if (engine.getDataMode() == DataMode.EVENT) {
                            // In EVENT mode, a preview starts only when it is enabled and at least
                            // one added channel is not an event preview channel. In HISTORY mode,
                            // the preview runs at the trend chart's mark when a non-preview
                            // channel was added.
                            if (getPreviewEventsMI().isSelected() && Arrays.stream(channels).anyMatch(c -> !c.isEventPreviewChannel())) {
                                getEngine().previewEvent(true);
                            }
                        } else if (engine.getDataMode() == DataMode.HISTORY) {
                            if (Arrays.stream(channels).anyMatch(c -> !c.isHistoryPreviewChannel())) {
                                getEngine().previewHistory(Utilities.toUTC(getTrendChart().getGeneralMark()));
                            }
                        } else if (engine.getDataMode() != DataMode.LIVE) {
                            // In any other mode except LIVE, newly added live channels are hidden.
                            Arrays.stream(channels).filter(CommonChannel::isLive).forEach(c -> c.setVisible(false));
                        }
                        // The first added channel is selected in the table only if it is visible.
                        if (channels.length > 0) {
                            if (channels[0].isVisible()) {
                                getTraceTable().setSelectedChannel(channels[0]);
                            }
                        }
                    });
                }

                @Override
                public void channelsRemoved(final ChannelEvent<TraceChannel> e) {
                    SwingUtilities.invokeLater(() -> {
                        final TraceChannel[] channels = e.getChannels();

                        // Mirrors channelsAdded: each channel leaves its chart and both tables and
                        // is detached from the shared listener. The selection is not changed here.
                        Arrays.stream(channels).forEach(old -> {
                            if (old.getChart() == Charts.Top) {
                                getTraceChart1().removeChannel(old);
                            } else if (old.getChart() == Charts.Middle) {
                                getTraceChart2().removeChannel(old);
                            } else if (old.getChart() == Charts.Bottom) {
                                getTraceChart3().removeChannel(old);
                            }
                            getTraceTable().removeChannel(old);
                            getComparisonTraceTable().removeChannel(old);
                            old.removePropertyChangeListener(getTraceChannelListener());
                        });
                        final int index = getControlTabPane().getSelectedIndex();
                        setChartsVisibility();

                        getMiddleChartScalePanel().setEnabled(index == 1 && getTraceChart2().getChannels().length > 0);
                        getBottomChartScalePanel().setEnabled(index == 1 && getTraceChart3().getChannels().length > 0);

                        applyDefaultScale();
                        setKinoControl();

                        if (engine.getDataMode() == DataMode.EVENT) {
                            if (getPreviewEventsMI().isSelected() && Arrays.stream(channels).anyMatch(c -> !c.isEventPreviewChannel())) {
                                getEngine().previewEvent(true);
                            }
                        } else if (engine.getDataMode() == DataMode.HISTORY) {
                            if (Arrays.stream(channels).anyMatch(c -> !c.isHistoryPreviewChannel())) {
                                getEngine().previewHistory(Utilities.toUTC(getTrendChart().getGeneralMark()));
                            }
                        }
                    });
                }
            });

            // In HISTORY mode, a new point count reloads every history channel on the executor
            // over the trend chart's visible span.
            engine.addPropertyChangeListener("numberOfHistoryPoints", PropertyChangeAdapter.condition( c ->
                    engine.getDataMode() == DataMode.HISTORY, PropertyChangeListenerAdapter.p(d -> {
                final DateSpan span = getTrendChart().getActualDateSpan();

                engine.getExecutorService().execute(() -> engine.reloadChannels(engine.getHistoryChannels(), span.getStartingDate().getTime(),
                        span.getFinishingDate().getTime()));

            })));

            // HW Rate is enabled only while the application state is NORMAL and the engine reports
            // support.
            engine.addPropertyChangeListener("hwRateSupported", PropertyChangeListenerAdapter.b(s ->
                    getHWRateButton().setEnabled(engine.getStateMachine().getState().getMachineState() == State.ApplicationState.NORMAL && s)));

            engine.addPropertyChangeListener(evt -> {
                String propertyName = evt.getPropertyName();
                if ("topUnits".equals(propertyName) ||
                        "middleUnits".equals(propertyName) ||
                        "bottomUnits".equals(propertyName)) {
                    // The chart is picked from the property name. Unknown units fall back to the
                    // first channel's x units, and an empty chart keeps its label. For example,
                    // "middleUnits" with known units labels traceChart2 with the units' string
                    // form.
                    ChannelUnits units = (ChannelUnits) evt.getNewValue();
                    TraceChart chart = "topUnits".equals(propertyName) ? getTraceChart1()
                            : "middleUnits".equals(propertyName) ? getTraceChart2()
                            : getTraceChart3();
                    if (units == ChannelUnits.Unknown) {
                        TraceChannel[] channels = chart.getChannels();
                        if (channels.length > 0) {
                            chart.setXAxisLabel(channels[0].getXUnits());
                        }
                    } else {
                        chart.setXAxisLabel(String.valueOf(units));
                    }
                }

            });

            // The event's value is the previous array. Those channels leave the trend chart, and
            // the engine's current history channels are added. The first one sets the y range, the
            // scale panel's current and default limits and the title.
            engine.addPropertyChangeListener("historyChannels", PropertyChangeListenerAdapter.<HistoryChannel[]>p(old -> {
                Arrays.stream(old).forEach(getTrendChart()::removeChannel);
                final HistoryChannel[] channels = engine.getHistoryChannels();
                Arrays.stream(channels).forEach(getTrendChart()::addChannel);
                if (channels.length > 0) {
                    final HistoryChannel channel = channels[0];
                    getTrendChart().setYRange(channel.getMin(), channel.getMax());
                    getTrendChartScalePanel().setMin(channel.getMin());
                    getTrendChartScalePanel().setMax(channel.getMax());
                    getTrendChartScalePanel().setDefaultMin(channel.getDefaultMin());
                    getTrendChartScalePanel().setDefaultMax(channel.getDefaultMax());
                    getTrendChart().setTitle(channel.getFullName());

                }
                setKinoControl();
            }));

            // Three listeners on the span: they update the date selector, set the trend chart's
            // span and reload history channels through spanChanged.
            engine.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(getDateSelector()::setSelectedDateSpan));
            engine.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.<DateSpan>p(ds -> getTrendChart().setDateSpan(ds)));
            engine.addPropertyChangeListener("selectedDateSpan", PropertyChangeListenerAdapter.p(this::spanChanged));

            // Only CONTINUOUS and HWRATE press a button here. Other values leave both toggle
            // buttons as they are.
            engine.addPropertyChangeListener("channelPolling", PropertyChangeListenerAdapter.p(val -> {
                if (val == ChannelPolling.CONTINUOUS) {
                    getPollButton().setSelected(true);
                } else if (val == ChannelPolling.HWRATE) {
                    getHWRateButton().setSelected(true);
                }
            }));

            // Moves the selected-channel listener from the old channel to the new one. It also
            // places the trend mark at the new channel's history time and tells all three charts.
            // With no selection, the comment, the reference label and the charts' selection are
            // cleared. The sequence panel always receives the new channel, null included.
            engine.addPropertyChangeListener("selectedChannel", evt -> {
                final TraceChannel oldChannel = (TraceChannel) evt.getOldValue();
                if (oldChannel != null) {
                    oldChannel.removePropertyChangeListener(getSelectedChannelListener());
                }

                final TraceChannel channel = (TraceChannel) evt.getNewValue();
                if (channel != null) {
                    final long timestamp = channel.getHistoryTimeStamp();
                    getTrendChart().setGeneralMark(Utilities.toTineTime(timestamp));
                    channel.addPropertyChangeListener(getSelectedChannelListener());

                        Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setSelectedChannel(channel));

                } else {
                    commentArea.setText("");
                    commentArea.setToolTipText("");
                    getReferenceStampLabel().setText("N/A");
                    Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setSelectedChannel());
                }

                getSequencePanel().setSelectedChannel(channel);
            });

            // Normalized mode fixes every chart at 0 to 100 with best scale off. Leaving it
            // restores the default ranges and turns best scale back on.
            engine.addPropertyChangeListener("normalizedMode", PropertyChangeListenerAdapter.b( val -> {
                if (val) {
                    Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setYRange(0d, 100d));
                    Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setYBestScale(false));
                } else {
                    applyDefaultScale();
                    Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setYBestScale(true));
                }
            }));

            engine.addPropertyChangeListener("dataMode", PropertyChangeListenerAdapter.p(this::setUpForMode));

            // Reads the triggers from the event helper rather than from the event value, and
            // passes null so no trigger is preselected.
            engine.getEventHelper().addPropertyChangeListener("availableTriggers", PropertyChangeListenerAdapter.p(triggers -> {
                ((AutoSelectionListComboModel<String>) getEventTriggerList().getModel()).setElements(engine.getEventHelper().getAvailableTriggers(), null);
            }));

            engine.getEventHelper().addPropertyChangeListener("availableArchiveProperties", PropertyChangeListenerAdapter.<String[]>p(properties ->
                    ((AutoSelectionListComboModel<String>) getEventPropertyList().getModel()).setElements(properties)));

            engine.getEventHelper().addPropertyChangeListener("selectedTrigger", PropertyChangeListenerAdapter.s(getEventTriggerList()::setSelectedItem));

            engine.getEventHelper().addPropertyChangeListener("selectedArchiveProperty", PropertyChangeListenerAdapter.s(getEventPropertyList()::setSelectedItem));

            // Boxes the event numbers for the Integer list model.
            engine.getEventHelper().addPropertyChangeListener("events", PropertyChangeListenerAdapter.<int[]>p(events ->
                    ((AutoSelectionListComboModel<Integer>) getEventList().getModel())
                            .setElements(IntStream.of(events).mapToObj(i -> i).toArray(Integer[]::new))));

            // The text shows the comment's static part, followed by the free comment in
            // parentheses when that is not empty. For example, "A" with "B" becomes "A (B)". The
            // tooltip shows only the static part.
            engine.getEventHelper().addPropertyChangeListener("selectedEventComment", PropertyChangeListenerAdapter.s(comment -> {
                final Comment c = new Comment(comment);
                commentArea.setText(c.getStaticText());
                commentArea.setToolTipText(c.getStaticText());
                if (c.getComment() != null && !c.getComment().isEmpty()) {
                    commentArea.append(" (" + c.getComment() + ")");
                }
            }));

            // Enabled whenever an event index of 0 or more is selected. This listener does not
            // check the data mode.
            engine.getEventHelper().addPropertyChangeListener("selectedEvent",
                    e -> getSendHeaderCommentButton().setEnabled(engine.getEventHelper().getSelectedEvent() >= 0));

            engine.setMessageHandler(new SmartMessageHandler(this));
        }
        return engine;
    }

    /**
     * Puts the window into one data mode. It syncs the polling buttons, shows and hides the
     * mode-specific panels, sets a new time span and changes which channels are visible. Tab 1 is
     * enabled only outside LIVE.
     */
    private void setUpForMode(DataMode mode) {
        final boolean live = mode == DataMode.LIVE;
        getPollButton().setSelected(live && engine.getChannelPolling() == ChannelPolling.CONTINUOUS);
        getHWRateButton().setEnabled(isEnabled() && engine.isHWRateSupported());
        getHWRateButton().setSelected(live && engine.getChannelPolling() == ChannelPolling.HWRATE);

        if (mode == DataMode.LIVE) {
            // Live mode shows the last 3,600,000 ms, one hour, up to now.
            getEngine().setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - 3600000L), new Date()));

            Arrays.asList(getEventPanel(), getCommentPanel(),
                    getKinoControlPanel(), getTrendChart()).forEach(c -> c.setVisible(false));
            // Live channels are made visible again after the other modes hid them.
            Arrays.stream(getEngine().getTraceChannels()).filter(CommonChannel::isLive).forEach(c -> c.setVisible(true));
            Arrays.asList(getLiveButtonPanel(), getPersistencePanel(), getFakePanel()).forEach(c -> c.setVisible(true));

            // The radio fields are created by getDataModePanel. Selecting here keeps them in step
            // when the mode changes from elsewhere.
            liveRadioButton.setSelected(true);
        } else if (mode == DataMode.HISTORY) {
        	Arrays.asList(getLiveButtonPanel(), getPersistencePanel(), getEventPanel(), getCommentPanel()).
        		forEach(c -> c.setVisible(false));
            getFakePanel().setVisible(true);

            historyRadioButton.setSelected(true);

            Date start = null;
            // On the first history switch, a default span of 2.0 days starts 2.0 × 86,400,000 =
            // 172,800,000 ms before now. Later switches start at the beginning of the current day.
            if (firstTimeHistory) {
                double daySpan = getEngine().getDefaultSpan();
                start = new Date(System.currentTimeMillis() - (long) (daySpan * 86400000));
                firstTimeHistory = false;
            } else {
                final Calendar calendar = GregorianCalendar.getInstance();
                DateSpanSelector.normalizeToBeginningOfDay(calendar);
                start = calendar.getTime();
            }

            getEngine().setSelectedDateSpan(new DateSpan(start, new Date()));
            getKinoControlPanel().setEnabled(true);

            getTrendChart().setVisible(true);

            // The trend source is read on the Swing thread before the task is handed to the
            // executor. Device/property mode uses the trend chart's visible span, and
            // configuration mode builds from the selected configuration.
            final DateSpan span = trendPropRadioButton.isSelected() ? getTrendChart().getActualDateSpan() : null;

            getEngine().getExecutorService().execute(() -> {
                if (span == null) {
                    getEngine().createHistoryChannels();
                } else {
                    getEngine().createHistoryChannelFromSelection(span);
                }
            });

            // Live channels stay in the engine but are hidden in history mode.
            Arrays.stream(getEngine().getTraceChannels()).filter(CommonChannel::isLive).forEach(c -> c.setVisible(false));

        } else if (mode == DataMode.EVENT) {
        	Arrays.asList(getLiveButtonPanel(), getPersistencePanel(), getTrendChart(), getFakePanel()).
        		forEach(c -> c.setVisible(false));
            getEventPanel().setVisible(true);
            getCommentPanel().setVisible(true);

            eventRadioButton.setSelected(true);
            // The span starts at the beginning of today minus 2000 × 3600 × 360 = 2,592,000,000
            // ms, which is 30 × 86,400,000, and ends now. Live channels are then hidden and the
            // event lists are reloaded.
            getDateSelector().setRecentView(false, true);
            getKinoControlPanel().setEnabled(false);

            Calendar calendar = GregorianCalendar.getInstance();
            DateSpanSelector.normalizeToBeginningOfDay(calendar);

            long t = 2000L * 3600L * 360L; // 30 days
            getEngine().setSelectedDateSpan(new DateSpan(new Date(calendar.getTimeInMillis() - t), new Date()));
            Arrays.stream(getEngine().getTraceChannels()).filter(CommonChannel::isLive).forEach(c -> c.setVisible(false));
            initEvents();
        }
        
        getControlTabPane().setEnabledAt(1, getEngine().getDataMode() != DataMode.LIVE);
    }

    private PropertyChangeListener getSelectedChannelListener() {
        if (selectedChannelListener == null) {

            // Runs on the Swing thread for any property event of the selected channel. A reference
            // timestamp above 0 is shown as a full date, otherwise "N/A".
            selectedChannelListener = evt -> Utilities.executeOnSwingThread(() -> {
                final TraceChannel channel = (TraceChannel) evt.getSource();
                final long timestamp = channel.getReferenceTimestamp();
                if (timestamp > 0L) {
                    getReferenceStampLabel().setText(Utilities.formatFull(new Date(timestamp)));
                } else {
                    getReferenceStampLabel().setText("N/A");
                }
            });

        }
        return selectedChannelListener;
    }

    /**
     * Always uses the first history channel for playback. The listener is detached from the
     * previous channel first, so only one channel updates the trend mark. With no history
     * channels, the panel receives null.
     */
    private void setKinoControl() {
        final ScatterChannel oldValue = getKinoControlPanel().getChannel();
        if (oldValue != null) {
            oldValue.removePropertyChangeListener("historyTimestamp", kinoChannelListener);
        }

        HistoryChannel channel = null;
        final HistoryChannel[] channels = getEngine().getHistoryChannels();
        if (channels.length > 0) {
            channel = channels[0];
        }

        getKinoControlPanel().setChannel(channel);

        if (channel != null) {
            channel.addPropertyChangeListener("historyTimestamp", kinoChannelListener);
        }
    }

    /**
     * Runs only in EVENT mode with a selected configuration. It copies context, device, server and
     * property into the event helper, in that order, before loading triggers.
     */
    private void initEvents() {
        if (getEngine().getDataMode() != DataMode.EVENT) {
            return;
        }

        final Configuration c = getEngine().getSelector().getSelectedConfiguration();
        if (c == null) {
            return;
        }

        getEngine().getEventHelper().setSelectedContext(getEngine().getSelector().getSelectedContext());
        getEngine().getEventHelper().setSelectedDevice(getEngine().getSelector().getSelectedDevice());
        getEngine().getEventHelper().setSelectedServer(c.getServer());
        getEngine().getEventHelper().setSelectedProperty(c.getProperty());

        getEngine().getEventHelper().loadTriggers();
    }

    @Override
    protected String getURL() {
        return super.getURL() + "ScopeTraceViewer.html";
    }

    /**
     * Stored settings are applied first. Then "stv.simplemode" and "stv.chartmode" are read from
     * the arguments and system properties, and a missing value parses as false. The chart mode
     * flag only matters when simple mode is off.
     */
    @Override
    protected void applyPredefinedSettings(String[] args) {

        applySTVConfiguration(getEngine().loadSettings());

        Map<String, String> properties = de.pellerio.acop.launcher.Utilities.argsToParameters(args, System.getProperties());
        simpleMode = Boolean.parseBoolean(properties.get("stv.simplemode"));
        if (!simpleMode) {
            applyFullScreen(Boolean.parseBoolean(properties.get("stv.chartmode")));
        }

        super.applyPredefinedSettings(args);
    }

    /**
     * Collects engine settings, menu states and the four charts' configurations into one
     * STVConfiguration. The German locale flag is true only when the engine's locale is
     * Locale.GERMANY.
     */
    private STVConfiguration createSTVConfig() {
        final ChartConfiguration trendConfig = getTrendChart().toConfig();

        final ChartConfiguration traceConfig1 = getTraceChart1().toConfig();
        final ChartConfiguration traceConfig2 = getTraceChart2().toConfig();
        final ChartConfiguration traceConfig3 = getTraceChart3().toConfig();

        return new STVConfiguration(getEngine().isUseExtendedRange(), getEngine().isUseSystemStamp(),
                getEngine().getDefaultSpan(),
                getEngine().getDefaultLiveSpan(), getTrendChart().isAbsoluteTimeScaleEnabled(),
                getEngine().getLiveDataAppendBufferSize(), getEngine().getNumberOfHistoryPoints(),
                getEngine().getTimeout(), xTimeScaleMI.isSelected(), showAxisTraceMI.isSelected(),
                previewEventsMI.isSelected(), traceConfig1, traceConfig2, traceConfig3, trendConfig,
                getEngine().getSelectedLocale() == Locale.GERMANY);

    }

    /**
     * A null configuration changes nothing. The span is the stored number of days back from now:
     * 1.5 gives 1.5 × 86,400,000 = 129,600,000 ms.
     */
    private void applySTVConfiguration(STVConfiguration configuration) {
        if (configuration == null) {
            return;
        }

        getEngine().setUseExtendedRange(configuration.isUseExtendedRange());
        getEngine().setUseSystemStamp(configuration.isUseSystemStamp());
        final DateSpan span = new DateSpan(new Date(System.currentTimeMillis()
                - (long) (86400000.0 * configuration.getTimespan())), new Date());
        getEngine().setDefaultSpan(configuration.getTimespan());
        getEngine().setSelectedDateSpan(span);
        getTrendChart().setAbsoluteTimeScaleEnabled(configuration.isAbsoluteXScale());
        getEngine().setLiveDataAppendBufferSize(configuration.getLiveDataAppendBufferSize());
        getEngine().setNumberOfHistoryPoints(configuration.getNumberOfHistoryPoints());
        getEngine().setTimeout(configuration.getConnectionTimeout());
        getDateSelector().setRecentSpan(configuration.getDefaultLiveSpan());
        getEngine().setDefaultLiveSpan(configuration.getDefaultLiveSpan());

        // The menu items exist only after the menu bar has been built, so they are updated only
        // then. The engine and the charts always receive the values.
        if (xTimeScaleMI != null) {
            xTimeScaleMI.setSelected(configuration.isxInTimeScale());
            xArrayIndexMI.setSelected(!configuration.isxInTimeScale());
        }

        getEngine().setUseUnits(configuration.isxInTimeScale());

        if (showAxisTraceMI != null) {
            showAxisTraceMI.setSelected(configuration.isShowCursor());
        }

        Arrays.asList(getTraceChart1(), getTraceChart2(), getTraceChart3()).forEach(c -> c.setAxisTraceVisible(configuration.isShowCursor()));

        getPreviewEventsMI().setSelected(configuration.isPreviewEvent());

        getTrendChart().configure(configuration.getTrendConfiguration());

        getTraceChart1().configure(configuration.getTraceChart1());
        getTraceChart2().configure(configuration.getTraceChart2());
        getTraceChart3().configure(configuration.getTraceChart3());

        // Any stored value other than German selects Locale.UK.
        getEngine().setSelectedLocale(configuration.isUseGermanLocale() ? Locale.GERMANY : Locale.UK);
    }

    protected boolean isLocaleSwitchSupported() {
        return true;
    }
    
    public static void main(String[] args) {
        // Assigned before launch, so the value is already in place when the launched frame starts.
        AcopConst.MAX_DISPLAY = 1500;
        CommonLauncher.launch(ScopeTraceViewer.class, args);
    }
}
