/*
 * Converts a name and two doubles to and from an 80-byte little-endian record: 64 name bytes plus
 * two 8-byte doubles. toByteArray builds the bytes and stores them in hByteArray. toStruct only
 * reads hByteArray, so bytes must be there first, either from toByteArray or from the interface's
 * toStruct(buffer, offset).
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 64-character name with two doubles.
 * Layout: name (64-char name), d1val (double), d2val (double); 80 bytes, little-endian.
 */
public final class NAME64DBLDBL implements TCompoundDataObject {

	public String name = "";

	public double d1val;

	public double d2val;

	public static int sizeInBytes = 80;

	public static short dFormat = 45;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAME64DBLDBL() {
	}

	public NAME64DBLDBL(String name, double d1val, double d2val) {
		this.name = name;
		this.d1val = d1val;
		this.d2val = d2val;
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

	public String getName() {
		return name;
	}

	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(sizeInBytes);
		// A longer name is cut at 64 bytes and a shorter one is zero-padded, so d1val always
		// starts at byte 64.
		Records.putName(b, name, 64);
		b.putDouble(d1val);
		b.putDouble(d2val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, 64);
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
