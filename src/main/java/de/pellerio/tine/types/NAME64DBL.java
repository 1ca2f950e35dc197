package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A 64-character name with a double value (archived string data: the text and its time stamp).
 * Layout: name (64-char name), dval (double); 72 bytes, little-endian.
 */
public final class NAME64DBL implements TCompoundDataObject {

	public String name = "";

	public double dval;

	public static int sizeInBytes = 72;

	public static short dFormat = 54;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAME64DBL() {
	}

	public NAME64DBL(String name, double dval) {
		this.name = name;
		this.dval = dval;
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
		b.putDouble(dval);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, 64);
		dval = b.getDouble();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, name, dval);
	}
}
