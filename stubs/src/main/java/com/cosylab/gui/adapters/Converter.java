/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.adapters.Converter), written from the callers of this tree.
 */
package com.cosylab.gui.adapters;

/**
 * Converts the values of a data source before they are displayed.
 */
public interface Converter {

	double transform(double value);
}
