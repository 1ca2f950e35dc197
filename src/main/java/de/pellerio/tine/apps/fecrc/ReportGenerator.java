/*
 * Builds a report for a non-empty array of FEC server rows: run() first resolves each server's
 * address into a DebugData entry, then starts one ping thread per row, and waits until every ping
 * has reported, the user cancels or skips, or the timeout passes. ProgressDialog counts ping
 * completions and aborts, wakes the waiting run() through its own monitor, and drives Cancel and
 * Skip through abort(). Servers sharing a FEC name are pinged only once, and showResults later
 * copies that result to the others. The finished rows appear in a sortable table whose Save button
 * writes them as a locale-delimited csv file.
 */
package de.pellerio.tine.apps.fecrc;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.util.DataWriter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Generates a report for a set of FECs: loads their data, pings them and
 * shows the results in a table that can be saved as csv.
 */
public class ReportGenerator implements Runnable {

    /**
     * Column headers shared by the table and the csv export; the index order must match the cases
     * in getValueAt and the append order in saveResults.
     */
    private static final String[] NAMES =
            new String[] { "FEC", "Device Server", "Subsystem", "Description", "Hardware", "Location", "OS",
                    "Responsible", "Version", "Host Computer", "Port Offset", "Server Ping Active", "ICMP Ping Active",
                    "Daemon Ping Active", "Daemon Description", "Daemon Error" };

    /**
     * Read-only table model over two parallel arrays, where row i combines fecs[i] with its
     * resolved data[i].
     */
    private static class ResultsTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        /**
         * Both arrays start empty so the table has zero rows until showResults assigns them; the
         * row count comes from data, so fecs must be at least as long.
         */
        private DebugData[] data = new DebugData[0];
        private TableData[] fecs = new TableData[0];

        @Override
        public String getColumnName(int column) {
            return NAMES[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // dd is null for rows that were never loaded because Skip was pressed during loading,
            // so the data columns 9 and 10 guard against it; fec itself is not checked.
            DebugData dd = data[rowIndex];
            TableData fec = fecs[rowIndex];
            switch (columnIndex) {
                case 0:
                    return fec.getFECName();
                case 1:
                    return fec.getDSName();
                case 2:
                    return fec.getSubsystem();
                case 3:
                    // Columns 3 to 8 come from the FEC info and show null when getFecInfoSilently
                    // returns null.
                    return (fec.getFecInfoSilently() == null) ? null : fec.getFecInfoSilently().getDescription();
                case 4:
                    return (fec.getFecInfoSilently() == null) ? null : fec.getFecInfoSilently().getHardware();
                case 5:
                    return (fec.getFecInfoSilently() == null) ? null : fec.getFecInfoSilently().getLocation();
                case 6:
                    return (fec.getFecInfoSilently() == null) ? null : fec.getFecInfoSilently().getOs();
                case 7:
                    return (fec.getFecInfoSilently() == null) ? null : fec.getFecInfoSilently().getResponsible();
                case 8:
                    return (fec.getFecInfoSilently() == null) ? null : fec.getFecInfoSilently().getVersion();
                case 9:
                    return dd == null ? null : dd.getHostComputer();
                case 10:
                    return dd == null ? null : dd.getPortOffset();
                case 11:
                    return fec.isActive();
                case 12:
                    return fec.isIcmpActive();
                case 13:
                    return fec.isDaemonActive();
                case 14:
                    return fec.getDaemonDescription();
                case 15:
                    // Newlines in the daemon error are turned into " | " so the message fits on
                    // one table row.
                    return fec.getDaemonError().replace("\n", " | ");
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Columns 11 to 13 are declared Boolean so JTable draws them as check boxes, while all
            // other columns use the String renderer set in ResultsDialog.
            return (columnIndex == 11 || columnIndex == 12 || columnIndex == 13) ? Boolean.class : String.class;
        }

        @Override
        public int getRowCount() {
            return data.length;
        }

        @Override
        public int getColumnCount() {
            // Must equal NAMES.length, since getColumnName indexes NAMES directly.
            return 16;
        }

    }

    /**
     * Modal window that shows the finished report table with Save and Close buttons.
     */
    @AutoScalable
    private static class ResultsDialog extends JDialog {

        private static final long serialVersionUID = 1L;
        private JTable table;
        private ResultsTableModel model;

        /**
         * Creates a new <code>ResultsDialog</code>
         * 
         * @param engine The current <code>FECEngine</code>
         * @param locale The current <code>Locale</code>
         */
        private ResultsDialog(FECEngine engine, Locale locale) {
            // The dialog is owned by and centred on the application frame of the engine.
            super(engine.getApplication());
            setSize(1000, 800);
            setLocationRelativeTo(engine.getApplication());
            setModal(true);
            setTitle("FEC Report Generator");
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            model = new ResultsTableModel();
            table = new JTable(model);
            // The auto-created row sorter lets columns be sorted by clicking their headers without
            // changing the model's order.
            table.setAutoCreateRowSorter(true);
            table.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
            JPanel contentPanel = new JPanel(new GridBagLayout());
            contentPanel.add(new JScrollPane(table), Utilities.gbc(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, 2));
            JButton saveButton = new JButton("Save");
            // Save reads the model's current arrays when clicked, and any exception from writing
            // the file is passed to the engine rather than thrown on the event thread.
            saveButton.addActionListener(e -> {
                try {
                    saveResults(model.fecs, model.data, this, locale);
                } catch (Exception ex) {
                    engine.reportException(ex);
                }
            });
            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(e -> {
                dispose();
            });
            contentPanel.add(saveButton, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, 5));
            contentPanel.add(closeButton, Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, 5, 0, 5, 5));
            setContentPane(contentPanel);
        }
    }

    /**
     * Progress window that is also the PingListener of every Ping, so it counts responses and
     * releases the waiting run() thread when all have arrived.
     */
    private class ProgressDialog extends JDialog implements PingListener {

        private static final long serialVersionUID = 1L;
        private JProgressBar progressBar;
        private JLabel resultsLabel;
        private int receivedCount = 0;
        private final int expectedCount;
        /**
         * Rows whose ping has not yet reported, used to name them once only a few remain.
         */
        private ArrayList<TableData> stillpending = new ArrayList<>();

        /**
         * Creates a new <code>ProgressDialog</code>
         */
        ProgressDialog(TableData[] fecs) {
            super(engine.getApplication());
            expectedCount = fecs.length;
            for (TableData d : fecs) {
                stillpending.add(d);
            }
            setTitle("Generating Report");
            JPanel contentPanel = new JPanel(new GridBagLayout());
            contentPanel.add(new JLabel("Generating Report for " + expectedCount + " FECS"),
                    Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
            // The bar has two halves of expectedCount steps each: loading fills the first half and
            // ping responses fill the second.
            progressBar = new JProgressBar(0, expectedCount * 2);
            // initially we only complete the data loading progress
            contentPanel.add(progressBar, Utilities.gbc(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 5, 2, 5));
            resultsLabel = new JLabel("Still waiting for " + (expectedCount - receivedCount) + " fecs.");
            contentPanel.add(resultsLabel, Utilities.gbc(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 5, 5, 5));
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setToolTipText("Cancel report generation");
            // Cancel stops the report entirely, while Skip stops the remaining work but still
            // shows what has been gathered.
            cancelButton.addActionListener(e -> {
                abort(false);
                dispose();
            });
            JButton skipButton = new JButton("Skip");
            skipButton.setToolTipText("Skip remaining actions and show the report");
            skipButton.addActionListener(e -> {
                abort(true);
                dispose();
            });
            contentPanel.add(skipButton, Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 5, 5, 0));
            contentPanel.add(cancelButton, Utilities.gbc(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
            // Skip takes the size of Cancel so both buttons look the same.
            skipButton.setPreferredSize(cancelButton.getPreferredSize());
            skipButton.setSize(cancelButton.getSize());
            setContentPane(contentPanel);
            setSize(300, 150);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setLocationRelativeTo(engine.getApplication());
            setModal(true);
            setResizable(false);
        }

        /**
         * Handles one finished or aborted ping: drops the row from the pending list, counts it and
         * moves the bar into its second half.
         */
        private synchronized void update(PingEvent e) {
            synchronized (this) {
                stillpending.remove(e.getTableData());
                receivedCount++;
                // With 10 FECs, the third response sets the bar to 13 of 20.
                progressBar.setValue(expectedCount + receivedCount);
                // Names are listed only while fewer than four remain: with 10 expected and 7
                // received, 3 names are shown, and substring cuts the trailing ", ".
                if (expectedCount - receivedCount < 4 && expectedCount != receivedCount) {
                    StringBuilder sb = new StringBuilder();
                    for (TableData d : stillpending)
                        sb.append(d.getFECName()).append(", ");
                    resultsLabel.setText(
                            "Still waiting for ping response from " + sb.substring(0, sb.length() - 2) + ".");
                } else if (expectedCount == receivedCount) {
                    resultsLabel.setText("All FECs responded.");
                } else {
                    resultsLabel.setText("Still waiting for ping response from " + (expectedCount - receivedCount) + " FECs.");
                }
                // The last response closes the dialog and wakes the wait loop in run() that is
                // waiting on this dialog's monitor. The close is left to the event thread, which
                // needs this same monitor to take the dialog down.
                if (receivedCount == expectedCount) {
                    SwingUtilities.invokeLater(this::dispose);
                    notifyAll();
                }
            }
        }

        /**
         * Loading progress called from run() before each load; for j = 3 of 10 the label reads
         * "Still loading data for 7 FECs."
         */
        private void update(int j) {
            progressBar.setValue(j);
            resultsLabel.setText("Still loading data for " + (expectedCount - j) + " FECs.");
        }

        @Override
        public void pingCompleted(PingEvent e) {
            // A completed ping and an aborted ping both count as a response, so the count can
            // reach expectedCount even after Cancel or Skip.
            update(e);
        }

        @Override
        public void pingAborted(PingEvent e) {
            update(e);
        }

        /**
         * Only the overall completion and abort events matter for the progress count.
         */
        @Override
        public void daemonCompleted(PingEvent e) {
            // not used
        }

        @Override
        public void icmpCompleted(PingEvent e) {
            // not used
        }

        @Override
        public void pingStarted(PingEvent e) {
            // not used
        }

        @Override
        public void serverCompleted(PingEvent e) {
            // not used
        }
    }

    /**
     * Set by Cancel; run() checks it before each step and returns without showing results.
     */
    private boolean abort = false;
    /**
     * Set by Skip; run() stops starting new work and shows the partial report.
     */
    private boolean skip = false;
    private final FECEngine engine;
    /**
     * Every ping started so far, kept so that abort() can stop them; guarded by this object's
     * lock.
     */
    private List<Ping> pings = new ArrayList<>();
    /**
     * Maps each FEC name to the first row seen with that name, which is the only row pinged for
     * real and the source of the results copied to the other rows.
     */
    private Map<String, TableData> uniqueFECs = new HashMap<>();
    private ProgressDialog dialog;
    /**
     * Maximum wait in milliseconds for all ping responses, counted from the moment the last ping
     * thread was started.
     */
    private static final int TIMEOUT = 30000;
    private final TableData[] fecs;

    /**
     * Creates a new <code>ReportGenerator</code>
     */
    public ReportGenerator(FECEngine engine, TableData[] fecs) {
        // At least one row is required because run() and its status messages read the context of
        // fecs[0].
        if (fecs == null || fecs.length == 0) {
            throw new IllegalArgumentException("There are no fecs to generate the report for.");
        }
        this.fecs = fecs;
        this.engine = engine;
    }

    /**
     * Runs the whole report; it blocks in a wait loop, so it is meant to run on a thread other
     * than the Swing event thread.
     */
    @Override
    public void run() {
        try {
            engine.getStateMachine().setState(State.ApplicationState.LOADING_DATA,
                    "Generating report for context " + fecs[0].getContext() + ".");
            dialog = new ProgressDialog(fecs);
            // setVisible on a modal dialog blocks its caller, so the dialog is shown from the
            // event thread while this thread keeps working.
            SwingUtilities.invokeLater(() -> {
                dialog.setVisible(true);
            });
            DebugData[] data = new DebugData[fecs.length];
            // first we load all the vital data so we can detect and flag duplicates
            for (int j = 0; j < data.length; j++) {
                if (abort) {
                    return;
                }
                if (skip) {
                    break;
                }
                dialog.update(j);
                data[j] = loadDebugData(fecs[j]);
                // Example: if servers A and B both run on FEC X, A is stored for X, A is pinged
                // for real and B gets a duplicate ping.
                if (uniqueFECs.get(fecs[j].getFECName()) == null) {
                    // the first server seen for a FEC name is added to the map. It will be queried.
                    uniqueFECs.put(fecs[j].getFECName(), fecs[j]);
                }
            }
            for (int j = 0; j < fecs.length; j++) {
                int i = j; //because we want to use it inside the lambda but still change the loop counter
                // Checking the flags and starting the thread under this lock keeps Cancel or Skip
                // from slipping in between the check and the start.
                synchronized (this) {
                    if (abort) {
                        return;
                    }
                    if (skip) {
                        break;
                    }
                    new Thread(() -> {
                        // containsValue is true only for the row stored first for its FEC name.
                        if (uniqueFECs.containsValue(fecs[i])) {
                            // if it's the active server in the map we ping for real
                            if (fecs[i].getFECName().equalsIgnoreCase("FECSINK")) {
                                addPing(new Ping(fecs[i], fecs[i].getDSName(), dialog, engine.getController(),
                                        data[i].getAddress(), data[i].getBareHostName(), false, false));
                            } else {
                                addPing(new Ping(fecs[i], fecs[i].getDSName(), dialog, engine.getController(),
                                        data[i].getAddress(), data[i].getBareHostName()));
                            }
                        } else {
                            // otherwise we do a fake ping to copy the results from the active server later on.
                            Ping ping = new Ping(fecs[i], fecs[i].getDSName(), dialog, engine.getController(),
                                    data[i].getAddress(), data[i].getBareHostName(), true, true);
                            // The marker text "Duplicate." is what showResults looks for when
                            // copying results from the real row.
                            fecs[i].setDaemonError("Duplicate. No ping executed.");
                            addPing(ping);
                        }
                    }, fecs[i].getFECName()).start();
                }
            }
            long time = System.currentTimeMillis();
            // The loop polls every 50 ms on the dialog's monitor and is woken early by notifyAll
            // from update() or abort().
            synchronized (dialog) {
                while (dialog.receivedCount < dialog.expectedCount && !abort && !skip
                        && System.currentTimeMillis() - time < TIMEOUT) {
                    dialog.wait(50);
                }
            }
            // Closed on the event thread, like the close in update().
            SwingUtilities.invokeLater(dialog::dispose);
            // After Cancel no result window is shown; the finally block sets the aborted status.
            if (abort) {
                return;
            }
            // A skip or an expired timeout marks the report as possibly incomplete in the status
            // message.
            if (skip || System.currentTimeMillis() - time > TIMEOUT) {
                engine.getStateMachine().setState(State.ApplicationState.NORMAL,
                        "Report for " + fecs[0].getContext() + " generated. Some actions might have been skipped.");
            } else {
                engine.getStateMachine().setState(State.ApplicationState.NORMAL,
                        "Report for " + fecs[0].getContext() + " generated.");
            }
            showResults(data, engine, engine.getSelectedLocale());
        } catch (Exception e) {
            engine.reportException(e);
            engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Error generating report.");
        } finally {
            // Runs after each early return caused by Cancel, so the aborted status replaces the
            // loading status.
            if (abort) {
                engine.getStateMachine().setState(State.ApplicationState.NORMAL, "Report generation aborted.");
            }
        }
    }

    /**
     * Fills a new ResultsDialog on the event thread and finishes the daemon fields of every row
     * before the dialog is shown.
     */
    private void showResults(DebugData[] data, FECEngine engine, Locale locale) {
        SwingUtilities.invokeLater(() -> {
            ResultsDialog dialog = new ResultsDialog(engine, locale);
            dialog.model.data = data;
            dialog.model.fecs = fecs;
            for (TableData f : fecs) {
                if (f != null) {
                    // A row whose daemon error is still null never received one, so it is labelled
                    // "Skipped".
                    if (f.getDaemonError() == null) {
                        f.setDaemonError("Skipped");
                    }
                    if (f.getDaemonError().startsWith("Duplicate.")) {
                        // The lookup is by FEC name, so the copy comes from the first row of that
                        // name that was pinged for real.
                        TableData temp = uniqueFECs.get(f.getFECName());
                        if (temp != null) {
                            // if we have an unique fec in the table, we copy the results
                            f.setDaemonActive(temp.isDaemonActive());
                            f.setICMPActive(temp.isIcmpActive());
                            f.setDaemonDescription(temp.getDaemonDescription());
                            // Only daemon and ICMP results are copied; the server ping state stays
                            // the row's own.
                            f.setDaemonError("Duplicate. Daemon and ICMP results copied from " + temp.getDSName());
                        }
                    }
                }
            }
            dialog.setVisible(true);
        });
    }

    /*
     * Resolves the address of the given server and collects the data needed for the report.
     */
    private DebugData loadDebugData(TableData fec) {
        TSrvEntry srvAddr = new TSrvEntry(fec.getDSName(), fec.getContext());
        String frontEnd = srvAddr.fecName;
        String address = srvAddr.fecAddr != null ? srvAddr.fecAddr.fecHost.getHostAddress() : "";
        String host = srvAddr.fecAddr != null ? srvAddr.fecAddr.fecHost.getHostName() : "";
        String portOffset = srvAddr.fecAddr != null ? String.valueOf(srvAddr.fecAddr.fecPortOffset) : "";
        // An importance outside the enum's ordinal range falls back to index 0, so values of -1 or
        // beyond the last constant both map to the first constant.
        int val = fec.getQuery().getImportance();
        if (val < 0 || val >= TFecEntry.fecImportance.values().length)
            val = 0;
        return new DebugData(fec, null, fec.getDSName(), fec.getSubsystem(), frontEnd, host, address, new EqpModule[0],
                fec.getFecInfo(), TFecEntry.fecImportance.values()[val].name(), portOffset, null);
    }

    /**
     * Keeps a ping for abort(). The ping threads add under the lock that abort() holds while it
     * iterates, and a ping added after a cancel or skip is aborted at once.
     */
    private synchronized void addPing(Ping ping) {
        pings.add(ping);
        if (abort || skip) {
            ping.abort();
        }
    }

    /**
     * Aborts the generation of the report
     */
    public synchronized void abort(boolean skip) {
        // Exactly one flag ends up set: abort(true) gives abort false and skip true, while
        // abort(false) gives abort true and skip false.
        abort = !skip;
        this.skip = skip;
        // Each aborted ping is expected to report pingAborted, which advances the progress count
        // in the dialog.
        for (Ping p : pings) {
            p.abort();
        }
        // Wakes the wait loop in run() at once instead of leaving it to time out.
        synchronized (dialog) {
            dialog.notifyAll();
        }
    }

    /**
     * Asks for a target file and writes the report as csv; it returns the written file, or null
     * when the chooser is cancelled or returns no file.
     */
    private static File saveResults(TableData[] fecs, DebugData[] data, Component parent, Locale locale)
            throws Exception {
        JFileChooser chooser = new JFileChooser();
        File file = new File(System.getProperty("user.home"));
        // The suggested name sits in the user's home directory and joins the context of the first
        // row's owner, "-Report-", the current date as dd-MM-yy and ".csv".
        file = new File(file,
                data[0].getOwner().getContext() + "-Report-"
                        + new SimpleDateFormat("dd-MM-yy").format(new Date()) + ".csv");
        chooser.setSelectedFile(file);
        chooser.setDialogTitle("Save As csv...");
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        file = chooser.getSelectedFile();
        if (file == null) {
            return null;
        }
        // The extension test ignores case, so "report.CSV" is kept as typed while "report" becomes
        // "report.csv".
        if (!file.getAbsolutePath().toLowerCase().endsWith(".csv")) {
            file = new File(file.getAbsolutePath() + ".csv");
        }

        /*
         * The separator ("comma") depends on the locale.
         */
        char comma = DataWriter.delimiterForLocale(locale);

        // try-with-resources closes the writer even when building a row throws.
        try (PrintWriter pw = new PrintWriter(file)) {
            // The file starts with a title line naming the context, followed by the header row.
            pw.println("Report for context " + data[0].getOwner().getContext());
            StringBuilder sb = new StringBuilder();
            // Header names are joined with the locale's delimiter and the last one has none after
            // it, so header and data rows have the same sixteen fields.
            sb.append(NAMES[0]).append(comma).append(NAMES[1]).append(comma);
            sb.append(NAMES[2]).append(comma).append(NAMES[3]).append(comma);
            sb.append(NAMES[4]).append(comma).append(NAMES[5]).append(comma);
            sb.append(NAMES[6]).append(comma).append(NAMES[7]).append(comma);
            sb.append(NAMES[8]).append(comma).append(NAMES[9]).append(comma);
            sb.append(NAMES[10]).append(comma).append(NAMES[11]).append(comma);
            sb.append(NAMES[12]).append(comma).append(NAMES[13]).append(comma);
            sb.append(NAMES[14]).append(comma).append(NAMES[15]);
            pw.println(sb.toString());
            for (int i = 0; i < data.length; i++) {
                // Rows that were never loaded because of Skip are left out of the file.
                if (data[i] != null) {
                    sb = new StringBuilder();
                    sb.append(fecs[i].getFECName()).append(comma);
                    sb.append(fecs[i].getDSName()).append(comma);
                    sb.append(fecs[i].getSubsystem()).append(comma);
                    // Only the free-text fields description, hardware, daemon description and
                    // daemon error are passed through quote.
                    sb.append(quote(fecs[i].getFecInfo().getDescription())).append(comma);
                    sb.append(quote(fecs[i].getFecInfo().getHardware())).append(comma);
                    sb.append(fecs[i].getFecInfo().getLocation()).append(comma);
                    sb.append(fecs[i].getFecInfo().getOs()).append(comma);
                    sb.append(fecs[i].getFecInfo().getResponsible()).append(comma);
                    sb.append(fecs[i].getFecInfo().getVersion()).append(comma);
                    sb.append(data[i].getHostComputer()).append(comma);
                    sb.append(data[i].getPortOffset()).append(comma);
                    sb.append(fecs[i].isActive()).append(comma);
                    sb.append(fecs[i].isIcmpActive()).append(comma);
                    sb.append(fecs[i].isDaemonActive()).append(comma);
                    sb.append(quote(fecs[i].getDaemonDescription())).append(comma);
                    // Newlines are replaced after quoting, so a multi-line daemon error stays on
                    // one csv line.
                    sb.append(quote(fecs[i].getDaemonError()).replace("\n", " | "));
                    pw.println(sb.toString());
                }
            }
        }
        return file;
    }
    
    /**
     * Returns an empty string for null or empty input, leaves text that already starts and ends
     * with a double quote untouched, and wraps text containing a comma character in double quotes,
     * so a,b becomes "a,b"; all other text is returned unchanged.
     */
    private static String quote(String input) {
        if(input == null || input.isEmpty())
            return "";
        // already quoted
        if(input.charAt(0) == '"' && input.charAt(input.length()-1) == '"')
            return input;
        if(input.indexOf(',')>=0)
            return '"' + input + '"';
        return input;        
    }
}
