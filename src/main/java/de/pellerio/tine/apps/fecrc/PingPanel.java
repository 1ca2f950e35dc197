/*
 * Swing panel with a Ping all button and two labels: one summarizes the last ping-all run, the
 * other describes the last single ping. The constructor subscribes to the FECEngine for ping-all
 * events, single ping events, selectedFEC and fecData property changes, and state machine changes.
 * Ping callbacks post their label updates through SwingUtilities.invokeLater. Selecting another
 * FEC clears the single-ping label, new FEC data clears the summary, and the panel is enabled only
 * in the NORMAL or PROPERTY state.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PingPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JLabel singlePingResultLabel;
    private JLabel pingResultLabel;
    private JButton pingAllButton;
    private FECEngine engine;
    private DateFormat dateFormat;

    public PingPanel(FECEngine engine) {
        this.engine = engine;
        initialize();
        engine.addPingAllListener(new PingAllListener() {
            @Override
            public void pingAllCompleted(PingAllEvent e) {
                // Produces text such as "Active: 7 of 12  (14:05:09)".
                SwingUtilities.invokeLater(() -> getPingAllResultLabel().setText("Active: " + e.getActiveCount() + " of " + e.getTotalCount() + "  (" + format(e.getTimestamp()) + ")"));
            }

            @Override
            public void pingAllStarted(PingAllEvent e) {
                SwingUtilities.invokeLater(() -> getPingAllResultLabel().setText("Pinging all ..."));
            }

            // Per-response count changes are not shown; only the final count appears.
            @Override
            public void activeChanged(PingAllEvent e) {

            }

            @Override
            public void pingAllAborted(PingAllEvent e) {
                SwingUtilities.invokeLater(() -> getPingAllResultLabel().setText("Pinging all aborted"));
            }
        });

        engine.addPingListener(new PingAdapter() {
            @Override
            public void pingCompleted(PingEvent e) {
                SwingUtilities.invokeLater(() -> {
                    // An entry still uninitialized at completion is reported as aborted rather
                    // than as active or inactive.
                    if (e.getTableData().isInitialized()) {
                        getSinglePingResultLabel().setText(e.getServer() + (e.getTableData().isActive() ? ": Active  (" : ": Inactive  (") + format(e.getTimestamp()) + ")");
                    } else {
                        getSinglePingResultLabel().setText(e.getServer() + ": Ping aborted");
                    }
                });
            }

            @Override
            public void pingStarted(PingEvent e) {
                SwingUtilities.invokeLater(() -> getSinglePingResultLabel().setText(e.getServer() + ": Pinging ..."));
            }

            @Override
            public void pingAborted(PingEvent e) {
                SwingUtilities.invokeLater(() -> getSinglePingResultLabel().setText(e.getServer() + ": Ping aborted"));
            }
        });

        this.engine.addPropertyChangeListener("selectedFEC", e -> getSinglePingResultLabel().setText(""));
        this.engine.addPropertyChangeListener("fecData", e -> getPingAllResultLabel().setText(""));

        this.engine.getStateMachine().addStateMachineListener(new FECStateMachineListener() {
            @Override
            public void fecStateChanged(FECStateMachineEvent e) {
                // Any state other than NORMAL or PROPERTY disables the panel and its button.
                SwingUtilities.invokeLater(() -> setEnabled(e.getFECState() == FECState.NORMAL || e.getFECState() == FECState.PROPERTY));
            }
        });
    }

    /**
     * The formatter is created lazily and reused. Here it is only called from invokeLater tasks,
     * which keeps the non-thread-safe SimpleDateFormat on the event thread.
     */
    private String format(long timestamp) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("HH:mm:ss");
        }
        return dateFormat.format(new Date(timestamp));
    }

    private void initialize() {
        setLayout(new GridBagLayout());
        // The button is added first. The ping-all label is anchored SOUTHWEST and the single-ping
        // label NORTHWEST, so both labels lean toward the boundary between their cells.
        add(getPingButton(), Utilities.gbc(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 6, 0, 1));
        add(getPingAllResultLabel(), Utilities.gbc(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 0, 6, 0, 1));
        add(getSinglePingResultLabel(), Utilities.gbc(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 0, 6, 0, 1));
    }

    private JLabel getSinglePingResultLabel() {
        if (singlePingResultLabel == null) {
            singlePingResultLabel = new JLabel("");
        }

        return singlePingResultLabel;
    }

    private JLabel getPingAllResultLabel() {
        if (pingResultLabel == null) {
            pingResultLabel = new JLabel();
        }
        return pingResultLabel;
    }

    private JButton getPingButton() {
        if (pingAllButton == null) {
            pingAllButton = new JButton("Ping all");
            // Fixed at 80 by 22 pixels.
            Utilities.setFixedSize(pingAllButton, new Dimension(80, 22));
            // A click starts a run through the engine, whose ping-all events then drive the
            // summary label.
            pingAllButton.addActionListener(e -> engine.pingAll());
        }
        return pingAllButton;
    }

    /**
     * JPanel.setEnabled does not cascade to child components, so the button is enabled explicitly.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getPingButton().setEnabled(enabled);
    }
}
