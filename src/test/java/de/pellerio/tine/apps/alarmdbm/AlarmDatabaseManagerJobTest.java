package de.pellerio.tine.apps.alarmdbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.AlarmDatabaseManager;
import de.pellerio.tine.client.StandInForTests;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The alarm database manager lists the records of a context's alarm server database, as the
 * stand-in's alarm server holds them, once the context is picked under Navigate.
 */
public class AlarmDatabaseManagerJobTest {

	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	@Test(timeout = 60000)
	public void theRecordsOfAContextAreListed() throws Exception {
		StandInForTests.start();
		AlarmDatabaseManager[] manager = new AlarmDatabaseManager[1];
		SwingUtilities.invokeAndWait(() -> manager[0] = new AlarmDatabaseManager(new String[0]));
		AlarmDatabaseManagerEngine engine = manager[0].getEngine();
		// The start-up load fills the Navigate menu on the event thread and selects its first
		// context there; wait for that selection, then for the rest of that event.
		for (long end = System.currentTimeMillis() + 30000; engine.getSelectedNavigationContext().isEmpty();) {
			assertTrue("start-up context selected", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> {
			for (int m = 0; m < manager[0].getJMenuBar().getMenuCount(); m++) {
				JMenu menu = manager[0].getJMenuBar().getMenu(m);
				for (int i = 0; menu != null && menu.getText().equals("Navigate") && i < menu.getItemCount(); i++) {
					if (menu.getItem(i).getText().equals("LINAC2")) {
						menu.getItem(i).doClick();
					}
				}
			}
		});
		// The engine runs its tasks one at a time, in order: the latch comes after the LINAC2
		// load that the menu item's task queues.
		Executor executor = engine.getExecutorService();
		CountDownLatch loaded = new CountDownLatch(1);
		executor.execute(() -> executor.execute(loaded::countDown));
		assertTrue("LINAC2 loaded", loaded.await(30, TimeUnit.SECONDS));
		// a server's alarm codes: its own definitions, the stock ones and the two fixed ones, each once
		engine.setSelectedServer("Chop.CDI");
		CountDownLatch codes = new CountDownLatch(1);
		executor.execute(codes::countDown);
		assertTrue("codes loaded", codes.await(30, TimeUnit.SECONDS));
		assertEquals(6, java.util.Arrays.stream(engine.getAlarmDefinitions()).mapToInt(AlarmDefinition::getCode).distinct().count());
		assertEquals(6, engine.getAlarmDefinitions().length);
		// a record whose alarm level lies in another band than the one shown keeps its level, unchanged
		AlarmRecord fatal = engine.getAlarmRecords()[0].clone();
		fatal.setAlarmLevel(14);
		ServerListPanel panel = find(manager[0].getContentPane(), ServerListPanel.class);
		SwingUtilities.invokeAndWait(() -> panel.panelAlarmRecordUpdate(fatal));
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(14, panel.getCurrentlyDisplayedRecord().getAlarmLevel());
		assertFalse(panel.getCurrentlyDisplayedRecord().isChangedInAnyWay());
		StringBuilder names = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			ListModel<?> m = find(manager[0].getContentPane(), JList.class).getModel();
			for (int i = 0; i < m.getSize(); i++) {
				names.append(m.getElementAt(i)).append(',');
			}
			manager[0].dispose();
		});
		assertEquals("/LINAC2/Chop.CDI,/LINAC2/PiConditions,/LINAC2/RF.Attenuator.CDI,/LINAC2/VAC.ION_PUMP,", names.toString());
	}

	@Test
	public void mailsOnOneAlarmWithTheirOwnFiltersStaySeparate() throws Exception {
		StandInForTests.start();
		// two mails on value_too_high, each with its own target filter, as Add makes them
		ActionItem mail = new ActionItem();
		mail.setEmail("a@lab.example");
		mail.setContext("DEFAULT");
		mail.setActionSignal("");
		mail.setActionSignalFormat(0xFF);
		mail.setDevice("");
		mail.setProperty("");
		mail.setServer("");
		mail.setActionFilter("f1");
		mail.setAlarmDefinition(new AlarmDefinition("value_too_high", 1));
		ActionItem other = mail.clone();
		other.setEmail("b@lab.example");
		other.setActionFilter("f2");
		AlarmRecord record = new AlarmRecord();
		record.setActionItems(new ActionItem[] { mail, other });
		ActionItemsPanel panel = new ActionItemsPanel(new AlarmDatabaseManagerEngine(null));
		SwingUtilities.invokeAndWait(() -> panel.panelAlarmRecordUpdate(record));
		ActionItem[] saved = panel.getCurrentlyDisplayedAlarmRecord().getActionItems();
		assertEquals(2, saved.length);
		assertEquals("b@lab.example f2", saved[1].getEmail() + " " + saved[1].getActionFilter());
	}
}
