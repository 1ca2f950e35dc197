/*
 * Shows and controls one watchdog host: host and watchdog-process CPU and memory, suspend state,
 * per-interface network load, the watched processes, and details and actions for the selected
 * process. A ProcessController, made on first use or handed in through setProcessController, fires
 * property change events, and the listener in setUpProcessController sends each one to the part of
 * the panel it affects. setUp and setUpProcessButtons recompute texts and enabled states from the
 * controller, so the widgets must exist before either runs. Process data events only raise the
 * refreshTable flag, and a 500 ms Swing timer does the process table refresh, so a burst of events
 * leads to one refresh. The timer stops when the panel leaves the component hierarchy and starts
 * again when it returns.
 */
package de.pellerio.tine.apps.fecrc.wdog;

import com.cosylab.gui.components.ledder.CustomLedIcon;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.gui.laf.CosyTableHeaderRenderer;
import com.cosylab.gui.laf.TableIdentifierColumnHeaderBorder;
import com.cosylab.gui.laf.TableIdentifierColumnRenderer;

import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.bitfieldUtils.TBitfield;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class WatchdogPanel extends JPanel
{

    /**
     * Shown in the readout fields when a value is missing or the watchdog cannot be used; the
     * network table model spells out the same text inline for its no-data case.
     */
    private static final String NOT_AVAILABLE = "Not Available";
    /**
     * Default renderer for the process table. It renders the value's toString right-aligned and
     * colours the background from the table's row selection state.
     */
    private static class ProcessTableCellRenderer extends TooltipTableCellRenderer
    {

        private static final long serialVersionUID = 2678258103222464319L;

        @Override
        public JLabel getTableCellRendererComponent(final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus, final int row,
                final int column)
        {
            // hasFocus is passed as false, so the focused cell gets no focus border; selected rows
            // keep the selection colours set by the superclass.
            JLabel c = super.getTableCellRendererComponent(table, value.toString(), isSelected, false, row, column);

            c.setHorizontalAlignment(SwingConstants.RIGHT);
            // setUp turns row selection off while the watchdog is unusable, so light gray marks
            // every cell of a disabled table; otherwise unselected rows are reset to white, since
            // the label is reused between cells.
            if (!table.getRowSelectionAllowed())
            {
                c.setBackground(Color.LIGHT_GRAY);
            }
            else if (!isSelected)
            {
                c.setBackground(Color.WHITE);
            }
            return c;
        }

    }

    /**
     * Transposed model with two fixed rows, absolute load and relative load, and one column per
     * network interface after a label column. Both rows index absoluteData and relativeData with
     * the same column, so absoluteData must have at least as many entries as relativeData.
     */
    private static class NetworkLoadTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = -4481641635172135801L;

        private float[] relativeData;
        private float[] absoluteData;
        private String[] names;

        @Override
        public int getRowCount()
        {
            return 2;
        }

        @Override
        public int getColumnCount()
        {
            // With no data only the label column exists; a relative array of length 3 gives 4
            // columns.
            return relativeData == null? 1 : relativeData.length + 1;
        }

        /**
         * A change in array length, or null on either side, adds or removes columns, so a
         * structure change is fired and JTable rebuilds its columns and headers. Same-length
         * updates fire only a data change, so the existing columns and their widths stay. Passing
         * null resets the table to the single label column.
         */
        public void setData(float[] relative, float[] absolute, String[] names)
        {
            if (relativeData == null || relative == null || relativeData.length != relative.length)
            {
                relativeData = relative;
                absoluteData = absolute;
                this.names = names;
                fireTableStructureChanged();
            }
            else
            {
                relativeData = relative;
                absoluteData = absolute;
                this.names = names;
                fireTableDataChanged();
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
            {
                // Row 0 holds absolute load and row 1 relative load; the other methods index rows
                // the same way.
                return rowIndex == 0 ? "Network Load" : "Relative Network Load";
            }

            if (relativeData == null)
            {
                return "Not Available";
            }

            if (rowIndex == 0)
            {
                // -1 marks an interface with no reading and is shown as "---" rather than as a
                // number.
                if (absoluteData[columnIndex-1] == -1)
                {
                    return "---";
                }
                // Stored values are multiplied by 1024 and cut to whole bytes per second, with
                // grouping separators: 1.5 becomes 1536, shown as "1,536 bytes/s" (separator per
                // locale).
                return String.format("%,d bytes/s", (long)(absoluteData[columnIndex - 1] * 1024));
            }
            else if (rowIndex == 1)
            {
                if (relativeData[columnIndex - 1] == -1)
                {
                    return "---";
                }
                // Two decimals and a literal percent sign: 12.5 is shown as "12.50 %".
                return String.format("%.2f %%", relativeData[columnIndex - 1]);
            }
            
            // Reached only for rows past 1, which getRowCount never reports.
            return NOT_AVAILABLE;
        }

        @Override
        public String getColumnName(int column)
        {
            // The label column has a blank header.
            if (column == 0)
            {
                return "";
            }
            
            // Interface columns use names[column - 1]; when names is missing or too short, the
            // default letter name is used, so column 3 with two names gets "D".
            return names == null || names.length < column  ? super.getColumnName(column) : names[column - 1];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Every cell reports String, so the right-aligned String renderer set in
            // createNetworkLoadTable applies to all value cells.
            return String.class;
        }
    }

    /**
     * LED icons for the selected process: green when healthy, red on a problem, gray when stopped
     * or nothing is selected.
     */
    private static final CustomLedIcon OK_ICON = new CustomLedIcon(Color.GREEN, 20);
    private static final CustomLedIcon NOT_OK_ICON = new CustomLedIcon(Color.RED, 20);
    private static final CustomLedIcon UNDEFINED_ICON = new CustomLedIcon(Color.GRAY, 20);

    private static final long serialVersionUID = 1L;
    /**
     * Made on demand by getProcessController or replaced by setProcessController; either way
     * setUpProcessController attaches the panel's listener to it.
     */
    private ProcessController processController;
    private JTextField cpuField;
    private JTextField memoryField;
    private JTextField suspendedField;
    private JTextField wCpuField;
    private JTextField wMemoryField;
    private JTable networkLoadTable;
    private NetworkLoadTableModel networkLoadTableModel;
    private JButton suspendButton;
    private JButton resumeButton;
    private JButton restartButton;
    private JButton reloadButton;
    private JTable processTable;
    private ProcessTableModel processTableModel;
    private JTable infoTable;
    private InfoTableModel infoTableModel;
    private ProcessExpertPanel processExpertPanel;
    private JButton stopProcessButton;
    private JButton startProcessButton;
    private JButton restartProcessButton;
    private JButton startTineMonitorButton;
    private JButton stopTineMonitorButton;
    private JLabel selectedProcessName;
    private JLabel selectedProcessAllOK;
    /**
     * Last pointer position over the process table or the network load table. Both tables write
     * it, and both "Show History" actions read it to find the cell the popup was opened on.
     */
    private Point mousePosition;
    private HistoryDialog historyDialog;
    /**
     * Starts true, so the first timer tick refreshes the process table even before any processData
     * event.
     */
    private boolean refreshTable = true;
    private Timer refreshTimer;

    /**
     * createGUI must come first, because setUp writes into the fields and buttons it creates.
     * setUp's first call to getProcessController also creates the controller and registers the
     * listener.
     */
    public WatchdogPanel()
    {
        createGUI();
        setUp();

        // start refresh timer
        refreshTimer = new Timer(500, e ->
        {
            if (refreshTable)
            {
                // The selection is read from the controller before the table is told its data
                // changed, because a full data change clears the JTable's selection; it is then
                // put back on the same row.
                int selected = getProcessController().getSelectedProcessIndex();
                processTableModel.fireTableDataChanged();
                if (selected >= 0)
                {
                    processTable.getSelectionModel().setSelectionInterval(selected, selected);
                }
                
                // The expert panel is refreshed on the same tick, so it shows the same data as the
                // table.
                processExpertPanel.update(getProcessController().getSelectedProcess());
            }
            // Cleared after every tick, so any number of processData events within one 500 ms
            // period cause a single refresh.
            refreshTable = false;
        });
        refreshTimer.start();
    }

    /**
     * this() has already created the controller. The preselected process is handed over before the
     * server is chosen, so it is in place when the controller switches server.
     */
    public WatchdogPanel(String context, String server, String preselectedProcess)
    {
        this();
        getProcessController().setPreselectedProcess(preselectedProcess);
        getProcessController().setSelectedServer(context, server);
    }

    /**
     * Recomputes the host-level controls. It runs once at construction and again on suspended,
     * isWatchdog and watchdogHasProblems events. The watchdog counts as usable only if the
     * controller reports one and reports no problems.
     */
    private void setUp()
    {
        ProcessController pc = getProcessController();

        boolean watchdog = pc.isWatchdog() && !pc.isWatchdogHasProblems();
        boolean suspended = pc.isSuspended();

        // While the watchdog is usable exactly one of suspend and resume is enabled, chosen by the
        // suspended state; both are disabled otherwise.
        resumeButton.setEnabled(suspended && watchdog);
        suspendButton.setEnabled(!suspended && watchdog);
        restartButton.setEnabled(watchdog);
        reloadButton.setEnabled(watchdog);
        processTable.setEnabled(watchdog);
        infoTable.setEnabled(watchdog);
        processTable.setRowSelectionAllowed(watchdog);

        if (watchdog)
        {
            cpuField.setText(pc.getCpu() + " %");
            double memory = pc.getMemory();
            // Values above 1000 MB are shown in GB after dividing by 1024. The threshold and the
            // divisor differ, so 1010 MB shows as about 0.99 GB, while 900 stays "900 MB".
            if (memory > 1000)
            {
                memoryField.setText(AcopUtilities.formatValue((memory / 1024.0), false) + " GB");
            }
            else
            {
                memoryField.setText(AcopUtilities.formatValue(memory, false) + " MB");
            }

            suspendedField.setText(pc.getSuspendedTime() + " s");
            // A negative watchdog CPU and a NaN watchdog memory mean no reading, and are shown as
            // NOT_AVAILABLE.
            wCpuField.setText(pc.getWCpu() < 0 ? NOT_AVAILABLE : pc.getWCpu() + " %");
            wMemoryField
                    .setText(Double.isNaN(pc.getWMemory()) ? NOT_AVAILABLE : AcopUtilities.formatValue(pc.getWMemory(), false) + " MB");

            setNetworkInfo();
        }
        else
        {
            cpuField.setText(NOT_AVAILABLE);
            memoryField.setText(NOT_AVAILABLE);
            suspendedField.setText(NOT_AVAILABLE);
            wCpuField.setText(NOT_AVAILABLE);
            wMemoryField.setText(NOT_AVAILABLE);
            // Null data shrinks the network table to its label column.
            networkLoadTableModel.setData(null, null, null);
        }

        // Process buttons depend on watchdogHasProblems as well, so they are recomputed on every
        // setUp.
        setUpProcessButtons();
    }

    /**
     * Sets the process buttons, the name label and the LED from the selected process's status
     * bitfield. A field counts as set when its value is non-zero. When there is no selection, no
     * status or watchdog problems, every process action is disabled.
     */
    private void setUpProcessButtons()
    {
        Process p = getProcessController().getSelectedProcess();
        if (p != null && p.getStatus() != null && !getProcessController().isWatchdogHasProblems())
        {
            TBitfield status = p.getStatus();
            boolean isRunning = status.getField("Running") != 0;
            boolean isStopped = status.getField("Stopped") != 0;
            boolean isPropertyDisabled = status.getField("PropDisabled") != 0;
            // A TINE status above -1 counts as a connected property link.
            boolean isPropertyConnected = p.getTineStatus() > -1;
            stopProcessButton.setEnabled(isRunning && !isStopped);
            // Start is enabled exactly when stop is not. Running=1, Stopped=0 enables only Stop;
            // Running=1, Stopped=1 enables only Start.
            startProcessButton.setEnabled(!isRunning || isStopped);
            restartProcessButton.setEnabled(true);

            boolean hasProperty = false;
            // A process has a property only if its info holds a non-empty string under "TINE
            // Property"; the value is cast to String.
            if (p.getProcessInfo() != null)
            {
                String prop = (String)p.getProcessInfo().getValueOf("TINE Property");
                hasProperty = prop != null && !prop.isEmpty();
            }

            // && binds tighter than ||. Start Polling is enabled for a property that is not
            // connected, or whenever PropDisabled is set, even with no property at all.
            startTineMonitorButton.setEnabled(hasProperty && !isPropertyConnected || isPropertyDisabled);
            stopTineMonitorButton.setEnabled(hasProperty && isPropertyConnected);

            selectedProcessName.setText("Process: " + p.getName());

            boolean isRetrying = status.getField("Retrying") != 0;
            boolean isPropertyTimeout = status.getField("PropTimeout") != 0;
            boolean isOverload = status.getField("CPUOverload") != 0 || status.getField("MemoryOverload") != 0;

            // Stopped takes precedence, so a stopped process shows gray even with overload bits
            // set. Otherwise green requires no retrying, no property timeout and neither overload
            // bit.
            if (isStopped)
            {
                selectedProcessAllOK.setIcon(UNDEFINED_ICON);
            }
            else if (!isRetrying && !isPropertyTimeout && !isOverload)
            {
                selectedProcessAllOK.setIcon(OK_ICON);
            }
            else
            {
                selectedProcessAllOK.setIcon(NOT_OK_ICON);
            }
        }
        else
        {
            startProcessButton.setEnabled(false);
            stopProcessButton.setEnabled(false);
            restartProcessButton.setEnabled(false);
            startTineMonitorButton.setEnabled(false);
            stopTineMonitorButton.setEnabled(false);
            selectedProcessName.setText("Process: N/A");
            selectedProcessAllOK.setIcon(UNDEFINED_ICON);
        }
    }

    /**
     * Lays out the top control panel above a vertical split. The upper side holds the process
     * table, the selected-process header, the expert panel and the action buttons; the lower side
     * holds the info table. Each create method also stores its widgets in fields that the rest of
     * the class uses.
     */
    private void createGUI()
    {
        JPanel detailsPanel = new JPanel(new GridBagLayout());
        JScrollPane infoPane = new JScrollPane(createInfoTable());

        // Header height plus all info rows plus 3 pixels. It is measured now from preferred sizes
        // and used later to place the divider so the whole info table shows.
        int header = infoTable.getTableHeader().getPreferredSize().height;
        int height = header + infoTable.getPreferredSize().height + 3;

        processExpertPanel = new ProcessExpertPanel();

        detailsPanel.add(new JScrollPane(createProcessTable()), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH));
        detailsPanel.add(createSelectedInfo(), Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, 3));
        detailsPanel.add(processExpertPanel, Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, 3, 0, 0, 0));

        detailsPanel.add(createProcessButtonPanel(), Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, 6, 3, 6, 3));

        // Zero minimum sizes let the divider move to either edge; one-touch expand relies on this.
        detailsPanel.setMinimumSize(new Dimension(0, 0));
        infoPane.setMinimumSize(new Dimension(0, 0));

        JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, detailsPanel, infoPane);
        mainSplitPane.setOneTouchExpandable(true);
        // Resize weight 1 gives all extra height to the details side, so the info pane keeps its
        // height when the window grows.
        mainSplitPane.setResizeWeight(1);

        // place the divider once the split pane has its size
        SwingUtilities
                .invokeLater(() -> mainSplitPane.setDividerLocation(
                        mainSplitPane.getHeight() - mainSplitPane.getDividerSize() - height));

        setLayout(new GridBagLayout());
        add(createTopControlPanel(), Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                3));
        add(mainSplitPane, Utilities.gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 0, 3, 3,
                3));
    }

    /**
     * Header row for the selected process: the name label stretches, and the LED sits at the right
     * edge.
     */
    private JPanel createSelectedInfo()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        selectedProcessName = new JLabel("Process: N/A");
        Font f = selectedProcessName.getFont();
        // Bold italic at 1.5 times the base size, so a 12 point font becomes 18.
        selectedProcessName.setFont(f.deriveFont(Font.BOLD | Font.ITALIC).deriveFont((float)f.getSize() * 1.5f));

        panel.add(selectedProcessName, Utilities.gbc(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 0, 0,
                5));

        selectedProcessAllOK = new JLabel();
        selectedProcessAllOK.setIcon(UNDEFINED_ICON);
        panel.add(selectedProcessAllOK, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 0, 0,
                5));

        return panel;
    }

    /**
     * Five equal-width buttons in one row. Each forwards to the controller, which acts on its
     * selected process. setUpProcessButtons decides which are enabled, so they only work on a
     * valid selection.
     */
    private JPanel createProcessButtonPanel()
    {
        JPanel panel = new JPanel(new GridLayout(1, 5, 5, 5));
        startProcessButton = new JButton("Start");
        startProcessButton.setToolTipText("Watchdog will enable selected process and attempt to start it immediately");
        startProcessButton.addActionListener(e -> getProcessController().start());

        stopProcessButton = new JButton("Stop");
        stopProcessButton.setToolTipText("Watchdog will stop the selected process and will not attempt to start it again");
        stopProcessButton.addActionListener(e -> getProcessController().stop());

        restartProcessButton = new JButton("Restart");
        restartProcessButton.setToolTipText(
                "Watchdog will stop the selected process and the process will be started accoding to its settings");
        restartProcessButton.addActionListener(e -> getProcessController().restart());

        stopTineMonitorButton = new JButton("Stop Polling");
        stopTineMonitorButton.setToolTipText("Watchdog will terminate the TINE property link for the selected process");
        stopTineMonitorButton.addActionListener(e -> getProcessController().stopMonitor());

        startTineMonitorButton = new JButton("Start Polling");
        startTineMonitorButton.setToolTipText("Watchdog will attach to the TINE property link for the selected process");
        startTineMonitorButton.addActionListener(e -> getProcessController().startMonitor());

        panel.add(startProcessButton);
        panel.add(stopProcessButton);
        panel.add(restartProcessButton);
        panel.add(startTineMonitorButton);
        panel.add(stopTineMonitorButton);

        return panel;
    }

    /**
     * Model cells alternate between names in even columns and values in odd columns. Cell (3, 3)
     * is edited with a combo box of the AutoStart values; all other cells use the default editor
     * for their class.
     */
    private JTable createInfoTable()
    {
        infoTableModel = new InfoTableModel();
        infoTable = new JTable(infoTableModel)
        {
            private static final long serialVersionUID = 3775854576009092154L;
            private TableCellEditor autoStartEditor = new DefaultCellEditor(new JComboBox<>(TProcessInfo.AutoStart.values()));

            @Override
            public TableCellEditor getCellEditor(int row, int column)
            {
                // These are view indices. Column reordering is turned off and no sorter is set, so
                // they match model indices.
                if (column == 3 && row == 3)
                {
                    return autoStartEditor;
                }

                return super.getCellEditor(row, column);
            }
        };

        infoTable.setRowSelectionAllowed(false);
        infoTable.setColumnSelectionAllowed(false);
        infoTable.getTableHeader().setReorderingAllowed(false);
        infoTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
        {
            private Color GREY = new Color(240, 240, 240);
            private static final long serialVersionUID = 1006823065530028524L;

            @Override
            public Component getTableCellRendererComponent(final JTable table, final Object value,
                    final boolean isSelected, final boolean hasFocus, int row,
                    int column)
            {
                JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // The indices are converted so that editability and the per-cell unit rules below
                // are checked against model positions.
                column = table.convertColumnIndexToModel(column);
                row = table.convertRowIndexToModel(row);

                // Editable cells are white and read-only cells light gray, so the cells a user can
                // change stand out.
                boolean editable = table.getModel().isCellEditable(row, column);
                if (editable)
                {
                    c.setBackground(Color.WHITE);
                }
                else
                {
                    c.setBackground(GREY);
                }

                // Even columns hold names: plain font, and a tooltip with the description that
                // ProcessInfo looks up for that name.
                if (column % 2 == 0)
                {
                    c.setFont(c.getFont().deriveFont(Font.PLAIN));
                    c.setToolTipText(ProcessInfo.getDescription(String.valueOf(value)));
                }
                else
                {
                    // The renderer label is shared by all cells, so the tooltip is cleared for
                    // empty value cells; otherwise the previous cell's tooltip would show.
                    if (value == null)
                    {
                        c.setToolTipText(null);
                        return c;
                    }

                    c.setFont(c.getFont().deriveFont(Font.ITALIC));

                    String val = String.valueOf(value);

                    // Units are added by fixed model positions: (11, 1) gets seconds; in column 3,
                    // rows 0, 2, 10 and 11 get seconds, row 4 percent, row 6 MB and row 9 ms. A 30
                    // at (2, 3) shows "30 s". These positions must change with InfoTableModel's
                    // row layout.
                    if (column == 1 && row == 11)
                    {
                        val += " s";
                    }
                    else if (column == 3)
                    {
                        switch (row)
                        {
                            case 0:
                            case 2:
                            case 10:
                            case 11:
                                val += " s";
                                break;
                            case 4:
                                val += " %";
                                break;
                            case 6:
                                val += " MB";
                                break;
                            case 9:
                                val += " ms";
                                break;
                            default:
                        }
                    }

                    // The cell text is set before any HTML wrapping, so the cell stays one line
                    // and only the tooltip can wrap.
                    c.setText(val);
                    int length = val.length();

                    // Values over 64 characters get a multi-line HTML tooltip, split at spaces and
                    // semicolons. "a;b c" becomes a, b and c on separate lines. The capacity
                    // estimate for a 128-character value is 128 + 12 + 20 = 160.
                    if (length > 64)
                    {
                        StringBuilder sb = new StringBuilder(length + 6 * length / 64 + 20);
                        sb.append("<HTML>");
                        String[] values = val.split("[ ;]");
                        for (int i = 0; i < values.length; i++)
                        {
                            sb.append(values[i]).append("<BR/> ");
                        }
                        sb.append("</HTML>");
                        val = sb.toString();
                    }

                    if (!val.isEmpty())
                    {
                        c.setToolTipText(val);
                    }
                }

                return c;
            }
        });

        return infoTable;
    }

    /**
     * One dialog, made on first use and kept, serves both tables' history actions; each request
     * points it at a different channel.
     */
    private HistoryDialog getHistoryDialog()
    {
        if (historyDialog == null)
        {
            historyDialog = new HistoryDialog(this);
        }

        return historyDialog;
    }

    private JTable createProcessTable()
    {
        processTableModel = new ProcessTableModel();

        JPopupMenu popup = new JPopupMenu();
        JMenuItem showHistoryMI = new JMenuItem("Show History");
        // Uses the last recorded pointer position, converted to model indices. Column 1 opens the
        // CPU history and column 2 the memory history; other columns do nothing. The process is
        // taken from the controller's array by model row, so table rows must follow that array's
        // order.
        showHistoryMI.addActionListener(e ->
        {
            if (mousePosition == null)
            {
                return;
            }

            int col = processTable.columnAtPoint(mousePosition);
            int row = processTable.rowAtPoint(mousePosition);

            col = processTable.convertColumnIndexToModel(col);
            row = processTable.convertRowIndexToModel(row);

            Process process = getProcessController().getProcesses()[row];
            WatchdogMasterChannel channel = null;
            if (col == 1)
            {
                channel = getProcessController().getCPUChannel();
            }
            else if (col == 2)
            {
                channel = getProcessController().getMemoryChannel();
            }

            if (channel != null)
            {
                channel.enableChannelForProcess(process);
                getHistoryDialog().setWatchdogMasterChannel(channel);
                getHistoryDialog().setVisible(true);
            }
        });
        popup.add(showHistoryMI);

        // Column 0 uses a header-style renderer, picked by look and feel and cached on first use,
        // so a later look-and-feel change does not replace it. Column 5 uses a StatusRenderer;
        // every other column goes through the normal lookup.
        processTable = new JTable(processTableModel)
        {
            private static final long serialVersionUID = -84076261747883963L;
            private TableCellRenderer renderer;
            private TableCellRenderer statusRenderer = new StatusRenderer();

            @Override
            public TableCellRenderer getCellRenderer(int row, int column)
            {
                if (column == 0)
                {
                    if (renderer == null)
                    {
                        if (UIManager.getLookAndFeel().getName().equals("CosyLookAndFeel"))
                        {
                            renderer = new TableIdentifierColumnRenderer();
                        }
                        else
                        {
                            renderer = getTableHeader().getDefaultRenderer();
                        }
                    }
                    return renderer;
                }
                else if (column == 5)
                {
                    return statusRenderer;
                }

                return super.getCellRenderer(row, column);
            }
        };
        // Besides recording the pointer, motion over the status column finds which of 8 equal
        // slots of that column lies under the pointer. The column's left edge is the sum of the
        // widths before it. With a 120 px column and the pointer 45 px in, 8 * 45 / 120 = 3. The
        // table is repainted so the renderer can show the new index.
        processTable.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                mousePosition = e.getPoint();

                int column = processTable.columnAtPoint(e.getPoint());
                if (column == 5)
                {
                    TableColumnModel m = processTable.getColumnModel();
                    int colIndex = 0;
                    for (int i = 0; i < column; i++)
                    {
                        colIndex += m.getColumn(i).getWidth();
                    }

                    colIndex = 8 * (e.getPoint().x - colIndex) / processTable.getColumnModel().getColumn(column).getWidth();

                    processTableModel.setCurrentStatusBitIndex(colIndex);
                    processTable.repaint();
                }
            }

        });

        // Under CosyLookAndFeel the header of column 0 gets the identifier border, so it matches
        // the identifier renderer used in that column's cells.
        if (UIManager.getLookAndFeel().getName().equals("CosyLookAndFeel"))
        {
            processTable.getTableHeader().setDefaultRenderer(new CosyTableHeaderRenderer()
            {
                private static final long serialVersionUID = 1L;
                private final TableIdentifierColumnHeaderBorder border = new TableIdentifierColumnHeaderBorder();

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                        int row,
                        int column)
                {
                    JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if (column == 0)
                    {
                        c.setBorder(border);
                    }
                    return c;
                }
            });
        }
        processTable.setDefaultRenderer(Object.class, new ProcessTableCellRenderer());
        // A press selects a process only while the watchdog is usable. The controller then fires
        // selectedProcess, which updates the buttons, the info table and the expert panel.
        // rowAtPoint gives -1 below the last row, and that is passed on unchanged.
        processTable.addMouseListener(MouseClickAdapter.press(e ->
        {
            if (getProcessController().isWatchdog() && !getProcessController().isWatchdogHasProblems())
            {
                int row = processTable.rowAtPoint(e.getPoint());
                getProcessController().setSelectedProcess(row);
            }

            int col = processTable.columnAtPoint(e.getPoint());
            // On press the popup opens only if that press is itself the platform popup trigger,
            // and only over the CPU or memory column.
            if (e.isPopupTrigger() && (col == 1 || col == 2))
            {
                popup.show(processTable, e.getX(), e.getY());
            }
        }));

        // Second listener for the popup, also limited to the CPU and memory columns, since only
        // those have a history channel.
        processTable.addMouseListener(MouseClickAdapter.popup(e ->
        {
            int col = processTable.columnAtPoint(e.getPoint());
            if (col == 1 || col == 2)
            {
                popup.show(processTable, e.getX(), e.getY());
            }
        }));

        processTable.setRowSelectionAllowed(true);
        processTable.setColumnSelectionAllowed(false);
        processTable.getTableHeader().setReorderingAllowed(false);
        // Single selection matches the controller's single selected process.
        processTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        processTable.getColumnModel().getColumn(0).setMaxWidth(150);
        processTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        processTable.getColumnModel().getColumn(1).setMaxWidth(80);
        processTable.getColumnModel().getColumn(2).setMaxWidth(80);

        processTable.getColumnModel().getColumn(3).setMaxWidth(50);
        processTable.getColumnModel().getColumn(3).setMinWidth(50);
        processTable.getColumnModel().getColumn(4).setMaxWidth(50);
        processTable.getColumnModel().getColumn(4).setMinWidth(50);
        // The status column is fixed at 120 px, so each of its 8 slots is 15 px wide in the motion
        // calculation.
        processTable.getColumnModel().getColumn(5).setMaxWidth(120);
        processTable.getColumnModel().getColumn(5).setMinWidth(120);

        return processTable;
    }

    /**
     * Every readout field gets the same fixed 80 x 19 size, so the grid columns line up.
     */
    private void updateSize(JTextField field)
    {
        Utilities.setFixedSize(field, new Dimension(80, 19));
    }

    /**
     * Grid layout: columns 0-3 hold two rows of label and field pairs (host, then watchdog
     * process); columns 4-5 hold suspend and resume spanning both rows; column 6 holds the
     * remaining time; columns 7-8 hold reload and reboot. Row 2 is the network load table across
     * all nine columns.
     */
    private JPanel createTopControlPanel()
    {
        JPanel topControlPanel = new JPanel(new GridBagLayout());

        cpuField = new JTextField();
        cpuField.setHorizontalAlignment(SwingConstants.RIGHT);
        cpuField.setToolTipText("Total CPU usage on the watchdog host");
        cpuField.setEditable(false);
        updateSize(cpuField);

        memoryField = new JTextField();
        memoryField.setHorizontalAlignment(SwingConstants.RIGHT);
        memoryField.setToolTipText("Available free memory in MB on the watchdog host");
        memoryField.setEditable(false);
        updateSize(memoryField);

        wCpuField = new JTextField();
        wCpuField.setHorizontalAlignment(SwingConstants.RIGHT);
        wCpuField.setToolTipText("CPU usage by the watchdog server process");
        wCpuField.setEditable(false);
        updateSize(wCpuField);

        wMemoryField = new JTextField();
        wMemoryField.setHorizontalAlignment(SwingConstants.RIGHT);
        wMemoryField.setToolTipText("Memory consumption by the watchdog server process");
        wMemoryField.setEditable(false);
        updateSize(wMemoryField);

        suspendedField = new JTextField();
        suspendedField.setHorizontalAlignment(SwingConstants.RIGHT);
        suspendedField.setToolTipText("Remaining time in seconds until watchdog will be resumed automatically");
        suspendedField.setEditable(false);
        updateSize(suspendedField);

        topControlPanel.add(new JLabel("Total CPU Usage:"),
                Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 1, 1, 4));
        topControlPanel.add(cpuField, Utilities.gbc(1, 0, 1, 1, 0.2, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1));

        topControlPanel.add(new JLabel("Available Memory:"),
                Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 1, 1, 4));
        topControlPanel.add(memoryField, Utilities.gbc(1, 1, 1, 1, 0.2, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1));

        topControlPanel.add(new JLabel("Watchdog CPU:"),
                Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 8, 1, 4));
        topControlPanel.add(wCpuField, Utilities.gbc(3, 0, 1, 1, 0.2, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1));

        topControlPanel.add(new JLabel("Watchdog Memory:"),
                Utilities.gbc(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 8, 1, 4));
        topControlPanel.add(wMemoryField, Utilities.gbc(3, 1, 1, 1, 0.2, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1));

        suspendButton = new JButton();
        suspendButton.setToolTipText("Suspend Watchdog's Activities");
        suspendButton.setIcon(IconHelper.createIcon("wdog/suspend.png"));
        suspendButton.addActionListener(e -> getProcessController().setSuspended(true));

        resumeButton = new JButton();
        resumeButton.setToolTipText("Resume Watchdog's Activities");
        resumeButton.setIcon(IconHelper.createIcon("wdog/resume.png"));
        resumeButton.addActionListener(e -> getProcessController().setSuspended(false));
        // Starts disabled; the setUp call in the constructor then sets its real state.
        resumeButton.setEnabled(false);

        JPanel suspendedPanel = new JPanel(new BorderLayout());
        suspendedPanel.setBorder(BorderFactory.createTitledBorder("Remaining Time:"));
        suspendedPanel.add(suspendedField, BorderLayout.CENTER);

        topControlPanel.add(suspendButton, Utilities.gbc(4, 0, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 10,
                2, 4));
        topControlPanel.add(resumeButton, Utilities.gbc(5, 0, 1, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 2, 2,
                4));

        topControlPanel.add(new JLabel("Remaining Time:"),
                Utilities.gbc(6, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
        topControlPanel.add(suspendedField,
                Utilities.gbc(6, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1));

        restartButton = new JButton("Reboot");
        restartButton.setToolTipText("Reboot the watchdog host");
        restartButton.setIcon(IconHelper.createIcon("wdog/reboot.png"));
        restartButton.addActionListener(e -> getProcessController().reboot());

        reloadButton = new JButton("Reload");
        reloadButton.setToolTipText("Reload configuration file");
        reloadButton.setIcon(IconHelper.createIcon("wdog/reload.png"));
        reloadButton.addActionListener(e -> getProcessController().reload());

        topControlPanel.add(reloadButton, Utilities.gbc(7, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 2));
        topControlPanel.add(restartButton, Utilities.gbc(8, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 2));

        // Must run before the height is measured, since it creates networkLoadTable and sets its
        // row height to 18.
        createNetworkLoadTable();

        int header = networkLoadTable.getTableHeader().getPreferredSize().height;
        // Room for both rows plus header plus 6 pixels, for example 2 * 18 + 20 + 6 = 62 with a 20
        // px header, so the two-row table is never squeezed.
        int height = networkLoadTable.getRowHeight() * 2 + header + 6;

        networkLoadTable.setMinimumSize(new Dimension(0, height));

        JScrollPane networkScroll = new JScrollPane(networkLoadTable);
        networkScroll.setMinimumSize(new Dimension(0, height));

        topControlPanel.add(networkScroll, Utilities.gbc(0, 2, 9, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

        return topControlPanel;
    }

    /**
     * Builds the network load table with its label-column renderer, right-aligned value cells and
     * a history popup.
     */
    private JTable createNetworkLoadTable()
    {
        networkLoadTableModel = new NetworkLoadTableModel();
        networkLoadTable = new JTable(networkLoadTableModel)
        {
            private static final long serialVersionUID = 7148982786589053709L;
            private TableCellRenderer renderer;

            // A structure change makes JTable rebuild its columns and drops earlier width
            // settings, so the fixed 130 px label column is reapplied after every model change.
            @Override
            public void tableChanged(TableModelEvent e)
            {
                super.tableChanged(e);

                Utilities.setFixedSize(getColumnModel(), 0, 130, true);
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int column)
            {
                // Same cached, look-and-feel dependent identifier renderer for column 0 as in the
                // process table.
                if (column == 0)
                {
                    if (renderer == null)
                    {
                        if (UIManager.getLookAndFeel().getName().equals("CosyLookAndFeel"))
                        {
                            renderer = new TableIdentifierColumnRenderer();
                        }
                        else
                        {
                            renderer = getTableHeader().getDefaultRenderer();
                        }
                    }
                    return renderer;
                }
                else
                {
                    return super.getCellRenderer(row, column);
                }
            }
        };
        // Right-aligns the load values; column 0 never reaches it because getCellRenderer returns
        // the identifier renderer there.
        networkLoadTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer()
        {
            private static final long serialVersionUID = 7486125297778689156L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row,
                    int column)
            {
                JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                label.setHorizontalAlignment(SwingConstants.RIGHT);
                return label;
            }

        });

        networkLoadTable.setRowHeight(18);
        networkLoadTable.setRowSelectionAllowed(false);
        networkLoadTable.setColumnSelectionAllowed(false);
        networkLoadTable.getTableHeader().setReorderingAllowed(false);
        if (UIManager.getLookAndFeel().getName().equals("CosyLookAndFeel"))
        {
            networkLoadTable.getTableHeader().setDefaultRenderer(new CosyTableHeaderRenderer()
            {
                private static final long serialVersionUID = 1L;
                private final TableIdentifierColumnHeaderBorder border = new TableIdentifierColumnHeaderBorder();

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                        int row,
                        int column)
                {
                    JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    if (column == 0)
                    {
                        c.setBorder(border);
                    }
                    return c;
                }
            });
        }

        // The history action maps the last pointer column to the model and ignores the label
        // column and points outside the table (index below 1). It always opens the relative-load
        // channel, whichever row was clicked. Column col - 1 looks up the same friendly names that
        // setNetworkInfo uses as column headers.
        JPopupMenu popup = new JPopupMenu();
        JMenuItem showHistoryMI = new JMenuItem("Show History");
        showHistoryMI.addActionListener(e ->
        {
            if (mousePosition == null)
            {
                return;
            }

            int col = networkLoadTable.columnAtPoint(mousePosition);
            col = networkLoadTable.convertColumnIndexToModel(col);

            if (col < 1)
            {
                return;
            }

            WatchdogMasterChannel channel = getProcessController().getNetworkRelativeChannel();
            channel.enableChannelForNetwork(getProcessController().getNetworkFriendlyNames()[col - 1]);
            getHistoryDialog().setWatchdogMasterChannel(channel);
            getHistoryDialog().setVisible(true);

        });
        popup.add(showHistoryMI);

        networkLoadTable.addMouseMotionListener(new MouseAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                mousePosition = e.getPoint();
            }

        });

        // The popup opens anywhere on the table; the action itself ignores the label column.
        networkLoadTable.addMouseListener(MouseClickAdapter.popup(e ->
        {
            popup.show(networkLoadTable, e.getX(), e.getY());

        }));
        networkLoadTable.setRowSelectionAllowed(false);
        networkLoadTable.setColumnSelectionAllowed(false);
        return networkLoadTable;
    }

    /**
     * The old controller is killed before it is replaced. A new controller gets the panel's
     * listener; a null one gets none, and the next getProcessController call makes a default one.
     */
    public void setProcessController(ProcessController controller)
    {
        if (processController != null)
        {
            processController.kill();
        }
        processController = controller;
        setUpProcessController();
    }

    /**
     * Creates a controller bound to this panel the first time one is needed and attaches the
     * listener to it.
     */
    private ProcessController getProcessController()
    {
        if (processController == null)
        {
            processController = new ProcessController(this);
            setUpProcessController();
        }

        return processController;
    }

    /**
     * Pulls four arrays from the controller and leaves the table unchanged if any is null. The
     * table shows the friendly names as column headers, and its tooltip lists each interface's
     * absolute load.
     */
    private void setNetworkInfo()
    {
        float[] load = getProcessController().getNetworkLoad();
        float[] relative = getProcessController().getNetworkLoadRelative();
        String[] names = getProcessController().getNetworkNames();
        String[] friendlyNames = getProcessController().getNetworkFriendlyNames();

        if (friendlyNames == null || names == null || load == null || relative == null)
        {
            return;
        }

        StringBuilder loadT = new StringBuilder();
        StringBuilder relativeT = new StringBuilder();
        loadT.append("<HTML>");
        relativeT.append("<HTML>");

        // The loop stops at the shortest array. A load of 2.0 becomes 2048 bytes/s, and each
        // interface gets one bold-labelled HTML line.
        for (int i = 0; i < names.length && i < load.length && i < relative.length && i < friendlyNames.length; i++)
        {
            loadT.append("<b>").append(friendlyNames[i]).append(" (").append(names[i]).append("):</b> ").append((long)(load[i] * 1024))
                    .append(" bytes/s<br/>");
            relativeT.append("<b>").append(friendlyNames[i]).append(" (").append(names[i]).append("):</b> ").append(relative[i])
                    .append(" %<br/>");
        }
        loadT.append("</HTML>");
        relativeT.append("</HTML>");

        networkLoadTableModel.setData(relative, load, friendlyNames);
        networkLoadTable.setToolTipText(loadT.toString());
    }

    private void setUpProcessController()
    {
        if (processController == null)
        {
            return;
        }

        // Each property name updates only the part of the panel it affects; unknown names are
        // ignored.
        processController.addPropertyChangeListener(evt ->
        {
            String name = evt.getPropertyName();

            if ("processes".equals(name))
            {
                Process[] processes = getProcessController().getProcesses();
                processTableModel.setProcesses(processes);
            }
            else if ("cpu".equals(name))
            {
                cpuField.setText(getProcessController().getCpu() + " %");
            }
            else if ("memory".equals(name))
            {
                double memory = getProcessController().getMemory();
                if (memory > 1000)
                {
                    memoryField.setText(AcopUtilities.formatValue((memory / 1024.0), false) + " GB");
                }
                else
                {
                    memoryField.setText(AcopUtilities.formatValue(memory, false) + " MB");
                }
            }
            else if ("wCpu".equals(name))
            {
                wCpuField.setText(getProcessController().getWCpu() < 0 ? NOT_AVAILABLE : getProcessController().getWCpu() + " %");
            }
            else if ("wMemory".equals(name))
            {
                wMemoryField.setText(Double.isNaN(getProcessController().getWMemory()) ? NOT_AVAILABLE
                        : AcopUtilities.formatValue(getProcessController().getWMemory(), false) + " MB");
            }
            else if ("suspendedTime".equals(name))
            {
                suspendedField.setText(getProcessController().getSuspendedTime() + " s");
            }
            else if ("suspended".equals(name) || "isWatchdog".equals(name))
            {
                setUp();
            }
            else if ("processData".equals(name))
            {
                // Only raises the flag; the refresh timer repaints the table on its next tick.
                refreshTable = true;
            }
            else if ("processInfo".equals(name))
            {
                Process p = getProcessController().getSelectedProcess();

                // Any edit in progress on the info table is cancelled before the model gets new
                // info, so it is not committed into the new process's info.
                Optional.ofNullable(infoTable.getCellEditor()).ifPresent(c -> c.cancelCellEditing());

                if (p == null)
                {
                    infoTableModel.setProcessInfo(null);
                }
                else
                {
                    infoTableModel.setProcessInfo(p.getProcessInfo());
                }

                // Reports an update of column 0 over all rows instead of a full data change, so
                // the JTable repaints without clearing the current selection.
                processTableModel.fireTableChanged(new TableModelEvent(processTableModel, 0, processTableModel.getRowCount(),
                        0));
            }
            else if ("selectedProcess".equals(name))
            {
                Process p = getProcessController().getSelectedProcess();

                Optional.ofNullable(infoTable.getCellEditor()).ifPresent(c -> c.cancelCellEditing());

                if (p == null)
                {
                    infoTableModel.setProcessInfo(null);
                }
                else
                {
                    infoTableModel.setProcessInfo(p.getProcessInfo());
                }

                // Buttons, table highlight and expert panel all follow the new selection.
                setUpProcessButtons();

                processTable.repaint();
                processExpertPanel.update(p);
            }
            else if ("processStatus".equals(name))
            {
                setUpProcessButtons();
            }
            else if ("watchdogHasProblems".equals(name))
            {
                setUp();
            }
            else if ("networkLoad".equals(name) || "networkNames".equals(name) || "networkLoadRelative".equals(name))
            {
                setNetworkInfo();
            }
        });
    }

    /**
     * Stops the timer and kills the controller; it is meant for when the panel is disposed of for
     * good.
     */
    public void destroy()
    {
        refreshTimer.stop();
        getProcessController().kill();
    }

    /**
     * Adding the panel to a shown hierarchy restarts the refresh timer that removeNotify stopped.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        refreshTimer.start();
    }

    @Override
    public void removeNotify()
    {
        // The timer is stopped before the peer goes away, so no refresh runs on a panel that is no
        // longer displayed.
        refreshTimer.stop();
        super.removeNotify();
    }

}
