package de.pellerio.acop.video.analysis;

/**
 * Intensity of an ARGB pixel: the mean of red, green and blue, in percent of full brightness
 * (0..100), the unit of the analysis threshold.
 */
public class AverageColorDecoder implements ColorDecoder {

	public double transform(int pixel) {
		return (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) * 100 / (3.0 * 255);
	}
}
