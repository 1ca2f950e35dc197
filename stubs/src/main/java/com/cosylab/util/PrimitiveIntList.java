/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.PrimitiveIntList), written from the callers of this tree.
 */
package com.cosylab.util;

import java.util.Arrays;

/**
 * A growing list of int values, without boxing.
 */
public class PrimitiveIntList {

	private int[] data;
	private int size;

	public PrimitiveIntList() {
		this(16);
	}

	public PrimitiveIntList(int capacity) {
		data = new int[Math.max(capacity, 1)];
	}

	/** Appends the value at the end of the list. */
	public void add(int value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, data.length * 2);
		}
		data[size++] = value;
	}

	public int size() {
		return size;
	}

	/** Returns a copy of the values, as long as the list. */
	public int[] toArray() {
		return Arrays.copyOf(data, size);
	}
}
