/*
 * Runs each given CSV file, or each cdiaddr*.csv file in a given folder, through CDIParser and
 * collects the header, entries and comments into a CDIDataModel. main removes option flags from
 * the argument set and then builds one CDIVerify for each file. verify reads the header first and
 * then reads entries while the parser has lines left, reporting each error without stopping.
 * Output goes to the Logger when the two-argument constructor supplied one, and to standard output
 * otherwise. getCDIDataModel runs verify on first use.
 */
package de.pellerio.tine.apps.cdi;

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
 * CDIVerify loads a list of files or folders given in the command line; folders are
 * searched for cdiaddr*.csv files. 
 * Objectives are following:
 * <ul>
 * <li>verify that a CDI file has proper header with all required values,</li>
 * <li>verify that each parsed CDIEntry is complete and valid,</li>
 * <li>verify consistency within each CDI file (uses CDIEntry and CDIBus).</li>
 * </ul>
 * 
 * @see CDIEntry, CDIBus
 *
 */
public class CDIVerify
{

    public static void main(String[] args)
    {
        try{
            // A HashSet collapses duplicate arguments, does not keep command-line order, and lets
            // options appear anywhere among the paths.
            Set<String> argSet = new HashSet<String>(args.length);
            for (int i=0; i<args.length; i++){
                argSet.add(args[i]);
            }
            System.out.println(">>> CDIVerify started");
            System.out.println();
            // Help does not end the run. The help flags are removed so they are not taken as
            // paths, and with no arguments the loop below does nothing.
            if (argSet.size()==0
                    || argSet.contains("-h")
                    || argSet.contains("-?")
                    || argSet.contains("-help")
                    || argSet.contains("--help")){
                argSet.remove("-h");
                argSet.remove("-?");
                argSet.remove("-help");
                argSet.remove("--help");
                PrintWriter writer = new PrintWriter(System.out);
                printUsage(writer);
                writer.flush();
                System.out.println();
            }
            // trace adds stack traces to error reports, and print dumps the model after each file.
            boolean print = false;
            boolean window = false;
            boolean trace = false;
            if (argSet.contains("-p")){
                argSet.remove("-p");
                print = true;
            }
            if (argSet.contains("-w")){
                argSet.remove("-w");
                window = true;
            }
            if (argSet.contains("-t")){
                argSet.remove("-t");
                trace = true;
            }
            for (String arg : argSet){
                File path = new File(arg);
                // Only reports a missing path. Processing goes on to the else branch, where
                // FileReader fails inside verify and the IOException is reported there.
                if (!path.exists()){
                    System.out.println("* Program parameter '" + arg + "' " +
                    		    	   "does not exist as a file.");
                }
                if (path.isDirectory()){ // if we have dir we should look for CDI csv files
                    String[] files = path.list(new FilenameFilter()
                    {
                        
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            String lower = name.toLowerCase();
                            // Matches case-insensitively, so "CDIaddr_A.CSV" is accepted.
                            return lower.startsWith("cdiaddr") && lower.endsWith(".csv");
                        }
                    });
                    // File.list returns null when the folder can't be read, and such a folder is
                    // then skipped silently.
                    if (files!=null){
                        for (int i=0; i<files.length; i++){
                            File csvFile = new File(path, files[i]);
                            CDIVerify verifier = new CDIVerify(csvFile, print, window, trace);
                            verifier.verify();
                        }
                    }
                } else {
                    CDIVerify verifier = new CDIVerify(path, print, window, trace);
                    verifier.verify();
                }
            }
        } catch (Exception e){
        	// Any exception that escapes verify ends the run and skips the remaining arguments.
        	System.err.println("UNHANDLED EXCEPTION");
        	e.printStackTrace();
        }
        System.out.println("<<< CDIVerify ended");
    }

    /**
     * Prints usage info.
     * 
     * @param p
     */
    public static void printUsage(PrintWriter p) {
        p.println("Usage:");
        p.println("java -jar cdijava.jar [options] <space separated list of folders or csv files>");
        p.println("Options:");
        p.println(" -h : prints this help message");
        p.println(" -p : prints parsed contents of verified file");
    }

    private File file;

    private boolean print;

    private boolean window;
    
    private boolean trace = false;

    private Logger log;

    private CDIDataModel model;

    /**
     * Leaves log null, so printInfo and printError write to standard output.
     */
    public CDIVerify(File file, boolean print, boolean window, boolean trace){
        this.file = file;
        this.print = print;
        this.window = window;
        this.trace = trace;
    }

    /**
     * For executing CDIVerify from other Java classes.
     * 
     * @param selectedFile
     * @param log
     */
    public CDIVerify(File selectedFile, Logger log) {
        // Leaves print, window and trace false, so verify neither dumps the model nor prints stack
        // traces.
        this.file = selectedFile;
        this.log = log;
    }

    /**
     * Replaces model on every call. If no header is found, the early return skips the comment copy
     * and the print step.
     */
    public void verify() {
        printInfo("* Loading '" + file.getAbsolutePath() + "'");
        model = new CDIDataModel();
        model.setFileName(file.getAbsolutePath());
        boolean failed = false;
        try(FileReader reader = new FileReader(file)){
            CDIParser parser = new CDIParser(reader);
            try{
                // Reads the header separately so its errors are reported before the entry loop;
                // nextEntry would otherwise read it implicitly.
                CDIHeader header = parser.getHeader();
                if (header == null){
                    printError("--> FAILED and TERMINATED in line " + parser.getLine(), null);
                    printInfo("    Reason: could not find header.");
                    return;
                } else {
                    model.setHeader(header);
                }
            } catch (CDIParseException headerError){
                printError("--> FAILED in line " + headerError.getLine() +
                        ", position " + headerError.getLinePosition(), headerError);
                printInfo("    Reason: " + headerError.getMessage());
                if (trace){
                    System.out.println("    Trace:");
                    headerError.printStackTrace(System.out);
                }
                // The header is stored when the exception carries one, so entries can still be
                // parsed against it.
                if (headerError.getHeader() != null){ // we parsed header with non-fatal errors
                    model.setHeader(headerError.getHeader());
                }
                failed = true;
            }
            CDIParseException current;
            while (parser.hasNext()){
                try{
                    // Returns null when only blank or comment lines remain, so nothing is added.
                    CDIEntry entry = parser.nextEntry();
                    if (entry != null){
                        model.addEntry(entry);
                    }
                } catch (CDIParseException entryError){
                    current = entryError;
                    // An entry that parsed with errors is still added to the model; addEntry may
                    // reject it with an IllegalArgumentException.
                    if (current.getEntry()!=null){ // we parsed the entry with non-fatal errors
                        try{
                            model.addEntry(current.getEntry());
                        } catch (IllegalArgumentException addError){
                            failed = true;
                            // The parser has already moved its line counter past the failed line,
                            // hence getLine()-1.
                            printError("--> FAILED in line " + (parser.getLine()-1), addError);
                            printInfo("    Reason: " + addError.getMessage());
                            if (trace){
                                System.out.println("    Trace:");
                                addError.printStackTrace(System.out);
                            }
                        }
                    }
                    failed = true;
                    // Reports each chained exception in turn through getNext until the chain ends.
                    while (current!=null) {
                        printError("--> FAILED in line " + current.getLine() +
                                ", position " + current.getLinePosition(), current);
                        printInfo("    Reason: " + current.getMessage());
                        if (trace){ // prints the cause's stack trace when there is one
                            System.out.println("    Trace:");
                            if (current.getCause()!=null){
                                current.getCause().printStackTrace(System.out);
                            } else {
                                current.printStackTrace(System.out);
                            }
                        }
                        current = (CDIParseException) current.getNext();
                    }
                } catch (IllegalArgumentException argError){
                    // Reported against getLine()-1 for the same reason as the addEntry failure
                    // above.
                    failed = true;
                    printError("--> FAILED in line " + (parser.getLine()-1), argError);
                    printInfo("    Reason: " + argError.getMessage());
                    if (trace){
                        System.out.println("    Trace:");
                        argError.printStackTrace(System.out);
                    }
                }
            }
            // Includes comments found before the header, since the parser gathers them from the
            // start.
            model.setComments(parser.getComments());
            // An IOException jumps past this check, so no OK message is printed for a file that
            // failed to read.
            if (!failed){
                 printInfo("--> CDI file OK");
            }
        } catch (IOException e){
            printError("--> FAILED to read file: " + e.getMessage(), e);
        }
        // Runs even after a read failure, and then prints whatever the model holds.
        if (print) {
            PrintWriter writer = new PrintWriter(System.out);
            writer.println();
            model.printFormated(writer);
            writer.flush();
        }
        System.out.println();
    }

    private void printInfo(String string) {
        if (log != null){
            log.info(string);
        } else {
            System.out.println(string);
        }
    }

    /**
     * With no Logger the throwable is dropped; only the trace option prints it.
     */
    private void printError(String string, Throwable t) {
        if (log != null){
            log.log(Level.SEVERE, string, t);
        } else {
            System.out.println(string);
        }
    }

    public CDIDataModel getCDIDataModel() {
        // verify always assigns model before doing anything else, so a later call returns the
        // stored model, even a failed one, without re-reading the file.
        if (model==null){
            verify();
        }
        return model;
    }

}
