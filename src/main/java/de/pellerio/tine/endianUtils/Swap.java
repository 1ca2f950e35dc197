package de.pellerio.tine.endianUtils;

/**
 * Byte-order helpers of the serializers. Values on the wire are little-endian while
 * DataInput/DataOutputStream work big-endian, so an int or short is swapped before writeInt/writeShort
 * and after readInt/readShort; floats and doubles are turned into (and read from) their
 * little-endian bytes. "Long" names the 32-bit integer.
 */
public final class Swap {

	private Swap() {
	}

	/** Reverses the four bytes of a 32-bit integer. */
	public static int Long(int value) {
		return Integer.reverseBytes(value);
	}

	/** Reverses the two bytes of a short. */
	public static short Short(short value) {
		return java.lang.Short.reverseBytes(value);
	}

	/** The eight little-endian bytes of a double. */
	public static byte[] Double(double value) {
		long bits = java.lang.Double.doubleToLongBits(value);
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (bits >>> (8 * i));
		}
		return b;
	}

	/** The double held in the first eight (little-endian) bytes of b. */
	public static double Double(byte[] b) {
		long bits = 0;
		for (int i = 7; i >= 0; i--) {
			bits = (bits << 8) | (b[i] & 0xff);
		}
		return java.lang.Double.longBitsToDouble(bits);
	}

	/** The four little-endian bytes of a float. */
	public static byte[] Float(float value) {
		int bits = java.lang.Float.floatToIntBits(value);
		return new byte[] { (byte) bits, (byte) (bits >>> 8), (byte) (bits >>> 16), (byte) (bits >>> 24) };
	}

	/** The float held in the first four (little-endian) bytes of b. */
	public static float Float(byte[] b) {
		int bits = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
		return java.lang.Float.intBitsToFloat(bits);
	}
}
