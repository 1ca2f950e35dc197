/*
 * Converts an int and three floats to a 16-byte record and back. toByteArray stores its result in
 * hByteArray before returning it, and toStruct reads from hByteArray, so the two meet only through
 * that field.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * An int with three floats (FILTER extends it).
 * Layout: i1val (int), f1val (float), f2val (float), f3val (float); 16 bytes, little-endian.
 */
public class INTFLTFLTFLT implements TCompoundDataObject {

	public int i1val;

	public float f1val;

	public float f2val;

	public float f3val;

	/**
	 * 4 fields of 4 bytes: i1val at offset 0, then f1val at 4, f2val at 8 and f3val at 12.
	 */
	public static int sizeInBytes = 16;

	public static short dFormat = 27;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public INTFLTFLTFLT() {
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
	 * Each call allocates a new buffer and replaces hByteArray.
	 */
	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(sizeInBytes);
		b.putInt(i1val);
		b.putFloat(f1val);
		b.putFloat(f2val);
		b.putFloat(f3val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		i1val = b.getInt();
		f1val = b.getFloat();
		f2val = b.getFloat();
		f3val = b.getFloat();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, i1val, f1val, f2val, f3val);
	}
}
