/*
 * Backs an alarm database manager window: it holds the contexts, alarm records, alarm systems,
 * device servers and alarm definitions the UI shows, and announces each change with a named
 * property change event. Choosing a navigation context loads that context's alarm systems,
 * subsystems, device servers, archive contexts and record list on the executor. Choosing a record
 * loads its device server's alarm definitions, action items and extra alarm systems. Edits build
 * up in alarmRecords and deletedRecords until writeAllToServer sends the whole list, asks the
 * server to reload, then writes each record's changed action items and extra systems. Errors are
 * shown in JOptionPane dialogs or passed to reportException.
 */
package de.pellerio.tine.apps.alarmdbm;

import de.pellerio.tine.addrUtils.TFecEntry;
import de.pellerio.tine.alarmUtils.CasAction;
import de.pellerio.tine.alarmUtils.CasDb;
import de.pellerio.tine.alarmUtils.TAlarmDataBase;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmStockAlarm;
import de.pellerio.tine.types.NAME16II;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class AlarmDatabaseManagerEngine  extends AbstractApplicationService {
    /**
     * Edit state of the record editor; recordEditMode stays null until setRecordEditMode first
     * sets it.
     */
    public enum RecordEditMode { DISABLED, EDIT, ADD };

    private Window application;
    /**
     * Navigation contexts come from the alarm server context list; record contexts come from the
     * full TQuery context list. Both are kept sorted case-insensitively by their setters.
     */
    private String[] navigationContexts = new String[0];
    private String[] recordContexts = new String[0];
    private String selectedNavigationContext = "";
    /**
     * Follows the navigation context when that changes, and switches to a record's own context
     * when a record from another context is selected.
     */
    private String selectedRecordContext = "";
    /**
     * Working list edited by the UI; deletedRecords keeps removed records so the next write can
     * still send them to the server.
     */
    private List<AlarmRecord> alarmRecords = new ArrayList<>();
    private List<AlarmRecord> deletedRecords= new ArrayList<>();;
    /**
     * Record count at the last load, compared with the current size to detect additions and
     * removals.
     */
    private int numberOfAlarmRecords;
    private AlarmRecord selectedAlarmRecord = new AlarmRecord();
    /**
     * Code-to-name and name-to-code views of the same alarm systems, always cleared and refilled
     * together in setAlarmSystems.
     */
    private Map<Integer, String> alarmSystemsKV = new HashMap<>();
    private Map<String, Integer> alarmSystemsVK = new HashMap<>();
    private String[] subsystems = new String[0];
    private String[] deviceServers = new String[0];
    /**
     * Filled by setDeviceServers on an executor task and read by getAlarmLevelForServer.
     */
    private Map<String, ServerQuery> serverQueries = Collections.synchronizedMap(new HashMap<>());
    private String[] archiveContexts = new String[0];
    /**
     * Sorted definitions for the selected server, with the stock definitions and the 998 and 999
     * entries included; setActionsForAlarmRecord matches action codes against this array.
     */
    private AlarmDefinition[] alarmDefinitions = new AlarmDefinition[0];
    private boolean showExpertConfiguration = false;
    private String selectedServer;
    private RecordEditMode recordEditMode;
    
    public AlarmDatabaseManagerEngine(Window application) {
        this.application = application;
    }

    /**
     * Asks the server to reload the database of the selected navigation context. Only a completion
     * code of 0 returns true, after a six-second wait. A nonzero code, an IOException or an
     * interruption returns false. The state stays LOADING_DATA in every outcome, so the caller
     * must set the final state.
     */
    private boolean restartAndReloadDb() {
        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Reloading database on server ...");
		
        try {
            int cc = TAlarmDataBase.reloadDataBase(selectedNavigationContext);
            if(cc == 0){
                // give some time to the server to restart
                Thread.sleep(6000);
                getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Database reloaded.");
                return true;
            }

            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Database reloading failed.");

        } catch (IOException e) {
            reportException(e);
            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Database reload failed: " + e.getMessage());
        } catch (InterruptedException e) {
            reportException(e);
            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Database reloaded: " + e.getMessage());
        }

        return false;
    }

    public void writeAllToServer() {
        // The status is set here on the calling thread so the UI shows it at once, and set again
        // inside the task.
        getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Writing data to server ...");

        getExecutorService().execute(() -> {
	    	getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Writing data to server ...");

            // The write and its dialogs run on the executor thread, so the caller returns before
            // anything reaches the server.
            boolean written = writeAlarmRecordsToServer();

            if (written) {
                getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Data written to server.");
                // Show a message using JOptionPane
                int ans = JOptionPane.showConfirmDialog(application,
                        "Data successfully written. Would you like to reload from the server?",
                        "Data Written",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (ans == JOptionPane.YES_OPTION) {
                    // Runs inline because this code is already on a worker thread; the reload's
                    // finally block returns the state to NORMAL.
                    loadContextRelatedData(false);
                } else {
                    getStateMachine().setState(State.ApplicationState.NORMAL, "Data written to server.");
                }
            } else {
                getStateMachine().setState(State.ApplicationState.NORMAL, "Failed to write the data.");
            }
        });
    }

    /**
     * Writes only when something changed: the size differs from the loaded count, a record reports
     * a change, or records were deleted. Example: 10 records are loaded, one is added and one
     * removed; the size is still 10, but deletedRecords holds 1, so the write goes ahead. When no
     * check fires, the early return also skips the action item and extra system writes below.
     */
    private boolean writeAlarmRecordsToServer() {
        boolean shouldWrite = false;
        if (alarmRecords.size() != numberOfAlarmRecords) {
            shouldWrite = true;
        }

        // chech if any of the alarms has any changes
        if (!shouldWrite) {
            for (AlarmRecord r : alarmRecords) {
                if (r.isChanged()) {
                    shouldWrite = true;
                    break;
                }
            }
        }

        // check for deleted records
        if (!shouldWrite) {
            shouldWrite = deletedRecords.size() > 0;
        }

        // no changes have been made, no need to write stuff
    	if(!shouldWrite)
    		return true;

        String context = getSelectedNavigationContext();
        int ans = JOptionPane.NO_OPTION;
        try {
            if (shouldWrite) {
                // Live records fill the first slots and deleted records follow at offset
                // alarmRecords.size(), so one setServerList call carries both. For example, 5 live
                // and 2 deleted records give an array of 7, with the deleted ones at indices 5 and
                // 6.
                CasDb[] data = new CasDb[alarmRecords.size() + deletedRecords.size()];
                for (int i = 0; i < alarmRecords.size(); i++) {
                    AlarmRecord r = alarmRecords.get(i);
                    data[i] = r.toCasDb();
                }

                int offset = alarmRecords.size();
                for (int i = 0; i < deletedRecords.size(); i++) {
                    AlarmRecord r = deletedRecords.get(i);
                    data[offset + i] = r.toCasDb();
                }

                // ans is reset to NO on each pass, so the loop repeats only when a link timeout
                // occurs and the user answers YES. A nonzero completion code shows a message and
                // returns false.
                do {
                    ans = JOptionPane.NO_OPTION;
                    try {
                        // The list must be accepted (code 0) before the reload is requested; a
                        // failed reload aborts the whole write.
                        int cc = TAlarmDataBase.setServerList(getSelectedNavigationContext(), data);
                        if (cc != 0) {
                            JOptionPane.showMessageDialog(application,
                                    "Could not write alarm record list for " + getSelectedNavigationContext() +
                                            ". Error: (" + cc + ")" + TErrorList.getErrorString(cc),
                                    "Error", JOptionPane.ERROR_MESSAGE);
                            return false;
                        } else if (!restartAndReloadDb()) {
                            JOptionPane.showMessageDialog(application,
                                    "Failed to reload the database.",
                                    "Error", JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    } catch (IOException e) {
                        // Only IOExceptions whose message contains "link timeout" can be retried,
                        // and only with the user's consent. Any other IOException is rethrown to
                        // the outer catch, which reports it and returns false.
                        if (e.getMessage().contains("link timeout")) {
                            ans = JOptionPane.showConfirmDialog(application,
                                    "Timeout ocurred while writing alarm record list.\nWould you like to retry?",
                                    "Error",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.ERROR_MESSAGE);

                            if (ans != JOptionPane.YES_OPTION) {
                                return false;
                            }
                        } else {
                            throw e;
                        }
                    }

                } while (ans == JOptionPane.YES_OPTION);
            }

            // write changed action items and extra alarm systems of each record to the server
            for (AlarmRecord r : alarmRecords) {
                if (r.areActionItemsChanged()) {
                    if (!writeActionItemsToServer(context, r)) {
                        return false;
                    }
                }
                if (r.areExtraSystemsChanged()) {
                    if (!writeExtraAlarmSystemsToServer(r)) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            reportException(e);
            return false;
        }

        return true;
    }

    /**
     * Converts the record's action items and writes them through the navigation context. The
     * device server is addressed by its bare name when the record's context matches the navigation
     * context, ignoring case. Otherwise it becomes "server@context"; for example, server S in
     * context B, viewed from navigation context A, is written as "S@B". A nonzero code shows an
     * error and returns false. A link timeout is retried while the user answers YES, and other
     * IOExceptions propagate to the caller.
     */
    private boolean writeActionItemsToServer(String context, AlarmRecord record) throws IOException {
        ActionItem[] original = record.getActionItems();
        CasAction[] data = new CasAction[original.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = original[i].toCasAction();
        }

        int ans = JOptionPane.NO_OPTION;
        while (true) {
        	ans = JOptionPane.NO_OPTION;
        	try {
        		int cc = 0;
        		if(context.equalsIgnoreCase(record.getContext()))
        			cc = TAlarmDataBase.setActionList(context, record.getDeviceServer(), data);
        		else
        			cc = TAlarmDataBase.setActionList(context, record.getDeviceServer() + "@" + record.getContext(), data);
        		if(cc == 0){
        			return   true;
        		}else {
        			JOptionPane.showMessageDialog(application,
        					"Could not write action items for record " + record +
        					". Error: " + TErrorList.getErrorString(cc)  + "(" + cc + ")",
        					"Error", JOptionPane.ERROR_MESSAGE);
        			return false;
        		}

        	} catch (IOException e) {
        		if (e.getMessage().contains("link timeout")) {
        			ans = JOptionPane.showConfirmDialog(application,
        					"Timeout ocurred while writing the action list for record " + record + ".\nWould you like to retry?",
        					"Error",
        					JOptionPane.YES_NO_OPTION,
        					JOptionPane.ERROR_MESSAGE);

        			if (ans != JOptionPane.YES_OPTION) {
        				return false;
        			}
        		} else {
        			throw e;
        		}
        	}
        }
    }

    private boolean writeExtraAlarmSystemsToServer(AlarmRecord record) throws IOException {
        String ctx = record.getContext();
        String ds = record.getDeviceServer();
        int[] es = record.getExtraAlarmSystemsForWriting();

        int ans = JOptionPane.NO_OPTION;
        while (true) {
            try {
                int cc = TAlarmDataBase.setAlarmSystemCodeList(ctx, ds, es);
                if(cc == 0){
                    return   true;
                }else {
                    JOptionPane.showMessageDialog(application,
                            "Could not write extra alarm systems for record " + record +
                                    ". Error: " + TErrorList.getErrorString(cc)  + "(" + cc + ")",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } catch (IOException e) {
                if (e.getMessage().contains("link timeout")) {
                    ans = JOptionPane.showConfirmDialog(application,
                            "Timeout ocurred while writing extra alarm systems for record " + record + ".\nWould you like to retry?",
                            "Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE);

                    if (ans != JOptionPane.YES_OPTION) {
                        return false;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    public void loadAllContexts(){
    	// Record contexts are set before navigation contexts, each firing its own event only if
    	// its list changed.
    	getExecutorService().execute(() -> {
    		setRecordContexts(TQuery.getContexts());
    		setNavigationContexts(TAlarmSystem.getAlarmServerContexts());
    	});
    }

    /**
     * Sorting happens in place before the comparison, so a list that comes back unchanged in a
     * different order fires no event. A null list is stored as is; the getter turns it into an
     * empty array.
     */
    private void setNavigationContexts(String[] contexts) {
        if (contexts != null) {
            Arrays.sort(contexts, String.CASE_INSENSITIVE_ORDER);
        }

        if (Arrays.equals(navigationContexts, contexts)) {
            return;
        }

        String[] oldVal = navigationContexts;
        navigationContexts = contexts;
        firePropertyChange("navigationContexts", oldVal, contexts);
    }

    private void setRecordContexts(String[] contexts) {
        if (contexts != null) {
            Arrays.sort(contexts, String.CASE_INSENSITIVE_ORDER);
        }

        if (Arrays.equals(recordContexts, contexts)) {
            return;
        }

        String[] oldVal = recordContexts;
        recordContexts = contexts;
        firePropertyChange("recordContexts", oldVal, contexts);
    }

    /**
     * Replaces a stored null with an empty array so callers never get null.
     */
    public String[] getNavigationContexts() {
        if (navigationContexts == null) {
            navigationContexts = new String[0];
        }
        return navigationContexts;
    }

    public String[] getRecordContexts() {
        if (recordContexts == null) {
            recordContexts = new String[0];
        }
        return recordContexts;
    }

    /**
     * Sets the record context to the same value and starts an asynchronous load, then fires the
     * event before that load finishes. A null context never counts as equal, so passing null
     * always triggers a reload.
     */
    public void setSelectedNavigationContext(String context) {
        if (context != null && context.equals(selectedNavigationContext)) {
            return;
        }

        String oldVal = selectedNavigationContext;
        selectedNavigationContext = context;
        selectedRecordContext = context;

        loadContextRelatedData(true);

        firePropertyChange("selectedNavigationContext", oldVal, selectedNavigationContext);
    }

    /**
     * Reloads the current context without the equality check in setSelectedNavigationContext.
     */
    public void reselectContext() {
        loadContextRelatedData(true);
    }

    private void loadContextRelatedData(boolean separateThread) {
        loadContextRelatedData(selectedNavigationContext, separateThread);
    }

    private void loadContextRelatedData(String context, boolean separateThread) {
        loadContextRelatedData(context, separateThread, true);
    }

    /**
     * With loadRecords false, the alarm systems and the record list stay as they are, but
     * subsystems, device servers with their queries, and archive contexts are always refreshed. An
     * IOException shows a dialog and any other exception is reported. In every case the finally
     * block sets the state to NORMAL, even when the load stops part way.
     */
    private void loadContextRelatedData(String context, boolean separateThread, boolean loadRecords) {
        Runnable r = () -> {
            try {
                getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading context data ...");

                // there are situations where we know that no alarm records change between contexts
                // i.e. changing the record/navigation context. For these cases we do not really need to load alarm records
                if (loadRecords) {
                    try {
                        setAlarmSystems(TAlarmSystem.getAlarmSystemsMap(context, true));
                    } catch (UnresolvedAddressException e) {
                        // An unresolvable alarm server empties the alarm system maps instead of
                        // aborting the rest of the load.
                        setAlarmSystems(null);
                    }
                }

                setSubsystems(TQuery.getDeviceSubsystems(context));

                // All server queries of the context are fetched and kept for alarm level lookups
                // by server name.
                ServerQuery[] queries = TQuery.getServersEx(context, "ALL", "ALL");
                setDeviceServers(TQuery.getDeviceServers(context), queries);
                setArchiveContexts(TEventArchive.getArchiveContexts(context));

                if (loadRecords) {
                    // Replaces the working list, which discards unsaved edits and pending
                    // deletions.
                    setAlarmRecords(TAlarmDataBase.getServerList(context));
                }
            } catch(IOException e){
                JOptionPane.showMessageDialog(getApplication(),
                        "Alarm record error: " + e.getMessage() + ".",
                        "Alarm record error", JOptionPane.ERROR_MESSAGE);
            } catch (Exception e) {
                reportException(e);
            } finally {
                getStateMachine().setState(State.ApplicationState.NORMAL, "Data loaded.");
            }
        };

        if (separateThread) {
            getExecutorService().execute(r);
        } else {
            r.run();
        }
    }

    public String getSelectedNavigationContext() {
        return selectedNavigationContext;
    }

    public String getSelectedRecordContext() {
        return selectedRecordContext;
    }

    /**
     * Rebuilds the working list from the server records, treating null as empty. It clears pending
     * deletions and records the new count as the baseline that writeAlarmRecordsToServer compares
     * against.
     */
    private void setAlarmRecords(CasDb[] records) {
        if (records == null) {
            records = new CasDb[0];
        }

        AlarmRecord[] oldVal = getAlarmRecords();
        alarmRecords.clear();
        for (CasDb r : records) {
            alarmRecords.add(new AlarmRecord(r));
        }

        deletedRecords.clear();
        AlarmRecord[] newVal = getAlarmRecords();
        
        // save the size of the array for future reference
        // this way we can see if any object has been deleted
        numberOfAlarmRecords = (newVal.length);
        firePropertyChange("alarmRecords", oldVal, newVal);
    }

    /**
     * Returns a fresh array each call, so the old and new values of an event are separate arrays,
     * and changing a returned array does not change the list.
     */
    public AlarmRecord[] getAlarmRecords() {
        return alarmRecords.toArray(new AlarmRecord[alarmRecords.size()]);
    }

    /**
     * An equal record returns at once; null is never treated as equal. The server selection is
     * updated first, which starts loading alarm definitions in its own executor task. The record
     * state is then updated in a second task, which matches actions against alarmDefinitions as it
     * stands when that task runs.
     */
    public void setSelectedAlarmRecord(AlarmRecord record) {
        if (record != null && record.equals(selectedAlarmRecord)) {
            return;
        }

        if (record == null) {
            setSelectedServer(null);
        } else {
            setSelectedServer(record.getDeviceServer());
        }

        getExecutorService().execute(() -> {
            AlarmRecord oldVal = selectedAlarmRecord;

            selectedAlarmRecord = record;

            try {
                if (selectedAlarmRecord == null) {
                    // A null selection clears the record context; the finally block still fires
                    // the selection event.
                    selectedRecordContext = null;
                    return;
                }

                // only set the record editor context if we are changing server
                if (!selectedAlarmRecord.getContext().equals(selectedRecordContext)) {
                    selectedRecordContext = selectedAlarmRecord.getContext();
                    loadContextRelatedData(selectedRecordContext, false, false);
                }

                // if there are already actions items, we are done
                if (selectedAlarmRecord.isLoaded()) {
                    return;
                }

                // if the record is local, don't bother with anything
                if (selectedAlarmRecord.isLocal()) {
                    return;
                }

                setActionsForAlarmRecord();

                setExtraAlarmsForAlarmRecord();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(getApplication(),
                        "The selected alarm record could not be displayed: " + e.getMessage() + ".",
                        "Alarm record error", JOptionPane.ERROR_MESSAGE);
            } catch (UnresolvedAddressException e) {
                JOptionPane.showMessageDialog(getApplication(),
                        "The selected alarm record could not be displayed: " + e.getMessage() + ".",
                        "Alarm record error", JOptionPane.ERROR_MESSAGE);
            } finally {
                // Fires even after an early return or an error, so listeners always see the new
                // selection.
                firePropertyChange("selectedAlarmRecord", oldVal, selectedAlarmRecord);
            }
        });
    }

    /**
     * Addresses the device server as in writeActionItemsToServer, comparing contexts without
     * regard to case. A null or empty action list loads null. Each action gets the first
     * definition with a matching code, found by a linear search; for example, code 999 finds the
     * "Not Responding" entry added in setAlarmDefinitions. An action with no matching definition
     * gets a default AlarmDefinition.
     */
    private void setActionsForAlarmRecord() throws IOException {
        String ctx = getSelectedNavigationContext();
        String dsvr = selectedAlarmRecord.getDeviceServer();
        String dctx = selectedAlarmRecord.getContext();
        if(ctx.compareToIgnoreCase(dctx) != 0)
            dsvr = dsvr + "@" + dctx;
        CasAction[] actions = TAlarmDataBase.getActionList(ctx, dsvr);
        if(actions == null || actions.length == 0){
            selectedAlarmRecord.loadActionItems(null);
        } else {
            ArrayList<ActionItem> items = new ArrayList<ActionItem>();
            for(CasAction a: actions){
                AlarmDefinition def = null;
                for(AlarmDefinition d: alarmDefinitions){
                    if(a.getAlarmCode() == d.getCode()){
                        def = d;
                        break;
                    }
                }

                if(def == null)
                    def = new AlarmDefinition();
                items.add(new ActionItem(a, def));
            }

            selectedAlarmRecord.loadActionItems(items.toArray(new ActionItem[items.size()]));
        }
    }

    /**
     * The first element of the returned code list is dropped before loading; for example, {5, 12,
     * 17} loads {12, 17}, and an empty list loads an empty array.
     */
    private void setExtraAlarmsForAlarmRecord() throws IOException {
        String ctx = getSelectedNavigationContext();
        String dsvr = selectedAlarmRecord.getDeviceServer();
        String dctx = selectedAlarmRecord.getContext();
        if(ctx.compareToIgnoreCase(dctx) != 0)
            dsvr = dsvr + "@" + dctx;
        int[] extras = TAlarmDataBase.getAlarmSystemCodeList(ctx, dsvr);
        int[] temp = new int[0];
        if(extras.length > 0){
            temp = new int[extras.length - 1];
            System.arraycopy(extras, 1, temp, 0, temp.length);
        }

        selectedAlarmRecord.loadExtraAlarmSystems(temp);
    }

    public AlarmRecord getSelectedAlarmRecord() {
        return selectedAlarmRecord;
    }

    /**
     * Appends without marking anything changed; writeAlarmRecordsToServer notices the addition
     * through the size difference.
     */
    public void addAlarmRecord(AlarmRecord record) {
        AlarmRecord[] oldValue = getAlarmRecords();

        alarmRecords.add(record);

        AlarmRecord[] newValue = getAlarmRecords();

        firePropertyChange("alarmRecords", oldValue, newValue);
    }

    /**
     * The new record takes the list position of the currently selected record, not the position of
     * the argument.
     */
    public void replaceAlarmRecord(AlarmRecord record) {
        AlarmRecord[] oldValue = getAlarmRecords();

        int index = alarmRecords.indexOf(selectedAlarmRecord);

        alarmRecords.set(index, record);

        AlarmRecord[] newValue = getAlarmRecords();

        firePropertyChange("alarmRecords", oldValue, newValue);
    }

    /**
     * The record is marked deleted and queued in deletedRecords so the next write still sends it.
     * It is then removed from the working list, with removal matched by equals.
     */
    public void removeAlarmRecord(AlarmRecord record) {
        AlarmRecord[] oldValue = getAlarmRecords();

        record.delete();
        deletedRecords.add(record);

        alarmRecords.remove(record);

        record.setOffline(false);

        AlarmRecord[] newValue = getAlarmRecords();

        firePropertyChange("alarmRecords", oldValue, newValue);
    }

    /**
     * Rebuilds both maps from the server entries, treating null as empty. If two entries share a
     * code, the later name wins in the code-to-name map; if they share a name, the later code wins
     * in the other map. The event carries case-insensitively sorted name arrays.
     */
    private void setAlarmSystems(NAME16II[] systems) {
        if (systems == null) {
            systems = new NAME16II[0];
        }

        String[] oldVal = alarmSystemsKV.values().toArray(new String[alarmSystemsKV.size()]);
        Arrays.sort(oldVal, String.CASE_INSENSITIVE_ORDER);

        alarmSystemsKV.clear();
        alarmSystemsVK.clear();

        for (NAME16II n : systems) {
            alarmSystemsKV.put(n.i1val, n.name);
            alarmSystemsVK.put(n.name, n.i1val);
        }

        String[] newVal = alarmSystemsKV.values().toArray(new String[alarmSystemsKV.size()]);
        Arrays.sort(newVal, String.CASE_INSENSITIVE_ORDER);
        firePropertyChange("alarmSystems", oldVal, newVal);
    }

    /**
     * Names come in hash map order, unlike the sorted arrays in the alarmSystems event.
     */
    public String[] getAlarmSystems() {
        return alarmSystemsKV.values().toArray(new String[alarmSystemsKV.size()]);
    }

    public String getAlarmSystemName(int i) {
        return alarmSystemsKV.get(i);
    }

    public int getAlarmSystemCode(String name) {
        return alarmSystemsVK.get(name);
    }

    /**
     * Sorts a non-null list in place, stores null as an empty array, and fires the event without
     * comparing against the old value.
     */
    private void setSubsystems(String[] subsystems) {
        if (subsystems == null) {
            subsystems = new String[0];
        } else {
            Arrays.sort(subsystems, String.CASE_INSENSITIVE_ORDER);
        }

        String[] oldVal = this.subsystems;
        this.subsystems = subsystems;
        firePropertyChange("subsystems", oldVal, subsystems);
    }

    public String[] getSubsystems() {
        return subsystems;
    }

    /**
     * The old queries are cleared first, and new ones are stored only when the server list is not
     * null. A later query with the same server name replaces an earlier one.
     */
    private void setDeviceServers(String[] servers, ServerQuery[] queries) {
        serverQueries.clear();

        if (servers == null) {
            servers = new String[0];
        } else {
            Arrays.sort(servers, String.CASE_INSENSITIVE_ORDER);

            // we need to save all the queries which will be used for determining the alarm level for the given device server
            Utilities.stream(queries).forEach(q -> {
                ServerQuery query = serverQueries.put(q.getServerName(), q);
            });
        }

        String[] oldVal = deviceServers;
        deviceServers = servers;

        firePropertyChange("deviceServers", oldVal, servers);
    }

    public String[] getDeviceServers() {
        return deviceServers;
    }

    /**
     * An unknown server gives ERROR. A server whose importance equals the ordinal of
     * fecImportance.NONE gives WARNING; any other importance gives ERROR.
     */
    public AlarmLevel getAlarmLevelForServer(String server) {
        ServerQuery sq = serverQueries.get(server);
        if (sq == null) {
            return AlarmLevel.ERROR;
        }

        int importance = sq.getImportance();
        if (importance == TFecEntry.fecImportance.NONE.ordinal()) {
            return AlarmLevel.WARNING;
        } else {
            return AlarmLevel.ERROR;
        }
    }

    /**
     * Captures the navigation context at call time, so the definition lookup uses that context
     * even if the selection changes before the task runs. A null server loads only the stock
     * definitions. The selectedServer event fires before the definitions arrive.
     */
    public void setSelectedServer(String server) {
        if (selectedServer != null && selectedServer.equals(server)) {
            return;
        }

        String oldValue = selectedServer;
        selectedServer = server;

        final String context = selectedNavigationContext;
        getExecutorService().execute(() -> {
            TAlarmDefinition[] definitions = null;

            if (server != null) {
                definitions = TAlarmSystem.getAlarmDefinitions(context, server);
            }

            if (definitions == null) {
                definitions = new TAlarmDefinition[0];
            }

            TAlarmDefinition[] stockDefinitions = TAlarmStockAlarm.getAlarmDefinitions();

            // The server's definitions come first, then the stock ones; for example, 3 server and
            // 4 stock definitions give 7 entries, with the stock ones at indices 3 to 6.
            TAlarmDefinition[] defs = new TAlarmDefinition[definitions.length + stockDefinitions.length];
            for (int i = 0; i < definitions.length; i++) {
                defs[i] = definitions[i];
            }

            for (int i = definitions.length; i < defs.length; i++) {
                defs[i] = stockDefinitions[i - definitions.length];
            }

            setAlarmDefinitions(defs);
        });

        firePropertyChange("selectedServer", oldValue, selectedServer);
    }

    public String getSelectedServer() {
        return selectedServer;
    }

    /**
     * A null list is always stored and fires an event; a non-null list fires only when it differs
     * after sorting.
     */
    private void setArchiveContexts(String[] contexts) {
        if (contexts != null) {
            Arrays.sort(contexts, String.CASE_INSENSITIVE_ORDER);
        }

        if (contexts != null && Arrays.equals(contexts, archiveContexts)) {
            return;
        }

        String[] oldVal = archiveContexts;
        archiveContexts = contexts;
        firePropertyChange("archiveContexts", oldVal, archiveContexts);
    }

    public String[] getArchiveContexts() {
        return archiveContexts;
    }

    /**
     * Wraps each definition and appends the fixed entries 998 and 999, then sorts by
     * AlarmDefinition's natural order. For example, 3 incoming definitions give an array of 5.
     */
    private void setAlarmDefinitions(TAlarmDefinition[] definitions) {
        if (definitions == null) {
            definitions = new TAlarmDefinition[0];
        }

        AlarmDefinition[] oldVal = alarmDefinitions;
        alarmDefinitions = new AlarmDefinition[definitions.length + 2];

        for (int i = 0; i < definitions.length; i++) {
            alarmDefinitions[i] = new AlarmDefinition(definitions[i]);
        }

        alarmDefinitions[alarmDefinitions.length - 2] = new AlarmDefinition("cycle number stale",998);
        alarmDefinitions[alarmDefinitions.length - 1] = new AlarmDefinition("Not Responding", 999);

        Arrays.sort(alarmDefinitions);
        firePropertyChange("alarmDefinitions", oldVal, alarmDefinitions);
    }

    public AlarmDefinition[] getAlarmDefinitions() {
        return alarmDefinitions;
    }

    public RecordEditMode getRecordEditMode() {
        return recordEditMode;
    }

    /**
     * The equality check runs before null is mapped to DISABLED.
     */
    public void setRecordEditMode(RecordEditMode mode) {
        if (mode == this.recordEditMode) {
            return;
        }

        if (mode == null) {
            mode = RecordEditMode.DISABLED;
        }

        RecordEditMode old = this.recordEditMode;
        this.recordEditMode = mode;

        firePropertyChange("recordEditMode", old, this.recordEditMode);
    }

    public void setShowExpertConfiguration(boolean show) {
        if (showExpertConfiguration == show) {
            return;
        }
        showExpertConfiguration = show;
        // The old value is the negation of the new one, because this line is reached only when the
        // flag flips.
        firePropertyChange("showExpertConfiguration", !showExpertConfiguration, showExpertConfiguration);
    }

    public boolean isShowExpertConfiguration() {
        return showExpertConfiguration;
    }

    /**
     * Refreshes the given context's subsystems, servers and archive contexts on the executor,
     * without records or alarm systems, and leaves selectedRecordContext unchanged.
     */
    public void recordContextChanged(String context) {
        getExecutorService().execute(() -> loadContextRelatedData(context, false, false));
    }

    /**
     * The logbook context is the selected navigation context.
     */
    public String getDefaultLogbookContext(){
        return getSelectedNavigationContext();
    }

    @Override
    public Window getApplication() {
        return application;
    }
}
