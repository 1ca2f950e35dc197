package de.pellerio.tine.eventArchive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <P>
 * AESnotify - a comment for an archived event as sent to the event server: event number, event
 * code, time stamp and comment (272 bytes, little-endian).
 * </P>
 */
public class AESnotify {
	public int eventNumber;
	public int eventCode;
	public double timestamp;
	public String comment = "";

	public byte[] toByteArray() {
		ByteBuffer b = ByteBuffer.allocate(272).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(eventNumber).putInt(eventCode).putDouble(timestamp);
		AES.put(b, comment, 256);
		return b.array();
	}
}
