package de.pellerio.tine.apps.adm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The HistoryFileIO class reads from or writes all history selections to file.
 */

public class HistoryFileIO implements Runnable {
	/**
	 * File extension of history entries.
	 */
	public static final String FILE_EXTENSION = ".csv";

	/**
	 * Reading mode
	 */
	public static final boolean READ_MODE = true;

	/**
	 * Writing mode
	 */
	public static final boolean WRITE_MODE = false;

	/**
	 * History file title
	 */
	public static final String FILE_TITLE = "Path,File Name";

	private static final String DELIM = ",";	// delimiter for splitting a line of file data

	private File file;						// file to read/write
	private ArrayList<File> list;			// history table data in File format
	private boolean mode;					// reading or writing

	private boolean historyFileMissing = false;	// true if history file not located
	private boolean errors = false;			// true if any data lines can not be resolved

	/**
	 * Constructor.
	 *
	 * @param file file to be read or written
	 * @param list list of history entries to be read or written
	 * @param mode read or write switch
	 */
	public HistoryFileIO(File file, ArrayList<File> list, boolean mode) {

		super();
		this.file = file;
		this.list = list;
		this.mode = mode;
	}

	/**
	 * Reads or writes the file.
	 */
	public void run() {

		if (mode == READ_MODE) {
			// Adds to the caller's list, so entries already in it are kept.
			list.addAll(readFile(file));
		} else {
			writeFile(file, list);
		}
	}

	/**
	 * The first line is always skipped as the title, whatever it holds. Blank lines are ignored,
	 * and lines that cannot be parsed set errors without stopping the read.
	 */
	private ArrayList<File> readFile(File file) {

		ArrayList<File> entries = new ArrayList<File>(0);

		try {
			boolean titleLine = false;

			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
			while (in.ready()) {
				if (!titleLine) {
					in.readLine();	// skip the FILE_TITLE line
					titleLine = true;
				} else {
					String line = in.readLine();
					if (!line.equals("")) {
						File f = makeFile(line);
						if (f != null) {
							entries.add(f);
						} else {
							errors = true;
						}
					}
				}
			}
			} finally {
				in.close();
			}

		} catch (FileNotFoundException e) {
			// A missing file is reported through isHistoryFileMissing() and yields an empty list.
			historyFileMissing = true;
		} catch (IOException e) {
			errors = true;
			e.printStackTrace();
		}

		return entries;
	}

	private void writeFile(File file, ArrayList<File> list) {

		try {
			PrintWriter out = new PrintWriter(new FileWriter(file));

			File[] entries = list.toArray(new File[0]);
			out.println(FILE_TITLE);
			for (File entry : entries) {
				out.println(makeLine(entry));
			}
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The line must split on ',' into exactly two parts, e.g. "/data/run, shift1" becomes
	 * /data/run/shift1.csv. A comma inside the path or name, or "a," with an empty part, returns
	 * null.
	 */
	private File makeFile(String line) {

		String[] parts = line.split(DELIM);
		if (parts.length != 2) {
			return null;
		}
		return new File(parts[0].trim() + File.separator + parts[1].trim() + FILE_EXTENSION);
	}

	private String makeLine(File file) {

		String name = file.getName();
		// Cuts at the first ".csv", e.g. "shift1.csv" becomes "shift1". A name without the
		// extension is written as it is.
		if (name.endsWith(FILE_EXTENSION))
			name = name.substring(0, name.indexOf(FILE_EXTENSION)); // eliminate file suffix
		// The entry needs a parent directory. The absolute path is written, so relative entries
		// are stored in resolved form.
		return file.getParentFile().getAbsolutePath() + DELIM + name;
	}

	/**
	 * Accessor for historyFileMissing field, which is true if the history file was missing.
	 *
	 * @return historyFileMissing value
	 */
	public boolean isHistoryFileMissing() {

		return historyFileMissing;
	}

	/**
	 * Accessor for errors field. Errors occur if any line of data can not be resolved.
	 *
	 * @return errors value
	 */
	public boolean hasErrors() {

		return errors;
	}
}
