/*
 * Keeps NAMEINT's 68-byte layout, where 68 minus 4 gives a 64-byte name before the int, but
 * reports format code 23 instead of 37.
 */
package de.pellerio.tine.types;

/**
 * A 64-character name with an int (68 bytes).
 */
public final class NAME64I extends NAMEINT {

	public static int sizeInBytes = 68;

	public static short dFormat = 23;

	public NAME64I() {
	}

	public NAME64I(String name, int ival) {
		super(name, ival);
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}
}
