package de.pellerio.tine.apps.common.beans;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.common.channel.StringTrendChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.util.Date;

/**
 * TrendChart is a ScatterChart, where the horizontal axis is interpreted as a DateSpan instead of numeric values.
 * 
 * NOTE: The TrendChart works with <code>TrendChannel</code>'s that are not identical to the channels for <code>ScatterChart</code>.
 */
public class TrendChart extends ScatterChart<TrendChannel> {

	private static final long serialVersionUID = 1L;

	/**
	 * Regulates presentation of date-span
	 */
	private DateSpan dateSpan;

	private boolean rightTimeLabel = false;

	/**
	 * We only support TimeScale axis styles
	 */
	private static final AcopGraphStyleEnum[] SUPPORTED_AXIS_STYLES = {
			AcopGraphStyleEnum.TimeLin,
			AcopGraphStyleEnum.TimeLog };

	/**
	 * Creates a trend chart with a linear time axis and poly-line display
	 */
	public TrendChart() {
		// The graph style is set before the axis limits are read, so the first date span comes
		// from the axis in its time mode. The limits are TINE time and are converted with
		// Utilities.toUTC into dates.
		getAcop().setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
		setLineDisplayMode(AcopDisplayMode.PolyLine);
		dateSpan = new DateSpan(new Date(Utilities.toUTC(getAcop().getXMin())),
				new Date(Utilities.toUTC(getAcop().getXMax())));
		redrawIfOne = true;
	}

	/**
	 * Gets DateSpan of the axis
	 * 
	 * @return the date span of the horizontal axis
	 */
	public DateSpan getDateSpan() {
		return dateSpan;
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		if (selectedChannel != null) {
			// For text-type string channels the tooltip shows the last touched string value in
			// place of a Y value.
			if (selectedChannel instanceof StringTrendChannel
					&& ((StringTrendChannel) selectedChannel).isTextType()) {
				return "("
						+ Utilities.format(new Date(Utilities.toUTC(evt
								.getMousePositionX())))
						+ ", "
						+ ((StringTrendChannel) selectedChannel)
								.getLastTouchedStringValue() + ")";
			}
			double v = evt.getMousePositionY();
			// Scaled data is plotted as a percentage of the channel range. For example, with min
			// 10, max 30 and mouse Y 50, the value is 50 * 20 / 100 + 10 = 20.
			if (selectedChannel.isScaledData()) {
				v = v
						* (selectedChannel.getMax() - selectedChannel.getMin())
						/ 100.0 + selectedChannel.getMin();
			}
			return "("
					+ Utilities.format(new Date(Utilities.toUTC(evt
							.getMousePositionX()))) + ", " + format(v) + " "
					+ selectedChannel.getYUnits() + ")";

		} else {
			// With no selected channel, the raw Y value is shown without units. With no channels
			// at all, null is returned and no tooltip appears.
			if (channels.size() > 0) {
				return "("
						+ Utilities.format(new Date(Utilities.toUTC(evt
								.getMousePositionX()))) + ", "
						+ format(evt.getMousePositionY()) + ")";
			}
		}
		return null;
	}

	/**
	 * Sets the date span of the horizontal axis and resets the zoom.
	 * 
	 * @param span
	 */
	public synchronized void setDateSpan(final DateSpan span) {
		resetZoom();
		final DateSpan oldSpan = dateSpan;
		this.dateSpan = span;
		// The super setters are called directly. The overrides in this class would each rebuild
		// dateSpan and fire their own change event, so this way only the single event below fires.
		super.setXRangeMin(Utilities.toTineTime(dateSpan.getStartingDate()
				.getTime()));
		// .. ensure axis can hold event that will occurr in specified interval
		super.setXRangeMax(Utilities.toTineTime(dateSpan.getFinishingDate()
				.getTime()));
		if (debug)
			System.out.println(">>> ChartDebug >>> axis range to date: "
					+ span);
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}

	@Override
	public void setXRangeMax(double max) {
		// When the axis range is set directly, dateSpan is kept in step with it. The start is kept
		// and the finish is replaced by the new maximum converted to UTC.
		super.setXRangeMax(max);
		final DateSpan oldSpan = dateSpan;
		dateSpan = new DateSpan(dateSpan.getStartingDate(), new Date(
				Utilities.toUTC(max)));
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}

	@Override
	public void setXRangeMin(double min) {
		super.setXRangeMin(min);
		final DateSpan oldSpan = dateSpan;
		dateSpan = new DateSpan(new Date(Utilities.toUTC(min)), dateSpan
				.getFinishingDate());
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}

	/**
	 * Gets the array of channels as data processors.
	 * 
	 * @return Array of TrendChannel objects.
	 */
	@Override
	public TrendChannel[] getChannels() {
		// Copies the list while holding its lock, so callers get a snapshot that later channel
		// changes do not affect.
		synchronized (channels) {
			return channels.toArray(new TrendChannel[0]);
		}
	}

	/**
	 * Defines an axis speciffication for the trend
	 * 
	 * @param scale
	 */
	@Override
	public void setAxisStyle(final AcopGraphStyleEnum scale) {
		// Log-type styles map to TimeLog and every other style maps to TimeLin. The axis therefore
		// always stays a time axis, matching SUPPORTED_AXIS_STYLES.
		if (scale == AcopGraphStyleEnum.LinLog
				|| scale == AcopGraphStyleEnum.LogLog
				|| scale == AcopGraphStyleEnum.TimeLog)
			super.setAxisStyle(AcopGraphStyleEnum.TimeLog);
		else
			super.setAxisStyle(AcopGraphStyleEnum.TimeLin);
	}

	/**
	 * Sets whether the time label is displayed on the right side of the chart.
	 * 
	 * @param right
	 *            - if <code>true</code> the chart will present the time label in the right part of the chart
	 */
	public void setRightTimeLabel(final boolean right) {
		// An unchanged value returns early, so no event fires. This also keeps the "!right" old
		// value in the event below correct.
		if (rightTimeLabel == right)
			return;
		rightTimeLabel = right;
		if (debug)
			System.out.println(">>> ChartDebug >>> setLeftTimeLabel: "
					+ right);
		// The chart component takes the opposite flag, which is why the value is inverted here.
		getAcop().setLeftTimeLabel(!right);
		if (right) {
			// A right-side label reserves 23 on both sides. A left label only reserves the left
			// offset.
			getAcop().setFrameLeftOffset(23);
			getAcop().setFrameRightOffset(23);
		} else {
			getAcop().setFrameLeftOffset(23);
			getAcop().setFrameRightOffset(0);
		}
		firePropertyChange("rightTimeLabel", !right, right);
	}

	/**
	 * Get the current preference for displaying time info on the right
	 * 
	 * @return preference expected to regulate axis positions
	 */
	public boolean isRightTimeLabel() {
		return rightTimeLabel;
	}

	/**
	 * Returns styles supported by this chart class
	 */
	@Override
	public AcopGraphStyleEnum[] getSupportedAxisStyles() {
		return SUPPORTED_AXIS_STYLES;
	}
}
