package de.pellerio.tine.apps.common.util;

/**
 * A task that TimeoutExecutor can check for completion, ping once on timeout and abort.
 */
public interface RunnableTask extends Runnable {

	boolean isDone();

	void abort();

	boolean isAborted();

	void ping();

	/**
	 * The name TimeoutExecutor reports the task under; by default the task's class name.
	 */
	default String getName() {
		return getClass().getSimpleName();
	}

}
