/*
 * Sends entries to the central log and reads them back through short-lived links. log builds one
 * tab-separated row and falls back to MsgLog when the write fails. getEntries sends the maximum
 * count followed by one row per filter, then splits the reply into rows and columns to build Clog
 * objects.
 */
package de.pellerio.tine.server.logger;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.exceptions.UnresolvedAddressException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the central log server /SITE/CLOG: LOG (write) adds an entry (row: time, logger,
 * context, server, user, priority, status, text); ENTRIES reads the entries matching filter rows
 * (context, server, user, logger, priority, status, start, stop; the first line is the maximum).
 */
public final class ClsLog
{
	public enum ClogPriority { CLOG_PRIORITY_ROUTINE, CLOG_PRIORITY_USEFUL, CLOG_PRIORITY_IMPORTANT, CLOG_PRIORITY_CRITICAL }

	public enum ClogStatus { CLOG_STATUS_INFO, CLOG_STATUS_WARN, CLOG_STATUS_ERROR, CLOG_STATUS_SUCCESS, CLOG_STATUS_FAILURE }

	private static final String CLOG = "/SITE/CLOG";

	private ClsLog() {}

	private static String caller()
	{
		// Walks the stack to the first frame whose class is not ClsLog, so the logger column names
		// the calling class, or "java" if there is none.
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s.map(f -> f.getDeclaringClass())
				.filter(c -> c != ClsLog.class).findFirst().map(Class::getSimpleName).orElse("java"));
	}

	public static void log(String text)
	{
		log(text, "", "", System.getProperty("user.name"), ClogPriority.CLOG_PRIORITY_ROUTINE, ClogStatus.CLOG_STATUS_INFO);
	}

	public static void log(String text, String context, String server, String user, ClogPriority priority, ClogStatus status)
	{
		// Tabs and newlines in the text become blanks because they separate columns and rows; for
		// example, "a\tb\nc" is sent as "a b c".
		String row = String.join("\t", "" + System.currentTimeMillis(), caller(), orEmpty(context), orEmpty(server), orEmpty(user), priority.name(), status.name(),
				orEmpty(text).replace('\t', ' ').replace('\n', ' '));
		// A nonzero completion code does not throw; the entry goes to MsgLog instead.
		if (call("LOG", new TDataType(row), null, TAccess.CA_WRITE) != 0) MsgLog.log("ClsLog", "central log unreachable: " + text, 0, null, 0);
	}

	private static String orEmpty(String s) { return s == null ? "" : s; }

	private static int call(String property, TDataType in, TDataType out, short access)
	{
		try
		{
			// Each call opens one link, executes it with timeout 3000, closes it and returns the
			// completion code.
			return new TLink(CLOG, property, out, in, access).executeAndClose(3000);
		}
		catch (UnresolvedAddressException e)
		{
			// An unresolvable address is turned into a completion code, so callers handle only
			// codes.
			return TErrorList.unresolved_address;
		}
	}

	public static Clog[] getEntries(ClogFilter[] filters) throws IOException { return getEntries(filters, 1000); }

	/** The entries matching any of the filters, oldest first, at most max. */
	public static Clog[] getEntries(ClogFilter[] filters, int max) throws IOException
	{
		StringBuilder sb = new StringBuilder().append(max).append('\n');
		for (ClogFilter f : filters) sb.append(f.toRow()).append('\n');
		// The reply buffer holds 1 << 20 = 1048576 chars, and the completion length, capped at
		// that size, decides how much of it is read.
		char[] out = new char[1 << 20];
		TDataType dout = new TDataType(out);
		int cc = call("ENTRIES", new TDataType(sb.toString()), dout, TAccess.CA_READ);
		if (cc != 0) throw new IOException("central log: " + TErrorList.toString(cc));
		String s = new String(out, 0, Math.min(dout.getCompletionLength(), out.length));
		List<Clog> l = new ArrayList<Clog>();
		for (String r : s.split("\n"))
		{
			String[] c = r.split("\t", -1);
			// Rows with fewer than eight columns are skipped; splitting with -1 keeps empty
			// trailing columns, so an entry with empty text still counts.
			if (c.length >= 8) l.add(new Clog(c));
		}
		return l.toArray(new Clog[0]);
	}
}
