/*
 * Converts two ints to an 8-byte record and back: toByteArray writes them into a fresh buffer kept
 * in hByteArray, and toStruct reads them from that array.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * Two ints.
 * Layout: i1val (int), i2val (int); 8 bytes, little-endian.
 */
public final class INTINT implements TCompoundDataObject {

	public int i1val;

	public int i2val;

	/**
	 * 2 ints of 4 bytes: i1val at offset 0 and i2val at offset 4.
	 */
	public static int sizeInBytes = 8;

	public static short dFormat = 15;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public INTINT() {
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
		// i1val must be written first, because toStruct reads it first.
		b.putInt(i1val);
		b.putInt(i2val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		i1val = b.getInt();
		i2val = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, i1val, i2val);
	}
}
