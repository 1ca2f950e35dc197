package de.pellerio.tine.apps.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Keeps the signed jars of the class path open for the whole run, so the signer information that
 * the class loader checked is held by strong references and not read again (or lost) while the
 * application runs. Unsigned jars are left alone.
 */
public final class JarSignerHardLinker {

	private static final List<JarFile> LINKED = new ArrayList<JarFile>();
	private static boolean done;

	private JarSignerHardLinker() {
	}

	/**
	 * Links the signed jars of the class path; later calls do nothing.
	 */
	public static synchronized void go() throws IOException {
		if (done) {
			return;
		}
		done = true;
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			File f = new File(entry);
			if (!f.isFile() || !entry.toLowerCase().endsWith(".jar")) {
				continue;
			}
			JarFile jar = new JarFile(f, true);
			if (isSigned(jar)) {
				LINKED.add(jar);
			} else {
				jar.close();
			}
		}
	}

	private static boolean isSigned(JarFile jar) {
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			String name = e.nextElement().getName().toUpperCase();
			if (name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
				return true;
			}
		}
		return false;
	}
}
