package de.pellerio.tine.apps.operationhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.OperationHistory;
import de.pellerio.tine.apps.OperationHistoryViewer;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The two operation-history frames started on TEST of the stand-in: the older frame lists the
 * contexts and loads the overview it is started with, the viewer shows the availability and the
 * current state.
 */
public class OperationHistoryFramesTest {

	/** The text of the first label under c whose text starts with prefix, or null. */
	private static String label(Component c, String prefix) {
		if (c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().startsWith(prefix)) {
			return ((JLabel) c).getText();
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				String s = label(child, prefix);
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	/** Waits until the frame shows a label prefix followed by what matches the pattern. */
	private static void waitForLabel(Frame frame, String prefix, String pattern) throws InterruptedException {
		String s = label(frame, prefix);
		while (s == null || !s.substring(prefix.length()).matches(pattern)) {
			Thread.sleep(200);
			s = label(frame, prefix);
		}
	}

	@Test(timeout = 60000)
	public void olderFrameListsTheContextsAndShowsTheAvailability() throws Exception {
		StandInForTests.start();
		OperationHistory[] frame = new OperationHistory[1];
		// context and overview by position
		SwingUtilities.invokeAndWait(() -> frame[0] = new OperationHistory(new String[] { "TEST", "Sine Demo" }));
		OperationHistoryEngine engine = frame[0].getEngine();
		while (engine.getSelectedInfo() == null) {
			Thread.sleep(200);
		}
		assertTrue(Arrays.asList(engine.getAvailableContexts()).contains("TEST"));
		waitForLabel(frame[0], "Availability: ", "[0-9.]+ %");
		assertEquals("Sine Demo", engine.getSelectedInfo().getName());
		// another context chosen in the combo lists its own overviews: PETRA has none
		SwingUtilities.invokeAndWait(() -> engine.setSelectedContext("PETRA"));
		for (int i = 0; i < 50 && engine.getOperationInfos().length > 0; i++) {
			Thread.sleep(200);
		}
		assertEquals(0, engine.getOperationInfos().length);
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}

	@Test(timeout = 60000)
	public void viewerShowsTheAvailabilityAndTheCurrentState() throws Exception {
		StandInForTests.start();
		OperationHistoryViewer[] frame = new OperationHistoryViewer[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new OperationHistoryViewer(new String[] { "ohv.context=TEST", "ohv.configuration=TEST Overview" }));
		waitForLabel(frame[0], "Availability: ", "[0-9.]+ %");
		// the profile of the procedure the STATE server declares now
		waitForLabel(frame[0], "Current State: ", "User run|Standby|Machine studies|Problems");
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}
}
