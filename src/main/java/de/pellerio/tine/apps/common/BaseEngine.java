package de.pellerio.tine.apps.common;

import com.cosylab.util.DateSpan;
import com.cosylab.util.ListenerList;
import com.cosylab.util.NumericStringComparator;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.channel.StringTrendChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.tine.apps.common.util.StringDouble;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.HstSrc;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.NAME16I;
import de.pellerio.tine.types.NAME32I;
import de.pellerio.tine.types.NAME64I;
import de.pellerio.tine.types.NAMEINT;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public abstract class BaseEngine<T extends Channel> implements ApplicationService {
    protected class HistoryResult<E> {
		private E data;
		private int tineError;
		private THistorySource src;

		public HistoryResult(E d, int err, THistorySource s) {
			data = d;
			tineError = err;
			src = s;
		}

		public THistorySource getSrc() {
			return src;
		}

		public E getData() {
			return data;
		}

		public int getTineError() {
			return tineError;
		}

		/**
		 * The central archive is used only when it exists and is marked default. Otherwise the
		 * local history is used, which may be null.
		 */
		public HstSrc getDefaultSource() {
			if (isCentralArchive())
				return src.getCentralArchive();
			else
				return src.getLocalHistory();
		}

		/**
		 * Returns 0 when neither source is available.
		 */
		public int getNumberOfPoints() {
			HstSrc src = getDefaultSource();
			if (src != null)
				return src.getNumberOfPoints();
			return 0;
		}

		public boolean isCentralArchive() {
			if (src.getCentralArchive() != null)
				return src.getCentralArchive().isDefault();
			return false;
		}
	}
	protected NumericStringComparator comparator = new NumericStringComparator();
	
	private PrintRequestAttributeSet printRequestAttributeSet ;
	private MessageHandler messageHandler;
	/**
	 * Timeout for archive requests, in milliseconds.
	 */
	private int timeout = 3000;
	protected boolean liveData = false;
	/**
	 * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	protected long liveSpan = 2 * 60 * 60 * 1000;
	protected int numberOfHistoryPoints = 2000;

	/**
	 * Checks for invalid data. 
	 * 
	 * Broken data format:
	 *  - the time base can be 0
	 *  - the value can be > 1E30
	 *  
	 *  This is an expensive loop over all loaded values 
	 */
	private boolean checkForBadData = false;
	private boolean plusMinusOneHour = true;

	/**
	 * After abort all actions, this flag is true. No loading on channels is permitted while this flag is true.
	 */
	private boolean aborted = false;

	private int debugLevel = 0;
	private boolean logExceptionsToFile = false;
	protected ListenerList engineListeners = new ListenerList(ChannelListener.class);

	private boolean chartDebug = false;

	protected boolean simulate = false;
	private PrintWriter logWriter;
	private PropertyChangeSupport propertyChangeSupport;
	private ExecutorService executorService;
	
	private ThreadPoolExecutor dismissableExecutor;
	private DateSpan selectedDateSpan;

	private Date startTimeDate;

	private StateMachine stateMachine;

	/**
	 * Universal engine
	 */
	public BaseEngine() {
		// The default span runs from local midnight of today until the moment of construction.
		Calendar cld = GregorianCalendar.getInstance();
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		cld.set(Calendar.MILLISECOND, 0);
		selectedDateSpan = new DateSpan(cld.getTime(), new Date());
		startTimeDate = new Date();
	}

	/**
	 * Returns start time and date of the application.
	 * @return The date and time when application was started.
	 */
	public Date getStartTimeDate() {
		return startTimeDate;
	}

	/**
	 * Returns <code>true</code> if this application started today, otherwise <code>false</code>.
	 * @return <code>true</code> if this application started today, otherwise <code>false</code>.
	 */
	public boolean isStartTimeToday() {
		System.out.println(getStartTimeDate());
		// Both dates are truncated to midnight in the default time zone and then compared. Only
		// the calendar day decides the result.
		Calendar cld = GregorianCalendar.getInstance();
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		cld.set(Calendar.MILLISECOND, 0);
		long ts = cld.getTimeInMillis();
		cld.setTime(getStartTimeDate());
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		cld.set(Calendar.MILLISECOND, 0);
		if (ts == cld.getTimeInMillis())
			return true;
		return false;
	}

	/**
	 * Returns the log file name
	 * 
	 * @return log file name
	 */
	protected abstract String getLogFileName();

	/**
	 * Returns a State machine instance (singleton). State machine is created on the first call.
	 * @return an instance of state machine.
	 */
	@Override
	public StateMachine getStateMachine() {
		// Created lazily without synchronization, so the first call should come from a single
		// thread.
		if(stateMachine==null) {
			stateMachine = new StateMachine();
		}
		return stateMachine;
	}
	
	@Override
	public ExecutorService getExecutorService() {
		if (executorService == null) {
			ThreadFactory tf = new TINEThreadFactory("TINE-Data");
			// One worker with an unbounded queue, so data tasks run one at a time in submission
			// order and are never rejected.
			executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(), tf) {
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					// t is non-null only for tasks passed to execute(). Tasks passed to submit()
					// keep their exception inside the Future and are not reported here.
					if (t != null) {
						reportException(t);
					}
				}
			};
		}
		// Any call that obtains this executor clears the aborted flag, so submitting new work
		// after abortAll() re-enables loading. abortAll() therefore has to set aborted only after
		// both getters have run.
		aborted = false;
		return executorService;
	}

	public boolean isThreadExecutor() {
		// Relies on the "TINE-Data" prefix passed to TINEThreadFactory in getExecutorService().
		// Threads of the dismissable pool ("TINE-Dismissable") do not match.
		return Thread.currentThread().getName().startsWith("TINE-Data");
	}

	public String format(Date d) {
		return Utilities.format(d);
	}

	public ExecutorService getDismissableExecutorService() {
		if (dismissableExecutor == null) {
			TINEThreadFactory tf = new TINEThreadFactory("TINE-Dismissable");
			DismissableBlockingQueue<Runnable> exQueue = new DismissableBlockingQueue<Runnable>(2, true);
			// One worker that takes tasks from a DismissableBlockingQueue of size 2. Tasks the
			// queue refuses go to the handler below.
			dismissableExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, exQueue, tf) {
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					if (t != null) {
						reportException(t);
					}
				}
			};
			// Do policy
			dismissableExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {

				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					// Do nothing. Drop elements
				}
			});
		}
		// Like getExecutorService(), obtaining this executor clears the aborted flag.
		aborted = false;
		return dismissableExecutor;
	}

	/**
	 * Fires a property change event
	 * 
	 * @param property
	 *            name of the property
	 * @param oldValue
	 *            old value
	 * @param newValue
	 *            new value
	 */
	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		// No PropertyChangeSupport exists until the first listener is added, so events fired
		// before that are lost. Exceptions from listeners are reported, not rethrown.
		if (propertyChangeSupport == null)
			return;
		try {
			propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Add a checked property listener
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Remove a checked property listener
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (propertyChangeSupport == null)
			return;
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Adds a property change listener for a certain property
	 * 
	 * @param property
	 *            The name of the property name
	 * @param listener
	 *            The listener to add
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(property, listener);
	}

	/**
	 * Remove a checked property listener from a property
	 * 
	 * @param property
	 *            The name of the property
	 * @param listener
	 *            The listener to remove
	 */
	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		if (propertyChangeSupport == null)
			return;

		propertyChangeSupport.removePropertyChangeListener(property, listener);
	}

	/**
	 * Gets the selected date span.
	 * 
	 * @return The date span
	 */
	public DateSpan getSelectedDateSpan() {
		return selectedDateSpan;
	}

	/**
	 * Returns an array of device names for the specified address and property.
	 * 
	 * @param deviceContext
	 * @param deviceGroup
	 * @param deviceProperty
	 * @return An array of device names.
	 * @throws ConnectionFailed 
	 */
	public String[] getDevicesArray(final String deviceContext, final String deviceGroup, final String deviceProperty) throws ConnectionFailed {
		if (simulate) {
			// send fake data
			String[] vals = new String[30];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = "#" + i;
			}
			return vals;
		}
		// Sources are tried in this order: names for the property, names for the group, archived
		// devices, and finally a "#0".."#n-1" list built from the sequence length. The method
		// returns null if all of them give nothing.
		try {
			log(">>>> TQuery.getDeviceNames(" + deviceContext + "," + deviceGroup + "," + deviceProperty + ")", 1);
			String[] devicesNames = TQuery.getDeviceNames(deviceContext, deviceGroup, deviceProperty);
			log("     Result: " + Arrays.toString(devicesNames), 1);
			// did we get the keyword
			if (devicesNames != null && devicesNames.length == 1 && "keyword".equals(devicesNames[0]))
				devicesNames = null;
			if (devicesNames == null) {
				log(">>>> TQuery.getDeviceNames(" + deviceContext + "," + deviceGroup + ")", 1);
				devicesNames = TQuery.getDeviceNames(deviceContext, deviceGroup);
				log("     Result: " + Arrays.toString(devicesNames), 1);
				if (devicesNames != null && devicesNames.length == 1 && "keyword".equals(devicesNames[0]))
					devicesNames = null;
			}
			if (devicesNames == null) {
				// try to load from the archive
				log(">>>> THistory.getArchivedDevices(" + deviceContext + "," + deviceGroup + "," + deviceProperty + ")", 1);
				devicesNames = THistory.getArchivedDevices(deviceContext, deviceGroup, deviceProperty);
				log("     Result: " + Arrays.toString(devicesNames), 1);
				if (devicesNames != null && devicesNames.length == 1 && "keyword".equals(devicesNames[0]))
					devicesNames = null;
			}
			if (devicesNames == null) {
				log(">>>> Loading sequence length for '" + deviceContext + "/" + deviceGroup + "/#0/" + deviceProperty + "'.", 1);
				ConnectionParameters cps = new ConnectionParameters("TINE", deviceContext, deviceGroup, "#0", deviceProperty, AccessMode.POLL, 1000, -1);
				Map<String, Object> map = DataSourceUtilities.getCharacteristics(cps);
				Object length = map.get("sequenceLength");
				log("     Result: length = " + length, 1);
				if (length != null) {
					// Assumes the characteristic is an Integer. Any other type throws
					// ClassCastException, which is not converted below.
					int l = (Integer) length;
					devicesNames = new String[l];
					for (int i = 0; i < l; i++) {
						devicesNames[i] = "#" + i;
					}
				}
			}
			return devicesNames;
		} catch (NullPointerException e1) {
			System.err.println("Device names query failed.");
			throw new ConnectionFailed("Device names query failed.", e1);
		}
	}

	/**
	 * Sets the selected date span.
	 * 
	 * @param span
	 *            The selected date span
	 */
	public void setSelectedDateSpan(DateSpan span) {
		// current date. set finishing limit as one hour forward
		long now = System.currentTimeMillis();
		// A span that starts in the past and ends more than one hour from now is cut to end one
		// hour from now. Example: at 12:00, a span of 08:00–15:00 becomes 08:00–13:00. Spans lying
		// wholly in the future are left unchanged.
		if (span != null && span.getFinishingDate().getTime() - now > 60 * 60 * 1000 && span.getStartingDate().getTime() < now) {
			// limit to one hour from now
			span = new DateSpan(span.getStartingDate(), new Date(now + 60 * 60 * 1000));
		}
		// Equal start times and finish times less than 5 s apart count as no change, so no event
		// is fired.
		if (selectedDateSpan != null && span != null
				// consider 5 seconds resolution allowed
				&& (Math.abs(selectedDateSpan.getFinishingDate().getTime() - span.getFinishingDate().getTime()) < 5000)
				&& selectedDateSpan.getStartingDate().getTime() == span.getStartingDate().getTime()) {
			return;
		}
		if ((selectedDateSpan == null && span == null)) {
			return;
		}
		DateSpan oldValue = selectedDateSpan;
		selectedDateSpan = span;
		// The live span follows the length of the new span, and its event fires before
		// "selectedDateSpan".
		if (selectedDateSpan != null)
			setLiveSpan(selectedDateSpan.getTimeSpan());
		firePropertyChange("selectedDateSpan", oldValue, selectedDateSpan);
	}

	private void closeLinks() {
		log(">>>> Closing all links", 1);
		TLink[] links = TLinkFactory.getInstance().getActiveLinks();
		if (links != null) {
			for (TLink l : links) {
				if (l != null)
					l.close();
			}
		}
	}

	/**
	 * Returns whether the application is in aborted state
	 * 
	 * @return is aborted
	 */
	public boolean isAborted() {
		return aborted;
	}

	/**
	 * Aborts all actions in and engine and restores the normal engine state.
	 */
	@Override
	public void abortAll() {
		try {
			closeLinks();
			getExecutorService().shutdownNow();
			getDismissableExecutorService().shutdownNow();
			// Nulling the fields makes the next getter build a fresh pool, since a pool that has
			// been shut down accepts no more tasks.
			executorService = null;
			dismissableExecutor = null;
			// Must come after the two getExecutorService calls above, because each of them resets
			// aborted to false. If no executor existed yet, those calls create one only to shut it
			// down at once.
			aborted = true;
			getStateMachine().setState(State.ApplicationState.NORMAL, "Aborted");
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Reports an exception to the log file or the system output.
	 * 
	 * @param e
	 *            The exception to report
	 */
	@Override
	public void reportException(Throwable e) {
		// Printed only when the debug level is 1 or higher. A null message prints as "null".
		log(e.getMessage(), 1);
		if (logExceptionsToFile) {
			// The log file is opened once in append mode and kept open. If opening fails, the
			// trace goes to standard output and the open is tried again on the next call.
			if (logWriter == null) {
				try {
					logWriter = new PrintWriter(new FileWriter(getLogFileName(), true));
				} catch (IOException e1) {
					e1.printStackTrace(System.out);
				}
			}
			if (logWriter != null) {
				System.err.println("ERROR: " + e.getMessage() + " Logged to file.");
				e.printStackTrace(logWriter);
				logWriter.flush();
			} else {
				e.printStackTrace(System.out);
			}
		} else {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Sets the liveData property
	 * 
	 * @param liveData
	 *            true when live data is to be loaded, false otherwise
	 */
	public void setLiveMode(boolean liveData) {
		if (this.liveData == liveData)
			return;
		this.liveData = liveData;
		if (this.liveData) {
			// if live data, reset span
			setLiveSpan(getSelectedDateSpan().getTimeSpan());
		}
		// The old value is derived as the opposite of the new one, which holds because equal
		// values return early.
		firePropertyChange("liveMode", !liveData, liveData);
	}

	public void setLiveSpan(long liveSpan) {
		long oldValue = this.liveSpan;
		this.liveSpan = liveSpan;
		firePropertyChange("liveSpan", oldValue, liveSpan);
	}

	/**
	 * Gets the span which is applied when the live data is selected
	 * 
	 * @return the span in milliseconds
	 */
	public long getLiveSpan() {
		return liveSpan;
	}

	/**
	 * Gets the liveData property.
	 * 
	 * @return the liveData property.
	 */
	public boolean isLiveMode() {
		return liveData;
	}

	/**
	 * Gets message handler instance. If already defined an instance for a message handler, returns it. Otherwise instantiates and returns a default message handler, which prints messages to the
	 * output.
	 * 
	 * @return The message handler instance
	 */
	public MessageHandler getMessageHandler() {
		if (messageHandler == null) {
			messageHandler = new MessageHandler() {

				@Override
				public void dataStored(ScatterChannel[] channels, String fileName, boolean success) {
					if (success) {
						System.out.println("Data successfully stored to the file '" + fileName + "'.");
					} else {
						System.out.println("Unable to store data to the file '" + fileName + "'.");
					}
				}

				@Override
				public void configurationStored(ScatterChannel[] channels, String fileName, boolean success) {
					if (success) {
						System.out.println("Configuration stored to file '" + fileName + "'.");
					} else {
						System.out.println("Unable to store configuration to the file '" + fileName + "'.");
					}
				}

				@Override
				public boolean errorWhenLoadingHistory(ScatterChannel channel, ErrorType type, String sourceName, String details) {
					if (type == ErrorType.TIMEOUT) {
						System.out.println("Timeout reading archived data for " + sourceName + ".");
					} else if (type == ErrorType.NODATA) {
						System.out.println("No data returned when reading history for " + sourceName + ".");
					}
					return false;
				}

				@Override
				public void errorLoadingConfiguration(File failedFile) {
					System.out.println("Unable to load configuration file '" + failedFile + "'.");
				}

				@Override
				public boolean errorInitializingChannel(String channelName, ErrorType type) {
					System.out.println(channelName);
					return false;
				}

				@Override
				public void dataStored(ArrayChannel channels, String fileName, boolean success) {
					if (success) {
						System.out.println("Data successfully stored to the file '" + fileName + "'.");
					} else {
						System.out.println("Unable to store data to the file '" + fileName + "'.");
					}
				}
			};
		}
		return messageHandler;
	}

	/**
	 * Sets message handler for the current instance. Use <code>null</code> or do not set this property to use the default message handler.
	 * 
	 * @param messageHandler
	 *            The message handler to set
	 */
	public void setMessageHandler(MessageHandler messageHandler) {
		if (this.messageHandler == messageHandler)
			return;
		MessageHandler oldValue = this.messageHandler;
		this.messageHandler = messageHandler;
		firePropertyChange("messageHandler", oldValue, this.messageHandler);
	}

	/**
	 * Gets a flag that indicates should the data be checked for bad data before displaying.
	 * 
	 * @return checkForBadData property.
	 */
	public boolean isCheckForBadData() {
		return checkForBadData;
	}

	/**
	 * Sets a flag that indicates should the data be checked for bad data before displaying. By checking, bad values are skipped when the history data is loaded. However this operation can be CPU
	 * intensive (the data should be iterated for every entry it has).
	 * 
	 * @param checkForBadData
	 *            The value to set.
	 */
	public void setCheckForBadData(boolean checkForBadData) {
		this.checkForBadData = checkForBadData;
	}

	/**
	 * Gets plusMinusOneHour property.
	 * 
	 * @return plusMinusOneHour property.
	 */
	public boolean isPlusMinusOneHour() {
		return plusMinusOneHour;
	}

	/**
	 * Sets plusMinusOneHour property.
	 * 
	 * @param plusMinusOneHour
	 *            The value to set.
	 */
	public void setPlusMinusOneHour(boolean plusMinusOneHour) {
		if (this.plusMinusOneHour == plusMinusOneHour)
			return;
		this.plusMinusOneHour = plusMinusOneHour;
		firePropertyChange("plusMinusOneHour", !plusMinusOneHour, plusMinusOneHour);
	}

	public void simulate(boolean sim) {
		this.simulate = sim;
	}

	/**
	 * Gets simulation state
	 * 
	 * @return the state
	 */
	public boolean isSimulated() {
		return this.simulate;
	}

	@SuppressWarnings("unchecked")
	protected synchronized HistoryResult<?> getHistoryData(final TrendChannel channel, final long start, final long stop, int size) {
		if (channel instanceof StringTrendChannel && ((StringTrendChannel) channel).isTextType()) {
			int format = ((StringTrendChannel) channel).getFormat().getValue(); // TDxTypes
			String context = channel.getHistoryParameters().getHistoryContext();
			String server = channel.getHistoryParameters().getHistoryServer();
			String property = channel.getHistoryParameters().getHistoryProperty();
			String device = channel.getHistoryParameters().getHistoryDevice();
			int subIndex = channel.getHistoryParameters().getHistoryIndex();
			subIndex = subIndex < 0 ? 0 : subIndex;
			Object[] os;
			int error = 0;
			THistorySource src = new THistorySource();
			try {
				if (isSimulated()) {
					log(">>>> Simulating values", 1);
					os = new NAME64I[size];
					double span = Utilities.toTineTime(stop) - Utilities.toTineTime(start);
					double rand = Math.random() * 80;
					for (int i = 0; i < size; i++) {
						// Simulated timestamps are spread evenly over the span and truncated to
						// int. Example: span 1000, size 10 gives offsets 0, 100, ..., 900.
						os[i] = new NAME64I("Val: " + (Math.random() * 3 + rand), (int) (Utilities.toTineTime(start) + i * (span / size)));
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					log(">>>> THistory.getArchivedData(" + context + "," + server + "," + property + "," + device + "," + Utilities.toTineTime(start) + "," + Utilities.toTineTime(stop)
							+ "NAMExxI[], THistorySource," + getTimeout() + ")", 1);
					// Only these format codes are loadable. Any other code throws
					// UnsupportedOperationException, which the catch below turns into a null
					// result.
					switch(format) {
						case 36 :
						case 8 :
						case 4 :
						{
							os = new NAME64I[size];
							error = THistory.getArchivedData(context, server, property, device, Utilities.toTineTime(start), Utilities.toTineTime(stop), (NAME64I[]) os, src,
									getTimeout());
							break;
						}
						case 9 :{
							os = new NAME16I[size];
							error = THistory.getArchivedData(context, server, property, device, Utilities.toTineTime(start), Utilities.toTineTime(stop), (NAME16I[]) os, src,
									getTimeout());
							break;
						}
						case 13 : {
							os = new NAME32I[size];
							error = THistory.getArchivedData(context, server, property, device, Utilities.toTineTime(start), Utilities.toTineTime(stop), (NAME32I[]) os, src,
									getTimeout());
							break;
						}
						default : {
							throw new UnsupportedOperationException("Type '"+((StringTrendChannel)channel).getFormat()+"' is not supported for history loading.");
						}
					}
					log("     Result: TError: " + TErrorList.toString(error), 1);
				}
				ArrayList<StringDouble> vals = new ArrayList<>();
				// fill normalized array
				for (int i = 0; i < os.length; i++) {
					// Entries whose integer field is 0 are dropped. In the simulated branch that
					// field carries the timestamp.
					if (os[i] != null && ((NAMEINT) os[i]).ival != 0) {
						vals.add(new StringDouble(((NAMEINT) os[i]).name, ((NAMEINT) os[i]).ival));
					}
				}
				log("     Result: Number of points loaded: " + vals.size(), 1);
				StringDouble[] sdata = vals.toArray(new StringDouble[vals.size()]);
				return new HistoryResult<StringDouble[]>(sdata, error, src);
			} catch (NullPointerException e) {
				System.err.println("Archive data query failed.");
				reportException(e);
				return null;
			} catch (Exception e) {
				reportException(e);
				return null;
			}
		} else {
			return getHistoryData(channel.getHistoryParameters().getHistoryContext(), channel.getHistoryParameters().getHistoryServer(), channel.getHistoryParameters().getHistoryDevice(),
					channel.getHistoryParameters().getHistoryProperty(), channel.getHistorySubindex(), start, stop, size);
		}
	}

	@SuppressWarnings("unchecked")
	protected synchronized HistoryResult<double[][]> getHistoryData(final String context, final String server, final String device, final String property, int subIndex, final long start,
			final long stop, int size) {
		// One element less than size is requested, so size must be at least 1. A size of 0 makes a
		// negative array length.
		DBLDBL[] data = new DBLDBL[size - 1];
		int error = 0;
		THistorySource src = new THistorySource();
		if (simulate) {
			log(">>>> Simulating values", 1);
			double span = Utilities.toTineTime(stop) - Utilities.toTineTime(start);
			double rand = Math.random() * 80;
			for (int i = 0; i < size - 1; i++) {
				data[i] = new DBLDBL(Math.random() * 3 + rand, Utilities.toTineTime(start) + i * (span / size));
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			subIndex = subIndex < 0 ? 0 : subIndex;
			log(">>>> THistory.getArchivedData(" + context + "," + server + "," + property + "," + device + "," + Utilities.toTineTime(start) + "," + Utilities.toTineTime(stop)
					+ "DBLDBL[], THistorySource," + getTimeout() + ")", 1);
			try {
				error = THistory.getArchivedData(context, server, property, device, subIndex, Utilities.toTineTime(start), Utilities.toTineTime(stop), data, src, timeout, false);
				log("     Result: TError: " + TErrorList.toString(error), 1);
			} catch (NullPointerException e) {
				System.err.println("Archive data query failed.");
				reportException(e);
				return null;
			} catch (Exception e) {
				reportException(e);
				return null;
			}
		}
		ArrayList<Double> x = new ArrayList<>();
		ArrayList<Double> y = new ArrayList<>();
		int count = 0;
		if (isCheckForBadData()) {
			// Check for bad data. This is an expensive routine (iterates over every loaded value)
			// Use it only when necessary, if data is very broken
			int i = 0;
			for (i = 0; i < data.length; i++) {
				if (data[i] == null || data[i].d2val == 0) {
					count++;
				} else {
					break;
				}
			}
			// i points to the first entry with a non-zero timestamp. Its value is added twice:
			// once at the start time, and again at its own timestamp by the loop below, because
			// that loop begins at the same i. Example: start T0, first entry (5.0, T1) gives x =
			// [T0, T1, ...] and y = [5.0, 5.0, ...].
			if (i < data.length) {			
				// there is at least one entry - expand it to the beginning of time, if necessary
				x.add((double) Utilities.toTineTime(start));
				y.add(data[i].d1val);
				for (; i < data.length; i++) {
					if (data[i] == null || data[i].d2val == 0) {
						count++;
					}
					// values above 1E30 are bad, skip
					if (data[i] != null && data[i].d2val != 0 && !(data[i].d1val > 1.0E30)) {
						// data timestamp here
						x.add(data[i].d2val);
						y.add(data[i].d1val);
					}
				}
			}
		} else {
			int i = 0;
			for (i = 0; i < data.length; i++) {
				if (data[i] == null || data[i].d2val == 0) {
					count++;
				} else {
					break;
				}
			}
			if (i < data.length) {			
				// there is at least one entry - expand it to the beginning of time, if necessary
				x.add((double) Utilities.toTineTime(start));
				y.add(data[i].d1val);
				for (; i < data.length; i++) {
					if (data[i] == null || data[i].d2val == 0) {
						count++;
					}
					if (data[i] != null && data[i].d2val != 0) {
						// data timestamp here
						x.add(data[i].d2val);
						y.add(data[i].d1val);
					}
				}
			}
		}
		// x.size() includes the extra point at the start time, so this total is one more than the
		// entries actually read whenever any data was found.
		log("     Result: Number of points loaded: " + (x.size() + count) + ". There is " + count + " values with timestamp 0.", 1);
		// Row 0 holds TINE timestamps and row 1 the values, both of equal length. The array is
		// empty when every entry was null or had timestamp 0.
		double[][] result = new double[2][x.size()];
		for (int i = 0; i < result[0].length; i++) {
			result[0][i] = x.get(i);
			result[1][i] = y.get(i);
		}
		return new HistoryResult<double[][]>(result, error, src);
	}

	/**
	 * Internal history channel loader
	 * 
	 * @param channel
	 *            Channel to load
	 * @param start
	 *            time stamp in ms
	 * @param stop
	 *            time stamp in ms
	 */
	protected void loadHistoryInternal(final TrendChannel channel, long start, long stop) {
		loadHistoryInternal(channel, start, stop, numberOfHistoryPoints);
	}

	/**
	 * Loads channel history
	 * 
	 * @param channel
	 * @param start
	 * @param stop
	 * @param size
	 */
	protected void loadHistoryInternal(final TrendChannel channel, long start, long stop, int size) {
		// Outside live mode the requested window is widened on both sides by 5% of its length.
		// Example: a 10-hour window gets 30 minutes added before the start and after the stop.
		if (plusMinusOneHour && !liveData) {
			long oneHour = (long) ((stop - start) * 0.05);
			oneHour = oneHour > 60 * 60 * 1000 ? 60 * 60 * 1000 : oneHour;
			start -= oneHour;
			stop += oneHour;
		}
		try {
			boolean repeatLoading = false;
			ChannelStatus status = null;
			channel.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading history data.", channel));
			HistoryResult<?> result;
			// Retries only while the message handler returns true. The default handler always
			// returns false, so by default there is a single attempt.
			do {
				result = getHistoryData(channel, start, stop, size);
				// Abort and interrupt are checked both before and after the handler call. This
				// lets a cancel that happens while the user answers a retry prompt stop the loop.
				if (Thread.currentThread().isInterrupted() || isAborted()) {
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted."));
					return;
				}
				if (result == null || result.getData() == null) {
					repeatLoading = getMessageHandler().errorWhenLoadingHistory(channel, MessageHandler.ErrorType.UNKNOWN,
							channel.getHistoryParameters().getHistoryProperty() + " from " + channel.getHistoryParameters().getHistoryServer() + "/#"
									+ channel.getHistoryParameters().getHistoryIndex(), "Fatal error.");
					status = new ChannelStatus(ChannelStatus.Status.Error, "Fatal error occured while loading history data.", channel);
				} else {
					if (result.tineError != 0) {
						repeatLoading = getMessageHandler().errorWhenLoadingHistory(channel, MessageHandler.ErrorType.UNKNOWN,
								channel.getHistoryParameters().getHistoryProperty() + " from " + channel.getHistoryParameters().getHistoryServer() + "/#"
										+ channel.getHistoryParameters().getHistoryIndex(), "TINE error: " + TErrorList.getErrorString(result.tineError) + ".");
						status = new ChannelStatus(ChannelStatus.Status.Error, "Error (" + TErrorList.getErrorString(result.tineError) + ") while loading history data.", channel);
					} else {
						repeatLoading = false; // success
					}
				}
				if (Thread.currentThread().isInterrupted() || isAborted()) {
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted."));
					return;
				}
			} while (repeatLoading);
			// A non-null result with a TINE error still passes its data and point counts to the
			// channel; only the status reports the error.
			if (result != null) {
				setResultToChannel(channel, result);
				// An empty result overrides any status set above with an OK status.
				if (result.getNumberOfPoints() == 0) {
					status = new ChannelStatus(ChannelStatus.Status.OK, "No history data for selected timespan.", channel);
				}
				if (status == null) {
					status = new ChannelStatus(ChannelStatus.Status.OK, "Data loading complete.", channel);
				}
			} else {
				status = new ChannelStatus(ChannelStatus.Status.Error, "Error while loading history data. Result is null.", channel);
			}
			channel.setStatus(status);
		} catch (NullPointerException e) {
			System.err.println("History loading failed.");
			reportException(e);
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Point totals are 0 for an archive source that is absent. The channel's data is set only for
	 * double[][] results, or for string results on a StringTrendChannel.
	 */
	protected void setResultToChannel(TrendChannel channel, HistoryResult<?> result) {
		int length;
		length = result.src.getCentralArchive() != null ? result.src.getCentralArchive().getNumberOfPoints() : 0;
		channel.setTotalNumberOfPointsCentral(length);
		length = result.src.getLocalHistory() != null ? result.src.getLocalHistory().getNumberOfPoints() : 0;
		channel.setTotalNumberOfPointsLocal(length);
		channel.setHasCentralData(result.isCentralArchive());
		if (result.getData() instanceof double[][]) {
			channel.setTineData(filterData(channel, (double[][]) result.getData()));
		} else if (result.getData() instanceof StringDouble[] && StringTrendChannel.class.isAssignableFrom(channel.getClass())) {
			StringDouble[] data = (StringDouble[]) result.getData();
			((StringTrendChannel) channel).setStringTineData(data);
			// this is a workaround to set number of points
			if (data.length > 1) {
				double[][] tineData = new double[][] { new double[] { data[0].getDoubleValue(), data[data.length - 1].getDoubleValue() }, new double[] { 0, 0 } };
				channel.setTineData(tineData);
			}
		}
	}

	/**
	 * Filters data before it is set to the channel tine data. <br>
	 * This function is called before to the data is applied to the {@link Channel#setTineData(double[][])}. Override this function in the derived engine class to permit modifications to input data.
	 * 
	 * @param channel
	 *            The channel to apply data to.
	 * @param data
	 *            TINE data
	 * @return The modified Tine data. The return value is directly passed to the {@link Channel#setTineData(double[][])} method.
	 */
	protected double[][] filterData(TrendChannel channel, double[][] data) {
		return data;
	}

	/**
	 * Loads history for the channel to the interval specified
	 */
	public void loadHistory(final TrendChannel channel, long start, long stop) {
		// When already in LOADING_DATA (for example inside a batch), this call does not switch the
		// state back to NORMAL. The outer caller is left to do that.
		boolean fireNormal = getStateMachine().getState().getMachineState() == State.ApplicationState.LOADING_DATA ? false : true;
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for channel '" + channel.getFullName() + "'."));
		channel.setStatus(new ChannelStatus(ChannelStatus.Status.PendingLoad, "Loading history data.", channel));
		loadHistoryInternal(channel, start, stop);
		if (fireNormal) {
			if (channel.hasData()) {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for channel '" + channel.getFullName() + "' loaded."));
			} else {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "No history data available for channel '" + channel.getFullName() + "'."));
			}
		}
	}

	/**
	 * Reloads data to the specified channels
	 * 
	 * @param ch
	 *            the array of channels
	 */
	public void reloadChannels(final TrendChannel[] ch) {
		long start = getSelectedDateSpan().getStartingDate().getTime();
		long stop = getSelectedDateSpan().getFinishingDate().getTime();
		reloadChannels(ch, start, stop);
	}

	/**
	 * Reloads data to the specified channels
	 * 
	 * @param ch
	 *            the array of channels
	 * @param start
	 *            the start date
	 * @param stop
	 *            the stop date
	 */
	public void reloadChannels(final TrendChannel[] ch, long start, long stop) {
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for selected channels."));
		// Every channel is marked Pending before any loading starts. If an abort happens, the
		// channels not yet reached stay Pending.
		for (TrendChannel c : ch) {
			c.setStatus(new ChannelStatus(ChannelStatus.Status.Pending, null, c));
		}
		boolean oneHasData = false;
		for (TrendChannel c : ch) {
			getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for channel '" + c.getFullName() + "'."));
			loadHistoryInternal(c, start, stop);
			if (c.hasData())
				oneHasData = true;
			if (Thread.currentThread().isInterrupted() || isAborted()) {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted."));
				return;
			}
		}
		if (oneHasData)
			getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data for selected channels loaded."));
		else {
			getStateMachine().setState(new State(State.ApplicationState.NORMAL, "No history data available for selected channels."));
		}
	}

	/**
	 * Loads data for the array channel and specified tine index. Timestamp is taken from the main device history.
	 * 
	 * @param channel
	 * @param timeStamp
	 * @return the data
	 */
	public synchronized double[] getArrayHistoryData(ArrayChannel channel, long timeStamp, boolean defaultDevice) {
		float[] data = new float[0];
		// The state is switched to waiting, and later back to NORMAL, only if the machine was
		// NORMAL on entry. This leaves an outer loading state untouched.
		boolean fireNormal = getStateMachine().getState().getMachineState() == State.ApplicationState.NORMAL ? true : false;
		try {
			if (fireNormal) {
				getStateMachine().setState(new State(State.ApplicationState.WAITING_FOR_RESPONSE, "Loading array data for channel '" + channel.getFullName() + "'."));
			}
			int size = 0;
			// Device names are queried once and cached on the channel. If the query returns null,
			// size stays 0 and an empty array is returned.
			if (channel.getDevicesArray() == null) {
				log(">>>> TQuery.getDeviceNames(" + channel.getConnectionParameters().getDeviceContext() + "," + channel.getConnectionParameters().getDeviceGroup() + ","
						+ channel.getConnectionParameters().getDeviceProperty() + ")", 1);
				String[] s = TQuery.getDeviceNames(channel.getConnectionParameters().getDeviceContext(), channel.getConnectionParameters().getDeviceGroup(), channel
						.getConnectionParameters().getDeviceProperty());
				log("     Result: " + Arrays.toString(s), 1);
				if (s != null) {
					channel.setDevicesArray(s);
					size = s.length;
				}
			} else {
				size = channel.getDevicesArray().length;
			}
			// The snapshot fills this array in place. On failure the result is all zeros of the
			// device count, or empty if the failure happened before this line.
			data = new float[size];
			if (simulate) {
				for (int i = 0; i < size; i++) {
					data[i] = (float) (Math.random() * 50);
				}
			} else {
				// With defaultDevice false, device "#0" is always used instead of the channel's
				// history device.
				String device = defaultDevice ? channel.getHistoryParameters().getHistoryDevice() : "#0";
				log(">>>> THistory.getArchivedSnapshot(" + channel.getHistoryParameters().getHistoryContext() + "," + channel.getHistoryParameters().getHistoryServer() + ","
						+ channel.getHistoryParameters().getHistoryProperty() + "," + device + "," + Utilities.toTineTime(timeStamp) + ",float[])", 1);
				int error = THistory.getArchivedSnapshot(channel.getHistoryParameters().getHistoryContext(), channel.getHistoryParameters().getHistoryServer(), channel
						.getHistoryParameters().getHistoryProperty(), device, new double[] { Utilities.toTineTime(timeStamp) }, data);
				log("     Result: TError: " + TErrorList.toString(error), 1);
			}
		} catch (NullPointerException e) {
			System.err.println("Array history query failed.");
			reportException(e);
		} catch (Exception e) {
			reportException(e);
		} finally {
			if (fireNormal) {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Array data for channel '" + channel.getFullName() + "' loaded."));
			}
		}
		return Utilities.castToDouble(data);
	}

	/**
	 * Loads data for the array channel and specified tine index. Timestamp is taken from the main device history.
	 * 
	 * @param channel
	 * @param timeStamp
	 * @return the data
	 */
	public synchronized double[] getArrayHistoryData(ArrayChannel channel, long timeStamp) {
		return getArrayHistoryData(channel, timeStamp, true);
	}

	/**
	 * Sets the timeout (ms)
	 * 
	 * @param timeout
	 *            the timeout
	 */
	public void setTimeout(int timeout) {
		if (this.timeout == timeout)
			return;
		int oldValue = this.timeout;
		this.timeout = timeout;
		firePropertyChange("timeout", oldValue, this.timeout);
	}

	public int getTimeout() {
		return timeout;
	}

	public void setChartDebug(boolean debug) {
		if (this.chartDebug == debug)
			return;
		chartDebug = debug;
		firePropertyChange("chartDebug", !debug, debug);
	}

	public boolean isChartDebug() {
		return this.chartDebug;
	}

	protected void fireChannelAdded(final T[] ch) {
		ChannelListener[] listeners;
		// A snapshot of the listeners is taken under the lock. Listeners may then add or remove
		// themselves during dispatch, and one failing listener does not stop the others.
		synchronized (engineListeners) {
			listeners = (ChannelListener[]) engineListeners.toArray();
		}
		ChannelEvent<T> e = new ChannelEvent<T>(this, ch);
		for (ChannelListener<T> l : listeners) {
			try {
				l.channelsAdded(e);
			} catch (Exception ex) {
				reportException(ex);
			}
		}
	}

	protected void fireChannelRemoved(final T[] ch) {
		ChannelListener[] listeners;
		synchronized (engineListeners) {
			listeners = (ChannelListener[]) engineListeners.toArray();
		}
		ChannelEvent<T> e = new ChannelEvent<T>(this, ch);
		for (ChannelListener<T> l : listeners) {
			try {
				l.channelsRemoved(e);
			} catch (Exception ex) {
				reportException(ex);
			}
		}
	}

	public synchronized void addChannelListener(ChannelListener<T> l) {
		engineListeners.add(l);
	}

	public synchronized void removeChannelListener(ChannelListener<T> l) {
		engineListeners.remove(l);
	}

	@Override
	public PrintRequestAttributeSet getPrintRequestAttributeSet() {
		if (printRequestAttributeSet == null) {
			printRequestAttributeSet = new HashPrintRequestAttributeSet();
		}
		return printRequestAttributeSet;
	}

	/**
	 * Gets the number of points loaded when a chart is created.
	 * 
	 * @return the number of points loaded when creating chart.
	 */
	public int getNumberOfHistoryPoints() {
		if (this.isLiveMode()) {
			// In live mode at most 1500 points are requested. Example: a setting of 2000 gives
			// 1500, and 800 stays 800.
			return (int) Math.min(numberOfHistoryPoints, 3000 / 2);
		}
		return numberOfHistoryPoints;
	}

	/**
	 * Sets the number of points which will be loaded when a chart is created.
	 * 
	 * @param numberOfHistoryPoints
	 */
	public void setNumberOfHistoryPoints(int numberOfHistoryPoints) {
		if (this.numberOfHistoryPoints == numberOfHistoryPoints)
			return;
		int oldValue = this.numberOfHistoryPoints;
		this.numberOfHistoryPoints = numberOfHistoryPoints;
		firePropertyChange("numberOfHistoryPoints", oldValue, this.numberOfHistoryPoints);
	}

	@Override
	public void applyParameters(String[] argv) {
		// do nothing
	}

	@Override
	public void setDebugLevel(int debugLevel) {
		if (this.debugLevel == debugLevel) {
			return;
		}
		int oldValue = this.debugLevel;
		this.debugLevel = debugLevel;
		firePropertyChange("debug", oldValue, this.debugLevel);
	}

	@Override
	public int getDebugLevel() {
		return debugLevel;
	}

	@Override
	public void log(String text, int debugLevel) {
		// Messages print when their level is at most the current debug level. With the default of
		// 0, the level-1 tracing used throughout stays silent.
		if (debugLevel <= this.debugLevel) {
			System.out.println(text);
		}
	}

	@Override
	public void setLogExceptionsToFile(boolean logExceptionsToFile) {
		if (this.logExceptionsToFile == logExceptionsToFile) {
			return;
		}
		this.logExceptionsToFile = logExceptionsToFile;
		firePropertyChange("logExceptionsToFile", !logExceptionsToFile, this.logExceptionsToFile);
	}

	public boolean isLogExceptionsToFile() {
		return logExceptionsToFile;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		long t = System.currentTimeMillis();
		String context = "LINAC2";
		String server = "L2ImoCDI";
		String property = "StromE.HIST";
		String device = "#0";
		// Demonstration that reads the last hour of one archived property and prints its
		// timestamps and values.
		int length = THistory.getNumPointsInInterval(context, server, property, device, Utilities.toTineTime(t - 60 * 60 * 1000), Utilities.toTineTime(t));
		System.out.println(length);
		DBLDBL[] data = new DBLDBL[1000];
		THistory.getArchivedData(context, server, property, device, 0, Utilities.toTineTime(t - 60 * 60 * 1000), Utilities.toTineTime(t), data, 3000);
		Vector<Double> x = new Vector<>();
		Vector<Double> y = new Vector<>();
		for (int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i].d2val != 0) {
				x.add(data[i].d2val);
				y.add(data[i].d1val);
			}
		}
		double[][] result = new double[2][x.size()];
		for (int i = 0; i < result[0].length; i++) {
			result[0][i] = x.get(i);
			result[1][i] = y.get(i);
		}
		System.out.println(Arrays.toString(result[0]));
		System.out.println(Arrays.toString(result[1]));
	}

}
