package de.pellerio.tine.apps.postmortem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.client.StandInForTests;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * The post-mortem viewer reads its servers from PmServers.csv (found through postMortem.properties)
 * and shows the header and the data of the event chosen for a device server, device and property.
 */
public class PostMortemJobsTest {

	@Test(timeout = 30000)
	public void theFirstEventOfADeviceShowsItsHeaderAndData() throws Exception {
		StandInForTests.start();
		PostMortemEngine engine = new PostMortemEngine();
		while (engine.getArchiveServers() == null)
			Thread.sleep(50);
		PMConfiguration doris = Arrays.stream(engine.getArchiveServers()).filter(c -> c.getContext().equals("DORIS")).findFirst().get();
		assertEquals("/DORIS/EVENTA", doris.getEventServer());
		long now = System.currentTimeMillis();
		engine.setSelectedDateSpan(new DateSpan(new Date(now - 3600000), new Date(now + 3600000)));
		engine.setSelectedArchiveServer(doris);
		while (!Arrays.asList(engine.getDeviceServers()).contains("DOTRCRF") || !Arrays.asList(engine.getContext()).contains("dotrcrf"))
			Thread.sleep(50);
		engine.setSelectedDeviceServer("DOTRCRF");
		engine.setSelectedContext("dotrcrf");
		while (!Arrays.asList(engine.getDevices()).contains("CHANNEL1"))
			Thread.sleep(50);
		engine.setSelectedDevice("CHANNEL1");
		while (!Arrays.asList(engine.getProperties()).contains("SAMPLE"))
			Thread.sleep(50);
		engine.setSelectedProperty("SAMPLE");
		while (engine.getEvents().length == 0 || engine.getEvents()[0].isEmpty())
			Thread.sleep(50);
		// nothing is chosen yet: choosing the first event loads it
		engine.setSelectedEventIndex(0);
		while (engine.getArchivedEventData() == null)
			Thread.sleep(50);
		assertEquals(512, engine.getArchivedEventData().length);
		assertTrue(engine.getHeaderInformation(), engine.getHeaderInformation().contains("array size : 512"));
	}
}
