package de.pellerio.acop.video.displayer;

import de.pellerio.acop.video.displayer.timage.TImageUtils;
import de.pellerio.tine.types.IMAGE;

import java.util.Date;

/**
 * A frame of the CF_IMAGE (V3) format with its headers at hand. It holds its own copy of the frame,
 * so the source may reuse its IMAGE for the next frame. The copy's frame buffer has room for the
 * decompressed frame when the frame is Huffman coded, so it can be decompressed in place.
 */
public class VideoHeaderV3 implements Cloneable {

	public final IMAGE.FrameHeader frameHeader;
	public final IMAGE.SourceHeader sourceHeader;

	private final IMAGE image;

	/**
	 * @param source
	 *            the frame, copied: headers and appendedFrameSize bytes of its frame buffer
	 */
	public VideoHeaderV3(IMAGE source) {
		image = new IMAGE();
		TImageUtils.setFrameHeader(image, source.getFrameHeader());
		TImageUtils.setSourceHeader(image, source.getSourceHeader());
		frameHeader = image.getFrameHeader();
		sourceHeader = image.getSourceHeader();

		byte[] src = source.getImageFrameBuffer();
		int n = src == null ? 0 : Math.max(0, Math.min(frameHeader.appendedFrameSize, src.length));
		long size = n;
		if (ImageFormat.IMAGE_FORMAT_HUFFYUV.equals(frameHeader.imageFormat)) {
			size = Math.max(size, (long) getAppendedWidth() * getAppendedHeight() * frameHeader.bytesPerPixel);
		}
		byte[] buf = new byte[(int) Math.min(Integer.MAX_VALUE - 8, Math.max(0, size))];
		if (n > 0) {
			System.arraycopy(src, 0, buf, 0, n);
		}
		image.setImageFrameBuffer(buf);
	}

	/**
	 * @return the width of the pixels sent: the AOI width, or the source width without AOI (-1)
	 */
	public int getAppendedWidth() {
		return frameHeader.aoiWidth != -1 ? frameHeader.aoiWidth : frameHeader.sourceWidth;
	}

	/**
	 * @return the height of the pixels sent: the AOI height, or the source height without AOI (-1)
	 */
	public int getAppendedHeight() {
		return frameHeader.aoiHeight != -1 ? frameHeader.aoiHeight : frameHeader.sourceHeight;
	}

	/**
	 * @return this header's frame (its own copy)
	 */
	public IMAGE getImage() {
		return image;
	}

	/**
	 * @return the time the frame was taken
	 */
	public Date getTimestampAsDate() {
		return new Date(sourceHeader.timestampSeconds * 1000L + sourceHeader.timestampMicroseconds / 1000);
	}

	/**
	 * @return a copy with its own frame buffer
	 */
	@Override
	public VideoHeaderV3 clone() {
		return new VideoHeaderV3(image);
	}
}
