/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.TickCalculator), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

/**
 * Calculates the ticks of a scale that is length pixels long.
 */
public interface TickCalculator {

	/** Calculates the ticks, labelled with default number labels. */
	Tick[] calculateTicks(int length, Range range, RangedValue rangedValue);

	/** Calculates the ticks with the painter's labels, spaced so that the labels do not overlap. */
	Tick[] calculateTicks(int length, TickParameters measurer, Range range, RangedValue rangedValue);
}
