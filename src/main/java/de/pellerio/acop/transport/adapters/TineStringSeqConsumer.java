package de.pellerio.acop.transport.adapters;

import com.cosylab.gui.displayers.StringSeqConsumer;

/**
 * A consumer of the string arrays an {@link AcopTransportDataSource} reads, with the time stamp and
 * the system and user data stamps of each reading.
 */
public interface TineStringSeqConsumer extends StringSeqConsumer {
}
