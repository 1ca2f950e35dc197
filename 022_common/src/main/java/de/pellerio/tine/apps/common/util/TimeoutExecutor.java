/*
 * Runs submitted tasks one at a time, each on its own thread, with a time limit per task. A single
 * main thread, started by the constructor, takes Workers from the queue in submission order and
 * calls startAndWait. That call starts the task thread and blocks until the task signals
 * completion, the timeout passes, or an abort wakes it; an unfinished task is then pinged and, if
 * still unfinished, aborted. The abort methods and shutDown act on the queued Workers and on
 * current, the Worker the main thread last took.
 */
package de.pellerio.tine.apps.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * TimeoutExecutor for TINE applications
 * 
 */
public final class TimeoutExecutor implements Executor {

	// THE WORKER
	static class Worker implements Runnable {

		RunnableTask task;
		long timeout;

		Thread thread;

		public Worker(RunnableTask t, long timeout) {
			this.task = t;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			try {
				this.task.run();
			}
			catch (Throwable ex) {
				ex.printStackTrace();
			}
			synchronized (this) {
				this.notifyAll();
			}
		}

		public synchronized void startAndWait() {
			// The thread starts while this monitor is held, so its notifyAll in run cannot happen
			// until wait below releases the lock; a fast task therefore cannot signal before the
			// wait begins.
			this.thread = new Thread(this, "TimeoutExecutor: " + this.task.getName());
			this.thread.start();
			try {
				// A timeout of 0 makes wait block until notified, with no time limit.
				this.wait(this.timeout);
			}
			catch (InterruptedException ex) {}

			// The task gets one chance through ping to react before abort; the second check skips
			// abort if ping finished or aborted it.
			if (!this.task.isAborted() && !this.task.isDone()) {
				this.task.ping();
			}

			if (!this.task.isAborted() && !this.task.isDone()) {
				this.task.abort();
			}
		}

		public synchronized void abort(boolean interrupt) {
			this.task.abort();
			// Wakes startAndWait early if it is waiting on this Worker.
			this.notifyAll();
			if (interrupt && this.thread != null) {
				this.thread.interrupt();
			}
		}

		public void abort() {
			this.abort(false);
		}

	}

	protected LinkedBlockingQueue<Worker> queue;
	protected Worker current;
	protected Thread executor;
	protected boolean shutdown;

	public TimeoutExecutor() {
		this.queue = new LinkedBlockingQueue<Worker>();
		this.shutdown = false;

		this.executor = new Thread("TimeoutExecutor Main") {
			@Override
			public void run() {
				try {
					while (!TimeoutExecutor.this.shutdown) {
						// take blocks while the queue is empty; the interrupt from shutDown makes
						// it throw, and the outer catch ends the loop.
						TimeoutExecutor.this.current = TimeoutExecutor.this.queue.take();
						try {
							TimeoutExecutor.this.current.startAndWait();
						}
						catch (RuntimeException ex) {
							ex.printStackTrace();
						}
					}
				}
				catch (Exception ex) {};
			}
		};
		this.executor.start();
	}

	/**
	 * Execute the task with a certain timeout
	 * 
	 * @param t
	 * @param timeout
	 */
	public void execute(RunnableTask t, long timeout) {
		this.queue.offer(new Worker(t, timeout));
	}

	@Override
	public void execute(final Runnable command) {
		// The command gets a 60000 ms limit; done is set only if it returns normally, and ping
		// just sets the aborted flag, so startAndWait then skips its abort call.
		this.execute(new RunnableTask() {
			boolean aborted = false;
			boolean done = false;

			@Override
			public void run() {
				command.run();
				this.done = true;
			}

			@Override
			public void ping() {
				this.abort();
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

			@Override
			public String getName() {
				return "TE: Task";
			}
		}, 60000);
	}

	/**
	 * Abort all tasks
	 */
	public synchronized void abortAll() {
		Worker w;
		// Drained workers are aborted and never run, because the main thread can no longer take
		// them.
		while ((w = this.queue.poll()) != null) {
			w.abort();
		}
		if (this.current != null) {
			this.current.abort();
		}

	}

	/**
	 * Abort the current task
	 */
	public synchronized void abortCurrent() {
		if (this.current != null) {
			this.current.abort();
		}
	}

	/**
	 * Abort the current task if the running task is from type
	 * 
	 * @param type
	 */
	public synchronized void abortCurrent(Class<? extends Runnable> type) {
		if (this.current != null) {
			if (type.isAssignableFrom(this.current.task.getClass())) {
				this.current.abort();
			}
		}
	}

	/**
	 * Remove all tasks of certain type from the queue
	 * 
	 * @param type
	 */
	public synchronized void removeTasks(Class<? extends Runnable> type) {
		// Iterating a snapshot lets entries be removed from the queue inside the loop.
		Object[] t = this.queue.toArray();
		for (Object o : t) {
			// Matching uses the task's runtime class, so commands given to execute(Runnable) match
			// the anonymous wrapper class, not the command's own class.
			if (type.isAssignableFrom(((Worker) o).task.getClass())) {
				this.queue.remove(o);
			}
		}
	}

	/**
	 * Shutdown the queue
	 */
	public void shutDown() {
		this.shutdown = true;
		this.abortAll();
		if (this.executor != null) {
			this.executor.interrupt();
		}
	}
}
