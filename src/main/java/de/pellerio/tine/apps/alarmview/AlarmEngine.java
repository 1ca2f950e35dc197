/*
 * Holds the alarm viewer's shared state and hands changes to the AlarmSelector. That state covers
 * the date span, severity filter, live or history mode, suspension, collapse flags, filters and
 * the selected alarm data. Each setter returns early when the value is unchanged and otherwise
 * fires a property change, so listeners see only real transitions. Helpers are created lazily on
 * first use: the selector, configuration loader, audio player and executors. Reloads and settings
 * writes run on the executor service so the calling thread is not blocked. Settings are stored as
 * XML in the user's home, alarms can be exported as comma-separated text, and messages can be
 * logged to a self-truncating file.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.mst.libs.framework.mstapp.util.xml.XMLCoder;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.util.ExecutionException;
import de.pellerio.tine.apps.common.util.TimeoutExecutor;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.types.NAME16II;

import java.awt.Component;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class represents the entry point of the whole
 * application and holds the data displayed by the GUI
 * components.
 */
public class AlarmEngine extends AbstractApplicationService {

	/**
	 * Resolved against the user.home system property by getFile, so each user keeps their own
	 * settings.
	 */
	private static final String SETTINGS_FILE = "alarmViewerSettings.xml";

	// Alarm reception
	private AlarmSelector alarmSelector;
	/**
	 * These helpers stay null until their getter first builds them; always use the getters, never
	 * the fields.
	 */
	private ConfigurationLoader configurationLoader;
	private AudioPlayer audioPlayer;
	private ThreadPoolExecutor alarmTextExecutor;

	// Other
	private TimeoutExecutor timeoutExecutor;

	// Properties
	private AlarmDescriptor selectedAlarmDescriptor;
	/**
	 * Null until setSelectedAlarmData is first called; setMaxAlarmListSize and the
	 * selected-acknowledge methods stream this array, so it must be set before they run.
	 */
	private AlarmData[] selectedAlarmData;
	/**
	 * Default cap pushed to every selected and active AlarmData whenever setMaxAlarmListSize
	 * changes it.
	 */
	private int maxAlarmListSize = 200;
	private DateSpan selectedDateSpan;
	/**
	 * Starts at 0 and is replaced by the lower bound of the first Fatal descriptor the first time
	 * getAlarmDescriptors loads them.
	 */
	private int severityFilter = 0;
	private boolean includeTerminatedAlarms = false;
	private boolean collapseEqualAlarms = true;
	private boolean collapseAlarmEvents = false;
	private boolean showAlarmRegions = true;
	/**
	 * True shows the live stream and false shows the history for selectedDateSpan; setLive always
	 * clears suspend when switching.
	 */
	private boolean live = true;
	private boolean suspend = false;
	private Filter[] filters;
	private boolean localSoundNotifications = false;
	private AlarmDescriptor[] alarmDescriptors;
	private boolean showHiddenAlarms = false;
	private PrintWriter alarmLogWriter;
	private boolean logging = false;
	private boolean loadAlarmDefinitions = false;
	private boolean showAcknowledgeOptions = false;
	
	/**
	 * Plays a clip only when a descriptor's alarm count grows, so 3 to 4 sounds and 4 to 3 is
	 * silent. Fatal, Error and Warning each have their own clip and other severities make no
	 * sound. One shared instance is added and removed, which lets removeAlarmDescriptorListener
	 * match what was added.
	 */
	private Consumer<AlarmDescriptorEvent> descriptorListener = e -> {
		if(e.getNewNumberOfAlarms() <= e.getOldNumberOfAlarms())
			return;
		
		if(e.getAlarmDescriptor().getSeverity() == Severity.Fatal) {
			getAudioPlayer().playFatalClip();
		} else if(e.getAlarmDescriptor().getSeverity() == Severity.Error) {
			getAudioPlayer().playErrorClip();
		} else if(e.getAlarmDescriptor().getSeverity() == Severity.Warning) {
			getAudioPlayer().playWarningClip();
		} 
	};

	/**
	 * Captured once at construction and compared against the current day by isStartTimeToday.
	 */
	private final Date startTimeDate;

	/**
	 * Used as the parent of the confirmation and error dialogs in saveSettings.
	 */
	private JFrame application;

	private ThreadPoolExecutor bufferExecutor;

	/**
	 * System-property or argument keys read by applyParameters; PRP_MACHINE is also passed to
	 * argsToParameters.
	 */
	public final static String PRP_MACHINE = "av.machine";
	public final static String PRP_SYSTEMS = "av.systems";
	public final static String PRP_GET_TEXT = "av.get_text";
	public final static String PRP_SHOW_REGIONS = "av.showRegions";

	/**
	 * Sets the initial date span to the whole current day, from midnight to 23:59:59.999.
	 */
	public AlarmEngine(JFrame application) {
		// Date selection rounding to whole days
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date start = calendar.getTime();
		// The same calendar is reused, so only the time fields move and the end stays on the same
		// date as the start.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		selectedDateSpan = new DateSpan(start, calendar.getTime());

		startTimeDate = new Date();
		this.application = application;
	}

	public Date getStartTimeDate() {
		return startTimeDate;
	}

	/**
	 * Truncates both now and the start time to midnight and compares them. For example, a viewer
	 * started at 23:50 and checked at 00:10 gives two different midnights and returns false.
	 */
	public boolean isStartTimeToday() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		final long time = calendar.getTimeInMillis();
		calendar.setTime(getStartTimeDate());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return time == calendar.getTimeInMillis();
	}

	/**
	 * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core size
	 * only when the queue refuses a task, so dispatch tasks run on one thread in submission order.
	 */
	ThreadPoolExecutor getBufferExecutor() {
		if (bufferExecutor == null) {
			ThreadFactory factory = new TINEThreadFactory("TINE-AlarmDispatcher", false,
					true);
			bufferExecutor = new ThreadPoolExecutor(1, 10, 10, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), factory) {
				// Tasks passed through execute() surface their uncaught exception here as t, which
				// then goes to reportException. Exceptions from submit() stay inside the returned
				// Future and arrive as null.
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					if (t != null)
						reportException(t);
				};
			};
		}
		return bufferExecutor;
	}

	/**
	 * Same pattern as getBufferExecutor, with a separate thread name and a 60-second keep-alive
	 * for alarm definition lookups.
	 */
	ThreadPoolExecutor getAlarmTextService() {
		if (alarmTextExecutor == null) {
			alarmTextExecutor = new ThreadPoolExecutor(1, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
					new TINEThreadFactory("TINE-AlarmDefinitions", true, false)) {
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					if (t != null)
						reportException(t);
				};
			};
		}
		return alarmTextExecutor;
	}

	/**
	 * internalAbort shuts this executor down and nulls the field, so the next call builds a fresh
	 * one.
	 */
	public TimeoutExecutor getTimeoutExecutor() {
		if (timeoutExecutor == null) {
			timeoutExecutor = new TimeoutExecutor();
		}
		return timeoutExecutor;
	}

	public AlarmSelector getAlarmSelector() {
		if (alarmSelector == null) {
			alarmSelector = new AlarmSelector(this);
		}
		return alarmSelector;
	}

	/**
	 * Private because the filter follows the selected descriptor. After firing, it asks the
	 * selector to recount the alarms that pass the new threshold.
	 */
	private void setSeverityFilter(int severityFilter) {
		if (this.severityFilter == severityFilter) {
			return;
		}
		int oldValue = this.severityFilter;
		this.severityFilter = severityFilter;
		firePropertyChange("severityFilter", oldValue, this.severityFilter);
		getAlarmSelector().setTotalNumberOfAlarms();
	}

	public int getSeverityFilter() {
		return severityFilter;
	}

	/**
	 * Clears suspension first, then reloads in the background: restartLoading for live mode and
	 * loadHistory otherwise. The property event is fired with the old value taken as !live.
	 */
	public void setLive(boolean live) {
		if (this.live == live) {
			return;
		}
		setSuspended(false);
		this.live = live;
		// The lambda reads the field when it runs, so a second toggle queued before it starts
		// makes both tasks load the latest mode.
		getExecutorService().execute(() -> {
			if (this.live)
				getAlarmSelector().restartLoading();
			else
				getAlarmSelector().loadHistory();
		});
		firePropertyChange("live", !live, live);
	}

	public boolean isLive() {
		return live;
	}

	public int getMaxAlarmListSize() {
		return maxAlarmListSize;
	}

	/**
	 * Rejects zero and negative sizes. A new size is copied into each selected and active
	 * AlarmData before the event fires.
	 */
	public void setMaxAlarmListSize(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("Maximum alarm list size must be greater than 0.");
		}
		if (this.maxAlarmListSize == maxSize) {
			return;
		}
		int old = this.maxAlarmListSize;
		this.maxAlarmListSize = maxSize;
		Arrays.stream(getSelectedAlarmData()).forEach(a -> a.setMaxAlarmListSize(maxSize));
		Arrays.stream(getAlarmSelector().getActiveAlarmData()).forEach(a -> a.setMaxAlarmListSize(maxSize));
		firePropertyChange("maxAlarmListSize", old, this.maxAlarmListSize);
	}

	/**
	 * A null or empty selection falls back to all active alarm data. Arrays.equals compares
	 * element by element, so an equal but distinct array fires nothing.
	 */
	public void setSelectedAlarmData(AlarmData[] d) {
		if (d == null || d.length == 0)
			d = getAlarmSelector().getActiveAlarmData();
		if (Arrays.equals(selectedAlarmData, d))
			return;
		AlarmData[] oldValue = selectedAlarmData;
		selectedAlarmData = d;
		firePropertyChange("selectedAlarmData", oldValue, selectedAlarmData);
	}

	public AlarmData[] getSelectedAlarmData() {
		return selectedAlarmData;
	}

	/**
	 * Loaded from the configuration loader on first call and cached. Only the first Fatal
	 * descriptor found seeds the severity filter; if there is none, the filter stays at 0.
	 */
	public AlarmDescriptor[] getAlarmDescriptors() {
		if (this.alarmDescriptors == null) {
			this.alarmDescriptors = getConfigurationLoader().getAlarmDescriptors();
			// Initial severity filter is the lower bound of the fatal descriptor
			for (int i = 0; i < this.alarmDescriptors.length; i++) {
				if (this.alarmDescriptors[i].getSeverity() == Severity.Fatal) {
					setSeverityFilter(this.alarmDescriptors[i].getLower());
					break;
				}
			}
		}
		return alarmDescriptors;
	}

	/**
	 * Compares by identity and calls getLower on the new descriptor, so null must not be passed.
	 * The severity filter is updated and its event fired before the descriptor event, so
	 * descriptor listeners already see the new filter.
	 */
	public void setSelectedAlarmDescriptor(AlarmDescriptor descriptor) {
		if (this.selectedAlarmDescriptor == descriptor) {
			return;
		}
		AlarmDescriptor oldValue = selectedAlarmDescriptor;
		selectedAlarmDescriptor = descriptor;
		setSeverityFilter(selectedAlarmDescriptor.getLower());
		firePropertyChange("selectedAlarmDescriptor", oldValue, selectedAlarmDescriptor);
	}
	
	/**
	 * These four methods act on each element of the selection or of all active alarm data; changes
	 * are local only.
	 */
	public void acknowledgeSelectedLocally() {
		Arrays.stream(getSelectedAlarmData()).forEach(d -> d.acknowledgeLocally());
	}
	
	public void acknowledgeAllLocally() {
		Arrays.stream(getAlarmSelector().getActiveAlarmData()).forEach(d -> d.acknowledgeLocally());
	}
	
	public void unAcknowledgeSelectedLocally() {
		Arrays.stream(getSelectedAlarmData()).forEach(d -> d.unAcknowledgeLocally());
	}
	
	public void unAcknowledgeAllLocally() {
		Arrays.stream(getAlarmSelector().getActiveAlarmData()).forEach(d -> d.unAcknowledgeLocally());
	}

	public AlarmDescriptor getSelectedAlarmDescriptor() {
		return selectedAlarmDescriptor;
	}

	public ConfigurationLoader getConfigurationLoader() {
		if (configurationLoader == null) {
			configurationLoader = new ConfigurationLoader(this);
		}
		return configurationLoader;
	}

	/**
	 * A relative path, so the log lands in the process's working directory.
	 */
	protected File getErrorLogFile() {
		return new File("AlarmViewer.log");
	}

	public DateSpan getSelectedDateSpan() {
		return selectedDateSpan;
	}

	/**
	 * Objects.equals allows null on either side. Only history mode reloads, in the background; in
	 * live mode the span is just stored and announced.
	 */
	public void setSelectedDateSpan(DateSpan selectedDateSpan) {
		if (Objects.equals(this.selectedDateSpan, selectedDateSpan)) {
			return;
		}
		DateSpan oldValue = this.selectedDateSpan;
		this.selectedDateSpan = selectedDateSpan;
		firePropertyChange("selectedDateSpan", oldValue, this.selectedDateSpan);
		if (!isLive()) {
			getExecutorService().execute(() -> getAlarmSelector().loadHistory());
		}
	}

	/**
	 * The flag is fired and then pushed to each active AlarmData, so buffers pause or resume with
	 * it.
	 */
	public void setSuspended(boolean suspend) {
		if (this.suspend == suspend) {
			return;
		}
		this.suspend = suspend;
		firePropertyChange("suspended", !suspend, suspend);
		Arrays.stream(getAlarmSelector().getActiveAlarmData()).forEach(d -> d.setSuspended(suspend));
	}

	public boolean isSuspended() {
		return suspend;
	}

	/**
	 * Arrays.sort reorders the caller's array in place, so the equality check ignores the order
	 * filters were given in. Filter must be Comparable; null is accepted and clears the filters.
	 */
	public void setFilters(Filter[] filters) {
		if (filters != null) {
			Arrays.sort(filters);
		}
		if (Arrays.equals(this.filters, filters)) {
			return;
		}
		Filter[] oldValue = this.filters;
		this.filters = filters;
		firePropertyChange("filters", oldValue, this.filters);
	}

	public Filter[] getFilters() {
		return filters;
	}

	public AudioPlayer getAudioPlayer() {
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer(this);
		}
		return audioPlayer;
	}

	/**
	 * May load the descriptors on first use. Adding or removing the shared descriptorListener on
	 * every descriptor turns the clips on or off for all severities at once.
	 */
	public void setLocalSoundNotifications(boolean notify) {
		if (localSoundNotifications == notify) {
			return;
		}
		localSoundNotifications = notify;
		firePropertyChange("localSoundNotifications", !notify, notify);
		AlarmDescriptor[] descriptors = getAlarmDescriptors();
		if (notify) {
			Utilities.stream(descriptors).forEach(d -> d.addAlarmDescriptorListener(descriptorListener));
		} else {
			Utilities.stream(descriptors).forEach(d -> d.removeAlarmDescriptorListener(descriptorListener));
		}
	}

	public boolean isLocalSoundNotifications() {
		return localSoundNotifications;
	}

	/**
	 * Negative values map to NoAlarm. Otherwise it picks a descriptor whose range holds the value,
	 * lower inclusive and higher exclusive, and anything outside every range becomes Fatal. With
	 * Warning at [1,3) and Error at [3,5), 4 gives Error and 9 gives Fatal.
	 */
	Severity convertToSeverity(int severity) {
		if (severity < 0) {
			return Severity.NoAlarm;
		}
		return Arrays.stream(getAlarmDescriptors()).filter(d -> d.getHigher() > severity && d.getLower() <= severity)
				.findAny().map(d -> d.getSeverity()).orElse(Severity.Fatal);
	}

	/**
	 * If shutDown throws, abortAll and the nulling are skipped and the exception is only reported.
	 */
	public void internalAbort() {
		try {
			getTimeoutExecutor().shutDown();
			getAlarmSelector().abortAll();
			timeoutExecutor = null;
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Forwarded to the selector only in live mode. In history mode only the flag is stored, which
	 * later loads can read.
	 */
	public void setIncludeTerminatedAlarms(boolean include) {
		if (this.includeTerminatedAlarms == include) {
			return;
		}
		this.includeTerminatedAlarms = include;
		if (isLive()) {
			getAlarmSelector().includeTerminatedAlarms(include);
		}
		firePropertyChange("includeTerminatedAlarms", !includeTerminatedAlarms, this.includeTerminatedAlarms);
	}

	public void setCollapseEqualAlarms(boolean collapse) {
		setCollapseEqualAlarms(collapse, true);
	}

	/**
	 * Collapsing equal alarms and collapsing events exclude each other. Enabling one turns the
	 * other off with propagate false, so the two setters don't call back into each other and the
	 * selector gets one command. The other flag still fires its own event.
	 */
	private void setCollapseEqualAlarms(boolean collapse, boolean propagate) {
		if (collapseEqualAlarms == collapse) {
			return;
		}
		collapseEqualAlarms = collapse;
		if (propagate) {
			if (collapse == true) {
				setCollapseAlarmEvents(false, false);
			}
			getAlarmSelector().collapseEqualAlarms(collapse);
		}
		firePropertyChange("collapseEqualAlarms", !collapse, collapseEqualAlarms);
	}

	public boolean isCollapseEqualAlarms() {
		return collapseEqualAlarms;
	}

	public void setCollapseAlarmEvents(boolean collapse) {
		setCollapseAlarmEvents(collapse, true);
	}

	/**
	 * Any change triggers reset, which reloads the context so hidden alarms appear or disappear.
	 */
	public void setShowHiddenAlarms(boolean showHiddenAlarms) {
		if (this.showHiddenAlarms == showHiddenAlarms) {
			return;
		}
		this.showHiddenAlarms = showHiddenAlarms;
		firePropertyChange("showHiddenAlarms", !showHiddenAlarms, showHiddenAlarms);
		reset();
	}

	public boolean isShowHiddenAlarms() {
		return showHiddenAlarms;
	}

	private void setCollapseAlarmEvents(boolean collapse, boolean propagate) {
		if (collapseAlarmEvents == collapse) {
			return;
		}
		collapseAlarmEvents = collapse;
		if (propagate) {
			if (collapse == true) {
				setCollapseEqualAlarms(false, false);
			}
			getAlarmSelector().collapseAlarmEvents(collapseAlarmEvents);
		}
		firePropertyChange("collapseAlarmEvents", !collapse, collapseAlarmEvents);
	}

	public boolean isCollapseAlarmEvents() {
		return collapseAlarmEvents;
	}

	public boolean isIncludeTerminatedAlarms() {
		return includeTerminatedAlarms;
	}

	/**
	 * Aborts running work before reloading, so no stale load writes into the new data.
	 */
	public void reset() {
		abortAll();
		getAlarmSelector().reloadSelectedContext(false);
	}

	private File getFile() {
		String location = System.getProperty("user.home");
		return new File(location, SETTINGS_FILE);
	}

	/**
	 * Returns null both when no settings file exists and when reading it fails; the failure is
	 * reported.
	 */
	public AlarmConfiguration loadSettings() {
		if (!getFile().exists()) {
			return null;
		}
		try {
			AlarmConfiguration configuration = readAlarmConfiguration(getFile());
			return configuration;
		} catch (ExecutionException e) {
			reportException(e);
			return null;
		}
	}

	/**
	 * When defaultSettings is true, it asks for confirmation and deletes the stored file, showing
	 * a manual-delete hint if deletion fails. Otherwise it confirms and writes the configuration
	 * on the executor service. In both cases it returns at once when the user declines.
	 */
	public void saveSettings(AlarmConfiguration configuration, boolean defaultSettings) {
		if (defaultSettings) {
			int ans = JOptionPane.showConfirmDialog(application,
					"Are you sure you want to revert the settings to default?\nRestart of the application is required for the changes to take effect.",
					"Confirm Reversal", JOptionPane.YES_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ans != JOptionPane.YES_OPTION)
				return;
			if (getFile().exists() && !getFile().delete())
				JOptionPane.showMessageDialog(application, "The settings could not be reverted.\nPlease, delete file "
						+ getFile().getAbsolutePath() + " manually", "Revert Failed", JOptionPane.YES_OPTION);
		} else {
			int ans = JOptionPane.showConfirmDialog(application, "Are you sure you want to save the current settings?",
					"Confirm Save", JOptionPane.YES_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ans != JOptionPane.YES_OPTION)
				return;
			getExecutorService().execute(() -> {
				try {
					writeAlarmConfiguration(getFile(), configuration);
				} catch (CommonException e) {
					reportException(e);
				}
			});
		}
	}

	/**
	 * Any failure while opening, decoding or casting the object is wrapped in an
	 * ExecutionException naming the file path.
	 */
	private AlarmConfiguration readAlarmConfiguration(File file) throws ExecutionException {
		try (XMLDecoder in = new XMLDecoder(XMLCoder.checked(new FileInputStream(file), "de.pellerio.tine.apps.alarmview."))) {
			AlarmConfiguration configuration = (AlarmConfiguration) in.readObject();
			return configuration;
		} catch (Exception e) {
			throw new ExecutionException(this,
					"Error while loading configuration file '" + file.getAbsolutePath() + "'.", e);
		}
	}

	/**
	 * Adds .xml when the path lacks it, ignoring case: "settings" becomes "settings.xml" and
	 * "A.XML" is kept as it is.
	 */
	private void writeAlarmConfiguration(File file, AlarmConfiguration configuration) throws ExecutionException {
		if (!file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
			file = new File(file.getAbsolutePath() + ".xml");
		}
		try (XMLEncoder out = new XMLEncoder(new FileOutputStream(file))) {
			out.writeObject(configuration);
		} catch (Exception e) {
			throw new ExecutionException(this,
					"Error while saving archiver settings to file '" + file.getAbsolutePath() + "'.", e);
		}
	}

	/**
	 * Forces a .txt suffix and writes a header followed by one comma-separated line per alarm,
	 * with fields left unquoted. Newlines in the alarm data become "; " and a trailing semicolon
	 * is cut, so "a\nb\n" becomes "a; b; ", is trimmed to "a; b;" and ends as "a; b".
	 */
	public void saveAlarms(Alarm[] alarms, File file) {
		if (!file.getName().toLowerCase().endsWith(".txt")) {
			file = new File(file.getParent(), file.getName() + ".txt");
		}
		// Prints the time to milliseconds, then the month abbreviation and day, with no year.
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS - MMM dd");
		try (PrintWriter pw = new PrintWriter(file)) {
			pw.println("Context,System,Device,Server,Cas Code,Descriptor,Data,Error,Severity,Time,Duration");
			for (Alarm a : alarms) {
				StringBuilder sb = new StringBuilder(200);
				sb.append(a.getContext()).append(',');
				sb.append(a.getSystem()).append(',');
				sb.append(a.getDevice()).append(',');
				sb.append(a.getServer()).append(',');
				sb.append(a.getCasCode()).append(',');
				sb.append(a.getAlarmDescriptor()).append(',');
				String s = a.getAlarmData().replaceAll("\n", "; ").trim();
				if (s.endsWith(";")) {
					s = s.substring(0, s.length() - 1);
				}
				sb.append(s).append(',');
				sb.append(a.getError()).append(',');
				sb.append(a.getSeverity()).append(',');
				sb.append(formatter.format(a.getTime())).append(',');
				sb.append(a.getDuration());
				pw.println(sb.toString());
			}
		} catch (FileNotFoundException e) {
			reportException(e);
		}
	}

	/**
	 * Set from the PRP_GET_TEXT system property in applyParameters; false until then.
	 */
	protected boolean isLoadAlarmText() {
		return loadAlarmDefinitions;
	}

	/**
	 * Arguments are passed on in a different order: property goes before device, and highThreshold
	 * before lowThreshold.
	 */
	int addToWatchTable(String context, String server, String device, String property, int dataSize, int dataFormat,
			int severity, float lowThreshold, float highThreshold) {
		return TAlarmSystem.addToWatchTable(context, server, property, device, dataSize, dataFormat, severity,
				highThreshold, lowThreshold);
	}

	/**
	 * Does nothing unless logging is on. Once the log exceeds 5000 KiB, the writer is closed, the
	 * file deleted and a new one opened in append mode. Each entry is the current Date, a tab and
	 * the message, flushed right away.
	 */
	void logMessage(String message) {
		if (!logging)
			return;
		try {
			File file = new File(System.getProperty("user.home") + "/alarmLog.txt");
			if (file.exists() && (file.length() / 1024) > 5000) {
				if (alarmLogWriter != null)
					alarmLogWriter.close();
				file.delete();
				alarmLogWriter = null;
			}
			if (alarmLogWriter == null) {
				alarmLogWriter = new PrintWriter(new FileWriter(file, true));
			}
			alarmLogWriter.print(new Date());
			alarmLogWriter.println("\t" + message);
			alarmLogWriter.flush();
		} catch (Exception e) {
			reportException(e);
		}
	}

	public void setLogging(boolean logging) {
		if (this.logging == logging) {
			return;
		}
		this.logging = logging;
		firePropertyChange("logging", !logging, logging);
	}

	public boolean isLogging() {
		return logging;
	}

	/**
	 * Loads the descriptors on the calling thread first, so the initial severity filter is in
	 * place, then parses the arguments in the background. The machine context, region flag and
	 * system list are applied from there.
	 */
	public void applyParameters(String[] parameters) {
		getAlarmDescriptors();
		getExecutorService().execute(() -> {
			Map<String, String> properties = de.pellerio.tine.apps.common.Utilities.argsToParameters(parameters,
					System.getProperties(), PRP_MACHINE);
			final String context = properties.get(PRP_MACHINE);
			// Read straight from System properties rather than from the merged argument map.
			loadAlarmDefinitions = Boolean.parseBoolean(System.getProperty(PRP_GET_TEXT));
			final String regions = properties.get(PRP_SHOW_REGIONS);
			if (regions != null) {
				setShowAlarmRegions(Boolean.parseBoolean(regions));
			}
			getAlarmSelector().setSelectedContext(context);
			final String systems = properties.get(PRP_SYSTEMS);
			if (systems != null) {
				getExecutorService().execute(() -> {
					// The limit of -1 keeps empty entries, so "A,,B" yields three names. Numeric
					// entries are replaced by the system name with that code, and unknown codes or
					// names are kept as typed. For example, "12, Vacuum" with code 12 named RF
					// gives RF and Vacuum. Collectors.toMap requires each code to appear only
					// once.
					String[] splitSystems = systems.split(",", -1);
					NAME16II[] syss = TAlarmSystem.getAlarmSystemsMap(context, isShowHiddenAlarms());
					Map<Integer, String> map = Utilities.stream(syss)
							.collect(Collectors.toMap(s -> s.i1val, s -> s.name));
					List<String> alarms = new ArrayList<>();
					for (String s : splitSystems) {
						try {
							int code = Integer.parseInt(s.trim());
							s = Optional.ofNullable(map.get(code)).orElse(s);
						} catch (NumberFormatException e) {
							// We'll use name as it is
						}
						alarms.add(s.trim());
					}
					getAlarmSelector().setSelectedSystems(alarms.toArray(new String[alarms.size()]), true);
				});
			}

		});
	}

	/**
	 * The logbook context follows whatever context the selector currently has.
	 */
	public String getDefaultLogbookContext() {
		return getAlarmSelector().getSelectedContext();
	}

	public void setShowAcknowledgeOptions(boolean showAcknowledgeOptions) {
		if (this.showAcknowledgeOptions == showAcknowledgeOptions) {
			return;
		}
		this.showAcknowledgeOptions = showAcknowledgeOptions;
		firePropertyChange("showAcknowledgeOptions", !showAcknowledgeOptions, showAcknowledgeOptions);
	}

	public boolean isShowAcknowledgeOptions() {
		return showAcknowledgeOptions;
	}
	
	public boolean isShowAlarmRegions() {
		return showAlarmRegions;
	}
	
	/**
	 * On any change, every alarm region is set selected, whichever value is new, before the event
	 * fires.
	 */
	public void setShowAlarmRegions(boolean showAlarmRegions) {
		if(this.showAlarmRegions == showAlarmRegions) {
			return;
		}
		this.showAlarmRegions = showAlarmRegions;
		Utilities.stream(getAlarmSelector().getAlarmRegions()).forEach(r -> r.setSelected(true));
		firePropertyChange("showAlarmRegions", !showAlarmRegions, showAlarmRegions);
	}
	
	@Override
	protected Component getApplication() {
		return application;
	}
}
