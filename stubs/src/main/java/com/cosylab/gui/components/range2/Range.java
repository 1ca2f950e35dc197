/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.Range), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

/**
 * The scale between a minimum and a maximum: where a value lies along it. This one is linear.
 */
public class Range {

	/** Returns where the value lies between min (0) and max (1). */
	public double toProportional(double value, double min, double max) {
		return max == min ? 0.0 : (value - min) / (max - min);
	}

	/** Returns the value that lies at the proportion between min (0) and max (1). */
	public double fromProportional(double proportional, double min, double max) {
		return min + proportional * (max - min);
	}
}
