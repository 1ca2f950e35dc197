/*
 * Queries the name server and the servers of the StandInForTests run through TQuery, started once
 * for the class. It checks the results callers rely on: server and FEC lists, and the line layout
 * of the module address info. It also checks property information with its status codes, a
 * structure layout taken from a server, and client and contract lists. Failed queries return null
 * and leave the reason in TQuery.getLastQueriedStatus, so the status is read right after the call
 * it explains.
 */
package de.pellerio.tine.queryUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.server.connections.TClientStruct;
import de.pellerio.tine.server.connections.TContractStruct;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.structUtils.TTaggedStructure;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TQuery against the stand-in server (stubs/tine/standin.txt) of the test run.
 */
public class TQueryStandInTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInForTests.start();
	}

	@Test
	public void serverListsComeFromTheNameServer() {
		assertArrayEquals(new String[] { "Calendar" }, TQuery.getDeviceServers("TEST", "/eqm=CALEQM"));
		assertArrayEquals(new String[] { "TEST" }, TQuery.getContexts("SineServer"));
		// getServersEx lists front ends, each FEC at most once as the set check shows.
		// getDeviceServersEx lists the servers on SINEFEC, with SineServer first.
		ServerQuery[] fecs = TQuery.getServersEx("TEST", "ALL", "ALL");
		ServerQuery[] servers = TQuery.getDeviceServersEx("TEST", "SINEFEC", "ALL");
		Set<String> fecNames = new HashSet<String>();
		for (ServerQuery q : fecs) {
			assertTrue(fecNames.add(q.getFecName())); // one entry per FEC
		}
		assertTrue(fecNames.containsAll(Arrays.asList("SINEFEC", "CALFEC")));
		assertTrue(servers.length > 5);
		assertEquals("SineServer", servers[0].getServerName());
		assertEquals("SINEFEC", servers[0].getFecName());
		assertEquals("127.0.0.1", servers[0].getIpAddress());
	}

	@Test
	public void moduleAddressInfoHasTheLinesItsReadersParse() {
		String info = TQuery.getModuleAddressInfo("SineServer", "TEST");
		// PingDialog: the IP between "IP Address : " and "Port Offset :"
		assertEquals("127.0.0.1",
				info.substring(info.indexOf("IP Address : ") + 13, info.indexOf("Port Offset :")).trim());
		// FECEngine: lines 1 to 4 are front end, address, port offset, host
		String[] lines = info.split("\n");
		assertEquals("SINEFEC", lines[1].substring(lines[1].lastIndexOf(':') + 1).trim());
		assertEquals("0", lines[3].substring(lines[3].lastIndexOf(':') + 1).trim());
		assertTrue(info.contains("Responsible : controls\n"));
		// An unknown server gives null rather than an empty text.
		assertNull(TQuery.getModuleAddressInfo("NoSuchServer", "TEST"));
	}

	@Test
	public void propertyInformationAndItsErrors() {
		TPropertyQuery p = TQuery.getPropertyInformation("TEST", "SineServer", "SineGen0", "Amplitude")[0];
		assertEquals(1, p.prpSize);
		assertEquals(5, p.prpFormat);
		assertEquals("V", p.prpUnits);
		assertEquals(1000f, p.prpMaxValue, 0);
		// Each null return is followed by the status that explains it: illegal_property for an
		// unknown property and unresolved_address for an unknown server.
		assertNull(TQuery.getPropertyInformation("TEST", "SineServer", "SineGen0", "NoSuchProperty"));
		assertEquals(TErrorList.illegal_property, TQuery.getLastQueriedStatus());
		assertNull(TQuery.getDeviceNames("TEST", "NoSuchServer"));
		assertEquals(TErrorList.unresolved_address, TQuery.getLastQueriedStatus());
		// The lower-case pattern sinegen1* returns SineGen1, so the name match ignores case here.
		assertArrayEquals(new String[] { "SineGen1" }, TQuery.getDeviceNames("TEST", "LxSineServer", "Amplitude", "sinegen1*"));
		// A name ending in .EGU counts as a meta property, and ORBIT.X does not.
		assertTrue(TQuery.isMetaProperty("PRESSURE.EGU"));
		assertFalse(TQuery.isMetaProperty("ORBIT.X"));
	}

	@Test
	public void structureLayoutFromTheServerDecodesABareStructure() {
		// Acquiring the layout registers it in TStructRegistry under the tag, which is what lets
		// the bare TTaggedStructure below be built from the tag alone. Its expected size is 5 * 4
		// + 64 = 84 bytes.
		assertEquals(0, TQuery.AcquireAndRegisterStructInfo("TEST", "SineServer", "SineInfo"));
		assertEquals(5 * 4 + 64, TStructRegistry.getSizeInBytes("SineInfo"));
		TTaggedStructure info = new TTaggedStructure("SineInfo");
		TLink l = new TLink("/TEST/SineServer/SineGen0", "SineInfo", new TDataType(info), null, TAccess.CA_READ);
		assertEquals(0, l.executeAndClose(2000));
		float[] amplitude = new float[1];
		// Amplitude is read on its own and must equal the amplitude field of the structure just
		// read. The status of this read is not checked.
		new TLink("/TEST/SineServer/SineGen0", "Amplitude", new TDataType(amplitude), null, TAccess.CA_READ).executeAndClose(2000);
		assertEquals(amplitude[0], ((float[]) info.getFieldValue("amplitude"))[0], 0);
		assertEquals("sine generator", info.getFieldValue("description"));
		// An unknown tag gives illegal_property.
		assertEquals(TErrorList.illegal_property, TQuery.AcquireAndRegisterStructInfo("TEST", "SineServer", "NoSuchTag"));
	}

	@Test
	public void clientsAndContractsArriveAsStructures() {
		// The result is discarded. The call is made so that UnitServer has served this client
		// before its clients and contracts are listed, and the PROPERTYINFO contract checked below
		// can come from it.
		TQuery.getPropertyInformation("TEST", "UnitServer", "Unit0", "Spectrum");
		TClientStruct[] clients = TQuery.getServerClients("/TEST/UnitServer");
		// The returned fields are arrays, so they are turned into a String and trimmed before
		// comparing.
		assertEquals("127.0.0.1", new String(clients[0].getIPaddress()).trim());
		assertEquals(6, clients[0].getProtocol()[0]);
		boolean seen = false;
		for (TContractStruct c : TQuery.getServerContracts("/TEST/UnitServer")) {
			seen |= new String(c.getEqpProperty()).trim().equals("PROPERTYINFO");
		}
		assertTrue(seen);
		// For an unknown server, getServerClients gives null.
		assertTrue(TQuery.getServerSettings("/TEST/UnitServer").toString().contains("fec : SINEFEC"));
		assertNull(TQuery.getServerClients("/TEST/NoSuchServer"));
	}
}
