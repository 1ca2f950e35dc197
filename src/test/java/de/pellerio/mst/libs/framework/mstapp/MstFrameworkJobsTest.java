/*
 * Starts the framework's main entry points and checks what they show: Main with MstFrameMain and
 * its menus and message tooltip, PrefFrame.main, and the mains of both print dialogs. One further
 * test builds the operation-mode and server menus directly and clicks their chosen items. Before
 * all tests the home_directory preference points to a temporary folder, and afterwards it is
 * restored or removed. waitForFrame polls for a showing frame of a given class, and find collects
 * components depth first.
 */
package de.pellerio.mst.libs.framework.mstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.libs.framework.mstapp.io.PrintDialogForm;
import de.pellerio.mst.libs.framework.mstapp.io.PrintDialogText;
import de.pellerio.mst.libs.framework.mstapp.messages.Message;
import de.pellerio.mst.libs.framework.mstapp.mode.OpModeKonfiguration;
import de.pellerio.mst.libs.framework.mstapp.mode.OpModeMgr;
import de.pellerio.mst.libs.framework.mstapp.mode.ServerAnwahlMgr;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The framework's starts: Main with MstFrameMain, PrefFrame.main and the print dialogs' mains. The
 * local home folder is set to a temporary one (and the user's setting restored afterwards), so no
 * dialog asks for it.
 */
public class MstFrameworkJobsTest {

	private static final String HOME_KEY = "home_directory";
	private static Preferences node;
	private static String oldHome;

	@BeforeClass
	public static void useTemporaryHome() throws Exception {
		node = Preferences.userRoot().node("de/pellerio/mst/libs/framework/mstapp/ini");
		// Null when the user had no setting, which restoreHome turns into removing the key.
		oldHome = node.get(HOME_KEY, null);
		File home = Files.createTempDirectory("mst_home").toFile();
		// The stored home folder ends with a separator.
		node.put(HOME_KEY, home.getAbsolutePath() + File.separator + "mst_app" + File.separator);
		// flush writes the preference to the backing store before any test starts.
		node.flush();
	}

	@AfterClass
	public static void restoreHome() throws Exception {
		if (oldHome == null) {
			node.remove(HOME_KEY);
		} else {
			node.put(HOME_KEY, oldHome);
		}
		node.flush();
	}

	static <T extends Frame> T waitForFrame(Class<T> type) throws InterruptedException {
		// Polls every 100 ms, up to 300 times (30 s), for a showing frame of the class.
		for (int i = 0; i < 300; i++) {
			for (Frame f : Frame.getFrames()) {
				if (type.isInstance(f) && f.isShowing()) {
					return type.cast(f);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Depth-first search that appends matches in tree order; the tests take the first match with
	 * get(0).
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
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

	@Test(timeout = 60000)
	public void mainShowsTheFrameWithItsMenus() throws Exception {
		// The first argument names the frame class to show, the second becomes the application
		// name and title.
		Main.main(new String[] { MstFrameMain.class.getName(), "JUnitDemo" });
		MstFrameMain frame = waitForFrame(MstFrameMain.class);
		try {
			assertEquals("JUnitDemo", frame.getTitle());
			assertEquals("JUnitDemo", Main.getAppName());
			JMenuBar bar = frame.getJMenuBar();
			assertEquals("Datei", bar.getMenu(0).getText());
			assertEquals("Optionen", bar.getMenu(2).getText());
			assertEquals("Hilfe", bar.getMenu(3).getText());
			// Main glued the operation mode, server choice and ini file menus into Optionen.
			JMenu options = bar.getMenu(2);
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < options.getItemCount(); i++) {
				// JMenu.getItem returns null for separators, which are skipped.
				if (options.getItem(i) != null) {
					items.add(options.getItem(i).getText());
				}
			}
			assertTrue(items.toString(), items.contains("Einstellungen"));
			// The menus added by Main should bring Optionen up to at least five named entries.
			assertTrue(items.toString(), items.size() >= 5);

			// The message label's tooltip keeps the newest 25 messages, newest first.
			SwingUtilities.invokeAndWait(() -> {
				// Thirty messages are sent on the event thread; the tooltip keeps the newest 25,
				// tip 30 down to tip 6 (30 - 25 + 1 = 6).
				for (int i = 1; i <= 30; i++) {
					frame.getMessageReceiver().setMessage(new Message("text " + i, "tip " + i, 1));
				}
			});
			String tip = null;
			for (JLabel label : find(frame, JLabel.class, new ArrayList<JLabel>())) {
				if (label.getToolTipText() != null && label.getToolTipText().contains("tip 30")) {
					tip = label.getToolTipText();
				}
			}
			// Entries are joined by three spaces, two backslashes and three spaces.
			assertTrue(tip, tip.contains("tip 30   \\\\   ") && tip.endsWith("tip 6"));
		} finally {
			frame.dispose();
		}
	}

	@Test(timeout = 60000)
	public void clickingTheChosenModeOrServerKeepsItChosen() throws Exception {
		OpModeMgr opModeMgr = new OpModeMgr(OpModeKonfiguration.createKonfiguration(null));
		ServerAnwahlMgr serverAnwahlMgr = new ServerAnwahlMgr(opModeMgr, opModeMgr.getOpModeKonfiguration());
		JMenu options = new JMenu();
		opModeMgr.initAndRegisterOptionMenu(options, 0, null);
		serverAnwahlMgr.initAndRegisterServerAnwahlMenu(options, 0, null);
		int clicked = 0;
		// Every entry added to this options menu is itself a menu, one for operation modes and one
		// for servers.
		for (int m = 0; m < options.getItemCount(); m++) {
			JMenu menu = (JMenu) options.getItem(m);
			for (int i = 0; i < menu.getItemCount(); i++) {
				// Clicking an item that is already chosen must leave it chosen.
				if (menu.getItem(i).isSelected()) {
					menu.getItem(i).doClick();
					clicked++;
					assertTrue(menu.getText() + " " + menu.getItem(i).getText(), menu.getItem(i).isSelected());
				}
			}
		}
		// Exactly one chosen item per menu, so two clicks in all.
		assertEquals(2, clicked);
	}

	@Test(timeout = 60000)
	public void prefFrameMainShowsTheOptions() throws Exception {
		PrefFrame.main(new String[0]);
		PrefFrame frame = waitForFrame(PrefFrame.class);
		try {
			assertEquals("Options", frame.getTitle());
			JTree tree = find(frame, JTree.class, new ArrayList<JTree>()).get(0);
			// The first tree's root is shown as "Suchen".
			assertEquals("Suchen", tree.getModel().getRoot().toString());
		} finally {
			frame.dispose();
		}
	}

	@Test(timeout = 60000)
	public void printDialogMainsShowTheirInput() throws Exception {
		PrintDialogText.main(new String[] { "line one", "line two" });
		PrintDialogText text = waitForFrame(PrintDialogText.class);
		try {
			JList<?> list = find(text, JList.class, new ArrayList<JList>()).get(0);
			// Each argument becomes one line of the dialog's list.
			assertEquals(2, list.getModel().getSize());
			assertEquals("line one", list.getModel().getElementAt(0));
		} finally {
			text.dispose();
		}

		PrintDialogForm.main(new String[] { "PETRA" });
		PrintDialogForm form = waitForFrame(PrintDialogForm.class);
		try {
			AbstractButton logbook = null;
			for (AbstractButton b : find(form, AbstractButton.class, new ArrayList<AbstractButton>())) {
				// The button whose text starts with the given argument must exist and be enabled.
				if (b.getText().startsWith("PETRA")) {
					logbook = b;
				}
			}
			assertNotNull(logbook);
			assertTrue(logbook.isEnabled());
			// The example hands in a shown window; its snapshot is previewed and printed.
			assertNotNull(find(form, JLabel.class, new ArrayList<JLabel>()).get(0).getIcon());
		} finally {
			form.dispose();
		}
	}
}
