/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.TickParameters), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

/**
 * What a tick calculator asks of the painter: the labels' text and how much room they take.
 */
public interface TickParameters {

	/** Returns the width in pixels that the label takes at the position (0 for none). */
	int measureTick(double position, String text);

	/** Returns the label of the value, null when no labels are wanted. */
	String formatNumber(double value);
}
