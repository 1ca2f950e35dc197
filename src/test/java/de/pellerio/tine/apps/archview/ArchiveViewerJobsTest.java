/*
 * Each test opens an ArchiveViewer, a TrendChartViewer or a bare dialog on the event thread,
 * drives it through its engine or by clicking components found in its tree, and polls for the
 * result with short sleeps, bounded by the JUnit timeouts. Frames and dialogs are disposed in
 * finally blocks. loaded waits for the first channel's data; idle waits until the engine's
 * executor and the event queue have both drained with nothing new queued; selectorPanel, choose
 * and addSelected step the trend chart's CentralHistorySelector; and find searches the component
 * tree by type and predicate.
 */
package de.pellerio.tine.apps.archview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.ArchiveViewer;
import de.pellerio.tine.apps.TrendChartViewer;
import de.pellerio.tine.apps.common.InterpolationDialog;
import de.pellerio.tine.apps.common.beans.DateSelector;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.channel.ScatterChannel.Reference;
import de.pellerio.tine.client.StandInForTests;

import com.cosylab.util.DateSpan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/**
 * The archive viewer loads the history of a channel given on the command line and exports it as
 * CSV, and reloads it for the time range chosen in its Time Span tab; the trend chart viewer shows
 * the live trend of a channel.
 */
public class ArchiveViewerJobsTest {

	@Test(timeout = 40000)
	public void viewerLoadsAChannelAndExportsItsData() throws Exception {
		StandInForTests.start();
		AtomicReference<ArchiveViewer> frame = new AtomicReference<>();
		// The -C argument names the channel to load, and av.machine sets the context.
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveViewer(
				new String[] { "av.machine=TEST", "-C/TEST/SineServer/SineGen0/Amplitude", "lookAndFeel=default" })));
		try {
			ArchiverEngine engine = frame.get().getEngine();
			ArchiverChannel channel = loaded(engine);
			assertEquals("Amplitude", channel.getHistoryParameters().getHistoryProperty());

			// The temporary file is deleted right away, so that its appearance marks the export;
			// the export completes asynchronously, hence the wait for a header and at least one
			// data line.
			File csv = File.createTempFile("archive", ".csv");
			csv.delete();
			// The range from 0 to Double.MAX_VALUE takes in every point of the channel.
			engine.storeAllChannelDataToFile(csv, 0, Double.MAX_VALUE);
			while (!csv.exists() || Files.readAllLines(csv.toPath()).size() < 2)
				Thread.sleep(100);
			List<String> lines = Files.readAllLines(csv.toPath());
			assertTrue(lines.get(0), lines.get(0).contains("Amplitude/SineGen0"));
			// getTineData()[0] holds the point times, so the file must have one line per point
			// plus the header line.
			assertEquals(channel.getTineData()[0].length, lines.size() - 1);
		} finally {
			dispose(frame.get());
		}
	}

	@Test(timeout = 20000)
	public void viewerReloadsTheChannelForTheChosenTimeRange() throws Exception {
		StandInForTests.start();
		AtomicReference<ArchiveViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveViewer(
				new String[] { "av.machine=LINAC2", "-C/LINAC2/VAC.ION_PUMP/P1/Pressure", "lookAndFeel=default" })));
		try {
			ArchiverEngine engine = frame.get().getEngine();
			ArchiverChannel channel = loaded(engine);
			// Times are in seconds; they are scaled by 1000 below to compare with millisecond
			// dates.
			double first = channel.getTineData()[0][0];
			// the range starts after the first point of the default range and ends at a later one
			double[] archived;
			while ((archived = engine.getHistoryData("LINAC2", "VAC.ION_PUMP", "P1", "Pressure", 0,
					System.currentTimeMillis(), 100, false).getData()[0]).length < 2)
				Thread.sleep(100);
			// Both bounds sit 1 ms after a point; for example, a first time of 1000.5 s gives
			// start = 1000501 ms, so the first point of the default range falls outside the new
			// span.
			long start = Math.round(first * 1000) + 1, end = Math.round(archived[archived.length - 1] * 1000) + 1;
			DateSpan span = new DateSpan(new Date(start), new Date(end));

			// Interval: start, end, Apply
			DateSelector timeSpan = find(frame.get(), DateSelector.class, d -> true);
			SwingUtilities.invokeAndWait(() -> timeSpan.setSelectedDateSpan(span));
			// The reload counts as done only when the loaded span equals the chosen one and the
			// channel's status is back to OK.
			while (!span.equals(channel.getLoadedHistoryDateSpan())
					|| channel.getStatus().getStatus() != ChannelStatus.Status.OK)
				Thread.sleep(50);
			double[] times = channel.getTineData()[0];
			// Every reloaded time, in milliseconds, must lie inside [start, end], and the first
			// one must come after the old first point.
			assertTrue(times.length > 0 && times[0] > first);
			for (double t : times)
				assertTrue(t + " outside " + span, t * 1000 >= start && t * 1000 <= end);
		} finally {
			dispose(frame.get());
		}
	}

	@Test(timeout = 40000)
	public void localHistoryDialogShowsTheExistingRecord() throws Exception {
		StandInForTests.start();
		AtomicReference<ArchiveViewer> frame = new AtomicReference<>();
		AtomicReference<AddToLocalHistoryDialog> dialog = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveViewer(new String[] { "av.machine=TEST", "lookAndFeel=default" })));
		try {
			ArchiverEngine engine = frame.get().getEngine();
			SwingUtilities.invokeAndWait(() -> {
				dialog.set(new AddToLocalHistoryDialog(engine));
				dialog.get().setVisible(true);
			});
			// the dialog's first search has shown its first context before the channel is preselected
			idle(engine);
			SwingUtilities.invokeAndWait(() -> dialog.get().setValues("TEST", "SineServer", "SineGen0", "Amplitude"));
			// The heart beat field has no tool tip, so it is found by the TitledBorder of its
			// parent.
			JTextField heartBeat = find(dialog.get(), JTextField.class, t -> t.getParent() instanceof JComponent
					&& ((JComponent) t.getParent()).getBorder() instanceof TitledBorder
					&& "Heart Beat (seconds)".equals(((TitledBorder) ((JComponent) t.getParent()).getBorder()).getTitle()));
			idle(engine);
			// the stand-in's record keeps a point per 600 s, the dialog's default is 1800 s
			assertEquals("600", heartBeat.getText());
			// the record's format picked from the list, OK adds it and closes the dialog
			SwingUtilities.invokeAndWait(() -> {
				// The format combo is recognised by its first item, double.
				find(dialog.get(), JComboBox.class, c -> "double".equals(c.getItemAt(0))).setSelectedItem("float");
				find(dialog.get(), JButton.class, b -> b.getText().equals("OK")).doClick();
			});
			idle(engine);
			// A dialog that is no longer displayable has been disposed, which here means OK closed
			// it.
			assertFalse(dialog.get().isDisplayable());
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
			dispose(frame.get());
		}
	}

	@Test(timeout = 40000)
	public void dataOptionsKeepTheWindowSizeOfTheEngine() throws Exception {
		StandInForTests.start();
		AtomicReference<ArchiveViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveViewer(new String[] { "av.machine=TEST", "lookAndFeel=default" })));
		try {
			// a configuration without extra time is loaded, then Data Options... is opened
			ArchiverEngine engine = frame.get().getEngine();
			SwingUtilities.invokeAndWait(() -> {
				// Both steps run in one event, so the dialog opens with the extended range already
				// switched off and must show No Extra Time.
				engine.setUseExtendedRange(false);
				find(frame.get(), JButton.class, b -> b.getText().equals("Data Options...")).doClick();
			});
			assertFalse(engine.isUseExtendedRange());
			assertTrue(find(dataOptions(), JRadioButton.class, b -> b.getText().equals("No Extra Time")).isSelected());
		} finally {
			SwingUtilities.invokeAndWait(() -> dataOptions().dispose());
			dispose(frame.get());
		}
	}

	/**
	 * The first showing DataOptionDialog; Optional.get throws NoSuchElementException if none is
	 * open.
	 */
	private static DataOptionDialog dataOptions() {
		return (DataOptionDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof DataOptionDialog && w.isShowing())
				.findFirst().get();
	}

	@Test(timeout = 40000)
	public void selectingATraceKeepsItsReference() throws Exception {
		StandInForTests.start();
		AtomicReference<ArchiveViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveViewer(new String[] { "av.machine=TEST",
				"-C/TEST/SineServer/SineGen0/Amplitude", "-C/TEST/SineServer/SineGen1/Amplitude",
				"-C/TEST/SineServer/SineGen2/Amplitude", "lookAndFeel=default" })));
		try {
			ArchiverEngine engine = frame.get().getEngine();
			while (engine.getChannels().length < 3)
				Thread.sleep(100);
			ArchiverChannel[] c = engine.getChannels();
			// trace 1 subtracts trace 2, trace 0 subtracts 5; trace 0 is selected, then 1, then 0
			SwingUtilities.invokeAndWait(() -> {
				engine.setSelectedChannel(c[2]);
				c[1].setReferenceType(Reference.CHANNEL);
				c[1].setReferenceChannel(c[2]);
				c[0].setReferenceType(Reference.CUSTOM);
				c[0].setReferenceValue(5);
				engine.setSelectedChannel(c[0]);
				engine.setSelectedChannel(c[1]);
			});
			// The empty task flushes the events that the selection changes posted, before the
			// references are checked.
			SwingUtilities.invokeAndWait(() -> {});
			assertSame(c[2], c[1].getReferenceChannel());
			SwingUtilities.invokeAndWait(() -> engine.setSelectedChannel(c[0]));
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals(5, c[0].getReferenceValue(), 0);
			assertSame(c[2], c[1].getReferenceChannel());
		} finally {
			dispose(frame.get());
		}
	}

	@Test(timeout = 20000)
	public void interpolationDialogAsksAgainForAnEmptyPointCount() throws Exception {
		// Export Interpolated Data: Fixed Raster, the point count cleared, OK; then 500, OK
		AtomicReference<InterpolationDialog> dialog = new AtomicReference<>();
		// Shown with invokeLater so the test thread can poll isShowing; invokeAndWait would not
		// return until setVisible had.
		SwingUtilities.invokeAndWait(() -> dialog.set(new InterpolationDialog(null)));
		SwingUtilities.invokeLater(() -> dialog.get().setVisible(true));
		while (!dialog.get().isShowing())
			Thread.sleep(20);
		// The dialog's first text field is taken as the point count.
		JTextField points = find(dialog.get(), JTextField.class, t -> true);
		JButton ok = find(dialog.get(), JButton.class, b -> b.getText().equals("OK"));
		try {
			SwingUtilities.invokeAndWait(() -> {
				find(dialog.get(), JRadioButton.class, b -> b.getText().equals("Fixed Raster")).doClick();
				points.setText("");
				ok.doClick();
			});
			// An empty count leaves OK unconfirmed and the dialog asking again; 500 then confirms
			// and is the count answered.
			assertFalse(dialog.get().isOkPressed());
			SwingUtilities.invokeAndWait(() -> {
				points.setText("500");
				ok.doClick();
			});
			assertTrue(dialog.get().isOkPressed());
			assertEquals(500, dialog.get().getNumberOfPoints());
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
		}
	}

	@Test(timeout = 40000)
	public void trendChartViewerShowsTheLiveTrend() throws Exception {
		StandInForTests.start();
		AtomicReference<TrendChartViewer> frame = new AtomicReference<>();
		// a setting named without a value is passed over
		SwingUtilities.invokeAndWait(() -> frame.set(new TrendChartViewer(
				new String[] { "av.machine=TEST", "-C/TEST/SineServer/SineGen1/Amplitude", "lookAndFeel=default", "app.debug.level" })));
		try {
			ArchiverEngine engine = frame.get().getEngine();
			// A TrendChartViewer starts its engine in live mode, and loaded then waits for live
			// points.
			assertTrue(engine.isLiveMode());
			loaded(engine);
		} finally {
			dispose(frame.get());
		}
	}

	@Test(timeout = 40000)
	public void trendChartViewerAddsTheDevicePickedBeforeTheProperty() throws Exception {
		StandInForTests.start();
		AtomicReference<TrendChartViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new TrendChartViewer(new String[] { "av.machine=TEST", "lookAndFeel=default" })));
		try {
			// the first server's property is shown, then server SineServer is chosen
			CentralHistorySelector<HistoryPropertyInfo> panel = selectorPanel(frame.get());
			// choose waits until the engine's selector shows SineServer with a property, then
			// idles.
			choose(frame.get(), panel, "SineServer");
			// device SineGen2, then property Frequency, Add Selected
			SwingUtilities.invokeAndWait(() -> panel.setSelectedDevice("SineGen2"));
			idle(frame.get());
			SwingUtilities.invokeAndWait(() -> panel.setSelectedTag(new HistoryPropertyInfo("Frequency")));
			idle(frame.get());
			assertEquals("TINE/TEST/SineServer/SineGen2/Frequency", addSelected(frame.get(), panel));
			// Picking SineGen2 must not narrow the panel's device list; all four devices stay.
			assertArrayEquals(new String[] { "SineGen0", "SineGen1", "SineGen2", "SineGen3" }, panel.getDevices());
		} finally {
			dispose(frame.get());
		}
	}

	@Test(timeout = 40000)
	public void trendChartViewerAddsTheDeviceShownAfterAServerChange() throws Exception {
		StandInForTests.start();
		AtomicReference<TrendChartViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new TrendChartViewer(new String[] { "av.machine=TEST", "lookAndFeel=default" })));
		try {
			// server SineServer, device SineGen1; server LxSineServer, then SineServer again
			CentralHistorySelector<HistoryPropertyInfo> panel = selectorPanel(frame.get());
			choose(frame.get(), panel, "SineServer");
			SwingUtilities.invokeAndWait(() -> panel.setSelectedDevice("SineGen1"));
			choose(frame.get(), panel, "LxSineServer");
			// Switching away and back resets the device combo to its first entry, and Add Selected
			// must use what the combo shows, not the SineGen1 picked before.
			choose(frame.get(), panel, "SineServer");
			// Add Selected adds the device the combo shows, the first one, with the first property
			assertEquals("TINE/TEST/SineServer/SineGen0/Amplitude", addSelected(frame.get(), panel));
		} finally {
			dispose(frame.get());
		}
	}

	@Test(timeout = 20000)
	public void recentSpanOverThreeHoursLeavesTheHourSpinnerUsable() throws Exception {
		// the trend chart viewer hands its zoomed span to the selector in minutes
		AtomicReference<DateSelector> selector = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			selector.set(new DateSelector(true, false, false));
			// 240 minutes shows as 4 hours, and a next value of 5 shows the spinner can still step
			// up.
			selector.get().setRecentSpan(240);
		});
		JSpinner hours = find(selector.get(), JSpinner.class, s -> "Set Recent Past in Hours".equals(s.getToolTipText()));
		assertEquals(4, ((Number) hours.getValue()).intValue());
		assertEquals(5, ((Number) hours.getNextValue()).intValue());
	}

	/** The viewer's selector panel, once the first server's property is shown. */
	@SuppressWarnings("unchecked")
	private static CentralHistorySelector<HistoryPropertyInfo> selectorPanel(TrendChartViewer frame) throws Exception {
		// The panel counts as ready once the engine's selector has a selected property and the
		// panel has its list of servers.
		CentralHistorySelector<HistoryPropertyInfo> panel = find(frame, CentralHistorySelector.class, c -> true);
		while (frame.getEngine().getSelector().getSelectedTag() == null || panel.getSubsystems() == null)
			Thread.sleep(50);
		return panel;
	}

	/** Clicks Add Selected and answers the address of the trace it adds. */
	private static String addSelected(TrendChartViewer frame, CentralHistorySelector<HistoryPropertyInfo> panel)
			throws Exception {
		// find runs on the test thread when the method reference is made, and doClick runs on the
		// event thread. The frame is taken to have no traces before, so channel 0 is the one just
		// added.
		SwingUtilities.invokeAndWait(find(panel, JButton.class, b -> b.getText().equals("Add Selected"))::doClick);
		while (frame.getEngine().getChannels().length == 0)
			Thread.sleep(50);
		return frame.getEngine().getChannels()[0].getConnectionParameters().getRemoteName();
	}

	private static void choose(TrendChartViewer frame, CentralHistorySelector<HistoryPropertyInfo> panel, String server)
			throws Exception {
		// The server is set on the event thread; the wait ends once the engine's selector reports
		// that server with a property, and idle then lets the follow-up queries finish.
		SwingUtilities.invokeAndWait(() -> panel.setSelectedSubsystem(server));
		TArchiverSelector selector = frame.getEngine().getSelector();
		while (selector.getSelectedTag() == null || !server.equals(selector.getSelectedServer()))
			Thread.sleep(50);
		idle(frame);
	}

	/**
	 * Waits until the viewer's queued queries have run and their events have reached the window,
	 * with no new query queued meanwhile, as a user waits for the selector to be enabled again.
	 */
	private static void idle(TrendChartViewer frame) throws Exception {
		idle(frame.getEngine());
	}

	/**
	 * getTaskCount counts every task ever given to the pool. With 7 before, the empty task makes
	 * 8; the loop ends only if the count is still 8 after the empty task has run and the event
	 * queue has been flushed, so no query was added meanwhile; otherwise it repeats.
	 */
	private static void idle(ArchiverEngine engine) throws Exception {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) engine.getExecutorService();
		long queued;
		do {
			queued = executor.getTaskCount();
			executor.submit(() -> {}).get();
			SwingUtilities.invokeAndWait(() -> {});
		} while (executor.getTaskCount() != queued + 1);
	}

	/**
	 * Waits until there is a first channel whose first data row is not null and not empty, then
	 * answers that channel.
	 */
	private static ArchiverChannel loaded(ArchiverEngine engine) throws InterruptedException {
		while (engine.getChannels().length == 0 || engine.getChannels()[0].getTineData() == null
				|| engine.getChannels()[0].getTineData()[0].length == 0)
			Thread.sleep(100);
		return engine.getChannels()[0];
	}

	/**
	 * Depth first: a child matching type and p is returned; otherwise its subtree is searched. The
	 * container passed in is never tested itself.
	 */
	private static <T> T find(Container container, Class<T> type, Predicate<T> p) {
		for (Component c : container.getComponents()) {
			T found = type.isInstance(c) && p.test(type.cast(c)) ? type.cast(c)
					: c instanceof Container ? find((Container) c, type, p) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Disposes on the event thread and returns only once that has run.
	 */
	private static void dispose(JFrame frame) throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
