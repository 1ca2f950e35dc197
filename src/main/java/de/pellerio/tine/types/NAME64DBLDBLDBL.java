/*
 * Converts a name and three doubles to and from an 88-byte little-endian record: 64 name bytes
 * plus 3 × 8 bytes for the doubles. toStruct decodes whatever hByteArray holds, so bytes must be
 * set before it runs.
 */
package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 64-character name with three doubles.
 * Layout: name (64-char name), d1val (double), d2val (double), d3val (double); 88 bytes, little-endian.
 */
public final class NAME64DBLDBLDBL implements TCompoundDataObject {

	public String name = "";

	public double d1val;

	public double d2val;

	public double d3val;

	public static int sizeInBytes = 88;

	public static short dFormat = 49;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	/**
	 * This is the only constructor, so values go into the public fields directly or come from
	 * decoding bytes.
	 */
	public NAME64DBLDBLDBL() {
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
		Records.putName(b, name, 64);
		b.putDouble(d1val);
		b.putDouble(d2val);
		b.putDouble(d3val);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, 64);
		d1val = b.getDouble();
		d2val = b.getDouble();
		d3val = b.getDouble();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		// The name is trimmed in the text, while the doubles print in Java's default number form.
		return Records.join(fieldSeparator, name, d1val, d2val, d3val);
	}
}
