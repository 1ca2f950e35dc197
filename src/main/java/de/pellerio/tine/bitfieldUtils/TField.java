package de.pellerio.tine.bitfieldUtils;

/**
 * A named field of a bitfield: the bits of the raw value that its mask selects.
 */
public class TField {

	private final String name;
	private final long mask;

	TField(String name, long mask) {
		this.name = name;
		this.mask = mask;
	}

	public String getName() {
		return name;
	}

	/** The field's value in raw: the masked bits, shifted down to bit 0. */
	int valueOf(long raw) {
		return mask == 0 ? 0 : (int) ((raw & mask) >>> Long.numberOfTrailingZeros(mask));
	}
}
