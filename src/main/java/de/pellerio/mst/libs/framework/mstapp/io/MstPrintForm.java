/*
 * Captures the on-screen pixels of a component and either prints them on the default printer
 * without a dialog or writes them as a JPEG into a logbook file. Both public entry points repaint
 * the component, grab its screen area through mstSnapshot, then call printForm, which sets the
 * shared fields and picks the printer or logbook path from the flag. The PrinterJob calls print
 * page by page, and it scales the image to fit the page. The static menu factories build items
 * whose actions create a new instance per click; the logbook item follows machine changes through
 * an IMaschineObserver.
 */
package de.pellerio.mst.libs.framework.mstapp.io;

import de.pellerio.mst.libs.framework.mstapp.mode.IMaschineObserver;
import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;
import de.pellerio.mst.libs.framework.mstapp.mode.MaschineMgr;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class MstPrintForm extends MstPrintAll {

    private Component myPicture;
    private String Logbook;
    /**
     * Chooses in printForm between the printer (false) and the logbook file (true).
     */
    private boolean LogbookFlag;
    private BufferedImage myImage;
    private static JMenuItem menuPrintDefaultLogbookPrinter = null;
    /**
     * Set by every registered observer, so all logbook items use the name from the latest machine
     * change.
     */
    private static String logBuchName = null;

    /**
     * Prints a snapshot of a JComponent or a Graphics Component to the default printer. This does not
     * pop up the dialog.
     */
    public void printToDefaultPrinterWithoutDialog(Component myPicture) {

        this.myPicture = myPicture;
        LogbookFlag = false;

        mstSnapshot snapshot = new mstSnapshot();
        // Repaints first so the capture shows the current state; getLocationOnScreen needs the
        // component to be showing on screen.
        this.myPicture.update(this.myPicture.getGraphics());
        myImage = snapshot.captureWindow((int) this.myPicture.getLocationOnScreen().getX(),
            (int) this.myPicture.getLocationOnScreen().getY(),
            this.myPicture.getWidth(), this.myPicture.getHeight());

        // setPrintable without a format makes the job use its own default page.
        pageformat = pjob.defaultPage();
        pjob.setCopies(pjob.getCopies());
        pjob.setPrintable(this);

        try {
            printForm(this.myPicture, Logbook, LogbookFlag, myImage);
        } catch (PrinterException e1) {
            // Printer and IO failures alike are shown to the user in a dialog.
            e1.printStackTrace();
            JOptionPane.showMessageDialog(this.myPicture, "Drucken fehlgeschlagen: " + e1.getMessage());
        } catch (IOException e1) {
            e1.printStackTrace();
            JOptionPane.showMessageDialog(this.myPicture, "Drucken fehlgeschlagen: " + e1.getMessage());
        }
    }

    public void printToLogbookWithoutDialog(Component myPicture, String Logbook) {
        this.myPicture = myPicture;
        this.Logbook = Logbook;
        LogbookFlag = true;

        mstSnapshot snapshot = new mstSnapshot();
        this.myPicture.update(this.myPicture.getGraphics());
        myImage = snapshot.captureWindow((int) this.myPicture.getLocationOnScreen().getX(),
            (int) this.myPicture.getLocationOnScreen().getY(),
            this.myPicture.getWidth(), this.myPicture.getHeight());

        try {
            printForm(this.myPicture, this.Logbook, LogbookFlag, myImage);
        } catch (PrinterException e1) {
            // Only IO failures from writing the logbook file reach the user; a PrinterException is
            // only printed.
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
            JOptionPane.showMessageDialog(this.myPicture, "Logbuch konnte nicht geschrieben werden: " + e1.getMessage());
        }
    }


    @SuppressWarnings("rawtypes")
    private void printLogbook(BufferedImage image) throws IOException {

        JPEGImageWriteParam jpgImw = null;
        ImageOutputStream imageOut = null;
        String format = "JPEG"; // als default ist jpeg eingestellt
        ImageWriter iw = null;

        // The first JPEG writer found is used.
        Iterator iter = ImageIO.getImageWritersByFormatName(format);
        if (iter.hasNext()) {
            iw = (ImageWriter) iter.next();
        }
        // The file name is the logbook name followed by "log", so name "X" gives file "Xlog".
        File f = new File("//logbook.example/" + Logbook + "log");

        try {
            imageOut = ImageIO.createImageOutputStream(f);
            // null when the file cannot be created
            if (imageOut == null) {
                // Turns the null case into an exception, so the caller shows it as a failed
                // logbook write.
                throw new FileNotFoundException(f.getPath());
            }

            iw.getDefaultStreamMetadata(jpgImw);
            iw.setOutput(imageOut);
            IIOImage iioImage = new IIOImage(image, null, null);
            iw.write(iioImage);
        } finally {
            if (imageOut != null) {
                try {
                    imageOut.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            iw.dispose();
        }
    }

    public void printForm(Component myPicture, String Logbook, boolean LogbookFlag, BufferedImage image) throws PrinterException, IOException {

        this.myPicture = myPicture;
        this.Logbook = Logbook;
        this.LogbookFlag = LogbookFlag;
        myImage = image;
        // A fresh page record per call, so print starts with no known pages.
        fph = new MstPrintAll.FilePrintHelper();

        if (!this.LogbookFlag) {
            // pjob.print calls print for each page until it returns NO_SUCH_PAGE.
            pjob.print();

        } else {
            //Schreiben des Bildes ins Logbuch
            printLogbook(myImage);

        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {

        int ret = Printable.PAGE_EXISTS;

        try {
            boolean drawPicture;

            // A page seen before is drawn and then clears myPicture; an unseen page is recorded
            // only while myPicture is set. If the job asks for page 0 twice, the first call
            // records and draws it, the second draws it and clears myPicture, and page 1 then gets
            // NO_SUCH_PAGE, so one page is printed.
            if (fph.knownPage(page)) {
                drawPicture = true;
            } else {
                long offset = 0;
                if (myPicture != null) {
                    offset = 0;
                    fph.createPage(page);
                    fph.setFileOffset(page, offset);
                } else {
                    ret = Printable.NO_SUCH_PAGE;
                }
                drawPicture = false;
            }

            if (ret == Printable.PAGE_EXISTS) {

                Graphics2D g2 = (Graphics2D) g;

                // Assumes equal margins on both sides: height 842 with imageable Y 36 gives 770.
                double PageHeight = pf.getHeight() - 2 * pf.getImageableY();
                double PageWidth = pf.getWidth() - 2 * pf.getImageableX();
                double PicHeight = myImage.getHeight();
                double PicWidth = myImage.getWidth();
                double ScaleHeight = PageHeight / PicHeight;
                double ScaleWidth = PageWidth / PicWidth;

                // Both scales become the smaller one to keep the aspect ratio: page 523x770 and
                // image 500x1000 give 1.046 and 0.77, so both become 0.77.
                if (ScaleHeight < ScaleWidth) {
                    ScaleWidth = ScaleHeight;
                }
                if (ScaleWidth < ScaleHeight) {
                    ScaleHeight = ScaleWidth;

                }

                // Translating before scaling keeps the margin offset in page units, not scaled
                // ones.
                g2.translate(pf.getImageableX(), pf.getImageableY());
                g2.scale(ScaleWidth, ScaleHeight);

                g2.drawImage(myImage, 0, 0, imo);
                g2.dispose();
                g2 = null;

                if (drawPicture) {
                    myPicture = null;
                }
            }
            return ret;
        } catch (Exception e) {
            // Any failure, such as a missing image, is rethrown as a PrinterException carrying
            // only its text.
            throw new PrinterException(e.toString());
        }
    }

    public MstPrintForm() {

        // Each instance gets its job here, and the print paths and the base class dialogs all use
        // it.
        pjob = PrinterJob.getPrinterJob();
    }

    public static JMenuItem getMenuPrintDefaultPrinter(final Component c) {

        final Component component = c;
        JMenuItem jMenuItemPrintDefault = new JMenuItem();
        jMenuItemPrintDefault.setText("Drucken Standarddrucker");
        jMenuItemPrintDefault.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new instance per click, so no state from one print carries into the next.
                MstPrintForm myPrinter = new MstPrintForm();
                myPrinter.printToDefaultPrinterWithoutDialog(component);
            }
        });

        return jMenuItemPrintDefault;
    }

    /**
     * Each call creates a new item and registers another observer. The static field keeps only the
     * latest item, and each observer updates its own item.
     */
    public static JMenuItem getMenuPrintDefaultLogbookPrinter(Component cmp, MaschineMgr mgr) {
        createMenuPrintDefaultLogbookPrinter(cmp, mgr);
        return menuPrintDefaultLogbookPrinter;
    }

    private static void createMenuPrintDefaultLogbookPrinter(final Component cmp, final MaschineMgr mgr) {

        final JMenuItem item = new JMenuItem();
        menuPrintDefaultLogbookPrinter = item;

        final Component component = cmp;

        mgr.registerIMaschineObserver(new IMaschineObserver() {

            public void onMaschineChange(Maschine neueMaschine) {
                // The name must not be null, since trim is called on it; a blank name disables the
                // item.
                logBuchName = neueMaschine.getLogBuchName();
                item.setText("Drucken " + logBuchName + " Logbuch");
                item.setEnabled(logBuchName.trim().length() != 0);
            }
        });

        menuPrintDefaultLogbookPrinter.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                MstPrintForm myPrinter = new MstPrintForm();
                // Reads the static name at click time, so it uses the latest machine change seen
                // by any registered observer.
                myPrinter.printToLogbookWithoutDialog(component, logBuchName);
            }
        });
    }
}
