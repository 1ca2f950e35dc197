package de.pellerio.tine.apps.wdog.wizard;

import com.cosylab.gui.components.numberfield.LongDocument;

/**
 * A document type for integer text fields which allows values within a 
 * certain range.
 * 
 */
public class RangeIntegerDocument extends LongDocument
{
	private static final long serialVersionUID = -4296021758857857927L;
	
	private final long min, max;

	/**
	 * Create a new {@code RangeIntegerDocument} accepting values between
	 * {@code min} and {@code max}, both inclusive.
	 */
	public RangeIntegerDocument(long min, long max)
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * Returns null for non-numeric text and for values outside [min, max]. With 0..0xFFFF, "70000"
	 * and "-1" both give null.
	 */
	@Override
	protected Number parseNumber(String s)
	{
		try {
			long value = Long.parseLong(s);
			if (value < min || value > max) {
				return null;
			}
			return value;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
