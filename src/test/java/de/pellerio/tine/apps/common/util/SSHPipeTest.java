package de.pellerio.tine.apps.common.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The SSH demo uploads the files it is given: they lie in the pipe's temp folder when it connects.
 */
public class SSHPipeTest {

	@Test
	public void theDemoUploadsTheFilesItIsGiven() throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		File dir = Files.createTempDirectory("sshpipe").toFile();
		File file = new File(dir, "notes.txt");
		Files.write(file.toPath(), "notes".getBytes());
		System.setProperty("java.io.tmpdir", dir.getPath());
		System.setProperty("sshpipe.host", "127.0.0.1");
		try {
			SSHPipe.main(new String[] { file.getPath() });
			fail("no SSH server with this login runs here");
		} catch (Exception e) {
			// the upload was tried: no server, or the login was refused
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
			System.clearProperty("sshpipe.host");
		}
		assertTrue(new File(dir, "ADM/notes.txt").isFile());
	}
}
