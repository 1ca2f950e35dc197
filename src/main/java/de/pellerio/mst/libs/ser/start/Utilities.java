/*
 * Turns a JNLP descriptor into a launch command. read parses the descriptor with JAXB,
 * getResourcesURLs resolves the jar hrefs against the codebase, and download caches each jar under
 * the temp directory in .starter/cache, mirroring host and path. Beside each cached file a .descr
 * properties file records the server's last-modified time and size, so an unchanged jar is not
 * fetched again. jnlpToStartupCommand drives these downloads and appends the arguments in a fixed
 * order.
 */
package de.pellerio.mst.libs.ser.start;

import de.pellerio.mst.libs.ser.start.model.JNLPFile;
import de.pellerio.mst.libs.ser.start.model.Jar;
import de.pellerio.mst.libs.ser.start.model.Java;
import de.pellerio.mst.libs.ser.start.model.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Utilities {

	/**
	 * These are the keys of the .descr file. Only LAST_MODIFIED is read back; SIZE is only
	 * written.
	 */
	private static final String LAST_MODIFIED = "lastModified";
	private static final String SIZE = "size";

	public static final JNLPFile read(String url) {
		String urlToOpen = url;
		URL u = null;
		try {
			u = new URL(urlToOpen);
		} catch (MalformedURLException e) {
			// retried below as a file path
		}

		if (u == null && !(urlToOpen.toLowerCase().startsWith("http://") || urlToOpen.toLowerCase().startsWith("https://"))) {
			urlToOpen = "file:///" + urlToOpen;
			try {
				u = new URL(urlToOpen);
			} catch (MalformedURLException e) {
				// handled below
			}
		}

		if (u == null) {
			throw new IllegalArgumentException(url + " is not a valid url. It is neither a file or an http.");
		}

		try (InputStream stream = u.openStream()) {
			JAXBContext jc = JAXBContext.newInstance(JNLPFile.class);

			XMLInputFactory xif = XMLInputFactory.newFactory();
			// Turns off DTD processing in the stream reader, so a DTD declared by the document and
			// its entities are not processed.
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(stream);

			JAXBElement<JNLPFile> match = jc.createUnmarshaller().unmarshal(xsr, JNLPFile.class);

			return match.getValue();
		} catch (IOException | JAXBException | XMLStreamException e) {
			throw new IllegalArgumentException("Cannot open " + url, e);
		}
	}

	public static final File download(String url) {
		File destDir = new File(System.getProperty("java.io.tmpdir"));
		destDir = new File(destDir, ".starter");
		destDir = new File(destDir, "cache");
		File cacheDir = destDir;
		String fileName = url.substring(url.indexOf("://") + 3);
		String[] paths = fileName.split("\\/");
		for (int i = 0; i < paths.length - 1; i++) {
			destDir = new File(destDir, paths[i]);
		}
		// Canonical paths resolve '..' segments, so a path that would climb out of the cache
		// directory is rejected before any directory is created.
		if (!isWithin(cacheDir, new File(destDir, paths[paths.length - 1]))) {
			throw new IllegalArgumentException("Error downloading file " + url + ": location outside of the cache");
		}
		destDir.mkdirs();

		return download(url, destDir, paths[paths.length - 1], 0);
	}

	/**
	 * id selects the name variant: 0 means the plain name and n means name-n. When the cached copy
	 * matches, or a fresh copy has been written, every variant from id+1 upward is removed.
	 */
	private static final File download(String url, File destDir, String fileName, int id) {

		try {
			String newName = getNewName(fileName, id);
			File destFile = new File(destDir, newName);
			File destDescr = new File(destDir, newName + ".descr");
			long existingDate = -1;
			if (destDescr.exists() && destFile.exists()) {
				try (FileInputStream fis = new FileInputStream(destDescr)) {
					Properties p = new Properties();
					p.load(fis);
					// A missing key gives -1, which never counts as up to date.
					existingDate = Long.parseLong(p.getProperty(LAST_MODIFIED, "-1"));
				} catch (NumberFormatException e) {
					// ignore, existing date keeps default -1.
				}
			}

			URL rf = new URL(url);
			URLConnection connection = rf.openConnection();
			int length = connection.getContentLength();
			long modified = connection.getLastModified();

			// Both the server's time and the size must match. An unknown content length is -1 and
			// never equals a file's length, so such a resource is fetched every time.
			if (existingDate != -1 && modified == existingDate && length == destFile.length()) {
				log(destFile + " is up to date (" + rf + ").");

				deleteHigher(destDir, fileName, id + 1);

				return destFile;
			}

			try {
				// If deletion throws FileSystemException, the next variant is tried: a.jar, then
				// a-1.jar, a-2.jar, and so on, with no upper bound.
				Files.deleteIfExists(destFile.toPath());
			} catch (FileSystemException e) {
				log("File " + destFile + " is in use. Alternative location will be used.");
				return download(url, destDir, fileName, id + 1);
			}

			log("Downloading file: " + rf + " to " + destFile);
			try (InputStream stream = rf.openStream()) {
				Files.copy(stream, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			// Written after the copy, so the recorded time and size describe the file just stored.
			Properties p = new Properties();
			p.put(LAST_MODIFIED, String.valueOf(modified));
			p.put(SIZE, String.valueOf(length));
			try (FileOutputStream fos = new FileOutputStream(destDescr)) {
				p.store(fos, "");
			}

			deleteHigher(destDir, fileName, id + 1);

			return destFile;
		} catch (IOException e) {
			throw new IllegalArgumentException("Error downloading file " + url, e);
		}
	}

	private static boolean isWithin(File baseDir, File target) {
		try {
			return target.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
		} catch (IOException e) {
			// Any failure while resolving the paths counts as outside the cache.
			return false;
		}
	}

	/**
	 * Inserts -id before the last dot: a.jar with id 2 gives a-2.jar, and a name without a dot
	 * gives a-2. A leading dot, as in .x, counts as no extension and gives .x-2. With id 0 the
	 * name is unchanged.
	 */
	private static String getNewName(String fileName, int id) {
		if (id > 0) {
			int idx = fileName.lastIndexOf('.');
			if (idx > 0) {
				String name = fileName.substring(0, idx);
				String ext = fileName.substring(idx);
				fileName = name + "-" + Integer.toString(id) + ext;
			} else {
				fileName += "-" + Integer.toString(id);
			}
		}
		return fileName;
	}

	/**
	 * Deletes cached variants named prefix-n.ext with n >= id, plus their .descr files, where
	 * prefix is fileName without its extension. For a.jar and id 1, a-2.jar is deleted. a.jar has
	 * no '-', and ab-2.jar has its '-' at the wrong index, so both stay. Failed deletes are
	 * ignored.
	 */
	private static void deleteHigher(File cacheDir, String fileName, int id) {
		File[] files = cacheDir.listFiles();
		List<File> toDelete = new ArrayList<>();

		String prefix = fileName;
		int idx = prefix.lastIndexOf('.');
		if (idx > 0) {
			prefix = prefix.substring(0, idx);
		}

		for (File s : files) {
			if (s.isDirectory()) {
				continue;
			}

			String name = s.getName();
			if (!name.startsWith(prefix) || name.endsWith(".descr")) {
				continue;
			}

			idx = name.lastIndexOf('-');
			int eidx = name.lastIndexOf('.');
			// The last '-' must sit right after the prefix and before the last '.', so only names
			// of the form name-n.ext reach the number parse.
			if (idx != prefix.length() || eidx <= idx) {
				continue;
			}

			try {
				int fid = Integer.parseInt(name.substring(idx + 1, eidx));
				if (fid >= id) {
					toDelete.add(s);
				}
			} catch (NumberFormatException e) {
				// this is not my file. Ignore.
			}
		}

		for (File file : toDelete) {
			try {
				Files.deleteIfExists(file.toPath());
				File desc = new File(file.getParentFile(), file.getName() + ".descr");
				Files.deleteIfExists(desc.toPath());
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static List<String> getResourcesURLs(JNLPFile file) {
		String codebase = file.getCodebase();

		int len = codebase.length();
		String cb = codebase.charAt(len - 1) == '/' ? codebase.substring(0, len - 1) : codebase;

		List<Jar> jars = file.getResources().getJars();
		List<String> urls = jars.stream().map(jar -> jar.getHref()).map(href -> {
			return href.charAt(0) == '/' ? href.substring(1) : href;
		}).map(href -> {
			if (href.contains("://"))
				return href; // already an absolute url

			String newCb = cb;
			while (href.startsWith("../")) {
				newCb = newCb.substring(0, newCb.lastIndexOf('/'));
				href = href.substring(3);
			}
			return newCb + "/" + href;
		}).collect(Collectors.toList());
		return urls;
	}

	/**
	 * Builds the arguments in this order: launcher, heap and VM options, the JNLP's properties,
	 * this JVM's properties, the jar or class path with the main class, the JNLP's arguments, then
	 * programArguments. All jars are downloaded here, so a failed download surfaces as
	 * IllegalArgumentException.
	 */
	public static String[] jnlpToStartupCommand(JNLPFile file, String[] programArguments) {
		List<String> command = new ArrayList<String>();

		command.add("javaw");

		// initial heap, maximum heap and vm arguments
		Java javaRes = file.getResources().getJava();
		if (javaRes != null) {
			String initHeap = javaRes.getInitialHeapSize();
			if (initHeap != null) {
				command.add("-Xms" + initHeap);
			}

			String maxHeap = javaRes.getMaxHeapSize();
			if (maxHeap != null) {
				command.add("-Xmx" + maxHeap);
			}

			String args = javaRes.getJavaVMArgs();
			if (args != null) {
				// Runs of spaces leave empty tokens after the split; those tokens are skipped.
				String[] arguments = args.split(" ");
				for (String s : arguments) {
					if (!s.isEmpty()) {
						command.add(s);
					}
				}
			}
		}

		// properties
		List<Property> properties = file.getResources().getProperties();
		properties.forEach(p -> {
			String n = p.getName().trim();
			String v = p.getValue().trim();

			command.add("-D" + n + "=" + v);
		});

		// existing system properties
		Properties systemProperties = System.getProperties();
		// Forwards properties given to the starter, skipping the java., sun., user., awt. and os.
		// families. These come after the JNLP's properties, so a name set in both places appears
		// twice.
		systemProperties.forEach((k, v) -> {
			String name = (String) k;

			if (name.startsWith("java.") || name.startsWith("sun.") || name.startsWith("user.") || name.startsWith("awt.")
					|| name.startsWith("os.")) {
				return;
			}

			String value = (String) v;

			command.add("-D" + name + "=" + value);
		});

		// main class
		String mainClass = file.getDescriptor().getMainClass();
		mainClass = mainClass.trim();
		// With no main class, the jar flagged as main is started with -jar, or the first jar if
		// none is flagged. files.get(i) corresponds to jars.get(i) because both lists follow the
		// same order.
		if (mainClass.isEmpty()) {
			List<File> files = getResourcesURLs(file).stream().map(jar -> download(jar)).collect(Collectors.toList());

			List<Jar> jars = file.getResources().getJars();
			File mainJar = files.isEmpty() ? null : files.get(0);
			for (int i = 0; i < jars.size(); i++) {
				if (jars.get(i).isMain()) {
					mainJar = files.get(i);
					break;
				}
			}

			command.add("-jar");
			command.add(mainJar.getAbsolutePath());
		} else {
			command.add("-cp");

			StringBuilder sb = new StringBuilder(5000);
			// Each path is followed by ';', so the class path ends with one, as in
			// .../a.jar;.../b.jar;
			getResourcesURLs(file).stream() //
					.map(jar -> download(jar)) //
					.forEach(f -> sb.append(f.getAbsolutePath()).append(';'));

			command.add(sb.toString());

			command.add(mainClass);
		}

		// arguments from jnlp file
		file.getDescriptor().getArguments().forEach(a -> command.add(a));

		// program arguments
		for (String pa : programArguments) {
			command.add(pa);
		}

		return command.toArray(new String[command.size()]);
	}
	
	/**
	 * Messages go to stdout, the same stream the gobblers use for the child's output.
	 */
	public static void log (String message) {
		System.out.println(message);
	}
}
