/*
 * Checks the start package's Utilities: read parses a jnlp from disk, and jnlpToStartupCommand
 * builds a javaw -jar command from its main jar, properties and arguments. The test points
 * java.io.tmpdir at its own folder so the cached jar can be found below ".starter" there, and
 * restores the property in finally.
 */
package de.pellerio.mst.libs.ser.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.mst.libs.ser.start.model.JNLPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * The old starter runs the main jar of a jnlp with javaw, after the jnlp's and the caller's
 * arguments. The cache lies in a temporary java.io.tmpdir.
 */
public class StartStarterTest {

	@Test
	public void mainJarBecomesAJavawJarCommand() throws Exception {
		File dir = Files.createTempDirectory("start").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
		}
		File jnlp = new File(dir, "app.jnlp");
		try (PrintWriter w = new PrintWriter(jnlp, "UTF-8")) {
			// The codebase here has no trailing slash.
			w.println("<jnlp codebase=\"file://" + dir.getAbsolutePath().replace('\\', '/') + "\">");
			w.println("<resources><jar href=\"app.jar\" main=\"true\"/><property name=\"p\" value=\"a b\"/></resources>");
			w.println("<application-desc><argument>arg1</argument></application-desc></jnlp>");
		}
		String oldTmp = System.getProperty("java.io.tmpdir");
		// Set before reading, so both read and the command building see the temporary folder.
		System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
		try {
			JNLPFile file = Utilities.read(jnlp.getAbsolutePath());
			List<String> command = Arrays.asList(Utilities.jnlpToStartupCommand(file, new String[] { "x2" }));

			// javaw is expected whatever OS the test runs on.
			assertEquals("javaw", command.get(0));
			// The property value keeps its space inside one argument.
			assertTrue(command.toString(), command.contains("-Dp=a b"));
			// The argument after -jar is the cached main jar, checked to exist below .starter.
			File jar = new File(command.get(command.indexOf("-jar") + 1));
			assertTrue(jar.getPath(), jar.isFile());
			assertTrue(jar.getPath(), jar.getPath().startsWith(new File(dir, ".starter").getPath()));
			// The jnlp's argument comes first, then the caller's.
			assertEquals(Arrays.asList("arg1", "x2"), command.subList(command.size() - 2, command.size()));
		} finally {
			System.setProperty("java.io.tmpdir", oldTmp);
		}
	}
}
