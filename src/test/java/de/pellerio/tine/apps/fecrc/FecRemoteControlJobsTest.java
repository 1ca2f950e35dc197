package de.pellerio.tine.apps.fecrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.fecrc.impl.DefaultController;
import de.pellerio.tine.apps.fecrc.impl.WatchDogDialog;
import de.pellerio.tine.apps.fecrc.wdog.HistoryDialog;
import de.pellerio.tine.apps.fecrc.wdog.ProcessController;
import de.pellerio.tine.apps.fecrc.wdog.WatchdogMasterChannel;
import de.pellerio.tine.apps.fecstats.FecstatsEngine;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.instantclient.InstantClient;
import de.pellerio.tine.queryUtils.ServerQuery;
import de.pellerio.tine.queryUtils.TQuery;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The FEC remote control's watchdog control (ping, stop, restart of a FEC's process through the
 * watchdog of its host) and the FEC statistics viewer's server list, against the stand-in.
 */
public class FecRemoteControlJobsTest {

	@BeforeClass
	public static void standIn() throws Exception {
		StandInForTests.start();
	}

	/**
	 * Reads one integer: the one-element array is the link's output buffer, and a non-zero status
	 * fails the test before v[0] is returned. The timeout is 2000 ms.
	 */
	private static int read(String device, String property) {
		int[] v = new int[1];
		assertEquals(0, new TLink(device, property, new TDataType(v), null, TAccess.CA_READ).executeAndClose(2000));
		return v[0];
	}

	@Test
	public void pingStopAndRestartThroughTheWatchdog() throws Exception {
		// The restarts below go through WD_LOCALHOST, so it must first be recognised as a
		// watchdog.
		assertTrue(ProcessController.isWatchdog("SERVICE", "WD_LOCALHOST", null));
		DefaultController c = new DefaultController();
		assertTrue(c.ping("UNIX", "TEST", "SineServer", "127.0.0.1", "localhost").isSuccessful);

		// Stop is written with no data. The following ping is then expected to fail, with "not
		// running" in its daemon error.
		assertEquals(0, new TLink("/SERVICE/WD_LOCALHOST/SINEFEC", "Stop", null, null, TAccess.CA_WRITE).executeAndClose(2000));
		Controller.Message m = c.ping("UNIX", "TEST", "SineServer", "127.0.0.1", "localhost");
		assertFalse(m.isSuccessful);
		assertTrue(m.daemonError, m.daemonError.contains("not running"));

		// The start counter is read before the restart so the test can check that the restart
		// added exactly one start.
		int starts = read("/SERVICE/WD_LOCALHOST/SINEFEC", "NStartedByWD");
		assertEquals(0, ProcessController.restartProcess("SERVICE", "WD_LOCALHOST", "SINEFEC"));
		assertEquals(starts + 1, read("/SERVICE/WD_LOCALHOST/SINEFEC", "NStartedByWD"));
		assertTrue(c.ping("UNIX", "TEST", "SineServer", "127.0.0.1", "localhost").isSuccessful);
		// the watchdog knows no such process
		assertTrue(ProcessController.restartProcess("SERVICE", "WD_LOCALHOST", "NOFEC") != 0);
	}

	@Test(timeout = 20000)
	public void commandsSettingsAndAlarmDefinitionsAreReadAsStructures() throws Exception {
		// Speed is written to Motor1 first; the last command the engine lists is then expected to
		// be Speed on Motor1.
		assertEquals(0, new TLink("/TEST/MotorSteering/Motor1", "Speed", null, new TDataType(new float[] { 3f }), TAccess.CA_WRITE)
				.executeAndClose(2000));
		FECEngine engine = new FECEngine(true, null);
		engine.setFecMode(false);
		engine.setSelectedContext("TEST");
		// a row of the server grid, as the engine's server search makes it
		ServerQuery q = Arrays.stream(TQuery.getDeviceServersEx("TEST", "SINEFEC", "ALL"))
				.filter(x -> x.getName().equals("MotorSteering")).findFirst().get();
		// The TableData is built from the ServerQuery's name, xref and subsystem in the same way
		// as a row of the search grid.
		engine.setSelectedFEC(new TableData(q.getName(), "TEST", q.getXref(), q.getName(), q.getSubsystem(), q));
		// All three are null until their background reads finish, so the loop waits for every one
		// of them.
		while (engine.getCommands() == null || engine.getSettings() == null || engine.getAlarmDefinitionsData() == null) {
			Thread.sleep(100);
		}
		Command last = engine.getCommands()[engine.getCommands().length - 1];
		assertEquals("Speed", last.property);
		assertEquals("Motor1", last.device);
		// Settings entries have the form "[key]-> value"; the server entry names MotorSteering.
		assertTrue(Arrays.asList(engine.getSettings()).contains("[server]-> MotorSteering"));
		// the FEC's servers, by equipment module
		assertTrue(Arrays.toString(engine.getDebugData().getEqpModules()), Arrays.asList(engine.getDebugData().getEqpModules())
				.contains(new EqpModule("TEST", "MotorSteering", "MOTEQM")));
		// the alarms tab starts a definition record at each "[almTag]" line
		assertTrue(Arrays.asList(engine.getAlarmDefinitionsData()).contains("[almTag]-> value_too_high"));
	}

	@Test(timeout = 20000)
	public void historiesTabReadsTheLocalHistoriesAsStructures() throws Exception {
		FECEngine engine = new FECEngine(true, null);
		engine.setFecMode(false);
		engine.setSelectedContext("TEST");
		ServerQuery q = Arrays.stream(TQuery.getDeviceServersEx("TEST", "STANDIN", "ALL"))
				.filter(x -> x.getName().equals("FECSTATS")).findFirst().get();
		engine.setSelectedFEC(new TableData(q.getName(), "TEST", q.getXref(), q.getName(), q.getSubsystem(), q));
		while (engine.getHistories() == null || engine.getHistories().length == 0) {
			Thread.sleep(100);
		}
		// the second description of HISTORIES (its overload) gives the records, one per device
		History h = engine.getHistories()[0];
		assertEquals("BUSYTIME", h.property);
		assertEquals("SINEFEC", h.device);
		// The archive rate comes back as the text "10000", not as a number.
		assertEquals("10000", h.archiveRate);
	}

	@Test(timeout = 20000)
	public void instantClientTabReadsThePropertyItShows() throws Exception {
		// the IC tab: the selected server is handed to the embedded instant client, whose lists then
		// show the server's first device and property
		InstantClient ic = new InstantClient(new String[] { "compactMode=true" });
		java.util.HashMap<String, String> names = new java.util.HashMap<>();
		names.put("context", "TEST");
		names.put("server", "MotorSteering");
		// Selects context TEST and server MotorSteering in the embedded instant client's name
		// lists.
		ic.getEngine().reloadNames(names, false);
		// Takes the first text area in tree order as the output; the Read button is found by its
		// label.
		JTextArea output = find(ic.getContentPane(), JTextArea.class, c -> true);
		JButton read = find(ic.getContentPane(), JButton.class, b -> "Read".equals(b.getText()));
		// Waits until some combo box shows Position as its selected item, meaning the property
		// list has loaded.
		while (find(ic.getContentPane(), JComboBox.class, c -> "Position".equals(c.getSelectedItem())) == null) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(read::doClick);
		// the read appends a line; the property's description may stand above it
		while (!output.getText().contains("\n")) {
			Thread.sleep(100);
		}
		String[] lines = output.getText().trim().split("\n");
		// parseDouble throws NumberFormatException on anything but a number, so an error text in
		// the last line fails the test.
		Double.parseDouble(lines[lines.length - 1]); // the position, not an error text
		ic.dispose();
	}

	@Test(timeout = 30000)
	public void watchDogDialogSetsAutoRestartAsAsked() throws Exception {
		WatchDogDialog dialog = new WatchDogDialog();
		// showDialog runs on its own thread so the test thread is not held by it and can poll the
		// dialog's table.
		new Thread(() -> dialog.showDialog(null, "win", "SERVICE", "127.0.0.1", "TESTSERVER_WD")).start();
		JTable table;
		// Waits for a table with at least two rows whose row 1, column 0 holds Calendar; that row
		// is the one toggled below.
		while ((table = find(dialog.getContentPane(), JTable.class, t -> t.getRowCount() > 1 && "Calendar".equals(t.getValueAt(1, 0)))) == null) {
			Thread.sleep(100);
		}
		// Each pair is a button label and the value then expected in row 1, column 1: ON gives YES
		// and OFF gives NO.
		for (String[] press : new String[][] { { "Auto Restart ON", "YES" }, { "Auto Restart OFF", "NO" } }) {
			// The table is copied into an effectively final local because the lambda cannot
			// capture table, which the loop condition above assigns.
			JTable t = table;
			SwingUtilities.invokeAndWait(() -> {
				t.setRowSelectionInterval(1, 1);
				find(dialog.getContentPane(), JButton.class, b -> press[0].equals(b.getText())).doClick();
			});
			// The new value arrives asynchronously after the click, so the test polls for it
			// instead of asserting at once.
			while (!press[1].equals(table.getValueAt(1, 1))) {
				Thread.sleep(100);
			}
		}
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test(timeout = 20000)
	public void historyFileCloseStopsTheChannelLikeTheWindowClose() throws Exception {
		WatchdogMasterChannel channel = new WatchdogMasterChannel("SERVICE", "WD_LOCALHOST", "NetworkLoadRelative", new String[] { "eth0" });
		channel.enableChannelForNetwork("eth0");
		SwingUtilities.invokeAndWait(() -> {
			HistoryDialog history = new HistoryDialog(null);
			history.setWatchdogMasterChannel(channel);
			JMenu file = history.getJMenuBar().getMenu(0);
			file.getItem(file.getItemCount() - 1).doClick(); // File > Close
			// Not displayable means the dialog was disposed, the same as closing the window.
			assertFalse(history.isDisplayable());
		});
		// Closing is expected to hide the channel for eth0 as well.
		assertFalse(channel.getChannels()[0].isVisible());
	}

	@Test
	public void attachFecSendsNothingForAnEmptyCommand() throws Exception {
		AttachFEC attach = new AttachFEC(new FECEngine(true, null));
		SwingUtilities.invokeAndWait(() -> attach.setVisible(true));
		@SuppressWarnings("unchecked")
		JComboBox<String> command = find(attach.getContentPane(), JComboBox.class, c -> c.isEditable());
		// The combo box now holds an earlier command while its edit field stays empty. Send is
		// expected to write nothing to the output area.
		command.insertItemAt("help", 0); // an earlier command; the field itself is empty
		SwingUtilities.invokeAndWait(find(attach.getContentPane(), JButton.class, b -> "Send".equals(b.getText()))::doClick);
		assertEquals("", find(attach.getContentPane(), JTextArea.class, a -> true).getText());
		SwingUtilities.invokeAndWait(() -> attach.setVisible(false));
		SwingUtilities.invokeAndWait(attach::dispose); // closing it when no socket was opened
	}

	@Test(timeout = 20000)
	public void searchDialogListsTheServersOfTheCheckedSubsystem() throws Exception {
		FECEngine engine = new FECEngine(true, null);
		engine.setFecMode(true);
		engine.setSelectedContext("TEST");
		// With only CTL checked, the list is expected to hold MotorSteering and not Calendar.
		engine.setSubsystem("CTL", true);
		SearchDialog dialog = new SearchDialog(null, engine);
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
		// The first JList in tree order, which is the left list of the dialog.
		JList<?> servers = find(dialog.getContentPane(), JList.class, l -> true); // the left list
		while (servers.getModel().getSize() == 0) {
			Thread.sleep(100);
		}
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < servers.getModel().getSize(); i++) {
			names.add(((TableData) servers.getModel().getElementAt(i)).getName());
		}
		assertTrue(names.toString(), names.contains("MotorSteering") && !names.contains("Calendar"));
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	/** The pings report from their own threads; the last one closes the progress dialog. */
	@Test(timeout = 30000)
	public void theReportEndsWithItsResults() throws Exception {
		// Built with a JFrame as parent, and given a refresh listener that ignores its calls.
		FECEngine engine = new FECEngine(true, new JFrame());
		engine.setRefreshListener(new RefreshListener() {
			public void refreshing(long current, long total) {
			}

			public void stopped() {
			}
		});
		engine.setSelectedContext("TEST");
		// The subsystems of TEST must be known before the selection below can refer to them.
		while (engine.getAvailableSubsystems().length == 0) {
			Thread.sleep(100);
		}
		// Map.of gives an immutable map; copying it into a HashMap passes the engine a mutable
		// one.
		engine.setSubsystemsSelection(new HashMap<>(Map.of("CTL", true, "DIAG", true)));
		while (engine.getFECData() == null || engine.getFECData().length == 0) {
			Thread.sleep(100);
		}
		// run() is called on the test thread, not started as a thread. The results dialog is then
		// found by its title among all windows.
		new ReportGenerator(engine, engine.getFECData()).run();
		JDialog results = null;
		while (results == null) {
			Thread.sleep(100);
			results = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
					&& "FEC Report Generator".equals(((JDialog) w).getTitle())).findFirst().orElse(null);
		}
		SwingUtilities.invokeAndWait(results::dispose);
	}

	@Test
	public void disablingTheTabsDisablesEveryRefresh() throws Exception {
		TabPanel tabs = new TabPanel(new FECEngine(true, null));
		SwingUtilities.invokeAndWait(() -> tabs.setEnabled(false));
		// Null means no enabled button labelled Refresh remains anywhere in the panel.
		assertEquals(null, find(tabs, JButton.class, b -> "Refresh".equals(b.getText()) && b.isEnabled()));
	}

	/** The first component below c of the type that passes the test, or null. */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		// Searches depth first: each component is tested before its children, so the first match
		// in that order is returned.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && test.test(type.cast(k))) {
				return type.cast(k);
			}
			// Every Swing JComponent is a Container, so the search also descends into buttons,
			// combo boxes and similar components.
			T t = k instanceof Container ? find((Container) k, type, test) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Test(timeout = 20000)
	public void statisticsViewerListsTheServersOfEachFec() throws Exception {
		FecstatsEngine engine = new FecstatsEngine(null);
		engine.setSelectedContext("TEST");
		// The server list of a FEC stays empty until the context has loaded, so the test polls for
		// it.
		while (engine.getServersForFEC("SINEFEC").length == 0) {
			Thread.sleep(100);
		}
		assertTrue(Arrays.asList(engine.getServersForFEC("SINEFEC")).contains("SineServer"));
		// The reverse lookup maps a server to its FEC: Calendar belongs to CALFEC.
		assertEquals("CALFEC", engine.getFECForServer("Calendar"));
		// the viewer starts on the counter the server describes as "Timeout Count"
		while (!"TIMEOUTCNT".equals(engine.getSelectedProperty().getPropertyName())) {
			Thread.sleep(100);
		}
	}
}
