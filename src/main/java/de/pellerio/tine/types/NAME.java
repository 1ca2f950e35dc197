package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A fixed-width name: the common part of NAME16, NAME32 and NAME64, whose width is their
 * getSizeInBytes(). Names compare equal when their texts are equal.
 */
public abstract class NAME implements TCompoundDataObject {

	public String name = "";

	public byte[] hByteArray;

	NAME() {
	}

	NAME(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public byte[] getByteArray() {
		return hByteArray;
	}

	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(getSizeInBytes());
		Records.putName(b, name, getSizeInBytes());
		hByteArray = b.array();
		return hByteArray;
	}

	public void toStruct() {
		name = Records.getName(Records.wrap(hByteArray), getSizeInBytes());
	}

	/** A name has one field, so there is nothing to separate. */
	public void setFieldSeparator(String separator) {
	}

	public String toString() {
		return name == null ? "" : name.trim();
	}

	public boolean equals(Object other) {
		return other instanceof NAME && toString().equals(other.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
