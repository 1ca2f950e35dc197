/*
 * Computes failure statistics for alarm systems over a selected date span and hands them to the
 * OperationHistoryEngine. Each system's readiness history becomes a list of failure slots. The
 * slots are adjusted by availability corrections, merged when closer than a minimum window, and
 * cut around blame corrections. They are then clipped to periods in which the machine is in an
 * unavailable state. One pass publishes a single overall record through setMTBF, and a second pass
 * gives each slot to one system and publishes per-system records through setFailureStatistics.
 * Slot times are seconds and are multiplied by 1000 only when Date and DateSpan values are built.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.types.DBLDBL;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StatisticsHandler {

    /**
     * Map key under which the combined result of the main pass is stored and published.
     */
    private static final String OVERALL = "Overall";
    private final OperationHistoryEngine engine;

    StatisticsHandler(OperationHistoryEngine engine) {
        this.engine = engine;
    }

    /**
     * A mutable failure interval [start, end) in seconds for one system; the list helpers below
     * change start and end in place.
     */
    private static class AlarmErrorSlot {

        double start;
        double end;
        final String system;
        /**
         * True only for slots built from blame corrections; adjustStopTime and the per-system tie
         * resolution treat these slots differently.
         */
        boolean blame;

        AlarmErrorSlot(String system, double start, double end, boolean blame) {
            this.start = start;
            this.end = end;
            this.system = system;
            this.blame = blame;
        }

        AlarmErrorSlot(AvailCor correction) {
            // Adds 1.0 to the stop time so the last second of the correction is covered;
            // accountBlame and applyCorrectionsFunction add the same 1.0, so the intervals line
            // up.
            this(correction.getSystem(), correction.getStartTime(), correction.getStopTime() + 1.0, true);
        }

        @Override
        public String toString() {
            return system + " (" + blame + ")" + ": " + new Date((long) (start * 1000)) + "-" + new Date((long) (end * 1000));
        }

        @Override
        public int hashCode() {
            // Uses all four fields so that distinct() in the main method collapses slots that are
            // identical in system, both times and blame flag.
            return Objects.hash(blame, end, start, system);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AlarmErrorSlot other = (AlarmErrorSlot) obj;
            return Objects.equals(blame, other.blame) && Objects.equals(end, other.end) && Objects.equals(start, other.start)
                    && Objects.equals(system, other.system);
        }
    }

    /**
     * Orders slots by their exact start time.
     */
    private static Comparator<AlarmErrorSlot> comparator = (o1, o2) -> Double.compare(o1.start, o2.start);

    /**
     * Orders by end time, then by start, so that slots sharing an end time sit next to each other
     * in the per-system pass.
     */
    private static Comparator<AlarmErrorSlot> endStartComparator = (o1, o2) -> {
        if (o1.end == o2.end) {
            return Double.compare(o1.start, o2.start);
        }
        return Double.compare(o1.end, o2.end);
    };

    /**
     * Expects the list sorted by start and merges in place each slot whose gap to the previous one
     * is at most failureWindow seconds. Example: 100–200 followed by 250–300 with a window of 60
     * has a gap of 50, so it becomes one slot 100–300.
     */
    private static void adjustOverlaps(List<AlarmErrorSlot> alarms, int failureWindow) {
        int j = 1;
        while (j < alarms.size()) {
            AlarmErrorSlot alarm = alarms.get(j);
            AlarmErrorSlot prev = alarms.get(j - 1);
            // Overlapping slots give a negative gap, so they always merge, and max keeps the later
            // end.
            if (alarm.start - prev.end <= failureWindow) {
                prev.end = Math.max(alarm.end, prev.end);
                alarms.remove(j);
            } else {
                j++;
            }
        }
    }

    /**
     * Removes blame intervals from each slot. Mutated slots go into the returned list, and slots
     * that fall entirely inside a blame interval are dropped.
     */
    private static List<AlarmErrorSlot> accountBlame(List<AlarmErrorSlot> alarms, AvailCor[] blames) {
        List<AlarmErrorSlot> blameAccountedAlarms = new ArrayList<>();
        for (int j = 0; j < alarms.size(); j++) {
            AlarmErrorSlot slot = alarms.get(j);
            boolean add = true;
            double startSlotTime = slot.start;
            double endSlotTime = slot.end;
            for (AvailCor blame : blames) {
                double blameStart = blame.getStartTime();
                double blameStop = blame.getStopTime() + 1.0;
                // Empty branch: the slot and this blame interval do not overlap, so the slot stays
                // unchanged.
                if (endSlotTime < blameStart || startSlotTime > blameStop) {
                } else if (startSlotTime < blameStart && endSlotTime <= blameStop) {
                    slot.end = blameStart;
                    endSlotTime = blameStart;
                } else if (startSlotTime >= blameStart && endSlotTime <= blameStop) {
                    // do not add
                    add = false;
                    break;
                } else if (startSlotTime < blameStart && endSlotTime > blameStop) {// we have an outlier
                    double outlierEnd = endSlotTime;
                    slot.end = blameStart;
                    endSlotTime = blameStart;
                    // The remainder is appended to the input list, and because the outer loop
                    // re-reads alarms.size(), it is checked against the blames in a later
                    // iteration.
                    alarms.add(new AlarmErrorSlot(slot.system, blameStop, outlierEnd, false));
                } else if (startSlotTime <= blameStop) {
                    slot.start = blameStop;
                    startSlotTime = blameStop;
                }
                // A slot trimmed to zero or negative length is not kept, and the later blames are
                // not checked for it.
                if (startSlotTime >= endSlotTime) {
                    add = false;
                    break;
                }
            }
            if (add) {
                blameAccountedAlarms.add(slot);
            }
        }
        return blameAccountedAlarms;
    }

    /**
     * An available correction trims, splits or empties at most one overlapping slot, because every
     * matching branch breaks. A correction that is not available adds a new unblamed failure slot.
     */
    private static void applyCorrectionsFunction(List<AlarmErrorSlot> alarms, List<AvailCor> corrections) {
        for (AvailCor c : corrections) {
            double startCorrTime = c.getStartTime();
            double endCorrTime = c.getStopTime() + 1.0;
            if (c.getIsAvailable()) {
                // The split remainder is held here and added after the for-each loop, because
                // adding to the list while iterating it would throw
                // ConcurrentModificationException.
                Optional<AlarmErrorSlot> toAdd = Optional.ofNullable(null);
                for (AlarmErrorSlot m : alarms) {
                    double nstart = m.start;
                    double nstop = m.end;
                    if (endCorrTime < nstart) {
                        continue;
                    } else if ((startCorrTime < nstart) && (endCorrTime <= nstop)) {
                        m.start = endCorrTime;
                        break;
                    } else if (startCorrTime >= nstart && endCorrTime <= nstop) {
                        // we have an outlier
                        m.end = startCorrTime;
                        toAdd = Optional.of(new AlarmErrorSlot(c.getSystem(), endCorrTime, nstop, false));
                        break;
                    } else if (startCorrTime >= nstart && startCorrTime <= nstop) {
                        m.end = startCorrTime;
                        break;
                    } else if (startCorrTime > nstop) {
                        continue;
                    } else if (startCorrTime < nstart && endCorrTime > nstop) {
                        // The correction covers the whole slot, so the slot is left with zero
                        // length; zero-length slots are skipped later by adjustStopTime and by the
                        // per-system filter.
                        m.start = m.end;
                        break;
                    }
                }
                if (toAdd.isPresent()) {
                    alarms.add(toAdd.get());
                }
            } else {
                // The system counts as failed for the whole correction interval, whatever the
                // alarm history says.
                alarms.add(new AlarmErrorSlot(c.getSystem(), startCorrTime, endCorrTime, false));
            }
        }
    }

    /**
     * Turns samples (d1val status, d2val time) into failure slots, where a status of 0.0 means
     * failure. Example: samples (1,90),(0,120),(0,130),(1,200) with strt=100 and end=300 give a
     * single slot 120–200.
     */
    private static List<AlarmErrorSlot> collectSlots(DBLDBL[] cache, String system, double strt, double end) {
        int i = 0;
        int i1 = 0;
        while (i < cache.length) {
            if (cache[i].d2val < strt) {
                i++;
            } else {
                break;
            }
        }
        // Steps back to the last sample before strt, so that its status sets the state at the
        // start of the range; if every sample is earlier, the last sample is used.
        if (i > 0) {
            i1 = i - 1;
            i = i - 1;
        } else {
            i1 = 0;
        }
        i = i1;
        //start in error if the first sample reports a failure
        boolean error = cache[i].d1val == 0.0 ? true : false;
        double failureStart = error ? strt : Double.NaN;
        i = i + 1;
        List<AlarmErrorSlot> alarms = new ArrayList<>();
        while (i < cache.length) {
            if (cache[i].d2val <= end) {
                if (error && cache[i].d1val == 0.0) {
                    //do nothing, we have two consequent errors
                } else if (!error && cache[i].d1val != 0.0) {
                    //do nothing we have two working alarms in a row
                } else {
                    if (error) {
                        alarms.add(new AlarmErrorSlot(system, failureStart, cache[i].d2val, false));
                    } else {
                        failureStart = cache[i].d2val;
                    }
                    error = !error;
                }
                i++;

            } else {
                break;
            }
        }
        if (error) {
            //we were in the error when the time range ended--count the failure till the end of the range
            alarms.add(new AlarmErrorSlot(system, failureStart, end, false));
        }
        return alarms;
    }

    /**
     * Runs the overall pass before the per-system pass and brackets both with loading and normal
     * application states.
     */
    void calculateAlarmStatistics(OperationInfo info, DateSpan selectedDateSpan) {
        engine.updateState(State.ApplicationState.LOADING_DATA, "Loading failure statistics.");
        calculateAlarmStatistics(info, selectedDateSpan, true);
        calculateAlarmStatistics(info, selectedDateSpan, false);
        engine.updateState(State.ApplicationState.NORMAL, "Failure statistics loaded.");
    }

    /**
     * Each interrupt or abort check ends the pass without publishing anything for it.
     */
    private void calculateAlarmStatistics(OperationInfo info, DateSpan selectedDateSpan, boolean mainMTBF) {
        if (Thread.currentThread().isInterrupted() || engine.isAborted()) {
            return;
        }
        Map<String, DBLDBL[]> data = new HashMap<>();
        String context = info.getContext();
        String[] alarmSystems = engine.getDevices(info.getContext(), info.getAlarmServer(), false);
        String property = info.getAlarmIsReadyProperty();
        long start = selectedDateSpan.getStartingDate().getTime();
        long stop = selectedDateSpan.getFinishingDate().getTime();
        double strt = Utilities.toTineTime(start);
        double end = Utilities.toTineTime(stop);
        for (String s : alarmSystems) {
            // The software system gets a synthetic always-ready history, so its failures come only
            // from corrections.
            if ("software".equalsIgnoreCase(s)) {
                data.put(s, new DBLDBL[]{new DBLDBL(1.0, strt), new DBLDBL(1.0, end)});
            } else {
                data.put(s, engine.alarmsCache.loadAlarmHistory(context, s, property, start, stop));
            }
        }
        Map<String, Integer> failureDuration = new HashMap<>();
        Map<String, Integer> failureCount = new HashMap<>();
        Map<String, Integer> failureMeanTime = new HashMap<>();

        AvailCor blames[] = engine.getCorrectionsHandler().getBlameCorrections(context, start, stop);
        Map<String, List<AvailCor>> corrMap = new HashMap<>();
        Utilities.stream(alarmSystems).forEach(c -> corrMap.put(c, new ArrayList<>()));
        // Groups availability corrections by the system they name, into the lists prepared for
        // each alarm system.
        Utilities.stream(engine.getCorrectionsHandler().getAvailabilityCorrections(context, start, stop)).forEach(c -> corrMap.get(c.getSystem()).add(c));

        // When an availability channel is flagged unknown, a synthetic "Non-blamed" system with an
        // always-ready history and that channel's corrections is added.
        Optional<AvailabilityChannel> unknownChannel = Arrays.stream(engine.getAvailabilityChannels()).filter(AvailabilityChannel::isUnknown).findFirst();
        unknownChannel.ifPresent(c -> {
            data.put("Non-blamed", new DBLDBL[]{new DBLDBL(1.0, strt), new DBLDBL(1.0, end)});
            corrMap.put("Non-blamed", c.getCorrections());
        });

        int failureTimeWindow = engine.getMinimumFailureTimeWindowSec();
        double timespan = 0.0;
        boolean applyCorrections = engine.isApplyCorrections();
        // State data is loaded into a copy of info and a separate model rather than into the
        // caller's objects.
        OperationInfo localInfo = info.getCopy();
        OperationDataModel localModel = new OperationDataModel();
        localModel.setOperationInfo(localInfo);
        engine.loadStateData(localInfo, localModel, selectedDateSpan, applyCorrections, false);
        if (Thread.currentThread().isInterrupted() || engine.isAborted()) {
            return;
        }
        int[] profileCorr = localInfo.getCorrections();
        // The reference time is the sum of per-profile durations (plus profile corrections when
        // enabled), leaving out beam-statistics, optional chart-slice and excluded profiles.
        for (int i = 0; i < localInfo.size(); i++) {
            OperationProfile op = localInfo.getProfile(i);
            long value = localInfo.getData(i);
            if (applyCorrections) {
                value += profileCorr[i];
            }
            if ((!op.isBeamStatisticsType()) && (!op.isOptionalChartSliceType()) && (!op.isExcludeFromStatistics())) {
                timespan += value;
            }
        }
        StateCorrectionsGanttChannel[] localStateChannels;
        localStateChannels = engine.getChannelsForAllStates(selectedDateSpan, localInfo, applyCorrections);
        if (localStateChannels.length == 0) {
            return;
        }
        // Only channels for unavailable states decide whether a failure slot counts. The first
        // channel is used to find state transitions, and the channel names are split into
        // available and problem sets.
        List<StateCorrectionsGanttChannel> channels = (List<StateCorrectionsGanttChannel>) Utilities.stream(localStateChannels).filter(StateCorrectionsGanttChannel::isNotAvailable).collect(Collectors.toList());
        StateCorrectionsGanttChannel channelForStates = localStateChannels[0];
        Set<String> availableStates = (Set<String>) Utilities.stream(localStateChannels).filter(s -> !s.isNotAvailable() && !s.isProblems()).map(s -> s.getName()).collect(Collectors.toSet());
        Set<String> problemStates = (Set<String>) Utilities.stream(localStateChannels).filter(s -> s.isNotAvailable() || s.isProblems()).map(s -> s.getName()).collect(Collectors.toSet());
        List<AlarmErrorSlot> allSlots = new ArrayList<>();
        // Effectively final copy of timespan, so that the lambda below can capture it.
        double availableTimespan = timespan;

        // Truncates the summed durations to whole seconds and computes the mean time between
        // failures as (timespan - duration) / (count + 1). Example: a timespan of 86400 with two
        // slots totalling 3600 gives 82800 / 3 = 27600.
        BiConsumer<List<AlarmErrorSlot>, String> calculateStatistics = (alarms, systemName) -> {
            int duration = ((Double) alarms.stream().map(c -> c.end - c.start).reduce(0.0, (r, v) -> r + v)).intValue();
            int count = alarms.size();
            if (duration < 0) {
                System.err.println("NEGATIVE availability duration calculated for " + systemName);
            }
            if (count == 0) {
                duration = 0;
            }
            failureDuration.put(systemName, duration);
            failureCount.put(systemName, count);
            failureMeanTime.put(systemName, (int) ((availableTimespan - duration) / (count + 1)));
        };

        // Per-system pipeline: collect slots, apply corrections, sort, merge within the window,
        // then subtract blames. A system with no samples gets zero statistics and no slots.
        Function<String, List<AlarmErrorSlot>> collectSlots = systemName -> {
            DBLDBL[] cache = data.get(systemName);
            if (cache.length == 0) {
                failureDuration.put(systemName, 0);
                failureCount.put(systemName, 0);
                failureMeanTime.put(systemName, 0);
                return new ArrayList<>();
            }
            List<AlarmErrorSlot> alarms = collectSlots(cache, systemName, strt, end);
            if (applyCorrections) {
                applyCorrectionsFunction(alarms, corrMap.get(systemName));
            }
            // Sorting is needed here because applyCorrectionsFunction appends slots at the end,
            // and adjustOverlaps expects start order.
            Collections.sort(alarms, comparator);
            adjustOverlaps(alarms, failureTimeWindow);
            return accountBlame(alarms, blames);
        };

        for (String system : alarmSystems) {
            if (Thread.currentThread().isInterrupted() || engine.isAborted()) {
                return;
            }
            if (system.equalsIgnoreCase("ALL")) {
                continue;
            }

            // Slots from every system go into one shared list; both passes work from this list.
            allSlots.addAll(collectSlots.apply(system));
        }

        if (unknownChannel.isPresent()) {
            allSlots.addAll(collectSlots.apply("Non-blamed")); //collect "unknown" as well
        }

        if (Thread.currentThread().isInterrupted() || engine.isAborted()) {
            return;
        }
        // Blame corrections become blamed slots of their own, then equal slots are removed and the
        // list is ordered by start.
        Arrays.stream(blames).map(AlarmErrorSlot::new).forEach(allSlots::add);
        allSlots = allSlots.stream().distinct().sorted(comparator).collect(Collectors.toList());

        // Rebuilds each slot so that it runs from the first switch into a problem state to the
        // first return to an available state. Slots that overlap no active unavailable-state span
        // are dropped.
        Function<List<AlarmErrorSlot>, List<AlarmErrorSlot>> adjustStopTime = alarms -> {
            List<AlarmErrorSlot> finalSlots = new ArrayList<>();
            for (AlarmErrorSlot a : alarms) {
                long stt = Utilities.toUTC(a.start);
                long stp = Utilities.toUTC(a.end);
                if (stt == stp) {
                    continue;
                }
                for (StateCorrectionsGanttChannel s : channels) {
                    DateSpan[] spans = applyCorrections ? s.getActiveSpansWithCorrections(stt, stp, true) : s.getActiveSpans(stt, stp, true);
                    if (spans.length == 0) {
                        continue;
                    }
                    double finishingTime = channelForStates.firstAvailableAfter(a.end, availableStates, failureTimeWindow); //first return to an available state
                    double startingTime = channelForStates.firstUnavailableAfter(a.start, problemStates); //first switch to a problem state
                    boolean before = true;
                    for (AlarmErrorSlot b : alarms) {
                        // Compares by identity. Since the list is in start order, the slots before
                        // a started no later than a, and the ones after started no earlier.
                        if (b == a) {
                            before = false;
                            continue;
                        }
                        if (before) {
                            if (a.blame) {
                                if (b.start <= startingTime && b.end > startingTime) {
                                    // A blamed slot whose computed start is already covered by an
                                    // earlier slot falls back to its own start time.
                                    startingTime = a.start; //keep the original start when an earlier slot covers it
                                }
                            }
                        } else {
                            if (b.blame && b.start > a.start && b.start < a.end) {
                                // A later blamed slot starting inside a caps a's end at that
                                // start, so the blamed time is not also counted for a.
                                finishingTime = Math.min(b.start, finishingTime);
                            }
                        }
                    }
                    finalSlots.add(new AlarmErrorSlot(a.system, startingTime, finishingTime, a.blame));
                    // Only the first unavailable channel with active spans in the slot decides its
                    // new bounds.
                    break;
                }
            }
            return finalSlots;
        };

        if (mainMTBF) {
            // Merges again after adjusting, because the recomputed bounds can create new overlaps
            // or small gaps.
            adjustOverlaps(allSlots, failureTimeWindow);
            allSlots = adjustStopTime.apply(allSlots);
            adjustOverlaps(allSlots, failureTimeWindow);
            calculateStatistics.accept(allSlots, OVERALL);
        } else {
            allSlots = adjustStopTime.apply(allSlots);
            // Among slots with the same end, a repeat from the same system is dropped. A blamed
            // slot from another system cuts the previous slot at its own start, and an unblamed
            // slot from another system is dropped.
            Collections.sort(allSlots, endStartComparator);
            int j = 1;
            while (j < allSlots.size()) {
                AlarmErrorSlot slot = allSlots.get(j);
                AlarmErrorSlot prev = allSlots.get(j - 1);
                if (slot.end == prev.end) {
                    if (slot.system.equals(prev.system)) {
                        allSlots.remove(j);
                    } else if (slot.blame) {
                        //it is blamed - cut the previous slot at its start
                        prev.end = slot.start;
                        j++;
                    } else {
                        allSlots.remove(j);
                    }
                } else {
                    j++;
                }
            }
            // Restores start order for the published error spans.
            Collections.sort(allSlots, comparator);
        }

        if (mainMTBF) {
            //this is overall
            Integer allMTBF = failureMeanTime.get(OVERALL);
            Integer allCount = failureCount.get(OVERALL);
            Integer allDuration = failureDuration.get(OVERALL);

            List<DateSpan> errors = allSlots.stream().map(slot -> new DateSpan(new Date((long) (slot.start * 1000)), new Date((long) (slot.end * 1000)))).collect(Collectors.toList());
            // With fewer than two failures the overall mean time between failures is published as
            // -1.
            if (allCount != null && allCount >= 2) {
                AlarmStatistic as = new AlarmStatistic(selectedDateSpan, OVERALL, allCount == null ? 0 : allCount,
                        allDuration == null ? 0 : allDuration, allMTBF == null ? 0 : allMTBF, Color.WHITE, errors);
                engine.setMTBF(as);
            } else {
                AlarmStatistic as = new AlarmStatistic(selectedDateSpan, OVERALL, allCount == null ? 0 : allCount,
                        allDuration == null ? 0 : allDuration, -1, Color.WHITE, errors);
                engine.setMTBF(as);

            }
        } else {
            Map<String, List<AlarmErrorSlot>> slotsBySystem = new HashMap<>();
            slotsBySystem.put("Non-blamed", new ArrayList<>());
            Arrays.stream(alarmSystems).forEach(c -> slotsBySystem.put(c, new ArrayList<>()));
            // Zero-length slots are left out before grouping by system.
            allSlots.stream().filter(c -> Double.compare(c.start, c.end) != 0).forEach(c -> slotsBySystem.get(c.system).add(c));
            // Recomputes every key, including systems without slots. Such a system reports count 0
            // and a mean time equal to the whole available timespan, which replaces the zeros set
            // for empty histories.
            slotsBySystem.forEach((k, v) -> calculateStatistics.accept(v, k));

            List<AlarmStatistic> failureStatistics = new ArrayList<>(alarmSystems.length);

            for (String name : alarmSystems) {

                AlarmDataContainer container = engine.dataBank.getAlarmDataContainer(name);
                // A system without a data container ends the method before any per-system
                // statistics are published.
                if (container == null) {
                    return;
                }
                List<DateSpan> errors = slotsBySystem.get(name).stream().map(slot -> new DateSpan(new Date((long) (slot.start * 1000)), new Date((long) (slot.end * 1000)))).collect(Collectors.toList());
                AlarmStatistic as = new AlarmStatistic(selectedDateSpan, name, failureCount.get(name),
                        failureDuration.get(name), failureMeanTime.get(name), container.getColor(), errors);
                failureStatistics.add(as);
            }

            // The synthetic "Non-blamed" record uses the unknown channel's colour and is added
            // after the real systems.
            unknownChannel.ifPresent(c -> {
                String channelName = "Non-blamed";
                List<DateSpan> channelErrors = slotsBySystem.get(channelName).stream().map(slot -> new DateSpan(new Date((long) (slot.start * 1000)), new Date((long) (slot.end * 1000)))).collect(Collectors.toList());
                AlarmStatistic channelStatistic = new AlarmStatistic(selectedDateSpan, channelName, failureCount.get(channelName),
                        failureDuration.get(channelName), failureMeanTime.get(channelName), c.getColor(), channelErrors);
                failureStatistics.add(channelStatistic);
            });

            // Publishes all per-system records together, in the order of the alarm system list.
            engine.setFailureStatistics(failureStatistics);
        }
    }
}
