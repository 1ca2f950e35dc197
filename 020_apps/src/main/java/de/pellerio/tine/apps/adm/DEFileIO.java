/*
 * Reads and writes a comma-separated database file whose rows each name a structure file in an
 * "info" subfolder and, optionally, a data-input file in an "input" subfolder. As a Runnable, read
 * mode parses every row into a DatabaseEntry, loads its linked files either locally or through an
 * SSHPipe, validates the fields and appends the result to the shared list. Write mode rewrites the
 * main file, rewrites the linked files of entries whose status is not NORMAL, and then flushes the
 * pipe's temp directory to the remote root. Problems are collected in missingFileNames and
 * invalidEntries for the caller to read after run. Parsing shares per-row state: split sets
 * tooManyArgs, and makeDatabaseEntry sets activeEntry and n before makeStructureEntry reads them,
 * so rows must be processed in file order on one instance.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.apps.common.util.AuthenticationException;
import de.pellerio.tine.apps.common.util.Response;
import de.pellerio.tine.apps.common.util.SSHPipe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class provides IO operations on data files (.csv)
 *
 */
public class DEFileIO implements Runnable {

	/**
	 * Passed to String.split as a regular expression; there is no quoting, so a field that
	 * contains a comma shifts every later column.
	 */
	private final static String DELIM = ","; // CSV comma separated file
	/**
	 * Written as the first row on save; readFile skips the first row whatever it contains.
	 */
	private static final String DATABASE_FILE_TITLE = "Record Type,Context,Name,Property,Device,data length,RPC Format,data input,Heartbeat,Polling Rate,Archive,Structure,Active,Responsibility";
	private static final String INFO_FILE_TITLE = "keyword,Format,size,Units,Maximum,Minimum,Tolerance,Plot,Scale,Offset,comment,devices,bind,subsystem";
	public static final String INPUT_FILE_TITLE = "Data";
	public static final String INFO_FOLDER_NAME = "info";
	public static final String INPUT_FOLDER_NAME = "input";
	private static final String FILE_EXTENSION = ".csv";
	/**
	 * The mode argument is a plain boolean: true reads the file and false writes it.
	 */
	public static final boolean READ_MODE = true;
	public static final boolean WRITE_MODE = false;

	private File file;
	private ArrayList<DatabaseEntry> list;
	private boolean mode;
	/**
	 * Maps each keyword to the index of the first active entry that claimed it, so that a keyword
	 * active in two entries is flagged; it persists across all rows read by this instance.
	 */
	private HashMap<String, Integer> activeKeywords;
	/**
	 * Set per database row by makeDatabaseEntry and read by makeStructureEntry while that row's
	 * structure file is parsed.
	 */
	private boolean activeEntry = false;
	private ArrayList<String> missingFileNames;
	private ArrayList<String> invalidEntries;
	private boolean tooManyArgs = false;
	/**
	 * Largest entry index seen so far; indexes must strictly increase, so rows indexed 1, 2, 2
	 * flag the third row as "Index is incorrect".
	 */
	private int n = -1;
	/**
	 * Index given to rows whose index does not parse, counting down -1, -2 and so on; since none
	 * of these exceeds n (at least -1), such rows also get "Index is incorrect".
	 */
	private int invalidIndex = -1;
	private SSHPipe pipe;
	private String remoteRoot;

	/**
	 * @param file
	 * @param list
	 * @param mode
	 * @param pipe
	 * @param remoteRoot
	 */
	public DEFileIO(File file, ArrayList<DatabaseEntry> list, boolean mode, SSHPipe pipe, String remoteRoot) {
		this.file = file;
		this.list = list;
		this.mode = mode;
		activeKeywords = new HashMap<String, Integer>(2);
		missingFileNames = new ArrayList<String>(2);
		invalidEntries = new ArrayList<String>(2);

		this.pipe = pipe;
		// Without a pipe, linked files are resolved next to the database file itself.
		if (pipe == null) {
			this.remoteRoot = file.getParent();
		} else {
			this.remoteRoot = remoteRoot;
		}
	}

	File getFile() {
		return this.file;
	}

	/**
	 * read or write a database file
	 */
	@Override
	public void run() {
		// Read mode appends to the caller's list rather than replacing its contents.
		if (mode) {
			list.addAll(readFile(file));
		} else {
			writeFile(file, list);
			if (pipe != null) {
				try {
					// Copies the files just saved to the remote root; a failure is reported
					// through invalidEntries instead of being thrown.
					pipe.flushTempDir(remoteRoot);
				} catch (IOException e) {
					e.printStackTrace();
					invalidEntries.add("Could not copy the saved files to the remote side: " + e.getMessage());
				} catch (AuthenticationException e) {
					invalidEntries.add("Could not copy the saved files to the remote side: authentication failed.");
				}
			}
		}
	}

	/**
	 * Skips the first line and blank lines, turns every other line into an entry, and keeps
	 * entries that carry errors while also recording those errors; a missing file yields an empty
	 * list and a missingFileNames entry.
	 */
	private ArrayList<DatabaseEntry> readFile(File file) {
		ArrayList<DatabaseEntry> entries = new ArrayList<DatabaseEntry>(0);
		try {
			boolean titleLine = false;
			BufferedReader in = new BufferedReader(
					new FileReader(file));
			while (in.ready()) {
				if (!titleLine) {//ignore the first row of the file
					in.readLine();
					titleLine = true;
				} else {
					String line = in.readLine();
					// Only truly empty lines are skipped; a line of spaces still becomes an entry
					// whose fields are all empty.
					if (line.length() == 0)
						continue;
					// Linked structure and input files are looked up under remoteRoot, which is
					// the parent directory when no pipe is used.
					DatabaseEntry entry = makeDatabaseEntry(line, remoteRoot);
					entries.add(entry);
					if (entry.getError() != null)
						invalidEntries.add(entry.getError());
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			missingFileNames.add(file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entries;
	}

	/**
	 * Writes the header and then one row per entry, writing the linked files of new or modified
	 * entries first so that any file names chosen for them appear in the row.
	 */
	private void writeFile(File file, ArrayList<DatabaseEntry> list) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(file));
			DatabaseEntry[] entries = list.toArray(new DatabaseEntry[0]);
			out.println(DATABASE_FILE_TITLE);
			for (DatabaseEntry entry : entries) {
				//Get the sum of the data size and if not equal to the array length add it to the error list.
				try {
					// Sums the structure sizes and compares them with the data length; for
					// example, sizes 4 and 2 pass for a data length of 6 but are flagged for 5.
					// The entry is written either way.
					int size = 0;
					for (StructureEntry structureEntry : entry.getStructureData())
						size += Integer.parseInt(structureEntry.getSize());
					if (size != Integer.parseInt(entry.getDataLength())) {	
						invalidEntries.add("[entry " + entry.getIndex() + "]: Sum of structures' sizes does not match Array Size.");
					}
				} catch (Exception e) {
					e.printStackTrace();
					invalidEntries.add("Wrong file structure. Array Size and data length have invalid values.");
				}
				if (entry.getStatus() != DatabaseEntry.Status.NORMAL) { //check if the entry is new or was modified.
					// New entries get a structure file name not yet used in the info folder, based
					// on their structure name or, if that is empty, on the device property.
					if (entry.getStatus() == DatabaseEntry.Status.ADDED) { //pick a structure file name that is not used yet
						if (entry.getStructure().equals(""))
							entry.setStructure(findFileName(entry.getDeviceProperty(), true));
						else
							entry.setStructure(findFileName(entry.getStructure(), true));
					}

					// Written under the database file's local parent directory; remote copies are
					// made only later, by flushTempDir in run.
					writeStructureEntries(file.getParent(), entry.getStructure(), entry.getStructureData());

					// An input file is written only when the entry has input data.
					if (!entry.getInputData().equals("")) {
						if (entry.getStatus() == DatabaseEntry.Status.ADDED) {
							if (entry.getDataInput().equals(""))
								entry.setDataInput(findFileName(entry.getDeviceProperty(), false));
							else
								entry.setDataInput(findFileName(entry.getDataInput(), false));
						}
						// A modified entry that has input data but no input file name is given a
						// fresh name derived from the device property.
						if (entry.getDataInput().equals(""))
							entry.setDataInput(findFileName(entry.getDeviceProperty(), false));
						
						writeDataInput(file.getParent(), entry.getDataInput(), entry.getInputData());
					}
				}
				out.println(entry.toString());
				// Reset so that the next save does not rewrite this entry's linked files unless it
				// changes again.
				entry.setStatus(DatabaseEntry.Status.NORMAL);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the structure file named by a database row and parses each line after the header into
	 * a StructureEntry, returning an empty list when the file cannot be obtained.
	 */
	private ArrayList<StructureEntry> readStructureEntries(String path, String fileName, Integer index) {
		File f = null;
		if (pipe != null) {
			try {
				// Remote paths are always built with "/"; the pipe fetches the file into a local
				// copy.
				Response r = pipe.load(new StringBuilder(String.valueOf(path)).append("/").append(INFO_FOLDER_NAME).append("/").append(fileName).toString(), path);
				f = r.getFile();
				//If the remote file does not exist, delete the local file just created.
				if (!r.remoteFileExists())
					r.getFile().delete();
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (AuthenticationException e) {
				missingFileNames.add(new StringBuilder(String.valueOf(path)).append("/").append(INFO_FOLDER_NAME).append("/").append(fileName).toString());
			}
		} else
			f = new File(new StringBuilder(String.valueOf(path)).append(File.separator).append(INFO_FOLDER_NAME).append(File.separator).append(fileName).toString());
		ArrayList<StructureEntry> list = new ArrayList<StructureEntry>(3);
		if (f != null)
			try {
				boolean titleLine = false;
				BufferedReader in = new BufferedReader(new FileReader(f));
				while (in.ready()) {
					if (!titleLine) {//ignore the first row of the file
						in.readLine();
						titleLine = true;
					} else {
						String line = in.readLine();
						if (line.length() == 0)
							continue;
						// The owning entry's index is passed so that active-keyword conflicts can
						// be attributed to it.
						StructureEntry entry = makeStructureEntry(line, index);
						list.add(entry);
					}
				}
				in.close();
			} catch (FileNotFoundException e) {
				missingFileNames.add(f.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		return list;
	}

	/**
	 * Creates the info folder if needed (a single mkdir, so the parent must exist) and overwrites
	 * the file with the header plus one row per structure entry.
	 */
	private void writeStructureEntries(String path, String fileName, StructureEntry[] entries) {
		String name = new StringBuilder(String.valueOf(path)).append(File.separator).append(INFO_FOLDER_NAME).toString();
		File dir = new File(name);
		if (!dir.exists())
			dir.mkdir();
		name = new StringBuilder(name).append(File.separator).append(fileName).toString();
		File f = new File(name);
		try {
			PrintWriter out = new PrintWriter(new FileWriter(f));
			out.println(INFO_FILE_TITLE);
			for (StructureEntry entry : entries) {
				out.println(entry.toString());
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a DatabaseEntry object from a line of the File
	 * 
	 * @param line
	 *            line of data
	 * @return DatabaseEntry object
	 */
	private DatabaseEntry makeDatabaseEntry(String line, String path) {
		// Every field that fails validation adds a message and is replaced by a default ("0" or
		// the first known format), so the returned entry is always usable and the messages end up
		// in its error text.
		String[] values = split(line, DELIM, 14);
		StringBuilder errors = new StringBuilder("");

		if (tooManyArgs)
			appendToStringBuilder(errors, "Too many arguments");
		// Cleared for each row so that an inactive row does not inherit the previous row's flag.
		activeEntry = false;

		Integer index = null;
		try {
			index = new Integer(Integer.parseInt(values[0]));
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Index should be an integer");
			index = invalidIndex--;
		}
		if (index > n)
			n = index;
		else
			appendToStringBuilder(errors, "Index is incorrect");

		Boolean active;
		try {
			// Only the value 1 means active; 0 or any other integer means inactive without an
			// error, while non-numeric text is an error.
			active = new Boolean(Integer.parseInt(values[12]) == 1);
			if (active)
				activeEntry = true;
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Active should be 0 or 1");
			active = false;
		}

		String deviceServer = values[2];
		String deviceName = values[4];
		String deviceProperty = values[3];
		String deviceContext = values[1];

		String dataLength = values[5];
		try {
			Integer.parseInt(dataLength);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Data Length should be an integer");
			dataLength = "0";
		}

		String rpcFormat = values[6];
		if (!ADMHelper.getInstance().containsFormat(rpcFormat)) {
			appendToStringBuilder(errors, "Invalid RPC Format");
			// An unknown format is replaced by the first format that ADMHelper loads.
			rpcFormat = ADMHelper.getInstance().loadTineFormats()[0];
		}

		String dataInput = values[7];

		String heartbeat = values[8];
		try {
			Integer.parseInt(heartbeat);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Heartbeat should be an integer");
			heartbeat = "0";
		}

		String pollingRate = values[9];
		try {
			Integer.parseInt(pollingRate);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Polling Rate should be an integer");
			pollingRate = "0";
		}

		String archive = values[10];
		String structure = values[11];
		String responsibility = values[13];


		// Loaded only after index and activeEntry are set, because makeStructureEntry relies on
		// both to check keyword ownership.
		ArrayList<StructureEntry> structureData = readStructureEntries(path, structure, index);
		String inputData = readDataInput(path, dataInput);

		// collect the structure errors and check the summed sizes against the data length
		String err = null;
		int size = 0;
		for (int i = 0; i < structureData.size(); i++) {
			String strErr = structureData.get(i).getError();
			if (strErr != null)
				appendToStringBuilder(errors, new StringBuilder("[structure entry:").append(i).append("]: ").append(strErr).toString());
			// Sizes that failed to parse were already replaced by "0" in makeStructureEntry.
			size += Integer.parseInt(structureData.get(i).getSize());
		}
		// With no structure file the sum is 0, so only a data length of 0 passes.
		if (size != Integer.parseInt(dataLength))
			appendToStringBuilder(errors, "Array size does not match sum of structures' sizes");
		// For example, the combined text looks like "[entry:3]:  Index is incorrect; Invalid RPC
		// Format".
		if (errors.length() != 0)
			err = new StringBuilder("[entry:").append(index).append("]:  ").append(errors.toString()).toString();

		return new DatabaseEntry(index, active, deviceServer, deviceName,
				deviceProperty, deviceContext, dataLength, rpcFormat,
				dataInput, heartbeat, pollingRate, archive, structure,
				responsibility, structureData, inputData, DatabaseEntry.Status.NORMAL, err);
	}

	/**
	 * Creates a StructureEntry object from a line of the File
	 * 
	 * @param line
	 *            line of data
	 * @param index
	 *            the index of the DatabaseEntry object that has the same Structure value
	 * @return StructureEntry object
	 */
	private StructureEntry makeStructureEntry(String line, Integer index) {
		String[] values = split(line, DELIM, 14);
		StringBuilder errors = new StringBuilder("");

		if (tooManyArgs)
			appendToStringBuilder(errors, "Too many arguments");

		String keyword = values[0];
		// Keyword clashes are checked only for active entries; the same entry may repeat its own
		// keyword, while a different active entry using it is flagged.
		if (activeEntry) {
			if (activeKeywords.containsKey(keyword)
					&& activeKeywords.get(keyword).intValue() != index.intValue())
				appendToStringBuilder(errors, new StringBuilder("Keyword ").append(keyword).append(" is already active").toString());
			else
				activeKeywords.put(keyword, index);
		}

		String format = values[1];
		if (!ADMHelper.getInstance().containsFormat(format)) {
			appendToStringBuilder(errors, "Invalid RPC Format");
			format = ADMHelper.getInstance().loadTineFormats()[0];
		}

		String size = values[2];
		try {
			Integer.parseInt(size);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Size should be an integer");
			size = "0";
		}

		String units = values[3];
		String maximum = values[4];
		// Maximum and minimum must parse as doubles, whereas scale and offset must parse as
		// integers.
		try {
			Double.parseDouble(maximum);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Maximum should be a double");
			maximum = "0";
		}

		String minimum = values[5];
		try {
			Double.parseDouble(minimum);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Minimum should be a double");
			minimum = "0";
		}

		String tolerance = values[6];
		String plot = values[7];
		String scale = values[8];
		try {
			Integer.parseInt(scale);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Scale should be an integer");
			scale = "0";
		}

		String offset = values[9];
		try {
			Integer.parseInt(offset);
		} catch (NumberFormatException e) {
			appendToStringBuilder(errors, "Offset should be an integer");
			offset = "0";
		}

		String comment = values[10];
		String devices = values[11];
		String bind = values[12];
		String subsystem = values[13];

		// Returned without a prefix; makeDatabaseEntry adds "[structure entry:i]" when collecting
		// it.
		String err = null;
		if (errors.length() != 0)
			err = errors.toString();

		return new StructureEntry(keyword, format, size, units, maximum,
				minimum, tolerance, plot, scale, offset, comment, devices, bind, subsystem, err);
	}

	/**
	 * Split the combine string into the correct amount of value
	 * 
	 * @param string
	 *            combine string
	 * @param delim
	 *            , DELIM
	 * @param length
	 *            expected value
	 * @return string array of value
	 */
	private String[] split(String string, String delim, int length) {
		// Always returns exactly length trimmed fields; for example, "1, a ,b" with length 14
		// gives "1", "a", "b" followed by eleven empty strings. Extra fields are dropped and
		// tooManyArgs is set, which the caller checks right after this call.
		String[] result = new String[length];
		Arrays.fill(result, "");
		// String.split drops trailing empty fields, so trailing commas simply leave the padded
		// empty strings in place.
		String[] data = string.split(delim);

		for (int i = 0; i < data.length; i++)
			data[i] = data[i].trim();

		int number;
		if (data.length > length) {
			number = length;
			tooManyArgs = true;
		} else {
			number = data.length;
			tooManyArgs = false;
		}
		System.arraycopy(data, 0, result, 0, number);

		return result;
	}

	/**
	 * Returns the input file's lines after the header, each ending in "\n", or an empty string
	 * when no file can be read.
	 */
	private String readDataInput(String path, String fileName) {
		File f = null;
		// A blank name skips the pipe and falls through to a local path that points at the input
		// folder itself.
		if (pipe != null && fileName != null && fileName.trim().length() > 0) {
			try {
				Response r = pipe.load(new StringBuilder(String.valueOf(path)).append("/").append(INPUT_FOLDER_NAME).append("/").append(fileName).toString(), path);
				f = r.getFile();
				//If the remote file does not exist, delete the local file just created.
				if (!r.remoteFileExists())
					r.getFile().delete();
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (AuthenticationException e) {
				missingFileNames.add(new StringBuilder(String.valueOf(path)).append("/").append(INPUT_FOLDER_NAME).append("/").append(fileName).toString());
			}
		} else
			f = new File(new StringBuilder(String.valueOf(path)).append(File.separator).append(INPUT_FOLDER_NAME).append(File.separator).append(fileName).toString());
		// The directory check turns a blank file name, which resolves to the input folder, into an
		// empty result.
		if (f != null && f.exists() && !f.isDirectory()) {
			StringBuilder builder = new StringBuilder(0);
			try {
				boolean titleLine = false;
				BufferedReader in = new BufferedReader(new FileReader(f));
				while (in.ready()) {
					if (!titleLine) {//ignore the first row of the file
						in.readLine();
						titleLine = true;
					} else {
						builder.append(in.readLine());
						builder.append("\n");
					}
				}
				in.close();
			} catch (FileNotFoundException e) {
				missingFileNames.add(f.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return builder.toString();
		} else
			return "";
	}

	/**
	 * @param path
	 * @param fileName
	 * @param dataInput
	 */
	private void writeDataInput(String path, String fileName, String dataInput) {
		// Writes the "Data" header and then the text, adding a final newline only when the text
		// does not already end with one.
		String name = new StringBuilder(String.valueOf(path)).append(File.separator).append(INPUT_FOLDER_NAME).toString();
		File dir = new File(name);
		if (!dir.exists())
			dir.mkdir();
		name = new StringBuilder(name).append(File.separator).append(fileName).toString();
		File f = new File(name);
		try {
			PrintWriter out = new PrintWriter(new FileWriter(f));
			out.println(INPUT_FILE_TITLE);
			if (dataInput.endsWith("\n"))
				out.print(dataInput);
			else
				out.println(dataInput);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * find a file name
	 * 
	 * @param fileName
	 *            file name
	 * @param info
	 *            true for info folder and false for input folder
	 * @return a file name that does not exist yet
	 */
	private String findFileName(String fileName, boolean info) {
		// Strips the extension at its first occurrence, then tries name, name0, name1 and so on;
		// for example, if temp.csv exists but temp0.csv does not, the result is "temp0.csv".
		String name = fileName, result;
		if (fileName.contains(FILE_EXTENSION))
			name = fileName.substring(0, fileName.indexOf(FILE_EXTENSION));
		result = name;

		int n = 0;
		while (fileNameExists(new StringBuilder(result).append(FILE_EXTENSION).toString(), info)) {
			result = new StringBuilder(name).append(Integer.toString(n)).toString();
			++n;
		}

		return new StringBuilder(result).append(FILE_EXTENSION).toString();
	}

	/**
	 * Check if a file exists
	 * 
	 * @param name
	 *            file name
	 * @param info
	 *            true for info folder and false for input folder
	 * @return true if the file exists, otherwise false
	 */
	private boolean fileNameExists(String name, boolean info) {
		// Checks only the local folders next to the database file, even when a pipe is used.
		File f;
		if (info)
			f = new File(new StringBuilder(String.valueOf(file.getParent())).append(File.separator)
					.append(INFO_FOLDER_NAME).append(File.separator).append(name).toString());
		else
			f = new File(new StringBuilder(String.valueOf(file.getParent())).append(File.separator)
					.append(INPUT_FOLDER_NAME).append(File.separator).append(name).toString());
		return f.exists();
	}

	/**
	 * @return missingFileNames missing file string array
	 */
	public String[] getMissingFileNames() {
		// Returns a snapshot; messages accumulate across every read and write made by this
		// instance.
		return missingFileNames.toArray(new String[0]);
	}

	/**
	 * @return invalidEntries invalid entries string array
	 */
	public String[] getInvalidEntries() {
		return invalidEntries.toArray(new String[0]);
	}

	/**
	 * append string to the StringBuilder
	 * 
	 * @param sb
	 *            StringBuilder
	 * @param s
	 *            string
	 */
	private void appendToStringBuilder(StringBuilder sb, String s) {
		// Joins several messages for one row with "; ".
		if (sb.length() != 0)
			sb.append("; ");
		sb.append(s);
	}
}
