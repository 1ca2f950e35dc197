/*
 * Drives DAQService, DAQPanel and DAQAccessDOOCS against archive files and checks what arrives in
 * channels and data containers. The service tests select a date span around T, add channel names,
 * then poll with waitFor until the channel, added asynchronously, appears under its name followed
 * by the sub-channel in brackets. The read helper builds a temporary FLASH/linac archive from
 * name/content pairs, points the daq.data property at it and returns one channel's concentrator.
 * tearDown shuts the service down, clears that property and deletes the archive. The later tests
 * write the file format inline: channel headers, event or block lines, and spectrum, value or slow
 * lines.
 */
package de.pellerio.tine.apps.daq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cosylab.util.DateSpan;

import daq.DAQeqData;

import de.pellerio.tine.apps.daq.data.DAQException;
import de.pellerio.tine.apps.daq.data.DataContainer;
import de.pellerio.tine.apps.daq.data.DataContainerConcentrator;
import de.pellerio.tine.apps.daq.data.impl.DAQAccessDOOCS;
import de.pellerio.tine.apps.daq.data.impl.DOOCSChannelDescriptor;
import de.pellerio.tine.apps.daq.ui.SliderPanel;
import de.pellerio.tine.apps.daq.ui.TracesTable;
import de.pellerio.tine.client.StandInForTests;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The DAQ browser's jobs against the replacement of the DAQ library (files under stubs/daq), the
 * simulator and the listening port; then the time selection and data container rules.
 */
public class DAQBrowserTest {

	/**
	 * The value is in milliseconds. T / 1000 is the same instant in the seconds that the trend
	 * chart uses.
	 */
	private static final long T = 1388801120000L; // 2014-01-04 02:05:20 UTC, in the shipped files

	/**
	 * Set by a test so that tearDown can release it; it stays null when a test creates none.
	 */
	private DAQService service;
	private File archive;

	@After
	public void tearDown() throws IOException {
		if (service != null) {
			service.shutDown();
		}
		System.clearProperty("daq.data");
		if (archive != null) {
			// Sorting by descending path length puts every file before the folder that holds it,
			// because a folder's path is a prefix of its children's paths. Each directory is
			// therefore already empty when it is deleted.
			for (File f : Files.walk(archive.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().length() - a.getPath().length()).toArray(File[]::new)) {
				f.delete();
			}
		}
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The check polls every 20 ms and fails after 15 s, because the service loads channels and
		// data on its own threads.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Channels are matched by their full shown name, including the bracketed sub-channel. The
	 * method returns null while the channel is missing, which the waitFor conditions rely on.
	 */
	private static DAQChannel channel(DAQService s, String name) {
		for (DAQChannel c : s.getChannels()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** A DAQ archive of one linac/experiment folder holding the given files (name, lines). */
	private DataContainerConcentrator read(long start, long stop, String channel, String... files) throws Exception {
		// A fresh temp folder is made for each call and kept in archive so that tearDown can
		// remove it.
		archive = Files.createTempDirectory("daq").toFile();
		File folder = new File(archive, "FLASH/linac");
		folder.mkdirs();
		// The files array alternates names and contents, so i steps by two; each content is
		// written with a single println.
		for (int i = 0; i < files.length; i += 2) {
			try (PrintWriter w = new PrintWriter(new File(folder, files[i]))) {
				w.println(files[i + 1]);
			}
		}
		// The property is set before the access object is built, since the lookups below read the
		// archive it names.
		System.setProperty("daq.data", archive.getPath());
		DAQAccessDOOCS access = new DAQAccessDOOCS();
		// Descriptors are listed for the whole range, and then only the named channel is fetched.
		DOOCSChannelDescriptor[] d = access.getChannelDescriptors(start, stop, "FLASH", "linac");
		for (DOOCSChannelDescriptor x : d) {
			if (x.getDAQName().equals(channel)) {
				return access.getData(start, stop, "FLASH", "linac", new DOOCSChannelDescriptor[] { x }).get(x);
			}
		}
		// fail throws, so the return below is never reached.
		fail(channel + " not listed");
		return null;
	}

	@Test
	public void addedChannelShowsTheEventsOfTheArchiveFiles() throws Exception {
		service = new DAQService(null);
		service.setSelectedDateSpan(new DateSpan(new Date(T), new Date(T + 10000)));
		service.addChannels(new String[] { "POWERMETER/GUN.PFOR" }, false, null);
		waitFor(() -> channel(service, "POWERMETER/GUN.PFOR [SPECTRUM]") != null);
		DataContainer[] data = channel(service, "POWERMETER/GUN.PFOR [SPECTRUM]").getDataContainers();
		// two events a second, seconds 20 to 30 both included
		assertEquals(22, data.length);
		assertEquals(T, data[0].getTimestamp());
		// 22 events are 11 seconds times 2 events, so the last one lies 10.5 s after T.
		assertEquals(T + 10500, data[21].getTimestamp());
		assertEquals(40, data[0].getYValues().length);
		// Samples are 0.5 apart on the x axis.
		assertEquals(0.5f, data[0].getXValues()[1], 0f);
		// the flat top of the forward power pulse
		assertEquals(4500, data[0].getYValues()[20], 300);
		assertEquals("kW", channel(service, "POWERMETER/GUN.PFOR [SPECTRUM]").getDescriptor().getUnits());
	}

	@Test
	public void channelOfAnotherExperimentIsFoundAfterTheSwitch() throws Exception {
		service = new DAQService(null);
		service.setSelectedDateSpan(new DateSpan(new Date(T), new Date(T + 10000)));
		service.addChannels(new String[] { "POWERMETER/GUN.PFOR" }, false, null);
		// The first channel must be present before the experiment switch, so the second lookup
		// happens under linac_slow.
		waitFor(() -> service.getChannels().length == 1);
		service.setSelectedExperiment("linac_slow");
		service.addChannels(new String[] { "TEMP/GUN.WATER" }, false, null);
		waitFor(() -> channel(service, "TEMP/GUN.WATER [TEMP/GUN.WATER]") != null);
	}

	@Test
	public void removedChannelLeavesTheTableSelection() throws Exception {
		service = new DAQService(null);
		service.setSelectedDateSpan(new DateSpan(new Date(T), new Date(T + 10000)));
		service.addChannels(new String[] { "TOROID/3GUN.CHARGE" }, false, null);
		waitFor(() -> service.getChannels().length == 1);
		TracesTable table = new TracesTable();
		// The same channel is selected and then removed; the selection must become empty, so the
		// table keeps no channel it no longer lists.
		table.addChannel(service.getChannels()[0]);
		table.setSelectedChannel(service.getChannels()[0]);
		table.removeChannel(service.getChannels()[0]);
		assertEquals(0, table.getSelectedChannel().length);
	}

	@Test
	public void hoveredSlowPointGivesItsOwnTime() throws Exception {
		service = new DAQService(null);
		// Here the experiment is given as a program argument rather than through
		// setSelectedExperiment.
		service.applyParameters(new String[] { "experiment=linac_slow" });
		// The span runs from 20 s before T to 39 s after it.
		service.setSelectedDateSpan(new DateSpan(new Date(T - 20000), new Date(T + 39000)));
		service.addChannels(new String[] { "TEMP/GUN.WATER" }, false, null);
		waitFor(() -> channel(service, "TEMP/GUN.WATER [TEMP/GUN.WATER]") != null);
		DAQChannel c = channel(service, "TEMP/GUN.WATER [TEMP/GUN.WATER]");
		// A channel exists before its data has arrived, so hasData is awaited separately.
		waitFor(c::hasData);
		// the chart hovers the trend in seconds; the table reads the channel's time
		c.getTrendChannel().updateTouchedValue(T / 1000 + 0.2);
		assertEquals(T, c.getTrueTimestamp());
		// Hovering 0.2 s and 10.4 s past T gives T and T + 10000: the timestamp is taken from a
		// sample, not from the hovered instant.
		c.getTrendChannel().updateTouchedValue(T / 1000 + 10.4);
		assertEquals(T + 10000, c.getTrueTimestamp());
	}

	@Test
	public void simulateParameterSwitchesToTheSimulator() throws Exception {
		service = new DAQService(null);
		// The finally turns simulation off again, whatever the assertions do.
		service.applyParameters(new String[] { "simulate=true" });
		try {
			service.loadChannelNames();
			waitFor(() -> service.getChannelDescriptors() != null);
			assertEquals("Test/MyTest/haha/sth_2", service.getChannelDescriptors()[2].getDAQName());
		} finally {
			service.applyParameters(new String[] { "simulate=false" });
		}
	}

	@Test
	public void lineOnTheListeningPortAddsChannelsAroundItsTime() throws Exception {
		StandInForTests.start();
		int port;
		// Binding port 0 makes the system pick a free port. That socket is closed again before the
		// service binds the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		service = new DAQService(null);
		service.applyParameters(new String[] { "listeningPort=" + port });
		try (Socket s = new Socket("127.0.0.1", port); PrintWriter w = new PrintWriter(s.getOutputStream(), true)) {
			// The line holds comma-separated channels, the machine and a time in ms, separated by
			// '|'; here the time is T + 5 s.
			w.println("POWERMETER/GUN.PREF,TOROID/3GUN.CHARGE|FLASH|" + (T + 5000));
		}
		waitFor(() -> service.getChannels().length == 2);
		// The selected span reaches 15 s to each side of the given time: T + 5000 minus and plus
		// 15000 gives T - 10000 and T + 20000.
		assertEquals(new DateSpan(new Date(T - 10000), new Date(T + 20000)), service.getSelectedDateSpan());
		// 62 containers are 31 seconds, with both ends included, times two events per second.
		assertEquals(62, channel(service, "POWERMETER/GUN.PREF [SPECTRUM]").getDataContainers().length);
		assertEquals(62, channel(service, "TOROID/3GUN.CHARGE [VALUE]").getDataContainers().length);
	}

	@Test
	public void sliderPanelMainPrintsTheOffset() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so the text that main prints
		// can be read back.
		System.setOut(new PrintStream(b, true));
		try {
			SliderPanel.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("20120000", b.toString().trim());
	}

	@Test
	public void daqPanelMainLoadsItsTwoChannels() throws Exception {
		StandInForTests.start();
		// main opens its own frame, so the test searches all frames for it. panel is an array so
		// the lambda can store the match.
		DAQPanel.main(new String[0]);
		DAQPanel[] panel = new DAQPanel[1];
		waitFor(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames()) {
				// a frame of an earlier test may be going away meanwhile: its root pane is read once
				javax.swing.JRootPane root = f instanceof javax.swing.JFrame ? ((javax.swing.JFrame) f).getRootPane() : null;
				if (f.isVisible() && root != null && root.getContentPane() instanceof DAQPanel) {
					panel[0] = (DAQPanel) root.getContentPane();
				}
			}
			return panel[0] != null && panel[0].getService().getChannels().length == 2;
		});
		service = panel[0].getService();
		// main selects ten seconds starting at T.
		assertEquals(new DateSpan(new Date(1388801120000L), new Date(1388801130000L)), service.getSelectedDateSpan());
		// The frame is disposed so it does not linger into later tests, which the frame lookup
		// above would otherwise have to tolerate.
		javax.swing.SwingUtilities.getWindowAncestor(panel[0]).dispose();
	}

	@Test
	public void eventsAreSelectedBySecondWithBothEndsIncluded() throws Exception {
		// The range is 100000 to 110000 ms, that is seconds 100 to 110. Each event line gives
		// seconds, microseconds and a system stamp; "event 100 500000 5", for example, becomes
		// 100500 ms with stamp 5.
		DataContainerConcentrator c = read(100000, 110000, "A",
				"a.daq", "channel A 2 0 | V | | | | \n"
						+ "event 99 999999 1\nspectrum A 0 1 0 1\n"
						+ "event 100 0 2\nspectrum A 0 1 0 2\n"
						+ "event 110 900000 3\nspectrum A 0 1 0 3\n"
						+ "event 111 0 4\nspectrum A 0 1 0 4",
				"b.daq", "channel A 2 0 | V | | | | \nevent 100 500000 5\nspectrum A 0 1 0 5 6");
		DataContainer[] d = c.getData("SPECTRUM");
		// the files' events in time order, b's event between a's
		assertEquals(3, d.length);
		// Second 99 is out even at 99.999999 s, and second 111 is out. 110.9 s stays because only
		// its whole second, 110, is compared with the end of the range.
		assertEquals(100000, d[0].getTimestamp());
		assertEquals(100500, d[1].getTimestamp());
		assertEquals(110900, d[2].getTimestamp());
		// The values come after the first four fields of b's spectrum line.
		assertArrayEquals(new float[] { 5, 6 }, d[1].getYValues(), 0f);
		// The system stamp is the third number on the event line.
		assertEquals(5, d[1].getSystemStamp());
	}

	@Test
	public void onlyFilesOverlappingTheRangeAreListed() throws Exception {
		// early.daq's only event lies at 100 s, before the 200–300 s range; late.daq's event at
		// 250 s lies inside it.
		read(200000, 300000, "A", "early.daq", "channel A 1 0 | | | | | \nevent 100 0 1\nvalue A 1",
				"late.daq", "channel A 1 0 | | | | | \nevent 250 0 2\nvalue A 2");
		String[] files = new DAQAccessDOOCS().getFiles(200000, 300000, "FLASH", "linac");
		assertEquals(1, files.length);
		assertTrue(files[0].endsWith("late.daq"));
		// For a range with no files at all, the descriptor listing throws a DAQException with
		// ERROR status instead of returning an empty array.
		try {
			new DAQAccessDOOCS().getChannelDescriptors(400000, 500000, "FLASH", "linac");
			fail("no files in the range");
		} catch (DAQException e) {
			assertEquals(DAQeqData.ERROR, e.getStatus());
			assertTrue(e.getDescription(), e.getDescription().startsWith("no DAQ files of FLASH/linac"));
		}
	}

	@Test
	public void slowDataKeepsOnlyRisingTimesAndGivesTheirStatistics() throws Exception {
		// Two channels are declared, but only S comes back as a sub-channel name.
		DataContainerConcentrator c = read(0, 100000, "S", "s.daq",
				"channel S 0 0 | mbar | | | | \nchannel T 0 0 | | | | | \n"
						+ "block\nslow 10 0 1 1 9\nslow 11 0 2 3 9\nslow 11 0 3 100 9\n"
						+ "block\nslow 10 500000 4 100 9\nslow 12 0 5 5 9");
		String[] names = c.getSubChannelNames();
		assertArrayEquals(new String[] { "S" }, names);
		DataContainer d = c.getData("S")[0];
		assertTrue(d.isSlowChannel());
		// 11 s again and 10.5 s after 11 s are dropped
		assertArrayEquals(new double[] { 10, 11, 12 }, d.getXSlow(), 0);
		assertArrayEquals(new double[] { 1, 3, 5 }, d.getYSlow(), 0);
		// The kept values are 1, 3 and 5, so the mean is 3. The std divides by n: (4 + 0 + 4) / 3
		// = 8/3. The rms is sqrt((1 + 9 + 25) / 3) = sqrt(35/3).
		assertEquals(3, d.getMean(), 1e-9);
		assertEquals(Math.sqrt(8 / 3.0), d.getStd(), 1e-9);
		assertEquals(Math.sqrt(35 / 3.0), d.getRms(), 1e-9);
		assertEquals(1, d.getMin(), 0);
		assertEquals(5, d.getMax(), 0);
		// The timestamp is the first kept sample, 10 s, given in ms.
		assertEquals(10000, d.getTimestamp());
	}

	@Test
	public void iqChannelGivesAmplitudeAndPhase() throws Exception {
		// The two spectrum lines give pairs (3, 4) and (-1, -1). The amplitudes are sqrt(9 + 16) =
		// 5 and sqrt(2), and the phases are atan2(4, 3) and atan2(-1, -1).
		DataContainerConcentrator c = read(0, 100000, "Q", "q.daq",
				"channel Q 4 11 | | | | | \nevent 10 0 1\nspectrum Q 0 1 0 3 -1\nspectrum Q 0 1 0 4 -1");
		DataContainer d = c.getData("IQ")[0];
		assertTrue(d.isAmplitudePhaseAvailable());
		assertArrayEquals(new float[] { 5, (float) Math.sqrt(2) }, d.getAmplitudeValues(), 1e-5f);
		// the third quadrant is lifted by 360 degrees
		assertArrayEquals(new float[] { 53.130104f, 225f }, d.getPhaseValues(), 1e-4f);
		// A container built from plain x and y arrays offers no amplitude or phase.
		assertFalse(new DataContainer(0, 0, new float[1], new float[1]).isAmplitudePhaseAvailable());
	}

	@Test
	public void iqDeviceSpectrumOfTwoSeriesIsOnePair() throws Exception {
		// Only the second header field differs from the IQ case. The same two series then form a
		// single SPECTRUM sub-channel, which still gives amplitudes 5 and sqrt(2).
		DataContainerConcentrator c = read(0, 100000, "P", "p.daq",
				"channel P 2 11 | | | | | \nevent 10 0 1\nspectrum P 0 1 0 3 -1\nspectrum P 0 1 0 4 -1");
		assertArrayEquals(new String[] { "SPECTRUM" }, c.getSubChannelNames());
		assertArrayEquals(new float[] { 5, (float) Math.sqrt(2) }, c.getData("SPECTRUM")[0].getAmplitudeValues(), 1e-5f);
	}
}
