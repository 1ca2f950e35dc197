/*
 * Bundles an image, its size, a region of interest, a threshold, per-axis side views with Gaussian
 * parameters, and 2D fit results into a tagged structure. Each value is registered by name through
 * addField. Scalars live in one-element arrays, which are what addField receives, and the getters
 * read element 0 of the same arrays. Both constructors end with initStructure, so an empty
 * instance and a filled one register the same fields.
 */
package de.pellerio.acop.video.analysis;

import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.IMAGE;

public class AImage extends TTaggedStructure {

    /**
     * Replaced by the constructor argument in the full constructor; the no-arg constructor keeps
     * this empty IMAGE.
     */
    private IMAGE image = new IMAGE();
    private final int[] imageW = new int[1];
    private final int[] imageH = new int[1];

    public int getRoiX() {
        return roiX[0];
    }

    public int getRoiY() {
        return roiY[0];
    }

    public int getRoiW() {
        return roiW[0];
    }

    public int getRoiH() {
        return roiH[0];
    }

    private final int[] roiX = new int[1];
    private final int[] roiY = new int[1];
    private final int[] roiW = new int[1];
    private final int[] roiH = new int[1];
    private final double[] threshold = new double[1];

    /**
     * Empty by default, so the no-arg instance registers zero-length side views.
     */
    private double[] sideViewX = new double[0];
    private double[] sideViewY = new double[0];

    private final double[] sideViewAmplitudeX = new double[1];
    private final double[] sideViewAmplitudeY = new double[1];

    private final double[] sideViewConstX = new double[1];
    private final double[] sideViewConstY = new double[1];

    private final double[] stdX = new double[1];
    private final double[] stdY = new double[1];

    private final double[] meanX = new double[1];
    private final double[] meanY = new double[1];

    private final double[] stdA = new double[1];
    private final double[] stdB = new double[1];
    private final double[] amplitude2D = new double[1];
    private final double[] angle2D = new double[1];
    private final double[] const2D = new double[1];

    /**
     * Constructor.
     */
    public AImage() {
        super("AISr4");

        initStructure();
    }

    /** Constructor. */
    public AImage(IMAGE image, int imageW, int imageH, int roiX, int roiY, int roiW, int roiH, double threshold,
            // side views X
            double[] sideViewX, double meanX, double stdX, double sideAmplitudeX, double sideConstX,
            // side views Y
            double[] sideViewY, double meanY, double stdY, double sideAmplitudeY, double sideConstY,
            // Gaussian fit results
            double stdA, double stdB, double angle2D, double amplitude2D, double const2D) {
        super("AISr4");

        // Stored by reference, unlike the side views, which are copied.
        this.image = image;

        // A fresh array is copied element by element, so later changes to the caller's array do
        // not reach this object; a null array throws.
        this.sideViewX = new double[sideViewX.length];
        // side view X
        for (int i = 0; i < sideViewX.length; i++) {
            this.sideViewX[i] = sideViewX[i];
        }
        this.stdX[0] = stdX;
        this.meanX[0] = meanX;
        this.sideViewAmplitudeX[0] = sideAmplitudeX;
        this.sideViewConstX[0] = sideConstX;

        this.sideViewY = new double[sideViewY.length];
        // side view Y
        for (int i = 0; i < sideViewY.length; i++) {
            this.sideViewY[i] = sideViewY[i];
        }
        this.stdY[0] = stdY;
        this.meanY[0] = meanY;
        this.sideViewAmplitudeY[0] = sideAmplitudeY;
        this.sideViewConstY[0] = sideConstY;

        // Gaussian fit results
        this.stdA[0] = stdA;
        this.stdB[0] = stdB;
        this.amplitude2D[0] = amplitude2D;
        this.angle2D[0] = angle2D;
        this.const2D[0] = const2D;

        // ROI
        this.roiX[0] = roiX;
        this.roiY[0] = roiY;
        this.roiW[0] = roiW;
        this.roiH[0] = roiH;

        // image width/height
        this.imageW[0] = imageW;
        this.imageH[0] = imageH;

        // threshold
        this.threshold[0] = threshold;

        // Must run after sideViewX and sideViewY are reassigned, because addField is given the
        // array references current at call time; called earlier, it would register the empty
        // arrays.
        initStructure();
    }

    /** * Creates the structure used for the communication. */
    private void initStructure() {
        // Each call hands over the same array object its getter reads.
        addField(image, "image");

        addField(imageW, "imageW");
        addField(imageH, "imageH");
        // region of interest
        addField(roiX, "roiX");
        addField(roiY, "roiY");
        addField(roiW, "roiW");
        addField(roiH, "roiH");
        // threshold
        addField(threshold, "threshold");

        // Gaussian fit results
        addField(stdA, "stdA");
        addField(stdB, "stdB");
        addField(amplitude2D, "amplitude2D");
        addField(angle2D, "angle2D");
        addField(const2D, "const2D");

        // side views
        addField(sideViewX, "sideViewX");
        addField(sideViewY, "sideViewY");

        // side view X
        addField(sideViewAmplitudeX, "sideViewAmplitudeX");
        addField(meanX, "meanX");
        addField(stdX, "stdX");
        addField(sideViewConstX, "sideViewConstX");

        // side view Y
        addField(sideViewAmplitudeY, "sideViewAmplitudeY");
        addField(meanY, "meanY");
        addField(stdY, "stdY");
        addField(sideViewConstY, "sideViewConstY");
    }

    public double getThreshold() {
        return threshold[0];
    }

    /** ************************** 2D results ******************************* */

    public double getStdA() {
        return stdA[0];
    }

    public double getStdB() {
        return stdB[0];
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

    /** ************************ SIDE VIEWS ********************************* */

    public double[] getSideViewX() {
        // Returns the internal array, so changes by the caller affect this instance.
        return sideViewX;
    }

    public double[] getSideViewY() {
        return sideViewY;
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

    /** ************************* IMAGE ************************************* */

    public IMAGE getImage() {
        return image;
    }

    public int getImageW() {
        return imageW[0];
    }

    public int getImageH() {
        return imageH[0];
    }

}
