/*
 * Result record of the two-dimensional Gaussian analysis, created by Gaussian2DImageAnalyzer for
 * each frame. It adds nothing to AbstractGaussianImage except a fixed name and the construction
 * sequence. Both constructors that fill values register the inherited arrays through
 * initStructure() and then call initDone().
 */
package de.pellerio.acop.video.analysis.gaussian;

import de.pellerio.tine.types.IMAGE;

public class Gaussian2DImage extends AbstractGaussianImage {

    /**
     * Handed to the base class as the name of every instance.
     */
    private static final String NAME = "G2DAISr4";

    /**
     * The name-only base constructor registers no fields, so they are registered here, before
     * initDone().
     */
    public Gaussian2DImage() {
        super(NAME);
        initStructure();
        initDone();
    }

    /**
     * Copies through getters into the full constructor, so the copy also registers its fields and
     * calls initDone().
     */
    public Gaussian2DImage(Gaussian2DImage image) {
        this(image.getImage(), image.getRoiX(), image.getRoiY(), image.getRoiW(), image.getRoiH(),
                image.getRoi2X(), image.getRoi2Y(), image.getRoi2W(), image.getRoi2H(), image.getThreshold(), image.getSideViewX(), image.getSideViewY(),
                image.getMeanX(), image.getStdX(), image.getMeanY(), image.getStdY(),
                image.getAmplitude2D(), image.getConst2D(), image.getAngle2D(),
                image.getThresholdPoints(), image.isCalculateThreshold(), image.isPerformFit(), image.isPerformSmoothing());
    }

    public Gaussian2DImage(IMAGE image, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W, int roi2H,
            double threshold, double[] sideViewX, double[] sideViewY,
            double meanX, double stdX, double meanY, double stdY,
            double amplitude, double constant, double angle,
            int thresholdPoints, boolean calculateThreshold, boolean performFit, boolean performSmoothing) {
        // The base class fills all seven slots before registration, so initStructure() here runs
        // on filled arrays.
        super(NAME, image, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, threshold, sideViewX, sideViewY,
                meanX, stdX, meanY, stdY, amplitude, constant, angle,
                thresholdPoints, calculateThreshold, performFit, performSmoothing);
        initStructure();
        initDone();
    }
}
