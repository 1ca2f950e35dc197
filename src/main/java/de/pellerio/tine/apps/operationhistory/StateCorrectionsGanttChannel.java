/*
 * Holds the time series of one state in a Gantt channel. It combines the raw state samples in
 * statesData, a corrected copy in correctedStatesData and a list of state corrections. The engine
 * supplies the samples through setStatesData and the corrections through setCorrections; preview
 * corrections added or removed later rebuild the corrected copy through
 * OperationHistoryEngine.correctStates. updateTineData builds the two-row chart array (times,
 * values) either from the sub-channels' data or from the corrected states, depending on the
 * inherited applyCorrections flag. The tooltip, snapping and availability searches read the same
 * sample arrays.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;
import com.cosylab.util.PrimitiveDoubleList;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.types.NAME64TIME;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class StateCorrectionsGanttChannel extends CombinedGanttChannel {
	/**
	 * All corrections from setCorrections plus every added preview, for any state; getCorrections
	 * filters them by this channel's name, while getValueAt and the corrected copy use them all.
	 */
	private List<StateCor> corrections = new ArrayList<>();
	/**
	 * The added corrections whose from- or to-state is this channel's name; setCorrections clears
	 * them.
	 */
	private List<StateCor> previewCorrections = new ArrayList<>();
	/**
	 * Maps procedure names to state names; updateTineData looks up the sub-channels' names here to
	 * decide which states count in service mode.
	 */
	private Map<String, List<String>> statesForProcedures = new HashMap<>();
	/**
	 * Added to differenceAll only while corrections are applied.
	 */
	private int totalProfileCorrection = 0;
	/**
	 * Samples carry a state name and a time in dval, and each state holds until the next sample;
	 * the searches below read them in ascending dval order. Both arrays start empty rather than
	 * null.
	 */
	private NAME64TIME[] correctedStatesData = new NAME64TIME[0];
	private NAME64TIME[] statesData = new NAME64TIME[0];
	private final boolean isService;
	private final boolean isProblems;
	private boolean notAvailable;
	/**
	 * Above this many samples, getData thins the chart data.
	 */
	private static final int MAX_POINTS = 5000;

	protected StateCorrectionsGanttChannel(DefaultApplicationService<? extends CommonTrendChannel> engine,
			String context, String name, Color color, int offset, boolean isProblems,
			Supplier<ExecutorService> executor) {
		this(engine, context, name, color, offset, isProblems, false, executor);
	}

	protected StateCorrectionsGanttChannel(DefaultApplicationService<? extends CommonTrendChannel> engine,
			String context, String name, Color color, int offset, boolean isProblems, boolean isService,
			Supplier<ExecutorService> executor) {
		super(engine, context, name, color, offset, executor);
		this.isService = isService;
		this.isProblems = isProblems;
	}

	@Override
	public AcopDisplayMode getPreferredDisplayMode() {
		return AcopDisplayMode.BarlineGantt;
	}

	@Override
	public boolean equals(Object obj) {
		// Channels that the parent counts as equal are also told apart by their offset.
		boolean b = super.equals(obj);
		if (!b)
			return false;
		StateCorrectionsGanttChannel ch = (StateCorrectionsGanttChannel) obj;
		return getOffset() == ch.getOffset();
	}

	/**
	 * The corrected array is used as given here; only the preview methods rebuild it from
	 * statesData.
	 */
	void setStatesData(NAME64TIME[] statesData, NAME64TIME[] correctedStatesData) {
		this.correctedStatesData = correctedStatesData;
		this.statesData = statesData;
	}

	// Snaps x to the lower or upper boundary of the block of equal states that contains it
	double snap(double x, boolean down) {
		if (correctedStatesData == null || correctedStatesData.length == 0)
			return x;
		// Outside the sampled range, x is clamped to the first or last sample time.
		if (x <= correctedStatesData[0].dval)
			return correctedStatesData[0].dval;
		int length = correctedStatesData.length - 1;
		if (x >= correctedStatesData[length].dval)
			return correctedStatesData[length].dval;

		// The first interval holding x fixes the state; upper is the time of the next sample with
		// another state, and lower is the time of the first sample of the run. With A@0, A@10,
		// B@20 and x 15, the result is 0 going down and 20 going up.
		for (int i = 0; i < length; i++) {
			if (correctedStatesData[i].dval <= x && correctedStatesData[i + 1].dval >= x) {
				String name = correctedStatesData[i].name;
				double upper = correctedStatesData[i + 1].dval;
				double lower = correctedStatesData[0].dval;
				for (int j = i + 1; j <= length; j++) {
					if (!correctedStatesData[j].name.equals(name)) {
						upper = correctedStatesData[j].dval;
						break;
					}
				}
				for (int j = i - 1; j > -1; j--) {
					if (!correctedStatesData[j].name.equals(name)) {
						lower = correctedStatesData[j + 1].dval;
						break;
					}
				}
				return down ? lower : upper;
			}
		}
		return x;
	}

	/**
	 * Returns the state at x, as the corrections name it. A correction covering x wins over the
	 * recorded state. With includeOriginalState (the tooltips) the result is the profile name, and
	 * reads "from -> to", but only while corrections are applied.
	 */
	String getValueAt(double x, boolean includeOriginalState) {

		// With includeOriginalState, corrections are consulted only while applyCorrections is set;
		// without it, they always win. After that, the lookup falls back to the raw statesData,
		// not to the corrected copy.
		if (includeOriginalState) {
			if (applyCorrections) {
				for (StateCor s : corrections)
					if (s.getStartTime() <= x && s.getStopTime() >= x)
						return getProfileForState(s.getFromState()) + " -> " + getProfileForState(s.getToState());
			}
		} else
			for (StateCor s : corrections)
				if (s.getStartTime() <= x && s.getStopTime() >= x)
					return s.getToState();

		if (statesData == null || statesData.length == 0)
			return null;

		if (x <= statesData[0].dval) {
			return valueOf(statesData[0].name, includeOriginalState);
		}

		int length = statesData.length - 1;
		if (x >= statesData[length].dval) {
			return valueOf(statesData[length].name, includeOriginalState);
		}

		// A sample's state holds up to the next sample, so an x equal to a sample time takes that
		// sample's state.
		for (int i = 0; i < length; i++) {
			if (statesData[i].dval <= x && statesData[i + 1].dval > x) {
				return valueOf(statesData[i].name, includeOriginalState);
			}
		}
		return null;
	}

	/** The profile name of the state for a tooltip (profile), else the state itself. */
	private String valueOf(String state, boolean profile) {
		return profile ? getProfileForState(state) : state;
	}

	/**
	 * Maps the state to a procedure for this channel's device context, then to the name of the
	 * profile in the selected operation that owns that procedure; returns the state unchanged when
	 * any step finds nothing.
	 */
	private String getProfileForState(String state) {
		String context = getConnectionParameters().getDeviceContext();
		String procedure = ((OperationHistoryEngine) engine).getCorrectionsHandler().getProcedureForState(context,
				state);
		if (procedure != null) {
			OperationInfo info = ((OperationHistoryEngine) engine).getSelectedInfo();
			if (info != null) {
				OperationProfile profile = info.getProfileForProcedure(procedure);
				if (profile != null)
					return profile.getName();
			}
		}
		return state;
	}

	/**
	 * Returns the first sample after x whose state differs from the state at x. It returns the
	 * first sample when x lies before the data, null at or after the last sample, and the last
	 * sample when the state never changes again. With A@0, A@10, B@20 and x 5, the result is B@20.
	 */
	NAME64TIME getNextValueAfter(double x) {
		if (correctedStatesData == null || correctedStatesData.length == 0)
			return null;

		if (x <= correctedStatesData[0].dval) {
			return correctedStatesData[0];
		}

		int length = correctedStatesData.length - 1;
		if (x >= correctedStatesData[length].dval) {
			return null;
		}

		int i;
		String value = null;
		for (i = 0; i < length; i++) {
			if (correctedStatesData[i].dval <= x && correctedStatesData[i + 1].dval > x) {
				value = correctedStatesData[i].name;
				break;
			}
		}

		if (value == null)
			return null;

		for (; i < length; i++) {
			if (!correctedStatesData[i].name.equals(value))
				return correctedStatesData[i];
		}
		return correctedStatesData[length];
	}

	public String getState() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Replaces the corrections and the procedure map and drops all previews; correctedStatesData
	 * stays as it is until setStatesData or a preview change.
	 */
	void setCorrections(List<StateCor> corrections, int totalProfileCorrection,
			Map<String, List<String>> statesForProcedures) {
		this.statesForProcedures.clear();
		this.statesForProcedures.putAll(statesForProcedures);
		previewCorrections.clear();
		this.corrections.clear();
		this.corrections.addAll(corrections);
		this.totalProfileCorrection = totalProfileCorrection;
	}

	/**
	 * Every correction goes into corrections, so lookups and the corrected states see it. Only
	 * those whose from- or to-state matches this name, ignoring case, are kept as previews, and
	 * only those make the result true.
	 */
	boolean addPreviewCorrections(List<StateCor> corrections) {
		this.corrections.addAll(corrections);
		// The corrected copy is rebuilt from the raw samples with all corrections, so previews
		// stack on top of those already set.
		correctedStatesData = OperationHistoryEngine.correctStates(statesData, new ArrayList<>(this.corrections));
		boolean added = false;
		for (StateCor sc : corrections) {
			if (sc.getToState().equalsIgnoreCase(name) || sc.getFromState().equalsIgnoreCase(name)) {
				previewCorrections.add(sc);
				added = true;
			}
		}
		return added;
	}

	/**
	 * Removes the first equal correction, rebuilds the corrected copy, and reports whether the
	 * removed correction was one of this channel's previews.
	 */
	boolean removePreviewCorrection(StateCor correction) {
		corrections.remove(correction);
		correctedStatesData = OperationHistoryEngine.correctStates(statesData, new ArrayList<>(corrections));
		return previewCorrections.remove(correction);
	}

	/**
	 * Raw spans come from the summed sub-channel data; corrected spans come from tineData.
	 */
	DateSpan[] getActiveSpans(long from, long to) {
		return getActiveSpansInternal(from, to, tineDataWithoutCorrection);
	}

	DateSpan[] getCorrectedActiveSpans(long from, long to) {
		return getActiveSpansInternal(from, to, tineData);
	}

	/**
	 * Each run of non-zero values becomes a span from its first sample to the first zero sample
	 * after it, or to the last sample when the run reaches the end. Times pass through
	 * Utilities.toUTC into the milliseconds that Date takes. Spans are clipped to from..to, and
	 * spans wholly outside are dropped. With times 0, 10, 20, 30 and values 0, 1, 1, 0, the result
	 * is one span from 10 to 30.
	 */
	private static DateSpan[] getActiveSpansInternal(long from, long to, double[][] data) {
		List<DateSpan> list = new ArrayList<>();
		int i;

		for (i = 0; i < data[0].length; i++) {
			if (data[1][i] != 0) {
				Date startDate = new Date(Utilities.toUTC(data[0][i]));
				while (i < data[0].length && data[1][i] != 0)
					i++;
				if (i == data[0].length)
					i--;
				Date endDate = new Date(Utilities.toUTC(data[0][i]));
				long start = startDate.getTime();
				long end = endDate.getTime();

				// Samples are read in time order, so once a run starts after to, no later run can
				// fall in the range.
				if (start > to)
					break;

				if (start >= from && end <= to) {
					list.add(new DateSpan(startDate, endDate));
				} else if (start >= from && start <= to) {
					list.add(new DateSpan(startDate, new Date(to)));
				} else if (end >= from && end <= to) {
					list.add(new DateSpan(new Date(from), endDate));
				} else if (start < from && end > to) {
					list.add(new DateSpan(new Date(from), new Date(to)));
				}
			}
		}
		return list.toArray(new DateSpan[list.size()]);

	}

	StateCor[] getCorrections(long from, long to) {
		// from and to are milliseconds and become seconds to match the correction times. A
		// correction counts when its to-state is this channel's name, ignoring case, and it
		// overlaps the range.
		double s = from / 1000.0;
		double e = to / 1000.0;
		List<StateCor> corrections = new ArrayList<>();
		for (StateCor sc : this.corrections) {
			if (name.equalsIgnoreCase(sc.getToState())) {
				if (sc.getStartTime() < e && sc.getStopTime() >= s) {
					corrections.add(sc);
				}
			}
		}
		return corrections.toArray(new StateCor[corrections.size()]);
	}

	@Override
	void updateTineData() {
		// differenceAll restarts at zero on each call; with no sub-channels, nothing else changes.
		differenceAll = 0;
		List<AvailabilityChannel> channels = getChannels();
		if (channels.size() == 0)
			return;

		// The first sub-channel fixes the length and the first sample; later sub-channels are cut
		// to that length.
		double[][] first = channels.get(0).getTineData();
		int length = first[0].length;
		tineDataWithoutCorrection = new double[2][length];
		if (first[0].length > 0) {
			tineDataWithoutCorrection[0][0] = first[0][0];
			tineDataWithoutCorrection[1][0] = first[1][0];
		}
		List<String> states = new ArrayList<String>(20);
		// These are the states of the procedures named by the sub-channels; only service mode uses
		// them.
		channels.stream().map(c -> c.name).map(c -> statesForProcedures.get(c)).filter(l -> l != null)
				.forEach(states::addAll);

		for (int i = 0; i < channels.size(); i++) {

			double[][] data = channels.get(i).getTineData();

			if (data[0].length > 0) {
				// Slot j gets the sum over sub-channels of their step from j-1 to j, and the time
				// of the last sub-channel that reaches j. Sub-channels with values 0,5,5 and 0,0,3
				// give 5 and 3 at j 1 and 2, and add 8 to differenceAll.
				for (int j = 1; j < data[0].length && j < length; j++) {
					tineDataWithoutCorrection[0][j] = data[0][j];
					tineDataWithoutCorrection[1][j] += data[1][j] - data[1][j - 1];
				}
				differenceAll += data[1][data[0].length - 1] - data[1][0];
			}
		}

		double[][] dataToSet = null;

		// With corrections, the chart becomes a 0/1 series over correctedStatesData. In service
		// mode a sample counts when its state belongs to a sub-channel's procedure; otherwise it
		// counts when the state equals this channel's name, ignoring case.
		if (applyCorrections) {
			dataToSet = new double[2][correctedStatesData.length];
			
			if(isService) {
				for (int i = 0; i < correctedStatesData.length; i++) {
					dataToSet[0][i] = correctedStatesData[i].dval;
					dataToSet[1][i] = states.contains(correctedStatesData[i].name) ? 1 : 0;
				}
			}else {
				for (int i = 0; i < correctedStatesData.length; i++) {
					dataToSet[0][i] = correctedStatesData[i].dval;
					dataToSet[1][i] = (correctedStatesData[i].name.equalsIgnoreCase(name)) ? 1 : 0;
				}
			}
			differenceAll += totalProfileCorrection;
		} else {
			dataToSet = tineDataWithoutCorrection;
		}
		setTineData(dataToSet);
	}

	// Thins the data out to at most MAX_POINTS samples plus the last point
	@Override
	protected double[][] getData(double[][] orgData) {
		double[][] data = super.getData(orgData);
		if (data[0].length < MAX_POINTS)
			return data;

		int length = data[0].length;
		// Keeps every c-th sample, up to MAX_POINTS of them, and then the last one. With 12000
		// samples, c is 2, which keeps samples 0, 2 … 9998 and 11999, for 5001 points.
		int c = length / MAX_POINTS;
		PrimitiveDoubleList x = new PrimitiveDoubleList(MAX_POINTS + 2);
		PrimitiveDoubleList y = new PrimitiveDoubleList(MAX_POINTS + 2);
		int j = 0;
		for (int i = 0; i < MAX_POINTS && j < length; i++, j += c) {
			x.add(data[0][j]);
			y.add(data[1][j]);
		}
		x.add(data[0][length - 1]);
		y.add(data[1][length - 1]);

		return new double[][] { x.toArray(), y.toArray() };
	}

	public boolean isProblems() {
		return isProblems;
	}

	/** Whether time in this state counts as time the machine was not available. */
	public boolean isNotAvailable() {
		return notAvailable;
	}

	void setNotAvailable(boolean notAvailable) {
		this.notAvailable = notAvailable;
	}

	/**
	 * The first time (TINE seconds) at or after time where the states (corrected, if corrections
	 * are applied) switch to one of the given states and stay in them for at least windowSec
	 * seconds; the time of the last state change when that never happens.
	 */
	double firstAvailableAfter(double time, Set<String> states, int windowSec) {
		NAME64TIME[] data = applyCorrections ? correctedStatesData : statesData;
		// Entries not in states, or whose successor starts at or before time, are skipped, and
		// names are trimmed first. A run of consecutive wanted states is accepted when it reaches
		// the end of the data or lasts windowSec from its clamped start; otherwise the search
		// resumes after the run. With X@0, A@90, B@130, A@200, states {A}, time 100 and window 60,
		// the first A run lasts only 30, so the result is 200.
		for (int i = 0; i < data.length; i++) {
			if (!states.contains(data[i].name.trim()) || (i + 1 < data.length && data[i + 1].dval <= time)) {
				continue;
			}
			double from = Math.max(time, data[i].dval);
			int j = i + 1;
			while (j < data.length && states.contains(data[j].name.trim())) {
				j++;
			}
			if (j == data.length || data[j].dval - from >= windowSec) {
				return from;
			}
			i = j - 1;
		}
		return data.length == 0 ? time : Math.max(time, data[data.length - 1].dval);
	}

	/**
	 * The first time (TINE seconds) at or after time where the states are one of the given states;
	 * time itself when that never happens.
	 */
	double firstUnavailableAfter(double time, Set<String> states) {
		NAME64TIME[] data = applyCorrections ? correctedStatesData : statesData;
		// Returns the start of the first wanted state whose span reaches past time, clamped up to
		// time. With A@0, B@50 and time 20, states {B} give 50 and states {A} give 20.
		for (int i = 0; i < data.length; i++) {
			if (states.contains(data[i].name.trim()) && (i + 1 == data.length || data[i + 1].dval > time)) {
				return Math.max(time, data[i].dval);
			}
		}
		return time;
	}

	@Override
	public String toString() {
		return getState();
	}

}
