package de.pellerio.tine.apps.common;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import de.pellerio.tine.apps.common.util.RunnableTask;

/**
 * Runs queued tasks one at a time from a single background thread. Each task runs on its own
 * thread under a time limit in milliseconds. When the limit passes, the task is pinged and then
 * aborted.
 */
public class TimeoutExecutor implements Executor {

	class Worker implements Runnable {

		RunnableTask task;

		long timeout;

		Thread thread;

		public Worker(RunnableTask task, long timeout) {
			this.task = task;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			try {
				this.task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				synchronized (this) {
					notifyAll();
				}
			}
		}

		/**
		 * Blocking method that starts a task and waits for timeout or interruption of
		 * this worker.
		 */
		public synchronized void startAndWait() {
			this.thread = new Thread(this);
			this.thread.start();
			try {
				// Returns early when the task ends or abort notifies. Waiting releases this
				// monitor, which lets abort(boolean) enter meanwhile.
				wait(this.timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// After the wait, a task that is neither done nor aborted gets exactly one ping. If it
			// is still running after the ping, it is aborted. The executor then moves on without
			// waiting for the task thread.
			if (!this.task.isAborted() && !this.task.isDone()) {
				this.task.ping();
			}
			if (!this.task.isAborted() && !this.task.isDone()) {
				this.task.abort();
			}
		}

		/**
		 * Interrupts the work and aborts the task if it's still running
		 *
		 * @param immediateInterrupt
		 *            if true the thread executing this work would be interrupted
		 *            immediately else the task would be notified and the thread would
		 *            terminate as soon as the task ends
		 */
		public synchronized void abort(boolean immediateInterrupt) {
			this.task.abort();
			notifyAll();
			if (immediateInterrupt && this.thread != null) {
				this.thread.interrupt();
			}
		}

		public void abort() {
			abort(false);
		}

	}

	LinkedBlockingQueue<Worker> queue = new LinkedBlockingQueue<TimeoutExecutor.Worker>();

	Worker current;

	Thread executor;

	boolean shutdown = false;

	public TimeoutExecutor() {
		this.executor = new Thread("TimeoutExecutor") {
			@Override
			public void run() {
				try {
					while (!TimeoutExecutor.this.shutdown) {
						Worker w;
						synchronized (TimeoutExecutor.this) {
							while ((w = TimeoutExecutor.this.queue.poll()) == null) {
								TimeoutExecutor.this.wait();
							}
							TimeoutExecutor.this.current = w;
						}
						if (!w.task.isAborted()) {
							try {
								w.startAndWait();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		this.executor.setDaemon(true);
		this.executor.start();
	}

	public void execute(RunnableTask task, long timeout) {
		// The queue is unbounded, so offer always accepts the worker.
		this.queue.offer(new Worker(task, timeout));
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Plain Runnables get a 60 second limit (60 * 1000 ms). Their ping aborts at once, but that
	 * only sets a flag, so the command itself keeps running.
	 */
	public void execute(final Runnable command) {
		execute(new RunnableTask() {

			boolean aborted = false;

			boolean done = false;

			@Override
			public void run() {
				command.run();
				this.done = true;
			}

			@Override
			public void ping() {
				abort();
			}

			@Override
			public boolean isAborted() {
				return this.aborted;
			}

			@Override
			public void abort() {
				this.aborted = true;
			}

			@Override
			public boolean isDone() {
				return this.done;
			}
		}, 60 * 1000);
	}

	/**
	 * Removes all tasks from queue and aborts current
	 */
	public synchronized void abortAll() {
		// Queued workers have no thread yet. Aborting them only flags their tasks, and removing
		// them means they never start.
		while (this.queue.size() > 0) {
			Worker w = this.queue.poll();
			w.abort();
		}
		if (this.current != null) {
			this.current.abort();
		}
	}

	/**
	 * Aborts the current only
	 */
	public synchronized void abortCurrent() {
		if (this.current != null) {
			this.current.abort();
		}
	}

	/**
	 * Aborts the current task only if it is an instance of the given type.
	 */
	public synchronized void abortCurrent(Class<? extends Runnable> type) {
		if (this.current != null) {
			if (type.isAssignableFrom(this.current.task.getClass())) {
				this.current.abort();
			}
		}
	}

	/**
	 * Removes tasks from the queue without aborting their execution
	 */
	public synchronized void removeTasks(Class<? extends Runnable> type) {
		// Works on a snapshot, so tasks queued during the loop are not removed.
		Object[] t = this.queue.toArray();
		for (Object o : t) {
			if (type.isAssignableFrom(((Worker) o).task.getClass())) {
				this.queue.remove(o);
			}
		}
	}

}
