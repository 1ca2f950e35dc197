package de.pellerio.tine.apps.cdi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the CDI editor's defaults (last files, last folder, view options) in the file
 * .cdieditor.properties in the user's home folder.
 */
public class ConfigurationHelper {

	private static File file() {
		return new File(System.getProperty("user.home"), ".cdieditor.properties");
	}

	public static void saveDefaults(Properties props) {
		try (OutputStream out = new FileOutputStream(file())) {
			props.store(out, "CDI editor defaults");
		} catch (IOException e) {
			System.err.println("Cannot save the CDI editor defaults: " + e.getMessage());
		}
	}

	/** The saved defaults; empty when none were saved or the file cannot be read. */
	public static Properties loadSavedDefaults() {
		Properties props = new Properties();
		File f = file();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException e) {
				System.err.println("Cannot read the CDI editor defaults: " + e.getMessage());
			}
		}
		return props;
	}

	/** The comma-separated parts of a value, trimmed; empty parts are left out. */
	public static String[] splitAndTrim(String value) {
		List<String> l = new ArrayList<String>();
		for (String s : value.split(",")) {
			if (!s.trim().isEmpty()) l.add(s.trim());
		}
		return l.toArray(new String[0]);
	}
}
