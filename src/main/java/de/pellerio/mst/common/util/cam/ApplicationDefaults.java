/*
 * Keeps application-wide settings in a static string map. The map is read from the .cam.cfg entry
 * of a Recco named COMMON on the first get, and save writes it back there. Each stored line holds
 * a key, a single space, and the rest of the line as the value. If the entry cannot be opened,
 * load fills the map with two default file names and saves them. save_old and load_old do the same
 * with a .cam directory in the user's home.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.cam.recco.Recco;
import de.pellerio.mst.common.util.cam.recco.ReccoInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ApplicationDefaults {

	/**
	 * Shared by all callers. set does not trigger load, and load clears the map whether it
	 * succeeds or fails, so values set before the first get are lost.
	 */
	static final HashMap<String, String> map = new HashMap<>();

	/**
	 * Set at the start of load, so a failed read is not retried by later get calls.
	 */
	static boolean loaded;

	static void set(String key, String value) {
		map.put(key, value);
	}

	/**
	 * Returns null for keys that are not present.
	 */
	static String get(String key) {
		if (!loaded)
			load();
		return map.get(key);
	}

	/**
	 * Writes the entries in HashMap iteration order, each as key, space, value and CRLF. IO errors
	 * are printed, not thrown.
	 */
	static void save() {
		
		try {
			Recco recco = new Recco("COMMON");
			try( IndentFileWriter fw = new IndentFileWriter(recco, ".cam.cfg")) {
				Set<Map.Entry<String, String>> s = map.entrySet();
				Iterator<Map.Entry<String, String>> it = s.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					fw.write(entry.getKey() + " " + entry.getValue() + "\r\n");
				}
			}
		} catch (IOException e) {
				e.printStackTrace();
		}
			
	}

	static void save_old() {
		String path = System.getProperty("user.home");
		path = path + "/.cam";
		if (!directoryExist(path)) {
			createDirectory(path);
		}
		File f = new File(path + "/.cam.cfg");
		FileWriter fw = null;
		try {
			fw = new FileWriter(f);
			Set<Map.Entry<String, String>> s = map.entrySet();
			Iterator<Map.Entry<String, String>> it = s.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				fw.write(entry.getKey() + " " + entry.getValue() + "\r\n");
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	static void load() {
		loaded = true;

		// ReccoInputStream
		BufferedReader input;
		try {
			Recco recco = new Recco("COMMON");
			InputStream is = new ReccoInputStream(recco, ".cam.cfg");
			input = new BufferedReader(new InputStreamReader(is));
		} catch (IOException e) {
			System.out.println("--ERROR: ApplicationDefaults.load() exception: " + e);
			// Falls back to bare file names and stores them at once.
			createRemoteDefaultConfigFile();
			return;
		}
		
		// read entries from the Recco -------------------------------------
		try {
			map.clear();
			String line;
			// Example: the line cam.applicationRepository camApplications.xml maps the text before
			// the first space to the remainder. A line without a space maps to an empty value, and
			// a later duplicate key overwrites an earlier one.
			while ((line = input.readLine()) != null) {
				int idx = line.indexOf(' ');
				if (idx < 0)
					map.put(line, "");
				else
					map.put(line.substring(0, idx), line.substring(idx + 1));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static void load_old() {
		loaded = true;
		// загружаем настройки в map
		String path = System.getProperty("user.home");
		System.out.println("INFO: ApplicationDefaults.load(), user.home = " + path);
		path = path + "/.cam";
		File f = new File(path + "/.cam.cfg");
		FileReader fr;
		BufferedReader input;
		try {
			fr = new FileReader(f);
			input = new BufferedReader(fr);
		} catch (IOException e) {
			// A missing file creates defaults in the .cam directory. Other open errors just
			// return, leaving the map unchanged.
			if (e instanceof FileNotFoundException)
				createDefaultConfigFile(path);
			return;
		}
		// считываем строки настроечного файла-------------------------------------
		try {
			map.clear();
			String line;
			while ((line = input.readLine()) != null) {
				// разбиваем свойства: имя (ключ) и значение----------------------
				int idx = line.indexOf(' ');
				if (idx < 0)
					map.put(line, "");
				else
					map.put(line.substring(0, idx), line.substring(idx + 1));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void createDefaultConfigFile(String path) {
		System.out.println("INFO: creating default config file, path: " + path);
		map.clear();
		// The defaults point into the given directory.
		map.put("cam.defaultConfigFileName", path + "/camGroups.ccg");
		map.put("cam.applicationRepository", path + "/camApplications.xml");
		ApplicationDefaults.save();
	}
	
	private static void createRemoteDefaultConfigFile() {
		System.out.println("INFO: creating remote default config file");
		map.clear();
		map.put("cam.defaultConfigFileName", "camGroups.ccg");
		map.put("cam.applicationRepository", "camApplications.xml");
		ApplicationDefaults.save();
	}

	private static boolean createDirectory(String path) {
		File f = new File(path);
		// mkdir creates only the last path element, and returns false if that fails or the
		// directory already exists.
		boolean result = f.mkdir();
		return result;
	}

	private static boolean directoryExist(String dirName) {
		File dir = new File(dirName);
		boolean isDir = dir.isDirectory();
		return isDir;
	}
}
