/*
 * Callback that receives the new MaschinenKonfiguration after a configuration change.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public interface IMaschinenKonfigurationObserver {

	public void onMaschinenKonfigurationChange(MaschinenKonfiguration neueMaschinenKonfiguration);

}
