/*
 * Fetches correction records, correction counts and declared-state histories from the history and
 * state servers for the engine's contexts, and caches them. Correction lists are cached per
 * context and millisecond range. A later request whose range a cached key accepts is served by
 * filtering that cached array down to the overlapping entries. Procedure-to-state lists and
 * availability system and group names are fetched once per context and kept. The count loaders
 * pair device-name arrays with count arrays by index, and the add methods send new corrections to
 * THistory and return its completion code.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.TineRuntimeErrorException;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME64;
import de.pellerio.tine.types.NAME64TIME;
import de.pellerio.tine.types.TCompoundDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Every cache is a plain HashMap filled lazily on first request, and nothing here synchronizes
 * access to them.
 */
class CorrectionsHandler {

    private static final String ALARM_SERVER = "ALARMSTATE";
    private static final String ALARM_SYSTEMS = "CorrectionCounts.Systems";
    private static final String ALARM_GROUPS = "CorrectionCounts.Groups";
    private static final String STATE_SERVER = "STATE";
    private static final String PROCEDURES_CORRECTIONS = "CorrectionCounts.Procedures";
    private static final String STATES_IN_PROCEDURE = "StatesInProcedure";
    public static final String DECLARED_STATE = "DeclaredState";
    public static final String DECLARED_PROCEDURE = "DeclaredProcedure";
    /**
     * These markers tag each entry of the StatesInProcedure reply as either a procedure header or
     * one of its states.
     */
    private static final String PROC_PREFIX = "PROC:";
    private static final String STAT_PREFIX = "STAT:";

    private final OperationHistoryEngine engine;
    /**
     * Device names are kept per context after the first lookup; an empty array records that the
     * query returned nothing, so it is not repeated.
     */
    private final Map<String, String[]> availabilitySystems, availabilityGroups;
    /**
     * Maps context to procedure to states; filled by getStatesForProcedures and not reset by
     * clearCache.
     */
    private final Map<String, Map<String, List<String>>> statesInProcedureForContext;
    /**
     * Correction arrays are keyed by the context and millisecond range they were fetched for, and
     * clearCache empties them.
     */
    private final Map<CacheKey, StateCor[]> stateCorrectionsCache;
    private final Map<CacheKey, AvailCor[]> availabilityCorrectionsCache;
    /**
     * Declared-state histories keyed by the exact request; only complete server loads are stored
     * here, never the sub-ranges cut out of them.
     */
    private final Map<CacheKey, NAME64TIME[]> declaredState;
    private final Map<CacheKey, NAME64TIME[]> declaredProcedure;

    /**
     * Standalone check that counts and then loads the DeclaredState points of a fixed context over
     * a fixed interval, printing both numbers.
     */
    public static void main(String[] args) {
        Date start = new Date(117, 4, 1);
        Date stop = new Date(117, 5, 1);
        double strt = start.getTime() / 1000.0;
        // One second is taken off so the interval ends just before the second date.
        double stp = stop.getTime() / 1000.0 - 1;

        int npts = THistory.getNumPointsInInterval("DESY2", "State", "DeclaredState", "#0", strt, stp);
        System.out.println("I have this many points: " + npts);
        // Leaves 100 spare slots in case more points arrive than were counted.
        npts += 100;
        NAME64TIME[] data = new NAME64TIME[npts];
        int nret = THistory.getArchivedData("DESY2", "State", "DeclaredState", "#0", 0, 1, strt, stp, data, 3000);
        System.out.println("I give you this many points: " + nret);
    }

    CorrectionsHandler(OperationHistoryEngine engine) {
        this.engine = engine;
        statesInProcedureForContext = new HashMap<>();
        stateCorrectionsCache = new HashMap<>();
        availabilityCorrectionsCache = new HashMap<>();
        declaredState = new HashMap<>();
        declaredProcedure = new HashMap<>();
        availabilitySystems = new HashMap<>();
        availabilityGroups = new HashMap<>();
    }

    /**
     * Sums the archived correction count of each procedure into the profile that lists it, then
     * stores one total per profile in info.
     */
    void loadStateCorrectionCountsForProfiles(String context, OperationInfo info, DateSpan span) {
        if (context == null || info == null) {
            return;
        }
        // The procedure names come from the server in the same order as the count array, so index
        // k links a name to its count.
        String[] procedures = TQuery.getDeviceNames(context, STATE_SERVER, PROCEDURES_CORRECTIONS);
        if (procedures == null || procedures.length == 0) {
            return;
        }
        int[] counts = null;
        try {
            counts = THistory.getProcedureCorrectionCounts(context, span.getStartingDate().getTime(), span.getFinishingDate().getTime());
        } catch (TineRuntimeErrorException e) {
            engine.reportException(e);
            // Zero counts of the same length keep the indexes aligned, so every profile ends with
            // a total of 0.
            counts = new int[procedures.length];
        }
        OperationProfile[] profiles = info.getProfiles();
        int corrections[] = new int[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            String[] profileProcedures = profiles[i].getProcedures();
            for (int j = 0; j < profileProcedures.length; j++) {
                // Example: procedures [A, B, C] with counts [2, 0, 5] and a profile listing a and
                // C gives 7, because the match ignores case.
                for (int k = 0; k < procedures.length; k++) {
                    if (profileProcedures[j].equalsIgnoreCase(procedures[k])) {
                        corrections[i] += counts[k];
                        // Only the first matching server name is counted for each profile
                        // procedure.
                        break;
                    }
                }
            }
        }
        info.setCorrections(corrections);
    }

    /**
     * Builds a system-to-count map for the engine's selected context; it is empty when nothing is
     * selected or the context has no systems.
     */
    Map<String, Integer> loadAvailabilityCorrectionCounts(Date start, Date end) {
        String context = engine.getSelectedContext();
        OperationInfo info = engine.getSelectedInfo();
        if (context == null || info == null) {
            return new HashMap<>();
        }
        String[] systems = getAvailabilitySystems(context);
        if (systems.length == 0) {
            return new HashMap<>();
        }
        int[] counts = null;
        try {
            counts = THistory.getAvailabilityCorrectionCounts(context,
                    start.getTime(), end.getTime());
        } catch (TineRuntimeErrorException e) {
            engine.reportException(e);
            // On a server error every system still appears in the map, with a count of 0.
            counts = new int[systems.length];
        }
        Map<String, Integer> data = new HashMap<>();
        for (int i = 0; i < systems.length; i++) {
            data.put(systems[i], counts[i]);
        }
        return data;
    }

    /**
     * Same as loadAvailabilityCorrectionCounts, but pairs the group names with the group counts.
     */
    Map<String, Integer> loadAvailabilityCorrectionGroupsCounts(Date start, Date end) {
        String context = engine.getSelectedContext();
        OperationInfo info = engine.getSelectedInfo();
        if (context == null || info == null) {
            return new HashMap<>();
        }
        String[] systems = getAvailabilityGroups(context);
        if (systems.length == 0) {
            return new HashMap<>();
        }
        int[] counts = null;
        try {
            counts = THistory.getAvailabilityGroupCorrectionCounts(context,
                    start.getTime(), end.getTime());
        } catch (TineRuntimeErrorException e) {
            engine.reportException(e);
            counts = new int[systems.length];
        }
        Map<String, Integer> data = new HashMap<>();
        for (int i = 0; i < systems.length; i++) {
            data.put(systems[i], counts[i]);
        }
        return data;
    }

    /**
     * The array is returned as a copy, so callers cannot alter the cached one.
     */
    public String[] getAvailabilitySystems(String context) {
        String[] systems = availabilitySystems.get(context);
        if (systems == null) {
            systems = TQuery.getDeviceNames(context, ALARM_SERVER, ALARM_SYSTEMS);
            if (systems == null) {
                systems = new String[0];
            }
            availabilitySystems.put(context, systems);
        }
        return Arrays.copyOf(systems, systems.length);
    }

    /**
     * Same caching as getAvailabilitySystems, but for the group device names.
     */
    public String[] getAvailabilityGroups(String context) {
        String[] groups = availabilityGroups.get(context);
        if (groups == null) {
            groups = TQuery.getDeviceNames(context, ALARM_SERVER, ALARM_GROUPS);
            if (groups == null) {
                groups = new String[0];
            }
            availabilityGroups.put(context, groups);
        }
        return Arrays.copyOf(groups, groups.length);
    }

    /**
     * Returns the state corrections overlapping [start, stop] in ms. The first cached key that
     * isMatch accepts supplies its array, and otherwise the range is fetched and cached.
     */
    public StateCor[] getStateCorrections(String context, long start, long stop) {
        for (CacheKey k : stateCorrectionsCache.keySet()) {
            if (k.isMatch(context, start, stop)) {
                StateCor[] allCorrections = stateCorrectionsCache.get(k);
                List<StateCor> retVal = new ArrayList<>();
                double strt = start / 1000.0;
                double stp = stop / 1000.0;
                for (StateCor s : allCorrections) {
                    // Overlap test in seconds: an entry is kept if it starts no later than stop
                    // and ends no earlier than start, so entries that only touch an edge are kept.
                    if (s.getStartTime() <= stp && s.getStopTime() >= strt) {
                        retVal.add(s);
                    }
                }
                return retVal.toArray(new StateCor[retVal.size()]);
            }
        }
        try {
            // Asking up to stop - 1 ends the server request one millisecond before stop.
            StateCor[] stateCorrections = THistory.getStateCorrections(context, start, stop - 1);
            if (stateCorrections == null) {
                // A null reply is cached as an empty array, so the range is not fetched again
                // until clearCache runs.
                stateCorrections = new StateCor[0];
            }
            stateCorrectionsCache.put(new CacheKey(context, start, stop), stateCorrections);
            return stateCorrections;
        } catch (TineRuntimeErrorException e) {
            // Errors are not cached, so the next call tries the server again.
            engine.reportException(e);
            return new StateCor[0];
        }
    }
    

    /**
     * Joins the state lists of all procedures in the map's iteration order; a state listed under
     * two procedures appears twice.
     */
    public String[] getAllStates(String context) {
        Map<String, List<String>> states = getStatesForProcedures(context);
        List<String> allStates = new ArrayList<>();
        states.values().forEach(v -> allStates.addAll(v));
        return allStates.toArray(new String[allStates.size()]);
    }

    /**
     * Works like getStateCorrections, using the availability cache and server call.
     */
    public AvailCor[] getAvailabilityCorrections(String context, long start, long stop) {
        for (CacheKey k : availabilityCorrectionsCache.keySet()) {
            if (k.isMatch(context, start, stop)) {
                AvailCor[] allCorrections = availabilityCorrectionsCache.get(k);
                List<AvailCor> retVal = new ArrayList<>();
                double strt = start / 1000.0;
                double stp = stop / 1000.0;
                for (AvailCor s : allCorrections) {
                    if (s.getStartTime() <= stp && s.getStopTime() >= strt) {
                        retVal.add(s);
                    }
                }
                return retVal.toArray(new AvailCor[retVal.size()]);
            }
        }
        try {
            AvailCor[] corrections = THistory.getAvailabilityCorrections(context, start, stop - 1);
            if (corrections == null) {
                corrections = new AvailCor[0];
            }
            availabilityCorrectionsCache.put(new CacheKey(context, start, stop), corrections);
            return corrections;
        } catch (TineRuntimeErrorException e) {
            engine.reportException(e);
            return new AvailCor[0];
        }
    }

    public List<String> getAllStatesForProcedures(String context, String... procedures) {
        Map<String, List<String>> statesForProcedures = getStatesForProcedures(context);
        List<String> states = new ArrayList<>();
        for (String p : procedures) {
            // An unknown procedure adds no states.
            states.addAll(statesForProcedures.getOrDefault(p, Collections.emptyList()));
        }
        return states;
    }

    /**
     * Returns the first procedure whose list holds the state, in HashMap order, or null if none
     * does.
     */
    public String getProcedureForState(String context, String state) {
        Map<String, List<String>> statesForProcedures = getStatesForProcedures(context);
        for (Map.Entry<String, List<String>> entry : statesForProcedures.entrySet()) {
            if (entry.getValue().contains(state)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Reads the procedure/state listing once per context, with room for 256 entries, and keeps the
     * result.
     */
    public Map<String, List<String>> getStatesForProcedures(String context) {
        Map<String, List<String>> statesInProcedures = statesInProcedureForContext.get(context);
        if (statesInProcedures == null) {
            NAME64[] names = new NAME64[256];
            TDataType dataOut = new TDataType(names);
            TLink statesLink = new TLink("/" + context + "/" + STATE_SERVER + "/#0", STATES_IN_PROCEDURE, dataOut, null, (short) 1);
            // On a nonzero completion code an empty map is cached, and that context is not queried
            // again for the life of the handler.
            int completionCode = statesLink.executeAndClose(1000);
            statesInProcedures = new HashMap<>();
            if (completionCode == 0) {
                int length = dataOut.getCompletionLength();
                String procedure = null;
                List<String> list = null;
                // entries come as a "PROC:" line followed by the "STAT:" lines of that procedure
                for (int i = 0; i < length; i++) {
                    String name = names[i].getName();
                    if (name.startsWith(PROC_PREFIX)) {
                        procedure = name.substring(PROC_PREFIX.length()).trim();
                        list = new ArrayList<>();
                        statesInProcedures.put(procedure, list);
                    } else if (name.startsWith(STAT_PREFIX)) {
                        if (list != null) {
                            list.add(name.substring(STAT_PREFIX.length()).trim());
                        }
                    }
                }
            }
            statesInProcedureForContext.put(context, statesInProcedures);
        }
        // The outer map is read-only for callers; the lists inside are the cached ones.
        return Collections.unmodifiableMap(statesInProcedures);
    }

    /**
     * Times are stored as given; the cached corrections are not updated, so they are stale until
     * clearCache.
     */
    public int addStateCorrection(String context, String fromState, String toState, long start, long end, String comment, String user) {
        StateCor cor = new StateCor();
        cor.setStartTime(start);
        cor.setStopTime(end);
        cor.setFromState(fromState);
        cor.setToState(toState);

        return addStateCorrection(context, cor, comment, user);
    }

    /**
     * Stamps the comment and user into sc and returns the server's completion code, 0 on success.
     */
    public int addStateCorrection(String context, StateCor sc, String comment, String user) {
        sc.setComment(comment);
        sc.setUser(user);
        return THistory.setStateCorrection(context, sc);
    }

    public int addAvailabilityCorrection(String context, String system, boolean available, long start, long end, String comment, String user) {
        AvailCor cor = new AvailCor();
        cor.setStartTime(start);
        cor.setStopTime(end);
        cor.setSystem(system);
        cor.setIsAvailable(available);
        return addAvailabilityCorrection(context, cor, comment, user);
    }

    public int addAvailabilityCorrection(String context, AvailCor sc, String comment, String user) {
        sc.setComment(comment);
        sc.setUser(user);
        return THistory.setAvailabilityCorrection(context, sc);
    }

    /**
     * Assigns the unavailability in the span of sc to its system: the state of a blame names the
     * blamed system. Returns the error text, or nothing when the server took it.
     */
    public Optional<String> addBlame(String context, AvailCor sc, String comment, String user) {
        sc.setComment(comment);
        sc.setUser(user);
        // A state that is already set is kept.
        if (sc.getState() == null || sc.getState().isEmpty()) {
            sc.setState(sc.getSystem());
        }
        return message(THistory.setAssignedBlame(context, sc));
    }

    /** The availability corrections overlapping [start, stop] (ms) that carry a blame. */
    public AvailCor[] getBlameCorrections(String context, long start, long stop) {
        return Arrays.stream(getAvailabilityCorrections(context, start, stop))
                .filter(c -> c.getState() != null && !c.getState().isEmpty()).toArray(AvailCor[]::new);
    }

    /** Nothing for completion code 0, else the text of the code. */
    static Optional<String> message(int cc) {
        return cc == 0 ? Optional.empty() : Optional.of(TErrorList.toString(cc));
    }
    
    /**
     * With correctionsOnly true the declared-state caches survive; the name lists and procedure
     * maps are never cleared here.
     */
    public void clearCache(boolean correctionsOnly){
        stateCorrectionsCache.clear();
        availabilityCorrectionsCache.clear();
        if(!correctionsOnly){
            declaredState.clear();
            declaredProcedure.clear();
        }
    }
    
    /**
     * Returns DeclaredState changes for [start, stop] in ms as second-stamped points, with a
     * boundary point at each end carrying the state in force there.
     */
    public NAME64TIME[] loadStatesHitory(String context, long start, long stop) {
        CacheKey key = new CacheKey(context, start, stop);
        NAME64TIME[] data = declaredState.get(key);
        if (data == null) {
            // The search window is widened by 3600 s on each side, so the cut keeps the points
            // around the range.
            double strt = start / 1000.0 - 3600;
            double stp = stop / 1000.0 + 3600;
            // cut the requested range out of a cached range that covers it
            for (CacheKey k : declaredState.keySet()) {
                if (k.isMatch(context, start, stop)) {
                    data = declaredState.get(k);
                    if(data.length == 0){
                        continue;
                    }
                    int firstIndex = -1, lastIndex = -1;
                    if (strt <= data[0].dval) {
                        firstIndex = 0;
                    } else {
                        for (int i = 0; i < data.length; i++) {
                            if (data[i].dval >= strt) {
                                firstIndex = i;
                                break;
                            }
                        }
                    }
                    if (stp > data[data.length - 1].dval) {
                        lastIndex = data.length - 1;
                    } else {
                        for (int i = firstIndex; i < data.length; i++) {
                            if (data[i].dval >= stp) {
                                lastIndex = i;
                                break;
                            }
                        }
                    }
                    // lastIndex becomes exclusive here, and a firstIndex still at -1 falls back to
                    // 0.
                    lastIndex++;
                    if (firstIndex < 0) {
                        firstIndex = 0;
                    }
                    if (lastIndex - firstIndex < 0) {
                        return new NAME64TIME[0];
                    }
                    if (lastIndex - firstIndex == data.length) {
                        // When the cut spans the whole array, the cached array itself is returned.
                        return data;
                    }
                    // Two extra slots hold the start and stop boundary points. Example: cached
                    // times [0, 5000, 10000, 15000, 20000] s with start 9000 s and stop 11000 s
                    // copy 10000 and 15000, then prepend 9000 named like the 5000 point.
                    NAME64TIME[] newData = new NAME64TIME[lastIndex - firstIndex + 2];
                    System.arraycopy(data, firstIndex, newData, 1, lastIndex - firstIndex);
                    if (newData[1].dval > start / 1000.0) {
                        String name = ((firstIndex - 1) > -1) ? data[firstIndex - 1].name : newData[1].name;
                        newData[0] = new NAME64TIME(name, start / 1000.0);
                    } else {
                        newData[0] = new NAME64TIME(newData[1]);
                    }
                    // If the last copied point is already past stop, it is simply duplicated
                    // instead of adding a point at stop.
                    if (newData[newData.length - 2].dval < stop / 1000.0) {
                        newData[newData.length - 1] = new NAME64TIME(newData[newData.length - 2].name, stop / 1000.0);
                    } else {
                        newData[newData.length - 1] = new NAME64TIME(newData[newData.length - 2]);
                    }
                    return newData;
                }
            }
            String server = STATE_SERVER;
            double startSec = start / 1000.0;
            double stopSec = (stop - 1) / 1000.0;
            int npts = THistory.getNumPointsInInterval(context, server, DECLARED_STATE, "#0", startSec, stopSec);
            // A negative count switches to the HISTORY server, and a second failure returns an
            // empty array that is not cached.
            if (npts < 0) {
                server = "HISTORY";
                npts = THistory.getNumPointsInInterval(context, server, DECLARED_STATE, "#0", startSec, stopSec);
            }
            if (npts < 0) {
                return new NAME64TIME[0];
            }
            List<NAME64TIME> tempData = new ArrayList<>(npts + 1000);
            // This placeholder keeps slot 0 free; it is overwritten by the start boundary point
            // once the array is built.
            tempData.add(new NAME64TIME());
            double stt = startSec;
            data = new NAME64TIME[npts + 100];
            int attempt = 0;
            boolean failed = false;
            while (true) {
                int nret = THistory.getArchivedData(context, server, DECLARED_STATE, "#0", 0, 1, stt, stopSec, data, 2000);
                if (nret > 0) {
                    for (int i = 0; i < nret; i++) {
                        // Times are floored to whole seconds so that adding 1.0 below moves past
                        // the last point returned.
                        data[i].dval = Math.floor(data[i].dval);
                        tempData.add(data[i]);
                    }
                    attempt = 0;
                } else if (nret == 0) {
                    break;
                } else if (nret < 0) {
                    // Up to five failed reads in a row retry the same request; after that the
                    // partial data is returned but not cached.
                    attempt++;
                    if (attempt == 5) {
                        System.err.println("Error Loading data: " + TErrorList.toString(-nret));
                        failed = true;
                        break;
                    }
                    continue;
                }
                // A reply holding at least the counted points ends the loop; otherwise the next
                // chunk starts after the last point and is recounted.
                if (nret >= npts) {
                    break;
                }
                stt = data[nret - 1].dval + 1.0;
                npts = THistory.getNumPointsInInterval(context, server, DECLARED_STATE, "#0", stt, stopSec);
                if (npts < 0) {
                    server = "HISTORY";
                    npts = THistory.getNumPointsInInterval(context, server, DECLARED_STATE, "#0", stt, stopSec);
                }
                data = new NAME64TIME[npts + 100];
            }

            if (tempData.size() > 1) {
                // The result has one extra slot for a stop point named after the last fetched
                // value. Sorting by time places both boundary points correctly.
                NAME64TIME[] result = new NAME64TIME[tempData.size() + 1];
                tempData.toArray(result);
                result[0] = new NAME64TIME(result[1].name, startSec);
                result[result.length - 1] = new NAME64TIME(result[result.length - 2].name, stopSec);
                Arrays.sort(result, (v1, v2) -> Double.compare(v1.dval, v2.dval));
                if (!failed) {
                    declaredState.put(key, result);
                }
                data = result;
            } else {
                data = new NAME64TIME[0];
                if (!failed) {
                    declaredState.put(key, data);
                }
            }
        }
        return data;
    }
}
