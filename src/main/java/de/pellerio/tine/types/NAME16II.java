/*
 * Converts a 16-byte name and two ints to a 24-byte record and back; toByteArray keeps its result
 * in hByteArray, which toStruct later decodes.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 16-character name with two ints.
 * Layout: name (16-char name), i1val (int), i2val (int); 24 bytes, little-endian.
 */
public final class NAME16II implements TCompoundDataObject {

	public String name = "";

	public int i1val;

	public int i2val;

	/**
	 * 16 + 4 + 4: name at offset 0, i1val at 16 and i2val at 20.
	 */
	public static int sizeInBytes = 24;

	public static short dFormat = 42;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAME16II() {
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
		// The fixed 16-byte name slot keeps i1val at offset 16 whatever the name's length.
		Records.putName(b, name, 16);
		b.putInt(i1val);
		b.putInt(i2val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, 16);
		i1val = b.getInt();
		i2val = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, name, i1val, i2val);
	}
}
