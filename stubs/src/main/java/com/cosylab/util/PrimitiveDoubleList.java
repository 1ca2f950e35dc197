/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.PrimitiveDoubleList), written from the callers of this tree.
 */
package com.cosylab.util;

import java.util.Arrays;

/**
 * A growing list of double values, without boxing.
 */
public class PrimitiveDoubleList {

	private double[] data;
	private int size;

	public PrimitiveDoubleList() {
		this(16);
	}

	public PrimitiveDoubleList(int capacity) {
		data = new double[Math.max(capacity, 1)];
	}

	/** Appends the value at the end of the list. */
	public void add(double value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[size++] = value;
	}

	public int size() {
		return size;
	}

	/** Returns whether the list holds the value (NaN matches NaN). */
	public boolean contains(double value) {
		for (int i = 0; i < size; i++) {
			if (Double.compare(data[i], value) == 0) {
				return true;
			}
		}
		return false;
	}

	/** Returns a copy of the values, as long as the list. */
	public double[] toArray() {
		return Arrays.copyOf(data, size);
	}
}
