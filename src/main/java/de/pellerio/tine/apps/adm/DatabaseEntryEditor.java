/*
 * Provides the Swing panel that shows one database entry and edits it, with a button bar on top, a
 * property-name form in the middle and a structure (data output list) editor filling the rest.
 * Selecting a table row while not editing loads that entry into both sub-panels through
 * applyEntryToSubPanels. The NEW, CLONE, MCA and TWEAK buttons each build a working copy, push it
 * into the table and sub-panels and switch on edit mode. APPROVE validates the form, writes it
 * back into the working copy and adds or replaces it in the table, while CANCEL restores the entry
 * saved when editing began. The three mode flags and the selected, original and edited entries are
 * shared state that every edit path sets and that approve and cancel reset.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.archreqfrm.ArchiveRequestEntry;
import de.pellerio.tine.apps.common.ActionAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.DAQFltr;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DatabaseEntryEditor extends JPanel {

    private static final long serialVersionUID = 5466253469821766267L;

    private CloneDialog cloneDialog;
    private StructureEntryEditor structureEditor;
    private PropertyNameEditor propertyNameEditor;
    private ButtonPanel buttonPanel;

    private ADMEngine engine;

    /**
     * True between the start of an edit (new, clone, MCA, tweak, add from request) and its
     * approval or cancellation; while set, table selection changes are ignored and the property
     * form is enabled.
     */
    private boolean editMode = false;
    /**
     * Set by the new-entry paths so that cancelling prompts to save even when the working copy
     * equals the original.
     */
    private boolean addingMode = false;
    /**
     * When set, approving replaces originalEntry in the table instead of adding a new row.
     */
    private boolean tweakMode = false;

    /**
     * selectedEntry follows the table outside edit mode, originalEntry is the entry selected when
     * an edit began and is reselected on cancel, and editedEntry is the working copy shown in the
     * sub-panels that approval writes the form values into.
     */
    private DatabaseEntry selectedEntry, originalEntry, editedEntry;

    public DatabaseEntryEditor(final ADMEngine engine) {
        this.engine = engine;
        setLayout(new GridBagLayout());
        add(getButtonPanel(), Utilities.gbc(0, 0, 1, 1, 1d, 0d, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2));
        add(getPropertyNameEditor(), Utilities.gbc(0, 1, 1, 1, 1d, 0d, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0, 2, 2, 2));
        add(getStructureEntryEditor(), Utilities.gbc(0, 2, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 0, 2, 2, 2));
        // The listener receives the new lock data as a String array and recomputes the locked-out
        // state from it, and the line after sets the initial state so the bar is correct before
        // any lock event arrives.
        engine.getRemoteDBSelector().addPropertyChangeListener("accessLockData", e -> getButtonPanel().setLockedOut(!engine.getRemoteDBSelector().isLockingEnabled((String[])e.getNewValue())) );
        getButtonPanel().setLockedOut(!engine.getRemoteDBSelector().isLockingEnabled());
        // Starts disabled; setEnabled also turns the property form on only when edit mode is
        // active.
        setEnabled(false);
    }

    private ButtonPanel getButtonPanel() {
        if (buttonPanel == null) {
            // The check handed to the button panel returns true only when locking is enabled and
            // the database is currently locked; if locking is enabled but not held it shows a hint
            // and returns false, and with locking disabled it returns false without a message.
            buttonPanel = new ButtonPanel( () -> {
                //is locking enabled?
                if (engine.getRemoteDBSelector().isLockingEnabled()) {
                    if (engine.getRemoteDBSelector().isLocked()) {
                        return true; //ok to modify database entries
                    } else {
                        JOptionPane.showMessageDialog(this, "Please, lock the database before making any changes.", "Database Not Locked", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                return false;
            });
            buttonPanel.addActionListener(ActionAdapter.command("NEW", e -> newEntry() ));
            buttonPanel.addActionListener(ActionAdapter.command("CLONE", e -> cloneEntry() ));
            buttonPanel.addActionListener(ActionAdapter.command("MCA", e -> addMCAEntry() ));
            buttonPanel.addActionListener(ActionAdapter.command("TWEAK", e -> tweakEntry() ));
            buttonPanel.addActionListener(ActionAdapter.command("APPROVE", e -> addEntry() ));
            buttonPanel.addActionListener(ActionAdapter.command("CANCEL", e -> cancelEditing(true) ));
        }
        return buttonPanel;
    }

    private PropertyNameEditor getPropertyNameEditor() {
        if (propertyNameEditor == null) {
            propertyNameEditor = new PropertyNameEditor(engine);
            // Rewrites the structure keyword from the current server and property, but only while
            // some array size is still unallocated and no structure row is selected, so a row the
            // user is editing is never overwritten.
            Consumer<Void> updateKeyword = v -> {
                //if there is unallocated space left and structure entry editor is not currently being modified
                if (getStructureEntryEditor().getRemainingSize() > 0 && getStructureEntryEditor().getSelectedEntry() == null) {
                    //try to modify the keyword
                    getStructureEntryEditor().setKeyword(propertyNameEditor.getServer(), propertyNameEditor.getProperty());
                }
            };
            //when the property changes but not any other field, the keyword should change
            propertyNameEditor.addPropertyChangeListener("property", PropertyChangeListenerAdapter.s( s -> updateKeyword.accept(null) ));
            //when the size changes, the size of the structure panel changes too
            propertyNameEditor.addPropertyChangeListener("arraySize", PropertyChangeListenerAdapter.<Integer>p( (size) -> {
                // changeSize runs before setDataSize so the structure panel is resized with the
                // current format before the new total is recorded.
                getStructureEntryEditor().changeSize(size, propertyNameEditor.getFormat());
                getStructureEntryEditor().setDataSize(size);
            }));
            //when format changes, update structure entry editor
            propertyNameEditor.addPropertyChangeListener("format", PropertyChangeListenerAdapter.<TFormat>p( (format) -> {
                getStructureEntryEditor().setFormat(format);
                // For structure formats the per-row format selector is disabled, because the
                // struct definition fixes the row formats; the size is then recomputed with the
                // new format.
                getStructureEntryEditor().setFormatEnabled(!TFormat.isStructFormat(format.getValue()));
                getStructureEntryEditor().changeSize(propertyNameEditor.getArraySize(), format);
            }));
            // Reacts only while an entry is loaded in the editor; the four values arrive
            // positionally as String, Float, Float, String and are passed straight to the
            // structure editor.
            propertyNameEditor.addPropertyChangeListener(
                    "propertyValues",
                    PropertyChangeAdapter
                    .condition(c -> {return editedEntry != null;}, PropertyChangeListenerAdapter.<Object[]>p( (values) -> {
                                getStructureEntryEditor().setPropertyValues(
                                        (String)values[0],
                                        (Float)values[1],
                                        (Float)values[2],
                                        (String)values[3]
                                );
                                //cache the correct context for background tasks
                                String context = engine.getRemoteDBSelector().getSelectedContext();
                                engine.getExecutor().execute( () -> {
                                    String[] subs = null;
                                    try {
                                        // Tries three sources in turn and keeps the first non-null
                                        // result: archived subsystems for the context, then device
                                        // subsystems for the context, then device subsystems for
                                        // all contexts; an exception from the first lookup counts
                                        // as no result.
                                        subs = THistory.getArchivedSubsystems(context); //is subsystems data available in TDSdb?
                                    } catch (Exception e) {
                                        //left empty on purpose
                                    }
                                    if (subs == null) subs = TQuery.getDeviceSubsystems(context); //get subsystems from TNS for the specific context
                                    if (subs == null) subs = TQuery.getDeviceSubsystems(); //get subsystems from TNS irrespective of the specific context
                                    final String[] subsystems = subs;
                                    // The result is handed back to the event thread because Swing
                                    // components must only be updated there.
                                    SwingUtilities.invokeLater( () -> getStructureEntryEditor().setSubsystems(subsystems));
                                });
                            })));
        }
        return propertyNameEditor;
    }

    private StructureEntryEditor getStructureEntryEditor() {
        if (structureEditor == null) {
            structureEditor = new StructureEntryEditor();
        }
        return structureEditor;
    }

    /**
     * Forwards the filter definitions to the archive filter panel of the property form.
     */
    public void addFilters(DAQFltr filters[]) {
        getPropertyNameEditor().getFilterPanel().addFilters(filters);
    }

    /**
     * Keeps the engine, the structure editor and the property form in the same edit state; the
     * tweak, reload and keepInfo flags are only passed on to the property form.
     */
    public void setEditMode(boolean edit, boolean tweak, boolean reload, boolean keepInfo) {
        this.editMode = edit;
        this.engine.setEditMode(edit);
        getStructureEntryEditor().setEditMode(edit);
        getPropertyNameEditor().setEditMode(edit, tweak, reload, keepInfo);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getButtonPanel().setEnabled(enabled);
        getStructureEntryEditor().setEnabled(enabled);
        // The property form stays disabled outside edit mode even when the panel itself is
        // enabled.
        getPropertyNameEditor().setEnabled(enabled && editMode);
    }

    public void setSelectedEntry(DatabaseEntry entry) {
        // Ignored during editing so that a table selection made by the edit paths themselves, or
        // by the user, does not overwrite the working copy.
        if (editMode) return;
        this.selectedEntry = entry;
        getStructureEntryEditor().setFormatEnabled(true);
        applyEntryToSubPanels(selectedEntry, true, false, false, true);
    }

    /**
     * Loads entry into both sub-panels and makes it the working copy; null clears every field to
     * defaults. loadStructures additionally fetches structure data from the remote database,
     * clearAllButAlways keeps the current archive filter instead of the entry's, clearAllButOnce
     * clears the filter's once setting, and setHeartbeat copies the entry's heartbeat unchanged.
     */
    private void applyEntryToSubPanels(DatabaseEntry entry, boolean loadStructures, boolean clearAllButAlways, boolean clearAllButOnce, boolean setHeartbeat) {
        this.editedEntry = entry;
        //if we want to clear everything:
        if (entry == null) {
            // Clearing resets the form with the fixed format code used throughout as the empty
            // format, a heartbeat of 900 and index -1, and disables the tweak, clone and MCA
            // buttons since there is nothing to derive from.
            TFormat nullFormat = TFormat.valueOf((short)0xFF);
            getPropertyNameEditor().setValues("", "", "", "", 0, nullFormat);
            getPropertyNameEditor().setDataFormat(nullFormat);
            getPropertyNameEditor().setArchiveHeartbeat(900);
            getPropertyNameEditor().getFilterPanel().setString("");
            getPropertyNameEditor().setData("");
            getPropertyNameEditor().setStructureTag(null);
            getStructureEntryEditor().removeStructureEntries();
            getButtonPanel().setIndex(-1);
            getButtonPanel().enableTweakCloneButtons(false);
            getButtonPanel().enableADDMCANames(false);
        } else {
            getPropertyNameEditor().setValues(
                    entry.getDeviceContext(),
                    entry.getDeviceServer(),
                    entry.getDeviceName(),
                    entry.getDeviceProperty(),
                    entry.getDataLength(),
                    entry.getFormat());
            getPropertyNameEditor().setDataFormat(entry.getInputDataFormat());
            // Everything between setSuspended(true) and setSuspended(false) fills the form without
            // firing its change listeners, so the keyword, size and format handlers above do not
            // rewrite the structure editor half-way through loading.
            getPropertyNameEditor().setSuspended(true); //here, we do not want to trigger reactions from the property name editor
            if (!clearAllButAlways) getPropertyNameEditor().getFilterPanel().setString(entry.getArchive());  //here, set the archive filter
            if (clearAllButOnce) getPropertyNameEditor().getFilterPanel().clearAllButOnce(); //hope this does not do anything if it need not do anything
            getPropertyNameEditor().setData(entry.getInputData());
            getPropertyNameEditor().setStructureTag(entry.getDataInputOrTagName());
            getPropertyNameEditor().setPollingRate(entry.getPollingRate());
            // Without setHeartbeat, a heartbeat below 1800 is kept and anything else falls back to
            // 900; for example 600 stays 600 while 3600 becomes 900, and an exception while
            // reading it also gives 900.
            if (setHeartbeat) getPropertyNameEditor().setArchiveHeartbeat(entry.getHeartbeat()); else {
                int v = -1;
                try {v = entry.getHeartbeat();
                    if (v < 1_800) getPropertyNameEditor().setArchiveHeartbeat(entry.getHeartbeat()); else
                        getPropertyNameEditor().setArchiveHeartbeat(900);
                } catch (Exception e) {
                    getPropertyNameEditor().setArchiveHeartbeat(900);
                }
            }
            getButtonPanel().setIndex(entry.getIndex());
            getButtonPanel().enableTweakCloneButtons(true);
            // The MCA button is offered only when the property does not already end in ".nam" (any
            // case), the array length is not 1 and the once filter is not selected.
            getButtonPanel().enableADDMCANames(
                    !entry.getDeviceProperty().toLowerCase().endsWith(".nam") &&
                    entry.getDataLength() != 1 &&
                    !getPropertyNameEditor().getFilterPanel().isOnceSelected());
            getPropertyNameEditor().setSuspended(false); //and now "re-enable" it
            // Structure rows are set before changeSize so the remaining size is computed against
            // the loaded rows; the keyword is then filled in only if space is still unallocated.
            getStructureEntryEditor().setStructureEntries(entry.getStructureData());
            getStructureEntryEditor().changeSize(entry.getDataLength(), entry.getFormat());
            if (getStructureEntryEditor().getRemainingSize() > 0) {
                getStructureEntryEditor().setKeyword(entry.getDeviceServer(), entry.getDeviceProperty());
            }
            // The remote load finishes asynchronously, so its callback reapplies rows, size and
            // keyword on the event thread using the entry it was given rather than the one passed
            // in.
            if (loadStructures) engine.getRemoteDBSelector().loadStructureData(entry, e -> {
                SwingUtilities.invokeLater( () -> {
                    getStructureEntryEditor().setStructureEntries(e.getStructureData());
                    getStructureEntryEditor().changeSize(e.getDataLength(), e.getFormat());
                    if (getStructureEntryEditor().getRemainingSize() > 0) {
                        getStructureEntryEditor().setKeyword(e.getDeviceServer(), e.getDeviceProperty());
                    }
                });
            });
        }
    }

    /**
     * Builds a new entry from an archive request with a fresh index in the selected database
     * context and exactly one structure row taken from the request's keyword, size, units, limits,
     * tolerances, description and subsystem, then enters adding mode in the same order as
     * newEntry.
     */
    public void addEntry(ArchiveRequestEntry are) {
        //much like newEntry(), but slightly different
        //we basically want an entry with device specification as the one given by the ArchiveRequestEntry but without structure info apart for the only one entry explicitly given

        originalEntry = selectedEntry;

        DatabaseEntry entry = new DatabaseEntry(engine.nextIndex(), engine.getRemoteDBSelector().getSelectedContext());

        entry.setDeviceContext(are.getContext());
        entry.setDeviceServer(are.getServer());
        entry.setDeviceName(are.getDevice());
        entry.setDeviceProperty(are.getProperty());
        // The request's format name is turned into a format code and then into a TFormat, so the
        // entry and its single structure row share the same format object.
        entry.setFormat(TFormat.valueOf(TFormat.getFormatCode(are.getFormat())));
        entry.setDataLength(are.getSize());

        List<StructureEntry> structures = new ArrayList<>();
        StructureEntry se = new StructureEntry(
                are.getKeyword(),
                entry.getFormat(),
                are.getSize(),
                are.getUnits(),
                (float)are.getMax(),
                (float)are.getMin(),
                (float)are.getAbsoluteTolerance(),
                (float)are.getRelativeTolerance(),
                "",
                1f,0f,
                are.getDescription(),
                "","",
                are.getSubsystem()
                );
        structures.add(se);
        entry.setStatus(DatabaseEntry.Status.ADDED);
        entry.setStructureData(structures);
        entry.setStructure("");
        entry.setHeartbeat(900);

        addingMode = true;

        engine.getTable().setSelectedDatabaseEntry(entry, true);
        // The entry's archive filter is not applied; the filter panel is instead cleared except
        // for the always and HRT settings.
        applyEntryToSubPanels(entry, false, true, false, false);
        getPropertyNameEditor().getFilterPanel().clearAllButAlwaysAndHRT();
        setEditMode(true, false, true, false);
        getButtonPanel().add();
        getButtonPanel().setApplyEnabled(true);

    }

    /**
     * Starts a blank new entry whose device fields are copied from the selected entry, or from the
     * first table entry when nothing is selected, so the user only edits what differs; structure
     * rows and structure name start empty and the heartbeat at 900.
     */
    private void newEntry() {

        originalEntry = selectedEntry;

        DatabaseEntry entry = new DatabaseEntry(engine.nextIndex(), engine.getRemoteDBSelector().getSelectedContext());

        //use a default entry if any in order to fill some fields in automatically (a cheat)
        DatabaseEntry e = selectedEntry;
        // With an empty table and no selection, the device fields stay at the defaults of a fresh
        // DatabaseEntry.
        if (e == null && engine.getTable().getAllDatabaseEntries().size() > 0)
            e = engine.getTable().getDatabaseEntry(0); //use first entry if there is no selected entry (obviously the selected entry should be null)

        //now try to fill some of the fields in
        if (e != null) {
            entry.setDeviceContext(e.getDeviceContext());
            entry.setDeviceServer(e.getDeviceServer());
            entry.setDeviceName(e.getDeviceName());
            entry.setDeviceProperty(e.getDeviceProperty());
            entry.setFormat(e.getFormat());
            entry.setDataLength(e.getDataLength());
            entry.setDataInputOrTagName(e.getDataInputOrTagName());
            entry.setInputDataFormat(e.getInputDataFormat());
        }

        entry.setStatus(DatabaseEntry.Status.ADDED);
        entry.setStructureData(new ArrayList<>()); //clear structure data
        entry.setStructure("");
        entry.setHeartbeat(900);

        addingMode = true;

        engine.getTable().setSelectedDatabaseEntry(entry, true);
        applyEntryToSubPanels(entry, false, true, false, false);
        getPropertyNameEditor().getFilterPanel().clearAllButAlwaysAndHRT();
        setEditMode(true, false, true, false);
        getButtonPanel().add();
        getButtonPanel().setApplyEnabled(true);
    }

    /**
     * Copies the selected entry with a new index and ADDED status, derives a free structure name,
     * and asks the user through the clone dialog for new server, device and property names and a
     * keyword pattern; cancelling the dialog leaves the editor untouched because nothing has been
     * pushed to the table yet.
     */
    private void cloneEntry() {
        if (selectedEntry == null) return;
        originalEntry = selectedEntry;
        DatabaseEntry entry = originalEntry.clone();

        // change status always
        entry.setStatus(DatabaseEntry.Status.ADDED);
        // always new index
        entry.setIndex(engine.nextIndex());

        // The copy's active flag is set to DEFUNCT when the original has any non-zero active value
        // and to ENABLED otherwise; it becomes ENABLED when both dialog patterns are given.
        if (originalEntry.getActive() != 0) entry.setActive(DatabaseEntry.EntryActiveState.DEFUNCT.getFlag());
        else entry.setActive(DatabaseEntry.EntryActiveState.ENABLED.getFlag());

        //structures not tied to device names, so clone
        entry.setStructure(getNewStructure(originalEntry.getStructure(), originalEntry));

        entry.setStatus(DatabaseEntry.Status.ADDED);

        //get a new keyword from the user
        getCloneDialog().setNames(entry.getDeviceServer(), entry.getDeviceName(), entry.getDeviceProperty());
        getCloneDialog().setKeywordExample(entry.getKeywordExample());
        getCloneDialog().setCurrentPattern(entry.getKeywordExample());
        // The suggested pattern is the next keyword, as built by getNewKeyword, that no table
        // entry uses as its keyword example.
        getCloneDialog().setNewPattern(getNewKeyword(entry.getKeywordExample()));

        if (!getCloneDialog().showDialog()) return; //canceled?

        entry.setDeviceServer(getCloneDialog().getServerName());
        entry.setDeviceName(getCloneDialog().getDeviceName());
        entry.setDeviceProperty(getCloneDialog().getPropertyName());

        if (getCloneDialog().getCurrentPattern() != null && getCloneDialog().getNewPattern() != null) {
            // updateEntry applies the current-to-new keyword pattern to the copy's keywords.
            entry.updateEntry(getCloneDialog().getCurrentPattern(), getCloneDialog().getNewPattern());
            entry.setActive(DatabaseEntry.EntryActiveState.ENABLED.getFlag());
        }

        //to make sure things make sense
        entry.setStructure(getNewStructure(originalEntry.getStructure(), originalEntry));

        engine.getTable().setSelectedDatabaseEntry(entry, true);
        applyEntryToSubPanels(entry, false, false, false, true);
        setEditMode(true, false, true, true);
        getButtonPanel().add();
        getButtonPanel().setApplyEnabled(true);
    }

    /**
     * Edits a copy of the selected entry in place: its index is kept, and its status stays ADDED
     * for an entry not yet saved or becomes CHANGED otherwise, and tweakMode makes approval
     * replace the original row.
     */
    private void tweakEntry() {
        if (selectedEntry == null) return;
        originalEntry = selectedEntry;
        DatabaseEntry entry = selectedEntry.clone();
        entry.setStatus((entry.getStatus() == DatabaseEntry.Status.ADDED) ? DatabaseEntry.Status.ADDED : DatabaseEntry.Status.CHANGED);
        tweakMode = true;

        engine.getTable().setSelectedDatabaseEntry(entry, true);
        applyEntryToSubPanels(entry, false, false, false, true);
        setEditMode(true, true, false, false);
        getButtonPanel().tweak();
        getButtonPanel().setApplyEnabled(true);
    }

    /**
     * Creates a companion entry for the selected one with a new index, ".NAM" appended to the
     * property and to all keywords, every row set to one fixed format, and the input data format
     * set to the empty format code.
     */
    private void addMCAEntry() {
        if (selectedEntry == null) return;
        originalEntry = selectedEntry;

        DatabaseEntry entry = originalEntry.clone();
        entry.setIndex(engine.nextIndex());
        entry.setStatus(DatabaseEntry.Status.ADDED);

        entry.appendToKeywords(".NAM");
        entry.setDeviceProperty(entry.getDeviceProperty() + ".NAM");

        // getNewStructure returns null when the original has no structure name, and in that case
        // the original name is reused as is.
        entry.setStructure(getNewStructure(originalEntry.getStructure(), originalEntry)); //maybe it will generate new structure, but let's not worry this
        String s = entry.getStructure();
        if (s == null) {
            entry.setStructure(originalEntry.getStructure());
        } else {
            // The ".NAM" suffix is inserted before a ".csv" extension, then made unique; for
            // example "mag.csv" becomes "mag.NAM.csv", and if that is taken getNewStructure tries
            // "mag.NAM1.csv", then "mag.NAM2.csv".
            int idx = s.toLowerCase().indexOf(".csv");
            if (idx > 0) s = s.substring(0, idx);
            s += ".NAM";
            if (idx > 0) s += ".csv";
            entry.setStructure(getNewStructure(s, entry));
        }
        entry.setFormatToAll(TFormat.valueOf((short)0x24));
        entry.setInputDataFormat(TFormat.valueOf((short)0xFF)); //default data type

        engine.getTable().setSelectedDatabaseEntry(entry, true);
        // Unlike the other paths this clears the filter's once setting, and the MCA button is
        // refreshed with the other buttons on approve or cancel.
        applyEntryToSubPanels(entry, false, false, true, true);
        setEditMode(true, false, false, false);
        getButtonPanel().add();
        getButtonPanel().setApplyEnabled(true);
    }

    /**
     * With prompt set, asks whether to save when the working copy differs from the original or a
     * new entry is being added. Yes runs addEntry and stops here, so a validation failure there
     * keeps edit mode; Cancel keeps editing, and No falls through to discard.
     */
    private void cancelEditing(boolean prompt) {
        if (prompt && ((editedEntry != null && !editedEntry.equals(originalEntry)) || addingMode)) {
            int o = JOptionPane.showConfirmDialog(this, "The selected entry has changed. Would you like to save it?", "Are You Sure", JOptionPane.YES_NO_CANCEL_OPTION);
            if (o == JOptionPane.YES_OPTION) {
                addEntry();
                return;
            } else if (o == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        addingMode = false;
        tweakMode  = false;
        setEditMode(false, false, false, false);
        // The form is reloaded from selectedEntry before the table reselects originalEntry,
        // because setSelectedEntry ignores changes while edit mode is on.
        applyEntryToSubPanels(selectedEntry, true, false, false, true);
        engine.getTable().setSelectedDatabaseEntry(originalEntry, true);
        getButtonPanel().normal();
        getButtonPanel().enableTweakCloneButtons(engine.getTable().getTable().getSelectedRow() >= 0);
        getButtonPanel().enableADDMCANames(
                originalEntry != null && //need to check because of use of formula
                !originalEntry.getDeviceProperty().toLowerCase().endsWith(".nam") &&
                originalEntry.getDataLength() != 1);
    }

    /**
     * Validates the form, copies every form field into editedEntry and then adds it to the table,
     * or replaces originalEntry with it in tweak mode; any failed check returns early with edit
     * mode still on.
     */
    private void addEntry() {
        if (editedEntry == null) {
            return; //get out quickly when there is nothing to do
        }

        int size = Integer.valueOf(getPropertyNameEditor().getArraySize());
        // A size of zero offers OK or Cancel: Cancel discards the edit without a prompt, while OK
        // just returns so the user can fix the size.
        if (size == 0) {
            if (JOptionPane.showConfirmDialog(this, "ArraySize can not be 0. Fix error or cancel changes.", "Array Size Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION) {
                cancelEditing(false);
                return;
            }
            return;
        }
        // The structure rows must use up exactly the array size; any remaining amount, positive or
        // negative, blocks approval.
        size = getStructureEntryEditor().getRemainingSize();
        if (size != 0) {
            JOptionPane.showMessageDialog(this, "Sum of sizes in Data Output List does not match Array Size.\nFix error or cancel changes.", "Array Size Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (editedEntry != null) {

            String data = getPropertyNameEditor().getData();
            // Every whitespace character other than a newline is replaced by a newline, so "1
            // 2\t3" is stored as "1\n2\n3"; the replacement is one character for one, so the loop
            // index stays valid.
            for (int i = 0 ; i < data.length() ; i++) {
                char c = data.charAt(i);
                if (Character.isWhitespace(c) && c != '\n') data = data.replace(c, '\n');
            }
            editedEntry.setDataLength(propertyNameEditor.getArraySize());
            editedEntry.setFormat(propertyNameEditor.getFormat());
            editedEntry.setDeviceProperty(propertyNameEditor.getProperty());
            editedEntry.setDeviceServer(propertyNameEditor.getServer());
            String tag = propertyNameEditor.getStructureTag();
            // A null structure tag keeps the tag the entry already had.
            if (tag != null) editedEntry.setDataInputOrTagName(tag);
            editedEntry.setInputData(data);
            editedEntry.setInputDataFormat(getPropertyNameEditor().getDataFormat());
            editedEntry.setHeartbeat(getPropertyNameEditor().getArchiveHeartbeat());
            editedEntry.setPollingRate(getPropertyNameEditor().getPollingRate());
            editedEntry.setDeviceContext(getPropertyNameEditor().getContext());
            editedEntry.setDeviceName(getPropertyNameEditor().getDevice());
            editedEntry.setArchiveOnRecord(getPropertyNameEditor().getFilterPanel().getMask());
            editedEntry.setStructureData(getStructureEntryEditor().getStructureEntries());

            // entryExists returns the index of a matching table entry or a negative value, and
            // approval is refused while a duplicate exists.
            int index = engine.entryExists(editedEntry);
            if (index >= 0) {
                JOptionPane.showMessageDialog(this, "The new entry is the same as one of the other entries in the table (entry #"+index+").", "Entry Duplicated Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        if (this.tweakMode) {
            engine.getTable().replaceDatabaseEntries(originalEntry, editedEntry);
        } else {
            engine.getTable().addDatabaseEntry(editedEntry);
        }

        addingMode = false;
        tweakMode  = false;
        // Edit mode is cleared before the entry is reloaded and reselected, so setSelectedEntry is
        // no longer ignored and the panels show the saved state.
        setEditMode(false, false, false, false);
        engine.getTable().fireDatabaseEntryUpdated(editedEntry);
        applyEntryToSubPanels(editedEntry, true, false, false, true);
        engine.getTable().setSelectedDatabaseEntry(editedEntry, true);
        getButtonPanel().normal();
        getButtonPanel().enableTweakCloneButtons(engine.getTable().getTable().getSelectedRow() >= 0);
        getButtonPanel().enableADDMCANames(
                editedEntry != null && //need to check because of use of formula
                !editedEntry.getDeviceProperty().toLowerCase().endsWith(".nam") &&
                editedEntry.getDataLength() != 1);
        // Marks the database as modified only after the entry has actually been stored.
        engine.setDatabaseChanged(true);
    }


    /**
     * Starts from the keyword after oldKeyword and keeps stepping until no table entry has it as
     * its keyword example; for example, "temp3" gives "temp4", or "temp5" when "temp4" is taken.
     */
    private String getNewKeyword(String oldKeyword) {
        if (oldKeyword == null) return null;
        //is there some sort of way to determine whether there is a new keyword manually or automatically?

        //all entries
        DatabaseEntry[] entries = engine.getAllDatabaseEntries();

        String newKeyword = getNextKeyword(oldKeyword);

        while (true) {
            String newKey = newKeyword; //need this for Lambda

            if (!Arrays.stream(entries)
                    .map(e -> e.getKeywordExample())
                    .anyMatch(newKey::equals))
                break;

            newKeyword = getNextKeyword(newKeyword);
        }

        return newKeyword;
    }

    /**
     * Returns a structure name ending in ".csv" that no other entry uses, compared with and
     * without the extension and ignoring case; currentEntry is excluded from the comparison.
     * "pump.csv" stays "pump.csv" if free, otherwise it becomes "pump1.csv", "pump2.csv" and so
     * on; null or empty input gives null.
     */
    private String getNewStructure(String oldKeyword, DatabaseEntry currentEntry) {
        if (oldKeyword == null || oldKeyword.isEmpty()) return null;

        DatabaseEntry[] entries = engine.getAllDatabaseEntries();
        String newKeyword;
        if (oldKeyword.toLowerCase().endsWith(".csv")) newKeyword = oldKeyword.substring(0, oldKeyword.length() - 4); else newKeyword = oldKeyword;

        while (true) {

            //need these two variables for Lambda
            oldKeyword = newKeyword + ".csv"; //string was already modified to remove .csv (if at the end of the keyword)
            String newKey = newKeyword;
            String oldKey = oldKeyword;

            if (!Arrays.stream(entries)
                    .filter(e -> e != currentEntry) //for some reason if e == currentEntry and we do not filter out, then become removed (seems... not possible?)
                    .map(e -> e.getStructure())
                    .anyMatch(e -> newKey.equalsIgnoreCase(e) || oldKey.equalsIgnoreCase(e))) { //maybe not the best test
                break;
            }

            newKeyword = getNextKeyword(newKeyword);
        }

        return newKeyword + ".csv";
    }

    /**
     * Finds the run of trailing digits and increments it, appending 1 when there is none: "abc7"
     * gives "abc8", "abc09" gives "abc10" (leading zeros are dropped), "abc" gives "abc1" and "42"
     * gives "43".
     */
    private static String getNextKeyword(String oldKeyword) {
        //with each click, increment the last digits of the keyword, e.g. xxx3
        int i;
        for (i = oldKeyword.length() - 1 ; i > -1 ; i--)
            if (!Character.isDigit(oldKeyword.charAt(i)))
                break;

        String s = "";
            int number = 0;
        if (i == oldKeyword.length() - 1) {
            //means parse couldn't find a numeric part from the end of the keyword (oldKeyword)
            s = oldKeyword;
        } else if (i >= 0) {
            s = oldKeyword.substring(0, i + 1);
            number = Integer.parseInt(oldKeyword.substring(i + 1));
        } else if (i == -1) {
            number = Integer.parseInt(oldKeyword);
        }

        number++;

        return s + String.valueOf(number);
    }

    /**
     * The dialog is created once, positioned relative to this panel and then reused, so its fields
     * are reset by cloneEntry before every showing.
     */
    private CloneDialog getCloneDialog() {
        if (cloneDialog == null) {
            cloneDialog = new CloneDialog();
            cloneDialog.setLocationRelativeTo(this);
        }
        return cloneDialog;
    }

}
