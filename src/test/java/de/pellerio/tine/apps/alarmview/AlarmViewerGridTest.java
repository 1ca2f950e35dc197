package de.pellerio.tine.apps.alarmview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.AlarmViewer;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tine.StandInData;
import standin.tine.StandInServer;

/**
 * The alarm viewer on the stand-in's alarm server: its grid shows the alarm systems of the
 * context it starts with, a system turns to the severity of an alarm raised by a value beyond its
 * watched limits, and selecting systems in the grid selects their alarm data.
 */
public class AlarmViewerGridTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(StandInData.read("stubs/tine/standin.txt"));
		System.setProperty("TINE_PORT", Integer.toString(server.start(0)));
		System.setProperty("TINE_HOME", "stubs/tine");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void theGridShowsTheSystemsOfTheContextAndSelectsTheirData() throws Exception {
		AlarmViewer[] viewer = new AlarmViewer[1];
		SwingUtilities.invokeAndWait(() -> viewer[0] = new AlarmViewer(new String[] { "av.machine=LINAC2" }));
		AlarmSystemTable grid = find(viewer[0].getContentPane(), AlarmSystemTable.class);
		JTable table = find(grid, JTable.class);
		List<String> systems = new ArrayList<>();
		while (systems.isEmpty()) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < table.getRowCount(); r++)
					for (int c = 0; c < table.getColumnCount(); c++)
						if (table.getValueAt(r, c) != null)
							systems.add(((AlarmData) table.getValueAt(r, c)).getSystem());
			});
		}
		assertTrue(systems.toString(), systems.contains("RF"));

		// Chop.CDI Voltage (alarm system Start-Up, first row and column) is watched in [11.85, 12.15] with severity 8
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 13 }), (short) 2).executeAndClose(2000));
		AlarmData startUp = (AlarmData) table.getValueAt(0, 0);
		assertEquals("Start-Up", startUp.getSystem());
		while (startUp.getNumOfVisibleAlarms() == 0)
			Thread.sleep(200);
		assertEquals(Severity.Warning, startUp.getVisibleSeverity());

		SwingUtilities.invokeAndWait(table::selectAll);
		assertTrue(grid.isAtLeastOneSelected());
		assertArrayEquals(grid.getSelectedAlarmData(), viewer[0].getEngine().getSelectedAlarmData());
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}
}
