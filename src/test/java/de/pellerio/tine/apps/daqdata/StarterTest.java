/*
 * Calls Starter.start with a time, a channel list and an experiment, then locates the two XML
 * files it wrote in the temp folder by name prefix and modification time. The request must cover
 * 900000 ms on each side of the time and name the experiment, its directory and one Chan per
 * non-empty channel name. The configuration must name the request by its absolute path. The javaws
 * property is set only around the call and cleared in finally.
 */
package de.pellerio.tine.apps.daqdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The starter writes the request and the GUI configuration and hands their names to the web start
 * launcher (here the command "true", through the system property javaws).
 */
public class StarterTest {

	/**
	 * Returns the most recently modified XML file whose name has the prefix and whose change time
	 * is no earlier than since; returns null if there is none.
	 */
	private static File newest(String prefix, long since) {
		File found = null;
		for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".xml") && f.lastModified() >= since
					&& (found == null || f.lastModified() > found.lastModified())) {
				found = f;
			}
		}
		return found;
	}

	@Test
	public void writesTheRequestAroundTheTimeAndTheConfigurationNamingIt() throws Exception {
		StandInForTests.start();
		// Rounded down to a whole second, since file modification times can be kept at second
		// resolution and a just-written file would otherwise look older than since.
		long since = System.currentTimeMillis() / 1000 * 1000;
		System.setProperty("javaws", "true");
		try {
			// The doubled comma puts an empty channel name between the two real names.
			Starter.start(new String[] { "time=1388801125000", "channels=POWERMETER/GUN.PFOR,,TOROID/3GUN.CHARGE",
					"experiment=linac_slow" });
		} finally {
			System.clearProperty("javaws");
		}
		File request = newest("DAQData", since);
		File conf = newest("DAQStarter", since);
		String xml = new String(Files.readAllBytes(request.toPath()));
		// The expected times use the JVM's default time zone, so the starter must format them the
		// same way.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		assertTrue(xml, xml.contains("<TStart time=\"" + f.format(new Date(1388801125000L - 900000)) + "\"/>"));
		assertTrue(xml, xml.contains("<TStop time=\"" + f.format(new Date(1388801125000L + 900000)) + "\"/>"));
		assertTrue(xml, xml.contains("<Exp name=\"linac_slow\"/>\n   <CDir name=\"/daq/ttf2/admtemp/\"/>\n"
				+ "   <Chan name=\"POWERMETER/GUN.PFOR\"/>\n   <Chan name=\"TOROID/3GUN.CHARGE\"/>\n</DAQREQ>"));
		String main = new String(Files.readAllBytes(conf.toPath()));
		assertTrue(main, main.contains("<INPUTFILE name='" + request.getAbsolutePath() + "'/>"));
		assertTrue(main, main.contains("<CYCLEPERIOD sec='0'/>"));
		// Splitting at "<Chan " gives one piece more than there are elements, so exactly two Chan
		// entries exist and the empty name was skipped.
		assertEquals(2, xml.split("<Chan ").length - 1);
		request.delete();
		conf.delete();
	}
}
