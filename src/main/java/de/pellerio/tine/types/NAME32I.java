/*
 * Narrows NAMEINT's record to 36 bytes. The inherited encoding sizes the name as getSizeInBytes()
 * minus 4, so 32 name bytes come before the int.
 */
package de.pellerio.tine.types;

/**
 * A 32-character name with an int (36 bytes).
 */
public final class NAME32I extends NAMEINT {

	public static int sizeInBytes = 36;

	public static short dFormat = 22;

	public NAME32I() {
	}

	public NAME32I(String name, int ival) {
		super(name, ival);
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}
}
