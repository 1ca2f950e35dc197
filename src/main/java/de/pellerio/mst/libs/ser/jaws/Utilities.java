package de.pellerio.mst.libs.ser.jaws;

import de.pellerio.mst.libs.ser.jaws.model.Information;
import de.pellerio.mst.libs.ser.jaws.model.JNLPFile;
import de.pellerio.mst.libs.ser.jaws.model.Jar;
import de.pellerio.mst.libs.ser.jaws.model.Java;
import de.pellerio.mst.libs.ser.jaws.model.Shortcut;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import mslinks.ShellLink;
import mslinks.ShellLinkException;

import net.sf.image4j.codec.ico.ICOEncoder;

import org.stackoverflowusers.file.WindowsShortcut;

/**
 * Collection of static methods to create shortcut, read and save jnlp files.
 *
 */
public class Utilities {

    private static class DownloadedFile {

        final File file;

        final boolean existed;

        public DownloadedFile(final File file, final boolean existed) {
            this.file = file;
            this.existed = existed;
        }

    }

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private static final String LAST_MODIFIED = "lastModified";

    private static final String SIZE = "size";

    private static final String F_DESKTOP = "/Desktop";

    private static final String F_STARTMENU = "/AppData/Roaming/Microsoft/Windows/Start Menu";

    private static final String F_APPLICATIONSMENU = "/.local/share/applications";

    private static final String E_SH = ".sh";

    private static final String E_DESKTOP = ".desktop";

    private static final String E_BATCH = ".bat";

    private static final String E_LINK = ".lnk";

    private static final String E_ICON = ".ico";

    private static final String E_DESCR = ".descr";

    private static final String USER_HOME = System.getProperty("user.home");

    private static final String LIBRARY_PATH = "java.library.path";

    private static final String JNA_LIBRARY_PATH = "jna.library.path";

    /**
     * Helper function to just delete simple file or directory. If this is a directory, then this method should be used only on directories that do not contain
     * subfiles.
     *
     * @param file
     * @return indication of success.
     */
    private static boolean deleteFile(final File file) {
        if (file.exists()) {
            if (!file.delete()) {
                log("Could not remove " + file.getAbsolutePath(), Level.WARNING, null);
                return false;
            }
            return true;
        } else {
            log("File " + file.getAbsolutePath() + " does not exist.", Level.WARNING, null);
        }
        return false;
    }

    /**
     * Helper function to delete parent if it is empty. If you know that parent is empty after file deletion, then you can use standard method..
     *
     * @param file a file for which parent folder should be deleted.
     */
    private static void deleteParentIfEmpty(final File file) {
        if (file.equals(new File(USER_HOME + F_DESKTOP)) || file.equals(new File(USER_HOME + F_STARTMENU))) {
            return;
        }
        if (file.isDirectory()) {
            if (file.listFiles().length != 0) {
                return;
            }
            if (!file.delete()) {
                return;
            }
        }
        deleteParentIfEmpty(file.getParentFile());
    }

    /**
     * removes all shortcuts, file cache and folder.
     */
    public static void removeAll() {
        final File rootDir = getRootDir();
        final String rootDirPath = rootDir.getAbsolutePath();
        File destDir;
        if (isWindows()) {
            destDir = new File(USER_HOME + F_DESKTOP);
            removeLinksRecursivelyWindows(destDir, rootDirPath);
            destDir = new File(USER_HOME + F_STARTMENU);
            removeLinksRecursivelyWindows(destDir, rootDirPath);
        } else {
            destDir = new File(USER_HOME + F_DESKTOP);
            removeLinksRecursivelyLinux(destDir, rootDirPath);
            destDir = new File(USER_HOME + F_APPLICATIONSMENU);
            removeLinksRecursivelyLinux(destDir, rootDirPath);
        }
        deleteDir(rootDir);
    }

    /**
     * deletes directory recursivelly.
     *
     * @param dir a directory to delete.
     */
    private static void deleteDir(final File dir) {
        if (dir.isDirectory()) {
            for (final File f : dir.listFiles()) {
                if (f.isDirectory()) {
                    deleteDir(f);
                } else {
                    deleteFile(f);
                }
            }
        }
        deleteFile(dir);
    }

    /**
     * Scans and removes all links in a folder and its subfolders. It test if link was actually created by jaws starter.
     *
     * @param root a folder to scan for links.
     * @param deleteIflinksToHere only links to a specific location will be deleted.
     */
    private static void removeLinksRecursivelyWindows(final File root, final String deleteIflinksToHere) {
        if (root.isDirectory()) {
            final File[] files = root.listFiles();
            for (final File f : files) {
                if (f.isFile()) {
                    if (f.getName().endsWith(E_LINK)) {
                        try {
                            final WindowsShortcut ws = new WindowsShortcut(f);
                            if (ws.getRealFilename().startsWith(deleteIflinksToHere)) {
                                deleteFile(f);
                                deleteParentIfEmpty(f);
                            }
                        } catch (final Exception e) {
                            // not a lnk file
                        }
                    }
                } else if (f.isDirectory()) {
                    removeLinksRecursivelyWindows(f, deleteIflinksToHere);
                }
            }
        }
    }

    /**
     * Scans and removes all links in a folder and its subfolders. It test if link was actually created by jaws starter.
     *
     * @param root a folder to scan for links.
     * @param deleteIflinksToHere only links to a specific location will be deleted.
     */
    private static void removeLinksRecursivelyLinux(final File root, final String deleteIflinksToHere) {
        if (root.isDirectory()) {
            final File[] files = root.listFiles();
            for (final File f : files) {
                if (f.isFile()) {
                    if (f.getName().endsWith(E_DESKTOP) && isLinuxLink(f, deleteIflinksToHere)) {
                        deleteFile(f);
                    }
                } else if (f.isDirectory()) {
                    removeLinksRecursivelyLinux(f, deleteIflinksToHere);
                }
            }
        }
    }

    /**
     * Tests if a linux desktop file contains a link to our file.
     *
     * @param linkFile a location of link
     * @param linksToHere a text to test.
     * @return true if link contains a text and false otherwise.
     */
    private static boolean isLinuxLink(final File linkFile, final String linksToHere) {
        try (BufferedReader br = new BufferedReader(new FileReader(linkFile))) {
            while (br.ready()) {
                String line = br.readLine();
                if (line == null) {
                    continue;
                }
                if (line.startsWith("Exec")) {
                    line = line.substring(5);
                    if (line.startsWith(linksToHere)) {
                        return true;
                    }
                    return false;
                }
            }
        } catch (final Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Deletes shortcut icon for the application.
     *
     * @param file jnlp file to delete shortcut for.
     */
    public static void deleteShortcut(final JNLPFile file) {
        final Shortcut shortcut = file.getInformation().getShortcut();
        if (shortcut == null) {
            log("Shortcut is not defined for " + file.getJNLPUrl(), Level.INFO, null);
            return;
        } else {
            log("Shortcut for " + file.getJNLPUrl() + " will be removed.", Level.INFO, null);
        }
        File destFile = file.getLocalPath();
        if (destFile == null) {
            saveFile(file);
            destFile = file.getLocalPath();
        }
        deleteFile(destFile);
        if (isWindows()) {
            deleteFile(new File(destFile.getParentFile(), destFile.getName() + E_BATCH));
            if (file.getInformation().getShortcutIcon().isPresent()) {
                final String url = file.getCodebase() + "/" + file.getInformation().getShortcutIcon().get();
                deleteFile(new File(getFileForUrl(url).getAbsolutePath() + E_ICON));
            }
            // Remove icon from desktop
            if (shortcut.isDesktop()) {
                File destDir = new File(USER_HOME + F_DESKTOP);
                if (destDir.exists()) {
                    final File linkFile = new File(destDir, file.getInformation().getTitle() + E_LINK);
                    if (isInsideDir(destDir, linkFile)) {
                        deleteFile(linkFile);
                    }
                }
            }
            // Remove icon from menu
            if (shortcut.getMenu() != null) {
                String submenu = shortcut.getMenu().getSubMenu();
                if (submenu.startsWith("../")) {
                    submenu = submenu.substring(3);
                }
                File destDir = new File(USER_HOME + F_STARTMENU);
                if (destDir.exists()) {
                    final File menuDir = destDir;
                    destDir = new File(destDir.getAbsolutePath() + "/" + submenu);
                    if (destDir.exists()) {
                        final File linkFile = new File(destDir, file.getInformation().getTitle() + E_LINK);
                        if (isInsideDir(menuDir, destDir) && isInsideDir(destDir, linkFile)) {
                            deleteFile(linkFile);
                            deleteParentIfEmpty(linkFile);
                        }
                    }
                }
            }
        } else {
            deleteFile(new File(destFile.getParentFile(), destFile.getName() + E_SH));
            if (file.getInformation().getShortcutIcon().isPresent()) {
                final String url = file.getCodebase() + "/" + file.getInformation().getShortcutIcon().get();
                deleteFile(new File(getFileForUrl(url).getAbsolutePath()));
            }
            // Remove icon from desktop
            if (shortcut.isDesktop()) {
                File destDir = new File(USER_HOME + F_DESKTOP);
                if (destDir.exists()) {
                    final File linkFile = new File(destDir, file.getInformation().getTitle() + E_DESKTOP);
                    if (isInsideDir(destDir, linkFile)) {
                        deleteFile(linkFile);
                    }
                }
            }
            // Remove icon from menu
            if (shortcut.getMenu() != null) {
                String submenu = shortcut.getMenu().getSubMenu();
                if (submenu.startsWith("../")) {
                    submenu = submenu.substring(3);
                }
                File destDir = new File(USER_HOME + F_APPLICATIONSMENU);
                if (destDir.exists()) {
                    final File menuDir = destDir;
                    destDir = new File(destDir.getAbsolutePath() + "/" + submenu);
                    final File linkFile = new File(destDir, file.getInformation().getTitle() + E_DESKTOP);
                    if (destDir.exists() && isInsideDir(menuDir, destDir) && isInsideDir(destDir, linkFile)) {
                        deleteFile(linkFile);
                    }
                }
            }
        }
    }

    /**
     * Creates shortcut icon for the application.
     *
     * @param file jnlp file to create shortcut for.
     * @param force if true, then icon will be overwritten. If false it is overwritten only if the existing shortcut does not point to this application.
     */
    public static void createShortcut(final JNLPFile file, final boolean force) {
        final Shortcut shortcut = file.getInformation().getShortcut();
        if (shortcut == null) {
            log("No shortcut defined.", Level.WARNING, null);
            return;
        }
        File destFile = file.getLocalPath();
        if (destFile == null) {
            saveFile(file);
            destFile = file.getLocalPath();
        }
        if (isWindows()) {
            final File batchFile = new File(destFile.getParentFile(), destFile.getName() + E_BATCH);
            try (PrintWriter pw = new PrintWriter(batchFile)) {
                pw.println("jaws " + file.getJNLPUrl());
            } catch (final IOException e) {
                throw new IllegalArgumentException("Cannot create shortcut for: " + file.getJNLPUrl(), e);
            }
            File iconFile = null;
            if (file.getInformation().getShortcutIcon().isPresent()) {
                final String url = file.getCodebase() + "/" + file.getInformation().getShortcutIcon().get();
                final File sfile = getFileForUrl(url);
                iconFile = new File(sfile.getAbsolutePath() + E_ICON);
                if (!iconFile.exists()) {
                    if (!iconFile.getParentFile().exists()) {
                        iconFile.getParentFile().mkdirs();
                    }
                    try {
                        final URL u = new URL(url);
                        try (final InputStream stream = u.openStream()) {
                            final BufferedImage bi = ImageIO.read(stream);
                            ICOEncoder.write(bi, iconFile);
                        }
                    } catch (final Exception e) {
                        log("Could not download the icon image from " + url, Level.WARNING, null);
                        iconFile = null;
                    }
                }
            }

            // Create icon on desktop
            if (shortcut.isDesktop()) {
                File destDir = new File(USER_HOME + F_DESKTOP);
                if (destDir.exists()) {
                    final File tf = new File(destDir, file.getInformation().getTitle() + E_LINK);
                    if (isInsideDir(destDir, tf)) {
                        makeWindowsShortcut(batchFile, iconFile, tf, force);
                    } else {
                        log("Cannot create icon. " + tf + " is outside of " + destDir + ".", Level.WARNING, null);
                    }
                }
            }
            // Create icon in menu
            if (shortcut.getMenu() != null) {
                String submenu = shortcut.getMenu().getSubMenu();
                if (submenu.startsWith("../")) {
                    submenu = submenu.substring(3);
                }
                File destDir = new File(USER_HOME + F_STARTMENU);
                if (destDir.exists()) {
                    final File menuDir = destDir;
                    destDir = new File(destDir.getAbsolutePath() + "/" + submenu);
                    final File target = new File(destDir, file.getInformation().getTitle() + E_LINK);
                    if (!isInsideDir(menuDir, destDir) || !isInsideDir(destDir, target)) {
                        log("Cannot create icon. " + target + " is outside of " + menuDir + ".", Level.WARNING, null);
                    } else if (!destDir.exists() && !destDir.mkdirs()) {
                        log("Cannot create icon. " + destDir + " could not be created.", Level.WARNING, null);
                    } else {
                        makeWindowsShortcut(batchFile, iconFile, target, force);
                    }
                } else {
                    log("Cannot create icon. " + destDir + " does not exist.", Level.WARNING, null);
                }
            }
        } else {
            final File batchFile = new File(destFile.getParentFile(), destFile.getName() + E_SH);
            try (PrintWriter pw = new PrintWriter(batchFile)) {
                pw.println("#!/bin/bash");
                pw.println("jaws " + file.getJNLPUrl());
            } catch (final IOException e) {
                throw new IllegalArgumentException("Cannot create shortcut for: " + file.getJNLPUrl(), e);
            }
            batchFile.setExecutable(true);
            File iconFile = null;
            if (file.getInformation().getShortcutIcon().isPresent()) {
                final String url = file.getCodebase() + "/" + file.getInformation().getShortcutIcon().get();
                iconFile = getFileForUrl(url);
                if (!iconFile.exists()) {
                    if (!iconFile.getParentFile().exists()) {
                        iconFile.getParentFile().mkdirs();
                    }
                    try {
                        final URL u = new URL(url);
                        try (final InputStream stream = u.openStream()) {
                            final BufferedImage bi = ImageIO.read(stream);
                            ICOEncoder.write(bi, iconFile);
                        }
                    } catch (final Exception e) {
                        log("Could not download the icon image from " + url, Level.WARNING, null);
                        iconFile = null;
                    }
                }
            }
            // Create icon on desktop
            if (shortcut.isDesktop()) {
                File destDir = new File(USER_HOME + F_DESKTOP);
                if (destDir.exists()) {
                    final File tf = new File(destDir, file.getInformation().getTitle() + E_DESKTOP);
                    if (isInsideDir(destDir, tf)) {
                        makeLinuxShortcut(batchFile, iconFile, tf, file.getInformation().getTitle(), force);
                    } else {
                        log("Cannot create icon. " + tf + " is outside of " + destDir + ".", Level.WARNING, null);
                    }
                }
            }
            // Create icon in menu
            if (shortcut.getMenu() != null) {
                String submenu = shortcut.getMenu().getSubMenu();
                if (submenu.startsWith("../")) {
                    submenu = submenu.substring(3);
                }
                File destDir = new File(USER_HOME + F_APPLICATIONSMENU);
                if (destDir.exists()) {
                    final File menuDir = destDir;
                    destDir = new File(destDir.getAbsolutePath() + "/" + submenu);
                    final File target = new File(destDir, file.getInformation().getTitle() + E_DESKTOP);
                    if (!isInsideDir(menuDir, destDir) || !isInsideDir(destDir, target)) {
                        log("Cannot create icon. " + target + " is outside of " + menuDir + ".", Level.WARNING, null);
                    } else if (!destDir.exists() && !destDir.mkdirs()) {
                        log("Cannot create icon. " + destDir + " could not be created.", Level.WARNING, null);
                    } else {
                        makeLinuxShortcut(batchFile, iconFile, target, file.getInformation().getTitle(), force);
                    }
                } else {
                    log("Cannot create icon. " + destDir + " does not exist.", Level.WARNING, null);
                }
            }
        }
    }

    /**
     * creates shortcut on windows OS.
     *
     * @param batchFile location of batch file.
     * @param iconFile location of icon file to use.
     * @param target target location of a shortcut file.
     * @param force if true, then existing shortcut will always be overridden. Otherwise target is analyzed to detect if shortcut is still valid.
     */
    private static void makeWindowsShortcut(final File batchFile, final File iconFile, final File target,
            final boolean force) {
        if (target.exists()) {
            if (!force) {
                try {
                    final WindowsShortcut ws = new WindowsShortcut(target);
                    if (ws.getRealFilename().startsWith(batchFile.getAbsolutePath())) {
                        return;
                    }
                } catch (final Exception e) {
                    // not a lnk file
                }
            }
            log("Shortcut " + target.getAbsolutePath() + " already exists. It will be overwritten.", Level.INFO, null);
            if (!deleteFile(target)) {
                return;
            }
        }
        final ShellLink sl = ShellLink.createLink(batchFile.getAbsolutePath());
        if (iconFile != null) {
            sl.setIconLocation(iconFile.getAbsolutePath());
        }
        try {
            // 7: start minimized without activating the window
            sl.getHeader().setShowCommand(7);
        } catch (final ShellLinkException e1) {
            log("Error setting minimize parameter for the icon.", Level.WARNING, null);
        }
        try {
            sl.saveTo(target.getAbsolutePath());
            log("Created shortcut " + target.getAbsolutePath(), Level.INFO, null);
        } catch (final IOException e) {
            throw new IllegalArgumentException("Cannot create shortcut " + target, e);
        }
    }

    /**
     * creates shortcut on linux OS.
     *
     * @param shellFile location of the shell file.
     * @param iconFile location of icon file to use.
     * @param target target location of a shortcut file.
     * @param title title of the program.
     * @param force if true, then existing shortcut will always be overridden. Otherwise target is analyzed to detect if shortcut is still valid.
     */
    private static void makeLinuxShortcut(final File shellFile, final File iconFile, final File target,
            final String title, final boolean force) {
        if (target.exists()) {
            if (!force && isLinuxLink(target, shellFile.getAbsolutePath())) {
                return;
            }
            log("Shortcut " + target.getAbsolutePath() + " already exists. It will be overwritten.", Level.INFO, null);
            if (!deleteFile(target)) {
                return;
            }
        }
        try (PrintWriter pw = new PrintWriter(target)) {
            pw.println("[Desktop Entry]");
            pw.println("Name=" + title);
            pw.println("Exec=" + shellFile.getAbsolutePath());
            if (iconFile != null) {
                pw.println("Icon=" + iconFile.getAbsolutePath());
            }
            pw.println("Type=Application");
            pw.println("Terminal=false");
            pw.println("Categories=Science;Physics");
        } catch (final IOException e) {
            throw new IllegalArgumentException("Cannot create shortcut " + target, e);
        }
    }

    /**
     * Read jnlp file from an url. If url is not valid, then this method will tryto load a local file. If that fails that also, then error is thrown.
     *
     * @param url url of the jnlp file.
     * @return a JNLPFile object.
     */
    public static JNLPFile read(final String url) {
        String urlToOpen = url;
        URL u = null;
        try {
            u = new URL(urlToOpen);
        } catch (final MalformedURLException e) {
            // This is fine
        }
        if (u == null && !urlToOpen.toLowerCase().startsWith("http://") && !urlToOpen.toLowerCase().startsWith("https://")) {
            File file = new File(urlToOpen);
            if (file.exists()) {
                try {
                    u = file.getAbsoluteFile().toURI().toURL();
                    urlToOpen = u.toString();
                } catch (final MalformedURLException e) {
                    // This is fine
                }
            } else {
                urlToOpen = "file:///" + urlToOpen;
                try {
                    u = new URL(urlToOpen);
                } catch (final MalformedURLException e) {
                    // This is fine
                }
            }
        }
        if (u == null) {
            throw new IllegalArgumentException(url + " is not a valid url. It is neither a file or an http.");
        }
        try {
            try {
                return open(urlToOpen, u, urlToOpen, false);
            } catch (final UnmarshalException ex) {
                final String desc = String.valueOf(ex);
                if (desc.contains("Message: The processing instruction target matching")) {
                    return open(urlToOpen, u, urlToOpen, true);
                }
                throw ex;
            }
        } catch (final JAXBException e) {
            try {
                final String contents = dumpFileContents(u);
                throw new IllegalArgumentException("Cannot open " + url + ":\n" + contents, e);
            } catch (final IOException ex) {
                throw new IllegalArgumentException("Cannot open " + url, e);
            }
        } catch (final IOException | XMLStreamException e) {
            throw new IllegalArgumentException("Cannot open " + url, e);
        }
    }

    /**
     * Reads and dumps the contents of a jnlp file.
     *
     * @param url url of jnlp file.
     * @return contents of a jnlp file as a string.
     * @throws IOException if error occurs.
     */
    private static String dumpFileContents(final URL url) throws IOException {
        final StringBuilder contents = new StringBuilder(5000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                contents.append(line).append('\n');
            }
        }
        return contents.toString();
    }

    /**
     * Helper function to try to open jnlp file. If the remote file cannot be reached, a local cached copy is used if it exists.
     *
     * @param urlToOpen url of the jnlp file
     * @param u URL object to open.
     * @param url url as string.
     * @param trim if true, then lines are trimmed and empty ones removed.
     * @return a JNLPFile object.
     * @throws IOException
     * @throws JAXBException
     * @throws XMLStreamException
     */
    private static JNLPFile open(final String urlToOpen, final URL u, final String url, final boolean trim)
            throws IOException, JAXBException, XMLStreamException {
        try (final InputStream stream = u.openStream()) {
            final JNLPFile file = readFromStream(stream, trim);
            file.setJNLPUrl(urlToOpen);
            file.setJSP(urlToOpen.toLowerCase().endsWith(".jsp"));
            return file;
        } catch (final UnknownHostException | FileNotFoundException e) {
            final File f = getFileForUrl(url);
            if (f.exists()) {
                log("File " + url + " does not exist. Using local cached copy.", Level.WARNING, null);
                try (FileInputStream fis = new FileInputStream(f);) {
                    final JNLPFile file = readFromStream(fis, trim);
                    file.setLocalPath(f);
                    return file;
                }
            }
            throw e;

        }
    }

    /**
     * Trims and removes empty lines from a stream. After that it deserializes xml file.
     *
     * @param stream provided stream.
     * @param trim should process of trimming happen.
     * @return a JNLPFile object.
     * @throws JAXBException if error occurs during deserialization.
     * @throws XMLStreamException if error occurs during deserialization.
     * @throws IOException if error occurs during deserialization.
     */
    private static JNLPFile readFromStream(final InputStream stream, final boolean trim)
            throws JAXBException, XMLStreamException, IOException {
        final JAXBContext jc = JAXBContext.newInstance(JNLPFile.class);
        final XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty("javax.xml.stream.supportDTD", false);
        if (trim) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                final StringBuilder sb = new StringBuilder(10000);
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    sb.append(line).append('\n');
                }
                final ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes());
                final XMLStreamReader xsr = xif.createXMLStreamReader(bis);
                final JAXBElement<JNLPFile> elem = jc.createUnmarshaller().unmarshal(xsr, JNLPFile.class);
                return elem.getValue();
            }
        } else {
            final XMLStreamReader xsr = xif.createXMLStreamReader(stream);
            final JAXBElement<JNLPFile> elem = jc.createUnmarshaller().unmarshal(xsr, JNLPFile.class);
            return elem.getValue();
        }
    }

    /**
     * Save a jnlp file to its cache location.
     *
     * @param file jnlp file to save.
     */
    public static void saveFile(final JNLPFile file) {
        final String url = file.getJNLPUrl();
        if (url == null) {
            // Don't know where to save it.
            return;
        }

        final File destFile = getFileForUrl(url);
        destFile.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(destFile)) {
            JAXB.marshal(file, fos);
            file.setLocalPath(destFile);
        } catch (final IOException e) {
            throw new IllegalArgumentException("Error saving jnlp file for " + url, e);
        }
    }

    /**
     * Tests if we have a downloaded jnlp file.
     *
     * @param url url of jnlp file.
     * @return true if local cache file exists.
     */
    public static boolean doesLocalFileExists(final String url) {
        final File file = getFileForUrl(url);
        return file.exists() && file.isFile();
    }

    /**
     * tests if we are on windows.
     *
     * @return true if application is running on windows OS.
     */
    public static boolean isWindows() {
        final String prop = System.getProperty("os.name");
        return prop.toLowerCase().contains("win");
    }

    /**
     * tests if we are on 64 bit system.
     *
     * @return true if application runs on 64 bit os.
     */
    public static boolean is64Bit() {
        final String prop = System.getProperty("os.arch");
        return prop != null && prop.contains("64");
    }

    /**
     * Returns location of cache storage.
     *
     * @return a root location of cache storage.
     */
    private static File getRootDir() {
        File destDir = new File(USER_HOME);
        if (isWindows()) {
            destDir = new File(destDir, "AppData");
            destDir = new File(destDir, "Local");
            destDir = new File(destDir, "desy-mca");
            destDir = new File(destDir, "starter");
        } else {
            destDir = new File(destDir, ".starter");
        }
        destDir = new File(destDir, "cache");
        return destDir;
    }

    /**
     * generates local path for a given jnlp or jsp file.
     *
     * @param url url of remote file.
     * @return a location of a jnlp file cache.
     */
    private static File getFileForUrl(final String url) {
        File destDir = getRootDir();
        String fileName = url.substring(url.indexOf("://") + 3);
        final int colon = fileName.lastIndexOf(':');
        if (colon > -1 && colon < fileName.length() + 1) {
            fileName = fileName.substring(colon + 1);
        }

        final String[] paths = fileName.split("[/\\\\]");
        for (int i = 0; i < paths.length; i++) {
            if (!"..".equals(paths[i])) {
                destDir = new File(destDir, paths[i]);
            }
        }
        return destDir;
    }

    /**
     * Downloads a jar file from url. The downloaded version is put in a cache. If the cache version exists and has the same last modified set, then file is
     * assumed to be up to date and does not need another download.
     *
     * @param url url to download
     * @return a downloaded jar
     */
    private static final DownloadedFile downloadJar(final String url) {
        final File destFile = getFileForUrl(url);
        final File destDir = destFile.getParentFile();
        destDir.mkdirs();
        return downloadJar(url, destDir, destFile.getName(), 0);
    }

    /**
     * Downloads a jar file from url. The downloaded version is put in a cache. If the cache version exists and has the same last modified set, then file is
     * assumed to be up to date and does not need another download. If we cannot write to the target file, then we try with filename-id and download the
     * newest file there.
     *
     * @param url url to download
     * @param destDir location of a destination dir.
     * @param fileName name of original file without path
     * @param id an id to add to filename of a new file.
     * @return a downloaded jar
     */
    private static final DownloadedFile downloadJar(final String url, final File destDir, final String fileName, final int id) {
        if (id > 100) {
            throw new IllegalStateException(
                    "Cannot download jar " + url
                    + ". Destination folder is write protected or too many instances of the same jar already exist."
                    + " You need to manually cleanup the cache folder " + destDir.getAbsolutePath());
        }
        try {
            final String newName = getNewName(fileName, id);
            final File destFile = new File(destDir, newName);
            final File destDescr = new File(destDir, newName + E_DESCR);
            long existingDate = -1;
            if (destDescr.exists() && destFile.exists()) {
                try (FileInputStream fis = new FileInputStream(destDescr)) {
                    final Properties p = new Properties();
                    p.load(fis);
                    existingDate = Long.parseLong(p.getProperty(LAST_MODIFIED, "-1"));
                } catch (final NumberFormatException e) {
                }
            }
            final URL rf = new URL(url);
            final URLConnection connection = rf.openConnection();
            final int length = connection.getContentLength();
            final long modified = connection.getLastModified();
            if (existingDate != -1 && modified == existingDate && length == destFile.length()) {
                log(destFile + " is up to date (" + rf + ").", Level.INFO, null);
                deleteHigher(destDir, fileName, id + 1);
                return new DownloadedFile(destFile, true);
            }
            log("Downloading file: " + rf + " to " + destFile, Level.INFO, null);
            try (InputStream stream = rf.openStream()) {
                Files.copy(
                        stream,
                        destFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (final FileSystemException e) {
                // Could not write a file... possible because it is running.
                log("File " + destFile + " is in use. Alternative destination file will be used.", Level.INFO, null);
                return downloadJar(url, destDir, fileName, id + 1);
            } catch (final UnknownHostException | FileNotFoundException e) {
                if (destFile.exists()) {
                    log("File " + rf + " does not exist. Using a local copy.", Level.INFO, null);
                    return new DownloadedFile(destFile, true);
                }
                throw e;
            }
            final Properties p = new Properties();
            p.put(LAST_MODIFIED, String.valueOf(modified));
            p.put(SIZE, String.valueOf(length));
            try (FileOutputStream fos = new FileOutputStream(destDescr);) {
                p.store(fos, "");
            }
            deleteHigher(destDir, fileName, id + 1);
            return new DownloadedFile(destFile, false);
        } catch (final IOException e) {
            throw new IllegalArgumentException("Error downloading file " + url, e);
        }
    }

    /**
     * adds id to filename.
     *
     * @param fileName input filename.
     * @param id id to add
     * @return new file name.
     */
    private static String getNewName(final String fileName, final int id) {

        String newName = fileName;
        if (id > 0) {
            final int idx = newName.lastIndexOf('.');
            if (idx > 0) {
                final String name = newName.substring(0, idx);
                final String ext = newName.substring(idx);
                newName = name + "-" + Integer.toString(id) + ext;
            } else {
                newName = newName + "-" + Integer.toString(id);
            }
        }
        return newName;
    }

    /**
     * Removes all versions of file with id bigger equal to id.
     *
     * @param cacheDir a cache folder.
     * @param fileName name of a file without path.
     * @param id id to use for removal.
     */
    private static void deleteHigher(final File cacheDir, final String fileName, final int id) {
        final File[] files = cacheDir.listFiles();
        final List<File> toDelete = new ArrayList<>();
        String prefix = fileName;
        int idx = prefix.lastIndexOf('.');
        if (idx > 0) {
            prefix = prefix.substring(0, idx);
        }
        for (final File s : files) {
            if (!s.isDirectory()) {
                final String name = s.getName();
                if (name.endsWith(E_DESCR)) {
                    continue;
                }
                idx = name.lastIndexOf('-');
                final int eidx = name.lastIndexOf('.');
                if (idx > 0 && eidx > idx && name.substring(0, idx).equalsIgnoreCase(prefix)) {
                    try {
                        final int fid = Integer.parseInt(name.substring(idx + 1, eidx));
                        if (fid >= id) {
                            toDelete.add(s);
                        }
                    } catch (final NumberFormatException e) {
                        continue;
                    }
                }
            }
        }
        for (final File file : toDelete) {
            try {
                Files.deleteIfExists(file.toPath());
                final File desc = new File(file.getParentFile(), file.getName() + E_DESCR);
                Files.deleteIfExists(desc.toPath());
            } catch (final IOException e) {
                // client should run garbage collection if this happens.
            }
        }
    }

    /**
     * Returns list of urls for files needed for a given jnlp file.
     *
     * @param file jnlp file.
     * @param nativeLibs if true, then only native libs are used instead.
     * @return a list of urls.
     */
    private static List<String> getResourcesURLs(final JNLPFile file, final boolean nativeLibs) {
        final String cb = file.getCodebase();
        final List<Jar> jars = nativeLibs ? file.getNativeJars() : file.getJars();
        final List<String> urls = jars.stream().map(jar -> jar.getHref())
                .map(href -> {
                    if (href.contains("://")) {
                        return href;
                    }
                    String newCb = cb;
                    while (href.startsWith("../")) {
                        href = href.substring(3);
                        newCb = newCb.substring(0, newCb.lastIndexOf('/'));
                    }
                    return newCb + "/" + href;
                })
                .collect(Collectors.toList());
        return urls;
    }

    /**
     * Helper function to prepare system properties for a java to run. It merges together program arguments with system properties to pass and jnlp options.
     *
     * @param file jnlp file.
     * @param givenProperties program arguments.
     * @return properties.
     */
    private static Map<String, String> prepareSystemProperties(final JNLPFile file, final Map<String, List<String>> givenProperties) {
        final Map<String, String> properties = new HashMap<>();
        file.getProperties().forEach(property -> {
            properties.put(property.getName(), property.getValue());
        });
        final Properties systemProperties = System.getProperties();
        systemProperties.entrySet().stream()
                .filter(
                        e -> {
                            final String name = (String) e.getKey();
                            return !name.startsWith("java.")
                                    && !name.startsWith("sun.")
                                    && !name.startsWith("user.")
                                    && !name.startsWith("awt.")
                                    && !name.startsWith("os.");
                        })
                .forEach(e -> {
                    properties.put((String) e.getKey(), (String) e.getValue());
                });

        for (final String p : givenProperties.get("systemProperties")) {
            String value = p;
            if (p.charAt(0) == '\"' && p.charAt(p.length() - 1) == '\"') {
                value = p.substring(1, p.length() - 1);
            }
            final String[] parts = value.split("\\=", 2);
            if (parts.length == 1) {
                properties.put(parts[0], null);
            } else {
                properties.put(parts[0], parts[1]);
            }
        }
        final Information info = file.getInformation();
        info.getDescription().ifPresent(d -> {
            properties.put("jnlp.description", d);
        });
        info.getTooltip().ifPresent(d -> {
            properties.put("jnlp.tooltip", d);
        });
        info.getMainIcon().ifPresent(d -> {
            properties.put("jnlp.icon", file.getCodebase() + "/" + d);
        });
        properties.put("jnlp.vendor", info.getVendor());
        if (info.getHomepage() != null) {
            properties.put("jnlp.homepage", info.getHomepage().getHref());
        }
        properties.put("jnlp.file", givenProperties.get("jnlp.file").get(0));
        return properties;
    }

    /**
     * Creates a startup command for a given jnlp file. It downloads needed files and store them in a cache folder.
     *
     * @param url url of a jnlp file.
     * @param file jnlp file.
     * @param programArguments program arguments and system properties
     * @return arguments to run.
     */
    public static String[] jnlpToStartupCommand(final String url, final JNLPFile file,
            final Map<String, List<String>> programArguments) {
        final List<String> command = new ArrayList<>();
        final String starter
                = (!programArguments.get("starterArguments").contains("-console") && isWindows()) ? "javaw" : "java";
        command.add(starter);
        final Java javaNode = file.getJava();
        if (javaNode != null) {
            final String initHeap = javaNode.getInitialHeapSize();
            if (initHeap != null) {
                command.add("-Xms" + initHeap);
            }
            final String maxHeap = javaNode.getMaxHeapSize();
            if (maxHeap != null) {
                command.add("-Xmx" + maxHeap);
            }
            final String args = javaNode.getJavaVMArgs();
            if (args != null) {
                final String[] arguments = args.split(" ");
                for (final String s : arguments) {
                    if (!s.isEmpty()) {
                        command.add(s);
                    }
                }
            }
        }
        final Map<String, String> properties = prepareSystemProperties(file, programArguments);
        properties.put("jaws.href", url);

        properties.forEach((k, v) -> {
            if (v == null) {
                command.add("-D" + k);
            } else {
                command.add("-D" + k + "=" + v);
            }
        });
        final int indexToInsertLibraryPath = command.size();
        final String mainClass = file.getDescriptor().getMainClass().trim();
        List<DownloadedFile> nativeJars = new ArrayList<>();
        final char separator = isWindows() ? ';' : ':';
        if (mainClass.isEmpty()) {
            final List<DownloadedFile> files = getResourcesURLs(file, false).stream().map(jar -> downloadJar(jar))
                    .collect(Collectors.toList());
            List<Jar> jars = file.getJars();
            File mainJar = null;
            for (int i = 0; i < jars.size(); i++) {
                if (jars.get(i).isMain()) {
                    mainJar = files.get(i).file;
                    break;
                }
            }
            nativeJars = getResourcesURLs(file, true).stream().map(jar -> downloadJar(jar))
                    .collect(Collectors.toList());
            if (mainJar == null) {
                jars = file.getNativeJars();
                for (int i = 0; i < jars.size(); i++) {
                    if (jars.get(i).isMain()) {
                        mainJar = nativeJars.get(i).file;
                        break;
                    }
                }
            }
            if (mainJar == null && !files.isEmpty()) {
                mainJar = files.get(0).file;
            }
            command.add("-jar");
            command.add(mainJar.getAbsolutePath());
        } else {
            command.add("-cp");
            final StringBuilder sb = new StringBuilder(5000);
            getResourcesURLs(file, false).stream().map(jar -> downloadJar(jar))
                    .forEach(downloaded -> sb.append(downloaded.file.getAbsolutePath()).append(separator));
            nativeJars = getResourcesURLs(file, true).stream().map(jar -> downloadJar(jar))
                    .collect(Collectors.toList());
            nativeJars.forEach(downloaded -> sb.append(downloaded.file.getAbsolutePath()).append(separator));
            command.add(sb.toString());
            command.add(mainClass);
        }
        final Set<File> pathToAdd = new HashSet<>();

        for (final DownloadedFile f : nativeJars) {
            try {
                if (!f.existed) {
                    unzip(f.file);
                }
                final String fileName = f.file.getName();
                pathToAdd.add(new File(f.file.getParentFile(), fileName.substring(0, fileName.lastIndexOf('.'))));
            } catch (final IOException e) {
                log("Cannot extract zip/jar file " + f.file.getAbsolutePath(), Level.SEVERE, e);
                return new String[]{};
            }
        }

        if (!pathToAdd.isEmpty()) {
            final String existingJavaPath = System.getProperty(LIBRARY_PATH, "");
            final String existingJnaPath = System.getProperty(JNA_LIBRARY_PATH, "");
            final StringBuilder javaPathBuilder = new StringBuilder(existingJavaPath.length() + pathToAdd.size() * 250 + 100);
            javaPathBuilder.append('-').append('D').append(LIBRARY_PATH).append('=');
            final StringBuilder jnaPathBuilder = new StringBuilder(existingJnaPath.length() + pathToAdd.size() * 250 + 100);
            jnaPathBuilder.append('-').append('D').append(JNA_LIBRARY_PATH).append('=');
            for (final File p : pathToAdd) {
                javaPathBuilder.append(p.getAbsolutePath()).append(separator);
                jnaPathBuilder.append(p.getAbsolutePath()).append(separator);
            }
            javaPathBuilder.append(existingJavaPath);
            jnaPathBuilder.append(existingJnaPath);
            command.add(indexToInsertLibraryPath, javaPathBuilder.toString());
            command.add(indexToInsertLibraryPath, jnaPathBuilder.toString());
        }
        if (file.isJSP()) {
            final List<String> orgArguments = file.getDescriptor().getArguments();
            final List<String> newArguments = programArguments.get("applicationArguments");
            final BiFunction<Integer, List<String>, List<String>> function = (max, source) -> {
                final List<String> retVal = new ArrayList<>(max);
                for (int index = 0; index < max; index++) {
                    String arg = source.get(index);
                    final int idx = arg.indexOf('=');
                    if (idx >= 0 && idx < arg.length() - 1) {
                        arg = arg.substring(idx + 1);
                    }
                    retVal.add(arg);
                }
                return retVal;
            }
            ;
            if (newArguments.size() >= orgArguments.size()) {
                command.addAll(
                        function.apply(orgArguments.size(), newArguments)
                );
            } else {
                command.addAll(
                        function.apply(newArguments.size(), newArguments)
                );
                command.addAll(orgArguments.subList(newArguments.size(), orgArguments.size()));
            }
        } else {
            file.getDescriptor()
                    .getArguments()
                    .forEach((a) -> {
                        command.add(a);
                    });
            for (final String pa : programArguments.get("applicationArguments")) {
                command.add(pa);
            }
        }
        return command.toArray(new String[command.size()]);
    }

    /**
     * unzips a zip file into a folder in the parent that has the name of the file without its extension.
     *
     * @param file file to unzip
     * @throws IOException if error occurs.
     */
    private static void unzip(final File file) throws IOException {
        final byte[] buffer = new byte[1024];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry zipEntry = zis.getNextEntry();
            final String fileName = file.getName();
            final File destDir = new File(file.getParentFile(), fileName.substring(0, fileName.lastIndexOf('.')));
            if (!destDir.exists()
                    && !destDir.mkdirs()) {
                throw new IOException("Cannot unzip file " + file.getAbsolutePath());
            }
            while (zipEntry != null) {
                final File newFile = newFile(destDir, zipEntry);
                if (!newFile.isDirectory()) {
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
    }

    /**
     * creates new file while taking into accounts zip file properties and not allowing files outside of the parent.
     *
     * @param destinationDir destination dir
     * @param zipEntry entry indicator.
     * @return new file.
     * @throws IOException if error occurs.
     */
    private static File newFile(final File destinationDir, final ZipEntry zipEntry) throws IOException {
        final File destFile = new File(destinationDir, zipEntry.getName());
        if (zipEntry.isDirectory()) {
            destFile.mkdirs();
        } else {
            destFile.getParentFile().mkdirs();
            final String destDirPath = destinationDir.getCanonicalPath();
            final String destFilePath = destFile.getCanonicalPath();
            if (!destFilePath.startsWith(destDirPath + File.separator)) {
                throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
            }
        }

        return destFile;
    }

    /**
     * Tests if a file is the given directory or lies below it.
     *
     * @param dir base directory.
     * @param file file to test.
     * @return true if file resolves to dir or a location inside dir.
     */
    private static boolean isInsideDir(final File dir, final File file) {
        try {
            final String dirPath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * log help
     *
     * @param message message to log
     * @param level log level
     * @param t optional throwable to log, may be null
     */
    public static void log(final String message, final Level level, final Throwable t) {
        if (t != null) {
            LOGGER.log(level, message, t);
        } else {
            LOGGER.log(level, message);
        }
    }

}
