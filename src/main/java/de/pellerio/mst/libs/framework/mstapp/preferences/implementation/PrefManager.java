/*
 * Keeps the list of preference nodes and the PrefFrame that shows them, which is created lazily.
 * The list starts with a PrefGeneral root. register appends a node and, if PrefStorage holds a
 * saved string for it, hands that string to the node at once. The frame is created on first
 * request with the manager's own list object and is reused for every later show call.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import de.pellerio.mst.libs.framework.mstapp.MstApp;
import de.pellerio.mst.libs.framework.mstapp.ini.PrefStorage;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefManager;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;

import java.util.ArrayList;
import java.util.List;

public class PrefManager implements IPrefManager {

    private final List<IPreferences>  iPreferences    = new ArrayList<IPreferences>();
    private final MstApp              mstApp;
    private final PrefStorage         storage;

    private IPreferences preferencesRoot             = null;
    private PrefFrame preferencesFrame  = null;

    public PrefManager(final MstApp mstApp, final PrefStorage storage) {
        this.mstApp   = mstApp;
        this.storage  = storage;
        // The general node is added first, so it sits at index 0 of the list passed to the frame.
        this.preferencesRoot   = new PrefGeneral();
        iPreferences.add(preferencesRoot);
    }

    @Override
    public void register(final IPreferences uI) {
        Logger.SWFW.info("PrefManager: registriere uI " + uI.getTitle());
        iPreferences.add(uI);
        // Saved values are applied during registration, so a node gets its stored settings even if
        // the frame is never shown.
        if (storage.hasPrefString(uI)) {
            final String prefString = storage.getPrefString(uI);
            Logger.SWFW.info("PrefManager prefString: " + prefString);
            uI.onNewSaveString(prefString);
        }
    }

    @Override
    public void deRegister(final IPreferences uI) {
        Logger.SWFW.info("deRegistriere ui " + uI.getTitle());
        // Removes by equals; a node that was never registered leaves the list unchanged.
        iPreferences.remove(uI);
    }

    @Override
    public void showPreferencesFrame() {
        final PrefFrame frame = getPreferencesFrame();
        frame.setVisible(true);
    }

    @Override
    public void showPreferencesFrame(final IPreferences uIToSelect) {
        final PrefFrame frame = getPreferencesFrame();
        // The selection is set before showing, so the frame opens on the requested node.
        frame.setPrefSelection(uIToSelect);
        frame.setVisible(true);
    }

    public PrefFrame getPreferencesFrame() {
        if (preferencesFrame == null) {
            preferencesFrame = new PrefFrame(getMstApp(), getIPreferences(), getStorage());
        }

        return preferencesFrame;
    }

    public List<IPreferences> getIPreferences() {
        // Returns the live list, not a copy, so changes made through it change the manager's list.
        return iPreferences;
    }


    public final MstApp getMstApp() {
        return mstApp;
    }

    public final PrefStorage getStorage() {
        return storage;
    }

}
