/*
 * Loads the operation history of a selected context and overview configuration (OperationInfo).
 * For that span it reads counter differences per state, full history containers in a DataBank,
 * per-device availability channels, state gantt channels, alarm counts and failure statistics.
 * Public setters fire property changes and start loads through execute(), which moves work off the
 * Swing event thread onto the engine executor and otherwise runs it inline. Nothing loads until
 * setInitialized runs: that loads the contexts, then the overview names, and selecting an overview
 * drives loadData. A counted updateState keeps the state machine in LOADING_DATA while any nested
 * step is open, and live mode repeats the state load on a timer.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.HistoryResult;
import de.pellerio.tine.apps.common.RunnableWithID;
import de.pellerio.tine.apps.common.State.ApplicationState;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.ChannelStatus.Status;
import de.pellerio.tine.apps.common.channel.CommonTrendChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.NAME16;
import de.pellerio.tine.types.NAME64TIME;
import de.pellerio.tine.types.TCompoundDataObject;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The channel type of the base service is OperationHistoryChannel. Availability and gantt channels
 * are kept in separate lists and published through their own property events.
 */
public class OperationHistoryEngine extends DefaultApplicationService<OperationHistoryChannel> {

	/**
	 * Utility class to store name of the
	 * device and corresponding value.
	 */
	private static class DeviceValuePair {
		final String deviceName;
		final float value;

		DeviceValuePair(String deviceName, float value) {
			this.deviceName = deviceName;
			this.value = value;
		}
	}

	/**
	 * Counter snapshots keyed "context/server/property: time", each holding every device's value
	 * at that time. setCounterDifference fills it, and clearCacheForChannel prunes it by its
	 * "context/server/" prefix, so a time that was loaded once is not fetched again.
	 */
	private final Map<String, DeviceValuePair[]> cache = new HashMap<>();

	/**
	 * Cleared on every overview change and reload, so alarm messages of another overview or span
	 * are never served from it.
	 */
	private final AlarmCache alarmsCache;

	/**
	 * True means per-device alarm data, false means alarm groups; loads receive the inverse as
	 * their groups flag.
	 */
	private volatile boolean alarmSubsystemSelected = true;

	/**
	 * Null or empty makes reloadAlarms do nothing and getAlarms return an empty array.
	 */
	private String[] selectedAlarmSubsystems;

	private String selectedContext;

	private String[] availableContexts;

	/**
	 * Chooses "IMPORTANT" or "ALL" in getImportance; loadAvailableContexts turns it off when a
	 * preselected context is missing from the important list.
	 */
	private boolean importantContextsOnly = true;

	private boolean showServiceChannel = true;

	/**
	 * Names of the overviews of the selected context, as last read by loadOperationInfos;
	 * removeOperationInfos resets it to an empty array.
	 */
	private String[] infos;

	/**
	 * Volatile because background loads and the live timer read it while the event thread replaces
	 * it.
	 */
	private volatile OperationInfo selectedInfo;

	/**
	 * Filled by the counter-difference load and by the close marker; markerModel below is filled
	 * only by the far marker.
	 */
	private final OperationDataModel model;

	private final OperationDataModel markerModel;

	private final AlarmModel alarmModel;

	/**
	 * Holds the full history containers and alarm data of one span; marker requests read it only
	 * once isBankReady confirms it covers their span.
	 */
	private final DataBank dataBank;

	private final OperationHistoryConfigurationLoader configLoader;

	private final CorrectionsHandler correctionsHandler;

	/**
	 * Holds, in this order, the kept per-device channels, the virtual ALL channel, and then the
	 * maintenance gantt channel and its per-procedure children.
	 */
	private final List<AvailabilityChannel> availabilityChannels = new ArrayList<>();

	private final List<StateCorrectionsGanttChannel> stateChannels = new ArrayList<>();

	/**
	 * Starts as an empty array, so the destroy loop and the Arrays.equals check in setInfoChannels
	 * work on the first call.
	 */
	private OperationHistoryChannel[] infoChannels = new OperationHistoryChannel[0];

	/**
	 * Number of points asked from the history for availability children and state containers.
	 */
	private int numberOfPoints = 2000;

	/**
	 * Seconds between live reloads; read only when setLiveMode(true) schedules the timer.
	 */
	private int liveInterval = 60;

	/**
	 * Fixed start of the live span; when null each tick keeps the current span length and moves it
	 * up to now.
	 */
	private Date liveStartDate;

	private Timer timer;

	private boolean alternativeStatistics = false;

	private volatile boolean applyCorrections = true;

	private volatile boolean failureStatisticsEnabled = false;

	private volatile int minimumFailureTimeWindowSec = 600;

	private final Frame application;

	/**
	 * Handed to availability and gantt channels as their executor supplier. It keeps one core
	 * thread, allows at most five, and idle extra threads end after 60 s.
	 */
	private final ThreadPoolExecutor channelLoader = new ThreadPoolExecutor(1, 5, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new TINEThreadFactory("Data Loading", false, true));

	/**
	 * Gates loadOperationInfos, reloadSelectedInfo, loadData and the load inside
	 * setSelectedDateSpan; only setInitialized sets it.
	 */
	private boolean initialized = false;

	/**
	 * Overview name taken from the start parameters, or given before initialisation.
	 * loadOperationInfos selects it once and sets it back to null.
	 */
	private String preselectedInfo;

	private volatile boolean expert = false;

	/**
	 * Name of the gantt channel that gathers the maintenance profiles in
	 * reloadAvailabilityChannels.
	 */
	private static final String NON_OPERATIONAL = "Non-operational";

	/**
	 * Guarded by synchronizing on the list itself. It is cleared before each state reload, and the
	 * span of its first element tells alarmStatisticsRequested which span was already computed.
	 */
	private List<AlarmStatistic> failureStatistics = new ArrayList<>();

	/**
	 * Sum over all systems, replaced at the end of each calculateAlarmStatistics run; volatile for
	 * readers on the event thread.
	 */
	private volatile AlarmStatistic mtbf;

	/**
	 * Span of the last public loadStateData call; reloadInfoChannels() prefers it over the
	 * selected span.
	 */
	private DateSpan lastLoadedSpan;

	/**
	 * Runs on the daemon live timer. run() waits on the event thread for doWork, so the span
	 * change and its events happen there, and any exception is reported instead of ending the
	 * timer.
	 */
	private class ReadCountersTask extends TimerTask {

		@Override
		public void run() {
			try {
				SwingUtilities.invokeAndWait(() -> doWork());
			} catch (Exception e) {
				reportException(e);
			}
		}

		/**
		 * Moves the span up to now. For example, with no live start and an 8 h span, the new span
		 * is now-8h..now. It calls the base setter, so the span is neither validated nor loaded by
		 * this class's override. Overview, corrections flag and subsystems are read on the event
		 * thread before the work is queued, and a tick is skipped whenever the state machine is
		 * not NORMAL, so ticks never stack on a running load.
		 */
		private void doWork() {
			Date startDate = liveStartDate;
			if (startDate == null) {
				startDate = new Date(System.currentTimeMillis() - getSelectedDateSpan().getTimeSpan());
			}
			DateSpan newSpan = new DateSpan(startDate, new Date(System.currentTimeMillis()));
			OperationHistoryEngine.super.setSelectedDateSpan(newSpan);
			OperationInfo info = getSelectedInfo();
			boolean applyCorrections = OperationHistoryEngine.this.applyCorrections;
			String[] alarmSystems = selectedAlarmSubsystems;
			if (getStateMachine().getState().getMachineState() != ApplicationState.NORMAL) {
				return;
			}
			// The engine's executor, as every other load: the span change above may have queued a
			// reload there, and both refill the same channel lists.
			getExecutorService().execute(new RunnableWithID() {

				@Override
				public int getID() {
					// Every tick gives the same ID, the hash code of the model.
					return model.hashCode();
				}

				@Override
				public void run() {
					// The span is read when the task runs, so it reflects the span doWork set just
					// before.
					loadStateData(info, getSelectedDateSpan(), applyCorrections, alarmSystems);
				}
			});
		}
	}

	/** Told when the engine gets busy or idle, when its actions were aborted and of warnings (OperationHistory). */
	private EngineStatusListener statusListener;

	/** The engine of a frame that follows it through a status listener. */
	public OperationHistoryEngine(EngineStatusListener listener) {
		// The frame is null here, so the confirmation dialog in loadAllAlarms gets no parent
		// window. The listener is set after construction, so nothing is reported while the fields
		// are built.
		this((Frame) null);
		statusListener = listener;
	}

	/**
	 * Extended range is turned off before any state is set. The helpers get this engine so they
	 * can call back into it for loading and state updates.
	 */
	public OperationHistoryEngine(Frame application) {
		setUseExtendedRange(false);
		this.application = application;
		model = new OperationDataModel();
		markerModel = new OperationDataModel();
		alarmModel = new AlarmModel();
		dataBank = new DataBank();
		configLoader = new OperationHistoryConfigurationLoader(this);
		correctionsHandler = new CorrectionsHandler(this);
		alarmsCache = new AlarmCache(this);
	}

	/**
	 * Parent window of the confirmation dialog in loadAllAlarms; null for an engine built with a
	 * status listener.
	 */
	protected Frame getApplication() {
		return application;
	}

	public String[] getOperationInfos() {
		return infos;
	}

	/**
	 * Fetches the overview names of the current context, on the executor when called from the
	 * event thread, and then picks one to select. It keeps the given overview when its name is
	 * still listed: it reloads it in place when the context is the same, or loads the same name
	 * from the new context. Otherwise it takes the preselected name once, else the first name.
	 * With an empty list nothing new is selected. The selection itself is posted back to the event
	 * thread with invokeLater.
	 */
	private void loadOperationInfos(OperationInfo info) {
		if (!initialized) {
			return;
		}
		updateState(ApplicationState.LOADING_DATA, "Loading configurations.");
		String context = getSelectedContext();
		execute(() -> {
			String[] oldValue = getOperationInfos();
			infos = configLoader.getInfoNames(context);
			if (infos.length > 0) {
				// The given overview is kept only when its name is among the names of the newly
				// selected context.
				if (info != null && Arrays.asList(infos).contains(info.getName())) {
					if (Objects.equals(context, info.getContext())) {
						SwingUtilities.invokeLater(() -> reloadSelectedInfo(true));
					} else {
						OperationInfo sinfo = configLoader.getInfo(context, info.getName());
						SwingUtilities.invokeLater(() -> setSelectedInfo(sinfo));
					}
				} else if (preselectedInfo != null) {
					OperationInfo sinfo = configLoader.getInfo(context, preselectedInfo);
					preselectedInfo = null;
					SwingUtilities.invokeLater(() -> setSelectedInfo(sinfo));
				} else {
					OperationInfo sinfo = configLoader.getInfo(context, infos[0]);
					SwingUtilities.invokeLater(() -> setSelectedInfo(sinfo));
				}
			}
			updateState(ApplicationState.NORMAL, "Configurations loaded.");
			// Fired after the state returns to NORMAL, so listeners see the new names even when
			// the selection posted above has not run yet.
			firePropertyChange("operationInfos", oldValue, infos);
		});
	}

	/**
	 * Only stores and announces the value; the live timer picks it up at its next tick.
	 */
	public void setLiveStartDate(Date liveStartDate) {
		Date oldValue = this.liveStartDate;
		this.liveStartDate = liveStartDate;
		firePropertyChange("liveStartDate", oldValue, liveStartDate);
	}

	public Date getLiveStartDate() {
		return liveStartDate;
	}

	public String getSelectedContext() {
		return selectedContext;
	}

	/**
	 * Equal values, including two nulls, are ignored. A change loads the overview names of the new
	 * context and passes the current overview, so the same name can stay selected.
	 */
	public void setSelectedContext(String selectedContext) {
		if (Objects.equals(this.selectedContext, selectedContext)) {
			return;
		}
		String oldValue = this.selectedContext;
		this.selectedContext = selectedContext;
		firePropertyChange("selectedContext", oldValue, this.selectedContext);
		loadOperationInfos(getSelectedInfo());
	}

	/**
	 * Reads the context names from the history service at the current importance. On the first
	 * load with a preselected context that is not among the important ones, it turns importance
	 * off without an event and reads again, so that context stays selectable. Null becomes an
	 * empty array and the result is sorted. With no selection the first context is taken, which
	 * loads its overviews through setSelectedContext; otherwise the overviews are loaded directly.
	 */
	public void loadAvailableContexts(OperationInfo info, boolean isInitialLoad) {
		updateState(ApplicationState.LOADING_DATA, "Loading contexts");
		String[] oldValue = availableContexts;
		if  (isInitialLoad && selectedContext != null && importantContextsOnly) {
			availableContexts = THistory.getOperationHistoryContexts(getImportance());
			if (Utilities.stream(availableContexts).noneMatch(selectedContext::equals)) {
				importantContextsOnly = false;
				availableContexts = THistory.getOperationHistoryContexts(getImportance());
			}
		} else {
			availableContexts = THistory.getOperationHistoryContexts(getImportance());
		}
		if (availableContexts == null) {
			availableContexts = new String[0];
		}
		Arrays.sort(availableContexts);
		firePropertyChange("availableContexts", oldValue, availableContexts);
		// Selecting the first context loads its overviews through setSelectedContext, which is why
		// the else branch alone calls loadOperationInfos.
		if (selectedContext == null) {
			if (availableContexts.length > 0) {
				setSelectedContext(availableContexts[0]);
			}
		} else {
			loadOperationInfos(info);
		}
		updateState(ApplicationState.NORMAL, "");
	}

	public String[] getAvailableContexts() {
		return availableContexts;
	}

	/**
	 * The null selection stops live mode of the old overview and reloads with nothing, which
	 * empties the info channels and the models.
	 */
	public void removeOperationInfos() {
		String[] oldValue = getOperationInfos();
		infos = new String[0];
		setSelectedInfo((OperationInfo) null);
		firePropertyChange("operationInfos", oldValue, infos);
	}

	/**
	 * Builds one channel per configuration from the units, maximum and minimum read from the
	 * control system. A failed read gives 0, 0 and "", and the channel is still built. On abort it
	 * returns before anything is stored, so the previous channels stay. The channels replace the
	 * old ones through setInfoChannels, which also loads their history.
	 */
	private void createInfoChannels(Configuration[] configurations, DateSpan span) {
		OperationHistoryChannel[] ics = new OperationHistoryChannel[configurations.length];
		for (int i = 0; i < configurations.length; i++) {
			if (Thread.currentThread().isInterrupted() || isAborted()) {
				updateState(ApplicationState.NORMAL, "Creating channels aborted.", true);
				return;
			}
			ConnectionParameters param = new ConnectionParameters("TINE", configurations[i].getContext(), configurations[i].getServer(), configurations[i].getDevice(), configurations[i].getProperty(),
					AccessMode.READ, 1000);
			String units;
			double max;
			double min;
			try {
				updateState(ApplicationState.LOADING_DATA, "Loading characteristics for " + param + ".");
				Map<String, Object> ch = DataSourceUtilities.getCharacteristics(param);
				units = (String) ch.get("units");
				max = (Float) ch.get("maximum");
				min = (Float) ch.get("minimum");
			} catch (ConnectionFailed e) {
				System.err.println("Cannot load property info for " + param + ".");
				min = 0.0;
				max = 0.0;
				units = "";
			} finally {
				// Closes the LOADING_DATA step above on both outcomes, so the busy count stays
				// balanced.
				updateState(ApplicationState.NORMAL, "Loaded characteristics for " + param + ".");
			}
			ics[i] = new OperationHistoryChannel(this, configurations[i], units, max, min);
			// Channels of the AlarmsISREADY property are built but hidden, compared without regard
			// to case.
			ics[i].setVisible(!configurations[i].getProperty().equalsIgnoreCase("AlarmsISREADY"));
		}
		setInfoChannels(ics, span);
	}

	public OperationInfo getSelectedInfo() {
		return selectedInfo;
	}

	/**
	 * Resolves a name to an overview of the current context on the executor and selects it on the
	 * event thread. Null clears the selection at once, and the name of the current overview is
	 * ignored.
	 */
	public void setSelectedInfo(String info) {
		if (info == null) {
			setSelectedInfo((OperationInfo) null);
			return;
		}
		if (!initialized) {
			// before the first load the name is also the overview that load selects
			preselectedInfo = info;
		}
		OperationInfo selinfo = getSelectedInfo();
		if (selinfo != null && selinfo.getName().equals(info)) {
			return;
		}
		String context = getSelectedContext();
		execute(() -> {
			OperationInfo oinfo = configLoader.getInfo(context, info);
			SwingUtilities.invokeLater(() -> setSelectedInfo(oinfo));
		});
	}

	/**
	 * Clears the alarm cache even when the same overview is given again. For a new one it stops
	 * live mode of the old overview, announces the change, empties the data bank, reloads, and
	 * only then starts live mode of the new one.
	 */
	public void setSelectedInfo(OperationInfo info) {
		alarmsCache.clear();
		OperationInfo oldInfo = getSelectedInfo();
		if (oldInfo == info) {
			return;
		}
		if (oldInfo != null) {
			oldInfo.stopLive();
		}
		selectedInfo = info;
		firePropertyChange("selectedInfo", oldInfo, info);
		dataBank.emptyBank();
		reloadSelectedInfo(false);
		if (info != null) {
			info.startLive();
		}
	}

	/**
	 * Clears the correction and alarm caches, drops the availability channels and replaces the
	 * info channels with none, which destroys the old ones. It then points both models at the
	 * current overview and loads it with its configurations, so the info channels are built anew.
	 */
	public void reloadSelectedInfo(boolean updateTimeSpan) {
		if (!initialized) {
			return;
		}
		getCorrectionsHandler().clearCache(false);
		alarmsCache.clear();
		removeAvailabilityChannels();
		setInfoChannels(new OperationHistoryChannel[0], getSelectedDateSpan());
		OperationInfo info = getSelectedInfo();
		model.setOperationInfo(info);
		markerModel.setOperationInfo(info);
		if (info != null) {
			clearCache();
			if (updateTimeSpan) {
				// Keeps the span length but ends it now. For example, a one-hour span becomes
				// now-1h..now, validated to whole seconds. The base setter is used so the override
				// does not start a second load.
				long timespan = getSelectedDateSpan().getTimeSpan();
				DateSpan newSpan = validate(new DateSpan(new Date(System.currentTimeMillis() - timespan), new Date(System.currentTimeMillis())));
				super.setSelectedDateSpan(newSpan);
			}
			loadData(info, info.getConfigurations(), getSelectedDateSpan());
		}
	}

	public OperationHistoryChannel[] getInfoChannels() {
		return infoChannels;
	}

	/**
	 * Arrays.equals compares element by element, so the same channels given again cause no destroy
	 * and no reload. Old channels are destroyed before the field changes. Their history loads
	 * inline on the calling thread before the event is fired.
	 */
	private void setInfoChannels(OperationHistoryChannel[] channels, DateSpan span) {
		if (Arrays.equals(infoChannels, channels)) {
			return;
		}
		OperationHistoryChannel[] oldChannels = getInfoChannels();
		for (OperationHistoryChannel channel : infoChannels) {
			channel.destroy();
		}
		this.infoChannels = channels;
		reloadInfoChannels(getInfoChannels(), span.getStartingDate().getTime(), span.getFinishingDate().getTime());
		firePropertyChange("infoChannels", oldChannels, getInfoChannels());
	}

	/**
	 * Set while setSelectedDateSpan runs, so a listener that sets the span again during the events
	 * of that call is ignored.
	 */
	private boolean valueAdjusting = false;

	/**
	 * Validates the span, stores it and loads it only when the engine is initialised, an overview
	 * is selected and the stored span really changed. Passing null configurations makes loadData
	 * reload the existing info channels instead of building new ones, unless there are none yet.
	 */
	public void setSelectedDateSpan(DateSpan span) {
		if (valueAdjusting) {
			return;
		}
		valueAdjusting = true;
		DateSpan oldSpan = getSelectedDateSpan();
		span = validate(span);
		super.setSelectedDateSpan(span);
		OperationInfo info = getSelectedInfo();
		if (initialized && getSelectedDateSpan() != null && !getSelectedDateSpan().equals(oldSpan) && info != null) {
			loadData(info, null, getSelectedDateSpan());
		}
		valueAdjusting = false;
	}

	@Override
	protected void clearCache() {
		alarmsCache.clear();
		getCorrectionsHandler().clearCache(false);
		super.clearCache();
	}

	@Override
	public void abortAll() {
		super.abortAll();
		OperationHistoryChannel[] channels = getInfoChannels();
		for (Channel c : channels) {
			if (c.getStatus().getStatus() == Status.Pending || c.getStatus().getStatus() == Status.Loading) {
				c.setStatus(new ChannelStatus(Status.Error, "Activity aborted by user.", c));
			}
		}
		updateState(ApplicationState.NORMAL, "Aborted", true);
		if (statusListener != null) {
			statusListener.engineActionsAborted();
		}
	}

	/**
	 * Reloads everything that depends on the counters for the live timer. In order it loads the
	 * state differences, info channel histories, alarm messages and statistics containers, then
	 * optionally the failure statistics. The failure statistics are cleared first, so stale values
	 * are not shown when they are turned off.
	 */
	public void loadStateData(OperationInfo info, DateSpan span, boolean applyCorrections, String[] alarmSystems) {
		updateState(ApplicationState.LOADING_DATA, "Reloading state data");
		lastLoadedSpan = span;
		loadStateData(info, model, span, applyCorrections);
		reloadInfoChannels(getInfoChannels(), span.getStartingDate().getTime(), span.getFinishingDate().getTime());
		reloadAlarms(info, span, alarmSystems);
		loadFullStatisticsData(info, span, true, applyCorrections, !alarmSubsystemSelected);
		synchronized (failureStatistics) {
			failureStatistics.clear();
		}
		if (failureStatisticsEnabled) {
			loadAllAlarms(info, span, null, true);
		}
		updateState(ApplicationState.NORMAL, "State data reloaded.");
	}

	/**
	 * For each distinct state of all profiles it loads the total, beam and error differences;
	 * loadedStates stops a state shared by several profiles from loading more than once. An abort
	 * ends the loop, but state corrections and state channels are still loaded. Only a full run
	 * fires the model change.
	 */
	private void loadStateData(OperationInfo info, OperationDataModel model, DateSpan span, boolean applyCorrections) {
		Date startDate = span.getStartingDate();
		Date stopDate = span.getFinishingDate();
		if (info == null) {
			return;
		}
		boolean aborted = false;
		double start = Utilities.toTineTime(startDate.getTime());
		double stop = Utilities.toTineTime(stopDate.getTime());
		String context = info.getContext();
		String server = info.getServer();
		List<String> loadedStates = new ArrayList<>();
		updateState(ApplicationState.LOADING_DATA, "Started loading state data.");
		OUTER: for (OperationProfile profile : info.getProfiles()) {
			for (String state : profile.getProcedures()) {
				if (loadedStates.contains(state)) {
					continue;
				}
				aborted = setCounterDifference(info, model, context, server, state, OperationBucket.TOTAL, start, stop);
				if (aborted) {
					break OUTER;
				}
				aborted = setCounterDifference(info, model, context, server, state, OperationBucket.BEAM, start, stop);
				if (aborted) {
					break OUTER;
				}
				aborted = setCounterDifference(info, model, context, server, state, OperationBucket.ERROR, start, stop);
				if (aborted) {
					break OUTER;
				}
				loadedStates.add(state);
			}
		}
		updateState(ApplicationState.NORMAL, "Data loaded.");
		updateState(ApplicationState.LOADING_DATA, "Loading state corrections.");
		correctionsHandler.loadStateCorrectionCountsForProfiles(info.getContext(), info, span);
		updateState(ApplicationState.NORMAL, "State corrections loaded.");
		setStateChannels(getChannelsForAllStates(span, info, applyCorrections));
		if (!aborted) {
			model.fireArrayDataChanged();
		}
	}

	/**
	 * Fills the data bank with the history containers of every distinct state and bucket, then the
	 * state corrections, the alarm parameters and the marker alarms. Without forceLoading it does
	 * nothing when the bank already holds exactly this span. A null container, which means an
	 * abort, ends the procedures of the current profile. The finally closes the step opened at its
	 * start.
	 */
	private void loadFullStatisticsData(OperationInfo info, DateSpan span, boolean forceLoading, boolean applyCorrections, boolean alarmGroups) {
		execute(() -> {
			try {
				if (info == null) {
					return;
				}
				updateState(ApplicationState.LOADING_DATA, "Loading state data.");
				Date startDate = span.getStartingDate();
				Date stopDate = span.getFinishingDate();
				if (!forceLoading && (dataBank.getStart().getTime() == startDate.getTime() && dataBank.getEnd().getTime() == stopDate.getTime())) {
					updateState(ApplicationState.NORMAL, "Finished loading state data.", true);
					return;
				}
				dataBank.applyDates(startDate, stopDate);
				long start = startDate.getTime();
				long stop = stopDate.getTime();
				String context = info.getContext();
				String server = info.getServer();
				List<String> loadedStates = new ArrayList<>();
				for (OperationProfile profile : info.getProfiles()) {
					for (String state : profile.getProcedures()) {
						if (loadedStates.contains(state)) {
							continue;
						}
						DataContainer[] container = getDataContainers(info, context, server, state, OperationBucket.TOTAL, start, stop);
						if (container == null) {
							break;
						}
						dataBank.addContainer(container);
						container = getDataContainers(info, context, server, state, OperationBucket.BEAM, start, stop);
						if (container == null) {
							break;
						}
						dataBank.addContainer(container);
						container = getDataContainers(info, context, server, state, OperationBucket.ERROR, start, stop);
						if (container == null) {
							break;
						}
						dataBank.addContainer(container);
						loadedStates.add(state);
						if (Thread.currentThread().isInterrupted() || isAborted()) {
							updateState(ApplicationState.NORMAL, "State data loading aborted.", true);
							return;
						}
					}
				}
				dataBank.setStateCorrections(correctionsHandler.getStateCorrections(context, start, stop));
				loadAlarmParameters(info, span, applyCorrections, alarmGroups);
				loadAlarmDataForMarker(alarmModel, span.getStartingDate(), span.getFinishingDate());
			} finally {
				updateState(ApplicationState.NORMAL, "Finished loading state data.");
			}
		});
	}

	/**
	 * Number of LOADING_DATA steps not yet closed by a NORMAL step; it is only changed under the
	 * monitor of updateState.
	 */
	private int count = 0;

	synchronized void updateState(ApplicationState state, String message) {
		updateState(state, message, false);
	}

	/**
	 * Counts nested steps. For example, LOADING, LOADING, NORMAL leaves the count at 1, so the
	 * NORMAL is shown as LOADING_DATA; a second NORMAL brings it to 0 and NORMAL is shown. The
	 * count never goes below zero, and forceNormal resets it. An empty message keeps the current
	 * one. While aborted the state machine is left alone, but the listener is still told whether
	 * the state is busy.
	 */
	private synchronized void updateState(ApplicationState state, String message, boolean forceNormal) {
		if (state == ApplicationState.NORMAL) {
			count--;
			if (count < 0) {
				count = 0;
			}
		} else if (state == ApplicationState.LOADING_DATA) {
			count++;
		}
		if (state == ApplicationState.NORMAL) {
			if (forceNormal) {
				count = 0;
			} else if (count > 0) {
				state = ApplicationState.LOADING_DATA;
			}
		}
		if (message.isEmpty()) {
			message = getStateMachine().getState().getMessage();
		}
		if (!isAborted()) {
			getStateMachine().setState(state, message);
		}
		if (statusListener != null) {
			statusListener.engineBusy(state != ApplicationState.NORMAL);
		}
	}

	/**
	 * Loads the correction counts for groups or devices, then for each sorted device the alarm
	 * count and count-all histories of up to 400 points. A device missing either history is
	 * skipped. Colors come from a new color manager in sorted order, so the same device set always
	 * gets the same colors. The availability channels are rebuilt last. It returns at once when
	 * the system property ohv.debug is true.
	 */
	private void loadAlarmParameters(OperationInfo info, DateSpan span, boolean applyCorections, boolean groups) {
		if (info == null) {
			return;
		}
		if (Boolean.parseBoolean(System.getProperty("ohv.debug", "false"))) {

			return;
		}
		Date start = span.getStartingDate();
		Date stop = span.getFinishingDate();
		dataBank.setAvailabilityCorrections(groups ? getCorrectionsHandler().loadAvailabilityCorrectionGroupsCounts(start, stop) : getCorrectionsHandler()
				.loadAvailabilityCorrectionCounts(start, stop));
		String context = info.getContext();
		String server = info.getServer();
		String alarmProperty = info.getAlarmCountProperty();
		String alarmPropertyAll = info.getAlarmCountAllProperty();
		String[] devices = getDevices(info.getContext(), info.getAlarmServer(), groups);
		Arrays.sort(devices);
		AdvanceColorManager colorManager = new AdvanceColorManager();
		double[][] alarmCount = null;
		double[][] alarmCountAll = null;
		HistoryResult<double[][]> result = null;
		if (isAborted()) {
			return;
		}
		updateState(ApplicationState.LOADING_DATA, "Loading alarms related data.");
		for (String device : devices) {
			String name = String.format("%s/%s/%s/%s", context, server, device, alarmProperty);
			updateState(ApplicationState.LOADING_DATA, String.format("Loading alarms related data for '%s'.", name));
			result = getHistoryData(context, server, device, alarmProperty, start.getTime(), stop.getTime(), 400, false);
			if (result != null) {
				alarmCount = result.getData();
			} else {
				updateState(ApplicationState.NORMAL, String.format("Loaded alarms related data for '%s'.", name));
				continue;
			}
			result = getHistoryData(context, server, device, alarmPropertyAll, start.getTime(), stop.getTime(), 400, false);
			if (result != null) {
				alarmCountAll = result.getData();
			} else {
				updateState(ApplicationState.NORMAL, String.format("Loaded alarms related data for '%s'.", name));
				continue;
			}
			dataBank.addAlarmData(device,
					new AlarmDataContainer(device, alarmCount, alarmCountAll, dataBank.getCorrection(device), colorManager.pickColor()));
			if (isAborted()) {
				return;
			}
			updateState(ApplicationState.NORMAL, String.format("Loaded alarms related data for '%s'.", name));
		}
		updateState(ApplicationState.NORMAL, "All alarms related data loaded.");
		reloadAvailabilityChannels(info, span, applyCorections, groups);
	}

	/**
	 * Shared by getDevices, keyed "context/server/GROUPS" or ".../DEVICES", and getDeviceNames,
	 * keyed "context/server/property".
	 */
	private Map<String, String[]> devicesMap = new HashMap<>();

	/**
	 * Keys of the start parameters read by applyParameters.
	 */
	public static final String PRP_CONTEXT = "ohv.context";

	public static final String PRP_CONFIGURATION = "ohv.configuration";

	public static final String PRP_EXPERT = "ohv.expert";

	/**
	 * Reads supported devices from specified alarm server.
	 *
	 * @param context context to read devices from
	 * @param server alarm server address to read data from
	 * @param groups if {@code true} returns existing groups, if {@code false} returns
	 *               existing devices
	 * @return array of devices (groups) supported by alarm server
	 *
	 * @see NAME16
	 */
	String[] getDevices(String context, String server, boolean groups) {
		// Reads up to 100 NAME16 names from device "#0" of the alarm server and caches the result;
		// a cache hit returns a copy. Device lists keep non-empty names up to and including "all",
		// ignoring case. Group lists keep every non-empty name. Any exception gives an empty array
		// that is not cached, so the next call asks again.
		try {
			String device = "#0";
			String property = groups ? "GROUPS" : "DEVICES";
			String key = context + "/" + server + "/" + property;
			String[] devices = devicesMap.get(key);
			if (devices != null) {
				return Arrays.copyOf(devices, devices.length);
			}
			NAME16[] data = new NAME16[100];
			TDataType dataOut = new TDataType((TCompoundDataObject[]) data);
			TLink tLink = new TLink("/" + context + "/" + server + "/" + device, property, dataOut, new TDataType(),
					(short) 1);
			tLink.execute(getTimeout());
			tLink.close();
			if (groups == false) {
				List<String> list = new ArrayList<>();
				// Only the entries the call filled are read, as reported by the completion length.
				for (int i = 0; i < dataOut.getCompletionLength();i++) {
					String name = data[i].name;
					if (name != null && !name.isEmpty()) {
						list.add(name);
						if (name.equalsIgnoreCase("all")) {
							break;
						}
					}
				}
				devices = list.toArray(new String[list.size()]);
			} else {
				devices = Arrays.stream(data).filter(n -> (n != null && n.name != null && n.name.length() > 0)).map(n -> n.name)
						.toArray(String[]::new);
			}
			devicesMap.put(key, devices);
			return devices;
		} catch (Exception e) {
			return new String[0];
		}
	}

	/**
	 * Rebuilds the availability list. In groups mode it keeps alarm containers named after a
	 * group, and otherwise those that are not. For each one it loads a child history and keeps the
	 * channel only if the device is critical or its ready history contains a zero. Kept channels
	 * get offsets 0, 2, 4 and so on, so dropped ones leave no gaps. It then adds a virtual ALL
	 * channel and, when maintenance profiles exist, the non-operational gantt channel with one
	 * child per procedure.
	 */
	private void reloadAvailabilityChannels(OperationInfo info, DateSpan date, boolean applyCorrections, boolean isGroups) {
		if (info == null) {
			return;
		}
		updateState(ApplicationState.LOADING_DATA, "Started loading availability data.");
		String[] groups = getDevices(info.getContext(), info.getAlarmServer(), true);
		Predicate<AlarmDataContainer> exists = isGroups ? c -> Arrays.stream(groups).anyMatch(c.getName()::equalsIgnoreCase)
				: c -> Arrays.stream(groups).noneMatch(c.getName()::equalsIgnoreCase);
		// The peek unlinks every container first, so only the kept ones end up linked to a channel
		// below.
		List<AlarmDataContainer> critical = dataBank.getAlarmData().stream()
				.peek(c -> c.setChannel(null))
				.filter(exists)
				.collect(Collectors.toList());
		String context = info.getContext();
		String server = info.getServer();
		String property = info.getAlarmIsReadyProperty();
		AvailabilityChannel[] oldValue = getAvailabilityChannels();
		availabilityChannels.clear();
		String name = null;
		long start = date.getStartingDate().getTime();
		long stop = date.getFinishingDate().getTime();
		int j = 0;
		for (int i = 0; i < critical.size(); i++) {
			AlarmDataContainer adc = critical.get(i);
			name = adc.getName();
			ConnectionParameters cp = new ConnectionParameters("TINE", context, server, name, property, AccessMode.POLL, 10000);
			HistoryParameters hp = new HistoryParameters(context, server, name, property, 0);
			AvailabilityChannel channel = new AvailabilityChannel(this, cp, hp, cp.getDeviceName(), 2 * j, adc.getDifferenceAll(), false, () -> channelLoader);
			AvailabilityChannel child = new AvailabilityChannel(this, cp, hp, cp.getDeviceName(), 2 * j, adc.getDifferenceAll(), false, () -> channelLoader);
			loadHistoryInternal(child, start, stop, numberOfPoints);
			channel.addChannel(child);
			channel.setCorrections(Arrays.asList(getCorrectionsHandler().getAvailabilityCorrections(context, start, stop)), adc.getCorrection());
			channel.updateTineData();
			channel.setColor(adc.getColor());
			double[][] data = channel.getTineData();
			boolean keeper = adc.isCritical();
			// A value of zero in the ready history means the device was not ready at some point,
			// and that is enough to keep its channel.
			if (!keeper) {
				for (double d : data[1]) {
					if (d == 0) {
						keeper = true;
						break;
					}
				}
			}
			if (keeper) {
				availabilityChannels.add(channel);
				channel.setVisible(true);
				adc.setChannel(channel);
				j++;
			} else {
				channel.destroy();
			}
		}
		// The ALL channel gets its count-all difference across the span, with samples in seconds.
		// For times 10, 20, 30, 40, a start of 25 and an end of 35 give low 1 and high 2, so the
		// difference is res[1][2]-res[1][1]. If no sample precedes the start, low stays 0. If none
		// follows the end, high stays the last index.
		ConnectionParameters cp = new ConnectionParameters("TINE", context, server, "ALL", property, AccessMode.POLL, 10000);
		HistoryParameters hp = new HistoryParameters(context, server, "ALL", property, 0);
		HistoryResult<double[][]> result = getHistoryData(context, server, "ALL", info.getAlarmCountAllProperty(), date.getStartingDate().getTime(), date.getFinishingDate().getTime(), 2000, true);
		double difference = 0;
		if (result != null) {
			double[][] res = result.getData();
			if (res != null && res.length > 0 && res[1].length > 0) {
				double stt = start / 1000.0;
				double end = stop / 1000.0;
				int length = res[0].length;
				int low = 0;
				int high = length - 1;
				if (res[0][0] >= stt) {
					low = 0;
				}
				for (int i = 1; i < length; i++) {
					if (res[0][i - 1] <= stt && res[0][i] > stt) {
						low = i - 1;
						break;
					}
				}
				if (res[0][length - 1] <= end) {
					high = length - 1;
				}
				for (int i = length - 1; i > 0; i--) {
					if (res[0][i] > end && res[0][i - 1] <= end) {
						high = i - 1;
						break;
					}
				}
				difference = res[1][high] - res[1][low];
			}
		}
		AvailabilityChannel virtualAllChannel = new AvailabilityChannel(this, cp, hp, cp.getDeviceName(), -2, difference, true, () -> channelLoader);
		availabilityChannels.add(virtualAllChannel);
		OperationProfile[] profiles = info.getMaintenanceProfile();
		if (profiles.length > 0) {
			// A translucent orange gantt whose visibility follows showServiceChannel.
			StateCorrectionsGanttChannel maintenanceChannel = new StateCorrectionsGanttChannel(this, context, NON_OPERATIONAL, new Color(255, 205, 100, 150), 0, false, true, () -> channelLoader);
			maintenanceChannel.setVisible(showServiceChannel);
			availabilityChannels.add(maintenanceChannel);
			int correction = 0;
			List<String> allProcedures = new ArrayList<>();
			for (OperationProfile profile : profiles) {
				String[] procedures = profile.getProcedures();
				// The property of each profile follows its type: beam, error or total. The shared
				// variable is overwritten for each profile.
				if (profile.isBeamStatisticsType()) {
					property = info.getPropertyBeam();
				} else if (profile.isErrorChartSliceType()) {
					property = info.getPropertyError();
				} else {
					property = info.getPropertyTotal();
				}
				for (int i = 0; i < procedures.length; i++) {
					cp = new ConnectionParameters("TINE", context, server, procedures[i], property, AccessMode.POLL, 1000);
					hp = new HistoryParameters(context, server, procedures[i], property, 0);
					AvailabilityChannel ac = new NonUpdateableAvailabilityChannel(this, cp, hp, 0, 0, true, procedures[i], () -> channelLoader);
					loadHistoryInternal(ac, start, stop, numberOfPoints);
					maintenanceChannel.addChannel(ac);
					availabilityChannels.add(ac);
				}
				// The corrections of all maintenance profiles are added up and applied to the
				// gantt channel as one amount.
				correction += info.getCorrection(profile.getName());
				allProcedures.addAll(Arrays.asList(procedures));
			}
			List<StateCor> corrections = Arrays.asList(correctionsHandler.getStateCorrections(context, start, stop));
			NAME64TIME[] statesData = getCorrectionsHandler().loadStatesHitory(context, start, stop);
			NAME64TIME[] correctedStatesData = correctStates(statesData, corrections);
			maintenanceChannel.setCorrections(corrections, correction, correctionsHandler.getStatesForProcedures(context));
			maintenanceChannel.setStatesData(statesData, correctedStatesData);
			maintenanceChannel.setApplyCorrections(applyCorrections);
			maintenanceChannel.updateTineData();
		}
		updateState(ApplicationState.NORMAL, "Availability data loaded.");
		firePropertyChange("availabilityChannels", oldValue, getAvailabilityChannels());
	}

	/**
	 * Its data is set directly or loaded as history, and updateVisibleData is overridden to do
	 * nothing, so the base class never rebuilds its visible data.
	 */
	private static class NonUpdateableAvailabilityChannel extends AvailabilityChannel {

		private final String state;

		protected NonUpdateableAvailabilityChannel(DefaultApplicationService<? extends CommonTrendChannel> engine, ConnectionParameters connectionParameters,
				HistoryParameters historyParameters, int offset, double differenceAll, boolean virtual, String state, Supplier<ExecutorService> executor) {
			super(engine, connectionParameters, historyParameters, connectionParameters.getDeviceName(), offset,
					differenceAll, virtual, executor);
			this.state = state;
		}

		@Override
		protected void updateVisibleData(boolean onSameThread) {
		}

	}

	/**
	 * Calculates data suitable for {@link AvailabilityChannel} based on
	 * the specified data. This method calculates the count of intervals
	 * when state data and state names in input array matches specified
	 * {@code state} at the moment.
	 *
	 * @param channel channel to apply data to
	 * @param data state data
	 * @param state state name to calculate values by
	 */
	private void applyDataToChannel(AvailabilityChannel channel, NAME64TIME[] data, String state) {
		// Time goes in row 0 and a running count in row 1, raised by one for each record that
		// names the state. Names A, B, A, A, B with state A give 1, 1, 2, 3, 3. An empty input
		// gives two empty rows.
		double[][] tineData = new double[2][data.length];
		if (data.length > 0) {
			boolean inState = data[0].name.equals(state);
			tineData[0][0] = data[0].dval;
			tineData[1][0] = inState ? 1.0 : 0.0;
			for (int i = 1; i < data.length; i++) {
				tineData[0][i] = data[i].dval;
				if (inState) {
					tineData[1][i] = tineData[1][i - 1] + 1;
					if (!data[i].name.equals(state)) {
						tineData[1][i] = tineData[1][i - 1];
						inState = false;
					}
				} else {
					tineData[1][i] = tineData[1][i - 1];
					if (data[i].name.equals(state)) {
						tineData[1][i] = tineData[1][i - 1] + 1;
						inState = true;
					}
				}
			}
		}
		channel.setTineData(tineData);
	}

	AvailabilityCorrectionsChannel[] getChannelsForAllSystems(DateSpan span, OperationInfo info, boolean applyCorrections) {
		if (info == null) {
			return new AvailabilityCorrectionsChannel[0];
		}
		// Builds channels for every system the corrections handler lists for the context of the
		// overview.
		return getChannelsForSystems(span, info, applyCorrections, getCorrectionsHandler().getAvailabilitySystems(info.getContext()));
	}

	/**
	 * Builds one corrections channel per device, each with a child whose ready history is loaded
	 * at once. Child offsets are 2*i by position in the given array. Every channel gets the same
	 * list of corrections, and a device with no correction count gets 0.
	 */
	AvailabilityCorrectionsChannel[] getChannelsForSystems(DateSpan span, OperationInfo info, boolean applyCorrections, String[] devices) {
		if (info == null) {
			return new AvailabilityCorrectionsChannel[0];
		}
		updateState(ApplicationState.LOADING_DATA, "Loading availability corrections data.");
		String context = info.getContext();
		String server = info.getServer();
		String property = info.getAlarmIsReadyProperty();
		long start = span.getStartingDate().getTime();
		long stop = span.getFinishingDate().getTime();
		List<AvailCor> corrections = Arrays.asList(correctionsHandler.getAvailabilityCorrections(context, span.getStartingDate().getTime(), span.getFinishingDate()
				.getTime()));
		Map<String, Integer> counts = getCorrectionsHandler().loadAvailabilityCorrectionCounts(span.getStartingDate(), span.getFinishingDate());
		List<AvailabilityCorrectionsChannel> channels = new ArrayList<>(100);
		for (int i = 0; i < devices.length; i++) {
			ConnectionParameters cp = new ConnectionParameters("TINE", context, server, devices[i], property, AccessMode.POLL, 10000);
			HistoryParameters hp = new HistoryParameters(context, server, devices[i], property, 0);
			AvailabilityCorrectionsChannel channel = new AvailabilityCorrectionsChannel(this, cp, hp, devices[i], () -> channelLoader);
			AvailabilityChannel child = new AvailabilityChannel(this, cp, hp, devices[i], 2 * i, 1.0, false, () -> channelLoader);
			loadHistoryInternal(child, start, stop, numberOfPoints);
			channel.addChannel(child);
			channel.setApplyCorrections(applyCorrections);
			child.setApplyCorrections(applyCorrections);
			Integer c = counts.get(devices[i]);
			channel.setCorrections(corrections, c == null ? 0 : c);
			channel.updateTineData();
			channels.add(channel);
			channel.setVisible(true);
		}
		updateState(ApplicationState.NORMAL, "Availability corrections data loaded.");
		return channels.toArray(new AvailabilityCorrectionsChannel[channels.size()]);
	}

	/**
	 * Builds the channels for one system and returns its channel, or null when no overview is
	 * given.
	 */
	AvailabilityCorrectionsChannel getChannelsSystem(DateSpan span, OperationInfo info, String system, boolean applyCorrections) {
		AvailabilityCorrectionsChannel[] channels = getChannelsForSystems(span, info, applyCorrections, new String[]{system});
		return channels.length > 0 ? channels[0] : null;
	}

	/**
	 * Creates a gantt channel for every state of the procedures of all
	 * profiles in the specified info, filled with the state history of
	 * the specified time span.
	 *
	 * @param span time span to load state history for
	 * @param info the configuration of chart
	 * @param applyCorrections whether corrections are applied to the channels
	 * @return state channels
	 */
	StateCorrectionsGanttChannel[] getChannelsForAllStates(DateSpan span, OperationInfo info, boolean applyCorrections) {
		// The state history and its corrected copy are loaded once and shared by every channel.
		// There is one channel per state of the procedures of each profile, so a state under two
		// profiles gets two channels. The counter i continues across profiles, so each channel
		// gets its own offset. Each child is filled from the raw history by applyDataToChannel.
		if (info == null) {
			return new StateCorrectionsGanttChannel[0];
		}
		updateState(ApplicationState.LOADING_DATA, "Preparing states gantt data.");
		String context = info.getContext();
		String server = info.getServer();
		OperationProfile[] profiles = info.getProfiles();
		List<CombinedGanttChannel> channels = new ArrayList<>(profiles.length);
		int i = 0;
		NAME64TIME[] statesData = getCorrectionsHandler().loadStatesHitory(context, span.getStartingDate().getTime(), span.getFinishingDate()
				.getTime());
		List<StateCor> corrections = Arrays.asList(correctionsHandler.getStateCorrections(context, span.getStartingDate().getTime(), span.getFinishingDate()
				.getTime()));
		NAME64TIME[] correctedStatesData = correctStates(statesData, corrections);
		for (OperationProfile profile : profiles) {
			String property = info.getPropertyTotal();
			String[] procedures = new String[0];
			boolean isProblems = false;
			if (profile != null) {
				if (profile.isBeamStatisticsType()) {
					property = info.getPropertyBeam();
				} else if (profile.isErrorChartSliceType()) {
					property = info.getPropertyError();
				}
				isProblems = profile.isProblems();
				procedures = profile.getProcedures();
			}
			List<String> states = getCorrectionsHandler().getAllStatesForProcedures(context, procedures);
			for (String state : states) {
				ConnectionParameters cp = new ConnectionParameters("TINE", context, server, state, property, AccessMode.POLL, 1000);
				HistoryParameters hp = new HistoryParameters(context, server, state, property, 0);
				StateCorrectionsGanttChannel channel = new StateCorrectionsGanttChannel(this, context, state, profile.getColor(), i, isProblems, () -> channelLoader);
				channel.setStatesData(statesData, correctedStatesData);
				channel.setNotAvailable(profile != null && profile.isSubtractFromAvailability());
				AvailabilityChannel ac = new NonUpdateableAvailabilityChannel(this, cp, hp, i++, 0, true, state, () -> channelLoader);
				channel.addChannel(ac);
				applyDataToChannel(ac, statesData, state);
				channel.setApplyCorrections(applyCorrections);
				channel.setCorrections(corrections, 0, correctionsHandler.getStatesForProcedures(context));
				channel.updateTineData();
				channels.add(channel);
			}
		}
		updateState(ApplicationState.NORMAL, "States gantt data prepared.");
		return channels.toArray(new StateCorrectionsGanttChannel[channels.size()]);
	}

	/**
	 * Corrects state changes data according to specified corrections. Corrections are sorted by their
	 * stop time. For every correction all state changes within its period are removed, the corrected
	 * state is inserted at the correction start and the last removed change is moved to just after the
	 * correction end (the state in force at the start when no change lies inside). A following correction that
	 * starts within 1.5 of the current end extends the period.
	 *
	 * @param states state data
	 * @param corrections list of applied corrections
	 * @return altered states' data
	 *
	 * @see NAME64TIME
	 * @see StateCor
	 */
	static NAME64TIME[] correctStates(NAME64TIME[] states, List<StateCor> corrections) {
		// For example, states A@0, B@10, C@20 and a correction to X over 5..15 remove B and give
		// A@0, X@5, B@16, C@20. With no change inside the period, the state in force at its start
		// reappears at end+1. The given list is sorted in place by stop time. A later correction
		// that starts within 1.5 of the end extends it, as 5..15 followed by 16..30 gives 5..30.
		// Null or empty states give an empty array.
		if (states == null || states.length == 0) {
			return new NAME64TIME[0];
		}
		LinkedList<NAME64TIME> data = new LinkedList<>(Arrays.asList(states));
		corrections.sort((c1, c2) -> Double.compare(c1.getStopTime(), c2.getStopTime()));
		List<NAME64TIME> modified = new ArrayList<>(corrections.size());
		for (int i = 0; i < corrections.size(); i++) {
			StateCor sc = corrections.get(i);
			double start = sc.getStartTime();
			double end = sc.getStopTime();
			for (int k = i + 1; k < corrections.size(); k++) {
				if (Math.abs(corrections.get(k).getStartTime() - end) < 1.5) {
					end = corrections.get(k).getStopTime();
				}
			}
			boolean alreadyMoved = false;
			// Walking backwards meets the latest change in the period first, so that change is the
			// one moved past the end.
			Iterator<NAME64TIME> it = data.descendingIterator();
			while (it.hasNext()) {
				NAME64TIME d = it.next();
				if (d.dval >= start && d.dval <= end) {
					if (!alreadyMoved) {
						d = new NAME64TIME(d);
						d.dval = end + 1.0;
						modified.add(d);
						alreadyMoved = true;
					}
					it.remove();
				}
			}
			if (!alreadyMoved) {
				// No change inside the period: the state in force at its start resumes after it. An
				// earlier correction's restore entry is only added to data at the end, so it is
				// looked up in modified too.
				NAME64TIME before = null;
				List<NAME64TIME> known = new ArrayList<>(data);
				known.addAll(modified);
				for (NAME64TIME d : known) {
					if (d.dval < start && (before == null || d.dval > before.dval)) {
						before = d;
					}
				}
				if (before != null) {
					before = new NAME64TIME(before);
					before.dval = end + 1.0;
					modified.add(before);
				}
			}
			// The corrected state is inserted at the start of each correction.
			data.add(new NAME64TIME(sc.getToState(), start));
		}
		// Restored entries are added only at the end, so they are not removed by later
		// corrections. An entry is skipped when its time equals that of the entry before it.
		if (!modified.isEmpty()) {
			data.add(modified.get(0));
		}
		for (int i = 1; i < modified.size(); i++) {
			if (modified.get(i).dval != modified.get(i - 1).dval) {
				data.add(modified.get(i));
			}
		}
		NAME64TIME[] ret = data.toArray(new NAME64TIME[data.size()]);
		// Appended entries end up out of time order, so the whole array is sorted by time.
		Arrays.sort(ret, (o1, o2) -> Double.compare(o1.dval, o2.dval));
		return ret;
	}

	/**
	 * Empties the availability list and announces it, so views drop those channels before a
	 * reload.
	 */
	private void removeAvailabilityChannels() {
		AvailabilityChannel[] oldValue = getAvailabilityChannels();
		availabilityChannels.clear();
		firePropertyChange("availabilityChannels", oldValue, getAvailabilityChannels());
	}

	/**
	 * A change reloads the alarm parameters and availability channels in the new mode. It uses the
	 * current overview and corrections flag and passes groups as the inverse of the selection. The
	 * event is fired after the reload is scheduled.
	 */
	public void setAlarmSubsystemSelected(boolean selected, DateSpan span) {
		if (alarmSubsystemSelected == selected) {
			return;
		}
		alarmSubsystemSelected = selected;
		OperationInfo info = getSelectedInfo();
		boolean applyCorrections = this.applyCorrections;
		execute(() -> loadAlarmParameters(info, span, applyCorrections, !selected));
		firePropertyChange("alarmSubsystemSelected", !selected, selected);
	}

	public boolean isAlarmSubsystemSelected() {
		return alarmSubsystemSelected;
	}

	/**
	 * Returns a new array each call, so callers cannot change the list.
	 */
	public AvailabilityChannel[] getAvailabilityChannels() {
		return availabilityChannels.toArray(new AvailabilityChannel[availabilityChannels.size()]);
	}

	public StateCorrectionsGanttChannel[] getStateChannels() {
		return stateChannels.toArray(new StateCorrectionsGanttChannel[stateChannels.size()]);
	}

	/**
	 * The old channels are destroyed before the new ones take their place.
	 */
	public void setStateChannels(StateCorrectionsGanttChannel[] channels) {
		StateCorrectionsGanttChannel[] oldValue = getStateChannels();
		Arrays.stream(oldValue).forEach(c -> c.destroy());
		stateChannels.clear();
		stateChannels.addAll(Arrays.asList(channels));
		firePropertyChange("stateChannels", oldValue, getStateChannels());
	}

	/**
	 * Loads the history of one state and bucket and converts it to differences from the first
	 * sample, clamped at zero. Samples 100, 105, 103 give 0, 5, 3, and 100, 95 gives 0, 0. It
	 * returns null on abort or without an overview, and an empty array when there is no history.
	 * It builds as many containers as the sequence length reports.
	 */
	private DataContainer[] getDataContainers(OperationInfo info, String context, String server, String state,
			OperationBucket bucket, long start, long stop) {
		if (Thread.currentThread().isInterrupted() || isAborted()) {
			updateState(ApplicationState.NORMAL, "State data loading aborted.", true);
			return null;
		}
		if (info == null) {
			return null;
		}
		updateState(ApplicationState.LOADING_DATA, "Loading data for state " + state + ".");
		int size = 1;
		String property;
		if (bucket == OperationBucket.TOTAL) {
			property = info.getPropertyTotal();
		} else if (bucket == OperationBucket.BEAM) {
			property = info.getPropertyBeam();
		} else {
			property = info.getPropertyError();
		}
		ConnectionParameters cp = new ConnectionParameters("TINE", context, server, state, property, AccessMode.READ,
				1000);
		size = getSequenceLength(cp);
		String units = getUnits(cp);
		DataContainer[] container = new DataContainer[size];
		HistoryResult<double[][]> result = getHistoryData(context, server, state, property, start, stop, numberOfPoints, false);
		double[][] data = null;
		if (result != null) {
			data = result.getData();
		}
		if (data == null) {
			updateState(ApplicationState.NORMAL, "Data for state " + state + " loaded.");
			return new DataContainer[0];
		}
		for (int i = 0; i < size; i++) {
			long[] difference = new long[data[0].length];
			for (int j = 0; j < data[0].length; j++) {
				difference[j] = (long) (data[1][j] - data[1][0]);
				if (difference[j] < 0) {
					difference[j] = 0;
				}
			}
			container[i] = new DataContainer(difference, state, bucket, data[0], units);
		}
		updateState(ApplicationState.NORMAL, "Data for state " + state + " loaded.");
		return container;
	}

	/**
	 * A failed read is reported and counts as a sequence length of 1.
	 */
	private int getSequenceLength(ConnectionParameters parameters) {
		try {
			return (int) DataSourceUtilities.getCharacteristics(parameters).get("sequenceLength");
		} catch (ConnectionFailed e) {
			reportException(e);
			return 1;
		}
	}

	/**
	 * A failed read is reported and gives empty units.
	 */
	private String getUnits(ConnectionParameters parameters) {
		try {
			return (String) DataSourceUtilities.getCharacteristics(parameters).get("units");
		} catch (ConnectionFailed e) {
			reportException(e);
			return "";
		}
	}

	/**
	 * Sets the counter difference of one state and bucket in the model from archived snapshots of
	 * all devices at the start and stop times, which come from the cache when present. For
	 * example, a begin of 1200 and an end of 4800 give 3600, and a negative difference becomes 0.
	 * A state missing from the device names gives 0. It returns true to stop the caller on abort
	 * or without an overview, otherwise false.
	 */
	private boolean setCounterDifference(OperationInfo info, OperationDataModel model, String context, String server,
			String state, OperationBucket bucket, double start, double stop) {
		if (Thread.currentThread().isInterrupted() || isAborted()) {
			updateState(ApplicationState.NORMAL, "History data loading aborted.", true);
			return true;
		}
		int size = 1;
		if (info == null) {
			return true;
		}
		updateState(ApplicationState.LOADING_DATA, "Loading data for state: " + state + ".");
		String property;
		if (bucket == OperationBucket.TOTAL) {
			property = info.getPropertyTotal();
		} else if (bucket == OperationBucket.BEAM) {
			property = info.getPropertyBeam();
		} else {
			property = info.getPropertyError();
		}
		ConnectionParameters cp = new ConnectionParameters("TINE", context, server, state, property, AccessMode.READ,
				1000);
		size = getSequenceLength(cp);
		// The time is part of the key, so every distinct start or stop time is fetched once and
		// then reused.
		String startKey = context + "/" + server + "/" + property + ": " + start;
		DeviceValuePair[] startPair = cache.get(startKey);
		if (startPair == null) {
			double[] time = {start};
			float[] data = new float[size];
			THistory.getArchivedSnapshot(context, server, property, "#0", time, data);
			String[] deviceNames = getDeviceNames(context, server, property);
			startPair = new DeviceValuePair[deviceNames.length];
			for (int i = 0; i < deviceNames.length; i++) {
				startPair[i] = new DeviceValuePair(deviceNames[i], data[i]);
			}
			cache.put(startKey, startPair);
		}
		String endKey = context + "/" + server + "/" + property + ": " + stop;
		DeviceValuePair[] endPair = cache.get(endKey);
		if (endPair == null) {
			double[] time = {stop};
			float[] data = new float[size];
			THistory.getArchivedSnapshot(context, server, property, "#0", time, data);
			String[] deviceNames = getDeviceNames(context, server, property);
			endPair = new DeviceValuePair[deviceNames.length];
			for (int i = 0; i < deviceNames.length; i++) {
				endPair[i] = new DeviceValuePair(deviceNames[i], data[i]);
			}
			cache.put(endKey, endPair);
		}
		float begin = 0;
		float end = 0;
		// Start and end values are taken at the same index, so both snapshots rely on the device
		// names being in the same order.
		for (int i = 0; i < startPair.length; i++) {
			if (startPair[i].deviceName.equals(state)) {
				begin = startPair[i].value;
				end = endPair[i].value;
				break;
			}
		}
		long difference = (long) (end - begin);
		if (difference < 0) {
			difference = 0;
		}
		model.setData(difference, state, bucket, getUnits(cp));
		updateState(ApplicationState.NORMAL, "Data for state: " + state + " loaded.");
		return false;
	}

	/**
	 * Caches the names of devices that serve the property. A null answer is stored as null, so a
	 * later call queries again, and the caller gets an empty array.
	 */
	private String[] getDeviceNames(String context, String server, String property) {
		String key = context + "/" + server + "/" + property;
		String[] value = devicesMap.get(key);
		if (value != null) {
			return value;
		}
		value = TQuery.getDeviceNames(context, server, property);
		devicesMap.put(key, value);
		return value == null ? new String[0] : value;
	}

	/**
	 * Loads data on the background for marker given it's time point.
	 * Marker is the vertical line that shows selected location by
	 * user in {@code OperationHistory} application.
	 *
	 * @param startDate date of first segment of history data
	 * @param stopDate date of last segment of history data
	 * @param subIndex index of marker to load data for.
	 * @param close true if it is close marker, false - far marker.
	 */
	/** Loads the data bank of the span from start to stop that the debug tables read (again when forced). */
	public void loadDebugData(Date startDate, Date stopDate, boolean forceLoading) {
		loadFullStatisticsData(getSelectedInfo(), new DateSpan(startDate, stopDate), forceLoading, applyCorrections, !alarmSubsystemSelected);
	}

	/** The debug flag of the alarm subsystems: whether the alarm subsystems (not the groups) are shown. */
	public void setDebugSubsystemSelected(boolean selected) {
		setAlarmSubsystemSelected(selected, getSelectedDateSpan());
	}

	/** Loads the contexts as at the start, keeping the selected overview; from then on the engine loads. */
	public void loadAvailableContexts() {
		setInitialized();
	}

	/** The overview selected when the list comes: the one the start parameters name, else none. */
	public String getDefaultInfoName() {
		return preselectedInfo;
	}

	/** The context selected when the list comes: the default context of the control system. */
	public String getDefaultContext() {
		// The system property wins, then the environment variable of the same name, then the
		// current selection.
		String c = System.getProperty("TINE_DEFAULT_CONTEXT", System.getenv("TINE_DEFAULT_CONTEXT"));
		return c != null ? c : selectedContext;
	}

	/** What the warning dialog says when data could not be loaded. */
	public String getWarningMessage() {
		return "Some of the operation history data could not be loaded; the charts may be incomplete.";
	}

	/** Whom the warning dialog names for help: the setting ohv.contact, else nobody. */
	public String getWarningEmail() {
		return System.getProperty("ohv.contact", "");
	}

	/** Shows the overview channels checked in the cursor table. */
	public void addSelectedChannels(OperationHistoryChannel[] channels) {
		Arrays.stream(channels).forEach(c -> c.setVisible(true));
	}

	/** Hides the overview channels unchecked in the cursor table. */
	public void removeSelectedChannels(OperationHistoryChannel[] channels) {
		Arrays.stream(channels).forEach(c -> c.setVisible(false));
	}

	/**
	 * Fills the close marker's model or the far marker's model with the bank's values at the
	 * marker time. It does nothing until the bank covers the span. The corrections flag is read
	 * when called, not when the task runs.
	 */
	public void loadDataForMarker(Date startDate, Date stopDate, int subIndex, boolean close) {
		boolean apply = applyCorrections;
		execute(() -> {
			if (!dataBank.isBankReady(startDate, stopDate)) {
				return;
			}
			if (close) {
				dataBank.fillModel(model, stopDate, subIndex, apply);
				model.fireArrayDataChanged();
			} else {
				dataBank.fillModel(markerModel, stopDate, subIndex, apply);
				markerModel.fireArrayDataChanged();
			}
		});
	}

	/**
	 * Fills the alarm model from the bank at the stop time once the bank covers the span.
	 */
	public void loadAlarmDataForMarker(AlarmModel model, Date startDate, Date stopDate) {
		execute(() -> {
			if (!dataBank.isBankReady(startDate, stopDate)) {
				return;
			}
			dataBank.fillAlarmModel(model, stopDate);
			model.fireDataChanged();
		});
	}

	/**
	 * Loads data in background.
	 *
	 * @param info the configuration of chart.
	 * @param configurations configurations of channels.
	 * @param span selected time interval to load data for.
	 *
	 * @see OperationInfo
	 * @see Configuration
	 * @see DateSpan
	 * @see ExecutorService
	 *
	 * @see #loadStateData(OperationInfo, OperationDataModel, DateSpan, boolean)
	 * @see #createInfoChannels(Configuration[], DateSpan)
	 * @see #loadFullStatisticsData(OperationInfo, DateSpan, boolean, boolean, boolean)
	 * @see #loadAllAlarms(OperationInfo, DateSpan, String[], boolean)
	 * @see #reloadInfoChannels(de.pellerio.tine.apps.common.channel.TrendChannel[], long, long)
	 */
	private void loadData(OperationInfo info, Configuration[] configurations, DateSpan span) {
		if (!initialized) {
			return;
		}
		if (info == null) {
			return;
		}
		boolean apply = applyCorrections;
		boolean alarmGroups = !alarmSubsystemSelected;
		String[] alarmSystems = selectedAlarmSubsystems;
		execute(() -> {
			try {
				updateState(ApplicationState.LOADING_DATA, "Loading data.");
				loadStateData(info, model, span, apply);
				if (!isAborted()) {
					if ((configurations != null && info != null) || getInfoChannels().length == 0) {
						Configuration[] configs = info.getConfigurations();
						createInfoChannels(configs, span);
					} else {
						reloadInfoChannels(getInfoChannels(), span.getStartingDate().getTime(), span.getFinishingDate().getTime());
					}
				}
				loadFullStatisticsData(info, span, true, apply, alarmGroups);
				reloadAlarms(info, span, alarmSystems);
				synchronized (failureStatistics) {
					failureStatistics.clear();
				}
				if (failureStatisticsEnabled) {
					loadAllAlarms(info, span, null, true);
				}
			} finally {
				// Closes the step opened at the start of the task, whether it ended normally,
				// early or with an exception.
				updateState(ApplicationState.NORMAL, "Data loading completed.", false);
			}
		});
	}

	/**
	 * Reloads all info channels (for live mode).
	 *
	 * @see DateSpan
	 *
	 * @see #reloadInfoChannels(de.pellerio.tine.apps.common.channel.TrendChannel[], long, long)
	 */
	public void reloadInfoChannels() {
		// Uses the span of the last state load when there is one, so a live reload fetches the
		// same range as the counters.
		OperationHistoryChannel[] channels = getInfoChannels();
		DateSpan span = lastLoadedSpan == null ? getSelectedDateSpan() : lastLoadedSpan;
		reloadInfoChannels(channels, span.getStartingDate().getTime(), span.getFinishingDate().getTime());
	}

	/**
	 * Loads history data for input channels and updates the application
	 * state while loading.
	 *
	 * @param ch input channels
	 * @param start the start time point in milliseconds from 1970
	 * @param stop the stop time point in milliseconds from 1970
	 *
	 * @see TrendChannel
	 * @see ChannelStatus
	 * @see ChannelStatus.Status
	 * @see HistoryResult
	 *
	 * @see #loadHistoryInternal(de.pellerio.tine.apps.common.channel.TrendChannel, long, long)
	 */
	private void reloadInfoChannels(TrendChannel[] ch, long start, long stop) {
		// All channels are marked pending first, then loaded one by one. An interrupt or abort
		// after a channel leaves the rest pending and resets the busy count.
		if (ch.length == 0) {
			return;
		}
		updateState(ApplicationState.LOADING_DATA, "Loading history data for configured channels.");
		Arrays.stream(ch).forEach(c -> c.setStatus(new ChannelStatus(Status.Pending, null, c)));
		for (TrendChannel c : ch) {
			updateState(ApplicationState.LOADING_DATA, "Loading history data for channel '" + c.getFullName() + "'.");
			loadHistoryInternal(c, start, stop);
			updateState(ApplicationState.NORMAL, "History data for channel '" + c.getFullName() + "' loaded.");
			if (Thread.currentThread().isInterrupted() || isAborted()) {
				updateState(ApplicationState.NORMAL, "History data loading aborted.", true);
				return;
			}
		}
		updateState(ApplicationState.NORMAL, "History data for channels loaded.");
	}

	/**
	 * Validates the specified date span. Reversed bounds are swapped, bounds
	 * in the future are limited to the current time (a start in the future
	 * becomes the beginning of today), both bounds are truncated to whole
	 * seconds and a span one second short of whole days is extended by one second.
	 *
	 * @param ds date span to validate
	 * @return validated span
	 */
	private DateSpan validate(DateSpan ds) {
		// For example, a start in the future gives today 00:00 (local) to now, and 12:00:00.750 is
		// cut to 12:00:00. A span of 23:59:59 becomes 24:00:00, and so does 47:59:59 become 48 h,
		// because only the remainder modulo a day is tested.
		if (ds.getStartingDate().after(ds.getFinishingDate())) {
			ds = new DateSpan(ds.getFinishingDate(), ds.getStartingDate());
		}
		if (ds.getStartingDate().getTime() > System.currentTimeMillis()) {
			Calendar calendar = new GregorianCalendar();
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			Date start = new Date(calendar.getTimeInMillis());
			ds = new DateSpan(start, new Date());
		}
		if (ds.getFinishingDate().getTime() > System.currentTimeMillis()) {
			ds = new DateSpan(ds.getStartingDate(), new Date());
		}
		long start = ds.getStartingDate().getTime();
		long stop = ds.getFinishingDate().getTime();
		DateSpan span = new DateSpan(new Date((start / 1000) * 1000), new Date((stop / 1000) * 1000));
		return span.getTimeSpan() % 86400000L == 86399000L ? new DateSpan(span.getStartingDate(), span.getTimeSpan() + 1000) : span;
	}

	public boolean isAlternativeStatistics() {
		return alternativeStatistics;
	}

	/**
	 * Both models follow the flag, so the close and far markers always show the same kind of
	 * statistics.
	 */
	public void setAlternativeStatistics(boolean alternativeStatistics) {
		if (this.alternativeStatistics == alternativeStatistics) {
			return;
		}
		this.alternativeStatistics = alternativeStatistics;
		model.setAlternativeStatistics(alternativeStatistics);
		markerModel.setAlternativeStatistics(alternativeStatistics);
		firePropertyChange("alternativeStatistics", !alternativeStatistics, alternativeStatistics);
	}

	public OperationDataModel getModel() {
		return model;
	}

	public OperationDataModel getMarkerModel() {
		return markerModel;
	}

	public int getLiveInterval() {
		return liveInterval;
	}

	public AlarmModel getAlarmModel() {
		return alarmModel;
	}

	/**
	 * Takes effect only when setLiveMode(true) schedules the timer again.
	 */
	public void setLiveInterval(int liveInterval) {
		this.liveInterval = liveInterval;
	}

	@Override
	public void setLiveMode(boolean live) {
		super.setLiveMode(live);
		if (live) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer("LiveDataLoader", true);
			timer.schedule(new ReadCountersTask(), 0, getLiveInterval() * 1000);
		} else if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void setLiveSpan(long liveSpan) {
		// The info and availability channels get the span before the base service does.
		Arrays.stream(getInfoChannels()).forEach(c -> c.setLiveSpan(liveSpan));
		Arrays.stream(getAvailabilityChannels()).forEach(c -> c.setLiveSpan(liveSpan));
		super.setLiveSpan(liveSpan);
	}

	/**
	 * File name returned for the log of this application.
	 */
	protected String getLogFileName() {
		return "OperationHistory.log";
	}

	public String getDefaultLogbookContext() {
		return getSelectedContext();
	}

	public void setExpert(boolean expert) {
		if (this.expert == expert) {
			return;
		}
		this.expert = expert;
		firePropertyChange("expert", !expert, expert);
	}

	public boolean isExpert() {
		return expert;
	}

	/**
	 * A missing expert flag counts as false, and the configuration name is always stored, even
	 * when null. A given context is selected at once, but its overviews load only after
	 * initialisation, because loadOperationInfos waits for it.
	 */
	public void applyParameters(String[] args) {
		Map<String, String> properties = de.pellerio.tine.apps.common.Utilities.argsToParameters(args, System.getProperties(), PRP_CONTEXT);
		String exp = properties.get(PRP_EXPERT);
		expert = exp == null ? false : Boolean.parseBoolean(exp);
		String context = properties.get(PRP_CONTEXT);
		preselectedInfo = properties.get(PRP_CONFIGURATION);
		if (context != null) {
			setSelectedContext(context);
		}
	}

	/**
	 * Only stores and announces the flag; the contexts are read at the new importance on the next
	 * loadAvailableContexts.
	 */
	public void setImportantContextsOnly(boolean importantContextsOnly) {
		if (this.importantContextsOnly == importantContextsOnly) {
			return;
		}
		this.importantContextsOnly = importantContextsOnly;
		firePropertyChange("importantContextsOnly", !importantContextsOnly, importantContextsOnly);
	}

	public String getImportance() {
		return importantContextsOnly ? "IMPORTANT" : "ALL";
	}

	public boolean isImportantContextsOnly() {
		return importantContextsOnly;
	}

	@Override
	protected void loadHistoryInternal(final TrendChannel channel, final long start, final long stop, int size, boolean merge) {
		if (channel instanceof CombinedGanttChannel) {
			channel.setStatus(new ChannelStatus(ChannelStatus.Status.OK, "Skipped", channel));
			return;
		}
		super.loadHistoryInternal(channel, start, stop, size, merge);
	}

	@Override
	protected void setResultToChannel(TrendChannel channel, HistoryResult<?> result, long start, long stop, boolean merge) {
		super.setResultToChannel(channel, result, start, stop, merge);
		double[] annotations = result.getSrc().getAnnotationTimes();
		boolean[] annActive = result.getSrc().getAnnotationActive();
		if (channel instanceof AnnotatedChannel) {
			OperationHistoryChannel ac = (OperationHistoryChannel) channel;
			ac.suspend();
			if (annotations != null && annotations.length > 0) {
				ac.setAnnotationTimestamps(annotations);
				ac.setAnnotationActive(annActive);
			} else {
				ac.setAnnotationTimestamps(null);
				ac.setAnnotationActive(null);
			}
		}
	}

	/**
	 * Drops the counter snapshots of the channel's context and server (all of them for null) and
	 * the loaded histories, so that the next load asks the servers again.
	 */
	public void clearCacheForChannel(OperationHistoryChannel channel) {
		if (channel == null) {
			cache.clear();
		} else {
			HistoryParameters hp = channel.getHistoryParameters();
			cache.keySet().removeIf(k -> k.startsWith(hp.getHistoryContext() + "/" + hp.getHistoryServer() + "/"));
		}
		super.clearCache();
	}

	/** The overall failure statistic of all systems (mean time between failures), or null. */
	public AlarmStatistic getMTBF() {
		return mtbf;
	}

	/**
	 * Passes true to the corrections handler, where the other clears pass false. The snapshots are
	 * dropped for the context and server of the first info channel, and only when one exists.
	 */
	void clearCorrectionCache() {
		getCorrectionsHandler().clearCache(true);
		OperationHistoryChannel[] channels = getInfoChannels();
		if (channels.length > 0) {
			clearCacheForChannel(channels[0]);
		}
	}

	/**
	 * Arrays.equals treats two nulls as equal. A change reloads the alarm messages of the new
	 * systems with the current overview and span.
	 */
	public void setSelectedSubsystems(String[] subsystems) {
		if (Arrays.equals(selectedAlarmSubsystems, subsystems)) {
				return;
		}
		String[] oldValue = selectedAlarmSubsystems;
		selectedAlarmSubsystems = subsystems;
		OperationInfo info = getSelectedInfo();
		DateSpan span = getSelectedDateSpan();
		String[] alarmSystems = selectedAlarmSubsystems;
		execute(() -> reloadAlarms(info, span, alarmSystems));
		firePropertyChange("selectedSubsystems", oldValue, selectedAlarmSubsystems);
	}

	public String[] getSelectedAlarmSubsystems() {
		return selectedAlarmSubsystems;
	}

	/**
	 * Only in expert mode, with an overview and at least one system. The "alarms" event has a null
	 * old value, so it is always delivered. It is skipped when the user declines the long load or
	 * the engine was aborted.
	 */
	private void reloadAlarms(OperationInfo info, DateSpan span, String[] alarmSystems) {
		if (alarmSystems == null || alarmSystems.length == 0) {
			return;
		}
		if (info == null) {
			return;
		}
		if (!expert) {
			return;
		}
		if (loadAllAlarms(info, span, alarmSystems, false)) {
			if (!isAborted()) {
				firePropertyChange("alarms", null, getAlarms());
			}
		}
	}

	/**
	 * Starts background alarms count data loading
	 * if failure statistics is enabled and displayed
	 * time range was not loaded yet.
	 *
	 * @return {@code true} if loading started
	 *
	 * @see #failureStatisticsEnabled
	 * @see #getSelectedDateSpan()
	 * @see #getSelectedInfo()
	 * @see #failureStatistics
	 * @see #loadAllAlarms(OperationInfo, DateSpan, String[], boolean)
	 */
	public boolean alarmStatisticsRequested() {
		// It does nothing when the statistics are off or already computed for the selected span.
		// Otherwise it recomputes them with the current overview and span.
		if (!failureStatisticsEnabled) {
			return false;
		}
		DateSpan dateSpan = getSelectedDateSpan();
		OperationInfo info = getSelectedInfo();
		synchronized (failureStatistics) {
			if (!failureStatistics.isEmpty()) {
				DateSpan span = failureStatistics.get(0).dateSpan;
				if (span.equals(dateSpan)) {
					return false;
				}
			}
		}
		execute(() -> loadAllAlarms(info, dateSpan, null, true));
		return true;
	}

	public void setFailureStatisticsEnabled(boolean failureStatisticsEnabled) {
		if (this.failureStatisticsEnabled == failureStatisticsEnabled) {
			return;
		}
		this.failureStatisticsEnabled = failureStatisticsEnabled;
		firePropertyChange("failureStatisticsEnabled", !failureStatisticsEnabled, failureStatisticsEnabled);
	}

	public int getMinimumFailureTimeWindowSec() {
		return minimumFailureTimeWindowSec;
	}

	/**
	 * A change recomputes the statistics with the new window when they are on.
	 */
	public void setMinimumFailureTimeWindowSec(int minimumFailureTimeWindowSec) {
		if (this.minimumFailureTimeWindowSec == minimumFailureTimeWindowSec) {
			return;
		}
		int oldValue = this.minimumFailureTimeWindowSec;
		this.minimumFailureTimeWindowSec = minimumFailureTimeWindowSec;
		firePropertyChange("minimumFailureTimeWindowSec", oldValue, this.minimumFailureTimeWindowSec);
		if (failureStatisticsEnabled) {
			DateSpan dateSpan = getSelectedDateSpan();
			OperationInfo info = getSelectedInfo();
			execute(() -> loadAllAlarms(info, dateSpan, null, true));
		}
	}

	/**
	 * Loads alarms data and returns {@code true} if loading was done.
	 * If list of alarm messages needs to be loaded and number of days
	 * for which data should be loaded exceed 10, dialog with confirmation
	 * will be shown.
	 *
	 * @param info channels configuration
	 * @param span to load alarm messages for
	 * @param alarmSystems systems for which alarms should be loaded
	 * @param calculateStats {@code true} if failure statistics should
	 *                       be calculated instead of loading alarm messages.
	 * @return {@code false} if the user declined loading, {@code true} otherwise.
	 *
	 * @see AlarmCache#loadAlarms
	 * @see #calculateAlarmStatistics(OperationInfo, DateSpan)
	 */
	private boolean loadAllAlarms(OperationInfo info, DateSpan span, String[] alarmSystems, boolean calculateStats) {
		// With calculateStats the given systems are not used, because calculateAlarmStatistics
		// reads its own device list. Otherwise it loads messages when any system lacks days in the
		// cache, taking the largest count. Above 10 missing days it asks first, on the event
		// thread. Only an explicit No cancels; closing the dialog gives CLOSED_OPTION and the load
		// goes on.
		if (info == null) {
			return true;
		}
		if (alarmSystems == null) {
			alarmSystems = getDevices(info.getContext(), info.getAlarmServer(), false);
		}
		if (calculateStats) {
			calculateAlarmStatistics(info, span);
		} else {
			int missingDays = 0;
			for (String s : alarmSystems) {
				missingDays = Math.max(missingDays, alarmsCache.countMissingDays(s, span));
			}
			if (missingDays > 0) {
				if (missingDays > 10) {
					int[] ans = new int[1];
					Runnable ask = () -> ans[0] = JOptionPane.showConfirmDialog(getApplication(), "Loading alarms for the selected time range can take a long time.\nAre you sure you want to do this?",
							"Do you have time?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (SwingUtilities.isEventDispatchThread()) {
						ask.run();
					} else {
						try {
							SwingUtilities.invokeAndWait(ask);
						} catch (Exception e) {
							reportException(e);
							return false;
						}
					}
					if (ans[0] == JOptionPane.NO_OPTION) {
						return false;
					}
				}
				updateState(ApplicationState.LOADING_DATA, "Loading alarm messages.");
				alarmsCache.loadAlarms(span, info.getContext(), alarmSystems);
				updateState(ApplicationState.NORMAL, "Alarm messages loaded.");
			}
		}
		return true;
	}

	/**
	 * A failure interval in seconds. Corrections and merging change it in place.
	 */
	private static class AlarmErrorSlot {

		double start;

		double end;

		AlarmErrorSlot(double start, double end) {
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Calculates failure statistics for all alarm systems. Only failures that
	 * overlap corrected active spans of problem state channels are counted.
	 */
	private void calculateAlarmStatistics(OperationInfo info, DateSpan selectedDateSpan) {
		Map<String, DBLDBL[]> data = new HashMap<>();
		String context = info.getContext();
		long start = selectedDateSpan.getStartingDate().getTime();
		long stop = selectedDateSpan.getFinishingDate().getTime();
		String[] alarmSystems = getDevices(info.getContext(), info.getAlarmServer(), false);
		String property = info.getAlarmIsReadyProperty();
		for (String s : alarmSystems) {
			data.put(s, alarmsCache.loadAlarmHistory(context, s, property, start, stop));
		}
		Map<String, Integer> failureDuration = new HashMap<>();
		Map<String, Integer> failureCount = new HashMap<>();
		Map<String, Integer> failureMeanTime = new HashMap<>();
		List<StateCorrectionsGanttChannel> channels = stateChannels.stream().filter(StateCorrectionsGanttChannel::isProblems).collect(Collectors.toList());
		AvailCor[] corrections = correctionsHandler.getAvailabilityCorrections(context, start, stop);
		Map<String, List<AvailCor>> corrMap = new HashMap<>();
		for (AvailCor c : corrections) {
			List<AvailCor> corr = corrMap.get(c.getSystem());
			if (corr == null) {
				corr = new ArrayList<>();
				corrMap.put(c.getSystem(), corr);
			}
			corr.add(c);
		}
		double strt = start / 1000.0;
		double end = stop / 1000.0;
		int failureTimeWindow = minimumFailureTimeWindowSec;
		// The base time for the mean time between failures is the sum of the overview's profile
		// values (with their corrections when on). Beam, optional and excluded profiles are left
		// out.
		double timespan = 0;
		int[] profileCorr = info.getCorrections();
		boolean applyCorrections = isApplyCorrections();
		for (int i = 0; i < info.size(); i++) {
			OperationProfile op = info.getProfile(i);
			long value = info.getData(i);
			if (applyCorrections) {
				value += profileCorr[i];
			}
			if (!op.isBeamStatisticsType() && !op.isOptionalChartSliceType() && !op.isExcludeFromStatistics()) {
				timespan += value;
			}
		}
		for (String system : alarmSystems) {
			DBLDBL[] cache = data.get(system);
			if (cache.length == 0) {
				failureDuration.put(system, 0);
				failureCount.put(system, 0);
				failureMeanTime.put(system, 0);
			} else {
				int i;
				// Finds the first sample at or after the start and steps back one to get the state
				// in force at the start. Times 90, 110, 130 with a start of 100 give index 0, so
				// the value at 90 decides.
				loop: for (i = 0;i < cache.length; i++) {
					if (cache[i].d2val >= strt) {
						break loop;
					}
				}
				int resume;
				if (i > 0) {
					resume = i - 1;
					i--;
				} else {
					resume = 0;
				}
				i = resume;
				boolean error = cache[i].d1val == 0;
				double failureStart = error ? strt : Double.NaN;
				i++;
				List<AlarmErrorSlot> alarms = new ArrayList<>();
				// Only changes of the flag count. For example, 100:0, 120:1, 150:0 with the span
				// 100..200 give the intervals 100..120 and 150..200, where an interval still open
				// at the end is closed there.
				loop: for (; i < cache.length; i++) {
					if (cache[i].d2val > end) {
						break loop;
					}
					if ((error && cache[i].d1val == 0) || (!error && cache[i].d1val != 0)) continue;
					if (error) {
						alarms.add(new AlarmErrorSlot(failureStart, cache[i].d2val));
					} else {
						failureStart = cache[i].d2val;
					}
					error = !error;
				}
				if (error) {
					alarms.add(new AlarmErrorSlot(failureStart, end));
				}
				if (applyCorrections) {
					List<AvailCor> systemCorrections = corrMap.get(system);
					if (systemCorrections != null) {
						// An available correction trims the first interval it meets: it cuts the
						// start, cuts the end, or splits the interval. A correction of 130..150 on
						// 100..200 gives 100..130 plus 150..200. One that covers the whole
						// interval makes it empty. A not-available correction adds its period as a
						// failure.
						for (AvailCor c : systemCorrections) {
							double startCorrTime = c.getStartTime();
							double endCorrTime = c.getStopTime();
							if (c.getIsAvailable()) {
								Optional<AlarmErrorSlot> toAdd = Optional.ofNullable(null);
								main: for (AlarmErrorSlot m : alarms) {
									double nstart = m.start;
									double nstop = m.end;
									if (endCorrTime < nstart) {
										continue;
									} else if (startCorrTime < nstart && endCorrTime <= nstop) {
										m.start = endCorrTime;
										break main;
									} else if (startCorrTime >= nstart && endCorrTime <= nstop) {
										m.end = startCorrTime;
										toAdd = Optional.of(new AlarmErrorSlot(endCorrTime, nstop));
										break main;
									} else if (startCorrTime >= nstart && startCorrTime <= nstop) {
										m.end = startCorrTime;
										break main;
									} else if (!(startCorrTime > nstop) && startCorrTime < nstart && endCorrTime > nstop) {
										m.start = m.end;
										break main;
									}
								}
								toAdd.ifPresent(alarms::add);
							} else {
								alarms.add(new AlarmErrorSlot(startCorrTime, endCorrTime));
							}
						}
					}
				}
				// Neighbouring intervals in list order whose gap is shorter than the window are
				// joined. With 600, the intervals 100..200 and 700..800 have a gap of 500 and
				// become 100..800.
				if (failureTimeWindow > 0) {
					int j = 1;
					while (j < alarms.size()) {
						if (alarms.get(j).start - alarms.get(j - 1).end < failureTimeWindow) {
							alarms.get(j - 1).end = alarms.get(j).end;
							alarms.remove(j);
						} else {
							j++;
						}
					}
				}
				long duration = 0;
				int count = 0;
				for (AlarmErrorSlot a : alarms) {
					long stt = (long) (a.start * 1000);
					long stp = (long) (a.end * 1000);
					// Empty intervals, such as those emptied by a correction, are not counted.
					if (stt == stp) {
						continue;
					}
					boolean wasProblem = false;
					channelloop: for (StateCorrectionsGanttChannel s : channels) {
						DateSpan[] spans = s.getCorrectedActiveSpans(stt, stp);
						if (spans.length == 0) {
							continue;
						}
						wasProblem = true;
						break channelloop;
					}
					if (wasProblem) {
						duration += stp - stt;
						count++;
					}
				}
				if (duration < 0) {
					System.err.println("NEGATIVE availability duration calculated for " + system);
				}
				// The sum is in milliseconds and is cut to whole seconds here.
				duration /= 1000;
				failureDuration.put(system, (int) duration);
				failureCount.put(system, count);
				if (count == 0) {
					failureMeanTime.put(system, 0);
				} else {
					// For example, a base time of 86400, a duration of 3600 and 2 failures give
					// (86400-3600)/3 = 27600.
					failureMeanTime.put(system, (int) ((timespan - duration) / (count + 1)));
				}
			}
		}
		synchronized (failureStatistics) {
			AlarmStatistic[] oldValue = getFailureStatistics();
			failureStatistics.clear();
			for (String name : alarmSystems) {
				AlarmStatistic as = new AlarmStatistic(selectedDateSpan, name, failureCount.get(name), failureDuration.get(name),
						failureMeanTime.get(name), dataBank.getAlarmDataContainer(name).getColor());
				failureStatistics.add(as);
			}
			int count = 0;
			int duration = 0;
			for (AlarmStatistic as : failureStatistics) {
				count += as.counts;
				duration += as.duration;
			}
			// The overall line sums the counts and durations of all systems and uses the same mean
			// formula.
			mtbf = new AlarmStatistic(selectedDateSpan, "Overall", count, duration, (int) ((timespan - duration) / (count + 1)), Color.BLACK);
			firePropertyChange("failureStatistics", oldValue, getFailureStatistics());
		}
	}

	public AlarmStatistic[] getFailureStatistics() {
		AlarmStatistic[] statistics;
		synchronized (failureStatistics) {
			statistics = failureStatistics.toArray(new AlarmStatistic[failureStatistics.size()]);
		}
		return statistics;
	}

	public Alarm[] getAlarms() {
		// Joins the cached messages of each selected system for the selected span and overview
		// context, sorted in their natural order.
		if (selectedAlarmSubsystems == null) {
			return new Alarm[0];
		}
		List<Alarm> alarms = new ArrayList<>(200);
		DateSpan dateSpan = getSelectedDateSpan();
		String context = getSelectedInfo().getContext();
		Arrays.stream(selectedAlarmSubsystems).map(s -> Arrays.asList(alarmsCache.getFromCache(context, s, dateSpan))).forEach(alarms::addAll);
		Alarm[] messages = alarms.toArray(new Alarm[alarms.size()]);
		Arrays.sort(messages);
		return messages;
	}

	CorrectionsHandler getCorrectionsHandler() {
		return correctionsHandler;
	}

	/**
	 * A change is applied to every availability channel, and their data is recomputed on the
	 * executor. Info channels and models pick the flag up at their next load.
	 */
	public void setApplyCorrections(boolean applyCorrections) {
		if (this.applyCorrections == applyCorrections) {
			return;
		}
		this.applyCorrections = applyCorrections;
		firePropertyChange("applyCorrections", !applyCorrections, applyCorrections);
		AvailabilityChannel[] channels = getAvailabilityChannels();
		execute(() -> Arrays.stream(channels).forEach(c -> {
			c.setApplyCorrections(applyCorrections);
			c.updateTineData();
		}));
	}

	public boolean isApplyCorrections() {
		return applyCorrections;
	}

	/**
	 * Loads available contexts and if there is currently selected
	 * info, automatically loads all parameters related to it.
	 */
	public void setInitialized() {
		initialized = true;
		OperationInfo info = getSelectedInfo();
		execute(() -> loadAvailableContexts(info, true));
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * On the event thread the task goes to the engine executor. On any other thread it runs at
	 * once, so background loads run their nested steps in order.
	 */
	private void execute(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			getExecutorService().execute(r);
		} else {
			r.run();
		}
	}

	@Override
	public ExecutorService getExecutorService() {
		return (ExecutorService) super.getExecutorService();
	}

	/**
	 * A change shows or hides every gantt channel in the availability list.
	 */
	public void setShowServiceChannel(boolean showServiceChannel) {
		if (this.showServiceChannel == showServiceChannel) {
			return;
		}
		this.showServiceChannel = showServiceChannel;
		firePropertyChange("showServiceChannel", !showServiceChannel, showServiceChannel);
		for (AvailabilityChannel ch : getAvailabilityChannels()) {
			if (ch instanceof CombinedGanttChannel) {
				ch.setVisible(showServiceChannel);
			}
		}
	}
}
