/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.adapters.LinearConverter), written from the callers of this tree.
 */
package com.cosylab.gui.adapters;

import java.io.Serializable;

/**
 * Converts a value x to factor * x + offset. A JavaBean, so that XMLEncoder stores its settings.
 */
public class LinearConverter implements Converter, Serializable {

	private static final long serialVersionUID = 1L;

	private double factor = 1.0;
	private double offset;

	@Override
	public double transform(double value) {
		return factor * value + offset;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}
}
