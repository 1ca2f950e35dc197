package de.pellerio.tine.apps.common;

import com.cosylab.util.DateSpan;
import com.cosylab.util.ListenerList;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.DataSourceUtilities;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.StringArrayChannel;
import de.pellerio.tine.apps.common.channel.StringTrendChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.PrimitiveListDouble;
import de.pellerio.tine.apps.common.util.StringDouble;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.histUtils.THistorySource;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.DBLDBLDBL;
import de.pellerio.tine.types.FLTFLT;
import de.pellerio.tine.types.NAME64DBL;
import de.pellerio.tine.types.NAME64DBLDBL;
import de.pellerio.tine.types.TCompoundDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An abstract extension of the basic <code>AbstractApplicationService</code>.
 * It has implemented many of the application functionality expected by the user interface.
 * Besided the implementation, it also adds protected methods to implement loading of the history 
 * and array(spectrum) data form the server.
 * 
 * @param <T> Type of the extending <code>Channel</code> used by the application.
 * <p>
 * <h3>Simulation mode</h3>
 * The application service allows the user to start the application in the simulation mode. 
 * When in the mode, the application service does not connect to the server, it rather generates 
 * time tagged random history data.
 * <p>
 * Simulation can be turned on by calling <code>simulate(true)</code>. 
 * <hr>
 * <p>
 * Loaded history data is cached in this class.
 */
public abstract class DefaultApplicationService<T extends Channel> extends AbstractApplicationService {
	//---------------------------------------------------------------------------
	//-----------------public class--------------------------------
	//---------------------------------------------------------------------------
	/**
	 * Instances of this class hold the snapshot data from the spectrum/waveform.
	 */
	public static class Snapshot {
		/**
		 * Data containing double values.
		 */
		public final double data[];
		/**
		 * Data containing String values.
		 */
		public final String stringData[];
		/**
		 * The time stamp of the data.
		 */
		public final double time;
		/**
		 * Flag defining whether the original type was String. 
		 */
		public final boolean isStringType;
		/**
		 * In case of an error, this field contains the TINE error number otherwise 0.
		 */
		public final int errorCode;
		
		/**
		 * Sole constructor setting all fields. 
		 * @param data data containing double values.
		 * @param stringData Data containing String values.
		 * @param time The time stamp of the data.
		 * @param isStringType Flag defining whether the original type was String.
		 * @param errorCode In case of an error, this field contains the TINE 
		 * error number otherwise 0.
		 */
		public Snapshot(final double[] data, final String[] stringData, final double time, final boolean isStringType, final int errorCode) {
			this.data = data;
			this.time = time;
			this.stringData = stringData;
			this.isStringType = isStringType;
			this.errorCode = errorCode;
		}
	}
	
	/** Factor(miliseconds = hour/2) of the load span of historical data when in live mode. */
	private static final long HEARTBEAT = 1800000;
	//---------------------------------------------------------------------------
	//-----------------protected instance attributes--------------------------------
	//---------------------------------------------------------------------------
	/** Default message handler. */
	private MessageHandler messageHandler;
	/** Executor guaranteed to be of MIN and MAX size 1.*/
	private ThreadPoolExecutor dismissableExecutor;
	
	//---------------------------------------------------------------------------
	//-----------------private instance attributes----------------------------------
	//---------------------------------------------------------------------------
	private boolean aborted = false;

	private boolean simulate = false;
	/** System timestamp flag, turns the system timestamps on/off. */
	private boolean useSystemStamp = false;
	private boolean liveData = false;
	
	private Date startTimeDate;
	
	/** Selected starting and finishing dates of the GUI. */
	protected DateSpan selectedDateSpan;
	
	/** Default timeout value for data-bus operations. */
	private int timeout = 3000;
	/** Timespan used when loading live data. */
	private long liveSpan = 2 * 3600 * 1000;
	/** Number of points loaded for every channel with different time span. */
	private int numberOfHistoryPoints = 2000;
	
	/** Flag used to set mode when loading history data where an unexpected value may occur. */
	private boolean checkForBadData = false;
	/** Flag to use extended range when loading history values. Default value is <code>true</code>. */
	private boolean useExtendedRange = true;
	/** Flag to specify whether load and show the tolerances. Default value is <code>false</code>. */
	private boolean loadTolerance = false;
	/** List of channel listeners. */
	protected ListenerList channelListeners = new ListenerList(ChannelListener.class);
	
	private HashMap<String,HistoryResult<?>> generalDataCache = new HashMap<String,HistoryResult<?>>();
		
	/**
	 * Sole constructor initiating the startTimeDate to the current time and selectedDateSpan to
	 * beginning of today and actual date. 
	 */
	public DefaultApplicationService() {
		// The default selection runs from local midnight today to now.
		Calendar instance = GregorianCalendar.getInstance();
		instance.set(Calendar.HOUR_OF_DAY, 0);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);
		
		this.selectedDateSpan = new DateSpan(instance.getTime(), new java.util.Date());
		startTimeDate = new java.util.Date();
	}

	//---------------------------------------------------------------------------
	//-----------------Some simple getters/setters
	//---------------------------------------------------------------------------

	/**
	 * Returns the start time of this application service.
	 * @return The start time of this application service.
	 */
	public Date getStartTimeDate() {
		return startTimeDate;
	}

	/**
	 * Sets whether to load and show the tolereances or not.
	 */
	protected void setLoadTolerance(boolean load) {
		this.loadTolerance = load;
	}

	/**
	 * Whether this application service was started today or not.
	 */
	public boolean isStartTimeToday() {
		Calendar instance = GregorianCalendar.getInstance();
		instance.set(Calendar.HOUR_OF_DAY, 0);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);

		// Despite its name, this holds today's midnight in the default time zone. The start date
		// is truncated the same way and compared with it.
		long year = instance.getTimeInMillis();
		instance.setTime(getStartTimeDate());
		instance.set(Calendar.HOUR_OF_DAY, 0);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);

		return year == instance.getTimeInMillis();
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * In fact, it calls the super method and resets <code>aborted</code> flag before returning the executor.
	 * @see de.pellerio.tine.apps.common.AbstractApplicationService#getExecutorService()
	 */
	@Override
	public Executor getExecutorService() {
		// Handing out an executor clears the aborted flag, so work submitted after an abort is not
		// stopped at once.
		this.aborted  = false;
		return super.getExecutorService();
	}
	
	public MessageHandler getMessageHandler() {
		if(messageHandler == null) {
			messageHandler = new DefaultMessageHandler();
		}
		return messageHandler;
	}

	public void setMessageHandler(MessageHandler messageHandler) {
		if(this.messageHandler == messageHandler) {
			return;
		}
		MessageHandler oldValue = this.messageHandler;
		this.messageHandler = messageHandler;
		firePropertyChange("messageHandler", oldValue, this.messageHandler);
	}
	
	/**
	 * Returns the executor with <code>MIN</code> and <code>MAX</code> size 1. It is guaranteed that all operations will be executed after 
	 * each other.
	 */
	public ExecutorService getDismissableExecutorService() {
		if(dismissableExecutor == null) {
			ThreadFactory factory = new TINEThreadFactory("TINE-Dismissable");
			// A single worker thread, so dismissable tasks never run concurrently with each other.
			dismissableExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.NANOSECONDS,
					new DismissableIDBlockingQueue(1000, true), factory) {

				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					// t is non-null only for exceptions thrown by a Runnable passed to execute.
					// Tasks given to submit() capture their exceptions in the returned Future, so
					// nothing is reported here for them.
					if(t != null) {
						reportException(t);
					}
				}
			};

			// Rejected tasks are only printed and then dropped. This happens when the queue is
			// full or after shutdown.
			dismissableExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {

				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					System.err.println("Execution rejected!");
				}
			});
		}
		// Clears aborted in the same way as getExecutorService.
		this.aborted = false;
		return this.dismissableExecutor;
	}

	/**
	 * An implementation specific method which returns true if the current executing Thread
	 * is the thread used for data transfers.
	 * <p>
	 * When using the application service, this method could be used when few operations
	 * that need server response fall under a single method. In order to avoid multiple 
	 * executor service overhead, the thread can be checked and this command can be executed 
	 * directly without creating a new command.
	 * <p>
	 * For example loading spectral data with tolerances is in this case one command to the
	 * server, however two separate commands/methods for application. 
	 * <p><blockquote><code> 
	 * Executors.newSingleThreadExecutor(tineThreadFactory).submit(new Runnable() {<br>
	 * <br>
	 * 	public void run() {<br>
	 * 		loadRawData();<br>
	 * 		if(cService.isThreadExecutor()) {<br>
	 * 			loadToleranceData();<br>
	 * 		} else {<br>
	 * 			Executors.newSingleThreadExecutor(tineThreadFactory).submit(new Runnable() {<br>
	 * <br>
	 *	 		public void run() {<br>
	 *		 		loadToleranceData();<br>
	 *			}<br>
	 *		});<br>
	 *		<br>
	 *	}<br>
	 *	<br>
	 *  private void loadToleranceData() {<br>
	 *  	// Load tolerances command implementation goes here<br>
	 * 	}<br>
	 * <br>
	 * });<br>
	 * </code></blockquote>
	 */
	public boolean isThreadExecutor() {
		// Depends only on the thread name. The dismissable executor's factory is given
		// "TINE-Dismissable", which does not match this prefix.
		return Thread.currentThread().getName().startsWith("TINE-Data");
	}

	/**
	 * Returns true when the application is aborted. Once aborted, the long running methods should
	 * check the aborted flag and stop their execution when set to true.
	 * 
	 * @see #abort()
	 */
	public boolean isAborted() {
		return aborted;
	}

	@Override
	protected void internalAbort() {
		try {
			// The getter runs before aborted is set because it resets aborted to false; setting
			// the flag first would leave it cleared. If no executor exists yet, the getter builds
			// one only for it to be shut down here.
			this.getDismissableExecutorService().shutdownNow();
			// Clearing the field makes the next call to getDismissableExecutorService build a
			// fresh executor.
			this.dismissableExecutor = null;
			this.aborted = true;
			getStateMachine().setState(State.ApplicationState.NORMAL,"Aborted",false);
		} catch (Exception e) {
			reportException(e);
		}
	}

	/**
	 * Returns formated date.
	 * 
	 * @param date Date to be formated.
	 * @return Formatted date. 
	 */
	public String format(java.util.Date date) {
		return Utilities.format(date);
	}

	public DateSpan getSelectedDateSpan() {
		return this.selectedDateSpan;
	}
	
	public String[] getDevicesArray(String context, String server, String property) throws ConnectionFailed{
		if(simulate) {
			String[] vals = new String[30];
			for (int i = 0; i < vals.length; i++) {
				vals[i] = "#" + i;
			}
			return vals;
		}
		try {
			log(">>>> TQuery.getDeviceNames(" + context + "," + server + "," + property + ")" , 1);
			String[] devicesNames = TQuery.getDeviceNames(context, server, property);
			log("     Result: " + Arrays.toString(devicesNames) , 1);
			// A single "keyword" entry is treated as no answer. The lookup then falls back in
			// order: names for the property, names for the server, archived devices, and finally
			// "#0".."#n-1" from the sequence length.
			if(devicesNames != null && devicesNames.length == 1 && "keyword".equals(devicesNames[0])) {
				devicesNames = null;
			}
			if(devicesNames == null) {
				log(">>>> TQuery.getDeviceNames(" + context + "," + server + ")" , 1);
				devicesNames = TQuery.getDeviceNames(context, server);
				log("     Result: " + Arrays.toString(devicesNames) , 1);
				if(devicesNames != null && devicesNames.length == 1 && "keyword".equals(devicesNames[0])) {
					devicesNames = null;
				}
			}
			// An abort returns null rather than throwing, so callers must handle a null device
			// list.
			if(isAborted()) {return null;}
			if(devicesNames == null) {
				log(">>>> THistory.getArchivedDevices(" + context + "," + server + "," + property + ")" , 1);
				devicesNames = THistory.getArchivedDevices(context, server, property);
				log("     Result: " + Arrays.toString(devicesNames) , 1);
				if(devicesNames != null && devicesNames.length == 1 && "keyword".equals(devicesNames[0])) {
					devicesNames = null;
				}
			}
			if(isAborted()) {return null;}
			if(devicesNames == null) {
				log(">>>> Loading sequence length for '" + context + "/" + server 
						+ "/#0/" + property + "'." , 1);
				ConnectionParameters params = new ConnectionParameters("TINE", context, 
						server, "#0", property, AccessMode.POLL, 1000, -1);
				Map<String, Object> map = DataSourceUtilities.getCharacteristics(params);
				Object length = map.get("sequenceLength");
				log("     Result: length = " + length , 1);
				
				if(isAborted()) {return null;}
				if(length != null) {
					// A sequence length that is not an Integer throws ClassCastException, which is
					// rethrown as ConnectionFailed.
					int l = ((Integer)length).intValue();
					devicesNames = new String[l];
					for (int i = 0; i < l; i++) {
						devicesNames[i] = "#" + i;
					}
				}
			}
			return devicesNames;
		}catch(Exception e) {
			throw new ConnectionFailed("Device names query failed.", e);
		}
	}


	/**
	 * Sets the selected date span. If the finishing date of the DateSpan is more than an hour later than
	 * the current time and the starting date lies in the past, the finishing date is set to one hour
	 * after the current time.
	 * <p>
	 * Fires a property change event for the <code>selectedDateSpan</code> property.
	 */
	public void setSelectedDateSpan(DateSpan nSelectedDateSpan) {
		// The cache is cleared even when the new span is rejected below as unchanged.
		clearCache();
		long time = System.currentTimeMillis();
		// Clamps the finishing date to one hour after now when the span starts in the past. For
		// example, at 10:00 a span ending at 14:00 becomes one ending at 11:00. Spans starting in
		// the future are left unchanged.
		if((nSelectedDateSpan != null && nSelectedDateSpan.getFinishingDate().getTime() - time > 3600*1000 )&&
				(nSelectedDateSpan.getStartingDate().getTime() < time)) { 
			nSelectedDateSpan = new DateSpan(nSelectedDateSpan.getStartingDate(), new java.util.Date(time + 3600*1000));
		}
		if(!isDateSpanOK(nSelectedDateSpan)) { return; }
		DateSpan oldValue = this.selectedDateSpan;
		this.selectedDateSpan = nSelectedDateSpan;
		// The live span always follows the length of the selected span.
		setLiveSpan(this.selectedDateSpan.getTimeSpan());
		firePropertyChange("selectedDateSpan", oldValue, this.selectedDateSpan);
	}

	/**
	 * Returns <code>true</code> when the finishing date of the provided DateSpan is different by five
	 * seconds or more from this selection, or when the starting dates differ. Returns <code>false</code> otherwise.
	 * <p>
	 * If the provided DateSpan is <code>null</code>, <code>true</code> is returned when this selection
	 * is not <code>null</code>. Returns <code>false</code> otherwise.
	 */
	protected boolean isDateSpanOK(DateSpan span) {
		// A span with the same start and a finish less than 5 seconds away counts as unchanged;
		// for example, a 3 s shift returns false. Two nulls also return false.
		return (this.selectedDateSpan == null || span == null || 
				Math.abs(this.selectedDateSpan.getFinishingDate().getTime() -
						span.getFinishingDate().getTime()) >= 5000L ||
						this.selectedDateSpan.getStartingDate().getTime() != span.getStartingDate().getTime())
							&& (this.selectedDateSpan != null || span != null);
	}

	/**
	 * Sets the <em>live</em> mode to the provided value. One can check whether the <em>live</em> mode is set or not
	 * by calling the <code>isLiveMode()</code> method. 
	 * Fires a property change event for the <code>liveMode</code> property.
	 */
	public void setLiveMode(final boolean b) {
		if(liveData ==  b) {return;}
		liveData = b;
		if(liveData) {
			setLiveSpan(getSelectedDateSpan().getTimeSpan());
		}
		firePropertyChange("liveMode", Boolean.valueOf(!b), Boolean.valueOf(b));
	}

	/**
	 * Sets the <em>live</em> span. One can get the current span by calling the
	 * <code>getLiveSpan()</code>. 
	 * Fires a property change event for the <code>liveSpan</code> property.
	 */
	protected void setLiveSpan(final long period) {
		long oldValue = liveSpan;
		liveSpan = period;
		firePropertyChange("liveSpan", Long.valueOf(oldValue), Long.valueOf(this.liveSpan));
	}

	/**
	 * Returns the currently used <em>live</em> span.
	 */
	public long getLiveSpan() {
		return liveSpan;
	}

	/**
	 * Returns <code>true</code> if the data is in <em>live</em> mode and <code>false</code> otherwise.
	 */
	public boolean isLiveMode() {
		return liveData;
	}

	/**
	 * Returns the <code>checkForBadData</code> flag. The flag is used to set mode when loading history data
	 * when an unexpected value may occur. Returns <code>true</code> when this mode is turned on, <code>false</code>
	 * otherwise.
	 */
	public boolean isCheckForBadData() {
		return checkForBadData;
	}

	/**
	 * Sets the <code>checkForBadData</code> flag. The flag is used to set mode when loading history data
	 * when an unexpected value may occur. Set <code>true</code> to set mode when unexpected values may occur,
	 * <code>false</code> otherwise.
	 */
	public void setCheckForBadData(boolean checkForBadData) {
		this.checkForBadData = checkForBadData;
	}
	
	/**
	 * Returns whether the extended range is used when loading history values.
	 * 
	 * @return Whether the extended range is used when loading history values.
	 */
	public boolean isUseExtendedRange() {
		return useExtendedRange;
	}

	/**
	 * Sets whether the extended range is used when loading history values.
	 * 
	 * @param extendedRange Whether the extended range is used when loading history values.
	 */
	public void setUseExtendedRange(boolean extendedRange) {
		if(this.useExtendedRange == extendedRange) {return;}
		this.useExtendedRange = extendedRange;
		firePropertyChange("extendedRange", Boolean.valueOf(!extendedRange), Boolean.valueOf(extendedRange));
	}

	/**
	 * Defines the number of points loaded for each trend with different timespan.
	 */
	public int getNumberOfHistoryPoints() {
		return numberOfHistoryPoints;
	}
	
	/**
	 * Defines the number of points loaded for each trend with different timespan.
	 * To get current value call the <code>getNumberOfHistoryPoints()</code> method.
	 */
	public void setNumberOfHistoryPoints(int noOfPoints) {
		if(this.numberOfHistoryPoints == noOfPoints) {
			return;
		}
		int oldValue = this.numberOfHistoryPoints;
		this.numberOfHistoryPoints = noOfPoints;
		firePropertyChange("numberOfHistoryPoints", Integer.valueOf(oldValue), Integer.valueOf(this.numberOfHistoryPoints));
	}
	
	/**
	 * Sets the default timeout value for data-bus operations.
	 */
	public void setTimeout(int i) {
		if(timeout == i)
			return;
		int oldValue = this.timeout;
		timeout = i;
		firePropertyChange("timeout", Integer.valueOf(oldValue), Integer.valueOf(this.timeout));
	}
	
	/**
	 * Returns the default timeout value for data-bus operations.
	 */
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Set the <em> simulate </em> mode of the application. In this mode the application randomly generates
	 * the data and no connection with data-bus server is established. When not in the mode, data is being
	 * received or sent to/from the data-bus.
	 */
	public void simulate(boolean b) {
		simulate = b;
	}

	/**
	 * Returns true when in simulation mode. In this mode the application randomly generates the data and no
	 * connection with data-bus server is established. When not in the mode, data is being received or sent 
	 * to/from the data-bus.
	 */
	public boolean isSimulated() {
		return simulate;
	}
	
	protected synchronized HistoryResult<?> getHistoryData(TrendChannel channel, long start, long stop, int size, boolean extendedRange) {
		//This method uses caching algoritm to enhance responsivity
		String d = createCacheKey(
				channel.getHistoryParameters().getHistoryContext(), 
				channel.getHistoryParameters().getHistoryServer(), 
				channel.getHistoryParameters().getHistoryDevice(), 
				channel.getHistoryParameters().getHistoryProperty(), 
				null, null, start, stop, extendedRange, channel.getHistoryParameters().getSubIndex());
		
		HistoryResult<?> r = generalDataCache.get(d);
		if(r == null) {
			r = getHistoryDataInternal(channel, start, stop, size, extendedRange);
			// Only a result with data and TINE error 0 can be served from the cache; errors are
			// never replayed.
			if(r != null && r.getData() != null && r.getTineError() == 0) {//cache only successful actions.
				generalDataCache.put(d, r);
			}else {
				// A null entry reads the same as a missing key, so a failed or empty load is
				// queried again on the next call rather than served from the cache.
				generalDataCache.put(d, null);
			}
		}
		return r;
	}
	
	/**
	 * Loads historical data for given tine address and time span. The returned type is <code>double[2][N]</code> and
	 * the mapping is:
	 * <ul>
	 * 	<li><code>double[0][] - x or time data</li>
	 * 	<li><code>double[1][] - y or amplitude data</li>
	 * </ul>
	 * <b>The command is not made run over the application executor or thread pool!</b>
	 * @param context TINE Context.
	 * @param server TINE Server.
	 * @param device Device property with the format <code>#X</code>.
	 * @param property Device property, e.g. <em>SPS</em>.
	 * @param fromTime Starting time of the time span.
	 * @param toTime End time of the time span.
	 * @param noOfPoints Number of points <em>hint</em>, the final values of the data span may differ.
	 * @return A <code>HistoryResult</code> instance containing the bi-dimensional array, TINE error and
	 * other attributes.
	 * @see HistoryResult
	 */
	public synchronized HistoryResult<double[][]> getHistoryData(String context, String server, String device, String property, 
			long fromTime, long toTime,  int noOfPoints, boolean extendedRange) {
		//This method uses caching algoritm to enhance responsivity
		String d = createCacheKey(context, server, device, property, null, null, fromTime, toTime, extendedRange, 0);
		HistoryResult<double[][]> r = (HistoryResult<double[][]>)generalDataCache.get(d);
		if(r == null) {
			r = getHistoryDataInternal(context, server, device, property, 0, fromTime, toTime, noOfPoints, extendedRange);
			if(r != null && r.getData() != null && r.getTineError() == 0) {//cache only successful actions.
				generalDataCache.put(d, r);
			}else {
				generalDataCache.put(d, null);
			}
		}
		return r;
	}
	
	protected String createCacheKey(String context, String server, 
			String historyDevice, String historyProperty, String device,
			String property, long start, long stop, boolean extendedRange, int subIndex) {
		StringBuilder key = new StringBuilder();
		key.append(context);key.append('/');
		key.append(server);key.append('/');
		if(device != null) {
			key.append(device);
		}else {
			key.append(historyDevice);
		}key.append('/');
		if(property != null) {
			key.append(property);
		}else {
			key.append(historyProperty);
		}key.append('/');
		key.append(start);key.append('/');
		key.append(stop);
		// The stop time and the extended-range flag are joined without a separator, e.g.
		// "ctx/srv/#0/SPS/1000/2000true/0". Any change to the key format must keep both history
		// loaders consistent.
		key.append(extendedRange);key.append('/');
		key.append(subIndex);
		return key.toString();
	}
	
	private synchronized HistoryResult<?> getHistoryDataInternal(TrendChannel channel,
			long start, long stop, int size, boolean extendedRange) {
		if(channel instanceof StringTrendChannel && ((StringTrendChannel)channel).isTextType()) {
			int format = ((StringTrendChannel)channel).getFormat().getValue();
			final String context = channel.getHistoryParameters().getHistoryContext();
			final String server = channel.getHistoryParameters().getHistoryServer();
			final String property = channel.getHistoryParameters().getHistoryProperty();
			final String device = channel.getHistoryParameters().getHistoryDevice();
			int subIndex = channel.getHistoryParameters().getHistoryIndex();
			// Negative history indices are treated as 0.
			subIndex = subIndex < 0 ? 0 : subIndex;
			int error = 0;
			THistorySource src = new THistorySource();
			try {
				StringDouble[] sdata = null;
				PrimitiveListDouble s = new PrimitiveListDouble();
				if(isUseSystemStamp()) {
					log(">>>> THistory.getArchivedData(" + context + "," + server + "," + property + "," + device + "," 
					+ Utilities.toTineTime(start) + "," + Utilities.toTineTime(stop)
					+ "NAME64DBLDBL[], THistorySource," + getTimeout() + ")" , 1);
					NAME64DBLDBL[] data = null;
					// only these format codes are supported for history loading
					if((format == 9) || (format == 13) || (format == 36) || (format == 8) || (format == 4)) {
						data = new NAME64DBLDBL[size];
					}else {
						throw new UnsupportedOperationException("Type '" + ((StringTrendChannel)channel).getFormat() + "' is not supported for history loading.");
					}
					error = THistory.getArchivedData(context, server, property, device, Utilities.toTineTime(start), Utilities.toTineTime(stop), 
							(TCompoundDataObject[])(Object)data, src, getTimeout(), extendedRange);
					if(error != 0) {
						return new HistoryResult<Object>(null, error, src, 0, 0, null, null, null);
					}
					log("     Result: TError: " + TErrorList.toString(error), 1);
					ArrayList<StringDouble> vals = new ArrayList<StringDouble>();
					double low = extendedRange ? 0 : start/1000.0;
					double high = extendedRange ? Double.MAX_VALUE : stop/1000.0;
					for (int i = 0; i < data.length; i++) {
						// In this layout d1val is the timestamp and d2val is the system stamp.
						// Zero-stamped slots and slots before low are skipped, and the loop stops
						// at the first stamp past high.
						if(data[i] != null && data[i].d1val != 0 && !(data[i].d1val < low)) {
							if(data[i].d1val > high) {
								break;
							}
							vals.add(new StringDouble(data[i].name, data[i].d1val));
							s.add(data[i].d2val);
						}
					}
					log("     Result: Number of points loaded: " + vals.size() , 1);
					sdata = vals.toArray(new StringDouble[vals.size()]);
				}else {	
					NAME64DBL[] data = null;
					if(isSimulated()) {
						log(">>>> Simulating values", 1);
						data = new NAME64DBL[size];
						double span = Utilities.toTineTime(stop) - Utilities.toTineTime(start);
						double rand = 80 * Math.random();
						for (int i = 0; i < data.length; i++) {
							data[i] = new NAME64DBL("Val: " + (rand + Math.random() * 3), (int) (Utilities.toTineTime(start) + span/data.length * i));
						}
						try {
							// Catching InterruptedException clears the interrupt flag, so the
							// isInterrupted checks in loadHistoryInternal do not see an interrupt
							// that arrives during this pause.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {
						log(">>>> THistory.getArchivedData(" + context + "," + server + "," + property + "," + device + "," 
								+ Utilities.toTineTime(start) + "," + Utilities.toTineTime(stop)
								+ "NAME64DBL[], THistorySource," + getTimeout() + ")" , 1);
						
						// only these format codes are supported for history loading
						if((format == 9) || (format == 13) || (format == 36) || (format == 8) || (format == 4)) {
							data = new NAME64DBL[size];
						}else {
							throw new UnsupportedOperationException("Type '" + ((StringTrendChannel)channel).getFormat() + "' is not supported for history loading.");
						}
						error = THistory.getArchivedData(context, server, property, device, Utilities.toTineTime(start), Utilities.toTineTime(stop), 
								(TCompoundDataObject[])(Object)data, src, getTimeout(), extendedRange);
						if(error != 0) {
							return new HistoryResult<Object>(null, error, src, 0, 0, null, null, null);
						}
						log("     Result: TError: " + TErrorList.toString(error), 1);
					}
					ArrayList<StringDouble> vals = new ArrayList<StringDouble>();
					double low = extendedRange ? 0 : start/1000.0;
					double high = extendedRange ? Double.MAX_VALUE : stop/1000.0;
					for (int i = 0; i < data.length; i++) {
						if(data[i] != null && data[i].dval != 0 && !(data[i].dval < low)) {
							if(data[i].dval > high) {
								break;
							}
							vals.add(new StringDouble(data[i].name, data[i].dval));
						}
					}
					log("     Result: Number of points loaded: " + vals.size() , 1);
					sdata = vals.toArray(new StringDouble[vals.size()]);
				}
				// record the number of points actually returned
				if(!extendedRange ) {
					// Uses the same count replacement as the numeric loader: the default archive
					// source receives the number of entries kept after filtering.
					src.setNumberOfPointsReturned(sdata.length);
					if(src.getCentralArchive() != null && src.getCentralArchive().isDefault()) {
						src.getCentralArchive().setNumberPoints(sdata.length);
					}else {
						if(src.getLocalHistory() != null && src.getLocalHistory().isDefault()) {
							src.getLocalHistory().setNumberPoints(sdata.length);
						}
					}
				}
			
				return new HistoryResult<Object>(
						sdata, error, src, 
						Float.NaN, Float.NaN, 
						null, null, isUseSystemStamp() ? s.toArray() : null);
			} catch(NullPointerException e) {
				System.err.println("Archive data query failed.");
				reportException(e);
				
			} catch (Exception e) {
				reportException(e);
			}
			return null;
		}else {
			// A positive data subindex is turned into the device name and the index is reset. For
			// example, subindex 3 queries device "#3" with index 0.
			int i = channel.getDataSubindex();
			String group = channel.getHistoryParameters().getHistoryDevice();
			if(i > 0) { 
				group = "#" + i;
				i = 0;
			}

			// Live channels with the extended range widen the request by HEARTBEAT on both sides;
			// for example, 10:00–12:00 becomes 09:30–12:30. The cache key is still built from the
			// unwidened start and stop.
			if(channel.isLive() && extendedRange) {
				return getHistoryDataInternal(
						channel.getHistoryParameters().getHistoryContext(), 
						channel.getHistoryParameters().getHistoryServer(), 
						group, 
						channel.getHistoryParameters().getHistoryProperty(), 
						i,
						start - HEARTBEAT,
						stop + HEARTBEAT,
						size, extendedRange);
			}else {
				return getHistoryDataInternal(
						channel.getHistoryParameters().getHistoryContext(), 
						channel.getHistoryParameters().getHistoryServer(), 
						group, 
						channel.getHistoryParameters().getHistoryProperty(), 
						i,
						start,
						stop,
						size, extendedRange);
			}
		}
	}

	private synchronized HistoryResult<double[][]> getHistoryDataInternal(
			final String context, final String server, 
			final String device, final String property, int subIndex,
			final long fromTime, final long toTime, int noOfPoints, boolean extendedRange) {
		PrimitiveListDouble x = new PrimitiveListDouble();
		PrimitiveListDouble y = new PrimitiveListDouble();
		PrimitiveListDouble s = new PrimitiveListDouble();
		
		int error = 0;
		THistorySource src = new THistorySource();
		float relativeTolerance = Float.NaN;
		float absoluteTolerance = Float.NaN;
		if(isUseSystemStamp()) {
			// The buffer holds noOfPoints-1 entries, e.g. 1999 for the default 2000. A noOfPoints
			// of 0 makes the length -1 and throws NegativeArraySizeException before the try block.
			DBLDBLDBL[] data = new DBLDBLDBL[noOfPoints-1];
			try {
				// Negative subindices are passed as 0.
				subIndex = subIndex < 0 ? 0 : subIndex;
				error = THistory.getArchivedData(context, server, property, device, subIndex,
						Utilities.toTineTime(fromTime), Utilities.toTineTime(toTime), 
						(TCompoundDataObject[])(Object)data, src, timeout, extendedRange);
				if(error != 0) {
					return new HistoryResult<double[][]>(null, error, src, 0, 0, null, null, null);
				}
				if(loadTolerance) {
					FLTFLT val = THistory.getToleranceOverInterval(context, server, property, 
							Utilities.toTineTime(fromTime), Utilities.toTineTime(toTime), timeout);
					if(val != null) {
						absoluteTolerance = val.f1val;
						relativeTolerance = val.f2val;
					}
				}
			}catch(NullPointerException e) {
				System.err.println("Archive data query failed.");
				reportException(e);
				return null;
			} catch (Exception e) {
				reportException(e);
				return null;
			}
			// With the extended range there is no time bound at all. Otherwise the millisecond
			// bounds are converted to seconds so they can be compared with the archive timestamps
			// in d2val.
			double low = extendedRange ? 0 : fromTime/1000.0;
			double high = extendedRange ? Double.MAX_VALUE : toTime/1000.0;
			int i = 0;
			if(isCheckForBadData()) {
				// Skips leading slots that are unfilled (null or timestamp 0) or stamped before
				// the start. The loop below breaks at the first stamp past high, which relies on
				// the archive returning entries in ascending time order.
				while(i< data.length && (data[i] == null || data[i].d2val == 0 || data[i].d2val  < low)) {i++;}
				if(i<data.length){
					for (; i<data.length; i++) {
						// values above 1E30 are treated as bad data
						if(data[i] == null || !(data[i].d2val != 0) || data[i].d1val > 1E30) {
							continue;
						}
						if(data[i].d2val > high) {
							break;
						}
						x.add(data[i].d2val);
						y.add(data[i].d1val);
						s.add(data[i].d3val);
					}
				}
			}else {
				while(i< data.length && (data[i] == null || data[i].d2val == 0 || data[i].d2val < low)) {i++;}
				if(i<data.length){
					for (; i<data.length; i++) {
						if(data[i] == null || !(data[i].d2val != 0)) {
							continue;
						}
						if(data[i].d2val > high) {
							break;
						}
						x.add(data[i].d2val);
						y.add(data[i].d1val);
						s.add(data[i].d3val);
					}
				}
			}
		}else {
			// This buffer has the same noOfPoints-1 sizing as the system-stamp branch, so
			// noOfPoints must be at least 1.
			DBLDBL[] data = new DBLDBL[noOfPoints-1];
			if(!simulate) {
				try {
					subIndex = subIndex < 0 ? 0 : subIndex;
					error = THistory.getArchivedData(context, server, property, device, subIndex, 
							Utilities.toTineTime(fromTime), Utilities.toTineTime(toTime), 
							(TCompoundDataObject[])(Object)data, src, timeout, extendedRange);
					if(error != 0) {
						return new HistoryResult<double[][]>(null, error, src, 0, 0, null, null, null);
					}
					if(loadTolerance) {
						FLTFLT val = THistory.getToleranceOverInterval(context, server, property, 
								Utilities.toTineTime(fromTime), Utilities.toTineTime(toTime), timeout);
						if(val != null) {
							absoluteTolerance = val.f1val;
							relativeTolerance = val.f2val;
						}
					}
				}catch(NullPointerException e) {
					System.err.println("Archive data query failed.");
					reportException(e);
					return null;
				} catch (Exception e) {
					reportException(e);
					return null;
				}
			}else {
				double span = Utilities.toTineTime(toTime) - Utilities.toTineTime(fromTime);
				// Scales the point count by the span in days, because 60*60*24 is a day in
				// seconds. For example, 2000 points over 12 hours (43200 s) gives 1000 points. The
				// result is then clamped to the range 5 to 2000.
				noOfPoints = (int) (noOfPoints * span / (60*60*24));
				noOfPoints = Math.min(noOfPoints, 2000);
				noOfPoints = Math.max(noOfPoints, 5);
				// The clamp to at least 5 guarantees a simulated buffer of at least 4 entries.
				data = new DBLDBL[noOfPoints-1];
				double rand = 50;
				for (int i = 0; i < noOfPoints-1; i++) {
					data[i] = new DBLDBL(rand + Math.random() * 3, Utilities.toTineTime(fromTime) + span/noOfPoints * i);
				}
			}
			int count = 0;
			double low = extendedRange ? 0 : fromTime/1000.0;
			double high = extendedRange ? Double.MAX_VALUE : toTime/1000.0;
			int i = 0;
			if(isCheckForBadData()) {
				// Zero-stamped slots seen before the first in-range entry are counted, but slots
				// stamped before low are skipped without counting. The count is used only in the
				// log line below.
				for (i = 0; i < data.length; i++) {
					if(data[i] == null || !(data[i].d2val != 0)) {
						count++;
					}else if(data[i].d2val  < low) {
					}else{
						break;
					}
				}
				if(i < data.length) {
					for (; i<data.length; i++) {
						if(data[i] == null || !(data[i].d2val != 0)) {
							count++;
						}
						// values above 1E30 are treated as bad data
						if(data[i] == null || !(data[i].d2val != 0) || data[i].d1val > 1E30) {
							continue;
						}
						if(data[i].d2val > high) {
							break;
						}
						x.add(data[i].d2val);
						y.add(data[i].d1val);
					}
				}
			}else {
				for (i = 0; i < data.length; i++) {
					if(data[i] == null || !(data[i].d2val != 0)) {
						count++;
					}else if(data[i].d2val  < low) {
					}else{
						break;
					}
				}
				if(i < data.length) {
					for (; i<data.length; i++) {
						if(data[i] == null || !(data[i].d2val != 0)) {
							count++;
							continue;
						}
						if(data[i].d2val > high) {
							break;
						}
						x.add(data[i].d2val);
						y.add(data[i].d1val);
					}
				}
			}
			log("     Result: Number of points loaded: " + (x.size() + count) + ". There is " + count + " values with timestamp 0." , 1);
		}

		// The rows allocated here are replaced by the arrays from x and y, which have the same
		// length.
		double[][] d = new double[2][x.size()];
		d[0] = x.toArray();
		d[1] = y.toArray();
		double[] upper = null;
		double[] lower = null;
		// Tolerance bands are computed only when both tolerances were loaded and at least one of
		// them is non-zero. Otherwise upper and lower stay null.
		if(!Double.isNaN(absoluteTolerance) && !Double.isNaN(relativeTolerance) && (absoluteTolerance != 0 || relativeTolerance != 0)) {
			upper = THistory.getToleratedUpperValues(d[1], absoluteTolerance, relativeTolerance);
			lower = THistory.getToleratedLowerValues(d[1], absoluteTolerance, relativeTolerance);
		}

		// record the number of points actually returned
		if(!extendedRange ) {
			src.setNumberOfPointsReturned(d[0].length);
			if(src.getCentralArchive() != null && src.getCentralArchive().isDefault()) {
				src.getCentralArchive().setNumberPoints(d[0].length);
			}else {
				if(src.getLocalHistory() != null && src.getLocalHistory().isDefault()) {
					src.getLocalHistory().setNumberPoints(d[0].length);
				}
			}
		}
			
		return new HistoryResult<double[][]>(
				d, error, src, 
				relativeTolerance, absoluteTolerance, 
				upper, lower, isUseSystemStamp() ? s.toArray() : null);
	}

	/**
	 * Utility method used to load history data for a given channel implementation. The method should also set the data to the
	 * channel. When overriding the method, make sure not to break the logic of channel set/add operations and related events firing.
	 * <p>
	 * This method, for example, can load the data from a history server by creating a <code>ConnectionParameters</code> from <code>channel</code> 
	 * parameters and then call the <code>THistory</code> server function call. There is a helper method <code>getHistoryData(...)</code> method, 
	 * which has already implemented a routine calling the history server. The data returned by the method can be directly passed to 
	 * <code>TrendChannel.setTineData(double[][] tineData)</code> method.
	 * <p>
	 *  @param channel The channel to load the data for.
	 * @param start The startDate of the data requested in milliseconds since January 1, 1970, 00:00:00 GMT represented by the given Date.
	 * @param stop The stopDate of the data requested in milliseconds since January 1, 1970, 00:00:00 GMT represented by the given Date.
	 */
	protected void loadHistoryInternal(TrendChannel channel, long start, long stop) {
		loadHistoryInternal(channel, start, stop, numberOfHistoryPoints);
	}

	protected void loadHistoryInternal(final TrendChannel channel, final long start, final long stop, int size) {
		loadHistoryInternal(channel, start, stop, size, false);
	}

	/**
	 * @param merge if true, the loaded data replaces only the channel's data between start and
	 *            stop and the rest is kept; otherwise it replaces all data of the channel
	 */
	protected void loadHistoryInternal(final TrendChannel channel, final long start, final long stop, int size, boolean merge) {
		try {
			boolean repeatLoading = false;
			ChannelStatus status = null;
			channel.setStatus(new ChannelStatus(ChannelStatus.Status.Loading, "Loading history data.", channel));
			HistoryResult<?> result = null;
			// The message handler decides whether a failed load is retried. Because failures are
			// not served from the cache, each retry queries the server again.
			do {
				result = getHistoryData(channel, start, stop, size, isUseExtendedRange());
				// Abort and interrupt are checked after every attempt, so an aborted load never
				// writes data or status to the channel.
				if(Thread.currentThread().isInterrupted() || isAborted()) {
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted.", false));
					return;
				}
				if(result != null && result.getTineError() != 0) {
					repeatLoading = getMessageHandler().errorWhenLoadingHistory(channel, MessageHandler.ErrorType.UNKNOWN, channel.getHistoryParameters().getHistoryProperty() + " from " + channel.getHistoryParameters().getHistoryServer() + "/" + channel.getHistoryParameters().getHistoryDevice(), "TINE error: " + TErrorList.getErrorString(result.getTineError()) + ".");
					status = new ChannelStatus(ChannelStatus.Status.Error, "Error (" + TErrorList.getErrorString(result.getTineError()) + ") while loading history data.", channel);
				}else if(result == null || result.getData() == null) {
					repeatLoading = getMessageHandler().errorWhenLoadingHistory(channel, MessageHandler.ErrorType.UNKNOWN, channel.getHistoryParameters().getHistoryProperty() + " from " + channel.getHistoryParameters().getHistoryServer() + "/" + channel.getHistoryParameters().getHistoryDevice(), "Fatal error.");
					status = new ChannelStatus(ChannelStatus.Status.Error, "Fatal error occured while loading history data.", channel);
				}else {
					repeatLoading = false;
				}
				if(Thread.currentThread().isInterrupted() || isAborted()) {
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted.", false));
					return;
				}
			} while(repeatLoading);
			if(result != null) {
				loadContextData(result, channel, start, stop);
				
				// loadContextData may be long-running, so abort is checked again before the result
				// is applied to the channel.
				if(Thread.currentThread().isInterrupted() || isAborted()) {
					getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted.", false));
					return;
				}
			
				setResultToChannel(channel, result, start, stop, merge);
				
				// An empty result overrides any earlier status with OK and a "no data" message.
				if(result.getNumberOfPoints() == 0) {
					status = new ChannelStatus(ChannelStatus.Status.OK, "No history data for selected timespan.", channel);
				}
				if(status == null) {
					status = new ChannelStatus(ChannelStatus.Status.OK, "Data loading complete.", channel);
				}
			}else {
				status = new ChannelStatus(ChannelStatus.Status.Error, "Error while loading history data. Result is null.", channel);
			}
			channel.setStatus(status);
		} catch (NullPointerException e) {
			System.err.println("History loading failed.");
			reportException(e);
		}catch(Exception e) {
			reportException(e);
		}
	}
	
	/**
	 * Hook for subclasses, called after a successful retry loop and before the data is set on the
	 * channel.
	 */
	protected void loadContextData(final HistoryResult<?> result, final TrendChannel channel, final long start, final long stop) {
		//load context data, e.g. load histories, or other channels..
	}

	public void loadHistory(TrendChannel channel, long start, long stop) {
		loadHistory(channel, start, stop, false);
	}

	/**
	 * @param merge if true, the loaded span replaces only that part of the channel's data
	 */
	public void loadHistory(TrendChannel channel, long start, long stop, boolean merge) {
		// The cache is cleared so an explicit load always queries the server.
		clearCache();
		// The previous state is restored only when this call started the loading state. A call
		// made while LOADING_DATA is already set leaves that state for the outer operation to end.
		boolean fireNormal = getStateMachine().getState().getMachineState() != State.ApplicationState.LOADING_DATA;
		State.ApplicationState state = getStateMachine().getState().getMachineState();
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for channel '" + channel.getFullName() + "'.", false));
		channel.setStatus(new ChannelStatus(ChannelStatus.Status.PendingLoad, "Loading history data.", channel));
		loadHistoryInternal(channel, start, stop, numberOfHistoryPoints, merge);
		if(fireNormal) {
			if(channel.hasData()) {
				getStateMachine().setState(new State(state, "History data for channel '" + channel.getFullName() + "' loaded.", false));
			}else {
				getStateMachine().setState(new State(state, "No history data available for channel '" + channel.getFullName() + "'.", false));
			}
		}
	}

	public void reloadChannels(TrendChannel[] ch) {
		// Each reload clears the cache, so every channel is read fresh.
		clearCache();
		long start = getSelectedDateSpan().getStartingDate().getTime();
		long stop = getSelectedDateSpan().getFinishingDate().getTime();
		reloadChannels(ch, start, stop);
	}

	public void reloadChannels(TrendChannel[] ch, final long start, final long stop) {
		clearCache();
		// The state is captured before switching to LOADING_DATA and restored at the end. An abort
		// sets NORMAL instead.
		State.ApplicationState state = getStateMachine().getState().getMachineState();
		getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for selected channels.", false));
		for (TrendChannel c : ch) {
			c.setStatus(new ChannelStatus(ChannelStatus.Status.Pending, null, c));
		}
		boolean oneHasData = false;
		for (TrendChannel c : ch) {
			getStateMachine().setState(new State(State.ApplicationState.LOADING_DATA, "Loading history data for channel '" + 
					c.getFullName() + "'.", false));
			loadHistoryInternal(c, start, stop);
			if(c.hasData()) {
				oneHasData = true;
			}
			// Abort is checked between channels, so the remaining channels keep their Pending
			// status.
			if(Thread.currentThread().isInterrupted() || isAborted()) {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "History data loading aborted.", false));
				return;
			}
		}
		if(oneHasData) {
			getStateMachine().setState(new State(state, "History data for selected channels loaded.", false));
		}else {
			getStateMachine().setState(new State(state, "No history data available for selected channels.", false));
		}
	}
	
	/**
	 * Utility method to store the history data to the channel implementation.
	 * <p>
	 * @param channel The channel to store the data for.
	 * @param result The result loaded from <em>TINE</em>.
	 * @param start The startDate of the data requested in milliseconds since January 1, 1970, 00:00:00 GMT represented by the given Date.
	 * @param stop The stopDate of the data requested in milliseconds since January 1, 1970, 00:00:00 GMT represented by the given Date.
	 */
	protected void setResultToChannel(TrendChannel channel, HistoryResult<?> result, final long start, final long stop) {
		setResultToChannel(channel, result, start, stop, false);
	}

	/**
	 * As above; with merge, numeric data replaces only the channel's data between start and stop.
	 */
	protected void setResultToChannel(TrendChannel channel, HistoryResult<?> result, final long start, final long stop, boolean merge) {
		int length = result.getCentralArchiveNumberOfPoints();
		channel.setTotalNumberOfPointsCentral(length);
		length = result.getLocalArchiveNumberOfPoints();
		channel.setTotalNumberOfPointsLocal(length);
		channel.setHasCentralData(result.isCentralArchive());
		channel.setSystemStamps(result.getSystemStamps());
		// Numeric data passes through filterData. String data is applied only to a
		// StringTrendChannel, and any other combination leaves the channel data unchanged.
		if(result.getData() instanceof double[][]) {
			double[][] data = filterData(channel, (double[][])result.getData());
			channel.setTineData(merge ? merge(channel.getTineData(), data) : data);
		}else if(result.getData() instanceof StringDouble[] && StringTrendChannel.class.isAssignableFrom(channel.getClass())) {
			StringDouble[] data = (StringDouble[])result.getData();
			((StringTrendChannel)channel).setStringTineData(merge ? merge(((StringTrendChannel)channel).getStringTineData(), data) : data);
		}
	}
	
	/**
	 * Puts loaded data (rows: time, value, ...) in place of the old data within the loaded time
	 * span; old samples outside it are kept. The result is in time order and has the rows both
	 * have.
	 */
	protected static double[][] merge(double[][] old, double[][] loaded) {
		if (old == null || old.length == 0 || old[0].length == 0) {
			return loaded;
		}
		if (loaded == null || loaded.length == 0 || loaded[0].length == 0) {
			return old;
		}
		double start = loaded[0][0];
		double stop = loaded[0][loaded[0].length - 1];
		int rows = Math.min(old.length, loaded.length);
		ArrayList<double[]> samples = new ArrayList<>();
		for (int i = 0; i < old[0].length; i++) {
			if (old[0][i] < start || old[0][i] > stop) {
				samples.add(column(old, i, rows));
			}
		}
		for (int i = 0; i < loaded[0].length; i++) {
			samples.add(column(loaded, i, rows));
		}
		samples.sort((a, b) -> Double.compare(a[0], b[0]));
		double[][] merged = new double[rows][samples.size()];
		for (int i = 0; i < samples.size(); i++) {
			for (int r = 0; r < rows; r++) {
				merged[r][i] = samples.get(i)[r];
			}
		}
		return merged;
	}

	private static double[] column(double[][] data, int i, int rows) {
		double[] s = new double[rows];
		for (int r = 0; r < rows; r++) {
			s[r] = data[r][i];
		}
		return s;
	}

	/**
	 * The same for text samples, whose number is their time.
	 */
	protected static StringDouble[] merge(StringDouble[] old, StringDouble[] loaded) {
		if (old == null || old.length == 0) {
			return loaded;
		}
		if (loaded == null || loaded.length == 0) {
			return old;
		}
		double start = loaded[0].getDoubleValue();
		double stop = loaded[loaded.length - 1].getDoubleValue();
		ArrayList<StringDouble> samples = new ArrayList<>();
		for (StringDouble s : old) {
			if (s.getDoubleValue() < start || s.getDoubleValue() > stop) {
				samples.add(s);
			}
		}
		samples.addAll(Arrays.asList(loaded));
		samples.sort((a, b) -> Double.compare(a.getDoubleValue(), b.getDoubleValue()));
		return samples.toArray(new StringDouble[samples.size()]);
	}

	/**
	 * Implementations can perform additional data filtering here.
	 * @param channel Channel to which new data will be applied.
	 * @param data The loaded data.
	 * @return The filtered <em>data</em>.
	 */
	protected double[][] filterData(TrendChannel channel, double[][] data) {
		// Hook for subclasses; the default returns the data unchanged.
		return data;
	}
	
	/**
	 * Loads a snapshot for the provided <code>ConnectionParameters</code>. The snapshot result is in the form of
	 * a time stamp and the array of values loaded for the value.
	 * <p>
	 * This method runs synchronously on the calling thread and does not use the application service executor.
	 * 
	 * @param cp Connection parameters.
	 * @param size Size(number of items) of the array.
	 * @param timeStamp Time stamp, the time when the snapshot is required.
	 * @param stringType Flag defining whether to load the array with String values or double.
	 * @return The <code>Snapshot</code>, the structure consisting of data, time stamp and error value.
	 */
	public synchronized Snapshot getArrayHistoryData(ConnectionParameters cp, int size, long timeStamp, boolean stringType) {
		float[] data = new float[0];
		String[] stringData = new String[0];
		// A one-element array is passed so the snapshot reports whatever time the call leaves in
		// time[0]. If the call fails, the requested time is reported.
		double[] time = new double[] {Utilities.toTineTime(timeStamp)};
		// Only a caller starting from NORMAL switches to WAITING_FOR_RESPONSE, and the finally
		// block returns to NORMAL even on failure.
		boolean fireNormal = getStateMachine().getState().getMachineState() == State.ApplicationState.NORMAL;
		int error = 0;
		try {
			if(fireNormal) {
				getStateMachine().setState(new State(State.ApplicationState.WAITING_FOR_RESPONSE, "Loading array data for channel '" + cp.getRemoteName() + "'.", false));
			}
			data = new float[size];
			stringData = new String[size];
			log(">>>> THistory.getArchivedSnapshot(" 
					+ cp.getDeviceContext() + "," + 
					cp.getDeviceGroup() + "," + 
					cp.getDeviceProperty() + "," + 
					cp.getDeviceName() + "," + Utilities.toTineTime(timeStamp) + ",float[])" , 1);
			if(stringType) {
				error = THistory.getArchivedSnapshot(cp.getDeviceContext(), 
						cp.getDeviceGroup(), 
						cp.getDeviceProperty(), 
						cp.getDeviceName(),
			            time, stringData);
			}else {
				error = THistory.getArchivedSnapshot(cp.getDeviceContext(), 
						cp.getDeviceGroup(), 
						cp.getDeviceProperty(), 
						cp.getDeviceName(),
			            time, data);
			}
		log("     Result: TError: " + TErrorList.toString(error) , 1);
		} catch(NullPointerException e) {
			System.err.println("Array history query failed.");
			reportException(e);
		}catch(Exception e) {
			reportException(e);
		}finally{
			if(fireNormal) {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Array data for channel '" + cp.getRemoteName() + "' loaded.", false));
			}
		}
		// For a string snapshot, the float array is still converted and returned alongside
		// stringData.
		return new Snapshot(Utilities.castToDouble(data), 
				stringData, time[0], 
				stringType, error);
	}
	
	/**
	 * Loads a snapshot for an a given implementation of <code>ArrayChannel</code>. The snapshot result is in the form of
	 * a time stamp and the array of values loaded for the value.
	 * 
	 * <p>
	 * This method runs synchronously, and does not utilize SwingWorker or application service executor, so calling this method
	 * will block execution on the thread from which it is called. Long returns of the array property may lead to increased application 
	 * latency.
	 * 
	 * @param channel The array channel.
	 * @param timeStamp Time stamp, the time when the snapshot is required.
	 * @param defaultDevice If true use the history device of the channel, otherwise use device <code>#0</code>.
	 * @param central If true the snapshot is read from the <code>HISTORY</code> server, otherwise from the device group of the channel.
	 * @param checkSize If true the data is trimmed to the number of points actually returned.
	 * @return The <code>Snapshot</code>, the structure consisting of data, time stamp and error value.
	 */
	public synchronized Snapshot getArrayHistoryData(ArrayChannel channel, long timeStamp, boolean defaultDevice, boolean central, boolean checkSize) {
		float[] data = new float[0];
		String[] stringData = new String[0];
		double[] time = new double[] {Utilities.toTineTime(timeStamp)};
		// Follows the same state rule as the other snapshot loader: only a call starting from
		// NORMAL changes the state, and it always restores NORMAL.
		boolean fireNormal = getStateMachine().getState().getMachineState() == State.ApplicationState.NORMAL;
		boolean stringType = (channel instanceof StringArrayChannel && ((StringArrayChannel)channel).isTextType());
		int error = 0;
		try {
			if(fireNormal) {
				getStateMachine().setState(new State(State.ApplicationState.WAITING_FOR_RESPONSE, "Loading array data for channel '" + channel.getFullName() + "'.", false));
			}
			int size = 0;
			// The device list is fetched once and stored on the channel. If the query yields null,
			// size stays 0 and an empty snapshot is returned.
			if(channel.getDevicesArray() == null) {
				String[] s = getDevicesArray(channel.getConnectionParameters().getDeviceContext(),
						channel.getConnectionParameters().getDeviceGroup(), 
						channel.getConnectionParameters().getDeviceProperty());
				if(s != null) {
					channel.setDevicesArray(s);
					size = s.length;
				}
			}else {
				size = channel.getDevicesSize();
			}
			data = new float[size];
			stringData = new String[size];
			if(simulate) {
				if(stringType) {
					for (int i = 0; i < size; i++) {
						stringData[i] = "Test" + i;
					}
					// In simulation, only the array matching the channel type is filled; the other
					// is emptied.
					data = new float[0];
				}else {
					for (int i = 0; i < size; i++) {
						data[i] = (float) (Math.random() * 50);
					}
					stringData = new String[0];
				}
			}else {
				// When defaultDevice is false, device "#0" is read.
				String device = defaultDevice ? channel.getHistoryParameters().getHistoryDevice() : "#0";
				log(">>>> THistory.getArchivedSnapshot(" 
						+ channel.getHistoryParameters().getHistoryContext() + "," + 
						channel.getHistoryParameters().getHistoryServer() + "," + 
						channel.getHistoryParameters().getHistoryProperty() + "," + 
						device + "," + Utilities.toTineTime(timeStamp) + ",float[])" , 1);
				
				// A central read asks the server named "HISTORY"; otherwise the channel's own
				// device group is used.
				String server = central ? "HISTORY" : channel.getConnectionParameters().getDeviceGroup(); 
				if(stringType) {
					error = THistory.getArchivedSnapshot(channel.getHistoryParameters().getHistoryContext(), 
							server, 
							channel.getHistoryParameters().getHistoryProperty(), 
							device,
				            time, stringData);
				}else {
					THistorySource src = new THistorySource();
					error = THistory.getArchivedSnapshot(channel.getHistoryParameters().getHistoryContext(), 
							server, 
							channel.getHistoryParameters().getHistoryProperty(), 
							device,
				            time, data, src);
					// Trims the array to the count the archive reports. If that count exceeds
					// size, arraycopy throws, the catch reports it, and the untrimmed array is
					// returned.
					if(checkSize) {
						if(src.getNumberOfPointsReturned() != size) {
							int num = src.getNumberOfPointsReturned();
							float[] dd = new float[num];
							System.arraycopy(data, 0, dd, 0, num);
							data = dd;
						}
					}
				}
				log("     Result: TError: " + TErrorList.toString(error) , 1);
			}
		} catch(NullPointerException e){
			System.err.println("Array history query failed.");
			reportException(e);
		}catch(Exception e) {
			reportException(e);
		}finally{
			if(fireNormal) {
				getStateMachine().setState(new State(State.ApplicationState.NORMAL, "Array data for channel '" + channel.getFullName() + "' loaded.", false));
			}
		}
		return  new Snapshot(Utilities.castToDouble(data), 
				stringData, time[0], 
				stringType, error);
	}
	
	/**
	 * Listeners are copied under the lock and notified outside it, so a listener may add or remove
	 * listeners. Each listener's exception is reported without stopping the others.
	 */
	protected void fireChannelAdded(T[] ch, int numAllChannels) {
		ChannelListener<T>[] listeners = null;
		synchronized (channelListeners) {
			listeners = (ChannelListener<T>[])channelListeners.toArray(); 
		}
		ChannelEvent<T> e = new ChannelEvent<T>(this, ch, numAllChannels);
		for (ChannelListener<T> l : listeners) {
			try {
				l.channelsAdded(e);
			}catch(Exception ex) {
				reportException(ex);
			}
		}
	}

	/**
	 * Follows the same copy-then-notify rule as fireChannelAdded.
	 */
	protected void fireChannelRemoved(T[] ch, int numAllChannels) {
		ChannelListener<T>[] listeners = null;
		synchronized (channelListeners) {
			listeners = (ChannelListener<T>[])channelListeners.toArray(); 
		}
		ChannelEvent<T> e = new ChannelEvent<T>(this, ch, numAllChannels);
		for (ChannelListener<T> l : listeners) {
			try {
				l.channelsRemoved(e);
			}catch(Exception ex) {
				reportException(ex);
			}
		}
	}
	
	/**
	 * Registers a new <code>ChannelListener</code>.
	 * @param l A listener.
	 */
	public void addChannelListener(ChannelListener<T>  l) {
		synchronized (channelListeners) {
			channelListeners.add(l);
		}
	}
	
	/**
	 * Removes a <code>ChannelListener</code>.
	 * @param l A listener.
	 */
	public void removeChannelListener(ChannelListener<T>  l) {
		synchronized (channelListeners) {
			channelListeners.remove(l);
		}
	}
	
	/**
	 * Turns the system timestamps on or off. Clears the data cache when the value changes.
	 */
	public void setUseSystemStamp(boolean useSystemStamp) {
		// The cache key does not include the system-stamp flag, and cached results differ in shape
		// depending on it. The cache must therefore be cleared whenever the flag changes.
		if(this.useSystemStamp == useSystemStamp) {return;}
		clearCache();
		this.useSystemStamp = useSystemStamp;
		firePropertyChange("useSystemStamp", Boolean.valueOf(!useSystemStamp), Boolean.valueOf(useSystemStamp));
	}
	
	/**
	 * Returns the system timestamp flag.
	 * @return True if system timestamp is turned on, false otherwise.
	 */
	public boolean isUseSystemStamp() {
		return useSystemStamp;
	}
	
	protected synchronized void clearCache() {
		generalDataCache.clear();
	}
}
