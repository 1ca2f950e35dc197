/*
 * Lets the user pick a context and a set of alarm systems within it, loads their alarm data in the
 * background and publishes the results as bound property change events. Changing the context
 * restarts a BaseTime poll and calls reloadSelectedContext. That method aborts the single-threaded
 * selector executor, clears the active data and queues a regions loader followed by an alarm
 * loader. Every loaded AlarmData reports back through one shared DataListener, which recounts
 * totals, severity counters and per-region counts. A busy counter, shared by the loaders and the
 * bulk operations, moves the application state between LOADING_DATA and NORMAL. Two daemon threads
 * periodically clear non-recent alarms and refresh durations.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.alarmUtils.CasAlarmSys;
import de.pellerio.tine.alarmUtils.TAlarmDataBase;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.TineRuntimeErrorException;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.types.NAME16I;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public final class AlarmSelector extends PropertyChangeSupportAdapter {
    
    /**
     * Polls the BaseTime property of the context's CAS server and restarts all active loads
     * whenever the value changes after the first reading. It runs once on the engine's executor,
     * and close() ends the link.
     */
    private class BaseTimeObserver implements Runnable, TLinkCallback {
        
        private final String context;
        private TLink link;
        private int[] time = new int[1];
        private TDataType dout;
        /**
         * -1 marks that no value has been seen yet, so the first callback only records the base
         * time. Example: readings 100, 100, 105 restart loading once, on 105.
         */
        private int lastTime = -1;

        public BaseTimeObserver(String context) {
            this.context = context;
        }
        
        @Override
        public void run() {
            try {
                dout = new TDataType(1, (short)3);
                link = new TLink("/" + context + "/CAS/", "BaseTime", dout, null, (short)1);
                // A negative completion code means the attach failed; the link is then closed and
                // the decoded error text is shown to the user.
                int cc = link.attach((short)3, this, 1000);
                if (cc<0) {
                    link.close();
                    JOptionPane.showMessageDialog(engine.getApplication(), "Could not start the BaseTime property poll: " + TErrorList.toString(cc), "BaseTime Error", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                engine.reportException(e);
            }
        }

        @Override
        public void callback(TLink link) {
            dout.getData(time);
            if (time[0]!=lastTime && lastTime!=-1) {
                restartLoading();
            }
            lastTime = time[0];
        }

        /**
         * Does nothing when run has not yet created the link.
         */
        public void close() {
            if (link!=null) {
                link.close();
            }
        }
        
    }
    
    /**
     * Every 30 seconds, and only while the engine is live, tells each active AlarmData to clear
     * its non-recent alarms. It is a daemon thread; an interruption is reported and the loop
     * continues.
     */
    private class NonRecentAlarmsWatchDog extends Thread {

        public NonRecentAlarmsWatchDog() {
            setDaemon(true);
            setPriority(3);
        }

        @Override
        public void run() {
            while (true) {
                if (engine.isLive()) {
                    AlarmData[] data =  getActiveAlarmData();
                    for (int i=0; i<data.length; i++) {
                        data[i].clearNonRecent();
                    }
                }
                // The timed wait on the thread's own monitor serves as the pause between passes.
                synchronized (this) {
                    try {
                        wait(1000 * 30);
                    } catch (InterruptedException e) {
                        engine.reportException(e);
                    }
                }
            }
        }
    }
    
    /**
     * Every 5 seconds refreshes the duration of each active AlarmData, whether the engine is live
     * or showing history.
     */
    private class AlarmDurationThread extends Thread {

        public AlarmDurationThread() {
            super("Alarm Duration Refresher");
            setDaemon(true);
            setPriority(3);
        }

        @Override
        public void run() {
            while (true) {
                AlarmData[] data =  getActiveAlarmData();
                for (int i=0; i<data.length; i++) {
                    data[i].refreshDuration();
                }
                synchronized (this) {
                    try {
                        wait(1000 * 5);
                    } catch (InterruptedException e) {
                        engine.reportException(e);
                    }
                }
            }
        }
    }
    
    /**
     * One listener is shared by every AlarmData; getDataListener returns the same instance, so
     * removeAlarmDataListener can detach it again.
     */
    private class DataListener implements AlarmDataListener {

        @Override
        public void alarmsCountChanged(AlarmDataEvent e) {
            // Totals are refreshed even when no regions are known; only the per-region counts need
            // regions.
            setTotalNumberOfAlarms();
            if (alarmRegions==null || alarmRegions.length==0) {
                return;
            }
            AlarmData[] data =  getActiveAlarmData();
            ArrayList<Alarm[]> alarms = new ArrayList<>();
            for (AlarmData d : data) {
                alarms.add(d.getAlarms());
            }
            // Each region counts only alarms whose region value equals its id exactly, and
            // severities other than Fatal, Error and Warning are not counted. Example: alarms
            // (region 2, Fatal), (region 2, Warning) and (region 3, Error) give region 2 the
            // counts 1, 0, 1.
            for (AlarmRegion r : alarmRegions) {
                int fatal = 0, error = 0, warning = 0;
                int id = r.getId();
                for (Alarm[] l : alarms) {
                    for (Alarm a : l) {
                        if (a.getAlarmRegion()==id) {
                            Severity s = engine.convertToSeverity(a.getSeverity());
                            if (s==Severity.Fatal) {
                                fatal++;
                            } else if (s==Severity.Error) {
                                error++;
                            } else if (s==Severity.Warning) {
                                warning++;
                            }
                        }
                    }
                }
                r.setAlarms(fatal, error, warning);
            }
        }

        @Override
        public void busy(AlarmDataEvent e) {
            // Forwards into the selector's busy counter, so loading inside an AlarmData keeps the
            // application in the loading state.
            AlarmSelector.this.busy();
        }

        @Override
        public void free(AlarmDataEvent e) {
            AlarmSelector.this.free();
        }
    }
    
    /**
     * Fetches the context's alarm regions and wraps each one as an AlarmRegion with its name, id
     * and list position. The constructor calls busy() on the submitting thread and run's finally
     * calls free(), so the counter stays raised while the task waits in the queue.
     */
    private class AlarmRegionsLoader implements Runnable {

        private final String context;

        public AlarmRegionsLoader(String context) {
            this.context = context;
            busy();
        }
        
        @Override
        public void run() {
            try {
                NAME16I[] regions = TAlarmSystem.getAlarmRegions(context);
                // A null answer clears the regions, which makes DataListener skip region counts
                // and getRegions return an empty array.
                if (regions==null) {
                    setAlarmRegions(null);
                } else {
                    AlarmRegion[] r = new AlarmRegion[regions.length];
                    for (int i=0; i<r.length; i++) {
                        r[i] = new AlarmRegion(regions[i].getName(), regions[i].getIntegerValue(), i);
                    }
                    setAlarmRegions(r);
                }
            } catch (TineRuntimeErrorException e) {
                setAlarmRegions(null);
                // Regions are cleared on any TINE runtime error, but error code 45 is not
                // reported.
                if (e.getErrorCode()!=45) {
                    engine.reportException(e);
                }
            } catch (RuntimeException e) {
                setAlarmRegions(null);
                System.err.println("Alarm regions query failed.");
                engine.reportException(e);
            } catch (Exception e) {
                // Other checked exceptions are reported without clearing the previous regions.
                engine.reportException(e);
            } finally {
                free();
            }
        }

    }
    
    /**
     * Builds the AlarmData set for a context, from the server's default viewer layout when
     * selectedSystems is null and from the explicit list otherwise. It starts each AlarmData in
     * live or history mode and installs the set as active. The whole build holds the selector's
     * lock, so it cannot interleave with reloadSelectedContext, abortAll or setSelectedSystems.
     */
    private class AlarmLoader implements Runnable {

        private final String context;
        private final List<String> selectedSystems;
        private final ThreadPoolExecutor executor;

        public AlarmLoader(String context, List<String> selected, ThreadPoolExecutor executor) {
            this.context = context;
            this.selectedSystems = selected;
            this.executor = executor;
            busy();
        }
        @Override
        public void run() {
            LinkedHashMap<String, AlarmData> data = new LinkedHashMap<>(10);
            try {
                synchronized(AlarmSelector.this) {
                    // The executor passed in is the one this task was queued on; once abortAll has
                    // shut it down, this load is stale and does nothing.
                    if (executor.isShutdown() || executor.isTerminated() || executor.isTerminating()) {
                        return;
                    }
                    // The available-systems list is refreshed on every load, whichever path
                    // follows.
                    setAvailableSystems(TAlarmSystem.getAlarmSystems(context, engine.isShowHiddenAlarms()));
                    if (selectedSystems==null) {
                        CasAlarmSys[] casSystems = TAlarmDataBase.getAlarmSystemList(context);
                        ArrayList<String> systems = new ArrayList<>();
                        // Default layout: viewer columns 1 to 3 each list their systems. The row
                        // comes from the CAS system list entry with the same tag, or is -1 when
                        // none matches.
                        for (int column=1; column<=3; column++) {
                            String[] syss = TAlarmSystem.getAlarmSystemsViewerColumn(context, column, engine.isShowHiddenAlarms());
                            if (syss!=null) {
                                for (int i=0; i<syss.length; i++) {
                                    if (syss[i]!=null) {
                                        systems.add(syss[i]);
                                        int row = -1;
                                        for (CasAlarmSys cas : casSystems) {
                                            if (cas.getTag().equals(syss[i])) {
                                                row = cas.getRow();
                                                break;
                                            }
                                        }
                                        AlarmData alarmData = new AlarmData(engine, context, syss[i], column, row);
                                        alarmData.addAlarmDataListener(getDataListener());
                                        // Live mode starts the data over window; otherwise history
                                        // is loaded for the engine's selected date span.
                                        if (engine.isLive()) {
                                            alarmData.start(window, engine.isIncludeTerminatedAlarms(), engine.isCollapseEqualAlarms(), engine.isCollapseAlarmEvents(), engine.isShowHiddenAlarms());
                                        } else {
                                            alarmData.loadHitory(engine.getSelectedDateSpan(), engine.isCollapseEqualAlarms(), engine.isCollapseAlarmEvents(), engine.isShowHiddenAlarms());
                                        }
                                        data.put(syss[i], alarmData);
                                    }
                                }
                            }
                        }
                        // If the executor was shut down meanwhile, everything built so far is
                        // stopped and detached before the default selection is recorded.
                        if (executor.isShutdown() || executor.isTerminated() || executor.isTerminating()) {
                            for (Iterator<AlarmData> it = data.values().iterator(); it.hasNext();) {
                                AlarmData d = it.next();
                                d.stop();
                                d.removeAlarmDataListener(getDataListener());
                            }
                            return;
                        }
                        // Records the default selection with reload false, since a reload here
                        // would queue another loader for the same data.
                        setSelectedSystems(systems.toArray(new String[systems.size()]), false);
                    } else {
                        // Explicit list: only names the server still offers are loaded, and
                        // entries are laid out three per row in list order.
                        String[] syss = TAlarmSystem.getAlarmSystems(context, engine.isShowHiddenAlarms());
                        if (syss!=null) {
                            List<String> syssList = Arrays.asList(syss);
                            int j = 0;
                            for (int i=0; i<selectedSystems.size(); i++) {
                                String s = selectedSystems.get(i);
                                // A blank entry takes a grid slot without creating data; a name
                                // the server does not offer takes no slot.
                                if (s.trim().isEmpty()) {
                                    j++;
                                } else {
                                    if (syssList.contains(s)) {
                                        // Column is 1+(j%3) and row 1+(j/3), and j then advances.
                                        // Example: [A, blank, B, C] puts A at column 1 row 1, B at
                                        // column 3 row 1 and C at column 1 row 2.
                                        AlarmData alarmData = new AlarmData(engine, context, s, 1+(j % 3), 1+(j++ / 3));
                                        alarmData.addAlarmDataListener(getDataListener());
                                        if (engine.isLive()) {
                                            alarmData.start(window, engine.isIncludeTerminatedAlarms(), engine.isCollapseEqualAlarms(), engine.isCollapseAlarmEvents(), engine.isShowHiddenAlarms());
                                        } else {
                                            alarmData.loadHitory(engine.getSelectedDateSpan(), engine.isCollapseEqualAlarms(), engine.isCollapseAlarmEvents(), engine.isShowHiddenAlarms());
                                        }
                                        data.put(s, alarmData);
                                    }
                                }
                            }
                        }
                    }
                    // Last shutdown check before the new set replaces the active one.
                    if (executor.isShutdown() || executor.isTerminated() || executor.isTerminating()) {
                        for (Iterator<AlarmData> it = data.values().iterator(); it.hasNext();) {
                            AlarmData d = it.next();
                            d.stop();
                            d.removeAlarmDataListener(getDataListener());
                        }
                        return;
                    }
                    // An empty map is passed as null; either way the active set ends up empty.
                    if (data.size()>0) {
                        setActiveAlarmData(data);
                    } else {
                        setActiveAlarmData(null);
                    }
                }
            } catch (RuntimeException e) {
                // On failure the partial set is stopped and detached, so none of it keeps running
                // or notifying the shared listener.
                for (AlarmData d : data.values()) {
                    d.stop();
                    d.removeAlarmDataListener(getDataListener());
                }
                System.err.println("Alarm query failed.");
                engine.reportException(e);
            } catch (Exception e) {
                engine.reportException(e);
            } finally {
                // Balances the busy() call in the constructor, including on the early returns.
                free();
            }
        }
    }
    
    /**
     * Turns the selected alarms into AlarmDefinition rows, one for each server-side definition of
     * each alarm. Each row combines the definition's fields with the alarm's context, server,
     * device, region names and data, and the result replaces alarmDefinitions.
     */
    private class AlarmDefinitionsLoader implements Runnable {

        private final Alarm[] alarms;

        public AlarmDefinitionsLoader(Alarm[] alarm) {
            this.alarms = alarm;
        }
        @Override
        public void run() {
            try {
                // A null selection clears the definitions.
                if (alarms==null) {
                    setAlarmDefinitions(null);
                    return;
                }
                List<AlarmDefinition> defs = new ArrayList<>();
                for (Alarm alarm : alarms) {
                    // Goes through the context/server/code cache, so repeated selections of alarms
                    // from one server query it once.
                    TAlarmDefinition[] ads = getAlarmDefinition(alarm);
                    if (ads!=null) {
                        for (int i=0; i<ads.length; i++) {
                            String system = TAlarmSystem.getAlarmSystem(alarm.getContext(), ads[i].getAlarmSystem());
                            defs.add(new AlarmDefinition(ads[i].getAlarmTag(), ads[i].getAlarmCode(), alarm.getAlarmRegion(), getRegions(alarm.getAlarmRegion()),
                                                alarm.getContext(), system, alarm.getServer(), alarm.getDevice(), ads[i].getAlarmSeverity(), ads[i].getAlarmDataFormat(),
                                                ads[i].getAlarmDataArraySize(), ads[i].getAlarmText(), ads[i].getDeviceText(), ads[i].getDataText(), ads[i].getUrl(), alarm.getAlarmData().toString()));
                        }
                    }
                }
                setAlarmDefinitions(defs.toArray(new AlarmDefinition[defs.size()]));
            } catch (RuntimeException e) {
                setAlarmDefinitions(null);
                System.err.println("Alarm definitions query failed.");
                engine.reportException(e);
            } catch (Exception e) {
                engine.reportException(e);
            }
        }
    }
    
    private AlarmEngine engine;
    
    /**
     * 1000*60*60*2 = 7,200,000, two hours in milliseconds; it is passed to every live
     * AlarmData.start.
     */
    private long window = 1000 * 60 * 60 * 2;
    private DataListener dataListener;
    
    /**
     * These are the last published counts; setTotalNumberOfAlarms fires an event only when a value
     * differs.
     */
    private int totalNumberOfAlarms = 0;
    private int selectedNumberOfAlarms = 0;
    private int disabledNumberOfAlarms = 0;
    /**
     * Chooses between the IMPORTANT and ALL context lists; see isImportantContextsOnly.
     */
    private boolean importantContextsOnly = true;
    
    private Alarm[] selectedAlarm;
    private String[] availableContexts;
    private AlarmRegion[] alarmRegions;
    private String[] availableSystems;
    private String[] selectedSystems;
    private AlarmDefinition[] alarmDefinitions;
    /**
     * Keeps insertion order, which is the order in which the loader created the systems; access is
     * guarded by the map's own monitor.
     */
    private Map<String, AlarmData> activeAlarmData;
    /**
     * Cache of server alarm definitions keyed context/server/casCode. It is synchronized because
     * loaders and callers use it from different threads.
     */
    private final Map<String, TAlarmDefinition[]> definitions;
    /**
     * The current BaseTime poll; it is closed and replaced whenever the context changes.
     */
    private BaseTimeObserver observer;
    private String selectedContext;
    
    /**
     * Single-thread pool for the loaders; it is null after abortAll until the next use.
     */
    private ThreadPoolExecutor executorService;
    
    /**
     * Starts both background threads at once; their loops have no exit condition.
     */
    public AlarmSelector(AlarmEngine engine) {
        super(false);
        this.engine = engine;
        this.activeAlarmData = new LinkedHashMap<>();
        this.definitions = Collections.synchronizedMap(new HashMap<>());
        new NonRecentAlarmsWatchDog().start();
        new AlarmDurationThread().start();
    }

    /**
     * Returns the cached definitions for the alarm and fetches them from the alarm system on a
     * miss. Only non-null answers are cached, so a missing definition is asked for again on each
     * call. Example key: context CTX, server SRV, code 7 gives CTX/SRV/7.
     */
    TAlarmDefinition[] getAlarmDefinition(Alarm alarm) {
        StringBuilder name = new StringBuilder();
        name.append(alarm.getContext());
        name.append('/');
        name.append(alarm.getServer());
        name.append('/');
        name.append(alarm.getCasCode());
        TAlarmDefinition[] ads = definitions.get(name.toString());
        if (ads==null) {
            ads = TAlarmSystem.getAlarmDefinitions(alarm.getContext(), alarm.getServer(), alarm.getCasCode());
            if (ads!=null) {
                definitions.put(name.toString(), ads);
            }
        }
        return ads;
    }
    
    /**
     * Fetches the context list for the current IMPORTANT/ALL choice on the selector executor and
     * publishes it through setAvailableContexts; abortAll drops the task if it is still queued.
     */
    public void reloadContexts() {
        getExecutorService().execute(() -> {
            setAvailableContexts(TAlarmSystem.getAlarmServerContexts(isImportantContextsOnly()));
        });
    }

    private DataListener getDataListener() {
        if (dataListener==null) {
            dataListener = new DataListener();
        }
        return dataListener;
    }
    
    /**
     * Synchronized so concurrent callers share one pool. With one core thread, one maximum thread
     * and an unbounded queue, tasks run strictly one after another in submission order.
     */
    private synchronized ThreadPoolExecutor getExecutorService() {
        if (executorService==null) {
            executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), new TINEThreadFactory("Alarm Selector", false, true));
        }
        return executorService;
    }
    
    public void setSelectedContext(String context) {
        // Nothing changes when the context is equal, including when both are null.
        if (selectedContext!=null && selectedContext.equals(context) || selectedContext==null && context==null) {
            return;
        }
        String old = selectedContext;
        selectedContext = context;
        firePropertyChange("selectedContext", old, selectedContext);
        // The previous poll is closed before a new one starts. The poll runs on the engine's
        // executor rather than the selector's, so abortAll does not cancel it.
        if (observer!=null) {
            observer.close();
        }
        if (selectedContext!=null) {
            observer = new BaseTimeObserver(selectedContext);
            engine.getExecutorService().execute(observer);
        }
        reloadSelectedContext(false);
    }

    /**
     * Cancels queued and running loads, empties the active set and the descriptor counts, then
     * queues a regions load followed by an alarm load on a fresh executor.
     */
    synchronized void reloadSelectedContext(boolean useSelectedSystems) {
        abortAll();
        setActiveAlarmData(null);
        AlarmDescriptor[] descriptors = engine.getAlarmDescriptors();
        for (AlarmDescriptor d : descriptors) {
            d.setNumberOfAlarms(0);
        }
        List<String> systems = null;
        // An explicit list is used only when asked for and when its length differs from the
        // available list, or when no available list is known; otherwise null selects the default
        // layout. Example: 5 selected of 12 available uses the 5; 12 selected of 12 falls back to
        // the default.
        if (useSelectedSystems && selectedSystems!=null && (availableSystems==null || selectedSystems.length!=availableSystems.length)) {
            systems = Arrays.asList(selectedSystems);
        }
        getExecutorService().execute(new AlarmRegionsLoader(selectedContext));
        // The loader gets the executor it is queued on, so it can detect a later abortAll.
        getExecutorService().execute(new AlarmLoader(selectedContext, systems, getExecutorService()));
    }

    public String getSelectedContext() {
        return selectedContext;
    }
    
    /**
     * Called from the BaseTime callback; restarts every active AlarmData with the current window
     * and engine flags.
     */
    void restartLoading() {
        engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading number of alarms");
        busy();
        AlarmData[] data =  getActiveAlarmData();
        for (AlarmData d : data) {
            d.start(window, engine.isIncludeTerminatedAlarms(), engine.isCollapseEqualAlarms(), engine.isCollapseAlarmEvents(), engine.isShowHiddenAlarms());
        }
        free();
    }
    
    /**
     * Sets the loading state directly, then brackets the change with busy/free, so the state
     * returns to NORMAL only once no other load is pending.
     */
    void includeTerminatedAlarms(boolean include) {
        engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading alarms");
        busy();
        AlarmData[] data =  getActiveAlarmData();
        for (AlarmData d : data) {
            d.setIncludeTerminated(include);
        }
        free();
    }
    
    void collapseEqualAlarms(boolean collapse) {
        engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading alarms");
        busy();
        AlarmData[] data =  getActiveAlarmData();
        for (AlarmData d : data) {
            d.setCollapseEqual(collapse);
        }
        free();
    }
    
    void collapseAlarmEvents(boolean collapse) {
        engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading alarms");
        busy();
        AlarmData[] data =  getActiveAlarmData();
        for (AlarmData d : data) {
            d.setCollapseEvents(collapse);
        }
        free();
    }
    
    /**
     * Resets descriptor counts first so stale totals are not shown, then reloads each active
     * AlarmData for the engine's selected date span.
     */
    void loadHistory() {
        engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Loading history");
        AlarmDescriptor[] descriptors = engine.getAlarmDescriptors();
        for (AlarmDescriptor d : descriptors) {
            d.setNumberOfAlarms(0);
        }
        busy();
        AlarmData[] data =  getActiveAlarmData();
        DateSpan span = engine.getSelectedDateSpan();
        for (AlarmData d : data) {
            d.loadHitory(span, engine.isCollapseEqualAlarms(), engine.isCollapseAlarmEvents(), engine.isShowHiddenAlarms());
        }
        free();
    }
    
    /**
     * Number of loads in progress; it starts at 0.
     */
    private int busy = 0;
    /**
     * Only the step from 0 to 1 sets the loading state. Example: two queued loaders raise the
     * count to 2; the first free leaves 1 and the state unchanged, and the second reaches 0 and
     * sets NORMAL.
     */
    private synchronized void busy() {
        busy++;
        if (busy==1) {
            engine.getStateMachine().setState(ApplicationState.LOADING_DATA, "Alarms loading in progress.");
        }
    }
    
    /**
     * The count is clamped at 0, so surplus calls cannot drive it negative and hide a later
     * busy().
     */
    private synchronized void free() {
        busy--;
        if (busy<=0) {
            engine.getStateMachine().setState(ApplicationState.NORMAL, "Alarms loaded.");
            busy = 0;
        }
    }
    
    /**
     * Recomputes totals over all active data: the total from each AlarmData's count, the
     * per-descriptor counters, the alarms at or above the engine's severity filter, and the
     * disabled alarms.
     */
    void setTotalNumberOfAlarms() {
        AlarmData[] data =  getActiveAlarmData();
        int count = 0;
        AlarmDescriptor[] descriptors = engine.getAlarmDescriptors();
        AlarmCounter[] counters = new AlarmCounter[descriptors.length];
        for (int i=0; i<counters.length; i++) {
            counters[i] = new AlarmCounter(descriptors[i]);
        }
        int severity = engine.getSeverityFilter();
        int selectedCount = 0;
        int disabledCount = 0;
        for (AlarmData d : data) {
            count += d.getNumOfAlarms();
            Alarm[] alarms = d.getAlarms();
            for (Alarm a : alarms) {
                // Each alarm is offered to the counters from the last descriptor backwards and
                // counted by the first that accepts it, so at most one counter takes it and later
                // descriptors win.
                for (int i=counters.length-1; i>=0; i--) {
                    if (counters[i].increase(a.getSeverity())) {
                        break;
                    }
                }
                // Example: a filter of 3 counts alarms of severity 3 and above as selected.
                if (a.getSeverity()>=severity) {
                    selectedCount++;
                }
            }
            disabledCount += d.getNumberOfDisabledAlarms();
        }
        // Counters publish only after all alarms are counted.
        for (AlarmCounter c : counters) {
            c.dispatch();
        }
        if (totalNumberOfAlarms!=count) {
            int old = totalNumberOfAlarms;
            totalNumberOfAlarms = count;
            firePropertyChange("totalNumberOfAlarms", old, totalNumberOfAlarms);
        }
        if (selectedNumberOfAlarms!=selectedCount) {
            int old = selectedNumberOfAlarms;
            selectedNumberOfAlarms = selectedCount;
            firePropertyChange("selectedNumberOfAlarms", old, selectedNumberOfAlarms);
        }
        if (disabledNumberOfAlarms!=disabledCount) {
            int old = disabledNumberOfAlarms;
            disabledNumberOfAlarms = disabledCount;
            firePropertyChange("disabledNumberOfAlarms", old, disabledNumberOfAlarms);
        }
    }
    
    public int getSelectedNumberOfAlarms() {
        return selectedNumberOfAlarms;
    }
    
    public int getTotalNumberOfAlarms() {
        return totalNumberOfAlarms;
    }
    
    public int getDisabledNumberOfAlarms() {
        return disabledNumberOfAlarms;
    }
    
    private void setAlarmDefinitions(AlarmDefinition[] defs) {
        // Skips the event when both are null or equal element by element.
        if ((alarmDefinitions!=null && defs!=null && Arrays.equals(alarmDefinitions, defs)) || (alarmDefinitions==null && defs==null)) {
            return;
        }
        AlarmDefinition[] old = this.alarmDefinitions;
        this.alarmDefinitions = defs;
        firePropertyChange("alarmDefinitions", old, alarmDefinitions);
    }
    
    public AlarmDefinition[] getAlarmDefinitions() {
        return alarmDefinitions;
    }
    
    public long getWindow() {
        return window;
    }
    
    /**
     * Returns a snapshot copy taken under the map's monitor, so callers and background threads can
     * loop over it while the set is replaced. The array is empty when nothing is active.
     */
    public AlarmData[] getActiveAlarmData() {
        synchronized (activeAlarmData) {
            return activeAlarmData.values().toArray(new AlarmData[activeAlarmData.size()]);
        }
    }

    public void setAvailableContexts(String[] contexts) {
        if ((availableContexts!=null && contexts!=null && Arrays.equals(availableContexts, contexts)) || (availableContexts==null && contexts==null)) {
            return;
        }
        String[] old = this.availableContexts;
        this.availableContexts = contexts;
        firePropertyChange("availableContexts", old, availableContexts);
    }

    public String[] getAvailableContexts() {
        return availableContexts;
    }

    /**
     * Only both-null counts as no change; any other call fires an event.
     */
    public void setSelectedAlarm(Alarm[] alarm) {
        if (selectedAlarm==null && alarm==null) {
            return;
        }
        Alarm[] old = this.selectedAlarm;
        this.selectedAlarm = alarm;
        firePropertyChange("selectedAlarm", old, selectedAlarm);
    }

    public Alarm[] getSelectedAlarm() {
        return selectedAlarm;
    }

    /**
     * Publishes with no change check; DataListener and getRegions read the new array on their next
     * call.
     */
    public void setAlarmRegions(AlarmRegion[] alarmRegions) {
        AlarmRegion[] old = this.alarmRegions;
        this.alarmRegions = alarmRegions;
        firePropertyChange("alarmRegions", old, alarmRegions);
    }

    public AlarmRegion[] getAlarmRegions() {
        return alarmRegions;
    }

    /**
     * Builds definitions for the current selection on the selector executor, queued behind any
     * pending loads.
     */
    public void loadAlarmDefinitions() {
        getExecutorService().execute(new AlarmDefinitionsLoader(selectedAlarm));
    }

    /**
     * Stops and detaches the previous AlarmData before the swap, so old data no longer notifies
     * the shared listener; the event carries the old and new snapshots.
     */
    private void setActiveAlarmData(Map<String, AlarmData> data) {
        AlarmData[] old = getActiveAlarmData();
        for (AlarmData d : old) {
            d.stop();
            d.removeAlarmDataListener(getDataListener());
        }
        synchronized (activeAlarmData) {
            activeAlarmData.clear();
            if (data!=null) {
                activeAlarmData.putAll(data);
            }
        }
        firePropertyChange("activeAlarmData", old, getActiveAlarmData());
    }

    /**
     * Interrupts the running task and drops the queued ones. Dropped loaders already called busy()
     * in their constructors and will not call free(), so the counter is forced to 1 and released,
     * which sets NORMAL. Nulling the field lets the next getExecutorService create a new pool.
     */
    synchronized void abortAll() {
        try {
            getExecutorService().shutdownNow();
            executorService = null;
            busy = 1;
            free();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the given array in place; null becomes an empty array, so after a load
     * getAvailableSystems returns an empty array rather than null.
     */
    private void setAvailableSystems(String[] availableSystems) {
        if (availableSystems!=null) {
            Arrays.sort(availableSystems);
        } else {
            availableSystems = new String[0];
        }
        String[] old = this.availableSystems;
        this.availableSystems = availableSystems;
        firePropertyChange("availableSystems", old, availableSystems);
    }

    public String[] getAvailableSystems() {
        return availableSystems;
    }

    /**
     * The selection counts as unchanged when every current entry appears in the new array and the
     * lengths match, so reordering alone fires nothing. Example: [A, B] followed by [B, A] returns
     * early. With reload true, a change triggers reloadSelectedContext(true).
     */
    public synchronized void setSelectedSystems(String[] selectedSystems, boolean reload) {
        if (this.selectedSystems!=null && selectedSystems!=null) {
            boolean exists = false;
            for (String s : this.selectedSystems) {
                exists = false;
                for (String a : selectedSystems) {
                    if (a.equals(s)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    break;
                }
            }
            if (exists && selectedSystems.length == this.selectedSystems.length) {
                return;
            }
        }
        String[] old = this.selectedSystems;
        this.selectedSystems = selectedSystems;
        firePropertyChange("selectedSystems", old, selectedSystems);
        if (reload) {
            reloadSelectedContext(true);
        }
    }

    public synchronized String[] getSelectedSystems() {
        return selectedSystems;
    }

    public void setImportantContextsOnly(boolean importantContextsOnly) {
        if (this.importantContextsOnly==importantContextsOnly) {
            return;
        }
        // The event carries the IMPORTANT/ALL strings, not booleans; contexts are reloaded before
        // it fires.
        String old = isImportantContextsOnly();
        this.importantContextsOnly = importantContextsOnly;
        reloadContexts();
        firePropertyChange("importantContextsOnly", old, isImportantContextsOnly());
    }

    /**
     * The returned string is the filter passed to getAlarmServerContexts in reloadContexts.
     */
    public String isImportantContextsOnly() {
        if (importantContextsOnly) {
            return "IMPORTANT";
        }
        return "ALL";
    }

    /**
     * Decodes a region bit mask into region names. A region with id 0 matches only id 0, and any
     * other region matches when all its bits are set in id. Example: id 5 with regions 1, 2, 4 and
     * 0 gives the names of 1 and 4. With no regions loaded the result is an empty array.
     */
    public String[] getRegions(int id) {
        if (alarmRegions==null) {
            return new String[0];
        }
        ArrayList<String> regions = new ArrayList<>();
        for (AlarmRegion r : alarmRegions) {
            if (r.getId()==0) {
                if (id==0) {
                    regions.add(r.getName());
                }
            } else if ((r.getId()&id)==r.getId()) {
                regions.add(r.getName());
            }
        }
        return regions.toArray(new String[regions.size()]);
    }

}
