/*
 * Log record with final fields: the constructor chain fills missing values with defaults such as
 * the current date, application name, host name and category Any, and a shared atomic counter
 * gives each instance a sequence number. All shorter constructors funnel into the eight-argument
 * one, and the run id defaults to a UUID chosen once when the class loads.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import de.pellerio.mst.libs.framework.mstapp.Main;
import de.pellerio.mst.libs.framework.mstapp.security.MstSecurityMgr;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class LogMsg {
    // ------------------------Attribute--------------------------------------

    /*
     * static, damit die Nr. fortlaufend hoch gezaehlt wird,
     * auch wenn mehrere Producer neue erzeugen.
     */
    private static AtomicLong amsgCount = new AtomicLong(0);

    /**
     * Random per loading of this class, so all messages built through the shorter constructors
     * share one run id.
     */
    public static final UUID THIS_RUN_RUNID = UUID.randomUUID();
    /**
     * Field initialisers run once per object after the this(...) chain, so every instance, copies
     * included, draws exactly one new number; the first is 1.
     */
    public final long nr = createNr();
    
    public final LogLvl level;

    public final Date date;

    public final String applikation;
    public final String pcName;
    public final Logger kategorie;

    public final String message;

    public final Throwable throwable;

    public final UUID runId;

    // ------------------------Konstruktoren----------------------------------

    // Nicht angegebene Werte (null) werden durch Standardwerte ersetzt, ausser throwable und runId.
    public LogMsg(final LogLvl level, final Date date, final String applikation, final String pcName, final Logger kategorie, final String message, final Throwable throwable, final UUID runId) {
        // throwable and runId are stored as given, so only this constructor, directly or via the
        // copy constructor, can leave runId null.
        this.level = (level == null) ? LogLvl.info : level;

        this.date = (date == null) ? new Date() : date;
        this.applikation = (applikation == null) ? Main.getAppName() : applikation;
        this.pcName = (pcName == null) ? MstSecurityMgr.HOSTNAME : pcName;
        this.kategorie = (kategorie == null) ? Logger.Any : kategorie;
        this.message = (message == null) ? "" : message;
        this.throwable = throwable;
        this.runId = runId;
    }

    public LogMsg(final LogLvl level, final Date date, final String applikation, final String pcName, final Logger kategorie, final String message, final Throwable throwable) {
        this(level, date, applikation, pcName, kategorie, message, throwable, THIS_RUN_RUNID);
    }

    public LogMsg(final LogLvl level, final Date date, final String applikation, final String pcName, final Logger kategorie, final String message) {
        this(level, date, applikation, pcName, kategorie, message, null);
    }
    
    public LogMsg(final LogLvl level, final Logger kategorie, final String message) {
        this(level, kategorie, message, null);
    }
    
    public LogMsg(final LogLvl level, final Logger kategorie, final Throwable throwable) {
        this(level, kategorie, "", throwable);
    }
    
    public LogMsg(final LogLvl level, final Logger kategorie, final String message, final Throwable throwable) {
        // Null date, application and PC name select the current time, Main.getAppName() and
        // MstSecurityMgr.HOSTNAME.
        this(level, null, null, null, kategorie, message, throwable);
    }

    public LogMsg(final LogMsg logMsg) {
        // Copies every field but draws a fresh nr, so a copy never shares the original's number.
        this(logMsg.level, logMsg.date, logMsg.applikation, logMsg.pcName, logMsg.kategorie, logMsg.message, logMsg.throwable, logMsg.runId);
    }

    // ------------------------Methoden----------------------------------

    public static final long createNr() {
        // incrementAndGet keeps numbers unique across threads.
        return amsgCount.incrementAndGet();
    }

    public static final long getMsgCount() {
        // Reports the last number handed out by createNr.
        return amsgCount.longValue();
    }

    // ------------------------getter-setter-Methoden----------------------------------
    public final long getNr() {
        return nr;
    }


    public final LogLvl getLevel() {
        return level;
    }

    public final Date getDate() {
        return date;
    }

    public final String getApplikation() {
        return applikation;
    }

    public final String getPcName() {
        return pcName;
    }
    
    public final Logger getKategorie() {
        return kategorie;
    }

    public final String getMessage() {
        return message;
    }

    public final Throwable getThrowable() {
        return throwable;
    }

    public final UUID getRunId() {
        return runId;
    }

    @Override
    public int hashCode() {
        // Derived from nr only; numbers below Integer.MAX_VALUE map to themselves, and 2147483648
        // wraps to 1.
        return (int) (getNr() % Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
        // Uses the shared short formatter from LoggerManager, a ServerFormatter, for the quoted
        // text.
        return super.toString() + ": '" + LoggerManager.getDefaultShortFormatter().format(this) + "'";
    }
}
