/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.RangedValueController), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

/**
 * A ranged value that can be changed, on a linear range, with the calculator of its scale's ticks.
 */
public class RangedValueController extends RangedValue {

	private final Range range = new Range();
	private TickCalculator tickCalculator = new LinearTickCalculator(5, false);

	public void setTickCalculator(TickCalculator tickCalculator) {
		this.tickCalculator = tickCalculator;
	}

	public void setMinimum(double minimum) {
		this.minimum = minimum;
	}

	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Returns the value's place on the range's linear scale between the minimum and the maximum
	 * (for this linear range, the value itself).
	 */
	public double toRelative(double v) {
		return range.fromProportional(range.toProportional(v, minimum, maximum), minimum, maximum);
	}

	/**
	 * Calculates the ticks of a scale length pixels long, with the painter's labels.
	 */
	public Tick[] calculateTicks(int length, TickParameters measurer) {
		return tickCalculator.calculateTicks(length, measurer, range, this);
	}
}
