/*
 * Plots a MainChannel's array against either x values or element index, and keeps the title, axis
 * label, x range and tooltips in step with the channel. A nested listener reacts to channel
 * property changes. Scale, offset or position changes, and the first non-empty visibleData after
 * setChannel, pick x best scale and reset bins, while description and units changes refresh the
 * title and label. initializeMinMax derives the x range from the x array, reduced size, device
 * names or data length, and the zoom window follows that range while not zoomed.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.tine.apps.common.beans.ArrayChart;
import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.StringArrayChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.beans.PropertyChangeEvent;
import java.util.Date;

public class MainChart extends ArrayChart {

	/**
	 * Scale, offset, position, reducedSize, description and units events are handled here only and
	 * never reach super; visibleData and all other events are forwarded.
	 */
	protected class MainChartChannelListener extends ArrayChannelListener {
		protected MainChartChannelListener() {
			super(MainChart.this);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			String prop = evt.getPropertyName();

			// Changes to z scale, offset or position can switch between x array data and index
			// data, so x best scale and bins are reset.
			if (prop.equals("zScaleData") || prop.equals("zOffsetData")
					|| prop.equals("zPosData")) {
				// Best scale is on only when the channel is in x array mode, since getXAxisData
				// returns null otherwise.
				if (getXAxisData() != null) {
					getAcop().setXBestScale(true);
				} else {
					getAcop().setXBestScale(false);
				}
				resetBins();
			} else if ("reducedSize".equals(prop)) {
				resetBins();
			}  else if ("dynamicDescription".equals(prop)) {
				updateTitle();
			} else if ("dynamicUnits".equals(prop)) {
				setXAxisLabel((String) evt.getNewValue());
			} else if ("visibleData".equals(prop)) {
				// Only the first non-empty visibleData after setChannel sets x scaling and bins.
				// setChannel sets firstTime again.
				if (firstTime) {
					double[][] value = (double[][]) evt.getNewValue();
					if (value != null && value.length > 0
							&& value[0].length > 0) {
						firstTime = false;
						if (getXAxisData() != null) {
							getAcop().setXBestScale(true);
						} else {
							getAcop().setXBestScale(false);
						}
						resetBins();
					}
				}
				super.propertyChange(evt);
			} else
				super.propertyChange(evt);
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Cleared by the listener on the first non-empty visibleData and set again by setChannel.
	 */
	private boolean firstTime = true;

	public MainChart() {
		// Starts in index mode; the listener switches on x best scale once data with an x array
		// arrives.
		getAcop().setXBestScale(false);
	}

	/**
	 * Creates the listener once and caches it in the inherited channelListener field.
	 */
	protected ArrayChannelListener getChannelListener() {
		if (channelListener == null) {
			channelListener = new MainChartChannelListener();
		}
		return channelListener;
	}

	/**
	 * Builds "title[ - Reference] time[ (description)]" from the channel's array data timestamp.
	 */
	protected void updateTitle() {
		// Requires the current channel to be a MainChannel. Example: title "Spectrum", subtraction
		// on, description "calib" gives "Spectrum - Reference <time> (calib)".
		String dynamicDescription = ((MainChannel)getChannel()).getDynamicDescription();

		StringBuilder sb = new StringBuilder(100);

		sb.append(title.trim());
		if (isSubtractReference()) {
			sb.append(" - Reference");
		}
		sb.append(' ').append(
				Utilities.formatTime(new Date(getChannel()
						.getArrayDataTimestamp())));
		if (dynamicDescription != null) {
			sb.append(' ').append('(').append(dynamicDescription).append(')');
		}

		super.setSuperTitle(sb.toString());
	}

	@Override
	public void setSubtractReference(boolean subtract) {
		super.setSubtractReference(subtract);
		updateTitle();
	}

	@Override
	public void setChannel(ArrayChannel c) {
		// Reset first so the next data arriving for this channel sets up scaling again.
		firstTime = true;
		super.setChannel(c);
		// Only a MainChannel supplies units; null units clear the label to an empty string.
		if (c != null && c instanceof MainChannel) {
			String units = ((MainChannel) c).getDynamicUnits();
			if (units != null) {
				setXAxisLabel(units);
			} else {
				setXAxisLabel("");
			}
		}
	}

	@Override
	public void setTitle(String title) {
		// Cuts the title at "ADESC" only when it is not at the start. At index 0 the full title is
		// kept.
		int idx = title.indexOf("ADESC");
		// Example: "Beam ADESC x" becomes "Beam ".
		if (idx >= 1) {
			title = title.substring(0, idx);
		}
		super.setTitle(title);
	}

	@Override
	public double[] getXAxisData() {
		MainChannel ch = (MainChannel) getChannel();
		if (ch == null)
			return null;
		
		if (ch.isUseXArrayData()) {
			// In x array mode the first row of visible data holds the x coordinates.
			return ch.getVisibleData()[0];
		}

		return null;
		}
	
	@Override
	protected String extractTooltipText(AcopEvent evt) {

		if (channel == null) {
			return super.extractTooltipText(evt);
		}

		StringBuilder sb = new StringBuilder();
		// The x value is used when x array mode is on and the index lies inside that row.
		// Otherwise the device name is used, or the raw index when there are no device names or
		// the index is past them.
		if (channel.getDevicesArray() != null
				&& channel.getDevicesArray().length > evt.getHistoIndex()) {

			if (((MainChannel) channel).isUseXArrayData()
					&& ((MainChannel) channel).getVisibleData()[0].length > evt
							.getHistoIndex()) {
				double val = ((MainChannel) channel).getVisibleData()[0][evt
						.getHistoIndex()];
				// Whole values print without a fraction, e.g. 3.0 shows as "3".
				if (val == (long) val)
					sb.append((long) val);
				else
					sb.append(val);
			} else {
				sb.append(channel.getDevicesArray()[evt.getHistoIndex()]);
			}
		} else {
			sb.append(evt.getHistoIndex());
		}

		String units = ((MainChannel) channel).getDynamicUnits();
		if (units != null) {
			sb.append(' ');
			sb.append(units);
		}

		sb.append(' ').append('[')
				.append(channel.getPropertyForIndex(evt.getHistoIndex()))
				.append(']');

		// Text channels show the string at the index and others the formatted number; if neither
		// array covers the index, the mouse Y position is shown.
		if (channel instanceof StringArrayChannel
				&& ((StringArrayChannel) channel).isTextType()) {
			if (((StringArrayChannel) channel).getArrayStringData() != null
					&& ((StringArrayChannel) channel).getArrayStringData().length > evt
							.getHistoIndex()) {
				sb.append(',')
						.append(' ')
						.append(((StringArrayChannel) channel)
								.getArrayStringData()[evt.getHistoIndex()]);
				return sb.toString();
			}
		} else {
			if (channel.getArrayData() != null
					&& channel.getArrayData().length > evt.getHistoIndex()) {
				sb.append(',').append(' ')
						.append(format(channel.getArrayData()[evt.getHistoIndex()]));
				return sb.toString();
			}
		}

		sb.append(',').append(' ').append(format(evt.getMousePositionY()));

		return sb.toString();
	}

	@Override
	public void setBestScale(boolean bestScale) {
		super.setBestScale(bestScale);
		// The x range is recomputed straight away so it matches the new scaling mode.
		initializeMinMax();
	}
	
	@Override
	protected synchronized void initializeMinMax() {
		
		if(channel == null) return;
		
		double max = 0;
		// Index mode spans -0.5 to the element count, e.g. reducedSize 100 gives -0.5..100. With x
		// array [10,20,30,40], reducedSize 2 gives 10..30 and reducedSize -1 gives 10..40.
		double min = -0.5;

		double[] xAxis = getXAxisData();
		int reducedSize = ((MainChannel) channel).getReducedSize();

		if (xAxis == null || xAxis.length < 1) {
			if (reducedSize > -1) {
				max = reducedSize;
			} else if (channel.getDevicesArray() != null) {
				max = channel.getDevicesArray().length;
			} else {
				if (channel instanceof StringArrayChannel
						&& ((StringArrayChannel) channel).isTextType()) {
					max = ((StringArrayChannel) channel)
							.getArrayStringData().length;
				} else {
					max = channel.getArrayData().length;
				}
			}
		} else {
			min = xAxis[0];
			if (reducedSize > -1 && xAxis.length > reducedSize) {
				max = xAxis[reducedSize];
			} else {
				max = xAxis[xAxis.length - 1];
			}
		}

		setXRangeMax(max);
		setXRangeMin(min);

		// While not zoomed, the zoom window follows the full range.
		if(!isZoomed) {
			zoomXMax = getXRangeMax();
			zoomXMin = getXRangeMin();
		}
	}
}
