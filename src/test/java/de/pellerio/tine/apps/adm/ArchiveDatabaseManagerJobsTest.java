package de.pellerio.tine.apps.adm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.ArchiveDatabaseManager;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkFactory;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The archive database manager lists the records of an archive context and locks its database. */
public class ArchiveDatabaseManagerJobsTest {

	@Test(timeout = 30000)
	public void frameListsTheRecordsOfTheArchive() throws Exception {
		StandInForTests.start();
		AtomicReference<ArchiveDatabaseManager> frame = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> frame.set(new ArchiveDatabaseManager(new String[] { "archiveServer=TEST" })));
		try {
			JTable table = find(frame.get().getContentPane(), JTable.class);
			while (table.getRowCount() == 0)
				Thread.sleep(100);
			assertEquals("SineServer", table.getValueAt(0, 2));
			assertEquals("Amplitude", table.getValueAt(0, 4));
		} finally {
			SwingUtilities.invokeAndWait(frame.get()::dispose);
		}
	}

	@Test(timeout = 30000)
	public void lockReservesTheDatabaseUntilReleased() throws Exception {
		StandInForTests.start();
		ADMEngine engine = new ADMEngine(new DETable(() -> false));
		RemoteDBSelector selector = engine.getRemoteDBSelector();
		selector.setSelectedContext("TEST", false);
		selector.setLocked(true);
		while (!selector.isLocked())
			Thread.sleep(50);
		assertEquals(TLinkFactory.getInstance().getUserName(), holder());
		assertTrue(selector.isLockingEnabled(new String[] { holder() }));
		assertFalse(selector.isLockingEnabled(new String[] { "somebodyElse" }));
		selector.unlockBlockingly();
		assertFalse(selector.isLocked());
		assertEquals("", holder());
	}

	private static String holder() {
		TDataType out = new TDataType(64, (short) 4);
		assertEquals(0, new TLink("/TEST/HISTORY", "ACCESSLOCK", out, null, (short) 1).executeAndClose(1000));
		return out.toString().trim();
	}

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
