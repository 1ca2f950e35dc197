/*
 * Shows a modal dialog for picking a process by name, with a text field for the name and a list of
 * the known processes passed in. Selecting a list entry copies its name into the field. Enter in
 * the field, a double-click in the list or OK all call ok, which resolves the name to a process.
 * showDialog returns that process once the modal setVisible call returns, or an empty Optional
 * after Cancel.
 */
package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.wdog.wizard.ProcessConfigurationPanel.ProcessSettingsWrapper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

@AutoScalable
public class ProcessSelectorDialog extends JDialog {

	private static final long serialVersionUID = 7981226233567794368L;

	private JTextField processField;

    private JList<ProcessSettingsWrapper> processesList;
    private final List<ProcessSettingsWrapper> availableProcesses;
    private ProcessSettingsWrapper process;

    private ProcessSelectorDialog(Window parent, List<ProcessSettingsWrapper> availableProcesses) {
        super(parent);
        this.availableProcesses = availableProcesses;
        setTitle("New Process");
        setModal(true);
        setContentPane(getContentPanel());
        setSize(400, 400);
        setLocationRelativeTo(parent);
        ((AcopComboBoxModel)processesList.getModel()).setElements(availableProcesses.toArray(new ProcessSettingsWrapper[availableProcesses.size()]));

    }



    private JPanel getContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        processField = new JTextField("<FEC_NAME>");
        processField.addActionListener(e -> ok());

        processesList = new JList<>(new AcopComboBoxModel(ProcessSettingsWrapper.class));
        processesList.addListSelectionListener(e -> {
            // getSelectedValue is null when nothing is selected, and that case leaves the field
            // unchanged.
            ProcessSettingsWrapper selected = processesList.getSelectedValue();
            if(selected != null) {
                processField.setText(selected.name);
            }
        });
        // The first click of a double-click selects the entry and copies its name into the field,
        // so ok then finds that process by name.
        processesList.addMouseListener(MouseClickAdapter.doubleClick(e -> ok()));


        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());
        okButton.addActionListener(e -> ok());

        JPanel devicePanel = new JPanel(new BorderLayout());
        devicePanel.add(processField, BorderLayout.CENTER);
        devicePanel.setBorder(BorderFactory.createTitledBorder("Process ID:"));

        JPanel propertyPanel = new JPanel(new BorderLayout());
        propertyPanel.add(new JScrollPane(processesList), BorderLayout.CENTER);
        propertyPanel.setBorder(BorderFactory.createTitledBorder("Available Processes:"));

        panel.add(devicePanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        panel.add(propertyPanel, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 5, 0, 5));
        panel.add(okButton, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.EAST, 0, 5));
        panel.add(cancelButton, de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, 0, 5,0,5,5));
        return panel;
    }

    // Picks the known process with the entered name, or creates a new one with that name.
    private void ok() {
        String processName = processField.getText();
        process = null;
        // The match is exact and case-sensitive on name, and the first match in list order wins.
        for(ProcessSettingsWrapper p : availableProcesses) {
            if(processName.equals(p.name)) {
                process = p;
                break;
            }
        }
        if(process == null) {
           // For an unknown name, the typed text becomes the name, server, fec, settings name and
           // id, so typing X yields a new entry whose identifiers are all X.
           process = new ProcessSettingsWrapper();
           process.name = processName;
           process.server = processName;
           process.fec = processName;
           process.settings.setName(processName);
           process.settings.setId(processName);
           process.configured = 2;
        }
        dispose();
    }

    private void cancel() {
        // Closing the window without OK also leaves process null, as only ok sets it.
        process = null;
        dispose();
    }

    public static Optional<ProcessSettingsWrapper> showDialog(Window parent, List<ProcessSettingsWrapper> availableProcesses) {
        ProcessSelectorDialog dialog = new ProcessSelectorDialog(parent, availableProcesses);
        dialog.setVisible(true);
        return Optional.ofNullable(dialog.process);
    }

}
