/*
 * Shows database entries in a sortable, single-selection table inside a titled panel, and offers
 * the operations used to fill, select, replace and filter them. Nearly every public method
 * delegates to the lazily created DETableModel. Methods convert between view and model row indices
 * because the auto-created row sorter can reorder rows. The active-state column gets
 * EntryStateRenderer and a combo-box editor, other Object columns get DETableCellRenderer, and a
 * right-click popup removes entries whose status is ADDED. The canEdit supplier is handed to the
 * model, which consults it to decide whether the state cell may be edited.
 */
package de.pellerio.tine.apps.adm;

import static de.pellerio.tine.apps.adm.DatabaseEntry.NAMES;
import static de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState.DEFUNCT;
import static de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState.DISABLED;
import static de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState.ENABLED;

import de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState;
import de.pellerio.tine.apps.adm.DatabaseEntry.Status;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A panel with a table used to display the database entries and help with editing them.
 */
public class DETable extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Renders the active-state column as a centred label with the state's enum name, tinting the
     * background by state when the row is not selected.
     */
    static class EntryStateRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * Background tints per state; they are applied only to unselected cells, so the selection
         * highlight stays visible.
         */
        private static Color DEFUNCT_COLOR = new Color(255, 200, 200);
        private static Color DISABLED_COLOR = new Color(255, 255, 100);
        private static Color ENABLED_COLOR = new Color(150, 255, 150);

        public EntryStateRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {

            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // The one renderer component paints every cell, so both colours are reset on each
            // call; otherwise a tint set for one row would leak into the next cell painted.
            if (isSelected) {
                c.setForeground(table.getSelectionForeground());
                c.setBackground(table.getSelectionBackground());
            } else {
                c.setForeground(table.getForeground());
                c.setBackground(table.getBackground());
            }

            // A null value keeps the plain table colours and whatever text the superclass set.
            if (value != null) {
                EntryActiveState state = (EntryActiveState) value;
                if (!isSelected) {
                    if (state == DISABLED) {
                        c.setBackground(DISABLED_COLOR);
                    } else if (state == DEFUNCT) {
                        c.setBackground(DEFUNCT_COLOR);
                    } else if (state == ENABLED) {
                        c.setBackground(ENABLED_COLOR);
                    }
                }
                ((JLabel) c).setText(state.name());
            }

            // The superclass returns this same renderer instance, so returning this hands back the
            // component configured above.
            return this;
        }
    }

    private JTable table;

    private JPopupMenu popup;
    private JMenuItem removeItem;
    private DETableModel model;
    private DETableCellRenderer renderer;
    /**
     * Queried by the model on each editability check, so edit permission can change without
     * rebuilding the table.
     */
    private final Supplier<Boolean> canEdit;

    public DETable(Supplier<Boolean> canEdit) {
        this.canEdit = canEdit;
        initialize();
    }

    /**
     * Runs once from the constructor; building the table here also creates the model, renderer and
     * popup, which later methods such as ensureSelectedRowVisible rely on.
     */
    private void initialize() {
        setBorder(new TitledBorder("Database Entries"));
        setLayout(new GridBagLayout());
        add(new JScrollPane(getTable()), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GridBagConstraints.HORIZONTAL));
    }

    public void addDatabaseEntry(DatabaseEntry entry) {
        getModel().addDatabaseEntry(entry);
    }

    /**
     * Replaces the whole content: existing entries are dropped first, so the model's duplicate
     * check only filters repeats within the new list. The primary context only affects how the
     * server column is rendered.
     */
    public void setDatabaseEntries(List<DatabaseEntry> entries, String primaryContext) {
        removeAllDatabaseEntries();
        getModel().addDatabaseEntries(entries);
        getModel().setCurrentPrimaryContext(primaryContext);
    }

    public void removeAllDatabaseEntries() {
        getModel().removeAllDatabaseEntries();
    }

    public List<DatabaseEntry> getAllDatabaseEntries() {
        return getModel().getAllDatabaseEntries();
    }

    /**
     * Takes a view row index, as from getSelectedRow. The row count check handles indices past the
     * end. A negative index such as -1 for no selection yields null, either through the caught
     * conversion failure or through the model's own range check.
     */
    public DatabaseEntry getDatabaseEntry(int index) {
        int i = getModel().getRowCount();
        if (index >= i) {
            return null;
        }
        try {
            i = getTable().convertRowIndexToModel(index);
            return getModel().getDatabaseEntry(i);
        } catch (Exception e) {
            return null;
        }
    }

    public void replaceDatabaseEntries(DatabaseEntry oldE, DatabaseEntry newE) {
        getModel().replaceDatabaseEntries(oldE, newE);
    }

    /**
     * Sets selected object in database entries list.
     * 
     * @return true if object exists in the list, false otherwise.
     */
    public boolean setSelectedDatabaseEntry(DatabaseEntry entry) {
        return setSelectedDatabaseEntry(entry, true);
    }

    /**
     * Sets selected object in database entries list.
     * 
     * @return true if object exists in the list, false otherwise.
     */
    public boolean setSelectedDatabaseEntry(DatabaseEntry entry, boolean scroll) {
        // A null entry clears the selection and still reports true.
        if (entry == null) {
            getTable().clearSelection();
        } else {
            // Index in the model's visible list; hidden or unknown entries give -1 and leave the
            // selection untouched.
            int idx = getModel().getDatabaseEntryIndex(entry);
            if (idx < 0) {
                return false;
            }
            // The sorter may order rows differently from the model, so the index is mapped to the
            // view before selecting.
            idx = getTable().convertRowIndexToView(idx);
            getTable().getSelectionModel().setSelectionInterval(idx, idx);
            if (scroll) {
                getTable().scrollRectToVisible(new Rectangle(getTable().getCellRect(idx, 0, true)));
            }
        }
        return true;
    }

    public void fireDatabaseEntryUpdated(DatabaseEntry entry) {
        getModel().fireDatabaseEntryUpdated(entry);
    }

    /**
     * Builds the table on first call and wires the editor, renderers, column widths, sorting and
     * popup listener.
     */
    public JTable getTable() {
        if (table == null) {
            table = new JTable(getModel());

            // Editor for the active-state column: a combo of all states whose list cells carry a
            // tooltip describing each state.
            JComboBox<EntryActiveState> combo = new JComboBox<>(EntryActiveState.values());
            combo.setRenderer(DefaultListRenderer.with(v -> (EntryActiveState) v, v -> v, (c, state, i, s, f) -> {
                if (state == DISABLED) {
                    c.setToolTipText("Data Acquisition Disabled");
                } else if (state == DEFUNCT) {
                    c.setToolTipText("DAq Disabled and the Record Is Not Visible in Viewer");
                } else if (state == ENABLED) {
                    c.setToolTipText("Data Acquisition Enabled");
                }

            }));
            table.setDefaultEditor(EntryActiveState.class, new DefaultCellEditor(combo));
            table.setDefaultRenderer(EntryActiveState.class, new EntryStateRenderer());

            // NAMES[0] and NAMES[1] identify the first two columns, which the model fills with the
            // entry index and the active state; capping their width leaves the space to the text
            // columns.
            table.getColumn(NAMES[0]).setMaxWidth(40);
            table.getColumn(NAMES[1]).setMaxWidth(60);

            // Columns without a more specific class renderer fall back to this one, which colours
            // text by entry status.
            table.setDefaultRenderer(Object.class, getRenderer());
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // With a row sorter, view and model indices differ, which is why index conversions
            // appear throughout this class and the cell renderer.
            table.setAutoCreateRowSorter(true);
            table.setAutoscrolls(true);
            // On a popup click, the Remove item is enabled only for entries with status ADDED, and
            // the menu is shown only when a row is selected.
            table.addMouseListener(MouseClickAdapter.popup(e -> {
                DatabaseEntry selected = getDatabaseEntry(getTable().getSelectedRow());
                removeItem.setEnabled(selected != null && selected.getStatus() == Status.ADDED);
                if (selected != null) {
                    getPopup().show(table, e.getX(), e.getY());
                }
            }));
            // Creates the popup now, so removeItem is non-null before the listener above can first
            // run.
            getPopup();
        }
        return table;
    }

    private JPopupMenu getPopup() {
        if (popup == null) {
            popup = new JPopupMenu();

            removeItem = new JMenuItem("Remove Record");
            // Re-reads the selection when the item fires and removes only ADDED entries, which
            // drops them from both of the model's lists.
            removeItem.addActionListener(e -> {
                DatabaseEntry selected = getDatabaseEntry(getTable().getSelectedRow());
                if (selected.getStatus() == Status.ADDED) {
                    model.removeDatabaseEntry(selected);
                }
            });
            popup.add(removeItem);
        }
        return popup;
    }

    public DETableModel getModel() {
        if (model == null) {
            // The predicate asks the user to confirm deactivating other enabled entries that share
            // a keyword. It is true only when OK is chosen, which showConfirmDialog reports as 0;
            // cancelling or closing the dialog counts as a refusal.
            model = new DETableModel(e -> JOptionPane.showConfirmDialog(this,
                    "Another entry with the same keyword is already active. Do you want to continue\n"
                            + "and disable all other entries where same keywords are active?",
                    "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == 0, canEdit);
        }
        return model;
    }

    private DETableCellRenderer getRenderer() {
        if (renderer == null) {
            renderer = new DETableCellRenderer(getModel());
        }
        return renderer;
    }

    /**
     * Looks up entries by their own index values, not by row positions, and includes hidden
     * entries.
     */
    public DatabaseEntry[] findEntries(int[] indexes) {
        return getModel().findEntries(indexes);
    }

    /**
     * Does nothing if the new value is equal to current.
     */
    public void setHideDefunctEntries(boolean hide) {
        // Returning early when unchanged avoids a needless rebuild of the model's visible list.
        if (getModel().isHideDefunctEntries() == hide) {
            return;
        }
        getModel().setHideDefunctEntries(hide);
        // The old value is simply !hide, because the check above guarantees the flag flipped.
        firePropertyChange("hideDefunctEntries", !hide, hide);
    }

    public boolean isHideDefunctEntries() {
        return getModel().isHideDefunctEntries();
    }

    /**
     * Does nothing if the new value is equal to current.
     */
    public void setHideDisabledEntries(boolean hide) {
        if (getModel().isHideDisabledEntries() == hide) {
            return;
        }
        getModel().setHideDisabledEntries(hide);
        firePropertyChange("hideDisabledEntries", !hide, hide);
    }

    public boolean isHideDisabledEntries() {
        return getModel().isHideDisabledEntries();
    }

    /**
     * Works on the view row from getSelectedRow directly, so no model conversion is needed;
     * nothing happens when no row is selected.
     */
    public void ensureSelectedRowVisible() {
        if (table.getSelectedRow() < 0) {
            return;
        }
        Rectangle rect = table.getCellRect(table.getSelectedRow(), 0, true);
        table.scrollRectToVisible(rect);
    }
}
