package de.pellerio.tine.types;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TFormat;

import java.nio.ByteBuffer;

/**
 * One archived sample: the TDataType that receives the sample's value together with its time
 * stamp (e.g. new HISTORY(new TDataType(1, (short) 5)) for one float).
 * Layout: the time stamp (double, seconds since 1970), then the value as the wrapped TDataType
 * carries it (its array length times the size of its format); little-endian.
 */
public class HISTORY implements TCompoundDataObject {

	public static short dFormat = 38;

	public byte[] hByteArray;

	String fieldSeparator = ", ";

	private final TDataType dataObject;

	public HISTORY() {
		this(new TDataType());
	}

	public HISTORY(TDataType dataObject) {
		this.dataObject = dataObject;
	}

	public TDataType getDataObject() {
		return dataObject;
	}

	public int getSizeInBytes() {
		return 8 + dataObject.getArrayLength() * TFormat.formatSizeOf(dataObject.getFormat());
	}

	public short getFormat() {
		return dFormat;
	}

	public byte[] getByteArray() {
		return hByteArray;
	}

	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(getSizeInBytes());
		b.putDouble(dataObject.dTimestamp / 1000.0);
		byte[] value = dataObject.toByteArray();
		b.put(value, 0, Math.min(value.length, b.remaining()));
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		ByteBuffer b = Records.wrap(hByteArray);
		dataObject.dTimestamp = Math.round(b.getDouble() * 1000.0);
		byte[] value = new byte[b.remaining()];
		b.get(value);
		dataObject.fromByteArray(value, dataObject.getArrayLength(), dataObject.getFormat());
	}

	public void setFieldSeparator(String separator) {
		fieldSeparator = Records.separator(separator);
	}

	public String toString() {
		return dataObject.dTimestamp / 1000.0 + fieldSeparator + dataObject.toString();
	}
}
