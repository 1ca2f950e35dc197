/*
 * Checks a single TimeoutExecutor with a scripted RunnableTask that sleeps in 5 ms steps until its
 * duration ends or it is aborted, and that counts pings. Each test submits tasks with
 * execute(task, timeout), then watches the task's latches and volatile flags from the test thread.
 * The last two tests cover the argument helpers in Utilities: argsToParameters lays key=value
 * arguments over defaults, and makeArgs rejoins words that were split at spaces.
 */
package de.pellerio.tine.apps.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The timeout executor of the engines (one task at a time, each with its own timeout) and the
 * parsing of the programs' key=value arguments.
 */
public class CommonTimeoutExecutorTest {

	/**
	 * JUnit builds a new test instance for each method, so every test gets its own executor;
	 * stop() shuts it down afterwards.
	 */
	private TimeoutExecutor executor = new TimeoutExecutor("test");

	@After
	public void stop() {
		executor.shutDown();
	}

	/**
	 * A task that answers a ping by finishing; it counts pings and aborts.
	 */
	private static class Task implements RunnableTask {
		final long duration;
		/**
		 * started is released as run() begins and finished as it returns, however it ended, so the
		 * tests await these instead of sleeping blindly.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		/**
		 * These are volatile because the executor's threads write them while the test thread reads
		 * them.
		 */
		volatile boolean done, aborted;
		volatile int pings;

		Task(long duration) {
			this.duration = duration;
		}

		@Override
		public void run() {
			started.countDown();
			// Polling every 5 ms means an abort() from another thread ends the run within one
			// step; an interrupt also ends it.
			long end = System.currentTimeMillis() + duration;
			while (!aborted && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					break;
				}
			}
			// done stays false only when the run ended by abort, so isDone() tells the two apart;
			// an interrupt without abort still counts as done.
			done = !aborted;
			finished.countDown();
		}

		@Override
		public boolean isDone() {
			return done;
		}

		@Override
		public void abort() {
			aborted = true;
		}

		@Override
		public boolean isAborted() {
			return aborted;
		}

		@Override
		public void ping() {
			pings++;
		}
	}

	@Test(timeout = 10000)
	public void aTaskWithinItsTimeoutIsNeitherPingedNorAborted() throws Exception {
		Task t = new Task(20);
		executor.execute(t, 2000);
		assertTrue(t.finished.await(5, TimeUnit.SECONDS));
		// The test waits past the end of run() so that a late ping or abort from the executor
		// would still show in the asserts below.
		Thread.sleep(50);
		assertTrue(t.isDone());
		assertEquals(0, t.pings);
		assertFalse(t.isAborted());
	}

	@Test(timeout = 10000)
	public void anOverdueTaskIsPingedThenAbortedAndTheNextOneRuns() throws Exception {
		Task slow = new Task(5000);
		Task next = new Task(10);
		// slow would need 5000 ms but gets 100; next is queued behind it, so next finishing shows
		// the executor moved on after dealing with slow.
		executor.execute(slow, 100);
		executor.execute(next, 2000);
		assertTrue(next.finished.await(5, TimeUnit.SECONDS));
		assertEquals(1, slow.pings);
		assertTrue(slow.isAborted());
		assertFalse(slow.isDone());
		assertTrue(next.isDone());
	}

	@Test(timeout = 10000)
	public void removedTasksOfATypeNeverRun() throws Exception {
		Task running = new Task(300);
		// A local subclass gives the task a class of its own, so removeTasks(Ping.class) can
		// select it while last, a plain Task, stays queued.
		class Ping extends Task {
			Ping() {
				super(0);
			}
		}
		Ping ping = new Ping();
		Task last = new Task(0);
		executor.execute(running, 2000);
		// Waiting for running to start means ping and last are both queued behind a task already
		// under way when removeTasks is called.
		assertTrue(running.started.await(5, TimeUnit.SECONDS));
		executor.execute(ping, 2000);
		executor.execute(last, 2000);
		executor.removeTasks(Ping.class);
		assertTrue(last.finished.await(5, TimeUnit.SECONDS));
		// A count still at 1 means ping's run() never began.
		assertEquals(1, ping.started.getCount());
	}

	@Test
	public void argumentsAreSplitAtTheFirstEqualsSignAndOverrideTheDefaults() {
		Properties defaults = new Properties();
		defaults.put("av.machine", "TEST");
		defaults.put("tv.showGrid", "false");
		// "title=a=b" splits at its first '=' only, "verbose" without '=' maps to the empty
		// string, and tv.showGrid, which is not given, keeps its default.
		Properties p = Utilities.argsToParameters(new String[] { "av.machine=PETRA", "title=a=b", "verbose" }, defaults);
		assertEquals("PETRA", p.getProperty("av.machine"));
		assertEquals("false", p.getProperty("tv.showGrid"));
		assertEquals("a=b", p.getProperty("title"));
		assertEquals("", p.getProperty("verbose"));
		// Null arguments with null defaults give an empty Properties rather than an exception.
		assertTrue(Utilities.argsToParameters(null, null).isEmpty());
	}

	@Test
	public void wordsWithoutEqualsSignJoinThePrecedingArgument() {
		// "Plot" has no '=' and follows "title=My", so it is appended after a space; "verbose"
		// stays alone because nothing precedes it.
		assertArrayEquals(new String[] { "verbose", "title=My Plot", "x=1" },
				Utilities.makeArgs(new String[] { "verbose", "title=My", "Plot", "x=1" }));
	}
}
