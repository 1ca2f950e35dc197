/*
 * Packs an int, a float and an int into a 12-byte record in hByteArray and reads them back;
 * toStruct overwrites all three fields from whatever hByteArray currently holds.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * An int, a float and an int.
 * Layout: i1val (int), fval (float), i2val (int); 12 bytes, little-endian.
 */
public final class INTFLTINT implements TCompoundDataObject {

	public int i1val;

	public float fval;

	public int i2val;

	/**
	 * 3 fields of 4 bytes: i1val at offset 0, fval at 4 and i2val at 8.
	 */
	public static int sizeInBytes = 12;

	public static short dFormat = 18;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public INTFLTINT() {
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
		b.putInt(i1val);
		b.putFloat(fval);
		b.putInt(i2val);
		hByteArray = b.array();
		return hByteArray;
	}

	/**
	 * Reads in exactly the order toByteArray writes, so the fields round-trip unchanged.
	 */
	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		i1val = b.getInt();
		fval = b.getFloat();
		i2val = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, i1val, fval, i2val);
	}
}
