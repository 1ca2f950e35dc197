package de.pellerio.tine.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One frame of the library's wire, request or answer: a 4-byte little-endian length, then the
 * fields in the order below, all little-endian; texts are a 2-byte length and UTF-8 bytes.
 * A request names context, server, device and property, the access, the output format and size
 * it wants and the input it carries; the answer carries the completion code, format, size, time
 * stamps and payload.
 */
public final class TWire
{
	public static final byte REQUEST = 1;
	public static final byte ANSWER = 2;

	public byte kind = REQUEST;
	public int id;
	public short access;
	public String context = "", server = "", device = "", property = "", user = "";
	public short outFormat = 255;
	public int outSize;
	public String outTag = "";
	public short inFormat = 255;
	public int inSize;
	public String inTag = "";
	/** Answer: completion code. */
	public int status;
	/** Answer: epoch milliseconds, system (cycle) stamp, user stamp. */
	public long timestamp;
	public int sysStamp, usrStamp;
	/** Answer: error text of the server, if any. */
	public String message = "";
	public byte[] payload = new byte[0];

	public void write(OutputStream out) throws IOException
	{
		byte[][] t = { bytes(context), bytes(server), bytes(device), bytes(property), bytes(user), bytes(outTag), bytes(inTag), bytes(message) };
		int len = 1 + 4 + 2 + 2 + 4 + 2 + 4 + 4 + 8 + 4 + 4 + 4 + payload.length;
		for (byte[] b : t) len += 2 + b.length;
		ByteBuffer bb = ByteBuffer.allocate(4 + len).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(len).put(kind).putInt(id).putShort(access).putShort(outFormat).putInt(outSize).putShort(inFormat).putInt(inSize);
		bb.putInt(status).putLong(timestamp).putInt(sysStamp).putInt(usrStamp);
		for (byte[] b : t) bb.putShort((short) b.length).put(b);
		bb.putInt(payload.length).put(payload);
		synchronized (out)
		{
			out.write(bb.array());
			out.flush();
		}
	}

	/** Reads one frame; null at the end of the stream. */
	public static TWire read(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		byte[] h = new byte[4];
		try
		{
			din.readFully(h);
		}
		catch (java.io.EOFException e)
		{
			return null;
		}
		int len = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (len < 0 || len > (1 << 28)) throw new IOException("bad frame length " + len);
		byte[] body = new byte[len];
		din.readFully(body);
		ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		TWire w = new TWire();
		w.kind = bb.get();
		w.id = bb.getInt();
		w.access = bb.getShort();
		w.outFormat = bb.getShort();
		w.outSize = bb.getInt();
		w.inFormat = bb.getShort();
		w.inSize = bb.getInt();
		w.status = bb.getInt();
		w.timestamp = bb.getLong();
		w.sysStamp = bb.getInt();
		w.usrStamp = bb.getInt();
		w.context = text(bb);
		w.server = text(bb);
		w.device = text(bb);
		w.property = text(bb);
		w.user = text(bb);
		w.outTag = text(bb);
		w.inTag = text(bb);
		w.message = text(bb);
		w.payload = new byte[bb.getInt()];
		bb.get(w.payload);
		return w;
	}

	private static byte[] bytes(String s) { return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8); }

	private static String text(ByteBuffer bb)
	{
		byte[] b = new byte[bb.getShort() & 0xffff];
		bb.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
