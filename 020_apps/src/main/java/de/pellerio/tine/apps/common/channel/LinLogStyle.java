package de.pellerio.tine.apps.common.channel;

/**
 * For consistency between all implementations.
 *
 */
public enum LinLogStyle {
	/**
	 * Selects linear or logarithmic transformation of the channel values.
	 */
	LIN, LOG
}
