/*
 * Bundles a mouse action on a chart: the AWT MouseEvent that caused it, the channel involved, the
 * x and y data values, the histogram bin index, and optionally a date span, primary and secondary
 * y ranges and an x zoom window with its index. The shorter constructors chain into the full one
 * and fill unknown values with NaN, a null date span or zoom index 0. Values are set only in a
 * constructor and read through getters.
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
	private double yValue;
	private int histogramBinIndex;
	private Channel channel;
	private DateSpan dateSpan;
	/**
	 * These four range values are NaN when the event is built without them.
	 */
	private double yMax;
	private double yMin;
	private double secondaryYMax;
	private double secondaryYMin;
	private double zoomXMin;
	private double zoomXMax;
	private int zoomIndex;
	
	/**
	 * Every other constructor ends here; note the parameter order is max before min for the y
	 * ranges but min before max for the zoom window.
	 */
	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, double yValue, int histogramBinIndex, DateSpan dateSpan, double yMax, double yMin, double secondaryYMax, double secondaryYMin, double zoomXMin, double zoomXMax, int zoomIndex) {
		super(source);
		this.trigger = trigger;
		this.xValue = xValue;
		this.yValue = yValue;
		this.histogramBinIndex = histogramBinIndex;
		this.channel = channel;
		this.dateSpan = dateSpan;
		this.yMax = yMax;
		this.yMin = yMin;
		this.secondaryYMax = secondaryYMax;
		this.secondaryYMin = secondaryYMin;
		this.zoomXMax = zoomXMax;
		this.zoomXMin = zoomXMin;
		this.zoomIndex = zoomIndex;
	}

	public int getZoomIndex() {
		return zoomIndex;
	}

	public double getZoomXMax() {
		return zoomXMax;
	}
	
	public double getZoomXMin() {
		return zoomXMin;
	}
	
	public double getyMax() {
		return yMax;
	}

	public double getyMin() {
		return yMin;
	}
	
	public double getSecondaryYMax() {
		return secondaryYMax;
	}

	public double getSecondaryYMin() {
		return secondaryYMin;
	}
	
	/**
	 * Keeps y and the zoom index but leaves the date span null and all six range values NaN, so
	 * callers should test with Double.isNaN.
	 */
	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, double yValue, int histogramBinIndex, int zoomIndex) {
		this(source, trigger, channel, xValue, yValue, histogramBinIndex, null, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, zoomIndex);
	}

	/**
	 * Used when only the x position is known: the y value and all six range values are NaN and
	 * the zoom index is 0.
	 */
	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, int histogramBinIndex, DateSpan dateSpan) {
		this(source, trigger, channel, xValue, Double.NaN, histogramBinIndex, dateSpan, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0);
	}

	/**
	 * Chains through the date-span constructor with null, giving NaN y, NaN ranges and zoom index
	 * 0.
	 */
	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, int histogramBinIndex) {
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
	
	/**
	 * Null when the event came from a constructor that takes no date span.
	 */
	public DateSpan getDateSpan() {
		return dateSpan;
	}
	
	public double getYValue() {
		return yValue;
	}
}
