package de.pellerio.tine.apps.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Work queue of a single worker: a task that implements {@link RunnableWithID} dismisses the
 * tasks with the same ID that still wait in the queue, so only the latest request for one thing
 * (one channel's history, one chart's data) is run. Other tasks queue as usual. A full queue
 * refuses new tasks.
 */
public class DismissableIDBlockingQueue extends ArrayBlockingQueue<Runnable> {

	private static final long serialVersionUID = 1L;

	public DismissableIDBlockingQueue(int capacity, boolean fair) {
		super(capacity, fair);
	}

	private void dismiss(Runnable r) {
		if (r instanceof RunnableWithID) {
			int id = ((RunnableWithID) r).getID();
			removeIf(q -> q instanceof RunnableWithID && ((RunnableWithID) q).getID() == id);
		}
	}

	@Override
	public synchronized boolean offer(Runnable r) {
		dismiss(r);
		return super.offer(r);
	}

	@Override
	public boolean offer(Runnable r, long timeout, TimeUnit unit) throws InterruptedException {
		synchronized (this) {
			dismiss(r);
		}
		return super.offer(r, timeout, unit);
	}

	@Override
	public void put(Runnable r) throws InterruptedException {
		synchronized (this) {
			dismiss(r);
		}
		super.put(r);
	}
}
