package de.pellerio.tine.server.logger;

import java.util.Date;

/**
 * One entry of the central log: when, who logged it (logger, context, server, user), its
 * priority and status, and the text.
 */
public class Clog
{
	private long timeLogged;
	private String logger = "";
	private String context = "";
	private String server = "";
	private String user = "";
	private String priority = "";
	private String status = "";
	private String text = "";

	public Clog() {}

	Clog(String[] cols)
	{
		timeLogged = Long.parseLong(cols[0]);
		logger = cols[1];
		context = cols[2];
		server = cols[3];
		user = cols[4];
		priority = cols[5];
		status = cols[6];
		text = cols[7];
	}

	/** @return ms since 1970 */
	public long getTimeLogged() { return timeLogged; }
	public String getLogger() { return logger; }

	@Override
	public String toString()
	{
		return new Date(timeLogged) + " " + logger + " (" + context + "/" + server + ", " + user + ") " + priority + " " + status + ": " + text;
	}
}
