/*
 * Holds the entries behind DETable in two lists: every known entry, and the visible subset left
 * after the hide flags for DEFUNCT and DISABLED entries are applied. Row indices refer to the
 * visible list. Adding, removing and replacing update both lists and fire matching table events,
 * while toggling a hide flag rebuilds the visible list from the full one. Only the active-state
 * column is editable, and only while canEdit returns true. Enabling an entry first asks, through
 * the popup predicate, to turn other enabled entries sharing a structure keyword DEFUNCT, and any
 * state edit moves a NORMAL entry to CHANGED.
 */
package de.pellerio.tine.apps.adm;

import static de.pellerio.tine.apps.adm.DatabaseEntry.CLASSES;
import static de.pellerio.tine.apps.adm.DatabaseEntry.NAMES;
import static de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState.DEFUNCT;
import static de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState.DISABLED;

import de.pellerio.tine.apps.adm.DatabaseEntry.EntryActiveState;
import de.pellerio.tine.apps.adm.DatabaseEntry.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The table model is used by <code>DETable</code> in order to store the data entries and display in the table.
 */
public class DETableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;
    /**
     * Event type for state edits. It differs from TableModelEvent's standard INSERT, UPDATE and
     * DELETE values, so listeners can tell a state edit from ordinary updates.
     */
    public static final int STATUS_EVENT_TYPE = 2;

    /**
     * Every entry the model knows, including filtered ones; it is the source for reloadModel and
     * findEntries.
     */
    private List<DatabaseEntry> allDatabaseEntries;
    /**
     * Entries currently shown, in row order; all row-based methods index into this list.
     */
    private List<DatabaseEntry> databaseEntries;
    
    // Used for differentiating between same device servers located on different contexts.
    private String primaryContext;
    /**
     * Asked before other entries are turned DEFUNCT; a false result cancels the enable.
     */
    private final Predicate<Void> popup;
    /**
     * Both flags start true, so DEFUNCT and DISABLED entries are hidden until a setter turns that
     * off.
     */
    private boolean hideDefunctEntries = true;
    private boolean hideDisabledEntries = true;
    private final Supplier<Boolean> canEdit;

    public DETableModel(Predicate<Void> popup, Supplier<Boolean> canEdit) {
        super();
        databaseEntries = new ArrayList<>();
        allDatabaseEntries = new ArrayList<>();
        this.popup = popup;
        this.canEdit = canEdit;
    }

    void setCurrentPrimaryContext(String context) {
        this.primaryContext = context;
    }

    public void addDatabaseEntry(DatabaseEntry entry) {
        // Duplicates, judged by equals, are ignored. The hide flags are not checked here, so an
        // entry added this way is shown even if its state would be filtered, until the next
        // reload.
        if (!allDatabaseEntries.contains(entry) && !databaseEntries.contains(entry)) {
            int row = databaseEntries.size();
            databaseEntries.add(entry);
            allDatabaseEntries.add(entry);
            fireTableRowsInserted(row, row);
        }
    }

    public void addDatabaseEntries(List<DatabaseEntry> entries) {
        // Example: with 5 visible rows and 3 new entries of which 1 is hidden, the other 2 become
        // rows 5 and 6, and a single insert event for rows 5 to 6 is fired.
        int row = databaseEntries.size();
        int added = 0;
        for (DatabaseEntry entry : entries) {
            if (allDatabaseEntries.contains(entry) || databaseEntries.contains(entry)) {
                continue;
            }
            // Hidden entries are still recorded in the full list, so a later flag change can show
            // them.
            allDatabaseEntries.add(entry);
            if ((hideDefunctEntries && entry.getActiveState() == DEFUNCT)
                    || (hideDisabledEntries && entry.getActiveState() == DISABLED)) {
                continue;
            }
            databaseEntries.add(entry);
            added++;
        }
        if (added > 0) {
            fireTableRowsInserted(row, row + added - 1);
        }
    }

    /**
     * Rebuilds the visible list in the full list's order; the contains check keeps a duplicate in
     * the full list from showing twice. A full data-changed event is fired because any row may
     * have moved.
     */
    private void reloadModel() {
        databaseEntries.clear();
        for (DatabaseEntry entry : allDatabaseEntries) {
            if (!databaseEntries.contains(entry) && !(hideDefunctEntries && entry.getActiveState() == DEFUNCT)
                    && !(hideDisabledEntries && entry.getActiveState() == DISABLED)) {
                databaseEntries.add(entry);
            }
        }
        fireTableDataChanged();
    }

    public void removeDatabaseEntry(DatabaseEntry entry) {
        // Only visible entries can be removed; the row is read before removal, so the delete event
        // names the right row.
        if (databaseEntries.contains(entry)) {
            int row = databaseEntries.indexOf(entry);
            databaseEntries.remove(entry);
            allDatabaseEntries.remove(entry);
            fireTableRowsDeleted(row, row);
        }
    }

    public void removeAllDatabaseEntries() {
        databaseEntries.clear();
        allDatabaseEntries.clear();
        fireTableDataChanged();
    }

    /**
     * Returns the internal list itself, so callers see later changes, and changes they make fire
     * no table events.
     */
    public List<DatabaseEntry> getAllDatabaseEntries() {
        return allDatabaseEntries;
    }

    /**
     * Returns null for -1 or any index past the end, which callers treat as no entry.
     */
    public DatabaseEntry getDatabaseEntry(int index) {
        if (databaseEntries.size() > index && index > -1) {
            return databaseEntries.get(index);
        }
        return null;
    }

    /**
     * A negative index inserts at the top of the visible list; an index past the end is ignored.
     */
    private void setDatabaseEntry(int index, DatabaseEntry entry) {
        if (index < 0) {
            databaseEntries.add(0, entry);
        } else if (databaseEntries.size() > index) {
            databaseEntries.set(index, entry);
        }
    }

    int getDatabaseEntryIndex(DatabaseEntry entry) {
        return databaseEntries.indexOf(entry);
    }

    /**
     * If oldE is shown, newE takes its row and an update event follows. If oldE is not shown, newE
     * is inserted as row 0 regardless of the hide flags, with an insert event for row 0. In the
     * full list, newE likewise replaces oldE in place, or is prepended when oldE is unknown.
     */
    void replaceDatabaseEntries(DatabaseEntry oldE, DatabaseEntry newE) {
        int shownIndex = getDatabaseEntryIndex(oldE);
        setDatabaseEntry(shownIndex, newE);
        int index = allDatabaseEntries.indexOf(oldE);
        if (index < 0) {
            allDatabaseEntries.add(0, newE);
        } else if (allDatabaseEntries.size() > index) {
            allDatabaseEntries.set(index, newE);
        }

        if (shownIndex < 0) {
            fireTableRowsInserted(0, 0);
        } else {
            fireDatabaseEntryUpdated(newE);
        }
    }

    void fireDatabaseEntryUpdated(DatabaseEntry entry) {
        if (databaseEntries.contains(entry)) {
            int row = databaseEntries.indexOf(entry);
            fireTableRowsUpdated(row, row);
        }
    }

    @Override
    public int getColumnCount() {
        return NAMES.length;
    }

    @Override
    public int getRowCount() {
        return databaseEntries.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (databaseEntries == null) {
            return null;
        }
        if (databaseEntries.get(rowIndex) == null) {
            return null;
        }
        DatabaseEntry dbe = databaseEntries.get(rowIndex);
        // Column 0 is the entry index, 1 the active state, 2 the server, 3 the device name and 4
        // the property.
        if (columnIndex == 1) {
            return EntryActiveState.forFlag(dbe.getActive());
        } else if (columnIndex == 3) {
            return dbe.getDeviceName();
        } else if (columnIndex == 2) {
            // The server is shown bare when its context equals the primary context, and as
            // context/server otherwise; for example, context A with server S gives A/S. A null
            // primary context never matches, so every server then gets the prefix.
            if (dbe.getDeviceContext().equals(primaryContext)) {
                return dbe.getDeviceServer();
            } else {
                return dbe.getDeviceContext() + "/" + dbe.getDeviceServer();
            }
        } else if (columnIndex == 0) {
            return dbe.getIndex();
        } else if (columnIndex == 4) {
            return dbe.getDeviceProperty();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return CLASSES[columnIndex];
    }

    @Override
    public String getColumnName(int column) {
        return NAMES[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Evaluated on every edit attempt, so a change in permission takes effect immediately.
        return columnIndex == 1 && canEdit.get();
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (columnIndex == 1) {
            EntryActiveState state = (EntryActiveState) aValue;
            DatabaseEntry entry = databaseEntries.get(rowIndex);

            // Choosing the current state again changes nothing and fires no event.
            if (entry.getActiveState() == state) {
                // do not change anything if it's the same...
                return;
            }
            if (state == EntryActiveState.ENABLED) {
                // check that no two entries with the same keywords are active
                if (activateEntry(entry.getStructureData())) {
                    entry.setActive(state.getFlag());
                    // ADDED entries keep their status, so new entries stay distinguishable from
                    // edited ones.
                    if (entry.getStatus() == Status.NORMAL) {
                        entry.setStatus(Status.CHANGED);
                    }
                    fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex, STATUS_EVENT_TYPE));
                }
            } else {
                // nothing extra for others...
                entry.setActive(state.getFlag());
                if (entry.getStatus() == Status.NORMAL) {
                    entry.setStatus(Status.CHANGED);
                }
                fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex, STATUS_EVENT_TYPE));
            }
        }
    }

    /**
     * Case-insensitive substring search over the property, server and device name of visible
     * entries only.
     */
    public DatabaseEntry[] findKey(String key) {
        String upperKey = key.toUpperCase();
        return databaseEntries.stream()
                .filter(
                        dEntry -> dEntry.getDeviceProperty().toUpperCase().contains(upperKey)
                                || dEntry.getDeviceServer().toUpperCase().contains(upperKey)
                                || dEntry.getDeviceName().toUpperCase().contains(upperKey))
                .toArray(DatabaseEntry[]::new);
    }

    /**
     * Searches the full list, so hidden entries are found too. Results follow the order of the
     * requested indices, unmatched values are skipped, and a repeated value yields the entry
     * twice.
     */
    public DatabaseEntry[] findEntries(int[] entries) {
        List<DatabaseEntry> matches = new ArrayList<>();
        for (int i : entries) {
            allDatabaseEntries.stream().filter(e -> e.getIndex() == i).findFirst().ifPresent(matches::add);
        }
        return matches.toArray(new DatabaseEntry[matches.size()]);
    }

    /**
     * Scans visible ENABLED entries for any that share a non-empty keyword with the given
     * structure data. The popup is asked once, at the first conflict: refusing returns false
     * before anything changes, while accepting lets every later conflict be turned DEFUNCT without
     * asking again. The entry being enabled is not yet ENABLED, so it never conflicts with itself.
     */
    private boolean activateEntry(StructureEntry[] structureEntries) {
        boolean first = false;
        for (StructureEntry entry : structureEntries) {
            String keyword = entry.getKeyword();
            if (keyword.isEmpty()) {
                continue;
            }
            for (DatabaseEntry dEntry : databaseEntries) {
                if (dEntry.getActiveState() != EntryActiveState.ENABLED) {
                    continue;
                }
                for (StructureEntry sEntry : dEntry.getStructureData()) {
                    if (sEntry.getKeyword().equals(keyword)) {
                        if (!first) {
                            first = true;
                            if (!popup.test(null)) {
                                return false;
                            }
                        }
                        // Conflicting entries become DEFUNCT rather than DISABLED; even with
                        // hideDefunctEntries set, they stay visible until the next reload.
                        dEntry.setActive(EntryActiveState.DEFUNCT.getFlag());
                        if (dEntry.getStatus() == Status.NORMAL) {
                            dEntry.setStatus(Status.CHANGED);
                        }
                        fireDatabaseEntryUpdated(dEntry);
                        // One matching keyword is enough for an entry, so the scan moves on to the
                        // next entry.
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each change rebuilds the visible list and fires a full data change.
     */
    void setHideDefunctEntries(boolean hide) {
        hideDefunctEntries = hide;
        reloadModel();
    }

    boolean isHideDefunctEntries() {
        return hideDefunctEntries;
    }

    void setHideDisabledEntries(boolean hide) {
        hideDisabledEntries = hide;
        reloadModel();
    }

    boolean isHideDisabledEntries() {
        return hideDisabledEntries;
    }

}
