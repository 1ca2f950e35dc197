/*
 * Five severity levels ordered from debug to fatal, plus a translation from java.util.logging
 * levels held in a static map.
 */
package de.pellerio.mst.libs.framework.mstapp.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public enum LogLvl {

    debug, info, warn, error, fatal;

    // Vergleich ueber die Reihenfolge der Konstanten
    public final boolean istErnsterAls(LogLvl logLvl) {
        // Equal levels count too: warn.istErnsterAls(warn) and error.istErnsterAls(warn) are true,
        // debug.istErnsterAls(info) is false.
        return compareTo(logLvl) >= 0;
    }
    // ------------------------Attribute--------------------------------------

    private static final Map<Level, LogLvl> levelMap = new HashMap<Level, LogLvl>();

    static {
        fillLevelMap();
    }

    // ----------------------Methoden-----------------------------------------

    public static LogLvl translateFromJDK(Level level) {
        // The map is filled once during class initialisation.
        if (false == levelMap.containsKey(level)) {
            // Unbekannte JDK-Levels werden als warn uebersetzt.
            final String msg = "Unbekanntes Java JDK LogLevel '" + level + "' translate to warn.";
            // Any level missing from the map, a null level included, is reported on the SWFW
            // category and translated to warn.
            Logger.SWFW.warn(msg);
            return warn;
        }
        return levelMap.get(level);
    }

    private static void fillLevelMap() {
        // ALL maps to debug and OFF to fatal; CONFIG counts as info.
        levelMap.put(Level.ALL, LogLvl.debug);
        levelMap.put(Level.FINE, LogLvl.debug);
        levelMap.put(Level.FINER, LogLvl.debug);
        levelMap.put(Level.FINEST, LogLvl.debug);
        levelMap.put(Level.INFO, LogLvl.info);
        levelMap.put(Level.CONFIG, LogLvl.info);
        levelMap.put(Level.WARNING, LogLvl.warn);
        levelMap.put(Level.SEVERE, LogLvl.error);
        levelMap.put(Level.OFF, LogLvl.fatal);
    }
}
