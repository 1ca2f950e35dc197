/*
 * Holds the editing state for event archive triggers of one selected context and publishes every
 * change as a property change event for the UI. That state includes the known contexts, the
 * trigger list, the selected trigger and event step, the server input files, and the display and
 * device-name modes. Loading from TEventArchiveDataBase runs as tasks on the service's executor.
 * Selecting a context reloads its triggers and file names, and selecting a trigger fetches its
 * event steps when they are not yet present. writeAllToDb writes triggers, then event steps, then
 * pending input files, resets the server, waits, and reloads everything.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.eventArchive.ARBQS;
import de.pellerio.tine.eventArchive.DASQS;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.eventArchive.TEventArchiveDataBase;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

public class EADMEngine extends AbstractApplicationService {

    /**
     * Known archive contexts, kept sorted; null until the asynchronous load started by the
     * constructor finishes.
     */
    private String[] contexts;
    private String selectedContext;

    public enum DisplayMode {DISABLED, EDIT, ADD}

    /**
     * Each mode carries a command string. DeviceModePanel.setValues compares a step's device name
     * against these strings, and NORMAL has the empty string.
     */
    public enum DeviceNameMode {
        NORMAL(""), ALL_DEVICES("__ALL_DEVICES__"), IGNORE_DEVICES("__IGNORE_DEVICES__");
        private String command;

        DeviceNameMode(String command) {
            this.command = command;
        }

        public String getCommand() {
            return command;
        }
    }

    /**
     * Trigger wrappers for the selected context. The list is written back to the server as one
     * array in this order.
     */
    private final List<Trigger> triggerTable = new ArrayList<>();
    private Trigger selectedTrigger;
    private EventStep selectedEventStep;
    private boolean showDisabledTriggers = true;
    private boolean showDisabledActions = true;
    private java.util.ArrayList<String> inputFileNames = new java.util.ArrayList<>();
    /**
     * Locally edited input files waiting to be written. Entries are merged by file name, so each
     * name appears at most once. The list is cleared after a full successful write, on reload and
     * on a context change.
     */
    private java.util.ArrayList<InputFile> changedInputFiles = new java.util.ArrayList<>();
    private InputFile selectedInputFile;
    private Window application;
    private DisplayMode displayMode = DisplayMode.DISABLED;
    private DeviceNameMode deviceNameMode = DeviceNameMode.NORMAL;
    /**
     * Case-insensitive cache key for the last property whose structure fields were requested;
     * decoratedProperties holds the answer.
     */
    private String nonDecoratedProperty;
    private String[] decoratedProperties;

    /**
     * Every trigger, including those marked for deletion, goes into one array for the context.
     * Each deletion needs its own confirmation, and a single refusal returns false before anything
     * is sent. A non-zero completion code is shown with its error text and also yields false.
     */
    private boolean writeTriggersToDb() {
        //Write Trigger
        ARBQS[] data = new ARBQS[triggerTable.size()];
        for(int i = 0; i < data.length; i++) {
            Trigger t = triggerTable.get(i);
            if(t.isMarkedForDeletion()) {
                int ans = JOptionPane.showConfirmDialog(getApplication(),
                                                        "You have requested to delete trigger " + t.getName() + ".\n" +
                                                        "This will erase all data related to the trigger. Do you want to proceed?",
                                                        "Delete Trigger",
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.WARNING_MESSAGE);
                if(ans != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            // The trigger is converted here whether or not it is marked for deletion.
            data[i] = t.toARBQS();
        }
        int cc = TEventArchiveDataBase.setTriggerTable(getSelectedContext(), data);
        if(cc != 0) {
            JOptionPane.showMessageDialog(application,
                                          "Could not write triggers. " + TErrorList.getErrorString(
                                                  cc),
                                          "Write Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Only triggers reporting a change are considered. The whole step list of such a trigger is
     * rewritten if its step count differs from the loaded count, if it was reordered, or if any
     * step changed. A failure on one trigger is reported and the loop goes on, but the result
     * becomes false.
     */
    private boolean writeEventStepsToDb() {
        //Write EventSteps
        boolean retVal = true;
        for(Trigger trigger : triggerTable) {
            if(trigger.isChanged()) {
                boolean shouldWrite = false;
                EventStep[] steps = trigger.getEventSteps();
                // For example, a trigger loaded with 3 steps that now has 2 gives 2 != 3, so it is
                // written without checking each step.
                if(steps.length != trigger.getOriginalStepNumber() || trigger.isStepsReordered()) {
                    shouldWrite = true;
                } else {
                    for(EventStep s : steps) {
                        if(s.isChanged()) {
                            shouldWrite = true;
                            break;
                        }
                    }
                }
                if(shouldWrite) {
                    DASQS[] data = new DASQS[steps.length];
                    for(int i = 0; i < steps.length; i++) {
                        data[i] = steps[i].toDASQS();
                    }
                    int cc = TEventArchiveDataBase.setTriggerDataBase(trigger.getContext(),
                                                                      trigger.getName(),
                                                                      data);
                    if(cc != 0) {
                        JOptionPane.showMessageDialog(application,
                                                      "Could not write event steps for " + trigger.getName() + ". " +
                                                      TErrorList.getErrorString(cc),
                                                      "Write Error",
                                                      JOptionPane.ERROR_MESSAGE);
                        retVal = false;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Stops at the first file that fails and returns false. The pending list then stays intact, so
     * a later write tries all of its files again.
     */
    private boolean writeInputFilesToDb() {
        for(InputFile in : changedInputFiles) {
            int cc = TEventArchiveDataBase.setTriggerInputData(getSelectedContext(),
                                                               in.getFileName(),
                                                               in.getFileData());
            if(cc != 0) {
                JOptionPane.showMessageDialog(application,
                                              "Could not write file " + in.getFileName() + ". " +
                                              TErrorList.getErrorString(cc),
                                              "Write Error",
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        // Reached only when every pending file was written.
        changedInputFiles.clear();
        return true;
    }

    /**
     * The whole write runs as one executor task. The compound assignment & does not short-circuit,
     * so event steps and input files are still attempted after an earlier part fails. Any failure
     * skips the server reset and the reload.
     */
    public void writeAllToDb() {
        getExecutorService().execute(() -> {
            getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Writing data.");
            boolean b = writeTriggersToDb();
            b &= writeEventStepsToDb();
            b &= writeInputFilesToDb();
            if(!(b)) {
                getStateMachine().setState(State.ApplicationState.NORMAL, "Data writing aborted.");
                return;
            }
            int cc = 0;
            // retry the reset until it succeeds or the user declines
            do {
                cc = TEventArchiveDataBase.resetServer(selectedContext);
            } while(cc != 0 && JOptionPane.showConfirmDialog(
                    application,
                    "Error resetting the server: " + TErrorList.getErrorString(cc) + ".\n" +
                    "Would you like to retry?",
                    "Reset Error",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE) != JOptionPane.NO_OPTION);

            try {
                // Pauses 5.5 s before reloading. An interruption is reported and the reload still
                // follows.
                Thread.sleep(5500);
            } catch(InterruptedException e) {
                reportException(e);
            }
            reloadDb();

            getStateMachine().setState(State.ApplicationState.NORMAL, "Data written.");
        });
    }

    /**
     * Rebuilds all loaded state from the server while keeping the trigger selection. The new table
     * holds new Trigger objects, so the old selection is found again by name. The trigger table
     * loads synchronously inside this task, while the file names load in a separate task.
     */
    public void reloadDb() {
        getExecutorService().execute(() -> {
            String trigger = null;
            if(selectedTrigger != null) {
                trigger = selectedTrigger.getName();
            }
            // The selection is cleared synchronously so that listeners drop the old Trigger before
            // the table is replaced.
            setSelectedTrigger(null, false);
            setSelectedEventStep(null);
            loadTriggerTable(false);
            loadInputFileNames();
            if(trigger != null) {
                for(Trigger t : triggerTable) {
                    if(trigger.equals(t.getName())) {
                        setSelectedTrigger(t, false);
                        break;
                    }
                }
            }
            changedInputFiles.clear();
        });
    }

    public EADMEngine(Window application) {
        this.application = application;
        // Runs asynchronously, so getContexts returns null until the load finishes.
        loadContexts();
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode mode) {
        if(mode == displayMode) {
            return;
        }
        // A null mode is stored as DISABLED.
        if(mode == null) {
            mode = DisplayMode.DISABLED;
        }
        DisplayMode old = displayMode;
        displayMode = mode;
        firePropertyChange("displayMode", old, displayMode);
    }

    public DeviceNameMode getDeviceNameMode() {
        return deviceNameMode;
    }

    public void setDeviceNameMode(DeviceNameMode mode) {
        if(mode == deviceNameMode) {
            return;
        }
        // A null mode is stored as NORMAL.
        if(mode == null) {
            mode = DeviceNameMode.NORMAL;
        }
        DeviceNameMode old = deviceNameMode;
        deviceNameMode = mode;
        firePropertyChange("deviceNameMode", old, deviceNameMode);
    }

    private void loadContexts() {
        getExecutorService().execute(() -> setContexts(TEventArchive.getArchiveServerContexts()));
    }

    /**
     * The array passed in is sorted in place before comparing, so the server's order does not
     * matter. For example, a new {"B","A"} becomes {"A","B"}, matches the stored array, and fires
     * no event.
     */
    private void setContexts(String[] contexts) {
        if(contexts != null) {
            Arrays.sort(contexts);
        }
        if(Arrays.equals(this.contexts, contexts)) {
            return;
        }
        String[] oldVal = this.contexts;
        this.contexts = contexts;
        firePropertyChange("contexts", oldVal, contexts);
    }

    public String[] getContexts() {
        return contexts;
    }

    public String getSelectedContext() {
        return selectedContext;
    }

    /**
     * Listeners see the new context first. Pending file edits of the old context are then
     * discarded, and triggers and file names reload in separate executor tasks.
     */
    public void setSelectedContext(String context) {
        if(Objects.equals(selectedContext, context)) {
            return;
        }
        String oldValue = selectedContext;
        selectedContext = context;
        firePropertyChange("selectedContext", oldValue, selectedContext);
        changedInputFiles.clear();
        loadTriggerTable(true);
        loadInputFileNames();
    }

    /**
     * When separateThread is false, the load blocks the caller. reloadDb uses that form because it
     * already runs on the executor. An IOException is reported, and null is passed on so that
     * listeners still get a "triggers" event.
     */
    private void loadTriggerTable(boolean separateThread) {
        Runnable r = () -> {
            try {
                setTriggerTable(TEventArchiveDataBase.getTriggerTable(selectedContext));
            } catch(IOException e) {
                reportException(e);
                setTriggerTable(null);
            }
        };
        if(separateThread) {
            getExecutorService().execute(r);
        } else {
            r.run();
        }
    }

    /**
     * Each server entry is wrapped in a Trigger bound to the current context. Snapshots taken
     * before and after the change become the event's old and new values.
     */
    private void setTriggerTable(ARBQS[] triggers) {
        Trigger[] oldVal = getTriggers();
        triggerTable.clear();
        Utilities.stream(triggers).map(t -> new Trigger(selectedContext, t)).forEach(triggerTable::add);
        firePropertyChange("triggers", oldVal, getTriggers());
    }

    /**
     * Returns a new array each call, so callers cannot change the internal list through it.
     */
    public Trigger[] getTriggers() {
        return triggerTable.toArray(new Trigger[triggerTable.size()]);
    }

    public Trigger getSelectedTrigger() {
        return selectedTrigger;
    }

    public void setSelectedTrigger(Trigger trigger) {
        setSelectedTrigger(trigger, true);
    }

    /**
     * Passes null as the old value so the notification carries a difference even when the
     * selection is unchanged.
     */
    public void refreshTrigger() {
        firePropertyChange("selectedTrigger", null, selectedTrigger);
    }

    /**
     * A non-null trigger equal to the current one is ignored, but null always goes through. The
     * task locks the engine again because it may run later on an executor thread. It fetches event
     * steps only for a trigger that has none loaded and is not local. The finally block fires
     * "selectedTrigger" on every path, including the early returns and an IOException.
     */
    private synchronized void setSelectedTrigger(Trigger trigger, boolean separateThread) {
        if(trigger != null && trigger.equals(selectedTrigger)) {
            return;
        }
        Runnable r = () -> {
            synchronized(EADMEngine.this) {
                Trigger oldValue = selectedTrigger;
                selectedTrigger = trigger;
                try {
                    if(selectedTrigger == null) {
                        return;
                    }
                    if(selectedTrigger.isStepsLoaded()) {
                        return;
                    }
                    if(selectedTrigger.isLocal()) {
                        return;
                    }
                    DASQS[] table = TEventArchiveDataBase.getTriggerDataBase(getSelectedContext(),
                                                                             getSelectedTrigger()
                                                                                     .getName());
                    // A null server answer and an IOException both leave the trigger with null
                    // steps.
                    if(table == null) {
                        getSelectedTrigger().setEventSteps(null);
                        return;
                    }
                    getSelectedTrigger().setEventSteps(Arrays.stream(table)
                                                               .map(d -> new EventStep(selectedTrigger,
                                                                                       d))
                                                               .toArray(EventStep[]::new));
                } catch(IOException e) {
                    getSelectedTrigger().setEventSteps(null);
                    return;
                } finally {
                    firePropertyChange("selectedTrigger", oldValue, trigger);
                }
            }
        };
        if(separateThread) {
            getExecutorService().execute(r);
        } else {
            r.run();
        }
    }

    /**
     * The trigger is replaced at the old trigger's position. An unknown old trigger makes the new
     * one be appended to the end.
     */
    void replaceTrigger(Trigger oldTrigger, Trigger newValue) {
        Trigger[] oldValue = getTriggers();
        int index = triggerTable.indexOf(oldTrigger);
        if(index >= 0) {
            triggerTable.set(index, newValue);
        } else {
            triggerTable.add(newValue);
        }
        firePropertyChange("triggers", oldValue, getTriggers());
    }

    public void addTrigger(Trigger trigger) {
        Trigger[] oldValue = getTriggers();
        triggerTable.add(trigger);
        firePropertyChange("triggers", oldValue, getTriggers());
    }

    public EventStep getSelectedEventStep() {
        return selectedEventStep;
    }

    public void setSelectedEventStep(EventStep eventStep) {
        if(Objects.equals(selectedEventStep, eventStep)) {
            return;
        }
        EventStep oldVal = selectedEventStep;
        selectedEventStep = eventStep;
        firePropertyChange("selectedEventStep", oldVal, eventStep);
    }

    /**
     * Delegates to the selected trigger and passes it the selected step.
     */
    public void moveSelectedEventStepUp() {
        getSelectedTrigger().moveSelectedEventStepUp(getSelectedEventStep());
    }

    public void moveSelectedEventStepDown() {
        getSelectedTrigger().moveSelectedEventStepDown(getSelectedEventStep());
    }

    /**
     * The names are cleared before the fetch, so getInputFileNames returns an empty array while it
     * runs. An IOException yields an empty list, and the event still fires.
     */
    private void loadInputFileNames() {
        getExecutorService().execute(() -> {
            String[] oldVal = inputFileNames.toArray(new String[inputFileNames.size()]);
            inputFileNames.clear();
            String[] files = null;
            try {
                files = TEventArchiveDataBase.getTriggerDataFiles(selectedContext);
            } catch(IOException e) {
                files = new String[]{};
            }
            inputFileNames.addAll(Arrays.asList(files));
            firePropertyChange("inputFileNames", oldVal, files);
        });
    }

    public String[] getInputFileNames() {
        return inputFileNames.toArray(new String[inputFileNames.size()]);
    }

    /**
     * A pending local edit with the same name and format takes precedence over the server copy, so
     * unsaved changes reappear when the file is selected again. A failed server read creates an
     * InputFile holding null data.
     */
    public void setSelectedInputFile(String fileName, int fileFormat) {
        getExecutorService().execute(() -> {
            boolean locallyLoaded = false;
            InputFile oldVal = selectedInputFile;
            for(InputFile f : changedInputFiles) {
                if(f.getFileName().equals(fileName) && f.getFileFormat() == fileFormat) {
                    locallyLoaded = true;
                    selectedInputFile = f;
                    break;
                }
            }
            if(!locallyLoaded) {
                Object dataObject;
                try {
                    dataObject = TEventArchiveDataBase.getTriggerInputData(selectedContext,
                                                                           fileName, fileFormat);
                } catch(IOException e) {
                    dataObject = null;
                }
                selectedInputFile = new InputFile(fileName, dataObject, fileFormat);
            }
            firePropertyChange("selectedInputFile", oldVal, selectedInputFile);
        });
    }

    public InputFile getSelectedInputFile() {
        return selectedInputFile;
    }

    /**
     * Needs a selected file, because equals is called on it. A changed file becomes the selection
     * and is queued for writing.
     */
    public void checkIfFileDifferent(InputFile file) {
        if(!selectedInputFile.equals(file)) {
            selectedInputFile = file;
            addFileToChangedList(selectedInputFile);
        }
    }

    /**
     * Files are matched by name alone, so an edit in another format overwrites the data and format
     * of the existing entry instead of adding a second one.
     */
    private void addFileToChangedList(InputFile file) {
        for(InputFile f : changedInputFiles) {
            if(f.getFileName().equals(file.getFileName())) {
                f.setFileData(file.getFileData());
                f.setFileFormat(file.getFileFormat());
                return;
            }
        }
        changedInputFiles.add(file);
    }

    public String getDefaultLogbookContext() {
        return getSelectedContext();
    }

    public void setShowDisabledTriggers(boolean showDisabledTriggers) {
        if(this.showDisabledTriggers == showDisabledTriggers) {
            return;
        }
        this.showDisabledTriggers = showDisabledTriggers;
        // The old value is the negation of the new one, because the early return guarantees the
        // flag really changed.
        firePropertyChange("showDisabledTriggers", !showDisabledTriggers, showDisabledTriggers);
    }

    public boolean isShowDisabledTriggers() {
        return showDisabledTriggers;
    }

    public void setShowDisabledActions(boolean showDisabledActions) {
        if(this.showDisabledActions == showDisabledActions) {
            return;
        }
        this.showDisabledActions = showDisabledActions;
        firePropertyChange("showDisabledActions", !showDisabledActions, showDisabledActions);
    }

    public boolean isShowDisabledActions() {
        return showDisabledActions;
    }

    @Override
    public Window getApplication() {
        return application;
    }

    /**
     * Reads one property into a buffer sized for its type and returns null on any failure. The
     * target is the server, or server/device, prefixed with "/con/" unless con is empty or
     * DEFAULT. For example, con "CTX", srv "SRV", dev "D1" gives "/CTX/SRV/D1", while con
     * "DEFAULT" gives "SRV/D1". A registered structure size selects a tagged buffer, and otherwise
     * tpq.prpSize raw bytes are used.
     */
    private TDataType readProperty(String con, String srv, String dev, String property, TPropertyQuery tpq) {
        if(property == null) {
            return null;
        }
        int cc;
        int siz = 1;
        TDataType dataOut = null;
        try {
            String tgt = dev == null ? srv : srv + "/" + dev;
            if(con.length() > 0 && con.compareTo("DEFAULT") != 0) {
                tgt = "/" + con + "/" + tgt;
            }
            int ssiz = TStructRegistry.getSizeInBytes(tpq.prpTag, con, srv);
            if(ssiz != -1) {
                ssiz = ssiz * siz;
                byte[] sdata = new byte[ssiz];
                dataOut = new TDataType(sdata, tpq.prpTag);
                dataOut.setTagKey("/" + con + "/" + srv);
            } else {
                ssiz = tpq.prpSize;
                byte[] sdata = new byte[ssiz];
                dataOut = new TDataType(sdata);
            }
            // The link is always closed, even when execute throws. Only a completion code of 0
            // returns the data.
            TLink browserLink = new TLink(tgt, property, dataOut, null, (short) 1);
            try {
                cc = browserLink.execute(1000, true);
            } finally {
                browserLink.close();
            }
            if(cc == 0) {
                return dataOut;
            }
        } catch(Exception e) {
            reportException(e);
        }
        return null;
    }

    public String[] getLastDecoratedProperties() {
        return decoratedProperties;
    }

    public void clearDecoratedProperties() {
        decoratedProperties = new String[0];
        nonDecoratedProperty = null;
    }

    /**
     * Serves structure field names for a property, each prefixed by the property name. A property
     * that differs, ignoring case, from the cached one starts an asynchronous lookup. The call
     * then returns null, and the callback later receives the results. A repeat request hands the
     * cached array to the callback immediately and also returns it.
     */
    public String[] getDecoratedProperties(String context, String server, String device,
                                           String property, TPropertyQuery tpq, Consumer<String[]> callback) {
        if(property != null && !property.equalsIgnoreCase(nonDecoratedProperty)) {
            nonDecoratedProperty = property;
            // While the lookup is pending, repeated calls for the same property get this empty
            // array.
            decoratedProperties = new String[]{};
            getExecutorService().execute(() -> {
                String[] structs = getStructProperties(context, server, device, property, tpq);
                if(structs != null) {
                    for(int i = 0; i < structs.length; i++) {
                        // For example, property "STATUS" and field ".x" give "STATUS.x".
                        structs[i] = property + structs[i];
                    }
                }
                // A null result is stored as is, and the next call for the same property replaces
                // it with an empty array.
                decoratedProperties = structs;
                callback.accept(decoratedProperties);
            });
            return null;
        }
        if(property == null) {
            nonDecoratedProperty = null;
            decoratedProperties = new String[0];
        }
        if(decoratedProperties == null) {
            decoratedProperties = new String[0];
        }
        callback.accept(decoratedProperties);
        return decoratedProperties;
    }

    /**
     * Only tpq.prpFormat 7 is handled, and every other format yields null. Field names come first
     * from the structure registry under the key "/context/server". If nothing is registered, the
     * property itself is read and its text is parsed. Each name gets a leading dot.
     */
    private String[] getStructProperties(String context, String server, String device,
                                         String property, TPropertyQuery tpq) {

        if(tpq == null) {
            return null;
        }

        if(tpq.prpFormat == 7) {
            TQuery.AcquireAndRegisterStructInfo(context, server, tpq.prpTag);

            java.util.ArrayList<String> retVal = new java.util.ArrayList<String>();
            if(tpq != null) {
                String key = "/" + context + "/" + server;
                NAME64DBLDBL[] vals = TStructRegistry.getStructureRegistration(tpq.prpTag, key);
                if(vals != null) {
                    for(NAME64DBLDBL n : vals) {
                        retVal.add("." + n.name);
                    }
                    return retVal.toArray(new String[retVal.size()]);
                }
            }

            TDataType dataOut = readProperty(context, server, device, property, tpq);

            if(dataOut == null) {
                return null;
            }

            dataOut.setArrayDelimiter("\n");
            String[] data = dataOut.toString().split("\n");
            for(String d : data) {
                if(d == null || d.trim().length() == 0) {
                    continue;
                }
                // Keeps the trimmed text before "->" and drops its first and last character. For
                // example, "abcd" yields ".bc".
                String s = d.split("->")[0].trim();
                retVal.add("." + s.substring(1, s.length() - 1));
            }
            return retVal.toArray(new String[retVal.size()]);
        }
        return null;
    }

}
