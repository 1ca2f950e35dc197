/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.range2.LinearTickCalculator), written from the callers of this tree.
 */
package com.cosylab.gui.components.range2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Ticks at "nice" steps (1, 2 or 5 times a power of ten): about majorTicks labelled major ticks over
 * the range with unlabelled minor ticks between them where there is room. With endTicks the minimum
 * and maximum get major ticks of their own.
 */
public class LinearTickCalculator implements TickCalculator {

	private static final int MIN_MINOR_SPACING = 4;
	private static final int LABEL_GAP = 6;

	private final int majorTicks;
	private final boolean endTicks;

	/**
	 * @param majorTicks the number of major ticks wanted over the range (at least 1)
	 * @param endTicks whether the ends of the range get major ticks too
	 */
	public LinearTickCalculator(int majorTicks, boolean endTicks) {
		this.majorTicks = Math.max(1, majorTicks);
		this.endTicks = endTicks;
	}

	@Override
	public Tick[] calculateTicks(int length, Range range, RangedValue rangedValue) {
		double min = rangedValue.getMinimum();
		double max = rangedValue.getMaximum();
		if (!(max > min) || length <= 0) {
			return new Tick[0];
		}
		double step = niceStep((max - min) / majorTicks, false);
		return build(length, range, min, max, step, null);
	}

	@Override
	public Tick[] calculateTicks(int length, TickParameters measurer, Range range, RangedValue rangedValue) {
		double min = rangedValue.getMinimum();
		double max = rangedValue.getMaximum();
		if (!(max > min) || length <= 0) {
			return new Tick[0];
		}
		// the step grows until the labels of neighbouring major ticks leave room between them
		double step = niceStep((max - min) / majorTicks, false);
		for (int i = 0; i < 64; i++) {
			Tick[] ticks = build(length, range, min, max, step, measurer);
			if (labelsFit(ticks, length, measurer) || step >= max - min) {
				return ticks;
			}
			step = niceStep(step, true);
		}
		return build(length, range, min, max, step, measurer);
	}

	private Tick[] build(int length, Range range, double min, double max, double step, TickParameters measurer) {
		double minor = minorStep(step);
		if ((minor / (max - min)) * length < MIN_MINOR_SPACING) {
			minor = step;
		}
		double eps = minor * 1e-6;
		List<Tick> ticks = new ArrayList<>();
		if (endTicks) {
			ticks.add(tick(min, range, min, max, true, measurer));
		}
		long first = (long) Math.ceil((min - eps) / minor);
		long last = (long) Math.floor((max + eps) / minor);
		long perMajor = Math.round(step / minor);
		for (long k = first; k <= last; k++) {
			double v = k * minor;
			if (endTicks && (Math.abs(v - min) < eps || Math.abs(v - max) < eps)) {
				continue;
			}
			ticks.add(tick(v, range, min, max, k % perMajor == 0, measurer));
		}
		if (endTicks) {
			ticks.add(tick(max, range, min, max, true, measurer));
		}
		return ticks.toArray(new Tick[0]);
	}

	private Tick tick(double v, Range range, double min, double max, boolean major, TickParameters measurer) {
		String text = null;
		if (major) {
			text = measurer == null ? label(v) : measurer.formatNumber(v);
		}
		return new Tick(v, range.toProportional(v, min, max), major, text);
	}

	private static boolean labelsFit(Tick[] ticks, int length, TickParameters measurer) {
		double lastRight = Double.NEGATIVE_INFINITY;
		for (Tick t : ticks) {
			if (!t.major || t.text == null) {
				continue;
			}
			double x = t.proportional * length;
			double w = measurer.measureTick(t.absolute, t.text);
			if (x - w / 2 < lastRight + LABEL_GAP) {
				return false;
			}
			lastRight = x + w / 2;
		}
		return true;
	}

	/**
	 * Returns the nice number (1, 2 or 5 times a power of ten) at or above raw, or above it when
	 * larger is set.
	 */
	private static double niceStep(double raw, boolean larger) {
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		for (double n : new double[] { 1, 2, 5, 10 }) {
			double s = n * mag;
			if (larger ? s > raw * (1 + 1e-9) : s >= raw * (1 - 1e-9)) {
				return s;
			}
		}
		return 20 * mag;
	}

	private static double minorStep(double step) {
		double mag = Math.pow(10, Math.floor(Math.log10(step)));
		long lead = Math.round(step / mag);
		return lead == 2 ? step / 4 : step / 5;
	}

	private static String label(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15) {
			return String.valueOf((long) v);
		}
		return new BigDecimal(v).round(new java.math.MathContext(10)).stripTrailingZeros().toPlainString();
	}
}
