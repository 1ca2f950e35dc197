/*
 * Event object for a mouse action on a chart. It carries the originating AWT mouse event, the
 * channel shown, the x value and histogram bin index under the mouse, and an optional date span.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.channel.Channel;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class ChartMouseEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private MouseEvent trigger;
	private double xValue;
	private int histogramBinIndex;
	private Channel channel;
	private DateSpan dateSpan;

	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, int histogramBinIndex, DateSpan dateSpan) {
		super(source);
		this.trigger = trigger;
		this.xValue = xValue;
		this.histogramBinIndex = histogramBinIndex;
		this.channel = channel;
		this.dateSpan = dateSpan;
	}

	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, int histogramBinIndex) {
		// The date span is null for events made with this constructor.
		this(source, trigger, channel, xValue, histogramBinIndex, null);
	}

	public MouseEvent getTrigger() {
		return trigger;
	}
	public double getXValue() {
		return xValue;
	}
	
	public Channel getChannel() {
		return channel;
	}
	
	public int getHistogramBinIndex() {
		return histogramBinIndex;
	}
	
	public DateSpan getDateSpan() {
		return dateSpan;
	}
}
