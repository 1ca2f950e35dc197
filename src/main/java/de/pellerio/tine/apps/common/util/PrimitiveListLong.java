/*
 * Growable list of long values kept in a backing array, with size counting the used slots. add
 * grows the array as needed, toArray returns a copy trimmed to size, and clear only resets size
 * without releasing the array.
 */
package de.pellerio.tine.apps.common.util;

import java.io.Serializable;

/**
 * A more efficient variable sized collection for primitive values.
 * 
 * 
 * 
 */
public class PrimitiveListLong implements Serializable {

	private static final long serialVersionUID = 7095456004999464113L;

	private long[] data;
	private int size = 0;

	/**
	 * 
	 */
	public PrimitiveListLong() {
		this(100);
	}

	/**
	 * @param initialCapacity
	 */
	public PrimitiveListLong(int initialCapacity) {

		this.data = new long[initialCapacity];
	}

	/**
	 * @param val
	 */
	public void add(long val) {
		this.ensureCapacity(this.size + 1);

		this.data[this.size] = val;
		this.size += 1;

	}

	/**
	 * @param size
	 */
	private void ensureCapacity(int size) {
		if (this.data.length > size) {
			return;
		}

		// E.g. when an add needs 100 slots, length 100 is not larger, so the array grows to 126.
		// An initial capacity of 0 still works, because every growth adds at least one slot.
		long[] d = new long[(int) (this.data.length * 1.25) + 1];

		System.arraycopy(this.data, 0, d, 0, this.data.length);

		this.data = d;
	}

	/**
	 * @return
	 */
	public int size() {
		return this.size;
	}

	/**
	 * @return
	 */
	public long[] toArray() {

		long[] d = new long[this.size];

		System.arraycopy(this.data, 0, d, 0, this.size);

		return d;
	}

	/**
	 * 
	 */
	public void clear() {

		this.size = 0;

	}

}
