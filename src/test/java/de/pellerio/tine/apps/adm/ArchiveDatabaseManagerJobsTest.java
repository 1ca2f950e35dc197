/*
 * Exercises the archive database manager against archive context TEST: the full frame started
 * through main, ADMEngine with its executor, the remote database lock, the prior-keyword editor
 * and record writes through TArchiver. GUI tests poll Frame.getFrames and component state in short
 * sleeps until the frame and its data appear, and dispose the frame in finally. Engine work runs
 * on getExecutor(), so drain() queues a marker task and waits for it. holder() reads ACCESSLOCK to
 * see who holds the lock, and button() and find() search the component tree.
 */
package de.pellerio.tine.apps.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.ArchiveDatabaseManager;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.histUtils.DAQRec;
import de.pellerio.tine.histUtils.TArchiver;
import de.pellerio.tine.types.NAME64DBLDBL;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The archive database manager lists the records of an archive context, offers its entry editor,
 * locks its database (released when its window closes) and writes changed records without losing
 * the others.
 */
public class ArchiveDatabaseManagerJobsTest {

	@Test(timeout = 30000)
	public void frameListsTheRecordsOfTheArchiveAndOffersItsEntryEditor() throws Exception {
		StandInForTests.start();
		// started as its README command starts it
		ArchiveDatabaseManager.main(new String[] { "archiveServer=TEST", "exitOnClose=false" });
		// The frame may appear after main returns, so the loop polls until a displayable
		// ArchiveDatabaseManager shows up; the test timeout bounds the wait.
		ArchiveDatabaseManager frame = null;
		while (frame == null) {
			for (Frame f : Frame.getFrames())
				if (f instanceof ArchiveDatabaseManager && f.isDisplayable())
					frame = (ArchiveDatabaseManager) f;
			Thread.sleep(50);
		}
		try {
			JTable table = find(frame.getContentPane(), JTable.class);
			// The rows load after the frame is shown.
			while (table.getRowCount() == 0)
				Thread.sleep(100);
			// Column 2 holds the first record's server and column 4 its property.
			assertEquals("SineServer", table.getValueAt(0, 2));
			assertEquals("Amplitude", table.getValueAt(0, 4));
			// the entry editor is enabled once the records are loaded
			while (!button(frame.getContentPane(), "New").isEnabled())
				Thread.sleep(100);
		} finally {
			// Disposed on the event thread, and in finally so that a failed assertion does not
			// leave the frame open for later tests.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test(timeout = 30000)
	public void writingAChangedRecordKeepsTheOtherRecords() throws Exception {
		StandInForTests.start();
		DAQRec[] recs = TArchiver.getDAQRecords("TEST");
		// At least two records, so the check on recs[1] below compares an untouched record.
		assertTrue(recs.length > 1);
		// Tweak shows the key file's plot style among the ones the entry editor offers
		String plot = TArchiver.getDAQKeyInfo("TEST", recs[0].getKeyFileName())[0].getPlotType();
		assertTrue(plot, Arrays.asList(ADMHelper.getTineGraphTypes()).contains(plot));
		// Changes one record by adding 60 to its heartbeat.
		recs[0].setHeartbeat(recs[0].getHeartbeat() + 60);
		// the database manager writes only the records that were added or changed
		assertEquals(0, TArchiver.setDAQRecords("TEST", new DAQRec[] { recs[0] }));
		// The reread must still hold every record, with the new heartbeat at index 0 and recs[1]
		// unchanged in its place.
		DAQRec[] now = TArchiver.getDAQRecords("TEST");
		assertEquals(recs.length, now.length);
		assertEquals(recs[0].getHeartbeat(), now[0].getHeartbeat());
		assertEquals(recs[1].getRecordNumber(), now[1].getRecordNumber());
	}

	@Test(timeout = 30000)
	public void lockReservesTheDatabaseUntilReleased() throws Exception {
		StandInForTests.start();
		ADMEngine engine = new ADMEngine(new DETable(() -> false));
		RemoteDBSelector selector = engine.getRemoteDBSelector();
		selector.setSelectedContext("TEST", false);
		// The lock is taken asynchronously, so the test waits until isLocked reports it.
		selector.setLocked(true);
		while (!selector.isLocked())
			Thread.sleep(50);
		assertEquals(TLinkFactory.getInstance().getUserName(), holder());
		// Locking stays enabled for the current holder only.
		assertTrue(selector.isLockingEnabled(new String[] { holder() }));
		assertFalse(selector.isLockingEnabled(new String[] { "somebodyElse" }));
		// unlockBlockingly returns after the release, so isLocked and the holder can be checked at
		// once; an empty holder means no lock.
		selector.unlockBlockingly();
		assertFalse(selector.isLocked());
		assertEquals("", holder());
	}

	@Test(timeout = 30000)
	public void anEditMadeWhileTheWriteWaitsStaysUnsaved() throws Exception {
		StandInForTests.start();
		ADMEngine engine = new ADMEngine(new DETable(() -> false));
		engine.getRemoteDBSelector().setSelectedContext("TEST", false);
		// A first write, with nothing else queued, clears the changed flag.
		engine.setDatabaseChanged(true);
		engine.writeDatabase();
		drain(engine);
		assertFalse("a written database has no unsaved changes", engine.isDatabaseChanged());
		// the write waits behind other work on the engine's thread while the user edits again
		CountDownLatch busy = new CountDownLatch(1);
		// Blocks the engine's thread until busy is counted down, so the next write waits in the
		// queue.
		engine.getExecutor().execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		engine.setDatabaseChanged(true);
		engine.writeDatabase();
		// This edit comes after writeDatabase was queued but before it runs; the write must leave
		// it flagged as unsaved.
		engine.setDatabaseChanged(true);
		busy.countDown();
		drain(engine);
		assertTrue("the later edit is still unsaved", engine.isDatabaseChanged());
	}

	@Test(timeout = 30000)
	public void removingALoadedPriorIsWritten() throws Exception {
		StandInForTests.start();
		// Stores two priors for the keyword first, so the editor has something to load.
		assertEquals(0, TArchiver.setKeywordPriorRecords("TEST", "Sine.Amplitude",
				new NAME64DBLDBL[] { new NAME64DBLDBL("Sine.Ampl", 1.0e9, 1.1e9), new NAME64DBLDBL("SineAmplitude", 1.1e9, 1.2e9) }));
		ADMEngine engine = new ADMEngine(new DETable(() -> false));
		PriorKeywordsEditor editor = new PriorKeywordsEditor(null, engine);
		SwingUtilities.invokeAndWait(() -> editor.setSelectedKeyword("TEST", "Sine.Amplitude"));
		JList<?> priors = find(editor.getContentPane(), JList.class);
		// The editor loads its priors asynchronously; the loop waits for both.
		while (priors.getModel().getSize() != 2)
			Thread.sleep(50);
		// the user removes the first prior, leaves the other as loaded and presses OK
		SwingUtilities.invokeAndWait(() -> {
			priors.setSelectedIndex(0);
			button(editor.getContentPane(), "Remove").doClick();
			button(editor.getContentPane(), "OK (Save)").doClick();
		});
		// The save runs on the engine's executor; wait for it before reading back.
		drain(engine);
		NAME64DBLDBL[] stored = TArchiver.getKeywordPriorRecords("TEST", "Sine.Amplitude");
		// Only the prior left untouched remains stored.
		assertEquals(1, stored.length);
		assertEquals("SineAmplitude", stored[0].name);
	}

	/**
	 * Queues a task that counts down a latch and waits for it; work queued earlier has finished by
	 * then if the executor runs tasks one at a time in order.
	 */
	private static void drain(ADMEngine engine) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		engine.getExecutor().execute(done::countDown);
		done.await();
	}

	@Test(timeout = 30000)
	public void closingTheWindowReleasesTheLock() throws Exception {
		StandInForTests.start();
		ArchiveDatabaseManager.main(new String[] { "archiveServer=TEST", "exitOnClose=false" });
		ArchiveDatabaseManager frame = null;
		while (frame == null) {
			for (Frame f : Frame.getFrames())
				if (f instanceof ArchiveDatabaseManager && f.isDisplayable())
					frame = (ArchiveDatabaseManager) f;
			Thread.sleep(50);
		}
		// An effectively final copy for the lambda below.
		ArchiveDatabaseManager shown = frame;
		try {
			JToggleButton lock = find(frame.getContentPane(), JToggleButton.class);
			while (!lock.isEnabled())
				Thread.sleep(100);
			// Clicked on the event thread, then the loop waits until the current user is the lock
			// holder.
			SwingUtilities.invokeAndWait(lock::doClick);
			while (!TLinkFactory.getInstance().getUserName().equals(holder()))
				Thread.sleep(100);
			// closed by the window's close box: the lock goes as with File > Exit
			SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
			// Checked right after the close event has been handled, so the release must happen
			// while that event is processed.
			assertEquals("", holder());
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void dataInputAreaIsEditableOnlyInEditMode() {
		// A listener that ignores every change.
		DataInputPanel p = new DataInputPanel((source, property) -> {});
		p.setEnabled(true);
		// Enabling the panel alone leaves the text area disabled; only edit mode enables it.
		assertFalse(find(p, JTextArea.class).isEnabled());
		p.setEditMode(true);
		assertTrue(find(p, JTextArea.class).isEnabled());
	}

	private static String holder() {
		// A 64-wide output of format 4, read synchronously and trimmed, so an unlocked database
		// gives the empty string the tests expect.
		TDataType out = new TDataType(64, (short) 4);
		assertEquals(0, new TLink("/TEST/HISTORY", "ACCESSLOCK", out, null, TAccess.CA_READ).executeAndClose(1000));
		return out.toString().trim();
	}

	/**
	 * Depth-first search for the first JButton whose text equals text exactly; null if none
	 * matches.
	 */
	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Returns the first component of the type, depth first, or null; callers rely on there being
	 * only one match that they care about.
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
