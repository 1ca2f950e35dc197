package de.pellerio.tine.apps.common.beans;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;

/**
 * Trend implementation which allows introducing of a secondary Y axis
 *
 * @param <T> type of {@link AnnotatedChannel} used
 */
public class SecondaryAxisChart<T extends AnnotatedChannel> extends AnnotatedTrendChart<T>
		implements AnnotationCallback {

	public static final String SECONDARY_Y_RANGE_MAX = "secondaryYRangeMax";
	public static final String SECONDARY_Y_RANGE_MIN = "secondaryYRangeMin";
	private static final long serialVersionUID = 1L;

	/**
	 * Channel listener, which enables secondary Y axis
	 */
	protected class SecondaryAxisChannelListener extends AnnotatedChannelListener {

		public SecondaryAxisChannelListener(T channel) {
			super(channel);
		}

		@Override
		public boolean drawData() {
			// While suspended, nothing is drawn and success is reported.
			if (suspended) {
				return true;
			}
			boolean b = super.drawData();
			if (b && !isYAutoScale() && !isZoomed) {
				// Both Y ranges are read before the X-only auto scale and written back afterwards,
				// so a fixed Y scale survives redraws.
				double smin = getSecondaryYRangeMin();
				double smax = getSecondaryYRangeMax();
				double min = getYRangeMin();
				double max = getYRangeMax();

				getAcop().autoScale(isXAutoScale(), isXAutoScale(), false, false);

				setSecondaryYRange(smin, smax);
				// A 0..0 primary range is replaced by 0..100.
				if (min == 0 && max == 0) {
					min = 0;
					max = 100;
				}
				setYRange(min, max);
			}

			return b;
		}

		@Override
		protected boolean bindToSecondaryYAxis() {
			return isUseSecondaryAxis((T) channel);
		}

		@Override
		protected void processPropertyChangeEvent(PropertyChangeEvent evt) {
			super.processPropertyChangeEvent(evt);
			if (evt.getPropertyName().equals("useSecondaryAxis")) {
				redrawSecondaryYAxis();
				// The plot is removed and drawn again so it is rebound to the axis chosen by the
				// new setting.
				removePlot();
				drawData();
			}
		}

		@Override
		public void removePlot() {
			if (handle != -1) {
				// The plot is unbound from the secondary scale before it is removed. -1 means no
				// plot exists.
				getAcop().bindToSecondaryYScale(handle, false);
			}
			super.removePlot();
		}

	}

	/**
	 * Constructor
	 * 
	 * @param selectedChannelsAnnotationsOnly whether to read annotations for
	 *                                        selected channels configuration only
	 */
	public SecondaryAxisChart(boolean selectedChannelsAnnotationsOnly) {
		super(selectedChannelsAnnotationsOnly);
		// The secondary axis starts hidden, on a log scale, with range 1e-12..1e-3.
		getAcop().setSecondaryYAxisOn(false);
		getAcop().setSecondaryYBestScale(false);
		getAcop().setSecondaryYLogOn(true);
		getAcop().setSecondaryYMax(1.E-3);
		getAcop().setSecondaryYMin(1.E-12);
		// The right frame offset leaves room for secondary axis labels. It widens to 60 when extra
		// digits are shown.
		setFrameRightOffset(30);

		setDefaultLineMode(true, false);
	}

	@Override
	public void setExtraDigits(boolean extraDigits) {
		super.setExtraDigits(extraDigits);
		if (extraDigits) {
			setFrameRightOffset(60);
		} else {
			setFrameRightOffset(30);
		}
	}

	@Override
	protected ChannelListener newChannelListener(T channel) {
		return new SecondaryAxisChannelListener(channel);
	}

	@Override
	public void addChannel(T channel) {
		super.addChannel(channel, false);
		// The secondary axis is shown or hidden again after every channel add or remove.
		redrawSecondaryYAxis();
	}

	@Override
	public void removeChannel(T channel) {
		super.removeChannel(channel);
		redrawSecondaryYAxis();
	}

	@Override
	public void setShowVerticalLabels(boolean showVerticalLabels) {
		// Repeated values are ignored, so the event fires only on a real change.
		if (this.showVerticalLabels == showVerticalLabels) {
			return;
		}
		getAcop().setSecondaryYTickText(showVerticalLabels);
		super.setShowVerticalLabels(showVerticalLabels);
		firePropertyChange("showVerticalLabels", !showVerticalLabels, showVerticalLabels);
	}

	/**
	 * Sets secondary YMin and YMax values
	 * 
	 * @param min minimal Y value of the secondary axis
	 * @param max maximal Y value of the secondary axis
	 */
	public void setSecondaryYRange(double min, double max) {
		if (min < max) {
			// Max is applied both before and after min, so the requested max is the final value
			// even if applying min changes it. Ranges with min >= max are ignored.
			setSecondaryYRangeMax(max);
			setSecondaryYRangeMin(min);
			setSecondaryYRangeMax(max);
		}
	}

	/**
	 * Sets maximum value for right Y axis
	 * 
	 * @param max new maximum value
	 */
	public void setSecondaryYRangeMax(double max) {
		// Range changes are ignored while zoomed.
		if (isZoomed) {
			return;
		}
		double oldValue = getSecondaryYRangeMax();
		getAcop().setSecondaryYMax(max);
		firePropertyChange(SECONDARY_Y_RANGE_MAX, oldValue, getSecondaryYRangeMax());
	}

	/**
	 * Sets minimum value for right Y axis
	 * 
	 * @param min new minimum value
	 */
	public void setSecondaryYRangeMin(double min) {
		if (isZoomed) {
			return;
		}
		if (min <= 0) {
			// Non-positive minimums become 1e-20 because the secondary axis is logarithmic by
			// default.
			min = 1e-20;
		}
		double oldValue = getSecondaryYRangeMin();
		getAcop().setSecondaryYMin(min);
		firePropertyChange(SECONDARY_Y_RANGE_MIN, oldValue, getSecondaryYRangeMin());
	}

	/**
	 * 
	 * @return maximum value for right Y axis
	 */
	public double getSecondaryYRangeMax() {
		return getAcop().getSecondaryYMax();
	}

	/**
	 * 
	 * @return minimum value for right Y axis
	 */
	public double getSecondaryYRangeMin() {
		return getAcop().getSecondaryYMin();
	}

	@Override
	public AnnotatedChannel[] getChannels() {
		// Of the base type, as T is not known here; subclasses return their own channel type.
		return channels.toArray(new AnnotatedChannel[0]);
	}

	/**
	 * Helper method which returns true if given channel needs to be bound to a
	 * secondary Y axis
	 * 
	 * @param channel channel to be analyzed
	 * @return true if given channel needs to be bound to a secondary Y axis
	 */
	protected boolean isUseSecondaryAxis(T channel) {
		// With this default, no channel uses the secondary axis unless a subclass overrides it.
		return false;
	}

	/**
	 * Turns the secondary Y axis on or off depending on whether any channel is
	 * bound to it
	 */
	protected void redrawSecondaryYAxis() {
		if (Arrays.stream(getChannels()).anyMatch(c -> isUseSecondaryAxis((T) c))) {
			getAcop().setSecondaryYAxisOn(true);
			// A fixed count of 5 ticks is used while the secondary axis is shown.
			getAcop().setYTicks(5);
		} else {
			getAcop().setSecondaryYAxisOn(false);
			getAcop().setYTicks(-1);
		}
	}

}
