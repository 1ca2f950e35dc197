package de.pellerio.tine.apps.wdog.wizard;

import static de.pellerio.tine.apps.fecrc.FecRemoteControlJobsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.client.StandInForTests;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The watchdog wizard against the stand-in: the processes that Add offers for the host, and a
 * number field of the watchdog settings typed over.
 */
public class WatchdogWizardJobsTest {

	@BeforeClass
	public static void standIn() throws Exception {
		StandInForTests.start();
	}

	@Test(timeout = 30000)
	public void addOffersTheServersOfTheHostAndLoadsTheFecOfTheOneTaken() throws Exception {
		WizardMasterPanel master = new WizardMasterPanel();
		ProcessConfigurationPanel page = new ProcessConfigurationPanel(master);
		SettingsContainer settings = new SettingsContainer();
		settings.setHostName("localhost");
		SwingUtilities.invokeAndWait(() -> page.setSettings(settings));
		// Runs an empty task on the master's executor and waits for it, as a barrier behind tasks
		// already queued there.
		master.getExecutor().submit(() -> {}).get();
		// invokeLater leaves the test thread free to poll for the dialog that the click opens.
		SwingUtilities.invokeLater(find(page, JButton.class, b -> "Add".equals(b.getText()))::doClick);
		Window dialog;
		// The dialog is found by polling the open windows for a visible ProcessSelectorDialog.
		while ((dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof ProcessSelectorDialog && w.isVisible()).findFirst().orElse(null)) == null) {
			Thread.sleep(100);
		}
		JList<?> list = find(dialog, JList.class, l -> true);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			offered.add(list.getModel().getElementAt(i).toString());
		}
		assertTrue(offered.toString(), offered.contains("Calendar") && offered.contains("SineServer"));
		Window d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			// Typing the server name and pressing OK on the event thread picks that process, and
			// the page then loads its FEC name.
			find(d, JTextField.class, f -> true).setText("Calendar");
			find(d, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		// the FEC the name server gives for that server on that host
		while (find(page, JTextField.class, f -> "CALFEC".equals(f.getText())) == null) {
			Thread.sleep(100);
		}
	}

	@Test
	public void watchCycleTakesAValueTypedOverTheOldOne() throws Exception {
		WatchdogSettingsPanel page = new WatchdogSettingsPanel(new WizardMasterPanel());
		GeneralSettings general = new GeneralSettings();
		page.setSettings(general);
		// The watch-cycle field is found by its starting text of 1000.
		JTextField watchCycle = find(page, JTextField.class, f -> "1000".equals(f.getText()));
		SwingUtilities.invokeAndWait(() -> {
			watchCycle.selectAll();
			for (String key : new String[] { "2", "0", "0", "0" }) {
				// Each replaceSelection acts as one keystroke; the first replaces the selected
				// text, giving "2000" after four keys.
				watchCycle.replaceSelection(key);
			}
			assertEquals("2000", watchCycle.getText());
			// no digits can bring 200000 back under the maximum of 100000
			watchCycle.replaceSelection("00");
		});
		// The rejected "00" leaves the settings at the last accepted value.
		assertEquals(2000, page.getUpdatedSettings().getWatchCyclePeriod());
	}

	@Test(timeout = 10000)
	public void parametersAfterAQuotedOneStaySeparate() {
		// A quoted parameter keeps its space and loses its quotes, and the parameters after it
		// stay separate.
		assertEquals(Arrays.asList("my dir", "-v", "3"), ProcessSettings.parametersToList("\"my dir\" -v 3"));
		// a quote left open takes the rest of the line
		assertEquals(Arrays.asList("-v", "-Dx=\"a b"), ProcessSettings.parametersToList("-v -Dx=\"a b"));
	}

	@Test(timeout = 30000)
	public void editsSavedOnSelectingAnotherProcessStayWithTheirOwn() throws Exception {
		// two processes of a loaded configuration, each with its TINE device, so none is queried
		SettingsContainer settings = new SettingsContainer();
		// Both processes get a TINE device and property.
		List<ProcessSettings> processes = new ArrayList<>();
		for (String name : new String[] { "SINEFEC", "CALFEC" }) {
			ProcessSettings ps = new ProcessSettings();
			ps.setId(name);
			ps.setTineDevice("/TEST/" + name + "/DEV");
			ps.setTineProperty("P");
			processes.add(ps);
		}
		settings.setProcesses(processes);
		ProcessConfigurationPanel page = new ProcessConfigurationPanel(new WizardMasterPanel());
		SwingUtilities.invokeAndWait(() -> page.setSettings(settings));
		// the first one's FEC name is changed, the second selected, and Yes saves the change
		SwingUtilities.invokeAndWait(() -> find(page, JTextField.class, f -> "SINEFEC".equals(f.getText())).setText("SINEFEC2"));
		// invokeLater, because selecting another process opens a question whose Yes button the
		// test then presses.
		SwingUtilities.invokeLater(() -> find(page, JList.class, l -> true).setSelectedIndex(1));
		JButton yes;
		// Each visible window is searched for a "Yes" button until one appears.
		while ((yes = Arrays.stream(Window.getWindows()).filter(Window::isVisible).map(w -> find(w, JButton.class, b -> "Yes".equals(b.getText())))
				.filter(b -> b != null).findFirst().orElse(null)) == null) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(yes::doClick);
		// An empty task on the event thread lets events queued by the Yes click run before the
		// settings are read.
		SwingUtilities.invokeAndWait(() -> { });
		List<ProcessSettings> saved = page.getUpdatedSettings();
		// The first process keeps the saved FEC name and the second keeps its own.
		assertEquals("SINEFEC2 CALFEC", saved.get(0).getId() + " " + saved.get(1).getId());
	}
}
