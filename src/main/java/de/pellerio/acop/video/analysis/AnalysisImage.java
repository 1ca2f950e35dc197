package de.pellerio.acop.video.analysis;

import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.IMAGE;

/**
 * Base class for analysis results that are packed into a TTaggedStructure (a tagged structure of named, typed fields).
 * 
 */
public abstract class AnalysisImage extends TTaggedStructure {

	/** The image that was analyzed */
	private final IMAGE[] image = new IMAGE[1];
	/** The source width of the image */
	private final int[] imageW = new int[1];
	/** The source height of the image */
	private final int[] imageH = new int[1];
	/** The Region of Interest on the image X position */
	private final int[] roiX = new int[1];
	/** The Region of Interest on the image Y position */
	private final int[] roiY = new int[1];
	/** The width of the Region of Interest on the image */
	private final int[] roiW = new int[1];
	/** The height of the Region of Interest on the image */
	private final int[] roiH = new int[1];
	/** The Region of Interest 2 on the image X position */
	private final int[] roi2X = new int[1];
	/** The Region of Interest 2 on the image Y position */
	private final int[] roi2Y = new int[1];
	/** The width of the Region of Interest 2 on the image */
	private final int[] roi2W = new int[1];
	/** The height of the Region of Interest 2 on the image */
	private final int[] roi2H = new int[1];
	/** The amount of points considered for the threshold calculation */
	private final int[] thresholdPoints = new int[1];
	/** The threshold value used for the analyzed image */
	private final double[] threshold = new double[1];
	/** The profile of the side-view along the x-axis as calculated from the image */
	private double[] sideViewX = new double[2000];
	/** The profile of the side-view along the y-axis as calculated from the image */
	private double[] sideViewY = new double[2000];
	/** Whether the threshold was calculated or not */
	private final byte[] calculateThreshold = new byte[1];
	/** Whether the profile fit was calculated or not */
	private final byte[] performFit = new byte[1];
	/** Whether the profile was smoothed or not before the fit was performed */
	private final byte[] performSmoothing = new byte[1];
	/** Length of the X side view (AOI width or source width), -1 if unknown */
	private int width;
	/** Length of the Y side view (AOI height or source height), -1 if unknown */
	private int height;

	/**
	 * Constructs the <code>AnalysisImage</code>. The data must be set on this image before it can be used.
	 * @param name the name of the structure
	 */
	protected AnalysisImage(String name) {
		// Without data the image is empty and both side-view lengths start as unknown (-1). The
		// getters later fill the length in from the frame header's source size.
		super(name);

		this.image[0] = new IMAGE();
		this.width = -1;
		this.height = -1;
		initStructure();
	}

	/**
	 * Takes the side views through the getters, which trim them to the known length, so they pass
	 * the length checks below. An image whose length was never resolved yields empty side views
	 * and passes only when the matching size is zero.
	 */
	protected AnalysisImage(String name, AnalysisImage image) {
		this(name, image.getImage(), image.getRoiX(), image.getRoiY(), image.getRoiW(), image.getRoiH(), image
				.getRoi2X(), image.getRoi2Y(), image.getRoi2W(), image.getRoi2H(), image.getThreshold(),
				image.getSideViewX(), image.getSideViewY(), image.getThresholdPoints(), image.isCalculateThreshold(),
				image.isPerformFit(), image.isPerformSmoothing());
	}

	/**
	 * Constructs the <code>AnalysisImage</code> with specific data.
	 * @param name the name of the structure
	 * @param image the image that was analyzed
	 * @param roiX the X position of the ROI on the image
	 * @param roiY the Y position of the ROI on the image
	 * @param roiW the width of the ROI on the image
	 * @param roiH the height of the ROI on the image
	 * @param roi2X the X position of the ROI 2 on the image
	 * @param roi2Y the Y position of the ROI 2 on the image
	 * @param roi2W the width of the ROI 2 on the image
	 * @param roi2H the height of the ROI 2 on the image
	 * @param threshold the threshold value that was used during the analysis
	 * @param sideViewX the profile of the image along the x-axis
	 * @param sideViewY the profile of the image along the y-axis
	 * @param thresholdPoints the amount of points considered for the threshold calculation
	 * @param calculateThreshold whether the threshold was calculated automatically
	 * @param performFit was the data fit performed
	 * @param performSmoothing was the profile smoothed before the fit was performed
	 * @throws IllegalArgumentException if any of the parameters was not set correctly or if some parameter has a value
	 *             not allowed by the analysis for the given image
	 */
	@SuppressWarnings("null")
	protected AnalysisImage(String name, IMAGE image, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y,
			int roi2W, int roi2H, double threshold, double[] sideViewX, double[] sideViewY, int thresholdPoints,
			boolean calculateThreshold, boolean performFit, boolean performSmoothing) {
		super(name);

		// Locals width and height hide the fields and always hold the source size. The image and
		// its frame header must be non-null.
		int width = image.getFrameHeader().sourceWidth;
		int height = image.getFrameHeader().sourceHeight;
		int aoiWidth = image.getFrameHeader().aoiWidth;
		int aoiHeight = image.getFrameHeader().aoiHeight;

		// A positive AOI width means an AOI is set. The X side view must then be exactly AOI-wide,
		// and both ROIs must fit inside it. For example, with aoiWidth 640, roiX 600 and roiW 50
		// give 650, which is rejected.
		if (aoiWidth > 0) {
			// We got AOI
			if (sideViewX.length != aoiWidth) {
				throw new IllegalArgumentException("Incompatible size of X side view array.");
			}
			if (roiX < 0 || roiW < 0 || roiX + roiW > aoiWidth) {
				throw new IllegalArgumentException("Illegal region of interest specified.");
			}
			if (roi2X < 0 || roi2W < 0 || roi2X + roi2W > aoiWidth) {
				throw new IllegalArgumentException("Illegal region of interest 2 specified.");
			}
			this.width = aoiWidth;
		} else {
			// We have no AOI
			if (sideViewX.length != width) {
				throw new IllegalArgumentException("Incompatible size of X side view array.");
			}
			if (roiX < 0 || roiW < 0 || roiX + roiW > width) {
				throw new IllegalArgumentException("Illegal region of interest specified.");
			}
			if (roi2X < 0 || roi2W < 0 || roi2X + roi2W > width) {
				throw new IllegalArgumentException("Illegal region of interest 2 specified.");
			}
			// A source width of zero is stored as -1 (unknown). In that case the check above has
			// already required an empty X side view.
			this.width = width != 0 ? width : -1;
		}

		// Same rules as for X, applied to heights and the Y side view.
		if (aoiHeight > 0) {
			// We got AOI
			if (sideViewY.length != aoiHeight) {
				throw new IllegalArgumentException("Incompatible size of Y side view array.");
			}
			if (roiY < 0 || roiH < 0 || roiY + roiH > aoiHeight) {
				throw new IllegalArgumentException("Illegal region of interest specified.");
			}
			if (roi2Y < 0 || roi2H < 0 || roi2Y + roi2H > aoiHeight) {
				throw new IllegalArgumentException("Illegal region of interest 2 specified.");
			}
			this.height = aoiHeight;
		} else {
			// We have no AOI
			if (sideViewY.length != height) {
				throw new IllegalArgumentException("Incompatible size of Y side view array.");
			}
			if (roiY < 0 || roiH < 0 || roiY + roiH > height) {
				throw new IllegalArgumentException("Illegal region of interest specified.");
			}
			if (roi2Y < 0 || roi2H < 0 || roi2Y + roi2H > height) {
				throw new IllegalArgumentException("Illegal region of interest 2 specified.");
			}

			this.height = height != 0 ? height : -1;
		}

		// The stored side views hold 2000 values; a longer side view (an image wider or higher
		// than 2000 pixels) gets a buffer of its own length.
		if (sideViewX.length > this.sideViewX.length) {
			this.sideViewX = new double[sideViewX.length];
		}
		if (sideViewY.length > this.sideViewY.length) {
			this.sideViewY = new double[sideViewY.length];
		}
		System.arraycopy(sideViewX, 0, this.sideViewX, 0, sideViewX.length);
		System.arraycopy(sideViewY, 0, this.sideViewY, 0, sideViewY.length);

		this.roiX[0] = roiX;
		this.roiY[0] = roiY;
		this.roiW[0] = roiW;
		this.roiH[0] = roiH;

		this.roi2X[0] = roi2X;
		this.roi2Y[0] = roi2Y;
		this.roi2W[0] = roi2W;
		this.roi2H[0] = roi2H;

		// These record the source size even when an AOI is set. The side-view lengths live in the
		// width and height fields instead.
		this.imageW[0] = width;
		this.imageH[0] = height;

		this.threshold[0] = threshold;
		this.thresholdPoints[0] = thresholdPoints;
		// Booleans are stored as bytes 1 or 0. The is-getters treat only 1 as true.
		this.calculateThreshold[0] = (byte) (calculateThreshold ? 1 : 0);
		this.performFit[0] = (byte) (performFit ? 1 : 0);
		this.performSmoothing[0] = (byte) (performSmoothing ? 1 : 0);

		this.image[0] = image;

		initStructure();
	}

	/**
	 * Registers each field under its tag name. Every scalar sits in a one-element array so that it
	 * can be passed to addField like the array fields. Keep names and order stable, since together
	 * they describe the structure.
	 */
	private void initStructure() {
		addField(this.image, "image");

		addField(this.imageW, "imageW");
		addField(this.imageH, "imageH");

		addField(this.roiX, "roiX");
		addField(this.roiY, "roiY");
		addField(this.roiW, "roiW");
		addField(this.roiH, "roiH");

		addField(this.roi2X, "roi2X");
		addField(this.roi2Y, "roi2Y");
		addField(this.roi2W, "roi2W");
		addField(this.roi2H, "roi2H");

		addField(this.threshold, "threshold");

		addField(this.sideViewX, "sideViewX");
		addField(this.sideViewY, "sideViewY");

		addField(this.thresholdPoints, "thresholdPoints");
		addField(this.performFit, "performFit");
		addField(this.performSmoothing, "performSmoothing");
		addField(this.calculateThreshold, "calculateThreshold");
	}

	/**
	 * The image that was analyzed
	 * @return the image
	 */
	public IMAGE getImage() {
		return this.image[0];
	}

	public int getImageW() {
		return this.imageW[0];
	}

	public int getImageH() {
		return this.imageH[0];
	}

	/**
	 * The X position of the Region of Interest in the image
	 * @return the roiX
	 */
	public int getRoiX() {
		return this.roiX[0];
	}

	/**
	 * The Y position of the Region of Interest in the image
	 * @return the roiY
	 */
	public int getRoiY() {
		return this.roiY[0];
	}

	/**
	 * The width of the Region of Interest in the image
	 * @return the roiW
	 */
	public int getRoiW() {
		return this.roiW[0];
	}

	/**
	 * The height of the Region of Interest in the image
	 * @return the roiH
	 */
	public int getRoiH() {
		return this.roiH[0];
	}

	/**
	 * The X position of the second Region of Interest in the image
	 * @return the roi2X
	 */
	public int getRoi2X() {
		return this.roi2X[0];
	}

	/**
	 * The Y position of the second Region of Interest in the image
	 * @return the roi2Y
	 */
	public int getRoi2Y() {
		return this.roi2Y[0];
	}

	/**
	 * The width of the second Region of Interest in the image
	 * @return the roi2W
	 */
	public int getRoi2W() {
		return this.roi2W[0];
	}

	/**
	 * The height of the second Region of Interest in the image
	 * @return the roi2H
	 */
	public int getRoi2H() {
		return this.roi2H[0];
	}

	/**
	 * The used threshold value used for the image
	 * @return the threshold
	 */
	public double getThreshold() {
		return this.threshold[0];
	}

	/**
	 * The side view along the X axis for the image.
	 * @return the sideViewX
	 */
	public double[] getSideViewX() {
		// If the length is still unknown, it is resolved lazily from the AOI width when an AOI is
		// set, otherwise from the source width, and the result is kept in the field. It stays -1
		// while neither is set.
		if (this.width == -1 && this.image[0].getFrameHeader().aoiWidth > 0) {
			this.width = this.image[0].getFrameHeader().aoiWidth;
		}
		if (this.width == -1 && this.image[0].getFrameHeader().sourceWidth != 0) {
			this.width = this.image[0].getFrameHeader().sourceWidth;
		}

		if (this.width == -1) {
			// An unknown length gives an empty array rather than the full 2000-slot buffer.
			return new double[0];
		}

		// Returns a copy trimmed to the side-view length, so callers cannot change the stored
		// profile.
		double[] res = new double[this.width];
		System.arraycopy(this.sideViewX, 0, res, 0, res.length);
		return res;
	}

	/**
	 * The side view along the Y axis for the image.
	 * @return the sideViewY
	 */
	public double[] getSideViewY() {
		// Same lazy resolution as getSideViewX, using the AOI height or the source height.
		if (this.height == -1 && this.image[0].getFrameHeader().aoiHeight > 0) {
			this.height = this.image[0].getFrameHeader().aoiHeight;
		}
		if (this.height == -1 && this.image[0].getFrameHeader().sourceHeight != 0) {
			this.height = this.image[0].getFrameHeader().sourceHeight;
		}

		if (this.height == -1) {
			return new double[0];
		}

		double[] res = new double[this.height];
		System.arraycopy(this.sideViewY, 0, res, 0, res.length);
		return res;
	}

	/**
	 * Whether the calculation of the threshold was performed on the image.
	 * @return the calculateThreshold
	 */
	public boolean isCalculateThreshold() {
		return this.calculateThreshold[0] == 1;
	}

	/**
	 * Whether a fit was performed on the profile.
	 * @return the performFit
	 */
	public boolean isPerformFit() {
		return this.performFit[0] == 1;
	}

	/**
	 * Whether a smoothing was performed on the profile before the fit was performed.
	 * @return the performSmoothing
	 */
	public boolean isPerformSmoothing() {
		return this.performSmoothing[0] == 1;
	}

	/**
	 * The number of image-points that were considered for the threshold calculation
	 * @return the amount of points
	 */
	public int getThresholdPoints() {
		return this.thresholdPoints[0];
	}
}
