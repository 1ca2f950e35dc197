package de.pellerio.mst.libs.framework.mstapp.preferences;

/**
 * Realisiert einen Client fuer die Persistenz-Schicht.
 */
public interface IPrefClient
{
	/**
	 * Wird bei Uebernahme der Werte gerufen.
	 * @throws Exception falls die Werte nicht uebernommen werden koennen
	 */
	public void onSet() throws Exception;

	/**
	 * Setzt die angezeigten Werte zurueck.
	 */
	public void onReset();

	/**
	 * @return der Save String dieses Clients
	 */
	public String getSaveString();

	/**
	 * @return der SpeicherModus fuer diesen Client
	 */
	public PrefSpeicherMode getSpeicherMode();

}
