/*
 * Callback invoked with the selected database entry once structures finish loading.
 */
package de.pellerio.tine.apps.adm;

public interface StructureLoadingCallback {

	void structuresLoaded(DatabaseEntry selectedEntry);

}
