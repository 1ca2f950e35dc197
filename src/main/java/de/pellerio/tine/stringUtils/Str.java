package de.pellerio.tine.stringUtils;

/**
 * String helpers for the fixed-length names of the control system.
 */
public final class Str {

	private Str() {
	}

	/**
	 * The text of a fixed-length name: cut at the first zero character, without leading and
	 * trailing blanks; "" for null.
	 */
	public static String trim(String s) {
		if (s == null) {
			return "";
		}
		int end = s.indexOf('\0');
		return (end < 0 ? s : s.substring(0, end)).trim();
	}
}
