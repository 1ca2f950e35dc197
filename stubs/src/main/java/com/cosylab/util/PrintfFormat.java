/*
 * Stands in for the outside com.cosylab library (com.cosylab.util.PrintfFormat), written from the callers of this tree.
 */
package com.cosylab.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a number with a C printf format such as "%3.2f", "%4.5E" or "%d". Integer conversions
 * (d, i, x, X, o) take the whole part of the value. A digit right after an e/E conversion ("%3.2E2")
 * gives the least number of exponent digits. Text around the conversion is kept, "%%" prints "%".
 */
public class PrintfFormat {

	private static final Pattern SPEC = Pattern.compile("%([-+ 0#]*)(\\d+)?(?:\\.(\\d+))?([diouxXeEfgGs%])");
	private static final Pattern EXPONENT = Pattern.compile("([eE])([+-])(\\d+)");

	private final Locale locale;
	private final String prefix;
	private final String suffix;
	private final String javaFormat;
	private final char conversion;
	private final int exponentDigits;

	/**
	 * Creates a format that uses the default locale.
	 */
	public PrintfFormat(String format) {
		this(Locale.getDefault(), format);
	}

	/**
	 * Creates a format that uses the given locale for the decimal separator.
	 * @throws IllegalArgumentException if the format holds no conversion
	 */
	public PrintfFormat(Locale locale, String format) {
		this.locale = locale;
		Matcher m = SPEC.matcher(format);
		int from = 0;
		while (m.find(from) && m.group(4).equals("%")) {
			from = m.end();
		}
		if (from > format.length() || !m.find(from)) {
			throw new IllegalArgumentException("No conversion in format '" + format + "'");
		}
		char c = m.group(4).charAt(0);
		String flags = m.group(1);
		String width = m.group(2) == null ? "" : m.group(2);
		String precision = m.group(3) == null ? "" : "." + m.group(3);
		int end = m.end();
		int digits = 2;
		if (c == 'e' || c == 'E') {
			int e = end;
			while (e < format.length() && Character.isDigit(format.charAt(e))) {
				e++;
			}
			if (e > end) {
				digits = Integer.parseInt(format.substring(end, e));
				end = e;
			}
		}
		this.exponentDigits = digits;
		this.conversion = c;
		switch (c) {
		case 'i':
		case 'u':
			c = 'd';
			// fall through
		case 'd':
		case 'o':
		case 'x':
		case 'X':
			precision = "";
			break;
		default:
			break;
		}
		this.javaFormat = "%" + flags.replace("#", c == 'o' || c == 'x' || c == 'X' ? "#" : "") + width + precision + c;
		this.prefix = format.substring(0, m.start()).replace("%%", "%");
		this.suffix = format.substring(end).replace("%%", "%");
	}

	/**
	 * Formats the value.
	 */
	public String sprintf(double value) {
		String s;
		switch (conversion) {
		case 'd':
		case 'i':
		case 'u':
		case 'o':
		case 'x':
		case 'X':
			s = String.format(locale, javaFormat, (long) value);
			break;
		case 's':
			s = String.format(locale, javaFormat, String.valueOf(value));
			break;
		case 'e':
		case 'E':
			s = fixExponent(String.format(locale, javaFormat, value));
			break;
		default:
			s = String.format(locale, javaFormat, value);
			break;
		}
		return prefix + s + suffix;
	}

	private String fixExponent(String s) {
		Matcher m = EXPONENT.matcher(s);
		if (!m.find()) {
			return s;
		}
		String digits = m.group(3).replaceFirst("^0+(?=\\d)", "");
		StringBuilder sb = new StringBuilder();
		for (int i = digits.length(); i < exponentDigits; i++) {
			sb.append('0');
		}
		return s.substring(0, m.start()) + m.group(1) + m.group(2) + sb + digits + s.substring(m.end());
	}
}
