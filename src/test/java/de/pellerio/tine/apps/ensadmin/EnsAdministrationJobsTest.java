package de.pellerio.tine.apps.ensadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.addrUtils.FECAddr;
import de.pellerio.tine.addrUtils.FECInfo;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.util.Arrays;

import org.junit.Test;

/** The name-server administration adds an alias of a server and removes it again. */
public class EnsAdministrationJobsTest {

	@Test(timeout = 20000)
	public void aliasIsAddedAndRemoved() throws Exception {
		StandInForTests.start();
		ENSAdminEngine engine = new ENSAdminEngine(null);
		FECAddr fec = new FECAddr();
		fec.setFecName("CALFEC");
		fec.setIpAddr("127.0.0.1");
		SrvAddr alias = new SrvAddr(fec);
		alias.subSystem = "";
		alias.eqmContext = "TEST";
		alias.expName = "CalendarAlias";
		alias.eqmName = "CALEQM";
		assertEquals(0, engine.exportToENS(alias, new FECInfo("calendar server", "lab", "PC", "controls", "1.2")));
		assertTrue(Arrays.asList(ENSTools.getServerAliasList("TEST", "Calendar")).contains("CalendarAlias"));

		ServerQuery q = Arrays.stream(TQuery.getDeviceServersEx("TEST", "CALFEC", "ALL"))
				.filter(s -> s.getName().equals("CalendarAlias")).findFirst().get();
		engine.removeDeviceServer(q);
		while (Arrays.asList(ENSTools.getServerAliasList("TEST", "Calendar")).contains("CalendarAlias")) {
			Thread.sleep(100);
		}
		assertFalse(Arrays.asList(TQuery.getDeviceServers("TEST")).contains("CalendarAlias"));
	}
}
