/*
 * Converts two float/int pairs to a fixed 16-byte record and back through hByteArray. toByteArray
 * fills hByteArray and returns it, and toStruct decodes whatever hByteArray holds, so a received
 * array must be stored there before toStruct is called.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * Two float/int pairs.
 * Layout: f1val (float), i1val (int), f2val (float), i2val (int); 16 bytes, little-endian.
 */
public final class FLTINTFLTINT implements TCompoundDataObject {

	public float f1val;

	public int i1val;

	public float f2val;

	public int i2val;

	/**
	 * 4 fields of 4 bytes: f1val at offset 0, i1val at 4, f2val at 8 and i2val at 12.
	 */
	public static int sizeInBytes = 16;

	public static short dFormat = 35;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public FLTINTFLTINT() {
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
		b.putFloat(f2val);
		b.putInt(i2val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		f1val = b.getFloat();
		i1val = b.getInt();
		f2val = b.getFloat();
		i2val = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, f1val, i1val, f2val, i2val);
	}
}
