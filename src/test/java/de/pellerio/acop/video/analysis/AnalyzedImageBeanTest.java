package de.pellerio.acop.video.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.tine.types.IMAGE;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The analysis of received frames: intensities in percent, the region cut to the frame, a new
 * frame size resets the region, a changed region analyses the last frame again.
 */
public class AnalyzedImageBeanTest {

	private static IMAGE frame(int w, int h, int spotX, int spotY) {
		IMAGE image = new IMAGE();
		IMAGE.FrameHeader f = image.getFrameHeader();
		f.sourceWidth = w;
		f.sourceHeight = h;
		f.aoiWidth = -1;
		f.aoiHeight = -1;
		f.bytesPerPixel = 1;
		f.effectiveBitsPerPixel = 8;
		f.sourceFormat = f.imageFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
		f.appendedFrameSize = w * h;
		byte[] pixels = new byte[w * h];
		pixels[spotY * w + spotX] = (byte) 255;
		pixels[spotY * w + spotX + 1] = (byte) 255;
		image.setImageFrameBuffer(pixels);
		return image;
	}

	private static AImage last(List<AImage> results) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
		});
		return results.get(results.size() - 1);
	}

	@Test
	public void analysesTheRegionOfEachFrame() throws Exception {
		AnalyzedImageBean bean = new AnalyzedImageBean(new AverageColorDecoder());
		List<AImage> results = new ArrayList<AImage>();
		bean.addPropertyChangeListener(e -> {
			if (e.getPropertyName() == "aImage") {
				results.add((AImage) e.getNewValue());
			}
		});
		bean.setThreshold(50);
		bean.updateValue(frame(20, 10, 4, 3));
		AImage a = last(results);
		assertEquals(20, a.getRoiW());
		assertEquals(4.5, a.getMeanX(), 1e-9);
		assertEquals(3, a.getMeanY(), 1e-9);
		assertEquals(0.5, a.getStdX(), 1e-9);
		// full brightness is 100 %: one bright pixel per column, two in the row
		assertEquals(100, a.getSideViewAmplitudeX(), 1e-9);
		assertEquals(200, a.getSideViewAmplitudeY(), 1e-9);

		// the region is cut to the frame, and the last frame is analysed again at once
		bean.setRoi(10, 5, 50, 50);
		a = last(results);
		assertEquals(10, a.getRoiX());
		assertEquals(10, a.getRoiW());
		assertEquals(5, a.getRoiH());
		assertTrue("no pixel of the region exceeds the threshold", Double.isNaN(a.getMeanX()));

		// another frame size: the whole frame is the region again
		bean.updateValue(frame(30, 10, 20, 2));
		a = last(results);
		assertEquals(0, a.getRoiX());
		assertEquals(30, a.getRoiW());
		assertEquals(20.5, a.getMeanX(), 1e-9);
		assertEquals(30, bean.getImageWidth());

		// a 2 x 2 spot: its width is 0.5 along every axis, the principal axes included
		IMAGE spot = frame(20, 10, 4, 3);
		spot.getImageFrameBuffer()[4 * 20 + 4] = (byte) 255;
		spot.getImageFrameBuffer()[4 * 20 + 5] = (byte) 255;
		bean.updateValue(spot);
		a = last(results);
		assertEquals(0.5, a.getStdX(), 1e-9);
		assertEquals(0.5, a.getStdA(), 1e-9);
		assertEquals(0.5, a.getStdB(), 1e-9);
	}
}
