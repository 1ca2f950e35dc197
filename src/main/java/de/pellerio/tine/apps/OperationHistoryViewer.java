/*
 * Builds the Swing window of an operation history viewer around one OperationHistoryEngine, which
 * is created on first use and owns all the data. Getters build the panels, charts, dialogs and
 * menus lazily, and each is reused afterwards. Data flows both ways. Widget events call engine
 * setters, and the engine's property change events, registered in getEngine, push date spans,
 * channels, alarms, contexts and modes back into the widgets. The trend, availability and
 * correction charts are tied together by ChartListener, so a zoom, cursor move or correction
 * selection in one shows up in the other two. A zoom also reloads state data for the new span on
 * the engine's executor. setExpertMode rearranges the layout, and setGUIBlocked enables or
 * disables controls from the blocked and live state.
 */
package de.pellerio.tine.apps;

import com.cosylab.application.AutoScalableDialog;
import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.AutoSelectionListComboModel;
import de.pellerio.tine.apps.common.ChartMouseAdapter;
import de.pellerio.tine.apps.common.SmartMessageHandler;
import de.pellerio.tine.apps.common.TooltipListCellRenderer;
import de.pellerio.tine.apps.common.beans.ChartMouseEvent;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.operationhistory.AlarmMessagePanel;
import de.pellerio.tine.apps.operationhistory.AlarmStatisticDialog;
import de.pellerio.tine.apps.operationhistory.AlarmTable;
import de.pellerio.tine.apps.operationhistory.AvailabilityChart;
import de.pellerio.tine.apps.operationhistory.AvailabilityChannel;
import de.pellerio.tine.apps.operationhistory.CorrectionChart;
import de.pellerio.tine.apps.operationhistory.CorrectionsPanel;
import de.pellerio.tine.apps.operationhistory.CursorTable;
import de.pellerio.tine.apps.operationhistory.LiveStartDatePanel;
import de.pellerio.tine.apps.operationhistory.LiveStarterDialog;
import de.pellerio.tine.apps.operationhistory.OperationHistoryChart;
import de.pellerio.tine.apps.operationhistory.OperationHistoryChannel;
import de.pellerio.tine.apps.operationhistory.OperationHistoryEngine;
import de.pellerio.tine.apps.operationhistory.OperationInfo;
import de.pellerio.tine.apps.operationhistory.PieChartPanel;
import de.pellerio.tine.apps.operationhistory.ProfileDisplayerEngine;
import de.pellerio.tine.apps.operationhistory.StateTable;
import de.pellerio.tine.apps.operationhistory.SubsystemPanel;
import de.pellerio.tine.apps.operationhistory.TimeInfoPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Displays the operation history of the available contexts (profiles).
 */
public class OperationHistoryViewer extends AbstractFrame<OperationHistoryEngine> {

    private static final long serialVersionUID = 1L;

    /**
     * Initial frame size in pixels, applied once in initialize.
     */
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 700;

    /**
     * Created by getEngine, which also registers every engine listener of this frame. Several
     * methods read this field directly instead of calling the getter, so they rely on getEngine
     * having run first.
     */
    private OperationHistoryEngine engine;

    /**
     * Created in createOptionsMenu. setExpertMode dereferences it, so the options menu must exist
     * before expert mode is applied.
     */
    private JMenuItem rawDataDialogMI;
    private JMenu navigateMenu;
    /**
     * Rebuilt menus keep this single instance: fillUpNavigateMenu appends it again after the
     * context items each time it repopulates the menu.
     */
    private JCheckBoxMenuItem importantContextsOnlyMI;

    private JSplitPane contentPanel;
    private JButton refreshButton;
    private JComboBox<String> selectorCombo;
    private PieChartPanel pieChartPanel;

    private ProfileDisplayerEngine profileDisplayerEngine;

    private DateSelector dateSelector;
    private LiveStartDatePanel liveStartDatePanel;
    private TimeInfoPanel timeInfoPanel;
    private JButton liveButton;
    private JButton historyButton;
    private JTextField intervalField;
    private AlarmMessagePanel alarmMessagePanel;
    private OperationHistoryChart trendChart;
    private JLabel cursorLabel;
    private CursorTable cursorTable;
    private JDialog rawDataDialog;
    private JTabbedPane rawDataDialogPane;
    private JTabbedPane timeInfoTabPane;
    private JPanel nonExpertInfoPanel;
    private JPanel timePanel;
    private JPanel chartsPanel;
    private JPanel leftPanel;
    private JTabbedPane cursorAvailabilityTabPane;
    private JPanel availabilityPanel;
    private JTabbedPane topChartTab;
    private CorrectionsPanel correctionsPanel;
    private AvailabilityChart availabilityChart;
    private CorrectionChart correctionChart;
    private SubsystemPanel subsystemPanel;
    private JToggleButton markCheckBox;
    private JLabel markLabel;
    /**
     * Alternates between the first and second click while the Select Area toggle is on. It is
     * flipped in ChartListener.chartMousePressed and is not reset when the toggle changes.
     */
    private boolean firstBoundary = true;
    private JButton applyCorrections;
    /**
     * Set in applyPredefinedSettings and cleared after the first switch to live mode without a
     * live start date, so the default recent span is applied at most once per set of settings.
     */
    private boolean firstTimeLive;
    private AlarmStatisticDialog alarmStatisticsDialog;

    private static final String APPLICATION_NAME = "Operation History Viewer";

    /**
     * The superclass consumes the arguments first, then initialize sets up the frame and the
     * default date span.
     */
    public OperationHistoryViewer(final String[] args) {
        super(args);
        this.initialize();
    }

    /**
     * Passes null as the argument array to the main constructor.
     */
    public OperationHistoryViewer() {
        this(null);
    }

    protected String getApplicationName() {
        return APPLICATION_NAME;
    }

    /**
     * Fragment appended to the help reference of the superclass to point at this viewer's section.
     */
    protected String getHelpReferenceAppendix() {
        return "#studioViewers";
    }

    /**
     * Runs once from the constructor. It sets the default span before calling setInitialized on
     * the engine.
     */
    private void initialize() {
        this.setSize(WIDTH, HEIGHT);
        this.setIconImage(Utilities.getImage("operationhistoryviewer.png"));
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.setTitle(APPLICATION_NAME);
        // The default span covers the last 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
        // still fits in an int before it is subtracted from the long timestamp.
        this.getEngine().setSelectedDateSpan(new DateSpan(
                new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000), new Date()));
        this.getEngine().setInitialized();
    }

    /**
     * Builds the split pane once, with the left panel on the left and the charts on the right.
     * setExpertMode is called only after both sides exist, because it removes and re-adds their
     * children according to the engine's expert flag.
     */
    @Override
    protected JSplitPane getContentPanel() {
        if (this.contentPanel == null) {
            this.contentPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            this.contentPanel.setOneTouchExpandable(true);
            this.contentPanel.setLeftComponent(this.getLeftPanel());
            this.contentPanel.setRightComponent(this.getChartsPanel());
            this.contentPanel.setContinuousLayout(true);
            // A resize weight of 0.25 gives the left side a quarter of any extra width and the
            // charts three quarters.
            this.contentPanel.setResizeWeight(0.25);
            this.setExpertMode(this.getEngine().isExpert());
        }
        return this.contentPanel;
    }

    /**
     * Lazily builds the raw data dialog with three tables bound to the engine's total, marker and
     * alarm models. DISPOSE_ON_CLOSE only releases the window. The object stays in the field and
     * is shown again through setVisible from the options menu.
     */
    private JDialog getRawDataDialog() {
        if (this.rawDataDialog == null) {
            this.rawDataDialog = new AutoScalableDialog(this);
            this.rawDataDialog.setTitle("Raw Data"); //$NON-NLS-1$
            this.rawDataDialog.setSize(450, 700);
            this.rawDataDialog.setLocationRelativeTo(this);
            // On close, marker data is reloaded from the start to the end of the engine's current
            // selected span, with the extra arguments 0 and true.
            this.rawDataDialog.addWindowListener(
                    WindowCloseAdapter.closed(e -> {
                        final DateSpan span = this.getEngine().getSelectedDateSpan();
                        this.getEngine().loadDataForMarker(span.getStartingDate(), span.getFinishingDate(), 0, true);
                    }));
            final JPanel contentPanel = new JPanel(new GridBagLayout());
            this.rawDataDialogPane = new JTabbedPane();
            // Tab order matters: index 2 must stay the Alarms tab, because
            // ChartListener.chartMouseMoved tests for that index before loading alarm data at the
            // cursor.
            this.rawDataDialogPane.add("Total Data", new JScrollPane( //$NON-NLS-1$
                    new StateTable(this.getEngine().getModel())));
            this.rawDataDialogPane.add("Marker Data", new JScrollPane( //$NON-NLS-1$
                    new StateTable(this.getEngine().getMarkerModel())));
            this.rawDataDialogPane.add("Alarms", new JScrollPane( //$NON-NLS-1$
                    new AlarmTable(this.getEngine().getAlarmModel())));
            contentPanel.add(this.rawDataDialogPane,
                    Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, 11, 11, 5, 11));
            final JButton closeButton = new JButton("Close"); //$NON-NLS-1$
            closeButton.addActionListener(e -> this.rawDataDialog.dispose());
            contentPanel.add(closeButton,
                    Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
                            GridBagConstraints.NONE, 5, 11, 11, 11));
            this.rawDataDialog.setContentPane(contentPanel);
            this.rawDataDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        }
        return this.rawDataDialog;
    }

    /**
     * Lays out four rows. Row 0 holds the profile selector, row 1 the pie chart (the only row with
     * vertical weight), row 2 the date span and info tabs, and row 3 the live, history, interval
     * and refresh controls with the spider icon. setExpertMode later removes row 2 and puts either
     * the tab pane or the non-expert info panel there.
     */
    private JPanel getLeftPanel() {
        if (this.leftPanel == null) {
            this.leftPanel = new JPanel(new GridBagLayout());
            this.leftPanel.setPreferredSize(new Dimension(450, 700));
            // A minimum width of 0 lets the split pane collapse this side completely with its
            // one-touch arrows.
            this.leftPanel.setMinimumSize(new Dimension(0, 700));
            final JPanel selectorPanel = new JPanel(new GridBagLayout());
            selectorPanel.add(new JLabel("Selected Overview:"), //$NON-NLS-1$
                    Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, 1, 4, 1, 4));
            selectorPanel.add(this.getSelectorComboBox(),
                    Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, 1, 4, 1, 1));
            this.leftPanel.add(selectorPanel,
                    Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, 1, 1, 1, 1));
            this.leftPanel.add(this.getPieChartPanel(),
                    Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, 1, 1, 1, 1));
            this.leftPanel.add(this.getTimeInfoTabPane(),
                    Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH));
            final JPanel livePanel = new JPanel(new GridBagLayout());
            livePanel.add(this.getLiveButton(),
                    Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, 0, 0, 0, 5));
            livePanel.add(this.getHistoryButton(),
                    Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, 0, 0, 0, 5));
            livePanel.add(new JLabel("Interval:"), //$NON-NLS-1$
                    Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, 0, 3, 0, 5));
            livePanel.add(this.getIntervalField(),
                    Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH));
            livePanel.add(new JLabel("s"), //$NON-NLS-1$
                    Utilities.gbc(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, 0, 3, 0, 0));
            livePanel.add(this.getRefreshButton(),
                    Utilities.gbc(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, 0, 8, 0, 0));

            final JPanel bottomPanel = new JPanel(new GridBagLayout());
            bottomPanel.add(livePanel,
                    Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, 0, 5, 0, 0));

            // The spider component is fixed at 35 by 35 pixels before it is added, so the bottom
            // row keeps its height.
            Utilities.setFixedSize(this.getAcopSpider(), new Dimension(35, 35));
            bottomPanel.add(this.getAcopSpider(), Utilities.gbc(1, 0, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, 2));
            this.leftPanel.add(bottomPanel, Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL));
        }
        return this.leftPanel;
    }

    /**
     * The date selector and the live start date panel share grid cell (0,0). Their visibility, set
     * in getTimeInfoTabPane and in the engine's liveMode listener, decides which one is seen.
     */
    private JPanel getTimePanel() {
        if (this.timePanel == null) {
            this.timePanel = new JPanel(new GridBagLayout());
            this.timePanel.add(this.getDateSelector(),
                    Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                            GridBagConstraints.BOTH));
            this.timePanel.add(this.getLiveStartDatePanel(),
                    Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH));
        }
        return this.timePanel;
    }

    /**
     * Holds the date span selection in tab 0 and the time info and subsystem panels side by side
     * in tab 1.
     */
    private JTabbedPane getTimeInfoTabPane() {
        if (this.timeInfoTabPane == null) {
            this.timeInfoTabPane = new JTabbedPane();
            final JPanel infoTabPanel = new JPanel(new GridLayout(1, 2, 5, 5));
            Utilities.addToGridPanel(infoTabPanel, new Component[] { this.getTimeInfoPanel(), this.getSubsystemPanel() });
            this.timeInfoTabPane.add("Date Span", this.getTimePanel()); //$NON-NLS-1$
            this.timeInfoTabPane.add("Info", infoTabPanel); //$NON-NLS-1$
            this.timeInfoTabPane.setToolTipTextAt(0, "Time Span Selection"); //$NON-NLS-1$
            this.timeInfoTabPane.setToolTipTextAt(1, "Selected Profile Info"); //$NON-NLS-1$
            // The live start panel shows only when the engine is live and has a start date. The
            // date selector shows whenever there is no start date. Outside live mode with a start
            // date still set, neither is visible.
            this.getLiveStartDatePanel().setVisible(this.getEngine().isLiveMode() && this.getEngine().getLiveStartDate() != null);
            this.getDateSelector().setVisible(this.engine.getLiveStartDate() == null);
            this.timeInfoTabPane.setSelectedIndex(0);
        }
        return this.timeInfoTabPane;
    }

    /**
     * Forwards two subsystem panel events to the engine: a subsystemSelected boolean, passed
     * together with the trend chart's currently shown span, and the list of selected subsystems.
     */
    private SubsystemPanel getSubsystemPanel() {
        if (this.subsystemPanel == null) {
            this.subsystemPanel = new SubsystemPanel();

            this.subsystemPanel.addPropertyChangeListener("subsystemSelected", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.b(v -> this.getEngine().setAlarmSubsystemSelected(v,
                            this.getTrendChart().getActualDateSpan())));
            this.subsystemPanel.addPropertyChangeListener("selectedSubsystems", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p(this.getEngine()::setSelectedSubsystems));
        }
        return this.subsystemPanel;
    }

    /**
     * Stacks three rows: the chart, alarm and correction tabs at the top, the cursor label in the
     * middle, and the cursor and availability tabs at the bottom. The top and bottom rows share
     * extra height equally. In non-expert mode setExpertMode puts the availability panel directly
     * into the bottom row.
     */
    private JPanel getChartsPanel() {
        if (this.chartsPanel == null) {
            this.chartsPanel = new JPanel(new GridBagLayout());
            this.chartsPanel.add(this.getTopChartTabPane(),
                    Utilities.gbc(0, 0, 3, 1, 1, 1, GridBagConstraints.NORTH,
                            GridBagConstraints.BOTH, 4, 6, 4, 6));

            this.chartsPanel.add(new JLabel("Cursor:"), //$NON-NLS-1$
                    Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, 1, 7, 4, 1));
            this.chartsPanel.add(this.getCursorLabel(), Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, 1, 1, 4, 1));

            this.chartsPanel.add(this.getCursorAvailabilityTabPane(),
                    Utilities.gbc(0, 2, 3, 1, 1, 1, GridBagConstraints.NORTH,
                            GridBagConstraints.BOTH, 1, 6, 4, 6));
            this.chartsPanel.setPreferredSize(new Dimension(450, 700));
            this.chartsPanel.setMinimumSize(new Dimension(0, 700));
        }
        return this.chartsPanel;
    }

    private JTabbedPane getTopChartTabPane() {
        if (this.topChartTab == null) {
            this.topChartTab = new JTabbedPane();
            this.topChartTab.add("Chart", this.getTrendChart()); //$NON-NLS-1$
            this.topChartTab.add("Alarms", this.getAlarmMessagePanel()); //$NON-NLS-1$
            this.topChartTab.add("Corrections", this.getCorrectionsPanel()); //$NON-NLS-1$
        }
        return this.topChartTab;
    }

    /**
     * Starts empty. In non-expert mode setExpertMode fills it with the time panel and the
     * subsystem panel.
     */
    private JPanel getNonExpertInfoPanel() {
        if (this.nonExpertInfoPanel == null) {
            this.nonExpertInfoPanel = new JPanel(new GridLayout(1, 2, 1, 5));
        }
        return this.nonExpertInfoPanel;
    }

    /**
     * Clears the top tabs, the bottom tabs and row 2 of the left panel, then rebuilds them. Expert
     * mode gets three top tabs, cursor and availability tabs below, and the date span and info tab
     * pane on the left. Non-expert mode drops the Alarms tab, shows the availability panel
     * directly, and places the time panel beside a titled subsystem panel. A Swing component has
     * only one parent, so shared panels such as the time panel are always re-added to whichever
     * container the current mode uses.
     */
    private void setExpertMode(final boolean expert) {
        this.getTopChartTabPane().removeAll();
        this.getCursorAvailabilityTabPane().removeAll();
        this.getLeftPanel().remove(this.getTimeInfoTabPane());
        this.getLeftPanel().remove(this.getNonExpertInfoPanel());
        if (expert) {
            this.getAvailabilityPanel().setBorder(null);
            // The availability panel may be sitting directly in the charts panel from an earlier
            // non-expert layout. It is taken out before it becomes a tab.
            this.getChartsPanel().remove(this.getAvailabilityPanel());
            this.getTopChartTabPane().add("Chart", this.getTrendChart()); //$NON-NLS-1$
            this.getTopChartTabPane().add("Alarms", this.getAlarmMessagePanel()); //$NON-NLS-1$
            this.getTopChartTabPane().add("Corrections", this.getCorrectionsPanel()); //$NON-NLS-1$
            this.getCursorAvailabilityTabPane().add("Cursor", new JScrollPane(this.getCursorTable())); //$NON-NLS-1$
            this.getCursorAvailabilityTabPane().add("Availability", this.getAvailabilityPanel()); //$NON-NLS-1$
            this.getCursorAvailabilityTabPane().setToolTipTextAt(0, "Overview Chart Trace Table"); //$NON-NLS-1$
            this.getCursorAvailabilityTabPane().setToolTipTextAt(1, "Availability + Gantt Chart"); //$NON-NLS-1$
            this.getChartsPanel().add(this.getCursorAvailabilityTabPane(),
                    Utilities.gbc(0, 2, 3, 1, 1, 1, GridBagConstraints.NORTH,
                            GridBagConstraints.BOTH, 1, 6, 4, 6));
            final JPanel infoTabPanel = new JPanel(new GridLayout(1, 2, 5, 5));
            Utilities.addToGridPanel(infoTabPanel, new Component[] { this.getTimeInfoPanel(), this.getSubsystemPanel() });
            this.getSubsystemPanel().setBorder(null);
            // The time panel may have been moved into the non-expert info panel, so the tab pane
            // is emptied and both tabs are added again rather than assuming they are still there.
            this.getTimeInfoTabPane().removeAll();
            this.getTimeInfoTabPane().add("Date Span", this.getTimePanel()); //$NON-NLS-1$
            this.getTimeInfoTabPane().add("Info", infoTabPanel); //$NON-NLS-1$
            this.getTimeInfoTabPane().setToolTipTextAt(0, "Time Span Selection"); //$NON-NLS-1$
            this.getTimeInfoTabPane().setToolTipTextAt(1, "Selected Profile Info"); //$NON-NLS-1$
            this.getLeftPanel().add(this.getTimeInfoTabPane(),
                    Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH));
        } else {
            this.getTopChartTabPane().add("Chart", this.getTrendChart()); //$NON-NLS-1$
            this.getTopChartTabPane().add("Corrections", this.getCorrectionsPanel()); //$NON-NLS-1$
            this.getChartsPanel().remove(this.getCursorAvailabilityTabPane());
            this.getChartsPanel().add(this.getAvailabilityPanel(),
                    Utilities.gbc(0, 2, 3, 1, 1, 1, GridBagConstraints.NORTH,
                            GridBagConstraints.BOTH, 1, 7, 4, 9));
            this.getSubsystemPanel().setBorder(BorderFactory.createTitledBorder("Alarm Systems")); //$NON-NLS-1$
            Utilities.addToGridPanel(this.getNonExpertInfoPanel(), new Component[] { this.getTimePanel(), this.getSubsystemPanel() });
            this.getLeftPanel().add(this.getNonExpertInfoPanel(),
                    Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH));
        }

        // The raw data dialog can be opened from the menu only in expert mode.
        this.rawDataDialogMI.setEnabled(expert);
    }

    private AlarmMessagePanel getAlarmMessagePanel() {
        if (this.alarmMessagePanel == null) {
            this.alarmMessagePanel = new AlarmMessagePanel();
        }
        return this.alarmMessagePanel;
    }

    /**
     * Background colours of the Select Area toggle when it is on (green) and when it is off.
     */
    private static Color SELECTED_COLOR = new Color(0, 190, 0);
    private static Color NON_SELECTED_COLOR = new Color(237, 230, 194);

    /**
     * Stacks the availability chart (taking the extra height), the correction chart (fixed at 80
     * px in getCorrectionChart, with a top inset of -1 so the two touch), and a control row. The
     * control row has the Select Area toggle, its prompt label and the Add Corrections button.
     * markCheckBox and applyCorrections are created only here, so code that uses them depends on
     * this panel having been built.
     */
    private JPanel getAvailabilityPanel() {
        if (this.availabilityPanel == null) {
            this.availabilityPanel = new JPanel(new GridBagLayout());
            this.availabilityPanel.add(this.getAvailabilityChart(),
                    Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            this.availabilityPanel.add(this.getCorrectionChart(),
                    Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, -1, 0,
                            0, 0));

            final JPanel panel = new JPanel(new GridBagLayout());

            this.markLabel = new JLabel();
            this.markLabel.setForeground(Color.RED);
            this.markCheckBox = new JToggleButton("Select Area"); //$NON-NLS-1$
            // Two independent item listeners: one recolours the toggle, the other sets the first
            // prompt when it is turned on or clears the prompt when it is turned off.
            this.markCheckBox.addItemListener(ItemListenerAdapter.stateChanged(
                    c -> this.markCheckBox.setBackground(c ? SELECTED_COLOR : NON_SELECTED_COLOR)));
            this.markCheckBox.addItemListener(ItemListenerAdapter.stateChanged(
                    c -> this.markLabel.setText(c ? "Select FIRST boundary for correction" : "")));
            this.markCheckBox.setToolTipText("Click on two points on the chart to select upper and lower boundary for correction");

            this.applyCorrections = new JButton("Add Corrections");
            // The correction chart itself turns its current selection into corrections.
            this.applyCorrections.addActionListener(e -> this.getCorrectionChart().addCorrections());

            panel.add(this.markCheckBox,
                    Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                            GridBagConstraints.NONE, 0, 0, 0, 5));
            panel.add(this.markLabel,
                    Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
                            GridBagConstraints.HORIZONTAL, 0, 0, 0, 5));
            panel.add(this.applyCorrections,
                    Utilities.gbc(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE));

            this.availabilityPanel.add(panel,
                    Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.EAST,
                            GridBagConstraints.BOTH, 3, 0, 0, 0));
        }
        return this.availabilityPanel;
    }

    /**
     * The tabs sit at the bottom edge. Tab 0 wraps the cursor table in a scroll pane and tab 1
     * holds the availability panel.
     */
    private JTabbedPane getCursorAvailabilityTabPane() {
        if (this.cursorAvailabilityTabPane == null) {
            this.cursorAvailabilityTabPane = new JTabbedPane(JTabbedPane.BOTTOM);
            this.cursorAvailabilityTabPane.add("Cursor", new JScrollPane(this.getCursorTable())); //$NON-NLS-1$
            this.cursorAvailabilityTabPane.add("Availability", this.getAvailabilityPanel()); //$NON-NLS-1$
            this.cursorAvailabilityTabPane.setToolTipTextAt(0, "Overview Chart Trace Table"); //$NON-NLS-1$
            this.cursorAvailabilityTabPane.setToolTipTextAt(1, "Availability + Gantt Chart (Only in Full Statistics Mode)");
        }
        return this.cursorAvailabilityTabPane;
    }

    /**
     * Builds the menu bar once. The inherited file menu gets Abort Activity and Exit, and the
     * menus are added in the order File, Navigate, Options, Help.
     */
    @Override
    protected JMenuBar getApplicationMenuBar() {
        if (this.menubar == null) {
            this.menubar = super.getApplicationMenuBar();
            final JMenuItem abortMI = new JMenuItem("Abort Activity"); //$NON-NLS-1$
            abortMI.setMnemonic('A');
            // Delegates to the engine's abortAll.
            abortMI.addActionListener(e -> this.getEngine().abortAll());
            abortMI.setToolTipText("Aborts All Activities"); //$NON-NLS-1$
            Utilities.addToMenu(this.fileMenu, new JMenuItem[] { abortMI, null, this.getExitMenuItem() });
            this.menubar.add(this.fileMenu);
            this.menubar.add(this.getNavigateMenu());
            this.menubar.add(this.createOptionsMenu());
            this.menubar.add(this.helpMenu);
        }
        return this.menubar;
    }

    /**
     * Creates the Options menu and wires each item to the engine or to a chart. Listeners are
     * attached before each item's initial setSelected call, so an initial state that differs from
     * the item's default is pushed to its target right away. rawDataDialogMI is assigned here.
     */
    private JMenu createOptionsMenu() {
        final JMenu optionsMenu = new JMenu("Options"); //$NON-NLS-1$
        optionsMenu.setMnemonic('O');

        final JMenu pieChartUnitsMenu = new JMenu("Pie Chart Units"); //$NON-NLS-1$
        pieChartUnitsMenu.setMnemonic('P');
        pieChartUnitsMenu.setToolTipText("Available Units for Pie Chart Data"); //$NON-NLS-1$
        final JRadioButtonMenuItem defaultUnitsMI = new JRadioButtonMenuItem("Default"); //$NON-NLS-1$
        defaultUnitsMI.addItemListener(ItemListenerAdapter.selected(
                e -> this.getPieChartPanel().setUnits(PieChartPanel.Units.DEFAULT)));
        pieChartUnitsMenu.add(defaultUnitsMI);
        final JRadioButtonMenuItem hoursUnitsMI = new JRadioButtonMenuItem("Hours"); //$NON-NLS-1$
        hoursUnitsMI.addItemListener(ItemListenerAdapter.selected(
                e -> this.getPieChartPanel().setUnits(PieChartPanel.Units.HOURS)));
        pieChartUnitsMenu.add(hoursUnitsMI);
        final JRadioButtonMenuItem minutesUnitsMI = new JRadioButtonMenuItem("Minutes"); //$NON-NLS-1$
        minutesUnitsMI.addItemListener(ItemListenerAdapter.selected(
                e -> this.getPieChartPanel().setUnits(PieChartPanel.Units.MINUTES)));
        pieChartUnitsMenu.add(minutesUnitsMI);
        final JRadioButtonMenuItem secondsUnitsMI = new JRadioButtonMenuItem("Seconds"); //$NON-NLS-1$
        secondsUnitsMI.addItemListener(ItemListenerAdapter.selected(
                e -> this.getPieChartPanel().setUnits(PieChartPanel.Units.SECONDS)));
        pieChartUnitsMenu.add(secondsUnitsMI);
        final JRadioButtonMenuItem percentageUnitsMI = new JRadioButtonMenuItem("Percentage"); //$NON-NLS-1$
        percentageUnitsMI.addItemListener(ItemListenerAdapter.selected(
                e -> this.getPieChartPanel().setUnits(PieChartPanel.Units.PERCENTAGE)));
        pieChartUnitsMenu.add(percentageUnitsMI);
        // The group makes the unit items mutually exclusive. Selecting Default afterwards fires
        // its listener and sets the pie chart to DEFAULT units.
        AdvancedButtonGroup.of(new AbstractButton[] { defaultUnitsMI, hoursUnitsMI, minutesUnitsMI, secondsUnitsMI,
                percentageUnitsMI });
        defaultUnitsMI.setSelected(true);

        final JCheckBoxMenuItem snapZoomToNearestHourMI = new JCheckBoxMenuItem("Snap Zoom Area to Nearest Hour");
        snapZoomToNearestHourMI.addItemListener(ItemListenerAdapter.stateChanged(snap -> {
            this.getAvailabilityChart().setSnapZoomToNearestHour(snap);
            this.getCorrectionChart().setSnapZoomToNearestHour(snap);
            this.getTrendChart().setSnapZoomToNearestHour(snap);
        }));
        // The item already starts unselected, so this call fires no item event. The charts keep
        // the false value set by decorateChart.
        snapZoomToNearestHourMI.setSelected(false);

        final JCheckBoxMenuItem hide0Slices = new JCheckBoxMenuItem("Hide Pie Slices With 0 Time"); //$NON-NLS-1$
        hide0Slices.setToolTipText(
                "Do not display pie slices for those profiles "
                        + "for which no time was recorded"); //$NON-NLS-1$
        hide0Slices.addItemListener(ItemListenerAdapter.stateChanged(
                this.getPieChartPanel()::setHideSlicesWithZeroTime));
        // Changing the item from unselected to selected fires the listener, so the pie chart
        // starts with zero-time slices hidden.
        hide0Slices.setSelected(true);

        final JCheckBoxMenuItem showServiceMode = new JCheckBoxMenuItem("Show Service Mode");
        showServiceMode.setToolTipText("Show service mode in the availability chart");
        showServiceMode.addItemListener(ItemListenerAdapter.stateChanged(this.getEngine()::setShowServiceChannel));
        // Fires the listener, so the engine starts with the service channel shown.
        showServiceMode.setSelected(true);

        final JCheckBoxMenuItem applyCorrectionsMI = new JCheckBoxMenuItem("Apply Corrections");
        applyCorrectionsMI.addItemListener(ItemListenerAdapter.stateChanged(this.getEngine()::setApplyCorrections));
        // The item starts with the engine's current value. If that value is true, the listener
        // fires and writes the same value back.
        applyCorrectionsMI.setSelected(this.getEngine().isApplyCorrections());

        this.rawDataDialogMI = new JMenuItem("Raw Data..."); //$NON-NLS-1$
        this.rawDataDialogMI.setMnemonic('W');
        this.rawDataDialogMI.addActionListener(e -> {
            this.getRawDataDialog().setVisible(true);
            this.getRawDataDialog().toFront();
        });
        this.rawDataDialogMI.setToolTipText("Opens Raw Data Dialog"); //$NON-NLS-1$

        final JCheckBoxMenuItem alterStatMI = new JCheckBoxMenuItem(
                "Use Alternative Statistics"); //$NON-NLS-1$
        alterStatMI.setMnemonic('A');
        // Toggling stores the flag in the engine and then reloads the selected info with false, so
        // the statistics are recomputed under the new mode.
        alterStatMI.addItemListener(ItemListenerAdapter.stateChanged(
                selected -> {
                    this.getEngine().setAlternativeStatistics(selected);
                    this.getEngine().reloadSelectedInfo(false);
                }));
        alterStatMI.setToolTipText("Enables Usage of Alternative Statistics"); //$NON-NLS-1$
        // Keeps the check mark in step when the engine changes alternativeStatistics from
        // elsewhere.
        this.getEngine().addPropertyChangeListener("alternativeStatistics", //$NON-NLS-1$
                PropertyChangeListenerAdapter.p(alterStatMI::setSelected));
        alterStatMI.setSelected(this.getEngine().isAlternativeStatistics());

        final JMenuItem reloadConfigurationsMI = new JMenuItem("Reload Configurations");
        reloadConfigurationsMI.setMnemonic('R');
        reloadConfigurationsMI.addActionListener(e -> this.reloadOverviews());
        reloadConfigurationsMI.setToolTipText("Reloads Available Profiles"); //$NON-NLS-1$
        // The reload item follows the negation of the frame's GUIBlocked property, so it cannot
        // start a reload while the GUI is blocked.
        this.addPropertyChangeListener("GUIBlocked", //$NON-NLS-1$
                PropertyChangeListenerAdapter.notb(reloadConfigurationsMI::setEnabled));

        final JMenuItem failureMI = new JMenuItem("Show Failure Statistics");
        // Enables failure statistics on every use. If the dialog is already open it is brought to
        // the front; otherwise it is shown and the engine is asked for alarm statistics once.
        failureMI.addActionListener(e -> {
            final AlarmStatisticDialog dialog = this.getAlarmStatisticDialog();
            this.engine.setFailureStatisticsEnabled(true);
            if (dialog.isShowing()) {
                dialog.toFront();
            } else {
                dialog.setVisible(true);
                this.getEngine().alarmStatisticsRequested();
            }
        });
        failureMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
        final JMenuItem failureWindowMI = new JMenuItem("Set Time Resolution");
        failureWindowMI.setToolTipText("Set the minimum time window between two distinct failures");
        // Prompts with the engine's current window in seconds. Cancel returns null and ends the
        // loop. Text that is not an integer, such as "abc", reopens the prompt with the original
        // value. A valid entry such as "60" is stored and ends the loop. Any parsed int, including
        // zero or a negative number, is passed to the engine unchanged.
        failureWindowMI.addActionListener(e -> {
            final int current = this.engine.getMinimumFailureTimeWindowSec();
            // ask again until a valid number is entered or the dialog is cancelled
            while (true) {
                final Object result = JOptionPane
                        .showInputDialog(this, "Set the minimum time between two alarms to count them\nas separate failures (in seconds):",
                                "Set Failure Time Window", JOptionPane.WARNING_MESSAGE, null, null, String.valueOf(current));
                if (result == null) {
                    return;
                }
                try {
                    final int value = Integer.parseInt(String.valueOf(result));
                    this.engine.setMinimumFailureTimeWindowSec(value);
                } catch (final NumberFormatException e1) {
                    continue;
                }
                return;
            }
        });
        failureWindowMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));

        final JCheckBoxMenuItem expertMI = new JCheckBoxMenuItem("Expert Mode");
        // The engine's expert property event, registered in getEngine, is what rebuilds the layout
        // through setExpertMode.
        expertMI.addItemListener(ItemListenerAdapter.stateChanged(this.getEngine()::setExpert));
        expertMI.setSelected(this.getEngine().isExpert());

        Utilities.addToMenu(optionsMenu, new JMenuItem[] { pieChartUnitsMenu, snapZoomToNearestHourMI, hide0Slices, showServiceMode, null,
                applyCorrectionsMI, this.rawDataDialogMI, alterStatMI, reloadConfigurationsMI, null, failureMI, failureWindowMI, null,
                expertMI });

        return optionsMenu;
    }

    /**
     * A single dialog instance bound to this frame and the engine, reused by the Show Failure
     * Statistics item.
     */
    private AlarmStatisticDialog getAlarmStatisticDialog() {
        if (this.alarmStatisticsDialog == null) {
            this.alarmStatisticsDialog = new AlarmStatisticDialog(this, this.getEngine());
        }
        return this.alarmStatisticsDialog;
    }

    /**
     * Builds the Navigate menu once. The Important Contexts check item stays in step with the
     * engine on both importantContexts and availableContexts events. fillUpNavigateMenu runs only
     * if contexts are already known. When it is called from here, the navigateMenu field is
     * already set, so its own getNavigateMenu calls do not recurse.
     */
    private JMenu getNavigateMenu() {
        if (this.navigateMenu == null) {
            this.navigateMenu = new JMenu("Navigate"); //$NON-NLS-1$
            this.navigateMenu.setMnemonic('N');
            this.importantContextsOnlyMI = new JCheckBoxMenuItem("Important Contexts"); //$NON-NLS-1$
            this.importantContextsOnlyMI.setActionCommand("importantContexts"); //$NON-NLS-1$
            this.importantContextsOnlyMI.setToolTipText("Show Only Important Contexts or Load All Contexts"); //$NON-NLS-1$
            // Toggling asks the engine to change the important-contexts filter. The engine's
            // importantContextsOnly event then triggers reloadOverviews.
            this.importantContextsOnlyMI.addItemListener(ItemListenerAdapter.stateChanged(
                    this.getEngine()::setImportantContextsOnly));
            this.getEngine().addPropertyChangeListener("importantContexts", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p(this.importantContextsOnlyMI::setSelected));
            this.getEngine().addPropertyChangeListener("availableContexts", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p(e -> this.importantContextsOnlyMI.setSelected(this.getEngine().isImportantContextsOnly())));
            this.importantContextsOnlyMI.setSelected(this.getEngine().isImportantContextsOnly());

            this.navigateMenu.addSeparator();
            this.navigateMenu.add(this.importantContextsOnlyMI);
            final String[] contexts = this.getEngine().getAvailableContexts();
            if (contexts != null) {
                this.fillUpNavigateMenu(contexts);
            }
        }
        return this.navigateMenu;
    }

    /**
     * Replaces the menu with one radio item per context, followed by a separator and the Important
     * Contexts item. If the engine has no selected context, the first item is selected and pushed
     * to the engine. For example, with contexts A, B and C and no selection, A is selected, and B
     * and C then no longer match. With B already selected, only B is checked. With a selection not
     * in the list, nothing is checked. Any exception is reported through the engine rather than
     * thrown.
     */
    private void fillUpNavigateMenu(final String[] contexts) {
        if (contexts == null) {
            return;
        }
        try {
            this.getNavigateMenu().removeAll();
            final ButtonGroup bg = new ButtonGroup();
            String selectedContext = this.getEngine().getSelectedContext();
            for (String s : contexts) {
                final JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
                // Clearing the selected info before changing the context means the old profile is
                // not kept in the new context.
                item.addActionListener(e -> {
                    this.getEngine().setSelectedInfo((String) null);
                    this.getEngine().setSelectedContext(e.getActionCommand());
                });
                item.setActionCommand(s);
                bg.add(item);
                this.getNavigateMenu().add(item);
                if (selectedContext == null || s.equals(selectedContext)) {
                    item.setSelected(true);
                    // The engine is told the context even when it already matches, and the local
                    // variable is updated so later items no longer match.
                    this.getEngine().setSelectedContext(s);
                    selectedContext = s;
                }
            }
            this.getNavigateMenu().addSeparator();
            this.getNavigateMenu().add(this.importantContextsOnlyMI);
        } catch (final Exception e1) {
            this.getEngine().reportException(e1);
        }
    }

    /**
     * The combo's model takes String elements and starts empty. Every action event, including one
     * with a null selection, is forwarded to the engine as the selected info name.
     */
    private JComboBox<String> getSelectorComboBox() {
        if (this.selectorCombo == null) {
            this.selectorCombo = new JComboBox<>(new AutoSelectionListComboModel(String.class, Optional.empty()));
            this.selectorCombo.setRenderer(new TooltipListCellRenderer());
            Utilities.setFixedSize(this.selectorCombo, new Dimension(200, 17));
            this.selectorCombo.addActionListener(e -> this.getEngine().setSelectedInfo((String) this.selectorCombo.getSelectedItem()));
            this.selectorCombo.setToolTipText("Available Profiles"); //$NON-NLS-1$
        }
        return this.selectorCombo;
    }

    private JButton getRefreshButton() {
        if (this.refreshButton == null) {
            this.refreshButton = new JButton("Refresh"); //$NON-NLS-1$
            this.refreshButton.setToolTipText("Reload the data for the time window from now - current time span to now"); //$NON-NLS-1$
            this.refreshButton.setSelected(false);
            // Passes true to reloadSelectedInfo, unlike the alternative statistics toggle, which
            // passes false.
            this.refreshButton.addActionListener(e -> this.getEngine().reloadSelectedInfo(true));
        }
        return this.refreshButton;
    }

    /**
     * Empties the combo model on the calling thread, captures the currently selected info, then
     * removes the engine's infos and reloads contexts on the executor. The captured info is passed
     * in so the reload uses the profile that was selected when the reload started.
     */
    private void reloadOverviews() {
        ((AutoSelectionListComboModel) this.getSelectorComboBox().getModel()).setSelected(null);
        ((AutoSelectionListComboModel) this.getSelectorComboBox().getModel()).setElements(null);
        final OperationInfo info = this.engine.getSelectedInfo();
        this.getEngine().getExecutorService().execute(() -> {
            this.getEngine().removeOperationInfos();
            this.getEngine().loadAvailableContexts(info, false);
        });
    }

    private PieChartPanel getPieChartPanel() {
        if (this.pieChartPanel == null) {
            // The pie panel reads from the engine directly and gets a black line border.
            this.pieChartPanel = new PieChartPanel(this.getEngine());
            this.pieChartPanel.setBorder(new LineBorder(Color.black));
        }
        return this.pieChartPanel;
    }

    /**
     * Binds the pie chart and the time info panel to the engine. It is first created by the
     * selectedInfo listener, which forwards each new info to it.
     */
    private ProfileDisplayerEngine getPieChartEngine() {
        if (this.profileDisplayerEngine == null) {
            this.profileDisplayerEngine = new ProfileDisplayerEngine(
                    this.getPieChartPanel(), this.getTimeInfoPanel(), this.getEngine());
        }
        return this.profileDisplayerEngine;
    }

    /**
     * Starts from the engine's span and pushes every selectedDateSpan change back into the engine.
     * The engine's own selectedDateSpan listener writes spans back into this selector.
     */
    private DateSelector getDateSelector() {
        if (this.dateSelector == null) {
            this.dateSelector = new DateSelector(true, true, true, false, true);
            this.dateSelector.setSelectedDateSpan(this.getEngine().getSelectedDateSpan());
            this.dateSelector.addPropertyChangeListener("selectedDateSpan", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p(this.getEngine()::setSelectedDateSpan));
        }
        return this.dateSelector;
    }

    /**
     * Shows the engine's live start date and stands in for the date selector while a live start
     * date is set.
     */
    private LiveStartDatePanel getLiveStartDatePanel() {
        if (this.liveStartDatePanel == null) {
            this.liveStartDatePanel = new LiveStartDatePanel(this.getEngine());
        }
        return this.liveStartDatePanel;
    }

    /**
     * Starts with the engine's span. Later spans arrive from spanChanged and from the engine's
     * selectedDateSpan listener.
     */
    private TimeInfoPanel getTimeInfoPanel() {
        if (this.timeInfoPanel == null) {
            this.timeInfoPanel = new TimeInfoPanel();
            this.timeInfoPanel.setDateSpan(this.getEngine().getSelectedDateSpan());
        }
        return this.timeInfoPanel;
    }

    /**
     * Applies the interval field, asks for a live start date, and switches the engine to live
     * mode.
     */
    private JButton getLiveButton() {
        if (this.liveButton == null) {
            this.liveButton = new JButton("Live"); //$NON-NLS-1$
            this.liveButton.addActionListener(e -> {

                try {
                    // An interval below 30 s is raised to 30 and written back, so "10" becomes 30
                    // while "45" stays 45. Text that does not parse, such as an empty field,
                    // restores the engine's current interval. The interval is applied even if the
                    // dialog below is cancelled.
                    int value = Integer.parseInt(this.getIntervalField().getText());
                    if (value < 30) {
                        value = 30;
                        this.getIntervalField().setText("30"); //$NON-NLS-1$
                    }
                    this.getEngine().setLiveInterval(value);
                } catch (final NumberFormatException ex) {
                    this.getIntervalField().setText(String.valueOf(this.engine.getLiveInterval()));
                }

                final Date d = LiveStarterDialog.showDialog(this, false);

                // Cancelling the dialog leaves the engine in its current mode.
                if (LiveStarterDialog.isCancelled()) {
                    return;
                }

                // The start date is set before live mode, because the liveMode listener reads the
                // start date to decide between the live start panel and the date selector.
                this.getEngine().setLiveStartDate(d);
                this.getEngine().setLiveMode(true);
            });
            this.liveButton.setToolTipText("Switch to Live Mode"); //$NON-NLS-1$
            // Live cannot be started again while already live. The engine's liveMode listener
            // flips this state afterwards.
            this.liveButton.setEnabled(!this.engine.isLiveMode());
        }
        return this.liveButton;
    }

    private JButton getHistoryButton() {
        if (this.historyButton == null) {
            this.historyButton = new JButton("History"); //$NON-NLS-1$
            this.historyButton.addActionListener(e -> {
                // Clearing the start date first makes the liveMode listener treat the start date
                // as undefined and show the date selector again.
                this.getEngine().setLiveStartDate(null);
                this.getEngine().setLiveMode(false);
            });
            this.historyButton.setToolTipText("Switch to History Mode"); //$NON-NLS-1$
            this.historyButton.setEnabled(this.engine.isLiveMode());
        }
        return this.historyButton;
    }

    private JTextField getIntervalField() {
        if (this.intervalField == null) {
            // Four columns wide with an IntegerDocument for input, fixed at 50 by 22 pixels, and
            // filled with the engine's current live interval.
            this.intervalField = new JTextField(4);
            this.intervalField.setDocument(new IntegerDocument());
            this.intervalField.setText(String.valueOf(this.getEngine().getLiveInterval()));
            this.intervalField.setToolTipText("Polling Rate in seconds (>30)"); //$NON-NLS-1$
            Utilities.setFixedSize(this.intervalField, new Dimension(50, 22));
        }
        return this.intervalField;
    }

    private CorrectionsPanel getCorrectionsPanel() {
        if (this.correctionsPanel == null) {
            // The corrections panel reads from the engine. Its date span follows spanChanged and
            // the engine's selectedDateSpan listener.
            this.correctionsPanel = new CorrectionsPanel(this.getEngine());
        }
        return this.correctionsPanel;
    }

    /**
     * When trapBestScale is true, the next zoom first records each chart's best-scale flag into
     * the three old values and then clears trapBestScale. A full unzoom restores the recorded
     * flags and sets trapBestScale again, so repeated zooms keep the values from before the first
     * zoom.
     */
    private boolean trapBestScale = true;
    private boolean oldBestScaleAvail = true;
    private boolean oldBestScaleTrend = true;
    private boolean oldBestScaleGantt = true;

    /**
     * One instance per chart links a main chart to the other two. Cursor moves and Ctrl-drags are
     * forwarded to them, zooms are copied to them, and clicks drive the correction selection. The
     * instances are availability to trend and correction, correction to trend and availability,
     * and trend to correction and availability.
     */
    private class ChartListener extends ChartMouseAdapter implements PropertyChangeListener {

        private final TrendChart<?> mainChart;
        private final TrendChart<?>[] otherCharts;

        ChartListener(final TrendChart<?> mainChart, final TrendChart<?>... otherCharts) {
            this.mainChart = mainChart;
            this.otherCharts = otherCharts;
            // Listening to the main chart's zoomed property lets this listener react to an unzoom
            // even when no chartZoomed event carries it.
            mainChart.addPropertyChangeListener("zoomed", this); //$NON-NLS-1$
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // when the main chart is unzoomed, unzoom the others and restore their scaling
            if (!this.mainChart.isZoomed()) {
                // All three best-scale flags are restored, the main chart's included, and
                // trapBestScale is set again for the next zoom.
                Arrays.stream(this.otherCharts).forEach(c -> c.resetZoom());
                OperationHistoryViewer.this.getTrendChart().setBestScale(OperationHistoryViewer.this.oldBestScaleTrend);
                OperationHistoryViewer.this.getAvailabilityChart().setBestScale(OperationHistoryViewer.this.oldBestScaleAvail);
                OperationHistoryViewer.this.getCorrectionChart().setBestScale(OperationHistoryViewer.this.oldBestScaleGantt);
                OperationHistoryViewer.this.trapBestScale = true;
            }
        }

        @Override
        public void chartMouseMoved(final ChartMouseEvent e) {
            // The label and the alarm panel use the same cursor position. The alarm panel takes
            // the x value times 1000 as milliseconds, so 12.5 becomes 12500.
            final Date date = new Date(Utilities.toUTC(e.getXValue()));
            OperationHistoryViewer.this.getCursorLabel().setText(Utilities.formatFull(date));
            // Calling the getter builds the raw data dialog on the first mouse move even if it was
            // never opened. Alarm data from the left edge of the main chart's visible span up to
            // the cursor is loaded only while the dialog is open on its Alarms tab.
            if (OperationHistoryViewer.this.getRawDataDialog().isVisible() && OperationHistoryViewer.this.rawDataDialogPane.getSelectedIndex() == 2) {
                OperationHistoryViewer.this.getEngine().loadAlarmDataForMarker(OperationHistoryViewer.this.getEngine().getAlarmModel(),
                        this.mainChart.getActualDateSpan().getStartingDate(), new Date(Utilities.toUTC(e.getXValue())));
            }
            // The event is forwarded only when the main chart reports itself as the trigger.
            if (this.mainChart.isTrigger(e)) {
                Arrays.stream(this.otherCharts).forEach(c -> c.triggerEvent(e));
            }
            OperationHistoryViewer.this.getAlarmMessagePanel().setTimestamp((long) (e.getXValue() * 1000));
        }

        @Override
        public void chartZoomed(final ChartMouseEvent e) {
            // When the main chart is zoomed, the event's span is used; otherwise the engine's
            // selected span is.
            final DateSpan span = this.mainChart.isZoomed() ? e.getDateSpan() : OperationHistoryViewer.this.getEngine().getSelectedDateSpan();

            // unzoom
            if (!OperationHistoryViewer.this.getTrendChart().isZoomed() && !OperationHistoryViewer.this.getAvailabilityChart().isZoomed()
                    && !OperationHistoryViewer.this.getCorrectionChart().isZoomed()) {
                // With no chart zoomed, all three go back to the selected span and data is
                // reloaded for it. The best-scale flags of the two charts other than the main one
                // are restored, and trapBestScale is set again.
                OperationHistoryViewer.this.getCorrectionChart().setDateSpan(OperationHistoryViewer.this.getEngine().getSelectedDateSpan());
                OperationHistoryViewer.this.getAvailabilityChart().setDateSpan(OperationHistoryViewer.this.getEngine().getSelectedDateSpan());
                OperationHistoryViewer.this.getTrendChart().setDateSpan(OperationHistoryViewer.this.getEngine().getSelectedDateSpan());
                OperationHistoryViewer.this.spanChanged(OperationHistoryViewer.this.getEngine().getSelectedDateSpan());
                if (this.mainChart == OperationHistoryViewer.this.getAvailabilityChart()) {
                    OperationHistoryViewer.this.getTrendChart().setBestScale(OperationHistoryViewer.this.oldBestScaleTrend);
                    OperationHistoryViewer.this.getCorrectionChart().setBestScale(OperationHistoryViewer.this.oldBestScaleGantt);
                } else if (this.mainChart == OperationHistoryViewer.this.getTrendChart()) {
                    OperationHistoryViewer.this.getAvailabilityChart().setBestScale(OperationHistoryViewer.this.oldBestScaleAvail);
                    OperationHistoryViewer.this.getCorrectionChart().setBestScale(OperationHistoryViewer.this.oldBestScaleGantt);
                } else if (this.mainChart == OperationHistoryViewer.this.getCorrectionChart()) {
                    OperationHistoryViewer.this.getTrendChart().setBestScale(OperationHistoryViewer.this.oldBestScaleTrend);
                    OperationHistoryViewer.this.getAvailabilityChart().setBestScale(OperationHistoryViewer.this.oldBestScaleAvail);
                }
                OperationHistoryViewer.this.trapBestScale = true;
            } else {
                // On the first zoom after a reset, the three best-scale flags are saved before the
                // other charts lose best scale. Without this, the unzoom branch would restore
                // values that were already forced to false.
                if (OperationHistoryViewer.this.trapBestScale) {
                    OperationHistoryViewer.this.oldBestScaleAvail = OperationHistoryViewer.this.getAvailabilityChart().isBestScale();
                    OperationHistoryViewer.this.oldBestScaleTrend = OperationHistoryViewer.this.getTrendChart().isBestScale();
                    OperationHistoryViewer.this.oldBestScaleGantt = OperationHistoryViewer.this.getCorrectionChart().isBestScale();
                    OperationHistoryViewer.this.trapBestScale = false;
                }
                // Each other chart gets best scale off and the zoomed span with the extra true
                // flag. For example, zooming the trend chart to one hour shows that hour on the
                // correction and availability charts, and spanChanged then reloads state data for
                // it.
                Arrays.stream(this.otherCharts).forEach(c -> {
                    c.setBestScale(false);
                    c.setDateSpan(span, true);
                });
                OperationHistoryViewer.this.spanChanged(span);
            }

        }

        /**
         * Handles only the left button. With Select Area on, the first click records the start on
         * the correction chart and collapses the markers, and the second click extends the
         * highlight to the click and shows that range on the other two charts. For example, clicks
         * at 100 and then 160 give updateCorrection(100, 160). With Select Area off, every press
         * records a new start for a later Ctrl-drag.
         */
        public void chartMousePressed(final ChartMouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e.getTrigger())) {
                if (OperationHistoryViewer.this.markCheckBox.isSelected()) {
                    if (OperationHistoryViewer.this.firstBoundary) {
                        OperationHistoryViewer.this.getCorrectionChart().setStartClick(e.getXValue());
                        this.clearHighlight(e.getXValue());
                    } else {
                        OperationHistoryViewer.this.getCorrectionChart().updateHighlight(e.getXValue());
                        final double startClick = OperationHistoryViewer.this.getCorrectionChart().getStartClick();
                        OperationHistoryViewer.this.getAvailabilityChart().updateCorrection(startClick, e.getXValue());
                        OperationHistoryViewer.this.getTrendChart().updateCorrection(startClick, e.getXValue());
                    }
                    if (OperationHistoryViewer.this.firstBoundary) {
                        OperationHistoryViewer.this.markLabel.setText("Select SECOND boundary for corrections");
                    } else {
                        OperationHistoryViewer.this.markLabel.setText("Select FIRST boundary for corrections");
                    }
                    OperationHistoryViewer.this.firstBoundary = !OperationHistoryViewer.this.firstBoundary;
                } else {
                    OperationHistoryViewer.this.getCorrectionChart().setStartClick(e.getXValue());
                    this.clearHighlight(e.getXValue());
                }
            }
        }

        /**
         * A zero-width range (x, x) collapses the correction marker on the availability and trend
         * charts. The correction chart's own highlight is not touched here.
         */
        private void clearHighlight(final double xValue) {
            OperationHistoryViewer.this.getAvailabilityChart().updateCorrection(xValue, xValue);
            OperationHistoryViewer.this.getTrendChart().updateCorrection(xValue, xValue);
        }

        /**
         * Only a drag with Ctrl or Meta held extends the selection from the last recorded start to
         * the pointer, and it is forwarded to the other charts when the main chart is the trigger.
         */
        public void chartMouseDragged(final ChartMouseEvent e) {
            if (e.getTrigger().isControlDown() || e.getTrigger().isMetaDown()) {
                OperationHistoryViewer.this.getCorrectionChart().updateHighlight(e.getXValue());
                final double startClick = OperationHistoryViewer.this.getCorrectionChart().getStartClick();
                OperationHistoryViewer.this.getAvailabilityChart().updateCorrection(startClick, e.getXValue());
                OperationHistoryViewer.this.getTrendChart().updateCorrection(startClick, e.getXValue());
                if (this.mainChart.isTrigger(e)) {
                    Arrays.stream(this.otherCharts).forEach(c -> c.triggerEvent(e));
                }
            }
        }
    }

    /**
     * The field is assigned before the ChartListener is built. The listener's calls to
     * getTrendChart and getCorrectionChart call back into this getter, and they receive the
     * existing instance instead of recursing without end. The same rule holds in the other two
     * chart getters.
     */
    private AvailabilityChart getAvailabilityChart() {
        if (this.availabilityChart == null) {
            this.availabilityChart = new AvailabilityChart(this.getEngine());
            decorateChart(this.availabilityChart);
            this.availabilityChart.addChartMouseListener(new ChartListener(this.availabilityChart, this.getTrendChart(), this.getCorrectionChart()));
        }
        return this.availabilityChart;
    }

    private CorrectionChart getCorrectionChart() {
        if (this.correctionChart == null) {
            // The callback passed to the correction chart resets the recorded start, the highlight
            // and both other charts' correction markers to 0, and turns Select Area off.
            this.correctionChart = new CorrectionChart(this.getEngine(), v -> {
                this.correctionChart.setStartClick(0);
                this.correctionChart.updateHighlight(0);
                this.getAvailabilityChart().updateCorrection(0, 0);
                this.getTrendChart().updateCorrection(0, 0);
                this.markCheckBox.setSelected(false);
            });
            decorateChart(this.correctionChart);
            this.correctionChart.addChartMouseListener(new ChartListener(this.correctionChart, this.getTrendChart(), this.getAvailabilityChart()));
            this.correctionChart.addChartMouseListener(new ChartMouseAdapter() {

                @Override
                public void chartMouseClicked(final ChartMouseEvent e) {
                    // A double click asks the correction chart for the area around the click. A
                    // non-null two-element result, start then end, is shown as a correction range
                    // on the other two charts, and a null result changes nothing.
                    if (e.getTrigger().getClickCount() > 1) {
                        final double[] span = OperationHistoryViewer.this.correctionChart.selectArea(e.getXValue());
                        if (span != null) {
                            OperationHistoryViewer.this.getAvailabilityChart().updateCorrection(span[0], span[1]);
                            OperationHistoryViewer.this.getTrendChart().updateCorrection(span[0], span[1]);
                        }
                    }
                }
            });
            // A width of 0 with a fixed height of 80 px keeps the correction chart a thin strip
            // under the availability chart.
            Utilities.setFixedSize(this.correctionChart, new Dimension(0, 80));
        }
        return this.correctionChart;
    }

    /**
     * Creates the trend chart as a polyline with dots. The top frame offset of -10 is set after
     * decorateChart, so it replaces the -20 that decorateChart applies.
     */
    private OperationHistoryChart getTrendChart() {
        if (this.trendChart == null) {
            this.trendChart = new OperationHistoryChart(this.getEngine());
            this.trendChart.setLineDisplayMode(AcopDisplayMode.PolyLineDots);
            decorateChart(this.trendChart);
            this.trendChart.getAcop().setFrameTopOffset(-10);
            this.trendChart.addChartMouseListener(new ChartListener(this.trendChart, this.getCorrectionChart(), this.getAvailabilityChart()));
        }
        return this.trendChart;
    }

    /**
     * Updates the time info, pie and corrections panels on the calling thread. The selected info,
     * the apply-corrections flag and the alarm subsystems are read there too, so the background
     * loadStateData task uses the values from the moment of the span change.
     */
    private void spanChanged(final DateSpan span) {
        this.getTimeInfoPanel().setDateSpan(span);
        this.getPieChartPanel().setDateSpan(span);
        this.getCorrectionsPanel().setDateSpan(span);
        final OperationInfo info = this.engine.getSelectedInfo();
        final boolean applyCorrections = this.engine.isApplyCorrections();
        final String[] alarmSystems = this.engine.getSelectedAlarmSubsystems();
        this.getEngine().getExecutorService().execute(() -> this.getEngine().loadStateData(info, span, applyCorrections, alarmSystems));
    }

    private JLabel getCursorLabel() {
        if (this.cursorLabel == null) {
            this.cursorLabel = new JLabel(""); //$NON-NLS-1$
        }
        return this.cursorLabel;
    }

    private CursorTable getCursorTable() {
        if (this.cursorTable == null) {
            this.cursorTable = new CursorTable();
        }
        return this.cursorTable;
    }

    /**
     * Creates the engine with this frame, registers every listener that turns engine events into
     * widget updates, and finally installs the message handler.
     */
    @Override
    public OperationHistoryEngine getEngine() {
        if (this.engine == null) {
            this.engine = new OperationHistoryEngine(this);
            // A new selected span goes to all three charts and the three panels, and then back
            // into the date selector.
            this.engine.addPropertyChangeListener("selectedDateSpan", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p((DateSpan newSpan) -> {
                        this.getTrendChart().setDateSpan(newSpan);
                        this.getAvailabilityChart().setDateSpan(newSpan);
                        this.getCorrectionChart().setDateSpan(newSpan);
                        this.getTimeInfoPanel().setDateSpan(newSpan);
                        this.getPieChartPanel().setDateSpan(newSpan);
                        this.getCorrectionsPanel().setDateSpan(newSpan);
                        DateSpan ds = newSpan;
                        // Spans that are whole days are shortened by one second before they reach
                        // the selector. For example, a length of 86,400,000 ms is passed as
                        // 86,399,000 ms from the same start. Two days (172,800,000 ms) and a
                        // zero-length span also pass this test.
                        if (newSpan.getTimeSpan() % (3600 * 1000 * 24) == 0) {
                            ds = new DateSpan(newSpan.getStartingDate(), newSpan.getTimeSpan() - 1000);
                        }
                        this.getDateSelector().setSelectedDateSpan(ds);
                    }));
            this.engine.addPropertyChangeListener("selectedInfo", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p((OperationInfo info) -> {
                        // A null info clears the combo selection; otherwise the combo shows the
                        // info's name.
                        this.getPieChartEngine().setSelectedOperationInfo(info);
                        this.getSelectorComboBox().setSelectedItem(info == null ? null : info.getName());
                    }));
            this.engine.addPropertyChangeListener("operationInfos", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p((Object[] infos) -> {
                        // The combo's element list is replaced while the name of the engine's
                        // selected info stays selected, if there is one.
                        final OperationInfo selectedInfo = this.getEngine().getSelectedInfo();
                        ((AutoSelectionListComboModel) this.getSelectorComboBox().getModel())
                                .setElements(infos, selectedInfo == null ? null : selectedInfo.getName());
                    }));
            this.engine.addPropertyChangeListener("availableContexts", //$NON-NLS-1$
                    PropertyChangeListenerAdapter.p(this::fillUpNavigateMenu));
            // Changing the important-contexts filter reloads the profiles in the combo and the
            // available contexts.
            this.engine.addPropertyChangeListener("importantContextsOnly", e -> this.reloadOverviews()); //$NON-NLS-1$
            this.engine.addPropertyChangeListener("expert", PropertyChangeListenerAdapter.b(this::setExpertMode)); //$NON-NLS-1$
            this.engine.addPropertyChangeListener("infoChannels", PropertyChangeListenerAdapter.p((OperationHistoryChannel[] channels) -> { //$NON-NLS-1$
                // The cursor table and the trend chart get the same channel array.
                this.getCursorTable().setChannels(channels);
                this.getTrendChart().setChannels(channels);
            }));
            this.engine.addPropertyChangeListener("selectedContext", PropertyChangeListenerAdapter.s(context -> { //$NON-NLS-1$
                // JMenu.getItem returns null for separators, which the check skips. The context
                // items share one ButtonGroup, so selecting the item whose text matches clears the
                // others.
                for (int i = this.getNavigateMenu().getItemCount() - 1; i > -1; i--) {
                    final JMenuItem item = this.getNavigateMenu().getItem(i);
                    if (item != null && item.getText().equals(context)) {
                        item.setSelected(true);
                    }
                }
            }));

            // The subsystem panel is refreshed whenever the apply-corrections setting changes.
            this.engine.addPropertyChangeListener("applyCorrections", e -> this.getSubsystemPanel().refresh()); //$NON-NLS-1$

            this.engine.addPropertyChangeListener("availabilityChannels", PropertyChangeListenerAdapter.p((AvailabilityChannel[] channels) -> { //$NON-NLS-1$
                // Both views are emptied, and the colour manager is reset before the new channels
                // are added, so colours are assigned from a fresh start on each channel update.
                this.getAvailabilityChart().removeAllChannels();
                this.getSubsystemPanel().removeAllChannels();
                this.getAvailabilityChart().resetColorManager();
                this.getAvailabilityChart().addChannels(channels);
                Arrays.stream(channels).forEach(this.getSubsystemPanel()::addChannel);
            }));

            this.engine.addPropertyChangeListener("alarms", PropertyChangeListenerAdapter.p( //$NON-NLS-1$
                    this.getAlarmMessagePanel()::setMessages));

            // Reconfigures the date controls, the charts and the button states for live or history
            // mode. The start date counts as defined only when live.
            this.engine.addPropertyChangeListener("liveMode", PropertyChangeListenerAdapter.b(live -> { //$NON-NLS-1$
                final boolean startDateDefined = this.getEngine().getLiveStartDate() != null && live;
                this.getDateSelector().setRecentView(live, true);
                if (live && this.firstTimeLive && !startDateDefined) {
                    // On the first switch to live without a start date, the selector is set to the
                    // last 3000 s (3,000,000 ms). Its listener passes this span on to the engine.
                    this.getDateSelector().setSelectedDateSpan(new DateSpan(new Date(System.currentTimeMillis() - 3000 * 1000), new Date()));
                    this.firstTimeLive = false;
                }

                // In live mode the three charts auto-scale their time axis and show the right-hand
                // time label.
                this.getTrendChart().setXAutoScale(live);
                this.getAvailabilityChart().setXAutoScale(live);
                this.getCorrectionChart().setXAutoScale(live);
                this.getTrendChart().setRightTimeLabel(live);
                this.getAvailabilityChart().setRightTimeLabel(live);
                this.getCorrectionChart().setRightTimeLabel(live);
                // Leaving live mode puts the charts back on the selected span. The selector is
                // then set from the start of today to now, and that span reaches the engine
                // through the selector's listener.
                if (!live) {
                    this.getTrendChart().setDateSpan(this.engine.getSelectedDateSpan());
                    this.getAvailabilityChart().setDateSpan(this.engine.getSelectedDateSpan());
                    this.getCorrectionChart().setDateSpan(this.engine.getSelectedDateSpan());
                    final Calendar calendar = GregorianCalendar.getInstance();
                    DateSpanSelector.normalizeToBeginningOfDay(calendar);
                    this.getDateSelector().setSelectedDateSpan(new DateSpan(calendar.getTime(), new Date()));
                }
                // Profile selection, the Live button, the interval field, refresh and the date
                // selector are enabled only outside live mode while the GUI is not blocked.
                // History is enabled only in live mode while the GUI is not blocked.
                final boolean enable = !live && !this.isGUIBlocked();
                this.getSelectorComboBox().setEnabled(enable && !startDateDefined);
                this.getLiveButton().setEnabled(enable);
                this.getHistoryButton().setEnabled(live && !this.isGUIBlocked());
                this.getIntervalField().setEnabled(enable);
                this.getRefreshButton().setEnabled(enable);
                this.getDateSelector().setEnabled(enable && !startDateDefined);
                this.getLiveStartDatePanel().setVisible(startDateDefined);
                this.getDateSelector().setVisible(!startDateDefined);
            }));
            this.engine.setMessageHandler(new SmartMessageHandler(this));
        }
        return this.engine;
    }

    /**
     * Applies the new blocked state only if it differs from the current one. Date selection, the
     * history button, the cursor and subsystem controls, and the profile and live controls are
     * then enabled from the blocked state, the live mode and the live start date.
     */
    @Override
    protected void setGUIBlocked(final boolean block) {
        if (this.isGUIBlocked() == block) {
            return;
        }
        super.setGUIBlocked(block);
        final boolean enable = !block;
        final boolean startDateDefined = this.getEngine().getLiveStartDate() != null && this.getEngine().isLiveMode();
        this.getDateSelector().setEnabled(enable && !startDateDefined);
        this.getHistoryButton().setEnabled(enable && this.getEngine().isLiveMode());
        Arrays.asList(this.getCursorTable(), this.getSubsystemPanel(), this.getCursorAvailabilityTabPane())
                .forEach(c -> c.setEnabled(enable));
        this.getCursorTable().setEnabled(enable);
        this.getSubsystemPanel().setEnabled(enable);
        this.getCursorAvailabilityTabPane().setEnabled(enable);
        final boolean enableNotLive = enable && !this.getEngine().isLiveMode();
        // applyCorrections is created by getAvailabilityPanel. getCursorAvailabilityTabPane,
        // called in the list above, has already built that panel by the time this list is
        // evaluated. These controls need both an unblocked GUI and history mode.
        Arrays.asList(this.getSelectorComboBox(), this.getLiveButton(), this.getNavigateMenu(), this.getRefreshButton(),
                this.getIntervalField(), this.getCorrectionsPanel(), this.applyCorrections).forEach(c -> c.setEnabled(enableNotLive));
    }

    @Override
    protected void applyPredefinedSettings(final String[] args) {
        // Set before the superclass applies the arguments, so the first switch to live mode
        // afterwards gets the default recent span.
        this.firstTimeLive = true;
        super.applyPredefinedSettings(args);
    }

    @Override
    protected String getURL() {
        // The help page name is appended to the base URL from the superclass.
        return super.getURL() + "OperationHistory.html";
    }

    /**
     * Shared chart setup: frame offsets, a cursor that unlocks when the pointer enters, absolute
     * time labels, and hour snapping off. The off value matches the initial state of the Snap Zoom
     * menu item.
     */
    private static void decorateChart(final TrendChart<?> chart) {
        chart.getAcop().setFrameLeftOffset(15);
        chart.getAcop().setFrameRightOffset(-20);
        chart.getAcop().setFrameTopOffset(-20);
        chart.setUnlockCursorOnEnter(true);
        chart.setAbsoluteTimeScaleEnabled(true);
        chart.setSnapZoomToNearestHour(false);
    }

    /**
     * Starts the application.
     * 
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        // Startup, including construction of the frame with these arguments, is handed to
        // CommonLauncher.
        CommonLauncher.launch(OperationHistoryViewer.class, args);
    }
}
