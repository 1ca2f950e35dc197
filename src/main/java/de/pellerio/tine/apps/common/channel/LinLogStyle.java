package de.pellerio.tine.apps.common.channel;

/**
 * For consistency between all implementations.
 *
 */
public enum LinLogStyle {
	/**
	 * Selects linear or logarithmic transformation of the channel values.
	 */
	LIN, LOG,
	/**
	 * The values are kept and shown on a logarithmic axis; scaled data is transformed like LOG.
	 */
	REAL_LOG;

	/**
	 * @return the styles a user chooses from; REAL_LOG is set by the channels themselves
	 */
	public static LinLogStyle[] getValues() {
		return new LinLogStyle[] { LIN, LOG };
	}
}
