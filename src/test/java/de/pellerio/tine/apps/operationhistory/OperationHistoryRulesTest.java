package de.pellerio.tine.apps.operationhistory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.types.NAME64TIME;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The rules the availability statistics rest on: spans of (un)availability with and without
 * corrections, the availability dialog's snapped spans, the return to an available state after a
 * failure, stored corrections, the correction dialog's state corrections and charts, and the live
 * reload that waits for the load before it.
 */
public class OperationHistoryRulesTest {

	private static final OperationHistoryEngine ENGINE = new OperationHistoryEngine((java.awt.Frame) null);

	/** A system's availability channel over the samples (time s, value) with the given corrections. */
	private static AvailabilityChannel channel(double[][] data, AvailCor... corrections) {
		ConnectionParameters cp = new ConnectionParameters();
		HistoryParameters hp = new HistoryParameters("TEST", "ALARMSTATE", "VAC", "AlarmsISREADY", 0);
		AvailabilityChannel c = new AvailabilityChannel(ENGINE, cp, hp, "VAC", 0, 1, false, null);
		AvailabilityChannel child = new AvailabilityChannel(ENGINE, cp, hp, "VAC", 0, 1, false, null);
		child.setTineData(data);
		c.addChannel(child);
		c.setCorrections(Arrays.asList(corrections), corrections.length);
		c.updateTineData();
		return c;
	}

	private static AvailCor cor(String system, boolean available, long startMs, long stopMs) {
		AvailCor c = new AvailCor();
		c.setSystem(system);
		c.setIsAvailable(available);
		c.setStartTime(startMs);
		c.setStopTime(stopMs);
		return c;
	}

	private static long[] ms(DateSpan[] spans) {
		return Arrays.stream(spans).flatMapToLong(s -> Arrays.stream(new long[] { s.getStartingDate().getTime(), s.getFinishingDate().getTime() })).toArray();
	}

	@Test
	public void unavailableSpansWithAndWithoutCorrections() {
		// available until 1000 s, down from 1000 s to 1600 s, available again
		double[][] data = { { 0, 1000, 1600, 3600 }, { 1, 0, 1, 1 } };
		AvailabilityChannel plain = channel(data);
		assertArrayEquals(new long[] { 1000_000, 1600_000 }, ms(plain.getActiveSpans(0, 3600_000, false)));
		assertArrayEquals(new long[] { 0, 1000_000, 1600_000, 3600_000 }, ms(plain.getActiveSpans(0, 3600_000, true)));
		// a span reaching out of the window is cut at its border
		assertArrayEquals(new long[] { 1200_000, 1600_000 }, ms(plain.getActiveSpans(1200_000, 3600_000, false)));

		// the downtime was corrected to "available" from 1000 s to 1300 s of another system: no effect
		assertEquals(0, channel(data, cor("RF", true, 1000_000, 1300_000)).getCorrections().size());
		// ... and of this system: the correction moves the start of the failure
		AvailabilityChannel corrected = channel(data, cor("VAC", true, 1000_000, 1300_000));
		assertEquals(1, corrected.getAvailabilityCorrections(0, 3600_000).length);
		assertArrayEquals(new long[] { 1300_000, 1600_000 }, ms(corrected.getActiveSpansWithCorrections(0, 3600_000, false)));
		// the uncorrected spans stay as they were
		assertArrayEquals(new long[] { 1000_000, 1600_000 }, ms(corrected.getActiveSpans(0, 3600_000, false)));
	}

	@Test
	public void theSnappedSpanIsTheClickedRun() {
		// available until 120 s, down until 240 s, available to the end of the data
		AvailabilityCorrectionsChannel c = new AvailabilityCorrectionsChannel(ENGINE, new ConnectionParameters(),
				new HistoryParameters("TEST", "ALARMSTATE", "VAC", "AlarmsISREADY", 0), "VAC", null);
		c.addChannel(channel(new double[][] { { 0, 60, 120, 180, 240, 300 }, { 1, 1, 0, 0, 1, 1 } }));
		c.updateTineData();
		// as the dialog's menu: the click snapped down to its run's start, the span's end snapped up from there
		assertEquals(0, c.snap(90, true), 0);
		assertEquals(120, c.snap(0, false), 0);
		assertEquals(120, c.snap(150, true), 0);
		assertEquals(240, c.snap(120, false), 0);
		assertEquals(240, c.snap(270, true), 0);
		assertEquals(300, c.snap(240, false), 0);
		// snap off: from the click to the end of its run
		assertEquals(300, c.snap(270, false), 0);
	}

	@Test
	public void returnToAnAvailableStateNeedsTheFailureWindow() {
		StateCorrectionsGanttChannel states = new StateCorrectionsGanttChannel(ENGINE, "TEST", "problems", null, 0, true, null);
		NAME64TIME[] declared = { new NAME64TIME("running", 0), new NAME64TIME("problems", 100), new NAME64TIME("running", 200),
				new NAME64TIME("problems", 250), new NAME64TIME("running", 400) };
		states.setStatesData(declared, declared);
		HashSet<String> available = new HashSet<>(Collections.singleton("running"));
		HashSet<String> problems = new HashSet<>(Collections.singleton("problems"));
		// back to running at 200 s lasts only 50 s: with a window of 60 s the failure ends at 400 s
		assertEquals(400, states.firstAvailableAfter(150, available, 60), 0);
		assertEquals(200, states.firstAvailableAfter(150, available, 30), 0);
		assertEquals(100, states.firstUnavailableAfter(50, problems), 0);
		// already failing: the failure starts at the time asked
		assertEquals(260, states.firstUnavailableAfter(260, problems), 0);
	}

	@Test
	public void correctionIsStoredAndReadBack() throws Exception {
		StandInForTests.start();
		CorrectionsHandler h = ENGINE.getCorrectionsHandler();
		long start = System.currentTimeMillis() - 3600_000, stop = start + 600_000;
		assertEquals(0, h.addAvailabilityCorrection("TEST", "VAC", true, start, stop, "vacuum was fine", "tester"));
		h.clearCache(true);
		AvailCor[] back = h.getAvailabilityCorrections("TEST", start - 1000, stop + 1000);
		assertTrue(Arrays.stream(back).anyMatch(c -> c.getSystem().equals("VAC") && "vacuum was fine".equals(c.getComment())));
		// a system the configuration does not know is refused
		assertTrue(h.addAvailabilityCorrection("TEST", "NOSYSTEM", true, start, stop, "", "tester") != 0);
	}

	@Test(timeout = 30000)
	public void aStateCorrectionInsideOneStateEndsAtItsStop() throws Exception {
		StandInForTests.start();
		long now = System.currentTimeMillis(), start = now - 3000_000, stop = now - 2400_000;
		// the declared states come from the archive once it holds the first one; before that the
		// machine was in its first state, "running", all along
		while (THistory.getNumPointsInInterval("TEST", "HISTORY", "DeclaredState", "#0", (now - 3600_000) / 1000.0, now / 1000.0 + 10) <= 0) {
			Thread.sleep(200);
		}
		CorrectionsHandler h = ENGINE.getCorrectionsHandler();
		assertEquals(0, h.addStateCorrection("TEST", "running", "studies", start, stop, "studies, not beam", "tester"));
		h.clearCache(true);
		OperationInfo info = new OperationHistoryConfigurationLoader(ENGINE).getInfo("TEST", "TEST Overview");
		StateCorrectionsGanttChannel[] channels = ENGINE.getChannelsForAllStates(new DateSpan(new Date(now - 3600_000), new Date(now)), info, true);
		StateCorrectionsGanttChannel studies = Arrays.stream(channels).filter(c -> c.getState().equals("studies")).findFirst().get();
		StateCorrectionsGanttChannel running = Arrays.stream(channels).filter(c -> c.getState().equals("running")).findFirst().get();
		// running again one second after the correction, as after a change moved out of a correction
		assertArrayEquals(new long[] { start, stop + 1000 }, ms(studies.getCorrectedActiveSpans(now - 3600_000, now - 600_000)));
		assertArrayEquals(new long[] { now - 3600_000, start, stop + 1000, now - 600_000 }, ms(running.getCorrectedActiveSpans(now - 3600_000, now - 600_000)));
	}

	@Test(timeout = 60000)
	public void afterTwoStateCorrectionsTheStateBeforeThemResumes() throws Exception {
		StandInForTests.start();
		long now = System.currentTimeMillis(), hour = 3600_000;
		while (THistory.getNumPointsInInterval("TEST", "HISTORY", "DeclaredState", "#0", (now - 3600_000) / 1000.0, now / 1000.0 + 10) <= 0) {
			Thread.sleep(200);
		}
		// hours before the stand-in started, when the machine was "running"
		CorrectionsHandler h = ENGINE.getCorrectionsHandler();
		assertEquals(0, h.addStateCorrection("TEST", "running", "problems", now - 10 * hour, now - 9 * hour, "klystron", "tester"));
		assertEquals(0, h.addStateCorrection("TEST", "running", "standby", now - 8 * hour, now - 7 * hour, "no beam", "tester"));
		h.clearCache(true);
		OperationInfo info = new OperationHistoryConfigurationLoader(ENGINE).getInfo("TEST", "TEST Overview");
		StateCorrectionsGanttChannel[] channels = ENGINE.getChannelsForAllStates(new DateSpan(new Date(now - 12 * hour), new Date(now)), info, true);
		StateCorrectionsGanttChannel running = Arrays.stream(channels).filter(c -> c.getState().equals("running")).findFirst().get();
		assertArrayEquals(new long[] { now - 12 * hour, now - 10 * hour, now - 9 * hour + 1000, now - 8 * hour, now - 7 * hour + 1000, now - 6 * hour },
				ms(running.getCorrectedActiveSpans(now - 12 * hour, now - 6 * hour)));
	}

	@Test(timeout = 30000)
	public void theCorrectionDialogCorrectsTheRecordedStateInItsPreviewAndStoresIt() throws Exception {
		StandInForTests.start();
		long now = System.currentTimeMillis(), hour = 3600_000, start = now - 5 * hour, stop = start + hour / 2;
		while (THistory.getNumPointsInInterval("TEST", "HISTORY", "DeclaredState", "#0", (now - 3600_000) / 1000.0, now / 1000.0 + 10) <= 0) {
			Thread.sleep(200);
		}
		// the engine as the dialog's main prepares it, its configuration selected
		OperationHistoryEngine engine = new OperationHistoryEngine((java.awt.Frame) null);
		engine.setSelectedContext("TEST");
		engine.setSelectedInfo("Sample Operation");
		while (engine.getSelectedInfo() == null) {
			Thread.sleep(100);
		}
		StateCorrectionsGanttChannel[] channels = engine.getChannelsForAllStates(new DateSpan(new Date(now - 6 * hour), new Date(now)), engine.getSelectedInfo(), true);
		// the menu's correction: from the state recorded at the click (not its slice "User run")
		StateCor sc = new StateCor();
		sc.setFromState(channels[0].getValueAt(start / 1000.0, false));
		sc.setToState("studies");
		sc.setStartTime(start);
		sc.setStopTime(stop);
		assertEquals("running", sc.getFromState());
		StateCorrectionsGanttChannel studies = Arrays.stream(channels).filter(c -> c.getState().equals("studies")).findFirst().get();
		assertTrue(studies.addPreviewCorrections(Arrays.asList(sc)));
		studies.updateTineData();
		assertArrayEquals(new long[] { start, stop + 1000 }, ms(studies.getCorrectedActiveSpans(start - hour, stop + hour)));
		// Apply
		assertEquals(0, engine.getCorrectionsHandler().addStateCorrection("TEST", sc, "studies", "tester"));
	}

	@Test(timeout = 30000)
	public void aGanttChartRefilledBeforeItsFirstDrawShowsOnlyTheNewChannels() throws Exception {
		StandInForTests.start();
		long now = System.currentTimeMillis();
		while (THistory.getNumPointsInInterval("TEST", "HISTORY", "DeclaredState", "#0", (now - 3600_000) / 1000.0, now / 1000.0 + 10) <= 0) {
			Thread.sleep(200);
		}
		OperationInfo info = new OperationHistoryConfigurationLoader(ENGINE).getInfo("TEST", "TEST Overview");
		DateSpan span = new DateSpan(new Date(now - 3600_000), new Date(now));
		StateCorrectionsGanttChannel[] first = ENGINE.getChannelsForAllStates(span, info, true);
		StateCorrectionsGanttChannel[] second = ENGINE.getChannelsForAllStates(span, info, true);
		GanttChart[] chart = new GanttChart[1];
		// as the correction dialog fills its charts again and again while it opens
		SwingUtilities.invokeAndWait(() -> {
			chart[0] = new GanttChart(true);
			chart[0].addChannels(first);
			chart[0].removeAllChannels();
			chart[0].addChannels(second);
		});
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(second.length, IntStream.range(0, 4 * second.length).filter(h -> !Double.isNaN(chart[0].getAcop().getYDataMax(h))).count());
	}

	@Test(timeout = 30000)
	public void theLiveReloadWaitsForTheLoadBeforeIt() throws Exception {
		OperationHistoryEngine engine = new OperationHistoryEngine((java.awt.Frame) null);
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		engine.getStateMachine().addStateMachineListener(e -> messages.add(e.getState().getMessage()));
		CountDownLatch load = new CountDownLatch(1);
		// a load of the engine, still going when live mode ticks
		engine.getExecutorService().execute(() -> {
			try {
				load.await();
			} catch (InterruptedException e) {
			}
		});
		engine.setLiveMode(true);
		try {
			Thread.sleep(1500);
			assertFalse(messages.toString(), messages.contains("Reloading state data"));
			load.countDown();
			while (!messages.contains("State data reloaded.")) {
				Thread.sleep(50);
			}
		} finally {
			engine.setLiveMode(false);
		}
	}
}
