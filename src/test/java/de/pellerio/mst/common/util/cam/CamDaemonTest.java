/*
 * Starts an application called "sleeper" (sleep 60, app id 7) on this host's daemon and waits
 * until the monitor lists it with a live process id. It then sets a window geometry through a
 * DaemonAppController and polls until the geometry is reported back. Finally it kills the
 * application and checks that both the listing and the process are gone.
 */
package de.pellerio.mst.common.util.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * CAM's daemon controller against the console daemon of this host (the stand-in's): an application
 * started there is listed with its process, its window geometry is kept, and killing it through
 * its controller ends the process.
 */
public class CamDaemonTest {

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms, at most 150 times (15 s), then fails unless the condition finally
		// holds.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Application listed(String host) {
		// Finds the application by its id 7 among those the monitor lists for the host; null means
		// it is not listed.
		for (Application a : DaemonMonitor.getInstance().getControlledApplications(host)) {
			if (a.getAppId() == 7) {
				return a;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void anApplicationStartedOnADaemonIsListedMovedAndKilled() throws Exception {
		StandInForTests.start();
		String host = CAMMainForm.HOSTNAME;
		DaemonMonitor.getInstance().startMonitoring(host);

		Application app = new Application();
		app.setProcessName("sleeper");
		app.setPath("sleep");
		app.setParameters("60");
		app.setAppId(7);
		DaemonMonitor.getInstance().startApplication(host, app);
		waitFor(() -> listed(host) != null);
		long pid = listed(host).getPid();
		assertTrue(ProcessHandle.of(pid).get().isAlive());

		DaemonAppController controller = new DaemonAppController("sleep_7", host, 7);
		FrameGeometry fg = new FrameGeometry("sleeper");
		fg.setBounds(10, 20, 300, 200);
		controller.setFrameGeometry(null, fg);
		// Polls because the geometry comes back asynchronously; it counts as applied only once
		// exactly one frame is reported with x = 10.
		waitFor(() -> controller.getFramesGeometry().length == 1 && controller.getFramesGeometry()[0].x == 10);
		assertEquals(200, controller.getFramesGeometry()[0].height);

		assertTrue(controller.kill());
		waitFor(() -> listed(host) == null);
		// The process may already be gone, in which case ProcessHandle.of is empty and that counts
		// as not alive.
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
	}
}
