package org.stackoverflowusers.file;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import mslinks.ShellLink;
import mslinks.ShellLinkException;

/**
 * Stand-in for the WindowsShortcut class (a reader of Windows .lnk files published on StackOverflow),
 * which no registry serves. It hands the parsing on to mslinks.
 */
public class WindowsShortcut {

    private final String realFilename;

    public WindowsShortcut(File file) throws IOException, ParseException {
        final String target;
        try {
            target = new ShellLink(file).resolveTarget();
        } catch (ShellLinkException e) {
            throw new ParseException(file + ": " + e.getMessage(), 0);
        }
        if (target == null) {
            throw new ParseException(file + ": the link has no target", 0);
        }
        realFilename = target;
    }

    /** The file the link points to. */
    public String getRealFilename() {
        return realFilename;
    }
}
