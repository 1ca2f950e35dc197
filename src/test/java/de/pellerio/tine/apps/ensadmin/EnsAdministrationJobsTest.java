/*
 * Adds an alias of the Calendar server on CALFEC through AddFecWindow. The fields are filled from
 * the FEC's current information and Send is pressed on the event thread, then the alias list is
 * polled until CalendarAlias appears. The test checks that the FEC's location, description and
 * responsible entry are unchanged. It then removes the alias through the engine using its
 * ServerQuery and polls until the alias is gone.
 */
package de.pellerio.tine.apps.ensadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The name-server administration adds an alias of a server through its add window (filled as the
 * Add Alias button fills it) and removes it again; the FEC's description stays as it was.
 */
public class EnsAdministrationJobsTest {

	@Test(timeout = 20000)
	public void aliasIsAddedAndRemoved() throws Exception {
		StandInForTests.start();
		ENSAdminEngine engine = new ENSAdminEngine(null);
		FECInfo before = TQuery.getServerInformation("CALFEC");
		AddFecWindow window = new AddFecWindow(engine);
		SwingUtilities.invokeAndWait(() -> {
			// Most fields are taken from before, so the add request carries the FEC's existing
			// values; the remaining ones are left as empty strings.
			window.setFields("CALFEC", "127.0.0.1", "0", "", before.getOs(), before.getLocation(), "", before.getHardware(), "TEST",
					"CalendarAlias", "CALEQM", before.getDescription(), before.getVersion(), before.getResponsible());
			// ALIAS type, with the path of the server that the alias points to.
			window.setType(AddFecWindow.Type.ALIAS, "/TEST/Calendar");
			send(window).doClick();
		});
		// The alias appears asynchronously, so the list is polled; the test timeout bounds the
		// wait.
		while (!Arrays.asList(ENSTools.getServerAliasList("TEST", "Calendar")).contains("CalendarAlias")) {
			Thread.sleep(100);
		}
		FECInfo after = TQuery.getServerInformation("CALFEC");
		assertEquals(before.getLocation(), after.getLocation());
		assertEquals(before.getDescription(), after.getDescription());
		assertEquals(before.getResponsible(), after.getResponsible());

		// The alias's ServerQuery is picked by name from the FEC's device servers; get() fails the
		// test if it is missing.
		ServerQuery q = Arrays.stream(TQuery.getDeviceServersEx("TEST", "CALFEC", "ALL"))
				.filter(s -> s.getName().equals("CalendarAlias")).findFirst().get();
		engine.removeDeviceServer(q);
		while (Arrays.asList(ENSTools.getServerAliasList("TEST", "Calendar")).contains("CalendarAlias")) {
			Thread.sleep(100);
		}
		// Besides leaving the alias list, the alias must also be missing from the TEST device
		// servers.
		assertFalse(Arrays.asList(TQuery.getDeviceServers("TEST")).contains("CalendarAlias"));
		window.dispose();
	}

	/**
	 * Depth-first search for the button labelled Send; returns null if there is none.
	 */
	private static JButton send(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && "Send".equals(((JButton) k).getText())) {
				return (JButton) k;
			}
			JButton b = k instanceof Container ? send((Container) k) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
