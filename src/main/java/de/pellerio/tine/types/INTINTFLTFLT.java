/*
 * Packs two ints followed by two floats into a 16-byte record in hByteArray and decodes it back.
 * Both directions use the same field order, so changing one without the other scrambles the
 * values.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * Two ints with two floats.
 * Layout: i1val (int), i2val (int), f1val (float), f2val (float); 16 bytes, little-endian.
 */
public final class INTINTFLTFLT implements TCompoundDataObject {

	public int i1val;

	public int i2val;

	public float f1val;

	public float f2val;

	/**
	 * 4 fields of 4 bytes: i1val at offset 0, i2val at 4, f1val at 8 and f2val at 12.
	 */
	public static int sizeInBytes = 16;

	public static short dFormat = 34;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public INTINTFLTFLT() {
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

	/**
	 * Replaces hByteArray on every call.
	 */
	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(sizeInBytes);
		b.putInt(i1val);
		b.putInt(i2val);
		b.putFloat(f1val);
		b.putFloat(f2val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		i1val = b.getInt();
		i2val = b.getInt();
		f1val = b.getFloat();
		f2val = b.getFloat();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, i1val, i2val, f1val, f2val);
	}
}
