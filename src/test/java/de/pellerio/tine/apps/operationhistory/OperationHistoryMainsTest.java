package de.pellerio.tine.apps.operationhistory;

import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The development starts of the operationhistory package: the correction dialogs open on the
 * configurations of TEST their mains name, the console mains print what they read.
 */
public class OperationHistoryMainsTest {

	/** An engine as the dialogs' mains prepare it, once the configuration is loaded. */
	private static OperationHistoryEngine engine(String info) throws InterruptedException {
		OperationHistoryEngine engine = new OperationHistoryEngine(new JFrame());
		engine.setSelectedContext("TEST");
		engine.setSelectedInfo(info);
		while (engine.getSelectedInfo() == null) {
			Thread.sleep(100);
		}
		return engine;
	}

	@Test(timeout = 30000)
	public void theCorrectionDialogsOpenOnTheirConfigurations() throws Exception {
		StandInForTests.start();
		OperationHistoryEngine states = engine("Sample Operation");
		// the dialog offers the states of the configuration's procedures as destinations
		SwingUtilities.invokeAndWait(() -> new CorrectionDialog(new JPanel(), states).dispose());
		OperationHistoryEngine systems = engine("Sine Demo");
		SwingUtilities.invokeAndWait(() -> new AvailabilityCorrectionsDialog(new JPanel(), systems).dispose());
	}

	@Test(timeout = 30000)
	public void theConsoleMainsPrintWhatTheyRead() throws Exception {
		String profiles = StandInForTests.run(OperationHistoryConfigurationLoader.class, 20000, "]");
		assertTrue(profiles, profiles.contains("profileName: Vacuum failure") && profiles.contains("TEST"));
		// DESY2's declared states of May 2017: none recorded
		String states = StandInForTests.run(CorrectionsHandler.class, 20000, "I give you");
		assertTrue(states, states.contains("I have this many points: 0"));
	}
}
