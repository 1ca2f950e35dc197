/*
 * Runs submitted tasks one at a time, each on its own new thread, and gives up on a task when its
 * timeout passes. execute places a Worker in the queue and wakes the dispatcher thread, which
 * takes workers in order and blocks in startAndWait until the task finishes, times out or is
 * aborted. After a timeout the task is pinged and then aborted, but its thread is not stopped, so
 * it may keep running while the next task starts. The abort and remove methods share the
 * executor's lock with the dispatcher.
 */
package de.pellerio.tine.apps.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public final class TimeoutExecutor implements Executor {

	static class Worker implements Runnable {

		RunnableTask task;
		long timeout;
		Thread thread;
		boolean finished;
		boolean aborted;

		public Worker(RunnableTask t, long timeout) {
			this.task = t;
			this.timeout = timeout;
		}

		/**
		 * Catching every Throwable means finished is always set and the waiting dispatcher is
		 * always woken, even when the task fails.
		 */
		public void run() {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			synchronized (this) {
				finished = true;
				this.notifyAll();
			}
		}

		/**
		 * A worker aborted while still queued returns here without starting a thread. When the
		 * wait ends with the task neither done nor aborted, ping runs first and abort runs only if
		 * ping did not settle the task.
		 */
		public synchronized void startAndWait() {
			if (aborted)
				return;
			thread = new Thread(this, "TimeoutExecutor: " + task.getName());
			thread.start();
			try {
				// The lock is released while waiting. A timeout of 0 waits until notified; a wake-up
				// before the task ends or the time is up waits again.
				long end = System.currentTimeMillis() + timeout;
				for (long left = timeout; !finished && !aborted && (timeout == 0 || left > 0); left = end - System.currentTimeMillis())
					wait(timeout == 0 ? 0 : left);
			} catch (InterruptedException e) {
			}
			if (!task.isAborted() && !task.isDone()) {
				task.ping();
			}
			if (!task.isAborted() && !task.isDone()) {
				task.abort();
			}
		}

		/**
		 * notifyAll wakes startAndWait early. The thread is interrupted only on request and only
		 * if it has been started.
		 */
		public synchronized void abort(boolean interrupt) {
			aborted = true;
			task.abort();
			this.notifyAll();
			if (interrupt && thread != null)
				thread.interrupt();
		}

		public void abort() {
			abort(false);
		}
	}

	protected LinkedBlockingQueue<Worker> queue = new LinkedBlockingQueue<Worker>();
	protected Worker current;
	protected Thread executor;
	protected boolean shutdown = false;

	public TimeoutExecutor() {
		this("Main");
	}

	public TimeoutExecutor(String name) {
		executor = new Thread("TimeoutExecutor " + name) {
			@Override
			public void run() {
				try {
					while (!shutdown) {
						// Taken under this executor's lock, so abortAll finds the worker either
						// queued or current.
						synchronized (TimeoutExecutor.this) {
							while ((current = queue.poll()) == null)
								TimeoutExecutor.this.wait();
						}
						try {
							current.startAndWait();
						} catch (Exception e) {
							System.err.println("Unhandled exception: ");
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		executor.start();
	}

	public void execute(RunnableTask t, long timeout) {
		queue.offer(new Worker(t, timeout));
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * A plain Runnable gets a 60 second timeout. Its ping aborts it, so a timed-out Runnable is
	 * marked aborted.
	 */
	public void execute(final Runnable command) {
		execute(new RunnableTask() {
			boolean aborted = false;
			boolean done = false;

			public void run() {
				command.run();
				done = true;
			}

			public void ping() {
				abort();
			}

			public boolean isAborted() {
				return aborted;
			}

			public void abort() {
				aborted = true;
			}

			public boolean isDone() {
				return done;
			}

			public String getName() {
				return "TE: Task";
			}
		}, 60000);
	}

	/**
	 * Each queued worker is aborted as it is removed, so none of them will start; the current task
	 * is aborted as well.
	 */
	public synchronized void abortAll() {
		while (queue.size() > 0)
			queue.poll().abort();
		if (current != null)
			current.abort();
	}

	public synchronized void abortCurrent() {
		if (current != null)
			current.abort();
	}

	public synchronized void abortCurrent(Class<? extends Runnable> type) {
		if (current != null)
			if (type.isAssignableFrom(current.task.getClass()))
				current.abort();
	}

	/**
	 * Matching queued workers are dropped without calling abort on their tasks, and the running
	 * task is left alone.
	 */
	public synchronized void removeTasks(Class<? extends Runnable> type) {
		if (type == null)
			return;
		Worker[] t = queue.toArray(new Worker[queue.size()]);
		for (Worker o : t)
			if (o != null && o.task != null)
				if (type.isAssignableFrom(o.task.getClass()))
					queue.remove(o);
	}

	public void shutDown() {
		shutdown = true;
		abortAll();
		// The interrupt unblocks the dispatcher's wait for a task so its loop can end.
		if (executor != null)
			executor.interrupt();
	}
}
