/*
 * Holds the value of one link transfer as a Java object and converts it between Java arrays, text
 * and the little-endian bytes that go on the wire. Constructors pick a format code and either wrap
 * the caller's array or allocate one; toByteArray serializes the elements to send, fromByteArray
 * writes received bytes back into that same array, and getData and toString read them out again.
 * dArrayLength is the capacity asked for, dCompletionLength the number of elements actually
 * received or set. The static toTDataType factories build objects from Java values or from text.
 */
package de.pellerio.tine.dataUtils;

import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.TCompoundDataObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data container of a link, for output and input. Array constructors wrap the caller's
 * array: received data is written into it in place. On the wire the elements are little-endian.
 */
public class TDataType
{
	/**
	 * 255 is the "none" format: while data is still null, fromByteArray adopts the format of the
	 * first data it gets; 254 makes it re-adopt on every call.
	 */
	public short dFormat = 255;
	public int dArrayLength;
	/**
	 * Elements actually filled; toString and getData read no further than this.
	 */
	public int dCompletionLength;
	/** Data time stamp, epoch milliseconds. */
	public long dTimestamp;
	public int sysDataStamp;
	int usrDataStamp;
	/**
	 * Element count handed to the last fromByteArray call, recorded even when that call then
	 * fails.
	 */
	int lastDataSize;
	/**
	 * A primitive array, char[], String or StringBuffer for text, an object array of records, or
	 * any other object such as an image.
	 */
	private Object data;
	private String tag = "";
	private String tagKey;
	/**
	 * Join elements in toString, and fields inside one record.
	 */
	private String arrayDelimiter = " ";
	private String fieldDelimiter = ", ";

	/** An empty object: no input, or an output sized by the answer. */
	public TDataType() {}

	public TDataType(int size, short format) { this(size, format, null); }

	/**
	 * Formats 254 and 255 leave data null so that fromByteArray allocates it on first receive;
	 * makeDataArrayObject gives null for a format it cannot build.
	 */
	public TDataType(int size, short format, String tag)
	{
		dFormat = format;
		dArrayLength = size;
		if (tag != null) this.tag = tag;
		if (format != 254 && format != 255)
			data = format == 4 ? new char[size] : TFormat.makeDataArrayObject(format, tag, size);
	}

	/**
	 * Each array constructor fixes the format for its element type and keeps the caller's array;
	 * dCompletionLength stays 0 until data arrives or toTDataType sets it.
	 */
	public TDataType(short[] d) { wrap(d, 1); }
	public TDataType(int[] d) { wrap(d, 3); }
	public TDataType(long[] d) { wrap(d, 6); }
	public TDataType(float[] d) { wrap(d, 5); }
	public TDataType(double[] d) { wrap(d, 0); }
	public TDataType(byte[] d) { wrap(d, 2); }
	public TDataType(char[] d) { wrap(d, 4); }
	public TDataType(boolean[] d) { wrap(d, 28); }
	public TDataType(String[] d) { wrap(d, 32); }
	public TDataType(short d) { this(new short[] { d }); }

	/** Raw structure bytes for the structure registered under tag. */
	public TDataType(byte[] d, String tag)
	{
		// Format 7; the tag names the registered structure whose size toString uses to cut the
		// bytes into records.
		wrap(d, 7);
		this.tag = tag;
		arrayDelimiter = "\n"; // its text shows one field per line (TraceEventHelper splits it by the array delimiter)
	}

	/** Input text. */
	public TDataType(String s)
	{
		data = s;
		dFormat = 4;
		// A null text leaves data null and both lengths 0.
		dArrayLength = dCompletionLength = s == null ? 0 : s.length();
	}

	/** Input text of a fixed width: padded with zeros or cut to size characters. */
	public TDataType(String s, int size)
	{
		// Example: "abc" with size 5 gives a, b, c, 0, 0; a text longer than size is cut.
		char[] c = new char[size];
		s.getChars(0, Math.min(size, s.length()), c, 0);
		wrap(c, 4);
		dCompletionLength = size;
	}

	/** Output text: the buffer's capacity is the size asked for. */
	public TDataType(StringBuffer sb)
	{
		data = sb;
		dFormat = 4;
		// fromByteArray replaces the buffer's whole content with the received text.
		dArrayLength = sb.capacity();
	}

	public TDataType(TCompoundDataObject[] d)
	{
		data = d;
		dArrayLength = d.length;
		dFormat = compoundFormat(d);
		// Null slots get fresh elements so that received data can be written into them.
		fillSlots(d);
	}

	public TDataType(TCompoundDataObject[] d, int size)
	{
		this(d);
		// Example: size 10 over 4 records gives 4; size 2 gives 2.
		dArrayLength = Math.min(size, d.length);
	}

	public TDataType(TTaggedStructure s) { this(new TTaggedStructure[] { s }); }

	public TDataType(TTaggedStructure[] d)
	{
		data = d;
		dArrayLength = d.length;
		dFormat = 7;
		// An empty array or a null first element leaves the tag empty.
		if (d.length > 0 && d[0] != null) tag = d[0].getName();
	}

	/** An image (format 55), or an array held as Object (its format is that of its elements). */
	public TDataType(Object o)
	{
		data = o;
		if (o != null && o.getClass().isArray())
		{
			dArrayLength = Array.getLength(o);
			Object e = dArrayLength > 0 ? Array.get(o, 0) : null;
			Object f = e == null ? null : call(e, "getFormat");
			// The element's own getFormat result counts only when getObjectFormat does not know
			// the array type, e.g. an array of bitfield objects.
			dFormat = getObjectFormat(o) != 255 ? getObjectFormat(o) : f instanceof Number ? ((Number) f).shortValue() : 255;
		}
		else
		{
			// Any non-array object, null included, is taken as one image (format 55).
			dArrayLength = 1;
			dFormat = 55;
		}
	}

	private void wrap(Object array, int format)
	{
		data = array;
		dFormat = (short) format;
		dArrayLength = array == null ? 0 : Array.getLength(array);
	}

	/**
	 * Tries a static dFormat field of the element class first, then the first non-null element's
	 * getFormat, then the class's simple name as a format name (255 if unknown).
	 */
	private static short compoundFormat(Object[] d)
	{
		try
		{
			return ((Number) d.getClass().getComponentType().getField("dFormat").get(null)).shortValue();
		}
		catch (Exception e)
		{
			for (Object o : d)
				if (o != null) return ((TCompoundDataObject) o).getFormat();
			return TFormat.getFormatCode(d.getClass().getComponentType().getSimpleName());
		}
	}

	/** Creates the elements a caller left null, so that data can be written into them. */
	private static void fillSlots(Object[] d)
	{
		// Stops at the first element class without a usable no-argument constructor, leaving the
		// remaining slots null.
		for (int i = 0; i < d.length; i++)
		{
			if (d[i] != null) continue;
			try
			{
				d[i] = d.getClass().getComponentType().getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Invokes the first public method with that name and argument count; no match or any thrown
	 * exception yields null.
	 */
	private static Object call(Object o, String method, Object... args)
	{
		try
		{
			for (java.lang.reflect.Method m : o.getClass().getMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(o, args);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public Object getDataObject() { return data instanceof StringBuffer || data instanceof String ? data.toString() : data; }

	public Object getDataObject(boolean forJson)
	{
		// For JSON, record arrays become one string per received element; String[] and primitive
		// arrays go through unchanged.
		if (!forJson || !(data instanceof Object[]) || data instanceof String[]) return getDataObject();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < dCompletionLength; i++) l.add(elementString(((Object[]) data)[i]));
		return l.toArray(new String[0]);
	}

	public Object getStructObject() { return data instanceof TTaggedStructure[] ? data : null; }

	public int getCompletionLength() { return dCompletionLength; }
	public int getArrayLength() { return dArrayLength; }
	public int getLastDataSize() { return lastDataSize; }
	public short getFormat() { return dFormat; }
	/** Data time stamp, epoch milliseconds. */
	public long getDataTimeStamp() { return dTimestamp; }
	public int getSystemDataStamp() { return sysDataStamp; }
	public int getUserDataStamp() { return usrDataStamp; }
	public String getTag() { return tag; }
	public void setTagKey(String key) { tagKey = key; }
	public void setArrayDelimiter(String s) { arrayDelimiter = s; }
	public String getArrayDelimiter() { return arrayDelimiter; }
	public void setFieldDelimiter(String s) { fieldDelimiter = s; }

	/** Copies the received elements into the caller's array; returns 0, or 2 (illegal format) when they don't fit it. */
	public int getData(Object target)
	{
		if (target == null || data == null || !data.getClass().isArray()) return TErrorList.illegal_format;
		// Example: a target of length 3 after 5 received elements gets 3.
		int n = Math.min(Array.getLength(target), dCompletionLength);
		Class<?> c = target.getClass().getComponentType();
		// Matching element types are copied directly; primitive targets take each value through
		// double; record targets fed from raw bytes read element i at i times its size.
		if (c.isAssignableFrom(data.getClass().getComponentType()))
			System.arraycopy(data, 0, target, 0, n);
		else if (c.isPrimitive())
			for (int i = 0; i < n; i++) setNumber(target, i, number(i));
		else if (c == String.class)
			for (int i = 0; i < n; i++) Array.set(target, i, elementString(Array.get(data, i)));
		else if (TCompoundDataObject.class.isAssignableFrom(c) && data instanceof byte[])
			for (int i = 0; i < n; i++) { TCompoundDataObject e = (TCompoundDataObject) Array.get(target, i); if (e != null) e.toStruct((byte[]) data, i * e.getSizeInBytes()); }
		else
			return TErrorList.illegal_format;
		return 0;
	}

	public int getData(int[] t) { return getData((Object) t); }
	public int getData(double[] t) { return getData((Object) t); }
	public int getData(float[] t) { return getData((Object) t); }
	public int getData(String[] t) { return getData((Object) t); }
	public int getData(Object[] t) { return getData((Object) t); }

	/** Replaces the values to be sent; returns the number of elements taken. */
	public int putData(int[] values)
	{
		// Example: 5 values into a capacity of 3 take 3, and the completion length becomes 3.
		int n = Math.min(values.length, dArrayLength);
		for (int i = 0; i < n; i++) setNumber(data, i, values[i]);
		dCompletionLength = n;
		return n;
	}

	/** Copies another object's values into this one. */
	public void dataCopy(TDataType src)
	{
		// Round-trips src through its wire bytes in src's format; on a format mismatch nothing is
		// copied and the time stamp stays as it was.
		if (fromByteArray(src.toByteArray(), src.getSendCount(), src.dFormat) != 0) return;
		dTimestamp = src.dTimestamp;
	}

	/** Sets the time stamps of received data: epoch milliseconds, system and user stamp. */
	public void setDataStamps(long timestamp, int sysStamp, int usrStamp)
	{
		dTimestamp = timestamp;
		sysDataStamp = sysStamp;
		usrDataStamp = usrStamp;
	}

	public byte[] getDataBuffer() { return toByteArray(); }

	public byte[] getDataBuffer(int offset) { byte[] b = toByteArray(); return java.util.Arrays.copyOfRange(b, offset, b.length); }

	/** The number of elements this object sends as input. */
	public int getSendCount()
	{
		if (data instanceof String) return ((String) data).length();
		if (data instanceof StringBuffer) return ((StringBuffer) data).length();
		// Text sends its current length; everything else its full capacity, not the completion
		// length.
		return dArrayLength;
	}

	/** The elements as they travel on the wire (little-endian). */
	public byte[] toByteArray()
	{
		if (data == null) return new byte[0];
		if (data instanceof String || data instanceof StringBuffer || data instanceof char[])
			return (data instanceof char[] ? new String((char[]) data) : data.toString()).getBytes(StandardCharsets.ISO_8859_1);
		// Copy, so changes to the result don't reach the wrapped array.
		if (data instanceof byte[]) return ((byte[]) data).clone();
		if (data instanceof boolean[])
		{
			boolean[] b = (boolean[]) data;
			byte[] r = new byte[b.length];
			for (int i = 0; i < b.length; i++) r[i] = (byte) (b[i] ? 1 : 0);
			return r;
		}
		if (data instanceof String[])
		{
			List<byte[]> l = new ArrayList<byte[]>();
			int len = 0;
			for (String s : (String[]) data)
			{
				// Each string goes as a 4-byte length and its UTF-8 bytes, null as empty; example:
				// "ab" gives 02 00 00 00 61 62.
				byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
				l.add(b);
				len += 4 + b.length;
			}
			ByteBuffer bb = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
			for (byte[] b : l) bb.putInt(b.length).put(b);
			return bb.array();
		}
		if (data.getClass().isArray() && data.getClass().getComponentType().isPrimitive())
		{
			// dArrayLength elements of the format's width; example: int[3] gives 12 bytes.
			int n = dArrayLength, w = TFormat.formatSizeOf(dFormat);
			ByteBuffer bb = ByteBuffer.allocate(n * w).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < n; i++)
			{
				if (data instanceof double[]) bb.putDouble(((double[]) data)[i]);
				else if (data instanceof float[]) bb.putFloat(((float[]) data)[i]);
				else if (data instanceof int[]) bb.putInt(((int[]) data)[i]);
				else if (data instanceof short[]) bb.putShort(((short[]) data)[i]);
				else if (data instanceof long[]) bb.putLong(((long[]) data)[i]);
			}
			return bb.array();
		}
		if (data instanceof Object[])
		{
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			Object[] a = (Object[]) data;
			for (int i = 0; i < dArrayLength; i++)
			{
				Object o = a[i];
				byte[] b;
				// Records serialize themselves; other elements, such as bitfields, go as the low
				// bytes of their getValue result.
				if (o instanceof TCompoundDataObject) b = ((TCompoundDataObject) o).toByteArray();
				else if (o instanceof TTaggedStructure) b = ((TTaggedStructure) o).toByteArray();
				else b = longBytes(o, TFormat.formatSizeOf(dFormat));
				out.write(b, 0, b.length);
			}
			return out.toByteArray();
		}
		// Any other object is asked for its own toByteArray through reflection; without one,
		// nothing is sent.
		Object b = call(data, "toByteArray");
		return b instanceof byte[] ? (byte[]) b : new byte[0];
	}

	private static byte[] longBytes(Object bitfield, int width)
	{
		// Takes the low width bytes of the little-endian long; example: 0x0102 at width 2 gives 02
		// 01. Null or non-number values give zeros.
		Object v = bitfield == null ? null : call(bitfield, "getValue");
		long l = v instanceof Number ? ((Number) v).longValue() : 0;
		ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(l);
		byte[] r = new byte[width];
		System.arraycopy(bb.array(), 0, r, 0, width);
		return r;
	}

	/**
	 * Takes n received elements of the given format into this object (into the caller's array).
	 * Returns 0, or 14 (format mismatch) if the bytes cannot be read as this object's format.
	 */
	public int fromByteArray(byte[] b, int n, short format)
	{
		lastDataSize = n;
		// && binds before ||, so format 254 reallocates the array on every call, whatever data
		// holds.
		if (data == null && dFormat == 255 && format != 255 || dFormat == 254)
		{
			dFormat = format;
			dArrayLength = n;
			data = format == 4 ? new char[n] : TFormat.makeDataArrayObject(format, tag, n);
			// makeDataArrayObject knows no array for this format.
			if (data == null) return TErrorList.format_mismatch;
		}
		if (format != dFormat && !(dFormat == 7 && format == 7)) return TErrorList.format_mismatch;
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		if (data instanceof StringBuffer)
		{
			StringBuffer sb = (StringBuffer) data;
			// The whole text replaces the buffer; the completion length is its byte count.
			sb.setLength(0);
			sb.append(new String(b, StandardCharsets.ISO_8859_1));
			dCompletionLength = b.length;
			return 0;
		}
		if (data instanceof char[])
		{
			char[] c = (char[]) data;
			String s = new String(b, StandardCharsets.ISO_8859_1);
			int m = Math.min(c.length, s.length());
			// Cleared first so that a shorter text leaves no old characters behind; text beyond
			// the capacity is cut.
			java.util.Arrays.fill(c, (char) 0);
			s.getChars(0, m, c, 0);
			dCompletionLength = m;
			return 0;
		}
		// Received count bounded by capacity; byte arrays use the byte count instead.
		int m = Math.min(n, dArrayLength);
		if (data instanceof byte[])
		{
			m = Math.min(b.length, ((byte[]) data).length);
			System.arraycopy(b, 0, data, 0, m);
		}
		else if (data instanceof boolean[])
			for (int i = 0; i < m; i++) ((boolean[]) data)[i] = b[i] != 0;
		else if (data instanceof String[])
			for (int i = 0; i < n; i++)
			{
				// All n length-prefixed entries are read to keep the position right, but only the
				// first m are stored.
				byte[] s = new byte[bb.getInt()];
				bb.get(s);
				if (i < m) ((String[]) data)[i] = new String(s, StandardCharsets.UTF_8);
			}
		else if (data instanceof double[]) for (int i = 0; i < m; i++) ((double[]) data)[i] = bb.getDouble();
		else if (data instanceof float[]) for (int i = 0; i < m; i++) ((float[]) data)[i] = bb.getFloat();
		else if (data instanceof int[]) for (int i = 0; i < m; i++) ((int[]) data)[i] = bb.getInt();
		else if (data instanceof short[]) for (int i = 0; i < m; i++) ((short[]) data)[i] = bb.getShort();
		else if (data instanceof long[]) for (int i = 0; i < m; i++) ((long[]) data)[i] = bb.getLong();
		else if (data instanceof Object[])
		{
			Object[] a = (Object[]) data;
			fillSlots(a);
			// Record width comes from the byte count: 48 bytes for 4 records gives 12 each.
			int w = n > 0 ? b.length / n : 0;
			for (int i = 0; i < m; i++)
			{
				byte[] e = new byte[w];
				bb.get(e);
				if (!setElementBytes(a[i], e)) return TErrorList.format_mismatch;
			}
		}
		else
			call(data, "toStruct", b);
		dCompletionLength = m;
		return 0;
	}

	private static boolean setElementBytes(Object o, byte[] e)
	{
		if (o instanceof TTaggedStructure) ((TTaggedStructure) o).toStruct(e);
		else if (o instanceof TCompoundDataObject) ((TCompoundDataObject) o).toStruct(e, 0);
		else
		{
			// Up to 8 bytes are read as a little-endian long, shorter widths zero-extended: 02 01
			// gives 0x0102.
			byte[] l = new byte[8];
			System.arraycopy(e, 0, l, 0, Math.min(8, e.length));
			call(o, "setValue", ByteBuffer.wrap(l).order(ByteOrder.LITTLE_ENDIAN).getLong());
		}
		return true;
	}

	private double number(int i)
	{
		Object v = Array.get(data, i);
		if (v instanceof Number) return ((Number) v).doubleValue();
		// Booleans count as 1 or 0, characters as their code, anything else as 0.
		if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
		if (v instanceof Character) return (Character) v;
		return 0;
	}

	/**
	 * Java narrowing casts apply: 3.7 into an int array gives 3, any nonzero value a true boolean;
	 * array types not listed are left untouched.
	 */
	private static void setNumber(Object a, int i, double v)
	{
		if (a instanceof double[]) ((double[]) a)[i] = v;
		else if (a instanceof float[]) ((float[]) a)[i] = (float) v;
		else if (a instanceof int[]) ((int[]) a)[i] = (int) v;
		else if (a instanceof short[]) ((short[]) a)[i] = (short) v;
		else if (a instanceof long[]) ((long[]) a)[i] = (long) v;
		else if (a instanceof byte[]) ((byte[]) a)[i] = (byte) v;
		else if (a instanceof boolean[]) ((boolean[]) a)[i] = v != 0;
		else if (a instanceof char[]) ((char[]) a)[i] = (char) v;
	}

	private static boolean isDataField(Field f)
	{
		int m = f.getModifiers();
		// Record values are the public instance fields, except hByteArray.
		return Modifier.isPublic(m) && !Modifier.isStatic(m) && !f.getName().equals("hByteArray");
	}

	/** One element as text, its fields joined by the field delimiter. */
	private String elementString(Object o)
	{
		// The separator is set on the record before its text is built; null gives an empty string.
		if (o instanceof TCompoundDataObject) ((TCompoundDataObject) o).setFieldSeparator(fieldDelimiter);
		return o == null ? "" : o.toString().trim();
	}

	@Override
	public String toString() { return toString(Integer.MAX_VALUE); }

	/** The first max received elements, separated by the array delimiter. */
	public String toString(int max)
	{
		if (data == null) return "";
		if (data instanceof String || data instanceof StringBuffer) return data.toString();
		// trim also drops the zero padding of a fixed-width text.
		if (data instanceof char[]) return new String((char[]) data, 0, Math.min(dCompletionLength, ((char[]) data).length)).trim();
		if (!data.getClass().isArray()) return data.toString();
		// Only raw struct bytes with a registered tag take the record path; w is -1 otherwise.
		int w = data instanceof byte[] && dFormat == 7 && tag.length() > 0 ? TStructRegistry.getSizeInBytes(tag) : -1;
		if (w > 0)
		{
			// raw structure bytes: shown field by field through the registered layout, a line
			// "[field]-> value" each, as the readers of stock structures (SRVCOMMANDS, ALARMS ...) parse them
			StringBuilder sb = new StringBuilder();
			byte[] b = (byte[]) data;
			// Whole records only: 25 bytes with w 12 give 2 records.
			for (int i = 0; i < Math.min(Math.min(dCompletionLength, b.length) / w, max); i++)
			{
				TTaggedStructure ts = new TTaggedStructure(tag);
				ts.toStruct(Arrays.copyOfRange(b, i * w, (i + 1) * w));
				for (String line : ts.toString().split("\n"))
					if (line.contains(" ->")) sb.append('[').append(line, 0, line.indexOf(" ->")).append("]->").append(line.substring(line.indexOf(" ->") + 3).stripTrailing()).append('\n');
			}
			return sb.toString();
		}
		// Example: int {1, 2, 3} with completion 3 and the default delimiter gives "1 2 3".
		int n = Math.min(Math.min(dCompletionLength, Array.getLength(data)), max);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			if (i > 0) sb.append(arrayDelimiter);
			sb.append(elementString(Array.get(data, i)));
		}
		return sb.toString();
	}

	/** Wraps a Java value: an array, a number, a string or a record array; null if it cannot be sent. */
	public static TDataType toTDataType(Object o)
	{
		if (o == null) return null;
		// An existing object is returned itself, not copied.
		if (o instanceof TDataType) return (TDataType) o;
		if (o instanceof String) return new TDataType((String) o);
		if (o.getClass().isArray() || o instanceof Number || o instanceof Boolean)
		{
			TDataType d = wrapValue(o);
			// The whole value counts as filled, so all of it is sent or read back.
			if (d != null) d.dCompletionLength = d.dArrayLength;
			return d;
		}
		return null;
	}

	private static TDataType wrapValue(Object o)
	{
		if (o instanceof Double) return new TDataType(new double[] { (Double) o });
		if (o instanceof Float) return new TDataType(new float[] { (Float) o });
		if (o instanceof Integer) return new TDataType(new int[] { (Integer) o });
		if (o instanceof Short) return new TDataType(new short[] { (Short) o });
		if (o instanceof Long) return new TDataType(new long[] { (Long) o });
		if (o instanceof Byte) return new TDataType(new byte[] { (Byte) o });
		if (o instanceof Boolean) return new TDataType(new boolean[] { (Boolean) o });
		if (o instanceof TCompoundDataObject[]) return new TDataType((TCompoundDataObject[]) o);
		if (o instanceof TTaggedStructure[]) return new TDataType((TTaggedStructure[]) o);
		// Arrays getObjectFormat does not know, and Number types other than the boxed primitives,
		// give null.
		if (getObjectFormat(o) == 255) return null;
		// Format 255 keeps the constructor from allocating; wrap then puts in the real array and
		// format.
		TDataType d = new TDataType(0, (short) 255);
		d.wrap(o, getObjectFormat(o));
		d.dCompletionLength = d.dArrayLength;
		return d;
	}

	/** Reads text as values of the named format. */
	public static TDataType toTDataType(String text, String formatName)
	{
		// An unknown name gives 255, which reads the text as plain text.
		return toTDataType(text, TFormat.getFormatCode(formatName));
	}

	/**
	 * Reads text as values of a format: numbers separated by blanks, commas or semicolons;
	 * records separated by ';' or new lines, their fields by ','.
	 */
	public static TDataType toTDataType(String text, short format)
	{
		if (text == null) return null;
		if (format == 4 || format == 255 || format == 254) return new TDataType(text);
		// One string per part between ';' or new lines.
		if (format == 32) return toTDataType(text.split("[;\n]"));
		if (format == 7)
		{
			TDataType d = toTDataType(text.getBytes(StandardCharsets.ISO_8859_1));
			// The text's bytes come back as a byte array (format 2) and are relabelled as raw
			// struct bytes.
			d.dFormat = 7;
			return d;
		}
		String t = text.trim();
		Object a;
		if (TFormat.isNumberFormat(format))
		{
			// Example: "1, 2;3" gives three values; empty text gives none, and any unparsable part
			// makes the result null.
			String[] p = t.length() == 0 ? new String[0] : t.split("[\\s,;]+");
			a = TFormat.makeDataArrayObject(format, null, p.length);
			try
			{
				for (int i = 0; i < p.length; i++) setNumber(a, i, Double.parseDouble(p[i]));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		else
		{
			// Example: "1,2;3,4" gives two records of two field values each.
			String[] recs = t.length() == 0 ? new String[0] : t.split("[;\n]");
			a = TFormat.makeDataArrayObject(format, null, recs.length);
			// A format with no record class cannot be read from text.
			if (!(a instanceof Object[])) return null;
			for (int i = 0; i < recs.length; i++)
				if (!setFields(((Object[]) a)[i], recs[i].split(","))) return null;
		}
		TDataType d = a instanceof TCompoundDataObject[] ? new TDataType((TCompoundDataObject[]) a) : new TDataType(0, (short) 255);
		if (!(a instanceof TCompoundDataObject[])) d.wrap(a, format);
		d.dCompletionLength = d.dArrayLength;
		return d;
	}

	/**
	 * Non-record elements are accepted unchanged.
	 */
	private static boolean setFields(Object o, String[] values)
	{
		if (!(o instanceof TCompoundDataObject)) return true;
		int k = 0;
		try
		{
			List<Field> fields = new ArrayList<Field>();
			// Base class fields are placed before those of subclasses.
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
				fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
			for (Field f : fields)
			{
				// Fields past the last value are left as they are.
				if (!isDataField(f) || k >= values.length) continue;
				// Integer fields are parsed through double, so "3.9" sets 3; a char[] field is
				// zero-filled and then gets the text, cut to its length.
				String v = values[k++].trim();
				Class<?> c = f.getType();
				if (c == String.class) f.set(o, v);
				else if (c == char[].class)
				{
					char[] dst = (char[]) f.get(o);
					java.util.Arrays.fill(dst, (char) 0);
					v.getChars(0, Math.min(v.length(), dst.length), dst, 0);
				}
				else if (c == int.class) f.setInt(o, (int) Double.parseDouble(v));
				else if (c == float.class) f.setFloat(o, Float.parseFloat(v));
				else if (c == double.class) f.setDouble(o, Double.parseDouble(v));
				else if (c == short.class) f.setShort(o, (short) Double.parseDouble(v));
				else if (c == long.class) f.setLong(o, (long) Double.parseDouble(v));
				else k--;
			}
			return true;
		}
		catch (Exception e)
		{
			// Any parse or access failure makes the whole text conversion give null.
			return false;
		}
	}

	/** The format code of a Java value or array; 255 if it has none. */
	public static short getObjectFormat(Object o)
	{
		if (o instanceof TDataType) return ((TDataType) o).dFormat;
		if (o instanceof double[] || o instanceof Double) return 0;
		if (o instanceof short[] || o instanceof Short) return 1;
		if (o instanceof byte[] || o instanceof Byte) return 2;
		if (o instanceof int[] || o instanceof Integer) return 3;
		// Single characters have no case here and give 255.
		if (o instanceof char[] || o instanceof String || o instanceof StringBuffer) return 4;
		if (o instanceof float[] || o instanceof Float) return 5;
		if (o instanceof long[] || o instanceof Long) return 6;
		if (o instanceof boolean[] || o instanceof Boolean) return 28;
		if (o instanceof String[]) return 32;
		if (o instanceof TTaggedStructure[] || o instanceof TTaggedStructure) return 7;
		if (o instanceof TCompoundDataObject[]) return compoundFormat((Object[]) o);
		return 255;
	}

	/** The number of elements of a Java value (1 for a single value). */
	public static int getObjectSize(Object o)
	{
		if (o instanceof TDataType) return ((TDataType) o).dArrayLength;
		// Text counts its characters; null gives 0, any other non-array value 1.
		if (o instanceof String) return ((String) o).length();
		if (o != null && o.getClass().isArray()) return Array.getLength(o);
		return o == null ? 0 : 1;
	}
}
