package de.pellerio.tine.accesslayer;

/**
 * How a channel reads its property: once, by polling at a rate, or on change.
 */
public enum ConnectionMode {
    SINGLE, POLL, CHANGE
}
