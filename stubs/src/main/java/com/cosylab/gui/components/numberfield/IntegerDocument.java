/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.numberfield.IntegerDocument), written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

/**
 * A document that takes int values.
 */
public class IntegerDocument extends AbstractNumberDocument {

	private static final long serialVersionUID = 1L;

	@Override
	protected Number parseNumber(String text) {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected boolean hasNumberCharacters(String text) {
		return text.matches("[+-]?\\d*");
	}
}
