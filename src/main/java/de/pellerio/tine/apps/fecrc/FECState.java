/*
 * Ordered stages of the front-end state machine. Comparing ordinals against PING decides when the
 * debug controls are enabled.
 */
package de.pellerio.tine.apps.fecrc;

public enum FECState {
   FEC, DEBUGDATA, PING, PROPERTY, NORMAL
}
