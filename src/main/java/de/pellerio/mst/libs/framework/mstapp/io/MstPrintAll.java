/*
 * Base for printable output: it holds the PrinterJob, its page format and a per-page record of
 * file offsets that subclasses fill while printing. setupPageFormat shows the page dialog and
 * registers this object with the job under the chosen format, and setupJobOptions shows the print
 * dialog. pjob is not set here, so a subclass must assign it before either method is called.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

class MstPrintAll implements Printable {

    PrinterJob pjob;
    PageFormat pageformat;
    FilePrintHelper fph;
    ImageObserver imo;
    Image logo = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/desy_logo.gif"));
    static final int RESMUL = 4;

    /**
     * Keeps track of the page information (file offset per page).
     */
    public class FilePrintHelper {

        Vector<Entry> pageinfo = new Vector<Entry>();

        /**
         * Grows the list until index page exists, adding entries with offset -1 and leaving known
         * pages as they are; with size 2, page 4 adds entries 2, 3 and 4.
         */
        public void createPage(int page) {
            for (int i = pageinfo.size(); i <= page; i++) {
                pageinfo.addElement(new Entry());
            }
        }

        /**
         * True once createPage has covered that index.
         */
        public boolean knownPage(int page) {
            return page < pageinfo.size();
        }

        /**
         * Only valid for known pages, since elementAt throws for an index past the end.
         */
        public long getFileOffset(int page) {
            Entry entry = pageinfo.elementAt(page);
            return entry.fileoffset;
        }

        public void setFileOffset(int page, long fileoffset) {
            Entry entry = pageinfo.elementAt(page);
            entry.fileoffset = fileoffset;
        }

        class Entry {

            /**
             * -1 marks a page with no offset recorded yet.
             */
            public long fileoffset = -1;

            public Entry() {
            }
        }
    }

    public boolean setupPageFormat() {
        PageFormat defaultPF = pjob.defaultPage();
        pageformat = pjob.pageDialog(defaultPF);
        pjob.setPrintable(this, pageformat);
        // pageDialog returns the original object when the user cancels, so true means a new format
        // was chosen.
        return (pageformat != defaultPF);
    }

    public boolean setupJobOptions() {
        // True when the user confirms the dialog.
        return pjob.printDialog();
    }

    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
        return Printable.PAGE_EXISTS;
    }
}
