/*
 * Displays one array channel as a histogram-style chart on the Acop plot, with optional overlays
 * for the channel's reference values, its peak-hold data and its min/max thresholds. The channel
 * reports changes through ArrayChannelListener, which calls the matching draw method. setChannel,
 * resetBins, zoom and resize all clear the plot, reset every drawing handle to -1 and redraw, so
 * the next draw call creates a new trace instead of refreshing an old one. Each draw method runs
 * on the Swing event thread, directly or through invokeLater, and locks the Acop object so that
 * redraws and clears do not interleave. Tags for other channels are kept in taggedChannels and
 * reapplied after the data trace is drawn whenever the tag flag is set.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopFFTEnum;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.Channel;
import de.pellerio.tine.apps.common.channel.StringArrayChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A standard property model for a chart displaying single arrays is
 * implemented.
 * 
 */
public class ArrayChart<T extends ArrayChannel> extends AbstractChart {
	private static final long serialVersionUID = 1L;
	protected ArrayChannelListener channelListener;
	protected T channel;
	/**
	 * Maps each externally tagged channel to the bin index it marks on the data trace; filled by
	 * setTaggedChannels and replayed by tagChannels.
	 */
	protected Map<Channel, Integer> taggedChannels = new HashMap<Channel, Integer>();

	private boolean displayPeakHold = false;
	private boolean displayReference = false;
	private boolean subtractReference = false;
	private boolean showThreshold = false;
	private boolean displayAsPercentOfThreshold = false;

	/**
	 * Handles returned by the Acop draw calls; -1 means the trace is not on screen yet, so the
	 * next draw must call draw instead of refreshScreen.
	 */
	private int thresholdMaxHandle = -1;
	private int thresholdMinHandle = -1;
	protected int dataHandle = -1;
	private int referenceHandle = -1;
	private int peakHandle = -1;
	/**
	 * Bin index of the last mouse press on the plot, used by exportParameters to pick the array
	 * element to export.
	 */
	private int lastClickedIndex = 0;
	/**
	 * Current visible x range after a mouse zoom; initializeMinMax resets both to the full x
	 * range, and drawArrayData uses them to work out how many bins are visible.
	 */
	protected double zoomXMax = 0;
	protected double zoomXMin = 0;
	protected String title = "";
	private AcopDisplayMode displayMode = AcopDisplayMode.SimpleHistogram;
	/**
	 * Reference kept on the chart itself, taken from the channel's last arrayReferenceValues
	 * event; drawReferenceData falls back to it when the channel reports no reference values.
	 */
	private double[] storedReferenceData = null;
	private long storedReferenceTimestamp = 0;
	/**
	 * Set when the plot has been cleared or the tag list has changed; tagChannels reapplies all
	 * tags once the data handle exists and then clears the flag.
	 */
	protected boolean tag = false;

	/**
	 * Redraws the parts of the chart that depend on the changed channel property. Subclasses of
	 * the chart handle their own properties in handlePropertyChangeEvent and pass the others on.
	 */
	protected static class ArrayChannelListener implements PropertyChangeListener {

		private final ArrayChart<?> chart;

		public ArrayChannelListener(ArrayChart<?> chart) {
			this.chart = chart;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			handlePropertyChangeEvent(evt);
		}

		/**
		 * Subclasses override this to handle their own property names and pass the rest on to this
		 * method.
		 */
		protected void handlePropertyChangeEvent(PropertyChangeEvent evt) {
			String property = evt.getPropertyName();
			if (property.equals("arrayData")) {
				chart.drawArrayData();
			} else if (property.equals("arrayReferenceValues")) {
				// The new reference is stored with the timestamp of the current array data, and
				// the data trace is redrawn before the reference, because with subtractReference
				// on the data depends on it.
				chart.setStoredReference((double[]) evt.getNewValue(), chart.channel.getArrayDataTimestamp());
				chart.drawArrayData();
				chart.drawReferenceData();
			} else if (property.equals("peakData")) {
				chart.drawArrayData();
				chart.drawPeakData();
			} else if (property.equals("devicesArray")) {
				chart.drawArrayData();
			} else if (property.equals("arrayDataTimestamp")) {
				chart.updateTitle();
			} else if (property.equals("arrayBitBreakdown")) {
				// The first resetBins clears and redraws the plot. The x range and the default y
				// scale are then recomputed, and bit breakdown pins the y range to 0..2. The
				// second resetBins redraws everything at that new scale.
				chart.resetBins();
				chart.initializeMinMax();
				chart.defaultScale();
				chart.resetBins();
			}
		}
	}

	public ArrayChart() {
		// A resize changes the pixel width each bin gets, so the whole plot is redrawn with a
		// fresh bin width.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resetBins();
			}
		});
		getAcop().addAcopListener(new AcopAdapter() {
			@Override
			public void acopMousePressed(AcopEvent pressed) {
				lastClickedIndex = pressed.getHistoIndex();
			}

			@Override
			public void acopMouseZoom(AcopEvent zoom) {
				// The zoomed x range drives the bin count in drawArrayData; resetBins calls
				// initializeMinMax, which sets zoomXMin and zoomXMax back to the full x range.
				zoomXMax = zoom.getZoomXMax();
				zoomXMin = zoom.getZoomXMin();
				resetBins();
			}
		});
		// Enables tagging so that tag and unTag can mark single bins of the data trace.
		getAcop().setTagging(true);
		getAcop().setYBestScale(true);
	}

	protected void updateTitle() {
		// The title shown is the stored base title followed by the formatted time of the channel's
		// latest array data; setTitle keeps the base part in this.title so this suffix is not
		// added twice.
		super.setTitle(this.title + " " + Utilities.formatTime(new Date(getChannel().getArrayDataTimestamp())));
	}

	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		// Any log-scaled style collapses to LinLog and every other style to LinLin, so the x axis
		// is never logarithmic on this chart.
		if (scale == AcopGraphStyleEnum.LinLog || scale == AcopGraphStyleEnum.LogLog
				|| scale == AcopGraphStyleEnum.TimeLog) {
			super.setAxisStyle(AcopGraphStyleEnum.LinLog);
		} else {
			super.setAxisStyle(AcopGraphStyleEnum.LinLin);
		}
	}

	/**
	 * Does nothing without a channel. Otherwise it clears the screen under the Acop lock and marks
	 * every handle as undrawn, so all traces are created anew. The x range is reset first because
	 * drawArrayData uses it to compute the bin width.
	 */
	protected void resetBins() {
		if (channel == null) {
			return;
		}
		synchronized (getAcop()) {
			getAcop().clearScreen();
			// Clearing the screen drops the tag marks along with the traces, so the flag makes
			// tagChannels put them back after the data is drawn.
			tag = true;
			dataHandle = -1;
			referenceHandle = -1;
			peakHandle = -1;
			thresholdMaxHandle = -1;
			thresholdMinHandle = -1;

			initializeMinMax();
			drawArrayData();
			if (isDisplayReference()) {
				drawReferenceData();
			}
			if (isDisplayPeakHold()) {
				drawPeakData();
			}
		}
	}

	/**
	 * Tagging needs a drawn data trace; the call is skipped while dataHandle is -1 or for a
	 * negative index.
	 */
	public void tag(final int index, final Color color) {
		if ((dataHandle < 0) || (index < 0)) {
			return;
		}
		if (debug) {
			System.out.println(">>> ChartDebug >>> setTagColor: " + color);
			System.out.println(">>> ChartDebug >>> tag: index:" + index);
		}
		Runnable r = new Runnable() {
			public void run() {
				getAcop().setTagColor(color);
				// isTagged is called with -1 first; if that returns true the bin is left alone,
				// otherwise it is called again with 1. unTag uses 0 in the same position.
				if (getAcop().isTagged(index, -1, dataHandle)) {
					return;
				}
				getAcop().isTagged(index, 1, dataHandle);
			}
		};
		// Swing work must happen on the event thread, so the runnable runs in place when already
		// there and is queued otherwise.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void unTag(int index) {
		if ((dataHandle < 0) || (index < 0)) {
			return;
		}
		if (debug) {
			System.out.println(">>> ChartDebug >>> remove tag: index:" + index);
		}
		// A bin is passed to isTagged with 0 only after the check with -1 has returned true.
		if (getAcop().isTagged(index, -1, dataHandle)) {
			getAcop().isTagged(index, 0, dataHandle);
		}
	}

	/**
	 * Creates the listener lazily and reuses it, so setChannel removes from the old channel the
	 * same instance it added.
	 */
	protected ArrayChannelListener getChannelListener() {
		if (channelListener == null) {
			channelListener = new ArrayChannelListener(this);
		}
		return channelListener;
	}

	/**
	 * Maps each value onto its own threshold band, so the minimum threshold becomes 0 and the
	 * maximum becomes 1. For example, a value of 5 with min 0 and max 10 becomes 0.5. The input is
	 * returned unchanged when the mode is off, when there are no thresholds, or when the threshold
	 * length differs from the data length. th[0] holds the minimums and th[1] the maximums.
	 */
	private double[] getAsPercentOfThreshold(double[] a, double[][] th) {
		if (!displayAsPercentOfThreshold) {
			return a;
		}
		if ((th == null) || (a.length != th[0].length)) {
			return a;
		}
		double[] val = new double[a.length];
		for (int i = 0; i < val.length; i++) {
			val[i] = (a[i] - th[0][i]) / (th[1][i] - th[0][i]);
		}
		return val;
	}

	/**
	 * Draws or refreshes the main trace, then reapplies tags, publishes statistics back to the
	 * channel, rescales, and finally draws the threshold lines outside the Acop lock.
	 */
	protected void drawArrayData() {
		Runnable r = new Runnable() {
			public void run() {
				synchronized (getAcop()) {
					if (getChannel() == null) {
						return;
					}
					if (debug) {
						System.out.println(">>> ChartDebug >>> setForeground: RED");
						System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
						System.out.println(">>> ChartDebug >>> setDisplayMode: SimpleHistogram");
					}
					updateTitle();
					getAcop().setForeground(new Color(255, 100, 100));
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
					getAcop().setDisplayMode(displayMode.ordinal());
					double[] a = getChannel().getArrayData();
					if (a != null) {
						int bins = a.length;
						// When zoomed, only the visible share of bins counts toward the width. For
						// example, 100 values over an x range of 100 zoomed to 20..45 gives 100 *
						// 25 / 100 = 25 bins.
						if (isZoomed) {
							bins = (int) (a.length * (zoomXMax - zoomXMin) / (getXRangeMax() - getXRangeMin()));
						}
						int width = calculateBinWidth(bins);
						if (debug) {
							System.out.println(">>> ChartDebug >>> setDrawWidth: " + width);
						}
						getAcop().setDrawWidth(width);
					} else {
						// Without data an empty array is drawn, so a handle still exists and the
						// later steps work on it.
						a = new double[0];
					}
					if (dataHandle < 0) {
						// Device names label the bins only when there is no FFT and there is
						// exactly one name per value; an x axis from getXAxisData replaces the
						// names entirely.
						String[] names = getChannel().getDevicesArray();
						if (getFFTType() != AcopFFTEnum.NoFFT) {
							names = null;
						}
						if ((names != null) && (names.length != a.length)) {
							names = null;
						}
						if (subtractReference) {
							double[] b = getChannel().getArrayReferenceValues();
							// A missing reference, or one of the wrong length, is replaced by
							// zeros, so subtracting it leaves the raw data. The
							// percent-of-threshold mapping is applied after the subtraction.
							if ((b == null) || (b.length != a.length)) {
								b = new double[a.length];
							}
							double[] c = new double[a.length];
							for (int i = 0; i < a.length; i++) {
								c[i] = a[i] - b[i];
							}
							if (debug) {
								System.out.println(">>> ChartDebug >>> draw: value-reference");
							}
							c = getAsPercentOfThreshold(c, getChannel().getThresholds());
							double[] xAxis = getXAxisData();
							if (xAxis != null) {
								dataHandle = getAcop().draw(c, xAxis, null, null, 0, 0);
							} else {
								dataHandle = getAcop().draw(c, null, null, names, 0, 0);
							}
						} else {
							if (debug) {
								System.out.println(">>> ChartDebug >>> draw: value");
							}
							a = getAsPercentOfThreshold(a, getChannel().getThresholds());
							double[] xAxis = getXAxisData();
							if (xAxis != null) {
								dataHandle = getAcop().draw(a, xAxis, null, null, 0, 0);
							} else {
								dataHandle = getAcop().draw(a, null, null, names, 0, 0);
							}
						}
					} else {
						if (subtractReference) {
							double[] b = getChannel().getArrayReferenceValues();
							if ((b == null) || (b.length != a.length)) {
								b = new double[a.length];
							}
							double[] c = new double[a.length];
							for (int i = 0; i < a.length; i++) {
								c[i] = a[i] - b[i];
							}
							if (debug) {
								System.out.println(">>> ChartDebug >>> refreshScreen: value-reference");
							}
							c = getAsPercentOfThreshold(c, getChannel().getThresholds());
							double[] xAxis = getXAxisData();
							getAcop().refreshScreen(c, dataHandle, xAxis);
						} else {
							if (debug) {
								System.out.println(">>> ChartDebug >>> refreshScreen: value");
							}
							a = getAsPercentOfThreshold(a, getChannel().getThresholds());
							double[] xAxis = getXAxisData();
							getAcop().refreshScreen(a, dataHandle, xAxis);
						}
					}
					tagChannels();
					// Minimum, maximum, mean and standard deviation of the drawn trace are read
					// back from the Acop and stored on the channel.
					if (dataHandle >= 0) {
						double yMin = getAcop().getYDataMin(dataHandle);
						double yMax = getAcop().getYDataMax(dataHandle);
						double std = getAcop().getYDataStdDiv(dataHandle);
						double mean = getAcop().getYDataMean(dataHandle);
						channel.setStatisticalParameters(yMin, yMax, mean, std);
					}
					//
					// is auto scale?
					//
					if (isXAutoScale() || isYAutoScale()) {
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
					}
				}
				drawThresholdData();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	protected void tagChannels() {
		// Runs only after a reset or a change of tags, and only once the data trace exists; the
		// flag is cleared after the tags have been replayed.
		if (tag && (dataHandle >= 0)) {
			if (taggedChannels.size() > 0) {
				Iterator<Map.Entry<Channel, Integer>> set = taggedChannels.entrySet().iterator();
				while (set.hasNext()) {
					Map.Entry<Channel, Integer> entry = set.next();
					tag(entry.getValue(), entry.getKey().getColor());
				}
			}
			tag = false;
		}
	}

	/**
	 * Draws the minimum and maximum thresholds as two orange step lines, each with one point more
	 * than there are values, so the last bin gets a closing edge.
	 */
	private void drawThresholdData() {
		if (!showThreshold) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				synchronized (getAcop()) {
					if (debug) {
						System.out.println(">>> ChartDebug >>> setForeground: ORANGE");
						System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
						System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
						System.out.println(">>> ChartDebug >>> setDrawWidth: 1");
					}
					getAcop().setForeground(Color.ORANGE);
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
					getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
					getAcop().setDrawWidth(1);
					double xdata[] = null;
					double y[][] = null;
					final double[][] a = getChannel().getThresholds();
					if ((a == null) || (a[0].length <= 0)) {
						return;
					}
					// Without FFT the x positions are bin edges. With no x axis, n values get n+1
					// edges at i - 0.5; for n = 3 that is -0.5, 0.5, 1.5, 2.5. With an x axis its
					// values are copied and, if it is shorter, the remaining slots repeat its last
					// value.
					if (getFFTType() == AcopFFTEnum.NoFFT) {
						double[] xAxis = getXAxisData();
						xdata = new double[a[0].length + 1];
						if ((xAxis == null) || (xAxis.length == 0)) {
							for (int i = 0; i < xdata.length; i++) {
								xdata[i] = i - 0.5;
							}
						} else {
							for (int i = 0; i < xdata.length && i < xAxis.length; i++) {
								xdata[i] = xAxis[i];
							}
							for (int i = xAxis.length - 1, j = xAxis.length; j < xdata.length; j++) {
								xdata[j] = xAxis[i];
							}
						}
					}
					// In percent mode the thresholds become flat lines at 0 and 1, matching how
					// getAsPercentOfThreshold maps the data. Otherwise each threshold array is
					// copied and its last value repeated to fill the extra point.
					if (displayAsPercentOfThreshold) {
						y = new double[2][a[0].length + 1];
						Arrays.fill(y[0], 0);
						Arrays.fill(y[1], 1);
					} else {
						y = new double[2][a[0].length + 1];
						System.arraycopy(a[0], 0, y[0], 0, a[0].length);
						y[0][a[0].length] = a[0][a[0].length - 1];

						System.arraycopy(a[1], 0, y[1], 0, a[1].length);
						y[1][a[1].length] = a[1][a[1].length - 1];
					}
					if (thresholdMaxHandle < 0) {
						if (debug) {
							System.out.println(">>> ChartDebug >>> draw threshold max");
						}
						thresholdMaxHandle = getAcop().draw(y[1], xdata, null, null, 0, 0);
					} else {
						if (debug) {
							System.out.println(">>> ChartDebug >>> refresh threshold max");
						}
						getAcop().refreshScreen(y[1], thresholdMaxHandle);
					}
					if (thresholdMinHandle < 0) {
						if (debug) {
							System.out.println(">>> ChartDebug >>> draw threshold min");
						}
						thresholdMinHandle = getAcop().draw(y[0], xdata, null, null, 0, 0);
					} else {
						if (debug) {
							System.out.println(">>> ChartDebug >>> refresh threshold min");
						}
						getAcop().refreshScreen(y[0], thresholdMinHandle);
					}
					// is auto scale?
					if (isXAutoScale() || isYAutoScale()) {
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
					}
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Draws the reference in blue as a step line built the same way as the thresholds. The
	 * channel's own reference values are preferred; the stored reference is used when the channel
	 * has none.
	 */
	private void drawReferenceData() {
		if (!displayReference) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				synchronized (getAcop()) {
					if (debug) {
						System.out.println(">>> ChartDebug >>> setForeground: BLUE");
						System.out.println(">>> ChartDebug >>> setDrawStyle: PS_SOLID");
						System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
						System.out.println(">>> ChartDebug >>> setDrawWidth: 1");
					}
					getAcop().setForeground(Color.BLUE);
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_SOLID.ordinal());
					getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
					getAcop().setDrawWidth(1);
					double[] a;
					double xdata[] = null;
					double ydata[] = null;
					if (getChannel() == null) {
						return;
					}
					a = getChannel().getArrayReferenceValues();
					if ((a == null) || (a.length == 0)) {
						a = ArrayChart.this.storedReferenceData;
					}
					if ((a != null) && (a.length > 0)) {
						if (getFFTType() == AcopFFTEnum.NoFFT) {
							double[] xAxis = getXAxisData();
							xdata = new double[a.length + 1];
							if ((xAxis == null) || (xAxis.length == 0)) {
								for (int i = 0; i < xdata.length; i++) {
									xdata[i] = i - 0.5;
								}
							} else {
								for (int i = 0; i < xdata.length && i < xAxis.length; i++) {
									xdata[i] = xAxis[i];
								}
								for (int i = xAxis.length - 1, j = xAxis.length; j < xdata.length; j++) {
									xdata[j] = xAxis[i];
								}
							}
						}
						ydata = new double[a.length + 1];
						System.arraycopy(a, 0, ydata, 0, a.length);
						ydata[a.length] = a[a.length - 1];
						if (referenceHandle < 0) {
							if (debug) {
								System.out.println(">>> ChartDebug >>> draw reference");
							}
							referenceHandle = getAcop().draw(ydata, xdata, null, null, 0, 0);
						} else {
							if (debug) {
								System.out.println(">>> ChartDebug >>> refresh reference");
							}
							getAcop().refreshScreen(ydata, referenceHandle);
						}
					}
					// is auto scale?
					if (isXAutoScale() || isYAutoScale()) {
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
					}
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Peak data is drawn only when the chart asks for it and the channel has peak hold on;
	 * setChannel and setDisplayPeakHold push the chart setting into the channel.
	 */
	private void drawPeakData() {
		if (!displayPeakHold) {
			return;
		}
		if ((getChannel() == null) || !getChannel().isPeakHold()) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				synchronized (getAcop()) {
					if (debug) {
						System.out.println(">>> ChartDebug >>> setForeground: GREEN");
						System.out.println(">>> ChartDebug >>> setDrawStyle: PS_DASH");
						System.out.println(">>> ChartDebug >>> setDisplayMode: BarLine");
						System.out.println(">>> ChartDebug >>> setDrawWidth: 1");
					}
					getAcop().setForeground(Color.GREEN);
					getAcop().setDrawStyle(AcopDrawStyleEnum.PS_DASH.ordinal());
					getAcop().setDisplayMode(AcopDisplayMode.BarLine.ordinal());
					getAcop().setDrawWidth(1);
					double ydata[] = null;
					double xdata[] = null;
					double[] a = getChannel().getPeakData();
					if ((a != null) && (a.length > 0)) {
						if (getFFTType() == AcopFFTEnum.NoFFT) {
							double[] xAxis = getXAxisData();
							xdata = new double[a.length + 1];
							if ((xAxis == null) || (xAxis.length == 0)) {
								for (int i = 0; i < xdata.length; i++) {
									xdata[i] = i - 0.5;
								}
							} else {
								for (int i = 0; i < xdata.length && i < xAxis.length; i++) {
									xdata[i] = xAxis[i];
								}
								for (int i = xAxis.length - 1, j = xAxis.length; j < xdata.length; j++) {
									xdata[j] = xAxis[i];
								}
							}
						}
						// Peak values go through the same percent mapping as the main data, so
						// both stay on one y scale.
						a = getAsPercentOfThreshold(a, getChannel().getThresholds());
						ydata = new double[a.length + 1];
						System.arraycopy(a, 0, ydata, 0, a.length);
						ydata[a.length] = a[a.length - 1];
						if (peakHandle < 0) {
							if (debug) {
								System.out.println(">>> ChartDebug >>> draw peak");
							}
							peakHandle = getAcop().draw(ydata, xdata, null, null, 0, 0);
						} else {
							if (debug) {
								System.out.println(">>> ChartDebug >>> refresh peak");
							}
							getAcop().refreshScreen(ydata, peakHandle);
						}
					}
					// is auto scale?
					if (isXAutoScale() || isYAutoScale()) {
						autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
					}
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Subclasses return real x positions here. Null means the bins are plotted by index and
	 * labeled with device names.
	 */
	protected double[] getXAxisData() {
		return null;
	}

	public T getChannel() {
		return channel;
	}

	/**
	 * The chart shows one channel; removing all channels leaves it empty.
	 */
	public void removeAllChannels() {
		setChannel(null);
	}

	public boolean isDisplayPeakHold() {
		return displayPeakHold;
	}

	public boolean isDisplayReference() {
		return displayReference;
	}

	public boolean isSubtractReference() {
		return subtractReference;
	}

	/**
	 * Re-selecting the current channel only redraws its data. Otherwise the old channel's listener
	 * and tags are removed, the plot is cleared, the new channel is wired up and drawn, and
	 * "channel" is fired with the old and new values.
	 */
	public void setChannel(T c) {
		if (c != null) {
			tag = true;
		} else {
			tag = false;
		}
		if ((c != null) && c.equals(channel)) {
			drawArrayData();
			return;
		}

		// When a stored reference is shown and another channel is set, the user chooses whether to
		// keep it; answering no drops the stored reference and hides the reference trace.
		if (this.storedReferenceData != null && this.isDisplayReference() && c != null) {
			int ans = JOptionPane.showConfirmDialog(this,
					"You are changing configurations. Do you want to keep the current reference?", "Keep Reference",
					JOptionPane.YES_NO_OPTION);
			if (ans == JOptionPane.NO_OPTION) {
				setStoredReference(null, 0);
				setDisplayReference(false);
			}
		}

		ArrayChannel oldChannel = channel;
		if (oldChannel != null) {
			oldChannel.removePropertyChangeListener(getChannelListener());
			// remove tags
			if (oldChannel.getDevicesArray() != null) {
				// Tags are removed by index for every device of the old channel, and failures are
				// ignored so that the switch always completes.
				for (int i = 0; i < oldChannel.getDevicesArray().length; i++) {
					try {
						unTag(i);
					} catch (Exception e) {
					}
				}
			}
		}
		synchronized (getAcop()) {
			getAcop().clearScreen();
			dataHandle = -1;
			referenceHandle = -1;
			peakHandle = -1;
			thresholdMaxHandle = -1;
			thresholdMinHandle = -1;
			channel = c;
			if (channel != null) {
				channel.setPeakHold(isDisplayPeakHold());
				channel.addPropertyChangeListener(getChannelListener());
				initializeMinMax();
				// A fixed y scale starts from the channel's own min and max; with auto scale the
				// draw methods rescale instead.
				if (!isYAutoScale()) {
					setYRangeMax(channel.getMax());
					setYRangeMin(channel.getMin());
					setYRangeMax(channel.getMax());
				}
				setTitle(channel.getConnectionParameters().getDeviceProperty());
				// Text-type string channels are drawn only when they hold strings, and the
				// reference is drawn only in that case. Numeric channels draw data and peak when
				// they have values, and the reference regardless.
				if (channel instanceof StringArrayChannel && ((StringArrayChannel) channel).isTextType()) {
					if (((StringArrayChannel) channel).getArrayStringData().length > 0) {
						drawArrayData();
						if (isDisplayReference()) {
							drawReferenceData();
						}
						if (isDisplayPeakHold()) {
							drawPeakData();
						}
					}
				} else {
					if (channel.getArrayData().length > 0) {
						drawArrayData();
						if (isDisplayPeakHold()) {
							drawPeakData();
						}
					}
					if (isDisplayReference()) {
						drawReferenceData();
					}
				}

			} else {
				setTitle("");
				tag = false;
			}
		}
		firePropertyChange("channel", oldChannel, channel);
	}

	/**
	 * Sets the full x range and resets the zoom to it. Without an x axis the range runs from -0.5
	 * to the number of bins, for example -0.5..32 for 32 devices. The bin count comes from the
	 * device names if present, else the text strings, else the numeric data. With an x axis the
	 * range is its first to its last value.
	 */
	protected synchronized void initializeMinMax() {
		if (channel == null) {
			return;
		}
		double max = 0;
		double min = -0.5;
		double[] xAxis = getXAxisData();
		if ((xAxis == null) || (xAxis.length == 0)) {

			if (channel.getDevicesArray() != null) {
				max = channel.getDevicesArray().length;
			} else if (channel instanceof StringArrayChannel && ((StringArrayChannel) channel).isTextType()) {
				max = ((StringArrayChannel) channel).getArrayStringData().length;
			} else {
				max = channel.getArrayData().length;
			}
		} else {
			min = xAxis[0];
			max = xAxis[xAxis.length - 1];
		}
		setXRangeMax(max);
		setXRangeMin(min);
		zoomXMax = getXRangeMax();
		zoomXMin = getXRangeMin();
	}

	public void setDisplayPeakHold(boolean display) {
		// Turning peak hold off removes only the peak trace and frees its handle; turning it on
		// draws the peak trace.
		if (display == displayPeakHold) {
			return;
		}
		displayPeakHold = display;
		if (channel != null) {
			channel.setPeakHold(display);
		}
		if (display) {
			drawPeakData();
		} else {
			if (debug) {
				System.out.println(">>> ChartDebug >>> clearScreen");
			}
			if (peakHandle >= 0) {
				getAcop().clearScreen(peakHandle);
				peakHandle = -1;
			}
		}
		firePropertyChange("displayPeakHold", !displayPeakHold, displayPeakHold);
	}

	public void setDisplayReference(boolean display) {
		// Setting true again still redraws the reference, which picks up a new stored or channel
		// reference without toggling.
		if (display == displayReference) {
			if (display) {
				drawReferenceData();
			}
			return;
		}
		displayReference = display;
		if (display) {
			drawReferenceData();
		} else {
			if (debug) {
				System.out.println(">>> ChartDebug >>> clearScreen");
			}
			if (referenceHandle >= 0) {
				getAcop().clearScreen(referenceHandle);
				referenceHandle = -1;
			}
		}
		firePropertyChange("displayReference", !displayReference, displayReference);
	}

	public void setSubtractReference(boolean subtract) {
		if (subtract == subtractReference) {
			return;
		}
		// The main trace is redrawn with or without the reference subtracted; the reference
		// overlay itself is left as it is.
		subtractReference = subtract;
		drawArrayData();
		firePropertyChange("subtractReference", !subtractReference, subtractReference);
	}

	protected Channel getFocusedChannel() {
		return channel;
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// Builds "device-or-index [property], value". It uses the array element at the hovered bin
		// when one exists, and otherwise falls back to the mouse y position.
		StringBuilder sb = new StringBuilder();
		if (channel != null && channel.getDevicesArray() != null
				&& channel.getDevicesArray().length > evt.getHistoIndex()) {
			sb.append(channel.getDevicesArray()[evt.getHistoIndex()]);
		} else {
			sb.append(evt.getHistoIndex());
		}
		if (channel != null) {
			sb.append(" [");
			sb.append(channel.getPropertyForIndex(evt.getHistoIndex()));
			sb.append(']');
		}
		if (channel != null) {
			if (channel instanceof StringArrayChannel && ((StringArrayChannel) channel).isTextType()) {
				if (((StringArrayChannel) channel).getArrayStringData() != null
						&& ((StringArrayChannel) channel).getArrayStringData().length > evt.getHistoIndex()) {
					sb.append(", ");
					sb.append(((StringArrayChannel) channel).getArrayStringData()[evt.getHistoIndex()]);
					return sb.toString();
				}
			} else {
				if (channel.getArrayData() != null && channel.getArrayData().length > evt.getHistoIndex()) {
					sb.append(", ");
					sb.append(format(channel.getArrayData()[evt.getHistoIndex()]));
					return sb.toString();
				}
			}
		}
		sb.append(", ");
		sb.append(format(evt.getMousePositionY()));
		return sb.toString();
	}

	@Override
	protected void autoScale(boolean xmx, boolean xmn, boolean ymx, boolean ymn) {
		// The x flags are dropped so that auto scale only moves the y axis; the x range stays as
		// set by initializeMinMax and zoom.
		super.autoScale(false, false, ymx, ymn);
	}

	@Override
	protected boolean canAutoScale() {
		if (dataHandle >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives each bin the usable plot width divided by the bin count, minus one pixel as a gap, and
	 * never less than 1. For example, a width of 1000 gives 800, less twice a frame width of 5 and
	 * offsets of 40 and 20, which leaves 730; for 100 bins that is 7, drawn as 6.
	 */
	private int calculateBinWidth(int numberOfBins) {
		int space = (int) (0.8 * getAcop().getWidth());
		space -= 2 * getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + getAcop().getFrameRightOffset();
		if ((numberOfBins == 0) || (space <= 0)) {
			return 1;
		}
		int width = space / numberOfBins;
		if (width > 1) {
			width -= 1;
		} else {
			width = 1;
		}
		return width;
	}

	@Override
	public AcopGraphParameters[] exportParameters() {
		// Exports at most one parameter set, for the current channel at the last clicked bin, and
		// an empty array when the conversion yields none.
		AcopGraphParameters parameters = Utilities.convertToParameters(getChannel(), lastClickedIndex);
		if (parameters != null) {
			return new AcopGraphParameters[] { parameters };
		} else {
			return new AcopGraphParameters[0];
		}
	}

	public void defaultScale() {
		if (channel != null) {
			// Percent mode uses -0.1..1.2 so that both threshold lines at 0 and 1 are visible with
			// a margin. Bit breakdown uses 0..2. Otherwise the channel's original defaults are
			// applied, but only if the range actually differs.
			if (displayAsPercentOfThreshold) {
				setYRange(-0.1, 1.2);
			} else {
				double max = channel.getOriginalDefaultMax();
				double min = channel.getOriginalDefaultMin();
				if (channel.isArrayBitBreakdown()) {
					min = 0;
					max = 2;
				}
				if (getYRangeMax() != max || getYRangeMin() != min) {
					setYRange(min, max);
				}
			}
		}
	}

	@Override
	public void setYRange(double min, double max) {
		// A bit-breakdown channel always gets 0..2, whatever range the caller asks for.
		if (channel != null && channel.isArrayBitBreakdown()) {
			min = 0;
			max = 2;
		}
		super.setYRange(min, max);
	}

	@Override
	public void setBestScale(boolean bestScale) {
		if (isBestScale() == bestScale) {
			return;
		}
		// Only the y best-scale setting is changed, and the x range is recomputed; no redraw is
		// started here.
		this.bestScale = bestScale;
		getAcop().setYBestScale(bestScale);
		initializeMinMax();
		firePropertyChange("bestScale", !bestScale, bestScale);
	}

	public void setShowThreshold(boolean show) {
		if (showThreshold == show) {
			return;
		}
		showThreshold = show;
		// Hiding the thresholds also leaves percent mode, since without the lines the 0..1 scale
		// has no reference; that call redraws the data and rescales.
		if (!show) {
			setDisplayAsPercentOfThreshold(false);
		}
		if (show) {
			drawThresholdData();
		} else {
			if (debug) {
				System.out.println(">>> ChartDebug >>> clearScreen");
			}
			getAcop().clearScreen(thresholdMaxHandle);
			getAcop().clearScreen(thresholdMinHandle);
			thresholdMaxHandle = -1;
			thresholdMinHandle = -1;
		}
		firePropertyChange("showThreshold", !showThreshold, showThreshold);
	}

	public boolean isShowThreshold() {
		return showThreshold;
	}

	public void setDisplayAsPercentOfThreshold(boolean display) {
		if (display == displayAsPercentOfThreshold) {
			return;
		}
		displayAsPercentOfThreshold = display;
		// The data is redrawn in the new units before defaultScale picks the matching y range.
		drawArrayData();
		defaultScale();
		firePropertyChange("displayAsPercentOfThreshold", !displayAsPercentOfThreshold, displayAsPercentOfThreshold);
	}

	public boolean isDisplayAsPercentOfThreshold() {
		return displayAsPercentOfThreshold;
	}

	/**
	 * Rebuilds the tag list from the given channels. A channel matches when its history context
	 * and server equal this channel's, its property equals this channel's or this channel has
	 * none, its device name appears in this channel's device list, and its history index is below
	 * the device count. The channel is stored with its history index, not the position where the
	 * name was found. Bit channels are skipped unless this channel itself is a bit breakdown.
	 */
	public void setTaggedChannels(Channel[] channels) {
		taggedChannels.clear();
		if (channel == null) {
			// do nothing
		} else {
			// Old marks are cleared both through clearTags and per index before new ones are
			// added; the flag set at the end lets drawArrayData apply the new set.
			getAcop().clearTags(dataHandle);
			String[] devices = channel.getDevicesArray();
			if (devices == null) {
				return;
			}
			for (int i = 0; i < devices.length; i++) {
				unTag(i);
			}
			if (channel.isArrayBitBreakdown()) {
				HistoryParameters p = channel.getHistoryParameters();
				for (Channel c : channels) {
					HistoryParameters param = c.getHistoryParameters();
					if (param.getHistoryContext().equals(p.getHistoryContext())
							&& param.getHistoryServer().equals(p.getHistoryServer())
							&& (p.getHistoryProperty() == null
									|| param.getHistoryProperty().equals(p.getHistoryProperty()))) {
						String device = param.getHistoryDevice();
						int index = param.getHistoryIndex();
						if (index < devices.length) {
							for (int i = 0; i < devices.length; i++) {
								if (devices[i].equals(device)) {
									taggedChannels.put(c, index);
									break;
								}
							}
						}
					}
				}
			} else {
				HistoryParameters p = channel.getHistoryParameters();
				for (Channel c : channels) {
					if (c.isBitChannel()) {
						// do nothing
					} else {
						HistoryParameters param = c.getHistoryParameters();
						if (param.getHistoryContext().equals(p.getHistoryContext())
								&& param.getHistoryServer().equals(p.getHistoryServer())
								&& (p.getHistoryProperty() == null
										|| param.getHistoryProperty().equals(p.getHistoryProperty()))) {
							String device = param.getHistoryDevice();
							int index = param.getHistoryIndex();
							if (index < devices.length) {
								for (int i = 0; i < devices.length; i++) {
									if (devices[i].equals(device)) {
										taggedChannels.put(c, index);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		tag = true;
		drawArrayData();
	}

	@Override
	public void setTitle(String title) {
		// Keeps the base title for updateTitle, which appends the data time to it.
		this.title = title;
		super.setTitle(title);
	}

	@Override
	protected void redraw() {
		drawArrayData();
		if (isDisplayReference()) {
			drawReferenceData();
		}
		if (isDisplayPeakHold()) {
			drawPeakData();
		}
	}

	/**
	 * The timestamp is kept only for callers of getStoredReferenceTimestamp; drawing uses the data
	 * alone.
	 */
	public void setStoredReference(double[] reference, long timestamp) {
		this.storedReferenceData = reference;
		this.storedReferenceTimestamp = timestamp;
	}

	public double[] getStoredReferenceData() {
		return storedReferenceData;
	}

	public long getStoredReferenceTimestamp() {
		return storedReferenceTimestamp;
	}

	/**
	 * Sets the displayed title without changing the base title that updateTitle builds on.
	 */
	protected void setSuperTitle(String title) {
		super.setTitle(title);
	}

	public void setDisplayMode(AcopDisplayMode displayMode) {
		if (this.displayMode == displayMode)
			return;
		AcopDisplayMode oldValue = this.displayMode;
		this.displayMode = displayMode;
		firePropertyChange("displayMode", oldValue, displayMode);
		// resetBins clears all handles, so the data is created anew with draw in the new mode
		// instead of refreshed.
		resetBins();
	}

	public AcopDisplayMode getDisplayMode() {
		return displayMode;
	}

}
