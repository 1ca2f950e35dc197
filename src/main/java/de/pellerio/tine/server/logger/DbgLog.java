package de.pellerio.tine.server.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's debug log: lines with time and source on standard output.
 */
public final class DbgLog
{
	private DbgLog() {}

	public static void log(String source, String message)
	{
		String t = new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS").format(new Date());
		System.out.println(t + " " + source + ": " + message);
	}
}
