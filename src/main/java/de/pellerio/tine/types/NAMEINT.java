package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A name with an int: the common layout of NAME16I, NAME32I and NAME64I (formats 21 to 23).
 * Layout: name (getSizeInBytes() - 4 characters), ival (int); little-endian. NAMEINT itself
 * (format 37) carries a 64-character name.
 */
public class NAMEINT implements TCompoundDataObject {

	public String name = "";

	public int ival;

	public static int sizeInBytes = 68;

	public static short dFormat = 37;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public NAMEINT() {
	}

	public NAMEINT(String name, int ival) {
		this.name = name;
		this.ival = ival;
	}

	public String getName() {
		return name;
	}

	public int getIntegerValue() {
		return ival;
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
		ByteBuffer b = Records.allocate(getSizeInBytes());
		Records.putName(b, name, getSizeInBytes() - 4);
		b.putInt(ival);
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		name = Records.getName(b, getSizeInBytes() - 4);
		ival = b.getInt();
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return Records.join(fieldSeparator, name, ival);
	}
}
