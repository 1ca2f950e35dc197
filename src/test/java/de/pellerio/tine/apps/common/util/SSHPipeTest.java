package de.pellerio.tine.apps.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Assume;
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

	/**
	 * A second sshd on port 22 of this machine (run as root), with a host key of its own, in the form
	 * the library negotiates. The password is sent only once the user's known_hosts holds that key.
	 */
	@Test(timeout = 30000)
	public void aHostKeyThatTheKnownHostsLackIsRefused() throws Exception {
		// sshd binds port 22 only as root, and only where no other server holds it.
		Assume.assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")));
		try (Socket s = new Socket("127.0.0.1", 22)) {
			Assume.assumeTrue(false);
		} catch (IOException e) {
			// port 22 is free
		}
		File dir = Files.createTempDirectory("sshd").toFile();
		File key = new File(dir, "host_key");
		assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", key.getPath()).start().waitFor());
		File config = new File(dir, "sshd_config");
		Files.write(config.toPath(), ("ListenAddress 127.0.0.1\nHostKey " + key + "\nPasswordAuthentication yes\n"
				+ "KexAlgorithms +diffie-hellman-group14-sha1\nHostKeyAlgorithms +ssh-rsa\nPidFile none\n").getBytes());
		new File("/run/sshd").mkdirs();
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-f", config.getPath()).inheritIO().start();
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		try {
			while (true) {
				try (Socket s = new Socket("127.0.0.1", 22)) {
					break;
				} catch (IOException e) {
					assertTrue("sshd ended", sshd.isAlive());
					Thread.sleep(100);
				}
			}
			SSHPipe pipe = new SSHPipe("127.0.0.1", dir.getName() + "-ADM",
					() -> new Credentials(System.getProperty("user.name"), "wrong"));
			try {
				pipe.connect();
				fail("connected to a host of unknown key");
			} catch (AuthenticationException e) {
				fail("the password went to a host of unknown key");
			} catch (IOException e) {
				// refused before the login
			}
			new File(dir, ".ssh").mkdir();
			Files.write(new File(dir, ".ssh/known_hosts").toPath(),
					("127.0.0.1 " + new String(Files.readAllBytes(new File(dir, "host_key.pub").toPath()))).getBytes());
			try {
				pipe.connect();
				fail("the wrong password was taken");
			} catch (AuthenticationException e) {
				// the known key let the login be tried
			}
		} finally {
			System.setProperty("user.home", home);
			sshd.destroy();
			sshd.waitFor();
		}
	}
}
