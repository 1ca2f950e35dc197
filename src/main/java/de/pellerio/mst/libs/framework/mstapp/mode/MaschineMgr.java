/*
 * Holds the selected Maschine and the MaschinenKonfiguration listing which machines may be
 * selected, and notifies IMaschineObserver listeners when the selection changes. Selecting a
 * machine outside the allowed list fails, so changes to both go through
 * setErlaubteMaschinenUndMaschine, which sets the list before the selection. The ini file
 * callbacks read and write the selection as its ordinal number. At construction an observer is
 * registered with MaschineGuessBestSetting. The first guess it receives, or an explicit change of
 * the allowed list, ends that registration.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.ini.FileDataIni;
import de.pellerio.mst.libs.framework.mstapp.ini.IIniFileObserver_FileDataIni;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The class to deal with maschine. To set or change maschines. To set to check
 * if a setter of a given maschine is allowed to be set.
 */
// REFACTORING Aufspalten in Fkt.
public final class MaschineMgr implements IIniFileObserver_FileDataIni {

    /**
     * Changed only by setMaschine, which rejects null, and set during construction, so it is never
     * null afterwards.
     */
    private Maschine maschine;

    private final List<IMaschineObserver> maschineObservers = new LinkedList<IMaschineObserver>();

    private final MaschinenKonfiguration maschinenKonfiguration;

    /**
     * Read by the guess observer: true lets a guessed machine replace the one given at
     * construction, false keeps it.
     */
    final boolean registerForBetterGuessOfMaschine;

    /**
     *
     * @param maschine Initial maschine.
     */
    public MaschineMgr(final String maschine, final boolean registerForBetterGuessOfMaschine) {

        // Unknown or null names resolve to NA. The configuration starts with just that machine, so
        // the following setMaschine passes its allowed check and reaches no observers yet.
        final Maschine startMaschineNice = Maschine.getMaschineByString(maschine);
        maschinenKonfiguration = new MaschinenKonfiguration(startMaschineNice);
        setMaschine(startMaschineNice);

        this.registerForBetterGuessOfMaschine = registerForBetterGuessOfMaschine;

        MaschineGuessBestSetting.registerObserver(observer);
    }

    public MaschineMgr(final Maschine maschine) {
        // Passes the constant name, which getMaschineByString matches in lowercase; a null
        // argument throws NullPointerException here.
        this(maschine.name());
    }

    public MaschineMgr(final String maschine) {
        this(maschine, false);
    }

    public final Maschine[] getMaschinenAlle() {
        return Maschine.values();
    }

    public final Maschine getMaschine() {
        return maschine;
    }

    /**
     * Null throws, the same machine is a no-op without notification, and a machine missing from
     * the configuration throws IllegalArgumentException before any state changes.
     */
    public final void setMaschine(Maschine maschine) {
        if (maschine == null) {
            throw new NullPointerException("Der MaschineMgr aktzeptiert nicht null als maschine.");
        }

        if (maschine == getMaschine()) {
            return;
        }

        if (!getKonfiguration().istErlaubt(maschine)) {
            final String msg = "Der MaschineMgr aktzeptiert die Maschine '" + maschine
                    + "' nicht, da sie nicht in der MaschineKonfiguration '" + getKonfiguration().toString() + "' erlaubt ist.";
            throw new IllegalArgumentException(msg);
        }

        this.maschine = maschine;
        fireNeueMaschine(maschine);
    }

    public final boolean isValidMaschineNr(int maschineNr) {
        return Maschine.isValidMaschineNr(maschineNr);
    }

    public final Maschine getMaschineByNr(final int maschineNr) {
        return Maschine.getMaschineByNr(maschineNr);
    }

    public final Maschine getMaschineByString(String maschine) {
        return Maschine.getMaschineByString(maschine);
    }

    private final MaschinenKonfiguration getKonfiguration() {
        return getMaschineKonfiguration();
    }

    public final void registerIMaschineObserver(IMaschineObserver observer) {
        if (observer != null) {
            getMaschineObservers().add(observer);
            // A new observer is told the current machine right away; the list does not filter
            // duplicates, so registering twice means two calls per change.
            observer.onMaschineChange(getMaschine());
        }
    }

    public final boolean deregisterIMaschineObserver(IMaschineObserver observer) {
        return getMaschineObservers().remove(observer);
    }

    // IMPLEMENT: IIniFileObserver_xx:
    /**
     * {@inheritDoc}
     */
    public void onNewIniAvailable(FileDataIni fileDataIni) {
        // Acts only when the ini file carries a machine number. A valid number narrows the allowed
        // list to that machine and selects it; an out-of-range number is logged and the current
        // state is kept.
        if (fileDataIni.istInitialisiertMaschinenNr()) {
            final int maschinenNr = fileDataIni.getMaschinenNr();
            if (isValidMaschineNr(maschinenNr)) {
                final Maschine maschine = Maschine.getMaschineByNr(maschinenNr);

                setErlaubteMaschinenUndMaschine(maschine);

                getKonfiguration().set(maschine);
            } else {
                Logger.SWFW.error("IniFile Problem: Illegale Maschinen Nummer: " + maschinenNr
                        + " . Aktion: Wird ignoriert.");
            }
        }
    }

    public void onPrepareForExport(FileDataIni fileDataIni) {
        // Stores the ordinal, the same number onNewIniAvailable turns back into a machine.
        final int maschineNr = getMaschine().getMaschineNr();
        fileDataIni.setMaschinenNr(maschineNr);
    }
    // Ende: IMPLEMENT IIniFileObserver_xx

    // IMPLEMENT: IIniFileObserver (ALT) :!:
    public Object getDefaultIniBaumRoot() {
        // The older observer interface is not supported; each of its three methods throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public Object onPrepareForExport() {
        throw new UnsupportedOperationException();
    }

    public void onNewIniAvailable(Object iniBaumRoot) {
        throw new UnsupportedOperationException();
    }

    // Ende: IMPLEMENT IIniFileObserver (ALT) :!:

    private List<IMaschineObserver> getMaschineObservers() {
        return maschineObservers;
    }

    private void fireNeueMaschine(final Maschine maschine) {
        for (final IMaschineObserver maschineObserver : getMaschineObservers()) {
            maschineObserver.onMaschineChange(maschine);
        }
    }

    public boolean istErlaubteMaschine(Maschine anyMaschine) {
        return maschinenKonfiguration.istErlaubt(anyMaschine);
    }

    public List<Maschine> getErlaubteMaschinenASReadOnlyList() {
        return getMaschineKonfiguration().getASReadOnlyList();
    }

    public void addErlaubteMaschinen(List<Maschine> erlaubteMaschinen) {
        getMaschineKonfiguration().add(erlaubteMaschinen);
    }

    public void addErlaubteMaschinen(final Maschine maschine) {
        getMaschineKonfiguration().add(maschine);
    }

    /**
     * Entfernt die angeforderte Maschine.
     *
     * @param maschine Maschine die nicht mehr erlaubt sein soll.
     */
    public void removeErlaubteMaschinen(final Maschine maschine) {
        // The selected machine must stay allowed, so it cannot be removed; the configuration also
        // refuses to drop the last remaining machine.
        if (maschine == getMaschine()) {
            final String msg = "Kann die Maschine (" + maschine.toString() + ") nicht entfernen, da sie angewaehlt ist.";
            throw new IllegalArgumentException(msg);
        }

        getMaschineKonfiguration().remove(maschine);
    }

    public void setErlaubteMaschinen(final List<Maschine> erlaubteMaschinen) {

        // Checked against the current selection because this variant does not change it; a null
        // list throws NullPointerException here.
        if (!erlaubteMaschinen.contains(getMaschine())) {
            final String msg = "erlaubteMaschinen (" + erlaubteMaschinen.toString() + ") muessen die gesetzte("
                    + getMaschine().toString() + ") enthalten";
            throw new IllegalArgumentException(msg);
        }

        // An explicit list ends guessing, so a later guess cannot overwrite it.
        MaschineGuessBestSetting.deregisterObserver(observer);
        getMaschineKonfiguration().set(erlaubteMaschinen);
    }

    public void setErlaubteMaschinen(final Maschine... erlaubteMaschinen) {
        setErlaubteMaschinen(Arrays.asList(erlaubteMaschinen));
    }

    public void setErlaubteMaschinenUndMaschine(final Maschine maschine, final List<Maschine> erlaubteMaschinen) {
        if (maschine == null) {
            throw new NullPointerException("maschine darf nicht null sein");
        }
        if (erlaubteMaschinen == null) {
            throw new NullPointerException("erlaubteMaschinen darf nicht null sein");
        }

        if (!erlaubteMaschinen.contains(maschine)) {
            final String msg = "erlaubteMaschinen (" + erlaubteMaschinen.toString() + ") muessen die maschine(" + maschine
                    + ") enthalten";
            throw new IllegalArgumentException(msg);
        }

        // Stops any pending guess from overriding this explicit choice.
        MaschineGuessBestSetting.deregisterObserver(observer);

        // The list must be set first. For example, with L2 selected and only [L2] allowed, passing
        // Pe and [Pe, Do] sets the list and then selects Pe; selecting first would throw because
        // Pe was not yet allowed.
        getKonfiguration().set(erlaubteMaschinen);
        setMaschine(maschine);
    }

    public void setErlaubteMaschinenUndMaschine(final Maschine maschine) {
        // Narrows the allowed list to exactly this machine; a null machine reaches the null check
        // of the two-argument version.
        final List<Maschine> l = new ArrayList<Maschine>(1);
        l.add(maschine);
        setErlaubteMaschinenUndMaschine(maschine, l);
    }

    public void registerIMaschinenKonfigurationObserver(IMaschinenKonfigurationObserver observer) {
        getMaschineKonfiguration().registerIMaschinenKonfigurationObserver(observer);
    }

    public void deregisterIMaschinenKonfigurationObserver(IMaschinenKonfigurationObserver observer) {
        getMaschineKonfiguration().deregisterIMaschineObserver(observer);
    }

    private final IMaschineGuessBestSettingObserver observer = new IMaschineGuessBestSettingObserver() {

        public void onNewGuess(Maschine maschine, List<Maschine> erlaubteMaschinen) {
            // Deregisters first, so at most one guess is ever applied.
            MaschineGuessBestSetting.deregisterObserver(observer);

            final String msgPrefix = "(" + getClass().getName() + ".onNewGuess(" + maschine + ", " + erlaubteMaschinen + ") ";

            Maschine neueMaschine = maschine;

            // Takes the guessed machine when it equals the current one or when
            // registerForBetterGuessOfMaschine is set. Otherwise the current machine is kept, but
            // the guessed allowed list is still applied.
            if (maschine == getMaschine()) {
                Logger.SWFW.info(msgPrefix + "Geratenen Maschine ist gleich der gesetzten Maschine, also Kein Aktion.");
            } else if (registerForBetterGuessOfMaschine) {
                Logger.SWFW.info(msgPrefix + " Setze Maschine '" + getMaschine() + "' um.");
                neueMaschine = maschine;
            } else {
                Logger.SWFW.info(msgPrefix + " Behalte alte Maschine '" + getMaschine() + "'.");
                neueMaschine = getMaschine();
            }

            // The chosen machine is added to the guessed list when missing, because
            // setErlaubteMaschinenUndMaschine rejects a list without it.
            if (!erlaubteMaschinen.contains(neueMaschine)) {
                final String msg = msgPrefix + "erlaubteMaschinen enthaelt die Maschine nicht, fuege sie von Hand zu.";
                Logger.SWFW.warn(msg);

                erlaubteMaschinen.add(neueMaschine);
            }

            // Failures are logged as warnings and leave the previous state, instead of propagating
            // into the code that delivered the guess.
            try {
                setErlaubteMaschinenUndMaschine(neueMaschine, erlaubteMaschinen);
            } catch (Exception e) {
                final String msg = "Problem die Maschine/erlaubte Maschinen zu raten (" + neueMaschine.toString() + ", "
                        + erlaubteMaschinen.toString() + ")";
                Logger.SWFW.warn(msg, e);
            }
        }
    };

    // CHECK Weg man hat ja Garbage collection
    @Override
    public void finalize() {
        // Removes the guess observer so MaschineGuessBestSetting no longer calls into this
        // instance.
        MaschineGuessBestSetting.deregisterObserver(observer);

        try {
            super.finalize();
        } catch (Throwable e) {
            ;
        }
    }

    private MaschinenKonfiguration getMaschineKonfiguration() {
        return maschinenKonfiguration;
    }
}
