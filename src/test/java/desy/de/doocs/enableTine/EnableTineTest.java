/*
 * Runs DoocsEntry against a DoocsStandIn server and its LDAP directory, checking the lookup of
 * server locations and that enableTine writes the settings properties of a server. The setup
 * points the name and directory hosts at loopback before the server starts. It then passes the
 * directory port to DirectorySocketFactory, so directory connections from the code under test
 * reach it.
 */
package desy.de.doocs.enableTine;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.tine.types.NAME64I;
import standin.doocs.DirectorySocketFactory;
import standin.doocs.DoocsStandIn;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * enabletine on a server that has the library-side export off: it writes the settings that switch
 * it on.
 */
public class EnableTineTest {
	private static DoocsStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		System.setProperty("ENSHOST", "127.0.0.1");
		System.setProperty("LDAPENSHOST", "127.0.0.1");
		standIn = DoocsStandIn.start("stubs/doocs/servers.txt", 0, 0);
		// The directory port is known only after start returns, and it must be set here before any
		// test opens a directory connection.
		DirectorySocketFactory.port = standIn.getLdapPort();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	private static EqData read(String property) {
		// Reads one property of the QUAD.DB server entry with a new EqCall, which is how the test
		// sees what enableTine wrote.
		return new EqCall().get(new EqAdr("TTF2.MAGNETS/QUAD.DB/QUAD.DB._SVR/" + property), new EqData());
	}

	@Test(timeout = 30000)
	public void findsTheServerLocationsInTheDirectory() {
		NAME64I[] locations = DoocsEntry.getSrvLocations("TTF2.DIAG", "ORBIT");
		assertEquals(1, locations.length);
		assertEquals("ORBIT._SVR", locations[0].getName());
		assertEquals(0, locations[0].getIntegerValue());
	}

	@Test(timeout = 60000)
	public void writesTheSettings() {
		DoocsEntry.enableTine("TTF2.MAGNETS", "QUAD.DB");
		assertEquals(1, read("SVR.TINERUN").get_int());
		assertEquals(1, read("SVR.TINE_LOG").get_int());
		assertEquals(DoocsHost.getDoocsHostEntry("TTF2.MAGNETS", "QUAD.DB", "QUAD.DB._SVR").fecName,
				read("SVR.TINE_FEC").get_string());
		// The expected fecName is taken from the same host lookup, not from a fixed string, so the
		// check follows whatever the directory holds.
		assertEquals(13, DoocsHost.getDoocsHostEntry("TTF2.MAGNETS", "QUAD.DB", "QUAD.DB._SVR").portOffset);
	}
}
