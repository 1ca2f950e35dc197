package de.pellerio.mst.libs.framework.mstapp.preferences;

/**
 * Realisiert eine Bridge, die etwas Funktionalitaet an den GUI-Client-Panel weitergibt.
 */
public interface IPrefContainer
{
	/**
	 * Markiert den Einstellungsreiter als veraendert oder unveraendert.
	 *
	 * @param changed
	 */
	public void setChanged(boolean changed);

	/**
	 * @return ob der Einstellungsreiter als veraendert markiert ist
	 */
	public boolean isChanged();
}
