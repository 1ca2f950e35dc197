package de.pellerio.acop.video.analysis;

/**
 * Kinds of fit an ImageAnalyzer can implement. toString gives the display label.
 */
public enum AnalysisType {

	/** Gaussian fit on both profiles */
	GAUSSIAN,
	/** Interferometer fit on the horizontal profile */
	INTERFEROMETER_H,
	/** Interferometer fit on the vertical profile */
	INTERFEROMETER_V,
	/** Interferometer fit on both profiles */
	INTERFEROMETER_BOTH,
	/** Interferometer fit bessel function on both profiles */
	INTERFEROMETER_BESSEL,
	/** Interferometer fit bessel function on the vertical profile */
	INTERFEROMETER_BESSEL_V,
	/** Interferometer fit bessel function on the horizontal profile */
	INTERFEROMETER_BESSEL_H,
	/** 2D Gaussian fit */
	GAUSSIAN2D;

	/**
	 * Display label for each constant. A constant added without its own branch here gets null as
	 * its label.
	 */
	@Override
	public String toString() {
		if (this == GAUSSIAN) {
			return "Gaussian"; //$NON-NLS-1$
		}
		if (this == GAUSSIAN2D) {
			return "Gaussian 2-dimensional"; //$NON-NLS-1$
		}
		if (this == INTERFEROMETER_V) {
			return "Interferometer (Vertical)"; //$NON-NLS-1$
		}
		if (this == INTERFEROMETER_H) {
			return "Interferometer (Horizontal)"; //$NON-NLS-1$
		}
		if (this == INTERFEROMETER_BOTH) {
			return "Interferometer (Both Sides)"; //$NON-NLS-1$
		}
		if (this == INTERFEROMETER_BESSEL) {
			return "Interferometer Bessel (Both Sides)"; //$NON-NLS-1$
		}
		if (this == INTERFEROMETER_BESSEL_H) {
			return "Interferometer Bessel (Horizontal)"; //$NON-NLS-1$
		}
		if (this == INTERFEROMETER_BESSEL_V) {
			return "Interferometer Bessel (Vertical)"; //$NON-NLS-1$
		}
		return null;
	}
}
