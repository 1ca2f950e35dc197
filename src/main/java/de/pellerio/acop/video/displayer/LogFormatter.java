package de.pellerio.acop.video.displayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per log record: time, level, logger name and the message.
 */
public class LogFormatter extends Formatter {
	private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public synchronized String format(LogRecord record) {
		return time.format(new Date(record.getMillis())) + " " + record.getLevel() + " " + record.getLoggerName() + ": "
				+ formatMessage(record) + System.lineSeparator();
	}
}
