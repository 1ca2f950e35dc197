package de.pellerio.tine.histUtils;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls of the central services (archive, operation history, alarms, event archive): the
 * requests go through TLink with a text input; the answers are text rows ('\n') of columns
 * ('\t'). Records of the service beans travel as rows of their fields in declaration order
 * (arrays of strings as one column, elements separated by ';').
 */
public final class ServiceRecords
{
	/** Completion code of the last call. */
	public static int lastStatus;

	static final int TIMEOUT = 3000;

	private ServiceRecords() {}

	/** Reads the text rows of a service property (at most size characters); null on failure. */
	public static String[] read(String device, String property, String input, int size, int timeout)
	{
		char[] out = new char[size];
		TDataType dout = new TDataType(out);
		if (call(device, property, dout, input, TAccess.CA_READ, timeout) != 0) return null;
		String s = new String(out, 0, Math.min(dout.getCompletionLength(), out.length));
		int end = s.indexOf('\0');
		s = end < 0 ? s : s.substring(0, end);
		return s.isEmpty() ? new String[0] : s.split("\n");
	}

	/** Reads the text rows of a service property; null on failure. */
	public static String[] read(String device, String property, String input)
	{
		return read(device, property, input, 1 << 16, TIMEOUT);
	}

	/** Sends text to a service property (write access); returns the completion code. */
	public static int write(String device, String property, String input)
	{
		return call(device, property, null, input, TAccess.CA_WRITE, TIMEOUT);
	}

	static int call(String device, String property, TDataType dout, String input, short access, int timeout)
	{
		int cc;
		try
		{
			TLink l = new TLink(device, property, dout, input == null ? null : new TDataType(input), access);
			cc = l.executeAndClose(timeout);
		}
		catch (UnresolvedAddressException e)
		{
			cc = TErrorList.unresolved_address;
		}
		lastStatus = cc;
		return cc;
	}

	/** Columns joined by tabs; tabs and new lines inside a column become blanks. */
	public static String row(Object... cols)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cols.length; i++)
		{
			if (i > 0) sb.append('\t');
			sb.append(String.valueOf(cols[i] == null ? "" : cols[i]).replace('\t', ' ').replace('\n', ' '));
		}
		return sb.toString();
	}

	private static List<Field> fields(Class<?> c)
	{
		List<Field> l = new ArrayList<Field>();
		if (c.getSuperclass() != null && c.getSuperclass() != Object.class) l.addAll(fields(c.getSuperclass()));
		for (Field f : c.getDeclaredFields())
		{
			if (Modifier.isStatic(f.getModifiers())) continue;
			f.setAccessible(true);
			l.add(f);
		}
		return l;
	}

	/** The fields of a bean as one row. */
	public static String toRow(Object bean)
	{
		List<Field> fl = fields(bean.getClass());
		Object[] cols = new Object[fl.size()];
		try
		{
			for (int i = 0; i < cols.length; i++)
			{
				Object v = fl.get(i).get(bean);
				cols[i] = v instanceof String[] ? String.join(";", (String[]) v) : v;
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		return row(cols);
	}

	/** Beans as rows, one a line. */
	public static String toRows(Object[] beans)
	{
		StringBuilder sb = new StringBuilder();
		if (beans != null) for (Object b : beans) if (b != null) sb.append(toRow(b)).append('\n');
		return sb.toString();
	}

	/** A bean from a row; missing or unreadable columns keep the field's initial value. */
	public static <T> T fromRow(Class<T> cls, String row)
	{
		try
		{
			T b = cls.getDeclaredConstructor().newInstance();
			String[] c = row.split("\t", -1);
			List<Field> fl = fields(cls);
			for (int i = 0; i < fl.size() && i < c.length; i++)
			{
				Field f = fl.get(i);
				Class<?> t = f.getType();
				String v = c[i];
				try
				{
					if (t == String.class) f.set(b, v);
					else if (t == String[].class) f.set(b, v.isEmpty() ? new String[0] : v.split(";"));
					else if (t == int.class) f.setInt(b, (int) Double.parseDouble(v));
					else if (t == long.class) f.setLong(b, (long) Double.parseDouble(v));
					else if (t == short.class) f.setShort(b, (short) Double.parseDouble(v));
					else if (t == double.class) f.setDouble(b, Double.parseDouble(v));
					else if (t == float.class) f.setFloat(b, Float.parseFloat(v));
					else if (t == boolean.class) f.setBoolean(b, Boolean.parseBoolean(v));
				}
				catch (NumberFormatException e)
				{
					continue;
				}
			}
			return b;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Beans from rows; null rows give null. */
	@SuppressWarnings("unchecked")
	public static <T> T[] fromRows(Class<T> cls, String[] rows)
	{
		if (rows == null) return null;
		List<T> l = new ArrayList<T>();
		for (String r : rows) if (r.length() > 0) l.add(fromRow(cls, r));
		return l.toArray((T[]) Array.newInstance(cls, l.size()));
	}

	/** The first column of each row. */
	public static String[] firstColumn(String[] rows)
	{
		if (rows == null) return null;
		String[] s = new String[rows.length];
		for (int i = 0; i < rows.length; i++) s[i] = rows[i].split("\t", -1)[0];
		return s;
	}

	/** The bean's fields as "name: value" pairs, for toString. */
	public static String describe(Object bean)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for (Field f : fields(bean.getClass()))
			{
				Object v = f.get(bean);
				sb.append(f.getName()).append(": ").append(v instanceof String[] ? String.join(", ", (String[]) v) : v).append('\n');
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
