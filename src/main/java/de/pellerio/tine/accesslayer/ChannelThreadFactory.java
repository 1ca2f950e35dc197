/*
 * Numbers threads with an atomic counter, so concurrent newThread calls never share a suffix. The
 * first thread gets suffix 1 because the counter is incremented before use.
 */
package de.pellerio.tine.accesslayer;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the daemon threads of the channel scheduler, named prefix-1, prefix-2, ...
 */
class ChannelThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    ChannelThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
        // Daemon threads never keep the JVM alive on their own.
        t.setDaemon(true);
        return t;
    }
}
