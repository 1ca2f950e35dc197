package de.pellerio.tine.dataUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamp helpers: data time stamps are seconds since the epoch as double, Java times are
 * milliseconds as long.
 */
public final class TDataTime
{
	private static final String[] patterns = { "dd.MM.yy HH:mm:ss.SSS", "dd.MM.yy HH:mm:ss", "dd.MM.yyyy HH:mm:ss.SSS",
			"dd.MM.yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "dd.MM.yy HH:mm", "dd.MM.yyyy HH:mm",
			"dd.MM.yy", "dd.MM.yyyy", "yyyy-MM-dd" };

	/** Now, in seconds since the epoch. */
	public static double getDataTimeStamp() { return System.currentTimeMillis() / 1000.0; }

	/** Parses a date text into seconds since the epoch; 0 if it cannot be read. */
	public static double getDataTimeStamp(String date)
	{
		if (date == null) return 0;
		String s = date.trim();
		for (String p : patterns)
		{
			try
			{
				SimpleDateFormat f = new SimpleDateFormat(p);
				f.setLenient(false);
				return f.parse(s).getTime() / 1000.0;
			}
			catch (ParseException e)
			{
			}
		}
		try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
	}

	public static double nowInSeconds() { return getDataTimeStamp(); }

	/** Seconds (double) to milliseconds (long). */
	public static long getLongDataTimeStamp(double seconds) { return (long) (seconds * 1000.0 + 0.5); }

	/** Formats a Java time in milliseconds. */
	public static String toString(long millis)
	{
		return new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS z").format(new Date(millis));
	}

	/** Formats a data time stamp in seconds. */
	public static String toString(double seconds) { return toString(getLongDataTimeStamp(seconds)); }
}
