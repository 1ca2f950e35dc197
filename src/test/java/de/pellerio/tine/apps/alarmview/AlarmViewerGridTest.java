/*
 * Starts one StandInServer for the whole class, fed from stubs/tine/standin.txt, and points the
 * client at it through the TINE_PORT and TINE_HOME system properties before any test opens an
 * AlarmViewer on context LINAC2. Each test writes Voltage of /LINAC2/Chop.CDI/Chopper through a
 * TLink to push it out of, or back into, its watched range. It then polls the viewer's grid, an
 * AlarmData or the engine's AlarmSelector until the expected state shows, bounded by waitFor's 20
 * s limit and the JUnit timeouts. The button and find helpers walk the Swing tree depth first to
 * reach the components the tests drive.
 */
package de.pellerio.tine.apps.alarmview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.AlarmViewer;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tine.StandInData;
import standin.tine.StandInServer;

/**
 * The alarm viewer on the stand-in's alarm server: its grid shows the alarm systems of the
 * context it starts with, a system turns to the severity of an alarm raised by a value beyond its
 * watched limits, and selecting systems in the grid selects their alarm data.
 */
public class AlarmViewerGridTest {

	/**
	 * One server instance serves every test in the class; it is created and started in startServer
	 * and stopped in stopServer.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(StandInData.read("stubs/tine/standin.txt"));
		// start(0) answers the port the server listens on, and that port reaches the client
		// through TINE_PORT; both properties are set here, before any test creates a viewer or a
		// link.
		System.setProperty("TINE_PORT", Integer.toString(server.start(0)));
		System.setProperty("TINE_HOME", "stubs/tine");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Depth-first search for the first JButton under c whose text equals text, or null if there is
	 * none; calling text.equals keeps a button without text from throwing.
	 */
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container) {
				JButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Answers the first descendant of c that is an instance of type, searching depth first, or
	 * null; c itself is never tested, and a matching child is returned before its own children are
	 * searched.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void theGridShowsTheSystemsOfTheContextAndSelectsTheirData() throws Exception {
		AlarmViewer[] viewer = new AlarmViewer[1];
		// The viewer is built on the event thread; av.machine=LINAC2 picks the context whose alarm
		// systems fill the grid.
		SwingUtilities.invokeAndWait(() -> viewer[0] = new AlarmViewer(new String[] { "av.machine=LINAC2" }));
		AlarmSystemTable grid = find(viewer[0].getContentPane(), AlarmSystemTable.class);
		JTable table = find(grid, JTable.class);
		List<String> systems = new ArrayList<>();
		// Grid cells that hold no system read as null and are skipped; the loop ends once any cell
		// holds an AlarmData, and it reads the table on the event thread.
		while (systems.isEmpty()) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < table.getRowCount(); r++)
					for (int c = 0; c < table.getColumnCount(); c++)
						if (table.getValueAt(r, c) != null)
							systems.add(((AlarmData) table.getValueAt(r, c)).getSystem());
			});
		}
		assertTrue(systems.toString(), systems.contains("RF"));

		// Chop.CDI Voltage (alarm system Start-Up, first row and column) is watched in [11.85, 12.15] with severity 8
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 13 }), TAccess.CA_WRITE).executeAndClose(2000));
		// The cell at row 0, column 0 is expected to be Start-Up, as the comment above states; the
		// same AlarmData object is then polled until it counts a visible alarm.
		AlarmData startUp = (AlarmData) table.getValueAt(0, 0);
		assertEquals("Start-Up", startUp.getSystem());
		while (startUp.getNumOfVisibleAlarms() == 0)
			Thread.sleep(200);
		// The definition's severity 8 is expected to show as Severity.Warning.
		assertEquals(Severity.Warning, startUp.getVisibleSeverity());

		// After selectAll the grid must report a selection, and the engine's selected alarm data
		// must equal the grid's element by element, in the same order.
		SwingUtilities.invokeAndWait(table::selectAll);
		assertTrue(grid.isAtLeastOneSelected());
		assertArrayEquals(grid.getSelectedAlarmData(), viewer[0].getEngine().getSelectedAlarmData());
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}

	/**
	 * Checks done first, so a condition already true returns at once; otherwise it sleeps 200 ms
	 * between checks and fails with the message what once 20 s have passed.
	 */
	private static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(200))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	@Test(timeout = 90000)
	public void aDisabledAlarmIsListedWithItsDataAndCountedOnceUntilItIsEnabled() throws Exception {
		AlarmViewer[] viewer = new AlarmViewer[1];
		SwingUtilities.invokeAndWait(() -> viewer[0] = new AlarmViewer(new String[] { "av.machine=LINAC2" }));
		JTable table = find(find(viewer[0].getContentPane(), AlarmSystemTable.class), JTable.class);
		// The grid is ready once row 0, column 0 holds a value; that cell is taken as the Start-Up
		// system.
		waitFor("grid", () -> table.getRowCount() > 0 && table.getValueAt(0, 0) != null);
		AlarmData startUp = (AlarmData) table.getValueAt(0, 0);
		AlarmSelector selector = viewer[0].getEngine().getAlarmSelector();
		// A value of 13 is above the watched range, so the server raises an alarm, and waitFor
		// then waits for Start-Up to list it.
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 13 }), TAccess.CA_WRITE).executeAndClose(2000));
		waitFor("alarm", () -> startUp.getAlarms().length > 0);

		// the details name the alarm system of the alarm's definition
		selector.setSelectedAlarm(startUp.getAlarms());
		// The definitions of the selected alarm are loaded in the background; getAlarmDefinitions
		// stays null until they have arrived, hence the wait.
		selector.loadAlarmDefinitions();
		waitFor("definitions", () -> selector.getAlarmDefinitions() != null);
		assertEquals("Start-Up", selector.getAlarmDefinitions()[0].getSystem());

		// stored again with the dialog's Add, the definition keeps its data format
		AlarmDefinition def = selector.getAlarmDefinitions()[0];
		// The one-element array lets the event-thread lambda hand the dialog back; the dialog is
		// never made visible, and Add is clicked in the same event that fills it.
		SetAlarmDefinitionDialog[] dialog = new SetAlarmDefinitionDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new SetAlarmDefinitionDialog(viewer[0].getEngine());
			dialog[0].setValues(def);
			button(dialog[0].getContentPane(), "Add").doClick();
		});
		// The save is taken as finished once any showing Dialog is titled Completed.
		waitFor("saved", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof Dialog && "Completed".equals(((Dialog) w).getTitle())));
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
		// The definition is read back from the alarm system for the same context, server and code,
		// and its data format must equal the one stored.
		assertEquals(def.getFormat(), TAlarmSystem.getAlarmDefinitions(def.getContext(), def.getServer(), def.getCode())[0].getAlarmDataFormat());

		// With reset cleared, this entry differs from the default entry the next test uses, which
		// enables the alarm again when the alarm ends.
		DisableAlarmRequest.Entry e = new DisableAlarmRequest.Entry(startUp.getAlarms()[0]);
		e.reset = false;
		// The comment repair and the caller tester are expected back on the disabled alarm below.
		startUp.disableAlarms(new DisableAlarmRequest(new DisableAlarmRequest.Entry[] { e }, "repair", "tester"));
		waitFor("disabled list", () -> startUp.getDisabledAlarms().length == 1);
		Alarm d = startUp.getDisabledAlarms()[0];
		assertEquals("value_too_high", d.getError());
		assertEquals(8, d.getSeverity());
		assertEquals("tester", d.getCaller());
		assertEquals("repair", d.getComment());
		// the other systems hear of the change too, and count none of it
		Thread.sleep(6000);
		// After the fixed six-second pause, the selector must count one disabled alarm, not one
		// for each system that heard of the change.
		assertEquals(1, selector.getDisabledNumberOfAlarms());

		// back within its limits, the alarm is not raised again: the count follows the enable all the same
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 12 }), TAccess.CA_WRITE).executeAndClose(2000));
		// The value was written back to 12 first, so the alarm is not raised again; the disabled
		// count must still drop to zero after this enable.
		startUp.enableAlarms(d);
		waitFor("enabled", () -> selector.getDisabledNumberOfAlarms() == 0);
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}

	@Test(timeout = 60000)
	public void anAlarmDisabledUntilItEndsNamesWhoDisabledItAndIsEnabledWhenItEnds() throws Exception {
		AlarmViewer[] viewer = new AlarmViewer[1];
		SwingUtilities.invokeAndWait(() -> viewer[0] = new AlarmViewer(new String[] { "av.machine=LINAC2" }));
		JTable table = find(find(viewer[0].getContentPane(), AlarmSystemTable.class), JTable.class);
		waitFor("grid", () -> table.getRowCount() > 0 && table.getValueAt(0, 0) != null);
		AlarmData startUp = (AlarmData) table.getValueAt(0, 0);
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 13 }), TAccess.CA_WRITE).executeAndClose(2000));
		waitFor("alarm", () -> startUp.getAlarms().length > 0);
		// the default entry: "Enable alarm when terminated"
		DisableAlarmRequest.Entry e = new DisableAlarmRequest.Entry(startUp.getAlarms()[0]);
		// The caller opsB must show on the disabled alarm, and the alarm must leave the disabled
		// list without any call to enableAlarms.
		startUp.disableAlarms(new DisableAlarmRequest(new DisableAlarmRequest.Entry[] { e }, "repair", "opsB"));
		waitFor("disabled list", () -> startUp.getDisabledAlarms().length == 1);
		assertEquals("opsB", startUp.getDisabledAlarms()[0].getCaller());
		// Writing 12 brings the value back within its limits and ends the alarm, which is what
		// enables it again under the default entry.
		assertEquals(0, new TLink("/LINAC2/Chop.CDI/Chopper", "Voltage", null, new TDataType(new float[] { 12 }), TAccess.CA_WRITE).executeAndClose(2000));
		waitFor("enabled", () -> startUp.getDisabledAlarms().length == 0);
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
	}
}
