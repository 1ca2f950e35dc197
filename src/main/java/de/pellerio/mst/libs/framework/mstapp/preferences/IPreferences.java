package de.pellerio.mst.libs.framework.mstapp.preferences;

import java.awt.Component;

/**
 * Ein Einstellungs-Eintrag (Preferences) im Framework, der
 * sich in eine Baum-Hierarchie integrieren kann.
 */
public interface IPreferences
{

	/**
	 * Parent-Baum Bildung
	 */
	public void setParent(IPreferences parent);


	/**
	 * Parent-Baum Bildung
	 *
	 * @return der Parent, null falls keiner gesetzt ist
	 */
	public IPreferences getParent();


	/**
	 * Der Title für diesen Eintrag im Preferences Reiter.
	 *
	 * @return title
	 */
	public String getTitle();


	/**
	 * Die Suchbegriffe für diesen Eintrag im Preferences Reiter.
	 *
	 * @return die KeyWords
	 */
	public String[] getKeyWords();


	/**
	 * Liefert die Anzeige-Komponente dieses Eintrags.
	 *
	 * @return das Panel (lazyInitialisiert, beim ersten mal und dann immer wieder)
	 * @param containerCallBack
	 */
	public Component getPrefComponent(IPrefContainer containerCallBack);


	/**
	 * @return den Adapter IPrefClient, (lazyInitialisiert, beim ersten mal und dann immer wieder)
	 */
	public IPrefClient getPrefClient();


	/**
	 * Wird gerufen, wenn die Anzeige nicht mehr gebraucht wird.
	 */
	public void onDispose();


	/**
	 * Uebergibt einen neuen Save String.
	 *
	 * @param string
	 *          der Einstellungen
	 */
	public void onNewSaveString(String string);

}
