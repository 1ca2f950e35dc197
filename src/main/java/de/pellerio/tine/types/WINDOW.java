/*
 * Converts four ints to and from a 16-byte little-endian record, 4 bytes each, in the order i1val
 * to i4val. There is no name, so the buffer holds only the ints.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A window of four ints (x, y, width, height).
 * Layout: i1val (int), i2val (int), i3val (int), i4val (int); 16 bytes, little-endian.
 */
public final class WINDOW implements TCompoundDataObject {

	public int i1val;

	public int i2val;

	public int i3val;

	public int i4val;

	public static int sizeInBytes = 16;

	public static short dFormat = 30;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public WINDOW() {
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
		b.putInt(i1val);
		b.putInt(i2val);
		b.putInt(i3val);
		b.putInt(i4val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		// Reads in the same order that toByteArray writes. Swapping two lines would silently swap
		// values rather than fail, since all four are ints.
		i1val = b.getInt();
		i2val = b.getInt();
		i3val = b.getInt();
		i4val = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, i1val, i2val, i3val, i4val);
	}
}
