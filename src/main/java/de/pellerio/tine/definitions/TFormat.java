package de.pellerio.tine.definitions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data format codes of the control system: code, name, element size in bytes.
 * Names of compound formats are the class names in de.pellerio.tine.types.
 */
public final class TFormat
{
	private static final Map<Short, TFormat> byCode = new LinkedHashMap<Short, TFormat>();

	static
	{
		def(0, "double", 8); def(1, "short", 2); def(2, "byte", 1); def(3, "int", 4);
		def(4, "char", 1); def(5, "float", 4); def(6, "long", 8); def(7, "struct", 1);
		def(8, "NAME8", 8); def(9, "NAME16", 16); def(10, "NAME16FI", 0); def(11, "NAME48", 48);
		def(13, "NAME32", 32); def(14, "FLTINT", 8); def(15, "INTINT", 8); def(16, "DBLINT", 12);
		def(18, "INTFLTINT", 12); def(20, "NAME48I", 0); def(21, "NAME16I", 0); def(22, "NAME32I", 0);
		def(23, "NAME64I", 0); def(24, "USTRING", 0); def(25, "FLTFLTINT", 12); def(26, "FLTINTINT", 12);
		def(27, "INTFLTFLTFLT", 16); def(28, "bool", 1); def(29, "INTINTINTINT", 16); def(30, "WINDOW", 16);
		def(31, "FLTFLT", 8); def(32, "string", 1); def(33, "int.bitfield", 4); def(34, "INTINTFLTFLT", 16);
		def(35, "FLTINTFLTINT", 16); def(36, "NAME64", 64); def(37, "NAMEINT", 0); def(38, "HISTORY", 0);
		def(40, "DBLDBL", 16); def(41, "NAME16DBLDBL", 0); def(42, "NAME16II", 0);
		def(43, "INTINTINT", 12); def(44, "NAME32DBLDBL", 0); def(45, "NAME64DBLDBL", 0); def(46, "UNAME", 0);
		def(47, "NAME", 0); def(48, "DBLDBLDBL", 24); def(49, "NAME64DBLDBLDBL", 0);
		def(50, "BITFIELD8", 1); def(51, "BITFIELD16", 2); def(52, "BITFIELD32", 4); def(53, "BITFIELD64", 8);
		def(54, "NAME64DBL", 0); def(55, "IMAGE", 1); def(56, "NAME64TIME", 0); def(57, "spectrum", 4);
		def(254, "default", 0); def(255, "none", 0);
	}

	private static void def(int code, String name, int size)
	{
		byCode.put((short) code, new TFormat((short) code, name, size));
	}

	/** The names of all formats a user may pick. */
	public static String[] availableFormats = names();

	private static String[] names()
	{
		String[] s = new String[byCode.size() - 2];
		int i = 0;
		for (TFormat f : byCode.values())
			if (f.code < 254) s[i++] = f.name;
		return s;
	}

	private final short code;
	private final String name;
	private int size;

	private TFormat(short code, String name, int size)
	{
		this.code = code;
		this.name = name;
		this.size = size;
	}

	public short getValue() { return code; }

	@Override
	public String toString() { return name; }

	public static TFormat valueOf(short code)
	{
		TFormat f = byCode.get(code);
		return f != null ? f : byCode.get((short) 255);
	}

	public static String toString(short code) { return valueOf(code).name; }

	public static String toString(int code) { return toString((short) code); }

	/** The code of a format name (case ignored, "CF_" prefix allowed, "STRUCT.tag" is struct); 255 if unknown. */
	public static short getFormatCode(String name)
	{
		if (name == null) return 255;
		String n = name.trim();
		if (n.toUpperCase().startsWith("CF_")) n = n.substring(3);
		if (n.toUpperCase().startsWith("STRUCT.")) n = "struct";
		if (n.equalsIgnoreCase("integer") || n.equalsIgnoreCase("int32")) n = "int";
		if (n.equalsIgnoreCase("text")) n = "char";
		for (TFormat f : byCode.values())
			if (f.name.equalsIgnoreCase(n)) return f.code;
		try { return Short.parseShort(n); } catch (NumberFormatException e) { return 255; }
	}

	/** Bytes per element; for compound formats the record's own size. */
	public static int formatSizeOf(short code)
	{
		TFormat f = valueOf(code);
		if (f.size == 0 && f.code < 254)
		{
			try
			{
				Object o = Class.forName("de.pellerio.tine.types." + f.name).getDeclaredConstructor().newInstance();
				f.size = (Integer) o.getClass().getMethod("getSizeInBytes").invoke(o);
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		return f.size;
	}

	public static boolean isNumberFormat(short code)
	{
		return (code >= 0 && code <= 6 && code != 4) || code == 28 || code == 33 || code == 57 || isBitfield(code);
	}

	public static boolean isSimpleString(short code) { return code == 4 || code == 32; }

	public static boolean isVariableLengthString(short code) { return code == 32; }

	public static boolean isString(short code)
	{
		return isSimpleString(code) || code == 8 || code == 9 || code == 11 || code == 13 || code == 36 || code == 24 || code == 46;
	}

	public static boolean isStructFormat(short code) { return code == 7; }

	public static boolean isBitfield(short code) { return code >= 50 && code <= 53; }

	public static boolean isPlotable(short code) { return isNumberFormat(code) || getSegments(code) > 1; }

	/** Number of fields of a compound format, 1 for a simple one. */
	public static int getSegments(short code)
	{
		String n = valueOf(code).name;
		if (!Character.isUpperCase(n.charAt(0)) || n.startsWith("BITFIELD")) return 1;
		int k = 0;
		while (getFieldInFormat(code, null, null, k, null, null) == 0) k++;
		return Math.max(k, 1);
	}

	/** The integer format of the same width: 255 if the format is no integer type. */
	public static short getIntegerFormat(short code)
	{
		switch (code)
		{
			case 1: case 2: case 3: case 6: return code;
			case 28: return 2;
			case 33: return 3;
			case 50: return 2;
			case 51: return 1;
			case 52: return 3;
			case 53: return 6;
			default: return 255;
		}
	}

	/** Strips the transport offset (512) that byte-level format codes carry. */
	public static int makeStdFormatCode(int code) { return code % 256; }

	public static int makeStdFormatCode(String name) { return getFormatCode(name); }

	/** Format code as carried in a byte field (offset 512 as the transport uses it). */
	public static short makeByteFormatCode(int code) { return (short) (code % 256 + 512); }

	/**
	 * Finds the offset and format of field number index inside a compound format or a
	 * registered structure tag. Returns 0 on success, 36 if there is no such field.
	 */
	public static int getFieldInFormat(short code, Object struct, String tag, int index, int[] offset, short[] format)
	{
		String n = valueOf(code).name;
		int ofs = 0, k = 0;
		for (int i = 0; i < n.length();)
		{
			short f; int sz; int adv;
			if (n.startsWith("NAME", i))
			{
				int j = i + 4;
				while (j < n.length() && Character.isDigit(n.charAt(j))) j++;
				sz = j > i + 4 ? Integer.parseInt(n.substring(i + 4, j)) : 64;
				f = 4; adv = j - i;
			}
			else if (n.startsWith("DBL", i)) { f = 0; sz = 8; adv = 3; }
			else if (n.startsWith("FLT", i)) { f = 5; sz = 4; adv = 3; }
			else if (n.startsWith("INT", i)) { f = 3; sz = 4; adv = 3; }
			else if (n.startsWith("TIME", i)) { f = 0; sz = 8; adv = 4; }
			else if (n.charAt(i) == 'I') { f = 3; sz = 4; adv = 1; }
			else if (n.charAt(i) == 'F') { f = 5; sz = 4; adv = 1; }
			else break;
			if (k == index)
			{
				if (offset != null) offset[0] = ofs;
				if (format != null) format[0] = f;
				return 0;
			}
			ofs += sz; k++; i += adv;
		}
		if (index == 0 && k == 0)
		{
			if (offset != null) offset[0] = 0;
			if (format != null) format[0] = code;
			return 0;
		}
		return 36;
	}

	/** Allocates the Java array that holds n elements of a format. */
	public static Object makeDataArrayObject(short code, String tag, int n)
	{
		switch (code)
		{
			case 0: return new double[n];
			case 1: case 51: return new short[n];
			case 2: case 28: case 50: return new byte[n];
			case 3: case 33: case 52: case 57: return new int[n];
			case 4: return new char[n];
			case 5: return new float[n];
			case 6: case 53: return new long[n];
			case 7: return new byte[n];
			case 32: return new String[n];
			default:
				try
				{
					Class<?> c = Class.forName("de.pellerio.tine.types." + valueOf(code).name);
					Object a = java.lang.reflect.Array.newInstance(c, n);
					for (int i = 0; i < n; i++)
						java.lang.reflect.Array.set(a, i, c.getDeclaredConstructor().newInstance());
					return a;
				}
				catch (Exception e)
				{
					return null;
				}
		}
	}
}
