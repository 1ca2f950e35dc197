package de.pellerio.tine.apps.adm.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.adm.DETable;
import de.pellerio.tine.client.StandInForTests;
import de.pellerio.tine.histUtils.HstCfg;
import de.pellerio.tine.histUtils.McaCfg;
import de.pellerio.tine.histUtils.THistory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration editors of the archive database manager open the viewer configurations of a
 * context, keep an entry's address while it is edited, and save the edit to the archive server.
 */
public class ConfigEditorsJobsTest {

	private final List<Throwable> failures = new CopyOnWriteArrayList<>();

	@Before
	public void start() throws Exception {
		StandInForTests.start();
		// faults of the editors' own code on their worker threads
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().startsWith("de.pellerio"))
				failures.add(e);
		});
	}

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test(timeout = 40000)
	public void archiveViewerEditorSavesAnEditedCentralConfiguration() throws Exception {
		AVConfigEditor editor = open(() -> new AVConfigEditor(new ADMEngine(new DETable(() -> true))));
		assertEquals("Sine amplitudes", editor.getConfigNamesListSelection().getName());
		edit(editor, "HISTORY", "SineGen0", "amplitude of generator 0");
		HstCfg[] saved;
		while (!(saved = THistory.getViewerConfiguration("TEST", "Sine amplitudes"))[0].getDescription().equals("amplitude of generator 0"))
			Thread.sleep(100);
		assertEquals("HISTORY", saved[0].getServer());
		assertEquals("Sine.Amplitude", saved[0].getProperty());
		assertEquals(2, saved.length);
		assertTrue(failures.toString(), failures.isEmpty());
	}

	@Test(timeout = 40000)
	public void multiChannelEditorSavesAnEditedConfiguration() throws Exception {
		MCAConfigEditor editor = open(() -> new MCAConfigEditor(new ADMEngine(new DETable(() -> true))));
		assertEquals("Sine generators", editor.getConfigNamesListSelection().getName());
		// the selector queries on its executor; the settings (combos decorated for completion) change on the event thread only
		List<String> offEventThread = new CopyOnWriteArrayList<>();
		onEnabledChange(((AbstractConfigEditor<?, ?>) editor).getSettingsPanel(), e -> {
			if (!SwingUtilities.isEventDispatchThread())
				offEventThread.add(Thread.currentThread().getName());
		});
		edit(editor, "SineServer", "#0", "amplitudes of the sine generators");
		assertTrue(offEventThread.toString(), offEventThread.isEmpty());
		McaCfg[] saved;
		while (!(saved = THistory.getMcaViewerConfiguration("TEST", "Sine generators"))[0].getDescription().equals("amplitudes of the sine generators"))
			Thread.sleep(100);
		assertEquals("#0", saved[0].getDevice());
		assertEquals("Amplitude", saved[0].getProperty());
		assertEquals("sine", saved[0].getTag());
		assertTrue(failures.toString(), failures.isEmpty());
	}

	@Test(timeout = 40000)
	public void scopeTraceEditorSavesAnEditedConfiguration() throws Exception {
		STVConfigEditor<STVConfiguration, ConfigName<STVConfiguration>> editor = open(() -> new STVConfigEditor<>(new ADMEngine(new DETable(() -> true))));
		assertEquals("Sine scope", editor.getConfigNamesListSelection().getName());
		edit(editor, "SineScope", "Scope0", "sine trace of scope 0");
		HstCfg[] saved;
		while (!(saved = THistory.getViewerConfiguration("TEST", "Sine scope", "TRACE"))[0].getDescription().equals("sine trace of scope 0"))
			Thread.sleep(100);
		assertEquals("Scope0", saved[0].getDevice());
		assertEquals("Sine", saved[0].getProperty());
		assertTrue(failures.toString(), failures.isEmpty());
	}

	@Test(timeout = 40000)
	public void scopeTraceEditorShowsItsWindowFromItsMain() throws Exception {
		// the window is shown while the selector's first answers fill its address combos
		STVConfigEditor.main(new String[0]);
		STVConfigEditor<?, ?> editor = null;
		while (editor == null || editor.getConfigContextComboSelection() == null) {
			for (Window w : Window.getWindows())
				if (w instanceof STVConfigEditor && w.isShowing())
					editor = (STVConfigEditor<?, ?>) w;
			Thread.sleep(100);
		}
	}

	private static void onEnabledChange(Container c, PropertyChangeListener l) {
		c.addPropertyChangeListener("enabled", l);
		for (Component k : c.getComponents())
			if (k instanceof Container)
				onEnabledChange((Container) k, l);
	}

	/** Opens an editor on context TEST and waits until its first configuration shows its entries. */
	private static <E extends AbstractConfigEditor<?, ?>> E open(Supplier<E> create) throws Exception {
		List<E> editor = new CopyOnWriteArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			E e = create.get();
			e.start("TEST");
			e.setVisible(true);
			editor.add(e);
		});
		while (editor.get(0).getChannelConfigListSelection() == null)
			Thread.sleep(100);
		return editor.get(0);
	}

	/**
	 * Edits the selected entry as the Edit, OK and Save Changes buttons do; the address combos
	 * must keep the entry's server and device once the selector has settled: its executor and the
	 * event thread have run all they were given, and neither handed the other new work (enabling
	 * the panel re-picks the context and server on the executor).
	 */
	private static void edit(AbstractConfigEditor<?, ?> editor, String server, String device, String description) throws Exception {
		SwingUtilities.invokeAndWait(() -> editor.getSettingsPanel().setEditMode(true));
		ThreadPoolExecutor executor = (ThreadPoolExecutor) editor.configHandler.getExecutor();
		long tasks;
		do {
			tasks = executor.getTaskCount();
			executor.submit(() -> {}).get();
			SwingUtilities.invokeAndWait(() -> {});
		} while (tasks + 1 != executor.getTaskCount() || editor.configHandler.getSelector().isBusy() || !editor.getSettingsPanel().isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(server, editor.getServerComboSelection());
			assertEquals(device, editor.getDeviceComboSelection());
			editor.setDescriptionFieldText(description);
			assertTrue(editor.editConfiguration());
			editor.saveConfigurations();
		});
	}
}
