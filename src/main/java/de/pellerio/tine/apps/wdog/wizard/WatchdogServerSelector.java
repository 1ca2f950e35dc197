/*
 * Shows a modal dialog for choosing a context and one of its WDOG device servers, and returns both
 * as a pair. The constructor fills the context combo. A single-thread executor then queries the
 * servers for the chosen context off the event thread and hands the sorted result back to the
 * Swing thread to refill the list. Each later context change queues another query on that same
 * executor, so results arrive in request order. showDialog blocks until OK or Cancel disposes the
 * dialog, then reads the fields those handlers set.
 */
package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@AutoScalable
public class WatchdogServerSelector extends JDialog {

    private static final long serialVersionUID = 7981226233567794368L;

    private JComboBox<String> contextCombo;
    private JList<String> serverList;

    /**
     * One worker thread runs the server queries one at a time; showDialog shuts it down after the
     * dialog closes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String selectedServer;
    private String selectedContext;

    /**
     * Set while the combo is filled by code, so the item listener does not queue an extra query
     * for that change.
     */
    private boolean adjusting = false;

    private WatchdogServerSelector(Window parent, String[] contexts, String context, String server) {
        super(parent);

        setTitle("Select watchdog server");
        setModal(true);

        setContentPane(getContentPanel());

        setSize(400, 400);
        setLocationRelativeTo(parent);

        // The combo is filled while adjusting is true, so any SELECTED events it fires are
        // ignored; the single query for the initial context and preselected server is queued below
        // instead.
        adjusting = true;
        ((AcopComboBoxModel) contextCombo.getModel()).setElements(contexts);
        contextCombo.setSelectedItem(context);
        adjusting = false;

        // The query runs on the worker thread so the lookup does not hold up the event thread
        // while the dialog opens.
        executor.execute(() -> selectContext(context, server));
    }

    private JPanel getContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        contextCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
        contextCombo.addItemListener(e -> {
            if (adjusting) {
                return;
            }
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // A change made by the user passes null as the server, so the list falls back to
                // selecting its first entry.
                executor.execute(() -> selectContext((String) contextCombo.getSelectedItem(), null));
            }
        });

        serverList = new JList<>(new AcopComboBoxModel(String.class));
        serverList.addMouseListener(MouseClickAdapter.doubleClick(e -> ok()));

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        cancelButton.addActionListener(e -> cancel());
        okButton.addActionListener(e -> ok());

        JPanel devicePanel = new JPanel(new BorderLayout());
        devicePanel.add(contextCombo, BorderLayout.CENTER);
        devicePanel.setBorder(BorderFactory.createTitledBorder("Device:"));

        JPanel propertyPanel = new JPanel(new BorderLayout());
        propertyPanel.add(new JScrollPane(serverList), BorderLayout.CENTER);
        propertyPanel.setBorder(BorderFactory.createTitledBorder("Property:"));

        panel.add(devicePanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        panel.add(propertyPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));

        panel.add(okButton, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
        panel.add(cancelButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 0, 5, 5));

        return panel;
    }

    private void selectContext(String context, String server) {
        // A null answer is treated as no servers, which leaves an empty list instead of failing in
        // the sort.
        String[] servers = TQuery.getDeviceServers(context, "WDOG");
        if (servers == null)
            servers = new String[0];
        Arrays.sort(servers);

        // Effectively final copy so the lambda below can capture it.
        String[] ser = servers;

        // Model updates go back to the event thread. For example, with servers B, A sorted to A, B
        // and a null server, A is selected and scrolled into view; with an empty array nothing is
        // selected.
        SwingUtilities.invokeLater(() -> {
            ((AcopComboBoxModel) serverList.getModel()).setElements(ser);
            if (server != null) {
                serverList.setSelectedValue(server, true);
            } else if (ser.length > 0) {
                serverList.setSelectedValue(ser[0], true);
            }
        });
    }

    private void ok() {
        // With nothing selected this stays null, which showDialog reports as an empty result, the
        // same as Cancel.
        selectedServer = serverList.getSelectedValue();
        selectedContext = (String) contextCombo.getSelectedItem();
        dispose();
    }

    private void cancel() {
        selectedServer = null;
        selectedContext = null;
        dispose();
    }

    public static Optional<String[]> showDialog(Window parent, String[] contexts, String context, String server, Executor executor) {
        WatchdogServerSelector dialog = new WatchdogServerSelector(parent, contexts, context, server);
        // Because the dialog is modal, setVisible blocks here until ok or cancel disposes it.
        dialog.setVisible(true);
        dialog.executor.shutdown();
        if (dialog.selectedServer == null) {
            return Optional.empty();
        } else {
            // The context comes first, the server second.
            return Optional.of(new String[] { dialog.selectedContext, dialog.selectedServer });
        }
    }

}
