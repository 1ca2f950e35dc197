/*
 * Exercises IniFileIOMgr and its observer manager against a real XML file in the temp folder.
 * TestBaseData points the manager at that file. Observer records every content root it is handed
 * and returns its export field, and FileDataObserver also receives the FileDataIni part. setUp
 * gives each test a fresh file name and manager, and writeFile produces a file with XMLEncoder so
 * read() has something to parse. Registration order matters: the first observer's default seeds an
 * empty manager, and later observers are handed the current content.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefContainer;

import java.awt.Component;
import java.awt.Container;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of an ini file and its observers: seeding with defaults, reading, exporting.
 */
public class MstIniObserverTest {

	/**
	 * Static because calcFileName in the nested TestBaseData reads it; setUp replaces it before
	 * every test.
	 */
	private static File file;

	/** An ini file in a temporary folder, without web address. */
	static class TestBaseData extends ABaseDataOfMstIni {
		TestBaseData() {
			super("Test", "TestApp");
		}

		@Override
		public String getShortDescription() {
			return "Test";
		}

		@Override
		protected String calcFileTyp() {
			return "Test Einstellungen";
		}

		@Override
		protected String calcFileName(String appName) {
			// Ignores appName, so every manager reads and writes the one temporary file.
			return file.getAbsolutePath();
		}

		@Override
		protected String calcWebAddress(String appName) {
			return "";
		}
	}

	static class Observer implements IIniFileObserver {
		final Object defaultRoot;
		Object export;
		/**
		 * Every content root handed over by onNewIniAvailable, in order, so tests can check both
		 * the count and the latest value.
		 */
		final List<Object> received = new ArrayList<Object>();

		Observer(Object defaultRoot) {
			this.defaultRoot = defaultRoot;
		}

		public Object getDefaultIniBaumRoot() {
			return defaultRoot;
		}

		public void onNewIniAvailable(Object iniBaumRoot) {
			received.add(iniBaumRoot);
		}

		public Object onPrepareForExport() {
			return export;
		}
	}

	static class FileDataObserver extends Observer implements IIniFileObserver_FileDataIni {
		final List<FileDataIni> fileData = new ArrayList<FileDataIni>();
		/**
		 * Machine number written into the file data on export; -1 until a test sets it.
		 */
		int exportNr = -1;

		FileDataObserver() {
			// The default root is only a placeholder: in the read test this observer's received
			// list stays empty, because it gets the FileDataIni and not the content root.
			super("never used");
		}

		public void onNewIniAvailable(FileDataIni fileDataIni) {
			fileData.add(fileDataIni);
		}

		public void onPrepareForExport(FileDataIni fileDataIni) {
			fileDataIni.setMaschinenNr(exportNr);
		}
	}

	private IniFileIOMgr mgr;

	@Before
	public void setUp() throws Exception {
		// createTempFile reserves a unique name, and deleting the file at once lets the manager
		// start without one; deleteOnExit removes whatever the test writes later.
		file = File.createTempFile("mstini", ".xml");
		file.delete();
		file.deleteOnExit();
		// A new manager per test, so observers registered by one test never reach the next.
		mgr = new IniFileIOMgr(new TestBaseData(), null);
	}

	/**
	 * Serialises an MstIni holding the given content root and machine number with XMLEncoder, the
	 * format read() is shown to load.
	 */
	private void writeFile(Object content, int maschinenNr) throws Exception {
		MstIni ini = new MstIni();
		ini.setContentRoot(content);
		FileDataIni fd = new FileDataIni();
		fd.setMaschinenNr(maschinenNr);
		ini.setFileData(fd);
		try (XMLEncoder e = new XMLEncoder(new FileOutputStream(file))) {
			e.writeObject(ini);
		}
	}

	@Test
	public void theFirstObserverSeedsAnEmptyFileLaterOnesGetItsContent() {
		Observer a = new Observer("a-default");
		Observer b = new Observer("b-default");
		mgr.getObserverMgr().register(a);
		mgr.getObserverMgr().register(b);
		// The manager was empty, so a's default becomes the content; b's own default is never used
		// and b is handed a's.
		assertEquals("a-default", mgr.getObserverMgr().getContentRoot());
		assertEquals("[a-default]", a.received.toString());
		assertEquals("[a-default]", b.received.toString());
	}

	@Test
	public void readHandsTheContentToObserversAndTheFileDataToFileDataObservers() throws Exception {
		writeFile("from file", 3);
		Observer a = new Observer("a-default");
		FileDataObserver f = new FileDataObserver();
		Observer gone = new Observer("gone-default");
		mgr.getObserverMgr().register(a);
		mgr.getObserverMgr().register(f);
		mgr.getObserverMgr().register(gone);
		// deregister reports whether the observer was registered: true the first time, false on a
		// repeat.
		assertTrue(mgr.getObserverMgr().deregister(gone));
		assertFalse(mgr.getObserverMgr().deregister(gone));

		mgr.read();

		assertEquals("from file", mgr.getObserverMgr().getContentRoot());
		assertEquals("from file", a.received.get(a.received.size() - 1));
		assertEquals(3, f.fileData.get(f.fileData.size() - 1).getMaschinenNr());
		// A file-data observer gets the FileDataIni only, never the content root.
		assertTrue(f.received.isEmpty());
		// The deregistered observer saw only the seed given at its registration, not the read.
		assertEquals("[a-default]", gone.received.toString());
	}

	@Test
	public void aFileNamingAClassOutsideTheIniTreeIsRefusedAWrittenOneStillLoads() throws Exception {
		writeFile("from file", 3);
		Observer a = new Observer("a-default");
		mgr.getObserverMgr().register(a);
		mgr.read();
		assertEquals("from file", mgr.getObserverMgr().getContentRoot());

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Replaces the string content with an XML object element naming java.lang.ProcessBuilder,
		// a class outside the ini tree. The second read must refuse it and keep the content from
		// the first read.
		Files.write(file.toPath(), text.replace("<string>from file</string>",
				"<object class=\"java.lang.ProcessBuilder\"><array class=\"java.lang.String\" length=\"0\"/></object>")
				.getBytes(StandardCharsets.UTF_8));
		mgr.read();
		assertEquals("from file", mgr.getObserverMgr().getContentRoot());
	}

	@Test
	public void anEmptyContentReadIsSeededWithTheDefaultAgain() throws Exception {
		// A file whose content is null counts as empty, so after reading, the first observer's
		// default is seeded again.
		writeFile(null, 1);
		Observer a = new Observer("a-default");
		mgr.getObserverMgr().register(a);
		mgr.read();
		assertEquals("a-default", mgr.getObserverMgr().getContentRoot());
	}

	@Test
	public void withLocalCachingOffTheIniAndCachePagesStillWork() throws Exception {
		// Saves the user's home_directory preference before setHome turns local caching off; the
		// finally block restores or removes it so the real preferences end up unchanged.
		Preferences node = Preferences.userNodeForPackage(LocalHome.class);
		String oldHome = node.get("home_directory", null);
		LocalHome.setHome("", false);
		try {
			// Writing to the console needs no local cache.
			PrefIniDateienPanel iniPage = new PrefIniDateienPanel(new PrefContainer(null), mgr);
			for (JCheckBox box : find(iniPage, JCheckBox.class)) {
				if (box.getText().contains("Konsole")) {
					box.doClick();
				}
			}
			iniPage.onSet();
			// Allowing caching again offers an empty, editable directory instead of the stand-in.
			PrefCachePanel cachePage = new PrefCachePanel(new PrefContainer(null));
			// The first check box on the cache page allows caching again; the directory field must
			// then be enabled and empty.
			find(cachePage, JCheckBox.class).get(0).doClick();
			JTextField dir = find(cachePage, JTextField.class).get(0);
			assertTrue(dir.isEnabled());
			assertEquals("", dir.getText());
		} finally {
			if (oldHome == null) {
				node.remove("home_directory");
			} else {
				node.put("home_directory", oldHome);
			}
			// flush writes the restored preference to the backing store at once.
			node.flush();
		}
	}

	/**
	 * Collects every component of the given type anywhere below c, depth first; a match that is
	 * itself a Container is searched as well.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	@Test
	public void exportCollectsTheObserversStateIntoTheFile() {
		Observer a = new Observer("a-default");
		a.export = "exported";
		FileDataObserver f = new FileDataObserver();
		f.exportNr = 4;
		mgr.getObserverMgr().register(a);
		mgr.getObserverMgr().register(f);

		// The observers are asked to prepare for export, and the resulting MstIni comes back as
		// XML text that XMLDecoder reads below.
		String text = mgr.getIniBaumRootAsText();

		Object decoded;
		try (XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(text.getBytes()))) {
			decoded = d.readObject();
		}
		MstIni ini = (MstIni) decoded;
		assertEquals("exported", ini.getContentRoot());
		assertNotNull(ini.getFileData());
		assertEquals(4, ini.getFileData().getMaschinenNr());
		// Export also makes the exported object the manager's own content root; assertSame holds
		// because both "exported" literals are the same interned String.
		assertSame(mgr.getObserverMgr().getContentRoot(), "exported");
	}
}
