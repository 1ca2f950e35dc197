package de.pellerio.acop.transport;

/**
 * The way a link reads its property: polled at the access rate, polled with the network
 * (data change) notification, or read once.
 */
public enum AccessMode {
    POLL, POLL_NETWORK, READ
}
