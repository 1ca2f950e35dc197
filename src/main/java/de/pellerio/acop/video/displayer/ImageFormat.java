package de.pellerio.acop.video.displayer;

/**
 * Pixel formats of an IMAGE frame (FrameHeader.sourceFormat and imageFormat), with the ids sent in
 * the header.
 */
public enum ImageFormat {
	/** Gray values, bytesPerPixel bytes each, little-endian. */
	IMAGE_FORMAT_GRAY(0),
	/** Three bytes per pixel: red, green, blue. */
	IMAGE_FORMAT_RGB(1),
	/** Four bytes per pixel: alpha, red, green, blue. */
	IMAGE_FORMAT_RGBA(2),
	/** A JPEG file. */
	IMAGE_FORMAT_JPEG(3),
	/** Gray values, Huffman coded (see {@link HuffmanDecompression}). */
	IMAGE_FORMAT_HUFFYUV(4);

	private final int id;

	private ImageFormat(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return true if the header value id is this format
	 */
	public boolean equals(int id) {
		return this.id == id;
	}

	/**
	 * @return the format of the header value id, or null for an unknown id
	 */
	public static ImageFormat valueOf(int id) {
		for (ImageFormat f : values()) {
			if (f.id == id) {
				return f;
			}
		}
		return null;
	}
}
