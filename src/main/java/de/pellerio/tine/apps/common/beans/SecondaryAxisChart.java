/*
 * A trend chart with an optional logarithmic secondary y axis on the acop component. Each channel
 * gets a SecondaryAxisChannelListener that asks isUseSecondaryAxis whether to bind its plot to
 * that axis. redrawSecondaryYAxis shows the axis only while at least one channel uses it; adding a
 * channel, removing a channel or a "useSecondaryAxis" event triggers it. The base
 * isUseSecondaryAxis always returns false, so a subclass must override it for any channel to use
 * the axis.
 */
package de.pellerio.tine.apps.common.beans;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

import java.beans.PropertyChangeEvent;

@SuppressWarnings("unchecked")
public class SecondaryAxisChart<T extends AnnotatedChannel>
	extends AnnotatedTrendChart<T>
	implements AnnotationCallback
{
	private static final long serialVersionUID = 1L;
	
	public static final String SECONDARY_Y_RANGE_MAX = "secondaryYRangeMax";
	public static final String SECONDARY_Y_RANGE_MIN = "secondaryYRangeMin";
	
	protected class SecondaryAxisChannelListener extends AnnotatedChannelListener{

		public SecondaryAxisChannelListener(T channel)
		{
			super(channel);
		}
		
		/**
		 * With manual y scaling and no zoom, a successful draw still runs autoScale. Both y ranges
		 * are read before that call and written back after it, so only the x side can follow the
		 * data. A primary range of 0..0 is replaced with 0..100.
		 */
		public boolean drawData(){
			boolean b = super.drawData();
			if (b && !isYAutoScale() && !isZoomed){
				double smin = getSecondaryYRangeMin();
				double smax = getSecondaryYRangeMax();
				double min = getYRangeMin();
				double max = getYRangeMax();
				getAcop().autoScale(isXAutoScale(), isXAutoScale(), true, true);
				SecondaryAxisChart.this.setSecondaryYRange(smin, smax);
				if (min == 0.0 && max == 0.0){
					min = 0;
					max = 100;
				}
				SecondaryAxisChart.this.setYRange(min, max);
			}
			return b;
		}

		protected boolean bindToSecondaryYAxis()
		{
			return isUseSecondaryAxis((T)channel);
		}
		protected void processPropertyChangeEvent(PropertyChangeEvent evt){
			super.processPropertyChangeEvent(evt);
			// A change of the flag can alter whether the axis is needed and which axis this plot
			// belongs to.
			if (evt.getPropertyName().equals("useSecondaryAxis")){
				redrawSecondaryYAxis();
				// to redraw and rebind properly
				this.removePlot();
				this.drawData();
			}
		}
		public void removePlot(){
			// -1 means no plot exists; otherwise the plot is unbound from the secondary scale
			// before the base class removes it.
			if (handle != -1){
				getAcop().bindToSecondaryYScale(this.handle, false);
			}
			super.removePlot();
		}
		
	}
	
	public SecondaryAxisChart(boolean selectedChannelsAnnotationsOnly){
		super(selectedChannelsAnnotationsOnly);
		// The axis starts hidden, logarithmic, with a fixed range of 1e-12 to 1e-3.
		getAcop().setSecondaryYAxisOn(false);
		getAcop().setSecondaryYBestScale(false);
		getAcop().setSecondaryYLogOn(true);
		getAcop().setSecondaryYMax(0.001);
		getAcop().setSecondaryYMin(0.000000000001);
		// The right margin is 30, and setExtraDigits widens it to 60.
		this.setFrameRightOffset(30);
		this.setDefaultLineMode(true, false);
	}

	public void setExtraDigits(boolean extraDigits)
	{
		super.setExtraDigits(extraDigits);
		if (extraDigits){
			this.setFrameRightOffset(60);
		}else{
			this.setFrameRightOffset(30);
		}
	}

	protected ScatterChart<T>.ChannelListener newChannelListener(T channel)
	{
		return new SecondaryAxisChannelListener(channel);
	}
	
	public void addChannel(T channel)
	{
		super.addChannel(channel, false);
		redrawSecondaryYAxis();
	}
	
	public void removeChannel(T channel)
	{
		super.removeChannel(channel);
		redrawSecondaryYAxis();
	}
	
	public void setShowVerticalLabels(boolean showVerticalLabels)
	{
		// The secondary axis tick text is switched together with the base labels, and the event
		// reports the negated value as the old one.
		if (this.showVerticalLabels == showVerticalLabels) return;
		this.getAcop().setSecondaryYTickText(showVerticalLabels);
		super.setShowVerticalLabels(showVerticalLabels);
		firePropertyChange("showVerticalLabels",!showVerticalLabels, showVerticalLabels);
	}

	/**
	 * Writing max before and again after min means the final max is applied with the new min in
	 * place; each write fires its own event.
	 */
	public void setSecondaryYRange(double min, double max){
		this.setSecondaryYRangeMax(max);
		this.setSecondaryYRangeMin(min);
		this.setSecondaryYRangeMax(max);
	}
	
	public void setSecondaryYRangeMax(double max){
		// While zoomed the call changes nothing and fires nothing.
		if (isZoomed) return;
		double oldValue = this.getSecondaryYRangeMax();
		if (debug) System.out.println(">>> ChartDebug >>> setSecondaryYMax: " + max);
		getAcop().setSecondaryYMax(max);
		// The new value is read back from acop, so the event carries what the axis actually holds.
		this.firePropertyChange(SECONDARY_Y_RANGE_MAX, oldValue, getSecondaryYRangeMax());
	}
	public void setSecondaryYRangeMin(double min){
		if (isZoomed) return;
		// The axis is logarithmic, so a zero or negative minimum is replaced by 1e-20.
		if (min <= 0){
			min = 0.00000000000000000001;
		}
		double oldValue = this.getSecondaryYRangeMin();
		if (debug) System.out.println(">>> ChartDebug >>> setSecondaryYMin: " + min);
		getAcop().setSecondaryYMin(min);
		this.firePropertyChange(SecondaryAxisChart.SECONDARY_Y_RANGE_MIN, oldValue, getSecondaryYRangeMin());
	}
	public double getSecondaryYRangeMax(){
		return getAcop().getSecondaryYMax();
	}
	public double getSecondaryYRangeMin(){
		return getAcop().getSecondaryYMin();
	}
	
    public AnnotatedChannel[] getChannels(){
		// Copies under the channels lock so callers can iterate without holding it. The array is
		// of the base type, as T is not known here; subclasses return their own channel type.
		synchronized(channels){
			return channels.toArray(new AnnotatedChannel[]{});
		}
	}
    protected boolean isUseSecondaryAxis(T channel){ // Dummy
		return false;	
    }
    /**
     * The first channel using the secondary axis turns it on with 5 y ticks. If no channel uses
     * it, the axis is turned off and the tick count is set to -1.
     */
    protected void redrawSecondaryYAxis(){
    	AnnotatedChannel[] channels = getChannels();
		for (int i = 0; i<channels.length;i++){
			if (isUseSecondaryAxis((T)channels[i])){
				getAcop().setSecondaryYAxisOn(true);
				getAcop().setYTicks(5);
				return;
			}
		}
		getAcop().setSecondaryYAxisOn(false);
		getAcop().setYTicks(-1);
    	
    }
}
