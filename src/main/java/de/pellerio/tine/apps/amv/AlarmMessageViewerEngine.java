/*
 * Loads a window of alarm history for the selected configuration and then keeps a TINE alarm
 * monitor open. Each batch of alarms becomes an array of AlarmMessage objects that is handed to
 * registered listeners on the Swing event thread. Changing the configuration or the history span
 * closes the monitor and queues an AlarmLoader on the service executor. The loader fetches the
 * history, processes it and then starts the monitor again. Later monitor batches go through a
 * single-thread executor. processAlarms is synchronized, which serialises the loader and monitor
 * paths over the shared text cache and the per-server clock-offset map.
 */
package de.pellerio.tine.apps.amv;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.alarmUtils.AlarmMonitor;
import de.pellerio.tine.alarmUtils.AlarmMonitorHandler;
import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.AbstractApplicationService;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.apps.common.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.server.alarms.TAlarmDefinition;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.structUtils.TStructRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Alarm Message Viewer engine
 *
 * Retrieve alarm messages from TINE and present them to the user. After the
 * initial load, an alarm monitor keeps delivering the latest alarm messages.
 *
 */

public class AlarmMessageViewerEngine extends AbstractApplicationService {
	/**
	 * A null value means nothing is selected, and processAlarms then drops every batch.
	 */
	private AMVConfiguration selectedConfiguration;
	private AlarmMonitor monitor;
	private TLink monitorLink;

	/**
	 * Performs one history load on a background thread using its own clone of the configuration.
	 * If cloning fails, the configuration stays null and run returns at once.
	 */
	private class AlarmLoader implements Runnable {

		private AMVConfiguration configuration;
		private int historySpan;

		public AlarmLoader(AMVConfiguration configuration, int historySpan) {
			if (configuration != null) {
				try {
					this.configuration = (AMVConfiguration) configuration.clone();
				} catch (CloneNotSupportedException e) {
					reportException(e);
				}
			}
			this.historySpan = historySpan;
		}

		@Override
		public void run() {
			if (configuration == null) {
				return;
			}
			getStateMachine().setState(State.ApplicationState.LOADING_DATA, "Loading alarm messages.");
			try {
				long stop = System.currentTimeMillis();
				// The 1000L forces long arithmetic, because in int the product overflows once the
				// span reaches 25 days. The default span of 3 gives 259,200,000 ms before now.
				long start = stop - (1000L * 24 * 3600 * historySpan);
				TAlarmMessage[] ams = null;
				// Without a server, alarms are requested for the whole system within the context.
				if (configuration.getServer() != null) {
					ams = TAlarmSystem.getAlarms(configuration.getContext(), configuration.getServer(),
							configuration.getSystem(), start, stop, 0);
				} else {
					ams = TAlarmSystem.getAlarms(configuration.getContext(), configuration.getSystem(), start, stop, 0);
				}
				processAlarms(ams);
				// The monitor is opened only after the history batch has been processed and fired.
				startMonitor(configuration);
				getStateMachine().setState(State.ApplicationState.NORMAL, "Alarm messages loaded successfully.");
			} catch (Exception e) {
				reportException(e);
				// On failure the state still returns to NORMAL, but the monitor is not started.
				getStateMachine().setState(State.ApplicationState.NORMAL, "Error while loading alarm messages.");
			}
		}
	}

	private int messageBuffer = 1000;
	/**
	 * History span in days, used as the load window by AlarmLoader.
	 */
	private int messageHistorySpan = 3;
	private boolean timeout = false;
	/**
	 * Copy-on-write lets listeners be added while an event is being dispatched on the event
	 * thread.
	 */
	private List<Consumer<AlarmMessage[]>> listeners = new CopyOnWriteArrayList<Consumer<AlarmMessage[]>>();

	/**
	 * Alarm text cache keyed by AlarmMessage equality. It is cleared at the end of every
	 * processAlarms call, so it only saves lookups within one batch.
	 */
	private Map<AlarmMessage, String> messages = new HashMap<AlarmMessage, String>();
	/**
	 * Offset of each server's clock from the local clock in ms, computed once per server and kept
	 * for the engine's lifetime. It is 0 when the server time could not be read.
	 */
	private Map<String, Long> serverTimeDifference = new HashMap<String, Long>();
	private ThreadPoolExecutor bufferExecutor;
	/**
	 * Set from amv.get_text; when false, no alarm definitions are fetched and the alarm tag is
	 * used as text.
	 */
	private boolean getText;

	public static final String PRP_MACHINE = "amv.machine";
	public static final String PRP_SERVER = "amv.server";
	public static final String PRP_SYSTEM = "amv.system";

	public static final String PRP_GET_TEXT = "amv.get_text";

	private void startMonitor(AMVConfiguration configuration) {

		// Closing first keeps at most one monitor link in use per call.
		stopMonitor();
		if (configuration == null)
			return;

		monitorLink = TAlarmSystem.monitorAlarms(configuration.getContext(), configuration.getServer(),
				configuration.getSystem(), 0, getAlarmMonitor(), true);
	}

	private void stopMonitor() {
		if (monitorLink != null)
			monitorLink.close();
	}

	private AlarmMonitor getAlarmMonitor() {
		if (monitor == null) {
			// A nonzero connection status marks a timeout. Otherwise the latest alarms are
			// processed on the buffer executor rather than on the callback thread.
			AlarmMonitorHandler alarmMonitor = almMon -> {
				if (almMon.getConnectionStatus() != 0) {
					setTimeout(true);
				} else {
					setTimeout(false);
					final TAlarmMessage[] messages = almMon.getLastAcquiredAlarms(0, false);
					getBufferExecutor().execute(() -> processAlarms(messages));
				}
			};
			monitor = new AlarmMonitor(alarmMonitor);
		}
		return monitor;
	}

	private ThreadPoolExecutor getBufferExecutor() {
		if (bufferExecutor == null) {
			ThreadFactory factory = new TINEThreadFactory("TINE-Data-AlarmsProcessing", false, true);
			// One worker and an unbounded queue mean batches are processed strictly in arrival
			// order and none are rejected.
			bufferExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(),
					factory) {
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					// Exceptions thrown by tasks submitted with execute arrive here as t and are
					// reported.
					if (t != null)
						reportException(t);
				}
			};
		}
		return bufferExecutor;
	}

	synchronized private void processAlarms(TAlarmMessage[] ams) {
		if (selectedConfiguration == null)
			return;

		List<AlarmMessage> list = new ArrayList<AlarmMessage>();
		if (ams != null) {
			for (int i = 0; i < ams.length; i++) {
				if (ams[i] == null)
					continue;

				String message = "";

				// Active alarms get a null end date; finished ones use the alarm timestamp as
				// their end.
				AlarmMessage am = new AlarmMessage(new Date(ams[i].getStartTime()),
						ams[i].isActive() ? null : new Date(ams[i].getTimeStamp()), message, ams[i].getDevice(),
						ams[i].getAlarmTag(), ams[i].getServer(), ams[i].getAlarmCode(), ams[i].getTimeStamp(),
						ams[i].getAlarmSeverity(), ams[i].getAlarmDescriptor());

				message = messages.get(am);

				// The definition text is fetched at most once per alarm per batch, taking the
				// first definition. A missing text is cached as null, so it is not fetched again.
				if (getText && !messages.containsKey(am)) {
					TAlarmDefinition[] defs = TAlarmSystem.getAlarmDefinitions(selectedConfiguration.getContext(),
							ams[i].getServer(), ams[i].getAlarmCode());
					if (defs != null && defs.length > 0) {
						message = defs[0].getAlarmText();
					}
					messages.put(am, message);
				}

				Long difference = serverTimeDifference.get(ams[i].getServer());
				if (difference == null) {
					// The local time is taken before the remote call. If the server reports
					// 1,000,500,000 ms and the local time was 1,000,000,000, the stored difference
					// is 500,000.
					long time = System.currentTimeMillis();
					difference = getServerTimestamp(selectedConfiguration.getContext(), ams[i].getServer());
					if (difference != null)
						difference = difference - time;
					else
						difference = 0l;
					serverTimeDifference.put(ams[i].getServer(), difference);
				}
				am.setServerTimestampDifference(difference);

				// Falls back to the alarm tag. If that is also empty, the message keeps the empty
				// string it was built with.
				if (message == null || message.length() == 0)
					message = ams[i].getAlarmTag();

				if (message != null && message.length() > 0)
					am.setMessage(message);

				list.add(am);
			}
		}
		messages.clear();
		// An event is fired even when ams is null or all entries are skipped, giving listeners an
		// empty array.
		fireAlarmMessageLoadedEvent(list.toArray(new AlarmMessage[list.size()]));
	}

	/**
	 * Reads the ACTIVITY stock property of any device on the server and returns the server time in
	 * ms. Returns null if the query fails, has no tagged entry, or the link call does not return
	 * 0.
	 */
	private Long getServerTimestamp(String context, String server) {
		TPropertyQuery[] info = null;

		try {
			info = TQuery.getStockPropertyInformation(context, server, "*", "ACTIVITY");
		} catch (Exception e) {
			System.err.println("Unable to get property information for " + context + "/" + server + "/*/ACTIVITY.");
			return null;
		}

		if (info == null) {
			System.err.println("Unable to get property information for " + context + "/" + server + "/*/ACTIVITY.");
			return null;
		}

		int index = 0;
		String tag = null;

		// Uses the first property entry whose tag is non-empty.
		for (int i = 0; i < info.length; i++) {
			if (info[i].prpTag.length() > 0) {
				tag = info[i].prpTag;
				index = i;
				break;
			}
		}

		if (tag == null) {
			System.err.println("Unable to get property information for " + context + "/" + server + "/*/ACTIVITY.");
			return null;
		}

		int ssiz;

		TQuery.AcquireAndRegisterStructInfo(context, server, tag);
		ssiz = (int) TStructRegistry.getSizeInBytes(tag);

		byte[] sdata;
		TDataType dataOut;
		// A size of -1 means the tag has no registered struct, so a plain buffer of prpSize bytes
		// is used. Otherwise a 40-byte struct with prpSize 2 gives an 80-byte buffer.
		if (ssiz != -1) {
			ssiz = ssiz * info[index].prpSize;
			sdata = new byte[ssiz];
			dataOut = new TDataType(sdata, info[index].prpTag);
		} else {
			ssiz = info[index].prpSize;
			sdata = new byte[ssiz];
			dataOut = new TDataType(sdata);
		}
		TDataType dataIn = new TDataType();

		TLink tLink = new TLink("/" + context + "/" + server + "/*", "ACTIVITY", dataOut, dataIn,
				(short) 1);

		int handle;

		try {
			// Waits up to 1000 ms; any nonzero handle is treated as failure.
			handle = tLink.execute(1000);

			if (handle != 0) {
				System.err.println("Unable to get property information for " + context + "/" + server + "/*/ACTIVITY.");
				return null;
			}

			// A newline delimiter puts each array element on its own line for the split. Too few
			// lines or a non-numeric value throws, and the exception propagates to the caller.
			dataOut.setArrayDelimiter("\n");
			String[] data = dataOut.toString().split("\n");

			// the third line holds the server time in seconds after the last '>'
			return Long.parseLong(data[2].substring(data[2].lastIndexOf('>') + 1).trim()) * 1000;
		} finally {
			// The link is closed on every path, including parse failures.
			tLink.close();
		}
	}

	public void addAMVEngineListener(final Consumer<AlarmMessage[]> listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners run later on the Swing event thread and all receive the same array instance.
	 */
	synchronized protected void fireAlarmMessageLoadedEvent(final AlarmMessage[] message) {
		SwingUtilities.invokeLater(() -> {
			listeners.forEach(l -> l.accept(message));
		});
	}

	public void setTimeout(boolean timeout) {
		// The event fires only on a real change, so the old value is always the negation of the
		// new one.
		if (this.timeout == timeout)
			return;
		this.timeout = timeout;
		firePropertyChange("timeout", !timeout, timeout);
	}

	public boolean isTimeout() {
		return timeout;
	}

	synchronized public void setSelectedConfiguration(AMVConfiguration configuration) {
		// An equal configuration, or null replacing null, causes no event and no reload.
		if ((selectedConfiguration != null && selectedConfiguration.equals(configuration))
				|| (selectedConfiguration == null && configuration == null))
			return;

		AMVConfiguration oldValue = selectedConfiguration;
		selectedConfiguration = configuration;

		firePropertyChange("selectedConfiguration", oldValue, selectedConfiguration);

		// Setting null stops monitoring without scheduling a new load.
		stopMonitor();
		if (selectedConfiguration != null) {
			getExecutorService().execute(new AlarmLoader(selectedConfiguration, messageHistorySpan));
		}
	}

	synchronized public AMVConfiguration getSelectedConfiguration() {
		return selectedConfiguration;
	}

	public int getMessageBuffer() {
		return messageBuffer;
	}

	public void setMessageBuffer(int messageBuffer) {
		if (this.messageBuffer == messageBuffer)
			return;
		int oldValue = this.messageBuffer;
		this.messageBuffer = messageBuffer;
		firePropertyChange("messageBuffer", oldValue, this.messageBuffer);
	}

	public void setMessageHistorySpan(int messageHistorySpan) {
		if (this.messageHistorySpan == messageHistorySpan)
			return;
		int oldValue = this.messageHistorySpan;
		this.messageHistorySpan = messageHistorySpan;
		firePropertyChange("messageHistorySpan", oldValue, messageHistorySpan);
		// A new span triggers a fresh history load for the current configuration.
		stopMonitor();
		if (selectedConfiguration != null) {
			getExecutorService().execute(new AlarmLoader(selectedConfiguration, messageHistorySpan));
		}
	}

	public int getMessageHistorySpan() {
		return messageHistorySpan;
	}

	@Override
	protected void internalAbort() {
		try {
			// shutdownNow drops queued batches. Nulling the field lets the next monitor callback
			// create a fresh executor through getBufferExecutor.
			getBufferExecutor().shutdownNow();
			bufferExecutor = null;
		} catch (Exception e) {
			reportException(e);
		}
	}

	@Override
	public String getDefaultLogbookContext() {
		if (getSelectedConfiguration() != null) {
			return getSelectedConfiguration().getContext();
		}
		return null;
	}

	@Override
	protected File getErrorLogFile() {
		// A relative path, so the file is resolved against the working directory.
		return new File("AMV.log");
	}

	@Override
	synchronized public void applyParameters(String[] args) {
		Map<String, String> properties = Utilities.argsToParameters(args, System.getProperties(), PRP_MACHINE);

		String machine = properties.get(PRP_MACHINE);
		String server = properties.get(PRP_SERVER);
		String system = properties.get(PRP_SYSTEM);
		if (system == null) {
			system = "ALL";
		}

		// Anything other than a case-insensitive "true", including an absent property, yields
		// false.
		getText = Boolean.parseBoolean(properties.get(PRP_GET_TEXT));

		// Missing values are concatenated as the text null. Machine M with no server or system
		// gives the name M/ALL/null.
		AMVConfiguration configuration = new AMVConfiguration(machine + "/" + system + "/" + server, machine, system,
				server);
		setSelectedConfiguration(configuration);
	}
}
