/*
 * Packs three doubles into a fixed 24-byte record and back: toByteArray writes the fields into
 * hByteArray and toStruct reads them out of it, so toStruct needs hByteArray filled first.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * Three doubles.
 * Layout: d1val (double), d2val (double), d3val (double); 24 bytes, little-endian.
 */
public final class DBLDBLDBL implements TCompoundDataObject {

	public double d1val;

	public double d2val;

	public double d3val;

	/**
	 * 24 = 3 doubles of 8 bytes: d1val sits at offset 0, d2val at 8 and d3val at 16.
	 */
	public static int sizeInBytes = 24;

	public static short dFormat = 48;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public DBLDBLDBL() {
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
	 * Keeps the new array in hByteArray, so getByteArray returns it afterwards.
	 */
	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(sizeInBytes);
		b.putDouble(d1val);
		b.putDouble(d2val);
		b.putDouble(d3val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		d1val = b.getDouble();
		d2val = b.getDouble();
		d3val = b.getDouble();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, d1val, d2val, d3val);
	}
}
