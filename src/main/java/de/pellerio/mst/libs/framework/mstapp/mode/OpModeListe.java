package de.pellerio.mst.libs.framework.mstapp.mode;

import java.util.Arrays;

/**
 * Konstante Listen von OpModes (Betrachten, Betrieb, Expert), so dass fuer
 * Pruefungen immer dieselben Objekte benutzt werden.
 */
public final class OpModeListe {

    /** Betrachten, Betrieb und Expert. */
    public static final OpModeListe BBE = new OpModeListe("BBE", true, true, true);
    /** Betrieb und Expert. */
    public static final OpModeListe _BE = new OpModeListe("_BE", false, true, true);
    /** Betrachten und Expert. */
    public static final OpModeListe B_E = new OpModeListe("B_E", true, false, true);
    /** Betrachten und Betrieb. */
    public static final OpModeListe BB_ = new OpModeListe("BB_", true, true, false);
    /** Nur Expert. */
    public static final OpModeListe __E = new OpModeListe("__E", false, false, true);
    /** Nur Betrieb. */
    public static final OpModeListe _B_ = new OpModeListe("_B_", false, true, false);
    /** Nur Betrachten. */
    public static final OpModeListe B__ = new OpModeListe("B__", true, false, false);
    public static final OpModeListe EMPTY_LISTE = new OpModeListe("EMPTY_LISTE", false, false, false);

    /**
     * Holds all eight combinations of the three flags. opModeFromBooleanArray and
     * getModesHigherThan search only this array.
     */
    public static final OpModeListe[] VALUES = { BBE, _BE, B_E, BB_, __E, B__, _B_, EMPTY_LISTE };

    public final String name;

    /**
     * Never changed after construction; getModeArray hands out copies.
     */
    private boolean[] modeArray;


    /**
	 * Prueft, ob das uebergebene Array erstens auch keine null-Referenz und zweitens
	 * mindestens einen Eintrag hat, der "an" geschaltet ist.
	 * @param modeArray
	 * @return true genau dann, wenn es als Liste in Frage kommt, sonst false
	 */
	public static boolean isGefuellterModeArray(boolean [] modeArray)
	{
		if (modeArray == null) return false;

		for (int i = 0; i < modeArray.length; i++)
		{
			if (modeArray[i]) return true;
		}
		// Kein "an"-Schalter gefunden
		return false;
	}

    public static OpModeListe and(OpModeListe zwei, OpModeListe drei) {
    	boolean[] b2 = zwei.getModeArray();
		boolean[] b3 = drei.getModeArray();
		// Both arrays have length OpMode.VALUES.length, because every list is built in the private
		// constructor.
		boolean[] b4 = new boolean[b2.length];
		for (int i = 0; i < b2.length; i++)
		{
			b4[i] = b2[i] && b3[i];
		}
        return opModeFromBooleanArray(b4);
    }

    public static OpModeListe not(OpModeListe eins) {
    	boolean[] b1 = eins.getModeArray();
    	boolean[] b4 = new boolean[b1.length];
		for (int i = 0; i < b1.length; i++)
		{
			// The inverted array must equal one of VALUES, otherwise opModeFromBooleanArray
			// throws.
			b4[i] = !b1[i]; // einlaufende invertieren
		}
		return opModeFromBooleanArray(b4);
    }

    /**
     * Erzeugt eine Liste mit den Flags fuer Betrachten, Betrieb und Expert.
     */
    private OpModeListe(String name, boolean b_, boolean bb, boolean e) {
        this.name = name;
        // Slots of any other modes stay false.
        boolean[] b = new boolean[OpMode.VALUES.length];

		b[OpMode.BETRACHTEN.index] = b_;
		b[OpMode.BETRIEB.index] = bb;
		b[OpMode.EXPERT.index] = e;

		this.modeArray = b;
    }

    // null ist in keiner Liste.
    public boolean isInList(OpMode mode)
	{
        // mode.index must lie within OpMode.VALUES.length.
        return (mode != null) ? this.modeArray[mode.index] : false;
    }

    public boolean[] getModeArray() {
        boolean[] b = new boolean[this.modeArray.length];
        System.arraycopy(this.modeArray, 0, b, 0, this.modeArray.length);
        return b;
    }

    /**
	 * Liefert den niedrigsten Mode, der in dieser Liste drin ist.
	 * @return default-Mode, oder null, wenn die Liste leer ist
	 */
	public OpMode getDefaultOpMode()
	{
        for (int i=0; i<this.modeArray.length; i++) {
        	if(this.modeArray[i]) {
        		// The first set slot is the lowest mode. EMPTY_LISTE yields null.
        		return OpMode.valueOf(i);
        	}
        }
        return null;
	}

    public static OpModeListe getModesHigherThan(OpMode limit)
	{
		// A null limit counts as below every index, so only a list with every slot set can match.
		int limIndex = (limit == null) ? -1 : limit.index;

		OpModeListe[] moduli = VALUES;
		for (int i = 0; i < moduli.length; i++)
		{
			if (moduli[i].allModesAreHigher(limIndex)) return moduli[i];
		}
		return null;
	}

	private final boolean allModesAreHigher(int limInd)
	{
		boolean[] d = this.getModeArray();

		for (int i = 0; i < d.length; i++)
		{
			// Exact match: a slot must be set if and only if it lies above the limit. With three
			// slots and limit 1, that is just slot 2.
			if (i <= limInd && d[i]) return false;
			if (i > limInd && (!d[i])) return false;
		}
		return true;
	}

    public String toString() {
        return this.name;
    }

    private static OpModeListe opModeFromBooleanArray(boolean[] b) {
        for (int i = 0; i < VALUES.length; i++) {
        	// Returns the shared constant rather than a new list, so callers may compare with ==.
        	if (Arrays.equals(VALUES[i].getModeArray(), b))
        		return VALUES[i];
        }
        throw new IllegalArgumentException("Bad ModeArray");
    }
}
