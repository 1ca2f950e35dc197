package de.pellerio.tine.apps;

import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.CDIHeader;
import de.pellerio.tine.apps.cdi.CDIParseException;
import de.pellerio.tine.apps.cdi.CDIParser;
import de.pellerio.tine.apps.cdi.CDITableModel;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * Small CDI file verification console program. Started with list of folders or
 * files. For all CSV files from folders or files themselves verifies the format
 * of the file and prints log/error messages for every problem found. Can print
 * the parsed file contents for error checking.
 * 
 */
public class CDIVerify {

	/**
	 * Verified file instance
	 */
	private File file;
	/**
	 * Flag defining if contents of the file should be printed after basic syntax
	 * verification is finished
	 */
	private boolean print;
	/**
	 * Flag requesting a table viewer window; currently unused
	 */
	private boolean window;

	/**
	 * Main application entry point.
	 * 
	 * @param args
	 *          list of file parameters and options.
	 */
	public static void main(String[] args) {

		try {

			// Collecting arguments into a set drops repeated paths and options, and files are then
			// visited in the set's iteration order, not in command-line order.
			Set<String> options = new HashSet<String>(args.length);
			for (int i = 0; i < args.length; i++) {
				options.add(args[i]);
			}

			System.out.println(">>> CDIVerify started");
			System.out.println();

			// With no arguments at all the usage text is printed and the loop below has nothing to
			// verify.
			if (options.size() == 0 || options.contains("-h") || options.contains("-?")
					|| options.contains("-help") || options.contains("--help")) {
				// Help flags are removed so they are not later treated as file paths.
				options.remove("-h");
				options.remove("-?");
				options.remove("-help");
				options.remove("--help");

				PrintWriter p = new PrintWriter(System.out);
				printUsage(p);
				p.flush();
				System.out.println();
			}

			boolean print = false;
			boolean window = false;

			if (options.contains("-p")) {
				options.remove("-p");
				print = true;
			}

			if (options.contains("-w")) {
				options.remove("-w");
				window = true;
			}

			for (String s : options) {
				File f = new File(s);
				// A missing path is not skipped; it falls through to verify, where opening it
				// fails and is reported as a read failure.
				if (!f.exists()) {
					System.out.println("* Program parameter '" + s + "' does not exist as a file.");
				}
				if (f.isDirectory()) {
					// Only direct entries whose names end in .csv, in any letter case, are taken
					// from a directory.
					String[] files = f.list(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().endsWith(".csv");
						}
					});

					for (int i = 0; i < files.length; i++) {
						File ff = new File(f, files[i]);
						// Each file gets its own verifier, so no parse state carries over between
						// files.
						CDIVerify v = new CDIVerify(ff, print, window);
						v.verify();
					}

				} else {
					CDIVerify v = new CDIVerify(f, print, window);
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
	 * Prints usage message on passed stream
	 * 
	 * @param p
	 *          target stream
	 */
	public static void printUsage(PrintWriter p) {
		p.println("Usage:");
		p.println("java -jar cdijava.jar [options] <space separated list of folders or csv files>");
		p.println("Options:");
		p.println(" -h : prints this help message");
		p.println(" -p : prints parsed contents of verified file");
	}

	/**
	 * Creates instance of verifier. One instance per file
	 * 
	 * @param f
	 *          contents is verified on input.
	 * @param print
	 *          internal flag for printing all parsed contents.
	 * @param window
	 *          table viewer window flag, currently unused
	 */
	public CDIVerify(File f, boolean print, boolean window) {
		this.file = f;
		this.print = print;
		this.window = window;
	}

	/**
	 * Performs file verification. Output of this method are info and error
	 * messages. If print is set, content parsed from the CSV is printed.
	 */
	public void verify() {
		System.out.println("* Verifying '" + file.getAbsolutePath() + "'");

		// The model collects whatever could be parsed, including partial entries, so the printout
		// below also shows rows that failed.
		CDITableModel model = new CDITableModel();
		model.setFileName(file.getAbsolutePath());
		boolean failed = false;

		FileReader reader = null;
		try {
			reader = new FileReader(file);

			CDIParser parser = new CDIParser(reader);
			try {
				CDIHeader h = parser.getHeader();
				// A null header means end of file was reached without any line starting with a
				// letter; verification stops here and the model is not printed.
				if (h == null) {
					System.out.println("--> FAILED and TERMINATED in line " + parser.getLine());
					System.out.println("    Reason: could not find header.");
					return;
				}
				model.setHeader(h);
			} catch (CDIParseException e1) {
				System.out.println("--> FAILED in line " + e1.getLine() + ", position "
						+ e1.getLinePosition());
				System.out.println("    Reason: " + e1.getMessage());
				// Parsing continues with the partial header so entry lines are still checked
				// against the columns that were recognised.
				if (e1.getPartialHeader() != null) {
					model.setHeader(e1.getPartialHeader());
				}
				failed = true;
			}

			while (parser.hasNext()) {
				try {
					CDIEntry e = parser.nextEntry();
					if (e != null) {
						model.addEntry(e);
					}
				} catch (CDIParseException e1) {
					// A failed line may still contribute its partial entry to the model.
					if (e1.getPartialEntry() != null) {
						model.addEntry(e1.getPartialEntry());
					}
					failed = true;
					
					// this is to dump all problems at the same time
					while (e1 != null) {
						System.out.println("--> FAILED in line " + e1.getLine() + ", position "
								+ e1.getLinePosition());
						System.out.println("    Reason: " + e1.getMessage());
						e1 = e1.getNextPeer();
					}
				}
			}

			// OK is reported only when neither the header nor any entry raised a parse error.
			if (!failed) {
				System.out.println("--> CDI file OK");
			}
		} catch (IOException e) {
			System.out.println("--> FAILED to read file: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// A failure while closing is ignored; the verification result has already been
					// printed.
					;
				}
			}
		}

		// Printing happens after the reader is closed, and also when parsing failed.
		if (print) {
			PrintWriter p = new PrintWriter(System.out);
			p.println();
			model.printFormated(p);
			p.flush();
		}

		System.out.println();

	}
}
