/*
 * Pairs a string with a double in two public fields that the constructor sets.
 */
package de.pellerio.tine.apps.common.util;

public class StringDouble {
	  public String string;
	  public double doubleValue;

	  public StringDouble(String string, double doubleValue) {
	    this.string = string;
	    this.doubleValue = doubleValue;
	  }
	}
