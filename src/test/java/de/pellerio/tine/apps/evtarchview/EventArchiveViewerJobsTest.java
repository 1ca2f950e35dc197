package de.pellerio.tine.apps.evtarchview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.pellerio.tine.apps.EventArchiveViewer;
import de.pellerio.tine.apps.common.util.EventArchiveConnector;
import de.pellerio.tine.apps.common.util.EventHeader;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.eventArchive.TEventArchive;
import de.pellerio.tine.types.IMAGE;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The event archive viewer lists the triggers and events of a context and reads an event's data;
 * the connector selects the events of a time span and refuses more than were asked for, and reads
 * the frame of a camera event.
 */
public class EventArchiveViewerJobsTest {

	/**
	 * The timeout bounds the polling loops below, which would otherwise spin for as long as the
	 * selector stays empty.
	 */
	@Test(timeout = 30000)
	public void frameListsTheTriggersAndEventsOfTheContext() throws Exception {
		StandInForTests.start();
		// The AtomicReference carries the frame out of the lambda that runs on the event thread,
		// because a lambda can only capture effectively final locals.
		AtomicReference<EventArchiveViewer> frame = new AtomicReference<>();
		// The frame is built inside invokeAndWait so its Swing components are created on the event
		// dispatch thread; the argument preselects the device context DORIS.
		SwingUtilities.invokeAndWait(() -> frame.set(new EventArchiveViewer(new String[] { "eav.context=DORIS" })));
		try {
			Selector selector = frame.get().getEngine().getSelector();
			// getEvents is checked for null before its length because it is null until the events
			// have been loaded.
			while (!Arrays.asList(selector.getEventContexts()).contains("dotrcrf") || selector.getEvents() == null
					|| selector.getEvents().length == 0)
				Thread.sleep(100);
			assertEquals("DORIS", selector.getSelectedDeviceContext());
			assertEquals("dotrcrf", selector.getSelectedEventContext());
		} finally {
			// Disposing in finally closes the window even when an assertion fails, so it does not
			// linger into later tests.
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void anotherDeviceOfTheEventShowsItsDataAsText() throws Exception {
		StandInForTests.start();
		AtomicReference<EventArchiveViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new EventArchiveViewer(new String[] { "eav.context=DORIS" })));
		try {
			Selector selector = frame.get().getEngine().getSelector();
			// Waits for both lists, since selecting an event index and a device server below needs
			// each of them filled.
			while (selector.getEvents() == null || selector.getEvents().length == 0 || selector.getDeviceServers() == null
					|| selector.getDeviceServers().length == 0)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> selector.setSelectedEventIndex(0));
			SwingUtilities.invokeAndWait(() -> selector.setSelectedDeviceServer("/DORIS/DOTRCRF"));
			// Polls until the channel shows CHANNEL1 with loaded text before switching devices;
			// otherwise the CHANNEL2 wait could pass on a stale load.
			while (!loaded(selector.getEAVChannel(), "CHANNEL1"))
				Thread.sleep(100);
			// the property is kept: the list is emptied and filled again, and the data is loaded twice
			SwingUtilities.invokeAndWait(() -> selector.setSelectedDevice("CHANNEL2"));
			while (!loaded(selector.getEAVChannel(), "CHANNEL2"))
				Thread.sleep(100);
			// The text data is expected to begin with the index of the first element, "0: ".
			assertTrue(selector.getEAVChannel().getTextData().startsWith("0: "));
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 30000)
	public void thePredefinedSelectionKeepsItsProperty() throws Exception {
		StandInForTests.start();
		AtomicReference<EventArchiveViewer> frame = new AtomicReference<>();
		// The four eav keys preselect the context, the server, the device and the property.
		SwingUtilities.invokeAndWait(() -> frame.set(new EventArchiveViewer(new String[] { "eav.context=DORIS",
				"eav.server=/DORIS/DOTRCRF", "eav.device=CHANNEL2", "eav.property=SAMPLE" })));
		try {
			Selector selector = frame.get().getEngine().getSelector();
			while (selector.getProperties() == null || selector.getProperties().length == 0)
				Thread.sleep(100);
			// the loaders run one after the other; this waits for the one that selects
			FutureTask<Void> drained = new FutureTask<>(() -> { }, null);
			frame.get().getEngine().getExecutorService().execute(drained);
			drained.get();
			assertEquals("SAMPLE", selector.getSelectedProperty());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test
	public void aCommentReadsBackAsWritten() {
		// marked Keep without any text, as the comment dialog stores it
		Comment kept = new Comment(new Comment("", "", Comment.Status.KEEP).toString());
		assertEquals(Comment.Status.KEEP, kept.getStatus());
		assertTrue(kept.isEmpty());
		// Of the two bracketed parts, the static text is the second: "[USR:] [abc]" gives "abc".
		assertEquals("abc", new Comment("[USR:] [abc]").getStaticText());
	}

	/** The channel of a device, whose data (its text) has been loaded. */
	private static boolean loaded(EAVChannel channel, String device) {
		// The slashes keep a device from matching by prefix: "/CHANNEL2/" is not found in a
		// description that holds "/CHANNEL20/". Null means no channel has been made yet.
		return channel != null && channel.getDescription().contains("/" + device + "/") && !channel.getTextData().isEmpty();
	}

	@Test(timeout = 20000)
	public void stopTriggerStopsTheTriggerOfTheContext() throws Exception {
		StandInForTests.start();
		EventArchiveConnector connector = new EventArchiveConnector(new EventArchiveEngine(null));
		// the selector passes the context first, then the trigger
		assertEquals(0, connector.stopTrigger("MHF", "mhf_mobil"));
	}

	@Test(timeout = 20000)
	public void eventsOfATimeSpanOldestFirstAndNoMoreThanAskedFor() throws Exception {
		StandInForTests.start();
		EventArchiveConnector connector = new EventArchiveConnector(new EventArchiveEngine(null));
		// Epoch seconds, 30 s ahead. Events triggered by other tests carry the current time, so
		// they fall before this span and are not counted.
		int start = (int) (System.currentTimeMillis() / 1000) + 30;
		// as the selector sends a trigger: the time stamp (ms), then level 1, range, max over range
		assertEquals(0, connector.sendTrigger("DORIS", "dotrcrf", "first", (start + 10) * 1000L, 1, 0, 0, -1));
		assertEquals(0, connector.sendTrigger("DORIS", "dotrcrf", "second", (start + 20) * 1000L, 1, 0, 0, -1));
		assertArrayEquals(new int[] { start + 10, start + 20 }, connector.getEventList("DORIS", "dotrcrf", start, start + 30, 100));
		// A span starting at start + 15 leaves out the event at start + 10 and keeps only the one
		// at start + 20.
		assertArrayEquals(new int[] { start + 20 }, connector.getEventList("DORIS", "dotrcrf", start + 15, start + 30, 100));
		try {
			// Two events lie in the span but at most 1 is allowed, so the connector is expected to
			// throw; its message carries the count as "(2)".
			connector.getEventList("DORIS", "dotrcrf", start, start + 30, 1);
			fail("two events in the span, one asked for");
		} catch (EventArchiveConnector.TooManyEventsException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("(2)"));
		}
	}

	@Test(timeout = 20000)
	public void theSelectedEventsHeaderSizesItsData() throws Exception {
		StandInForTests.start();
		EventArchiveConnector connector = new EventArchiveConnector(new EventArchiveEngine(null));
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals(0, TEventArchive.sendTrigger("DORIS", "dotrcrf", "beam lost"));
		// The span runs from 5 s before the trigger to an hour after it. The last element is taken
		// as the newest, since the list is oldest first.
		int[] events = connector.getEventList("DORIS", "dotrcrf", now - 5, now + 3600, 1000);
		int event = events[events.length - 1];
		String server = connector.getDeviceServersList("DORIS", "dotrcrf")[0];
		assertEquals("/DORIS/DOTRCRF", server);
		// The header is read for property SAMPLE on device CHANNEL2. Its array size of 512 is
		// expected to match the completion length of the data read with that same header.
		EventHeader header = connector.getHeaderInformation("dotrcrf", "DORIS", server, "SAMPLE", "CHANNEL2", event, 0, 0);
		assertEquals(512, header.getDhs().arraysize);
		assertEquals("beam lost", connector.getArchiveComment("DORIS", "dotrcrf", event));
		TDataType data = connector.getArchiveData("dotrcrf", "DORIS", server, "SAMPLE", "CHANNEL2", header, 0, 0);
		assertEquals(512, data.getCompletionLength());
	}

	@Test(timeout = 20000)
	public void anEventOfACameraHoldsItsFrame() throws Exception {
		StandInForTests.start();
		EventArchiveConnector connector = new EventArchiveConnector(new EventArchiveEngine(null));
		int now = (int) (System.currentTimeMillis() / 1000);
		assertEquals(0, TEventArchive.sendTrigger("TEST", "camshot", "spot"));
		int[] events = connector.getEventList("TEST", "camshot", now - 5, now + 3600, 1000);
		EventHeader header = connector.getHeaderInformation("camshot", "TEST", "/TEST/CAMERAS", "FRAME", "CAM1", events[events.length - 1], 0, 0);
		// The header marks the event as video, so the frame is read with getArchiveImageData
		// rather than getArchiveData.
		assertTrue(header.isVideo());
		IMAGE frame = connector.getArchiveImageData("camshot", "TEST", "/TEST/CAMERAS", "FRAME", "CAM1", header, 0, 0);
		assertEquals(640, frame.getFrameHeader().sourceWidth);
		// An 8-bit 640 × 480 frame would take 307200 bytes; the appended frame size is expected to
		// be exactly that.
		assertEquals(640 * 480, frame.getFrameHeader().appendedFrameSize);
	}
}
