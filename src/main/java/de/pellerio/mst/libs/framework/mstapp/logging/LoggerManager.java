/*
 * Public static facade over the package-private LoggerImpl: appender registration, system buffer
 * capacity and buffered messages, plus the initial buffer capacity read during LoggerImpl's static
 * setup and a lazily created default short formatter.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import de.pellerio.mst.libs.framework.mstapp.logging.appender.ILogAppender;
import de.pellerio.mst.libs.framework.mstapp.logging.appender.ILogAppenderKern;

import java.util.List;

public class LoggerManager {
    // ------------------------Attribute-----------------------------------

    private final static int DEFAULT_INITIAL_SYSTEM_BUFFER_CAPACITY = 100;
    private static ILogFormatter defaultShortFormatter = null;
    // ------------------------Konstruktoren-------------------------------

    private LoggerManager() throws InstantiationException {
        // Diese Klasse ist absichtlich nicht instantiierbar,
        // statische Methoden!
        throw new InstantiationException("Rein statische Klasse");
    }

    // ------------------------get-set-Methoden----------------------------

    public static final ILogAppender getConsolAppender() {
        // This appender is registered on the system buffer when LoggerImpl initialises, so
        // deregister(getConsolAppender()) detaches it again.
        return LoggerImpl.getConsolAppender();
    }

    /**
     * Package-private; LoggerImpl reads it once while building its buffer, so this constant sets
     * only the starting size.
     */
    static int getSystemBufferInitialCapacity() {
        return DEFAULT_INITIAL_SYSTEM_BUFFER_CAPACITY;
    }

    public static int getSystemBufferCapacity() {
        return LoggerImpl.getSystemBufferCapacity();
    }

    public static void setSystemBufferCapacity(final int systemBufferCapacity) {
        // Negative values are ignored with a warning in LoggerImpl rather than thrown.
        LoggerImpl.setSystemBufferCapacity(systemBufferCapacity);
    }

    public static List<LogMsg> getBufferedMessages() {
        return LoggerImpl.getBufferedMessages();
    }

    public static ILogFormatter getDefaultShortFormatter() {
        // Created on the first call and reused afterwards; LogMsg.toString relies on it.
        if (defaultShortFormatter == null) {
            defaultShortFormatter = new ServerFormatter();
        }
        return defaultShortFormatter;
    }

    public static boolean register(final ILogAppenderKern appender) {
        return LoggerImpl.register(appender);
    }

    public static boolean deregister(final ILogAppenderKern appender) {
        return LoggerImpl.deregister(appender);
    }

    public static boolean isRegistered(final ILogAppenderKern appender) {
        return LoggerImpl.isRegistered(appender);
    }

}
