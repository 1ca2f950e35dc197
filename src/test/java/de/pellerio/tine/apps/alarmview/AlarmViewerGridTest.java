package de.pellerio.tine.apps.alarmview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.AlarmViewer;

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
 * context it starts with, and selecting systems in the grid selects their alarm data.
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

		SwingUtilities.invokeAndWait(table::selectAll);
		assertTrue(grid.isAtLeastOneSelected());
		assertArrayEquals(grid.getSelectedAlarmData(), viewer[0].getEngine().getSelectedAlarmData());
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}
}
