/*
 * Checks address lookup and name-server administration through TSrvEntry, ENSTools, TQuery and
 * TFecEntry, against the server that StandInForTests starts once. The tests share one registry, so
 * each exported server or group member is removed again within the same test. The administration
 * calls answer 0 when they succeed.
 */
package de.pellerio.tine.addrUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.types.NAME16I;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Address resolution and name-server administration against the stand-in of the test run.
 */
public class NameServerStandInTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInForTests.start();
	}

	@Test
	public void serversResolveToTheirFec() {
		// Resolution happens in the constructor: the entry already holds the FEC name, the
		// equipment name and the address.
		TSrvEntry e = new TSrvEntry("SineServer", "TEST");
		assertEquals("SINEFEC", e.getFecName());
		assertEquals("SINEQM", e.getEqmName());
		assertEquals("127.0.0.1", e.getFecAddr().fecHost.getHostAddress());
		assertEquals(0, TSrvEntry.getSrvAddrFromENS("SineServer", "TEST").getPortOffset());
		// An unknown server leaves fecAddr null and makes the static lookup return null; neither
		// throws.
		assertNull(new TSrvEntry("NoSuchServer", "TEST").fecAddr);
		assertNull(TSrvEntry.getSrvAddrFromENS("NoSuchServer", "TEST"));
		// Finding the name server answers 0, and its address is then the loopback address.
		assertEquals(0, TSrvEntry.findNameServerOnNetwork());
		assertEquals("127.0.0.1", ENSTools.getCurrentENSAddress());
	}

	@Test
	public void exportedServerIsListedUntilRemoved() {
		SrvAddr a = new SrvAddr("NEWFEC", "127.0.0.1", 3, "NEWEQM", "NewServer", "TEST");
		// Export, list, look up and remove, in that order; after the removal the FEC lists no
		// servers.
		assertEquals(0, ENSTools.sendExportInformationToENS(a, new FECInfo("os", "desc", "loc", "hdw", "1.0", "resp")));
		assertArrayEquals(new String[] { "/TEST/NewServer" }, TQuery.getServersOnFec("NEWFEC"));
		assertEquals("loc", TQuery.getServerInformation("NEWFEC").getLocation());
		// The port offset 3 given to SrvAddr is what the lookup returns.
		assertEquals(3, new TSrvEntry("NewServer", "TEST").fecAddr.fecPortOffset);
		assertEquals(0, ENSTools.removeDeviceServerFromENS("TEST", "NewServer"));
		assertEquals(0, TQuery.getServersOnFec("NEWFEC").length);
	}

	@Test
	public void serverRecordFromAFecRecordKeepsItsProtocols() {
		// The same protocol numbers are set on the older FECAddr4 and on FECAddr, and both must
		// survive the SrvAddr constructor.
		FECAddr4 legacy = new FECAddr4();
		legacy.setIpAddr("127.0.0.1");
		legacy.setInetProtocol(8);
		legacy.setTineProtocol(6);
		FECAddr modern = new FECAddr();
		modern.setIpAddr("127.0.0.1");
		modern.setInetProtocol(8);
		modern.setTineProtocol(6);
		for (SrvAddr a : new SrvAddr[] { new SrvAddr(legacy), new SrvAddr(modern) }) {
			assertEquals(8, a.inetProtocol);
			assertEquals(6, a.tineProtocol);
		}
	}

	@Test
	public void groupMembersAndFecSettings() {
		// Adds SineServer to group SINES with device prefix "A."; the member lookup must return it
		// with that prefix.
		assertEquals(0, ENSTools.addDeviceServerToGroup("TEST", "SineServer", "SINES", null, 0, "A.", ""));
		GrpMbr[] m = ENSTools.getGroupMemberInformationFromGENS("TEST", "SINES");
		assertEquals("SineServer", m[0].getServer());
		assertEquals("A.", m[0].getDevPrefix());
		assertEquals(0, ENSTools.removeDeviceServerFromGroup("TEST", "SineServer", "SINES"));
		assertEquals(0, ENSTools.getGroupMembersFromGENS("TEST", "SINES").length);

		// SINEFEC already exists (see serversResolveToTheirFec), and "sine.fec" comes back as
		// SINEFEC2 with integer value 2; the second name answers 0.
		NAME16I n = ENSTools.getSuggestedFECName("TEST", "sine.fec");
		assertEquals("SINEFEC2", n.getName());
		assertEquals(2, n.getIntegerValue());
		assertEquals(0, ENSTools.getSuggestedFECName("TEST", "New-Server_1").getIntegerValue());

		assertEquals(0, TFecEntry.setImportance("CALFEC", TFecEntry.fecImportance.HIGH));
		assertEquals(TFecEntry.fecImportance.HIGH, TFecEntry.getImportance("CALFEC"));
		// After HIGH is set, CALFEC is among the FECs at HIGH; after NONE it is missing even from
		// LOW.
		assertTrue(fecsOfAtLeast("HIGH").contains("CALFEC"));
		assertEquals(0, TFecEntry.setImportance("CALFEC", TFecEntry.fecImportance.NONE));
		assertFalse(fecsOfAtLeast("LOW").contains("CALFEC"));
	}

	/**
	 * Collects the FEC name of each server getServersEx reports for context TEST, "ALL" and the
	 * given importance.
	 */
	private static List<String> fecsOfAtLeast(String importance) {
		List<String> l = new ArrayList<String>();
		for (ServerQuery q : TQuery.getServersEx("TEST", "ALL", importance)) {
			l.add(q.getFecName());
		}
		return l;
	}
}
