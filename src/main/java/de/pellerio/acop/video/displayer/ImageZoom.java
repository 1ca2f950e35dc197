package de.pellerio.acop.video.displayer;

/**
 * Zoom of the image in the displayer: fitted to the visible area, 1:1, half or double size.
 */
public enum ImageZoom {
	AUTO, NORMAL, HALF, DOUBLE
}
