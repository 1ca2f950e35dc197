/*
 * Runs CAM end to end against a repository file and a group file written into a temporary
 * user.home. The managed application is CamManagedTestApp, started with the test's own class path.
 * The test starts it from its row in the group, then from the mini form's group buttons and then
 * from the host buttons, waiting each time for RUN and STOPPED. It then drives Save As once
 * approved and once cancelled, and the finally block closes the windows and any process still
 * running.
 */
package de.pellerio.mst.common.util.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CAM starts with its repository and groups from its store, launches an application of a group,
 * sees it register over JMX (RUN) and stops it again. The store lies in a temporary user.home.
 */
public class CamJobTest {

	private static String oldUserHome;

	@BeforeClass
	public static void writeStore() throws Exception {
		// The old user.home is kept so restoreUserHome can put it back for later tests.
		oldUserHome = System.getProperty("user.home");
		File home = Files.createTempDirectory("cam_home").toFile();
		// CAM reads its store from .cam/COMMON below user.home.
		File store = new File(home, ".cam/COMMON");
		assertTrue(store.mkdirs());
		try (PrintWriter w = new PrintWriter(new File(store, "camApplications.xml"), "UTF-8")) {
			w.println("<console name=\"JUnit console\"><rootDirectory path=\"Apps\">"
					+ "<application><title>Managed</title><description>test app</description>"
					+ "<fileType>exe</fileType><launcher>java</launcher><path>" + command() + "</path></application>"
					+ "</rootDirectory></console>");
		}
		try (PrintWriter w = new PrintWriter(new File(store, "camGroups.ccg"), "UTF-8")) {
			w.println("<cam><group name=\"JUnit\"><application type=\"McsConsoleAppInfo\"><path>" + command()
					+ "</path><daemon>localhost</daemon><title>Managed</title><launcher>java</launcher>"
					+ "<fileType>exe</fileType></application></group></cam>");
		}
		// user.home is switched only after both files are written, so CAM finds them complete when
		// it starts.
		System.setProperty("user.home", home.getAbsolutePath());
	}

	@AfterClass
	public static void restoreUserHome() {
		System.setProperty("user.home", oldUserHome);
	}

	private static String command() {
		// The same string is the application path in both files and the key for findAppInfo, so
		// all three must be built here.
		return "-cp " + System.getProperty("java.class.path") + " " + CamManagedTestApp.class.getName();
	}

	/**
	 * Walks the component tree depth first, adding matches in visiting order; the tests rely on
	 * this order when they take the first and second buttons.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, found);
			}
		}
		return found;
	}

	private static void waitFor(McsAppInfo info, McsAppInfo.Info status, int seconds) throws InterruptedException {
		// Polls ten times per second for the given number of seconds, then asserts the final
		// status.
		for (int i = 0; i < seconds * 10 && info.getRunningStatus() != status; i++) {
			Thread.sleep(100);
		}
		assertEquals(status, info.getRunningStatus());
	}

	/**
	 * Looks for a showing dialog containing a file chooser every 100 ms for up to 10 s.
	 */
	private static JFileChooser chooser() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				List<JFileChooser> found = w instanceof JDialog && w.isShowing()
						? find(w, JFileChooser.class, new ArrayList<JFileChooser>()) : new ArrayList<JFileChooser>();
				if (!found.isEmpty()) {
					return found.get(0);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file dialog");
	}

	@Test(timeout = 120000)
	public void camLaunchesAManagedApplicationAndStopsIt() throws Exception {
		JFrame_cam.main(new String[0]);
		// JFrame_cam.main returns before the form is up, so the test polls up to 30 s for a
		// showing main form.
		for (int i = 0; i < 300 && (CAMMainForm.mainForm == null || !CAMMainForm.mainForm.isShowing()); i++) {
			Thread.sleep(100);
		}
		CAMMainForm form = CAMMainForm.mainForm;
		McsAppInfo info = null;
		try {
			assertEquals("JUnit console", form.getRepository().getConsoleName());
			assertNotNull(form.getRepository().findAppInfo(command()));

			AppGroupDisplayer group = form.getActiveAppGroupDisplayer();
			assertEquals("JUnit", group.getTitle());
			MscAppInfoDisplayer row = find(group, MscAppInfoDisplayer.class, new ArrayList<MscAppInfoDisplayer>()).get(0);
			info = row.getInfo();
			List<JButton> buttons = find(row, JButton.class, new ArrayList<JButton>());

			// In the application's row, the first button starts the application and the second
			// stops it.
			SwingUtilities.invokeAndWait(() -> buttons.get(0).doClick());
			waitFor(info, McsAppInfo.Info.RUN, 60);
			// 50002 is the lowest port the test expects; a launched application gets a port of at
			// least that.
			assertTrue(info.getPort() >= 50002);
			assertTrue(info.getController() instanceof StandardAppController);

			// The process is fetched before stopping so the test can wait for it to end
			// afterwards.
			Process process = info.getProcess();
			SwingUtilities.invokeAndWait(() -> buttons.get(1).doClick());
			waitFor(info, McsAppInfo.Info.STOPPED, 30);
			// Closing its frame ends the application.
			process.waitFor();

			// The mini form's group start and the start of the host localhost start the local
			// application the same way.
			List<JButton> groupButtons = find(form.miniForm.getContentPane(), JButton.class, new ArrayList<JButton>());
			// Only the start and stop buttons whose labels end in " group" are kept, in tree
			// order.
			groupButtons.removeIf(b -> !b.getText().endsWith(" group"));
			List<JButton> hostButtons = find(group, JButton.class, new ArrayList<JButton>());
			hostButtons.removeIf(b -> !b.getText().endsWith(" host"));
			for (List<JButton> startStop : Arrays.asList(groupButtons, hostButtons)) {
				SwingUtilities.invokeAndWait(() -> startStop.get(0).doClick());
				waitFor(info, McsAppInfo.Info.RUN, 60);
				SwingUtilities.invokeAndWait(() -> startStop.get(1).doClick());
				waitFor(info, McsAppInfo.Info.STOPPED, 30);
			}

			// Save As writes the groups to the chosen file; a cancelled Save As writes nothing.
			File saved = new File(Files.createTempDirectory("cam").toFile(), "saved.ccg");
			JMenu file = form.getJMenuBar().getMenu(0);
			JMenuItem saveAs = file.getItem(3);
			assertEquals("Save As...", saveAs.getText());
			for (boolean approve : new boolean[] { true, false }) {
				// invokeLater is used because the modal file dialog blocks the event task that
				// opens it; invokeAndWait would hang until the dialog closed.
				SwingUtilities.invokeLater(saveAs::doClick);
				JFileChooser chooser = chooser();
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(saved);
					if (approve) {
						chooser.approveSelection();
					} else {
						chooser.cancelSelection();
					}
				});
				Thread.sleep(1000);
				// After the pause, an empty task flushes the event queue so that any save has
				// finished before the file is checked.
				SwingUtilities.invokeAndWait(() -> { });
				// delete succeeds only if Save As wrote the file, so this is true after approving
				// and false after cancelling.
				assertEquals(approve, saved.delete());
			}
		} finally {
			// Destroys a process left running if an assertion failed before the stop.
			if (info != null && info.getProcess() != null) {
				info.getProcess().destroy();
			}
			form.miniForm.dispose();
			form.dispose();
		}
	}
}
