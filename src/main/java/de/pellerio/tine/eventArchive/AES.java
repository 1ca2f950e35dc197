package de.pellerio.tine.eventArchive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * <P>
 * AES - one archived event as the event server lists it: event number, event code, time stamp
 * (seconds since 1970), comment and trigger (296 bytes, little-endian).
 * </P>
 */
public class AES {
	public int eventNumber;
	public int eventCode;
	public double timestamp;
	public String comment = "";
	public String trigger = "";

	public static int sizeInBytes = 296;
	byte[] hByteArray = new byte[sizeInBytes];

	/**
	 * Converts the event into its byte array (kept: toStruct decodes what it holds).
	 */
	public byte[] toByteArray() {
		ByteBuffer b = ByteBuffer.wrap(hByteArray).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(eventNumber).putInt(eventCode).putDouble(timestamp);
		put(b, comment, 256);
		put(b, trigger, 24);
		return hByteArray;
	}

	static void put(ByteBuffer b, String s, int n) {
		byte[] t = new byte[n];
		byte[] v = s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(v, 0, t, 0, Math.min(n, v.length));
		b.put(t);
	}

	static String get(ByteBuffer b, int n) {
		byte[] t = new byte[n];
		b.get(t);
		int e = 0;
		while (e < n && t[e] != 0)
			e++;
		return new String(t, 0, e, StandardCharsets.ISO_8859_1).trim();
	}

	/**
	 * Converts the byte array into the event.
	 */
	public void toStruct() {
		ByteBuffer b = ByteBuffer.wrap(hByteArray).order(ByteOrder.LITTLE_ENDIAN);
		eventNumber = b.getInt();
		eventCode = b.getInt();
		timestamp = b.getDouble();
		comment = get(b, 256);
		trigger = get(b, 24);
	}
}
