/*
 * Holds the shared logging state: one buffering appender that every message from doLog passes
 * through, with further appenders registered on it, starting with a console appender. Its static
 * initialiser also hooks the JDK root logger, so java.util.logging records return through
 * XLogHandler as XLIB messages into the same buffer. LoggerManager exposes these package-level
 * operations publicly.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import de.pellerio.mst.libs.framework.mstapp.logging.appender.ILogAppender;
import de.pellerio.mst.libs.framework.mstapp.logging.appender.ILogAppenderKern;
import de.pellerio.mst.libs.framework.mstapp.logging.appender.LogAppenderBuffer;
import de.pellerio.mst.libs.framework.mstapp.logging.appender.LogAppenderJavaKonsole;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.FilterModus;
import de.pellerio.mst.libs.framework.mstapp.logging.filter.HauptLogFilter;

import java.util.List;

class LoggerImpl {

    private static final LogAppenderBuffer systemAppender;
    private static final ILogAppender consolAppender = new LogAppenderJavaKonsole();

    private static final XLogHandler xLogHandler;

    static {
        // The initial capacity comes from LoggerManager, 100 as defined there.
        final LogAppenderBuffer lok = new LogAppenderBuffer(LoggerManager.getSystemBufferInitialCapacity());
        lok.doFilter(new HauptLogFilter(FilterModus.ALWAYS_PASS));
        // systemAppender must be assigned before the handler and the register call below use it.
        systemAppender = lok;

        // Handler: leitet das Java JDK Logging auf den systemAppender um
        {
            xLogHandler = new XLogHandler(systemAppender);
            final String name = "";
            // The empty name selects the JDK root logger, so records propagating from any JDK
            // logger reach xLogHandler.
            final java.util.logging.Logger xLogger = java.util.logging.Logger.getLogger(name);
            xLogger.setUseParentHandlers(false);
            xLogger.addHandler(xLogHandler);
        }

        // consolAppender is already set here, because its field initialiser comes before this
        // block in text order.
        register(consolAppender);
    }

    static LogMsg doLog(final LogMsg msg) {
        // A null message is replaced by an error message carrying a NullPointerException, so
        // callers always get a non-null result.
        final LogMsg checkedMsg = (msg == null) ? createNewNullMsg() : msg;
        getSystemAppender().doLog(checkedMsg);
        return checkedMsg;
    }

    public static boolean register(final ILogAppenderKern appender) {
        return getSystemAppender().register(appender);
    }

    public static boolean deregister(final ILogAppenderKern appender) {
        return getSystemAppender().deregister(appender);
    }

    public static boolean isRegistered(final ILogAppenderKern appender) {
        return getSystemAppender().isRegistered(appender);
    }

    /**
     * @see LoggerManager.getConsolAppender()
     * @return consolAppender
     */
    static final ILogAppender getConsolAppender() {
        return consolAppender;
    }

    /**
     * @see LoggerManager.getSystemBufferCapacity()
     */
    static final int getSystemBufferCapacity() {
        return getSystemAppender().getCapacity();
    }

    /**
     * @see LoggerManager.setSystemBufferCapacity(int systemBufferCapacity)
     * @param systemBufferCapacity
     */
    static final void setSystemBufferCapacity(final int systemBufferCapacity) {
        if (systemBufferCapacity < 0) {
            // Negative values are logged as a warning instead of thrown; zero is passed on to the
            // buffer.
            Logger.SWFW.warn("Ignoriere negative systemBufferCapacity: " + systemBufferCapacity, new IllegalArgumentException("Negative systemBufferCapacity."));
        } else {
            getSystemAppender().setCapacity(systemBufferCapacity);
        }
    }

    /**
     * @see LoggerManager.getBufferedMessages()
     */
    static List<LogMsg> getBufferedMessages() {
        return getSystemAppender().getMessages();
    }

    private static final LogMsg createNewNullMsg() {
        final NullPointerException ex = new NullPointerException("Tried to log with a null msg.");
        // Level error in category SW; the message text is empty and the exception carries the
        // explanation.
        return new LogMsg(LogLvl.error, Logger.SW, ex);
    }

    private static LogAppenderBuffer getSystemAppender() {
        return systemAppender;
    }

}
