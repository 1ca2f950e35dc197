/*
 * Packs a float and two ints into a 12-byte record held in hByteArray and unpacks it again.
 * getByteArray returns null until toByteArray has run or hByteArray was assigned directly.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A float with two ints.
 * Layout: f1val (float), i1val (int), i2val (int); 12 bytes, little-endian.
 */
public final class FLTINTINT implements TCompoundDataObject {

	public float f1val;

	public int i1val;

	public int i2val;

	/**
	 * 3 fields of 4 bytes: f1val at offset 0, i1val at 4 and i2val at 8.
	 */
	public static int sizeInBytes = 12;

	public static short dFormat = 26;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public FLTINTINT() {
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
		b.putFloat(f1val);
		b.putInt(i1val);
		b.putInt(i2val);
		hByteArray = b.array();
		return hByteArray;
	}

	/**
	 * The field order here must match toByteArray, or every value shifts.
	 */
	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		f1val = b.getFloat();
		i1val = b.getInt();
		i2val = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, f1val, i1val, i2val);
	}
}
