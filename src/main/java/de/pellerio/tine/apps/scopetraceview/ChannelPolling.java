/*
 * Lists four channel polling choices: SINGLE, CONTINUOUS, HWRATE, NONE.
 */
package de.pellerio.tine.apps.scopetraceview;

public enum ChannelPolling {
    SINGLE,
    CONTINUOUS,
    HWRATE,
    NONE
}
