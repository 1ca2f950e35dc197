package de.pellerio.acop.video.analysis;

/**
 * Turns a pixel into the intensity the image analysis works with.
 */
public interface ColorDecoder {

	/**
	 * @param pixel
	 *            the pixel
	 * @return its intensity
	 */
	double transform(int pixel);
}
