package de.pellerio.mst.common.util.cam.recco;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A store of configuration files, one folder per context: "${user.home}/.cam/&lt;context&gt;". A
 * relative file name lies in that folder; an absolute one is used as it is.
 */
public class Recco {

	private static final String STORE_DIR = ".cam";

	private final String context;
	private final File directory;

	public Recco(String context) {
		this.context = context;
		this.directory = new File(new File(System.getProperty("user.home"), STORE_DIR), context);
	}

	/**
	 * @param timeoutOrSize kept for the callers that pass a transfer size; the local store needs none.
	 */
	public Recco(String context, int timeoutOrSize) {
		this(context);
	}

	public String getContext() {
		return context;
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * The file behind a name of this store.
	 */
	public File getFile(String fileName) {
		File f = new File(fileName);
		return f.isAbsolute() ? f : new File(directory, fileName);
	}

	/**
	 * Renames (moves) a file of this store, replacing the target.
	 * 
	 * @return false if the source does not exist or cannot be moved.
	 */
	public boolean rename(String from, String to) {
		File source = getFile(from);
		if (!source.exists()) {
			return false;
		}
		try {
			Files.move(source.toPath(), getFile(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.out.println("--ERROR: Recco rename " + from + " to " + to + " failed: " + e);
			return false;
		}
	}

	@Override
	public String toString() {
		return "Recco(" + context + ": " + directory + ")";
	}
}
