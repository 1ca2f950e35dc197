/*
 * Callback that receives the new Maschine when the machine changes.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public interface IMaschineObserver {

	public void onMaschineChange(Maschine neueMaschine);

}
