/*
 * Holds a named file's format code and a data array of one of six element types. Equality and the
 * text form both look inside the array. The constructors chain down to the three-argument one, and
 * the setters replace fields in place. Two objects are equal when they share name and format and
 * hold arrays of the same type with equal contents. NAME arrays also count as equal when the
 * longer one only adds names whose text is empty. Hashing uses only name and format, so equal
 * objects hash alike whatever their data.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.types.NAME;

import java.util.Arrays;
import java.util.Objects;

public class InputFile implements Cloneable {

	private String fileName;
	/**
	 * Format code supplied by the caller; this class only stores, compares and prints it.
	 */
	private int fileFormat;
	/**
	 * The data of the file, one of int[], float[], short[], byte[], double[] or
	 * NAME[]
	 */
	private Object fileData;

	public InputFile() {
		// The no-argument form gives an empty name, format 0 and null data.
		this("", 0); //$NON-NLS-1$
	}

	public InputFile(String aName, int aFormat) {
		this(aName, null, aFormat);
	}

	public InputFile(String aName, Object aData, int aFormat) {
		super();
		this.fileName = aName;
		this.fileData = aData;
		this.fileFormat = aFormat;
	}

	public String getFileName() {
		return fileName;
	}

	public Object getFileData() {
		return fileData;
	}

	public int getFileFormat() {
		return fileFormat;
	}

	public void setFileName(String aName) {
		// A null name is ignored, so the field keeps its last non-null value.
		if (aName == null)
			return;
		if (this.fileName.equals(aName))
			return;
		this.fileName = aName;
	}

	public void setFileData(Object aData) {
		if (this.fileData != null && this.fileData.equals(aData))
			return;
		this.fileData = aData;
	}

	public void setFileFormat(int aFormat) {
		this.fileFormat = aFormat;
	}

	@Override
	public int hashCode() {
		// Data is left out of the hash. This stays consistent with equals, because any two equal
		// objects already match on name and format.
		return Objects.hash(fileFormat, fileName);
	}

	@Override
	public String toString() {
		StringBuilder tStringBuilder = new StringBuilder();
		tStringBuilder.append(this.getFileName()).append('|');
		tStringBuilder.append(this.getFileFormat()).append('|');
		// Result looks like "name|format|[ v1 v2 ]". For example, name "x", format 3 and int data
		// {1, 2} give "x|3|[ 1 2 ]". Data of any other type, or null, leaves just "[ ]".
		tStringBuilder.append('[').append(' ');
		if (this.fileData instanceof int[]) {
			int[] tInts = (int[]) this.getFileData();
			for (int tInt : tInts)
				tStringBuilder.append(tInt).append(' ');
		} else if (this.fileData instanceof float[]) {
			float[] tInts = (float[]) this.getFileData();
			for (float tInt : tInts)
				tStringBuilder.append(tInt).append(' ');
		} else if (this.fileData instanceof short[]) {
			short[] tInts = (short[]) this.getFileData();
			for (short tInt : tInts)
				tStringBuilder.append(tInt).append(' ');
		} else if (this.fileData instanceof byte[]) {
			byte[] tInts = (byte[]) this.getFileData();
			for (byte tInt : tInts)
				tStringBuilder.append(tInt).append(' ');
		} else if (this.fileData instanceof double[]) {
			double[] tInts = (double[]) this.getFileData();
			for (double tInt : tInts)
				tStringBuilder.append(tInt).append(' ');
		} else if (this.fileData instanceof NAME[]) {
			NAME[] tNames = (NAME[]) this.getFileData();
			for (NAME tName : tNames)
				tStringBuilder.append(tName.toString()).append(' ');
		}
		tStringBuilder.append(']');
		return tStringBuilder.toString();
	}

	@Override
	public boolean equals(Object aOther) {
		if (aOther == null)
			return false;
		if (aOther instanceof InputFile) {
			if (!((InputFile) aOther).fileName.equals(this.fileName))
				return false;
			if (this.fileFormat != ((InputFile) aOther).fileFormat)
				return false;
			// Each array branch returns true only when the other object holds the same array type
			// with the same elements. A type or content mismatch falls through to the final return
			// false.
			if (this.fileData instanceof int[]) {
				if (((InputFile) aOther).fileData instanceof int[]
						&& Arrays.equals((int[]) this.fileData, (int[]) ((InputFile) aOther).fileData))
					return true;
			} else if (this.fileData instanceof float[]) {
				if (((InputFile) aOther).fileData instanceof float[]
						&& Arrays.equals((float[]) this.fileData, (float[]) ((InputFile) aOther).fileData))
					return true;
			} else if (this.fileData instanceof short[]) {
				if (((InputFile) aOther).fileData instanceof short[]
						&& Arrays.equals((short[]) this.fileData, (short[]) ((InputFile) aOther).fileData))
					return true;
			} else if (this.fileData instanceof byte[]) {
				if (((InputFile) aOther).fileData instanceof byte[]
						&& Arrays.equals((byte[]) this.fileData, (byte[]) ((InputFile) aOther).fileData))
					return true;
			} else if (this.fileData instanceof double[]) {
				if (((InputFile) aOther).fileData instanceof double[]
						&& Arrays.equals((double[]) this.fileData, (double[]) ((InputFile) aOther).fileData))
					return true;
			} else if (this.fileData instanceof NAME[]) {
				// NAME data is not compared element by element alone: a length difference is
				// allowed when the extra entries are blank.
				if (!(((InputFile) aOther).fileData instanceof NAME[]))
					return false;
				NAME[] tNames = (NAME[]) this.fileData; // current
				NAME[] tOtherNames = (NAME[]) ((InputFile) aOther).fileData;
				if (Arrays.equals((NAME[]) this.fileData, (NAME[]) tOtherNames))
					return true;
				// Names beyond the common length must be empty to count as equal
				final int tMin = Math.min(tOtherNames.length, tNames.length);
				final int tMax = Math.max(tOtherNames.length, tNames.length);
				// Example: [a, b] against [a, b, ""] passes this loop and the trailing check
				// below, so it is equal. [a, b] against [a, c] fails here.
				for (int i = 0; i < tMin; i++) {
					if (!tNames[i].equals(tOtherNames[i]))
						return false;
				}
				// Only the longer array has entries past tMin, so the trailing check runs over
				// whichever array that is.
				if (tOtherNames.length > tNames.length) {
					for (int i = tMin; i < tMax; i++)
						if (!tOtherNames[i].toString().isEmpty())
							return false;
				} else {
					for (int i = tMin; i < tMax; i++)
						if (!tNames[i].toString().isEmpty())
							return false;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected InputFile clone() {
		InputFile tClone = new InputFile();
		// Shallow copy: the clone shares the same data array, so changing its elements shows in
		// both objects.
		tClone.fileName = this.fileName;
		tClone.fileData = this.fileData;
		tClone.fileFormat = this.fileFormat;
		return tClone;
	}
}
