/*
 * Aligns and stacks a rolling set of camera frames, then fits an interferometer model to intensity
 * profiles taken through narrow strips around the brightest column and/or row. doAnalysis stacks
 * frames into shared buffers when more than one image is configured, then dispatches on the Type
 * to a vertical, horizontal or two-axis analysis. Each analysis builds side views, averages a
 * strip, copies the caller's ROI slice and hands it to tryFit. tryFit runs a fixed sequence of
 * FittingUtilities.lmInterferometer attempts under a cost limit that persists across calls.
 * Successful parameters are remembered per axis as start values for the next frame.
 */
package de.pellerio.acop.video.analysis.interferometer;

import de.pellerio.acop.video.analysis.AnalysisImage;
import de.pellerio.acop.video.analysis.AnalysisType;
import de.pellerio.acop.video.analysis.FittingUtilities;
import de.pellerio.acop.video.analysis.ImageAnalyzer;
import de.pellerio.acop.video.timageio.TBufferedImage;
import de.pellerio.tine.types.IMAGE;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.apache.commons.math.analysis.MultivariateRealFunction;

/**
 * Keeps mutable per-stream state between calls (frame ring, stacking buffers, fit memory, cost
 * limit) without synchronization, so one instance serves one sequence of frames.
 */
public class InterferometerImageAnalyzer extends ImageAnalyzer {

    /**
     * The three BESSEL variants select the Bessel cost function and result classes; HORIZONTAL and
     * VERTICAL fit one axis, BOTH and BESSEL fit both.
     */
    public enum Type {
	HORIZONTAL, VERTICAL, BOTH, BESSEL, BESSEL_HORIZONTAL, BESSEL_VERTICAL
    }

    /**
     * Seven NaNs, one per fitted parameter, so result constructors can always read indices 0 to 6
     * even when the fit is skipped or fails.
     */
    private static double[] NAN_ARRAY = { Double.NaN, Double.NaN, Double.NaN,
	    Double.NaN, Double.NaN, Double.NaN, Double.NaN };

    /**
     * Start values for the X-axis fit (horizontal and two-axis analysis); the field below holds
     * those for the Y axis. Each is cleared on an exception or NaN result, so the next fit starts
     * from an estimate.
     */
    private double[] previousStartValuesIf = null;
    private double[] previousStartValuesIf2 = null;
    /**
     * When two attempts end with costs closer than this, the acceptance limit is raised by
     * COST_MIN.
     */
    private static final double DELTA = 0.05;
    private static final double COST_MIN = 3.0;
    /**
     * Grows in COST_MIN steps while fits stall and persists into later frames, e.g. 3.0 becomes
     * 9.0 after two raises; it drops back to COST_MIN only when a fit seeded from previous values
     * scores below COST_MIN.
     */
    private double currentCostMin = COST_MIN;
    private final Type interferometerType;
    private final boolean useBesselFunction;

    /**
     * Number of filled ring slots, growing up to numOfImages.
     */
    private int imagesInRotation = 0;
    private int numOfImages;
    private ImageDataWrapper[] images;
    private double[] newImageValues;
    private double[] rawImageValues;
    private int[] newImageData;
    private BufferedImage newBufferedImage;

    /**
     * Counts every frame added since the last reset; modulo the fill count it selects the slot to
     * overwrite.
     */
    private int lastImageIndex = 0;
    /**
     * A change of frame size reallocates the stacking buffers and empties the ring, since frames
     * of different sizes cannot be summed pixel by pixel.
     */
    private int oldImageWidth = 0;
    private int oldImageHeight = 0;

    /**
     * Half-width of the averaging strip; 2 * 5 + 1 gives the 11 pixels used as the full strip size
     * below.
     */
    private static final int HALFROIWIDTH = 5;
    private static final boolean USE_SIDE_VIEW_MAX = true;

    /**
     * One frame's pixel values, kept by reference, with a centre taken as the column and the row
     * having the largest sums.
     */
    private class ImageDataWrapper {
	double[] values;
	int width;
	int height;
	int centerX;
	int centerY;

	ImageDataWrapper(double[] values, int width, int height) {
	    this.values = values;
	    this.width = width;
	    this.height = height;
	    calculateImageCenter();
	}

	/**
	 * Projects the frame onto both axes and takes the argmax of each. Scanning downward with a
	 * strict comparison keeps the highest index on ties, so an all-zero frame gets its centre in
	 * the last column and last row.
	 */
	private void calculateImageCenter() {
	    double maxHorisontalValue = -Double.MAX_VALUE;
	    double maxVerticalValue = -Double.MAX_VALUE;
	    int maxHorisontalIndex = 0;
	    int maxVerticalIndex = 0;
	    double[] horisontalAxis = new double[width];
	    double[] verticalAxis = new double[height];
	    // Values are row-major: i % width is the column and i / width the row.
	    for (int i = values.length - 1; i > -1; i--) {
		horisontalAxis[i % width] += values[i];
		verticalAxis[i / width] += values[i];
	    }
	    for (int i = width - 1; i > -1; i--) {
		if (horisontalAxis[i] > maxHorisontalValue) {
		    maxHorisontalValue = horisontalAxis[i];
		    maxHorisontalIndex = i;
		}
	    }
	    for (int i = height - 1; i > -1; i--) {
		if (verticalAxis[i] > maxVerticalValue) {
		    maxVerticalValue = verticalAxis[i];
		    maxVerticalIndex = i;
		}
	    }
	    centerX = maxHorisontalIndex;
	    centerY = maxVerticalIndex;
	}

	/**
	 * Adds this frame into both buffers, shifted so its centre lands on (x, y). Source coordinates
	 * outside the frame are clamped, which repeats edge pixels. Despite their names, xCoord is the
	 * source row and yCoord the source column. Example: centerX = 10 and x = 12 give offsetX = 2,
	 * so output column 2 reads source column 0, and output columns 0 and 1 also read the clamped
	 * column 0.
	 */
	void stackImages(int x, int y, double[] newImageValues, double[] rawImage) {
	    int xCoord;
	    int yCoord;
	    int offsetX = x - centerX;
	    int offsetY = y - centerY;
	    for (int i = 0; i < height; i++) {
		for (int j = 0; j < width; j++) {
		    xCoord = 0;
		    yCoord = 0;
		    if ((i - offsetY) < 0) {
			xCoord = 0;
		    } else if ((i - offsetY) >= height) {
			xCoord = height - 1;
		    } else {
			xCoord = i - offsetY;
		    }
		    if ((j - offsetX) < 0) {
			yCoord = 0;
		    } else if ((j - offsetX) >= width) {
			yCoord = width - 1;
		    } else {
			yCoord = j - offsetX;
		    }
		    newImageValues[i * width + j] += values[xCoord * width
			    + yCoord];
		    rawImage[i * width + j] += values[xCoord * width + yCoord];
		    // Only the display buffer saturates, so its final value is min(sum, 255), while
		    // rawImage keeps the full sum for fitting.
		    if (newImageValues[i * width + j] > 255) {
			newImageValues[i * width + j] = 255;
		    }
		}
	    }
	}

    }

    /**
     * Stacks all frames in the ring around the integer mean of their centres; centres 10, 11 and
     * 11 give 32 / 3 = 10. It needs at least one frame, which holds because it runs only after
     * addImageToRotation. It returns the display buffer and fills rawImageValues as a side effect.
     */
    private double[] calculateStackedImage() {
	int x = 0;
	int y = 0;
	for (int i = 0; i < imagesInRotation; i++) {
	    x += getImageFromRotation(i).centerX;
	    y += getImageFromRotation(i).centerY;
	}
	x /= imagesInRotation;
	y /= imagesInRotation;
	Arrays.fill(newImageValues, 0.0);
	Arrays.fill(rawImageValues, 0.0);
	for (int i = 0; i < imagesInRotation; i++) {
	    getImageFromRotation(i).stackImages(x, y, newImageValues,
		    rawImageValues);
	}
	return newImageValues;
    }

    private ImageDataWrapper getImageFromRotation(int index) {
	// Slot order does not affect the result because stacking only sums.
	return images[(lastImageIndex + index) % imagesInRotation];
    }

    /**
     * With numOfImages = 3, the first three frames go to slots 0 % 1, 1 % 2 and 2 % 3, that is 0,
     * 1 and 2; the fourth frame goes to 3 % 3 = 0 and replaces the oldest.
     */
    private void addImageToRotation(double[] values, int width, int height) {
	if (imagesInRotation < numOfImages) {
	    imagesInRotation++;
	}
	images[lastImageIndex % imagesInRotation] = new ImageDataWrapper(values,
		width, height);
	lastImageIndex++;
    }

    /**
     * Sets number of images to stack.<br>
     * Previous images in rotation are erased.
     * 
     * @param newNumber - number of images to stack, at least 1.
     */
    public void setNumOfImages(int newNumber) {
	if (newNumber < 1) {
	    newNumber = 1;
	}
	numOfImages = newNumber;
	// The ring array is rebuilt at the new size, because the modulo arithmetic relies on its
	// length matching numOfImages.
	resetImagesRotation();
    }

    /**
     * Empties only the ring; the stacking buffers and the fit memory are kept.
     */
    private void resetImagesRotation() {
	images = new ImageDataWrapper[numOfImages];
	imagesInRotation = 0;
	lastImageIndex = 0;
    }

    public int getNumOfImages() {
	return numOfImages;
    }

    @Deprecated
    public InterferometerImageAnalyzer(boolean verticalInterferometer) {
	// true maps to VERTICAL and false to HORIZONTAL.
	this(verticalInterferometer ? Type.VERTICAL : Type.HORIZONTAL);
    }

    public InterferometerImageAnalyzer(Type type) {
	this.interferometerType = type;
	this.useBesselFunction = interferometerType == Type.BESSEL_HORIZONTAL
		|| interferometerType == Type.BESSEL_VERTICAL
		|| interferometerType == Type.BESSEL;
	// By default, five frames are stacked.
	setNumOfImages(5);
    }

    @Override
    public void clear() {
	// Forgets only the per-axis start values; the frame ring and the raised cost limit stay as
	// they are.
	previousStartValuesIf = null;
	previousStartValuesIf2 = null;
    }

    @Override
    protected AnalysisImage doAnalysis(IMAGE newImage, double[] values,
	    int iW, int iH, int rX, int rY, int rW, int rH, int r2X, int r2Y,
	    int r2W, int r2H, int thresholdPointsCount, double threshold,
	    boolean calculateThreshold, boolean performFit, boolean smoothing) {

	double[] newValues;
	IMAGE correctedImage;
	// With a single image, the caller's values and image pass straight through without stacking.
	if (numOfImages == 1) {
	    newValues = values;
	    correctedImage = newImage;
	} else {
	    if (oldImageWidth != iW || oldImageHeight != iH) {
		newImageValues = new double[values.length];
		rawImageValues = new double[values.length];
		oldImageWidth = iW;
		oldImageHeight = iH;
		newImageData = new int[values.length];
		// The buffered image is created once per frame size and reused, and setRGB overwrites its
		// pixels on every frame.
		newBufferedImage = TBufferedImage.toBufferedImage(newImage);
		resetImagesRotation();
	    }
	    addImageToRotation(values, iW, iH);
	    newValues = calculateStackedImage();
	    // The 255-capped stack becomes a grey image for display, carrying the incoming frame
	    // number. The fits then use the uncapped raw sums.
	    encode(newImageData, newValues);
	    newBufferedImage.setRGB(0, 0, iW, iH, newImageData, 0, iW);
	    correctedImage = TBufferedImage.toIMAGE(newBufferedImage);
	    correctedImage.getFrameHeader().frameNumber = newImage
		    .getFrameHeader().frameNumber;
	    newValues = rawImageValues;
	}
	AnalysisImage image = null;
	// Each of the six Type values reaches exactly one of these three branches.
	if (interferometerType == Type.VERTICAL
		|| interferometerType == Type.BESSEL_VERTICAL) {
	    image = verticalAnalysis(correctedImage, newValues, iW, iH, rX, rY,
		    rW, rH, r2X, r2Y, r2W, r2H, thresholdPointsCount, threshold,
		    calculateThreshold, performFit, smoothing);
	} else if (interferometerType == Type.HORIZONTAL
		|| interferometerType == Type.BESSEL_HORIZONTAL) {
	    image = horizontalAnalysis(correctedImage, newValues, iW, iH, rX,
		    rY, rW, rH, r2X, r2Y, r2W, r2H, thresholdPointsCount,
		    threshold, calculateThreshold, performFit, smoothing);
	} else if (interferometerType == Type.BOTH
		|| interferometerType == Type.BESSEL) {
	    image = doubleSidedAnalysis(correctedImage, newValues, iW, iH, rX,
		    rY, rW, rH, r2X, r2Y, r2W, r2H, thresholdPointsCount,
		    threshold, calculateThreshold, performFit, smoothing);
	}
	return image;
    }

    /**
     * Rounds each value to the nearest integer, turns negatives into 0 and keeps the low 8 bits,
     * then writes the grey level into all three channels with opaque alpha. Example: 127.6 gives
     * 128 and 0xFF808080. The stacked input is already capped at 255.
     */
    protected static int[] encode(int[] ret, double[] data) {
	int length = data.length;
	int alpha = 0xff000000;
	int red, green, blue;
	int gray;
	for (int i = 0; i < length; i++) {
	    gray = (int) ((data[i] < 0) ? 0 : (data[i] + 0.5));
	    gray = gray & 0xff;
	    if (gray < 0) {
		gray = 0;
	    }

	    red = gray & 0xff;
	    green = gray & 0xff;
	    blue = gray & 0xff;
	    ret[i] = (alpha | (red << 16) | (green << 8) | (blue << 0));
	}
	return ret;
    }

    /**
     * Fits the profile against positions 0 to l-1 with unit weights. Each attempt's cost is
     * sqrt(cost function / l). The first attempt with cost below currentCostMin and no huge
     * parameter ends the search. It returns the parameters, or null if any parameter is near zero.
     * Exceptions inside attempts are swallowed, while getStartValues runs outside them, so its
     * exceptions reach the caller. The method returns null when nothing is accepted.
     */
    private double[] tryFit(double[] sideView, double[] previousStartValues,
	    boolean bessel) throws Exception {

	int l = sideView.length;
	double[] steps = new double[l];
	double[] weights = new double[l];
	for (int i = 0; i < l; i++) {
	    steps[i] = i;
	    weights[i] = 1.0;
	}
	double[] cost = new double[6];
	MultivariateRealFunction costFunction;
	if (bessel) {
	    costFunction = new FittingUtilities.InterferometerCostFunctionBessel(
		    steps, sideView);
	} else {
	    costFunction = new FittingUtilities.InterferometerCostFunctionTrigonometric(
		    steps, sideView);
	}
	if (previousStartValues != null) {

	    try {

		/* 1st try: with use of previous start values */

		double[] startValues = FittingUtilities.lmInterferometer(false,
			steps, sideView, weights, previousStartValues, bessel);
		cost[0] = Math.sqrt(costFunction.value(startValues) / l);
		if (cost[0] < COST_MIN) {
		    currentCostMin = COST_MIN;
		}

		// isResultInvalid also normalises the parameters in place, so the returned array has
		// already been through that step.
		if (cost[0] < currentCostMin && !isResultInvalid(startValues)) {

		    if (!hasSmallValue(startValues)) {
			return startValues;
		    } else {
			return null;
		    }

		}

	    } catch (Exception e) {
		// nothing to do
	    }

	    try {

		/* 2nd try: with use of previous start values, flag set */

		double[] startValues = FittingUtilities.lmInterferometer(true,
			steps, sideView, weights, previousStartValues, bessel);
		cost[1] = Math.sqrt(costFunction.value(startValues) / l);
		if (cost[1] < COST_MIN) {
		    currentCostMin = COST_MIN;
		}

		if (cost[1] < currentCostMin && !isResultInvalid(startValues)) {

		    if (!hasSmallValue(startValues)) {
			return startValues;
		    } else {
			return null;
		    }

		}

	    } catch (Exception e) {
		// nothing to do
	    }

	    // A zero cost means that attempt threw and never set its slot. Example: costs 4.20 and
	    // 4.23 raise the limit from 3 to 6, so an estimate-based fit costing 4.2 is then accepted.
	    if (cost[0] != 0 && cost[1] != 0
		    && Math.abs(cost[1] - cost[0]) < DELTA) {
		currentCostMin += COST_MIN;
	    }

	}

	/* 3rd try: without use of previous start values (estimation) */

	double[] freshStart = getStartValues(sideView, false);

	try {
	    double[] startValues = FittingUtilities.lmInterferometer(false,
		    steps, sideView, weights, freshStart, bessel);
	    cost[2] = Math.sqrt(costFunction.value(startValues) / l);
	    if (cost[2] < currentCostMin && !isResultInvalid(startValues)) {

		if (!hasSmallValue(startValues)) {
		    return startValues;
		} else {
		    return null;
		}
	    }
	} catch (Exception e) {
	    // nothing to do
	}

	double[] startValues;

	/* 4th try: estimation again */
	startValues = getStartValues(sideView, true);

	try {
	    startValues = FittingUtilities.lmInterferometer(false, steps,
		    sideView, weights, startValues, bessel);

	    cost[3] = Math.sqrt(costFunction.value(startValues) / l);
	    // The limit is raised before this attempt's own check, so the attempt can pass on the
	    // raised value. cost[2] is still 0 if the third attempt threw.
	    if (Math.abs(cost[3] - cost[2]) < DELTA) {
		currentCostMin += COST_MIN;
	    }
	    if (cost[3] < currentCostMin && !isResultInvalid(startValues)) {

		if (!hasSmallValue(startValues)) {
		    return startValues;
		} else {
		    return null;
		}
	    }
	} catch (Exception e) {
	    // nothing to do
	}

	/* 5th try is the repeated 3rd try with flag set */
	startValues = freshStart;
	try {
	    startValues = FittingUtilities.lmInterferometer(true, steps,
		    sideView, weights, freshStart, bessel);
	    // Stored in cost[3], overwriting the fourth attempt's cost, so the sixth attempt is
	    // compared with this one.
	    cost[3] = Math.sqrt(costFunction.value(startValues) / l);
	    if (cost[3] < currentCostMin && !isResultInvalid(startValues)) {

		if (!hasSmallValue(startValues)) {
		    return startValues;
		} else {
		    return null;
		}
	    }
	} catch (Exception e) {
	    // nothing to do
	}

	/* 6th try: repeated 5th try, only adjusts the cost limit */
	startValues = freshStart;
	try {
	    startValues = FittingUtilities.lmInterferometer(true, steps,
		    sideView, weights, freshStart, bessel);
	    cost[4] = Math.sqrt(costFunction.value(startValues) / l);
	    if (Math.abs(cost[4] - cost[3]) < DELTA) {
		currentCostMin += COST_MIN;
	    }
	} catch (Exception e) {
	    // nothing to do
	}

	/* 7th try: randomized start values */
	freshStart = getStartValues(sideView, true);
	try {
	    startValues = FittingUtilities.lmInterferometer(false, steps,
		    sideView, weights, freshStart, bessel);
	    cost[4] = Math.sqrt(costFunction.value(startValues) / l);
	    if (cost[4] < currentCostMin && !isResultInvalid(startValues)) {

		if (!hasSmallValue(startValues)) {
		    return startValues;
		} else {
		    return null;
		}

	    }
	} catch (Exception e) {
	    // nothing to do
	}

	/* 8th try: randomized start values, flag set */
	freshStart = getStartValues(sideView, true);
	try {
	    startValues = FittingUtilities.lmInterferometer(true, steps,
		    sideView, weights, freshStart, bessel);
	    cost[5] = Math.sqrt(costFunction.value(startValues) / l);
	    if (cost[5] < currentCostMin && !isResultInvalid(startValues)) {

		if (!hasSmallValue(startValues)) {
		    return startValues;
		} else {
		    return null;
		}
	    }
	} catch (Exception e) {
	    // nothing to do
	}

	// The raised limit survives into later frames because currentCostMin is a field. If both of
	// the last attempts threw, both costs are 0 and the limit is still raised.
	if (Math.abs(cost[5] - cost[4]) < DELTA) {
	    currentCostMin += COST_MIN;
	}

	return null;
    }

    /**
     * Sums full columns into sideViewX and averages an 11-column strip around the brightest column
     * into sideViewY. Only the caller's row range rY to rY+rH of that profile is fitted. The
     * caller's rX and rW are replaced by the strip, while its rY and rH are kept.
     */
    private AnalysisImage verticalAnalysis(IMAGE newImage, double[] values,
	    int iW, int iH, int rX, int rY, int rW, int rH, int r2X, int r2Y,
	    int r2W, int r2H, int thresholdPointsCount, double threshold,
	    boolean calculateThreshold, boolean performFit, boolean smoothing) {

	// The centre is found before negative pixels are zeroed, so negative values still count in the
	// column and row sums.
	ImageDataWrapper imageWrapper = new ImageDataWrapper(values, iW, iH);
	// calculate side views
	double[] sideViewX = new double[iW];
	double[] sideViewY = new double[iH];

	int i;
	// A NaN threshold disables thresholding; otherwise only pixels at or above it add their excess
	// over the threshold.
	if (Double.isNaN(threshold)) {
	    for (i = 0; i < iW; i++) {
		for (int j = 0; j < iH; j++) {
		    sideViewX[i] += values[i + j * iW];
		}
	    }
	} else {
	    for (i = 0; i < iW; i++) {
		for (int j = 0; j < iH; j++) {
		    double value = values[i + j * iW];
		    if (!(value < threshold)) {
			sideViewX[i] += value - threshold;
		    }
		}
	    }
	}
	if (smoothing) {
	    sideViewX = FittingUtilities.smooth(sideViewX);
	}

	// clamp negative values; the loop ends when the index runs past the
	// array end, then the side view over the ROI is calculated
	try {
	    // Zeroing happens in place, so the caller's array, or rawImageValues when stacking, is
	    // changed.
	    i = 0;
	    while (true) {
		if (values[i] < 0) {
		    values[i] = 0.0;
		}
		i++;
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    int xindex = imageWrapper.centerX;
	    // Example with iW = 640 and centre 636: rX = 631 and 631 + 11 > 640, so d = min(5, 3) = 3,
	    // giving rX = 633 and rW = 7, which covers columns 633 to 639. A centre of 2 gives rX = 1
	    // and rW = 11, covering columns 1 to 11.
	    rX = xindex - HALFROIWIDTH;
	    if (rX < 0) {
		rX = 1;
	    }
	    rW = 11; // width of ROI, reduced near the image border
	    if ((rX + rW) > iW) {
		int d = Math.min(HALFROIWIDTH, iW - 1 - xindex);
		if (d < 0) {
		    rX = xindex;
		    rW = 0;
		} else {
		    rX = xindex - d;
		    rW = 2 * d + 1;
		}

	    }

	    // Sized from the caller's rH. The copy below reads rows rY to rY+rH, so the caller's ROI
	    // must lie inside the image or arraycopy throws.
	    double[] roiSideViewY = new double[rH];

	    if (Double.isNaN(threshold)) {
		for (i = rX; i < rX + rW; i++) {
		    for (int j = 0; j < iH; j++) {
			sideViewY[j] += values[i + j * iW];
		    }
		}
	    } else {
		for (i = rX; i < rX + rW; i++) {
		    for (int j = 0; j < iH; j++) {
			double value = values[i + j * iW];
			if (!(value < threshold)) {
			    sideViewY[j] += value - threshold;
			}
		    }
		}
	    }

	    try {
		i = 0;
		while (true) {
		    // Turns the strip sums into per-pixel averages.
		    sideViewY[i] /= rW;
		    i++;
		}
	    } catch (ArrayIndexOutOfBoundsException e1) {
		if (smoothing) {
		    sideViewY = FittingUtilities.smooth(sideViewY);
		}

		System.arraycopy(sideViewY, rY, roiSideViewY, 0, rH);

		double[] startValuesY;
		if (performFit) {
		    try {

			// A null result, meaning nothing was accepted, keeps the old start values, while an
			// exception or NaN result clears them.
			startValuesY = tryFit(roiSideViewY,
				previousStartValuesIf2, useBesselFunction);
			if (startValuesY != null) {
			    previousStartValuesIf2 = startValuesY;
			}

		    } catch (Exception e2) {
			startValuesY = NAN_ARRAY;
			previousStartValuesIf2 = null;
		    }

		    if (FittingUtilities.isNaN(startValuesY)) {
			startValuesY = NAN_ARRAY;
			previousStartValuesIf2 = null;
		    }
		} else {
		    startValuesY = NAN_ARRAY;
		    previousStartValuesIf2 = null;
		}

		if (useBesselFunction) {
		    return new SingleBesselIFMImage(newImage, rX, rY, rW, rH,
			    r2X, r2Y, r2W, r2H, threshold, sideViewX,
			    sideViewY, startValuesY[0], startValuesY[1],
			    startValuesY[2], startValuesY[3], startValuesY[4],
			    startValuesY[5], startValuesY[6],
			    thresholdPointsCount, calculateThreshold,
			    performFit, smoothing, true);
		} else {
		    // Passes true as the last argument here, and false in horizontalAnalysis.
		    return new IFMImage(newImage, rX, rY, rW, rH, r2X, r2Y,
			    r2W, r2H, threshold, sideViewX, sideViewY,
			    startValuesY[0], startValuesY[1], startValuesY[2],
			    startValuesY[3], startValuesY[4], startValuesY[5],
			    startValuesY[6], thresholdPointsCount,
			    calculateThreshold, performFit, smoothing, true);
		}
	    }
	}
    }

    /**
     * Mirrors verticalAnalysis: full-row sums go into sideViewY, an 11-row strip around the
     * brightest row is averaged into sideViewX, and the caller's column range rX to rX+rW is
     * fitted.
     */
    private AnalysisImage horizontalAnalysis(IMAGE newImage, double[] values,
	    int iW, int iH, int rX, int rY, int rW, int rH, int r2X, int r2Y,
	    int r2W, int r2H, int thresholdPointsCount, double threshold,
	    boolean calculateThreshold, boolean performFit, boolean smoothing) {
	ImageDataWrapper imageDataWrapper = new ImageDataWrapper(values, iW, iH);
	// calculate side views
	double[] sideViewX = new double[iW];
	double[] sideViewY = new double[iH];

	int i;
	if (Double.isNaN(threshold)) {
	    for (i = 0; i < iW; i++) {
		for (int j = 0; j < iH; j++) {
		    sideViewY[j] += values[i + j * iW];
		}
	    }
	} else {
	    for (i = 0; i < iW; i++) {
		for (int j = 0; j < iH; j++) {
		    double value = values[i + j * iW];
		    if (!(value < threshold)) {
			sideViewY[j] += value - threshold;
		    }
		}
	    }
	}
	if (smoothing) {
	    sideViewY = FittingUtilities.smooth(sideViewY);
	}

	try {
	    i = 0;
	    while (true) {
		if (values[i] < 0) {
		    values[i] = 0.0;
		}
		i++;
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    int yindex = imageDataWrapper.centerY;
	    rY = yindex - HALFROIWIDTH;
	    if (rY < 0) {
		rY = 1;
	    }
	    rH = 11; // height of ROI, reduced near the image border
	    if ((rY + rH) > iH) {
		int d = Math.min(HALFROIWIDTH, iH - 1 - yindex);
		if (d < 0) {
		    rY = yindex;
		    rH = 0;
		} else {
		    rY = yindex - d;
		    rH = 2 * d + 1;
		}
	    }

	    // Sized from the caller's rW, so the caller's column range must fit inside the image
	    // width.
	    double[] roiSideViewX = new double[rW];
	    if (Double.isNaN(threshold)) {
		for (i = rY; i < rY + rH; i++) {
		    for (int j = 0; j < iW; j++) {
			sideViewX[j] += values[i * iW + j];
		    }
		}
	    } else {
		for (i = rY; i < rY + rH; i++) {
		    for (int j = 0; j < iW; j++) {
			double value = values[i * iW + j];
			if (!(value < threshold)) {
			    sideViewX[j] += value - threshold;
			}
		    }
		}
	    }

	    try {
		i = 0;
		while (true) {
		    sideViewX[i] /= rH;
		    i++;
		}
	    } catch (ArrayIndexOutOfBoundsException e1) {
		if (smoothing) {
		    sideViewX = FittingUtilities.smooth(sideViewX);
		}

		System.arraycopy(sideViewX, rX, roiSideViewX, 0, rW);

		double[] startValuesX;
		if (performFit) {
		    try {
			startValuesX = tryFit(roiSideViewX,
				previousStartValuesIf, useBesselFunction);
			if (startValuesX != null) {
			    previousStartValuesIf = startValuesX;
			}
		    } catch (Exception e2) {
			startValuesX = NAN_ARRAY;
			previousStartValuesIf = null;
		    }
		    if (FittingUtilities.isNaN(startValuesX)) {
			startValuesX = NAN_ARRAY;
			previousStartValuesIf = null;
		    }
		} else {
		    startValuesX = NAN_ARRAY;
		    previousStartValuesIf = null;
		}

		if (useBesselFunction) {
		    return new SingleBesselIFMImage(newImage, rX, rY, rW, rH,
			    r2X, r2Y, r2W, r2H, threshold, sideViewX,
			    sideViewY, startValuesX[0], startValuesX[1],
			    startValuesX[2], startValuesX[3], startValuesX[4],
			    startValuesX[5], startValuesX[6],
			    thresholdPointsCount, calculateThreshold,
			    performFit, smoothing, false);
		} else {
		    return new IFMImage(newImage, rX, rY, rW, rH, r2X, r2Y,
			    r2W, r2H, threshold, sideViewX, sideViewY,
			    startValuesX[0], startValuesX[1], startValuesX[2],
			    startValuesX[3], startValuesX[4], startValuesX[5],
			    startValuesX[6], thresholdPointsCount,
			    calculateThreshold, performFit, smoothing, false);
		}
	    }
	}
    }

    /**
     * Averages both strips around the centre, so neither side view spans the whole image, and
     * negative pixels are not zeroed here. It fits both axes and builds the result with the
     * caller's original ROI (orgR*) rather than the strip coordinates.
     */
    private AnalysisImage doubleSidedAnalysis(IMAGE newImage, double[] values,
	    int iW, int iH, int orgRX, int orgRY, int orgRW, int orgRH, int r2X,
	    int r2Y, int r2W, int r2H, int thresholdPointsCount,
	    double threshold, boolean calculateThreshold, boolean performFit,
	    boolean smoothing) {
	double[] sideViewX = new double[iW];
	double[] sideViewY = new double[iH];
	ImageDataWrapper imageWrapper = new ImageDataWrapper(values, iW, iH);
	int yindex = imageWrapper.centerY;
	int rW = orgRW;
	int rH = orgRH;
	int rX = orgRX;
	int rY = orgRY;
	// Allocated from the caller's ROI before rW and rH are replaced by the strip sizes.
	double[] roiSideViewX = new double[rW];
	double[] roiSideViewY = new double[rH];
	rY = yindex - HALFROIWIDTH;
	if (rY < 0) {
	    rY = 1;
	}
	rH = 11; // height of ROI, reduced near the image border
	if ((rY + rH) > iH) {
	    int d = Math.min(HALFROIWIDTH, iH - 1 - yindex);
	    if (d < 0) {
		rY = yindex;
		rH = 0;
	    } else {
		rY = yindex - d;
		rH = 2 * d + 1;
	    }
	}
	int xindex = imageWrapper.centerX;
	rX = xindex - HALFROIWIDTH;
	if (rX < 0) {
	    rX = 1;
	}
	rW = 11; // width of ROI, reduced near the image border
	if ((rX + rW) > iW) {
	    int d = Math.min(HALFROIWIDTH, iW - 1 - xindex);
	    if (d < 0) {
		rX = xindex;
		rW = 0;
	    } else {
		rX = xindex - d;
		rW = 2 * d + 1;
	    }
	}
	Arrays.fill(sideViewX, 0.0);
	Arrays.fill(sideViewY, 0.0);
	int i;
	if (Double.isNaN(threshold)) {
	    for (i = rY; i < rY + rH; i++) {
		for (int j = 0; j < iW; j++) {
		    sideViewX[j] += values[i * iW + j];
		}
	    }
	} else {
	    for (i = rY; i < rY + rH; i++) {
		for (int j = 0; j < iW; j++) {
		    double value = values[i * iW + j];
		    if (!(value < threshold)) {
			sideViewX[j] += value - threshold;
		    }
		}
	    }
	}
	try {
	    i = 0;
	    while (true) {
		sideViewX[i] /= rH;
		i++;
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    if (Double.isNaN(threshold)) {
		for (i = rX; i < rX + rW; i++) {
		    for (int j = 0; j < iH; j++) {
			sideViewY[j] += values[i + j * iW];
		    }
		}
	    } else {
		for (i = rX; i < rX + rW; i++) {
		    for (int j = 0; j < iH; j++) {
			double value = values[i + j * iW];
			if (!(value < threshold)) {
			    sideViewY[j] += value - threshold;
			}
		    }
		}
	    }
	    try {
		i = 0;
		while (true) {
		    sideViewY[i] /= rW;
		    i++;
		}
	    } catch (ArrayIndexOutOfBoundsException e1) {
		// Smoothing comes after averaging here, unlike the one-axis methods, which smooth the
		// full-image profile before the strip is taken.
		if (smoothing) {
		    sideViewX = FittingUtilities.smooth(sideViewX);
		    sideViewY = FittingUtilities.smooth(sideViewY);
		}
		System.arraycopy(sideViewX, orgRX, roiSideViewX, 0, orgRW);
		System.arraycopy(sideViewY, orgRY, roiSideViewY, 0, orgRH);
		double[] startValuesX;
		double[] startValuesY;
		if (performFit) {
		    try {
			startValuesX = tryFit(roiSideViewX,
				previousStartValuesIf, useBesselFunction);
			if (startValuesX != null) {
			    previousStartValuesIf = startValuesX;
			}
		    } catch (Exception e2) {
			startValuesX = NAN_ARRAY;
			previousStartValuesIf = null;
		    }
		    if (FittingUtilities.isNaN(startValuesX)) {
			startValuesX = NAN_ARRAY;
			previousStartValuesIf = null;
		    }
		    try {
			startValuesY = tryFit(roiSideViewY,
				previousStartValuesIf2, useBesselFunction);
			if (startValuesY != null) {
			    previousStartValuesIf2 = startValuesY;
			}
		    } catch (Exception e2) {
			startValuesY = NAN_ARRAY;
			previousStartValuesIf2 = null;
		    }
		    if (FittingUtilities.isNaN(startValuesY)) {
			startValuesY = NAN_ARRAY;
			previousStartValuesIf2 = null;
		    }
		} else {
		    startValuesX = NAN_ARRAY;
		    previousStartValuesIf = null;
		    startValuesY = NAN_ARRAY;
		    previousStartValuesIf2 = null;
		}
		if (useBesselFunction) {
		    // Y-axis parameters come before X-axis parameters in both constructors.
		    return new BesselIFMImage(newImage, orgRX, orgRY,
			    orgRW, orgRH, r2X, r2Y, r2W, r2H, threshold,
			    sideViewX, sideViewY, startValuesY[0],
			    startValuesY[1], startValuesY[2],
			    startValuesY[3], startValuesY[4],
			    startValuesY[5], startValuesY[6],
			    startValuesX[0], startValuesX[1], startValuesX[2],
			    startValuesX[3], startValuesX[4],
			    startValuesX[5], startValuesX[6],
			    thresholdPointsCount, calculateThreshold,
			    performFit, smoothing);
		} else {
		    return new DIFMImage(newImage, orgRX, orgRY, orgRW,
			    orgRH, r2X, r2Y, r2W, r2H, threshold,
			    sideViewX, sideViewY, startValuesY[0],
			    startValuesY[1], startValuesY[2],
			    startValuesY[3], startValuesY[4],
			    startValuesY[5], startValuesY[6],
			    startValuesX[0], startValuesX[1], startValuesX[2],
			    startValuesX[3], startValuesX[4],
			    startValuesX[5], startValuesX[6],
			    thresholdPointsCount, calculateThreshold,
			    performFit, smoothing);
		}
	    }
	}

    }

    /**
     * Mutates its argument: a negative value at index 4 is made positive and index 6 is shifted by
     * π / result[5]. For example -0.5 with result[5] = 0.1 becomes 0.5, and index 6 grows by about
     * 31.42. It then reports invalid if any magnitude exceeds 1e10.
     */
    private static boolean isResultInvalid(double[] result) {
	if (result[4] < 0) {
	    result[4] = -result[4];
	    result[6] += Math.PI / result[5];
	}

	for (int i = 0; i < result.length; i++) {
	    if (Math.abs(result[i]) > 1.0e10) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Exact zeros count as small too, so any zero parameter makes tryFit return null.
     */
    private static boolean hasSmallValue(double[] result) {

	for (int i = 0; i < result.length; i++) {
	    if (Math.abs(result[i]) < 1.0e-30) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Builds seven start values in the order the result constructors read them. acos comes from
     * the FFT peak of the profile. With randomize, vis lies in [0.2, 0.95), asin in [0, 0.02) and
     * pcos in [100, 101).
     */
    private static double[] getStartValues(double[] sideView, boolean randomize) {

	double[] yMinMax = findMinMax(sideView, 0, sideView.length);

	double fr = getFrequency(sideView);

	// Math.random() lies in [0, 1), so bcg is at least the side-view minimum and at least a random
	// value in [0, 3).
	double bcg = Math.max(yMinMax[0], Math.random() * 3.0);
	double amp = yMinMax[1] - bcg; // TODO check amp value

	double asin = 0.014;
	double psin = yMinMax[2];
	double vis = 0.9;

	double acos = fr;
	double pcos = 200.0;

	if (randomize) {
	    vis = 0.2 + Math.random() * 0.75;
	    asin = Math.random() * 0.02;
	    pcos = 100.0 + Math.random();
	}

	return new double[] { bcg, amp, asin, psin, vis, acos, pcos };

    }

    /**
     * Zero-pads the profile to a power of two, takes its FFT and returns the strongest local peak
     * bin as an angular frequency, index * 2π / l radians per sample. It returns 0 if no bin has a
     * positive peak.
     */
    private static double getFrequency(double[] y) {
	double[] f = null;
	int l = y.length - 1;

	// round the length up to the next power of two
	l |= l >> 1;
	// Example: length 100 gives l = 99, smeared to 127 and then 128; length 128 stays at 128;
	// length 1 gives 1.
	l |= l >> 2;
	l |= l >> 4;
	l |= l >> 8;
	l |= l >> 16;
	l++;

	f = new double[l];

	System.arraycopy(y, 0, f, 0, y.length);

	double[][] fft = FittingUtilities.FFT1D(new double[][] { f,
		new double[l] }, true);

	int index = 0;
	double max = 0;
	double tm1 = binMagnitude(fft, 7);
	double tp1 = binMagnitude(fft, 9);
	double t = binMagnitude(fft, 8);

	// Bins below 8 and from half the length minus two on are never reported. A peak must beat
	// both neighbours strictly.
	for (int i = 10; i < l / 2; i++) {

	    // At iteration i, t holds bin i-2, so the first bin checked is 8 and i - 2 recovers its
	    // index. Example: with l = 128 and a peak at bin 16, the result is 16 * 2π / 128 ≈ 0.785.
	    if (t > max && t > tm1 && t > tp1) {
		max = t;
		index = i - 2;
	    }
	    tm1 = t;
	    t = tp1;
	    tp1 = Math.sqrt(fft[0][i] * fft[0][i] + fft[1][i] * fft[1][i]);
	}

	return index * 2 * Math.PI / l;
    }

    private static double binMagnitude(double[][] fft, int k) {
	// Guards short transforms, where l ≤ 8 leaves bins 7 to 9 missing; the peak loop then does not
	// run either.
	if (k >= fft[0].length) {
	    return 0.0;
	}
	return Math.sqrt(fft[0][k] * fft[0][k] + fft[1][k] * fft[1][k]);
    }

    @Override
    public AnalysisType getAnalysisType() {
	// Each Type has its own AnalysisType; the default branch is not reached by any current enum
	// value.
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
	default:
	    return AnalysisType.INTERFEROMETER_BOTH;
	}
    }

}
