/*
 * Fixes NAME's width at 16 bytes; NAME's toByteArray and toStruct size both the buffer and the
 * name by getSizeInBytes().
 */
package de.pellerio.tine.types;

/**
 * A name of 16 characters (16 bytes, zero-padded).
 */
public final class NAME16 extends NAME {

	public static int sizeInBytes = 16;

	public static short dFormat = 9;

	public NAME16() {
	}

	public NAME16(String name) {
		super(name);
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}
}
