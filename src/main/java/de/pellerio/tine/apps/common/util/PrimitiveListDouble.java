package de.pellerio.tine.apps.common.util;

import java.io.Serializable;

/**
 * a more efficient variable sized collection for primitive double values.
 * 
 * 
 * 
 */
public class PrimitiveListDouble implements Serializable {
	private static final long serialVersionUID = 5949526354022944289L;
	private double[] data;
	private int size = 0;
	
	public PrimitiveListDouble() {
		this(100);
	}
	
	public PrimitiveListDouble(int initialCapacity) {
		// 0 is accepted because growth adds 1; a negative capacity throws
		// NegativeArraySizeException.
		this.data = new double[initialCapacity];
	}
	
	/**
	 * Adds the double value to the list, increases the capacity if needed.
	 * 
	 * @param val
	 */
	public void add(double val) {
		this.ensureCapacity(this.size + 1);
		this.data[this.size] = val;
		this.size++;
	}
	
	/**
	 * Returns the element with the index.
	 * 
	 * @param index
	 * @return
	 */
	public double get(int index) {
		return this.data[index];
	}
	
	/**
	 * Increase the capacity of the array if neccessary.
	 * 
	 * @param size
	 */
	private void ensureCapacity(int size) {
		// Grows while length <= size, so one free slot always remains.
		if (this.data.length > size) {
			return;
		}
		
		// Grows by 1.5x plus 1: 100 → 151 → 227.
		double[] d = new double[(int) (this.data.length * 1.5) + 1];
		
		System.arraycopy(this.data, 0, d, 0, this.data.length);
		
		this.data = d;
	}
	
	/**
	 * Returns the current size of this collection.
	 */
	public int size() {
		return this.size;
	}
	
	/**
	 * Returns the elements as new double[].
	 * 
	 * @return
	 */
	public double[] toArray() {
		double[] d = new double[this.size];
		
		System.arraycopy(this.data, 0, d, 0, this.size);
		
		return d;
	}
	
	/**
	 * Remove all elements.
	 */
	public void clear() {
		// Keeps the array and its old values; only the size is reset.
		this.size = 0;
	}
	
	/**
	 * Returns true if the value is in the list, otherwise false.
	 * @param value
	 * @return
	 */
	public boolean contains(double value) {
		for (int i = 0; i < this.size; i++) {
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
			if (Double.compare(this.data[i], value) == 0) {
				return true;
			}
		}
		return false;
	}
}
