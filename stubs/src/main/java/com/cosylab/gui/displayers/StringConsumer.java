/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.displayers.StringConsumer), written from the callers of this tree.
 */
package com.cosylab.gui.displayers;

import com.cosylab.util.CommonException;

/**
 * Consumes strings. An implementer overrides one of the two updateValue forms; each default
 * hands on to the other (the short form passes 0 for the system and user stamps).
 */
public interface StringConsumer extends DataConsumer {

	default void updateValue(long timestamp, String value) throws CommonException {
		updateValue(timestamp, 0L, 0L, value);
	}

	default void updateValue(long timestamp, long systemstamp, long userstamp, String value) throws CommonException {
		updateValue(timestamp, value);
	}
}
