package de.pellerio.acop.video.analysis;

/**
 * Intensity of a pixel that already is an intensity (a gray value): the value itself.
 */
public class IdentityColorDecoder implements ColorDecoder {

	public double transform(int pixel) {
		return pixel;
	}
}
