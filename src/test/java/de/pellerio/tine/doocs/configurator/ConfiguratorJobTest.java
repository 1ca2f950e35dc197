/*
 * Starts a DOOCS test server from stubs/doocs/servers.txt once for the class and points the ENS
 * and LDAP host properties at the loopback address. It then points DirectorySocketFactory at that
 * server's LDAP port. Against it, the tests check the configurator's Utilities lookups, a Property
 * write with its read-back, and the text printed by XMLEditorDialog.main. All three tests share
 * the one server, and stopStandIn ends it after the last test.
 */
package de.pellerio.tine.doocs.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cosylab.util.CommonException;

import standin.doocs.DirectorySocketFactory;
import standin.doocs.DoocsStandIn;

/**
 * The configurator's path to the servers: listing facilities, devices, locations and the SVR
 * properties, and writing a setting that the server then holds; and the XML editor's own main.
 */
public class ConfiguratorJobTest {
	private static DoocsStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Both host properties are set before the server starts and before any test runs, so they
		// are in place for every lookup that follows.
		System.setProperty("ENSHOST", "127.0.0.1");
		System.setProperty("LDAPENSHOST", "127.0.0.1");
		// The LDAP port is not fixed in the test. getLdapPort reads it back after start, and it is
		// copied into the static DirectorySocketFactory.port for the directory queries.
		standIn = DoocsStandIn.start("stubs/doocs/servers.txt", 0, 0);
		DirectorySocketFactory.port = standIn.getLdapPort();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	@Test(timeout = 30000)
	public void listsServersAndEditsASetting() throws Exception {
		assertTrue(Arrays.asList(Utilities.getFacilities()).contains("TTF2.MAGNETS"));
		assertTrue(Arrays.asList(Utilities.getDevices("TTF2.DIAG")).contains("ORBIT"));
		List<String> locs = Arrays.asList(Utilities.getLocations("TTF2.DIAG", "ORBIT"));
		assertTrue(locs.contains("ORBIT._SVR"));
		// group stays null if no SVR.TINE_GROUP property is listed, and the next assertion then
		// fails with a NullPointerException.
		Property group = null;
		for (Property p : Utilities.getProperties("TTF2.DIAG", "ORBIT", "ORBIT._SVR"))
			if (p.getName().equals("SVR.TINE_GROUP")) group = p;
		assertEquals("INT", group.getStringType());
		assertEquals("group index", group.getDescription());

		group.write("3");
		// The read-back goes through a second Property object built for the same address, not
		// through group.
		Property again = new Property("TTF2.DIAG", "ORBIT", "ORBIT._SVR", "SVR.TINE_GROUP", 1, Utilities.getCall());
		assertEquals("3", again.getLastValue(true));
		try {
			// A non-numeric text for an INT property must throw CommonException. The value must
			// still read 3 afterwards, so a failed write leaves the setting as it was.
			group.write("three");
			fail("a text is no group index");
		} catch (CommonException expected) {
		}
		assertEquals("3", again.getLastValue(true));
	}

	@Test(timeout = 30000)
	public void groupNamesComeFromTheNameServiceDirectory() {
		Map<String, int[]> names = Utilities.getSrvLocations("TTF2.DIAG", "BPM");
		assertEquals(1, names.size());
		// a lone server: full ID 0, its directory index as the group
		assertArrayEquals(new int[] {0, 1}, names.get("BPM._SVR"));
	}

	@Test(timeout = 30000)
	public void xmlEditorMainParsesTheSample() throws Exception {
		// System.out is swapped for an autoflushing buffer and restored in finally, so a main that
		// throws does not leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			XMLEditorDialog.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The buffer is also the failure message, so a failing check shows everything main
		// printed.
		assertTrue(buf.toString(), buf.toString().contains("[MCAP: null]"));
	}
}
