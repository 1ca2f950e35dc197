/*
 * Stands in for the outside com.cosylab library (com.cosylab.application.ConfigurationLoader), written from the callers of this tree.
 */
package com.cosylab.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the configuration files of the applications.
 */
public final class ConfigurationLoader {

	private ConfigurationLoader() {
	}

	/**
	 * Returns the class loader that loaded the class, or the context or system class loader when
	 * it has none. Never null.
	 */
	public static ClassLoader findClassLoader(Class<?> c) {
		ClassLoader cl = c == null ? null : c.getClassLoader();
		if (cl == null) {
			cl = Thread.currentThread().getContextClassLoader();
		}
		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}
		return cl;
	}

	/**
	 * Loads a properties file. The file is looked for in the working directory, then in the user's
	 * home directory, then as a resource next to the class, then at the root of the class path.
	 * The first one found is read; if none is found or it can't be read, the properties are empty.
	 * Never returns null.
	 */
	public static Properties loadConfigurationFile(Class<?> c, String fileName) {
		Properties p = new Properties();
		File[] files = { new File(fileName), new File(System.getProperty("user.home"), fileName) };
		for (File f : files) {
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
					return p;
				} catch (IOException e) {
					System.err.println("Can't read configuration file " + f + ": " + e);
				}
			}
		}
		InputStream in = c == null ? null : c.getResourceAsStream(fileName);
		if (in == null) {
			in = findClassLoader(c).getResourceAsStream(fileName);
		}
		if (in != null) {
			try (InputStream r = in) {
				p.load(r);
			} catch (IOException e) {
				System.err.println("Can't read configuration resource " + fileName + ": " + e);
			}
		}
		return p;
	}
}
