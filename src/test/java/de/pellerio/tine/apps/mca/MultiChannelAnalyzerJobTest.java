package de.pellerio.tine.apps.mca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.MultiChannelAnalyzer;
import de.pellerio.tine.client.StandInForTests;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The multi-channel analyzer shows the live values of the devices of the machine's first
 * configuration, and its overview browsing offers the machine's properties and their devices.
 */
public class MultiChannelAnalyzerJobTest {

	@Test(timeout = 40000)
	public void analyzerShowsTheDevicesOfAConfigurationAndBrowsesTheOverview() throws Exception {
		StandInForTests.start();
		AtomicReference<MultiChannelAnalyzer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new MultiChannelAnalyzer(
				new String[] { "mca.machine=TEST", "lookAndFeel=default" })));
		try {
			MCAEngine engine = frame.get().getEngine();
			while (engine.getSelectedMainChannel() == null || engine.getSelectedMainChannel().getArrayData() == null
					|| engine.getSelectedMainChannel().getArrayData().length == 0
					|| !(engine.getSelectedMainChannel().getArrayData()[0] > 0))
				Thread.sleep(100);
			assertEquals(4, engine.getSelectedMainChannel().getArrayData().length);

			MCASelector selector = engine.getSelector();
			SwingUtilities.invokeAndWait(() -> selector.setOverviewSelectedContext("TEST"));
			while (selector.getOverviewSelectedDevice() == null)
				Thread.sleep(100);
			assertEquals("SineServer", selector.getOverviewSelectedServer());
			assertTrue(selector.getOverviewSelectedDevice(), selector.getOverviewSelectedDevice().startsWith("SineGen"));
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}
}
