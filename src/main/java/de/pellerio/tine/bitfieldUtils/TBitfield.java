package de.pellerio.tine.bitfieldUtils;

import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.TCompoundDataObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An integer of 8, 16, 32 or 64 bits (formats 50 to 53) whose bits form named fields.
 * On the wire it is the integer, little-endian.
 */
public class TBitfield implements TCompoundDataObject {

	private final String tag;
	private final short format;
	private TField[] fields;
	private long value;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	public TBitfield() {
		this("", (short) 52);
	}

	/** A bitfield of format fmt with the fields registered under tag (none if not registered yet). */
	public TBitfield(String tag, short fmt) {
		this.tag = tag;
		this.format = fmt;
		TBitfield b = TBitfieldRegistry.getBitfield(tag);
		fields = b == null ? new TField[0] : b.fields;
	}

	/** A bitfield with the tag, format, fields and value of another. */
	public TBitfield(TBitfield other) {
		this(other.tag, other.format, other.fields);
		value = other.value;
	}

	TBitfield(String tag, short fmt, TField[] fields) {
		this.tag = tag;
		this.format = fmt;
		this.fields = fields;
	}

	/**
	 * Fetches the fields of this bitfield's tag from the server "/context/server", registers
	 * them and takes them over; returns the completion code.
	 */
	public int acquireAndRegisterFields(String contextAndServer) {
		String s = contextAndServer.startsWith("/") ? contextAndServer.substring(1) : contextAndServer;
		int i = s.indexOf('/');
		int cc = TQuery.AcquireAndRegisterBitfieldInfo(s.substring(0, Math.max(i, 0)), s.substring(i + 1), tag, format);
		if (cc == 0) {
			fields = TBitfieldRegistry.getBitfield(tag).fields;
		}
		return cc;
	}

	/** The value of the named field (0 for a name the bitfield does not have). */
	public int getField(String name) {
		for (TField f : fields) {
			if (f.getName().equals(name)) {
				return f.valueOf(value);
			}
		}
		return 0;
	}

	public TField[] getFields() {
		return fields.clone();
	}

	public double getDoubleValue() {
		return value;
	}

	/** The raw integer. */
	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public int getSizeInBytes() {
		switch (format) {
			case 50: return 1;
			case 51: return 2;
			case 53: return 8;
			default: return 4;
		}
	}

	public short getFormat() {
		return format;
	}

	public byte[] getByteArray() {
		return hByteArray;
	}

	public byte[] toByteArray() {
		ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
		hByteArray = java.util.Arrays.copyOf(b.array(), getSizeInBytes());
		return hByteArray;
	}

	/** Decodes the raw integer (unsigned) from hByteArray. */
	public void toStruct() {
		long v = 0;
		for (int i = getSizeInBytes() - 1; i >= 0; i--) {
			v = (v << 8) | (hByteArray[i] & 0xff);
		}
		value = v;
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = separator == null ? ", " : separator;
	}

	/** The fields as name=value joined by the field separator; the raw value if there are none. */
	public String toString() {
		if (fields.length == 0) {
			return Long.toString(value);
		}
		StringBuilder sb = new StringBuilder();
		for (TField f : fields) {
			if (sb.length() > 0) {
				sb.append(fieldSeparator);
			}
			sb.append(f.getName()).append('=').append(f.valueOf(value));
		}
		return sb.toString();
	}
}
