/*
 * Runs SystemChecker against the server from StandInForTests and collects its reports through a
 * SystemCheckerListener. Summary lines go into a StringBuffer and manifest rows into a
 * MyTableModel with eleven column names. The end of the run releases a CountDownLatch, and the
 * test thread waits on it. It then checks the summary text and looks for a SineServer row in
 * context TEST.
 */
package de.pellerio.tine.hostchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The host checker's checks, as its window runs them, against the stand-in: the front end's
 * manifest lands in the manifest table.
 */
public class TineHostCheckerTest
{
	@Test(timeout = 30000)
	public void checkerDumpsTheStandInManifestIntoItsTable() throws Exception
	{
		// FEC_HOME is set only when absent, to a folder under the system temp directory, so a
		// value passed to the JVM is kept.
		if (System.getProperty("FEC_HOME") == null)
			System.setProperty("FEC_HOME", new File(System.getProperty("java.io.tmpdir"), "tine-fec").getPath());
		StandInForTests.start();
		Thread.sleep(1500);
		final MyTableModel manifest = new MyTableModel(new String[] { "EXPORT", "CONTEXT", "EQM", "FEC", "PORT", "VERSION", "FEC_HOME",
				"LAST_STARTED", "COMMAND_LINE", "WORKING_DIRECTORY", "EXTRA" });
		final StringBuffer summary = new StringBuffer();
		// The latch is counted down when the listener hears the run has stopped. The await gives
		// up after 25 s, inside the 30 s test timeout.
		final CountDownLatch done = new CountDownLatch(1);
		SystemChecker checker = new SystemChecker("controls.example");
		checker.addSystemCheckerListener(new SystemCheckerListener()
		{
			public void addSummaryLine(String text) { summary.append(text).append('\n'); }
			// Only the change to not running counts down, so a setRunning(true) at the start does
			// not end the wait.
			public void setRunning(boolean isRunning) { if (!isRunning) done.countDown(); }
			public void updateNetwork(String text) {}
			public void updateManifest(String text) {}
			public void updateCSVHosts(ArrayList<Object[]> csvTableData) {}
			public void updateProgress(String text) {}
			public void updateSystemVar(ArrayList<Object[]> data) {}
			// Only the summary, the running state and the manifest table are kept, and the other
			// updates are ignored.
			public void updateManifestTable(ArrayList<Object[]> data) { manifest.setTableData(data); }
			public void updateNSLookupResults(String data) {}
		});
		checker.start();
		assertTrue(done.await(25, TimeUnit.SECONDS));
		assertTrue(summary.toString(), summary.toString().contains("FEC Manifest file successfully dumped"));
		boolean sine = false;
		for (int i = 0; i < manifest.getRowCount(); i++)
			sine |= "SineServer".equals(manifest.getValueAt(i, 0)) && "TEST".equals(manifest.getValueAt(i, 1));
		assertTrue(sine);
		// rows have ten cells: the extra column stays empty
		assertEquals("", manifest.getValueAt(0, 10));
	}
}
