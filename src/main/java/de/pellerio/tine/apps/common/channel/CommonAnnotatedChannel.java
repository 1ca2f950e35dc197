/*
 * Keeps a trend channel whose samples may be text and that carries history annotations, context
 * annotations and status markers alongside its numeric series. Each text sample is stored twice:
 * as a string/time pair in the string buffer, and as an integer code in the inherited numeric
 * buffer, so the inherited plotting and touch logic still work. Annotation reads return the cached
 * text at once and load the real text on a background executor, reporting to an optional callback.
 * Annotation writes go through THistory on the executor and then reload the channel. Derived
 * arrays such as system-stamp lookups are built lazily and cleared whenever their source array is
 * replaced.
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
import java.util.Optional;

import javax.swing.Timer;

/**
 * This is the base class of the annotated channel.
 * 
 * @see TrendChannel
 * @see AnnotatedChannel
 */
public abstract class CommonAnnotatedChannel extends CommonTrendChannel implements
		AnnotatedChannel, StringTrendChannel {

	/**
	 * Status entries set from outside; each entry's d2val is used as its timestamp by the status
	 * getters.
	 */
	private NAME32DBLDBL[] statuses;
	private double[] annotationTimestamps;
	private boolean[] annotationActive;
	/**
	 * Lazily filled by getAnnotationSystemStamps and reset to null whenever the annotation
	 * timestamps are replaced.
	 */
	private double[] annotationSystemStamps;
	/**
	 * Cache of each status entry's d2val, built on first use and dropped by setStatuses;
	 * statusDataSystemStamps follows the same rule.
	 */
	private double[] statusData;
	private double[] statusDataSystemStamps;

	/**
	 * Receives live text updates while a text-type channel is live, and also the simulated values
	 * from the string timer. It records the latest value and its stamps, fires property changes,
	 * and then appends the value to both buffers.
	 */
	private class ChannelStringConsumer implements TineStringConsumer {
		@Override
		public void updateValue(long timestamp, long systemstamp, long userstamp, String value) throws CommonException {
			// Updates that arrive after the channel is destroyed are dropped before any state or
			// listener is touched.
			if (isDestroyed()) {
				return;
			}

			String oldValue = lastStringReceivedValue;
			long oldTimestamp = lastTimeStamp;
			lastStringReceivedValue = value;
			lastTimeStamp = timestamp;
			lastSystemstamp = systemstamp;
			firePropertyChange("lastStringReceivedValue",
					oldValue, lastStringReceivedValue);
			firePropertyChange(
					"lastReceivedTimestamp", oldTimestamp,
					lastTimeStamp);
			appendToBuffer(value, timestamp, systemstamp);
		}

		/**
		 * Builds a new string buffer limited to the live span, and works out the integer code that
		 * stands for the string in the numeric series. The first sample in the buffer is the
		 * oldest one. When the oldest sample is still inside the window, the new value is just
		 * appended. Otherwise older samples are cut off and a synthetic sample is placed at the
		 * window start. The buffer is only replaced if the result fits bufferLimit; otherwise a
		 * full live reload is started.
		 */
		protected void appendToBuffer(String val, long timestamp, long systemStamp) {
			StringDouble[] data = null;
			// The string's own hash is the default code; it may be adjusted below so the plotted
			// line changes exactly when the text changes.
			int code = val.hashCode();
			synchronized (mutex) {
				try {
					double tineTime = Utilities.toTineTime(timestamp);
					// With two or more samples the window logic applies. With one sample there is
					// nothing to trim, and an empty buffer simply starts with the new value.
					if (stringTineData.length > 1) {
						long currentTime = System.currentTimeMillis();
						if (currentTime - getLiveSpan() < Utilities
								.toUTC(stringTineData[0].getDoubleValue())) {
							data = new StringDouble[stringTineData.length + 1];
							System.arraycopy(stringTineData, 0, data, 0,
									stringTineData.length);
							data[data.length - 1] = new StringDouble(val,
									tineTime);
						} else {
							// Finds the first sample that lies inside the window. Example: with
							// samples at t0..t4 and the window start between t1 and t2, the loop
							// stops at i = 2. If no sample is inside, i ends at the last index.
							int i = 1;
							for (; i < stringTineData.length; i++) {
								if (currentTime - getLiveSpan() >= Utilities
										.toUTC(stringTineData[i]
												.getDoubleValue())) {
									continue;
								}
								break;
							}
							if (i == stringTineData.length) {
								i--;
							}
							// The size is the kept samples (n - i), plus one slot for the
							// window-start sample and one for the new value. In the example above,
							// 5 - 2 + 2 = 5 slots.
							data = new StringDouble[stringTineData.length - i
									+ 2];
							System.arraycopy(stringTineData, i, data, 1,
									stringTineData.length - i);
							// The window-start sample carries the string that was in effect at the
							// window start. If sample i is already inside the window, that is
							// sample i - 1; in the example, the string of t1, stamped at the
							// window start.
							data[0] = new StringDouble(stringTineData[currentTime
									- getLiveSpan() < Utilities.toUTC(stringTineData[i]
									.getDoubleValue()) ? i - 1 : i]
									.getString(), Utilities
									.toTineTime(currentTime - getLiveSpan()));
							data[data.length - 1] = new StringDouble(val,
									tineTime);
						}

						// The previous code is the last entry of the numeric series' second row. A
						// different string that happens to have the same code gets a changed code
						// so the plot shows a step. An equal string whose code differs, for
						// example one assigned by setStringTineData, reuses the last code so the
						// line stays flat.
						if (tineData[0].length > 0) {
							String lastVal = data[data.length - 2].getString();
							// data.length - 2 is the sample just before the new value, so lastVal
							// is the previously shown string.
							int lastCode = (int) tineData[1][tineData[0].length - 1];
							// string is different but they have the same code
							if (code == lastCode && !val.equals(lastVal)) {
								code = (val + "appendix").hashCode();
							} else if (val.equals(lastVal) && code != lastCode) {
								code = lastCode;
							}
						}
					} else if (stringTineData.length == 1) {
						data = new StringDouble[2];
						data[0] = stringTineData[0];
						data[1] = new StringDouble(val, tineTime);

						if (tineData[0].length > 0) {
							String lastVal = stringTineData[0].getString();
							int lastCode = (int) tineData[1][tineData[0].length - 1];
							// string is different but they have the same code
							if (code == lastCode && !val.equals(lastVal)) {
								code = (val + "appendix").hashCode();
							} else if (val.equals(lastVal) && code != lastCode) {
								code = lastCode;
							}
						}
					} else {
						data = new StringDouble[1];
						data[0] = new StringDouble(val, tineTime);
					}
				} catch (Exception e) {
					// Any failure while building the buffer is reported and the update is dropped;
					// data is never used as null below.
					engine.reportException(e);
					return;
				}
			}

			// Past the limit the new value is not stored. Unless a load is already running or
			// pending, live updates are suspended and a LiveThread refetches the live span, either
			// inline or on the executor service depending on the engine.
			if (data.length > bufferLimit) {
				if (getStatus().getStatus() != ChannelStatus.Status.Loading
						&& getStatus().getStatus() != ChannelStatus.Status.PendingLoad) {
					suspend();

					LiveThread th = new LiveThread(getLiveSpan());
					if (engine.isThreadExecutor()) {
						th.run();
					} else {
						engine.getExecutorService().execute(th);
					}
				}
			} else {
				// Both buffers are updated here, the string buffer first, so the string and
				// numeric series grow together.
				setStringTineDataInternal(data);
				appendStringValueAsNumber(code, timestamp, systemStamp);
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
			// Returns this consumer only when the requested type is a supertype of, or equal to,
			// its own class; otherwise the caller gets null.
			if (type.isAssignableFrom(getClass())) {
				return (D)this;
			}
			return null;
		}
		
		@Override
		public DataConsumer getDefaultDataConsumer() {
			return this;
		}

		@Override
		public String getName() {
			return CommonAnnotatedChannel.this.getName();
		}

		@Override
		public String[] getSupportedCharacteristics() {
			return CommonAnnotatedChannel.this.getSupportedCharacteristics();
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public Class<DataConsumer>[] getSupportedConsumerTypes() {
			return new Class[] { StringConsumer.class };
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public void setCharacteristics(Map characteristics) { }

		@Override
		public void updateDataState(DataState state) {
			CommonAnnotatedChannel.this.updateDataState(state);
		}

	}

	/**
	 * Keyed by annotation timestamp. It also stores "N/A" after a failed load, so a failed
	 * timestamp is not fetched again until an edit or removal clears its entry.
	 */
	private Map<Double, String> annotationCache = Collections.synchronizedMap(new HashMap<Double, String>()); // annotation
																				// cache
																				// for
																				// faster
																				// access
	private Map<Double, String> contextAnnotationCache = Collections.synchronizedMap(new HashMap<Double, String>()); // annotation
																						// cache
																						// for
																						// faster
																						// access
	private StringDouble[] stringTineData = new StringDouble[0];
	private ChannelStringConsumer stringConsumer;
	private TFormat format;
	private String lastTouchedStringValue;
	private String lastStringReceivedValue;

	private double[] contextAnnotationTimestamps;
	private double[] contextAnnotationSystemStamps;
	private boolean[] contextAnnotationActive;

	/**
	 * Left edge of the displayed time range, set by setDisplayStartTime and used by
	 * getOffscreenActiveAnnotation.
	 */
	private double screenStart;
	/**
	 * Created once, the first time a simulated text channel goes live, and restarted or stopped by
	 * startLive and stopLive.
	 */
	private Timer stringTimer;

	protected CommonAnnotatedChannel() {
		;
	}

	protected CommonAnnotatedChannel(DefaultApplicationService<?> engine,
			ConnectionParameters connectionParameters, HistoryParameters historyParameters,
			String units, double max, double min, String description,
			int dataDeviceIndex, int dataSubindex) {

		super(engine, connectionParameters, historyParameters, units, max, min, description,
				dataDeviceIndex, dataSubindex);
	}

	@Override
	public AnnotationWrapper getAnnotation(final double target, final AnnotationCallback callback) {
		// The wrapper returned here holds whatever was cached at call time, which may be null; the
		// up-to-date text reaches the caller only through the callback.
		String d = annotationCache.get(new Double(target));
		// Each task reports the connection parameters' hash as its ID, so tasks of channels with
		// equal connection parameters share an ID on the dismissable executor.
		engine.getDismissableExecutorService().execute(new RunnableWithID() {
			@Override
			public int getID() {
				return getConnectionParameters().hashCode();
			}

			@Override
			public void run() {
				// The cache is checked again inside the task because an earlier task may have
				// filled it since the call was made.
				String d = annotationCache.get(new Double(target));
				if (d == null) {
					String[] data = new String[1];
					// read the annotation from the context
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					String error = null;
					try {
						if (engine.isSimulated()) {
							d = "My super annotation";
						} else {
							// The call waits up to 2000, in the THistory time unit; a non-zero
							// return is an error code that TErrorList turns into text.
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
					// The result is cached even when it is "N/A", and the callback then receives
					// the error text, or null on success.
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
	 * Same pattern as getAnnotation, but the cache is separate. The callback may be null.
	 */
	@Override
	public AnnotationWrapper getContextAnnotation(final double target, final AnnotationCallback callback) {
		String d = contextAnnotationCache.get(new Double(target));

		engine.getDismissableExecutorService().execute(new RunnableWithID() {
			@Override
			public int getID() {
				return getConnectionParameters().hashCode();
			}

			@Override
			public void run() {
				String d = contextAnnotationCache.get(new Double(target));

				if (d == null) {
					String[] data = new String[1];
					// read the annotation from the context
					String context = getHistoryParameters().getHistoryContext();
					String property = "State"; // context annotations are stored under this property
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

	@Override
	public void addAnnotation(final String data, final boolean active, final AnnotationCallback callback) {
		// The annotation is placed at the x value last touched on the chart, captured now rather
		// than when the task runs.
		final double timestamp = getLastTouchedXValue();
		engine.getExecutorService().execute(
				new Runnable() {

					@Override
					public void run() {
						try {
							String context = getHistoryParameters().getHistoryContext();
							String property = getHistoryParameters().getHistoryProperty();
							// Unlike editAnnotation, no cache entry is removed here, because a new
							// timestamp normally has none; after a successful store the task waits
							// one second before reloading the channel.
							int i = THistory.setAnnotation(context, property, timestamp, data, active, 2000);
							if (i != 0) {
								// The callback is dereferenced on both failure paths, so callers
								// of the store, edit and remove methods must pass a non-null
								// callback.
								callback.annotationStoreError(
										CommonAnnotatedChannel.this,
										timestamp,
										"Could not store annotation for "
												+ getName()
												+ ".\n"
												+ TErrorList.getErrorString(i));
							} else {
								// wait for 1 second
								Thread.sleep(1000L);
								reloadChannel(false);
							}

						} catch (Exception e) {
							callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for "
									+ getName()
									+ ".\n"
									+ e.getMessage());
						}
					}

				});
	}

	/**
	 * The flag tells whether context annotations changed; this implementation ignores it and
	 * reloads only this channel through the engine.
	 */
	protected void reloadChannel(boolean reloadAfterContextAnnotationChanges) {
		engine.reloadChannels(new TrendChannel[] { this });
	}

	@Override
	public void editAnnotation(final double timestamp, final String data, final boolean active, final AnnotationCallback callback) {

		engine.getExecutorService().execute(new Runnable() {

			@Override
			public void run() {
				try {
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					int i = THistory.setAnnotation(context, property, timestamp, data, active, 2000);
					if (i != 0) {
						callback.annotationStoreError(
								CommonAnnotatedChannel.this,
								timestamp,
								"Could not store annotation for "
										+ getName()
										+ ".\n"
										+ TErrorList.getErrorString(i));
					} else {
						// Dropping the cached text after a successful store makes the next
						// getAnnotation fetch the edited text.
						annotationCache.remove(new Double(timestamp));
						reloadChannel(false);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for " + getName() + ".\n"
							+ e.getMessage());
				}
			}

		});
	}

	@Override
	public void removeAnnotation(final double annotationTimestamp, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {

			@Override
			public void run() {
				try {
					String context = getHistoryParameters().getHistoryContext();
					String property = getHistoryParameters().getHistoryProperty();
					// Removal is done by storing an empty text at the same timestamp, using the
					// THistory overload without the active flag.
					int i = THistory.setAnnotation(context, property, annotationTimestamp, "", 2000);
					if (i != 0) {
						callback.annotationStoreError(
								CommonAnnotatedChannel.this,
								annotationTimestamp,
								"Could not remove annotation for "
										+ getName()
										+ ".\n"
										+ TErrorList.getErrorString(i));
					} else {
						annotationCache.remove(new Double(annotationTimestamp));
						reloadChannel(false);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, annotationTimestamp, "Could not remove annotation for " + getName()
							+ ".\n"
							+ e.getMessage());
				}
			}

		});
	}

	@Override
	public void addContextAnnotation(final String context, final String data, final boolean active, final AnnotationCallback callback) {
		final double timestamp = getLastTouchedXValue();

		engine.getExecutorService().execute(
				new Runnable() {

					@Override
					public void run() {
						// A null context falls back to the channel's own history context, and that
						// resolved name is also used in error messages.
						String c = context;
						if (c == null) {
							c = getHistoryParameters().getHistoryContext();
						}
						try {
							// Context annotations are always stored under the property "State",
							// matching what getContextAnnotation reads.
							String property = "State"; // this is how it should
														// be stored
							int i = THistory.setAnnotation(c, property, timestamp, data, active, 2000);
							if (i != 0) {
								callback.annotationStoreError(
										CommonAnnotatedChannel.this,
										timestamp,
										"Could not store annotation for context "
												+ c
												+ ".\n"
												+ TErrorList.getErrorString(i));
							} else {
								reloadChannel(true);
							}

						} catch (Exception e) {
							callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for context " + c
									+ ".\n"
									+ e.getMessage());
						}
					}

				});
	}

	@Override
	public void removeContextAnnotation(final double annotationTimestamp, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {

			@Override
			public void run() {
				String context = getHistoryParameters().getHistoryContext();
				try {
					String property = "State"; // that's how it should be
					int i = THistory.setAnnotation(context, property, annotationTimestamp, "", 2000);
					if (i != 0) {
						callback.annotationStoreError(
								CommonAnnotatedChannel.this,
								annotationTimestamp,
								"Could not remove annotation for context "
										+ context
										+ ".\n"
										+ TErrorList.getErrorString(i));
					} else {
						contextAnnotationCache.remove(new Double(
								annotationTimestamp));
						reloadChannel(true);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, annotationTimestamp, "Could not remove annotation for context "
							+ context + ".\n" + e.getMessage());
				}
			}

		});
	}

	@Override
	public void editContextAnnotation(final double timestamp, final String data, final boolean active, final AnnotationCallback callback) {
		engine.getExecutorService().execute(new Runnable() {

			@Override
			public void run() {
				String context = getHistoryParameters().getHistoryContext();
				try {
					String property = "State"; // that's how it should be
					int i = THistory.setAnnotation(context, property, timestamp, data, active, 2000);
					if (i != 0) {
						callback.annotationStoreError(
								CommonAnnotatedChannel.this,
								timestamp,
								"Could not store annotation for context "
										+ context
										+ ".\n"
										+ TErrorList.getErrorString(i));
					} else {
						contextAnnotationCache.remove(new Double(timestamp));
						reloadChannel(true);
					}
				} catch (Exception e) {
					callback.annotationStoreError(CommonAnnotatedChannel.this, timestamp, "Could not store annotation for context " + context + ".\n"
							+ e.getMessage());
				}
			}

		});
	}

	/**
	 * Replacing the statuses invalidates both derived status arrays, so they are rebuilt from the
	 * new entries on next access.
	 */
	public void setStatuses(NAME32DBLDBL[] statuses) {
		this.statuses = statuses;
		statusData = null;
		statusDataSystemStamps = null;
	}
	
	@Override
	public NAME32DBLDBL[] getStatuses() {
		return statuses;
	}

	public void setAnnotationTimestamps(double[] timestamps) {
		this.annotationTimestamps = timestamps;
		annotationSystemStamps = null;
	}

	@Override
	public double[] getAnnotationTimestamps() {
		return annotationTimestamps;
	}

	public void setAnnotationActive(boolean[] active) {
		annotationActive = active;
	}

	@Override
	public boolean[] getAnnotationActive() {
		return annotationActive;
	}

	/**
	 * Returns the latest active annotation that starts before the display start, that is, one
	 * whose effect reaches into the view from the left. If none exists, it returns the first
	 * active annotation in array order. NaN means no annotation is active or no flags are set.
	 * Indices of the active flags and the timestamps are assumed to match.
	 */
	@Override
	public double getOffscreenActiveAnnotation() {
		double start = screenStart;
		if (annotationActive != null) {
			for (int i = annotationActive.length - 1; i > -1; i--) {
				if (annotationActive[i] && annotationTimestamps[i] < start) {
					return annotationTimestamps[i];
				}
			}
			for (int i = 0; i < annotationActive.length; i++) {
				if (annotationActive[i]) {
					return annotationTimestamps[i];
				}
			}
		}
		return Double.NaN;
	}

	public void setContextAnnotationActive(boolean[] active) {
		contextAnnotationActive = active;
	}

	@Override
	public boolean[] getContextAnnotationActive() {
		return contextAnnotationActive;
	}

	@Override
	public double[] getStatusTimestamps() {
		if (statuses == null) {
			return null;
		}
		if (statusData == null) {
			statusData = new double[statuses.length];
			for (int i = 0; i < statusData.length; i++) {
				statusData[i] = statuses[i].d2val;
			}
		}
		return statusData;
	}

	/**
	 * Maps each annotation timestamp to the system stamp of the sample interval that contains it.
	 * Both arrays are scanned with one forward index k, so the result is only right when
	 * annotation timestamps are ascending. Example: with sample times 10, 20, 30 and an annotation
	 * at 25, k stops at 1 and the annotation gets systemStamps[1]. A timestamp outside every
	 * interval gets the stamp at the last index reached. The result stays null while there are no
	 * system stamps at all.
	 */
	@Override
	public double[] getAnnotationSystemStamps() {
		if (annotationTimestamps == null) {
			return null;
		}
		if (systemStamps == null) {
			return null;
		}
		if (annotationSystemStamps == null && systemStamps.length > 0) {
			annotationSystemStamps = new double[annotationTimestamps.length];
			int k = 0;
			for (int i = 0; i < annotationSystemStamps.length; i++) {
				while (k < tineData[0].length - 1
						&& !(tineData[0][k] <= annotationTimestamps[i] && tineData[0][k + 1] >= annotationTimestamps[i])) {
					k++;
				}
				annotationSystemStamps[i] = systemStamps[k];
			}
		}
		return annotationSystemStamps;
	}

	/**
	 * Same interval mapping as getAnnotationSystemStamps, applied to the context annotation
	 * timestamps and cached until those are replaced.
	 */
	@Override
	public double[] getContextAnnotationSystemStamps() {
		if (contextAnnotationTimestamps == null) {
			return null;
		}
		if (systemStamps == null) {
			return null;
		}
		if (contextAnnotationSystemStamps == null && systemStamps.length > 0) {
			contextAnnotationSystemStamps = new double[contextAnnotationTimestamps.length];
			int k = 0;
			for (int i = 0; i < contextAnnotationSystemStamps.length; i++) {
				while (k < tineData[0].length - 1
						&& !(tineData[0][k] <= contextAnnotationTimestamps[i] && tineData[0][k + 1] >= contextAnnotationTimestamps[i])) {
					k++;
				}
				contextAnnotationSystemStamps[i] = systemStamps[k];
			}
		}
		return contextAnnotationSystemStamps;
	}

	/**
	 * Same interval mapping, using each status entry's d2val as its timestamp.
	 */
	@Override
	public double[] getStatusSystemStamps() {
		if (statuses == null) {
			return null;
		}
		if (systemStamps == null) {
			return null;
		}
		if (statusDataSystemStamps == null && systemStamps.length > 0) {
			statusDataSystemStamps = new double[statuses.length];
			int k = 0;
			for (int i = 0; i < statusDataSystemStamps.length; i++) {
				while (k < tineData[0].length - 1
						&& !(tineData[0][k] <= statuses[i].d2val && tineData[0][k + 1] >= statuses[i].d2val)) {
					k++;
				}
				statusDataSystemStamps[i] = systemStamps[k];
			}
		}
		return statusDataSystemStamps;
	}

	public void setContextAnnotationTimestamps(double[] timestamps) {
		contextAnnotationTimestamps = timestamps;
		contextAnnotationSystemStamps = null;
	}

	@Override
	public double[] getContextAnnotationTimestamps() {
		return contextAnnotationTimestamps;
	}

	@Override
	public boolean isTextType() {
		if (format == null) {
			return false;
		}
		// TINE format codes that carry text data
		return format.getValue() == 9
				|| format.getValue() == 13
				|| format.getValue() == 36
				|| format.getValue() == 19
				|| format.getValue() == 57
				|| format.getValue() == 4;
	}

	@Override
	public TFormat getFormat() {
		return format;
	}

	/**
	 * A channel of a structured property shows one field of it; a plain channel shows the whole
	 * value, so its field format is the property's format (-1 while unknown).
	 */
	public short getFieldFormat() {
		return format == null ? -1 : format.getValue();
	}

	/**
	 * @return the name of the shown field, empty for a plain channel
	 */
	public Optional<String> getFieldName() {
		return Optional.empty();
	}

	/**
	 * @return the index of the shown field, -1 for a plain channel
	 */
	public int getFieldIndex() {
		return -1;
	}

	/**
	 * @return the server that keeps the annotations of this channel: its history server
	 */
	protected String getAnnotationServer() {
		return getHistoryParameters().getHistoryServer();
	}

	/**
	 * Converts the string samples into the two-row numeric array: row 0 holds the times and row 1
	 * holds a code per string. Within one call, equal strings always get equal codes, and
	 * different strings get different codes. The maps are local, so codes are not kept consistent
	 * across calls. The string buffer is set, and change events fired, before the numeric data is
	 * set.
	 */
	@Override
	public void setStringTineData(StringDouble[] values) {
		setStringTineDataInternal(values);
		double[][] d = new double[2][values.length];
		Map<Integer, String> list = new HashMap<Integer, String>();
		Map<String, Integer> ilist = new HashMap<String, Integer>();
		if (values.length > 0) {
			d[0][0] = values[0].getDoubleValue();
			d[1][0] = hashCode(values[0].getString(), list, ilist);
		}
		for (int i = 1; i < values.length; i++) {
			d[0][i] = values[i].getDoubleValue();
			d[1][i] = hashCode(values[i].getString(), list, ilist);
		}
		setStringTineDataInternal(values);
		setTineData(d);
	}

	/**
	 * Gives a string its code. The code starts as its hash remainder by 101, which ranges from
	 * -100 to 100 because Java's remainder keeps the sign. It then steps by 10 until it is free.
	 * Example: if two different strings both give 7, the first gets 7 and the second 17. A
	 * repeated string returns its stored code through ilist.
	 */
	private int hashCode(String value, Map<Integer, String> list, Map<String, Integer> ilist) {
		Integer val = ilist.get(value);
		if (val != null) {
			return val;
		}

		int hash = value.hashCode() % 101;
		while (list.containsKey(hash)) {
			hash += 10;
		}

		list.put(hash, value);
		ilist.put(value, hash);

		return hash;
	}

	protected void setStringTineDataInternal(StringDouble[] values) {
		StringDouble[] oldValue = stringTineData;
		this.stringTineData = values;
		firePropertyChange("stringTineData", oldValue,
				stringTineData);
	}

	@Override
	public StringDouble[] getStringTineData() {
		return stringTineData;
	}

	private void setLastTouchedStringValue(String val) {
		if (lastTouchedStringValue != null
				&& lastTouchedStringValue.equals(val)) {
			return;
		}
		String oldValue = lastTouchedStringValue;
		lastTouchedStringValue = val;
		firePropertyChange("lastTouchedStringValue",
				oldValue, lastTouchedStringValue);
	}

	/**
	 * Until the user touches the chart, the oldest buffered string is reported and remembered as
	 * the touched value.
	 */
	@Override
	public String getLastTouchedStringValue() {
		if (lastTouchedStringValue == null && stringTineData != null
				&& stringTineData.length > 0) {
			lastTouchedStringValue = stringTineData[0].getString();
		}
		
		return lastTouchedStringValue;
	}

	@Override
	public String getLastReceivedStringValue() {
		return lastStringReceivedValue;
	}

	/**
	 * For text channels, the touched time is mapped to the string in effect at that time: the
	 * first string before the buffer, the last string after it, and otherwise the string of the
	 * sample that starts the containing interval. Only that interior case also passes the time to
	 * the inherited numeric handling. Non-text channels use the inherited handling directly.
	 */
	@Override
	public void updateTouchedValue(double value) {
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
			} else if (value >= stringTineData[n - 1].getDoubleValue()) {
				setLastTouchedStringValue(stringTineData[n - 1].getString());
				return;
			} else {
				for (int i = 0; i < n - 1; i++) {
					if (stringTineData[i].getDoubleValue() <= value
							&& stringTineData[i + 1].getDoubleValue() >= value) {
						super.updateTouchedValue(value);
						setLastTouchedStringValue(stringTineData[i].getString());
						return;
					}
				}
			}
		} else {
			super.updateTouchedValue(value);
		}
	}

	@Override
	public void setCharacteristics(Map<String, Object> ch) {
		// The format characteristic decides whether the channel is treated as text, so it is read
		// before isTextType is consulted.
		Object o = ch.get("dataFormat");
		if (o != null) {
			format = (TFormat) o;
		}

		// Text channels plot string codes rather than measured values, so their numeric range is
		// set to a fixed 0 to 200 before the characteristics are passed on.
		if (isTextType()) {
			ch.put("maximum", 200.0F);
			ch.put("minimum", 0.0F);
		}
		super.setCharacteristics(ch);
	}

	@Override
	public boolean hasData() {
		// A text channel counts as having data as soon as its string buffer is non-empty, even
		// when the numeric data is empty.
		return super.hasData() || (stringTineData != null && stringTineData.length > 0);
	}

	protected TineStringConsumer getStringConsumer() {
		if (stringConsumer == null) {
			stringConsumer = new ChannelStringConsumer();
		}
		return stringConsumer;
	}

	@Override
	protected synchronized void startLive() {
		if (isDestroyed()) {
			return;
		}

		super.startLive();
		if (isTextType()) {
			if (engine.isSimulated()) {
				if (stringTimer == null) {
					stringTimer = new Timer(2000, new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							String data = "Val: " + (Math.random() * 10) + 20;
							try {
								long l = System.currentTimeMillis();
								getStringConsumer().updateValue(l, l, l, data);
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

	@Override
	protected synchronized void stopLive() {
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
	 * Feeds a string's code into the inherited numeric buffer, keeping the numeric series in step
	 * with the string buffer.
	 */
	private void appendStringValueAsNumber(double val, long timestamp, long systemStamp) {
		super.appendToBuffer(val, timestamp, systemStamp);
	}

	@Override
	public void setDisplayStartTime(double screenStart) {
		this.screenStart = screenStart;
	}

	@Override
	public AnnotationWrapper getActiveAnnotationAt(double time) {
		double annotation = Double.NaN;
		if (annotationActive != null) {
			int length = annotationTimestamps.length - 1;
			if (time > annotationTimestamps[length] && annotationActive[length]) {
				annotation = annotationTimestamps[length];
			} else {
				for (int i = length - 1; i > -1; i--) {
					if (annotationActive[i] && annotationTimestamps[i] <= time && annotationTimestamps[i + 1] > time) {
						annotation = annotationTimestamps[i];
						break;
					}
				}
			}
		}
		// True only when no regular annotation matched; if the context search then finds one, the
		// context getter is used below.
		boolean fromContext = Double.isNaN(annotation);
		if (Double.isNaN(annotation) && contextAnnotationActive != null) {
			int length = contextAnnotationTimestamps.length - 1;
			if (time > contextAnnotationTimestamps[length] && contextAnnotationActive[length]) {
				annotation = contextAnnotationTimestamps[length];
			} else {
				for (int i = length - 1; i > -1; i--) {
					if (contextAnnotationActive[i] && contextAnnotationTimestamps[i] <= time && contextAnnotationTimestamps[i + 1] > time) {
						annotation = contextAnnotationTimestamps[i];
						break;
					}
				}
			}
		}

		if (Double.isNaN(annotation)) {
			return null;
		}
		AnnotationWrapper d = fromContext ? getContextAnnotation(annotation, null) : getAnnotation(annotation, null);
		if (d == null) {
			return new AnnotationWrapper("Loading...", 0D);
		}
		return d;
	}
}
