package de.pellerio.tine.apps.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Executes runnable in sequential order but supports timeouts for long executing runnables.
 *
 */
public class TimeoutExecutor implements Executor {
	/**
	 * The worker that runs the executable task and 
	 * controls its timeout.
	 *
	 */
	class Worker implements Runnable {

		RunnableTask task;
		long timeout;
		Thread thread;
		boolean finished;
		boolean aborted;
		
		/**
		 * Creates a new worker with timeout.
		 * @param t
		 * @param timeout
		 */
		public Worker(RunnableTask t, long timeout) {
			this.task = t;
			this.timeout = timeout;
		}
		
		/**
		 * Handles the actual execution.
		 */
		@Override
		public void run() {
			try {
				task.run();
			} catch(Throwable e) {
				e.printStackTrace();
			}
			synchronized (this) {
				finished = true;
				notifyAll();
			}
		}

		/**
		 * Sync method that waits until timeout expires.
		 */
		public synchronized void startAndWait() {
			if(aborted) return;
			// The thread starts while this monitor is held. Its notifyAll can only run once wait
			// releases the monitor, so a fast task cannot be missed.
			thread = new Thread(this,"TimeoutExecutor: "+task.getName());
			thread.start();
			try {
				// Returns early when the task finishes or abort is called. A timeout of 0 waits
				// indefinitely.
				long end = System.currentTimeMillis() + timeout;
				long left = timeout;
				while(!finished && !aborted && (timeout == 0 || left > 0)) {
					wait(timeout == 0 ? 0 : left);
					left = end - System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// On timeout the task is pinged, then aborted if it is still running. Its thread is
			// not stopped, and the queue moves on.
			if(!task.isAborted() && !task.isDone()) task.ping();
			if(!task.isAborted() && !task.isDone()) task.abort();
		}
		
		/**
		 * Leaves the executor immediately and triggers the abort
		 * of the task.
		 * @param interrupt Calls interrupt on the executing thread.
		 */
		public synchronized void abort(boolean interrupt) {
			aborted = true;
			task.abort();
			notifyAll();
			if(interrupt && thread != null) thread.interrupt();
		}
		
		/**
		 * Calls abort without interruption.
		 */
		public void abort() {
			abort(false);
		}

	}
	
	
	protected LinkedBlockingQueue<Worker> queue = new LinkedBlockingQueue<Worker>();
	protected Worker current;
	
	protected Thread executor;
	protected boolean shutdown = false;
	
	/**
	 * Creates a new timeout executor.
	 */
	public TimeoutExecutor() {
		executor = new Thread("TimeoutExecutor Main") {
			@Override
			public void run() {
				try {
					// The flag is checked only between tasks. shutDown's interrupt ends a blocked
					// take through the catch below.
					while(!shutdown) {
						current = queue.take();
						try {
							current.startAndWait();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		executor.start();
	}

	/**
	 * Offers the runnables and lets them execute by the single main thread.
	 * @param t
	 * @param timeout
	 */
	public void execute(RunnableTask t, long timeout) {
		queue.offer(new Worker(t, timeout));
	}
	
	@Override
	public void execute(final Runnable command) {
		// Default timeout is 60 s (60*1000 ms).
		execute(new RunnableTask() {
			boolean aborted = false;
			boolean done = false;
			
			@Override
			public void run() {
				command.run();
				// Stays false if the command throws.
				done = true;
			}
			
			@Override
			public void ping() {
				abort();
			}
			
			@Override
			public boolean isAborted() {
				return aborted;
			}
			
			@Override
			public void abort() {
				aborted = true;
			}
			
			@Override
			public boolean isDone() {
				return done;
			}
			
			@Override
			public String getName() {
				return "TE: Task";
			}
		},60*1000);
	}
	
	/**
	 * Abort leaves the running runnable tasks and clears the queue.
	 */
	public synchronized void abortAll() {
		Worker w;
		while((w = queue.poll()) != null) w.abort();
		// The queue is drained first so the main loop cannot pick up a queued task once the
		// current one is released.
		if(current != null) current.abort();
	}

	/**
	 * Leaves the current task. Does not clear the queue.
	 */
	public synchronized void abortCurrent() {
		if(current != null) current.abort();
	}

	/**
	 * Leaves the current task if it is the given type.
	 */
	public synchronized void abortCurrent(Class<? extends Runnable> type) {
		// Tests the RunnableTask's class, so commands given to execute(Runnable) are matched as
		// the anonymous wrapper, not as their own class.
		if(current != null && type.isAssignableFrom(current.task.getClass())) current.abort();
	}

	/**
	 * Removes all queued tasks of the given type.
	 * @param type
	 */
	public synchronized void removeTasks(Class<? extends Runnable> type) {
		// Works on a snapshot array, so removing during the loop is permitted.
		Object[] tasks = queue.toArray();
		for(Object o : tasks) 
			if(type.isAssignableFrom(((Worker) o).task.getClass())) queue.remove(o);
	}

	/**
	 * Shuts the queue down. 
	 * Sets the stop flag, cancels remaining tasks, aborts the current task, sends interrupt
	 * to the thread.
	 */
	public void shutDown() {
		this.shutdown = true;
		abortAll();
		if(executor != null) executor.interrupt();
	}
}
