package de.pellerio.tine.apps.common.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field document for a percentage: it takes only text that reads as a number from 0 to 100.
 */
public class PercentDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null)
			return;
		String text = getText(0, getLength());
		if (accepts(text.substring(0, offs) + str + text.substring(offs)))
			super.insertString(offs, str, a);
		else
			Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException {
		String text = getText(0, getLength());
		if (accepts(text.substring(0, offs) + text.substring(offs + len)))
			super.remove(offs, len);
		else
			Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Empty text and a lone point are allowed while typing.
	 */
	private static boolean accepts(String text) {
		text = text.trim();
		if (text.isEmpty() || text.equals("."))
			return true;
		if (!text.matches("\\d*\\.?\\d*"))
			return false;
		double value = Double.parseDouble(text);
		return value >= 0 && value <= 100;
	}

	/**
	 * @return the percentage, or null when the field is empty
	 */
	public Number getValue() {
		try {
			String text = getText(0, getLength()).trim();
			if (text.isEmpty() || text.equals("."))
				return null;
			return Double.valueOf(text);
		} catch (BadLocationException e) {
			return null;
		}
	}
}
