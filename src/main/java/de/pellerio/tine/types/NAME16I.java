/*
 * Sets the size to 20 bytes, 16 for the name plus 4 for the int, and passes construction on to
 * NAMEINT.
 */
package de.pellerio.tine.types;

/**
 * A 16-character name with an int (20 bytes).
 */
public final class NAME16I extends NAMEINT {

	public static int sizeInBytes = 20;

	public static short dFormat = 21;

	public NAME16I() {
	}

	public NAME16I(String name, int ival) {
		super(name, ival);
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}
}
