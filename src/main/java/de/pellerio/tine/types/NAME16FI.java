/*
 * Packs a 16-byte name, a float and an int into a 24-byte record in hByteArray and unpacks it. The
 * name slot has a fixed width, so the numbers follow at fixed offsets.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 16-character name with a float and an int.
 * Layout: name (16-char name), fval (float), ival (int); 24 bytes, little-endian.
 */
public final class NAME16FI implements TCompoundDataObject {

	public String name = "";

	public float fval;

	public int ival;

	/**
	 * 16 + 4 + 4: name at offset 0, fval at 16 and ival at 20.
	 */
	public static int sizeInBytes = 24;

	public static short dFormat = 10;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAME16FI() {
	}

	public int getSizeInBytes() {
		return sizeInBytes;
	}

	public short getFormat() {
		return dFormat;
	}

	public byte[] getByteArray() {
		return hByteArray;
	}

	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(sizeInBytes);
		Records.putName(b, name, 16);
		b.putFloat(fval);
		b.putInt(ival);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		// Reads exactly 16 bytes of name, as toByteArray writes.
		name = Records.getName(b, 16);
		fval = b.getFloat();
		ival = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, name, fval, ival);
	}
}
