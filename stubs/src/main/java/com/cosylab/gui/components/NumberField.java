/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.NumberField), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Locale;

import javax.swing.JTextField;

import com.cosylab.gui.components.numberfield.NumberDescriptor;
import com.cosylab.gui.components.numberfield.NumberDescriptorDocument;
import com.cosylab.util.PrintfFormat;

/**
 * A text field for a number of one type (Integer, Long, Double, ...). Typing is limited to such
 * numbers; Enter or leaving the field commits the text. A committed value within the minimum and
 * maximum becomes the value, anything else beeps and shows the value again. Each change of the
 * value, typed or set, fires the property "value" with a number of the field's type. The value is
 * shown with the printf format when one is set.
 */
public class NumberField extends JTextField implements NumberDescriptor {

	private static final long serialVersionUID = 1L;

	private Class<? extends Number> numberType = Double.class;
	private String format;
	private PrintfFormat printf;
	private Number value;
	private Number minimum;
	private Number maximum;

	/** Creates a field for doubles, with the value 0. */
	public NumberField() {
		this(Double.valueOf(0));
	}

	/** Creates a field for numbers of the value's type, showing the value. */
	public NumberField(Number value) {
		NumberDescriptorDocument document = new NumberDescriptorDocument();
		document.setDescriptor(this);
		setDocument(document);
		if (value != null) {
			numberType = value.getClass();
		}
		this.value = value;
		showValue();
		addActionListener(e -> commit());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
	}

	/**
	 * Sets the value (converted to the field's number type), shows it and fires "value" if it changed.
	 */
	public void setValue(Number newValue) {
		Number old = value;
		value = convert(newValue, numberType);
		showValue();
		firePropertyChange("value", old, value);
	}

	public Number getValue() {
		return value;
	}

	/** Returns the value as a long, 0 when there is none. */
	public long getLongValue() {
		return value == null ? 0L : value.longValue();
	}

	@Override
	public void setNumberType(Class<? extends Number> type) {
		numberType = type;
		value = convert(value, type);
		showValue();
	}

	@Override
	public Class<? extends Number> getNumberType() {
		return numberType;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
		this.printf = format == null ? null : new PrintfFormat(Locale.US, format);
		showValue();
	}

	@Override
	public String getFormat() {
		return format;
	}

	/** Sets the least value a user may enter, null for none. */
	public void setMinimum(Number minimum) {
		this.minimum = minimum;
	}

	/** Sets the largest value a user may enter, null for none. */
	public void setMaximum(Number maximum) {
		this.maximum = maximum;
	}

	private void commit() {
		String text = getText().trim();
		if (text.equals(format(value))) {
			// unchanged: the shown (rounded) text must not replace the value
			return;
		}
		Number n = null;
		try {
			n = text.isEmpty() ? null : NumberDescriptorDocument.parse(text, numberType);
		} catch (NumberFormatException e) {
			n = null;
		}
		if (n == null || !inRange(n)) {
			Toolkit.getDefaultToolkit().beep();
			showValue();
			return;
		}
		setValue(n);
	}

	private boolean inRange(Number n) {
		double v = n.doubleValue();
		if (Double.isNaN(v)) {
			return true;
		}
		return (minimum == null || v >= minimum.doubleValue()) && (maximum == null || v <= maximum.doubleValue());
	}

	private void showValue() {
		String text = format(value);
		if (!text.equals(getText())) {
			setText(text);
		}
	}

	private String format(Number n) {
		if (n == null) {
			return "";
		}
		if (printf != null) {
			return printf.sprintf(n.doubleValue()).trim();
		}
		return n.toString();
	}

	private static Number convert(Number n, Class<? extends Number> type) {
		if (n == null || type == null || type.isInstance(n)) {
			return n;
		}
		if (type == Integer.class) {
			return n.intValue();
		} else if (type == Long.class) {
			return n.longValue();
		} else if (type == Short.class) {
			return n.shortValue();
		} else if (type == Byte.class) {
			return n.byteValue();
		} else if (type == Float.class) {
			return n.floatValue();
		}
		return n.doubleValue();
	}
}
