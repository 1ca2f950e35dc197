package de.pellerio.tine.apps.oheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.OperationHistoryDatabaseManager;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The operation-history database manager loads a configuration of TEST, changes the colour and
 * the flags of a slice and writes it: the stand-in's operation history then holds the new colour,
 * and the flags read back as written. In its window a chosen slice can be edited; one refused on OK
 * keeps its stored values. A configuration left for another context before it loaded shows no slices.
 */
public class OperationHistoryDatabaseManagerJobsTest {

	@Test(timeout = 30000)
	public void aSliceColourAndFlagsAreWrittenToTheOperationHistory() throws Exception {
		StandInForTests.start();
		OHEditorService service = new OHEditorService(null);
		service.setSelectedContext("TEST");
		while (!Arrays.asList(service.getConfigNames()).contains("Sine Demo")) {
			Thread.sleep(100);
		}
		service.setSelectedConfigName("Sine Demo");
		while (service.getProfiles().length == 0) {
			Thread.sleep(100);
		}
		OperationHistoryProfile slice = service.getProfiles()[0];
		assertEquals("User run", slice.getProfileName());
		slice.setColor(Color.orange);
		slice.setNonOperational(true);
		slice.setProblems(true);
		service.storeAllData();
		// "Changes successfully saved": confirmed by closing the message
		boolean closed = false;
		while (!closed) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					w.dispose();
					closed = true;
				}
			}
		}
		// the colour goes by its name (either spelling of java.awt.Color)
		assertEquals("orange", THistory.getOperationHistoryProfiles("TEST", "Sine Demo")[0].getColor().toLowerCase());
		OperationHistoryProfile back = new OperationHistoryProfile(THistory.getOperationHistoryProfiles("TEST", "Sine Demo")[0]);
		assertTrue(back.isMustDisplay() && back.isNonOperational() && back.isProblems());
		assertFalse(back.isExcludeFromStatistics() || back.isSubtractFromAvailability());
	}

	@Test(timeout = 30000)
	public void aConfigurationLeftForAnotherContextBeforeItLoadedShowsNoSlices() throws Exception {
		StandInForTests.start();
		OHEditorService service = new OHEditorService(null);
		service.setSelectedContext("TEST");
		while (!Arrays.asList(service.getConfigNames()).contains("Sine Demo")) {
			Thread.sleep(100);
		}
		// the loads wait until the context has been switched
		CountDownLatch hold = new CountDownLatch(1);
		service.getExecutorService().execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		service.setSelectedConfigName("Sine Demo");
		service.setSelectedContext("PETRA");
		hold.countDown();
		CountDownLatch done = new CountDownLatch(1);
		service.getExecutorService().execute(done::countDown);
		done.await();
		assertEquals(0, service.getProfiles().length);
	}

	@Test(timeout = 30000)
	public void aChosenSliceOpensForEditing() throws Exception {
		StandInForTests.start();
		AtomicReference<OperationHistoryDatabaseManager> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new OperationHistoryDatabaseManager()));
		try {
			OHEditorService service = frame.get().getEngine();
			// the Navigate menu marks its first context once the contexts are in; TEST is chosen after that
			while (Arrays.stream(frame.get().getJMenuBar().getSubElements())
					.noneMatch(m -> "Navigate".equals(((JMenu) m).getText()) && ((JMenu) m).getItemCount() > 0)) {
				Thread.sleep(100);
			}
			service.setSelectedContext("TEST");
			while (!Arrays.asList(service.getConfigNames()).contains("Sample Operation")) {
				Thread.sleep(100);
			}
			service.setSelectedConfigName("Sample Operation");
			// the slices' buttons are Edit, New and Remove (the configurations' Edit, Add and Remove)
			AbstractButton edit = button(button(frame.get().getContentPane(), "New").getParent(), "Edit");
			while (!edit.isEnabled() || field(frame.get().getContentPane(), "User run") == null) {
				Thread.sleep(100);
			}
			OperationHistoryProfile slice = service.getSelectedProfile();
			Color stored = slice.getColor();
			SwingUtilities.invokeAndWait(edit::doClick);
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(field(frame.get().getContentPane(), "User run").isEnabled());
			// a new colour is picked and the name cleared: OK shows "Slice name is invalid."
			JTextField name = field(frame.get().getContentPane(), "User run");
			JTextField colour = field(frame.get().getContentPane(), OperationHistoryProfile.colorAsStr(stored));
			SwingUtilities.invokeAndWait(() -> {
				colour.setBackground(stored.equals(Color.orange) ? Color.pink : Color.orange);
				name.setText("");
			});
			SwingUtilities.invokeLater(button(edit.getParent().getParent(), "OK")::doClick);
			boolean closed = false;
			while (!closed) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isVisible()) {
						w.dispose();
						closed = true;
					}
				}
			}
			assertEquals(stored, slice.getColor());
			assertEquals("User run", slice.getProfileName());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	private static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
				return (AbstractButton) k;
			}
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static JTextField field(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField && text.equals(((JTextField) k).getText())) {
				return (JTextField) k;
			}
			if (k instanceof Container) {
				JTextField f = field((Container) k, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
