/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.numberfield.NumberDescriptorDocument), written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

/**
 * A document that takes numbers of the type its descriptor names, read at each edit (the descriptor
 * may change after it is set). Without a descriptor it takes doubles.
 */
public class NumberDescriptorDocument extends AbstractNumberDocument {

	private static final long serialVersionUID = 1L;

	private NumberDescriptor descriptor;

	public void setDescriptor(NumberDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	protected Number parseNumber(String text) {
		try {
			return NumberDescriptorDocument.parse(text, type());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected boolean hasNumberCharacters(String text) {
		Class<? extends Number> t = type();
		return t == Double.class || t == Float.class ? DoubleDocument.isDoubleText(text) : text.matches("[+-]?\\d*");
	}

	private Class<? extends Number> type() {
		return descriptor == null || descriptor.getNumberType() == null ? Double.class : descriptor.getNumberType();
	}

	/**
	 * Parses the text into a number of the given type (Double, Float, Long, Integer, Short, Byte).
	 * @throws NumberFormatException if it is no such number
	 */
	public static Number parse(String text, Class<? extends Number> type) {
		if (type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == Long.class) {
			return Long.valueOf(text);
		} else if (type == Short.class) {
			return Short.valueOf(text);
		} else if (type == Byte.class) {
			return Byte.valueOf(text);
		}
		Double d = DoubleDocument.parseDouble(text);
		if (d == null) {
			throw new NumberFormatException("Not a number: '" + text + "'");
		}
		return type == Float.class ? Float.valueOf(d.floatValue()) : d;
	}
}
