package de.pellerio.mst.libs.framework.mstapp.preferences.helper;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences;

import java.awt.Component;

/**
 * Basisklasse fuer Einstellungen, die ihr Client-Panel lazy erzeugen.
 * 
 */
public abstract class APreferences implements IPreferences
{
	private APrefClientPanel prefClientPanel;
	private IPreferences parent;
	private final String title;
	private final String[] keyWords;
	private IPrefContainer prefContainer;

	/**
	 * Constructur
	 * 
	 * @param theTitle
	 *        null ergibt den Klassennamen als Titel
	 * @param theParent
	 * @param theKeyWords
	 */
	public APreferences(final String theTitle, final IPreferences theParent, final String... theKeyWords)
	{
		// A null title gives the class name, which toString also returns.
		this.title = theTitle == null ? getClass().getName() : theTitle;
		this.parent = theParent;
		// The varargs array is stored and returned as is. When called without keywords it is
		// empty, not null.
		this.keyWords = theKeyWords;
	}

	/**
	 * Erzeugt das Client-Panel fuer den gegebenen Container.
	 * 
	 * @return Panel
	 */
	public abstract APrefClientPanel createPrefClientPanel(final IPrefContainer prefContainer);

	/**
	 * @return keyWords
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences#getKeyWords()
	 */
	public final String[] getKeyWords()
	{
		return keyWords;
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences#getParent()
	 */
	public final IPreferences getParent()
	{
		return parent;
	}

	/**
	 * @return das Panel (lazyInitialisiert, beim ersten mal und dann immer wieder)
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences#getPrefClient
	 */
	public final IPrefClient getPrefClient()
	{
		// This does not set a container. If it runs before getPrefComponent, the panel is built
		// with a null container and the APrefClientPanel constructor throws.
		return getOrCreatePrefClient();
	}

	/**
	 * Setzt den Container und liefert das Panel.
	 * 
	 * @return das Panel (lazyInitialisiert, beim ersten mal und dann immer wieder)
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences#getPrefComponent
	 */
	public final Component getPrefComponent(IPrefContainer containerCallBack)
	{
		// The container must be set before the panel is created. Once a panel exists, a later
		// container is stored, but the panel keeps the one it was built with.
		setPrefContainer(containerCallBack);
		return getOrCreatePrefClient();
	}

	/**
	 * getter title
	 * 
	 * @return the title
	 */
	public final String getTitle()
	{
		return title;
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences#onDispose()
	 */
	public void onDispose()
	{
		// Only acts when a panel exists. Clearing the panel and the container makes the next
		// getPrefComponent build a fresh panel.
		if (null != prefClientPanel) {
			prefClientPanel.onDisposeForSystemUseOnly();
			prefClientPanel = null;
			setPrefContainer(null);
		}
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPreferences#onNewSaveString
	 */
	public void onNewSaveString(String string)
	{
		// The default has no persistence. Subclasses with a save string override this.
		final String msg = "Einen SaveString bekommen, obwohl keine Persistenz vorgesehen ist.";
		Logger.SWFW.warn(msg, new IllegalStateException());
	}


	/**
	 * Parent-Baum Bildung
	 */
	public final void setParent(IPreferences theParent)
	{
		parent = theParent;
	}

	final APrefClientPanel getAPrefClientPanelForTestingOnly()
	{
		return prefClientPanel;
	}

	/**
	 * @return das Client-Panel
	 */
	private APrefClientPanel getOrCreatePrefClient()
	{
		if (null == prefClientPanel) {
			prefClientPanel = createPrefClientPanel(getPrefContainer());
		}
		return prefClientPanel;
	}

	/**
	 * @param fieldPrefContainer
	 */
	private void setPrefContainer(IPrefContainer fieldPrefContainer)
	{
		this.prefContainer = fieldPrefContainer;
	}

	/**
	 * @return the prefContainer
	 */
	public final IPrefContainer getPrefContainer()
	{
		return prefContainer;
	}

	/**
	 * @return toString
	 */
	@Override
	public String toString()
	{
		return getTitle();
	}

}
