/*
 * Opens configuration files named relative to a root path. It reads from the file system when the
 * root is an existing directory, and otherwise as resources of a class loader. The constructor
 * fixes that choice once. Each open first maps the name through resolveToFile, which can fall back
 * to a case-insensitive match when resolveCaseSensitive is false. It then returns a stream or
 * reader for that mode, and a file that cannot be found raises FileNotFoundException.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.application.ConfigurationLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ConfigurationReader {

	private String rootPathName;
	private File rootPath;
	private boolean fileSystem;
	private ClassLoader classLoader;

	/**
	 * If true the files would be resolved case-sensitive on the FS.
	 */
	private boolean resolveCaseSensitive = true;

	public boolean isResolveCaseSensitive() {
		return resolveCaseSensitive;
	}

	public void setResolveCaseSensitive(boolean resolveCaseSensitive) {
		this.resolveCaseSensitive = resolveCaseSensitive;
	}

	public ConfigurationReader(String rootPath) {
		this.rootPathName = rootPath;
		this.rootPath = new File(rootPath);
		// Checked only here; a directory created later still leaves the reader in class-loader
		// mode.
		if (this.rootPath.isDirectory() && this.rootPath.exists()) {
			fileSystem = true;
		} else {
			fileSystem = false;
			classLoader = ConfigurationLoader.findClassLoader(this.getClass());
		}
	}

	public InputStream getFileInputStream(String name) throws IOException {
		File f = resolveToFile(name);
		InputStream reader = null;
		if (fileSystem) {
			// In file-system mode FileInputStream throws its own FileNotFoundException for a
			// missing file.
			reader = new FileInputStream(f);
		} else {
			// The resource name keeps the root prefix, and backslashes become slashes. For
			// example, root "config" with name "a.xml" gives "config\a.xml" on Windows, which
			// becomes the resource "config/a.xml".
			reader = classLoader.getResourceAsStream(f.toString().replace('\\', '/'));
		}

		if (reader == null) {
			throw new FileNotFoundException("File not found: '" + f.toString() + "'.");
		}
		return reader;
	}

	public InputStream getFileInputStream(File name) throws IOException {
		File f = resolveToFile(name.toString());
		InputStream reader = null;
		if (fileSystem) {
			reader = new FileInputStream(f);
		} else {
			reader = classLoader.getResourceAsStream(f.toString().replace('\\', '/'));
		}

		if (reader == null) {
			throw new FileNotFoundException("File not found: '" + f.toString() + "'.");
		}
		return reader;
	}

	public File resolveToFile(String name) {
		File f = new File(rootPath, name);
		// The case-insensitive search runs only when the exact path is missing. It compares only
		// the last name segment within its parent folder, so folder names must still match
		// exactly. For example, a missing "Setup.XML" next to an existing "setup.xml" resolves to
		// "setup.xml".
		if (!resolveCaseSensitive && !f.exists()) {
			File folder = f.getParentFile();
			String[] list = folder.list();
			// If the parent folder does not exist, list() gives null and the unmatched path is
			// returned as built.
			if (list != null && list.length > 0) {
				String findName = f.getName().toLowerCase();
				for (int i = 0; i < list.length; i++) {
					// When several entries differ only in case, the folder listing order decides
					// which one is chosen.
					if (list[i].toLowerCase().equals(findName)) {
						// first case-insensitive match wins
						File did = new File(folder, list[i]);
						return did;
					}
				}
			}
		}
		return f;
	}

	/**
	 * Raw method to resolve the actual file without path root resolution.
	 */
	public static final File resolveCase(File f) {
		File returnValue = f;
		// Unlike resolveToFile, this ignores the root path and the case-sensitivity flag. A
		// relative name with no parent is looked up in the current working directory.
		if (!f.exists()) {
			File folder = f.getParentFile();
			String[] list = folder != null ? folder.list() : new File("").getAbsoluteFile().list();
			if (list != null && list.length > 0) {
				String findName = f.getName().toLowerCase();
				for (int i = 0; i < list.length; i++) {
					if (list[i].toLowerCase().equals(findName)) {
						return new File(folder, list[i]);
					}
				}
			}
		}
		return returnValue;
	}

	public File getRootPath() {
		return rootPath;
	}

	public Reader getFileReader(String fileName) throws IOException {
		File f = resolveToFile(fileName);
		Reader reader = null;
		if (fileSystem) {
			// Both FileReader and InputStreamReader decode with the platform default charset.
			reader = new FileReader(f);
		} else {
			InputStream is = classLoader.getResourceAsStream(f.toString().replace('\\', '/'));
			if (is == null) {
				throw new FileNotFoundException("File not found on classpath: '" + f.toString() + "'.");
			}
			reader = new InputStreamReader(is);
		}
		if (reader == null) {
			throw new FileNotFoundException("File not found: '" + f.toString() + "'.");
		}
		return reader;
	}

	public Reader getFileReader(File fileName) throws IOException {
		File f = resolveToFile(fileName.toString());
		Reader reader = null;
		if (fileSystem) {
			reader = new FileReader(f);
		} else {
			InputStream is = classLoader.getResourceAsStream(f.toString().replace('\\', '/'));
			if (is == null) {
				throw new FileNotFoundException("File not found on classpath: '" + f.toString() + "'.");
			}
			reader = new InputStreamReader(is);
		}
		if (reader == null) {
			throw new FileNotFoundException("File not found: '" + f.toString() + "'.");
		}
		return reader;
	}

	public boolean isFileSystem() {
		return fileSystem;
	}

}
