/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.numberfield.DefaultNumberDescriptor), written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

/**
 * A number descriptor that holds its settings; Double and "%f" at first.
 */
public class DefaultNumberDescriptor implements NumberDescriptor {

	private Class<? extends Number> numberType = Double.class;
	private String format = "%f";

	@Override
	public void setNumberType(Class<? extends Number> type) {
		this.numberType = type;
	}

	@Override
	public Class<? extends Number> getNumberType() {
		return numberType;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getFormat() {
		return format;
	}
}
