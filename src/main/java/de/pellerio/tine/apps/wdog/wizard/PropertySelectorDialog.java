/*
 * Modal dialog in which the user picks one property of a device under a given context and server,
 * returned as a "/context/server/device/property" path. showDialog can take the context and server
 * from a previous property path. It then builds the dialog and blocks in setVisible until ok or
 * cancel disposes it, and finally reads the property field. Device and property names come from
 * TQuery on the supplied executor, and each model update is posted back with invokeLater. The
 * adjusting flag links the constructor's first load to the combo's item listener, so the first
 * device's properties load only once.
 */
package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@AutoScalable
public class PropertySelectorDialog extends JDialog
{
    private static final long serialVersionUID = 7981226233567794368L;
    private JComboBox<String> deviceCombo;
    private JList<String> propertyList;

    private final String context;
    private final String server;
    private final Executor executor;

    /**
     * Result that showDialog reads after the modal dialog closes: ok sets the full path or null,
     * and cancel sets null.
     */
    private String property;

    /**
     * True while the constructor's worker fills and selects the device combo, so the item listener
     * ignores that selection; the worker calls selectDevice itself.
     */
    private boolean adjusting = false;

    private PropertySelectorDialog(Window parent, final String context, final String server, final Executor executor)
    {
        super(parent);
        this.context = context;
        this.server = server;
        this.executor = executor;

        setTitle("Select property from " + context + "/" + server);
        setModal(true);
        setContentPane(getContentPanel());

        setSize(400, 400);
        setLocationRelativeTo(parent);

        // Runs off the event thread. The flag is raised before invokeLater posts the update, so
        // any SELECTED event fired by setSelectedItem already sees it. Without it, the listener
        // would queue a second selectDevice for the same device.
        executor.execute(() -> {
            final String[] devices = TQuery.getDeviceNames(context, server);
            adjusting = true; //suppress onchange event from combobox
            // A null or empty device list falls back to the fixed name "#0", so the property query
            // still gets a device name.
            final String dev = devices == null || devices.length == 0 ? "#0" : devices[0];
            SwingUtilities.invokeLater(() -> {
                ((AcopComboBoxModel) deviceCombo.getModel()).setElements(devices);
                deviceCombo.setSelectedItem(dev);
                adjusting = false;
            });
            selectDevice(dev);
        });
    }

    private JPanel getContentPanel()
    {
        final JPanel panel = new JPanel(new GridBagLayout());

        this.deviceCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
        deviceCombo.addItemListener(e -> {
            // JComboBox fires DESELECTED and SELECTED on each change; only SELECTED loads
            // properties, and the query runs on the executor.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (adjusting) {
                    return;
                }
                executor.execute(() -> {
                    selectDevice((String) deviceCombo.getSelectedItem());
                });
            }
        });

        this.propertyList = new JList<>(new AcopComboBoxModel(String.class));

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());
        okButton.addActionListener(e -> ok());

        final JPanel devicePanel = new JPanel(new BorderLayout());
        devicePanel.add(deviceCombo, BorderLayout.CENTER);
        devicePanel.setBorder(BorderFactory.createTitledBorder("Device:"));
        final JPanel propertyPanel = new JPanel(new BorderLayout());
        propertyPanel.add(new JScrollPane(propertyList), BorderLayout.CENTER);
        propertyPanel.setBorder(BorderFactory.createTitledBorder("Property:"));

        panel.add(devicePanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        panel.add(propertyPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        panel.add(okButton, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
        panel.add(cancelButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 0, 5, 5));

        return panel;
    }

    /**
     * Runs on the executor thread. Null answers become empty arrays, and each list is sorted on
     * its own with stock properties first, so stock [Z, Y] and device [B, A] give [Y, Z, A, B].
     */
    private void selectDevice(String device)
    {
        String[] properties = TQuery.getDeviceProperties(context, server, device);
        if (properties == null) {
            properties = new String[0];
        }
        Arrays.sort(properties);

        String[] stockProperties = TQuery.getStockProperties(context, server);
        if (stockProperties == null) {
            stockProperties = new String[0];
        }
        Arrays.sort(stockProperties);

        final String[] pp = new String[stockProperties.length + properties.length];
        System.arraycopy(stockProperties, 0, pp, 0, stockProperties.length);
        System.arraycopy(properties, 0, pp, stockProperties.length, properties.length);

        SwingUtilities.invokeLater(() -> {
            ((AcopComboBoxModel) propertyList.getModel()).setElements(pp);
        });
    }

    private void ok()
    {
        final String selected = propertyList.getSelectedValue();
        // With context CTX, server SRV, device DEV1 and property STATUS this gives
        // "/CTX/SRV/DEV1/STATUS". No selected property leaves null, which showDialog turns into an
        // empty Optional.
        this.property = selected == null ? null : "/" + context + '/' + server + '/' + deviceCombo.getSelectedItem() + '/' + selected;
        dispose();
    }

    private void cancel()
    {
        this.property = null;
        dispose();
    }

    public static Optional<String> showDialog(Window parent, String previousProperty, String context, String server, Executor executor)
    {
        // Only a previous value containing a slash is parsed. A leading slash is added, so
        // "CTX/SRV/DEV/P" becomes "/CTX/SRV/DEV/P", and the parsed context and group replace the
        // arguments only when non-empty.
        if (previousProperty != null && previousProperty.indexOf('/') > -1) {
            if(previousProperty.charAt(0) != '/') {
                previousProperty = "/"+previousProperty;
            }
            final ConnectionParameters cp = new ConnectionParameters("TINE" + previousProperty);
            final String nc = cp.getDeviceContext();
            final String ns = cp.getDeviceGroup();

            if (!nc.isEmpty()) {
                context = nc;
            }
            if (!ns.isEmpty()) {
                server = ns;
            }
        }

        // Without a context or server nothing can be queried, so no dialog is shown.
        if (context == null || server == null) {
            return Optional.empty();
        }

        PropertySelectorDialog dialog = new PropertySelectorDialog(parent, context, server, executor);

        // Blocks because the dialog is modal. Closing it by the window frame leaves property null.
        dialog.setVisible(true);
        return Optional.ofNullable(dialog.property);
    }

}
