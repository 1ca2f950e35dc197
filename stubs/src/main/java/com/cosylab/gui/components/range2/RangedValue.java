/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.RangedValue), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

/**
 * A value with the minimum and maximum of its range.
 */
public class RangedValue {

	protected double minimum;
	protected double maximum = 1.0;
	protected double value;

	public double getMinimum() {
		return minimum;
	}

	public double getMaximum() {
		return maximum;
	}

	public double getValue() {
		return value;
	}
}
