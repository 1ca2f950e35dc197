package de.pellerio.mst.libs.framework.mstapp.preferences.helper;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.PrefSpeicherMode;

/**
 * Erzeugt den Client. (ein Panel)
 * 
 * keinen saveString und keine Persistenz.
 * 
 */
public abstract class APrefClientPanelEinfach extends APrefClientPanel
{

	/**
	 * @param prefContainer
	 */
	public APrefClientPanelEinfach(final IPrefContainer prefContainer)
	{
		super(prefContainer);
	}


	/**
	 * Erzeugt einen eigenen Container in einem neuen PrefFrame.
	 * 
	 * @deprecated prefContainer
	 */
	@Deprecated
	public APrefClientPanelEinfach()
	{
		super();
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient#getSaveString()
	 */
	public final String getSaveString()
	{
		// Without persistence this logs a warning with a stack trace and returns null. Callers
		// must cope with null.
		final String msg = "Einen SaveString angefordert, obwohl keine Persistenz vorgesehen ist.";
		Logger.SWFW.warn(msg, new IllegalStateException());
		return null;
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.IPrefClient#getSpeicherMode()
	 */
	public PrefSpeicherMode getSpeicherMode()
	{
		// This is fixed to MEMORYONLY to match the null save string.
		return PrefSpeicherMode.MEMORYONLY;
	}


}
