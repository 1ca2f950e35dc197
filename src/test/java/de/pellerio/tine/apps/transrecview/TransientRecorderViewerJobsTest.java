package de.pellerio.tine.apps.transrecview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.TransientRecorderViewer;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The transient recorder viewer opens the central configuration of a context and shows the
 * traces its channels recorded at the selected event, named in its chart title; the selector bean
 * reports the event chosen.
 */
public class TransientRecorderViewerJobsTest {

	@Test(timeout = 40000)
	public void centralConfigurationShowsTheRecordedTraces() throws Exception {
		StandInForTests.start();
		AtomicReference<TransientRecorderViewer> frame = new AtomicReference<>();
		// The frame is built on the event thread, and the reference carries it back to the test
		// thread.
		SwingUtilities.invokeAndWait(() -> frame.set(new TransientRecorderViewer(new String[] { "trv.machine=DORIS" })));
		try {
			TRVEngine engine = frame.get().getEngine();
			// The configuration selector and the event list fill in the background after
			// construction, so the test sleeps until both are present.
			while (engine.getConfigSelector().getSelectedConfigurationComponent() == null || engine.getSelector().getEvents() == null
					|| engine.getSelector().getEvents().length == 0)
				Thread.sleep(100);
			assertEquals("dotrcrf", engine.getConfigSelector().getSelectedConfigurationComponent().getTrigger());
			engine.getConfigSelector().loadSelectedConfigurationComponent(true);
			// Channels and their data arrive only after the load, so the loop waits for a second
			// channel whose second data row is non-empty.
			while (engine.getChannels().length < 2 || engine.getChannels()[1].getVisibleData() == null
					|| engine.getChannels()[1].getVisibleData()[1].length == 0)
				Thread.sleep(100);
			assertEquals(512, engine.getChannels()[1].getVisibleData()[1].length);
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void theChartTitleNamesTheSelectedEvent() throws Exception {
		StandInForTests.start();
		AtomicReference<TransientRecorderViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new TransientRecorderViewer(new String[] { "trv.machine=DORIS" })));
		try {
			Selector selector = frame.get().getEngine().getSelector();
			// The test waits for an event to be selected, not only listed, so that setting index 0
			// below is a change the charts follow.
			while (selector.getEvents() == null || selector.getEvents().length == 0 || selector.getSelectedEventIndex() < 0)
				Thread.sleep(100);
			// the first event of the list (the only one while the stand-in is young)
			SwingUtilities.invokeAndWait(() -> selector.setSelectedEventIndex(0));
			List<String> titles = new ArrayList<>();
			// Reading titles on the event thread sees them after any updates already queued by the
			// selection.
			SwingUtilities.invokeAndWait(() -> charts(frame.get().getContentPane()).forEach(c -> titles.add(c.getTitle())));
			String event = selector.getEvents()[0].getStringEvent();
			assertTrue(titles.toString(), titles.stream().anyMatch(t -> t.endsWith(" - " + event)));
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	/**
	 * Collects every TRVChart in depth-first order, searching nested containers; a chart itself is
	 * not searched inside because of the else.
	 */
	private static List<TRVChart> charts(Container c) {
		List<TRVChart> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (k instanceof TRVChart)
				l.add((TRVChart) k);
			else if (k instanceof Container)
				l.addAll(charts((Container) k));
		}
		return l;
	}

	@Test(timeout = 20000)
	public void browsingADeviceServerListsItsProperties() throws Exception {
		StandInForTests.start();
		// An engine with no frame is enough for browsing, so no window is created here.
		AdvancedSelector browse = new TRVEngine(null).getAdvancedSelector();
		browse.setSelectedDeviceContext("DORIS");
		browse.setSelectedEventContext("dotrcrf");
		while (browse.getDeviceServers() == null || browse.getDeviceServers().length == 0)
			Thread.sleep(50);
		// The properties are only queried once a server is chosen, hence the second wait.
		browse.setSelectedDeviceServer(browse.getDeviceServers()[0]);
		while (browse.getProperties() == null || browse.getProperties().length == 0)
			Thread.sleep(50);
		assertEquals("SAMPLE", browse.getProperties()[0]);
	}

	@Test(timeout = 20000)
	public void aSavedConfigurationOfAnAddedChannelLoadsBack() throws Exception {
		TRVEngine engine = new TRVEngine(null);
		// a channel added by hand has no trigger, so its saved line ends with the separator
		engine.addChannel(new ConnectionParameters("TINE", "DORIS", "DORTRCRF", "CH1", "SAMPLE", AccessMode.POLL, 1000));
		while (engine.getChannels().length == 0)
			Thread.sleep(50);
		File f = File.createTempFile("trv", ".trv");
		f.deleteOnExit();
		engine.saveConfiguration(f);
		// Exactly one channel afterwards shows that the saved line with its empty trigger is read
		// back as one channel.
		engine.loadConfiguration(f, true);
		assertEquals(1, engine.getChannels().length);
	}

	@Test(timeout = 10000)
	public void selectorBeanReportsTheEventClickedInItsList() throws Exception {
		AtomicReference<Integer> chosen = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			SelectorGUI sel = new SelectorGUI();
			// A single configuration component keeps the component list at size 1, so a size of 3
			// below picks out the event list.
			sel.setConfigurationComponents(new ConfigurationComponent[] { new ConfigurationComponent(null, "File 0", "DORIS", "server", "trigger", "d") });
			sel.setEvents(new String[] { "Event 0", "Event 1", "Event 2" });
			// The listener is added before the click so that it sees the change.
			sel.addPropertyChangeListener("selectedEventIndex", e -> chosen.set((Integer) e.getNewValue()));
			// the event list is the list that shows the events (the other one shows the components)
			for (JList<?> list : lists(sel))
				if (list.getModel().getSize() == 3)
					list.setSelectedIndex(2);
		});
		// The listener ran inside invokeAndWait, so the value is set by the time it returns.
		assertEquals(Integer.valueOf(2), chosen.get());
	}

	/**
	 * Unlike charts, this also descends into a matching JList, since JList is itself a Container.
	 */
	private static List<JList<?>> lists(Container c) {
		List<JList<?>> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (k instanceof JList)
				l.add((JList<?>) k);
			if (k instanceof Container)
				l.addAll(lists((Container) k));
		}
		return l;
	}
}
