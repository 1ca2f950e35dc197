package de.pellerio.tine.server.logger;

/**
 * Levels of the FEC log.
 */
public enum TineLogLevel {
	WARN
}
