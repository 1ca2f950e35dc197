/*
 * Shows diagnostic details for the front end that the engine currently holds: a two-column info
 * table, a list of other front ends on the same host, the servers on the front end, action
 * buttons, and a text area for ping, control and restart results. The engine pushes new debug
 * data, selected-server changes, state-machine changes and ping progress through listeners, and
 * each update is moved onto the Swing event thread before it touches components. setDebugData
 * refills the lists, starts a ping and reselects the owning server. The adjusting flag keeps that
 * refill from being passed back to the engine as a user selection. Ping events are ignored unless
 * their table data is the owner of the current debug data.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.queryUtils.ServerQuery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DebugPanel extends JPanel {
    
    private static final String VNC_PATH_WIN = "C:\\Program Files\\uvnc bvba\\UltraVNC\\vncviewer.exe";
    /**
     * Evaluated once per panel instance. It is true only when the OS name contains "win" (in any
     * case) and the viewer executable exists at VNC_PATH_WIN. It gates both the VNC button's
     * enabled state and openVNC.
     */
    private final boolean VNC_AVAILABLE = System.getProperty("os.name").toLowerCase().contains("win")
                                          && new File(VNC_PATH_WIN).exists();

    private static final long serialVersionUID = -2146783874612050931L;
    
    private JList<EqpModule> eqpModulesList;
    private JPanel bottomPanel;
    private FECEngine engine;
    private JPanel buttonPanel;
    private JButton pingButton;
    private JButton vncButton;
    private JButton controlButton;
    private JButton restartButton;
    private JButton reportButton;
    private JButton attachFECButton;
    private JScrollPane eqpScroll;
    private JTextArea controlResultsArea;
    private JTable infoTable;
    private TableModel model;
    /**
     * Set while setDebugData replaces the list contents, so the list selection listener does not
     * forward those programmatic changes to the engine.
     */
    private boolean adjusting = false;
    private DebugData debugData;
    /**
     * Trimmed copy of the debug data address, shown in row 5 of the info table. It is null when
     * there is no debug data or no address.
     */
    private String address;
    private JList<ServerQuery> sameHostFecsList;
    /**
     * Receives results of engine.control and hops to the event thread in every method. An error is
     * shown in red under a "Control:" header, while success resets the area to its idle text and
     * does not display the message.
     */
    private ControllerCallback controlCB = new ControllerCallback() {
        
        @Override
        public void done(String message) {
            
            SwingUtilities.invokeLater(() -> {
                controlResultsArea.setForeground(Color.BLACK);
                controlResultsArea.setText("Ping & Control & Restart");
            });
        }
        
        @Override
        public void error(String message) {
            
            SwingUtilities.invokeLater(() -> {
                controlResultsArea.setForeground(Color.RED);
                controlResultsArea.setText("Control:\n");
                controlResultsArea.append(message);
            });
        }
    };
    /**
     * Receives results of engine.restart. Both outcomes print the engine's message under a
     * "Restart:" header, in black on success and in red on error.
     */
    private ControllerCallback restartCB = new ControllerCallback() {
        
        @Override
        public void done(String message) {
            
            SwingUtilities.invokeLater(() -> {
                controlResultsArea.setForeground(Color.BLACK);
                controlResultsArea.setText("Restart:\n");
                controlResultsArea.append(message);
            });
        }
        
        @Override
        public void error(String message) {
            
            SwingUtilities.invokeLater(() -> {
                controlResultsArea.setForeground(Color.RED);
                controlResultsArea.setText("Restart:\n");
                controlResultsArea.append(message);
            });
            
        }
    };
    
    /**
     * Constructs a debug panel that reflects the debug data and ping status.
     *
     */
    public DebugPanel(FECEngine engine) {
        
        this.engine = engine;
        // Controls stay disabled until the state machine is past PING, which by enum order means
        // PROPERTY or NORMAL. For example, DEBUGDATA (ordinal 1) is not greater than PING (ordinal
        // 2), so it disables the panel.
        engine.getStateMachine().addStateMachineListener(new FECStateMachineListener() {
            
            @Override
            public void fecStateChanged(FECStateMachineEvent e) {
                
                SwingUtilities.invokeLater(() -> setEnabled(e.getFECState().ordinal() > FECState.PING.ordinal()));
            }
        });
        
        // A "debugData" property change from the engine is routed to setDebugData, which rebuilds
        // the lists, table and buttons.
        engine.addPropertyChangeListener("debugData", PropertyChangeListenerAdapter.p(this::setDebugData));
        // When the engine's selected server changes, the module with that server name is selected
        // in the list. If there is no debug data or no match, the selection is cleared. Selecting
        // fires the list listener, which passes the module on to engine.setSelectedModule unless
        // adjusting is set.
        engine.addPropertyChangeListener("selectedServer", PropertyChangeListenerAdapter.s(server -> {
            
            if (debugData != null) {
                
                Optional<EqpModule> opt = Arrays.stream(debugData.getEqpModules()).filter(m -> m.server.equals(server))
                        .findAny();
                if (opt.isPresent()) {
                    
                    getEQPModulesList().setSelectedValue(opt.get(), true);
                    return;
                }
            }
            getEQPModulesList().setSelectedIndex(-1);
        }));
        engine.addPingListener(new PingListener() {
            
            @Override
            public void pingStarted(PingEvent e) {
                
                SwingUtilities.invokeLater(() -> {
                    
                    // Events for table data other than the current owner are dropped, so a late
                    // ping from a previously shown front end cannot disable the button or
                    // overwrite the text.
                    if (rejectPing(e.getTableData())) {
                        return;
                    }
                    getPingButton().setEnabled(false);
                    getControlResultsArea().setText("Pinging...");
                });
            }
            
            @Override
            public void pingCompleted(PingEvent e) {
                
                SwingUtilities.invokeLater(() -> {
                    
                    if (rejectPing(e.getTableData())) {
                        return;
                    }
                    // Restores the button to the panel's own enabled state rather than forcing it
                    // on.
                    getPingButton().setEnabled(isEnabled());
                });
                // Called outside invokeLater because setPingStatus schedules its own event-thread
                // work and repeats the owner check there.
                setPingStatus(e.getTableData());
            }
            
            @Override
            public void pingAborted(PingEvent e) {
                
                SwingUtilities.invokeLater(() -> {
                    
                    if (rejectPing(e.getTableData())) {
                        return;
                    }
                    getPingButton().setEnabled(isEnabled());
                    getControlResultsArea().setText("Ping aborted!");
                });
            }
            
            @Override
            public void daemonCompleted(PingEvent e) {
                
                setPingStatus(e.getTableData());
            }
            
            @Override
            public void icmpCompleted(PingEvent e) {
                
                setPingStatus(e.getTableData());
            }
            
            @Override
            public void serverCompleted(PingEvent e) {
                
                setPingStatus(e.getTableData());
            }
        });
        
        // Components must exist before setDebugData runs, because it uses the lists, the table
        // model and eqpScroll. setEnabled(true) then recomputes the button states, which leaves
        // them disabled if debug data is still null.
        initialize();
        setDebugData(engine.getDebugData());
        setEnabled(true);
    }
    
    private void initialize() {
        
        setLayout(new GridBagLayout());
        // Grid row 1 holds the info table, stretching horizontally, and the fixed-size same-host
        // list. Row 2 spans both columns with the bottom panel, which is the only part with
        // vertical weight, so it takes all extra height.
        add(getInfoTable(), Utilities.gbc(0, 1, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3, 3,
                1, 3));
        JScrollPane scroll = new JScrollPane(getSameHostFecList());
        JLabel label = new JLabel("FECs on this host:");
        JPanel p = new JPanel(new BorderLayout());
        p.add(label, BorderLayout.NORTH);
        p.add(scroll, BorderLayout.CENTER);
        Utilities.setFixedSize(p, new Dimension(140, 20));
        add(p, Utilities.gbc(1, 1, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 3, 1, 1, 3));
        add(getBottomPanel(), Utilities.gbc(0, 2, 2, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1,
                3, 3, 3));
    }
    
    @SuppressWarnings("serial")
    private JTable getInfoTable() {
        
        if (infoTable == null) {
            
            // The table model field is created only here. setDebugData and the list listener both
            // call fireTableDataChanged on it, so they rely on initialize having called
            // getInfoTable first.
            model = new TableModel();
            infoTable = new JTable(model);
        }
        return infoTable;
    }
    
    private JList<ServerQuery> getSameHostFecList() {
        
        if (sameHostFecsList == null) {
            
            sameHostFecsList = new JList<>(new AcopComboBoxModel<>(ServerQuery.class));
            // Each entry shows as "name (context)", with a tooltip of the form "/context/xref".
            sameHostFecsList
                    .setCellRenderer(DefaultListRenderer.with(v -> (ServerQuery) v, v -> v.getName() + " ("
                                                                                         + v.getContext() + ")",
                            (c, sq, i, s, f) -> c.setToolTipText("/" + sq.getContext() + "/"
                                                                 + sq.getXref())));
        }
        return sameHostFecsList;
    }
    
    private JPanel getBottomPanel() {
        
        if (bottomPanel == null) {
            
            // Two equal columns: the server list on the left, and on the right the buttons above
            // the scrolling results area.
            bottomPanel = new JPanel(new GridLayout(1, 2, 5, 5));
            // The area displaying the server names on the same front end
            eqpScroll = new JScrollPane(getEQPModulesList());
            eqpScroll.setBorder(BorderFactory.createTitledBorder("Servers on FEC"));
            
            JPanel right = new JPanel(new GridBagLayout());
            right.add(getButtonPanel(), Utilities.gbc(0, 0, 1, 1, 1, 0., GridBagConstraints.NORTHWEST,
                    GridBagConstraints.BOTH, 5, 0, 0, 0));
            JScrollPane pane = new JScrollPane(getControlResultsArea());
            right.add(pane, Utilities.gbc(0, 2, 1, 1, 1, 1., GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 5,
                    0, 2, 0));
            
            bottomPanel.add(eqpScroll);
            bottomPanel.add(right);
        }
        return bottomPanel;
    }
    
    private JTextArea getControlResultsArea() {
        
        if (controlResultsArea == null) {
            
            controlResultsArea = new JTextArea();
            // The background matches the panel so that the read-only area reads like a label. Line
            // wrapping is off, so long messages scroll horizontally inside the scroll pane.
            controlResultsArea.setBackground(getBackground());
            controlResultsArea.setEditable(false);
            controlResultsArea.setFocusable(true);
            controlResultsArea.setWrapStyleWord(true);
            controlResultsArea.setLineWrap(false);
        }
        return controlResultsArea;
    }
    
    @SuppressWarnings("serial")
    private JList<EqpModule> getEQPModulesList() {
        
        if (eqpModulesList == null) {
            
            eqpModulesList = new JList<>(new AcopComboBoxModel<>(EqpModule.class));
            
            // The servers on the same FEC
            eqpModulesList.getSelectionModel().addListSelectionListener(e -> {
                
                // Ignores selection changes caused while setDebugData is refilling the model.
                if (adjusting) {
                    return;
                }
                // Pass the selected module on to the engine.
                engine.setSelectedModule(eqpModulesList.getSelectedValue());
                // The table is refreshed because row 1 reads the list's current selection
                // directly.
                model.fireTableDataChanged();
            });
            eqpModulesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        return eqpModulesList;
    }
    
    /**
     * Sets internal debug data.
     *
     * @param data DebugData
     */
    private void setDebugData(DebugData data) {
        
        // adjusting stays true until after the table refresh, so the element replacement is
        // covered. The owner selection at the end happens after adjusting is cleared, so that
        // selection does reach the engine.
        adjusting = true;
        debugData = data;
        getInfoTable().setToolTipText(null);
        getControlResultsArea().setText("Ping & Control & Restart");
        
        if (data == null) {
            
            ((AcopComboBoxModel<?>) getEQPModulesList().getModel()).setElements(new EqpModule[0]);
            address = null;
            eqpScroll.setBorder(BorderFactory.createTitledBorder("Servers on FEC"));
            @SuppressWarnings("unchecked")
            AcopComboBoxModel<ServerQuery> model = (AcopComboBoxModel<ServerQuery>) getSameHostFecList().getModel();
            model.setElements(new ServerQuery[0]);
        } else {
            
            StringBuilder sb = new StringBuilder(100);
            sb.append(data.getAddress());
            // Only a non-null address is kept, trimmed. A null address leaves the field null
            // instead of the text "null" that the builder would hold.
            address = data.getAddress() == null ? null : sb.toString().trim();
            ((AcopComboBoxModel<?>) getEQPModulesList().getModel()).setElements(data.getEqpModules());
            eqpScroll.setBorder(BorderFactory.createTitledBorder("Servers on FEC " + data.getFrontEnd()));
            
            ServerQuery[] queries = data.getSameHostFECs();
            @SuppressWarnings("unchecked")
            AcopComboBoxModel<ServerQuery> model = (AcopComboBoxModel<ServerQuery>) getSameHostFecList().getModel();
            model.setElements(queries);
        }
        // Ping
        if (data != null) {
            // A fresh ping starts for each non-null debug data, so the status text follows the
            // newly shown front end.
            ping();
        }
        // Re-applies the current enabled flag so the buttons reflect whether debug data exists and
        // whether a probe is running.
        setEnabled(isEnabled());
        model.fireTableDataChanged();
        adjusting = false;
        
        // Find who is selected
        if (data != null) {
            
            // Selects the first module whose server equals the owner's DS name. For example, owner
            // "SRV1" picks the module with server "SRV1". Only the first match is used.
            String name = data.getOwner().getDSName();
            EqpModule[] modules = data.getEqpModules();
            for (EqpModule m : modules) {
                if (name.equals(m.server)) {
                    getEQPModulesList().setSelectedValue(m, true);
                    return;
                }
            }
        } else {
            getEQPModulesList().setSelectedValue(null, true);
        }
    }
    
    /**
     * Checks if a ping data refers to the same fec as current debug data.
     *
     * @param data TableData
     * @return boolean
     */
    private boolean rejectPing(TableData data) {
        
        // True when there is no debug data, or when the event's table data is a different object
        // from the owner. Identity is compared, not equals.
        return (debugData == null) || (data != debugData.getOwner());
    }
    
    private void setPingStatus(final TableData data) {
        
        // Builds three lines for host, server and daemon. For example, ICMP active, server idle
        // and inactive, and daemon error "timeout" give "Host computer: alive\nServer: no
        // response\nDaemon: timeout". A line reads "Pinging..." while that probe is still running.
        SwingUtilities.invokeLater(() -> {
            
            if (rejectPing(data)) {
                return;
            }
            
            StringBuilder sb = new StringBuilder(100);
            sb.append("Host computer: ");
            sb.append(data.isICMPPinging() ? "Pinging..." : (data.isIcmpActive() ? "alive" : "no response"));
            sb.append('\n');
            sb.append("Server: ");
            sb.append(data.isServerPinging() ? "Pinging..." : (data.isActive() ? "alive" : "no response"));
            sb.append('\n');
            sb.append("Daemon: ");
            
            String error = data.getDaemonError();
            // Daemon precedence is: probe running, then alive, then the daemon error text if any,
            // otherwise "no response". A description, if present, is appended in parentheses.
            sb.append(data.isDaemonPinging() ? "Pinging..." : (data.isDaemonActive() ? "alive" : error != null ? error
                    : "no response"));
            String desc = data.getDaemonDescription();
            if (desc != null) {
                sb.append(" (");
                sb.append(desc);
                sb.append(")");
            }
            
            String text = sb.toString();
            getControlResultsArea().setForeground(Color.BLACK);
            getControlResultsArea().setText(text);
            // The tooltip repeats the text as HTML, with newlines turned into <br> under a bold
            // heading, so it displays on several lines.
            text = text.replaceAll("\n", "<br>");
            text = "<html><b>Ping Results</b><br>" + text + "</html>";
            getControlResultsArea().setToolTipText(text);
            // Moving the caret to the start keeps the scroll pane at the first line.
            getControlResultsArea().setCaretPosition(0);
        });
    }
    
    /**
     * Checks host/watchdog availability for a restart, otherwise server availability.
     *
     * @param restart boolean
     * @return boolean
     */
    private boolean isAvailable(boolean restart) {
        
        // For a restart, an answering host (ICMP) or watchdog daemon is enough. Every other action
        // needs the server itself to be active. A false result also shows a warning dialog, so
        // callers only have to return. Requires non-null debugData.
        if (restart) {
            
            boolean b = debugData.getOwner().isIcmpActive() || debugData.getOwner().isDaemonActive();
            if (!b) {
                JOptionPane.showMessageDialog(this, "Host or watchdog is not responding. You cannot restart it.",
                        "Host/Watchdog Unavailable", JOptionPane.WARNING_MESSAGE);
            }
            return b;
        }
        boolean b = debugData.getOwner().isActive();
        if (!b) {
            JOptionPane.showMessageDialog(this, "Server is not responding. You cannot control it or attach to it.",
                    "Server Unavailable", JOptionPane.WARNING_MESSAGE);
        }
        return b;
    }
    
    /**
     * Creates or returns the buttons panel.
     *
     * @return JPanel
     */
    private JPanel getButtonPanel() {
        
        if (buttonPanel == null) {
            
            // The six buttons are placed in a grid of 2 rows by 3 columns with 3-pixel gaps.
            buttonPanel = new JPanel(new GridLayout(2, 3, 3, 3));
            Utilities.addToGridPanel(buttonPanel,
                    new Component[]{
                            getReportButton(),
                            getAttachFECButton(),
                            getVNCButton(),
                            getPingButton(),
                            getControlButton(),
                            getRestartButton()
                    });
        }
        return buttonPanel;
    }
    
    /**
     * Creates or returns the restart button.
     *
     * @return JButton
     */
    private JButton getRestartButton() {
        
        if (restartButton == null) {
            
            restartButton = new JButton("Restart");
            // Address and bare host name default to empty strings when the debug data or its
            // address is missing. Availability and the user's confirmation are both checked before
            // engine.restart is called with restartCB.
            restartButton.addActionListener(e -> {
                
                String address = "";
                String server = "";
                
                if (debugData != null) {
                    
                    if (debugData.getAddress() != null) {
                        address = debugData.getAddress();
                    }
                    server = debugData.getBareHostName();
                }
                if (!isAvailable(true)) {
                    return;
                }
                int respond = JOptionPane.showConfirmDialog(this, "Are you sure you want to restart the server?",
                        "Restart", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (respond != JOptionPane.YES_OPTION) {
                    return;
                }
                
                engine.restart(this, engine.getSelectedFEC(), engine.getSelectedServer(), server, address, restartCB);
            });
            restartButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return restartButton;
    }
    
    /**
     * Creates or returns the Report button.
     *
     * @return JButton
     */
    private JButton getReportButton() {
        
        if (reportButton == null) {
            reportButton = new JButton("Report");
            reportButton.setToolTipText("Generate Server Report");
            
            // Report generation is delegated entirely to the engine.
            reportButton.addActionListener(e -> engine.generateServerReport());
            reportButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return reportButton;
    }
    
    /**
     * Creates or returns the "Attach FEC" button.
     *
     * @return JButton
     */
    private JButton getAttachFECButton() {
        
        if (attachFECButton == null) {
            
            attachFECButton = new JButton("Attach FEC");
            attachFECButton.setToolTipText("Open Attach FEC Dialog");
            // Attaching requires the server to answer; otherwise isAvailable has already warned
            // the user.
            attachFECButton.addActionListener(e -> {
                
                if (!isAvailable(false)) {
                    return;
                }
                engine.attachFEC();
            });
            attachFECButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return attachFECButton;
    }
    
    /**
     * Creates or returns the control button.
     *
     * @return JButton
     */
    private JButton getControlButton() {
        
        if (controlButton == null) {
            
            controlButton = new JButton("Control");
            // Collects address and host name in the same way as Restart, asks for confirmation,
            // then calls engine.control with controlCB, which reports back on the event thread.
            controlButton.addActionListener(e -> {
                
                String address = "";
                String server = "";
                
                if (debugData != null) {
                    
                    if (debugData.getAddress() != null) {
                        address = debugData.getAddress();
                    }
                    server = debugData.getBareHostName();
                }
                int respond = JOptionPane.showConfirmDialog(this, "Are you sure you want to control the server?",
                        "Control", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (respond != JOptionPane.YES_OPTION) {
                    return;
                }
                
                engine.control(this, engine.getSelectedFEC(), server, address, controlCB);
            });
            controlButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return controlButton;
    }
    
    /**
     * Creates or returns the ping button.
     *
     * @return JButton
     */
    private JButton getPingButton() {
        
        if (pingButton == null) {
            
            pingButton = new JButton("Ping");
            pingButton.addActionListener(e -> ping());
            pingButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return pingButton;
    }
    
    private JButton getVNCButton() {
        if (vncButton == null) {
            
            vncButton = new JButton("VNCViewer");
            vncButton.addActionListener(e -> openVNC());
            vncButton.setMargin(new Insets(2, 2, 2, 2));
        }
        return vncButton;
    }
    
    /** Launches ultravnc viewer. */
    private void openVNC() {
        
        // Does nothing when the viewer is unavailable. With an address, the viewer is launched
        // with it as its argument; without one, it is launched bare. A launch failure is reported
        // to the engine and shown in an error dialog.
        if (VNC_AVAILABLE) {
            try {
                String vncAddress = debugData.getAddress();
                Runtime.getRuntime().exec(vncAddress == null ? new String[]{VNC_PATH_WIN}
                        : new String[]{VNC_PATH_WIN, vncAddress});
            } catch (IOException e) {
                engine.reportException(e);
                JOptionPane.showMessageDialog(engine.getApplication(),
                        "Could not start the vnc viewer for " + debugData.getAddress() + ":\n" + e.getMessage(),
                        "VNCViewer", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Pings server, host and watchdog.
     */
    private void ping() {
        
        // With no selected FEC there is nothing to ping. A missing address or host name is sent as
        // an empty string.
        if (engine.getSelectedFEC() == null) {
            return;
        }
        String address = "";
        String server = "";
        
        if (debugData != null) {
            
            if (debugData.getAddress() != null) {
                address = debugData.getAddress();
            }
            server = debugData.getBareHostName();
        }
        engine.ping(engine.getSelectedFEC(), engine.getSelectedServer(), address, server);
    }
    
    /** @see java.awt.Component#setEnabled(boolean) */
    @Override
    public void setEnabled(boolean enabled) {
        
        // The server list and most buttons are enabled only when the panel is enabled and debug
        // data exists. Ping additionally needs no ICMP, server or daemon probe to be running; with
        // no debug data, b stays true, so Ping stays off. VNCViewer also needs VNC_AVAILABLE.
        super.setEnabled(enabled);
        boolean en = debugData != null && enabled;
        boolean b = true;
        if (debugData != null) {
            TableData d = debugData.getOwner();
            b = d.isServerPinging() || d.isDaemonPinging() || d.isICMPPinging();
        }
        getPingButton().setEnabled(!b && en);
        getVNCButton().setEnabled(en && VNC_AVAILABLE);
        Arrays.asList(getEQPModulesList(), getControlButton(), getRestartButton(), getReportButton(),
                getAttachFECButton()).forEach(c -> c.setEnabled(en));
    }
    
    /**
     * A fixed table of 13 rows and 2 columns. Column 0 holds labels, and column 1 holds values
     * read live from debugData (and from the list selection for row 1), so fireTableDataChanged is
     * all that is needed to refresh it.
     */
    private class TableModel extends AbstractTableModel {
        
        private static final long serialVersionUID = 1L;
        
        @Override
        public int getColumnCount() {
            
            return 2;
        }
        
        @Override
        public int getRowCount() {
            
            return 13;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            
            if (columnIndex == 0) {
                
                switch (rowIndex) {
                    case 0:
                        return "Selected FEC";
                    case 1:
                        return "Selected Server [Local Name - on FEC]";
                    case 2:
                        return "Subsystem";
                    case 3:
                        return "Version";
                    case 4:
                        return "OS";
                    case 5:
                        return "Address";
                    case 6:
                        return "Port Offset";
                    case 7:
                        return "Host Computer";
                    case 8:
                        return "Responsible";
                    case 9:
                        return "Description";
                    case 10:
                        return "Location";
                    case 11:
                        return "Importance";
                    case 12:
                        return "Server App. Version";
                }
            } else if (columnIndex == 1) {
                
                // Without debug data, every value cell is blank.
                if (debugData == null) {
                    return null;
                }
                switch (rowIndex) {
                    case 0:
                        return debugData.getFrontEnd();
                    case 1:
                        // For a module with server SRV1 and local name local1, row 1 shows "SRV1
                        // [local1]".
                        EqpModule module = getEQPModulesList().getSelectedValue();
                        if (module != null) {
                            return module.server + " [" + module.localName + "]";
                        }
                        return null;
                    case 2:
                        return debugData.getSubsystem();
                    case 3:
                        return debugData.getVer();
                    case 4:
                        return debugData.getOs();
                    case 5:
                        // Uses the trimmed address kept by setDebugData rather than
                        // debugData.getAddress().
                        return address;
                    case 6:
                        return debugData.getPortOffset();
                    case 7:
                        return debugData.getHostComputer();
                    case 8:
                        return debugData.getResponsible();
                    case 9:
                        return debugData.getDescription();
                    case 10:
                        return debugData.getLocation();
                    case 11:
                        return debugData.getImportance();
                    case 12:
                        return debugData.getAppVersion();
                }
                
            }
            // Reached for any column other than 0 or 1 and for a row outside 0 to 12.
            return null;
        }
    }
}
