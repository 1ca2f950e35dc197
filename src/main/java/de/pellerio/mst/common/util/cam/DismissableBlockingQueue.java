package de.pellerio.mst.common.util.cam;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded task queue that never refuses a task: when it is full, the oldest waiting task is
 * dismissed, so only the newest requests (e.g. daemon checks) wait.
 */
public class DismissableBlockingQueue extends LinkedBlockingQueue<Runnable> {

	private static final long serialVersionUID = 1L;

	public DismissableBlockingQueue(int capacity) {
		super(capacity);
	}

	@Override
	public synchronized boolean offer(Runnable r) {
		while (!super.offer(r)) {
			poll();
		}
		return true;
	}
}
