/*
 * Shows the alarm systems of one context as a grid of table cells and reports which cells the user
 * has selected. SystemTableModel places each AlarmData at its row and column and listens to every
 * placed system, and any change only triggers a repaint of the whole table. SystemRenderer reads
 * the descriptors, which setAlarmDescriptors keeps sorted, to build each cell's counts and colour.
 * The row and column selection models both feed selectionChanged, which writes the selected flag
 * back into each system and fires the property events. Row heights follow the panel height through
 * resizeRows, which runs on resize and after new data.
 */
package de.pellerio.tine.apps.alarmview;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The grid of the alarm systems of a context: each cell is one system at its row and column,
 * coloured by the highest severity of its shown alarms, with the number of alarms per severity.
 * Selecting cells selects systems, whose alarms the detail list shows; a double click lists the
 * servers of a system. It fires
 * "selectedAlarmData", "atLeastOneSelected" and "suspended" (from its popup menu).
 */
public class AlarmSystemTable extends JPanel {
    private static final long serialVersionUID = 1L;

    private final AlarmEngine engine;
    private JTable table;
    private SystemTableModel tableModel;
    /**
     * Sorted copy kept by setAlarmDescriptors; it orders the counts in each cell and is passed on
     * to the disabled alarms dialog. It stays null until descriptors are set.
     */
    private AlarmDescriptor[] descriptors;
    /**
     * The last reported selection; selectionChanged compares against it with Arrays.equals so an
     * event fires only when the set of systems really changes.
     */
    private AlarmData[] selectedAlarmData = new AlarmData[0];
    private boolean atLeastOneSelected;
    private boolean suspended;
    /**
     * Rebuilt with every popup, so it always belongs to the popup shown last.
     */
    private JCheckBoxMenuItem suspendItem;

    /**
     * Places the systems at their row and column, counted from the smallest of each (the alarm
     * server numbers rows from 0, the default layout from 1; -1 is an unknown row). A system whose
     * place is taken goes to the next free row of its column. Empty slots stay null.
     */
    private class SystemTableModel extends AbstractTableModel implements AlarmDataListener {
        private static final long serialVersionUID = 1L;
        private AlarmData[] data = new AlarmData[0];
        private AlarmData[][] grid = new AlarmData[0][0];

        void setData(AlarmData[] data) {
            // Listeners are removed from the old systems before the array is replaced, so systems
            // no longer shown stop causing repaints.
            Arrays.stream(this.data).forEach(d -> d.removeAlarmDataListener(this));
            this.data = data == null ? new AlarmData[0] : data.clone();
            // With no data the loops below do nothing and the grid ends up with zero rows, so the
            // MAX_VALUE starting values are never used as offsets.
            int minRow = Integer.MAX_VALUE, minColumn = Integer.MAX_VALUE, columns = 0;
            for (AlarmData d : this.data) {
                minRow = Math.min(minRow, d.getRow());
                minColumn = Math.min(minColumn, d.getColumn());
            }
            for (AlarmData d : this.data) {
                columns = Math.max(columns, d.getColumn() - minColumn + 1);
            }
            List<AlarmData[]> rows = new ArrayList<>();
            for (AlarmData d : this.data) {
                // Positions are shifted by the smallest row and column, e.g. rows -1, 0 and 2
                // become 0, 1 and 3.
                int r = d.getRow() - minRow;
                int c = d.getColumn() - minColumn;
                // A taken slot pushes the system down its column until a free or new row is found,
                // e.g. two systems at row 0, column 2 end up in rows 0 and 1.
                while (r < rows.size() && rows.get(r)[c] != null) {
                    r++;
                }
                // Every row array is created with the full column width, which lets getColumnCount
                // read the width from the first row.
                while (rows.size() <= r) {
                    rows.add(new AlarmData[columns]);
                }
                rows.get(r)[c] = d;
                d.addAlarmDataListener(this);
            }
            grid = rows.toArray(new AlarmData[rows.size()][]);
            // A structure change is fired instead of a data change because the column count can
            // differ from the previous grid, so the table must rebuild its columns.
            fireTableStructureChanged();
        }

        @Override
        public int getRowCount() {
            return grid.length;
        }

        @Override
        public int getColumnCount() {
            return grid.length == 0 ? 0 : grid[0].length;
        }

        @Override
        public String getColumnName(int column) {
            return "";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return AlarmData.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return grid[row][column];
        }

        /**
         * The event's details are not used. The repaint is posted to the Swing event thread, so a
         * listener call from another thread does not touch the table directly.
         */
        private void changed(AlarmDataEvent e) {
            SwingUtilities.invokeLater(() -> table.repaint());
        }

        @Override
        public void alarmsCountChanged(AlarmDataEvent e) {
            changed(e);
        }

        @Override
        public void alarmStatusChanged(AlarmDataEvent e) {
            changed(e);
        }

        @Override
        public void severityChanged(AlarmDataEvent e) {
            changed(e);
        }

        @Override
        public void changedWhileSuspended(AlarmDataEvent e) {
            changed(e);
        }
    }

    /**
     * System name over the counts of the severities the descriptors name, e.g. "3 | 0 | 12" for
     * Fatal, Error and Warning. A system still waiting for its server is grey, one whose link
     * failed shows the error as tooltip; a suspended system with news is marked by "*".
     */
    private class SystemRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final Border selectedBorder = BorderFactory.createLineBorder(Color.BLACK, 3);
        private final Border border = BorderFactory.createLineBorder(Color.GRAY, 1);

        @Override
        public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            AlarmData d = (AlarmData) value;
            // The superclass is called with an empty value and with selection and focus off, so
            // its own selection colours never apply. Selection is shown by the thick border set at
            // the end instead.
            JLabel c = (JLabel) super.getTableCellRendererComponent(t, "", false, false, row, column);
            c.setHorizontalAlignment(SwingConstants.CENTER);
            c.setToolTipText(null);
            // An empty slot takes the table background and has no border, so it looks like a gap
            // in the grid.
            if (d == null) {
                c.setBackground(t.getBackground());
                c.setBorder(null);
                return c;
            }
            StringBuilder counts = new StringBuilder();
            for (AlarmDescriptor desc : Utilities.stream(descriptors).toArray(AlarmDescriptor[]::new)) {
                // Descriptors with NoAlarm add no count, so a cell shows one number per alarm
                // severity, in descriptor order.
                if (desc.getSeverity() != Severity.NoAlarm) {
                    counts.append(counts.length() == 0 ? "" : " | ").append(d.getNumOfVisibleAlarms(desc.getSeverity()));
                }
            }
            String name = d.getSystem() + (d.hasChangedWhileSuspended() ? " *" : "");
            c.setText("<html><center><b>" + name + "</b><br>" + counts + "</center></html>");
            AlarmStatus status = d.getAlarmStatus();
            Severity severity = d.getVisibleSeverity();
            // The link status is checked before the severity, so a waiting, failed or timed-out
            // system is grey whatever alarms it holds.
            if (status == AlarmStatus.Waiting) {
                c.setBackground(Color.LIGHT_GRAY);
                c.setForeground(Color.BLACK);
            } else if (status == AlarmStatus.Error || status == AlarmStatus.Timeout) {
                c.setBackground(Color.GRAY);
                c.setForeground(Color.WHITE);
                c.setToolTipText(d.getSystem() + ": " + d.getErrorMessage());
            } else if (severity == Severity.Fatal) {
                c.setBackground(OfficialColorRecomendations.FATAL_ERROR_BACKGROUND_COLOR);
                c.setForeground(OfficialColorRecomendations.FATAL_ERROR_FONT_COLOR);
            } else if (severity == Severity.Error) {
                c.setBackground(OfficialColorRecomendations.ERROR_BACKGROUND_COLOR);
                c.setForeground(OfficialColorRecomendations.ERROR_FONT_COLOR);
            } else if (severity == Severity.Warning) {
                c.setBackground(OfficialColorRecomendations.WARNING_BACKGROUND_COLOR);
                c.setForeground(OfficialColorRecomendations.WARNING_FONT_COLOR);
            } else {
                c.setBackground(OfficialColorRecomendations.NORMAL_BACKGROUND_COLOR);
                c.setForeground(OfficialColorRecomendations.NORMAL_FONT_COLOR);
            }
            // Acknowledged systems are drawn in italics; all others are plain.
            c.setFont(getFont().deriveFont(status == AlarmStatus.Acknowledged ? Font.ITALIC : Font.PLAIN));
            c.setBorder(isSelected ? selectedBorder : border);
            return c;
        }
    }

    public AlarmSystemTable(AlarmEngine engine) {
        this.engine = engine;
        // The starting suspended state is read from the engine; after that only setSuspended
        // changes it.
        this.suspended = engine.isSuspended();
        setLayout(new BorderLayout());
        add(getTable(), BorderLayout.CENTER);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                resizeRows();
            }
        });
    }

    private SystemTableModel getTableModel() {
        if (tableModel == null) {
            tableModel = new SystemTableModel();
        }
        return tableModel;
    }

    private JTable getTable() {
        if (table == null) {
            table = new JTable(getTableModel());
            table.setTableHeader(null);
            table.setCellSelectionEnabled(true);
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setShowGrid(false);
            // This spacing is subtracted per row in resizeRows.
            table.setIntercellSpacing(new java.awt.Dimension(4, 4));
            table.setDefaultRenderer(AlarmData.class, new SystemRenderer());
            // Both selection models are watched because in cell selection a click can change only
            // the column selection, and the row model alone would then fire nothing.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            });
            table.getColumnModel().getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            });
            // A new popup is built for each popup click; on an empty slot or outside the cells it
            // shows only the general entries.
            table.addMouseListener(MouseClickAdapter.popup(e -> getPopup(systemAt(e.getPoint())).show(table, e.getX(), e.getY())));
            table.addMouseListener(MouseClickAdapter.doubleClick(e -> {
                AlarmData d = systemAt(e.getPoint());
                if (d != null) {
                    d.showServers(this);
                }
            }));
        }
        return table;
    }

    private AlarmData systemAt(java.awt.Point p) {
        int r = getTable().rowAtPoint(p);
        int c = getTable().columnAtPoint(p);
        // Points outside any cell and empty slots both yield null.
        return r < 0 || c < 0 ? null : (AlarmData) getTableModel().getValueAt(r, c);
    }

    /**
     * The popup of the grid; on a system it also lists the system's disabled alarms, which can be
     * enabled there.
     */
    private JPopupMenu getPopup(AlarmData system) {
        JPopupMenu popup = new JPopupMenu();
        if (system != null) {
            popup.add(new SimpleAction("Disabled Alarms of " + system.getSystem() + "...", e -> {
                DisabledAlarmsDialog dialog = new DisabledAlarmsDialog();
                dialog.setAlarmDescriptors(descriptors);
                dialog.setAlarmData(system);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
            }));
            popup.addSeparator();
        }
        popup.add(new SimpleAction("Select All Systems", e -> getTable().selectAll()));
        popup.add(new SimpleAction("Clear Selection", e -> getTable().clearSelection()));
        popup.addSeparator();
        // The check box starts from the current state each time the popup is built.
        suspendItem = new JCheckBoxMenuItem("Suspend Updates", suspended);
        suspendItem.addActionListener(e -> setSuspended(suspendItem.isSelected()));
        popup.add(suspendItem);
        return popup;
    }

    private void resizeRows() {
        int rows = getTableModel().getRowCount();
        if (rows > 0) {
            // The panel height minus one spacing per row is shared out evenly, e.g. height 300
            // with 3 rows and spacing 4 gives (300 - 12) / 3 = 96; rows never go below 16 pixels.
            // With no rows nothing is computed, which avoids a division by zero.
            int h = (getHeight() - rows * getTable().getIntercellSpacing().height) / rows;
            getTable().setRowHeight(Math.max(16, h));
        }
    }

    /**
     * The selected cells that hold a system, in grid order.
     */
    private void selectionChanged() {
        List<AlarmData> selected = new ArrayList<>();
        for (int r = 0; r < getTableModel().getRowCount(); r++) {
            for (int c = 0; c < getTableModel().getColumnCount(); c++) {
                AlarmData d = (AlarmData) getTableModel().getValueAt(r, c);
                if (d != null) {
                    boolean s = getTable().isCellSelected(r, c);
                    // Unselected systems are set to false as well, so a system dropped from the
                    // selection loses its flag.
                    d.setSelected(s);
                    if (s) {
                        selected.add(d);
                    }
                }
            }
        }
        AlarmData[] newValue = selected.toArray(new AlarmData[selected.size()]);
        if (!Arrays.equals(selectedAlarmData, newValue)) {
            AlarmData[] oldValue = selectedAlarmData;
            selectedAlarmData = newValue;
            firePropertyChange("selectedAlarmData", oldValue, newValue);
        }
        boolean one = newValue.length > 0;
        if (one != atLeastOneSelected) {
            atLeastOneSelected = one;
            // The old value is !one because this branch only runs when the flag has just flipped.
            firePropertyChange("atLeastOneSelected", !one, one);
        }
    }

    public AlarmData[] getSelectedAlarmData() {
        return selectedAlarmData.clone();
    }

    public boolean isAtLeastOneSelected() {
        return atLeastOneSelected;
    }

    /**
     * Shows the systems of the selected context; the selection starts empty.
     */
    public void setAlarmData(AlarmData[] data) {
        // Clearing first runs selectionChanged on the old grid, which unsets the old systems'
        // flags and reports an empty selection before they are replaced.
        getTable().clearSelection();
        getTableModel().setData(data);
        resizeRows();
        // Called again so the new systems' flags and the reported selection match the empty
        // selection.
        selectionChanged();
    }

    /**
     * The descriptors give the severities whose counts each cell shows, highest first.
     */
    public void setAlarmDescriptors(AlarmDescriptor[] descriptors) {
        AlarmDescriptor[] d = descriptors == null ? null : descriptors.clone();
        if (d != null) {
            // Sorted by lower bound, highest first, e.g. lower bounds 10, 100 and 50 become 100,
            // 50, 10, so counts appear from the most severe descriptor down.
            Arrays.sort(d, (a, b) -> b.getLower() - a.getLower());
        }
        this.descriptors = d;
        getTable().repaint();
    }

    /**
     * While suspended, the cells keep the alarms they show; systems with news are marked.
     */
    public void setSuspended(boolean suspended) {
        // An unchanged value returns early, so no repaint and no event happen.
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        getTable().repaint();
        firePropertyChange("suspended", !suspended, suspended);
    }

    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner table is switched along with the panel, so the grid follows the panel's
        // enabled state.
        getTable().setEnabled(enabled);
    }
}
