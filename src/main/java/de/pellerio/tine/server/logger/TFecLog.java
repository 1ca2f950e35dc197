package de.pellerio.tine.server.logger;

/**
 * The FEC log: each entry is written to standard error and kept in the message log (MsgLog).
 */
public final class TFecLog {

	private TFecLog() {
	}

	public static void log(TineLogLevel level, String msg) {
		MsgLog.log("FEC", level + ": " + msg, 0, null, 0);
	}
}
