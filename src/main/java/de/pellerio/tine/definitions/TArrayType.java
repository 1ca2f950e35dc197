/*
 * Maps a property's array-type code to one of four shared instances, reading only the low byte of
 * the code and treating any low byte above 3 as scalar; the static helpers decode a code the same
 * way.
 */
package de.pellerio.tine.definitions;

/**
 * Array type of a property: scalar, spectrum (trace), channel array, matrix.
 */
public final class TArrayType
{
	public static final short AT_SCALAR = 0;
	public static final short AT_SPECTRUM = 1;
	public static final short AT_CHANNEL = 2;
	public static final short AT_MATRIX = 3;
	private static final String[] names = { "scalar", "spectrum", "channel", "matrix" };
	private static final TArrayType[] all = { new TArrayType(0), new TArrayType(1), new TArrayType(2), new TArrayType(3) };

	private final short value;

	private TArrayType(int value) { this.value = (short) value; }

	/**
	 * Example: 0x0101 has low byte 1 and gives spectrum; 5 gives scalar.
	 */
	public static TArrayType valueOf(short code) { return all[(code & 0xff) < 4 ? code & 0xff : 0]; }

	public int getValue() { return value; }

	public boolean isScalar() { return value == AT_SCALAR; }

	public boolean isTrace() { return value == AT_SPECTRUM; }

	public boolean isChannel() { return value == AT_CHANNEL; }

	public static boolean isTrace(short code) { return valueOf(code).isTrace(); }

	public static boolean isChannel(short code) { return valueOf(code).isChannel(); }

	public static boolean isMatrix(short code) { return valueOf(code).value == AT_MATRIX; }

	public static String toString(short code) { return valueOf(code).toString(); }

	@Override
	public String toString() { return names[value]; }
}
