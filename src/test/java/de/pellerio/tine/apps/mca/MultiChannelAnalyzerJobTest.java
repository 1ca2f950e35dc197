package de.pellerio.tine.apps.mca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.MultiChannelAnalyzer;
import de.pellerio.tine.apps.common.beans.CorrelationChart;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The multi-channel analyzer shows the live values of the devices of the machine's first
 * configuration (one multi-channel read: element i is device i), and its overview browsing offers
 * the machine's properties and their devices.
 */
public class MultiChannelAnalyzerJobTest {

	@Test(timeout = 40000)
	public void analyzerShowsTheDevicesOfAConfigurationAndBrowsesTheOverview() throws Exception {
		StandInForTests.start();
		// Amplitude 500 on SineGen2 is expected at element 2 of the main array.
		assertEquals(0, new TLink("/TEST/SineServer/SineGen2", "Amplitude", null, new TDataType(new float[] { 500 }), TAccess.CA_WRITE).executeAndClose(2000));
		AtomicReference<MultiChannelAnalyzer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new MultiChannelAnalyzer(
				new String[] { "mca.machine=TEST", "lookAndFeel=default" })));
		try {
			MCAEngine engine = frame.get().getEngine();
			// Waits for a non-empty array whose element 0 is positive, meaning a live value has
			// arrived rather than an empty or zero-filled array.
			while (engine.getSelectedMainChannel() == null || engine.getSelectedMainChannel().getArrayData() == null
					|| engine.getSelectedMainChannel().getArrayData().length == 0
					|| !(engine.getSelectedMainChannel().getArrayData()[0] > 0))
				Thread.sleep(100);
			double[] channels = engine.getSelectedMainChannel().getArrayData();
			assertEquals(4, channels.length);
			// Elements 0 and 3 are expected at 256, and element 2 at the 500 written above.
			assertEquals(256, channels[0], 0);
			assertEquals(500, channels[2], 0);
			assertEquals(256, channels[3], 0);

			// Export Array Data: ".csv" is appended; a locale with a decimal comma separates by ';'
			engine.setSelectedLocale(Locale.GERMANY);
			// The export writes to the path with ".csv" appended, so the empty temp file is
			// deleted and the CSV file is removed at exit.
			File out = File.createTempFile("mca", "");
			engine.storeArrayDataToFile(out, engine.getSelectedMainChannel());
			File csv = new File(out.getPath() + ".csv");
			csv.deleteOnExit();
			out.delete();
			List<String> rows = Files.readAllLines(csv.toPath());
			// Rows 0 and 1 come before the header in row 2, and rows 3 to 6 hold devices 0 to 3.
			// Device 2 is therefore row 5, and there are 7 rows in all.
			assertEquals("Index;Device Name;Value [V]", rows.get(2));
			assertEquals("2;SineGen2;500", rows.get(5));
			assertEquals(7, rows.size());

			MCASelector selector = engine.getSelector();
			// Sets the overview context on the event thread, then waits until a device has been
			// selected for it.
			SwingUtilities.invokeAndWait(() -> selector.setOverviewSelectedContext("TEST"));
			while (selector.getOverviewSelectedDevice() == null)
				Thread.sleep(100);
			assertEquals("SineServer", selector.getOverviewSelectedServer());
			assertTrue(selector.getOverviewSelectedDevice(), selector.getOverviewSelectedDevice().startsWith("SineGen"));

			// General Browsing lists the machine's configurations "properties" by their names
			JComboBox<Object> configurations = null;
			while ((configurations = configurationCombo(frame.get())) == null)
				Thread.sleep(100);
			// The item is rendered through the combo box's own renderer to get its shown text,
			// "Amplitude", which need not equal the item's toString.
			JLabel shown = (JLabel) configurations.getRenderer().getListCellRendererComponent(new JList<>(), configurations.getItemAt(0), 0, false, false);
			assertEquals("Amplitude", shown.getText());

			// Peak hold keeps the maxima when the array length changes, and survives being turned off
			MainChannel main = engine.getSelectedMainChannel().clone();
			main.setPeakHold(true);
			// The array shrinks from 4 elements to 2; element 0 of the peak data is expected to
			// hold the maximum, 1000.
			main.setArrayData(new double[] { 1000, 1 });
			assertEquals(1000, main.getPeakData()[0], 0);
			main.setPeakHold(false);
			main.clone().destroy();
			main.destroy();

			// A channel whose characteristics cannot be read is still added to the trend chart
			MCAChannel unknown = engine.addHistoryChannel(new AcopGraphParameters(
					new ConnectionParameters("TINE/TEST/SineServer/SineGen1/NoSuchProperty", AccessMode.POLL, 1000)));
			assertTrue(Arrays.asList(engine.getHistoryChannels()).contains(unknown));

			// The X radio column drives the correlation chart's X axis
			MCAChannel x = engine.addHistoryChannel(engine.getSelectedMainChannel(), 1, null);
			AtomicReference<CorrelationDialog> dialog = new AtomicReference<>();
			SwingUtilities.invokeAndWait(() -> dialog.set(new CorrelationDialog()));
			CorrelationChart chart = find(dialog.get(), CorrelationChart.class);
			SwingUtilities.invokeAndWait(() -> find(dialog.get(), CorrelationTable.class).setCorrXChannel(x));
			assertSame(x, chart.getXChannel());
			assertNull(chart.getYChannel());
			SwingUtilities.invokeAndWait(dialog.get()::dispose);
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 40000)
	public void historyModeShowsTheArchivedValuesOfTheDevices() throws Exception {
		StandInForTests.start();
		assertEquals(0, new TLink("/TEST/SineServer/SineGen1", "Amplitude", null, new TDataType(new float[] { 300 }), TAccess.CA_WRITE).executeAndClose(2000));
		AtomicReference<MultiChannelAnalyzer> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new MultiChannelAnalyzer(
				new String[] { "mca.machine=TEST", "lookAndFeel=default" })));
		try {
			MCAEngine engine = frame.get().getEngine();
			// Waits until the channel exists and live mode is on, so that turning live mode off
			// below is a real switch.
			while (engine.getSelectedMainChannel() == null || !engine.isLiveMode())
				Thread.sleep(100);
			MainChannel main = engine.getSelectedMainChannel();
			engine.setLiveMode(false);
			while (engine.isLiveMode())
				Thread.sleep(100);
			Thread.sleep(1500); // the last live reading is in, the archive has sampled the write
			// History mode: the main chart shows the central archive's array at a time (element i: device i)
			AtomicReference<double[]> shown = new AtomicReference<>();
			// compareAndSet keeps only the first array the channel reports after the time stamp is
			// set.
			main.addPropertyChangeListener("arrayData", e -> shown.compareAndSet(null, (double[]) e.getNewValue()));
			// Setting the time stamp makes the channel show the archived array for that time.
			main.setArrayDataTimestamp(System.currentTimeMillis());
			while (shown.get() == null)
				Thread.sleep(100);
			assertEquals(4, shown.get().length);
			assertEquals(256, shown.get()[0], 0);
			// Element 1 is SineGen1, written as 300 above; element 0 is expected at 256.
			assertEquals(300, shown.get()[1], 0);
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			// A matching component is returned without searching below it; a container that does
			// not match is searched depth first.
			T found = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static JComboBox<Object> configurationCombo(Container c) {
		for (Component k : c.getComponents()) {
			// The configuration combo box is known by its first item being a MachineConfiguration,
			// so empty combo boxes are skipped.
			if (k instanceof JComboBox && ((JComboBox) k).getItemCount() > 0 && ((JComboBox) k).getItemAt(0) instanceof MachineConfiguration)
				return (JComboBox<Object>) k;
			JComboBox<Object> found = k instanceof Container ? configurationCombo((Container) k) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test(timeout = 30000)
	public void configCheckReadsTheConfigurationsOfEachArchiveContext() throws Exception {
		String out = StandInForTests.run(ConfigCheck.class, 25000, null);
		assertTrue(out, out.contains("CONFIG: TEST\n"));
		assertTrue(out, out.contains("CONFIG: HERA\n"));
		assertFalse(out, out.contains("Exception"));
	}
}
