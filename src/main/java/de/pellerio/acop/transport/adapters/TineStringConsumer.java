package de.pellerio.acop.transport.adapters;

import com.cosylab.gui.displayers.StringConsumer;

/**
 * A consumer of the text an {@link AcopTransportDataSource} reads, with the time stamp and the
 * system and user data stamps of each reading.
 */
public interface TineStringConsumer extends StringConsumer {
}
