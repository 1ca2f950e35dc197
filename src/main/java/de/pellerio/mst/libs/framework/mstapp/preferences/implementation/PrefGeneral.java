/*
 * Built-in page used as the root of the preferences tree, with a fixed title. Its panel, a
 * PrefGeneralPnl, is created on the first getPrefComponent call and dropped by onDispose, so the
 * next call builds a fresh one; the same panel serves as the page's client. Most remaining hooks
 * are empty, and getKeyWords and getSaveString return null.
 */
package de.pellerio.mst.libs.framework.mstapp.preferences.implementation;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;

import java.awt.Component;

import javax.swing.JPanel;

public class PrefGeneral implements IPreferences {

    private String title = "Suchen";
    private JPanel jPanelPreferences = null;
    private IPreferences parent = null;
	/**
	 * PrefFrame.initialize sets this through setPrefFrame before the tree first asks for a
	 * component, so the panel receives the frame.
	 */
	private PrefFrame prefFrame = null;

    public PrefGeneral() {
        initialize();
    }

    public String[] getKeyWords() {
        return null;
    }

    public Component getPrefComponent(IPrefContainer prefContainer) {
        if (jPanelPreferences == null) {
            jPanelPreferences = new PrefGeneralPnl(prefFrame, prefContainer);
        }
        return jPanelPreferences;
    }

	public IPreferences getParent() {
        return parent;
    }

    public String getTitle() {
        return title;
    }

    private void initialize() {}

	public void onApply() {}

	public void onCancel() {}

	public void onOK() {}

	public void onRestoreDefault() {}

	public final void setParent(IPreferences parent) {
        this.parent = parent;
    }

    @Override
	public String toString() {
        return title;
    }

	public IPrefClient getPrefClient() {
		Logger.SWFW.debug("General getPreferenceClient ");
		// Null until getPrefComponent has run and again after onDispose; the cast requires the
		// panel to implement IPrefClient.
		return (IPrefClient) jPanelPreferences;
	}

	public void onDispose() {
		if(jPanelPreferences != null){
	        jPanelPreferences.setVisible(false);
			// The panel is hidden before the reference is dropped, so it stays invisible even
			// where a container still holds it.
			jPanelPreferences = null;
		}
		Logger.SWFW.debug("General onDispose ");
	}

	public String getSaveString() {
		return null;
	}

	public void onReset() {}

	public void onSet() throws Exception {}

	public boolean isCheckedForSave() {
		return false;
	}

	public void setSaveString(String str) {}

	public void onNewSaveString(String prefString) {}

	/**
	 * Setzen der Referenz zur PrefFrame Instanz
	 *
	 * @param prefFrame
	 */
	public final void setPrefFrame(PrefFrame prefFrame) {
	this.prefFrame = prefFrame;}

}
