package ttf.doocs.clnt;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The data container sent to and returned from a server. The values live in an EqDataBlock, laid
 * out by type:
 * <ul>
 * <li>int, bool, short, ushort, uint and their arrays, IIII, TTII: ints</li>
 * <li>long, ulong and their arrays: longs; float and A_FLOAT: floats; double and A_DOUBLE: doubles</li>
 * <li>string, text, xml: strings[0]</li>
 * <li>IFFF: ints[0], floats[0..2]</li>
 * <li>USTR and A_USTR, entry k: ints[2k] = i1, ints[2k+1] = time, floats[2k], floats[2k+1], strings[k]</li>
 * <li>XYZS and A_XYZS, entry k: ints[k] = status, floats[3k..3k+2] = x, y, z, strings[k] = location</li>
 * <li>SPECTRUM: ints = {time, status}, floats = {start, inc, values...}, strings[0] = comment</li>
 * <li>GSPECTRUM: ints = {time, status, groups, group size}, floats = {start, inc, group inc, values...}</li>
 * <li>IMAGE: ints = 19 header ints + {sec, usec, status}, floats = 6 header floats,
 * strings = {pixels, comment}</li>
 * <li>A_TS_SPECTRUM, entry k: ints[3k..3k+2] = time, status, value count, strings[k] = comment;
 * floats hold the entries one after the other, each start, inc, values</li>
 * <li>A_TS_GSPECTRUM, entry k: ints[5k..5k+4] = time, status, groups, group size, value count;
 * floats hold the entries one after the other, each start, inc, group inc, values</li>
 * </ul>
 * The getters convert: numbers are read from any numeric type, from the int/float parts of a USTR
 * (ints give i1, floats give f1) and from number text.
 */
public class EqData {
	private EqDataBlock b;
	private static Map<Integer, String> typeNames;

	/**
	 *  Constructor EqData
	 */
	public EqData() {
		b = new EqDataBlock();
	}

	/**
	 *  Constructor EqData(EqDataBlock) wraps a block as received
	 */
	public EqData(EqDataBlock block) {
		b = block != null ? block : new EqDataBlock();
	}

	// ------------------------------------------------------------------ lifecycle

	public void init() {
		b = new EqDataBlock();
	}

	/** drops the data block; get_Block() gives null until the next init or set */
	public void free() {
		b = null;
	}

	public EqDataBlock get_Block() {
		return b;
	}

	private EqDataBlock blk() {
		if (b == null) b = new EqDataBlock();
		return b;
	}

	public void copy_from(EqData src) {
		EqDataBlock s = src.b;
		if (s == null) {
			b = null;
			return;
		}
		EqDataBlock d = new EqDataBlock();
		d.type = s.type;
		d.error = s.error;
		d.time = s.time;
		d.text = s.text.clone();
		d.ints = s.ints.clone();
		d.floats = s.floats.clone();
		d.doubles = s.doubles.clone();
		d.longs = s.longs.clone();
		d.strings = new byte[s.strings.length][];
		for (int i = 0; i < s.strings.length; i++)
			d.strings[i] = s.strings[i] == null ? new byte[0] : s.strings[i].clone();
		b = d;
	}

	// ------------------------------------------------------------------ status

	public int error() {
		return b == null ? 0 : b.error;
	}

	public void error(int code, String text) {
		blk().error = code;
		b.text = text == null ? new byte[0] : text.getBytes();
	}

	public void error(int code) {
		error(code, code == 0 ? "" : EqErrors.getErrorString(code));
	}

	public void set_error(int code) {
		blk().error = code;
	}

	public void set_errorText(String text) {
		blk().text = text == null ? new byte[0] : text.getBytes();
	}

	@Override
	public String toString() {
		if (error() != 0) return "error " + error() + ": " + get_string();
		return type_string() + ": " + get_string();
	}

	// ------------------------------------------------------------------ type and size

	public int type() {
		return b == null ? 0 : b.type;
	}

	public void set_type(int type) {
		blk().type = type;
	}

	/**
	 * The name of the type code as eq_rpc gives it, without "DATA_": "INT", "A_FLOAT", ...
	 */
	public String type_string() {
		if (typeNames == null) {
			Map<Integer, String> names = new HashMap<Integer, String>();
			for (Field f : eq_rpc.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("DATA_")) {
					try {
						names.put(f.getInt(null), f.getName().substring(5));
					} catch (IllegalAccessException e) {
					}
				}
			}
			typeNames = names;
		}
		String n = typeNames.get(type());
		return n != null ? n : "UNKNOWN";
	}

	/**
	 * Number of entries: 0 for no data, 1 for a single value, a string or a composite, else the
	 * number of array entries, spectrum values or image bytes.
	 */
	public int length() {
		if (b == null) return 0;
		switch (b.type) {
		case eq_rpc.DATA_NULL:
			return 0;
		case eq_rpc.DATA_USTR: case eq_rpc.DATA_A_USTR: case eq_rpc.DATA_XYZS: case eq_rpc.DATA_A_XYZS: case eq_rpc.DATA_A_TS_SPECTRUM: case eq_rpc.DATA_A_TS_GSPECTRUM:
			return b.strings.length;
		case eq_rpc.DATA_A_FLOAT:
			return b.floats.length;
		case eq_rpc.DATA_A_INT: case eq_rpc.DATA_A_SHORT: case eq_rpc.DATA_A_USHORT: case eq_rpc.DATA_A_UINT:
			return b.ints.length;
		case eq_rpc.DATA_A_DOUBLE:
			return b.doubles.length;
		case eq_rpc.DATA_A_LONG: case eq_rpc.DATA_A_ULONG:
			return b.longs.length;
		case eq_rpc.DATA_SPECTRUM:
			return Math.max(0, b.floats.length - 2);
		case eq_rpc.DATA_GSPECTRUM:
			return Math.max(0, b.floats.length - 3);
		case eq_rpc.DATA_IMAGE:
			return b.strings.length > 0 ? b.strings[0].length : 0;
		}
		return 1;
	}

	public int array_length() {
		return length();
	}

	// ------------------------------------------------------------------ getters

	private static boolean in(int t, int... ts) {
		for (int x : ts)
			if (t == x) return true;
		return false;
	}

	private static int at(int[] a, int i) {
		return i >= 0 && i < a.length ? a[i] : 0;
	}

	private static float at(float[] a, int i) {
		return i >= 0 && i < a.length ? a[i] : 0f;
	}

	private static String str(byte[][] a, int i) {
		return i >= 0 && i < a.length && a[i] != null ? new String(a[i]).trim() : "";
	}

	/** entry i as a number; integral selects i1 (else f1) of a USTR */
	private double num(int i, boolean integral) {
		if (b == null) return 0;
		switch (b.type) {
		case eq_rpc.DATA_INT: case eq_rpc.DATA_BOOL: case eq_rpc.DATA_SHORT: case eq_rpc.DATA_USHORT: case eq_rpc.DATA_A_INT: case eq_rpc.DATA_A_SHORT: case eq_rpc.DATA_A_USHORT: case eq_rpc.DATA_IIII: case eq_rpc.DATA_TTII:
			return at(b.ints, i);
		case eq_rpc.DATA_UINT: case eq_rpc.DATA_A_UINT:
			return at(b.ints, i) & 0xffffffffL;
		case eq_rpc.DATA_LONG: case eq_rpc.DATA_ULONG: case eq_rpc.DATA_A_LONG: case eq_rpc.DATA_A_ULONG:
			return i >= 0 && i < b.longs.length ? b.longs[i] : 0;
		case eq_rpc.DATA_FLOAT: case eq_rpc.DATA_A_FLOAT:
			return at(b.floats, i);
		case eq_rpc.DATA_DOUBLE: case eq_rpc.DATA_A_DOUBLE:
			return i >= 0 && i < b.doubles.length ? b.doubles[i] : 0;
		case eq_rpc.DATA_IFFF:
			return i == 0 ? at(b.ints, 0) : at(b.floats, i - 1);
		case eq_rpc.DATA_USTR: case eq_rpc.DATA_A_USTR:
			return integral ? at(b.ints, 2 * i) : at(b.floats, 2 * i);
		case eq_rpc.DATA_XYZS: case eq_rpc.DATA_A_XYZS:
			return integral ? at(b.ints, i) : at(b.floats, 3 * i);
		case eq_rpc.DATA_SPECTRUM:
			return at(b.floats, i + 2);
		case eq_rpc.DATA_GSPECTRUM:
			return at(b.floats, i + 3);
		case eq_rpc.DATA_STRING: case eq_rpc.DATA_TEXT: case eq_rpc.DATA_XML:
			try {
				return Double.parseDouble(str(b.strings, 0));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public int get_int(int i) {
		return (int) get_long(i);
	}

	public int get_int() {
		return get_int(0);
	}

	public int get_uint(int i) {
		return get_int(i);
	}

	public long get_long(int i) {
		if (b != null && in(b.type, eq_rpc.DATA_LONG, eq_rpc.DATA_ULONG, eq_rpc.DATA_A_LONG, eq_rpc.DATA_A_ULONG)) return i >= 0 && i < b.longs.length ? b.longs[i] : 0;
		return (long) num(i, true);
	}

	public long get_long() {
		return get_long(0);
	}

	public short get_short(int i) {
		return (short) get_int(i);
	}

	public short get_short() {
		return get_short(0);
	}

	public float get_float(int i) {
		return (float) num(i, false);
	}

	public float get_float() {
		return get_float(0);
	}

	public double get_double(int i) {
		return num(i, false);
	}

	public double get_double() {
		return get_double(0);
	}

	public int get_time() {
		return b == null ? 0 : b.time;
	}

	/**
	 * The error text when the error is set, else the value as text; array entries are separated
	 * by blanks.
	 */
	public String get_string() {
		if (b == null) return "";
		if (b.error != 0) {
			String t = new String(b.text).trim();
			return t.length() > 0 ? t : EqErrors.getErrorString(b.error);
		}
		int n = length();
		if (b.type == eq_rpc.DATA_NULL) return "";
		if (in(b.type, eq_rpc.DATA_STRING, eq_rpc.DATA_TEXT, eq_rpc.DATA_XML, eq_rpc.DATA_IMAGE, eq_rpc.DATA_SPECTRUM, eq_rpc.DATA_GSPECTRUM, eq_rpc.DATA_IIII, eq_rpc.DATA_IFFF, eq_rpc.DATA_TTII) || n == 1) return get_string(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) sb.append(' ');
			sb.append(get_string(i));
		}
		return sb.toString();
	}

	/** entry i as text; for USTR and XYZS entries the string part */
	public String get_string(int i) {
		if (b == null) return "";
		switch (b.type) {
		case eq_rpc.DATA_STRING: case eq_rpc.DATA_TEXT: case eq_rpc.DATA_XML:
			return b.strings.length > 0 ? new String(b.strings[0]) : "";
		case eq_rpc.DATA_USTR: case eq_rpc.DATA_A_USTR: case eq_rpc.DATA_XYZS: case eq_rpc.DATA_A_XYZS:
			return str(b.strings, i);
		case eq_rpc.DATA_IIII: case eq_rpc.DATA_TTII:
			return at(b.ints, 0) + " " + at(b.ints, 1) + " " + at(b.ints, 2) + " " + at(b.ints, 3);
		case eq_rpc.DATA_IFFF:
			return at(b.ints, 0) + " " + at(b.floats, 0) + " " + at(b.floats, 1) + " " + at(b.floats, 2);
		case eq_rpc.DATA_SPECTRUM: case eq_rpc.DATA_GSPECTRUM:
			return str(b.strings, 0);
		case eq_rpc.DATA_IMAGE:
			return str(b.strings, 1);
		case eq_rpc.DATA_FLOAT: case eq_rpc.DATA_A_FLOAT:
			return Float.toString(get_float(i));
		case eq_rpc.DATA_DOUBLE: case eq_rpc.DATA_A_DOUBLE:
			return Double.toString(get_double(i));
		}
		return Long.toString(get_long(i));
	}

	/** the string argument of entry i, e.g. the location name that came with a value */
	public String get_string_arg(int i) {
		return get_string(i);
	}

	public dUSTR get_ustr(int i) {
		if (b == null || !in(b.type, eq_rpc.DATA_USTR, eq_rpc.DATA_A_USTR) || i < 0 || i >= b.strings.length) return null;
		dUSTR u = new dUSTR();
		u.i1_data = at(b.ints, 2 * i);
		u.tm = new time_t(at(b.ints, 2 * i + 1));
		u.f1_data = at(b.floats, 2 * i);
		u.f2_data = at(b.floats, 2 * i + 1);
		u.str_data = b.strings[i].clone();
		return u;
	}

	/**
	 * Fills the parts of USTR entry idx into the arrays given: i[0], f[0], f[1], t[0] and the
	 * string bytes, as far as each array has room.
	 */
	public void get_ustr(int[] i, float[] f, time_t[] t, byte[] str, int idx) {
		dUSTR u = get_ustr(idx);
		if (u == null) return;
		if (i != null && i.length > 0) i[0] = u.i1_data;
		if (f != null && f.length > 0) f[0] = u.f1_data;
		if (f != null && f.length > 1) f[1] = u.f2_data;
		if (t != null && t.length > 0) t[0] = u.tm;
		if (str != null) System.arraycopy(u.str_data, 0, str, 0, Math.min(str.length, u.str_data.length));
	}

	public dXYZS get_xyzs(int i) {
		if (b == null || !in(b.type, eq_rpc.DATA_XYZS, eq_rpc.DATA_A_XYZS) || i < 0 || i >= b.strings.length) return null;
		dXYZS x = new dXYZS();
		x.status = at(b.ints, i);
		x.x = at(b.floats, 3 * i);
		x.y = at(b.floats, 3 * i + 1);
		x.z = at(b.floats, 3 * i + 2);
		x.loc = b.strings[i].clone();
		return x;
	}

	/** where entry i starts in the floats of a time-stamped spectrum array */
	private int tsOffset(int i) {
		int ni = b.type == eq_rpc.DATA_A_TS_SPECTRUM ? 3 : 5, nf = b.type == eq_rpc.DATA_A_TS_SPECTRUM ? 2 : 3, off = 0;
		for (int k = 0; k < i; k++)
			off += nf + b.ints[ni * k + ni - 1];
		return off;
	}

	/** entry i of an A_TS_SPECTRUM array, null when there is none */
	public dTS_SPECTRUM get_ts_spectrum(int i) {
		if (b == null || b.type != eq_rpc.DATA_A_TS_SPECTRUM || i < 0 || i >= b.strings.length) return null;
		int o = tsOffset(i);
		dTS_SPECTRUM t = new dTS_SPECTRUM();
		t.sp.tm = new time_t(b.ints[3 * i]);
		t.sp.status = b.ints[3 * i + 1];
		t.sp.s_start = b.floats[o];
		t.sp.s_inc = b.floats[o + 1];
		t.sp.d_spect_array = Arrays.copyOfRange(b.floats, o + 2, o + 2 + b.ints[3 * i + 2]);
		t.sp.comment = b.strings[i].clone();
		return t;
	}

	/** entry i of an A_TS_GSPECTRUM array, null when there is none */
	public dTS_GSPECTRUM get_ts_gspectrum(int i) {
		if (b == null || b.type != eq_rpc.DATA_A_TS_GSPECTRUM || i < 0 || i >= b.strings.length) return null;
		int o = tsOffset(i);
		dTS_GSPECTRUM t = new dTS_GSPECTRUM();
		t.val.tm = new time_t(b.ints[5 * i]);
		t.val.status = b.ints[5 * i + 1];
		t.val.groups = b.ints[5 * i + 2];
		t.val.group_size = b.ints[5 * i + 3];
		t.val.s_start = b.floats[o];
		t.val.s_inc = b.floats[o + 1];
		t.val.group_inc = b.floats[o + 2];
		t.val.d_gspect_array = Arrays.copyOfRange(b.floats, o + 3, o + 3 + b.ints[5 * i + 4]);
		return t;
	}

	// ------------------------------------------------------------------ setters

	private EqDataBlock scalar(int type) {
		EqDataBlock d = blk();
		d.type = type;
		d.ints = new int[0];
		d.floats = new float[0];
		d.doubles = new double[0];
		d.longs = new long[0];
		d.strings = new byte[0][];
		return d;
	}

	/** keeps the type when it is one of the allowed ones, else starts an empty array of type */
	private EqDataBlock array(int type, int... allowed) {
		if (b != null && in(b.type, allowed)) return b;
		return scalar(type);
	}

	public void set(int v) {
		scalar(in(type(), eq_rpc.DATA_INT, eq_rpc.DATA_BOOL, eq_rpc.DATA_SHORT, eq_rpc.DATA_USHORT, eq_rpc.DATA_UINT) ? type() : eq_rpc.DATA_INT).ints = new int[] {v};
	}

	public void set(short v) {
		scalar(in(type(), eq_rpc.DATA_SHORT, eq_rpc.DATA_USHORT) ? type() : eq_rpc.DATA_SHORT).ints = new int[] {v};
	}

	public void set(long v) {
		scalar(in(type(), eq_rpc.DATA_LONG, eq_rpc.DATA_ULONG) ? type() : eq_rpc.DATA_LONG).longs = new long[] {v};
	}

	public void set(float v) {
		scalar(eq_rpc.DATA_FLOAT).floats = new float[] {v};
	}

	public void set(double v) {
		scalar(eq_rpc.DATA_DOUBLE).doubles = new double[] {v};
	}

	public void set(String v) {
		scalar(in(type(), eq_rpc.DATA_STRING, eq_rpc.DATA_TEXT, eq_rpc.DATA_XML) ? type() : eq_rpc.DATA_STRING).strings = new byte[][] {v.getBytes()};
	}

	public void set_xml(String v) {
		scalar(eq_rpc.DATA_XML).strings = new byte[][] {v.getBytes()};
	}

	public void set_bool(int v) {
		scalar(eq_rpc.DATA_BOOL).ints = new int[] {v != 0 ? 1 : 0};
	}

	/** the whole text as one TEXT value; returns 1 */
	public int set_from_stringBuffer(StringBuffer sb) {
		scalar(eq_rpc.DATA_TEXT).strings = new byte[][] {sb.toString().getBytes()};
		return 1;
	}

	public void set(int v, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_INT, eq_rpc.DATA_A_INT, eq_rpc.DATA_A_SHORT, eq_rpc.DATA_A_USHORT, eq_rpc.DATA_A_UINT, eq_rpc.DATA_IIII, eq_rpc.DATA_TTII);
		if (d.ints.length <= i) d.ints = Arrays.copyOf(d.ints, i + 1);
		d.ints[i] = v;
	}

	public void set(short v, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_SHORT, eq_rpc.DATA_A_SHORT, eq_rpc.DATA_A_USHORT, eq_rpc.DATA_A_INT, eq_rpc.DATA_A_UINT);
		if (d.ints.length <= i) d.ints = Arrays.copyOf(d.ints, i + 1);
		d.ints[i] = v;
	}

	public void set(long v, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_LONG, eq_rpc.DATA_A_LONG, eq_rpc.DATA_A_ULONG);
		if (d.longs.length <= i) d.longs = Arrays.copyOf(d.longs, i + 1);
		d.longs[i] = v;
	}

	public void set(float v, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_FLOAT, eq_rpc.DATA_A_FLOAT);
		if (d.floats.length <= i) d.floats = Arrays.copyOf(d.floats, i + 1);
		d.floats[i] = v;
	}

	public void set(double v, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_DOUBLE, eq_rpc.DATA_A_DOUBLE);
		if (d.doubles.length <= i) d.doubles = Arrays.copyOf(d.doubles, i + 1);
		d.doubles[i] = v;
	}

	private static byte[][] grow(byte[][] a, int n) {
		if (a.length >= n) return a;
		byte[][] g = Arrays.copyOf(a, n);
		for (int k = a.length; k < n; k++)
			g[k] = new byte[0];
		return g;
	}

	/** USTR entry i; a data that holds no USTR becomes an A_USTR array */
	public void set(dUSTR u, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_USTR, eq_rpc.DATA_USTR, eq_rpc.DATA_A_USTR);
		d.strings = grow(d.strings, i + 1);
		if (d.ints.length < 2 * i + 2) d.ints = Arrays.copyOf(d.ints, 2 * i + 2);
		if (d.floats.length < 2 * i + 2) d.floats = Arrays.copyOf(d.floats, 2 * i + 2);
		d.ints[2 * i] = u.i1_data;
		d.ints[2 * i + 1] = u.tm != null ? u.tm.value : 0;
		d.floats[2 * i] = u.f1_data;
		d.floats[2 * i + 1] = u.f2_data;
		d.strings[i] = u.str_data != null ? u.str_data.clone() : new byte[0];
	}

	public void set(int i1, float f1, float f2, time_t tm, String s, int i) {
		dUSTR u = new dUSTR();
		u.i1_data = i1;
		u.f1_data = f1;
		u.f2_data = f2;
		u.tm = tm;
		u.str_data = s != null ? s.getBytes() : new byte[0];
		set(u, i);
	}

	/** XYZS entry i; a data that holds no XYZS becomes an A_XYZS array */
	public void set(dXYZS x, int i) {
		EqDataBlock d = array(eq_rpc.DATA_A_XYZS, eq_rpc.DATA_XYZS, eq_rpc.DATA_A_XYZS);
		d.strings = grow(d.strings, i + 1);
		if (d.ints.length < i + 1) d.ints = Arrays.copyOf(d.ints, i + 1);
		if (d.floats.length < 3 * i + 3) d.floats = Arrays.copyOf(d.floats, 3 * i + 3);
		d.ints[i] = x.status;
		d.floats[3 * i] = x.x;
		d.floats[3 * i + 1] = x.y;
		d.floats[3 * i + 2] = x.z;
		d.strings[i] = x.loc != null ? x.loc.clone() : new byte[0];
	}

	public void set(int i, float f1, float f2, float f3) {
		EqDataBlock d = scalar(eq_rpc.DATA_IFFF);
		d.ints = new int[] {i};
		d.floats = new float[] {f1, f2, f3};
	}

	public void set(int i1, int i2, int i3, int i4) {
		scalar(eq_rpc.DATA_IIII).ints = new int[] {i1, i2, i3, i4};
	}

	public void set(time_t t1, time_t t2, int i1, int i2) {
		scalar(eq_rpc.DATA_TTII).ints = new int[] {t1.value, t2.value, i1, i2};
	}

	public void set(dSPECTRUM s) {
		EqDataBlock d = scalar(eq_rpc.DATA_SPECTRUM);
		d.ints = new int[] {s.tm != null ? s.tm.value : 0, s.status};
		float[] v = s.d_spect_array != null ? s.d_spect_array : new float[0];
		d.floats = new float[v.length + 2];
		d.floats[0] = s.s_start;
		d.floats[1] = s.s_inc;
		System.arraycopy(v, 0, d.floats, 2, v.length);
		d.strings = new byte[][] {s.comment != null ? s.comment.clone() : new byte[0]};
	}

	public void set(dGSPECTRUM g) {
		EqDataBlock d = scalar(eq_rpc.DATA_GSPECTRUM);
		d.ints = new int[] {g.tm != null ? g.tm.value : 0, g.status, g.groups, g.group_size};
		float[] v = g.d_gspect_array != null ? g.d_gspect_array : new float[0];
		d.floats = new float[v.length + 3];
		d.floats[0] = g.s_start;
		d.floats[1] = g.s_inc;
		d.floats[2] = g.group_inc;
		System.arraycopy(v, 0, d.floats, 3, v.length);
	}

	/** entry i (at most the entry count) of an A_TS_SPECTRUM array; a data that holds none becomes one */
	public void set(dTS_SPECTRUM t, int i) {
		dSPECTRUM s = t.sp;
		float[] v = s.d_spect_array != null ? s.d_spect_array : new float[0];
		tsSet(eq_rpc.DATA_A_TS_SPECTRUM, i, new int[] {s.tm != null ? s.tm.value : 0, s.status, v.length}, new float[] {s.s_start, s.s_inc}, v,
				s.comment != null ? s.comment : new byte[0]);
	}

	/** entry i (at most the entry count) of an A_TS_GSPECTRUM array; a data that holds none becomes one */
	public void set(dTS_GSPECTRUM t, int i) {
		dGSPECTRUM g = t.val;
		float[] v = g.d_gspect_array != null ? g.d_gspect_array : new float[0];
		tsSet(eq_rpc.DATA_A_TS_GSPECTRUM, i, new int[] {g.tm != null ? g.tm.value : 0, g.status, g.groups, g.group_size, v.length},
				new float[] {g.s_start, g.s_inc, g.group_inc}, v, new byte[0]);
	}

	private void tsSet(int type, int i, int[] head, float[] lead, float[] v, byte[] comment) {
		EqDataBlock d = array(type, type);
		int n = d.strings.length;
		if (i < 0 || i > n) throw new IndexOutOfBoundsException("entry " + i + " of " + n);
		int o = tsOffset(i);
		int end = i < n ? o + lead.length + d.ints[head.length * (i + 1) - 1] : o;
		float[] f = new float[d.floats.length - (end - o) + lead.length + v.length];
		System.arraycopy(d.floats, 0, f, 0, o);
		System.arraycopy(lead, 0, f, o, lead.length);
		System.arraycopy(v, 0, f, o + lead.length, v.length);
		System.arraycopy(d.floats, end, f, o + lead.length + v.length, d.floats.length - end);
		d.floats = f;
		if (i == n) {
			d.ints = Arrays.copyOf(d.ints, head.length * (n + 1));
			d.strings = grow(d.strings, n + 1);
		}
		System.arraycopy(head, 0, d.ints, head.length * i, head.length);
		d.strings[i] = comment.clone();
	}

	/** an empty array of type with len entries (len bytes for an image) */
	public void allocate_array(int type, int len, int unused) {
		EqDataBlock d = scalar(type);
		len = Math.max(0, len);
		switch (type) {
		case eq_rpc.DATA_USTR: case eq_rpc.DATA_A_USTR:
			d.ints = new int[2 * len];
			d.floats = new float[2 * len];
			d.strings = grow(d.strings, len);
			break;
		case eq_rpc.DATA_XYZS: case eq_rpc.DATA_A_XYZS:
			d.ints = new int[len];
			d.floats = new float[3 * len];
			d.strings = grow(d.strings, len);
			break;
		case eq_rpc.DATA_A_FLOAT:
			d.floats = new float[len];
			break;
		case eq_rpc.DATA_A_DOUBLE:
			d.doubles = new double[len];
			break;
		case eq_rpc.DATA_A_LONG: case eq_rpc.DATA_A_ULONG:
			d.longs = new long[len];
			break;
		case eq_rpc.DATA_IMAGE:
			image(d);
			d.strings[0] = new byte[len];
			break;
		default:
			d.ints = new int[len];
		}
	}

	public void set_time(int sec) {
		blk().time = sec;
	}

	private EqDataBlock image(EqDataBlock d) {
		if (d.type != eq_rpc.DATA_IMAGE || d.ints.length < 22) {
			scalar(eq_rpc.DATA_IMAGE);
			d.ints = new int[22];
			d.floats = new float[6];
			d.strings = grow(d.strings, 2);
		}
		return d;
	}

	/** the time of the data; an image also keeps seconds, microseconds and status */
	public void set_timestamp(time_t sec, time_t usec, int status) {
		EqDataBlock d = blk();
		d.time = sec.value;
		if (d.type == eq_rpc.DATA_IMAGE) {
			image(d);
			d.ints[19] = sec.value;
			d.ints[20] = usec.value;
			d.ints[21] = status;
		}
	}

	public void set_image(byte[] data, int len, dIMH h) {
		EqDataBlock d = image(blk());
		System.arraycopy(h.ints(), 0, d.ints, 0, 19);
		d.floats = h.floats();
		d.strings[0] = Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
	}

	public void set_image_comm(byte[] comment) {
		image(blk()).strings[1] = comment.clone();
	}

	public dIMH get_image_header() {
		if (type() != eq_rpc.DATA_IMAGE) return null;
		int[] v = b.ints;
		dIMH h = new dIMH();
		h.width = v[0]; h.height = v[1]; h.aoi_width = v[2]; h.aoi_height = v[3];
		h.x_start = v[4]; h.y_start = v[5]; h.bpp = v[6]; h.ebitpp = v[7]; h.hbin = v[8]; h.vbin = v[9];
		h.source_format = v[10]; h.image_format = v[11]; h.frame = v[12]; h.event = v[13];
		h.image_flags = v[14]; h.ispare2 = v[15]; h.ispare3 = v[16]; h.ispare4 = v[17]; h.length = v[18];
		h.scale_x = b.floats[0]; h.scale_y = b.floats[1]; h.image_rotation = b.floats[2];
		h.fspare2 = b.floats[3]; h.fspare3 = b.floats[4]; h.fspare4 = b.floats[5];
		return h;
	}
}
