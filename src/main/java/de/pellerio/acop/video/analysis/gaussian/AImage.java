/*
 * Result record for an analysis that stores more than the two-dimensional Gaussian values kept by
 * AbstractGaussianImage. It adds side-view amplitude and constant per axis, a per-axis fit of
 * mean, width, amplitude, constant and slope, and two widths named stdA and stdB. Each value lives
 * in a one-element array, so addField receives the array rather than a copy of the number. Both
 * value-filling constructors register these arrays through initStructure() and then call
 * initDone(). The copy constructor reads every getter of another AImage and forwards the values to
 * the full constructor.
 */
package de.pellerio.acop.video.analysis.gaussian;

import de.pellerio.tine.types.IMAGE;

public class AImage extends AbstractGaussianImage {

    /**
     * Passed to the base class as the name of every instance.
     */
    private static final String NAME = "AISr4";

    /**
     * Each field below is a one-element array: the constructor fills slot 0, the matching getter
     * reads it, and addField is handed the array itself.
     */
    private final double[] sideViewAmplitudeX = new double[1];

    private final double[] sideViewAmplitudeY = new double[1];

    private final double[] sideViewConstX = new double[1];

    private final double[] sideViewConstY = new double[1];

    private final double[] stdA = new double[1];

    private final double[] stdB = new double[1];

    private final double[] meanXFit = new double[1];

    private final double[] stdXFit = new double[1];

    private final double[] amplitudeXFit = new double[1];

    private final double[] constXFit = new double[1];

    private final double[] slopeXFit = new double[1];

    private final double[] meanYFit = new double[1];

    private final double[] stdYFit = new double[1];

    private final double[] amplitudeYFit = new double[1];

    private final double[] constYFit = new double[1];

    private final double[] slopeYFit = new double[1];

    /**
     * Empty record whose slots stay 0.0. Fields are registered after super returns, because the
     * name-only base constructor registers none.
     */
    public AImage() {
        super(NAME);
        initStructure();
        initDone();
    }

    /**
     * Values are taken through getters, so the IMAGE and side-view arrays are passed on as the
     * getters return them.
     */
    public AImage(AImage image) {
        this(image.getImage(), image.getRoiX(), image.getRoiY(), image.getRoiW(), image.getRoiH(),
                image.getRoi2X(), image.getRoi2Y(), image.getRoi2W(), image.getRoi2H(), image.getThreshold(),
                image.getSideViewX(), image.getMeanX(), image.getStdX(), image.getSideViewAmplitudeX(), image.getSideViewConstX(),
                image.getMeanXFit(), image.getStdXFit(), image.getAmplitudeXFit(), image.getConstXFit(), image.getSlopeXFit(),
                image.getSideViewY(), image.getMeanY(), image.getStdY(), image.getSideViewAmplitudeY(), image.getSideViewConstY(),
                image.getMeanYFit(), image.getStdYFit(), image.getAmplitudeYFit(), image.getConstYFit(), image.getSlopeYFit(),
                image.getStdA(), image.getStdB(),
                image.getAngle2D(), image.getAmplitude2D(), image.getConst2D(),
                image.getThresholdPoints(), image.isCalculateThreshold(), image.isPerformFit(), image.isPerformSmoothing());
    }

    public AImage(IMAGE image, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W, int roi2H, double threshold,
            double[] sideViewX, double meanX, double stdX, double sideAmplitudeX, double sideConstX,
            double meanXFit, double stdXFit, double sideAmplitudeXFit, double sideConstXFit, double sideSlopeXFit,
            double[] sideViewY, double meanY, double stdY, double sideAmplitudeY, double sideConstY,
            double meanYFit, double stdYFit, double sideAmplitudeYFit, double sideConstYFit, double sideSlopeYFit,
            double stdA, double stdB,
            double angle2D, double amplitude2D, double const2D,
            int thresholdPoints, boolean calculateThreshold, boolean performFit, boolean performSmoothing) {
        // The base constructor takes amplitude, constant and angle in that order, while this
        // constructor's parameters list angle2D first, so the reordering happens here.
        super(NAME, image, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, threshold,
                sideViewX, sideViewY, meanX, stdX, meanY, stdY, amplitude2D, const2D, angle2D,
                thresholdPoints, calculateThreshold, performFit, performSmoothing);
        // Every slot is filled before initStructure() and initDone() run.
        this.stdA[0] = stdA;
        this.stdB[0] = stdB;

        this.sideViewAmplitudeX[0] = sideAmplitudeX;
        this.sideViewAmplitudeY[0] = sideAmplitudeY;
        this.sideViewConstX[0] = sideConstX;
        this.sideViewConstY[0] = sideConstY;

        this.stdXFit[0] = stdXFit;
        this.stdYFit[0] = stdYFit;
        this.meanXFit[0] = meanXFit;
        this.meanYFit[0] = meanYFit;

        this.amplitudeXFit[0] = sideAmplitudeXFit;
        this.amplitudeYFit[0] = sideAmplitudeYFit;
        this.constXFit[0] = sideConstXFit;
        this.constYFit[0] = sideConstYFit;
        this.slopeXFit[0] = sideSlopeXFit;
        this.slopeYFit[0] = sideSlopeYFit;
        initStructure();
        initDone();
    }

    /**
     * Registers the seven inherited arrays itself, in its own order, instead of calling the base
     * version, so a field added to the base class must also be added here.
     */
    @Override
    protected void initStructure() {
        addField(sideViewAmplitudeX, "sideViewAmplitudeX");
        addField(sideViewAmplitudeY, "sideViewAmplitudeY");
        addField(sideViewConstX, "sideViewConstX");
        addField(sideViewConstY, "sideViewConstY");
        addField(stdX, "stdX");
        addField(stdY, "stdY");
        addField(meanX, "meanX");
        addField(meanY, "meanY");
        addField(stdA, "stdA");
        addField(stdB, "stdB");
        addField(amplitude2D, "amplitude2D");
        addField(angle2D, "angle2D");
        addField(const2D, "const2D");
        addField(meanXFit, "meanXFit");
        addField(stdXFit, "stdXFit");
        addField(amplitudeXFit, "amplitudeXFit");
        addField(constXFit, "constXFit");
        addField(slopeXFit, "slopeXFit");
        addField(meanYFit, "meanYFit");
        addField(stdYFit, "stdYFit");
        addField(amplitudeYFit, "amplitudeYFit");
        addField(constYFit, "constYFit");
        addField(slopeYFit, "slopeYFit");
    }

    /**
     * The getters return slot 0 of the matching array, which holds 0.0 on an instance built by the
     * no-argument constructor.
     */
    public double getStdA() {
        return stdA[0];
    }

    public double getStdB() {
        return stdB[0];
    }

    public double getSideViewAmplitudeX() {
        return sideViewAmplitudeX[0];
    }

    public double getSideViewAmplitudeY() {
        return sideViewAmplitudeY[0];
    }

    public double getSideViewConstX() {
        return sideViewConstX[0];
    }

    public double getSideViewConstY() {
        return sideViewConstY[0];
    }

    public double getAmplitudeXFit() {
        return amplitudeXFit[0];
    }

    public double getConstXFit() {
        return constXFit[0];
    }

    public double getMeanXFit() {
        return meanXFit[0];
    }

    public double getStdXFit() {
        return stdXFit[0];
    }

    public double getAmplitudeYFit() {
        return amplitudeYFit[0];
    }

    public double getSlopeXFit() {
        return slopeXFit[0];
    }

    public double getConstYFit() {
        return constYFit[0];
    }

    public double getMeanYFit() {
        return meanYFit[0];
    }

    public double getStdYFit() {
        return stdYFit[0];
    }

    public double getSlopeYFit() {
        return slopeYFit[0];
    }
}
