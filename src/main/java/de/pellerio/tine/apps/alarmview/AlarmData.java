/*
 * Keeps the alarm lists of one alarm system within one context and reports changes to registered
 * AlarmDataListener objects. start opens a live monitor and loadHitory fetches a fixed time span;
 * both hand an inner AlarmsLoader to the engine's timeout executor, which turns TAlarmMessage
 * arrays into Alarm objects and passes them through process and addAlarm into per-severity maps.
 * The current, acknowledged, collapsed and visible maps are read and changed while holding the
 * alarmsMap lock, and the visible map is rebuilt from the current one by filter. While suspended,
 * incoming alarms are not stored but flagged, and resuming reloads from the monitor. Disabling,
 * enabling and loading disabled alarms run as separate tasks on the engine's executors.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.DateSpan;
import com.cosylab.util.ListenerList;

import de.pellerio.tine.alarmUtils.AlarmMonitor;
import de.pellerio.tine.alarmUtils.AlarmMonitorHandler;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.RunnableTask;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmMessage;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JOptionPane;

/**
 * Equality and hashCode rest on the system name alone, so two instances for the same system in
 * different contexts are equal. compareTo orders by system name first and breaks ties on alarm
 * counts.
 */
public class AlarmData implements Comparable<AlarmData>, PropertyChangeListener {

	/**
	 * Default per-list cap; trimAlarmList drops entries from the front of a list once it holds
	 * more than this many.
	 */
	final static int MAX_ALARM_LIST_SIZE = 200;

	/**
	 * Nesting counter for setBusy: the step from 0 to 1 fires busy and a release that reaches 0 or
	 * below fires free.
	 */
	private int busy = 0;
	private boolean selected = false;

	private boolean suspended = false;

	private final int column, row;
	private final String system;
	private final String context;

	/**
	 * Raw numeric severity of the highest current alarm, -1 after a clear; setCurrentMaxSeverity
	 * converts it through the engine into the severity field.
	 */
	private int currentMaxseverity = 0;

	private Severity severity = Severity.NoAlarm;
	private AlarmStatus status = AlarmStatus.Waiting;
	private String errorMessage;

	/**
	 * Status that setAlarmStatus would have set during suspension; it goes out only in
	 * changedWhileSuspended events and is reset to NoAlarm on every suspend toggle.
	 */
	private AlarmStatus statusWhileSuspended = AlarmStatus.NoAlarm;

	/**
	 * ACK local timestamp
	 */
	private long ackLocalTimestamp = 0L;

	private boolean changedWhileSuspended = false;

	/**
	 * Filled only when neither collapse mode is on, by process through dispatchToMap.
	 */
	private final Map<Severity, List<Alarm>> collapsedAlarmsMap = new HashMap<Severity, List<Alarm>>();
	/**
	 * Current, unacknowledged alarms; its monitor also guards the other maps.
	 */
	private final Map<Severity, List<Alarm>> alarmsMap = new HashMap<Severity, List<Alarm>>();
	/**
	 * Alarms moved here by acknowledgeLocally; in collapse modes addAlarm updates a match here
	 * instead of adding it to the current list.
	 */
	private final Map<Severity, List<Alarm>> acknowledgedAlarmsMap = new HashMap<Severity, List<Alarm>>();
	/**
	 * Filtered view of alarmsMap, rebuilt only in fireAlarmCountChanged; its entries may be the
	 * very list objects of alarmsMap when filter returns its input unchanged.
	 */
	private final Map<Severity, List<Alarm>> visibleAlarmsMap = new HashMap<Severity, List<Alarm>>();

	/**
	 * Replaced as a whole by LoadDisabledAlarms or emptied when the disabled count drops to zero.
	 */
	private Alarm[] disabledAlarms = new Alarm[0];

	private int numberOfDisabledAlarms = 0;

	private int maxAlarmListSize = MAX_ALARM_LIST_SIZE;

	private final AlarmEngine engine;

	private ListenerList listeners = new ListenerList(AlarmDataListener.class);

	/**
	 * Loader of the latest start or loadHitory call; stop closes it and sets it to null, after
	 * which the setters that forward to it do nothing.
	 */
	private AlarmsLoader alarmsLoader;

	/**
	 * The three non-visible maps get an empty list for every Severity value here, so later get
	 * calls on them find a list for any severity.
	 */
	AlarmData(AlarmEngine engine, String context, String system, int column, int row) {
		if (system == null) {
			throw new NullPointerException("Null name not allowed!");
		}
		this.system = system;
		this.engine = engine;
		this.context = context;

		this.column = column;
		this.row = row;

		Severity[] sevs = Severity.values();
		synchronized (alarmsMap) {
			for (Severity s : sevs) {
				alarmsMap.put(s, new ArrayList<Alarm>());
				acknowledgedAlarmsMap.put(s, new ArrayList<Alarm>());
				collapsedAlarmsMap.put(s, new ArrayList<Alarm>());
			}
		}

		// Each replacement of the region array moves the "selected" listener from the old regions
		// to the new ones, so selecting a region re-runs filtering via propertyChange.
		engine.getAlarmSelector().addPropertyChangeListener("alarmRegions",
				PropertyChangeListenerAdapter.pt((propertyName, oldValue, newValue) -> {
					setUpRegions((AlarmRegion[]) oldValue, (AlarmRegion[]) newValue);
				}));

		setUpRegions(null, engine.getAlarmSelector().getAlarmRegions());
	}

	private void setUpRegions(AlarmRegion[] oldValue, AlarmRegion[] newValue) {
		Utilities.stream(oldValue).forEach((e) -> e.removePropertyChangeListener("selected", AlarmData.this));
		Utilities.stream(newValue).forEach((e) -> e.addPropertyChangeListener("selected", AlarmData.this));
	}

	/**
	 * Called for region selection changes; fireAlarmCountChanged recomputes the visible lists
	 * before notifying.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		fireAlarmCountChanged();
	}

	/**
	 * Clears current and collapsed alarms but keeps acknowledged ones, so a monitor reload does
	 * not undo a local acknowledge.
	 */
	private void clearAlarmsMap() {
		synchronized (alarmsMap) {
			Severity[] sevs = Severity.values();
			for (int i = 0; i < sevs.length; i++) {
				alarmsMap.get(sevs[i]).clear();
				collapsedAlarmsMap.get(sevs[i]).clear();
			}
		}
		setCurrentMaxSeverity(-1);

		setAlarmStatus(AlarmStatus.NoAlarm, null);

		fireAlarmCountChanged();
	}

	/**
	 * Also clears acknowledged alarms; used when a new live or history load begins.
	 */
	private void clearAllAlarmsMap() {
		synchronized (alarmsMap) {
			Severity[] sevs = Severity.values();
			for (int i = 0; i < sevs.length; i++) {
				alarmsMap.get(sevs[i]).clear();
				collapsedAlarmsMap.get(sevs[i]).clear();
				acknowledgedAlarmsMap.get(sevs[i]).clear();
			}
		}
		setCurrentMaxSeverity(-1);

		setAlarmStatus(AlarmStatus.NoAlarm, null);

		fireAlarmCountChanged();
	}

	/**
	 * Adds unless an entry already matches by totalyEquals; a linear scan, so the cost grows with
	 * list length.
	 */
	private static void addIfLittleDifferent(List<Alarm> list, Alarm alarm) {
		if (!list.stream().anyMatch((s) -> s.totalyEquals(alarm))) {
			list.add(alarm);
		}
	}

	/**
	 * Matching is by equalsIncludeStartTime; a newer incoming alarm replaces the match and moves
	 * to the end, an older or same-time one is dropped. Example: entry at pure time 100, incoming
	 * match at 150 is appended in its place; incoming at 90 is ignored.
	 */
	private void addIfDifferentEvent(List<Alarm> list, Alarm alarm) {
		for (int i = 0; i < list.size(); i++) {
			Alarm a = list.get(i);
			if (a.equalsIncludeStartTime(alarm)) {
				if (a.getPureTime() < alarm.getPureTime()) {
					list.remove(i);
					list.add(alarm);
				}
				return;
			}
		}

		list.add(alarm);
	}

	/**
	 * Same as addIfDifferentEvent but matching by equals, so one entry is kept per equal alarm,
	 * the one with the latest pure time.
	 */
	private void addIfDifferent(List<Alarm> list, Alarm alarm) {
		for (int i = 0; i < list.size(); i++) {
			Alarm a = list.get(i);
			if (a.equals(alarm)) {
				if (a.getPureTime() < alarm.getPureTime()) {
					list.remove(i);
					list.add(alarm);
				}
				return;
			}
		}

		list.add(alarm);
	}

	int getColumn() {
		return column;
	}

	int getRow() {
		return row;
	}

	@Override
	public int hashCode() {
		return Objects.hash(system);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj != null && (obj instanceof AlarmData)) {
			return Objects.equals(((AlarmData) obj).system, this.system);
		}
		return false;
	}

	/**
	 * Example: same system, this has 3 Fatal alarms and the other 1, so the result is 2 and the
	 * Error and Warning counts are not looked at.
	 */
	public int compareTo(AlarmData o) {
		// system compare
		// fatal compare
		// error compare
		// warning compare

		int comp = this.system.compareTo(o.system);
		if (comp == 0) {
			comp = getNumOfAlarms(Severity.Fatal) - o.getNumOfAlarms(Severity.Fatal);
		}
		if (comp == 0) {
			comp = getNumOfAlarms(Severity.Error) - o.getNumOfAlarms(Severity.Error);
		}
		if (comp == 0) {
			comp = getNumOfAlarms(Severity.Warning) - o.getNumOfAlarms(Severity.Warning);
		}

		return comp;
	}

	public String getSystem() {
		return system;
	}

	public String getContext() {
		return context;
	}

	/**
	 * Counts only the current list; acknowledged and collapsed alarms are not included.
	 */
	int getNumOfAlarms(Severity severity) {
		int size;
		synchronized (alarmsMap) {
			size = alarmsMap.get(severity).size();
		}
		return size;
	}

	/**
	 * Reads the filtered lists, which reflect the state at the last fireAlarmCountChanged.
	 */
	int getNumOfVisibleAlarms(Severity severity) {
		int size;
		synchronized (alarmsMap) {
			size = visibleAlarmsMap.get(severity).size();
		}
		return size;
	}

	int getNumOfVisibleAlarms() {
		Severity[] sevs = Severity.values();
		int c = 0;
		for (Severity s : sevs) {
			c += getNumOfVisibleAlarms(s);
		}

		return c;
	}

	int getNumOfAlarms() {
		Severity[] sevs = Severity.values();
		int c = 0;
		for (Severity s : sevs) {
			c += getNumOfAlarms(s);
		}

		return c;
	}

	int getNumberOfDisabledAlarms() {
		return numberOfDisabledAlarms;
	}

	/**
	 * Acts only on a change. Zero empties the list at once; any other count starts an asynchronous
	 * reload, so the count event below goes out before the new list arrives.
	 */
	private void setNumberOfDisabledAlarms(int number) {
		if (numberOfDisabledAlarms == number) {
			return;
		}

		numberOfDisabledAlarms = number;

		if (number == 0) {
			setDisabledAlarms(new Alarm[0]);
		} else {
			engine.getTimeoutExecutor().execute(new LoadDisabledAlarms());
		}

		fireAlarmCountChanged();
	}

	/**
	 * Listeners learn of the new list through alarmsDispatched.
	 */
	private void setDisabledAlarms(Alarm[] alarms) {
		disabledAlarms = alarms;

		fireAlarmsDispatched();
	}

	public Alarm[] getDisabledAlarms() {
		return disabledAlarms;
	}

	String getErrorMessage() {
		return errorMessage;
	}

	AlarmStatus getAlarmStatus() {
		return status;
	}

	/**
	 * Synchronized on this object, not on alarmsMap. While suspended the shown status stays
	 * frozen: the request is stored and an event fires only if it differs from the frozen one.
	 * Otherwise an unchanged status is a no-op, so the message is not updated either, e.g. Active
	 * with a new message keeps the old message.
	 */
	private synchronized void setAlarmStatus(AlarmStatus status, String message) {
		if (isSuspended()) {
			statusWhileSuspended = status;
			if (this.status != status) {
				fireChangedWhileSuspended();
			}
			return;
		}
		if (this.status == status) {
			return;
		}

		errorMessage = message;
		this.status = status;

		fireAlarmStatusChanged();
	}

	private void setCurrentMaxSeverity(int severity) {
		currentMaxseverity = severity;

		setSeverity(engine.convertToSeverity(severity));
	}

	/**
	 * Returns a new array, so callers can keep it while the lists change.
	 */
	Alarm[] getVisibleAlarms(Severity severity) {
		Alarm[] alarms;
		synchronized (alarmsMap) {
			List<Alarm> c = visibleAlarmsMap.get(severity);
			alarms = c.toArray(new Alarm[c.size()]);
		}

		return alarms;
	}

	/**
	 * Concatenates the current lists in Severity.values() order, so the result is grouped by
	 * severity, not sorted by time.
	 */
	Alarm[] getAlarms() {
		List<Alarm> list = new ArrayList<Alarm>();

		synchronized (alarmsMap) {
			Arrays.stream(Severity.values()).map((s) -> alarmsMap.get(s)).forEach(list::addAll);
		}

		return list.toArray(new Alarm[list.size()]);
	}

	/**
	 * Returns true whenever a match exists, even when the incoming alarm is older and the list is
	 * left as it was. For a newer or same-time match the old entry is removed, its history moves
	 * to the new alarm, and the new alarm is appended only if it is active or terminated alarms
	 * are included, so a terminated alarm drops out of the list otherwise.
	 */
	private boolean replaceAlarmIfNewer(List<Alarm> list, Alarm alarm, boolean includeTerminated,
			boolean equalStartTime) {
		if (equalStartTime) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equalsIncludeStartTime(alarm)) {
					if (list.get(i).getPureTime() <= alarm.getPureTime()) {
						Alarm a = list.remove(i);
						alarm.setHistory(a.getHistory());

						if (alarm.isActive() || includeTerminated) {
							list.add(alarm);
						}
					}
					return true;
				}
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(alarm)) {
					if (list.get(i).getPureTime() <= alarm.getPureTime()) {
						Alarm a = list.remove(i);
						alarm.setHistory(a.getHistory());

						if (alarm.isActive() || includeTerminated) {
							list.add(alarm);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Holds the alarmsMap lock throughout. During suspension nothing is stored; only the changed
	 * flag is set and an event fired. In both collapse modes an acknowledged match takes the
	 * update and ends the call, so an acknowledged alarm does not come back as current.
	 */
	private void addAlarm(Alarm alarm, Severity severity, boolean collapseEqual, boolean collapseEvents,
			boolean includeTerminated) {

		synchronized (alarmsMap) {
			if (isSuspended()) {
				changedWhileSuspended = true;
				fireChangedWhileSuspended();
				return;
			}

			if (collapseEqual) {
				if (replaceAlarmIfNewer(acknowledgedAlarmsMap.get(severity), alarm, includeTerminated, false)) {
					return;
				}

				if (!replaceAlarmIfNewer(alarmsMap.get(severity), alarm, includeTerminated, false)) {
					// A new alarm is stored when it is active and not transient, when terminated
					// alarms are included, or when it is not a non-recent transient; otherwise the
					// method returns here without storing it or touching status and severity.
					if ((alarm.isActive() && !alarm.isTransient()) || includeTerminated
							|| !alarm.isNonRecentTransient()) {
						alarmsMap.get(severity).add(alarm);
						trimAlarmList(alarmsMap.get(severity));
					} else if (alarm.isActive() || alarm.isNonRecentTransient() || includeTerminated) {
						return;
					} else {
						alarmsMap.get(severity).add(alarm);
						trimAlarmList(alarmsMap.get(severity));
					}
				}
			} else if (collapseEvents) {
				if (replaceAlarmIfNewer(acknowledgedAlarmsMap.get(severity), alarm, includeTerminated, true)) {
					return;
				}

				if (!replaceAlarmIfNewer(alarmsMap.get(severity), alarm, includeTerminated, true)) {
					if ((alarm.isActive() && !alarm.isTransient()) || includeTerminated
							|| !alarm.isNonRecentTransient()) {
						alarmsMap.get(severity).add(alarm);
						trimAlarmList(alarmsMap.get(severity));
					} else if (alarm.isActive() || alarm.isNonRecentTransient() || includeTerminated) {
						return;
					} else {
						alarmsMap.get(severity).add(alarm);
						trimAlarmList(alarmsMap.get(severity));
					}
				}
			} else {
				// Without collapsing, every alarm not totalyEquals to an existing one is kept, so
				// repeats of one alarm appear as separate entries.
				addIfLittleDifferent(alarmsMap.get(severity), alarm);

				trimAlarmList(alarmsMap.get(severity));
			}
		}

		// Reached after any store or replacement in the current list; the max only rises, e.g.
		// current -1 and an alarm of severity 5 gives 5.
		setAlarmStatus(AlarmStatus.Active, null);

		setCurrentMaxSeverity(Math.max(currentMaxseverity, alarm.getSeverity()));
	}

	boolean isSelected() {
		return selected;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Busy trace: this call raises the counter to 1 and fires busy, the AlarmsLoader constructor
	 * raises it to 2, the finally here drops it to 1, and the loader's run drops it to 0 and fires
	 * free. A null span releases busy and leaves the previous data cleared only by stop.
	 */
	void loadHitory(DateSpan span, boolean collapseEqual, boolean collapseEvents, boolean showHiddenAlarms) {
		setBusy(true);
		stop();

		if (span == null) {
			setBusy(false);
			return;
		}

		try {
			clearAllAlarmsMap();
			fireAlarmCountChanged();
			fireAlarmsDispatched();

			setAlarmStatus(AlarmStatus.Waiting, null);
			setCurrentMaxSeverity(-1);

			// History mode: live is false and terminated alarms are always included; start and
			// stop come from the span as epoch milliseconds.
			alarmsLoader = new AlarmsLoader(span.getStartingDate().getTime(), span.getFinishingDate().getTime(), false,
					true, collapseEqual, collapseEvents, showHiddenAlarms);
			// The second argument is 100000 here, against 10000 in start.
			engine.getTimeoutExecutor().execute(alarmsLoader, 100000L);
		} catch (Exception e) {
			engine.reportException(e);
		} finally {
			setBusy(false);
		}
	}

	void start(long window, boolean includeTerminated, boolean collapseEqual, boolean collapseEvents,
			boolean showHiddenAlarms) {
		setBusy(true);
		stop();

		try {
			clearAllAlarmsMap();

			setAlarmStatus(AlarmStatus.Waiting, null);
			fireAlarmCountChanged();
			fireAlarmsDispatched();

			setCurrentMaxSeverity(-1);

			// In live mode run does not read start and stop; only the monitor link is opened.
			alarmsLoader = new AlarmsLoader(-window, -1L, true, includeTerminated, collapseEqual, collapseEvents,
					showHiddenAlarms);
			engine.getTimeoutExecutor().execute(alarmsLoader, 10000L);
		} catch (Exception e) {
			engine.reportException(e);
		} finally {
			setBusy(false);
		}
	}

	/**
	 * closeLink sets the loader's finnish flag, so any queued reHandleAlarms or pending run result
	 * of the old loader is ignored.
	 */
	void stop() {
		if (alarmsLoader != null) {
			alarmsLoader.closeLink();
			alarmsLoader = null;
		}
	}

	public void addAlarmDataListener(AlarmDataListener listener) {
		listeners.add(listener);
	}

	public void removeAlarmDataListener(AlarmDataListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each event carries a snapshot of the Warning, Error and Fatal counts; listeners are copied
	 * under the lock so callbacks run outside it, on the caller's thread, and may add or remove
	 * listeners.
	 */
	private void fireAlarmsDispatched() {
		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(), status,
				severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.alarmsDispatched(e);
		}
	}

	/**
	 * The only place the visible lists are rebuilt, so any change that should affect visible
	 * counts must end in this call.
	 */
	private void fireAlarmCountChanged() {
		synchronized (alarmsMap) {
			for (Severity s : Severity.values()) {
				visibleAlarmsMap.put(s, filter(alarmsMap.get(s)));
			}
		}

		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(), status,
				severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.alarmsCountChanged(e);
		}
	}

	private void fireSeverityChanged() {
		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(), status,
				severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.severityChanged(e);
		}
	}

	private void fireAlarmStatusChanged() {
		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(), status,
				severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.alarmStatusChanged(e);
		}
	}

	/**
	 * Carries statusWhileSuspended instead of the frozen status, so listeners can show what
	 * changed.
	 */
	private void fireChangedWhileSuspended() {
		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(),
				statusWhileSuspended, severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.changedWhileSuspended(e);
		}
	}

	private void fireBusy() {
		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(), status,
				severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.busy(e);
		}
	}

	private void fireFree() {
		AlarmDataEvent e = new AlarmDataEvent(this, System.currentTimeMillis(), getNumOfAlarms(Severity.Warning),
				getNumOfAlarms(Severity.Error), getNumOfAlarms(Severity.Fatal), getNumberOfDisabledAlarms(), status,
				severity);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.free(e);
		}
	}

	/**
	 * Runs on the alarm text service thread that loaded the text.
	 */
	private void fireTextLoaded(Alarm alarm) {
		AlarmEvent e = new AlarmEvent(alarm);

		AlarmDataListener[] list;

		synchronized (listeners) {
			list = (AlarmDataListener[]) listeners.toArray(new AlarmDataListener[listeners.size()]);
		}

		for (AlarmDataListener l : list) {
			l.textLoaded(e);
		}
	}

	public long getAckLocalTimestamp() {
		return ackLocalTimestamp;
	}

	/**
	 * Does nothing when there are no Warning, Error or Fatal alarms. Otherwise every severity's
	 * current list is moved onto its acknowledged list, which is then trimmed so its oldest
	 * entries go first; the put calls store the same list objects back. Only alarmsDispatched is
	 * fired, not a count change.
	 */
	void acknowledgeLocally() {

		synchronized (alarmsMap) {

			if (getNumOfAlarms(Severity.Warning) <= 0 && getNumOfAlarms(Severity.Error) <= 0
					&& getNumOfAlarms(Severity.Fatal) <= 0) {
				return;
			}

			Severity[] sevs = Severity.values();
			for (Severity s : sevs) {
				List<Alarm> list = alarmsMap.get(s);
				List<Alarm> dest = acknowledgedAlarmsMap.get(s);

				list.forEach((a) -> dest.add(a));
				list.clear();

				alarmsMap.put(s, list);

				trimAlarmList(dest);

				acknowledgedAlarmsMap.put(s, dest);
			}
		}

		setCurrentMaxSeverity(-1);

		ackLocalTimestamp = System.currentTimeMillis();

		setAlarmStatus(AlarmStatus.Acknowledged, null);

		fireAlarmsDispatched();
	}

	/**
	 * Feeds the acknowledged alarms back through addAlarm with the engine's current collapse and
	 * include settings.
	 */
	void unAcknowledgeLocally() {
		dispatch(acknowledgedAlarmsMap);
	}

	boolean hasAcknowledgedAlarms() {
		synchronized (alarmsMap) {
			return acknowledgedAlarmsMap.values().stream().anyMatch((list) -> !list.isEmpty());
		}
	}

	/**
	 * Runs on the timeout executor; errors are reported by dialogs from that task.
	 */
	void disableAlarms(DisableAlarmRequest request) {
		engine.getTimeoutExecutor().execute(new DisableAlarms(request));
	}

	/**
	 * Only alarms of this context and system are passed on, so a mixed selection can be sent to
	 * every AlarmData.
	 */
	void enableAlarms(Alarm... alarms) {
		Alarm[] al = Arrays.stream(alarms).filter((a) -> a.getContext().equals(context) && a.getSystem().equals(system))
				.toArray(Alarm[]::new);
		engine.getTimeoutExecutor().execute(new EnableAlarms(al));
	}

	/**
	 * Each toggle clears the suspension flags. On resume in live mode the whole monitor list is
	 * reprocessed to catch up on alarms ignored while suspended.
	 */
	void setSuspended(boolean suspended) {
		if (this.suspended == suspended) {
			return;
		}

		this.suspended = suspended;

		statusWhileSuspended = AlarmStatus.NoAlarm;
		changedWhileSuspended = false;

		if (!suspended && alarmsLoader != null) {
			alarmsLoader.reHandleAlarms(false);
		}
	}

	/**
	 * Each source list is emptied before re-adding; when the source is acknowledgedAlarmsMap this
	 * keeps addAlarm's lookup in the acknowledged list from matching the alarm being moved and
	 * returning early.
	 */
	private void dispatch(Map<Severity, List<Alarm>> data) {

		synchronized (alarmsMap) {
			Severity[] sevs = Severity.values();

			boolean include = engine.isIncludeTerminatedAlarms();
			boolean collapseEqual = engine.isCollapseEqualAlarms();
			boolean collapseEvents = engine.isCollapseAlarmEvents();

			for (Severity s : sevs) {
				List<Alarm> list = data.get(s);

				Alarm[] alarms = list.toArray(new Alarm[list.size()]);
				list.clear();
				data.put(s, list);

				Arrays.stream(alarms)
						.forEach((a) -> addAlarm(a, s, collapseEqual, collapseEvents, include));
			}

			fireAlarmCountChanged();
		}

		// Status follows the Warning, Error and Fatal counts after redistribution.
		if (getNumOfAlarms(Severity.Warning) > 0 || getNumOfAlarms(Severity.Error) > 0
				|| getNumOfAlarms(Severity.Fatal) > 0) {
			setAlarmStatus(AlarmStatus.Active, null);
		} else {
			setAlarmStatus(AlarmStatus.NoAlarm, null);
		}

		fireAlarmsDispatched();
	}

	/**
	 * Precedence from high to low: Error, Active, Acknowledged, Suppressed, Waiting, then NoAlarm
	 * when neither argument matches any of these.
	 */
	@SuppressWarnings("unused")
	private AlarmStatus concatStatus(AlarmStatus status1, AlarmStatus status2) {

		if (status1 == AlarmStatus.Error || status2 == AlarmStatus.Error) {
			return AlarmStatus.Error;
		}

		if (status1 == AlarmStatus.Active || status2 == AlarmStatus.Active) {
			return AlarmStatus.Active;
		}

		if (status1 == AlarmStatus.Acknowledged || status2 == AlarmStatus.Acknowledged) {
			return AlarmStatus.Acknowledged;
		}

		if (status1 == AlarmStatus.Suppressed || status2 == AlarmStatus.Suppressed) {
			return AlarmStatus.Suppressed;
		}

		if (status1 == AlarmStatus.Waiting || status2 == AlarmStatus.Waiting) {
			return AlarmStatus.Waiting;
		}

		return AlarmStatus.NoAlarm;
	}

	/**
	 * Acts only on a real change. If any list had to shrink, the max severity is recomputed over
	 * getAllAlarms, which prefers the loader's message set over the trimmed lists; with no alarms
	 * it stays -1.
	 */
	void setMaxAlarmListSize(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("Maximum alarm list size must be greater than 0.");
		}

		if (this.maxAlarmListSize == maxSize) {
			return;
		}

		this.maxAlarmListSize = maxSize;

		if (trimAlarmLists()) {
			Alarm[] alarms = getAllAlarms();
			int maxSeverity = -1;

			for (Alarm a : alarms) {
				maxSeverity = Math.max(maxSeverity, a.getSeverity());
			}

			setCurrentMaxSeverity(maxSeverity);

			fireAlarmCountChanged();
			fireAlarmsDispatched();
		}
	}

	private boolean trimAlarmLists() {
		boolean wasTrimmed = false;

		Severity[] sevs = Severity.values();
		synchronized (alarmsMap) {
			for (Severity s : sevs) {
				// The trim call comes first in each OR, so every list is trimmed even after an
				// earlier one already was.
				wasTrimmed = trimAlarmList(alarmsMap.get(s)) || wasTrimmed;
				wasTrimmed = trimAlarmList(acknowledgedAlarmsMap.get(s)) || wasTrimmed;
				wasTrimmed = trimAlarmList(collapsedAlarmsMap.get(s)) || wasTrimmed;
			}
		}

		return wasTrimmed;
	}

	/**
	 * Keeps the last maxAlarmListSize entries. Example: 205 entries with a cap of 200 gives
	 * toRemove 5, so entries 5 to 204 are kept and 0 to 4 dropped.
	 */
	private boolean trimAlarmList(List<Alarm> al) {
		if (al != null) {
			if (al.size() > maxAlarmListSize) {
				int toRemove = al.size() - maxAlarmListSize;

				Alarm[] alarms = al.toArray(new Alarm[al.size()]);
				al.clear();

				for (int i = toRemove; i < alarms.length; i++) {
					al.add(alarms[i]);
				}

				return true;
			}
		}

		return false;
	}

	boolean isSuspended() {
		return suspended;
	}

	boolean hasChangedWhileSuspended() {
		return isSuspended() && changedWhileSuspended;
	}

	/**
	 * Example: counter 1 and two releases; the first reaches 0 and fires free, the second goes to
	 * -1, is clamped back to 0 and fires free again.
	 */
	private synchronized void setBusy(boolean busy) {
		if (busy) {
			this.busy++;
		} else {
			this.busy--;
		}

		if (this.busy == 1 && busy) {
			fireBusy();
		} else if (this.busy <= 0) {
			this.busy = 0;
			fireFree();
		}
	}

	public Severity getSeverity() {
		return severity;
	}

	private void setSeverity(Severity severity) {
		if (this.severity == severity) {
			return;
		}
		this.severity = severity;
		fireSeverityChanged();
	}

	/**
	 * Derived from the filtered lists, so it can be lower than the severity field when filtering
	 * hides alarms.
	 */
	public Severity getVisibleSeverity() {
		synchronized (alarmsMap) {
			if (visibleAlarmsMap.get(Severity.Fatal).size() > 0) {
				return Severity.Fatal;
			}

			if (visibleAlarmsMap.get(Severity.Error).size() > 0) {
				return Severity.Error;
			}

			if (visibleAlarmsMap.get(Severity.Warning).size() > 0) {
				return Severity.Warning;
			}

			return Severity.NoAlarm;
		}
	}

	/**
	 * The setters in this group forward to the loader; with no loader they change nothing.
	 */
	void setIncludeTerminated(boolean include) {
		if (this.alarmsLoader != null) {
			alarmsLoader.setIncludeTerminated(include);
		}
	}

	void setCollapseEqual(boolean collapse) {
		if (this.alarmsLoader != null) {
			alarmsLoader.setCollapseEqual(collapse);
		}
	}

	void setCollapseEvents(boolean collapse) {
		if (this.alarmsLoader != null) {
			alarmsLoader.setCollapseEvents(collapse);
		}
	}

	/**
	 * Skipped while suspended. Non-recent alarms and transient non-recent-transient alarms leave
	 * the current and collapsed lists; acknowledged ones stay. The max severity is taken over the
	 * survivors of the current lists and is -1 if none are left.
	 */
	void clearNonRecent() {
		if (!suspended) {
			synchronized (alarmsMap) {
				Severity[] sevs = Severity.values();
				int maxSeverity = -1;

				for (int i = 0; i < sevs.length; i++) {
					List<Alarm> list = alarmsMap.get(sevs[i]);

					// Iterates over a copy so removing from the list does not disturb the loop.
					Alarm[] alarms = list.toArray(new Alarm[list.size()]);

					for (int j = 0; j < alarms.length; j++) {
						if (alarms[j].isNonRecent()) {
							list.remove(alarms[j]);
						} else {
							if (alarms[j].isTransient() && alarms[j].isNonRecentTransient()) {
								list.remove(alarms[j]);
							} else {
								maxSeverity = Math.max(maxSeverity, alarms[j].getSeverity());
							}
						}
					}

					list = collapsedAlarmsMap.get(sevs[i]);

					alarms = list.toArray(new Alarm[list.size()]);

					for (int j = 0; j < alarms.length; j++) {
						if (alarms[j].isNonRecent()) {
							list.remove(alarms[j]);
						} else {
							if (alarms[j].isTransient() && alarms[j].isNonRecentTransient()) {
								list.remove(alarms[j]);
							}
						}
					}
				}

				setCurrentMaxSeverity(maxSeverity);

				// The live monitor, when present, is also told to drop its non-recent entries.
				if (alarmsLoader != null && alarmsLoader.almMon != null) {
					alarmsLoader.almMon.clearNonRecent();
				}
			}

			fireAlarmCountChanged();
			fireAlarmsDispatched();
		} // if([not] suspended);
	}

	/**
	 * Prefers the loader's raw messages, not collapsed; falls back to the current lists when there
	 * is no loader or it has no messages yet.
	 */
	Alarm[] getAllAlarms() {
		Alarm[] alarms = null;

		if (alarmsLoader != null) {
			alarms = alarmsLoader.getAllAlarms();
		}

		if (alarms == null) {
			alarms = getAlarms();
		}

		return alarms;
	}

	void refreshDuration() {
		Alarm[] alarms = getAlarms();

		boolean refresh = false;

		for (int i = 0; i < alarms.length; i++) {
			// The refresh call is first in the OR so every alarm is updated even after one already
			// reported a change.
			refresh = alarms[i].refreshDuration() || refresh;
		}

		if (refresh) {
			fireAlarmsDispatched();
		}
	}

	void showServers(Component parent) {
		// The server query and the dialog are made on the engine's executor, not on the caller's
		// thread.
		engine.getExecutorService().execute(() -> {
			new AlarmServersListDialog(parent, getContext(), getSystem(),
					TAlarmSystem.getAlarmServerServers(getContext(), getSystem())).setVisible(true);
		});
	}

	/**
	 * Returns its input list itself when there are no regions, or when all regions count as
	 * selected and the selected descriptor's severity is Warning; if region display is off they
	 * count as selected. Otherwise it builds a new list: alarms below desc.getLower() are dropped
	 * and the rest are kept if some selected region matches.
	 */
	private List<Alarm> filter(List<Alarm> list) {
		AlarmDescriptor desc = engine.getSelectedAlarmDescriptor();

		AlarmRegion[] regions = engine.getAlarmSelector().getAlarmRegions();

		if (regions == null) {
			return list;
		}

		boolean allSelected = true;

		if (engine.isShowAlarmRegions()) {
			for (AlarmRegion r : regions) {
				if (!r.isSelected()) {
					allSelected = false;
					break;
				}
			}
		}

		if (allSelected && desc.getSeverity() == Severity.Warning) {
			return list;
		}

		List<Alarm> okAlarms = new ArrayList<Alarm>();

		for (Alarm a : list) {
			if (a.getSeverity() < desc.getLower()) {
				continue;
			}

			int id = a.getAlarmRegion();

			for (AlarmRegion r : regions) {
				if (r.isSelected()) {
					// Region id 0 matches only alarms with region 0; any other region id matches
					// when all its bits are set in the alarm's region. Example: region 4 and alarm
					// region 6 gives 6 & 4 = 4, kept; alarm region 2 gives 0, not kept by that
					// region.
					if (r.getId() == 0) {
						if (id == 0) {
							okAlarms.add(a);
							break;
						}
					} else {
						if ((r.getId() & id) == r.getId()) {
							okAlarms.add(a);
							break;
						}
					}
				}
			}
		}
		return okAlarms;
	}

	/**
	 * One instance per start or loadHitory. As a RunnableTask it runs on the timeout executor; as
	 * an AlarmMonitorHandler it receives monitor callbacks in live mode. History mode fetches one
	 * message array, keeps it in ams and processes it.
	 */
	private class AlarmsLoader implements RunnableTask, AlarmMonitorHandler {

		private long start, stop;

		private boolean aborted = false;
		/**
		 * Set by closeLink from another thread, hence volatile; once true, reHandleAlarms and run
		 * skip their work.
		 */
		private volatile boolean finnish = false;
		private boolean isDone = false;

		private boolean includeTerminated;
		private boolean collapseEqual;
		private boolean collapseEvents;
		private final boolean showHiddenAlarms;
		private final boolean live;

		private TLink link;
		private AlarmMonitor almMon;
		/**
		 * History messages kept so a collapse setting change can be reprocessed without fetching
		 * again.
		 */
		private TAlarmMessage[] ams;

		/**
		 * The first monitor callback does a full reload; later ones use only the last acquired
		 * messages.
		 */
		private boolean firstTime = true;

		/**
		 * Status to restore when the monitor connection recovers.
		 */
		private AlarmStatus statusBeforeTimeout = AlarmStatus.NoAlarm;

		AlarmsLoader(long start, long stop, boolean live, boolean includeTerminated, boolean collapseEqual,
				boolean collapseEvents, boolean showHiddenAlarms) {

			// Matched by the setBusy(false) in run's finally block or in abort.
			setBusy(true);

			this.start = start;
			this.stop = stop;
			this.live = live;

			this.includeTerminated = includeTerminated;
			this.collapseEqual = collapseEqual;
			this.collapseEvents = collapseEvents;
			this.showHiddenAlarms = showHiddenAlarms;
		}

		/**
		 * Only a live monitor triggers a full reprocess; history data was processed with
		 * terminated alarms included either way.
		 */
		void setIncludeTerminated(boolean include) {
			if (includeTerminated == include) {
				return;
			}

			this.includeTerminated = include;

			if (almMon != null) {
				reHandleAlarms(almMon, false);
			}
		}

		/**
		 * Collapse modes are exclusive: turning this one on turns collapseEvents off. History data
		 * is cleared and reprocessed on the buffer executor from the stored messages.
		 */
		void setCollapseEqual(boolean collapse) {
			if (this.collapseEqual == collapse) {
				return;
			}

			this.collapseEqual = collapse;

			if (collapseEqual) {
				collapseEvents = false;
			}

			if (almMon != null) {
				reHandleAlarms(almMon, false);
			} else if (ams != null) {
				engine.getBufferExecutor().execute(() -> {
					clearAlarmsMap();
					process(ams, true, collapseEqual, collapseEvents);
				});
			}

		}

		/**
		 * Mirror of setCollapseEqual: turning this on turns collapseEqual off.
		 */
		void setCollapseEvents(boolean collapse) {
			if (this.collapseEvents == collapse) {
				return;
			}

			this.collapseEvents = collapse;

			if (collapseEvents) {
				collapseEqual = false;
			}

			if (almMon != null) {
				reHandleAlarms(almMon, false);
			} else if (ams != null) {
				engine.getBufferExecutor().execute(() -> {
					clearAlarmsMap();
					process(ams, true, collapseEqual, collapseEvents);
				});
			}
		}

		void reHandleAlarms(boolean lastAcquired) {
			if (almMon != null) {
				reHandleAlarms(almMon, lastAcquired);
			}
		}

		/**
		 * Synchronized on the loader. The flags are copied into finals so the queued task uses the
		 * values of this call. A full reload clears the current lists first, so listeners may see
		 * empty counts until the queued process runs; when terminated alarms are excluded,
		 * equal-collapse is forced on for that run. Failures are only printed.
		 */
		private synchronized void reHandleAlarms(AlarmMonitor almMon, final boolean lastAcquired) {

			if (finnish) {
				return;
			}

			final boolean include = includeTerminated;
			final boolean collapseEqual = this.collapseEqual;
			final boolean collapseEvents = this.collapseEvents;

			try {
				TAlarmMessage[] messages = null;

				if (lastAcquired) {
					messages = almMon.getLastAcquiredAlarms();
				} else {
					clearAlarmsMap();
					messages = almMon.getAlarms();
				}

				final TAlarmMessage[] mes = messages;

				engine.getBufferExecutor()
						.execute(() -> process(mes, include, collapseEqual || !include, collapseEvents));
			} catch (Exception e) {
				System.err.println("TINE error: error getting alarms from the monitor for system '" + system + "'.");
			}
		}

		/**
		 * A nonzero connection status sets Timeout with its error string; the previous status is
		 * saved only when not already Timeout, so repeated failures keep it. Example: Active,
		 * failure, failure, recovery returns to Active. The disabled count is refreshed on every
		 * callback.
		 */
		public void alarmsHandler(AlarmMonitor almMon) {
			this.almMon = almMon;

			if (almMon.getConnectionStatus() != 0) {
				if (getAlarmStatus() != AlarmStatus.Timeout) {
					statusBeforeTimeout = getAlarmStatus();
				}
				setAlarmStatus(AlarmStatus.Timeout, TErrorList.getErrorString(almMon.getConnectionStatus()));
			} else {
				if (getAlarmStatus() == AlarmStatus.Timeout) {
					setAlarmStatus(statusBeforeTimeout, null);
				}
				reHandleAlarms(almMon, !firstTime);
			}

			setNumberOfDisabledAlarms(almMon.getNumberDisabledAlarms());

			firstTime = false;
		}

		@Override
		public void run() {
			// Live mode only opens the monitor link here; the data then arrives through
			// alarmsHandler.
			if (!aborted && !finnish) {
				try {
					if (live) {
						setAlarmStatus(AlarmStatus.Waiting, null);

						link = TAlarmSystem.monitorAlarms(context, null, system, 0,
								new AlarmMonitor(this), true, showHiddenAlarms);
					} else {
						ams = TAlarmSystem.getAlarms(context, null, system, start, stop, 0,
								true, showHiddenAlarms);

						// A stop or abort during the fetch keeps the fetched messages from being
						// processed.
						if (!aborted && !finnish) {
							process(ams, true, collapseEqual, collapseEvents);
						}
					}
				} catch (RuntimeException e) {
					abort();
					System.err.println("Alarm loading failed!");
					engine.reportException(e);
				} catch (Exception e) {
					abort();
					engine.reportException(e);
				} finally {
					// abort has already released busy; only a run that was not aborted releases
					// it here and marks the task done.
					if (!aborted) {
						setBusy(false);
						isDone = true;
					}
				}
			} else {
				if (!aborted) {
					setBusy(false);
					isDone = true;
				}
			}

			// A final dispatch event for a run that was neither aborted nor stopped.
			if (!aborted && !finnish) {
				fireAlarmsDispatched();
			}
		}

		public String getName() {
			return "ALV - Load Alarms(" + system + ")";
		}

		/**
		 * With equalStartTime the start time must match too; otherwise List.contains uses equals.
		 */
		private boolean contains(List<Alarm> list, Alarm alarm, boolean equalStartTime) {
			if (equalStartTime) {
				for (Alarm a : list) {
					if (a.equalsIncludeStartTime(alarm)) {
						return true;
					}
				}
				return false;
			} else {
				return list.contains(alarm);
			}
		}

		/**
		 * Reads alarmsMap directly. Looks at Fatal first, then Error, then Warning, and returns
		 * the highest nonzero value of the first list that has one, or 0 when none do.
		 */
		private int calculateCurrentMaxSeverity() {
			int max = 0;

			for (Alarm a : alarmsMap.get(Severity.Fatal)) {
				max = Math.max(max, a.getSeverity());
			}

			if (max != 0) {
				return max;
			}

			for (Alarm a : alarmsMap.get(Severity.Error)) {
				max = Math.max(max, a.getSeverity());
			}

			if (max != 0) {
				return max;
			}

			for (Alarm a : alarmsMap.get(Severity.Warning)) {
				max = Math.max(max, a.getSeverity());
			}

			return max;
		}

		/**
		 * Seeds the max severity from current lists so addAlarm only raises it. The first
		 * occurrence of an alarm goes to finalList and collapsedList and may start a text load;
		 * repeats are kept newest-only per equals or per event, or all distinct ones when neither
		 * collapse is on. All three lists are sorted by pure time so addAlarm sees oldest first,
		 * then matching totalList entries become each kept alarm's history.
		 */
		private void process(TAlarmMessage[] ams, final boolean includeTerminated, final boolean collapseEqual,
				final boolean collapseEvents) {

			final boolean susp = isSuspended();

			if (ams != null) {
				if (engine.isLogging()) {
					Utilities.stream(ams).map(
							(a) -> context + "/" + system + " code:" + a.getAlarmCode() + " time:" + a.getTimeStamp()
									+ " descriptor:" + a.getAlarmDescriptor())
							.forEach(engine::logMessage);
				}
				
				currentMaxseverity = calculateCurrentMaxSeverity();

				List<Alarm> finalList = new ArrayList<Alarm>(ams.length);
				List<Alarm> totalList = new ArrayList<Alarm>(ams.length);
				List<Alarm> collapsedList = new ArrayList<Alarm>(ams.length);

				Utilities.stream(ams).filter((a) -> (a != null))
						.map((a) -> new Alarm(context, system, a, engine.convertToSeverity(a.getAlarmSeverity()),
								true, true))
						.forEach((alarm) -> {

							if (!contains(finalList, alarm, collapseEvents)) {
								finalList.add(alarm);
								collapsedList.add(alarm);

								if (engine.isLoadAlarmText()) {
									engine.getAlarmTextService().execute(new AlarmTextLoader(alarm));
								}

							} else if (collapseEqual) {
								addIfDifferent(finalList, alarm);
							} else if (collapseEvents) {
								addIfDifferentEvent(finalList, alarm);
							} else {
								addIfLittleDifferent(finalList, alarm);
								addIfDifferent(collapsedList, alarm);
							}

							addIfLittleDifferent(totalList, alarm);
						});

				Comparator<Alarm> c = (o1, o2) -> Long.compare(o1.getPureTime(), o2.getPureTime());

				Collections.sort(totalList, c);
				Collections.sort(finalList, c);
				Collections.sort(collapsedList, c);

				synchronized (alarmsMap) {
					finalList.forEach((a) -> addAlarm(a, engine.convertToSeverity(a.getSeverity()), collapseEqual,
							collapseEvents, includeTerminated));

					if (collapseEqual) {
						Arrays.stream(Severity.values()).forEach((s) -> {
							alarmsMap.get(s).forEach((a) -> {
								totalList.stream().filter((k) -> k.equals(a)).forEach((t) -> a.addHistory(t));
							});
						});
					} else if (collapseEvents) {
						Arrays.stream(Severity.values()).forEach((s) -> {
							alarmsMap.get(s).forEach((a) -> {
								totalList.stream().filter((k) -> k.equalsIncludeStartTime(a))
										.forEach((t) -> a.addHistory(t));
							});
						});
					} else {
						// Plain mode also fills the collapsed map with one entry per equal alarm
						// and attaches the history to those.
						collapsedList.forEach((a) -> dispatchToMap(a,
								engine.convertToSeverity(a.getSeverity()), collapsedAlarmsMap));

						Arrays.stream(Severity.values()).forEach((s) -> {
							collapsedAlarmsMap.get(s).forEach((a) -> {
								totalList.stream().filter((k) -> k.equals(a)).forEach((t) -> a.addHistory(t));
							});
						});
					}
				}

				// During suspension addAlarm stored nothing, so the events are not sent.
				if (!susp) {
					fireAlarmCountChanged();
					fireAlarmsDispatched();
				}
			}

			// Runs even for a null message array; with no current alarms severity and status fall
			// back to NoAlarm.
			if (getNumOfAlarms() == 0) {
				setSeverity(Severity.NoAlarm);
				setAlarmStatus(AlarmStatus.NoAlarm, null);
				fireAlarmCountChanged();
			}
		}

		/**
		 * Skipped while suspended, like addAlarm; the destination list is trimmed after each add.
		 */
		private void dispatchToMap(Alarm alarm, Severity severity, Map<Severity, List<Alarm>> destination) {

			synchronized (alarmsMap) {
				if (isSuspended()) {
					return;
				}

				addIfLittleDifferent(destination.get(severity), alarm);
				trimAlarmList(destination.get(severity));
			}
		}

		public boolean isAborted() {
			return aborted;
		}

		public boolean isDone() {
			return isDone;
		}

		/**
		 * If the task has not finished when ping is called, it is marked failed and aborted; the
		 * second status call inside abort is then a no-op.
		 */
		public void ping() {
			if (!isDone) {
				setAlarmStatus(AlarmStatus.Error, "Timeout loading alarm system messages.");
				abort();
			}
		}

		/**
		 * Releases the busy count taken in the constructor, which is why run's finally skips it
		 * once aborted is set.
		 */
		public void abort() {
			aborted = true;
			setAlarmStatus(AlarmStatus.Error, "Timeout loading alarm system messages.");
			setBusy(false);
		}

		/**
		 * Only live mode opens a link; history mode just sets the flag.
		 */
		public void closeLink() {
			if (link != null) {
				link.close();
			}

			finnish = true;
		}

		/**
		 * Gets all the alarms.
		 * 
		 * @return all alarms
		 */
		Alarm[] getAllAlarms() {
			// Live mode reads the monitor's full current set, history mode the fetched array; null
			// means no data yet, so AlarmData falls back to its own lists. Only exact repeats by
			// totalyEquals are removed.
			TAlarmMessage[] messages = null;

			if (almMon != null && live) {
				messages = almMon.getAlarms();
			} else {
				messages = ams;
			}

			if (messages == null) {
				return null;
			} else {
				List<Alarm> finalList = new ArrayList<Alarm>(messages.length);

				Arrays.stream(messages).filter((m) -> (m != null))
						.map((a) -> new Alarm(context, system, a, engine.convertToSeverity(a.getAlarmSeverity()),
								false, true))
						.forEach((alarm) -> addIfLittleDifferent(finalList, alarm));

				return finalList.toArray(new Alarm[finalList.size()]);
			}
		}
	}

	/**
	 * A null reply gives an empty list. Each message causes two more TAlarmSystem calls, one for
	 * whether the disabled alarm is still active and one for its annotation.
	 */
	private class LoadDisabledAlarms implements Runnable {

		@Override
		public void run() {
			TAlarmMessage[] ams = TAlarmSystem.getDisabledAlarms(context, system);

			if (ams == null) {
				setDisabledAlarms(new Alarm[0]);
			} else {
				Alarm[] alarms = Utilities.stream(ams).filter((a) -> (a != null)).map((am) -> {
					boolean disabledActive = TAlarmSystem.isDisabledAlarmActive(context, am.getServer(), am.getDevice(),
							am.getAlarmCode());
					Alarm alarm = new Alarm(context, system, am, engine.convertToSeverity(am.getAlarmSeverity()),
							true, disabledActive);

					String comment = TAlarmSystem.getDisablingActionAnnotation(alarm.getContext(), alarm.getServer(),
							alarm.getDevice(), alarm.getCasCode());

					if (comment != null) {
						alarm.setComment(comment.trim());
					}

					if (am.getAlarmData() != null) {
						alarm.setCaller(am.getAlarmData().toString());
					}

					return alarm;
				}).toArray(Alarm[]::new);
				setDisabledAlarms(alarms);
			}
		}
	}

	/**
	 * One enableAlarm call per alarm; return codes are not checked.
	 */
	private class EnableAlarms implements Runnable {
		private Alarm[] alarms;

		public EnableAlarms(Alarm[] alarms) {
			this.alarms = alarms;
		}

		@Override
		public void run() {
			Utilities.stream(alarms)
					.forEach((alarm) -> TAlarmSystem.enableAlarm(alarm.getContext(), alarm.getServer(),
							alarm.getCasCode()));
		}
	}

	/**
	 * Only selected entries of this context and system are handled. reset disables the current
	 * alarm, deviceSelected disables it for the device with the comment, otherwise the code is
	 * disabled for the whole server.
	 */
	private class DisableAlarms implements Runnable {
		private final DisableAlarmRequest.Entry[] alarms;
		private final String comment, actor;

		public DisableAlarms(DisableAlarmRequest request) {
			this.alarms = request.alarms;
			this.comment = request.comment;
			this.actor = request.actor;
		}

		@Override
		public void run() {
			if (alarms == null || alarms.length == 0) {
				return;
			}

			for (DisableAlarmRequest.Entry e : alarms) {
				if (!e.selected) {
					continue;
				}

				Alarm a = e.alarm;

				int ans = 0;

				if (!a.getContext().equals(context) || !a.getSystem().equals(system)) {
					continue;
				}

				if (e.reset) {
					ans = TAlarmSystem.disableCurrentAlarm(a.getContext(), a.getServer(), a.getDevice(), a.getCasCode());
				} else if (e.deviceSelected) {
					ans = TAlarmSystem.disableAlarm(a.getContext(), a.getServer(), a.getDevice(), a.getCasCode(),
							comment, actor);
				} else {
					ans = TAlarmSystem.disableAlarm(a.getContext(), a.getServer(), a.getCasCode(), actor);
				}

				// A nonzero result shows an error dialog and skips the annotation; the annotation
				// is sent only after a successful disable and only when a comment exists.
				if (ans != 0) {
					JOptionPane.showMessageDialog(
							null, "Cannot disable alarm " + a.getCasCode() + ": " + TErrorList.toString(ans),
							"Disable Error", JOptionPane.ERROR_MESSAGE);
				}

				if (ans == 0 && comment != null) {
					ans = TAlarmSystem.annotateDisablingAction(a.getContext(), a.getServer(), a.getDevice(),
							a.getCasCode(), comment, actor);
					if (ans != 0) {
						JOptionPane.showMessageDialog(
								null, "Cannot annotate alarm " + a.getCasCode() + ": " + TErrorList.toString(ans),
								"Annotation Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}

	/**
	 * Takes the text of the first definition found; textLoaded fires even when none is found, so
	 * listeners get one event per load.
	 */
	private class AlarmTextLoader implements Runnable {

		private final Alarm alarm;

		public AlarmTextLoader(Alarm alarm) {
			this.alarm = alarm;
		}

		@Override
		public void run() {
			TAlarmDefinition[] definitions = engine.getAlarmSelector().getAlarmDefinition(alarm);

			if (definitions != null && definitions.length > 0) {
				alarm.setText(definitions[0].getAlarmText());
			}

			fireTextLoaded(alarm);
		}
	}

}
