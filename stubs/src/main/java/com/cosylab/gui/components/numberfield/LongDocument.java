/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.numberfield.LongDocument), written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

/**
 * A document that takes long values.
 */
public class LongDocument extends AbstractNumberDocument {

	private static final long serialVersionUID = 1L;

	@Override
	protected Number parseNumber(String text) {
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected boolean hasNumberCharacters(String text) {
		return text.matches("[+-]?\\d*");
	}
}
