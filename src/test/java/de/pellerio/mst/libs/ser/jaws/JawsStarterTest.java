package de.pellerio.mst.libs.ser.jaws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.libs.ser.jaws.model.JNLPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * jaws turns a jnlp file into a java command: jars of the matching resources (each once) from the
 * cache, properties, main class and arguments. The cache lies in a temporary user.home.
 */
public class JawsStarterTest {

	private static String oldUserHome;
	/**
	 * Temp folder holding the jars, the jnlp files and the folder used as user.home.
	 */
	private static File dir;

	@BeforeClass
	public static void useTemporaryHome() throws Exception {
		oldUserHome = System.getProperty("user.home");
		dir = Files.createTempDirectory("jaws").toFile();
		// A home folder inside dir that does not exist yet; the class-path check expects the
		// cached jar below it.
		System.setProperty("user.home", new File(dir, "home").getAbsolutePath());
	}

	@AfterClass
	public static void restoreHome() {
		// Restores the real home for the test classes that run later.
		System.setProperty("user.home", oldUserHome);
	}

	/**
	 * Writes a minimal jar with one text entry, so the jnlp names a readable archive.
	 */
	static void writeJar(File jar) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("demo".getBytes());
		}
	}

	@Test
	public void jnlpBecomesAJavaCommandWithTheMatchingJarsOnce() throws Exception {
		writeJar(new File(dir, "app.jar"));
		// Picks the OS the test is not running on, so the resources block limited to that OS must
		// be skipped.
		String otherOs = Utilities.isWindows() ? "Linux" : "Windows";
		File jnlp = new File(dir, "app.jnlp");
		try (PrintWriter w = new PrintWriter(jnlp, "UTF-8")) {
			w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			w.println("<jnlp codebase=\"file://" + dir.getAbsolutePath().replace('\\', '/') + "/\" href=\"app.jnlp\">");
			w.println("<information><title>App</title><vendor>Me</vendor><description>Demo app</description></information>");
			w.println("<resources><jar href=\"app.jar\" main=\"true\"/><property name=\"p\" value=\"1\"/></resources>");
			w.println("<resources os=\"" + otherOs + "\"><jar href=\"other.jar\"/></resources>");
			// This block repeats app.jar, which must still be added only once.
			w.println("<resources><jar href=\"app.jar\"/></resources>");
			w.println("<application-desc main-class=\"x.Y\"><argument>arg1</argument></application-desc>");
			w.println("</jnlp>");
		}
		String url = jnlp.getAbsolutePath();
		JNLPFile file = Utilities.read(url);
		// One jar: other.jar is dropped by the OS filter, and the repeated app.jar is counted
		// once.
		assertEquals(1, file.getJars().size());

		Map<String, List<String>> args = new HashMap<String, List<String>>();
		// Every key is filled, with an empty list where there is nothing to pass.
		args.put(Starter.STARTER_ARGUMENTS, Collections.<String>emptyList());
		args.put(Starter.SYSTEM_PROPERTIES, Arrays.asList("k=v"));
		args.put(Starter.APPLICATION_ARGUMENTS, Arrays.asList("x2"));
		args.put(Starter.STARTUP_FILE, Arrays.asList(url));
		List<String> command = Arrays.asList(Utilities.jnlpToStartupCommand(url, file, args));

		// javaw on Windows, java elsewhere.
		assertEquals(Utilities.isWindows() ? "javaw" : "java", command.get(0));
		assertTrue(command.toString(), command.contains("-Dp=1"));
		assertTrue(command.toString(), command.contains("-Dk=v"));
		assertTrue(command.toString(), command.contains("-Djnlp.description=Demo app"));
		// The value after -cp is the class path. It must hold exactly one entry, the cached copy
		// of app.jar below the temporary home, not the jar in dir.
		String classPath = command.get(command.indexOf("-cp") + 1);
		String[] entries = classPath.split(File.pathSeparator);
		assertEquals(classPath, 1, entries.length);
		assertTrue(classPath, new File(entries[0]).isFile());
		assertTrue(classPath, entries[0].startsWith(new File(dir, "home").getAbsolutePath()));
		// The command ends with the main class, then the jnlp's arguments, then the caller's: x.Y,
		// arg1, x2.
		assertEquals(Arrays.asList("x.Y", "arg1", "x2"), command.subList(command.size() - 3, command.size()));
	}

	@Test
	public void aJspGivenFewerArgumentsReplacesTheFirstAndKeepsTheRest() throws Exception {
		writeJar(new File(dir, "app.jar"));
		File jsp = new File(dir, "app.jsp");
		try (PrintWriter w = new PrintWriter(jsp, "UTF-8")) {
			// No xml header and no href, and the file name ends in .jsp.
			w.println("<jnlp codebase=\"file://" + dir.getAbsolutePath().replace('\\', '/') + "/\">");
			w.println("<resources><jar href=\"app.jar\"/></resources>");
			w.println("<application-desc main-class=\"x.Y\"><argument>a</argument><argument>b</argument></application-desc></jnlp>");
		}
		String url = jsp.getAbsolutePath();
		Map<String, List<String>> args = new HashMap<String, List<String>>();
		args.put(Starter.STARTER_ARGUMENTS, Collections.<String>emptyList());
		args.put(Starter.SYSTEM_PROPERTIES, Collections.<String>emptyList());
		// One caller argument against the two the jsp declares.
		args.put(Starter.APPLICATION_ARGUMENTS, Arrays.asList("first=x"));
		args.put(Starter.STARTUP_FILE, Arrays.asList(url));
		List<String> command = Arrays.asList(Utilities.jnlpToStartupCommand(url, Utilities.read(url), args));

		// For a jsp the caller's "first=x" replaces only the first argument, by the value after
		// the equals sign, and "b" stays.
		assertEquals(Arrays.asList("x.Y", "x", "b"), command.subList(command.size() - 3, command.size()));
	}
}
