package de.pellerio.tine.apps.scopetraceview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.ScopeTraceViewer;
import de.pellerio.tine.client.StandInForTests;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The scope trace viewer shows a live trace of the stand-in on the x axis its header gives, and
 * the server's average of that trace.
 */
public class ScopeTraceViewerJobTest {

	@Test(timeout = 40000)
	public void viewerShowsTheLiveTraceAndItsAverage() throws Exception {
		StandInForTests.start();
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("stv").toString());
		AtomicReference<ScopeTraceViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ScopeTraceViewer(new String[] { "-C-T/TEST/SineScope/Scope0/Sine" })));
		try {
			ScopeTraceEngine engine = frame.get().getEngine();
			while (engine.getTraceChannels().length == 0 || engine.getTraceChannels()[0].getVisibleData()[0].length == 0)
				Thread.sleep(50);
			TraceChannel channel = engine.getTraceChannels()[0];
			assertEquals("Sine", channel.getConnectionParameters().getDeviceProperty());
			assertTrue(channel.isAverageSupported());
			// the x axis comes from Sine.XAXIS, once the header loader has it
			while (channel.getVisibleData()[0][1023] != 1023.0)
				Thread.sleep(50);
			assertEquals(1024, channel.getVisibleData()[1].length);

			channel.setAverageEnabled(true);
			while (channel.getVisibleAverageData() == null)
				Thread.sleep(50);
			double[][] average = channel.getVisibleAverageData();
			assertEquals(1023.0, average[0][1023], 0);
			double max = 0;
			for (double v : average[1])
				max = Math.max(max, Math.abs(v));
			// the stand-in's sine has an amplitude of 256 V
			assertTrue("average " + max, max > 100 && max < 400);
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}
}
