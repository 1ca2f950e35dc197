package de.pellerio.mst.libs.framework.mstapp.logging;

import de.pellerio.mst.libs.framework.mstapp.logging.appender.ILogAppenderKern;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

class XLogHandler extends Handler {

    private final ILogAppenderKern logAppenderKern;

    /**
     * An das <b>logAppenderKern</b> wird beim flush weitergeleitet.
     *
     * @param logAppenderKern
     * @throws NullPointerException Wenn das uebergebene Objekt <b>logAppenderKern</b> null ist.
     */
    public XLogHandler(final ILogAppenderKern logAppenderKern) {
        if (logAppenderKern == null) {
            final String msg = "Der logAppenderKern darf nicht null sein.";
            throw new NullPointerException("Der logAppenderKern darf nicht null sein.");
        }

        this.logAppenderKern = logAppenderKern;
    }

    @Override
    public void close() {
        // Closing only flushes; the appender stays usable.
        flush();

    }

    @Override
    public void flush() {
        logAppenderKern.flush();
    }

    /**
     * Uebersetzt einen LogRecord des Java JDK Loggings in eine LogMsg der Kategorie XLIB.
     * Probleme dabei werden als Warnung geloggt und ignoriert.
     */
    @Override
    public void publish(final LogRecord record) {
        // All exceptions are caught, so JDK logging callers never see a failure. The warning goes
        // straight to Logger and does not pass back through this handler.
        try {
            publishImplementation(record);
        } catch (Exception e) {
            Logger.SWFW.warn("Problem mit Logging Message vom Java JDK '" + record + "'. Ignore.", e);
        }
   }
    
    private void publishImplementation(final LogRecord record) {
        final LogLvl level = LogLvl.translateFromJDK(record.getLevel());
        final Logger kategorie = Logger.XLIB;
        // getMessage returns the raw record text; parameters and resource bundles are not applied.
        // The logger name is kept in brackets because the category is always XLIB.
        final String message = "[" + record.getLoggerName() + "] " + record.getMessage();
        final Throwable throwable = record.getThrown();
        Logger.doLog(level, kategorie, message, throwable);
    }

}
