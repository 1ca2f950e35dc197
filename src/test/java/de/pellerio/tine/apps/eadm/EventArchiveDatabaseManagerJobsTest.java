/*
 * Exercises the event archive manager through its window, its EADMEngine and direct
 * TEventArchiveDataBase calls. The GUI tests build the frame on the event thread, poll tables from
 * the test thread, click buttons through invokeLater and settle the confirmation with answer().
 * find and button search the component tree depth-first. The engine tests change triggers in
 * memory, call writeAllToDb and poll getTriggers until the reloaded list shows the result.
 */
package de.pellerio.tine.apps.eadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.EventArchiveDatabaseManager;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.eventArchive.ARBQS;
import de.pellerio.tine.eventArchive.TEventArchiveDataBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The event archive database manager lists the triggers of a context in its trigger list, an
 * edited trigger is written to the server's trigger table, and a deleted one leaves it (not when the
 * question is closed unanswered). Deleting a shown action keeps the hidden, disabled ones.
 */
public class EventArchiveDatabaseManagerJobsTest {

	@Test(timeout = 30000)
	public void triggerListShowsTheTriggersOfTheContext() throws Exception {
		StandInForTests.start();
		AtomicReference<EventArchiveDatabaseManager> frame = new AtomicReference<>();
		// The frame is built on the event dispatch thread and handed out through an
		// AtomicReference, because a lambda cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> frame.set(new EventArchiveDatabaseManager(new String[0])));
		try {
			frame.get().getEngine().setSelectedContext("LINAC2");
			TriggerListPanel panel = find(frame.get().getContentPane(), TriggerListPanel.class);
			JTable table = find(panel, JTable.class);
			// Rows load asynchronously, and rows of another context may show first, so the loop
			// also checks the context of the first trigger.
			while (table.getRowCount() == 0 || !"LINAC2".equals(((Trigger) table.getValueAt(0, 1)).getContext()))
				Thread.sleep(100);
			assertEquals("piarf", ((Trigger) table.getValueAt(0, 1)).getName());
			// Column 0 holds the enabled flag and column 1 holds the Trigger itself.
			assertEquals(Boolean.TRUE, table.getValueAt(0, 0));
			// with the first action disabled and hidden, deleting the shown one leaves the first
			Trigger piarf = (Trigger) table.getValueAt(0, 1);
			frame.get().getEngine().setSelectedTrigger(piarf);
			JTable steps = find(find(frame.get().getContentPane(), EventStepListPanel.class), JTable.class);
			// Both actions must be loaded before the first one is switched off.
			while (steps.getRowCount() < 2)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> steps.setValueAt(false, 0, 0));
			frame.get().getEngine().setShowDisabledActions(false);
			AbstractButton delete = button(frame.get().getContentPane(), "Delete action");
			// With disabled actions hidden only one row remains, and the delete button must be
			// enabled before it is clicked.
			while (steps.getRowCount() != 1 || !delete.isEnabled())
				Thread.sleep(100);
			// The click uses invokeLater because it opens a modal question that blocks until it is
			// answered, and answer() has to run in the meantime.
			SwingUtilities.invokeLater(delete::doClick);
			answer(JOptionPane.YES_OPTION);
			// The loop polls the trigger's own step list until the deletion has reached it.
			while (piarf.getEventSteps().length != 1)
				Thread.sleep(100);
			assertEquals("GRPSTATUS", piarf.getEventSteps()[0].getProperty());
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 30000)
	public void anEditedTriggerIsWrittenAndReloaded() throws Exception {
		StandInForTests.start();
		EADMEngine engine = new EADMEngine(null);
		engine.setSelectedContext("DORIS");
		while (engine.getTriggers().length == 0)
			Thread.sleep(50);
		Trigger t = engine.getTriggers()[0];
		assertEquals("dotrcrf", t.getName());
		String description = t.getDescription();
		t.setDescription("RF transient recorder, edited");
		// isChanged compares the trigger with the values the server holds, so restoring the old
		// description clears the flag again.
		assertTrue(t.isChanged());
		t.setDescription(description);
		assertFalse("back to what the server holds", t.isChanged());
		t.setDescription("RF transient recorder, edited");
		t.setMaxQueueSize(12);
		engine.writeAllToDb();
		// The loop waits until the first trigger both carries the new description and is a
		// different object from t, which shows that the list was reloaded and not merely read back
		// from t.
		while (!"RF transient recorder, edited".equals(engine.getTriggers().length > 0 ? engine.getTriggers()[0].getDescription() : null)
				|| engine.getTriggers()[0] == t)
			Thread.sleep(100);
		Trigger reloaded = engine.getTriggers()[0];
		// The queue size also came back from the server, and a freshly loaded trigger starts out
		// unchanged.
		assertEquals(12, reloaded.getMaxQueueSize());
		assertFalse(reloaded.isChanged());
	}

	@Test(timeout = 20000)
	public void aTriggerMarkedForDeletionLeavesTheTable() throws Exception {
		StandInForTests.start();
		ARBQS scratch = new ARBQS();
		scratch.setTrigger("scratch");
		// A one-trigger table is written straight to context TEST; 0 is the status the test
		// expects from every write.
		assertEquals(0, TEventArchiveDataBase.setTriggerTable("TEST", new ARBQS[] { scratch }));
		Trigger t = new Trigger("TEST", TEventArchiveDataBase.getTriggerTable("TEST")[0]);
		t.markForDeletion();
		// as Write Db sends it
		assertEquals(0, TEventArchiveDataBase.setTriggerTable("TEST", new ARBQS[] { t.toARBQS() }));
		assertEquals(0, TEventArchiveDataBase.getTriggerTable("TEST").length);
	}

	@Test(timeout = 30000)
	public void closingTheDeleteQuestionKeepsTheTrigger() throws Exception {
		StandInForTests.start();
		EADMEngine engine = new EADMEngine(null);
		engine.setSelectedContext("DESY2");
		while (engine.getTriggers().length == 0)
			Thread.sleep(50);
		// The deletion is marked and written, which raises the question that answer() then closes.
		engine.getTriggers()[0].markForDeletion();
		engine.writeAllToDb();
		answer(JOptionPane.CLOSED_OPTION);
		// A no-op task is queued on the engine's executor after the write job, and the table is
		// read only once that task has run.
		CountDownLatch done = new CountDownLatch(1);
		engine.getExecutorService().execute(done::countDown);
		done.await();
		assertEquals(1, TEventArchiveDataBase.getTriggerTable("DESY2").length);
	}

	@Test(timeout = 20000)
	public void closingTheAddTriggerWindowAddsNoTrigger() throws Exception {
		AtomicReference<Trigger> added = new AtomicReference<>();
		CountDownLatch shown = new CountDownLatch(1);
		// showDialog blocks until the modal dialog closes, so it runs through invokeLater and
		// reports its result through added and shown.
		SwingUtilities.invokeLater(() -> {
			added.set(TriggerDialog.showDialog(null, false, null));
			shown.countDown();
		});
		TriggerDialog dialog = null;
		// The test thread polls all windows for the visible dialog.
		while (dialog == null) {
			for (Window w : Window.getWindows())
				if (w instanceof TriggerDialog && w.isVisible())
					dialog = (TriggerDialog) w;
			Thread.sleep(50);
		}
		// closed by the window's close box instead of Cancel
		TriggerDialog open = dialog;
		SwingUtilities.invokeAndWait(() -> open.dispatchEvent(new WindowEvent(open, WindowEvent.WINDOW_CLOSING)));
		shown.await();
		// Closing the window must leave showDialog returning null.
		assertNull(added.get());
	}

	/** Answers the next question shown, as its button or the window's close would. */
	private static void answer(int option) throws Exception {
		// Every 100 ms the method scans all windows for a visible dialog holding a JOptionPane. It
		// waits until one appears, with only the test timeout as a bound.
		while (true) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isVisible() ? find((JDialog) w, JOptionPane.class) : null;
				if (pane != null) {
					// Setting the value is what a button press or the close box does.
					// CLOSED_OPTION therefore acts like closing the window.
					SwingUtilities.invokeAndWait(() -> pane.setValue(option));
					return;
				}
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Depth-first search for the first button whose text matches exactly; returns null if there is
	 * none.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for the first component of the type below c; c itself is not tested.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
