package de.pellerio.mst.libs.framework.mstapp.preferences.helper;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefFrame;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Erzeugt den Client. (ein Panel)
 * 
 */
public abstract class APrefClientPanel extends JPanel implements IPrefClient
{
	private final IPrefContainer prefContainer;

	/**
	 * Merkt sich den Container und setzt die Panelgroesse.
	 * 
	 * @param theprefContainer
	 * @precond theprefContainer
	 */
	public APrefClientPanel(IPrefContainer theprefContainer)
	{
		// Subclasses rely on the container, for example to call setChanged from their constructor.
		if (theprefContainer == null) throw new NullPointerException("prefContainer");
		this.prefContainer = theprefContainer;
		// The same 200x300 size is used as minimum, maximum and preferred, so layout managers keep
		// it fixed.
		final Dimension panelSize = new Dimension(200, 300);
		setMaximumSize(panelSize);
		setMinimumSize(panelSize);
		setPreferredSize(panelSize);
	}

	/**
	 * Erzeugt einen eigenen Container in einem neuen PrefFrame.
	 * 
	 * @deprecated prefContainer?
	 */
	@Deprecated
	public APrefClientPanel()
	{
		// Creates a separate PrefFrame with its own container instead of using an existing one.
		this(new PrefContainer(new PrefFrame()));
	}

	/**
	 * @return der PrefContainer
	 */
	public final IPrefContainer getPrefContainer()
	{
		return this.prefContainer;
	}

	/**
	 * Darf nur von onDisposeForSystemUseOnly gerufen werden.
	 * Darf nicht extern gerufen werden!
	 */
	public abstract void onDispose();

	/**
	 * Blendet das Panel aus und ruft onDispose(); Fehler werden geloggt.
	 */
	void onDisposeForSystemUseOnly()
	{
		// The panel is hidden first. Exceptions from the subclass's onDispose are only logged, so
		// disposal in APreferences.onDispose still clears its fields.
		setVisible(false);
		try {
			onDispose();
		}
		catch (Exception e) {
			final String msg = "Applikations Programm Fehler in onDispose() einer Einstellung.";
			Logger.SWFW.error(msg,e);
		}

	}

}
