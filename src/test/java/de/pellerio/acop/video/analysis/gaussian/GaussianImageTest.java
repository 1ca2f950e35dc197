/*
 * Checks the Gaussian analysis result types, Gaussian2DImage and AImage, built over a bare IMAGE
 * whose header sets only the source size and -1 for both area-of-interest sizes. One test checks
 * that large side-view arrays are kept whole; the other checks that an empty AImage has the same
 * byte size as a filled one.
 */
package de.pellerio.acop.video.analysis.gaussian;

import static org.junit.Assert.assertEquals;

import de.pellerio.tine.types.IMAGE;

import org.junit.Test;

/**
 * The result structures of the Gaussian analysis: their layout and the side views they keep.
 */
public class GaussianImageTest {

	private static IMAGE frame(int w, int h) {
		IMAGE image = new IMAGE();
		image.getFrameHeader().sourceWidth = w;
		image.getFrameHeader().sourceHeight = h;
		image.getFrameHeader().aoiWidth = -1;
		image.getFrameHeader().aoiHeight = -1;
		return image;
	}

	@Test
	public void keepsTheSideViewsOfAFrameWiderThan2000Pixels() {
		double[] x = new double[2048];
		double[] y = new double[1536];
		// Values placed in the last element of each side view must come back, so the arrays must
		// keep their full lengths of 2048 and 1536.
		x[2047] = 7;
		y[1535] = 5;
		Gaussian2DImage g = new Gaussian2DImage(frame(2048, 1536), 0, 0, 2048, 1536, 0, 0, 0, 0, 20, x, y,
				1024, 10, 768, 10, 100, 0, 0, 50, false, true, false);
		assertEquals(2048, g.getSideViewX().length);
		assertEquals(7, g.getSideViewX()[2047], 0);
		assertEquals(5, g.getSideViewY()[1535], 0);
	}

	@Test
	public void anEmptyAImageHasTheLayoutOfAFilledOne() {
		AImage filled = new AImage(frame(4, 3), 0, 0, 4, 3, 0, 0, 0, 0, 20,
				new double[4], 1, 1, 1, 0, 1, 1, 1, 0, 0,
				new double[3], 1, 1, 1, 0, 1, 1, 1, 0, 0,
				1, 1, 0, 1, 0, 5, false, true, false);
		// An AImage built with no arguments must report the same size in bytes as the filled 4 x 3
		// one.
		assertEquals(filled.getSizeInBytes(), new AImage().getSizeInBytes());
	}
}
