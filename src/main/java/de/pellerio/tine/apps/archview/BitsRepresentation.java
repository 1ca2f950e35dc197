package de.pellerio.tine.apps.archview;

import de.pellerio.acop.displayers.tools.AcopUtilities;

/**
 * Possible string representation of the bit states as a single number.
 */
public enum BitsRepresentation {

	BINARY("Binary"),
	OCTAL("Octal"),
	DECIMAL("Decimal"),
	HEXADECIMAL("Hexadecimal");

	private String name;

	private BitsRepresentation(String name) {
		this.name = name;
	}

	/**
	 * Returns a string representation of the given value.
	 *
	 * @param value value
	 * @return string representation
	 */
	public String getStringRepresentation(long value) {

		// Binary and octal come from Long's unsigned conversions, so -1 gives 64 ones in binary.
		switch (this) {
		case BINARY:
			return Long.toBinaryString(value);
		case OCTAL:
			// Only octal gets a prefix; binary and decimal are returned bare.
			return "0o" + Long.toOctalString(value);
		case HEXADECIMAL:
			return AcopUtilities.formatHex(value);
		case DECIMAL:
		default:
			return String.valueOf(value);
		}
	}

	@Override
	public String toString() {
		return name;
	}

}
