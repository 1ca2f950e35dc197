/*
 * Draws each channel's history as a histogram whose bar width follows the bin count and the chart
 * width. The per-channel listener asks its channel for binned data using the chart's binSize. It
 * picks a pixel width per bar, then draws or refreshes one plot handle, and rebuilds that plot
 * when the bin count changes. A mouse zoom stores the zoomed x bounds, which then set the bin
 * count, and both a zoom and a resize drop and redraw every plot.
 */
package de.pellerio.tine.apps.fecstats;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.tine.apps.common.beans.TrendChart;
import de.pellerio.tine.apps.common.channel.ChannelStatus;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class FecstatsHistogramChart extends TrendChart<FecstatsHistoryChannel> {
	private static final long serialVersionUID = 1L;
	/**
	 * Bin width in the channel's time-axis unit, passed unchanged to getHistogramData; zero makes
	 * that return no data, so drawing reports failure.
	 */
	private long binSize;
	/**
	 * X bounds of the last mouse zoom; read only while isZoomed is set, to count bins in the
	 * zoomed range.
	 */
	private double zoomXMax = 0;
	private double zoomXMin = 0;

	protected class HistogramChannelListener extends TrendChannelListener {
		public HistogramChannelListener(final FecstatsHistoryChannel ch) {
			super(ch);
		}

		protected double[][] getVisibleData() {
			return channel.getHistogramData(binSize);
		}

		@Override
		public boolean drawData() {
			if(!channel.isVisible()) return true;
			// Invisible channels and channels that are pending, loading or destroyed count as
			// handled (true) without drawing.
			if((this.channel.getStatus().getStatus() == ChannelStatus.Status.Pending)
					|| (this.channel.getStatus().getStatus() == ChannelStatus.Status.Loading)
					|| (this.channel.getStatus().getStatus() == ChannelStatus.Status.Destroyed)) return true;

			double[][] d = getVisibleData();
			if (d != null && d.length != 0) {
				// Determine, whether known data length has changed.
				if (dataLength < 0) {
					// Assume, model has just been created
					dataLength = d[0].length;
				} else if (((d[0].length != dataLength) && !isZoomed) ||
						(isZoomed&&(d[0].length<dataLength))) {
					// The bin count changed while unzoomed, or shrank while zoomed: the old plot
					// is dropped so it is drawn anew below rather than refreshed with a mismatched
					// length.
					if (handle >= 0) {
						getAcop().clearScreen(handle);
						handles.remove(Integer.valueOf(handle));
						handle = -1;
					}

					dataLength = d[0].length;
				}
				// An empty bin array (all samples at one time) counts as success; any stale plot
				// was already cleared above.
				if (d[0].length == 0)
					return true;
				// Number of bins across the visible range; when unzoomed the date span is divided
				// by 1000 before dividing by binSize, e.g. a span of 3,600,000 with binSize 60
				// gives 60 bins.
				double bin = 1.0;
				if (isZoomed) {
					bin = (zoomXMax - zoomXMin) / binSize;
				} else {
					bin = getDateSpan().getTimeSpan() / (1000.0 * binSize);
				}
				int _w = calculateBinWidth(bin);
				if (isDefaultLineMode()) {
					getAcop().setDisplayMode(channel.getPreferredDisplayMode().ordinal());
				} else {
					getAcop().setDisplayMode(getLineDisplayMode().ordinal());
				}

				getAcop().setDrawWidth(_w);

				getAcop().setForeground(channel.getColor());
				// First draw or after a reset: bin values go on y and bin centres on x. If
				// takeCareOfHandle reports true, drawing is abandoned and false is returned.
				if (handle < 0) {
					handle = getAcop().draw(d[1], d[0], bindToSecondaryYAxis());
					if (takeCareOfHandle(handle)) {
						return false;
					}
				} else {
					// Saved so that a refresh does not move the x range of a non-live, unzoomed
					// chart; restored below.
					double max = getXRangeMax();
					double min = getXRangeMin();
					// Care should be taken of the case, when data are reduced as a result of
					// channel panning
					// In this case tail of chart should be appended.

					if (isZoomed && (dataLength != d[1].length)) {
						// Reached only when the zoomed bin count grew, because a shrink already
						// cleared the handle: redraw all bins but the last, then append the last
						// one.
						double[][] d1 = new double[2][d[1].length - 1];
						System.arraycopy(d[1], 0, d1[1], 0, d1[1].length);
						System.arraycopy(d[0], 0, d1[0], 0, d1[0].length);
						getAcop().clearScreen(handle);
						handles.remove(Integer.valueOf(handle));
						handle = -1;
						handle = getAcop().draw(d1[1], d1[0], bindToSecondaryYAxis());
						if (takeCareOfHandle(handle)) {
							return false;
						}
						dataLength = d[1].length;
						getAcop().appendScreen(d[1][dataLength-1], d[0][dataLength-1], handle);
					} else {
						getAcop().refreshScreen(d[1], handle, d[0]);
					}
					if (!channel.isLive()&&!isZoomed()) {
						setXRangeMin(min);
						setXRangeMax(max);
					}
				}
				// Pushes the min, max, mean and spread of the plotted values back to the channel.
				if (handle >= 0) {
					double minValue = getAcop().getYDataMin(handle);
					double maxValue = getAcop().getYDataMax(handle);
					double stdDiv = getAcop().getYDataStdDiv(handle);
					double meanValue = getAcop().getYDataMean(handle);
					channel.setStatisticalParameters(minValue, maxValue, meanValue, stdDiv);
				}
				if (isXAutoScale() || isYAutoScale()) {
					autoScale(isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale());
				}
				return true;
			} else {
				// Null or zero-row data, e.g. when binSize is zero, reports failure.
				return false;
			}
		}

		/**
		 * Pixel width per bar: 90% of the component width, minus frame borders and offsets,
		 * divided by the bin count, less one pixel as a gap, with a floor of 1. E.g. width 1000
		 * gives 900; minus borders of 70 gives 830; 60 bins gives 13, then 12.
		 */
		private int calculateBinWidth(double bin) {
			int acopVisualRange = (int) (0.90 * getAcop().getWidth());
			int borderSizes = 2 * getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + getAcop().getFrameRightOffset();
			acopVisualRange = acopVisualRange - borderSizes;
			if ((bin == 0) || (acopVisualRange <= 0))
				return 1;

			int _w = (int) (acopVisualRange / bin);
			if (_w > 1) {
				_w--;
			} else {
				_w = 1;
			}
			return _w;
		}

	}

	public FecstatsHistogramChart() {
		super();
		setLineDisplayMode(AcopDisplayMode.SimpleHistogram);
		// Bar widths depend on the component width, so a resize drops and redraws every plot.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(final ComponentEvent e) {
				removeAllPlots();
				redrawAllPlots();
			}

		});
		// Records the zoomed x bounds used for the bin count, then redraws every plot.
		getAcop().addAcopListener(new AcopAdapter() {

			public void acopMouseZoom(final AcopEvent zoom) {
				zoomXMax = zoom.getZoomXMax();
				zoomXMin = zoom.getZoomXMin();
				removeAllPlots();
				redrawAllPlots();
			}

		});
		getAcop().setAbsTimeDisplay(true);
		getAcop().setLeftTimeLabel(false);
	}

	@Override
	protected HistogramChannelListener newChannelListener(final FecstatsHistoryChannel ch) {
		return new HistogramChannelListener(ch);
	}

	/**
	 * @return the binSize
	 */
	public long getBinSize() {
		return binSize;
	}

	/**
	 * @param size the binSize to set
	 */
	public void setBinSize(long size) {
		this.binSize = size;
		// Redraws at once so the new bin size takes effect.
		redraw();
	}

}
