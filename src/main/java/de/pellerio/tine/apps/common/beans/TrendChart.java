/*
 * Draws channel data against time, either at each sample's data time stamp or at the channel's
 * system stamps, and keeps a DateSpan in step with the visible x range. The inner channel listener
 * supplies the x values for each mode and rescales the axis after drawing, while the chart
 * listener and the tooltip code turn mouse positions back into times. The useSystemStamp flag is
 * read by data supply, axis style, tooltips and setDateSpan, so toggling it with setUseSystemStamp
 * rewrites the axis style and queues an autoscale request (autoScaleRequested) that the next draw
 * consumes. dateSpan is replaced and announced with a "dateSpan" property change whenever the x
 * range is set through this class.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.chart.AcopListener;
import de.pellerio.acop.displayers.tools.AcopUtilities;
import de.pellerio.tine.apps.common.channel.StringTrendChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.util.Date;

public class TrendChart<T extends TrendChannel> extends ScatterChart<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * the date span
	 */
	private DateSpan dateSpan;

	/**
	 * whether the time label is drawn on the right side
	 */
	private boolean rightTimeLabel = false;

	/**
	 * useSystemStamp
	 */
	private boolean useSystemStamp = false;

	/**
	 * pending autoscale request: positive after switching to system stamps,
	 * negative after switching back to data time, zero if none
	 */
	private int autoScaleRequested = 0;

	/**
	 * snapZoomToNearestHour
	 */
	private boolean snapZoomToNearestHour = false;

	/**
	 * TrendChannelListener
	 */
	protected class TrendChannelListener extends
	ScatterChart<T>.ChannelListener {

		/**
		 * Creates a new TrendChannelListener object.
		 * 
		 * @param channel
		 *            the channel
		 */
		public TrendChannelListener(T channel) {
			super(channel);
		}

		/**
		 * Returns the visible data; when system stamps are used, the x values
		 * are replaced by the channel's system stamps.
		 * 
		 * @return the double[][]
		 */
		@Override
		protected double[][] getVisibleData() {
			// With system stamps on, x comes from the channel's system stamps and y from its
			// visible data; if the channel has no stamps, x becomes an all-zero array of y's
			// length so both rows stay the same size.
			if (TrendChart.this.useSystemStamp) {
				final double[][] retVal = new double[2][];

				retVal[1] = this.channel.getVisibleData()[1];
				retVal[0] = this.channel.getSystemStamps();

				if (retVal[0] == null) {
					retVal[0] = new double[retVal[1].length];
				}

				return retVal;
			} else {
				return super.getVisibleData();
			}
		}

		/**
		 * Draws the data and rescales the x axis if requested.
		 * 
		 * @return the b
		 */
		@Override
		public boolean drawData() {
			// The draw runs first, then the pending request is settled: a positive request is just
			// cleared once the channel has stamps, because the branch below fits the axis; a
			// negative one rescales only when the channel has no stamps. Otherwise the request
			// stays pending for a later draw.
			final boolean b = super.drawData();

			if ((TrendChart.this.autoScaleRequested > 0)
					&& (this.channel.getSystemStamps() != null)) {
				TrendChart.this.autoScaleRequested = 0;
			} else if ((TrendChart.this.autoScaleRequested < 0)
					&& (this.channel.getSystemStamps() == null)) {
				scale();
				TrendChart.this.autoScaleRequested = 0;
			}

			// When not zoomed in system-stamp mode, every draw fits the x range to the stamps, so
			// the axis follows incoming data.
			if (TrendChart.this.useSystemStamp && !TrendChart.this.isZoomed) {
				scale();
			}

			return b;
		}

		private void scale() {
			// The first and last x values become the range, e.g. x {5, 7, 9} gives 5..9. These
			// calls go through this chart's overrides, so dateSpan is rebuilt and events fire; an
			// empty array leaves the range alone but still clears the request.
			final double[] d = getVisibleData()[0];

			if (d.length > 0) {
				TrendChart.this.setXRangeMin(d[0]);
				TrendChart.this.setXRangeMax(d[d.length - 1]);
			}

			TrendChart.this.autoScaleRequested = 0;
		}
	}

	/**
	 * TrendChartListener
	 */
	protected class TrendChartListener extends
	ScatterChart<T>.ScatterChartListener {
		protected TrendChartListener() {
		}

		@Override
		public void acopMouseMove(AcopEvent move) {
			// The mouse x is mapped to a data time with boundaries on, so positions outside the
			// stamps clamp to the first or last sample. It is then converted to tine time and
			// pushed to every channel as the touched value.
			if (TrendChart.this.isUseSystemStamp()) {
				TrendChart.this.lastTouchedValue = Utilities
						.toTineTime(TrendChart.this.transformToTimeStamps(
								move.getMousePositionX(), true)[0]);

				for (final TrendChannel c : TrendChart.this.getChannels()) {
					c.updateTouchedValue(TrendChart.this.lastTouchedValue);
				}
			} else {
				super.acopMouseMove(move);
			}
		}
	}

	/**
	 * @return the chart listener
	 */
	@Override
	protected AcopListener getChartListener() {
		return new TrendChartListener();
	}

	/**
	 * Only the two time-based styles are offered to callers; setAxisStyle still maps other
	 * requests onto styles that fit the current mode.
	 */
	private static final AcopGraphStyleEnum[] SUPPORTED_AXIS_STYLES = new AcopGraphStyleEnum[] {
		AcopGraphStyleEnum.TimeLin, AcopGraphStyleEnum.TimeLog };

	/**
	 * Creates a new TrendChart object.
	 */
	public TrendChart() {
		// dateSpan is seeded from the axis's current min and max, so getDateSpan and the range
		// setters have a span to work on before any setDateSpan call.
		getAcop().setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
		setLineDisplayMode(AcopDisplayMode.PolyLine);

		// initial date span taken from the current axis range
		this.dateSpan = new DateSpan(new Date(Utilities.toUTC(getAcop()
				.getXMin())), new Date(
						Utilities.toUTC(getAcop().getXMax())));
		this.redrawIfOne = true;
	}

	/**
	 * @param snapToHour
	 *            snapToHour
	 */
	public void setSnapZoomToNearestHour(boolean snapToHour) {
		// Only a real change gets past this check, so the negated argument is the correct old
		// value for the event.
		if (this.snapZoomToNearestHour == snapToHour) {
			return;
		} else {
			this.snapZoomToNearestHour = snapToHour;
			getAcop().setSnapZoomToNearestHour(this.snapZoomToNearestHour);
			firePropertyChange("snapZoomToNearestHour", !snapToHour,
					this.snapZoomToNearestHour);
		}
	}

	/**
	 * @return the boolean
	 */
	public boolean isSnapZoomToNearestHour() {
		return this.snapZoomToNearestHour;
	}

	/**
	 * @param channel
	 *            the channel
	 * 
	 * @return the scatter chart. channel listener
	 */
	@Override
	protected ScatterChart<T>.ChannelListener newChannelListener(T channel) {
		return new TrendChannelListener(channel);
	}

	/**
	 * @return the date span
	 */
	public synchronized DateSpan getDateSpan() {
		return this.dateSpan;
	}

	/**
	 * @return the span shown: the zoom window while zoomed, otherwise the date span
	 */
	public synchronized DateSpan getActualDateSpan() {
		// While zoomed, a new span is built from the zoom bounds each call; otherwise the stored
		// span object itself is returned.
		if (isZoomed()) {
			return new DateSpan(new Date(Utilities.toUTC(getZoomedMin())), new Date(Utilities.toUTC(getZoomedMax())));
		}
		return this.dateSpan;
	}

	/**
	 * @param e
	 *            {@link AcopEvent}
	 */
	@Override
	protected String extractValuesFromChannelsAtX(final AcopEvent e) {
		// This holds the same lock as getChannels. The first line is the mouse x formatted as a
		// date through toUTC, even in system-stamp mode; then one line is written per visible
		// channel, taken from the selection if there is one, else from all channels.
		synchronized (this.channels) {
			final StringBuilder text = new StringBuilder(0);
			final T[] selectedChannels = (T[]) getSelectedChannel();

			text.append(Utilities.format(new Date(Utilities.toUTC(e
					.getMousePositionX()))));
			text.append("\n");

			if ((selectedChannels != null) && (selectedChannels.length != 0)) {
				for (final T ch : selectedChannels) {
					if (ch.isVisible()) {
						final String device = ch.getHistoryParameters()
						.getHistoryDevice();
						// A channel whose history device is "keyword" is labelled by its property
						// alone; any other is labelled "property [device]", e.g. "P [D]: 3.5".
						if (device.equals("keyword")) {
							text.append(ch.getHistoryParameters()
									.getHistoryProperty());
						} else {
							text.append(ch.getHistoryParameters()
									.getHistoryProperty()
									+ " ["
									+ ch.getHistoryParameters()
									.getHistoryDevice() + "]");
						}
						text.append(": ");

						text.append(getStringValue(ch, e));
						text.append("\n");
					}
				}
			} else {
				for (final T ch : this.channels) {
					if (ch.isVisible()) {
						final String device = ch.getHistoryParameters()
						.getHistoryDevice();
						if (device.equals("keyword")) {
							text.append(ch.getHistoryParameters()
									.getHistoryProperty());
						} else {
							text.append(ch.getHistoryParameters()
									.getHistoryProperty()
									+ " ["
									+ ch.getHistoryParameters()
									.getHistoryDevice() + "]");
						}
						text.append(": ");

						text.append(getStringValue(ch, e));
						text.append("\n");
					}
				}
			}

			return text.toString();
		}
	}

	protected String getStringValue(TrendChannel ch, AcopEvent x) {
		// Text-type string channels show their last touched string; every other channel shows its
		// last touched number, formatted with the extra-digits setting.
		if (ch instanceof StringTrendChannel
				&& ((StringTrendChannel) ch).isTextType()) {
			return ((StringTrendChannel) ch).getLastTouchedStringValue();
		}
		return AcopUtilities
				.formatValue(ch.getLastTouchedValue(), isExtraDigits());
	}

	/**
	 * @param evt
	 *            the event
	 * 
	 * @return the string
	 */
	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// With a selection, the result is HTML with one "name: (time, value)" line per non-null
		// selected channel. With no selection but some channels, it is a plain "(time, y)" from
		// the mouse position, with "%" added when the first channel is scaled. With no channels it
		// is null.
		TrendChannel[] ch = (TrendChannel[]) getSelectedChannel();
		if (ch != null && ch.length > 0) {
			StringBuilder sb = new StringBuilder("<html>");
			for (TrendChannel c : ch) {
				if (c != null) {
					sb.append(c.getName());
					sb.append(": ");
					sb.append(getSingleChannelTooltip(c, evt));
					sb.append("<br/>");
				}
			}
			sb.append("</html>");
			return sb.toString();
		} else if (this.channels.size() > 0) {
			StringBuilder sb = new StringBuilder();

			sb.append('(');

			if (this.useSystemStamp) {
				// In system-stamp mode, the sample's data time, the raw x value and the
				// interpolated estimate are shown as "(time (x; est: estimate), y)".
				long[] timestamp = transformToTimeStamps(
						evt.getMousePositionX(), true);

				sb.append(Utilities.format(new Date(timestamp[0])));

				sb.append(" (");
				sb.append((long) evt.getMousePositionX());
				sb.append("; est: ");
				sb.append(Utilities.format(new Date(timestamp[1])));
				sb.append(")");
			} else {
				sb.append(Utilities.format(new Date(Utilities.toUTC(evt
						.getMousePositionX()))));
			}
			sb.append(", ");
			sb.append(format(evt.getMousePositionY()));
			if (this.channels.get(0).isScaledData()) {
				sb.append("%)");
			} else {
				sb.append(')');
			}

			return sb.toString();
		} else {
			return null;
		}
	}

	protected String getSingleChannelTooltip(TrendChannel c, AcopEvent evt) {
		StringBuilder sb = new StringBuilder();

		sb.append('(');

		if (this.useSystemStamp) {
			long[] timestamp = transformToTimeStamps(evt.getMousePositionX(),
					true);

			sb.append(Utilities.format(new Date(timestamp[0])));

			sb.append(" (");
			sb.append((long) evt.getMousePositionX());
			sb.append("; est: ");
			sb.append(Utilities.format(new Date(timestamp[1])));
			sb.append(")");
		} else {
			sb.append(Utilities.format(new Date(Utilities.toUTC(evt
					.getMousePositionX()))));
		}

		sb.append(", ");

		if (c instanceof StringTrendChannel
				&& ((StringTrendChannel) c).isTextType()) {
			sb.append(((StringTrendChannel) c).getLastTouchedStringValue());
			sb.append(')');
		} else {
			double v = evt.getMousePositionY();
			if (c.isScaledData()) {
				// Scaled data means mouse y is a percentage of the channel's min..max: min 10, max
				// 30, y 50 gives 50*20/100+10 = 20. Unscaled channels ignore mouse y and show the
				// last touched value.
				v = v * (c.getMax() - c.getMin()) / 100 + c.getMin();
			} else {
				v = c.getLastTouchedValue();
			}

			// UTC-type channels hold times as values, so the value is formatted as a date and no
			// unit is appended.
			if (c.isUTCType()) {
				sb.append(Utilities.formatUTCChannelValue(new Date(Utilities
						.toUTC(v))));
			} else {
				sb.append(format(v));
				sb.append(' ');
				sb.append(c.getYUnits());
			}
			sb.append(')');
		}

		return sb.toString();
	}

	/**
	 * @param span
	 *            the span
	 */
	public synchronized void setDateSpan(DateSpan span) {
		// An equal span returns without resetting the zoom. In system-stamp mode, the requested
		// dates are first mapped to stamps by transformToSystemStamp and scaled by 1000 into Date
		// values.
		if (getDateSpan().equals(span)) {
			return;
		} else {
			// convert the requested times into system stamp coordinates
			if (this.useSystemStamp) {
				Date start = new Date(
						(long) (transformToSystemStamp(span.getStartingDate()
								.getTime()) * 1000));
				Date stop = new Date(
						(long) (transformToSystemStamp(span.getFinishingDate()
								.getTime()) * 1000));

				span = new DateSpan(start, stop);
			}

			// The zoom is reset before the range changes. The range is then set through super,
			// bypassing this class's overrides, so dateSpan is not rebuilt twice and only the
			// single event below fires, carrying the old span captured first.
			resetZoom();

			DateSpan oldSpan = this.dateSpan;
			this.dateSpan = span;
			super.setXRangeMin(Utilities.toTineTime(this.dateSpan
					.getStartingDate().getTime()));
			super.setXRangeMax(Utilities.toTineTime(this.dateSpan
					.getFinishingDate().getTime()));

			if (this.debug) {
				System.out
				.println(">>> ChartDebug >>> axis range to date: " + span);
			}

			firePropertyChange("dateSpan", oldSpan, this.dateSpan);
		}
	}

	/**
	 * @param span
	 *            span
	 * @param zoomed
	 *            zoomed
	 */
	public synchronized void setDateSpan(DateSpan span, boolean zoomed) {
		// Zoomed requests only set the acop zoom window (max passed before min) and mark the chart
		// zoomed; dateSpan is left unchanged and no system-stamp mapping is applied.
		if (zoomed) {
			double min = Utilities.toTineTime(span.getStartingDate().getTime());
			double max = Utilities
					.toTineTime(span.getFinishingDate().getTime());
			getAcop().SetZoom(true, true, false, false, max, min, 0, 0);
			setZoomed(true);
		} else {
			setDateSpan(span);
		}
	}

	/**
	 * @param max
	 *            the max
	 */
	@Override
	public void setXRangeMax(double max) {
		// The end of the span is replaced while its start is kept; the event is raised on every
		// call.
		super.setXRangeMax(max);

		DateSpan oldSpan = this.dateSpan;
		this.dateSpan = new DateSpan(this.dateSpan.getStartingDate(), new Date(
				Utilities.toUTC(max)));

		firePropertyChange("dateSpan", oldSpan, this.dateSpan);
	}

	/**
	 * @param min
	 *            the min
	 */
	@Override
	public void setXRangeMin(double min) {
		// The mirror of setXRangeMax: the start is replaced while the end is kept.
		super.setXRangeMin(min);

		DateSpan oldSpan = this.dateSpan;
		this.dateSpan = new DateSpan(new Date(Utilities.toUTC(min)),
				this.dateSpan.getFinishingDate());

		firePropertyChange("dateSpan", oldSpan, this.dateSpan);
	}

	/**
	 * @return (TrendChannel[])channels.toArray()
	 */
	@Override
	public TrendChannel[] getChannels() {
		// Callers get a copy made under the lock, so they can iterate without holding it.
		synchronized (this.channels) {
			return this.channels.toArray(new TrendChannel[0]);
		}
	}

	/**
	 * @param scale
	 *            the scale
	 */
	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		// System stamps are not times, so LogLog, TimeLog and LinLog map to LinLog and every other
		// style to LinLin. In data-time mode, LinLog, LogLog and TimeLog become TimeLog and the
		// rest TimeLin; e.g. TimeLog with stamps on gives LinLog.
		if (this.useSystemStamp) {
			if ((scale == AcopGraphStyleEnum.LogLin)
					|| (scale == AcopGraphStyleEnum.TimeLin)) {
				super.setAxisStyle(AcopGraphStyleEnum.LinLin);
			} else if ((scale == AcopGraphStyleEnum.LogLog)
					|| (scale == AcopGraphStyleEnum.TimeLog)
					|| (scale == AcopGraphStyleEnum.LinLog)) {
				super.setAxisStyle(AcopGraphStyleEnum.LinLog);
			} else {
				super.setAxisStyle(AcopGraphStyleEnum.LinLin);
			}
		} else {
			if ((scale == AcopGraphStyleEnum.LinLog)
					|| (scale == AcopGraphStyleEnum.LogLog)
					|| (scale == AcopGraphStyleEnum.TimeLog)) {
				super.setAxisStyle(AcopGraphStyleEnum.TimeLog);
			} else {
				super.setAxisStyle(AcopGraphStyleEnum.TimeLin);
			}
		}
	}

	/**
	 * @param right
	 *            right
	 */
	/** Whether the chart shows live data (the watchdog's history dialog); AnnotatedTrendChart follows the data then. */
	protected boolean live;

	public void setLive(boolean live) {
		this.live = live;
	}

	public void setRightTimeLabel(boolean right) {
		// The acop flag is stored inverted: a right label means leftTimeLabel is false.
		if (this.rightTimeLabel == right) {
			return;
		} else {
			this.rightTimeLabel = right;

			if (this.debug) {
				System.out.println(">>> ChartDebug >>> setLeftTimeLabel: "
						+ right);
			}

			getAcop().setLeftTimeLabel(!right);
			firePropertyChange("rightTimeLabel", !right, right);
		}
	}

	public void setFrameRightOffset(int offset) {
		// The current value is read from the acop component rather than a field, so no event fires
		// when it already matches.
		int oldValue = getAcop().getFrameRightOffset();
		if (oldValue == offset) {
			return;
		} else {
			getAcop().setFrameRightOffset(offset);
			firePropertyChange("frameRightOffset", oldValue, offset);
		}
	}

	public int getFrameRightOffset() {
		return getAcop().getFrameRightOffset();
	}

	/**
	 * @return the boolean
	 */
	public boolean isRightTimeLabel() {
		return this.rightTimeLabel;
	}

	/**
	 * @return the acop graph style enum[]
	 */
	@Override
	public AcopGraphStyleEnum[] getSupportedAxisStyles() {
		return TrendChart.SUPPORTED_AXIS_STYLES;
	}

	/**
	 * @param enable
	 *            enable
	 */
	public void setAbsoluteTimeScaleEnabled(boolean enable) {
		// The repaint makes the new time display visible at once; the event fires only on a
		// change.
		if (getAcop().isAbsTimeDisplay() == enable) {
			return;
		} else {
			getAcop().setAbsTimeDisplay(enable);
			getAcop().repaint();
			firePropertyChange("absoluteTimeScaleEnabled", !enable, enable);
		}
	}

	/**
	 * @return the boolean
	 */
	public boolean isAbsoluteTimeScaleEnabled() {
		return getAcop().isAbsTimeDisplay();
	}

	/**
	 * @param useSystemStamp
	 *            the useSystemStamp to set
	 */
	public void setUseSystemStamp(boolean useSystemStamp) {
		if (this.useSystemStamp == useSystemStamp) {
			return;
		} else {
			this.useSystemStamp = useSystemStamp;
			// A positive request marks a switch to system stamps and a negative one a switch back;
			// drawData clears it.
			this.autoScaleRequested = (useSystemStamp ? 1 : -1);

			firePropertyChange("useSystemStamp", !useSystemStamp,
					useSystemStamp);

			// The style is reapplied through setAxisStyle, which maps it for the new mode. For
			// example, TimeLog becomes LinLog when stamps are switched on, and LinLin becomes
			// TimeLin when they are switched off. The event fires before this, so listeners see
			// the new flag with the old style.
			AcopGraphStyleEnum style = getAxisStyle();

			// try keeping the axis scales
			if ((style == AcopGraphStyleEnum.LinLog)
					|| (style == AcopGraphStyleEnum.LogLog)
					|| (style == AcopGraphStyleEnum.TimeLog)) {
				setAxisStyle(AcopGraphStyleEnum.TimeLog);
			} else {
				setAxisStyle(AcopGraphStyleEnum.LinLin);
			}

			redrawAllPlots();
		}
	}

	/**
	 * @return the useSystemStamp
	 */
	public boolean isUseSystemStamp() {
		return this.useSystemStamp;
	}

	/**
	 * Only the sample's data time is returned; the interpolated estimate is dropped.
	 */
	public long transformToTimeStamp(double xValue, boolean boundaries) {
		return transformToTimeStamps(xValue, boundaries)[0];
	}

	/**
	 * Maps an x value in system stamp coordinates to the data time stamp
	 * and an interpolated estimate, using the first channel with system
	 * stamps.
	 */
	private long[] transformToTimeStamps(double xValue, boolean boundaries) {
		// The first channel with stamps and non-empty data decides. Outside its stamp range,
		// boundaries true returns the first or last data time twice, and false returns {0, 0}.
		// Inside, it finds the first i with s[i-1] <= x <= s[i] and returns the later sample's
		// time plus a linear estimate: s {10, 20}, data {100, 200}, x 15 gives perc 0.5 and
		// returns toUTC(200), toUTC(150).
		TrendChannel[] channels = getChannels();

		for (TrendChannel c : channels) {
			if (c.getSystemStamps() != null) {
				double[] data = c.getTineData()[0];

				if (data.length == 0) {
					continue;
				} else {
					double[] s = c.getSystemStamps();
					if ((s.length > 0) && (xValue < s[0])) {
						long d = Utilities.toUTC(data[0]);
						return (boundaries ? new long[] { d, d }
						: new long[] { 0, 0 });
					} else if ((s.length > 0) && (xValue > s[s.length - 1])) {
						long d = Utilities.toUTC(data[data.length - 1]);
						return (boundaries ? new long[] { d, d }
						: new long[] { 0, 0 });
					}

					for (int i = 1; i < s.length; i++) {
						if ((s[i] >= xValue) && (s[i - 1] <= xValue)
								&& (i < data.length)) {
							double perc = (xValue - s[i - 1])
							/ (s[i] - s[i - 1]);
							double interpolated = data[i - 1] + perc
							* (data[i] - data[i - 1]);

							return new long[] { Utilities.toUTC(data[i]),
									Utilities.toUTC(interpolated) };
						} else if (i >= data.length) {
							long d = Utilities.toUTC(data[data.length - 1]);
							return (boundaries ? new long[] { d, d }
							: new long[] { 0, 0 });
						}
					}
				}
			}
		}

		// No channel with stamps and data gives {0, 0}.
		return new long[] { 0, 0 };
	}

	/**
	 * This is the reverse of transformToTimeStamps without interpolation. Times at or beyond the
	 * data ends clamp to the first or last stamp; otherwise the later sample's stamp is returned,
	 * e.g. data {100, 200, 300}, s {1, 2, 3}, time 150 gives 2. With no suitable channel the
	 * result is 0.
	 */
	public double transformToSystemStamp(long timestamp) {
		TrendChannel[] channels = getChannels();
		double xValue = Utilities.toTineTime(timestamp);

		for (TrendChannel c : channels) {
			if (c.getSystemStamps() != null) {
				double[] data = c.getTineData()[0];

				if (data.length == 0) {
					continue;
				} else {
					double[] s = c.getSystemStamps();
					if (xValue <= data[0]) {
						return s[0];
					} else if (xValue >= data[data.length - 1]) {
						return s[s.length - 1];
					}

					for (int i = 1; i < s.length; i++) {
						if ((data[i] >= xValue) && (data[i - 1] <= xValue)
								&& (i < s.length)) {
							return s[i];
						} else if (i >= s.length) {
							return s[s.length - 1];
						}
					}
				}
			}
		}

		return 0;
	}
}
