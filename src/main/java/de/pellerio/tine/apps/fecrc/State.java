/*
 * States that StateMachine reports; BROKEN arrives only through fireBrokenState.
 */
package de.pellerio.tine.apps.fecrc;

public enum State {
  BROKEN,
  FEC,
  DEBUGDATA,
  PING,
  PROPERTY,
  NORMAL
}
