/*
 * Defines the three operating modes as fixed instances, each with a name, an index from 0 to 2 and
 * a display text, and looks them up by name or index.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public final class OpMode {

    public static final OpMode BETRACHTEN = new OpMode("Betrachten", 0, "Modus für Betrachter ");
    public static final OpMode BETRIEB = new OpMode("Betrieb", 1, "Modus für den Betrieb");
    public static final OpMode EXPERT = new OpMode("Expert", 2, "Modus für Experten   ");

    public static final OpMode[] VALUES = new OpMode[] { BETRACHTEN, BETRIEB, EXPERT };

    public final String name;
    public final int index;

    public final String text;

    private OpMode(String name, int index, String text) {
        this.name = name;
        this.index = index;
        this.text = text;
    }

    /**
     * Exact, case-sensitive match on name; null when nothing matches.
     */
    public static final OpMode valueOf(final String name) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].name.equals(name)) {
                return VALUES[i];
            }
        }
        return null;
    }

    /**
     * Returns null for any index other than 0, 1 or 2.
     */
    public static OpMode valueOf(int index) {
        for (int i = 0; i < VALUES.length; i++) {
            if (index == VALUES[i].index) {
                return VALUES[i];
            }
        }
        return null;
    }

    /**
     * Derived from toString and thus from name; equals is not overridden, so instances compare by
     * identity.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "Operations Mode [" + this.name + "]";
    }
}
