/*
 * Listener for FECState changes. stateChanged has an empty default, so implementers only need to
 * handle fecStateChanged.
 */
package de.pellerio.tine.apps.fecrc;

import de.pellerio.tine.apps.common.StateMachineEvent;
import de.pellerio.tine.apps.common.StateMachineListener;

public interface FECStateMachineListener extends StateMachineListener {

	public void fecStateChanged(FECStateMachineEvent e);

	public default void stateChanged(StateMachineEvent e)  {}
}
