package de.pellerio.tine.apps.fecrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.fecrc.impl.DefaultController;
import de.pellerio.tine.apps.fecrc.wdog.ProcessController;
import de.pellerio.tine.apps.fecstats.FecstatsEngine;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FEC remote control's watchdog control (ping, stop, restart of a FEC's process through the
 * watchdog of its host) and the FEC statistics viewer's server list, against the stand-in.
 */
public class FecRemoteControlJobsTest {

	@BeforeClass
	public static void standIn() throws Exception {
		StandInForTests.start();
	}

	private static int read(String device, String property) {
		int[] v = new int[1];
		assertEquals(0, new TLink(device, property, new TDataType(v), null, (short) 1).executeAndClose(2000));
		return v[0];
	}

	@Test
	public void pingStopAndRestartThroughTheWatchdog() throws Exception {
		assertTrue(ProcessController.isWatchdog("SERVICE", "WD_LOCALHOST", null));
		DefaultController c = new DefaultController();
		assertTrue(c.ping("UNIX", "TEST", "SineServer", "127.0.0.1", "localhost").isSuccessful);

		assertEquals(0, new TLink("/SERVICE/WD_LOCALHOST/SINEFEC", "Stop", null, null, (short) 2).executeAndClose(2000));
		Controller.Message m = c.ping("UNIX", "TEST", "SineServer", "127.0.0.1", "localhost");
		assertFalse(m.isSuccessful);
		assertTrue(m.daemonError, m.daemonError.contains("not running"));

		int starts = read("/SERVICE/WD_LOCALHOST/SINEFEC", "NStartedByWD");
		assertEquals(0, ProcessController.restartProcess("SERVICE", "WD_LOCALHOST", "SINEFEC"));
		assertEquals(starts + 1, read("/SERVICE/WD_LOCALHOST/SINEFEC", "NStartedByWD"));
		assertTrue(c.ping("UNIX", "TEST", "SineServer", "127.0.0.1", "localhost").isSuccessful);
		// the watchdog knows no such process
		assertTrue(ProcessController.restartProcess("SERVICE", "WD_LOCALHOST", "NOFEC") != 0);
	}

	@Test(timeout = 20000)
	public void statisticsViewerListsTheServersOfEachFec() throws Exception {
		FecstatsEngine engine = new FecstatsEngine(null);
		engine.setSelectedContext("TEST");
		while (engine.getServersForFEC("SINEFEC").length == 0) {
			Thread.sleep(100);
		}
		assertTrue(Arrays.asList(engine.getServersForFEC("SINEFEC")).contains("SineServer"));
		assertEquals("CALFEC", engine.getFECForServer("Calendar"));
	}
}
