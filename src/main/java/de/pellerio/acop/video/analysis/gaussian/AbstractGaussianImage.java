/*
 * Base record for Gaussian analysis results, holding the values its subclasses share: mean and
 * width per axis, amplitude, constant and angle. They live in one-element arrays that
 * initStructure() registers with addField by name. The full constructor fills them after
 * AnalysisImage has taken the image, both ROIs, the threshold, the side views and the flags.
 * Subclasses then call initStructure() and initDone() themselves.
 */
package de.pellerio.acop.video.analysis.gaussian;

import de.pellerio.acop.video.analysis.AnalysisImage;
import de.pellerio.tine.types.IMAGE;

public abstract class AbstractGaussianImage extends AnalysisImage {

    /**
     * Protected so that subclasses can register these arrays in their own initStructure(); slot 0
     * holds the value.
     */
    protected final double[] stdX = new double[1];
    protected final double[] stdY = new double[1];
    protected final double[] meanX = new double[1];
    protected final double[] meanY = new double[1];
    protected final double[] amplitude2D = new double[1];
    protected final double[] const2D = new double[1];
    protected final double[] angle2D = new double[1];

    /**
     * Registers no fields of its own: initStructure() is overridable, and a subclass's version run
     * from here would see its own arrays still null. Subclasses call initStructure() after this
     * returns.
     */
    public AbstractGaussianImage(String name) {
        super(name);
    }

    /**
     * Built only from getters, and it neither registers fields nor calls initDone(), unlike the
     * concrete subclasses' constructors.
     */
    public AbstractGaussianImage(AbstractGaussianImage image) {
        this(image.getName(), image.getImage(), image.getRoiX(), image.getRoiY(), image.getRoiW(), image.getRoiH(),
                image.getRoi2X(), image.getRoi2Y(), image.getRoi2W(), image.getRoi2H(), image.getThreshold(),
                image.getSideViewX(), image.getSideViewY(),
                image.getMeanX(), image.getStdX(), image.getMeanY(), image.getStdY(),
                image.getAmplitude2D(), image.getConst2D(), image.getAngle2D(),
                image.getThresholdPoints(), image.isCalculateThreshold(), image.isPerformFit(), image.isPerformSmoothing());
    }

    /**
     * The parameters amplitude, constant and angle fill amplitude2D, const2D and angle2D; nothing
     * is registered here.
     */
    public AbstractGaussianImage(String name, IMAGE image, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W, int roi2H,
            double threshold, double[] sideViewX, double[] sideViewY, double meanX, double stdX,
            double meanY, double stdY, double amplitude, double constant, double angle,
            int thresholdPoints, boolean calculateThreshold, boolean performFit, boolean performSmoothing) {
        super(name, image, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, threshold, sideViewX, sideViewY,
                thresholdPoints, calculateThreshold, performFit, performSmoothing);
        this.stdX[0] = stdX;
        this.meanX[0] = meanX;
        this.stdY[0] = stdY;
        this.meanY[0] = meanY;
        this.amplitude2D[0] = amplitude;
        this.const2D[0] = constant;
        this.angle2D[0] = angle;
    }

    /**
     * Registers all seven shared arrays; AImage overrides this without calling it and registers
     * them itself.
     */
    protected void initStructure() {
        addField(stdX, "stdX");
        addField(stdY, "stdY");
        addField(meanX, "meanX");
        addField(meanY, "meanY");
        addField(amplitude2D, "amplitude2D");
        addField(const2D, "const2D");
        addField(angle2D, "angle2D");
    }

    public double getAmplitude2D() {
        return amplitude2D[0];
    }

    public double getAngle2D() {
        return angle2D[0];
    }

    public double getConst2D() {
        return const2D[0];
    }

    public double getStdX() {
        return stdX[0];
    }

    public double getStdY() {
        return stdY[0];
    }

    public double getMeanX() {
        return meanX[0];
    }

    public double getMeanY() {
        return meanY[0];
    }
}
