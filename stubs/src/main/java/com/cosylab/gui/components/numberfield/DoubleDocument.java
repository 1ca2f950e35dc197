/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.numberfield.DoubleDocument), written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

/**
 * A document that takes double values, in plain or exponent notation, and NaN.
 */
public class DoubleDocument extends AbstractNumberDocument {

	private static final long serialVersionUID = 1L;

	/** Returns the value of the text, or null when the text is empty or no number. */
	public Double getValue() {
		return (Double) getNumber();
	}

	/** Returns the value of the text, 0 when the text is empty or no number. */
	public double getDoubleValue() {
		Double d = getValue();
		return d == null ? 0.0 : d;
	}

	@Override
	protected Number parseNumber(String text) {
		return DoubleDocument.parseDouble(text);
	}

	@Override
	protected boolean hasNumberCharacters(String text) {
		return DoubleDocument.isDoubleText(text);
	}

	static Double parseDouble(String text) {
		// Double.valueOf also takes "1d", "0x1p3" and surrounding blanks, which a field does not show
		if (!text.matches("[+-]?(NaN|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")) {
			return null;
		}
		return Double.valueOf(text);
	}

	static boolean isDoubleText(String text) {
		return text.matches("[+-]?[0-9.eE+-]*") || "NaN".startsWith(text);
	}
}
