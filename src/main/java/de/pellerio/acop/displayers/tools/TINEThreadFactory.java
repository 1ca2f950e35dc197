package de.pellerio.acop.displayers.tools;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the worker threads of the executors. Each thread is named after the factory; with
 * numbering on, a running number is appended ("TINE-Data-1", "TINE-Data-2", ...).
 */
public class TINEThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean numbered;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * Daemon threads, all named as the factory.
     * 
     * @param name the thread name
     */
    public TINEThreadFactory(String name) {
        this(name, false, true);
    }

    /**
     * @param name the thread name, or its prefix when numbered
     * @param numbered true to append a running number to each thread's name
     * @param daemon true for daemon threads, which do not keep the program alive
     */
    public TINEThreadFactory(String name, boolean numbered, boolean daemon) {
        this.name = name;
        this.numbered = numbered;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        int n = count.incrementAndGet();
        Thread t = new Thread(r, numbered ? name + "-" + n : name);
        t.setDaemon(daemon);
        return t;
    }
}
