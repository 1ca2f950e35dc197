/*
 * Adds text-valued live data and history annotations to a trend channel. For text formats, the
 * inner consumer receives strings, keeps them in stringTineData trimmed to the live span, and also
 * feeds a numeric code per string into the superclass numeric buffer so trend renderers can plot
 * them. Annotation reads go through per-timestamp caches and background tasks that call THistory;
 * writes call THistory.setAnnotation and then reload the channel. Annotation, context and status
 * timestamp arrays are set from outside, and their system-stamp arrays are derived lazily and
 * cleared by the matching setter. isTextType depends on the format taken in setCharacteristics, so
 * that call must come before startLive and stopLive pick the string path.
 */
package de.pellerio.tine.apps.common.channel;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.StringConsumer;
import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.TineStringConsumer;
import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.RunnableWithID;
import de.pellerio.tine.apps.common.util.StringDouble;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.types.NAME32DBLDBL;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Keeps text data in two parallel views: stringTineData holds each string with its TINE-time x
 * value, and the superclass tineData holds one numeric code per entry; appendToBuffer and
 * setStringTineData update both.
 */
public abstract class CommonAnnotatedChannel extends CommonTrendChannel implements AnnotatedChannel, StringTrendChannel {

	/**
	 * Receives live string updates for text formats when not simulated, because startLive swaps it
	 * in for the channel on the data source; in simulation the Swing timer calls updateValue
	 * directly.
	 */
	private class ChannelStringConsumer implements TineStringConsumer {

		@Override
		public void updateValue(long timestamp, long systemstamp, long userstamp, String value) throws CommonException {
			if (isDestroyed()) {
				// values arriving after destroy are ignored
				return;
			}
			// The old values are read before overwriting, so each property change event carries
			// both the previous and the new value.
			String oldValue = lastStringReceivedValue;
			long oldTimestamp = lastTimeStamp;
			lastStringReceivedValue = value;
			lastTimeStamp = timestamp;
			lastSystemstamp = systemstamp;
			firePropertyChange("lastStringReceivedValue", oldValue, lastStringReceivedValue);
			firePropertyChange("lastReceivedTimestamp", oldTimestamp, lastTimeStamp);

			// Buffering runs after the events, so listeners see the received value even when
			// appendToBuffer drops it or suspends live updates.
			appendToBuffer(value, timestamp, systemstamp);
		}

		/**
		 * Keeps only the values inside the live span, plus one entry pinned at the span start.
		 * Example: live span 60000 ms at current time 100000 gives a cutoff of 40000. Entries at
		 * 10000, 30000 and 50000 give i = 2, so the result is a copy of entry 1's string at 40000,
		 * then entry 2, then the new value.
		 */
		protected void appendToBuffer(String val, long timestamp, long systemStamp) {
			// do local history (limited by the live span)
			StringDouble[] data = null;

			// The numeric code plotted for the string is its String.hashCode; the rules below may
			// replace it so that neighbouring entries with different text get distinct codes and
			// repeated text keeps the previous code.
			int code = val.hashCode();
			// Holding mutex while reading stringTineData and tineData means the new array and the
			// code check use one consistent view of both buffers.
			synchronized (mutex) {
				try {
					// Incoming timestamps are in milliseconds and are stored in TINE time;
					// comparisons against the wall clock convert stored values back with toUTC.
					double tineTime = Utilities.toTineTime(timestamp);
					if (stringTineData.length > 1) {
						// Value will be added to data buffer
						long currentTime = System.currentTimeMillis();
						// If even the oldest entry is younger than the cutoff, nothing has left
						// the span, so the new value is appended and the array grows by one.
						if (currentTime - getLiveSpan() < Utilities.toUTC(stringTineData[0].getDoubleValue())) {
							// No point in removing any data. It is still there
							data = new StringDouble[stringTineData.length + 1];
							System.arraycopy(stringTineData, 0, data, 0, stringTineData.length);
							data[data.length - 1] = new StringDouble(val, tineTime);
						} else {
							// Find last relevant timestamp
							int i = 1;
							// Stops at the first entry that is not older than the cutoff; every
							// entry before it is dropped, except that the last of them supplies
							// cutoffValue.
							while ((i < stringTineData.length) && (currentTime - getLiveSpan() >= Utilities.toUTC(stringTineData[i].getDoubleValue()))) {
								i++;
							}
							// The entry before i is the one in effect at the cutoff.
							String cutoffValue = stringTineData[i - 1].getString();
							// When all entries are older than the cutoff, i is stepped back so the
							// newest old entry is still copied after the pinned one. Example:
							// three entries all before the cutoff give i = 3 and cutoffValue from
							// entry 2; then i becomes 2, and the result has length 3: the pinned
							// copy, entry 2, the new value.
							if (i == stringTineData.length) {
								i--;
							}
							// we had a value at stringTineData[i]
							data = new StringDouble[stringTineData.length - i + 2];
							// trend and trace consumers will exactly show what
							// happened:
							// by adding duplicate of the value in effect at the start of the live span.
							System.arraycopy(stringTineData, i, data, 1, stringTineData.length - i);
							// The pinned entry pairs the string in effect at the cutoff with the
							// cutoff time itself, so the start of the live span shows the value
							// that held then.
							data[0] = new StringDouble(cutoffValue, Utilities.toTineTime(currentTime - getLiveSpan()));
							data[data.length - 1] = new StringDouble(val, tineTime);
						}
						// check wether we must use different number:
						if (tineData[0].length > 0) {
							// The new value sits in the last slot, so the slot before it holds the
							// previous newest string.
							String lastVal = data[data.length - 2].getString();
							int lastCode = (int) tineData[1][tineData[0].length - 1];
							// Different strings with equal codes would be drawn as one value, so a
							// code is taken from the string with a suffix. Equal strings whose
							// codes differ, for example after such a suffix was used, reuse the
							// last code.
							if ((code == lastCode) && (!val.equals(lastVal))) {
								// for trend and trace it is needed, that last
								// youngest
								// value is not overwritten with duplicate code
								// (and thus overwritten in time again):
								code = (val + "appendix").hashCode();
							} else if (val.equals(lastVal) && (code != lastCode)) {
								// like in real renderers: only first in a chain
								// will be
								// shown
								code = lastCode;
							}
						}
					} else if (stringTineData.length == 1) {
						// With one stored entry nothing is trimmed; the old entry and the new one
						// form the buffer.
						data = new StringDouble[] { stringTineData[0], new StringDouble(val, tineTime) };

						// check wether we must use different number:
						if (tineData[0].length > 0) {
							String lastVal = stringTineData[0].getString();
							int lastCode = (int) tineData[1][tineData[0].length - 1];
							if ((code == lastCode) && (!val.equals(lastVal))) {
								// for trend and trace it is needed, that last
								// youngest
								// value is not overwritten with duplicate code
								// (and thus overwritten in time again):
								code = (val + "appendix").hashCode();
							} else if (val.equals(lastVal) && (code != lastCode)) {
								// like in real renderers: only first in a chain
								// will be
								// shown
								code = lastCode;
							}
						}
					} else {
						// An empty buffer starts with the new value alone, and its code is used
						// unchanged because there is no previous code.
						data = new StringDouble[] { new StringDouble(val, tineTime) };
					}
				} catch (Exception e) {
					// Any failure while building the buffer is reported and the value is dropped;
					// the return also keeps the null data from reaching the length check below.
					engine.reportException(e);
					return;
				}
			}

			// A buffer larger than bufferLimit is not stored. Live updates are suspended instead
			// and a LiveThread covering the live span is started, unless a load is already running
			// or pending.
			if (data.length > bufferLimit) {
				// suspend updates and read only data from history from the last
				// timestamp and EXTEND this in an automatic way
				if ((getStatus().getStatus() != ChannelStatus.Status.Loading) && (getStatus().getStatus() != ChannelStatus.Status.PendingLoad)) {
					suspend();
					LiveThread th = new LiveThread(getLiveSpan());
					// isThreadExecutor decides whether the thread runs inline on the calling
					// thread or on the engine's executor.
					if (engine.isThreadExecutor()) {
						th.run();
					} else {
						engine.getExecutorService().execute(th);
					}
				}
				return;
			}

			// stringTineData is replaced as a whole array rather than changed in place, which
			// fires the stringTineData property change with the old and new arrays.
			setStringTineDataInternal(data);

			// this also as numeric data
			appendStringValueAsNumber(code, timestamp, systemStamp);

		}

		@SuppressWarnings("unchecked")
		// This cast is checked within the function via isAssignableFrom
		public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
			// Returns this consumer only when the requested type is one of its supertypes;
			// otherwise null.
			if (type.isAssignableFrom(getClass())) {
				return (D) this;
			}
			return null;
		}

		public DataConsumer getDefaultDataConsumer() {
			return this;
		}

		public String getName() {
			return CommonAnnotatedChannel.this.getName();
		}

		public String[] getSupportedCharacteristics() {
			return CommonAnnotatedChannel.this.getSupportedCharacteristics();
		}

		@SuppressWarnings("unchecked")
		public Class<DataConsumer>[] getSupportedConsumerTypes() {
			return new Class[] { StringConsumer.class };
		}

		/**
		 * Characteristics passed to this consumer are ignored.
		 */
		public void setCharacteristics(Map characteristics) {
		}

		/**
		 * Data state updates go to the enclosing channel, so state is handled in one place for
		 * both the numeric and the string path.
		 */
		public void updateDataState(DataState state) {
			CommonAnnotatedChannel.this.updateDataState(state);
		}
	}

	/**
	 * Loaded annotation text keyed by annotation timestamp. The maps are synchronized because
	 * background tasks write them while callers read. Failed loads are stored as N/A and are not
	 * fetched again until an edit or remove clears the entry.
	 */
	private Map<Double, String> annotationCache = Collections.synchronizedMap(new HashMap<Double, String>());
	/**
	 * Same kind of cache, but for context annotations stored under the State property.
	 */
	private Map<Double, String> contextAnnotationCache = Collections.synchronizedMap(new HashMap<Double, String>());
	/**
	 * Starts empty, so the first received value takes the branch of appendToBuffer that creates a
	 * one-entry buffer.
	 */
	private StringDouble[] stringTineData = new StringDouble[0];
	private ChannelStringConsumer stringConsumer;
	private TFormat format;
	/**
	 * annotationTimestamps and annotationActive are read as parallel arrays in ascending time
	 * order by getActiveAnnotationAt and getOffscreenActiveAnnotation.
	 */
	private double[] annotationTimestamps;
	private boolean[] annotationActive;
	private NAME32DBLDBL[] statuses;
	/**
	 * Derived arrays: each is reset to null by its matching setter and rebuilt on demand by its
	 * getter.
	 */
	private double[] annotationSystemStamps;
	private double[] statusData;
	private double[] statusDataSystemStamps;
	private String lastTouchedStringValue;
	private String lastStringReceivedValue;
	private double[] contextAnnotationTimestamps;
	private double[] contextAnnotationSystemStamps;
	private boolean[] contextAnnotationActive;
	/**
	 * Set by setDisplayStartTime; getOffscreenActiveAnnotation searches for active annotations
	 * before this time.
	 */
	private double screenStart;
	/**
	 * Used only in simulation, created on the first startLive and restarted on later calls.
	 */
	private javax.swing.Timer stringTimer;

	protected CommonAnnotatedChannel() {
	}

	protected CommonAnnotatedChannel(DefaultApplicationService<?> engine, ConnectionParameters connectionParameters, HistoryParameters historyParameters, String units, double max, double min,
			String description, int dataDeviceIndex, int dataSubindex) {
		super(engine, connectionParameters, historyParameters, units, max, min, description, dataDeviceIndex, dataSubindex);
	}

	/**
	 * Returns at once with whatever text the cache holds, which may be null, and loads it in the
	 * background; the callback, if not null, gets the text or an error message later. Tasks carry
	 * the connection parameters' hash code as their ID.
	 */
	public AnnotationWrapper getAnnotation(final double target, final AnnotationCallback callback) {
		// Read before scheduling, so the returned wrapper reflects the cache at call time and not
		// the loaded value.
		final String d = annotationCache.get(new Double(target));
		engine.getDismissableExecutorService().execute(new RunnableWithID() {
			public int getID() {
				return getConnectionParameters().hashCode();
			}

			public void run() {
				// The cache is checked again inside the task because another task may have loaded
				// the same timestamp in the meantime.
				String d = annotationCache.get(new Double(target));
				if (d == null) {
					String[] data = new String[1];
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					String error = null;
					try {
						if (engine.isSimulated()) {
							d = "My super annotation";
						} else {
							// A return value of 0 means success; any other value is an error code
							// turned into text by TErrorList, and the annotation shows as N/A.
							int i = THistory.getAnnotation(context, property, target, data, 2000);
							if (i == 0) {
								d = data[0];
							} else {
								d = "N/A";
								error = "Could not load annotation for " + context + "/" + property + " at " + target + ".\n" + TErrorList.getErrorString(i);
							}
						}
					} catch (Exception e) {
						d = "N/A";
						error = "Could not load annotation for " + context + "/" + property + " at " + target + ".\n" + e.getMessage();
					}
					// The result is cached even when it is N/A, so repeated requests for a failing
					// timestamp do not hit the history server again.
					annotationCache.put(new Double(target), d);
					if (callback != null) {
						callback.annotationLoaded(CommonAnnotatedChannel.this, target, d, error);
					}
				} else {
					if (callback != null) {
						callback.annotationLoaded(CommonAnnotatedChannel.this, target, d, null);
					}
				}
			}
		});
		return new AnnotationWrapper(d, target);
	}

	/**
	 * Like getAnnotation, the callback here may be null.
	 */
	public AnnotationWrapper getContextAnnotation(final double target, final AnnotationCallback callback) {
		final String d = contextAnnotationCache.get(new Double(target));
		engine.getDismissableExecutorService().execute(new RunnableWithID() {
			public int getID() {
				return getConnectionParameters().hashCode();
			}

			public void run() {
				String d = contextAnnotationCache.get(new Double(target));
				if (d == null) {
					String[] data = new String[1];
					String context = getHistoryParameters().getHistoryContext();
					// Context annotations live under the fixed property State of the history
					// context, not under the channel's history property.
					String property = "State";
					String error = null;
					try {
						if (engine.isSimulated()) {
							d = "My super annotation";
						} else {
							int i = THistory.getAnnotation(context, property, target, data, 2000);
							if (i == 0) {
								d = data[0];
							} else {
								d = "N/A";
								error = "Could not load annotation for context " + context + " at " + target + ".\n" + TErrorList.getErrorString(i);
							}
						}
					} catch (Exception e) {
						d = "N/A";
						error = "Could not load annotation for context " + context + " at " + target + ".\n" + e.getMessage();
					}
					contextAnnotationCache.put(new Double(target), d);
					if (callback != null) {
						callback.annotationLoaded(CommonAnnotatedChannel.this, target, d, error);
					}
				} else {
					if (callback != null) {
						callback.annotationLoaded(CommonAnnotatedChannel.this, target, d, null);
					}
				}
			}
		});
		return new AnnotationWrapper(d, target);
	}

	/**
	 * The annotation is placed at the last touched x value, read on the caller's thread before the
	 * task runs. Unlike getAnnotation, the callback is used without a null check on failure.
	 */
	public void addAnnotation(final String data, final boolean active, final AnnotationCallback callback) {
		final double timestamp = getLastTouchedXValue();
		engine.getExecutorService().execute(new Runnable() {
			public void run() {
				try {
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					int i = THistory.setAnnotation(context, property, timestamp, data, active, 2000);
					if (i != 0) {
						callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for " + getName() + ".\n" + TErrorList.getErrorString(i));
					} else {
						// On success the whole channel is reloaded through the engine rather than
						// updating the cache.
						reloadChannel(false);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for " + getName() + ".\n" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Callers pass true after context annotation changes and false otherwise; this implementation
	 * reloads in the same way for both.
	 */
	protected void reloadChannel(boolean reloadAfterContextAnnotationChanges) {
		engine.reloadChannels(new TrendChannel[] { this });
	}

	public void editAnnotation(final double timestamp, final String data, final boolean active, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {
			public void run() {
				try {
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					int i = THistory.setAnnotation(context, property, timestamp, data, active, 2000);
					if (i != 0) {
						callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for " + getName() + ".\n" + TErrorList.getErrorString(i));
					} else {
						// The cached text for this timestamp is dropped only after the store
						// succeeds, so a failed edit keeps showing the old text.
						annotationCache.remove(new Double(timestamp));
						reloadChannel(false);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for " + getName() + ".\n" + e.getMessage());
				}
			}
		});
	}

	public void removeAnnotation(final double annotationTimestamp, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {
			public void run() {
				try {
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					// Removal stores an empty string through the setAnnotation overload that takes
					// no active flag.
					int i = THistory.setAnnotation(context, property, annotationTimestamp, "", 2000);
					if (i != 0) {
						callback.annotationStoreError(CommonAnnotatedChannel.this, annotationTimestamp,
								"Could not remove annotation for " + getName() + ".\n" + TErrorList.getErrorString(i));
					} else {
						annotationCache.remove(new Double(annotationTimestamp));
						reloadChannel(false);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, annotationTimestamp, "Could not remove annotation for " + getName() + ".\n" + e.getMessage());
				}
			}
		});
	}

	public void addContextAnnotation(final String context, final String data, final boolean active, final AnnotationCallback callback) {
		final double timestamp = getLastTouchedXValue();
		engine.getExecutorService().execute(new Runnable() {
			public void run() {
				String c = context;
				// A null context falls back to the channel's history context, and error messages
				// name the context actually used.
				if (c == null) {
					c = getHistoryParameters().getHistoryContext();
				}
				try {
					String property = "State";
					int i = THistory.setAnnotation(c, property, timestamp, data, active, 2000);
					if (i != 0) {
						callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for context " + c + ".\n" + TErrorList.getErrorString(i));
					} else {
						reloadChannel(true);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for context " + c + ".\n" + e.getMessage());
				}
			}
		});
	}

	public void removeContextAnnotation(final double annotationTimestamp, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {
			public void run() {
				String context = getHistoryParameters().getHistoryContext();
				try {
					String property = "State";
					int i = THistory.setAnnotation(context, property, annotationTimestamp, "", 2000);
					if (i != 0) {
						callback.annotationStoreError(CommonAnnotatedChannel.this, annotationTimestamp,
								"Could not remove annotation for context " + context + ".\n" + TErrorList.getErrorString(i));
					} else {
						contextAnnotationCache.remove(new Double(annotationTimestamp));
						reloadChannel(true);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, annotationTimestamp,
							"Could not remove annotation for context " + context + ".\n" + e.getMessage());
				}
			}
		});
	}

	public void editContextAnnotation(final double timestamp, final String data, final boolean active, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {
			public void run() {
				String context = getHistoryParameters().getHistoryContext();
				try {
					String property = "State";
					int i = THistory.setAnnotation(context, property, timestamp, data, active, 2000);
					if (i != 0) {
						callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for context " + context + ".\n" + TErrorList.getErrorString(i));
					} else {
						contextAnnotationCache.remove(new Double(timestamp));
						reloadChannel(true);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for context " + context + ".\n" + e.getMessage());
				}
			}
		});
	}

	/**
	 * The array is kept by reference; the getters take each entry's d2val as its timestamp.
	 */
	public void setStatuses(NAME32DBLDBL[] statuses) {
		this.statuses = statuses;
		// Reset the derived status timestamps
		statusData = null;
		statusDataSystemStamps = null;
	}

	public NAME32DBLDBL[] getStatuses() {
		return statuses;
	}

	public void setAnnotationTimestamps(double[] timestamps) {
		this.annotationTimestamps = timestamps;
		annotationSystemStamps = null;
	}

	public double[] getAnnotationTimestamps() {
		return annotationTimestamps;
	}

	public void setAnnotationActive(boolean[] active) {
		annotationActive = active;
	}

	public boolean[] getAnnotationActive() {
		return annotationActive;
	}

	/**
	 * Scans from newest to oldest and returns the newest active annotation before the display
	 * start, or NaN if there is none. Example: timestamps 10, 20, 30 with active true, false, true
	 * and screenStart 25 skip 30 (not before 25) and 20 (inactive), then return 10.
	 */
	public double getOffscreenActiveAnnotation() {
		double start = screenStart;
		if (annotationActive != null) {
			for (int i = annotationActive.length - 1; i > -1; i--) {
				if ((annotationActive[i]) && (annotationTimestamps[i] < start)) {
					return annotationTimestamps[i];
				}
			}
		}
		return Double.NaN;
	}

	public void setContextAnnotationActive(boolean[] active) {
		this.contextAnnotationActive = active;
	}

	public boolean[] getContextAnnotationActive() {
		return contextAnnotationActive;
	}

	/**
	 * Built once from statuses and reused until setStatuses clears it.
	 */
	public double[] getStatusTimestamps() {
		if (statuses == null) {
			return null;
		}	
		if (statusData == null) {
			statusData = new double[statuses.length];
			for (int i = 0; i < statusData.length; i++) {
				statusData[i] = statuses[i].d2val; // status timestamp
			}
		}
		return statusData;
	}

	/*
	 * Maps each annotation timestamp onto the system stamp of the data
	 * interval that contains it.
	 */
	public double[] getAnnotationSystemStamps() {
		if (annotationTimestamps == null) {
			return null;
		}
		if (systemStamps == null) {
			return null;
		}
		// Computed on the first call that finds systemStamps non-empty, and then kept until new
		// annotation timestamps are set.
		if (annotationSystemStamps == null && systemStamps.length > 0) {
			annotationSystemStamps = new double[annotationTimestamps.length];
			int k = 0; // index into the data timestamps
			for (int i = 0; i < annotationSystemStamps.length; i++) {
				// k only moves forward, so annotation timestamps are taken in ascending order.
				// Each one maps to the interval whose ends enclose it, both ends inclusive, or to
				// the last data index if no interval does. Example: data times 0, 10, 20 and
				// annotations 5 and 15 give the system stamps at indices 0 and 1; an annotation
				// exactly at 10 takes index 0.
				while (k < tineData[0].length - 1 && !(tineData[0][k] <= annotationTimestamps[i] && tineData[0][k + 1] >= annotationTimestamps[i])) {
					k++;
				}
				annotationSystemStamps[i] = systemStamps[k];
			}
		}
		return annotationSystemStamps;
	}

	public double[] getContextAnnotationSystemStamps() {
		if (contextAnnotationTimestamps == null) {
			return null;
		}
		if (systemStamps == null) {
			return null;
		}
		// Same forward walk as getAnnotationSystemStamps, applied to the context annotation
		// timestamps; it stays null while systemStamps is empty.
		if (contextAnnotationSystemStamps == null && systemStamps.length > 0) {
			contextAnnotationSystemStamps = new double[contextAnnotationTimestamps.length];
			int k = 0; // index into the data timestamps
			for (int i = 0; i < contextAnnotationSystemStamps.length; i++) {
				while (k < tineData[0].length - 1 && !(tineData[0][k] <= contextAnnotationTimestamps[i] && tineData[0][k + 1] >= contextAnnotationTimestamps[i])) {
					k++;
				}
				contextAnnotationSystemStamps[i] = systemStamps[k];
			}
		}
		return contextAnnotationSystemStamps;
	}

	@Override
	public double[] getStatusSystemStamps() {
		if (statuses == null) {
			return null;
		}
		if (systemStamps == null) {
			return null;
		}
		// Same forward walk, matching each status by its d2val timestamp.
		if (statusDataSystemStamps == null && systemStamps.length > 0) {
			statusDataSystemStamps = new double[statuses.length];
			int k = 0; // index into the data timestamps
			for (int i = 0; i < statusDataSystemStamps.length; i++) {
				while (k < tineData[0].length - 1 && !(tineData[0][k] <= statuses[i].d2val && tineData[0][k + 1] >= statuses[i].d2val)) {
					k++;
				}
				statusDataSystemStamps[i] = systemStamps[k];
			}
		}
		return statusDataSystemStamps;
	}

	public void setContextAnnotationTimestamps(double[] timestamps) {
		this.contextAnnotationTimestamps = timestamps;
		contextAnnotationSystemStamps = null;
	}

	public double[] getContextAnnotationTimestamps() {
		return contextAnnotationTimestamps;
	}

	public boolean isTextType() {
		// Text handling depends only on the format taken from the dataFormat characteristic; until
		// one arrives, the channel is treated as numeric.
		if (format == null) {
			return false;
		}
		return ((format.getValue() == 9) || (format.getValue() == 13) || (format.getValue() == 36) || (format.getValue() == 19) || (format.getValue() == 57) || (format.getValue() == 4));
	}

	public TFormat getFormat() {
		return format;
	}

	/**
	 * Replaces the whole string history and rebuilds the numeric buffer from it, with x values
	 * copied and codes made by the character-sum helper rather than String.hashCode.
	 */
	public void setStringTineData(StringDouble[] values) {
		// stringTineData is assigned here and again before setTineData; each call fires a
		// stringTineData property change.
		setStringTineDataInternal(values);
		/* trend and trace objects create their own trend buffer of STRINGS */
		double[][] d = new double[2][values.length];
		if (values.length > 0) {
			// The first entry has no predecessor, so its code is taken without the collision
			// rules.
			d[0][0] = values[0].getDoubleValue();
			d[1][0] = hashCode(values[0].getString());
		}
		for (int i = 1; i < values.length; i++) {
			d[0][i] = values[i].getDoubleValue();
			d[1][i] = hashCode(values[i].getString());
			// Example: "ab" followed by "ba" both sum to 195, so "ba" gets the sum of "baappendix"
			// instead; a repeated "ab" keeps the code of the entry before it.
			if ((d[1][i] == d[1][i - 1]) && (!values[i].getString().equals(values[i - 1].getString()))) {
				// for trend and trace it is needed, that last youngest
				// value is not overwritten with duplicate code
				// (and thus overwritten in time again):
				d[1][i] = hashCode(values[i].getString() + "appendix");
			} else if (values[i].getString().equals(values[i - 1].getString()) && (d[1][i] != d[1][i - 1])) {
				// like in real renderers: only first in a chain will be
				// shown
				d[1][i] = d[1][i - 1];
			}
		}

		setStringTineDataInternal(values);
		setTineData(d);
	}

	/**
	 * Anagrams get equal values, which is why setStringTineData checks neighbouring codes for
	 * collisions.
	 */
	private double hashCode(String value) {
		// sum of the character codes
		char[] val = value.toCharArray();
		double h = 0;
		for (int i = 0; i < val.length; i++) {
			h = h + val[i];
		}
		return h;
	}

	/**
	 * Stores the given array without copying it and notifies listeners with the old and new
	 * arrays.
	 */
	protected void setStringTineDataInternal(StringDouble[] values) {
		StringDouble[] oldValue = stringTineData;
		stringTineData = values;
		firePropertyChange("stringTineData", oldValue, stringTineData);
	}

	public StringDouble[] getStringTineData() {
		return stringTineData;
	}

	private void setLastTouchedStringValue(String val) {
		// Unchanged values fire no event, so repeated mouse moves within one entry stay quiet.
		if (lastTouchedStringValue != null && lastTouchedStringValue.equals(val)) {
			return;
		}
		String oldValue = lastTouchedStringValue;
		lastTouchedStringValue = val;
		firePropertyChange("lastTouchedStringValue", oldValue, lastTouchedStringValue);
	}

	public String getLastTouchedStringValue() {
		// Until a value is touched, this defaults to the oldest stored string.
		if ((lastTouchedStringValue == null) && (stringTineData != null) && (stringTineData.length > 0)) {
			lastTouchedStringValue = stringTineData[0].getString();
		}
		return lastTouchedStringValue;
	}

	public String getLastReceivedStringValue() {
		return lastStringReceivedValue;
	}

	public void updateTouchedValue(double value) {

		// Picks the string in effect at x. Before the first entry it gives the first string, and
		// at or after the last entry it gives the last string; otherwise it gives the entry whose
		// interval contains x. Example: entries "A" at 10 and "B" at 20: x = 15 gives "A", and x =
		// 20 gives "B".
		if (isTextType()) {
			if (stringTineData == null || stringTineData.length == 0) {
				return;
			}
			if (isDestroyed()) {
				return;
			}
			int n = stringTineData.length;
			if (value <= stringTineData[0].getDoubleValue()) {
				setLastTouchedStringValue(stringTineData[0].getString());
				return;
			}
			if (value >= stringTineData[n - 1].getDoubleValue()) {
				// trivial case ...
				setLastTouchedStringValue(stringTineData[n - 1].getString());
				return;
			}
			for (int i = 0; i < n - 1; i++) {
				if (stringTineData[i].getDoubleValue() <= value && stringTineData[i + 1].getDoubleValue() >= value) {
					setLastTouchedStringValue(stringTineData[i].getString());
					return;
				}
			}
		} else {
			// For number types the base class handles the touched value
			super.updateTouchedValue(value);
		}

	}

	public void setCharacteristics(Map<String, Object> ch) {
		Object o = ch.get("dataFormat");
		if (o != null) {
			// The format is stored before isTextType is checked, so a text format in this call
			// already applies to the range override below.
			format = (TFormat) o; // we check for text types from now on
		}
		if (isTextType()) {
			// set some values so that the current minimum/maximum display
			// will always use the full range for TEXT data
			ch.put("maximum", 10000F);
			ch.put("minimum", -10000F);
		}
		super.setCharacteristics(ch);
	}

	public boolean hasData() {
		// A text channel can have string entries while the numeric buffer is still empty, so
		// either one counts.
		return super.hasData() || (stringTineData != null && stringTineData.length > 0);
	}

	private TineStringConsumer getStringConsumer() {
		// Created once and reused, so stopLive removes the same consumer instance that startLive
		// added.
		if (stringConsumer == null) {
			stringConsumer = new ChannelStringConsumer();
		}
		return stringConsumer;
	}

	/**
	 * The superclass starts first. For text types the channel itself is then taken off the data
	 * source and the string consumer added, so live values arrive as strings; in simulation a
	 * Swing timer supplies a random text value every 2000 ms instead.
	 */
	protected synchronized void startLive() {
		if (isDestroyed()) {
			return;
		}
		super.startLive();
		if (isTextType()) {
			if (engine.isSimulated()) {
				if (stringTimer == null) {
					stringTimer = new javax.swing.Timer(2000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							String data = "Val: " + Math.random() * 10 + 20;
							try {
								long l = System.currentTimeMillis();
								((ChannelStringConsumer) getStringConsumer()).updateValue(l, l, l, data);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
				stringTimer.start();
			} else {
				try {
					dataSource.removeConsumer(this);
					dataSource.addConsumer(getStringConsumer());
				} catch (Exception e) {
					engine.reportException(e);
				}
			}
		}
	}

	protected synchronized void stopLive() {
		// Reverses startLive for text types before stopping the superclass.
		if (isTextType()) {
			if (engine.isSimulated()) {
				if (stringTimer != null) {
					stringTimer.stop();
				}
			} else {
				if (dataSource != null) {
					dataSource.removeConsumer(getStringConsumer());
				}
			}
		}
		super.stopLive();
	}

	/**
	 * The inner consumer declares its own appendToBuffer, which hides the outer overloads by name,
	 * so it reaches the numeric superclass buffer through this helper.
	 */
	private void appendStringValueAsNumber(double val, long timestamp, long systemStamp) {

		super.appendToBuffer(val, timestamp, systemStamp);
	}

	public void setDisplayStartTime(double screenStart) {
		this.screenStart = screenStart;
	}
	
	/**
	 * Channel annotations come first; context annotations are searched only when no channel
	 * annotation applies. An annotation applies if it is active and the time falls from its
	 * timestamp up to, but not including, the next one; the newest applies to any later time.
	 * Example: timestamps 10, 20, 30 with active true, false, true and time 25 find the inactive
	 * entry 20 and so return no channel annotation.
	 */
	public AnnotationWrapper getActiveAnnotationAt(double timestamp) {
		// Search the sorted arrays from the rear side:
		// the last active annotation before the given time wins.
		double annotation = Double.NaN;
		boolean context = false;
		if (annotationActive != null) {
			int length = annotationTimestamps.length - 1;
			if (timestamp > annotationTimestamps[length] && annotationActive[length]) {
				annotation = annotationTimestamps[length];
			} else {
				for (int i = length - 1; i > -1; i--) {
					if (annotationActive[i] && annotationTimestamps[i] <= timestamp && annotationTimestamps[i + 1] > timestamp) {
						annotation = annotationTimestamps[i];
						break;
					}
				}
			}
		}

		if (Double.isNaN(annotation) && contextAnnotationActive != null) {
			// no active entry found:
			// Also take state annotation into account:
			int length = contextAnnotationTimestamps.length - 1;
			if (timestamp > contextAnnotationTimestamps[length] && contextAnnotationActive[length]) {
				annotation = contextAnnotationTimestamps[length];
			} else {
				for (int i = length - 1; i > -1; i--) {
					if (contextAnnotationActive[i] && contextAnnotationTimestamps[i] <= timestamp && contextAnnotationTimestamps[i + 1] > timestamp) {
						annotation = contextAnnotationTimestamps[i];
						break;
					}
				}
			}
			// context is true only when the match came from the context arrays, so the text is
			// loaded from the matching cache and property.
			context = !Double.isNaN(annotation);
		}

		if (Double.isNaN(annotation)) {
			return null;
		}	
		
		// The lookup schedules a background load with no callback and returns the text cached at
		// this moment, which may be null inside the wrapper.
		AnnotationWrapper d = context ? getContextAnnotation(annotation, null) : getAnnotation(annotation, null);
		if (d == null) {
			return new AnnotationWrapper("Loading...", 0);
		} else {
			return d;
		}
	}

}
