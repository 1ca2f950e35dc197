package de.pellerio.acop.video.analysis;

import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.timageio.TBufferedImage;
import de.pellerio.tine.types.IMAGE;

import java.awt.image.BufferedImage;

/**
 * performAnalysis prepares pixel values and the threshold, then hands them to the subclass's
 * doAnalysis.
 */
public abstract class ImageAnalyzer {

	/**
	 * Analyzes the image and determines the side-view of it on every axis and does a fit on it.
	 * @param colorMap the colour map of the image
	 * @param decoder the color decoder used during the conversion of the input image to double values
	 * @param image the image to analyze
	 * @param precisedBackground the background values to subtract from the image, or null for none
	 * @param bufferedImageWidth - the width of the buffered image (replaced by the AOI width if an AOI is set)
	 * @param bufferedImageHeight - the height of the buffered image (replaced by the AOI height if an AOI is set)
	 * @param roiX - the X position of the ROI on the image
	 * @param roiY - the Y position of the ROI on the image
	 * @param roiW - the width of the ROI on the image
	 * @param roiH - the height of the ROI on the image
	 * @param roi2X - the X position of the ROI2 on the image
	 * @param roi2Y - the Y position of the ROI2 on the image
	 * @param roi2W - the width of the ROI2 on the image
	 * @param roi2H - the height of the ROI2 on the image
	 * @param threshold - the threshold above which values should be considered
	 * @param calculateThreshold is true when the threshold should be calculated based on the image
	 * @param performFit is true when the data along the axis should be fit.
	 * @param performSmoothing is true when the data along the axis should be smoothed before fitting
	 * @return will return the analyzed image in the <code>AnalysisImage</code> format, containing all sideviews,
	 *         sideview-fits and the used threshold
	 */
	public AnalysisImage performAnalysis(ColorMap colorMap, ColorDecoder decoder, IMAGE image,
			double[] precisedBackground, int bufferedImageWidth, int bufferedImageHeight, int roiX, int roiY, int roiW,
			int roiH, int roi2X, int roi2Y, int roi2W, int roi2H, double threshold, boolean calculateThreshold,
			boolean performFit, boolean performSmoothing) {
		IMAGE workingImage = image;
		double[] sourceValues = null;
		int thresholdPoints = 0;

		int imgHeight = image.getFrameHeader().aoiHeight;
		int imgWidth = image.getFrameHeader().aoiWidth;
		// Any AOI height other than -1 counts as an AOI. The buffer size then comes from the AOI,
		// replacing both passed dimensions.
		if (imgHeight != -1) {
			bufferedImageWidth = imgWidth;
			bufferedImageHeight = imgHeight;
		}

		// apply background if there was one set:
		if (precisedBackground != null) {
			// The background is subtracted from the raw values, converted with ColorMap.NONE.
			BufferedImage sourceImage = ImageAnalysisEngine.toBufferedImage(image, ColorMap.NONE);
			if (sourceImage == null) {
				throw new IllegalStateException("No BufferedImage!");
			}
			sourceValues = ImageAnalysisEngine.imageToDoubleValues(sourceImage,
					image.getFrameHeader().effectiveBitsPerPixel, decoder);

			// subtract until one of the arrays runs out
			try {
				// The loop has no exit condition; it ends only when the shorter array runs out.
				// For example, 100 pixels against 80 background values subtract the first 80 and
				// leave the rest unchanged. The catch is the normal path that rebuilds the image.
				int i = 0;
				for (;;) {
					sourceValues[i] -= precisedBackground[i];
					i++;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				sourceImage = ImageAnalysisEngine.toBufferedImage(sourceValues, sourceImage.getWidth(), image);
				workingImage = TBufferedImage.toIMAGE(sourceImage);
				// The rebuilt image keeps the input's frame number.
				workingImage.getFrameHeader().frameNumber = image.getFrameHeader().frameNumber;
			}
		}

		// Values are read again from the working image, so the threshold and doAnalysis see
		// background-subtracted data.
		BufferedImage sourceImage = ImageAnalysisEngine.toBufferedImage(workingImage, ColorMap.NONE);
		if (sourceImage == null) {
			throw new IllegalStateException("No BufferedImage!");
		}

		// Convert the image into double values for easier handling:
		sourceValues = ImageAnalysisEngine.imageToDoubleValues(sourceImage,
				workingImage.getFrameHeader().effectiveBitsPerPixel, decoder);

		// Let's automatically calculate the threshold if it has to be calculated:
		// This is the average brightness of the pixels inside ROI 2 but outside the ROI.
		if (calculateThreshold) {
			double sum = 0;
			int correctedX1 = roiX;
			int correctedX2 = roiX + roiW;
			int correctedY1 = roiY;
			int correctedY2 = roiY + roiH;
			boolean skipY = false;

			// This averages the ROI 2 pixels that lie outside the ROI. For a 10x10 ROI 2 that
			// fully contains a 4x4 ROI, 100 - 16 = 84 points are summed. ROI 2 must lie inside the
			// buffer dimensions, or the row-major index reads the wrong pixel or throws.
			for (int y = 0; y < roi2H; y++) {
				if (correctedY1 <= roi2Y + y && roi2Y + y < correctedY2) {
					skipY = true;
				} else {
					skipY = false;
				}
				for (int x = 0; x < roi2W; x++) {
					// The pixel is only considered if it's NOT inside the ROI
					if (correctedX1 <= roi2X + x && roi2X + x < correctedX2 && skipY) {
						continue;
					}

					// The values are stored in 1-D (pos=x + w*y):
					sum += sourceValues[x + roi2X + bufferedImageWidth * (y + roi2Y)];

					// Every time a value has been read, the amount of points considered is increased.
					thresholdPoints++;
				}
			}

			// And finally, we can calculate the mean or "average" of all pixels added up:
			if (thresholdPoints != 0) {
				threshold = sum / (double) thresholdPoints;
			} else {
				// With no usable points, as with an empty ROI 2 or one fully covered by the ROI,
				// the threshold becomes NaN.
				threshold = Double.NaN;
			}
		}

		// If the threshold was not calculated, thresholdPoints stays 0 and the given threshold is
		// passed on unchanged.
		return doAnalysis(workingImage, sourceValues, bufferedImageWidth, bufferedImageHeight, roiX, roiY, roiW, roiH,
				roi2X, roi2Y, roi2W, roi2H, thresholdPoints, threshold, calculateThreshold, performFit, performSmoothing);
	}

	/**
	 * Returns what kind of analysis the current ImageAnalyzer implements.
	 * @return the type of analysis implemented
	 */
	public abstract AnalysisType getAnalysisType();

	/**
	 * Clears the resources currently used by the ImageAnalyzer.
	 */
	public abstract void clear();

	/**
	 * Returns {min, max, index of max} over data[offset, offset+length). The index is absolute in
	 * data, not relative to offset, and ties keep the first maximum. NaN values never become min
	 * or max. An empty range returns {Double.MAX_VALUE, -Double.MAX_VALUE, 0}.
	 */
	protected static double[] findMinMax(double[] data, int offset, int length) {
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		int maxcnt = 0;
		for (int x = offset; x < offset + length; x++) {
			if (data[x] > max) {
				max = data[x];
				maxcnt = x;
			}
			if (data[x] < min) {
				min = data[x];
			}
		}
		return new double[] { min, max, maxcnt };
	}

	/**
	 * Analyzes the image values and determines the side-view of it on every axis and does a fit on it.
	 * @param image - the image being analyzed, with any background already applied
	 * @param sourceValues - the pixel values of the image
	 * @param bufferedImageWidth - the width of the buffered image
	 * @param bufferedImageHeight - the height of the buffered image
	 * @param roiX - the X position of the ROI on the image
	 * @param roiY - the Y position of the ROI on the image
	 * @param roiW - the width of the ROI on the image
	 * @param roiH - the height of the ROI on the image
	 * @param roi2X - the X position of the ROI2 on the image
	 * @param roi2Y - the Y position of the ROI2 on the image
	 * @param roi2W - the width of the ROI2 on the image
	 * @param roi2H - the height of the ROI2 on the image
	 * @param thresholdPoints - the amount of points considered for the threshold calculation
	 * @param threshold - the threshold above which values should be considered
	 * @param calculateThreshold is true when the threshold was calculated based on the image
	 * @param performFit is true when the data along the axis should be fit.
	 * @param performSmoothing is true when the data along the axis should be smoothed before fitting
	 * @return will return the analyzed image in the <code>AnalysisImage</code> format, containing all sideviews,
	 *         sideview-fits and the used threshold
	 */
	protected abstract AnalysisImage doAnalysis(IMAGE image, double[] sourceValues, int bufferedImageWidth,
			int bufferedImageHeight, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W,
			int roi2H, int thresholdPoints, double threshold, boolean calculateThreshold, boolean performFit,
			boolean performSmoothing);
}
