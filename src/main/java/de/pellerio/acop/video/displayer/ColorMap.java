package de.pellerio.acop.video.displayer;

/**
 * How gray pixel values are shown (see {@link ColorLookupTable}).
 */
public enum ColorMap {
	/** Black to white over the effective bits of the pixel. */
	GRAYSCALE,
	/** White to black over the effective bits of the pixel. */
	INVERSE,
	/** Black, red, yellow, white. */
	HOT,
	/** Blue, cyan, green, yellow, red. */
	RAINBOW,
	/** No mapping: the low byte of the pixel value as gray. */
	NONE
}
