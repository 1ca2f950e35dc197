package de.pellerio.mst.libs.framework.mstapp.tabellendaten.generics;

import de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry.AEntry;

/**
 * Eine Klasse, deren Objekte Informationen welche über eine Spalte einer Tabelle bereit hält, die über
 * Forms-Datenobjekte angebunden ist.
 */
public class ColumnInfo extends AEntry<Integer> {

    public static final String COL_ID = "colId";
    public static final String NAME = "name";
    public static final String X_TYPE = "xType";

    /**
     * <b>getter</b> für <b>{@link ColumnInfo#colId}</b>.<br>
     *
     * @return die id eines Spaltenkontrakts
     */
    public final int getColId() {
        return colId;
    }

    /**
     * <b>getter</b> für <b>{@link ColumnInfo#name}</b>.<br>
     *
     * @return der Name des Spaltenkontrakts
     */
    public final String getName() {
        return name;
    }

    /**
     * <b>getter</b> für <b>{@link ColumnInfo#xType}</b>.<br>
     *
     * @return der x-Type des Spaltenkontrakts
     */
    public final int getXType() {
        return xType;
    }

    /**
     * c'tor <br>
     *
     * @param colId id eines Spaltenkontrakts
     * @param name  Name des Spaltenkontrakts
     * @param xType x-Type des Spaltenkontrakts
     */
    public ColumnInfo(final int colId, final String name, final int xType) {
        this.colId = colId;
        this.name = name;
        this.xType = xType;
    }

    /**
     * c'tor <br>
     *
     * @param colId id eines Spaltenkontrakts
     * @param name  Name des Spaltenkontrakts
     * @param xType x-Type des Spaltenkontrakts
     */
    public ColumnInfo(final int colId, final String name, final int xType, final Object... unsupportedExtraParams) {
        // Fields are set by the three-argument constructor first, so the handler receives a fully
        // initialised entry.
        this(colId, name, xType);
        handleUnsupportedExtraParams(this, unsupportedExtraParams);
    }

    public final int colId;
    public final String name;
    public final int xType;

    @Override
    public Integer getKey() {
        // The column id is the key; entries with the same id share a key even if name or x-type
        // differ.
        return getColId();
    }

    @Override
    public boolean inSeinenWertenGleich(final AEntry pAEntry) {
        if (equals(pAEntry)) {
            return true;
        }
        if (pAEntry instanceof ColumnInfo == false) {
            return false;
        }
        final ColumnInfo entry = (ColumnInfo) pAEntry;
        // Names compare case-insensitively; id and x-type must match exactly.
        return getColId() == entry.getColId() && getName().equalsIgnoreCase(entry.getName())
                && getXType() == entry.getXType();
    }
}
