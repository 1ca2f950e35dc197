/*
 * Converts a 16-byte name and two doubles to a 32-byte record and back through hByteArray. The
 * name occupies a fixed 16-byte slot, so the doubles always start at the same offset.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 16-character name with two doubles.
 * Layout: name (16-char name), d1val (double), d2val (double); 32 bytes, little-endian.
 */
public final class NAME16DBLDBL implements TCompoundDataObject {

	public String name = "";

	public double d1val;

	public double d2val;

	/**
	 * 16 + 8 + 8: name at offset 0, d1val at 16 and d2val at 24.
	 */
	public static int sizeInBytes = 32;

	public static short dFormat = 41;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAME16DBLDBL() {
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
		// This width of 16 must match the width passed to getName in toStruct.
		Records.putName(b, name, 16);
		b.putDouble(d1val);
		b.putDouble(d2val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, 16);
		d1val = b.getDouble();
		d2val = b.getDouble();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, name, d1val, d2val);
	}
}
