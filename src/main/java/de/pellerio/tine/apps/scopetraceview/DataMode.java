/*
 * Names three data modes: LIVE, HISTORY and EVENT.
 */
package de.pellerio.tine.apps.scopetraceview;

public enum DataMode {
    LIVE,
    HISTORY,
    EVENT
}
