/*
 * Fixes NAME's width at 32 bytes, since NAME sizes its buffer and the name field by
 * getSizeInBytes().
 */
package de.pellerio.tine.types;

/**
 * A name of 32 characters (32 bytes, zero-padded).
 */
public final class NAME32 extends NAME {

	public static int sizeInBytes = 32;

	public static short dFormat = 13;

	public NAME32() {
	}

	public NAME32(String name) {
		super(name);
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}
}
