package de.pellerio.tine.structUtils;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The registered layout of a tagged structure: its fields in wire order, each a NAME64DBLDBL
 * holding the field name, the field format (d1val) and the element count (d2val).
 */
public class TStructDescription {

	private final List<NAME64DBLDBL> fields = new ArrayList<NAME64DBLDBL>();

	void addField(String name, short format, int length) {
		fields.add(new NAME64DBLDBL(name == null ? "" : name, format, length));
	}

	boolean hasField(String name) {
		for (NAME64DBLDBL f : fields) {
			if (f.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The fields in wire order. */
	public List<NAME64DBLDBL> getFields() {
		return Collections.unmodifiableList(fields);
	}

	/** Bytes of one structure: the sum of element count times element size of each field. */
	public int getRawLength() {
		int n = 0;
		for (NAME64DBLDBL f : fields) {
			n += (int) f.d2val * TFormat.formatSizeOf((short) f.d1val);
		}
		return n;
	}

	/**
	 * True when a field is not one of the plain formats a TTaggedStructure holds (0 double,
	 * 1 short, 2 byte, 3 int, 4 text, 5 float); such structures are read as raw bytes.
	 */
	public boolean isComplex() {
		for (NAME64DBLDBL f : fields) {
			if (f.d1val < 0 || f.d1val > 5) {
				return true;
			}
		}
		return false;
	}
}
