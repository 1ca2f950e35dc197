package de.pellerio.acop.displayers;

import de.pellerio.acop.chart.Acop;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * The chart bean with the older interface: {@link Acop} plus drawing of float, int, short and byte
 * arrays, an x scale factor, an x shift for index traces, and printing.
 */
public class AcopChart extends Acop {

    private static final long serialVersionUID = 1L;

    public int draw(float[] y, float[] x) {
        return draw(toDouble(y), toDouble(x));
    }

    public int draw(float[] y, float[] x, boolean secondary) {
        return draw(toDouble(y), toDouble(x), secondary);
    }

    public int draw(int[] y, int[] x, boolean secondary) {
        return draw(toDouble(y), toDouble(x), secondary);
    }

    public int draw(short[] y, short[] x, boolean secondary) {
        return draw(toDouble(y), toDouble(x), secondary);
    }

    public int draw(byte[] y, byte[] x, boolean secondary) {
        return draw(toDouble(y), toDouble(x), secondary);
    }

    /**
     * Draws one bar (or point) per value with the labels under the x axis.
     */
    public int draw(float[] y, float[] x, Color[] colors, String[] labels) {
        return draw(toDouble(y), toDouble(x), colors, labels, 0, 0);
    }

    public void refreshScreen(float[] y, int handle) {
        refreshScreen(toDouble(y), handle);
    }

    public void refreshScreen(float[] y, int handle, float[] x) {
        refreshScreen(toDouble(y), handle, toDouble(x));
    }

    public void appendScreen(int[] y, int handle, double[] x) {
        appendScreen(toDouble(y), handle, x);
    }

    /**
     * Sets the factor by which the x values of the traces drawn from now on are multiplied.
     */
    public void setXScale(double scale) {
        xScale = scale;
    }

    /**
     * Sets the offset added to the positions of traces drawn without x values from now on.
     */
    public void setXShift(int shift) {
        xShift = shift;
    }

    /**
     * Prints the chart, scaled to the page, after the print dialog.
     */
    public void printScreen() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new Printable() {
            public int print(java.awt.Graphics g, PageFormat pf, int page) throws PrinterException {
                if (page > 0) {
                    return NO_SUCH_PAGE;
                }
                Graphics2D g2 = (Graphics2D) g;
                g2.translate(pf.getImageableX(), pf.getImageableY());
                double s = Math.min(pf.getImageableWidth() / Math.max(1, getWidth()), pf.getImageableHeight() / Math.max(1, getHeight()));
                g2.scale(s, s);
                paintChart(g2);
                return PAGE_EXISTS;
            }
        });
        try {
            if (job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            System.out.println("printScreen: " + e.getMessage());
        } catch (java.awt.HeadlessException e) {
            System.out.println("printScreen: no display");
        }
    }

    private static double[] toDouble(float[] a) {
        if (a == null) {
            return null;
        }
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }

    private static double[] toDouble(int[] a) {
        if (a == null) {
            return null;
        }
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }

    private static double[] toDouble(short[] a) {
        if (a == null) {
            return null;
        }
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }

    private static double[] toDouble(byte[] a) {
        if (a == null) {
            return null;
        }
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }
}
