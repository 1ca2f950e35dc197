/*
 * A modal, single-instance dialog that collects which alarms to disable, how each one is scoped
 * and re-enabled, and who disables them and why. The static showDialog fills the shared instance's
 * table with one Entry per given Alarm and sets the title and size, then blocks on setVisible
 * until the dialog closes. The table model, a custom JTable and two radio-button cell classes let
 * the user tick rows and pick a device scope and an automatic-enable mode per row. OK stores the
 * ticked entries in the devices field only if the user and reason fields are filled in. showDialog
 * then turns that field into a DisableAlarmRequest, or returns null when nothing was stored.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.alarmview.DisableAlarmRequest.Entry;
import de.pellerio.tine.apps.common.TooltipTableCellRenderer;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLinkFactory;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@AutoScalable
public class DisableAlarmsDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private JTable table;
    private TableModel model;
    private JTextArea commentArea;
    private JTextField actorField;
    /**
     * Null until OK succeeds, when it holds the ticked entries; showDialog clears it before each
     * showing, so Cancel or closing the window leaves it null.
     */
    private Entry[] devices;
    private JTextArea titleArea;

    /**
     * Draws columns 4 and 5 as two stacked radio buttons; deviceSelection picks the field shown:
     * deviceSelected for scope, or reset for automatic enable.
     */
    private static class RadioCellRenderer extends JPanel implements TableCellRenderer {

        private static final long serialVersionUID = 1L;
        private final boolean deviceSelection;
        private JRadioButton button1;
        private JRadioButton button2;

        public RadioCellRenderer(boolean deviceSelection) {
            this.deviceSelection = deviceSelection;
            button1 = new JRadioButton(deviceSelection ? "This Device" : "Enable alarm when cleared");
            button2 = new JRadioButton(deviceSelection ? "All Devices" : "No automatic enable");
            setLayout(new GridLayout(2, 1));
            add(button1);
            add(button2);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            Entry entry = (Entry) value;
            // The buttons are not grouped, so exactly one looks selected only because the two
            // calls below set opposite values.
            button1.setSelected(deviceSelection ? entry.deviceSelected : entry.reset);
            button2.setSelected(deviceSelection ? !entry.deviceSelected : !entry.reset);
            // The panel and both buttons take the table background, so selected rows are not
            // highlighted in these columns.
            Arrays.asList(new JComponent[] { this, button1, button2 }).forEach(l -> l.setBackground(table.getBackground()));
            return this;
        }
    }

    /**
     * Adapts the entries array to six columns: three read-only text columns from the alarm, a
     * Disable checkbox and the two radio columns. The array is replaced wholesale by setEntries,
     * and its Entry objects are the ones OK hands back.
     */
    private class TableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;
        private Entry[] entries;

        @Override
        public int getRowCount() {
            return entries.length;
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return "System";
            case 1:
                return "Device Name";
            case 2:
                return "Message";
            case 3:
                return "Disable";
            case 4:
                return "Device Selection";
            case 5:
                return "Automatic Enable";
            }
            return super.getColumnName(column);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only Disable, Device Selection and Automatic Enable (indexes 3 to 5) can be edited.
            return columnIndex >= 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (entries.length <= rowIndex) {
                // the row may no longer exist
                return null;
            }
            Entry e = entries[rowIndex];
            switch (columnIndex) {
            case 0:
                return e.alarm.getSystem();
            case 1:
                return e.alarm.getDevice();
            case 2:
                // fall back to the error when there is no text
                return e.alarm.getText() != null ? e.alarm.getText() : e.alarm.getError();
            case 3:
                return e.selected;
            case 4:
            case 5:
                // a copy, so that the two columns do not share the same entry
                return e.clone();
            }
            return null;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
            case 1:
            case 2:
                return String.class;
            case 3:
                return Boolean.class;
            case 4:
            case 5:
                return Entry.class;
            }
            return super.getColumnClass(columnIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex >= entries.length) {
                // the row may no longer exist
                return;
            }
            if (aValue == null) {
                return;
            }
            // A Boolean comes from the default checkbox editor; any other value is the edited
            // Entry copy from a radio column.
            if (columnIndex == 3) {
                entries[rowIndex].selected = (Boolean) aValue;
            } else {
                Entry e = entries[rowIndex];
                Entry newEntry = (Entry) aValue;
                // All three flags are copied back from the edited copy, so an edit in either radio
                // column rewrites the stored entry.
                e.deviceSelected = newEntry.deviceSelected;
                e.hidden = newEntry.hidden;
                e.reset = newEntry.reset;
                fireTableDataChanged();
                // Only a change to All Devices is spread: if rows A and B share a server and A is
                // set to All Devices, B's deviceSelected also becomes false. Choosing This Device
                // changes only the edited row.
                if (columnIndex == 4 && !e.deviceSelected) {
                    // if the device selection is changed to all devices, ensure that all entries of
                    // the same server become consistent
                    for (Entry en : entries) {
                        if (e.alarm.getServer().equals(en.alarm.getServer())) {
                            en.deviceSelected = e.deviceSelected;
                        }
                    }
                }
            }
            fireTableDataChanged();
            table.repaint();
        }

        public void setEntries(Entry[] entries) {
            this.entries = entries;
            fireTableDataChanged();
        }
    }

    /**
     * Edits a radio column on an Entry copy from getValueAt; the copy is handed back by
     * getCellEditorValue and applied by setValueAt.
     */
    private static class RadioCellEditor extends AbstractCellEditor implements TableCellEditor {

        private static final long serialVersionUID = 1L;
        private final boolean deviceSelection;
        private Entry entry;

        private RadioCellEditor(boolean deviceSelection) {
            this.deviceSelection = deviceSelection;
        }

        @Override
        public Object getCellEditorValue() {
            return entry;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column) {
            entry = (Entry) value;
            // A fresh Editor is built for each edit, so its buttons always start from the values
            // of the row being edited.
            return new Editor(table, entry, deviceSelection);
        }

        /**
         * An inner class so its button listeners can call the enclosing editor's
         * fireEditingStopped.
         */
        private class Editor extends JPanel {

            private static final long serialVersionUID = 1L;
            private JRadioButton button1;
            private JRadioButton button2;

            Editor(JTable table, Entry entry, boolean deviceSelection) {
                button1 = new JRadioButton(deviceSelection ? "This Device" : "Enable alarm when cleared");
                button2 = new JRadioButton(deviceSelection ? "All Devices" : "No automatic enable");
                // Unlike the renderer, the editor groups the buttons, so clicking one clears the
                // other.
                ButtonGroup bg = new ButtonGroup();
                bg.add(button1);
                bg.add(button2);

                button1.setSelected(deviceSelection ? entry.deviceSelected : entry.reset);
                button2.setSelected(deviceSelection ? !entry.deviceSelected : !entry.reset);

                button1.addActionListener(e -> {
                    if (deviceSelection) {
                        entry.deviceSelected = true;
                    } else {
                        entry.reset = true;
                    }
                    // Ending the edit makes JTable read getCellEditorValue and pass the changed
                    // entry to the model's setValueAt at once, without a further click.
                    fireEditingStopped();
                });
                button2.addActionListener(e -> {
                    if (deviceSelection) {
                        entry.deviceSelected = false;
                    } else {
                        entry.reset = false;
                    }
                    fireEditingStopped();
                });
                setLayout(new GridLayout(2, 1));
                Utilities.addToGridPanel(this, new Component[] { button1, button2 });
                Arrays.asList(new JComponent[] { this, button1, button2 }).forEach(l -> l.setBackground(table.getBackground()));
            }
        }
    }

    /**
     * Built once when the class loads; every showDialog call reuses this dialog and its fields.
     */
    private static DisableAlarmsDialog instance = new DisableAlarmsDialog();

    private DisableAlarmsDialog() {
        initialize();
    }

    private void initialize() {
        // Being modal is what makes setVisible in showDialog block until OK, Cancel or closing the
        // window.
        setModal(true);
        setSize(800, 500);
        setContentPane(getContentPanel());
        setTitle("Disable Alarms");
        setIconImage(Utilities.getImage("alarmviewer.png"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowOpened(WindowEvent e) {
                // Selecting the prefilled user name lets typing replace it at once.
                actorField.selectAll();
                actorField.requestFocus();
            }
        });
    }

    private JPanel getContentPanel() {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            // The selection is checked first and stored only when every check passes. If a check
            // fails, the dialog stays open.
            Entry[] selected = Arrays.stream(model.entries).filter(s -> s.selected).toArray(Entry[]::new);
        String comment;
        if (selected.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one device.",
                "Missing Devices", JOptionPane.WARNING_MESSAGE);
        } else {
            String actor;
            // The checks trim the text, but showDialog later stores the untrimmed field contents.
            if ((actor = instance.actorField.getText().trim()).isEmpty()) {
                JOptionPane.showMessageDialog(this,
                    "Please enter the user name. This is helpful to identify the responsible person.",
                    "Missing User", JOptionPane.WARNING_MESSAGE);
            } else if ((comment = instance.commentArea.getText().trim()).isEmpty()) {
                JOptionPane.showMessageDialog(this,
                    "Please provide the reason(s) for disabling the active alarms. This is helpful to document the action.",
                    "Missing Reason for Disabling", JOptionPane.WARNING_MESSAGE);
            } else {
                // Only this branch ends the dialog with a result; warnings leave it open with the
                // input unchanged.
                devices = selected;
                dispose();
            }
        }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {
            // Cancel clears the result, so showDialog returns null.
            devices = null;
            dispose();
        });

        titleArea = new JTextArea();
        titleArea.setBackground(contentPanel.getBackground());
        titleArea.setLineWrap(true);
        titleArea.setWrapStyleWord(true);
        titleArea.setEditable(false);
        titleArea.setText("Select the alarms you wish to disable (* indicates a required field)");
        // Enlarges the heading font by 40%, e.g. a 12-point font becomes 16.8 points.
        titleArea.setFont(titleArea.getFont().deriveFont(titleArea.getFont().getSize() * 1.4f));

        JPanel commentPanel = new JPanel(new GridBagLayout());
        actorField = new JTextField();
        commentArea = new JTextArea();
        commentArea.setLineWrap(false);
        commentPanel.add(new JLabel("User*:"), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 0, 0, 0, 0, 5));
        commentPanel.add(actorField, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 1));
        commentPanel.add(new JLabel("Reason for disabling the selected active alarms*:"),
                Utilities.gbc(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, 0, 2, 0, 0, 5));
        commentPanel.add(new JScrollPane(commentArea),
                Utilities.gbc(0, 3, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, 1, 2, 0, 0, 0));
        commentPanel.add(new JLabel(
                "The disabled alarms will be suppressed in the display, and not be accounted for in the availability statistics."),
                Utilities.gbc(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 1, 2, 0, 0, 0));
        model = new TableModel();
        // Hands out new radio renderer and editor objects on each call for columns 4 and 5, with
        // the flag matching the column; other columns use the defaults.
        table = new JTable(model) {

            private static final long serialVersionUID = 1L;

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                if (column == 4) {
                    return new RadioCellEditor(true);
                }
                if (column == 5) {
                    return new RadioCellEditor(false);
                }
                return super.getCellEditor(row, column);
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                if (column == 4) {
                    return new RadioCellRenderer(true);
                }
                if (column == 5) {
                    return new RadioCellRenderer(false);
                }
                return super.getCellRenderer(row, column);
            }

            @Override
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);
                // Re-applies the size setting for column 3 (Disable) after every model event,
                // including those fired by setEntries and setValueAt.
                Utilities.setFixedSize(getColumnModel(), 3, 50, true);
            }
        };
        // Used for the three String columns (System, Device Name, Message).
        table.setDefaultRenderer(String.class, new TooltipTableCellRenderer());
        int height = table.getFontMetrics(table.getFont()).getHeight();
        // Room for two stacked radio buttons: a font height of 16 gives rows of 16 * 2 + 3 = 35
        // pixels.
        table.setRowHeight(height * 2 + 3);
        JScrollPane scroll = new JScrollPane(table);

        contentPanel.add(titleArea, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, 2, 5));
        contentPanel.add(commentPanel,
                Utilities.gbc(0, 1, 1, 1, 0.0, 0.05, GridBagConstraints.NORTHWEST, 1, 0, 5, 5, 5, 0, 30));
        contentPanel.add(scroll, Utilities.gbc(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, 1, 0, 5, 5, 5));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(okButton, Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 0, 0, 5, 5, 5));
        buttonPanel.add(cancelButton, Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0, 0, 0, 5, 5));
        contentPanel.add(buttonPanel, Utilities.gbc(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 0));
        return contentPanel;
    }

    /**
     * Resets and fills the shared dialog, shows it, and after it closes builds the request from
     * the stored entries and the current user and reason text. Returns null when the user cancels
     * or closes the window.
     */
    public static DisableAlarmRequest showDialog(Component parent, String system, String context, boolean singleDisable,
            Alarm... alarms) {
        // Clears any result from an earlier showing before the dialog opens again.
        instance.devices = null;
        ArrayList<Entry> devices = new ArrayList<>();
        int length = 0;
        FontMetrics fm = instance.table.getFontMetrics(instance.table.getFont());
        for (Alarm a : alarms) {
            Entry e = new Entry(a);
            devices.add(e);

            // Uses the alarm text, or the error followed by a colon and two spaces when there is
            // no text; the widest result in pixels is kept in length.
            String s = e.alarm.getText() != null ? e.alarm.getText() : e.alarm.getError() + ":  ";
            length = Math.max(fm.stringWidth(s), length);
        }
        // Sorts the caller's alarms array in place by message, then by server/device. The entries
        // list was filled before this, so its order comes from Collections.sort below.
        Arrays.sort(alarms, (o1, o2) -> {
            String a1 = o1.getText() != null ? o1.getText() : o1.getError() + ":  ";
            String a2 = o2.getText() != null ? o2.getText() : o2.getError() + ":  ";
            int ans = a1.compareTo(a2);
            if (ans != 0) {
                return ans;
            }
            a1 = o1.getServer() + "/" + o1.getDevice();
            a2 = o2.getServer() + "/" + o2.getDevice();
            return a1.compareTo(a2);
        });
        // Orders the entries by Entry's own natural ordering.
        Collections.sort(devices);

        instance.model.setEntries(devices.toArray(new Entry[devices.size()]));
        instance.setLocationRelativeTo(parent);
        instance.commentArea.setText("");
        // The user field starts with the user name from TLinkFactory's shared instance; the reason
        // always starts empty.
        instance.actorField.setText(TLinkFactory.getInstance().getUserName());
        // A single-alarm disable gets a short heading and a lower dialog, 800x300 instead of
        // 800x500.
        if (singleDisable) {
            instance.titleArea.setText("(* indicates a required field)");
            instance.setSize(800, 300);
        } else {
            instance.titleArea.setText("Select the alarms you wish to disable (* indicates a required field)");
            instance.setSize(800, 500);
        }
        // The system name appears in the title only for a multi-alarm disable; with no system the
        // title names just the context.
        if (system != null) {
            if (singleDisable) {
                instance.setTitle("Disable the selected alarm in context " + context);
            } else {
                instance.setTitle("Disable alarms for alarm system " + system + " in context " + context);
            }
        } else {
            instance.setTitle("Disable alarms in context " + context);
        }
        instance.setVisible(true);
        // Also returns null when OK stored an empty array, though the OK checks already refuse an
        // empty selection.
        if ((instance.devices == null) || (instance.devices.length == 0)) {
            return null;
        }
        return new DisableAlarmRequest(instance.devices, instance.commentArea.getText(), instance.actorField.getText());
    }
}
