/*
 * Enumerates the machines the application can run for, each with a long display name and a logbook
 * name, plus one static current machine that defaults to NA. Lookups map a number (the ordinal) or
 * a free-form string back to a constant. istMaschine separates the real machines from NA and Mst.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public enum Maschine {

    NA("$not applicable$", ""),
    L2("Linac 2", "LINAC2"),
    D2("Desy 2", "DESY2"),
    Pe("Petra", "PETRA"),
    Do("Doris", "DORIS"),
    Mst("Mst", "MST1");

    /**
     * Process-wide selection, settable only from this package; setMaschine rejects null.
     */
    private static Maschine maschine = NA;

    public final String langerName;
    public final String logBuchName;

    Maschine(final String langerName, final String logBuchName) {
        if (langerName == null) {
            throw new NullPointerException("Der lange Name kann nicht null sein.");
        }
        if (logBuchName == null) {
            throw new NullPointerException("Der Logbuchname kann nicht null sein.");
        }

        this.langerName = langerName;
        this.logBuchName = logBuchName;
    }

    public final boolean istMaschine() {
        return istMaschine(this);
    }

    // CHECK Eigentlich xyz.ordinal()
    public int getMaschineNr() {
        return ordinal();
    }

    final static Maschine getMaschine() {
        return maschine;
    }

    final static void setMaschine(final Maschine maschine) {
        if (maschine == null) {
            throw new NullPointerException("Die maschine kann nicht null sein.");
        }

        Maschine.maschine = maschine;
    }

    /**
     * False for null, NA and Mst; true for L2, D2, Pe and Do.
     */
    public static boolean istMaschine(Maschine maschine) {
        return (maschine != null) && (maschine != NA) && (maschine != Mst);
    }

    public static Maschine getDefaultMaschine() {
        return NA;
    }

    public final String getLogBuchName() {
        return logBuchName;
    }

    public final String getLangenNamen() {
        return langerName;
    }

    /**
     * No range check: an index outside 0..5 throws ArrayIndexOutOfBoundsException, so callers
     * check isValidMaschineNr first.
     */
    static Maschine getMaschineByNr(final int maschineNr) {
        return values()[maschineNr];
    }

    /**
     * Falls back to NA for null or unmatched input. Each constant is tried in declaration order
     * against its constant name, long name and logbook name, all lowercased with spaces removed;
     * for example "Linac 2", "linac2" and "l2" all give L2.
     */
    static Maschine getMaschineByString(final String maschinenString) {
        Maschine resMaschine = getDefaultMaschine();

        if (maschinenString != null) {
            final String candMaschine = toLowerAndClean(maschinenString);

            final Maschine[] allMaschinen = values();
            for (int i = 0; i < allMaschinen.length; i++) {
                final Maschine maschine = allMaschinen[i];
                String thisMaschine = toLowerAndClean(maschine.toString());
                if (thisMaschine.equals(candMaschine)) {
                    resMaschine = maschine;
                    break;
                }

                thisMaschine = toLowerAndClean(maschine.getLangenNamen());
                if (thisMaschine.equals(candMaschine)) {
                    resMaschine = maschine;
                    break;
                }

                thisMaschine = toLowerAndClean(maschine.getLogBuchName());
                if (thisMaschine.equals(candMaschine)) {
                    resMaschine = maschine;
                    break;
                }
            }

        }
        return resMaschine;
    }

    static String toLowerAndClean(final String maschinenString) {
        // Only plain spaces are removed; tabs and other whitespace stay, and lowercasing uses the
        // default locale.
        return maschinenString.toLowerCase().replace(" ", "");
    }

    static boolean isValidMaschineNr(final int maschineNr) {
        return (0 <= maschineNr) && (maschineNr < values().length);
    }

}
