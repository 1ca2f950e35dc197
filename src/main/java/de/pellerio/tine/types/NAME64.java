/*
 * Gives NAME a record size of 64 bytes and format code 36 through the two overridden getters. The
 * constructors pass straight to NAME.
 */
package de.pellerio.tine.types;

/**
 * A name of 64 characters (64 bytes, zero-padded).
 */
public final class NAME64 extends NAME {

	public static int sizeInBytes = 64;

	public static short dFormat = 36;

	public NAME64() {
	}

	public NAME64(String name) {
		super(name);
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}
}
