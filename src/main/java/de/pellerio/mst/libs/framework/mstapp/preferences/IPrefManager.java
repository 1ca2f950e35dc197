package de.pellerio.mst.libs.framework.mstapp.preferences;

/**
 * Verwaltet die Einstellungen (IPreferences) einer Applikation.
 */
public interface IPrefManager
{

	/**
	 * Meldet eine Einstellung an.
	 *
	 * @param thePref
	 */
	public void register(final IPreferences thePref);


	/**
	 * Meldet ab!
	 *
	 * @param thePref
	 */
	public void deRegister(final IPreferences thePref);


	/**
	 * Start the application settings GUI with default setting.
	 */
	public void showPreferencesFrame();


	/**
	 * Start the application settings GUI with one specific setting.
	 *
	 * @param thePref
	 */
	public void showPreferencesFrame(final IPreferences thePref);

}
