package de.pellerio.tine.apps.oheditor;

import static org.junit.Assert.assertEquals;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Color;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JDialog;

import org.junit.Test;

/**
 * The operation-history database manager loads a configuration of TEST, changes the colour of a
 * slice and writes it: the stand-in's operation history then holds the new colour.
 */
public class OperationHistoryDatabaseManagerJobsTest {

	@Test(timeout = 30000)
	public void aSliceColourIsWrittenToTheOperationHistory() throws Exception {
		StandInForTests.start();
		OHEditorService service = new OHEditorService(null);
		service.setSelectedContext("TEST");
		while (!Arrays.asList(service.getConfigNames()).contains("Sine Demo")) {
			Thread.sleep(100);
		}
		service.setSelectedConfigName("Sine Demo");
		while (service.getProfiles().length == 0) {
			Thread.sleep(100);
		}
		OperationHistoryProfile slice = service.getProfiles()[0];
		assertEquals("User run", slice.getProfileName());
		slice.setColor(Color.orange);
		service.storeAllData();
		// "Changes successfully saved": confirmed by closing the message
		boolean closed = false;
		while (!closed) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					w.dispose();
					closed = true;
				}
			}
		}
		// the colour goes by its name (either spelling of java.awt.Color)
		assertEquals("orange", THistory.getOperationHistoryProfiles("TEST", "Sine Demo")[0].getColor().toLowerCase());
	}
}
