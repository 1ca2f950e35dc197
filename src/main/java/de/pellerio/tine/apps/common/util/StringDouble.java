package de.pellerio.tine.apps.common.util;

/**
 * Pairs a string with a double value.
 * 
 * 
 * 
 */
public class StringDouble {
	/**
	 * Both fields are final, so an instance never changes; no null check is made on the string.
	 */
	private final String string;
	private final double doubleValue;
	
	public StringDouble(String string, double doubleValue) {
		this.string = string;
		this.doubleValue = doubleValue;
	}
	
	/**
	 * @return the string
	 */
	public String getString() {
		return this.string;
	}
	
	/**
	 * @return the double value
	 */
	public double getDoubleValue() {
		return this.doubleValue;
	}
}
