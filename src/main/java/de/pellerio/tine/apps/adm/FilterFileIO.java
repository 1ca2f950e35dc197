package de.pellerio.tine.apps.adm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The FilterFileIO class reads from or writes all filters to file.
 */

public class FilterFileIO implements Runnable {
	/**
	 * Reading mode
	 */
	public static final boolean READ_MODE = true;

	/**
	 * Writing mode
	 */
	public static final boolean WRITE_MODE = false;

	private File file;						// file to read/write
	private StringBuilder filtersString;		// filter info text
	private boolean mode;					// reading or writing
	private boolean noFile = false;			// true if a missing file is detected

	/**
	 * Constructor.
	 *
	 * @param file file to be read or written
	 * @param filtersString info in text format to be read or written
	 * @param mode read or write switch
	 */
	public FilterFileIO(File file, StringBuilder filtersString, boolean mode) {

		super();
		this.file = file;
		this.filtersString = filtersString;
		this.mode = mode;
	}

	/**
	 * Reads or writes the file.
	 */
	public void run() {

		if (mode == READ_MODE) {
			// Appends to the caller's builder, so the caller reads the result from that same
			// object after run() returns.
			filtersString.append(readFile(file));
		} else {
			writeFile(file, filtersString.toString());
		}
	}

	/**
	 * Lines are joined with no separator, e.g. "a,A;" and "b,B;" become "a,A;b,B;", so the format
	 * must rely on ';' and not on line breaks.
	 */
	private String readFile(File file) {

		String string = "";

		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			while (in.ready()) {
				String line = in.readLine();
				string += line;
			}
			in.close();

		} catch (FileNotFoundException e) {
			// A missing file is not an error here: the text stays empty and isNoFile() reports it.
			// Other I/O errors are only printed, and the text read so far is still returned.
			noFile = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return string;
	}

	private void writeFile(File file, String string) {

		try {
			PrintWriter out = new PrintWriter(new FileWriter(file));
			// println adds one line separator after the whole text.
			out.println(string);
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accessor for noFile field, which is true if the file to be read was missing.
	 *
	 * @return noFile value
	 */
	public boolean isNoFile() {

		return noFile;
	}
}
