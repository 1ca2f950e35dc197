/*
 * Callback that receives the OpMode after the operation mode changes.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

public interface IOpModeObserver {

	public void onOpModeChange(OpMode opMode);

}
