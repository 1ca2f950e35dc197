package de.pellerio.acop.transport.adapters;

import com.cosylab.gui.displayers.DoubleSeqConsumer;

/**
 * A consumer of the numeric arrays an {@link AcopTransportDataSource} reads, with the time stamp and
 * the system and user data stamps of each reading.
 */
public interface TineDoubleSeqConsumer extends DoubleSeqConsumer {
}
