package de.pellerio.tine.types;

import java.nio.ByteBuffer;

/**
 * A video frame: a source header, a frame header and the frame's pixel bytes.
 * On the wire the source header (SourceHeader.SIZE bytes) and the frame header
 * (FrameHeader.SIZE bytes) come first, HEADER_SIZE bytes together, little-endian, then
 * appendedFrameSize bytes of pixels.
 */
public class IMAGE {

	/** Bytes of both headers. */
	public static final int HEADER_SIZE = SourceHeader.SIZE + FrameHeader.SIZE;

	/** Where the frame comes from and when it was taken. */
	public static class SourceHeader {
		static final int SIZE = 6 * 4 + 64;
		public int baseTag;
		public long versionTag;
		public int totalLength;
		public long cameraPortId;
		public int timestampSeconds;
		public int timestampMicroseconds;
		public String cameraPortName = "";

		void put(ByteBuffer b) {
			b.putInt(baseTag);
			b.putInt((int) versionTag);
			b.putInt(totalLength);
			b.putInt((int) cameraPortId);
			b.putInt(timestampSeconds);
			b.putInt(timestampMicroseconds);
			Records.putName(b, cameraPortName, 64);
		}

		void get(ByteBuffer b) {
			baseTag = b.getInt();
			versionTag = b.getInt() & 0xffffffffL;
			totalLength = b.getInt();
			cameraPortId = b.getInt() & 0xffffffffL;
			timestampSeconds = b.getInt();
			timestampMicroseconds = b.getInt();
			cameraPortName = Records.getName(b, 64);
		}
	}

	/** Geometry, pixel format and numbering of the frame. */
	public static class FrameHeader {
		static final int SIZE = 25 * 4;
		public int sourceWidth;
		public int sourceHeight;
		public int aoiWidth;
		public int aoiHeight;
		public int xStart;
		public int yStart;
		public int bytesPerPixel;
		public int effectiveBitsPerPixel;
		public int horizontalBinning;
		public int verticalBinning;
		public int sourceFormat;
		public int imageFormat;
		public long frameNumber;
		public long eventNumber;
		public float xScale;
		public float yScale;
		public float imageRotation;
		public float fspare1;
		public float fspare2;
		public float fspare3;
		public int ispare1;
		public int ispare2;
		public int ispare3;
		public int imageFlags;
		/** Number of pixel bytes that follow the headers. */
		public int appendedFrameSize;

		void put(ByteBuffer b) {
			for (int v : new int[] { sourceWidth, sourceHeight, aoiWidth, aoiHeight, xStart, yStart, bytesPerPixel,
					effectiveBitsPerPixel, horizontalBinning, verticalBinning, sourceFormat, imageFormat,
					(int) frameNumber, (int) eventNumber }) {
				b.putInt(v);
			}
			for (float v : new float[] { xScale, yScale, imageRotation, fspare1, fspare2, fspare3 }) {
				b.putFloat(v);
			}
			for (int v : new int[] { ispare1, ispare2, ispare3, imageFlags, appendedFrameSize }) {
				b.putInt(v);
			}
		}

		void get(ByteBuffer b) {
			sourceWidth = b.getInt();
			sourceHeight = b.getInt();
			aoiWidth = b.getInt();
			aoiHeight = b.getInt();
			xStart = b.getInt();
			yStart = b.getInt();
			bytesPerPixel = b.getInt();
			effectiveBitsPerPixel = b.getInt();
			horizontalBinning = b.getInt();
			verticalBinning = b.getInt();
			sourceFormat = b.getInt();
			imageFormat = b.getInt();
			frameNumber = b.getInt() & 0xffffffffL;
			eventNumber = b.getInt() & 0xffffffffL;
			xScale = b.getFloat();
			yScale = b.getFloat();
			imageRotation = b.getFloat();
			fspare1 = b.getFloat();
			fspare2 = b.getFloat();
			fspare3 = b.getFloat();
			ispare1 = b.getInt();
			ispare2 = b.getInt();
			ispare3 = b.getInt();
			imageFlags = b.getInt();
			appendedFrameSize = b.getInt();
		}
	}

	private final SourceHeader sourceHeader = new SourceHeader();
	private final FrameHeader frameHeader = new FrameHeader();
	private byte[] imageFrameBuffer;

	public IMAGE() {
	}

	/** An image whose frame buffer holds bufferSize bytes. */
	public IMAGE(int bufferSize) {
		imageFrameBuffer = new byte[bufferSize];
	}

	public SourceHeader getSourceHeader() {
		return sourceHeader;
	}

	public FrameHeader getFrameHeader() {
		return frameHeader;
	}

	public byte[] getImageFrameBuffer() {
		return imageFrameBuffer;
	}

	public void setImageFrameBuffer(byte[] buffer) {
		imageFrameBuffer = buffer;
	}

	/** Bytes this image takes on the wire: headers plus the frame bytes. */
	public int getSizeInBytes() {
		return HEADER_SIZE + Math.max(frameHeader.appendedFrameSize, 0);
	}

	/**
	 * Headers followed by appendedFrameSize bytes of the frame buffer (zeros where the buffer is
	 * shorter).
	 */
	public byte[] toByteArray() {
		ByteBuffer b = Records.allocate(getSizeInBytes());
		sourceHeader.put(b);
		frameHeader.put(b);
		if (imageFrameBuffer != null) {
			b.put(imageFrameBuffer, 0, Math.min(imageFrameBuffer.length, b.remaining()));
		}
		return b.array();
	}

	/**
	 * Reads headers and frame from data. The frame goes into the frame buffer in place when it
	 * fits; otherwise a buffer of the frame's size replaces it.
	 */
	public void toStruct(byte[] data) {
		if (data.length < HEADER_SIZE) {
			return;
		}
		ByteBuffer b = Records.wrap(data);
		sourceHeader.get(b);
		frameHeader.get(b);
		int n = Math.max(0, Math.min(frameHeader.appendedFrameSize, data.length - HEADER_SIZE));
		if (imageFrameBuffer == null || imageFrameBuffer.length < n) {
			imageFrameBuffer = new byte[n];
		}
		b.get(imageFrameBuffer, 0, n);
	}
}
