/*
 * Stands in for the outside com.cosylab library (the common base of its number documents in com.cosylab.gui.components.numberfield),
 * written from the callers of this tree.
 */
package com.cosylab.gui.components.numberfield;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that only takes text that is a number of its type, within the minimum and maximum
 * when they are set, or a start of such a number ("", "-", "1e", "Na", "2" on the way to 2000 with a
 * minimum of 1000). Rejected edits beep.
 * Subclasses parse the text in parseNumber, which returns null for text that is no number.
 */
public abstract class AbstractNumberDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private Number minValue;
	private Number maxValue;
	private boolean replacing;

	/** Sets the least value the document takes, null for none. */
	public void setMinValue(Number min) {
		this.minValue = min;
	}

	/** Sets the largest value the document takes, null for none. */
	public void setMaxValue(Number max) {
		this.maxValue = max;
	}

	/**
	 * Parses the text into a number of the document's type, or returns null when it is no number.
	 */
	protected abstract Number parseNumber(String text);

	/**
	 * Returns whether the text has only the characters that a number of this type can have.
	 */
	protected abstract boolean hasNumberCharacters(String text);

	/**
	 * Returns the number the text holds now, or null when it holds none.
	 */
	protected Number getNumber() {
		try {
			String text = getText(0, getLength());
			return text.isEmpty() ? null : parseNumber(text);
		} catch (BadLocationException | NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null || str.isEmpty()) {
			return;
		}
		String text = getText(0, getLength());
		if (replacing || accepts(text.substring(0, offs) + str + text.substring(offs))) {
			super.insertString(offs, str, a);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException {
		String text = getText(0, getLength());
		if (replacing || accepts(text.substring(0, offs) + text.substring(offs + len))) {
			super.remove(offs, len);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * Checks the text as it is after the whole replacement, not after the removal alone.
	 */
	@Override
	public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		String old = getText(0, getLength());
		String next = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
		if (!accepts(next)) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		replacing = true;
		try {
			super.replace(offset, length, text, attrs);
		} finally {
			replacing = false;
		}
	}

	private boolean accepts(String text) {
		if (text.isEmpty()) {
			return true;
		}
		if (!hasNumberCharacters(text)) {
			return false;
		}
		// the text, or a start of a number in range: the numbers that digits still to come make span
		// from the text followed by zeros to the text followed by nines
		for (String more = ""; more.length() < 19; more += "0") {
			if (inRange(parse(text + more), parse(text + more.replace('0', '9')))) {
				return true;
			}
		}
		return "NaN".startsWith(text);
	}

	private boolean inRange(Number a, Number b) {
		if (a == null || b == null) {
			return false;
		}
		if (Double.isNaN(a.doubleValue())) {
			return true;
		}
		double lo = Math.min(a.doubleValue(), b.doubleValue()), hi = Math.max(a.doubleValue(), b.doubleValue());
		return (minValue == null || hi >= minValue.doubleValue()) && (maxValue == null || lo <= maxValue.doubleValue());
	}

	private Number parse(String text) {
		try {
			return parseNumber(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
