package de.pellerio.tine.apps.cdi;

import java.util.regex.Pattern;

public class Rule {
	private static final Pattern PATTERN = Pattern.compile("(?:[ 0-9+\\-.*/^%><|~&=:lusmefoxLUSMEFOX]|\\b(?:fcn|FCN|msg|MSG|xor|XOR)\\b)+");
	
	/**
	 * Empty input fails because the pattern needs at least one character.
	 */
	public static boolean isValid(String input) {
		// the whole rule may only consist of characters and words from the allowed set
		return PATTERN.matcher(input).matches();
	}
	
}
