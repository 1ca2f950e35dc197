package de.pellerio.acop.video.displayer;

import de.pellerio.tine.types.IMAGE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Converts a frame of the older video servers (V2, property FRAME.GET, a byte blob) into an IMAGE.
 * <p>
 * The blob is little-endian: int width, height, bytesPerPixel (1 or 2), effectiveBitsPerPixel,
 * frameNumber, timestampSeconds, timestampMicroseconds, four reserved ints, 44 bytes of comment
 * text (together {@link #HEADER_SIZE} bytes), then width * height gray pixels.
 */
public class VideoHeaderV2 {

	public static final int HEADER_SIZE = 88;

	/**
	 * @param from
	 *            the source, shown as the camera port name with the comment of the blob
	 * @param blob
	 *            the V2 frame
	 * @param out
	 *            receives the frame; its frame buffer is reused when the pixels fit into it
	 * @return false if the blob holds no valid frame
	 */
	public boolean packageV2BlobIntoIMAGE(String from, byte[] blob, IMAGE out) {
		if (blob == null || blob.length < HEADER_SIZE || out == null) {
			return false;
		}
		ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
		int width = b.getInt();
		int height = b.getInt();
		int bytesPerPixel = b.getInt();
		int effectiveBits = b.getInt();
		long frameNumber = b.getInt() & 0xffffffffL;
		int seconds = b.getInt();
		int micros = b.getInt();
		long size = (long) width * height * bytesPerPixel;
		if (width <= 0 || height <= 0 || bytesPerPixel < 1 || bytesPerPixel > 2 || size > blob.length - HEADER_SIZE) {
			return false;
		}
		String comment = new String(blob, 44, 44, StandardCharsets.ISO_8859_1).trim().replace("\0", "");

		IMAGE.FrameHeader f = out.getFrameHeader();
		f.sourceWidth = width;
		f.sourceHeight = height;
		f.aoiWidth = -1;
		f.aoiHeight = -1;
		f.xStart = 0;
		f.yStart = 0;
		f.bytesPerPixel = bytesPerPixel;
		f.effectiveBitsPerPixel = effectiveBits < 1 || effectiveBits > 8 * bytesPerPixel ? 8 * bytesPerPixel : effectiveBits;
		f.horizontalBinning = 0;
		f.verticalBinning = 0;
		f.sourceFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
		f.imageFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
		f.frameNumber = frameNumber;
		f.eventNumber = 0;
		f.xScale = 1;
		f.yScale = 1;
		f.imageRotation = 0;
		f.imageFlags = ImageFlag.IMAGE_LOSSLESS.getId() | ImageFlag.LITTLE_ENDIAN_BYTE_ORDER.getId();
		f.appendedFrameSize = (int) size;

		IMAGE.SourceHeader s = out.getSourceHeader();
		s.cameraPortName = comment.isEmpty() ? from : from + " " + comment;
		s.cameraPortId = 0;
		s.timestampSeconds = seconds;
		s.timestampMicroseconds = micros;
		s.totalLength = IMAGE.HEADER_SIZE + (int) size;
		s.versionTag = 2;

		byte[] buf = out.getImageFrameBuffer();
		if (buf == null || buf.length < size) {
			buf = new byte[(int) size];
			out.setImageFrameBuffer(buf);
		}
		System.arraycopy(blob, HEADER_SIZE, buf, 0, (int) size);
		return true;
	}
}
