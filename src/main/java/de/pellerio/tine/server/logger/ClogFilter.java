package de.pellerio.tine.server.logger;

/**
 * A selection of central-log entries: context, server, user and logger (null: any), the lowest
 * priority and the status (0: any), and the time range (ms since 1970).
 */
public class ClogFilter
{
	final String context, server, user, logger;
	final int priority, status;
	final long start, stop;

	public ClogFilter(String context, String server, String user, String logger, int priority, int status, long start, long stop)
	{
		this.context = context;
		this.server = server;
		this.user = user;
		this.logger = logger;
		this.priority = priority;
		this.status = status;
		this.start = start;
		this.stop = stop;
	}

	String toRow()
	{
		return String.join("\t", orEmpty(context), orEmpty(server), orEmpty(user), orEmpty(logger), "" + priority, "" + status, "" + start, "" + stop);
	}

	private static String orEmpty(String s) { return s == null ? "" : s; }
}
