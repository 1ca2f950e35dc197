package de.pellerio.tine.types;

import java.util.Arrays;

/**
 * A fixed-layout record (DBLDBL, NAME64, INTINTINTINT, ...) that a TDataType carries in arrays.
 * Each element takes getSizeInBytes() bytes on the wire, its public value fields in declaration
 * order, multi-byte values little-endian, names zero-padded to their fixed width.
 */
public interface TCompoundDataObject {

	/** Bytes one record takes on the wire. */
	int getSizeInBytes();

	/** The format code of the record type (e.g. 40 for DBLDBL). */
	short getFormat();

	/** The bytes of the last toByteArray() or of the last decoded record. */
	byte[] getByteArray();

	/** Encodes the value fields, keeps the result in hByteArray and returns it. */
	byte[] toByteArray();

	/** Decodes the value fields from hByteArray. */
	void toStruct();

	/** Sets the text put between the fields by toString(). */
	void setFieldSeparator(String separator);

	/**
	 * Decodes this record from getSizeInBytes() bytes of buffer starting at offset
	 * (the bytes become its hByteArray).
	 */
	default void toStruct(byte[] buffer, int offset) {
		byte[] b = Arrays.copyOfRange(buffer, offset, offset + getSizeInBytes());
		try {
			getClass().getField("hByteArray").set(this, b);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getClass().getName() + " has no public hByteArray", e);
		}
		toStruct();
	}
}
