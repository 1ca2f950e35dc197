/*
 * Carries an AcopVideo's connection and display settings as named entries in the parameter store
 * it inherits. The one-argument constructor stores only the connection, and the seven-argument one
 * adds the display settings. The getters read each entry back and give a default when it is
 * absent: false for the flags, AUTO for the zoom and the overlay, and GRAYSCALE for the colour
 * map. Parameters built with only a connection therefore read as an unzoomed, automatic, grayscale
 * display.
 */
package de.pellerio.acop.video;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.displayer.ImageZoom;
import de.pellerio.acop.video.displayer.OverlayState;

/**
 * The settings of an {@link AcopVideo} that travel by drag and drop: the connection and the way the
 * image is shown. Each is kept under the name of the AcopVideo property it sets.
 */
public class AcopVideoParameters extends AcopDisplayerParameters {

	private static final long serialVersionUID = 1L;

	public static final String AOI_ZOOM = "AOIZoom";
	public static final String IMAGE_ZOOM = "imageZoom";
	public static final String OVERLAY_STATE = "overlayState";
	public static final String KEEP_ASPECT_RATIO = "keepAspectRatio";
	public static final String HISTOGRAM_EQUALISATION = "histogramEqualisation";
	public static final String COLOR_MAP = "colorMap";

	/**
	 * Parameters that carry only the connection.
	 */
	public AcopVideoParameters(ConnectionParameters connectionParameters) {
		addParameter(CONNECTION_PARAMETERS, connectionParameters);
	}

	/**
	 * Delegates to the one-argument constructor, so the connection is stored first under
	 * CONNECTION_PARAMETERS, and then adds the six display entries, the booleans boxed.
	 */
	public AcopVideoParameters(ConnectionParameters connectionParameters, boolean aoiZoom, ImageZoom imageZoom,
			OverlayState overlayState, boolean keepAspectRatio, boolean histogramEqualisation, ColorMap colorMap) {
		this(connectionParameters);
		addParameter(AOI_ZOOM, aoiZoom);
		addParameter(IMAGE_ZOOM, imageZoom);
		addParameter(OVERLAY_STATE, overlayState);
		addParameter(KEEP_ASPECT_RATIO, keepAspectRatio);
		addParameter(HISTOGRAM_EQUALISATION, histogramEqualisation);
		addParameter(COLOR_MAP, colorMap);
	}

	public boolean isAOIZoom() {
		// Boolean.TRUE.equals turns a missing entry, as after the one-argument constructor, into
		// false instead of a null unboxing error.
		return Boolean.TRUE.equals(getParameter(AOI_ZOOM));
	}

	public ImageZoom getImageZoom() {
		ImageZoom z = (ImageZoom) getParameter(IMAGE_ZOOM);
		// A missing zoom reads as AUTO.
		return z == null ? ImageZoom.AUTO : z;
	}

	public OverlayState getOverlayState() {
		OverlayState o = (OverlayState) getParameter(OVERLAY_STATE);
		return o == null ? OverlayState.AUTO : o;
	}

	public boolean isKeepAspectRatio() {
		return Boolean.TRUE.equals(getParameter(KEEP_ASPECT_RATIO));
	}

	public boolean isHistogramEqualisation() {
		return Boolean.TRUE.equals(getParameter(HISTOGRAM_EQUALISATION));
	}

	public ColorMap getColorMap() {
		ColorMap c = (ColorMap) getParameter(COLOR_MAP);
		// A missing colour map reads as GRAYSCALE.
		return c == null ? ColorMap.GRAYSCALE : c;
	}
}
