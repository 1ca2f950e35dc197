/*
 * Growable list of int values kept in a backing array, with size counting the used slots. add
 * grows the array as needed, toArray returns a copy trimmed to size, and clear only resets size
 * without releasing the array.
 */
package de.pellerio.tine.apps.common.util;

import java.io.Serializable;

/**
 * A simple int list.
 * 
 * 
 *         DEPRECATED
 */
@Deprecated
public class PrimitiveListInt implements Serializable {

	private static final long serialVersionUID = 7095456004999464113L;

	private int[] data;
	private int size = 0;

	/**
	 * 
	 */
	public PrimitiveListInt() {
		this(100);
	}

	/**
	 * @param initialCapacity
	 */
	public PrimitiveListInt(int initialCapacity) {
		this.data = new int[initialCapacity];
	}

	/**
	 * @param val
	 */
	public void add(int val) {
		this.ensureCapacity(this.size + 1);

		this.data[this.size] = val;
		this.size += 1;
	}

	/**
	 * @param size
	 */
	private void ensureCapacity(int size) {
		// Growth happens when the array is not strictly larger than the needed size, to 1.25 times
		// plus one; e.g. adding the 100th value to a length-100 array grows it to 126.
		if (this.data.length > size) {
			return;
		}

		int[] d = new int[(int) (this.data.length * 1.25) + 1];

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
	public int[] toArray() {

		int[] d = new int[this.size];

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
