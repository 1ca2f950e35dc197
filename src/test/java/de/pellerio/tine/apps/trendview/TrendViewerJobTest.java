package de.pellerio.tine.apps.trendview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.displayers.AcopTrendChart;
import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.TrendViewer;
import de.pellerio.tine.apps.common.SelectorPanel;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The trend viewer saves its traces as a channel configuration, opens it again and shows the
 * live values of the stand-in; the channels given with -C become live traces of its chart.
 */
public class TrendViewerJobTest {

	@Test(timeout = 40000)
	public void viewerOpensAChannelConfigurationAndShowsLiveData() throws Exception {
		StandInForTests.start();
		// Pointing user.home at a fresh temporary directory keeps the recent-files list of each
		// test separate and empty at the start.
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("tv").toString());
		AtomicReference<TrendViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new TrendViewer(new String[0])));
		try {
			TrendViewerEngine engine = engineOf(frame.get());
			AcopTrendChart chart = engine.getTrendChart();
			AcopGraphParameters first = new AcopGraphParameters(new ConnectionParameters("TINE", "TEST", "SineServer",
					"SineGen1", "Amplitude", AccessMode.POLL, 200));
			// Two traces are added and the first removed, so the stored file holds only the
			// SineGen0 trace, which the chart coloured as its second trace.
			chart.addDisplayerParameters(first);
			chart.addDisplayerParameters(new AcopGraphParameters(new ConnectionParameters("TINE", "TEST", "SineServer",
					"SineGen0", "Amplitude", AccessMode.POLL, 200)));
			chart.removeDisplayerParameters(first);
			File f = File.createTempFile("trends", ".xml");
			// The temporary file only supplies a unique name; deleting it lets the store create
			// it.
			f.delete();
			engine.getChannelConfigurationHandler().storeChannelConfiguration(f);
			// An entry in the recent-files list shows that the store has finished.
			while (engine.getChannelConfigurationHandler().getRecentFiles().length == 0)
				Thread.sleep(50);

			engine.getChannelConfigurationHandler().openChannelConfiguration(f);
			// Opening is asynchronous; the loop waits for the single trace with its stored rate of
			// 200 and at least two live values.
			while (chart.getDisplayerParameters().length != 1
					|| chart.getDisplayerParameters()[0].getConnectionParameters().getAccessRate() != 200
					|| chart.getDisplayerData(chart.getDisplayerParameters()[0]).length < 2)
				Thread.sleep(50);
			assertEquals("TINE/TEST/SineServer/SineGen0/Amplitude",
					chart.getDisplayerParameters()[0].getConnectionParameters().getRemoteName());
			// the trace keeps the colour the chart gave it as its second trace
			assertEquals(Color.RED, chart.getDisplayerParameters()[0].getColor());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void channelsGivenWithMinusCBecomeLiveTracesOfTheChart() throws Exception {
		StandInForTests.start();
		AtomicReference<TrendViewer> frame = new AtomicReference<>();
		// The address is given without its context, and the assertion below shows the chart's
		// remote name gains the TINE prefix.
		SwingUtilities.invokeAndWait(() -> frame.set(new TrendViewer(new String[] { "-C/TEST/SineServer/SineGen0/Amplitude" })));
		try {
			AcopTrendChart chart = engineOf(frame.get()).getTrendChart();
			while (chart.getDisplayerParameters().length == 0
					|| chart.getDisplayerData(chart.getDisplayerParameters()[0]).length < 2)
				Thread.sleep(50);
			assertEquals("TINE/TEST/SineServer/SineGen0/Amplitude",
					chart.getDisplayerParameters()[0].getConnectionParameters().getRemoteName());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void addOpensTheConnectionsPageThatAddsATraceOfTheAddressGiven() throws Exception {
		StandInForTests.start();
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("tv").toString());
		AtomicReference<TrendViewer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new TrendViewer(new String[0])));
		try {
			TrendViewerEngine engine = engineOf(frame.get());
			AcopTrendChart chart = engine.getTrendChart();
			// The click runs on the event thread; find returns the first button labelled "Add..."
			// in depth-first order.
			SwingUtilities.invokeAndWait(find(frame.get(), JButton.class, b -> b.getText().equals("Add..."))::doClick);
			// The connections page is searched in the chart's customizer, and its first
			// SelectorPanel is taken.
			SelectorPanel address = find(chart.getCustomizer(), SelectorPanel.class, p -> true);
			// the page's first address is shown and no query is left (the combos are enabled again)
			JComboBox<?> context = find(address, JComboBox.class, c -> true);
			while (address.getSelectedDevice() == null || !context.isEnabled())
				Thread.sleep(50);
			// Sets the full address on the page once its first query has finished, so no pending
			// query overwrites it.
			SwingUtilities.invokeAndWait(() -> address.setSilently("TEST", "SineServer", "SineGen2", "Frequency", false));
			SwingUtilities.invokeAndWait(find(chart.getCustomizer(), JButton.class, b -> b.getText().equals("Add"))::doClick);
			File f = File.createTempFile("trends", ".xml");
			f.delete();
			engine.getChannelConfigurationHandler().storeChannelConfiguration(f);
			while (engine.getChannelConfigurationHandler().getRecentFiles().length == 0)
				Thread.sleep(50);
			// Clearing the chart first means the trace seen after opening comes from the file.
			SwingUtilities.invokeAndWait(() -> chart.setDisplayerParameters(new AcopGraphParameters[0]));
			engine.getChannelConfigurationHandler().openChannelConfiguration(f);
			while (chart.getDisplayerParameters().length == 0)
				Thread.sleep(50);
			assertEquals("TINE/TEST/SineServer/SineGen2/Frequency",
					chart.getDisplayerParameters()[0].getConnectionParameters().getRemoteName());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 20000)
	public void aPresetSavedWithoutItsExtensionIsListedAsTheFileWritten() throws Exception {
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("tv").toString());
		TrendViewerEngine engine = new TrendViewerEngine(new AcopTrendChart());
		// The name has no extension, so the test checks the recent list names a file that really
		// exists.
		File f = new File(java.nio.file.Files.createTempDirectory("tv").toFile(), "preset");
		engine.getChannelConfigurationHandler().storeChannelConfiguration(f);
		while (engine.getChannelConfigurationHandler().getRecentFiles().length == 0)
			Thread.sleep(50);
		// the recent list names the file written, so reopening it from the list works
		assertTrue(engine.getChannelConfigurationHandler().getRecentFiles()[0].exists());
	}

	@Test(timeout = 20000)
	public void anOpenedPresetKeepsTheArrayIndexLimitsAndUnitsOfItsTraces() throws Exception {
		StandInForTests.start();
		System.setProperty("user.home", java.nio.file.Files.createTempDirectory("tv").toString());
		TrendViewerEngine engine = new TrendViewerEngine(new AcopTrendChart());
		// The displayer parameters hold array index 2, limits -5.0 to 5.0, units "V" and format
		// "%.2f"; these are the values checked after reopening.
		AcopGraphParameters saved = new AcopGraphParameters(new AcopDisplayerParameters(new ConnectionParameters("TINE", "TEST",
				"SineServer", "SineGen0", "Amplitude", AccessMode.POLL, 200), 2, -5.0, 5.0, "V", "%.2f"), Color.RED, 0, 0, 0, 1, true, 100);
		engine.getTrendChart().addDisplayerParameters(saved);
		File f = File.createTempFile("trends", ".xml");
		engine.getChannelConfigurationHandler().storeChannelConfiguration(f);
		while (engine.getChannelConfigurationHandler().getRecentFiles().length == 0)
			Thread.sleep(50);
		engine.getChannelConfigurationHandler().openChannelConfiguration(f);
		// The trace must be a new object and not the instance still in the chart, so its settings
		// come from the file.
		while (engine.getTrendChart().getDisplayerParameters().length != 1 || engine.getTrendChart().getDisplayerParameters()[0] == saved)
			Thread.sleep(50);
		AcopGraphParameters opened = engine.getTrendChart().getDisplayerParameters()[0];
		assertEquals(2, opened.getArrayIndex());
		assertEquals(-5.0, opened.getMinimum(), 0);
		assertEquals(5.0, opened.getMaximum(), 0);
		assertEquals("V", opened.getUnits());
		assertEquals("%.2f", opened.getFormat());
	}

	/**
	 * getEngine is reached by reflection so the test can use it from outside TrendViewer.
	 */
	private static TrendViewerEngine engineOf(TrendViewer viewer) throws Exception {
		Method m = TrendViewer.class.getDeclaredMethod("getEngine");
		m.setAccessible(true);
		return (TrendViewerEngine) m.invoke(viewer);
	}

	/**
	 * Depth-first search for the first component of the given type that passes the predicate; a
	 * component of that type that fails is still searched inside, and null means nothing matched.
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
}
