package de.pellerio.tine.server.logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The library's message log: each message goes to standard error and into a ring of the last
 * MAX_ENTRIES entries, which a monitor reads with getMessages.
 */
public final class MsgLog {

	private static final int MAX_ENTRIES = 1000;

	private static final ArrayDeque<MsgEntry> entries = new ArrayDeque<MsgEntry>();

	private MsgLog() {
	}

	/** One logged message. */
	public static class MsgEntry {
		private final long time;
		private final String source;
		private final String msg;
		private final int code;
		private final Throwable exception;

		MsgEntry(long time, String source, String msg, int code, Throwable exception) {
			this.time = time;
			this.source = source;
			this.msg = msg;
			this.code = code;
			this.exception = exception;
		}

		/** When it was logged, ms since 1970. */
		public long getTime() {
			return time;
		}

		public String getMsg() {
			return msg;
		}

		public int getCode() {
			return code;
		}

		public Throwable getExecption() {
			return exception;
		}

		public String toString() {
			return new Date(time) + " " + source + ": " + msg + (code != 0 ? " (" + code + ")" : "");
		}
	}

	/**
	 * Logs a message of source with its code and, if any, the exception behind it.
	 * The last argument is kept for the callers' debug level and does not filter.
	 */
	public static void log(String source, String msg, int code, Throwable exception, int level) {
		MsgEntry e = new MsgEntry(System.currentTimeMillis(), source, msg, code, exception);
		synchronized (entries) {
			if (entries.size() == MAX_ENTRIES) {
				entries.removeFirst();
			}
			entries.addLast(e);
		}
		System.err.println(e);
	}

	/** The last n messages, oldest first. */
	public static MsgEntry[] getMessages(int n) {
		synchronized (entries) {
			List<MsgEntry> l = new ArrayList<MsgEntry>(entries);
			return l.subList(Math.max(0, l.size() - n), l.size()).toArray(new MsgEntry[0]);
		}
	}

	/** The messages logged after since (ms since 1970), oldest first. */
	public static MsgEntry[] getMessages(long since) {
		List<MsgEntry> l = new ArrayList<MsgEntry>();
		synchronized (entries) {
			for (Iterator<MsgEntry> it = entries.iterator(); it.hasNext();) {
				MsgEntry e = it.next();
				if (e.time > since) {
					l.add(e);
				}
			}
		}
		return l.toArray(new MsgEntry[0]);
	}
}
