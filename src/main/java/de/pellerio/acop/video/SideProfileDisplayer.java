/*
 * Plots a one-dimensional profile together with a Gaussian curve evaluated over a region of
 * interest, scaled to fill the panel either left to right or top to bottom. setData stores the
 * samples and fit parameters, and each repaint then draws the canvas, data curve, fit curve and
 * region boundaries, followed by a separate pair of selection lines given by setRoi in pixel
 * coordinates. canvasStart and canvasSize are shared by setCanvasSize and drawProfile. Unless
 * keepAspectRatio is true, drawProfile overwrites them with the full panel extent on every paint.
 * main runs a demo that feeds random noisy Gaussians from a worker thread through invokeLater.
 */
package de.pellerio.acop.video;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Displays a side profile which is displayed from left to right by default or from top to bottom. Can be reused for both
 * side profiles.
 * 
 */
public class SideProfileDisplayer extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * True puts samples along x with values growing upward; false puts samples down the y axis
     * with larger values nearer the left edge.
     */
    private boolean horizontalOrientation = true;

    private Color backgroundColor = Color.DARK_GRAY;
    private Color canvasColor = Color.BLACK;
    private Color roiColor = Color.BLUE;
    private Color roiSelectingColor = Color.YELLOW;
    private Color dataColor = Color.WHITE;
    private Color fitColor = Color.RED;

    /**
     * Stored by reference, not copied; null or NaN fit parameters mean nothing to draw.
     */
    private double[] profile = null;
    private double amplitude = Double.NaN;
    private double mean = Double.NaN;
    private double std = Double.NaN;
    private double constant = Double.NaN;
    private boolean keepAspectRatio = false;
    /**
     * Pixel offset along the sample axis of the first sample; with canvasSize it fixes where every
     * sample lands.
     */
    private double canvasStart = 0.0;
    private double canvasSize = 0.0;
    /**
     * Region of interest in sample indices, -1 while cleared.
     */
    private int roiStart = -1;
    private int roiLength = -1;

    /**
     * Selection line positions in panel pixels along the sample axis, not sample indices; NaN
     * hides them.
     */
    private double roi1 = Double.NaN;
    private double roi2 = Double.NaN;

    public SideProfileDisplayer(boolean horizontalOrientation) {
        this.horizontalOrientation = horizontalOrientation;
        setBackground(backgroundColor);
    }

    /**
     * Rejects a region that leaves the profile: with length 10, roiStart 8 and roiLength 3, the
     * sum 11 exceeds 10 and throws. A roiLength of 0 is accepted, and a null profile fails at
     * profile.length.
     */
    public void setData(double[] profile, double amplitude, double mean, double std, double constant, int roiStart,
            int roiLength) {
        int length = profile.length;
        if (roiStart < 0 || roiLength < 0 || roiStart + roiLength > length) {
            throw new IllegalStateException("Illegal region of interest!");
        }
        this.profile = profile;
        this.amplitude = amplitude;
        this.mean = mean;
        this.std = std;
        this.constant = constant;
        this.roiStart = roiStart;
        this.roiLength = roiLength;
        repaint();
    }

    /**
     * Also resets keepAspectRatio, so a caller that wants a fixed canvas must enable it again
     * after clearing.
     */
    public void clearData() {
        profile = null;
        amplitude = Double.NaN;
        mean = Double.NaN;
        std = Double.NaN;
        constant = Double.NaN;
        keepAspectRatio = false;
        canvasStart = 0.0;
        canvasSize = 0.0;
        roiStart = -1;
        roiLength = -1;
        roi1 = Double.NaN;
        roi2 = Double.NaN;
        repaint();
    }

    public void setRoi(double p1, double p2) {
        roi1 = p1;
        roi2 = p2;
        repaint();
    }

    public void setCanvasSize(double canvasSize, boolean repaint) {
        this.canvasSize = canvasSize;
        // Centres the canvas in the current panel size: with width 800 and canvasSize 600,
        // canvasStart is 100. It is not recomputed on resize, and drawProfile ignores it unless
        // keepAspectRatio is true.
        this.canvasStart = ((horizontalOrientation ? getWidth() : getHeight()) - canvasSize) / 2.0;
        if (repaint) {
            repaint();
        }
    }

    /**
     * Does not repaint; the new setting takes effect on the next paint.
     */
    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void clearRoi() {
        roi1 = Double.NaN;
        roi2 = Double.NaN;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the background first so earlier frames do not show through.
        super.paintComponent(g);
        drawProfile((Graphics2D) g);
        // Drawn after the profile so selection lines stay visible on top of the canvas.
        drawRoi((Graphics2D) g);
    }

    private void drawProfile(Graphics2D g) {
        if (profile == null || profile.length == 0) {
            return;
        }
        int length = profile.length;
        int i;
        Rectangle2D r;

        double[] gaussProfile = new double[roiLength];
        for (i = 0; i < roiLength; i++) {
            // Evaluated at absolute indices roiStart + i, so mean is in full-profile sample units:
            // with roiStart 50, the first fit value is at index 50.
            gaussProfile[i] = amplitude * Math.exp(-(roiStart + i - mean) * (roiStart + i - mean) / (2.0 * std * std))
                    + constant;
        }

        // Range covers both the data and the fit so neither curve is clipped.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (i = 0; i < length; i++) {
            if (profile[i] < min) {
                min = profile[i];
            }
            if (profile[i] > max) {
                max = profile[i];
            }
        }
        for (i = 0; i < roiLength; i++) {
            if (gaussProfile[i] < min) {
                min = gaussProfile[i];
            }
            if (gaussProfile[i] > max) {
                max = gaussProfile[i];
            }
        }

        if (max == min) {
            // A flat profile has no range; widen it so the curve sits in the middle of the panel.
            double half = Math.max(1.0, Math.abs(min));
            min -= half;
            max += half;
        }
        // Pixels per value unit across the value axis: a height of 600 with min 0 and max 200
        // gives 3.
        double coeff = (horizontalOrientation ? getHeight() : getWidth()) / (max - min);
        if (!keepAspectRatio) {
            // Spreads the samples over the whole panel, discarding any values from setCanvasSize.
            canvasSize = horizontalOrientation ? getWidth() : getHeight();
            canvasStart = 0;
        }
        // Spacing between samples: 401 samples over 800 pixels gives 2. A single sample gets 0, so
        // it sits at canvasStart.
        double delta = length > 1 ? canvasSize / (length - 1) : 0.0;

        GeneralPath dataPath = new GeneralPath();
        GeneralPath fitPath = new GeneralPath();
        if (horizontalOrientation) {
            for (i = 0; i < length; i++) {
                double x = canvasStart + i * delta;
                // Swing y grows downward, so min maps to the bottom edge and max to the top.
                double y = getHeight() - (profile[i] - min) * coeff;
                if (i == 0) {
                    dataPath.moveTo(x, y);
                } else {
                    dataPath.lineTo(x, y);
                }
            }
            for (i = 0; i < roiLength; i++) {
                // Offset by roiStart with the same spacing, so each fit point lines up with its
                // data sample.
                double x = canvasStart + (roiStart + i) * delta;
                double y = getHeight() - (gaussProfile[i] - min) * coeff;
                if (i == 0) {
                    fitPath.moveTo(x, y);
                } else {
                    fitPath.lineTo(x, y);
                }
            }
        } else {
            // The coordinates are swapped when drawing, so the sample axis becomes y and the value
            // axis is measured from the right edge.
            for (i = 0; i < length; i++) {
                double x = canvasStart + i * delta;
                double y = getWidth() - (profile[i] - min) * coeff;
                if (i == 0) {
                    dataPath.moveTo(y, x);
                } else {
                    dataPath.lineTo(y, x);
                }
            }
            for (i = 0; i < roiLength; i++) {
                double x = canvasStart + (roiStart + i) * delta;
                double y = getWidth() - (gaussProfile[i] - min) * coeff;
                if (i == 0) {
                    fitPath.moveTo(y, x);
                } else {
                    fitPath.lineTo(y, x);
                }
            }
        }

        double x1 = horizontalOrientation ? canvasStart : 0;
        double y1 = horizontalOrientation ? 0 : canvasStart;
        double x2 = horizontalOrientation ? canvasSize : getWidth();
        double y2 = horizontalOrientation ? getHeight() : canvasSize;
        // The third and fourth arguments are width and height, so the canvas spans canvasSize
        // along the sample axis and the full panel across it.
        r = new Rectangle2D.Double(x1, y1, x2, y2);
        // Filled before the curves are drawn so they are painted on top of it.
        g.setPaint(canvasColor);
        g.fill(r);

        g.setPaint(dataColor);
        g.draw(dataPath);

        g.setPaint(fitColor);
        g.draw(fitPath);

        // Boundary lines sit on the first and last samples of the region: canvasStart 0, delta 2,
        // roiStart 10 and roiLength 5 give 20 and 28.
        double p1 = canvasStart + roiStart * delta;
        double p2 = canvasStart + (roiStart + roiLength - 1) * delta;
        x1 = horizontalOrientation ? p1 : 0;
        y1 = horizontalOrientation ? 0 : p1;
        x2 = horizontalOrientation ? p1 : getWidth();
        y2 = horizontalOrientation ? getHeight() : p1;
        Line2D l1 = new Line2D.Double(x1, y1, x2, y2);

        x1 = horizontalOrientation ? p2 : 0;
        y1 = horizontalOrientation ? 0 : p2;
        x2 = horizontalOrientation ? p2 : getWidth();
        y2 = horizontalOrientation ? getHeight() : p2;
        Line2D l2 = new Line2D.Double(x1, y1, x2, y2);
        g.setPaint(roiColor);
        g.draw(l1);
        g.draw(l2);
    }

    private void drawRoi(Graphics2D g) {
        // Both positions are needed; clearRoi sets both to NaN.
        if (Double.isNaN(roi1) || Double.isNaN(roi2)) {
            return;
        }
        double x1 = horizontalOrientation ? roi1 : 0;
        double y1 = horizontalOrientation ? 0 : roi1;
        double x2 = horizontalOrientation ? roi1 : getWidth();
        double y2 = horizontalOrientation ? getHeight() : roi1;
        Line2D l1 = new Line2D.Double(x1, y1, x2, y2);
        x1 = horizontalOrientation ? roi2 : 0;
        y1 = horizontalOrientation ? 0 : roi2;
        x2 = horizontalOrientation ? roi2 : getWidth();
        y2 = horizontalOrientation ? getHeight() : roi2;
        Line2D l2 = new Line2D.Double(x1, y1, x2, y2);
        g.setPaint(roiSelectingColor);
        g.draw(l1);
        g.draw(l2);
    }

    /**
     * Demo that opens a horizontal displayer and pushes a new random profile every two seconds,
     * 100 times.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Test SideProfileDisplayer");
        frame.setSize(new Dimension(800, 600));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final SideProfileDisplayer displayer = new SideProfileDisplayer(true);

        frame.setContentPane(displayer);
        frame.setVisible(true);

        new Thread(new Runnable() {
            public void run() {
                try {
                    double[] prof;
                    double amplitude, mean, std, constant;
                    int roiLength, roiStart;
                    for (int n = 0; n < 100; n++) {
                        Thread.sleep(2000);
                        // The length ranges from 0 to 999. An empty profile passes setData, since
                        // both region values are then 0, and drawProfile returns early.
                        prof = new double[(int) (1000.0 * Math.random())];
                        roiStart = (int) (Math.random() * prof.length);
                        roiLength = (int) (Math.random() * (prof.length - roiStart));
                        amplitude = 100.0 * Math.random();
                        mean = 1.2 * prof.length * Math.random();
                        std = 2 * prof.length * Math.random();
                        constant = 2.0 * Math.random();
                        for (int i = 0; i < prof.length; i++) {
                            prof[i] = amplitude * Math.exp(-(i - mean) * (i - mean) / (2.0 * std * std)) + constant
                                    + 0.1 * (amplitude) * (Math.random() - 0.5);
                        }
                        // Final copies let the anonymous Runnable capture this iteration's values.
                        final double[] fProf = prof;
                        final double fAmplitude = amplitude, fMean = mean, fStd = std, fConstant = constant;
                        final int fRoiStart = roiStart, fRoiLength = roiLength;
                        // Hands the update to the event dispatch thread, where Swing components
                        // are meant to be changed.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                displayer.setData(fProf, fAmplitude, fMean, fStd, fConstant, fRoiStart, fRoiLength);
                            }
                        });
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }).start();
    }

}
