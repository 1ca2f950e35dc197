/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.displayers.DoubleSeqConsumer), written from the callers of this tree.
 */
package com.cosylab.gui.displayers;

import com.cosylab.util.CommonException;

/**
 * Consumes arrays of doubles. An implementer overrides one of the two updateValue forms; each default
 * hands on to the other (the short form passes 0 for the system and user stamps).
 */
public interface DoubleSeqConsumer extends DataConsumer {

	default void updateValue(long timestamp, double[] value) throws CommonException {
		updateValue(timestamp, 0L, 0L, value);
	}

	default void updateValue(long timestamp, long systemstamp, long userstamp, double[] value) throws CommonException {
		updateValue(timestamp, value);
	}
}
