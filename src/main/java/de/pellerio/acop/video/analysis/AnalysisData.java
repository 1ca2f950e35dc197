package de.pellerio.acop.video.analysis;

/**
 * A side profile of an analysed image as a side profile displayer draws it: the profile, the region
 * of interest on it and whether the fitted curve is drawn. Subclasses add the fit results.
 */
public class AnalysisData {
    public final double[] profile;
    public final int roiStart;
    public final int roiLength;
    public final boolean drawFit;

    public AnalysisData(double[] profile, int roiStart, int roiLength, boolean drawFit) {
        this.profile = profile;
        this.roiStart = roiStart;
        this.roiLength = roiLength;
        this.drawFit = drawFit;
    }
}
