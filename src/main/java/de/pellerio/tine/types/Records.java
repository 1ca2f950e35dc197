package de.pellerio.tine.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Shared byte and text helpers of the fixed-layout records: little-endian buffers, names as
 * zero-padded fixed-width ASCII, and the field-separated text form.
 */
final class Records {

	private Records() {
	}

	static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer wrap(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Writes name into exactly width bytes: cut at width, padded with zeros (null counts as ""). */
	static void putName(ByteBuffer b, String name, int width) {
		byte[] s = name == null ? new byte[0] : name.getBytes(StandardCharsets.ISO_8859_1);
		int n = Math.min(s.length, width);
		b.put(s, 0, n);
		for (int i = n; i < width; i++) {
			b.put((byte) 0);
		}
	}

	/** Reads a width-byte name; the text ends at the first zero byte. */
	static String getName(ByteBuffer b, int width) {
		byte[] s = new byte[width];
		b.get(s);
		int n = 0;
		while (n < width && s[n] != 0) {
			n++;
		}
		return new String(s, 0, n, StandardCharsets.ISO_8859_1);
	}

	/** The fields' text joined by the separator. */
	static String join(String separator, Object... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i] instanceof String ? ((String) values[i]).trim() : values[i]);
		}
		return sb.toString();
	}

	static String separator(String separator) {
		return separator == null ? ", " : separator;
	}
}
