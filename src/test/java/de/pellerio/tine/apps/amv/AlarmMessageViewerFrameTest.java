/*
 * Each test calls StandInForTests.start(), opens an AlarmMessageViewer on context DORIS, and
 * writes Current of /DORIS/DORISGLOBALS/Globals through a CA_WRITE TLink, expecting completion
 * code 0 within 2000 ms. The log table is found once with table() and then polled every 200 ms,
 * either for a row with a Device column or, in the second test, for a Globals row whose clear
 * column holds a value. The JUnit timeout of 60 s bounds each wait.
 */
package de.pellerio.tine.apps.amv;

import static org.junit.Assert.assertEquals;

import de.pellerio.tine.apps.AlarmMessageViewer;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The alarm message viewer started on a context of the stand-in logs the alarm a watched value
 * raises when it leaves its limits, and when it ends.
 */
public class AlarmMessageViewerFrameTest {

	/**
	 * Depth-first search that tests c itself first, then its children, and answers the first
	 * JTable found, or null.
	 */
	private static JTable table(Component c) {
		if (c instanceof JTable) {
			return (JTable) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JTable t = table(child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void theLogShowsTheAlarmOfAValueBeyondItsLimit() throws Exception {
		StandInForTests.start();
		AlarmMessageViewer[] viewer = new AlarmMessageViewer[1];
		SwingUtilities.invokeAndWait(() -> viewer[0] = new AlarmMessageViewer(new String[] { "amv.machine=DORIS" }));
		// DORISGLOBALS Current is watched in [70, 90]
		TLink l = new TLink("/DORIS/DORISGLOBALS/Globals", "Current", null, new TDataType(new float[] { 140 }), TAccess.CA_WRITE);
		assertEquals(0, l.executeAndClose(2000));
		JTable log = table(viewer[0].getContentPane());
		String device = null;
		// String.valueOf turns a null cell into the text "null", so device stops being null as
		// soon as any row exists; it holds the Device cell of the last row scanned.
		while (device == null) {
			Thread.sleep(200);
			for (int r = 0; r < log.getRowCount(); r++) {
				for (int c = 0; c < log.getColumnCount(); c++) {
					if ("Device".equals(log.getColumnName(c))) {
						device = String.valueOf(log.getValueAt(r, c));
					}
				}
			}
		}
		assertEquals("Globals", device);
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}

	@Test(timeout = 60000)
	public void anAlarmThatEndsShowsWhenItWasCleared() throws Exception {
		StandInForTests.start();
		AlarmMessageViewer[] viewer = new AlarmMessageViewer[1];
		SwingUtilities.invokeAndWait(() -> viewer[0] = new AlarmMessageViewer(new String[] { "amv.machine=DORIS" }));
		TLink l = new TLink("/DORIS/DORISGLOBALS/Globals", "Current", null, new TDataType(new float[] { 140 }), TAccess.CA_WRITE);
		assertEquals(0, l.executeAndClose(2000));
		Thread.sleep(3000);
		// After three seconds in alarm, 80 lies inside [70, 90] again, which ends the alarm.
		l = new TLink("/DORIS/DORISGLOBALS/Globals", "Current", null, new TDataType(new float[] { 80 }), TAccess.CA_WRITE);
		assertEquals(0, l.executeAndClose(2000));
		JTable log = table(viewer[0].getContentPane());
		// row 0 is the newest
		for (boolean cleared = false; !cleared; Thread.sleep(200)) {
			// Finds the first row, newest first, whose column 1 is Globals; the alarm counts as
			// cleared once that row's column 4 is not null, and if there is no such row yet, the
			// loop polls again.
			int r = 0;
			while (r < log.getRowCount() && !"Globals".equals(log.getValueAt(r, 1))) {
				r++;
			}
			cleared = r < log.getRowCount() && log.getValueAt(r, 4) != null;
		}
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}
}
