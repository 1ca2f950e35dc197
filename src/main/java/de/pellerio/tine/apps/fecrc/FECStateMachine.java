/*
 * Tracks which long-running FEC operations are in progress as independent volatile flags and
 * derives two views from them: a coarse FECState (FEC search, ping, property read or normal) and
 * the inherited application State with a status message. Each setter writes one flag, and reset()
 * clears all of them; both then call fireFECStateChanged, which recomputes the two views under the
 * object lock. Several flags may be true at once, so the priority order in the two initialize
 * methods decides what gets reported. FECStateMachineListener instances are notified only when the
 * coarse FECState actually changes.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.StateMachine;
import de.pellerio.tine.apps.common.StateMachineListener;

public class FECStateMachine extends StateMachine {

	private volatile boolean isPingAll = false;
	private volatile boolean searchingFecs = false;

	/**
	 * Only initializeState reads this flag, so reading debug data alone sets LOADING_DATA while
	 * the FECState stays NORMAL and no FEC event fires.
	 */
	private volatile boolean readingDebugData = false;
	private volatile boolean readingContracts = false;
	private volatile boolean readingClients = false;
	private volatile boolean readingAlarms = false;
	private volatile boolean readingNAlarm = false;
	private volatile boolean readingActivity = false;
	private volatile boolean readingStats = false;
	private volatile boolean readingLogFile = false;
	private volatile boolean gettingLogFiles = false;
	private volatile boolean readingAlarmDefs = false;
	private volatile boolean readingAlarmWatchTable = false;
	private volatile boolean gettingHistories = false;
	private volatile boolean readingCommands = false;
	private volatile boolean readingSettings = false;

	/**
	 * Last FECState sent to listeners. It starts at NORMAL, so the first event fires only when
	 * some flag moves the machine away from NORMAL.
	 */
	private FECState lastState = FECState.NORMAL;

	/**
	 * Priority is FEC search, then ping, then any property read. For example, searchingFecs and
	 * readingAlarms both true gives FEC.
	 */
	private synchronized FECState initializeFECState() {
		if (searchingFecs) {
			return FECState.FEC;
		}

		if (isPingAll) {
			return FECState.PING;
		}

		if (readingContracts || readingClients || readingAlarms || readingNAlarm || readingAlarmDefs
				|| readingAlarmWatchTable || readingActivity || readingStats || readingLogFile || gettingLogFiles
				|| gettingHistories || readingCommands || readingSettings) {
			return FECState.PROPERTY;
		}
		return FECState.NORMAL;
	}

	public FECState getFECState() {
		return lastState;
	}

	/**
	 * The message comes from the first true flag in this order, so with readingClients and
	 * readingStats both set the status reads "Reading clients.". All flags false restores NORMAL
	 * with an empty message.
	 */
	private synchronized void initializeState() {
		if (searchingFecs || readingDebugData) {
			setState(State.ApplicationState.LOADING_DATA, "Loading fec data.");
		} else if (isPingAll) {
			setState(State.ApplicationState.LOADING_DATA, "Pinging...");
		} else if (readingContracts) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading contracts.");
		} else if (readingClients) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading clients.");
		} else if (readingAlarms) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading alarms.");
		} else if (readingAlarmDefs) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading alarm definitions.");
		} else if (readingAlarmWatchTable) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading alarm watch table.");
		} else if (readingNAlarm) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading number of alarms.");
		} else if (readingActivity) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading activity.");
		} else if (readingStats) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading stats.");
		} else if (readingLogFile) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading log file.");
		} else if (gettingLogFiles) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Gathering log files.");
		} else if (gettingHistories) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Gathering histories.");
		} else if (readingCommands) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading commands.");
		} else if (readingSettings) {
			setState(State.ApplicationState.WAITING_FOR_RESPONSE, "Reading settings.");
		} else {
			setState(State.ApplicationState.NORMAL, "");
		}
	}

	protected synchronized void fireFECStateChanged() {
		FECState s = this.initializeFECState();
		// The application state is refreshed before the comparison. Switching from reading alarms
		// to reading stats keeps PROPERTY and fires no FEC event, but the status text still
		// changes.
		initializeState();
		if (s == lastState) {
			return;
		}
		lastState = s;
		FECStateMachineEvent e = new FECStateMachineEvent(this, s, getState());
		// Only FECStateMachineListener instances get fecStateChanged here; other
		// StateMachineListener entries are skipped by this loop.
		for (StateMachineListener l : (StateMachineListener[]) listeners.toArray()) {
			if (l instanceof FECStateMachineListener) {
				((FECStateMachineListener)l).fecStateChanged(e);
			}
		}
	}

	/**
	 * Every setter recomputes even when the value is unchanged. Listeners hear about it only if
	 * the derived FECState differs from lastState.
	 */
	public void setReadingSettings(boolean reading) {
		readingSettings = reading;
		fireFECStateChanged();
	}
	
	public void setReadingCommands(boolean reading) {
		readingCommands = reading;
		fireFECStateChanged();
	}
	
	public void setGettingLogFiles(boolean gettingLogFiles) {
		this.gettingLogFiles = gettingLogFiles;
		fireFECStateChanged();
	}

	public void setGettingHistories(boolean gettingHistories) {
		this.gettingHistories = gettingHistories;
		fireFECStateChanged();
	}
	
	public void setReadingActivity(boolean readingActivity) {
		this.readingActivity = readingActivity;
		fireFECStateChanged();
	}

	public void setReadingAlarms(boolean readingAlarms) {
		this.readingAlarms = readingAlarms;
		fireFECStateChanged();
	}

	public void setReadingAlarmDefs(boolean readingAlarmDefs) {
		this.readingAlarmDefs = readingAlarmDefs;
		fireFECStateChanged();
	}

	public void setReadingAlarmWatchTable(boolean readingAlarmsWatchTable) {
		this.readingAlarmWatchTable = readingAlarmsWatchTable;
		fireFECStateChanged();
	}

	public void setReadingClients(boolean readingClients) {
		this.readingClients = readingClients;
		fireFECStateChanged();
	}

	public void setReadingContracts(boolean readingContracts) {
		this.readingContracts = readingContracts;
		fireFECStateChanged();
	}

	public void setReadingDebugData(boolean readingDebugData) {
		this.readingDebugData = readingDebugData;
		fireFECStateChanged();
	}

	public void setReadingLogFile(boolean readingLogFile) {
		this.readingLogFile = readingLogFile;
		fireFECStateChanged();
	}

	public void setReadingNAlarm(boolean readingNAlarm) {
		this.readingNAlarm = readingNAlarm;
		fireFECStateChanged();
	}

	public void setReadingStats(boolean readingStats) {
		this.readingStats = readingStats;
		fireFECStateChanged();
	}

	public void setSearchingFecs(boolean searchingFecs) {
		this.searchingFecs = searchingFecs;
		fireFECStateChanged();
	}

	public void setPingAll(boolean isPingAll) {
		this.isPingAll = isPingAll;
		fireFECStateChanged();
	}

	/**
	 * All flags are cleared before a single recomputation, so at most one event fires and it
	 * reports NORMAL.
	 */
	public void reset() {
		searchingFecs = false;
		readingDebugData = false;
		readingContracts = false;
		readingClients = false;
		readingAlarms = false;
		readingNAlarm = false;
		readingActivity = false;
		readingStats = false;
		readingLogFile = false;
		gettingLogFiles = false;
		gettingHistories = false;
		readingAlarmDefs = false;
		readingAlarmWatchTable = false;
		readingSettings = false;
		readingCommands = false;
		isPingAll = false;
		fireFECStateChanged();
	}

}
