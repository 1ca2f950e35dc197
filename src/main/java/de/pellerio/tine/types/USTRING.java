package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A text with an int, two floats (e.g. units with min and max) and a time stamp.
 * Layout: str (64-char name), ival (int), f1val (float), f2val (float), tm (double); 84 bytes, little-endian.
 */
public final class USTRING implements TCompoundDataObject {

	public String str = "";

	public int ival;

	public float f1val;

	public float f2val;

	public double tm;

	public static int sizeInBytes = 84;

	public static short dFormat = 24;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public USTRING() {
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
		Records.putName(b, str, 64);
		b.putInt(ival);
		b.putFloat(f1val);
		b.putFloat(f2val);
		b.putDouble(tm);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		str = Records.getName(b, 64);
		ival = b.getInt();
		f1val = b.getFloat();
		f2val = b.getFloat();
		tm = b.getDouble();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, str, ival, f1val, f2val, tm);
	}
}
