/*
 * Shows one row of alarm counts, one column per AlarmDescriptor headed by its severity name, in
 * the reverse of the order given to setAlarmDescriptors. The model listens to every descriptor,
 * and each descriptor event refreshes the cells on the event dispatch thread and updates the
 * lastUpdateTimestamp bound property. Pressing a column header selects that column, and the column
 * selection listener turns that into the selectedDescriptor bound property. The renderer then
 * frames and bolds every column whose lower bound is at or above the selected one. The single row
 * is resized to fill whatever height the header leaves.
 */
package de.pellerio.tine.apps.alarmview;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class AlarmSeverityTable extends JPanel {
    private static final long serialVersionUID = 1L;
    private JTable table;
    private SeverityTableModel tableModel;
    /**
     * The array as given by the caller; the model keeps its own reversed copy.
     */
    private AlarmDescriptor[] descriptors;
    private AlarmDescriptor selectedDescriptor;

    private class SeverityTableModel extends AbstractTableModel implements Consumer<AlarmDescriptorEvent> {
        private static final long serialVersionUID = 1L;
        /**
         * Reversed copy of the caller's array; column i holds element length - 1 - i.
         */
        private AlarmDescriptor[] descriptors;

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return AlarmDescriptor.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public String getColumnName(int column) {
            if (descriptors == null)
                return "";

            // Column names come from each descriptor's severity; with no descriptors there are no
            // columns to name.
            return descriptors[column].getSeverity().name();
        }

        @Override
        public int getColumnCount() {
            if (descriptors == null)
                return 0;

            return descriptors.length;
        }

        @Override
        public int getRowCount() {
            // Always one row, even when there are no columns.
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (descriptors != null && rowIndex == 0 && columnIndex < descriptors.length)
                return descriptors[columnIndex];

            return null;
        }

        public void setDescriptors(AlarmDescriptor[] descriptors) {
            // Detaches from the previous descriptors before replacing them, so the old descriptors
            // stop refreshing this table.
            Utilities.stream(this.descriptors).forEach((d) -> d.removeAlarmDescriptorListener(this));

            this.descriptors = null;
            if (descriptors != null) {
                int length = descriptors.length;
                this.descriptors = new AlarmDescriptor[length];
                for (int i = 0; i < length; i++) {
                    // Reverses the order: [a, b, c] becomes columns c, b, a.
                    this.descriptors[i] = descriptors[length - 1 - i];
                    this.descriptors[i].addAlarmDescriptorListener(this);
                }
            }

            // The structure changed, not just the data, because the column count and names follow
            // the array.
            fireTableStructureChanged();
        }

        @Override
        public void accept(AlarmDescriptorEvent e) {
            // update the table on the event dispatch thread
            SwingUtilities.invokeLater(() -> {

                // Both the repaint and the timestamp property change run together on the event
                // dispatch thread, whatever thread delivers the event.
                fireTableDataChanged();
                setLastUpdateTimestamp(e.getTimestamp());
            });
        }
    }

    private class TableRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final Border border;

        public TableRenderer() {
            this.setOpaque(true);
            border = BorderFactory.createLineBorder(Color.BLACK, 3);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            AlarmDescriptor d = (AlarmDescriptor) value;
            // Passes the alarm count, not the descriptor, to the default renderer so the cell
            // shows the number.
            JLabel c = (JLabel) super.getTableCellRendererComponent(table, d.getNumberOfAlarms(), isSelected, hasFocus, row, column);
            c.setHorizontalAlignment(SwingConstants.CENTER);
            Font f = getFont();
            // The font is about 70% of the row height in integer arithmetic; a 40 px row gives 40
            // * 14 / 20 - 1 = 27.
            float size = table.getRowHeight() * 14 / 20 - 1;
            f = f.deriveFont(size);

            // Highlights the selected column and every column whose lower bound is at least as
            // high; selectedDescriptor must already be set when cells render.
            if (d.getLower() >= AlarmSeverityTable.this.selectedDescriptor.getLower()) {
                c.setBorder(border);
                f = f.deriveFont(Font.BOLD);
            } else {
                c.setBorder(null);
                f = f.deriveFont(Font.PLAIN);
            }

            c.setFont(f);
            // A column with no alarms uses the NoAlarm colours whatever its severity.
            if (d.getNumberOfAlarms() != 0) {
                c.setBackground(getBackgroundColor(d.getSeverity()));
                c.setForeground(getForegroundColor(d.getSeverity()));
            } else {
                c.setBackground(getBackgroundColor(Severity.NoAlarm));
                c.setForeground(getForegroundColor(Severity.NoAlarm));
            }
            return c;
        }

        private Color getBackgroundColor(Severity severity) {
            if (severity == Severity.Warning) {
                return OfficialColorRecomendations.WARNING_BACKGROUND_COLOR;
            } else if (severity == Severity.Error) {
                return OfficialColorRecomendations.ERROR_BACKGROUND_COLOR;
            } else if (severity == Severity.Fatal) {
                return OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR;
            } else {
                return OfficialColorRecomendations.NORMAL_BACKGROUND_COLOR;
            }
        }

        private Color getForegroundColor(Severity severity) {
            if (severity == Severity.Warning) {
                return OfficialColorRecomendations.WARNING_FONT_COLOR;
            } else if (severity == Severity.Error) {
                return OfficialColorRecomendations.ERROR_FONT_COLOR;
            } else if (severity == Severity.Fatal) {
                return OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR;
            } else {
                return OfficialColorRecomendations.NORMAL_FONT_COLOR;
            }
        }
    }

    /**
     * The last timestamp seen from a descriptor event; it is 0 until the first event.
     */
    private long lastUpdateStamp = 0;

    public AlarmSeverityTable() {
        initialize();
    }

    private void initialize() {
        this.setLayout(new BorderLayout());

        add(getTable().getTableHeader(), BorderLayout.NORTH);
        add(getTable(), BorderLayout.CENTER);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Gives the single row all the height below the header; this is skipped while that
                // height is under 1 pixel, for example before layout.
                int h = getHeight() - getTable().getTableHeader().getHeight();
                if (h >= 1) {
                    getTable().setRowHeight(h);
                }
            }
        });
    }

    private JTable getTable() {
        if (table == null) {

            table = new JTable(getTableModel());

            table.getTableHeader().addMouseListener(MouseClickAdapter.press((e) -> {
                // Reordering is disabled below, so the model index equals the view index used for
                // the selection.
                int index = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
                table.getColumnModel().getSelectionModel().setSelectionInterval(index, index);
            }));

            table.getTableHeader().setReorderingAllowed(false);
            table.getTableHeader().setResizingAllowed(false);
            table.setRowSelectionAllowed(false);
            table.setColumnSelectionAllowed(true);
            table.setFocusable(false);

            table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Every column selection change is mapped to its descriptor, which updates the
            // selectedDescriptor property.
            table.getColumnModel().getSelectionModel().addListSelectionListener((e) -> {
                int col = table.getSelectedColumn();
                if (col >= 0 && col < getTableModel().getColumnCount()) {
                    setSelectedDescriptor(getTableModel().descriptors[col]);
                }
                table.getTableHeader().repaint();
            });

            table.setDefaultRenderer(AlarmDescriptor.class, new TableRenderer());
        }
        return table;
    }

    private void setLastUpdateTimestamp(long timestamp) {
        // Fires only when the timestamp actually changes.
        if (lastUpdateStamp == timestamp)
            return;

        long oldValue = lastUpdateStamp;
        lastUpdateStamp = timestamp;
        firePropertyChange("lastUpdateTimestamp", oldValue, lastUpdateStamp);
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateStamp;
    }

    private void setSelectedDescriptor(AlarmDescriptor desc) {
        // A null request falls back to the first column, which is the last element of the caller's
        // array.
        if (desc == null && getTableModel().descriptors != null && getTableModel().descriptors.length > 0) {
            desc = getTableModel().descriptors[0];
        }

        // Skips the property event when the same descriptor is already selected.
        if (Objects.equals(selectedDescriptor, desc))
            return;

        AlarmDescriptor oldValue = selectedDescriptor;
        selectedDescriptor = desc;
        firePropertyChange("selectedDescriptor", oldValue, selectedDescriptor);
    }

    public AlarmDescriptor getSelectedDescriptor() {
        return selectedDescriptor;
    }
    
    private SeverityTableModel getTableModel() {
        if (tableModel == null) {
            tableModel = new SeverityTableModel();
        }
        return tableModel;
    }

    public void setAlarmDescriptors(final AlarmDescriptor[] descriptors) {
        // Allows at most one descriptor per Severity constant; more throws
        // IllegalArgumentException before any state changes.
        if (descriptors != null && descriptors.length > Severity.values().length)
            throw new IllegalArgumentException("Cannot set more descriptors than there are Severities.");

        AlarmDescriptor[] oldValue = getAlarmDescriptors();
        this.descriptors = descriptors;

        getTableModel().setDescriptors(this.descriptors);

        if (this.descriptors != null) {
            // In SINGLE_SELECTION mode, setSelectionInterval selects only its second index. With 3
            // descriptors, column 2 is selected, which holds the caller's element 0, and this sets
            // the initial selectedDescriptor that the renderer compares against.
            getTable().getColumnModel().getSelectionModel().setSelectionInterval(0, getTableModel().getColumnCount() - 1);
        }

        firePropertyChange("alarmDescriptors", oldValue, this.descriptors);
    }

    public AlarmDescriptor[] getAlarmDescriptors() {
        return descriptors;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the table's enabled state in step with the panel's.
        getTable().setEnabled(enabled);
    }
}
