package de.pellerio.acop.print.logbook;

import de.pellerio.acop.about.ApplicationInfo;
import de.pellerio.mst.libs.framework.mstapp.mode.Maschine;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.SwingUtilities;

/**
 * Prints a component of an application: to the logbook printer of the machine that the context
 * names, to a printer the user chooses, or to the default printer. The page shows a header with the
 * application, the context and the time, and the component below it. The print runs on its own
 * thread and tells the {@link PrintCallback} when it ended.
 */
public class PrintUtilities {

    private final Component content;
    private final PrintCallback callback;
    private final boolean scaleToPage;

    /**
     * @param content the component to print
     * @param callback reports the end and the failures of a print
     * @param scaleToPage true to scale the component to the page; false to print it at its size,
     *            cut into as many pages as it needs
     */
    public PrintUtilities(Component content, PrintCallback callback, boolean scaleToPage) {
        this.content = content;
        this.callback = callback;
        this.scaleToPage = scaleToPage;
    }

    /**
     * Prints the component as it is painted at print time.
     * 
     * @see #print(PrinterType, String, boolean)
     */
    public void print(PrinterType type, String context) {
        print(type, context, false);
    }

    /**
     * Prints the component.
     * 
     * @param type where the printout goes
     * @param context the context the printout is about; for the logbook it selects the machine
     *            whose logbook name it is
     * @param snapshot true to print an image of the component taken now, false to paint it at print
     *            time
     */
    public void print(final PrinterType type, final String context, boolean snapshot) {
        final BufferedImage image = snapshot ? snapshot() : null;
        Thread t = new Thread(() -> {
            try {
                doPrint(type, context, image);
            } catch (PrinterException e) {
                callback.reportException(e, "Printing failed: " + (e.getMessage() != null ? e.getMessage() : e.getCause()));
            } catch (RuntimeException e) {
                callback.reportException(e, "Printing failed: " + e);
            } finally {
                SwingUtilities.invokeLater(() -> callback.finished());
            }
        }, "Print");
        t.setDaemon(true);
        t.start();
    }

    private void doPrint(PrinterType type, String context, BufferedImage image) throws PrinterException {
        ApplicationInfo info = callback.getApplicationInfo();
        String application = info == null ? "" : info.toString();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(application.isEmpty() ? "Printout" : application);
        job.setPrintable(new ContentPrintable(header(application, context), image));

        switch (type) {
        case LOGBOOK:
            Maschine maschine = findMaschine(context);
            LogbookFinder logbook = LogbookFinder.getLogbook(maschine);
            if (logbook == null || !logbook.isEnabled()) {
                throw new PrinterException("No logbook printer found for " + (context == null ? "this machine" : context));
            }
            job.setPrintService(logbook.getService());
            break;
        case CHOOSABLE:
            if (!job.printDialog()) {
                callback.log("Printing cancelled", 1);
                return;
            }
            break;
        default:
            PrintService service = PrintServiceLookup.lookupDefaultPrintService();
            if (service == null) {
                throw new PrinterException("No default printer");
            }
            job.setPrintService(service);
        }
        callback.log("Printing to " + job.getPrintService().getName(), 1);
        job.print();
        callback.log("Printed to " + job.getPrintService().getName(), 1);
    }

    /**
     * @return the machine whose logbook name is the context (case ignored), else the default machine
     */
    static Maschine findMaschine(String context) {
        if (context != null) {
            for (Maschine m : Maschine.values()) {
                if (!m.getLogBuchName().isEmpty() && m.getLogBuchName().equalsIgnoreCase(context.trim())) {
                    return m;
                }
            }
        }
        return Maschine.getDefaultMaschine();
    }

    private String header(String application, String context) {
        StringBuilder sb = new StringBuilder(application);
        if (context != null && !context.isEmpty()) {
            sb.append("   ").append(context);
        }
        sb.append("   ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
        return sb.toString().trim();
    }

    private BufferedImage snapshot() {
        BufferedImage image = new BufferedImage(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        content.printAll(g);
        g.dispose();
        return image;
    }

    class ContentPrintable implements Printable {

        private final String header;
        private BufferedImage image;

        ContentPrintable(String header, BufferedImage image) {
            this.header = header;
            this.image = image;
        }

        @Override
        public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
            Graphics2D g = (Graphics2D) graphics;
            if (image == null) {
                // Painted at print time into an image: borders such as EtchedBorder throw on the printer's flipped transform
                image = snapshot();
            }
            int headerHeight = g.getFontMetrics().getHeight() + 4;
            double pageWidth = pf.getImageableWidth();
            double pageHeight = pf.getImageableHeight() - headerHeight;
            int w = image.getWidth();
            int h = image.getHeight();
            double scale = scaleToPage ? Math.min(1.0, Math.min(pageWidth / Math.max(1, w), pageHeight / Math.max(1, h))) : Math.min(1.0, pageWidth / Math.max(1, w));
            int pages = scaleToPage ? 1 : (int) Math.ceil(h * scale / pageHeight);
            if (pageIndex >= Math.max(1, pages)) {
                return NO_SUCH_PAGE;
            }
            g.translate(pf.getImageableX(), pf.getImageableY());
            g.drawString(header, 0, g.getFontMetrics().getAscent());
            g.translate(0, headerHeight);
            g.clipRect(0, 0, (int) pageWidth, (int) pageHeight);
            g.translate(0, -pageIndex * pageHeight);
            g.scale(scale, scale);
            g.drawImage(image, 0, 0, null);
            return PAGE_EXISTS;
        }
    }
}
