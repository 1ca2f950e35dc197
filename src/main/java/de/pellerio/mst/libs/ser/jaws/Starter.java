/*
 * Parses the command line, resolves the startup argument to a JNLP descriptor and then removes
 * shortcuts, creates them and caches the descriptor, or builds and runs a java child process.
 * Control runs main -> prepareArguments -> handleUrl, which either opens the descriptor directly
 * or falls back to a text file holding its path or to an HTML directory listing, and every path
 * ends in openJnlp, which hands off to Utilities. A splash dialog is shown on the Swing thread
 * unless -nodownload is given, is swapped to the descriptor's main icon when that loads, and
 * main's finally schedules its disposal. Two static fields are shared: optionalDialog holds the
 * splash, and shouldExit is cleared by handleUrl before a directory walk so that openJnlp returns
 * after each file instead of exiting.
 */
package de.pellerio.mst.libs.ser.jaws;

import de.pellerio.mst.libs.ser.jaws.model.JNLPFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class Starter {
    /**
     * Flags recognised before the startup argument. prepareArguments stores five of them in the
     * STARTER_ARGUMENTS list, while -removeall and -version are acted on at once and end the
     * process.
     */
    static final String IMPORT = "-import";
    static final String NO_DOWNLOAD = "-nodownload";
    static final String SHORTCUT = "-shortcut";
    static final String CONSOLE = "-console";
    static final String REMOVE = "-remove";
    static final String REMOVE_ALL = "-removeall";
    static final String VERSION = "-version";

    /**
     * Keys of the map built by prepareArguments. Utilities reads the same keys as string literals
     * ("starterArguments", "systemProperties", "applicationArguments", "jnlp.file"), so both
     * places must change together.
     */
    static final String STARTER_ARGUMENTS = "starterArguments";
    static final String SYSTEM_PROPERTIES = "systemProperties";
    static final String APPLICATION_ARGUMENTS = "applicationArguments";
    static final String STARTUP_FILE = "jnlp.file";

    /**
     * Same names that Utilities.prepareSystemProperties passes as -D properties to the launched
     * application, filled from the descriptor's information block.
     */
    static final String VENDOR = "jnlp.vendor";
    static final String DESCRIPTION = "jnlp.description";
    static final String ICON = "jnlp.icon";
    static final String TOOLTIP = "jnlp.tooltip";
    static final String HOMEPAGE = "jnlp.homepage";

    /**
     * Copies each line of a child process stream to this process's stderr when error is true,
     * otherwise to stdout, so the child's output appears in the starter's console.
     */
    private static class StreamGobbler extends Thread {
        private InputStream is;
        private boolean error;

        StreamGobbler(InputStream is, boolean error) {
            this.is = is;
            this.error = error;
            // Daemon thread, so a child that keeps its streams open does not keep this JVM
            // running.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (error) {
                            System.err.println(line);
                        } else {
                            System.out.println(line);
                        }
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Filled on the event thread by showDialog and read there by replaceDialogPicture and main's
     * cleanup. It stays empty when -nodownload is given or when creating the dialog fails.
     */
    private static transient Optional<JDialog> optionalDialog = Optional.empty();
    /**
     * Cleared only in the -nodownload directory walk so that openJnlp processes every descriptor
     * found instead of exiting after the first.
     */
    private static boolean shouldExit = true;

    private static void showDialog() {
        try {
            // invokeAndWait blocks until the dialog is visible, so optionalDialog is set before
            // any descriptor is read. Any failure is swallowed and the launch goes on without a
            // splash.
            SwingUtilities.invokeAndWait(() -> {
                JDialog dialog = new JDialog();
                dialog.setUndecorated(true);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                // The splash picture is loaded from the classpath resource resources/jaws.png.
                JLabel label = new JLabel(new ImageIcon(Starter.class.getClassLoader().getResource("resources/jaws.png")));
                dialog.setContentPane(label);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                optionalDialog = Optional.of(dialog);
            });
        } catch (Exception ignored) {

        }
    }

    private static void replaceDialogPicture(JNLPFile file) {
        file.getInformation().getMainIcon().ifPresent(iconPath -> {
            try {
                URL url = new URL(file.getCodebase() + "/" + iconPath);
                Utilities.log(String.format("Fetching icon from %s.", url.toString()), Level.INFO, null);
                ImageIcon icon = new ImageIcon(url);
                // The picture is replaced only if the image fully loaded, so an unreachable or
                // broken icon leaves the default splash in place.
                if (icon.getImageLoadStatus() == java.awt.MediaTracker.COMPLETE) {
                    // Swing components are changed on the event thread, and the dialog may already
                    // be absent, hence ifPresent.
                    SwingUtilities.invokeLater(() ->
                            optionalDialog.ifPresent(dialog -> {
                                JLabel label = new JLabel(icon);
                                dialog.setContentPane(label);
                                dialog.pack();
                                dialog.setLocationRelativeTo(null);
                            })
                    );
                }
            } catch (Exception ignored) {

            }
        });
    }

    /**
     * Command line JNLP client.
     * <p>
     * The starter requires at least one argument (path_to_file):
     * <ul>
     * <li>a url pointing to a jnlp file (the file extension doesn't matter)</li>
     * <li>a url pointing to a text file (any file extension) that contains the path to the jnlp</li>
     * </ul>
     * [system_properties] is an optional list of system properties that you wish
     * to use with the started application. These properties should be prefixed with a -D or
     * -J-D or -J-Djnlp (e.g. -Dcom.sun.openssl=true). Keep in mind that you should add the
     * system properties before the file url argument.
     * <p>
     * [program_arguments] is an optional list of program arguments that is added to
     * to the end of the program arguments defined by the jnlp.
     */
    public static void main(String[] args) {
        try {
            // -help and /? are honoured only as the first argument; anywhere else they are sorted
            // like any other argument.
            if (args.length < 1) {
                Utilities.log("At least one argument should be provided.", Level.SEVERE, null);
                printUsage();
                System.exit(1);
            } else if (args[0].equals("-help") || args[0].equals("/?")) {
                printManual();
                System.exit(0);
            }
            Map<String, List<String>> arguments = prepareArguments(args);

            List<String> list = arguments.get(STARTUP_FILE);
            // The list is empty when every argument was a flag or a -D property, so no startup
            // file was named.
            if (list.isEmpty()) {
                Utilities.log("Application file not provided.", Level.SEVERE, null);
                System.exit(1);
            }
            String startupFile = list.get(0);
            if (startupFile == null) {
                Utilities.log("Startup file not provided: " + Arrays.toString(args), Level.SEVERE, null);
                System.exit(1);
            }
            // -nodownload suppresses the splash, which also makes openJnlp skip the icon swap.
            if (!arguments.get(STARTER_ARGUMENTS).contains(NO_DOWNLOAD)) {
                showDialog();
            }
            handleUrl(startupFile, arguments);
        } catch (Exception e) {
            Utilities.log(e.getMessage(), Level.SEVERE, e);
        } finally {
            // Disposal is queued on the event thread. It does not run on paths that reached
            // System.exit earlier.
            SwingUtilities.invokeLater(() ->
                    optionalDialog.ifPresent(JDialog::dispose)
            );
        }
    }

    /**
     * Sorts the arguments in one left-to-right pass. The first argument that is neither a known
     * flag nor a -D/-J-D property becomes the startup file, and every later argument is an
     * application argument even if it looks like a flag. Example:
     * ["-shortcut","-Dx=1","app.jnlp","-console"] gives starter [-shortcut], properties [x=1],
     * file [app.jnlp] and application arguments [-console].
     */
    private static Map<String, List<String>> prepareArguments(String[] arguments) {
        List<String> systemProperties = new ArrayList<>();
        List<String> starterArguments = new ArrayList<>();
        List<String> appArguments = new ArrayList<>();
        List<String> startupFile = new ArrayList<>(1);
        boolean startupFileProvided = false;
        for (int i = 0; i < arguments.length; i++) {
            if (startupFileProvided) {
                appArguments.add(arguments[i]);
            } else if (IMPORT.equals(arguments[i])
                    || SHORTCUT.equals(arguments[i])
                    || CONSOLE.equals(arguments[i])
                    || REMOVE.equals(arguments[i])
                    || NO_DOWNLOAD.equals(arguments[i])) {
                starterArguments.add(arguments[i]);
            } else if (VERSION.equals(arguments[i])) {
                try {
                    // The version comes from the Build-Version attribute of the first MANIFEST.MF
                    // the class loader returns. Any failure prints "Unknown version" and exits
                    // with status 1.
                    Enumeration<URL> resources = Starter.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
                    try (InputStream stream = resources.nextElement().openStream()) {
                        Manifest manifest = new Manifest(stream);
                        System.out.println(manifest.getMainAttributes().getValue("Build-Version"));
                        System.exit(0);
                    } catch (IOException ex) {
                        System.err.println("Unknown version");
                        System.exit(1);
                    }
                } catch (Exception ex) {
                    System.err.println("Unknown version");
                    System.exit(1);
                }
            } else if (REMOVE_ALL.equals(arguments[i])) {
                // Cache and shortcut cleanup runs immediately and exits, so arguments after
                // -removeall are never looked at.
                Utilities.removeAll();
                System.exit(0);
            } else if (arguments[i].startsWith("-D")) {
                systemProperties.add(arguments[i].substring(2));
            } else if (arguments[i].startsWith("-J-D")) {
                systemProperties.add(arguments[i].substring(4));
            } else if (arguments[i].startsWith("-J-Djnlp.")) {
                systemProperties.add(arguments[i].substring(4));
                systemProperties.add(arguments[i].substring(9));
            } else {
                int index = arguments[i].indexOf('?');
                if (index > 0) {
                    String file = arguments[i].substring(0, index);
                    String parameters = arguments[i].substring(index + 1);
                    startupFile.add(file);
                    String[] args = parameters.split("&");
                    appArguments.addAll(Arrays.asList(args));
                } else {
                    startupFile.add(arguments[i]);
                }
                startupFileProvided = true;
            }
        }
        Map<String, List<String>> args = new HashMap<>();
        args.put(STARTER_ARGUMENTS, starterArguments);
        args.put(SYSTEM_PROPERTIES, systemProperties);
        args.put(APPLICATION_ARGUMENTS, appArguments);
        args.put(STARTUP_FILE, startupFile);
        return args;
    }

    /**
     * Names not ending in .jnlp (case-insensitive, after trimming) are first tried as a
     * descriptor. An IllegalArgumentException from that attempt, which Utilities.read throws for
     * invalid or unparsable input, selects a fallback.
     */
    private static void handleUrl(String url, Map<String, List<String>> arguments) {
        url = url.trim();
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.endsWith(".jnlp")) {
            try {
                openJnlp(url, arguments);
                return;
            } catch (IllegalArgumentException ex) {
                Utilities.log(ex.getMessage() + " " + (ex.getCause() != null ? ex.getCause() : ""), Level.WARNING, null);
                // With -nodownload the name is treated as a directory listing to walk. shouldExit
                // is cleared first so that openJnlp does not exit after the first descriptor.
                if (arguments.get(STARTER_ARGUMENTS).contains(NO_DOWNLOAD)) {
                    shouldExit = false;
                    handleDirectory(url, arguments);
                    return;
                }
                // Otherwise the name is read as a text file whose first non-blank line names the
                // real target. If no such line exists the process exits with status 1.
                if (!openTextFile(url, arguments)) {
                    Utilities.log("Cannot open: " + url, Level.SEVERE, null);
                    System.exit(1);
                }
                return;
            }
        }
        // Names ending in .jnlp are opened directly, and their exceptions propagate to main, which
        // logs them.
        openJnlp(url, arguments);
    }

    private static void handleDirectory(String url, Map<String, List<String>> arguments) {
        // A trailing slash is added so that relative hrefs from the listing can be appended
        // directly.
        if (url.charAt(url.length() - 1) != '/') {
            url += '/';
        }
        List<String> files = parseDirectoryListing(url);
        for (String loc : files) {
            String newUrl = url + loc;
            if (loc.charAt(0) == '/') {
                int idx = url.indexOf("://");
                int idx2 = url.indexOf('/', idx + 3);
                if (idx >= 0 && idx2 > idx) {
                    newUrl = url.substring(0, idx2) + loc;
                }
            }
            if (loc.toLowerCase().endsWith(".jnlp")) {
                openJnlp(newUrl, arguments);
            } else if (loc.charAt(loc.length() - 1) == '/' && !url.startsWith(newUrl)) {
                handleDirectory(newUrl, arguments);
            }
        }
    }

    /**
     * Returns every href="..." value found in an HTML response, or an empty list for other content
     * types or a read error. A failure to connect becomes an IllegalArgumentException.
     */
    private static List<String> parseDirectoryListing(String urlString) {
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            String type = connection.getContentType();
            if (type.toLowerCase().contains("html")) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    List<String> names = new ArrayList<>();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line == null) {
                            continue;
                        }
                        line = line.trim();
                        String lowerLine = line.toLowerCase();
                        int idx;
                        int idx2;
                        while (
                                (idx = lowerLine.indexOf("<a href=\"")) >= 0
                                        && (idx2 = lowerLine.indexOf("\"", idx + 9)) > idx) {
                            names.add(line.substring(idx + 9, idx2));
                            // line and lowerLine are shortened together so that indexes found in
                            // one stay valid in the other, which lets several links on one line be
                            // collected.
                            line = line.substring(idx2 + 1);
                            lowerLine = lowerLine.substring(idx2 + 1);
                        }
                    }
                    return names;
                } catch (IOException e) {
                    Utilities.log("Could not read the contents of " + urlString, Level.SEVERE, e);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read the contents of " + urlString, e);
        }
        return Collections.emptyList();
    }

    /**
     * Reads a local file if the path names one, otherwise opens it as a URL. It returns false when
     * the source has no non-blank line; an IOException is printed and also ends in false when
     * nothing was read.
     */
    private static boolean openTextFile(String url, Map<String, List<String>> arguments) {
        String line = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new File(url).isFile()
                ? new FileInputStream(url) : new URL(url).openStream()))) {
            // find first line that has any content
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line == null || line.isEmpty()) {
            return false;
        }
        // The line found goes back through handleUrl, so it may name a descriptor, another text
        // file or a directory listing.
        handleUrl(line, arguments);
        return true;
    }

    /**
     * The order of steps matters: read the descriptor, update the splash, handle -remove, cache
     * the descriptor, handle shortcuts, stop for -nodownload, build the command (which downloads
     * jars), stop for -import, then start the process.
     */
    private static void openJnlp(String url, Map<String, List<String>> arguments) {
        Utilities.log("Opening file: " + url, Level.INFO, null);
        JNLPFile file = Utilities.read(url);
        if (!arguments.get(STARTER_ARGUMENTS).contains(NO_DOWNLOAD)) {
            replaceDialogPicture(file);
        }
        List<String> args = arguments.get(STARTER_ARGUMENTS);
        if (args.contains(REMOVE)) {
            try {
                Utilities.deleteShortcut(file);
            } catch (Exception e) {
                Utilities.log("Error removing the shortcut for " + url, Level.WARNING, e);
            }
            return;
        }
        // Saving sets the local path that createShortcut uses for the script it writes next to the
        // cached descriptor.
        Utilities.saveFile(file);
        // && binds tighter than ||, so -shortcut alone is enough; otherwise the descriptor must
        // define a shortcut marked install. The -shortcut flag is also passed as force, which
        // overwrites existing links.
        if (args.contains(SHORTCUT) || file.getInformation().getShortcut() != null && file.getInformation().getShortcut().isInstall()) {
            try {
                Utilities.createShortcut(file, args.contains(SHORTCUT));
            } catch (Exception e) {
                Utilities.log("Error creating shortcut for " + url, Level.WARNING, e);
            }
        }
        // A single launch ends here with status 0. In the directory walk it returns so that the
        // next descriptor is processed.
        if (args.contains(NO_DOWNLOAD)) {
            if (!shouldExit) {
                return;
            } else {
                System.exit(0);
            }
        }
        // Building the command downloads the jars and unpacks native ones, so -import, checked
        // next, still fills the cache before exiting.
        String[] command = Utilities.jnlpToStartupCommand(url, file, arguments);
        if (args.contains(Starter.IMPORT)) {
            Utilities.log("Application " + url + " imported to local cache.", Level.INFO, null);
            System.exit(0);
        }
        // An empty command is what jnlpToStartupCommand returns when a native archive could not be
        // extracted.
        if (command.length == 0) {
            Utilities.log("Error starting process for: " + url, Level.SEVERE, null);
            return;
        }
        try {
            Utilities.log("Executing Command: " + Arrays.toString(command), Level.INFO, null);
            Process p = Runtime.getRuntime().exec(command);
            StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), true);
            errorGobbler.start();
            StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), false);
            outputGobbler.start();
            // Gives the daemon stream copiers five seconds to forward the child's early output;
            // they do not keep this JVM alive after that.
            Thread.sleep(5000);
        } catch (Exception e) {
            Utilities.log("Error starting process for: " + url, Level.SEVERE, e);
        }
    }

    /**
     * Prints the classpath resource MANUAL.txt line by line while the reader reports that more
     * input is ready.
     */
    private static void printManual() {
        try (BufferedReader manual = new BufferedReader(new InputStreamReader(Starter.class.getClassLoader().getResourceAsStream("MANUAL.txt")))) {
            while (manual.ready()) {
                System.out.println(manual.readLine());
            }
        } catch (IOException e) {
            Utilities.log("Error parsing the manual.", Level.SEVERE, e);
        }
    }

    /**
     * Short help printed when no argument is given. Its flag list mirrors the flags that
     * prepareArguments and main recognise.
     */
    private static void printUsage() {
        System.out.println();
        System.out.println("jaws [jaws_arguments] [system_properties] <path_to_file> [program_arguments]");
        System.out.println();
        System.out.println("The starter requires at least one argument (path_to_file):");
        System.out.println("- a url pointing to a jnlp file (the file extension doesn't matter)");
        System.out.println("- a url pointing to a text file (any file extension) that contains the path to the jnlp");
        System.out.println();
        System.out.println("[jaws_arguments]    is an optional list of arguments to instruct the jaws to");
        System.out.println("                    perform certain actions. The available options are:");
        System.out.println("   -import          imports the application to cache, but does not start it");
        System.out.println("   -shortcut        forces creation of shortcut for the application as it is");
        System.out.println("                    defined in the target jnlp file. If the jnlp doesn't define");
        System.out.println("                    the shortcut property, nothing happens.");
        System.out.println("   -nodownload      does not download any jar files (use in combination with -shortcut)");
        System.out.println("   -console         start the target application with the standard console available");
        System.out.println("   -remove          remove the shortcut for the application if it exists");
        System.out.println("   -removeall       remove all shortcuts and delete entire cache");
        System.out.println("   -help            prints the complete jaws manual");
        System.out.println("   /?               prints this help");
        System.out.println("   -version         print the jaws version number");
        System.out.println("[system_properties] is an optional list of system properties that you wish");
        System.out.println("                    to use with the started application. These properties");
        System.out.println("                    should be prefixed with a -D or -J-D or -J-Djnlp");
        System.out.println("                    (e.g. -Dcom.sun.openssl=true)");
        System.out.println("[program_arguments] is an optional list of program arguments that is added to");
        System.out.println("                    to the end of the program arguments defined by the jnlp");
    }
}
