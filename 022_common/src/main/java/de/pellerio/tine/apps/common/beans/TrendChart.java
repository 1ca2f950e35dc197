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

/**
 * Chart whose x axis shows time. With useSystemStamp set, data is plotted against each channel's
 * system stamps instead, and the helpers at the end map between the two scales.
 */
public class TrendChart<T extends TrendChannel>
		extends ScatterChart<T> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The date range that is shown in the scatter chart
	 */
	private DateSpan dateSpan;
	
	private boolean rightTimeLabel = false;

	private boolean useSystemStamp = false;
	/** 
	 * <0 = OFF 
	 * >0 = ON
	 * ==0 = no action
	 */
	private int autoScaleRequested = 0;
	
	/**
	 *	Channel listener that can plot the data against the system stamps.
	 */
	protected class TrendChannelListener extends ScatterChart<T>.ChannelListener {
		
		public TrendChannelListener(T channel) {
			super(channel);
		}
		
		@Override
		protected double[][] getVisibleData() {
			// In system-stamp mode x comes from the system stamps and y from the visible data.
			// Without stamps a zero-filled x array of the same length keeps both arrays equal in
			// size, so every point sits at x = 0.
			if (useSystemStamp) {
				double[][] retVal = new double[2][];
				retVal[1] = channel.getVisibleData()[1];
				retVal[0] = channel.getSystemStamps();
				if (retVal[0] == null) {
					retVal[0] = new double[retVal[1].length];
				}
				return retVal;
			}
			return super.getVisibleData();
		}
		
		@Override
		public boolean drawData() {
			
			boolean b = super.drawData();
			
			// A positive request comes from switching stamps on. It is simply cleared once the
			// channel has stamps, since the block below then rescales. A negative request rescales
			// once, after the channel stops reporting stamps.
			if (autoScaleRequested > 0 && channel.getSystemStamps() != null) {
				autoScaleRequested = 0;
			}
			else if (autoScaleRequested < 0 && channel.getSystemStamps() == null) {
				scale();
				autoScaleRequested = 0;
			}
			
			// While not zoomed the x range follows the data on every draw in system-stamp mode.
			if (useSystemStamp && ! isZoomed) {
				scale();
			}
			
			return b;
		}

		/**
		 * Sets the x range to the first and last visible x, so it assumes ascending x. With no
		 * data the range is kept but the request is still cleared. The outer setters also update
		 * dateSpan and fire "dateSpan".
		 */
		private void scale() {
			double[] d = getVisibleData()[0];
			if (d.length > 0) {
				TrendChart.this.setXRangeMin(d[0]);
				TrendChart.this.setXRangeMax(d[d.length - 1]);
			}
			autoScaleRequested = 0;
		}

	}
	
	protected class TrendChartListener extends ScatterChart<T>.ScatterChartListener {
		
		protected TrendChartListener() {
			super();
		}
		
		@Override
		public void acopMouseMove(AcopEvent move) {
			if (isUseSystemStamp()) {
				// The mouse x is a system stamp here. It is mapped to a time stamp, clamped to the
				// data ends, and converted back to TINE time so each channel looks up its value by
				// real time.
				lastTouchedValue = Utilities.toTineTime(transformToTimeStamp(move.getMousePositionX(), true));
				TrendChannel[] chan = getChannels();
				for (TrendChannel c : chan) {
					c.updateTouchedValue(lastTouchedValue);
				}
			}
			else {
				super.acopMouseMove(move);
			}
		}
	}
	
	@Override
	protected AcopListener getChartListener() {
		return new TrendChartListener();
	}
	
	/**
	 * The scaling for the x axis is limited to linear and logarithmic scale.
	 */
	private static final AcopGraphStyleEnum[] SUPPORTED_AXIS_STYLES =
				new AcopGraphStyleEnum[] {
					AcopGraphStyleEnum.TimeLin,
					AcopGraphStyleEnum.TimeLog
				};
	
	/**
	 * Create a Trend chart control
	 */
	public TrendChart() {
		super();
		
		// Fix graph style to time scaling
		getAcop().setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
		
		setLineDisplayMode(AcopDisplayMode.PolyLine);
		
		// The start span mirrors the axis range the chart starts with, turned from TINE time into
		// UTC dates.
		dateSpan = new DateSpan(new Date(Utilities.toUTC(getAcop().getXMin())),
							    new Date(Utilities.toUTC(getAcop().getXMax())) );
		
		// Make sure we update the values box once
		redrawIfOne = true;
	}

	@Override
	protected ChannelListener newChannelListener(T channel) {
		return new TrendChannelListener(channel);
	}
	
	/**
	 * @return The date range shown in the trend chart
	 */
	public synchronized DateSpan getDateSpan() {
		return dateSpan;
	}
	
	/**
	 * Show a list of the channel names with their data values at point <b>x</b>.
	 * The <b>x</b> value is transformed to a time value for the first line.
	 * 
	 * @param x the current x value of the mouse cursor
	 * @return A line feed ('\n') separated list of channel names with values at position <b>x</b>
	 */
	@Override
	protected String extractValuesFromChannelsAtX(double x) {
		synchronized (channels) {
			StringBuilder text = new StringBuilder (0);
			T[] selectedChannels = getSelectedChannel();
			text.append(Utilities.format(new Date(Utilities.toUTC(x))));
			text.append("\n");
			// With no selection every visible channel is listed, otherwise only visible selected
			// ones. A "keyword" device shows the property alone, others add the device in
			// brackets.
			if (selectedChannels == null || selectedChannels.length == 0) {
				for (T ch : channels) {
					if (!ch.isVisible()) {
						continue;
					}
					
					String device = ch.getHistoryParameters().getHistoryDevice();
					if (device.equals("keyword")) {
						text.append(ch.getHistoryParameters().getHistoryProperty());
					} else
						text.append(ch.getHistoryParameters().getHistoryProperty()
								+ " [" + ch.getHistoryParameters().getHistoryDevice() + "]");
					text.append(": ");
					text.append(AcopUtilities.formatValue(ch.getLastTouchedValue(), isExtraDigits()));
					text.append("\n");
				}
			} else {
				for (T ch : selectedChannels) {
					if (!ch.isVisible()) {
						continue;
					}
					
					String device = ch.getHistoryParameters().getHistoryDevice();
					if (device.equals("keyword")) {
						text.append(ch.getHistoryParameters().getHistoryProperty());
					} else
						text.append(ch.getHistoryParameters().getHistoryProperty()
								+ " [" + ch.getHistoryParameters().getHistoryDevice() + "]");
					text.append(": ");
					text.append(AcopUtilities.formatValue(ch.getLastTouchedValue(), isExtraDigits()));
					text.append("\n");
				}
			}
			return text.toString();
		}
	}
	
	@Override
	protected String extractTooltipText(AcopEvent evt) {
		// Selected channels get one HTML line each. Otherwise a single (time, y) pair is shown, or
		// null when there are no channels.
		TrendChannel[] ch = getSelectedChannel();
		if (ch != null && ch.length > 0) {
			StringBuilder sb = new StringBuilder("<html>");
			for (TrendChannel c : ch) {
				if (c != null) {
					sb.append(c.getName()).append(": ").append(getSingleChannelTooltip(c, evt)).append("<br/>");
				}
			}
			sb.append("</html>");
			return sb.toString();
		}
		
		if (channels.size() > 0) {
			 StringBuilder sb = new StringBuilder();
			 sb.append('(');
			 if (useSystemStamp) {
				 // Shows the mapped time stamp, followed by the raw system stamp truncated to a
				 // whole number.
				 sb.append(Utilities.format(new Date(transformToTimeStamp(evt.getMousePositionX(), true)))).append(" (").append((long)(evt.getMousePositionX())).append(")");
			 } else {
				 sb.append(Utilities.format(new Date(Utilities.toUTC(evt.getMousePositionX()))));
			 }
			 sb.append(", ").append(format(evt.getMousePositionY()));
			 // The percent sign depends on the first channel only.
			 if (channels.get(0).isScaledData()) {
				 sb.append("%)");
			 } else {
				 sb.append(')');
			 }
			 return sb.toString();
		}
		return null;
	} 
	
	protected String getSingleChannelTooltip(TrendChannel c, AcopEvent evt) {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		if (useSystemStamp) {
			sb.append(Utilities.format(new Date(transformToTimeStamp(evt.getMousePositionX(), true)))).append(" (").append((long)(evt.getMousePositionX())).append(")");
		} else {
			sb.append(Utilities.format(new Date(Utilities.toUTC(evt.getMousePositionX()))));
		}
		sb.append(", ");
		if (c instanceof StringTrendChannel && ((StringTrendChannel)c).isTextType()) {
			sb.append(((StringTrendChannel)c).getLastTouchedStringValue());
			sb.append(')');
		} else {
			double v = evt.getMousePositionY();
			if (c.isScaledData()) {
				// Scaled data plots y as a percentage of the channel's min..max range. With min
				// 10, max 50 and y 25: 25 * 40 / 100 + 10 = 20. Unscaled channels show the last
				// touched value, not the mouse y.
				v = (v *(c.getMax()-c.getMin())/100.0 + c.getMin());
			} else {
				v = c.getLastTouchedValue(); 
			}
			if (c.isUTCType()) {
				sb.append(Utilities.formatUTCChannelValue(new Date(Utilities.toUTC(v))));
			} else {
				sb.append(format(v));
				sb.append(' ').append(c.getYUnits());
			}
			sb.append(')');
		}
		return sb.toString();
	}
	
	public synchronized void setDateSpan(DateSpan span) {	
		if (getDateSpan().equals(span)) {
			return;
		}
		
		if (useSystemStamp) {
			// The span's times are mapped to system stamps and multiplied by 1000 to fill Date's
			// milliseconds.
			Date start = new Date((long) (transformToSystemStamp(span.getStartingDate().getTime()) * 1000.0));
			Date stop = new Date((long) (transformToSystemStamp(span.getFinishingDate().getTime()) * 1000.0));
			span = new DateSpan(start, stop);
		}
		resetZoom();
		
		DateSpan oldSpan = dateSpan;
		dateSpan = span;
		// Calls super so the overridden setters don't each rebuild dateSpan and fire their own
		// event. One event carrying the whole old and new span follows.
		super.setXRangeMin(Utilities.toTineTime(dateSpan.getStartingDate().getTime()));
		super.setXRangeMax(Utilities.toTineTime(dateSpan.getFinishingDate().getTime()));
		if (debug) {
			System.out.println(">>> ChartDebug >>> axis range to date: " + span);  
		}
		
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}
	
	public synchronized void setDateSpan(DateSpan span, boolean zoomed) {
		if (zoomed) {
			double min = Utilities.toTineTime(span.getStartingDate().getTime());
			double max = Utilities.toTineTime(span.getFinishingDate().getTime());
			// Zooming only changes the chart view. dateSpan stays as it was and no property change
			// is fired.
			getAcop().SetZoom(true, true, false, false, max, min, 0, 0);
			setZoomed(true);
		}
		else
			setDateSpan(span);
	} 

	@Override
	public void setXRangeMax(double max) {
		super.setXRangeMax(max);
		
		DateSpan oldSpan = dateSpan;
		// Each bound setter fires its own "dateSpan" event, so setting both gives two events.
		dateSpan = new DateSpan(dateSpan.getStartingDate(), new Date(Utilities.toUTC(max)));
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}
	
	@Override
	public void setXRangeMin(double min) {
		super.setXRangeMin(min);
		
		DateSpan oldSpan = dateSpan;
		dateSpan = new DateSpan(new Date(Utilities.toUTC(min)), dateSpan.getFinishingDate());
		firePropertyChange("dateSpan", oldSpan, dateSpan);
	}
	
	/**
	 * @return The channels of this scatter plot
	 */
	@Override
	public TrendChannel[] getChannels() {
		synchronized (channels) {
			// Returns a snapshot taken under the channels lock, so callers can iterate without
			// holding it.
			return channels.toArray(new TrendChannel[0]);
		}
	}

	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		// In system-stamp mode the x axis is not a time axis, so only LinLin or LinLog apply.
		// Otherwise only TimeLin or TimeLog, with TimeLog chosen whenever a log style was
		// requested.
		if (useSystemStamp) {
			if (scale == AcopGraphStyleEnum.LogLin || scale == AcopGraphStyleEnum.TimeLin) {
				super.setAxisStyle(AcopGraphStyleEnum.LinLin);
			} else if (scale == AcopGraphStyleEnum.LogLog || scale == AcopGraphStyleEnum.TimeLog || scale == AcopGraphStyleEnum.LinLog) {
				super.setAxisStyle(AcopGraphStyleEnum.LinLog);
			} else {
				super.setAxisStyle(AcopGraphStyleEnum.LinLin);
			}
		} else {
			// Only use TimeLin or TimeLog
			if (scale == AcopGraphStyleEnum.LinLog || scale == AcopGraphStyleEnum.LogLog || scale == AcopGraphStyleEnum.TimeLog) {
				super.setAxisStyle(AcopGraphStyleEnum.TimeLog);
			} else {
				super.setAxisStyle(AcopGraphStyleEnum.TimeLin);
			}
		}
	}
	
	/**
	 * Display time on the right axis
	 * @param right if true time is shown on the right axis
	 */
	public void setRightTimeLabel(boolean right) {
		if (rightTimeLabel == right)
			return;

		rightTimeLabel = right;

		if (debug)
			System.out.println(">>> ChartDebug >>> setLeftTimeLabel: " + right);

		// The chart widget takes a left-side flag, hence the inversion.
		getAcop().setLeftTimeLabel(!right);

		// The early return guarantees the value changed, so the old value is !right.
		firePropertyChange("rightTimeLabel", !right, right);
	}
	
	/**
	 * Set the frame offset of the right side
	 * @param offset Offset in pixels
	 */
	public void setFrameRightOffset(int offset) {
		int oldValue = getAcop().getFrameRightOffset();
		if (oldValue == offset)
			return;

		getAcop().setFrameRightOffset(offset);
		firePropertyChange("frameRightOffset", oldValue, offset);
	}
	
	/**
	 * Get the frame offset of the right side
	 * @return Offset in pixels
	 */
	public int getFrameRightOffset() {
		return getAcop().getFrameRightOffset();
	}
	
	/**
	 * @return Whether the time label shows on the right side
	 */
	public boolean isRightTimeLabel() {
		return rightTimeLabel;
	}

	@Override
	public AcopGraphStyleEnum[] getSupportedAxisStyles() {
		return SUPPORTED_AXIS_STYLES;
	}
	
	/**
	 * Enable or disable the absolute time display of the time axis.
	 * 
	 * @param enabled <b>True</b> to enable the absolute time display, <b>false</b> to disable it
	 */
	public void setAbsoluteTimeScaleEnabled(boolean enabled) {
		if (getAcop().isAbsTimeDisplay() == enabled)
			return;
		getAcop().setAbsTimeDisplay(enabled);
		getAcop().repaint();
		firePropertyChange("absoluteTimeScaleEnabled", ! enabled, enabled);
	}
	
	/**
	 * @return <b>True</b> if the absolute time display is enabled, <b>false</b> if not
	 */
	public boolean isAbsoluteTimeScaleEnabled() {
		return getAcop().isAbsTimeDisplay();
	}
	
	/**
	 * Plot the data against the system stamps instead of the time stamps
	 * @param useSystemStamp true to use the system stamps on the x axis
	 */
	public void setUseSystemStamp(boolean useSystemStamp) {
		if (this.useSystemStamp == useSystemStamp)
			return;
		this.useSystemStamp = useSystemStamp;
		// The flag is set before setAxisStyle so the style is remapped for the new mode, e.g.
		// TimeLog becomes LinLog and LinLin becomes TimeLin.
		this.autoScaleRequested = useSystemStamp ? 1 : -1;
		firePropertyChange("useSystemStamp", ! useSystemStamp, useSystemStamp);
		AcopGraphStyleEnum style = getAxisStyle();
		if (style == AcopGraphStyleEnum.LinLog || style == AcopGraphStyleEnum.LogLog || style == AcopGraphStyleEnum.TimeLog) {
			setAxisStyle(AcopGraphStyleEnum.TimeLog);
		} else {
			setAxisStyle(AcopGraphStyleEnum.LinLin);
		}
		redrawAllPlots();
	}
	
	public boolean isUseSystemStamp() {
		return useSystemStamp;
	}
	
	/**
	 * Transform a system time into a time stamp
	 * @param xValue system time
	 * @return time stamp
	 */
	public long transformToTimeStamp(double xValue, boolean boundaries) {
		// Uses the first channel that has system stamps and data. s[i] and data[i] are parallel,
		// both ascending. For s = {10, 20, 30} and x = 15 the result is data[1]. Outside the
		// stamps, or past the end of data, boundaries clamps to the first or last data time;
		// otherwise 0. Also returns 0 when no channel qualifies.
		TrendChannel[] channels = getChannels();
		for (TrendChannel c : channels) {
			// skip non system stamped channels
			if (c.getSystemStamps() != null) {
				// skip channels with empty values
				double[] data = c.getTineData()[0];
				
				if (data.length == 0) {
					continue;
				}
					
				double[] s = c.getSystemStamps();
				
				if (s.length >= 0 && xValue < s[0]) {
					return boundaries ? Utilities.toUTC(data[0]) : 0;
				}
				else if (s.length >= 0 && xValue > s[s.length - 1]) {
					return boundaries ? Utilities.toUTC(data[data.length - 1]) : 0;
				}
				
				for (int i = 1; i < s.length; i++) {
					if (s[i] >= xValue && s[i - 1] <= xValue && i < data.length) {
						return Utilities.toUTC(data[i]);
					}
					if (i >= data.length) {
						return boundaries ? Utilities.toUTC(data[data.length - 1]) : 0;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Transform a time stamp to system time
	 * @param timestamp time stamp
	 * @return system time
	 */
	public double transformToSystemStamp(long timestamp) {
		// The reverse of transformToTimeStamp. Times outside the data are always clamped to the
		// first or last system stamp, and 0 is returned when no channel has stamps and data.
		TrendChannel[] channels = getChannels();
		double xValue = Utilities.toTineTime(timestamp);
		for (TrendChannel c : channels) {
			// skip non system stamped channels
			if (c.getSystemStamps() != null) {
				// skip channels with empty values
				double[] data = c.getTineData()[0];
				
				if (data.length == 0) {
					continue;
				}
					
				double[] s = c.getSystemStamps();
				
				if (data.length >= 0 && xValue <= data[0]) {
					return s[0];
				}
				else if (data.length >= 0 && xValue >= data[data.length - 1]) {
					return s[s.length - 1];
				}
				
				for (int i = 1; i < s.length; i++) {
					if (data[i] >= xValue && data[i - 1] <= xValue && i < s.length) {
						return s[i];
					}
					if (i >= s.length) {
						return s[s.length - 1];
					}
				}
			}
		}
		return 0;
	} 
}
