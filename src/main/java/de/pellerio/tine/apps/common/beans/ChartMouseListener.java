package de.pellerio.tine.apps.common.beans;

import java.util.EventListener;

/**
 * Notified of clicks, mouse moves and zooms on a chart.
 */
public abstract interface ChartMouseListener extends EventListener
{
	public abstract void chartMouseClicked(ChartMouseEvent event);

	public abstract void chartMouseMoved(ChartMouseEvent event);

	public abstract void chartZoomed(ChartMouseEvent event);

	/** A mouse button pressed on the chart; most listeners need only clicks. */
	public default void chartMousePressed(ChartMouseEvent event) {
	}
}
