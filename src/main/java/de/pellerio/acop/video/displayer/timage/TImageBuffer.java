/*
 * Converts a TINE IMAGE frame into a packed ARGB int array and exposes it as an AWT
 * MemoryImageSource. create reads the frame header, rejects unsupported formats and sizes, sizes
 * _buffer for the area of interest and hands the frame bytes to exactly one per-format converter.
 * Grey data, raw or decoded from single-byte JPEG, goes through a lookup table built from the
 * current ColorMap. createMemorySource wraps whatever _buffer holds at that moment, which is why
 * create discards the source whenever it reallocates the array. normalize and normalizeGray
 * stretch contrast over the full value range in place.
 */
package de.pellerio.acop.video.displayer.timage;

import de.pellerio.acop.video.displayer.ColorLookupTable;
import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.tine.types.IMAGE;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.nio.ByteBuffer;

public class TImageBuffer {

	/**
	 * One packed ARGB int per pixel, row by row; after create its length equals _pixellength.
	 */
	private int[] _buffer;

	private MemoryImageSource _memorySource;

	/**
	 * Maps a raw grey value to an ARGB int; it is cleared on a ColorMap change so createFromGREY
	 * rebuilds it.
	 */
	private int[] _bufferColorLookupTable;

	private ColorLookupTable _colorLookupTable = new ColorLookupTable();

	private ColorMap _colorMap = ColorMap.GRAYSCALE;

	private int _width;

	private int _height;

	private int _bytesPerPixel;

	private int _effectiveBitsPerPixel;

	/**
	 * Width of the area of interest when the header gives one, otherwise the full source width.
	 */
	private int _appendedWidth;

	private int _appendedHeight;

	private int _pixellength;

	public int[] getBuffer() {
		return _buffer;
	}

	public void setBuffer(int[] buffer) {
		_buffer = buffer;
	}

	public ColorMap getColorMap() {
		return _colorMap;
	}

	public void setColorMap(ColorMap colorMap) {
		this._colorMap = colorMap;
		// Nulling _colorLookupTable is harmless because createFromGREY creates a fresh
		// ColorLookupTable before using it.
		_colorLookupTable = null;
		_bufferColorLookupTable = null;
	}

	public MemoryImageSource getMemorySource() {
		return _memorySource;
	}

	public void setMemorySource(MemoryImageSource memorySource) {
		this._memorySource = memorySource;
	}

	public int[] getBufferColorLookupTable() {
		return _bufferColorLookupTable;
	}

	public void setBufferColorLookupTable(int[] buffer) {
		this._bufferColorLookupTable = buffer;
	}

	/**
	 * With _buffer null, the next create always allocates a new pixel array.
	 */
	public void reset() {
		_buffer = null;
		_bufferColorLookupTable = null;
		_memorySource = null;
	}

	/**
	 * Returns the converter's result; throws IllegalArgumentException for an unsupported format or
	 * an invalid size.
	 */
	public boolean create(IMAGE timage) throws IllegalArgumentException {

		// set member variables

		IMAGE.FrameHeader frameHeader = timage.getFrameHeader();

		// check image format

		int iFmt = frameHeader.imageFormat;

		if ((ImageFormat.IMAGE_FORMAT_GRAY.equals(iFmt))
				|| (ImageFormat.IMAGE_FORMAT_RGB.equals(iFmt))
				|| (ImageFormat.IMAGE_FORMAT_RGBA.equals(iFmt))
				|| (ImageFormat.IMAGE_FORMAT_JPEG.equals(iFmt))) {
			// proceed
		} else {
			throw new IllegalArgumentException("Unsupported image format: "
					+ iFmt);
		}

		_bytesPerPixel = frameHeader.bytesPerPixel;
		_effectiveBitsPerPixel = frameHeader.effectiveBitsPerPixel;
		// A header value of -1 means no area of interest, so the source dimension is used.
		_appendedWidth = frameHeader.aoiWidth != -1 ? frameHeader.aoiWidth
				: frameHeader.sourceWidth;
		_appendedHeight = frameHeader.aoiHeight != -1 ? frameHeader.aoiHeight
				: frameHeader.sourceHeight;

		// The product is formed in long so that, for example, 50000x50000 (2.5e9) is rejected
		// instead of wrapping to a negative int.
		long pixelCount = (long) _appendedWidth * _appendedHeight;
		if (_appendedWidth < 0 || _appendedHeight < 0
				|| pixelCount > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Invalid image size: "
					+ _appendedWidth + "x" + _appendedHeight);
		}

		_pixellength = (int) pixelCount;

		// The array is reused when only the pixel count is unchanged, so 640x480 and 480x640 share
		// one buffer.
		if (_buffer == null || _buffer.length != _pixellength) {
			_buffer = new int[_pixellength];
			// The old MemoryImageSource still points at the previous array and must be rebuilt
			// with createMemorySource.
			_memorySource = null;
		}

		if (ImageFormat.IMAGE_FORMAT_GRAY.equals(iFmt)) {
			return createFromGREY(timage.getImageFrameBuffer());
		}
		if (ImageFormat.IMAGE_FORMAT_RGB.equals(iFmt)) {
			return createFromRGB(timage.getImageFrameBuffer());
		}
		if (ImageFormat.IMAGE_FORMAT_RGBA.equals(iFmt)) {
			return createFromARGB(timage.getImageFrameBuffer());
		}
		if (ImageFormat.IMAGE_FORMAT_JPEG.equals(iFmt)) {
			return createFromJPEG(timage.getImageFrameBuffer());
		}

		return false;
	}

	/**
	 * Packs three bytes per pixel with opaque alpha, e.g. 0x12,0x34,0x56 becomes 0xFF123456; the
	 * loop ends at the first out-of-bounds index in either array and always reports success.
	 */
	private boolean createFromRGB(byte[] inBuffer) {
		int index = 0;
		int offset = 0;
		int r, g, b;

		try {
			while (true) {
				r = inBuffer[offset++] & 0xFF;
				g = inBuffer[offset++] & 0xFF;
				b = inBuffer[offset++] & 0xFF;

				_buffer[index++] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		} catch (ArrayIndexOutOfBoundsException e) {

			return true;
		}
	}

	private boolean createFromARGB(byte[] inBuffer) {
		// ByteBuffer reads big-endian by default, so bytes A,R,G,B form one pixel; an input
		// shorter than 4*_pixellength throws BufferUnderflowException.
		ByteBuffer.wrap(inBuffer).asIntBuffer().get(_buffer, 0, _pixellength);

		return true;
	}

	/**
	 * Decodes with the AWT toolkit, blocks on a MediaTracker until loading finishes, then draws
	 * into a BufferedImage of the expected size; interruption or any decoding exception returns
	 * false.
	 */
	private boolean createFromJPEG(byte[] inBuffer) {
		if (_bytesPerPixel == 1) {
			// grey scale

			BufferedImage bi = null;
			try {
				final Image image = Toolkit.getDefaultToolkit().createImage(
						inBuffer);
				try {
					MediaTracker tracker = new MediaTracker(new Container());
					tracker.addImage(image, 0);
					tracker.waitForID(0);
				} catch (InterruptedException ex) {
					return false;
				}
				bi = new BufferedImage(_appendedWidth, _appendedHeight,
						BufferedImage.TYPE_BYTE_GRAY);
				final Graphics2D bufImageGraphics = bi.createGraphics();
				bufImageGraphics.drawImage(image, 0, 0, null);
			} catch (Exception ex) {
				return false;
			}
			int imgWidth = bi.getWidth();
			int imgHeight = bi.getHeight();
			if (imgWidth != _appendedWidth || imgHeight != _appendedHeight) {
				return false;
			}

			int x, y;
			int i = 0;
			// Grey samples are copied out one at a time so createFromGREY can apply the color map
			// exactly as for raw grey frames.
			byte[] bufNew = new byte[imgWidth * imgHeight];

			byte[] pix = new byte[1];
			for (y = 0; y < imgHeight; y++) {
				for (x = 0; x < imgWidth; x++) {
					bi.getRaster().getDataElements(x, y, pix);
					bufNew[i++] = pix[0];
				}
			}
			return createFromGREY(bufNew);

		} else {
			BufferedImage bi = null;
			try {
				final Image image = Toolkit.getDefaultToolkit().createImage(
						inBuffer);
				try {
					MediaTracker tracker = new MediaTracker(new Container());
					tracker.addImage(image, 0);
					tracker.waitForID(0);
				} catch (InterruptedException ex) {
					return false;
				}
				bi = new BufferedImage(_appendedWidth, _appendedHeight,
						BufferedImage.TYPE_INT_ARGB);
				final Graphics2D bufImageGraphics = bi.createGraphics();
				bufImageGraphics.drawImage(image, 0, 0, null);
			} catch (Exception ex) {
				return false;
			}

			int imgWidth = bi.getWidth();
			int imgHeight = bi.getHeight();
			if (imgWidth != _appendedWidth || imgHeight != _appendedHeight) {

				return false;
			}

			// getRGB writes straight into _buffer with a scan size of imgWidth, so no further copy
			// is needed.
			if (bi.getRGB(0, 0, imgWidth, imgHeight, _buffer, 0, imgWidth) == null) {
				return false;
			}

			return true;
		}

	}

	private boolean createFromGREY(byte[] inBuffer) {

		// The table needs 2^(8*bytesPerPixel) entries, e.g. 65536 for two-byte pixels, so a pixel
		// format change forces a rebuild.
		if ((_bufferColorLookupTable == null)
				|| (_bufferColorLookupTable.length != (1 << (_bytesPerPixel * 8)))) {

			_colorLookupTable = new ColorLookupTable();
			boolean ret = _colorLookupTable.adjustTable(_colorMap,
					_bytesPerPixel, _effectiveBitsPerPixel);

			// The new table is taken when adjustTable reports success or when no table exists at
			// all.
			if (ret || _bufferColorLookupTable == null) {
				_bufferColorLookupTable = _colorLookupTable
						.getColorLookupTable();
			}
		}

		int index = 0;
		int i = 0;
		if (_bytesPerPixel == 1) {
			try {
				// Ends when either the input or _buffer runs out, via the caught exception.
				while (true) {
					_buffer[index] = _bufferColorLookupTable[inBuffer[index++] & 0xFF];
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		} else if (_bytesPerPixel == 2) {
			try {
				while (true) {
					// Multi-byte samples are little-endian: bytes 0x34,0x12 index entry 0x1234.
					i = index * 2;
					_buffer[index++] = _bufferColorLookupTable[(inBuffer[i] & 0xFF)
							| ((inBuffer[i + 1] & 0xFF) << 8)];
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		} else {
			try {
				while (true) {
					i = index * 3;
					_buffer[index++] = _bufferColorLookupTable[(inBuffer[i] & 0xFF)
							| ((inBuffer[i + 1] & 0xFF) << 8)
							| ((inBuffer[i + 2] & 0xFF) << 16)];
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
		return true;
	}

	/**
	 * Animated with full-buffer updates, so after the shared array changes, a newPixels call on
	 * the source redraws consumers from it.
	 */
	public void createMemorySource(int w, int h, int off, int scan) {
		_width = w;
		_height = h;
		_memorySource = new MemoryImageSource(w, h, _buffer, off, scan);
		_memorySource.setAnimated(true);
		_memorySource.setFullBufferUpdates(true);
	}

	/**
	 * Compares with the dimensions passed to the last createMemorySource, not with the frame
	 * header.
	 */
	public boolean isResized(int width, int height) {
		boolean b = _width != width || _height != height;
		return b;
	}

	public boolean isPixelFormatChanged(int bytesPerPixel,
			int effectiveBitsPerPixel) {
		// Compares with the values stored by the last create call.
		boolean b = _bytesPerPixel != bytesPerPixel
				|| _effectiveBitsPerPixel != effectiveBitsPerPixel;
		return b;
	}

	/**
	 * Normalization of RGB values of the current _buffer values.
	 */
	public boolean normalize() {

		// minY starts above the largest possible luminance of 255; Y uses the 0.299/0.587/0.114
		// weights.
		double minY = 256, maxY = 0;
		int r, g, b;
		int x = 0;
		double Y;
		try {
			while (true) {
				int pixel = _buffer[x++];
				r = (pixel >> 16) & 0xFF;
				g = (pixel >> 8) & 0xFF;
				b = pixel & 0xFF;
				Y = (0.299 * r + 0.587 * g + 0.114 * b);
				if (Y < minY) {
					minY = Y;
				}
				if (Y > maxY) {
					maxY = Y;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			int lowest = (int) minY;
			int highest = (int) maxY;

			// The compared values are truncated, so if every luminance shares one integer part the
			// buffer is left alone and false is returned.
			if (lowest != highest) {

				// Example: minY 50 and maxY 150 give step 2.55 and offset -127.5, so a pixel with
				// Y 100 maps to 127.5 and each channel is scaled by 1.275.
				double step = 255.0 / (maxY - minY);
				double offset = -1.0 * step * minY;

				x = 0;

				try {
					double YnewdY;
					int pixel;
					int r2, g2, b2;
					double Ynew;
					while (true) {
						pixel = _buffer[x];
						r = (pixel >> 16) & 0xFF;
						g = (pixel >> 8) & 0xFF;
						b = pixel & 0xFF;

						Y = (0.299 * r + 0.587 * g + 0.114 * b);
						// scaling offset
						Ynew = Y * step + offset;
						// For a black pixel Y is 0, which only happens when minY is 0 and offset
						// is 0, so the ratio is NaN, each channel casts to 0 and the pixel stays
						// black.
						YnewdY = Ynew / Y;
						r2 = (int) (YnewdY * r);
						g2 = (int) (YnewdY * g);
						b2 = (int) (YnewdY * b);
						if (r2 < 0) {
							r2 = 0;
						}
						if (g2 < 0) {
							g2 = 0;
						}
						if (b2 < 0) {
							b2 = 0;
						}
						if (r2 > 255) {
							r2 = 255;
						}
						if (g2 > 255) {
							g2 = 255;
						}
						if (b2 > 255) {
							b2 = 255;
						}
						_buffer[x++] = 0xFF000000 | (r2 << 16) | (g2 << 8) | b2;

					}
				} catch (ArrayIndexOutOfBoundsException e1) {

					return true;
				}

			}

		}
		return false;
	}

	/**
	 * Normalization of the current inBuffer based on the byte values of the
	 * array. Multi-byte pixels are read and written little-endian.
	 * 
	 * @param inBuffer
	 *            the grey pixel buffer
	 * @return Normalized byte value inBuffer.
	 */
	public byte[] normalizeGray(byte[] inBuffer) {

		// Largest valid sample, e.g. 4095 for 12 effective bits.
		int maxcol = (1 << _effectiveBitsPerPixel) - 1;
		
		int lowest = maxcol;
		int highest = 0;
		int index = 0;
		int pixel;

		int bytelength = _pixellength;

		if (_bytesPerPixel == 1) {
			while (index < _pixellength) {
				// Single-byte samples are masked with maxcol during the scan, while the rewrite
				// pass reads them with 0xFF.
				pixel = inBuffer[index] & maxcol;
				if (pixel < lowest) {
					lowest = pixel;
				}
				// Values above maxcol are kept out of the maximum so they cannot compress the
				// stretch.
				if (pixel > highest && pixel <= maxcol) {
					highest = pixel;
				}
				index++;
			}

		} else if (_bytesPerPixel == 2) {
			bytelength = bytelength * 2;		
			while (index < (bytelength)) {
				pixel = (inBuffer[index] & 0xFF)
						| ((inBuffer[index + 1] & 0xFF) << 8);
				if (pixel < lowest) {
					lowest = pixel;
				}
				if (pixel > highest && pixel <= maxcol) {
					highest = pixel;
				}
				index += 2;
			}

		} else if (_bytesPerPixel == 3) {
			bytelength = bytelength * 3;		
			while (index < (bytelength)) {
				pixel = (inBuffer[index] & 0xFF)
						| ((inBuffer[index + 1] & 0xFF) << 8)
						| ((inBuffer[index + 2] & 0xFF) << 16);
				if (pixel < lowest) {
					lowest = pixel;
				}
				if (pixel > highest && pixel <= maxcol) {
					highest = pixel;
				}
				index += 3;
			}

		} else {
			throw new IllegalArgumentException(
					"Invalid value of bytes per pixel: " + _bytesPerPixel);
		}
		
		index = 0;
		if (lowest != highest) { // a uniform image is left unchanged
			// Example with maxcol 4095, lowest 100 and highest 1100: step 4.095, offset -409, and
			// a sample of 600 becomes 2457 - 409 = 2048.
			double step = (double) maxcol / (highest - lowest);
			int offset = (int) (-1.0 * step * lowest);
			if (_bytesPerPixel == 1) {
				while (index < (bytelength)) {
					pixel = inBuffer[index] & 0xFF;
					// Samples above maxcol are written back unchanged.
					if (pixel <= maxcol) {
						pixel = ((int) (step * pixel)) + offset;
					}
					inBuffer[index] = (byte) pixel;
					index++;
				}
			} else if (_bytesPerPixel == 2) {
				while (index < (bytelength)) {
					pixel = (inBuffer[index] & 0xFF)
							| ((inBuffer[index + 1] & 0xFF) << 8);
					if (pixel <= maxcol) {
						pixel = ((int) (step * pixel)) + offset;
					}
					// The stretched value is stored little-endian in the same two bytes it was
					// read from.
					inBuffer[index] = (byte) ((pixel) & 0xFF);
					inBuffer[index + 1] = (byte) ((pixel >> 8) & 0xFF);
					index += 2;
				}
			} else if (_bytesPerPixel == 3) {
				while (index < (bytelength)) {
					pixel = (inBuffer[index] & 0xFF)
							| ((inBuffer[index + 1] & 0xFF) << 8)
							| ((inBuffer[index + 2] & 0xFF) << 16);
					if (pixel <= maxcol) {
						pixel = ((int) (step * pixel)) + offset;
					}
					inBuffer[index] = (byte) ((pixel) & 0xFF);
					inBuffer[index + 1] = (byte) ((pixel >> 8) & 0xFF);
					inBuffer[index + 2] = (byte) ((pixel >> 16) & 0xFF);

					index += 3;
				}
			}
		}
		return inBuffer;
	}

	public int getAppendedWidth() {
		return _appendedWidth;

	}

	/**
	 * The value holds only until the next create recomputes it from the frame header.
	 */
	public void setAppendedWidth(int appendedWidth) {
		_appendedWidth = appendedWidth;
	}

	public int getAppendedHeight() {
		return _appendedHeight;
	}

	public void setAppendedHeight(int appendedHeight) {
		_appendedHeight = appendedHeight;
	}
}
