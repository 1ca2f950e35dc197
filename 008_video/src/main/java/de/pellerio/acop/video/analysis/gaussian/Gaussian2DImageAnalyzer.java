/*
 * Fits a rotated two-dimensional Gaussian to one frame's pixel values and packs the result into a
 * Gaussian2DImage. doAnalysis optionally smooths the frame, builds column and row sums, estimates
 * start values from their moments inside the ROI, may narrow a very wide full-frame ROI to a
 * window around the spot, and hands that window to FittingUtilities.lmGauss2DR. A rejected or
 * failed fit is retried once from the previous frame's accepted parameters. Those parameters and
 * the reusable coordinate grids persist in the analyzer between calls, and clear() drops the seed
 * and remembered window. The parameter vector order is amplitude, x mean, x width, y mean, y
 * width, angle in radians, constant.
 */
package de.pellerio.acop.video.analysis.gaussian;

import de.pellerio.acop.video.analysis.AnalysisImage;
import de.pellerio.acop.video.analysis.AnalysisType;
import de.pellerio.acop.video.analysis.FittingUtilities;
import de.pellerio.acop.video.analysis.ImageAnalysisEngine;
import de.pellerio.acop.video.analysis.ImageAnalyzer;
import de.pellerio.acop.video.timageio.TBufferedImage;
import de.pellerio.tine.types.IMAGE;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Holds per-instance state across frames, and no call is synchronized, so one instance serves one
 * sequence of frames at a time.
 */
public class Gaussian2DImageAnalyzer extends ImageAnalyzer {

    /**
     * Last accepted fit in image coordinates, used as the retry seed when a fresh fit is rejected;
     * null means no seed is available.
     */
    private double[] previousStartValues = null;

    /**
     * Window-local column coordinates 0..nrW-1 for the fit, rebuilt only when the window changes;
     * y holds the row coordinates in the same way.
     */
    private double[] x = new double[1];

    private double[] y = new double[1];

    /**
     * Unit weights, one per fitted pixel, so every pixel counts equally in the fit.
     */
    private double[] weights = new double[1];

    /**
     * Fit window remembered for the change test. After clear() these are -1, so any window wider
     * or taller than nine pixels counts as changed.
     */
    private int prevNRH = -1;

    private int prevNRW = -1;

    private int prevNRX = -1;

    private int prevNRY = -1;

    /**
     * Drops the retry seed and the remembered window; x, y and weights are kept and rebuilt later
     * only if their sizes no longer match.
     */
    @Override
    public void clear() {
        previousStartValues = null;
        prevNRH = -1;
        prevNRW = -1;
        prevNRX = -1;
        prevNRY = -1;
    }

    @Override
    protected AnalysisImage doAnalysis(IMAGE newImage, double[] values, int iW, int iH, int rX, int rY, int rW, int rH,
            int r2X, int r2Y, int r2W, int r2H, int thresholdPointsCount, double threshold, boolean calculateThreshold, boolean performFit, boolean smoothing) {
        performFit = true;
        // Smoothed values replace the raw ones for everything below, and the image is rebuilt from
        // them so the stored result shows what was fitted.
        if (smoothing) {
            values = FittingUtilities.smooth(values, iW);
            BufferedImage bufferedImage = ImageAnalysisEngine.toBufferedImage(values, iW, newImage);
            newImage = TBufferedImage.toIMAGE(bufferedImage);
        }
        // Column sums (sideViewX) and row sums (sideViewY) cover the whole frame, not just the
        // ROI; pixels are row-major, indexed i + j*iW.
        double[] sideViewX = new double[iW];
        double[] sideViewY = new double[iH];
        double maxValue = -Double.MAX_VALUE;
        double minValue = Double.MAX_VALUE;
        // With no threshold every pixel counts in full; otherwise only pixels not below the
        // threshold count, by their excess. Example: threshold 10, a pixel of 25 adds 15 and a
        // pixel of 8 adds nothing.
        if (Double.isNaN(threshold)) {
            for (int i = 0; i < iW; i++) {
                for (int j = 0; j < iH; j++) {
                    double value = values[i + j * iW];
                    if (minValue > value) {
                        minValue = value;
                    }
                    if (maxValue < value) {
                        maxValue = value;
                    }
                    sideViewX[i] += value;
                    sideViewY[j] += value;
                }
            }
        } else {
            for (int i = 0; i < iW; i++) {
                for (int j = 0; j < iH; j++) {
                    double value = values[i + j * iW];
                    if (minValue > value) {
                        minValue = value;
                    }
                    if (!(value < threshold)) {
                        if (maxValue < value) {
                            maxValue = value;
                        }
                        sideViewX[i] += (value - threshold);
                        sideViewY[j] += (value - threshold);
                    }
                }
            }
        }
        // Negative pixels are zeroed only after the side views are built, so they still affect the
        // sums while the fit sees non-negative data.
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                values[i] = 0;
            }
        }

        // Only the ROI slices are scanned; element 0 of each result is used as the baseline
        // removed before taking moments.
        double[] xMinMax = findMinMax(Arrays.copyOfRange(sideViewX, rX, rX + rW), 0, rW);
        double[] yMinMax = findMinMax(Arrays.copyOfRange(sideViewY, rY, rY + rH), 0, rH);

        double xM = 0.0, yM = 0.0;
        double suma = 0.0;
        double xSTD = 0.0;
        double ySTD = 0.0;
        double constX = xMinMax[0];
        double constY = yMinMax[0];

        // Weighted first and second moments of the baseline-shifted column sums. Example: shifted
        // values 0, 2, 2 at p = 0, 1, 2 give suma 4, mean 6/4 = 1.5, second moment 10/4 = 2.5,
        // width sqrt(2.5 - 2.25) = 0.5.
        for (int p = 0; p < rW; ++p) {
            double shifted = sideViewX[p + rX] - constX;
            if (shifted < 0) {
                shifted = 0;
            }
            xM += p * shifted;
            xSTD += p * p * shifted;
            suma += shifted;
        }
        // If no column rises above the baseline, suma is 0 and the mean and width become NaN,
        // which then flow into the start values.
        xM /= suma;
        xSTD = Math.sqrt(xSTD / suma - xM * xM);
        // The moments are ROI-relative, so adding rX turns the mean into an image column; the row
        // block below does the same with rY.
        xM += rX;

        suma = 0.0;
        for (int p = 0; p < rH; ++p) {
            double shifted = sideViewY[p + rY] - constY;
            if (shifted < 0) {
                shifted = 0;
            }
            yM += p * shifted;
            ySTD += p * p * shifted;
            suma += shifted;
        }
        yM /= suma;
        ySTD = Math.sqrt(ySTD / suma - yM * yM);
        yM += rY;

        // Start vector: a fixed amplitude of 255, the moment means and widths, angle 0 and
        // constant 0.
        double[] startValues = {255, xM, xSTD, yM, ySTD, 0.0, 0};
        int nrW = rW;
        int nrH = rH;
        int nrX = rX;
        int nrY = rY;
        // An ROI wider than 500 pixels that spans the whole frame is cut to five widths centred on
        // the mean. Example: iW = rW = 640, mean 320, width 20 gives nrW 100 and nrX 270, clamped
        // to the frame edges.
        if (nrW > 500 && nrW == iW) {
            nrW = (int) (5.0 * startValues[2]);
            nrX = (int) (startValues[1] - 2.5 * startValues[2]);
            if (nrX < 0) {
                nrX = 0;
            }
            if (nrX + nrW > iW) {
                nrW = iW - nrX;
            }
        }
        if (nrH > 500 && nrH == iH) {
            nrH = (int) (5.0 * startValues[4]);
            nrY = (int) (startValues[3] - 2.5 * startValues[4]);
            if (nrY < 0) {
                nrY = 0;
            }
            if (nrY + nrH > iH) {
                nrH = iH - nrY;
            }
        }
        // The narrowed window may not exceed the ROI; if it does, the ROI itself is used.
        if (nrW > rW) {
            nrX = rX;
            nrW = rW;
        }
        if (nrH > rH) {
            nrY = rY;
            nrH = rH;
        }
        // The window counts as changed when any edge or size differs by more than 10 pixels from
        // the remembered prev values.
        boolean changeROI = Math.abs(nrW - prevNRW) > 10
                || Math.abs(nrH - prevNRH) > 10
                || Math.abs(nrX - prevNRX) > 10
                || Math.abs(nrY - prevNRY) > 10;
        // Copies the window out row by row into a compact array of nrW*nrH values, matching the
        // grids built below; a window equal to the full frame needs no copy.
        if (changeROI && (nrW != iW || nrH != iH)) {
            double[] newValues = new double[nrW * nrH];
            int m = 0;
            for (int j = nrY; j < nrY + nrH; j++) {
                for (int i = nrX; i < nrX + nrW; i++) {
                    newValues[m++] = values[j * iW + i];
                }
            }
            values = newValues;
        }
        // The fit works in window-local coordinates, so the start means are shifted into them here
        // and shifted back once fitting is done.
        startValues[1] -= nrX;
        startValues[3] -= nrY;
        if (performFit) {
            // Grids hold 0..n-1, so a rebuild is needed when the length no longer matches the
            // window.
            if (changeROI && (x.length != nrW || x[0] != nrX)) {
                x = new double[nrW];
                for (int i = 0; i < nrW; i++) {
                    x[i] = i;
                }
            }
            if (changeROI && (y.length != nrH || y[0] != nrY)) {
                y = new double[nrH];
                for (int i = 0; i < nrH; i++) {
                    y[i] = i;
                }
            }
            if (changeROI && weights.length != values.length) {
                weights = new double[values.length];
                Arrays.fill(weights, 1);
            }
            // Rejects implausible fits: amplitude above 400 or at most 1, means outside (1, iW) or
            // (1, iH), widths at most 1 or at least half the frame size, an angle outside its
            // fixed bounds, or a constant of 250 or more.
            Predicate<double[]> faultyResultTester = s -> ((s[0] > 400) || (s[0] <= 1) || (s[1] <= 1) || (s[1] >= iW) || (s[2] <= 1) || (s[2] >= iW / 2) || (s[3] <= 1) || (s[3] >= iH) || (s[4] <= 1) || (s[4] >= iH / 2) || s[5] <= -1.5707963367948965 || s[5] >= 1.5707963367948965 || s[6] >= 250);
            boolean fail = false;
            // A thrown exception is printed and treated as a failure, leaving the start vector in
            // place to be shifted back.
            try {
                startValues = FittingUtilities.lmGauss2DR(x, y, values, weights, startValues);
            } catch (Exception e) {
                System.out.println(e);
                fail = true;
            }

            // Means go back to image coordinates before the test, because the test compares them
            // with the frame size.
            startValues[1] += nrX;
            startValues[3] += nrY;

            // The retry starts from the previous frame's accepted fit, shifted into the current
            // window's coordinates.
            if (fail || faultyResultTester.test(startValues)) {
                fail = false;
                if (previousStartValues != null) {
                    startValues = previousStartValues;
                    startValues[1] -= nrX;
                    startValues[3] -= nrY;
                    try {
                        startValues = FittingUtilities.lmGauss2DR(x, y, values, weights, startValues);
                    } catch (Exception e) {
                        System.out.println(e);
                        fail = true;
                    }
                    startValues[1] += nrX;
                    startValues[3] += nrY;
                }
                // After the retry, or directly when there is no seed, the vector is tested again.
                // A rejected vector becomes all NaN and the seed is dropped.
                if (fail || faultyResultTester.test(startValues)) {
                    Arrays.fill(startValues, Double.NaN);
                    previousStartValues = null;
                } else {
                    // A clone is stored so that the width swap below cannot alter the seed.
                    previousStartValues = startValues.clone();
                }
            } else {
                previousStartValues = startValues.clone();
            }
        } else {
            Arrays.fill(startValues, Double.NaN);
            previousStartValues = null;
        }
        // The angle is folded into [-45, 45] degrees by swapping the widths, since turning by 90
        // degrees exchanges the axes. Example: -60 degrees with widths 8 and 3 becomes 30 degrees
        // with widths 3 and 8. A NaN angle passes through unchanged.
        double angle = startValues[5] * 180 / Math.PI;
        if (angle < -45) {
            double temp = startValues[2];
            startValues[2] = startValues[4];
            startValues[4] = temp;
            angle += 90;
        } else if (angle > 45) {
            double temp = startValues[2];
            startValues[2] = startValues[4];
            startValues[4] = temp;
            angle -= 90;
        }
        // The result keeps the original ROI and the full-frame side views; the means are image
        // coordinates, amplitude comes from slot 0 and constant from slot 6.
        Gaussian2DImage newAImage = new Gaussian2DImage(
                newImage, rX, rY, rW, rH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY,
                startValues[1], startValues[2],
                startValues[3], startValues[4],
                startValues[0], startValues[6], angle, thresholdPointsCount, calculateThreshold, performFit, smoothing);
        return newAImage;
    }

    @Override
    public AnalysisType getAnalysisType() {
        return AnalysisType.GAUSSIAN2D;
    }
}
