package de.pellerio.acop.video.analysis.interferometer;

import de.pellerio.acop.video.analysis.AnalysisImage;
import de.pellerio.acop.video.analysis.AnalysisType;
import de.pellerio.acop.video.analysis.FittingUtilities;
import de.pellerio.acop.video.analysis.ImageAnalysisEngine;
import de.pellerio.acop.video.analysis.ImageAnalyzer;
import de.pellerio.acop.video.timageio.TBufferedImage;
import de.pellerio.tine.types.IMAGE;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.apache.commons.math.analysis.MultivariateRealFunction;

/**
 * ImageAnalyzer implementation for interferometer images.
 *
 */
public class InterferometerImageAnalyzer extends ImageAnalyzer {

    
    /**
     * Defines the type of interferometer to analyze. <br>
    * The VERTICAL, HORIZONTAL, and BOTH types are analyzed with trigonometric functions, while 
     * BESSEL, BESSEL_HORIZONTAL and BESSEL_VERTICAL types are analyzed with bessel and trigonometric functions.
     */
    public enum Type {

        /**
         * A horizontal interferometer, or a vertical interferograph. Analyze with trigonometric functions.
         */
        HORIZONTAL,
        /**
         * A vertical interferometer, or a horizontal interferograph. Analyze with trigonometric functions.
         */
        VERTICAL,
        /**
         * A double sided interferometer/interferograph. This analysis is performed on both axes. 
         * Analyze with trigonometric functions.
         */
        BOTH,
        /**
         * Same as BOTH (double sided interferometer/interferograph), but using bessel and trigonometric functions.
         */
        BESSEL,
        /**
         * Same as HORIZONTAL (horizontal interferometer, or a vertical interferograph),
         * but using bessel and trigonometric functions.
         */
        BESSEL_HORIZONTAL,
        /**
         * Same as VERTICAL (vertical interferometer, or a horizontal interferograph),
         * but using bessel and trigonometric functions.
         */
        BESSEL_VERTICAL
    };

    /**
     * Private class defined for structuring the returned values of the fitting.
     */
    private static class FitResult {

        /**
         * The result of the fit.
         */
        public double[] data;
        /**
         * Whether or not to keep this result as the previous attempt for next analysis.
         */
        public boolean keepResult = true;
        /**
         * Whether the result is valid.
         * <p>
         * When this is checked by one of the program's thresholds, this will be false even if the result is valid.
         */
        public boolean isValid = true;

        FitResult(double[] data, boolean keepResult) {
            this.data = data;
            this.keepResult = keepResult;
        }

        FitResult(double[] data) {
            this.data = data;
        }

        /**
         * Leaves data null and keepResult true.
         */
        FitResult(boolean valid) {
            this.isValid = valid;
        }
    }

    /**
     * The default valued fitting result, composed of NaN.
     */
    private static double[] NAN_ARRAY = new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    /**
     * Warm start for X-profile fits; the next field holds the one for Y-profile fits.
     */
    private double[] previousStartValuesIf = null;
    private double[] previousStartValuesIf2 = null;

    /**
     * Costs closer than this count as the same minimum.
     */
    private static final double DELTA = 0.05;
    /**
     * Acceptance bound for fit costs. It lives across calls and frames: a warm start cheaper than
     * the baseline resets it to the baseline, and converging attempts raise it by the baseline.
     */
    private double currentCostMin = 1;

    private final InterferometerImageAnalyzer.Type interferometerType;
    private final boolean useBesselFunction;

    //data members for stacking consecutive images:
    private int imagesInRotation = 0;   //changes with image size change
    private int numOfImages;
    private ImageDataWrapper[] images;  //c'tor (updated when image size changes, also)
    private double[] newImageValues; //the recreated image data (canvas)
    private BufferedImage newBufferedImage;
    /**
     * Counts frames since the last reset; the slot used is this count modulo imagesInRotation.
     */
    private int lastImageIndex = 0;
    private int oldImageWidth = 0;
    private int oldImageHeight = 0;
    private int oldImageFormat = 0;
    /**
     * Half-width of the search window around the axis maxima.
     */
    private static final int OPTIMIZATION_BAND = 10;

    /**
     * Private class holding the data of a single image together with the location of its maximum.
     * <p>
     * The stackImages function adds the image, aligned on that maximum, to a stacked image.
     */
    private class ImageDataWrapper {

        double[] values;
        int width;
        int height;
        int centerX;
        int centerY;
        private final boolean optimize;

        /**
         * Holds the data of a single image.
         *
         * @param values the image values
         * @param width the image width
         * @param height the image height
         * @param optimize whether to optimize the location of the center of the image. This should be true, unless the
         * image mustn't/wont be changed.
         */
        ImageDataWrapper(double[] values, int width, int height, boolean optimize) {
            this.values = values;
            this.width = width;
            this.height = height;
            this.optimize = optimize;
            calculateImageCenter();
        }

        /**
         * Finds the location of the maximum for each of the axes.
         */
        private void calculateImageCenter() {
            //find maximum vertical and horizontal (ie find the center location):
            double maxHorisontalValue = -Double.MAX_VALUE;
            double maxVerticalValue = -Double.MAX_VALUE;
            int maxHorisontalIndex = 0;
            int maxVerticalIndex = 0;

            //create both axis from the image data:
            double[] horisontalAxis = new double[this.width];
            double[] verticalAxis = new double[this.height];
            // Column sums go to horisontalAxis and row sums to verticalAxis. values must hold
            // exactly width * height entries, or the row index runs past verticalAxis.
            for (int i = this.values.length - 1; i > -1; i--) {
                horisontalAxis[i % this.width] += this.values[i];
                verticalAxis[i / this.width] += this.values[i];
            }

            //find the image maxima for both axes:
            for (int i = this.width - 1; i > -1; i--) {
                // Scanning downward with a strict comparison keeps the highest index on ties.
                if (horisontalAxis[i] > maxHorisontalValue) {
                    maxHorisontalValue = horisontalAxis[i];
                    maxHorisontalIndex = i;
                }
            }
            for (int i = this.height - 1; i > -1; i--) {
                if (verticalAxis[i] > maxVerticalValue) {
                    maxVerticalValue = verticalAxis[i];
                    maxVerticalIndex = i;
                }
            }

            //search the brightest pixel in the neighbourhood of the axes maxima:
            if (optimize) {
                // Window of up to 20 rows and columns around the axis maxima, with the end
                // exclusive. For example maximum 635 in width 640 gives columns 625 to 639.
                int hStart = Math.max(maxHorisontalIndex - OPTIMIZATION_BAND, 0);
                int hEnd = Math.min(maxHorisontalIndex + OPTIMIZATION_BAND, this.width);
                int vStart = Math.max(maxVerticalIndex - OPTIMIZATION_BAND, 0);
                int vEnd = Math.min(maxVerticalIndex + OPTIMIZATION_BAND, this.height);

                maxHorisontalValue = -Double.MAX_VALUE;
                maxHorisontalIndex = 0;
                maxVerticalIndex = 0;

                // Row-major scan with a strict comparison, so ties keep the first pixel (lowest
                // row, then lowest column). Without optimize the center is only the row and column
                // sum maxima.
                for (int i = vStart; i < vEnd; i++) {
                    for (int j = hStart; j < hEnd; j++) {
                        if (this.values[i * this.width + j] > maxHorisontalValue) {
                            maxHorisontalValue = this.values[i * this.width + j];
                            maxHorisontalIndex = j;
                            maxVerticalIndex = i;
                        }
                    }
                }
            }

            this.centerX = maxHorisontalIndex;
            this.centerY = maxVerticalIndex;
        }

        /**
         * Add the image to the given stacked image, shifted so that its center lies at (x, y).
         */
        void stackImages(int x, int y, double[] newImageValues) {
            // Destination pixel (j, i) reads source (j - offsetX, i - offsetY), clamped to the
            // edge. So shifted-in borders repeat the edge pixel instead of adding zero. For
            // example centerX 100 and x 102 give offsetX 2, so destination column 102 reads source
            // column 100.
            final int offsetX = x - centerX;
            final int offsetY = y - centerY;

            int xCoord = 0;
            int yCoord = 0;
            //do the stacking:
            for (int i = 0; i < this.height; i++) {
                for (int j = 0; j < this.width; j++) {
                    if (i - offsetY < 0) {
                        yCoord = 0;
                    } else if (i - offsetY >= this.height) {
                        yCoord = this.height - 1;
                    } else {
                        yCoord = i - offsetY;
                    }

                    if (j - offsetX < 0) {
                        xCoord = 0;
                    } else if (j - offsetX >= this.width) {
                        xCoord = this.width - 1;
                    } else {
                        xCoord = j - offsetX;
                    }

                    // Indexes the destination with this frame's width. This relies on all frames
                    // in the rotation sharing the canvas size, which doAnalysis enforces by
                    // resetting on any size or format change.
                    newImageValues[i * width + j] += this.values[yCoord * this.width + xCoord];
                }
            }
        }
    }

    /**
     * Calculates a new stacked image (overlay past images on the current one).
     */
    private double[] calculateStackedImage() {
        int x = 0;
        int y = 0;

        //calculate center of center... for maximum alignement of all loaded images:
        for (int i = 0; i < this.imagesInRotation; i++) {
            x += getImageFromRotation(i).centerX;
            y += getImageFromRotation(i).centerY;
        }
        // Integer division truncates; for example centers 10, 11, 11 give 32 / 3 = 10.
        // imagesInRotation is at least 1 here because a frame is always added first.
        x /= this.imagesInRotation;
        y /= this.imagesInRotation;

        // The canvas is reused across frames and accumulated with +=, so it must be cleared first.
        Arrays.fill(this.newImageValues, 0);

        //stack:
        for (int i = 0; i < this.imagesInRotation; i++) {
            getImageFromRotation(i).stackImages(x, y, newImageValues);
        }

        //average:
        for (int i = 0; i < this.newImageValues.length; i++) {
            // Divide by the frame count so the stack has the same scale as a single frame.
            this.newImageValues[i] /= this.imagesInRotation;
        }

        // The shared canvas is returned, and the next stacked frame overwrites it.
        return this.newImageValues;
    }

    private ImageDataWrapper getImageFromRotation(int index) {
        // Slot order does not matter for the averaged result.
        return images[(this.lastImageIndex + index) % this.imagesInRotation];
    }

    /**
     * Add a new image into the data structure.
     * <p>
     * Only stores a given maximum number of images. This count is defined by the {@link #numOfImages numOfImages} 
     * data member, which get updates with {@link #setNumOfImages(int) this method}.
     */
    private void addImageToRotation(double[] values, int width, int height) {
        if (this.imagesInRotation < this.numOfImages) {
            this.imagesInRotation++;
        }

        // Ring buffer. Slots fill until numOfImages, then the oldest is overwritten. With 5 images
        // the sixth frame goes to slot 0.
        this.images[this.lastImageIndex % this.imagesInRotation] = new ImageDataWrapper(values, width, height, true);
        this.lastImageIndex++;
    }

    /**
     * Being used to set the amount of images being analyzed for each single supposed image. <br>
     * If not explicit set (by this method), the default value is 5.
     */
    public void setNumOfImages(int newNumber) {
        // Values below 1 become 1, which turns stacking off in doAnalysis.
        if (newNumber < 1) {
            newNumber = 1;
        }

        this.numOfImages = newNumber;
        // Changing the count discards all stored frames.
        resetImagesRotation();
    }
    
    /**
     * Resets the image rotation, by creating a new data structure for storing the images.
     */
    private void resetImagesRotation() {
        this.images = new ImageDataWrapper[this.numOfImages];
        this.imagesInRotation = 0;
        this.lastImageIndex = 0;
    }

    /**
     * Returns the amount of images being analyzed for each single supposed image.
     */
    public int getNumOfImages() {
        return this.numOfImages;
    }

    /**
     * @deprecated Use {@link #InterferometerImageAnalyzer(de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type)
     * }
     */
    @Deprecated
    public InterferometerImageAnalyzer(boolean verticalInterferometer) {
        this(verticalInterferometer ? InterferometerImageAnalyzer.Type.VERTICAL : InterferometerImageAnalyzer.Type.HORIZONTAL);
    }

    /**
     * Creates an instance of interferometer image analyzer.
     *
     * @param type the type of analysis to be performed
     */
    public InterferometerImageAnalyzer(InterferometerImageAnalyzer.Type type) {
        super();
        interferometerType = type;
        this.useBesselFunction = interferometerType == InterferometerImageAnalyzer.Type.BESSEL_HORIZONTAL
                || interferometerType == InterferometerImageAnalyzer.Type.BESSEL_VERTICAL
                || interferometerType == InterferometerImageAnalyzer.Type.BESSEL;

        // Also allocates the ring buffer, which doAnalysis needs before the first stacked frame.
        setNumOfImages(5);
    }

    @Override
    public void clear() {
        // Only the fit start values are reset; stored frames stay.
        this.previousStartValuesIf = null;
        this.previousStartValuesIf2 = null;
    }

    /**
     * Performs the analysis of the image, after having arranged the data.
     */
    @Override
    protected AnalysisImage doAnalysis(IMAGE newImage, double[] values, int iW, int iH, int rX, int rY, int rW, int rH, int r2X, int r2Y, int r2W, int r2H, int thresholdPointsCount, double threshold, boolean calculateThreshold, boolean performFit, boolean smoothing) {
        double[] newValues;
        IMAGE correctedImage;
        //stack images if needed:
        if (numOfImages == 1) {
            // A single image bypasses stacking, and the incoming arrays are used as they are.
            newValues = values;
            correctedImage = newImage;
        } else {
            // The old size fields start at 0, so the first stacked frame always allocates the
            // canvas and clears the rotation. Without this the canvas would be null.
            if (this.oldImageWidth != iW || this.oldImageHeight != iH || this.oldImageFormat != newImage.getFrameHeader().imageFormat) {
                this.newImageValues = new double[values.length];
                oldImageWidth = iW;
                oldImageHeight = iH;
                oldImageFormat = newImage.getFrameHeader().imageFormat;
                resetImagesRotation();
            }

            addImageToRotation(values, iW, iH);
            newValues = calculateStackedImage();
            newBufferedImage = ImageAnalysisEngine.toBufferedImage(newValues, iW, newImage);
            correctedImage = TBufferedImage.toIMAGE(newBufferedImage);
            // Keeps the current frame's number on the rebuilt image.
            correctedImage.getFrameHeader().frameNumber = newImage.getFrameHeader().frameNumber;
        }

        //do the analysis:
        AnalysisImage image = null;
        // Every Type value is covered, so image is non-null for a non-null type.
        if (interferometerType == InterferometerImageAnalyzer.Type.VERTICAL 
                || interferometerType == InterferometerImageAnalyzer.Type.BESSEL_VERTICAL) {
            image = verticalAnalysis(correctedImage, newValues, iW, iH, rX, rY, rW, rH, r2X, r2Y, r2W, r2H,
                    thresholdPointsCount, threshold, calculateThreshold, performFit, smoothing);
        } else if (interferometerType == InterferometerImageAnalyzer.Type.HORIZONTAL
                || interferometerType == InterferometerImageAnalyzer.Type.BESSEL_HORIZONTAL) {
            image = horizontalAnalysis(correctedImage, newValues, iW, iH, rX, rY, rW, rH, r2X, r2Y, r2W, r2H,
                    thresholdPointsCount, threshold, calculateThreshold, performFit, smoothing);
        } else if (interferometerType == InterferometerImageAnalyzer.Type.BOTH
                || interferometerType == InterferometerImageAnalyzer.Type.BESSEL) {
            image = doubleSidedAnalysis(correctedImage, newValues, iW, iH, rX, rY, rW, rH, r2X, r2Y, r2W, r2H,
                    thresholdPointsCount, threshold, calculateThreshold, performFit, smoothing);
        }

        return image;
    }
    private static double COST_LIMIT = 1e-6;

    /**
     * Try to fit the side view of the interferometer image to the appropriate fitting function.
     */
    private FitResult tryFit(final double[] sideView, final double[] previousStartValues, boolean bessel) throws Exception {
        // Attempts run in a fixed order: two warm starts from the previous result when one exists,
        // then several fresh starts. The first accepted attempt returns. Every rejected path
        // returns an invalid result whose keepResult is still true and whose data is null, so the
        // caller drops its stored start values.
        final int l = sideView.length;
        double[] steps = new double[l];
        double[] weights = new double[l];
        for (int i = 0; i < l; i++) {
            steps[i] = i;
            weights[i] = 1;
        }

        double[] startValues;
        double[] cost = new double[6];
        MultivariateRealFunction costFunction;

        if (bessel) {
            costFunction = new FittingUtilities.InterferometerCostFunctionBessel(steps, sideView);
        } else {
            costFunction = new FittingUtilities.InterferometerCostFunctionTrigonometric(steps, sideView);
        }

        double d = 0;
        for (int i = 0; i < sideView.length; i++) {
            d += sideView[i];
        }

        // Baseline cost from the profile's own level, sqrt(sum / (2 * length)). For example 100
        // points summing to 20000 give sqrt(100) = 10. Attempt costs are sqrt(cost / length) so
        // they are on a comparable per-point scale.
        double costMin = Math.sqrt(d / (2 * l));

        if (previousStartValues != null) {
            try {
                startValues = FittingUtilities.lmInterferometer(false, steps, sideView, weights, previousStartValues, bessel);
                cost[0] = Math.sqrt(costFunction.value(startValues) / (l));

                // A cost below COST_LIMIT counts as a degenerate fit and is rejected, not taken as
                // a perfect match.
                if (cost[0] < COST_LIMIT) {
                    return new FitResult(false);
                }

                if (cost[0] < costMin) {
                    this.currentCostMin = costMin;
                }
                if (cost[0] < currentCostMin && !isResultInvalid(startValues)) {
                    if (hasSmallValue(startValues)) {
                        return new FitResult(false);
                    }
                    return new FitResult(startValues);
                }
            } catch (Exception e) {
            }
            // A failing attempt leaves its cost entry at 0 and falls through to the next attempt.
            try {
                startValues = FittingUtilities.lmInterferometer(true, steps, sideView, weights, previousStartValues, bessel);
                cost[1] = Math.sqrt(costFunction.value(startValues) / (l));

                if (cost[1] < COST_LIMIT) {
                    return new FitResult(false);
                }

                if (cost[1] < costMin) {
                    this.currentCostMin = costMin;
                }
                if (cost[1] < currentCostMin && !isResultInvalid(startValues)) {
                    if (hasSmallValue(startValues)) {
                        return new FitResult(false);
                    }
                    return new FitResult(startValues);
                }
            } catch (Exception e) {
            }

            // Two attempts ending within DELTA of each other are taken as converging to the same
            // minimum, so the bound is loosened by one baseline for later attempts and frames.
            if (cost[0] != 0 && cost[1] != 0 && Math.abs(cost[1] - cost[0]) < DELTA) {
                currentCostMin += costMin;
            }
        }

        double[] freshStart = getStartValues(sideView, true);
        try {
            startValues = FittingUtilities.lmInterferometer(false, steps, sideView, weights, freshStart, bessel);
            cost[2] = Math.sqrt(costFunction.value(startValues) / (l));
            if (cost[2] < currentCostMin && !isResultInvalid(startValues)) {
                if (hasSmallValue(startValues) || cost[2] < COST_LIMIT) {
                    return new FitResult(false);
                }
                // A fresh-start result is kept only when there was no warm start. After a failed
                // warm start the stored values are cleared, and the next frame starts fresh again.
                return new FitResult(startValues, previousStartValues == null);
            }
        } catch (Exception e) {
        }

        startValues = getStartValues(sideView, false);
        try {
            startValues = FittingUtilities.lmInterferometer(false, steps, sideView, weights, startValues, bessel);
            cost[3] = Math.sqrt(costFunction.value(startValues) / (l));
            if (Math.abs(cost[3] - cost[2]) < DELTA) {
                currentCostMin += costMin;
            }
            if (cost[3] < currentCostMin && !isResultInvalid(startValues)) {
                if (hasSmallValue(startValues) || cost[3] < COST_LIMIT) {
                    return new FitResult(false);
                }
                return new FitResult(startValues, previousStartValues == null);
            }
        } catch (Exception e) {
        }

        startValues = freshStart;
        try {
            startValues = FittingUtilities.lmInterferometer(true, steps, sideView, weights, freshStart, bessel);
            cost[3] = Math.sqrt(costFunction.value(startValues) / (l));
            if (cost[3] < currentCostMin && !isResultInvalid(startValues)) {
                if (hasSmallValue(startValues) || cost[3] < COST_LIMIT) {
                    return new FitResult(false);
                }
                // Results from the later attempts are never kept as start values.
                return new FitResult(startValues, false);
            }
        } catch (Exception e) {
        }

        startValues = freshStart;
        try {
            startValues = FittingUtilities.lmInterferometer(true, steps, sideView, weights, freshStart, bessel);
            cost[4] = Math.sqrt(costFunction.value(startValues) / (l));
            if (Math.abs(cost[4] - cost[3]) < DELTA) {
                currentCostMin += costMin;
            }
            if (cost[4] < currentCostMin && !isResultInvalid(startValues)) {
                if (hasSmallValue(startValues) || cost[4] < COST_LIMIT) {
                    return new FitResult(false);
                }
                return new FitResult(startValues, false);
            }
        } catch (Exception e) {
        }

        freshStart = getStartValues(sideView, true);
        try {
            startValues = FittingUtilities.lmInterferometer(false, steps, sideView, weights, freshStart, bessel);
            cost[4] = Math.sqrt(costFunction.value(startValues) / (l));
            if (cost[4] < currentCostMin && !isResultInvalid(startValues)) {
                if (hasSmallValue(startValues) || cost[4] < COST_LIMIT) {
                    return new FitResult(false);
                }
                return new FitResult(startValues, false);
            }
        } catch (Exception e) {
        }

        freshStart = getStartValues(sideView, true);
        try {
            startValues = FittingUtilities.lmInterferometer(true, steps, sideView, weights, freshStart, bessel);
            cost[5] = Math.sqrt(costFunction.value(startValues) / (l));
            if (cost[5] < currentCostMin && !isResultInvalid(startValues)) {
                if (hasSmallValue(startValues) || cost[5] < COST_LIMIT) {
                    return new FitResult(false);
                }
                return new FitResult(startValues, false);
            }
        } catch (Exception e) {
        }

        if (Math.abs(cost[5] - cost[4]) < DELTA) {
            this.currentCostMin += costMin;
        }

        // Every attempt was rejected or threw.
        return new FitResult(false);
    }

    /**
     * Vertical interferometer image analysis. Performed when either:
     * {@link de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type.VERTICAL InterferometerImageAnalyzer.Type.VERTICAL}
     * or
     * {@link de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type.BESSEL_VERTICAL InterferometerImageAnalyzer.Type.BESSEL_VERTICAL}
     * have been chosen as a type field.
     * The horizontal ROI settings are replaced by a band around the image maximum.
     */
    private AnalysisImage verticalAnalysis(IMAGE newImage, double[] values, int iW, int iH, int rX, int rY, int rW, int rH, int r2X, int r2Y, int r2W, int r2H, int thresholdPointsCount, double threshold, boolean calculateThreshold, boolean performFit, boolean smoothing) {
        double[] sideViewX = new double[iW];
        double[] sideViewY = new double[iH];

        int i;
        // A NaN threshold means no threshold. Otherwise pixels below it are skipped and the
        // threshold is subtracted. NaN pixels pass the negated comparison.
        if (Double.isNaN(threshold)) {
            for (int x = 0; x < iW; x++) {
                for (int j = 0; j < iH; j++) {
                    sideViewX[x] += values[x + (j * iW)];
                }
            }
        } else {
            for (i = 0; i < iW; i++) {
                for (int j = 0; j < iH; j++) {
                    final double value = values[i + (j * iW)];
                    if (!(value < threshold)) {
                        sideViewX[i] += value - threshold;
                    }
                }
            }
        }

        if (smoothing) {
            sideViewX = FittingUtilities.smooth(sideViewX);
        }

        ImageDataWrapper imageWrapper;
        // Clips the passed array in place, which is the stacking canvas when stacking. The
        // full-height X profile above is summed before clipping, while the band profile below uses
        // clipped values.
        try {   //clip negative values (loop ends at the array bound):
            i = 0;
            while (true) {
                if (values[i] < 0) {
                    values[i] = 0;
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) { }

        // No optimize here, so the center comes from the row and column sum maxima only.
        imageWrapper = new ImageDataWrapper(values, iW, iH, false);

        int xindex = imageWrapper.centerX;
        //reset ROI:
        rX = xindex - 5;
        // An 11-column band centered on the maximum column, for example 100 gives 95 to 105. A
        // start below 0 is moved to 1, and near the right edge the band shrinks symmetrically:
        // maximum at iW - 3 gives width 5.
        if (rX < 0) {
            rX = 1;
        }

        rW = 11;
        if (rX + rW > iW) {
            final int d = Math.min(5, iW - 1 - xindex);
            if (d < 0) {
                rX = xindex;
                rW = 0;
            } else {
                rX = xindex - d;
                rW = 2 * d + 1;
            }
        }

        // Sized by the caller's vertical ROI; rY + rH must not exceed iH or the copy below throws.
        double[] roiSideViewY = new double[rH];

        //Y average when using this mode:
        if (Double.isNaN(threshold)) {
            for (i = rX; i < rX + rW; i++) {
                for (int j = 0; j < iH; j++) {
                    sideViewY[j] += values[i + (j * iW)];
                }
            }
        } else {
            for (i = rX; i < rX + rW; i++) {
                for (int j = 0; j < iH; j++) {
                    final double value = values[i + (j * iW)];
                    if (!(value < threshold)) {
                        sideViewY[j] += value - threshold;
                    }
                }
            }
        }

        try {   //average (loop ends at the array bound):
            i = 0;
            while (true) {
                sideViewY[i] /= rW;
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException eY) { }

        if (smoothing) {
            sideViewY = FittingUtilities.smooth(sideViewY);
        }

        //copy section on which the ROI will be:
        System.arraycopy(sideViewY, rY, roiSideViewY, 0, rH);

        FitResult fit = new FitResult(false);
        if (performFit) {
            try {
                fit = tryFit(roiSideViewY, this.previousStartValuesIf2, useBesselFunction);
            } catch (Exception eFit) {
            }
            if (FittingUtilities.isNaN(fit.data)) {
                fit.data = NAN_ARRAY;
            }
        }

        // Invalid fits report NaN values.
        double[] startValuesY = fit.isValid ? fit.data : NAN_ARRAY;
        // Invalid results carry null data, so they clear the warm start for the next frame.
        this.previousStartValuesIf2 = fit.keepResult ? fit.data : null;

        // The last argument is true here and false in horizontalAnalysis.
        return useBesselFunction ? new SingleBesselIFMImage(newImage, rX, rY, rW, rH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY, startValuesY[0], startValuesY[1], startValuesY[2], startValuesY[3], startValuesY[4], startValuesY[5], startValuesY[6], thresholdPointsCount, calculateThreshold, performFit, smoothing, true) : new IFMImage(newImage, rX, rY, rW, rH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY, startValuesY[0], startValuesY[1], startValuesY[2], startValuesY[3], startValuesY[4], startValuesY[5], startValuesY[6], thresholdPointsCount, calculateThreshold, performFit, smoothing, true);
    }

    /**
     * Horizontal interferometer image analysis. Performed when either:
     * {@link de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type.HORIZONTAL InterferometerImageAnalyzer.Type.HORIZONTAL}
     * or
     * {@link de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type.BESSEL_HORIZONTAL InterferometerImageAnalyzer.Type.BESSEL_HORIZONTAL}
     * have been chosen as a type field.
     * The vertical ROI settings are replaced by a band around the image maximum.
     */
    private AnalysisImage horizontalAnalysis(IMAGE newImage, double[] values, int iW, int iH, int rX, int rY, int rW, int rH, int r2X, int r2Y, int r2W, int r2H, int thresholdPointsCount, double threshold, boolean calculateThreshold, boolean performFit, boolean smoothing) {
        double[] sideViewX = new double[iW];
        double[] sideViewY = new double[iH];
        int i;

        // Sums over the full width for the Y profile, with the same threshold rule as
        // verticalAnalysis.
        if (Double.isNaN(threshold)) {
            for (int x = 0; x < iW; x++) {
                for (int j = 0; j < iH; j++) {
                    sideViewY[j] += values[x + (j * iW)];
                }
            }
        } else {
            for (i = 0; i < iW; i++) {
                for (int j = 0; j < iH; j++) {
                    final double value = values[i + (j * iW)];
                    if (!(value < threshold)) {
                        sideViewY[j] += value - threshold;
                    }
                }
            }
        }

        if (smoothing) {
            sideViewY = FittingUtilities.smooth(sideViewY);
        }

        ImageDataWrapper imageWrapper;
        try {   //clip negative values (loop ends at the array bound):
            i = 0;
            while (true) {
                if (values[i] < 0) {
                    values[i] = 0;
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) { }

        imageWrapper = new ImageDataWrapper(values, iW, iH, false);

        // Same 11-row band rule as the column band in verticalAnalysis.
        int yindex = imageWrapper.centerY;
        //reset ROI:
        rY = yindex - 5;
        if (rY < 0) {
            rY = 1;
        }
        rH = 11;
        if (rY + rH > iH) {
            final int d = Math.min(5, (iH - 1) - yindex);
            if (d < 0) {
                rY = yindex;
                rH = 0;
            } else {
                rY = yindex - d;
                rH = 2 * d + 1;
            }
        }

        // Sized by the caller's horizontal ROI; rX + rW must not exceed iW.
        double[] roiSideViewX = new double[rW];

        //X average when using this mode:
        if (Double.isNaN(threshold)) {
            for (i = rY; i < rY + rH; i++) {
                for (int j = 0; j < iW; j++) {
                    sideViewX[j] = sideViewX[j] + values[(i * iW) + j];
                }
            }
        } else {
            for (i = rY; i < rY + rH; i++) {
                for (int j = 0; j < iW; j++) {
                    final double value = values[(i * iW) + j];
                    if (!(value < threshold)) {
                        sideViewX[j] += value - threshold;
                    }
                }
            }
        }

        try {   //average (loop ends at the array bound):
            i = 0;
            while (true) {
                sideViewX[i] /= rH;
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException eX) { }

        if (smoothing) {
            sideViewX = FittingUtilities.smooth(sideViewX);
        }

        //copy section on which the ROI will be:
        System.arraycopy(sideViewX, rX, roiSideViewX, 0, rW);

        FitResult fit = new FitResult(false);
        if (performFit) {
            try {
                fit = tryFit(roiSideViewX, this.previousStartValuesIf, useBesselFunction);
            } catch (Exception eFit) {
            }
            if (FittingUtilities.isNaN(fit.data)) {
                fit.data = NAN_ARRAY;
            }
        }

        double[] startValuesX = fit.isValid ? fit.data : NAN_ARRAY;
        // The X-axis fits of horizontalAnalysis and doubleSidedAnalysis share this warm start.
        this.previousStartValuesIf = fit.keepResult ? fit.data : null;

        return useBesselFunction ? new SingleBesselIFMImage(newImage, rX, rY, rW, rH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY, startValuesX[0], startValuesX[1], startValuesX[2], startValuesX[3], startValuesX[4], startValuesX[5], startValuesX[6], thresholdPointsCount, calculateThreshold, performFit, smoothing, false) : new IFMImage(newImage, rX, rY, rW, rH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY, startValuesX[0], startValuesX[1], startValuesX[2], startValuesX[3], startValuesX[4], startValuesX[5], startValuesX[6], thresholdPointsCount, calculateThreshold, performFit, smoothing, false);
    }

    /**
     * Double sided interferometer image analysis. Performed when either:
     * {@link de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type.BOTH InterferometerImageAnalyzer.Type.BOTH}
     * or
     * {@link de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer.Type.BESSEL InterferometerImageAnalyzer.Type.BESSEL}
     * have been chosen as a type field.
     */
    private AnalysisImage doubleSidedAnalysis(IMAGE newImage, double[] values, int iW, int iH, int orgRX, int orgRY, int orgRW, int orgRH, int r2X, int r2Y, int r2W, int r2H, int thresholdPointsCount, double threshold, boolean calculateThreshold, boolean performFit, boolean smoothing) {
        double[] sideViewX = new double[iW];
        double[] sideViewY = new double[iH];

        // Values are not clipped here, so the center uses raw values.
        ImageDataWrapper imageWrapper = new ImageDataWrapper(values, iW, iH, false);

        int yindex = imageWrapper.centerY;

        int rW = orgRW;
        int rH = orgRH;
        int rX = orgRX;
        int rY = orgRY;

        int i;
        // Allocated from the caller's ROI before rW and rH are replaced by the band.
        double[] roiSideViewX = new double[rW];
        double[] roiSideViewY = new double[rH];

        //reset ROI:
        rY = yindex - 5;
        if (rY < 0) {
            rY = 1;
        }
        rH = 11;
        if (rY + rH > iH) {
            final int d = Math.min(5, (iH - 1) - yindex);
            if (d < 0) {
                rY = yindex;
                rH = 0;
            } else {
                rY = yindex - d;
                rH = 2 * d + 1;
            }
        }

        int xindex = imageWrapper.centerX;
        //reset ROI:
        rX = xindex - 5;
        if (rX < 0) {
            rX = 1;
        }
        rW = 11;
        if (rX + rW > iW) {
            final int d = Math.min(5, iW - 1 - xindex);
            if (d < 0) {
                rX = xindex;
                rW = 0;
            } else {
                rX = xindex - d;
                rW = 2 * d + 1;
            }
        }

        

        Arrays.fill(sideViewX, 0);
        Arrays.fill(sideViewY, 0);

        // The profiles are averaged over the band, but the fitted sections are cut from the
        // caller's ROI below.
        if (Double.isNaN(threshold)) {
            for (int y = rY; y < rY + rH; y++) {
                for (int j = 0; j < iW; j++) {
                    sideViewX[j] += values[y * iW + j];
                }
            }
        } else {
            for (i = rY; i < rY + rH; i++) {
                for (int j = 0; j < iW; j++) {
                    final double value = values[(i * iW) + j];
                    if (!(value < threshold)) {
                        sideViewX[j] += value - threshold;
                    }
                }
            }
        }

        try {   //average (loop ends at the array bound):
            i = 0;
            while (true) {
                sideViewX[i] /= rH;
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) { }

        if (Double.isNaN(threshold)) {
            for (i = rX; i < rX + rW; i++) {
                for (int j = 0; j < iH; j++) {
                    sideViewY[j] += values[i + (j * iW)];
                }
            }
        } else {
            for (i = rX; i < rX + rW; i++) {
                for (int j = 0; j < iH; j++) {
                    final double value = values[i + (j * iW)];
                    if (!(value < threshold)) {
                        sideViewY[j] += value - threshold;
                    }
                }
            }
        }

        try {   //average (loop ends at the array bound):
            i = 0;
            while (true) {
                sideViewY[i] /= rW;
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException eY) { }

        if (smoothing) {
            sideViewX = FittingUtilities.smooth(sideViewX);
            sideViewY = FittingUtilities.smooth(sideViewY);
        }

        // The caller's ROI must lie within the image, or these copies throw.
        System.arraycopy(sideViewX, orgRX, roiSideViewX, 0, orgRW);
        System.arraycopy(sideViewY, orgRY, roiSideViewY, 0, orgRH);

        FitResult fitX = new FitResult(false);
        FitResult fitY = new FitResult(false);
        if (performFit) {
            try {
                // X and Y use separate warm starts, the same fields used by the single-axis
                // analyses.
                fitX = tryFit(roiSideViewX, this.previousStartValuesIf, useBesselFunction);
            } catch (Exception eFitX) {
            }
            if (FittingUtilities.isNaN(fitX.data)) {
                fitX.data = NAN_ARRAY;
            }

            try {
                fitY = tryFit(roiSideViewY, this.previousStartValuesIf2, useBesselFunction);
            } catch (Exception eFitY) {
            }
            if (FittingUtilities.isNaN(fitY.data)) {
                fitY.data = NAN_ARRAY;
            }
        }

        double[] startValuesX = fitX.isValid ? fitX.data : NAN_ARRAY;
        // Unlike the single-axis analyses, a result is kept only if it is also valid.
        this.previousStartValuesIf = fitX.keepResult && fitX.isValid ? fitX.data : null;

        double[] startValuesY = fitY.isValid ? fitY.data : NAN_ARRAY;
        this.previousStartValuesIf2 = fitY.keepResult && fitY.isValid ? fitY.data : null;

        // Y parameters come before X parameters.
        return useBesselFunction ? new BesselIFMImage(newImage, orgRX, orgRY, orgRW, orgRH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY, startValuesY[0], startValuesY[1], startValuesY[2], startValuesY[3], startValuesY[4], startValuesY[5], startValuesY[6], startValuesX[0], startValuesX[1], startValuesX[2], startValuesX[3], startValuesX[4], startValuesX[5], startValuesX[6], thresholdPointsCount, calculateThreshold, performFit, smoothing) : new DIFMImage(newImage, orgRX, orgRY, orgRW, orgRH, r2X, r2Y, r2W, r2H, threshold, sideViewX, sideViewY, startValuesY[0], startValuesY[1], startValuesY[2], startValuesY[3], startValuesY[4], startValuesY[5], startValuesY[6], startValuesX[0], startValuesX[1], startValuesX[2], startValuesX[3], startValuesX[4], startValuesX[5], startValuesX[6], thresholdPointsCount, calculateThreshold, performFit, smoothing);
    }

    /**
     * Check if the fit array result is valid (sanity check).
     */
    private static boolean isResultInvalid(final double[] result) {
        // Mutates the array in place, and this runs before the magnitude checks. A negative entry
        // 4 is made positive and entry 6 is shifted by PI / entry 5. For example -0.5 and 0.1
        // become 0.5, with entry 6 raised by about 31.4. If entry 5 is 0 the shift is infinite and
        // the magnitude check below rejects it.
        if (result[4] < 0) {
            result[4] = -result[4];
            result[6] += Math.PI / result[5];
        }
        for (int i = 0; i < result.length; i++) {
            if (Math.abs(result[i]) > 1e7) {
                return true;
            }
        }
        // Needs at least seven entries. Entry 1 must lie in [0, 100000], entries 4 and 2 and 5 are
        // capped, and any magnitude above 1e7 rejects the result.
        return result[1] < 0 || result[1] > 100000 || result[4] > 100000 || result[2] > 1000 || result[5] > 1000;
    }

    /**
     * Checks whether any of the fitted values is (almost) zero.
     */
    private static boolean hasSmallValue(double[] result) {
        for (int i = 0; i < result.length; i++) {
            // Any parameter within 1e-20 of zero, including exactly zero, rejects the fit.
            if (Math.abs(result[i]) < 1e-20) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a default set of values for starting point which will be used in the two algorithms (fitting).
     */
    private static double[] getStartValues(double[] sideView, boolean randomize) {
        double[] yMinMax = findMinMax(sideView, 0, sideView.length);
        final double fr = getFrequency(sideView);
        // The background is at least a random value in [0, 3), so start values differ between
        // calls even without randomize. amp goes negative when that exceeds the maximum.
        final double bcg = Math.max(yMinMax[0], Math.random() * 3);
        final double amp = yMinMax[1] - bcg;
        double asin = 0.014;
        double psin = yMinMax[2];
        double vis = 0.9;
        double acos = fr;
        double pcos = 200;
        // Randomized starts: vis in [0.2, 0.95), asin in [0, 0.02), pcos in [100, 101).
        if (randomize) {
            vis = 0.2 + (Math.random() * 0.75);
            asin = Math.random() * 0.02;
            pcos = 100 + Math.random();
        }

        // This seven-entry layout is the parameter order read as entries 0 to 6 everywhere else.
        return new double[]{bcg, amp, asin, psin, vis, acos, pcos};
    }

    /**
     *  Returns frequency of input data set. <br>
     *  Used in algorithm which determine starting co-efficients for LM fitters.
     */
    private static double getFrequency(double[] y) {
        double[] f = null;
        //round the length up to the next power of two:
        int l = y.length - 1;
        // Rounds the length up to a power of two for the FFT: 300 becomes 512 and 256 stays 256.
        // The copy below zero-pads the tail.
        l |= l >> 1;
        l |= l >> 2;
        l |= l >> 4;
        l |= l >> 8;
        l |= l >> 16;
        l++;

        f = new double[l];
        System.arraycopy(y, 0, f, 0, y.length);

        // Rows 0 and 1 are combined as real and imaginary parts into magnitudes. Bins 7 to 9 are
        // read before the loop; a bin past the spectrum counts as 0.
        double[][] fft = FittingUtilities.FFT1D(new double[][]{f, new double[l]}, true);

        int index = 0;
        double max = 0;
        double tm1 = binMagnitude(fft, 7);
        double tp1 = binMagnitude(fft, 9);
        double t = binMagnitude(fft, 8);

        // Tracks three neighbouring magnitudes to find a local peak. Bins below 8 and from l/2
        // minus two up are not searched, as for real input the upper half mirrors the lower half.
        for (int i = 10; i < l / 2; i++) {
            if (t > max && t > tm1 && t > tp1) {
                max = t;
                index = i - 2;
            }
            tm1 = t;
            t = tp1;
            tp1 = Math.sqrt(fft[0][i] * fft[0][i] + fft[1][i] * fft[1][i]);
        }

        // Angular frequency per sample: bin 16 of 512 gives about 0.196. It returns 0 when no peak
        // was found.
        return index * 2 * Math.PI / l;
    }

    private static double binMagnitude(double[][] fft, int k) {
        if (k >= fft[0].length) {
            return 0.0;
        }
        return Math.sqrt(fft[0][k] * fft[0][k] + fft[1][k] * fft[1][k]);
    }

    @Override
    public AnalysisType getAnalysisType() {
        switch (interferometerType) {
            case BESSEL:
                return AnalysisType.INTERFEROMETER_BESSEL;
            case BESSEL_HORIZONTAL:
                return AnalysisType.INTERFEROMETER_BESSEL_H;
            case BESSEL_VERTICAL:
                return AnalysisType.INTERFEROMETER_BESSEL_V;
            case BOTH:
                return AnalysisType.INTERFEROMETER_BOTH;
            case HORIZONTAL:
                return AnalysisType.INTERFEROMETER_H;
            case VERTICAL:
                return AnalysisType.INTERFEROMETER_V;
            // Unreachable for the listed types.
            default:
                return AnalysisType.INTERFEROMETER_BOTH;
        }
    }

}
