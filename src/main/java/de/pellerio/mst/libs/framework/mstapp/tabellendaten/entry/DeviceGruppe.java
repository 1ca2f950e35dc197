/*
 * Device groups whose ordinal is the group number; slot 0 holds a placeholder marked not legal, so
 * a group number 0 resolves to it. Each group carries a table id, and the part before any "+" is
 * its base id. Groups that share a base id are mapped to machines through a name-prefix match.
 */
package de.pellerio.mst.libs.framework.mstapp.tabellendaten.entry;

import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;

import java.util.ArrayList;
import java.util.List;

public enum DeviceGruppe {
    ZZ_BAD_ENTRY("BAD ENTRY check for dgNr = 0 init error", false),

    PeKlimaFuehler("devPeKlimaFuehlerXML2"), // 001
    PeMag("devPeMagXML2"), // 002
    PeKlimaAnlage("devPeKlimaAnlageXML2"), // 003
    D2Trim("devTrimXML3+4"), // 004
    L2Trim("devTrimXML3+5"), // 005
    PeTrim("devTrimXML3+6"), // 006
    DoTrim("devTrimXML3+7"), // 007
    D3Trim("devTrimXML3+8", false), // 008

    D2Lage("devLageXML2+9"), // 009
    L2TempAllg("devTempXML2+10"), // 010
    L2TempSLED("devTempXML2+11"), // 011
    L2TempAbschnitt("devTempXML2+12"), // 012
    D2Seki("devSekiXML1+13");;

    public final String tabId;
    public final boolean isLegalDeviceGruppe;

    private DeviceGruppe(String tabId, boolean isLegalDeviceGruppe) {
        this.tabId = tabId;
        this.isLegalDeviceGruppe = isLegalDeviceGruppe;
    }

    private DeviceGruppe(String tabId) {
        this(tabId, true);
    }

    /**
     * Numbers outside 0..13 throw ArrayIndexOutOfBoundsException.
     */
    public static final DeviceGruppe getByDgNr(int dgNr) {
        return DeviceGruppe.values()[dgNr];
    }

    public final int getDevGrNr() {
        return this.ordinal();
    }

    /**
     * Returns the first Maschine, in declaration order, whose name is a case-insensitive prefix of
     * this constant's name, and otherwise Maschine.NA.
     */
    public Maschine getMaschine() {
        String name = this.name();
        for (Maschine maschine : Maschine.values()) {
            boolean nameFaengtMitMaschinenNamenAn = name.toUpperCase().startsWith(maschine.name().toUpperCase());
            if (nameFaengtMitMaschinenNamenAn) {
                return maschine;
            }
        }
        return Maschine.NA;
    }

    /**
     * Example: for D2Trim the base id is "devTrimXML3", which D2Trim, L2Trim, PeTrim, DoTrim and
     * D3Trim share. D3Trim is not legal, so it is included only when called on D3Trim itself. One
     * entry is added per matching group, and repeats are kept.
     */
    public List<Maschine> getMaschinenGleicherBasisXML() {
        String basisTabId = getBasisTabId();
        List<Maschine> maschinen = new ArrayList<>();
        // Da bei gewissen TabID mehr als eine Maschine liegen,
        // pruefen wir alle DeviceGruppen...
        for (DeviceGruppe deviceGruppe : DeviceGruppe.values()) {
            if (deviceGruppe.isLegalDeviceGruppe || deviceGruppe == this) {
                String refBasisTabId = deviceGruppe.getBasisTabId();
                if (basisTabId.equals(refBasisTabId)) {
                    Maschine neueMaschine = deviceGruppe.getMaschine();
                    maschinen.add(neueMaschine);
                }
            }
        }
        return maschinen;
    }

    private String getBasisTabId() {
        // An id without "+", such as "devPeKlimaFuehlerXML2", stays whole as its base id.
        String[] teile = tabId.split("\\+");
        String basisTabId = teile[0];
        return basisTabId;
    }

}
