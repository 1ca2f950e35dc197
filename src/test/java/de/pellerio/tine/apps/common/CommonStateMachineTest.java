/*
 * Tests StateMachine, which tells its listeners about each state set, and
 * DismissableIDBlockingQueue, which replaces a waiting request when a newer one with the same ID
 * arrives. The queue test blocks the single worker of a ThreadPoolExecutor, queues several
 * requests, then releases the worker and checks which requests ran and in what order.
 */
package de.pellerio.tine.apps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The engines' state machine and their dismissable work queue: which state changes reach the
 * listeners, and which queued requests are dropped for a newer one.
 */
public class CommonStateMachineTest {

	@Test
	public void listenersSeeEachNewStateButNotTheSameOneAgain() {
		StateMachine machine = new StateMachine();
		List<State> seen = new ArrayList<>();
		StateMachineListener l = e -> seen.add(e.getState());
		machine.addStateMachineListener(l);

		State loading = new State(State.ApplicationState.LOADING_DATA, "Loading data.");
		machine.setState(loading);
		// The same instance set again reaches no listener, so seen gets only one entry for these
		// two calls.
		machine.setState(loading);
		// A state built from the same values is a new state and is told again.
		machine.setState(State.ApplicationState.LOADING_DATA, "Loading data.");
		machine.setState(State.ApplicationState.NORMAL, "Error while loading.", true);
		machine.removeStateMachineListener(l);
		// The state is still set after the listener is removed, but it is not recorded, so seen
		// holds three states.
		machine.setState(State.ApplicationState.NORMAL, "Unheard.");

		assertEquals(3, seen.size());
		assertSame(loading, seen.get(0));
		assertEquals(State.ApplicationState.LOADING_DATA, seen.get(1).getMachineState());
		assertTrue(seen.get(2).isError());
		assertEquals("Unheard.", machine.getState().getMessage());
	}

	private static class Request implements RunnableWithID {
		private final int id;
		private final String name;
		private final List<String> ran;

		Request(int id, String name, List<String> ran) {
			this.id = id;
			this.name = name;
			this.ran = ran;
		}

		@Override
		public int getID() {
			return id;
		}

		@Override
		public void run() {
			// The worker thread appends here, and the test reads the list only after the executor
			// has terminated.
			synchronized (ran) {
				ran.add(name);
			}
		}
	}

	@Test(timeout = 10000)
	public void aNewerRequestWithTheSameIdDismissesTheWaitingOne() throws Exception {
		CountDownLatch busy = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		List<String> ran = new ArrayList<>();
		// One worker means every task waits in the dismissable queue until the blocker below ends.
		ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.NANOSECONDS, new DismissableIDBlockingQueue(1000, true));
		executor.execute(() -> {
			busy.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		// Waits until the blocker is running, so it is not in the queue with the requests.
		busy.await();
		executor.execute(new Request(1, "channel 1, first span", ran));
		executor.execute(new Request(2, "channel 2", ran));
		// This dismisses the waiting first span. As the expected order shows, the second span runs
		// after channel 2, not in the first span's place.
		executor.execute(new Request(1, "channel 1, second span", ran));
		// A plain Runnable has no ID and is never dismissed.
		executor.execute(() -> ran.add("plain task"));
		release.countDown();
		executor.shutdown();
		// shutdown lets the queued tasks run, and awaitTermination waits for all of them.
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

		assertEquals(List.of("channel 2", "channel 1, second span", "plain task"), ran);
	}
}
