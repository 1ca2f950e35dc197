package de.pellerio.tine.apps.alarmdbm;

import static org.junit.Assert.assertEquals;

import de.pellerio.tine.apps.AlarmDatabaseManager;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The alarm database manager lists the device servers of a context's alarm server database, as
 * the stand-in's alarm server holds them.
 */
public class AlarmDatabaseManagerFrameTest {

	private static JList<?> list(Component c) {
		if (c instanceof JList) {
			return (JList<?>) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JList<?> l = list(child);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void theRecordsOfAContextAreListed() throws Exception {
		StandInForTests.start();
		AlarmDatabaseManager[] manager = new AlarmDatabaseManager[1];
		SwingUtilities.invokeAndWait(() -> manager[0] = new AlarmDatabaseManager(new String[0]));
		manager[0].getEngine().getExecutorService().execute(() -> manager[0].getEngine().setSelectedNavigationContext("LINAC2"));
		JList<?> servers = list(manager[0].getContentPane());
		StringBuilder names = new StringBuilder();
		while (names.indexOf("RF.Attenuator.CDI") < 0) {
			Thread.sleep(200);
			names.setLength(0);
			ListModel<?> m = servers.getModel();
			for (int i = 0; i < m.getSize(); i++) {
				names.append(m.getElementAt(i)).append(',');
			}
		}
		assertEquals("/LINAC2/Chop.CDI,/LINAC2/PiConditions,/LINAC2/RF.Attenuator.CDI,/LINAC2/VAC.ION_PUMP,", names.toString());
		SwingUtilities.invokeAndWait(manager[0]::dispose);
	}
}
