package de.pellerio.tine.apps.postmortem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.eventArchive.TEventArchive;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * The post-mortem viewer reads its servers from PmServers.csv (found through postMortem.properties)
 * and shows the header and the data of the event chosen for a device server, device and property;
 * it sends a comment to the chosen event and fires the trigger.
 */
public class PostMortemJobsTest {

	/** An engine on DORIS's transient recorder (DOTRCRF/CHANNEL1/SAMPLE) of the last hour, its events loaded. */
	private static PostMortemEngine doris() throws Exception {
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
		return engine;
	}

	@Test(timeout = 30000)
	public void theFirstEventOfADeviceShowsItsHeaderAndData() throws Exception {
		PostMortemEngine engine = doris();
		// nothing is chosen yet: choosing the first event loads it
		engine.setSelectedEventIndex(0);
		while (engine.getArchivedEventData() == null)
			Thread.sleep(50);
		assertEquals(512, engine.getArchivedEventData().length);
		assertTrue(engine.getHeaderInformation(), engine.getHeaderInformation().contains("array size : 512"));
		// the trace in the order it was recorded (a sine), not sorted
		double[] sorted = engine.getArchivedEventData().clone();
		Arrays.sort(sorted);
		assertFalse(Arrays.equals(sorted, engine.getArchivedEventData()));
	}

	@Test(timeout = 30000)
	public void aCommentAndATriggerReachTheEventArchive() throws Exception {
		PostMortemEngine engine = doris();
		engine.setSelectedEventIndex(0);
		while (engine.getSelectedEvent() == null)
			Thread.sleep(50);
		int event = Integer.parseInt(engine.getSelectedEvent().split(" ")[0]);
		engine.sendComment("beam lost at injection");
		// the events are read again: the event's entry carries its comment
		while (Arrays.stream(engine.getEvents()).noneMatch(e -> e.startsWith(event + " ") && e.endsWith("beam lost at injection")))
			Thread.sleep(50);
		assertEquals("beam lost at injection", TEventArchive.getArchiveComment("DORIS", "dotrcrf", event));
		engine.sendTrigger("second trip");
		while (Arrays.stream(engine.getEvents()).noneMatch(e -> e.endsWith(" : dotrcrf : second trip")))
			Thread.sleep(50);
	}
}
