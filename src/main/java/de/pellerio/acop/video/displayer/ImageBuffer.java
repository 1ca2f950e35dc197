package de.pellerio.acop.video.displayer;

import de.pellerio.acop.video.displayer.timage.TImageBuffer;

/**
 * The pixel buffer of an {@link ImageDisplayer}: a {@link TImageBuffer} that takes the colour map and
 * the histogram equalisation from the displayer.
 */
public class ImageBuffer extends TImageBuffer {

	private final ImageDisplayer displayer;

	public ImageBuffer(ImageDisplayer displayer) {
		this.displayer = displayer;
	}

	/**
	 * Fills the buffer with the frame of the header, in the displayer's colour map. With histogram
	 * equalisation, gray frames are stretched to the full range of their effective bits before the
	 * colour map, colour frames to the full brightness range.
	 * 
	 * @return false if the frame cannot be shown (unknown format, wrong size)
	 */
	public boolean create(VideoHeaderV3 header) {
		if (getColorMap() != displayer.getColorMap()) {
			setColorMap(displayer.getColorMap());
		}
		try {
			if (!create(header.getImage())) {
				return false;
			}
			if (displayer.isHistogramEqualisation()) {
				if (ImageFormat.IMAGE_FORMAT_GRAY.equals(header.frameHeader.imageFormat)) {
					// the frame is the header's own copy, so it may be changed
					normalizeGray(header.getImage().getImageFrameBuffer());
					return create(header.getImage());
				}
				normalize();
			}
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
