/*
 * Packs a 32-byte name and two doubles into a 48-byte record held in hByteArray and reads them
 * back. The 32 passed to putName and getName must match each other and sizeInBytes.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 32-character name with two doubles.
 * Layout: name (32-char name), d1val (double), d2val (double); 48 bytes, little-endian.
 */
public final class NAME32DBLDBL implements TCompoundDataObject {

	public String name = "";

	public double d1val;

	public double d2val;

	/**
	 * 32 + 8 + 8: name at offset 0, d1val at 32 and d2val at 40.
	 */
	public static int sizeInBytes = 48;

	public static short dFormat = 44;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAME32DBLDBL() {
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
		Records.putName(b, name, 32);
		b.putDouble(d1val);
		b.putDouble(d2val);
		hByteArray = b.array();
		return hByteArray;
	}

	/**
	 * Restores the name first, then both doubles, mirroring toByteArray.
	 */
	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, 32);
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
