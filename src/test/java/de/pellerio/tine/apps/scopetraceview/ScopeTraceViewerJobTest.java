package de.pellerio.tine.apps.scopetraceview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.ScopeTraceViewer;
import de.pellerio.tine.apps.common.channel.ChannelEvent;
import de.pellerio.tine.apps.common.channel.ChannelListener;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.eventArchive.TEventArchive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The scope trace viewer shows a live trace of the stand-in on the x axis its header gives, and
 * the server's average of that trace; in its sequence, history and event modes the server's
 * sequences, the trace its local history kept and the trace an event trigger stored.
 */
public class ScopeTraceViewerJobTest {

	@Test(timeout = 40000)
	public void viewerShowsTheLiveTraceAndItsAverage() throws Exception {
		StandInForTests.start();
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("stv").toString());
		AtomicReference<ScopeTraceViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ScopeTraceViewer(new String[] { "-C-T/TEST/SineScope/Scope0/Sine" })));
		try {
			ScopeTraceEngine engine = frame.get().getEngine();
			while (engine.getTraceChannels().length == 0 || engine.getTraceChannels()[0].getVisibleData()[0].length == 0)
				Thread.sleep(50);
			TraceChannel channel = engine.getTraceChannels()[0];
			assertEquals("Sine", channel.getConnectionParameters().getDeviceProperty());
			assertTrue(channel.isAverageSupported());
			// the x axis comes from Sine.XAXIS, once the header loader has it
			while (channel.getVisibleData()[0][1023] != 1023.0)
				Thread.sleep(50);
			assertEquals(1024, channel.getVisibleData()[1].length);

			channel.setAverageEnabled(true);
			while (channel.getVisibleAverageData() == null)
				Thread.sleep(50);
			double[][] average = channel.getVisibleAverageData();
			assertEquals(1023.0, average[0][1023], 0);
			double max = 0;
			for (double v : average[1])
				max = Math.max(max, Math.abs(v));
			// the stand-in's sine has an amplitude of 256 V
			assertTrue("average " + max, max > 100 && max < 400);
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void sequenceModeLaysTheSequencesOutOnTheServersXAxis() throws Exception {
		StandInForTests.start();
		AtomicReference<ScopeTraceViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ScopeTraceViewer(new String[] { "-C-T/TEST/SineScope/Scope0/Sine" })));
		try {
			ScopeTraceEngine engine = frame.get().getEngine();
			while (engine.getTraceChannels().length == 0 || engine.getTraceChannels()[0].getVisibleData()[0].length == 0)
				Thread.sleep(50);
			TraceChannel channel = engine.getTraceChannels()[0];
			TraceHeader before = channel.getTraceHeader();
			channel.setUseSequence(true);
			// the header is loaded again for the sequences; its x axis comes from Sine.XAXIS
			while (channel.getTraceHeader() == before || channel.getTraceHeader().getSequenceXAxisData()[1024] != 1024.0
					|| channel.getVisibleData()[0].length != 4 * 1024 || channel.getVisibleData()[0][1024] != 1024.0)
				Thread.sleep(50);
			assertEquals(4, channel.getTraceHeader().getNumberOfSequence());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void historyModeShowsTheTraceTheServerKeptInItsHistory() throws Exception {
		StandInForTests.start();
		AtomicReference<ScopeTraceViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ScopeTraceViewer(new String[] { "-C-T/TEST/SineScope/Scope0/Sine" })));
		try {
			ScopeTraceEngine engine = frame.get().getEngine();
			while (engine.getTraceChannels().length == 0 || engine.getTraceChannels()[0].getVisibleData()[0].length == 0)
				Thread.sleep(50);
			engine.setDataMode(DataMode.HISTORY);
			TraceChannel history = null;
			while (history == null) {
				for (TraceChannel c : engine.getTraceChannels())
					if (c.getChannelMode() == DataMode.HISTORY)
						history = c;
				Thread.sleep(50);
			}
			// a time picked on the history chart: the trace as it was a moment ago (the stand-in keeps a point every 10 s)
			history.setHistoryTimeStamp(System.currentTimeMillis());
			while (history.getStatus().getStatus() != ChannelStatus.Status.Normal || history.getVisibleData()[1].length != 1024)
				Thread.sleep(50);
			assertEquals("Sine", history.getConnectionParameters().getDeviceProperty());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void eventModeShowsATraceTheEventArchiveStored() throws Exception {
		StandInForTests.start();
		AtomicReference<ScopeTraceViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ScopeTraceViewer(new String[] { "stv.machine=TEST", "stv.configuration=Sine scope" })));
		try {
			ScopeTraceEngine engine = frame.get().getEngine();
			while (engine.getTraceChannels().length == 0 || engine.getTraceChannels()[0].getVisibleData()[0].length == 0)
				Thread.sleep(50);
			// the trigger's first event (numbered by its time, one more when that second is taken) lies in the past
			while (TEventArchive.getArchivedEventList("TEST", "scopeshot", 0, (int) (System.currentTimeMillis() / 1000) - 1, 0) == null)
				Thread.sleep(200);
			// on the event thread, as the Event button does: after the selections it still has to show
			SwingUtilities.invokeAndWait(() -> engine.setDataMode(DataMode.EVENT));
			// the event store names the trigger that stores TEST/SineScope Sine; its first event is picked from the list
			TraceEventHelper events = engine.getEventHelper();
			while (!"scopeshot".equals(events.getSelectedTrigger()) || events.getEvents() == null || events.getEvents().length == 0
					|| events.getSelectedArchiveProperty() == null)
				Thread.sleep(50);
			events.setSelectedEventIndex(0);
			engine.previewEvent(true);
			TraceChannel event = null;
			while (event == null) {
				for (TraceChannel c : engine.getTraceChannels())
					if (c.getChannelMode() == DataMode.EVENT && c.getStatus().getStatus() == ChannelStatus.Status.Normal
							&& c.getVisibleData()[1].length == 1024 && c.getConnectionParameters().getDeviceName().equals("Scope0"))
						event = c;
				Thread.sleep(50);
			}
			assertEquals("Sine", event.getConnectionParameters().getDeviceProperty());
			// the tables and charts keep the event trace apart from the live trace of the same address
			TraceChannel live = engine.getTraceChannels()[0];
			assertEquals(DataMode.LIVE, live.getChannelMode());
			assertEquals(live.getConnectionParameters().getRemoteName(), event.getConnectionParameters().getRemoteName());
			assertFalse(event.equals(live));
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void anEventAddedAfterHistoryModeShowsThatEvent() throws Exception {
		StandInForTests.start();
		AtomicReference<ScopeTraceViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ScopeTraceViewer(new String[] { "stv.machine=TEST", "stv.configuration=Sine scope" })));
		try {
			ScopeTraceEngine engine = frame.get().getEngine();
			while (engine.getTraceChannels().length == 0 || engine.getTraceChannels()[0].getVisibleData()[0].length == 0)
				Thread.sleep(50);
			while (TEventArchive.getArchivedEventList("TEST", "scopeshot", 0, (int) (System.currentTimeMillis() / 1000) - 1, 0) == null)
				Thread.sleep(200);
			// History mode first: its history channels stay when Event mode is chosen
			engine.setDataMode(DataMode.HISTORY);
			while (engine.getHistoryChannels().length == 0)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> engine.setDataMode(DataMode.EVENT));
			TraceEventHelper events = engine.getEventHelper();
			while (!"scopeshot".equals(events.getSelectedTrigger()) || events.getEvents() == null || events.getEvents().length == 0
					|| events.getSelectedArchiveProperty() == null)
				Thread.sleep(50);
			events.setSelectedEventIndex(0);
			long eventTime = events.getEvents()[0] * 1000L;
			// the times the added trace shows, from its start
			List<Long> shown = new CopyOnWriteArrayList<>();
			engine.addChannelListener(new ChannelListener<TraceChannel>() {
				public void channelsAdded(ChannelEvent<TraceChannel> e) {
					for (TraceChannel c : e.getChannels())
						if (!c.isEventPreviewChannel())
							c.addPropertyChangeListener("lastTimestamp", p -> shown.add((Long) p.getNewValue()));
				}

				public void channelsRemoved(ChannelEvent<TraceChannel> e) {
				}
			});
			// Add, as the Event Selection's button does
			TraceChannel added = engine.addChannel(engine.getSelector().getSelectedConfiguration(), "Scope0", ScopeTraceViewer.Charts.Top, false);
			while (!shown.contains(eventTime) || added.getVisibleData()[1].length != 1024)
				Thread.sleep(50);
			engine.getDismissableExecutorService().submit(() -> {}).get();
			assertTrue(shown.toString(), shown.stream().allMatch(t -> t == eventTime));
			double max = 0;
			for (double v : added.getVisibleData()[1])
				max = Math.max(max, Math.abs(v));
			assertTrue("trace " + max, max > 100);
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test
	public void theTraceListFileGivesAConfigurationForEachRow() throws Exception {
		Path home = Files.createTempDirectory("stv");
		System.setProperty("user.home", home.toString());
		Files.write(home.resolve("ScopeTraceViewer.properties"), ("configuration.root=" + home + "\n").getBytes());
		Files.write(home.resolve("TraceListConfig.csv"), ("name,description,context,server,property,device,flag\n"
				+ "sine,sine trace,TEST,SineScope,Sine,Scope0,0\n").getBytes());
		Configuration[] c = new ScopeTraceConfigurationHandler(null).getConfigurations();
		assertEquals(1, c.length);
		assertEquals("TEST/SineScope/Scope0/Sine", c[0].toString());
	}

	@Test
	public void aSaveRefNameGivesTheTraceItBelongsTo() {
		// as "Sine.REF" does
		assertEquals("Sine", TraceConstants.getProperty("Sine.SAVEREF"));
	}

	@Test
	public void theNewestReferenceFileStaysInAFullRecentFilesList() throws Exception {
		Path home = Files.createTempDirectory("stv");
		System.setProperty("user.home", home.toString());
		ScopeTraceEngine engine = new ScopeTraceEngine(null);
		File last = null;
		// the list keeps 15 files: the 16th opened pushes out the oldest
		for (int i = 1; i <= 16; i++) {
			last = Files.write(home.resolve("ref" + i + ".stv"), "#!ref\n1.0 2.0\n".getBytes()).toFile();
			engine.loadReferenceTrace(last);
		}
		String[] recent = engine.getRecentFiles();
		assertEquals(15, recent.length);
		assertEquals(home.resolve("ref2.stv").toString(), recent[0]);
		assertEquals(last.getAbsolutePath(), recent[14]);
	}
}
