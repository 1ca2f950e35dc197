package de.pellerio.mst.libs.framework.mstapp;

/**
 * Wird von {@link Main#exit(int)} aufgerufen, bevor die Anwendung beendet wird.
 */
public interface IOnExit {

	public void onExit();

}
