package de.pellerio.acop.displayers.tools;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A bounded work queue for executors whose queued tasks may be dismissed. When the queue is full
 * a new element is refused (the executor hands it to its rejection handler), or, when the queue
 * dismisses the oldest, the oldest waiting element is dropped and the new one is queued, so the
 * latest request always runs.
 * 
 * @param <E> the element type
 */
public class DismissableBlockingQueue<E> extends ArrayBlockingQueue<E> {

    private static final long serialVersionUID = 1L;

    private final boolean dismissOldest;

    public DismissableBlockingQueue(int capacity) {
        this(capacity, false);
    }

    /**
     * @param capacity the number of waiting elements
     * @param dismissOldest true to drop the oldest waiting element when a new one comes to a full
     *            queue; false to refuse the new one
     */
    public DismissableBlockingQueue(int capacity, boolean dismissOldest) {
        super(capacity);
        this.dismissOldest = dismissOldest;
    }

    @Override
    public synchronized boolean offer(E e) {
        if (super.offer(e)) {
            return true;
        }
        if (!dismissOldest) {
            return false;
        }
        poll();
        return super.offer(e);
    }
}
