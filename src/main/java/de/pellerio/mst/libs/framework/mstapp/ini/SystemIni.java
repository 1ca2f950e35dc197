/*
 * Holds system settings as a string map plus an optional TabellenDatenSystemIni, and serves as an
 * IIniFileObserver for the ini framework. The framework gets an empty default root from
 * getDefaultIniBaumRoot, exports this instance itself through onPrepareForExport, and passes a
 * freshly read root to onNewIniAvailable, which takes over that root's map itself rather than a
 * copy. Lookups fall back to constant defaults when a key is missing or holds no String, and
 * inSeinenWertenGleich compares two instances by map contents and by table data.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.tabellendaten.TabellenDatenSystemIni;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Ini-based system/internal settings.
 */

public class SystemIni implements IIniFileObserver {

    @Deprecated
    public final static String TINE_NAME_SERVER_DEFAULT_ADDRESS = "nameserver1.example";

    @Deprecated
    public final static String TINE_NAME_SERVER_ADDRESS_KEY = "TINE_NAME_SERVER_ADDRESS";

    @Deprecated
    public final static String TINE_NAME_SERVER_DEFAULT_ADDRESS_BACKUP = "nameserver2.example";

    @Deprecated
    public final static String TINE_NAME_SERVER_ADDRESS_BACKUP_KEY = "TINE_NAME_SERVER_ADDRESS_BACKUP";

    /**
     * Kept non-null: it starts as an empty map and setSystemProperties swaps a null argument for a
     * new empty one, so lookups and the size comparison below need no null check.
     */
    private Map<String, String> systemProperties = new HashMap<>();

    /**
     * May stay null; the table data comparison counts two null values as equal.
     */
    private TabellenDatenSystemIni tabellenDatenSystemIni;

    /* package */
    static SystemIni createDefaultIniBaumRoot() {
        // Builds a root with an empty map, so each address getter on it returns its default
        // constant and the table data stays null.
        SystemIni retVal = new SystemIni();

        Map<String, String> properties = new HashMap<>();

        retVal.setSystemProperties(properties);

        return retVal;
    }

    @Override
    public Object getDefaultIniBaumRoot() {
        return createDefaultIniBaumRoot();
    }

    @Override
    public Object onPrepareForExport() {
        return this;
    }

    @Override
    public void onNewIniAvailable(Object iniBaumRoot) {
        // A root of any other type is ignored, so the current map stays in place.
        if (!(iniBaumRoot instanceof SystemIni)) return;
        Map<String, String> properties = ((SystemIni) iniBaumRoot).getSystemProperties();
        if (properties == null) return;

        setSystemProperties(properties);
    }

    @Deprecated
    public String getTine_Name_Server_Address() {
        // Example: with no TINE_NAME_SERVER_ADDRESS_KEY entry in the map, this returns
        // TINE_NAME_SERVER_DEFAULT_ADDRESS.
        return getSystemStringProperty(TINE_NAME_SERVER_ADDRESS_KEY, TINE_NAME_SERVER_DEFAULT_ADDRESS);
    }

    @Deprecated
    public String getTine_Name_Server_Backup_Address() {
        return getSystemStringProperty(TINE_NAME_SERVER_ADDRESS_BACKUP_KEY, TINE_NAME_SERVER_DEFAULT_ADDRESS_BACKUP);
    }

    public final Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public final void setSystemProperties(Map<String, String> properties) {
        this.systemProperties = (properties == null) ? new HashMap<String, String>() : properties;
    }

    public final TabellenDatenSystemIni getTabellenDatenSystemIni() {
        return tabellenDatenSystemIni;
    }

    public final void setTabellenDatenSystemIni(TabellenDatenSystemIni tabellenDatenSystemIni) {
        this.tabellenDatenSystemIni = tabellenDatenSystemIni;
    }

    public boolean inSeinenWertenGleich(SystemIni otherSystemIni) {
        // otherSystemIni must not be null, since its getters are called directly; both the map and
        // the table data must match.
        return inSeinenWertenGleich(otherSystemIni.getSystemProperties())
            && inSeinenWertenGleich(otherSystemIni.getTabellenDatenSystemIni());
    }

    private String getSystemStringProperty(String key, String defaultString) {
        Object candidateRetVal = systemProperties.get(key);

        // instanceof also rejects null, so a key mapped to null gives the default, as does a value
        // that is not a String.
        return (candidateRetVal instanceof String) ? (String) candidateRetVal : defaultString;
    }

    /**
     * This does not compare the classes of the elements in the Map.
     */
    private boolean inSeinenWertenGleich(Map<String, String> otherSystemProperties) {
        if (otherSystemProperties == null) return false;

        // Unequal sizes can never match, so this returns before any key is looked up.
        if (systemProperties.size() != otherSystemProperties.size()) return false;

        // A missing key and a key mapped to null both read as null, so Objects.equals counts them
        // as equal.
        for (String string : systemProperties.keySet()) {
            if (!Objects.equals(otherSystemProperties.get(string), systemProperties.get(string))) return false;
        }

        // The same check again, this time over the other map's keys.
        for (String string : otherSystemProperties.keySet()) {
            if (!Objects.equals(systemProperties.get(string), otherSystemProperties.get(string))) return false;
        }

        return true;
    }

    private boolean inSeinenWertenGleich(TabellenDatenSystemIni otherTabellenDatenSystemIni) {
        TabellenDatenSystemIni thisTabellenDatenSystemIni = getTabellenDatenSystemIni();

        // The same reference, including both null, counts as equal; if only this side is null they
        // differ.
        if (thisTabellenDatenSystemIni == otherTabellenDatenSystemIni) return true;
        if (thisTabellenDatenSystemIni == null) return false;

        // A null argument is passed on when only the other side is null.
        return thisTabellenDatenSystemIni.inSeinenWertenGleich(otherTabellenDatenSystemIni);
    }

}
