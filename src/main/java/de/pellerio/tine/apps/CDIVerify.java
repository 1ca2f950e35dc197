/*
 * Checks CDI address files from the command line. main reads the arguments, removes the help and
 * flag options, and turns each remaining path into either one file or the matching files inside a
 * folder. For each file it builds an instance and calls verify. verify passes the file through
 * CDIParser and collects the header, entries and comments into a CDIDataModel. It reports parse
 * errors but keeps reading after them. Messages go to a Logger when the second constructor
 * supplies one, otherwise to standard output.
 */
package de.pellerio.tine.apps;

import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIHeader;
import de.pellerio.tine.apps.cdi.CDIParseException;
import de.pellerio.tine.apps.cdi.CDIParser;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Use this communication device parser if you need a verification API for command line usage.
 * 
 */
public class CDIVerify {

	// =============================================================================
	// Command-line ==> java -jar cdijava.jar <space separated list of files and/or folders>
	// =============================================================================
	
	/**
	 * This is the program main method.
	 */
	public static void main(String[] args) {
		try {
			// Arguments are collected into a set, so a repeated argument is processed once and
			// files are handled in set iteration order, not command-line order.
			Set<String> options = new HashSet<String>(args.length);
			for (int i = 0; i < args.length; i++) {
				options.add(args[i]);
			}
			System.out.println(">>> CDIVerify started");
			System.out.println();
			// Help is shown when there are no arguments or a help flag is present; the help flags
			// are then removed so the file loop does not treat them as paths.
			if (options.size() == 0 || 
				options.contains("-h") || 
				options.contains("-?") || 
				options.contains("-help")||
				options.contains("--help")) {
				options.remove("-h");
				options.remove("-?");
				options.remove("-help");
				options.remove("--help");
				PrintWriter writer = new PrintWriter(System.out);
				printUsage(writer);
				writer.flush();
				System.out.println();
			}
			
			boolean print = false;
			boolean window = false;
			boolean trace = false;
			
			// check for flags without parameters
			if(options.contains("-p")) {
				options.remove("-p");
				print = true;
			}
			if(options.contains("-w")) {
				options.remove("-w");
				window = true;
			}
			if(options.contains("-t")) {
				options.remove("-t");
				trace = true;
			}
			
			for (String s : options) {
				File f = new File(s);
				// A missing path is only reported here and then falls through to the else branch,
				// where verify reports the read failure from opening the file.
				if (!f.exists()) {
					System.out.println("* Program parameter '"+s+"' does not exist as a file.");
				}
				if (f.isDirectory()) {
					// Only direct children are considered, with no recursion into subfolders;
					// names are matched case-insensitively, so "CDIAddr_1.CSV" is accepted.
					String[] files = f.list(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							String s = name.toLowerCase();
							if (s.startsWith("cdiaddr") && s.endsWith(".csv")) {
								return true;
							}
							return false;
						}
					});
					// list returns null if the folder cannot be read, in which case the folder is
					// skipped.
					for (int i = 0; files != null && i < files.length; i++) {
						File ff = new File(f, files[i]);
						CDIVerify v = new CDIVerify(ff, print, window, trace);
						v.verify();
					}
				} else {
					CDIVerify v = new CDIVerify(f, print, window, trace);
					v.verify();
				}
			}
		} catch (Exception e) {
			System.err.println("UNHANDLED EXCEPTION");
			e.printStackTrace();
		}
		System.out.println("<<< CDIVerify ended");
	}
	
	/**
	 * Writes usage information of CDI Verify to the specified writer.
	 */
	public static void printUsage(PrintWriter writer) {
		writer.println("Usage:");
		writer.println("java -jar cdijava.jar [options] <space separated list of folders or csv files>");
		writer.println("Options:");
		writer.println(" -h : prints this help message");
		writer.println(" -p : prints parsed contents of verified file");
	}

	private File file;
	private boolean print;
	private boolean window;
	private boolean trace = false;
	private Logger log;
	private CDIDataModel model;
	
	/**
	 * Creates a new app instance for the given file.
	 */
	public CDIVerify(File file, boolean print, boolean window, boolean trace) {
		this.file = file;
		this.print = print;
		this.window = window;
		this.trace = trace;
	}
	
	/**
	 * Creates a new app instance for the given file.
	 */
	public CDIVerify(File selectedFile, Logger log) {
		this.file = selectedFile;
		this.log = log;
	}

	/**
	 * Verifies the file that was passed to the constructor.
	 * Just directly call this method to verify the specified file. 
	 */
	public void verify() {
		printInfo("* Loading '"+file.getAbsolutePath()+"'");
		// A new model is created on each call, so calling verify again discards the earlier
		// result.
		model = new CDIDataModel();
		model.setFileName(file.getAbsolutePath());
		boolean failed = false;
		FileReader reader = null;
		try {
			reader = new FileReader(file);
			CDIParser parser = new CDIParser(reader);
			try {
				CDIHeader header = parser.getHeader();
				// With no header, verification stops before reading any entries; the finally block
				// still closes the reader, but the model print-out below is skipped.
				if (header == null) {
					printError("--> FAILED and TERMINATED in line "+parser.getLine(), null);
					printInfo("    Reason: could not find header.");
					return;
				} else {
					model.setHeader(header);
				}
			} catch (CDIParseException e1) {
				printError("--> FAILED in line "+e1.getLine()+", position "+e1.getLinePosition(), e1);
				printInfo("    Reason: "+e1.getMessage());
				if (trace) {
					System.out.println("    Trace:");
					e1.printStackTrace(System.out);
				}
				// After a header parse error, any partial header carried by the exception is kept
				// and entry parsing continues.
				if (e1.getHeader() != null) {
					model.setHeader(e1.getHeader());
				}
				failed = true;
			}
			// Each iteration reads one entry; a failure is recorded and the loop goes on, so all
			// problems in a file are reported in a single pass.
			while (parser.hasNext()) {
				CDIEntry e = null;
				try {
					e = parser.nextEntry();
					if (e != null) {
						model.addEntry(e);
					}
				} catch (CDIParseException e1) {
					// An entry recovered from a failed parse is still added to the model; if the
					// model rejects it, that rejection is reported as its own failure.
					if (e1.getEntry() != null) {
						try {
							model.addEntry(e1.getEntry());
						} catch (IllegalArgumentException e2) {
							failed = true;
							printError("--> FAILED in line "+(parser.getLine() - 1), e2);
							printInfo("    Reason: "+e2.getMessage());
							if (trace) {
								System.out.println("    Trace:");
								e2.printStackTrace(System.out);
							}
						}
					}
					failed = true;
					// Parse exceptions are chained through getNext, so one entry can produce
					// several messages, printed in order until the chain ends.
					while (e1 != null) {
						printError("--> FAILED in line "+e1.getLine()+", position "+e1.getLinePosition(), e1);
						printInfo("    Reason: "+e1.getMessage());
						if (trace) {
							System.out.println("    Trace:");
							e1.printStackTrace(System.out);
						}
						e1 = (CDIParseException)e1.getNext();
					}
				} catch (IllegalArgumentException e1) {
					failed = true;
					printError("--> FAILED in line "+(parser.getLine() - 1), e1);
					printInfo("    Reason: "+e1.getMessage());
					if (trace) {
						System.out.println("    Trace:");
						e1.printStackTrace(System.out);
					}
				}
			}
			model.setComments(parser.getComments());
			// The OK message appears only if neither the header nor any entry failed.
			if (!failed) {
				printInfo("--> CDI file OK");
			}
		} catch (IOException e) {
			printError("--> FAILED to read file: "+e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
		// The model is printed even after parse or read failures and shows whatever was collected
		// up to that point.
		if (print) {
			PrintWriter writer = new PrintWriter(System.out);
			writer.println();
			model.printFormated(writer);
			writer.flush();
		}
		System.out.println();
	}
	
	private void printInfo(String string) {
		if (log != null) {
			log.info(string);
		} else {
			System.out.println(string);
		}
	}

	private void printError(String string, Throwable t) {
		if (log != null) {
			log.log(Level.SEVERE, string, t);
		} else {
			// Without a logger, errors go to standard output rather than standard error, and the
			// throwable is not printed.
			System.out.println(string);
		}
	}

	public CDIDataModel getCDIDataModel() {
		// The file is verified only on the first call, while no model exists; later calls return
		// that same model without reading the file again.
		if (model == null) {
			verify();
		}
		return model;
	}
	
}
