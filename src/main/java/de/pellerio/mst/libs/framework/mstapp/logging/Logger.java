/*
 * Log categories arranged as a tree under Any, each constant naming its parent, and the entry
 * point for logging: the level methods build a LogMsg in this category and pass it through doLog
 * to LoggerImpl, returning the message that was actually logged. isKategorie walks the parent
 * chain, so a check against a category also matches everything below it.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import java.util.Date;

public enum Logger {
    /**
     * Der bei Nichtangabe gesetzte Logger.
     */
    Any,
    HW(Any),
    FeldBus(Any),
    SEDAC(FeldBus),
    Netzwerk(Any),
    SW(Any),
    SWApp(SW),
    SWTine(SW),
    SWFW(SW),
    AUFTRAG(Any),
    XLIB(SW);
    
    public final Logger parent;
    
    /**
     * Only the first constant may use this constructor; Any becomes its own parent, which ends the
     * walk in isKategorie, and any other constant declared without a parent throws during class
     * initialisation.
     */
    private Logger() {
        parent = this;
        if (0 != this.ordinal()) {
            throw new RuntimeException("Nur Any erlaubt.");
        }
    }
    
    private Logger(final Logger parentKategorie) {
        parent = parentKategorie;
    }
    
    /**
     * Prueft, ob diese Kategorie gleich <b>kat</b> ist oder ueber die parent-Kette darunter liegt.
     */
    public final boolean isKategorie(final Logger kat) {
        // Example: SEDAC.isKategorie(Any) walks SEDAC, FeldBus, Any and is true;
        // SEDAC.isKategorie(HW) reaches Any, where the this != Any test stops the recursion, and
        // is false.
        return (this == kat || (this != Any && parent.isKategorie(kat)));

    }

    // *** Level definitions ***

    public final LogMsg debug(final String message) {
        // Passes null as throwable; the throwable-only overloads pass null as message, which
        // LogMsg turns into an empty string.
        return doLog(LogLvl.debug, this, message, null);
    }

    public final LogMsg debug(final Throwable throwable) {
        return doLog(LogLvl.debug, this, null, throwable);
    }

    public final LogMsg debug(final String message, final Throwable throwable) {
        return doLog(LogLvl.debug, this, message, throwable);
    }

    public final LogMsg info(final String message) {
        return doLog(LogLvl.info, this, message, null);
    }

    public final LogMsg info(final Throwable throwable) {
        return doLog(LogLvl.info, this, null, throwable);
    }

    public final LogMsg info(final String message, final Throwable throwable) {
        return doLog(LogLvl.info, this, message, throwable);
    }

    public final LogMsg warn(final String message) {
        return doLog(LogLvl.warn, this, message, null);
    }

    public final LogMsg warn(final Throwable throwable) {
        return doLog(LogLvl.warn, this, null, throwable);
    }

    public final LogMsg warn(final String message, final Throwable throwable) {
        return doLog(LogLvl.warn, this, message, throwable);
    }

    public final LogMsg error(final String message) {
        return doLog(LogLvl.error, this, message, null);
    }

    public final LogMsg error(final Throwable throwable) {
        return doLog(LogLvl.error, this, null, throwable);
    }

    public final LogMsg error(final String message, final Throwable throwable) {
        return doLog(LogLvl.error, this, message, throwable);
    }

    public final LogMsg fatal(final String message) {
        return doLog(LogLvl.fatal, this, message, null);
    }

    public final LogMsg fatal(final Throwable throwable) {
        return doLog(LogLvl.fatal, this, null, throwable);
    }

    public final LogMsg fatal(final String message, final Throwable throwable) {
        return doLog(LogLvl.fatal, this, message, throwable);
    }

    // *** Statische Praefix Methoden ***

    public static LogMsg doLog(final LogMsg msg) {
        // All overloads end here; the returned LogMsg is the one LoggerImpl logged, which for a
        // null argument is a substituted error message.
        return LoggerImpl.doLog(msg);
    }

    public static LogMsg doLog(final LogLvl level, final Date date, final String applikation, final String pcName, final Logger kategorie, final String message, final Throwable throwable) {
        // Uses the seven-argument LogMsg constructor, so runId is this run's id.
        final LogMsg msg = new LogMsg(level, date, applikation, pcName, kategorie, message, throwable);
        return doLog(msg);
    }

    public static LogMsg doLog(final LogLvl level, final Date date, final String applikation, final String pcName, final Logger kategorie, final String message) {
        final LogMsg msg = new LogMsg(level, date, applikation, pcName, kategorie, message);
        return doLog(msg);
    }

    public static LogMsg doLog(final LogLvl level, final Logger kategorie, final String message, final Throwable throwable) {
        // Date, application and PC name take their defaults inside LogMsg.
        final LogMsg msg = new LogMsg(level, kategorie, message, throwable);
        return doLog(msg);
    }

}
