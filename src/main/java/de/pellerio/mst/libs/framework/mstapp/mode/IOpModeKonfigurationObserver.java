/*
 * Callback that receives the changed OpModeKonfiguration as its only argument.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public interface IOpModeKonfigurationObserver {

	public void onKonfigurationChange(OpModeKonfiguration konfig);

}
