/*
 * Callback that receives each StateMachineEvent a StateMachine dispatches.
 */
package de.pellerio.tine.apps.fecrc;

import java.util.EventListener;

public interface StateMachineListener extends EventListener
{
  public abstract void stateChanged(StateMachineEvent e);
}
