/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.numberfield.NumberDescriptor), written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

/**
 * Describes the numbers a field or document takes: their type and the printf format they are shown with.
 */
public interface NumberDescriptor {

	void setNumberType(Class<? extends Number> type);

	Class<? extends Number> getNumberType();

	void setFormat(String format);

	String getFormat();
}
