package de.pellerio.acop.video.analysis;

/**
 * Represents the analyzed image.
 * 
 */

public class AnalyzedImage {

    /**
     * The color decoder.
     */
    private final ColorDecoder decoder;

    /**
     * The image.
     */
    private final int[] image;

    /**
     * The scan parameter.
     */
    private final int scan;

    /**
     * The starting x position of the region of interest.
     */
    private final int roiX;

    /**
     * The starting y position of the region of interest.
     */
    private final int roiY;

    /**
     * The width of the region of interest.
     */
    private final int roiW;

    /**
     * The height of the region of interest.
     */
    private final int roiH;

    /**
     * The threshold.
     */
    private final double threshold;

    /**
     * Our side view on the x axis.
     */
    private double sideViewX[];

    /**
     * Our side view on the y axis.
     */
    private double sideViewY[];

    private double meanX = Double.NaN;
    private double meanY = Double.NaN;
    private double stdX = Double.NaN;
    private double stdY = Double.NaN;
    private double sideViewAmplitudeX = Double.NaN;
    private double sideViewAmplitudeY = Double.NaN;
    private double sideViewConstX = Double.NaN;
    private double sideViewConstY = Double.NaN;

    private double stdA = Double.NaN;
    private double stdB = Double.NaN;
    private double angle2D = Double.NaN;
    private double amplitude2D = Double.NaN;
    private double const2D = Double.NaN;

    /**
     * Constructor.
     * 
     * @param decoder
     *            The color decoder.
     * @param image
     *            The image to analyze.
     * @param scan
     *            The scan parameter.
     * @param x
     *            The starting x position of the region of interest.
     * @param y
     *            The starting y position of the region of interest.
     * @param w
     *            The width of the region of interest.
     * @param h
     *            The height of the region of interest.
     * @param threshold
     *            The threshold.
     * @throws Exception
     *             Will be thrown if any error occurs.
     */
    public AnalyzedImage(ColorDecoder decoder, int[] image, int scan, int x, int y, int w, int h, double threshold)
            throws Exception {
        // A null decoder is replaced by the identity decoder.
        if (decoder == null) {
            decoder = new IdentityColorDecoder();
        }
        if (image == null) {
            throw new IllegalArgumentException("Image cannot be null.");
        }
        // scan is the row length and must divide the image length exactly; a scan of 0 makes %
        // throw ArithmeticException.
        if (image.length % scan != 0) {
            throw new IllegalArgumentException("The scan parameter '" + scan + "' does not match image"
                    + " length '" + image.length + "'.");
        }
        int height = image.length / scan;
        // The region must lie fully inside the image. The (x + w) < 0 and (y + h) < 0 tests catch
        // int overflow. For scan 640, x 600 with w 40 passes and w 41 fails; zero width or height
        // passes.
        if (x < 0 || x >= scan || x + w > scan || (x + w) < 0 || w < 0 || y < 0 || y >= height || y + h > height
                || (y + h) < 0 || h < 0) {
            throw new IllegalArgumentException("Region of interest is invalid.");
        }

        this.decoder = decoder;
        this.image = image;
        this.scan = scan;
        this.roiX = x;
        this.roiY = y;
        this.roiW = w;
        this.roiH = h;
        this.threshold = threshold;
        // All results are computed once here and fixed afterwards.
        analyzeImage();
    }

    /**
     * Returns the transformed value of the specified x and y coordinate.
     * 
     * @param x
     *            The x coordinate.
     * @param y
     *            The y coordinate.
     * @return The transformed value.
     */
    private double getValue(int x, int y) {
        return decoder.transform(image[y * scan + x]);
    }

    /**
     * Performs the image analysis.
     * 
     * @throws Exception
     *             Will be thrown if any error occurs.
     */
    private void analyzeImage() throws Exception {
        // Side views cover the whole image, not just the region. Pixels equal to the threshold are
        // counted here but not in the moment sums below.
        sideViewX = new double[scan];
        sideViewY = new double[image.length / scan];

        int w2 = image.length / scan;
        // If no pixel reaches the threshold, vMax and vMin keep their starting extremes.
        double d, vMax = -Double.MAX_VALUE, vMin = Double.MAX_VALUE;
        for (int i = 0; i < scan; i++) {
            for (int j = 0; j < w2; j++) {
                d = getValue(i, j);
                if (d < threshold) {
                    continue;
                }
                if (vMax < d) {
                    vMax = d;
                }
                if (vMin > d) {
                    vMin = d;
                }
                sideViewX[i] += d;
                sideViewY[j] += d;
            }
        }
        double[] roiSideViewX = new double[roiW];
        double[] roiSideViewY = new double[roiH];
        for (int i = 0; i < roiW; i++) {
            roiSideViewX[i] = sideViewX[i + roiX];
        }
        for (int j = 0; j < roiH; j++) {
            roiSideViewY[j] = sideViewY[j + roiY];
        }

        int i, j;
        double d1, d2, sum = 0, sumX = 0, sumY = 0;
        double varX = 0, varY = 0, varXY = 0;
        // Intensity-weighted centroid over region pixels above the threshold, in absolute image
        // coordinates.
        for (j = 0; j < roiH; j++) {
            for (i = 0; i < roiW; i++) {
                d = getValue(i + roiX, j + roiY);
                if (threshold < d) {
                    sum += d;
                    sumX += (d * (i + roiX));
                    sumY += (d * (j + roiY));
                }
            }
        }
        // If no region pixel exceeds the threshold, sum is 0 and 0.0/0.0 makes the centroid and
        // everything derived from it NaN.
        double y = sumY / sum;
        double x = sumX / sum;
        // Weighted second central moments about the centroid, normalised by the same sum.
        for (j = 0; j < roiH; j++) {
            for (i = 0; i < roiW; i++) {
                d = getValue(i + roiX, j + roiY);
                if (threshold < d) {
                    d1 = i + roiX - x;
                    d2 = j + roiY - y;
                    varX += (d * d1 * d1);
                    varXY += (d * d1 * d2);
                    varY += (d * d2 * d2);
                }
            }
        }
        varX /= sum;
        varXY /= sum;
        varY /= sum;
        double A = 0;
        double B = 0;
        double alpha = 0;
        double a, b, c, D1, t1, t2;
        a = new Double(1).doubleValue();
        b = new Double(-1.0).doubleValue() * (varX + varY);
        c = varX * varY - varXY * varXY;
        D1 = Math.sqrt(b * b - new Double(4.0).doubleValue() * a * c);
        // D1 is non-negative, so A is always the smaller root and B the larger.
        t1 = (-b - D1) / (2 * a);
        t2 = (-b + D1) / (2 * a);
        A = t1;
        B = t2;
        // Degrees, within [-90, 90]. With varXY 0, varY > varX gives 0 and varX > varY gives 90.
        alpha = Math.atan2(2 * varXY, varY - varX) * 180 / Math.PI / 2.0;
        double phi = alpha;

        double[] tmp = null;
        // Side view amplitude and constant come from the full-image side views: max - min and min.
        tmp = findMinMax(sideViewX);
        double sideViewXMin = tmp[0];
        double sideViewXMax = tmp[1];
        tmp = findMinMax(sideViewY);
        double sideViewYMin = tmp[0];
        double sideViewYMax = tmp[1];

        meanX = x;
        stdX = Math.sqrt(varX);
        sideViewAmplitudeX = sideViewXMax - sideViewXMin;
        sideViewConstX = sideViewXMin;
        meanY = y;
        stdY = Math.sqrt(varY);
        sideViewAmplitudeY = sideViewYMax - sideViewYMin;
        sideViewConstY = sideViewYMin;

        stdA = Math.sqrt(A);
        stdB = Math.sqrt(B);
        angle2D = phi;
        // Taken from the above-threshold pixel range of the whole image, not the region.
        amplitude2D = vMax - vMin;
        const2D = vMin;
    }

    /**
     * An empty array yields {Double.MAX_VALUE, -Double.MAX_VALUE}.
     */
    private double[] findMinMax(double[] values) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
            if (values[i] < min) {
                min = values[i];
            }
        }
        return new double[] { min, max };
    }

    /**
     * Returns the caller's array, not a copy.
     */
    public int[] getImage() {
        return image;
    }

    public int getScan() {
        return scan;
    }

    public int getROIH() {
        return roiH;
    }

    public int getROIW() {
        return roiW;
    }

    public int getROIX() {
        return roiX;
    }

    public int getROIY() {
        return roiY;
    }

    public double getStdA() {
        return stdA;
    }

    public double getStdB() {
        return stdB;
    }

    public double getAngle2D() {
        return angle2D;
    }

    public double getConst2D() {
        return const2D;
    }

    public double getAmplitude2D() {
        return amplitude2D;
    }

    public double[] getSideViewX() {
        return sideViewX;
    }

    public double[] getSideViewY() {
        return sideViewY;
    }

    public double getStdX() {
        return stdX;
    }

    public double getStdY() {
        return stdY;
    }

    public double getMeanX() {
        return meanX;
    }

    public double getMeanY() {
        return meanY;
    }

    public double getSideViewAmplitudeX() {
        return sideViewAmplitudeX;
    }

    public double getSideViewAmplitudeY() {
        return sideViewAmplitudeY;
    }

    public double getSideViewConstX() {
        return sideViewConstX;
    }

    public double getSideViewConstY() {
        return sideViewConstY;
    }

}
