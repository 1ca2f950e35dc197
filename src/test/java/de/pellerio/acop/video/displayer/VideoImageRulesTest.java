/*
 * Checks the reading of video frames and the conversion of their values to screen colours,
 * comparing the shown pixels or headers with values worked out by hand. frame() builds an IMAGE
 * header and buffer, and show() feeds it to an ImageDisplayer and reads the RGB pixels back from
 * its snapshot. Other tests call ColorLookupTable, HuffmanDecompression, ImageCounter,
 * VideoHeaderV2 and ImageParser directly, so each rule is pinned to concrete numbers. One
 * ImageDisplayer is reused across calls in some tests, so a colour map or equalisation set earlier
 * stays in force for the later frames.
 */
package de.pellerio.acop.video.displayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pellerio.acop.video.timageio.TImageMetadata;
import de.pellerio.tine.types.IMAGE;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * How frames are read (formats, byte order, Huffman coding, V2 blobs, files) and how gray values
 * become colours.
 */
public class VideoImageRulesTest {

	/**
	 * Builds a frame with no area of interest (width and height -1), a scale of 1 and
	 * appendedFrameSize equal to the given buffer length. A test that wants a short frame must
	 * pass fewer bytes than w * h * bytesPerPixel.
	 */
	private static IMAGE frame(int w, int h, int bytesPerPixel, int effectiveBits, ImageFormat format, byte[] pixels) {
		IMAGE image = new IMAGE();
		IMAGE.FrameHeader f = image.getFrameHeader();
		f.sourceWidth = w;
		f.sourceHeight = h;
		f.aoiWidth = -1;
		f.aoiHeight = -1;
		f.bytesPerPixel = bytesPerPixel;
		f.effectiveBitsPerPixel = effectiveBits;
		// A Huffman coded frame gives gray as its source format and the coding as its imageFormat;
		// the Huffman test then expects gray pixels from the decoded bytes.
		f.sourceFormat = format == ImageFormat.IMAGE_FORMAT_HUFFYUV ? ImageFormat.IMAGE_FORMAT_GRAY.getId() : format.getId();
		f.imageFormat = format.getId();
		f.appendedFrameSize = pixels.length;
		f.xScale = 1;
		f.yScale = 1;
		// The PNG test later reads this port name back out of the file's metadata.
		image.getSourceHeader().cameraPortName = "test";
		image.setImageFrameBuffer(pixels);
		return image;
	}

	/** Shows the frame and returns the RGB pixels of the shown image. */
	private static int[] show(ImageDisplayer displayer, IMAGE image) throws Exception {
		displayer.updateValue(image);
		// invokeAndWait runs the empty task only after every task queued earlier on the event
		// thread. Whatever the update placed there has therefore run before the snapshot is taken.
		SwingUtilities.invokeAndWait(() -> {
		});
		BufferedImage shown = (BufferedImage) displayer.getSnapshotImage();
		// getRGB returns width * height ARGB ints in row order, so a 2 x 1 frame yields two ints,
		// left pixel first.
		return shown.getRGB(0, 0, shown.getWidth(), shown.getHeight(), null, 0, shown.getWidth());
	}

	/**
	 * Opaque ARGB with equal red, green and blue, e.g. gray(128) = 0xFF808080.
	 */
	private static int gray(int g) {
		return 0xFF000000 | g << 16 | g << 8 | g;
	}

	/**
	 * The table has 65536 entries, one per 16-bit raw value. With 12 effective bits, 0..4095 spans
	 * 0..255: 2048 gives 128, 4095 gives 255, and 60000 lies above the range and saturates at 255.
	 */
	@Test
	public void colourMapsSpanTheEffectiveBitsAndSaturateAbove() {
		ColorLookupTable t = new ColorLookupTable();
		assertTrue(t.adjustTable(ColorMap.GRAYSCALE, 2, 12));
		int[] lut = t.getColorLookupTable();
		assertEquals(65536, lut.length);
		assertEquals(gray(0), lut[0]);
		assertEquals(gray(128), lut[2048]);
		assertEquals(gray(255), lut[4095]);
		assertEquals(gray(255), lut[60000]);
		// adjustTable reports whether it rebuilt the table; a repeated call with the same map,
		// bytes per pixel and bits returns false.
		assertFalse("same map and format: the table is kept", t.adjustTable(ColorMap.GRAYSCALE, 2, 12));

		assertTrue(t.adjustTable(ColorMap.INVERSE, 1, 8));
		assertEquals(gray(255), t.getColorLookupTable()[0]);
		assertTrue(t.adjustTable(ColorMap.HOT, 1, 8));
		// Under HOT, 85 of 255 is full red, and the top value 255 is white.
		assertEquals(0xFFFF0000, t.getColorLookupTable()[85]);
		assertEquals(gray(255), t.getColorLookupTable()[255]);
		// without a map the low byte is the gray value, whatever the effective bits
		assertTrue(t.adjustTable(ColorMap.NONE, 2, 12));
		assertEquals(gray(0x34), t.getColorLookupTable()[0x1234]);
	}

	@Test
	public void framesAreReadInTheirFormatAndByteOrder() throws Exception {
		ImageDisplayer d = new ImageDisplayer();
		// 9 effective bits in two little-endian bytes: 0x0100 = 256 of 511, 0x00FF = 255 of 511
		assertArrayEquals(new int[] { gray(128), gray(127) },
				show(d, frame(2, 1, 2, 9, ImageFormat.IMAGE_FORMAT_GRAY, new byte[] { 0, 1, (byte) 0xFF, 0 })));
		// Three bytes per pixel are taken in red, green, blue order.
		assertArrayEquals(new int[] { 0xFF102030, 0xFFA0B0C0 },
				show(d, frame(2, 1, 3, 24, ImageFormat.IMAGE_FORMAT_RGB, new byte[] { 0x10, 0x20, 0x30, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0 })));
		// The result 0xFF405060 takes red, green and blue from the last three of the four bytes.
		assertArrayEquals(new int[] { 0xFF405060 },
				show(d, frame(1, 1, 4, 32, ImageFormat.IMAGE_FORMAT_RGBA, new byte[] { (byte) 0xFF, 0x40, 0x50, 0x60 })));

		d.setColorMap(ColorMap.INVERSE);
		// INVERSE maps v to 255 - v: 10 → 245 and 20 → 235.
		assertArrayEquals(new int[] { gray(245), gray(235) },
				show(d, frame(2, 1, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, new byte[] { 10, 20 })));
		d.setColorMap(ColorMap.GRAYSCALE);
		d.setHistogramEqualisation(true);
		// With equalisation the frame's lowest value, 10, becomes 0 and its highest, 20, becomes
		// 255.
		assertArrayEquals("stretched to the full range", new int[] { gray(0), gray(255) },
				show(d, frame(2, 1, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, new byte[] { 10, 20 })));
	}

	@Test
	public void jpegFramesAreDecoded() throws Exception {
		// A flat gray image is used so that the decoded JPEG gives exactly 200 in both pixels.
		BufferedImage bi = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setSamples(0, 0, 2, 1, 0, new int[] { 200, 200 });
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		assertTrue(ImageIO.write(bi, "jpeg", jpeg));
		assertArrayEquals(new int[] { gray(200), gray(200) },
				show(new ImageDisplayer(), frame(2, 1, 1, 8, ImageFormat.IMAGE_FORMAT_JPEG, jpeg.toByteArray())));
	}

	@Test
	public void framesThatCannotBeReadShowTheErrorScreen() throws Exception {
		ImageDisplayer d = new ImageDisplayer();
		IMAGE unknown = frame(2, 1, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, new byte[] { 1, 2 });
		unknown.getFrameHeader().imageFormat = 99;
		show(d, unknown);
		// The 768-pixel width is what tells the error screen apart from the 2-pixel-wide frame.
		assertEquals("error screen", 768, d.getSnapshotImage().getWidth(null));
		// 4 bytes per pixel, but only 2 bytes sent
		show(d, frame(2, 1, 4, 32, ImageFormat.IMAGE_FORMAT_RGBA, new byte[] { 1, 2 }));
		assertEquals("error screen", 768, d.getSnapshotImage().getWidth(null));
	}

	@Test
	public void huffmanCodedFramesAreDecodedWithLeftPrediction() throws Exception {
		// code lengths: residual 0 -> "0", 1 -> "10", 255 -> "11"; residuals 0 1 1 0 255 = 0 10 10 0 11
		byte[] coded = new byte[257];
		coded[0] = 1;
		coded[1] = 2;
		coded[255] = 2;
		// 0x53 is 0101 0011, read from the high bit as 0 | 10 | 10 | 0 | 11 = residuals 0, 1, 1,
		// 0, 255.
		coded[256] = 0x53;
		byte[] out = new byte[5];
		assertEquals(5, HuffmanDecompression.decompressHuffYUV(coded, 0, out, 0, 5));
		// Left prediction adds each residual to the previous pixel modulo 256: 0, 0+1, 1+1, 2+0,
		// 2+255 = 257 → 1.
		assertArrayEquals(new byte[] { 0, 1, 2, 2, 1 }, out);
		// the codes end after 8 bits: only the 5 bytes they hold are written
		assertEquals(5, HuffmanDecompression.decompressHuffYUV(coded, 0, new byte[8], 0, 8));

		// a coded frame is shown decoded; the source may reuse its IMAGE meanwhile
		IMAGE image = frame(5, 1, 1, 8, ImageFormat.IMAGE_FORMAT_HUFFYUV, coded.clone());
		// Changing the source buffer after the header is built does not change the header's image,
		// so the header holds its own buffer.
		VideoHeaderV3 header = new VideoHeaderV3(image);
		image.getImageFrameBuffer()[256] = 0;
		assertEquals(0x53, header.getImage().getImageFrameBuffer()[256]);
		// The clone above keeps coded intact, so this frame still carries 0x53 at byte 256.
		assertArrayEquals(new int[] { gray(0), gray(1), gray(2), gray(2), gray(1) },
				show(new ImageDisplayer(), frame(5, 1, 1, 8, ImageFormat.IMAGE_FORMAT_HUFFYUV, coded)));
	}

	@Test
	public void droppedFramesAreTheGapsInTheFrameNumbers() {
		ImageCounter c = new ImageCounter();
		c.calculate(1);
		c.calculate(2);
		c.calculate(5);
		assertEquals(2, c.getDroppedFrames());
		// Frames 3 and 4 are missing among the five numbered 1 to 5, so the result is the fraction
		// 2/5, not a percentage.
		assertEquals(2 / 5.0, c.getDroppedPercent(), 1e-9);
		// A number lower than the last one adds no dropped frames.
		c.calculate(1); // the source restarted
		assertEquals(2, c.getDroppedFrames());
		c.reset();
		assertEquals(0, c.getDroppedFrames());
		assertEquals(0, c.getDroppedPercent(), 0);
	}

	@Test
	public void v2BlobsBecomeGrayFrames() {
		// The blob holds the V2 header, 3 x 2 = 6 pixel bytes and one spare byte.
		byte[] blob = new byte[VideoHeaderV2.HEADER_SIZE + 6 + 1];
		// Five little-endian ints follow one another; the test checks that the first becomes
		// sourceWidth and the fifth becomes frameNumber.
		java.nio.ByteBuffer.wrap(blob).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(3).putInt(2).putInt(1).putInt(8).putInt(42);
		blob[VideoHeaderV2.HEADER_SIZE + 5] = 7;
		IMAGE out = new IMAGE();
		assertTrue(new VideoHeaderV2().packageV2BlobIntoIMAGE("'V2:/TEST/CAM'", blob, out));
		assertEquals(3, out.getFrameHeader().sourceWidth);
		assertEquals(42, out.getFrameHeader().frameNumber);
		assertTrue(ImageFormat.IMAGE_FORMAT_GRAY.equals(out.getFrameHeader().imageFormat));
		assertEquals(7, out.getImageFrameBuffer()[5]);
		// 3 x 3 pixels do not fit into the blob
		java.nio.ByteBuffer.wrap(blob).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, 3);
		assertFalse(new VideoHeaderV2().packageV2BlobIntoIMAGE("'V2:/TEST/CAM'", blob, new IMAGE()));
	}

	@Test
	public void framesAreReadFromAndWrittenToFiles() throws Exception {
		File dir = Files.createTempDirectory("video").toFile();
		IMAGE image = frame(3, 2, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, new byte[] { 0, 50, 100, (byte) 150, (byte) 200, (byte) 250 });
		File imm = new File(dir, "frame.imm");
		// The IMM file is simply the frame's own byte form, which loadIMM parses back.
		Files.write(imm.toPath(), image.toByteArray());
		IMAGE read = new IMAGE();
		assertTrue(ImageParser.loadIMM(imm.getPath(), read));
		assertEquals(3, read.getFrameHeader().sourceWidth);
		// Byte 5 is the last of the six pixels.
		assertEquals((byte) 250, read.getImageFrameBuffer()[5]);

		File png = new File(dir, "frame.png");
		BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// Only pixel (2, 1) gets a colour; all others stay black.
		bi.setRGB(2, 1, 0x123456);
		image.getFrameHeader().frameNumber = 7;
		assertTrue(ImageParser.write(png.getPath(), bi, new VideoHeaderV3(image)));
		javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
		try (javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(png)) {
			reader.setInput(in);
			TImageMetadata meta = new TImageMetadata(reader.getImageMetadata(0));
			assertEquals("the frame's headers travel in the PNG", Long.valueOf(7), meta.frameNumber);
			assertEquals("test", meta.cameraPortName);
		}
		IMAGE loaded = new IMAGE();
		assertTrue(ImageParser.loadImageFile(png.getPath(), loaded));
		assertEquals(3, loaded.getFrameHeader().sourceWidth);
		assertTrue(ImageFormat.IMAGE_FORMAT_RGB.equals(loaded.getFrameHeader().imageFormat));
		// A loaded PNG becomes RGB with 3 bytes per pixel. Pixel (2, 1) is pixel 1*3+2 = 5, at
		// bytes 15..17, and byte 17 is its blue value 0x56.
		assertEquals(0x56, loaded.getImageFrameBuffer()[17]);

		assertFalse(ImageParser.loadImageFile(new File(dir, "missing.png").getPath(), new IMAGE()));
		// A file that exists but is not an image also yields false.
		assertFalse("not an image", ImageParser.loadImageFile(imm.getPath(), new IMAGE()));
	}

	@Test
	public void theScaleOfAFrameIsReadBackFromItsFile() throws Exception {
		IMAGE image = frame(3, 2, 1, 8, ImageFormat.IMAGE_FORMAT_GRAY, new byte[6]);
		image.getFrameHeader().xScale = 0.25f;
		image.getFrameHeader().yScale = 0.5f;
		File png = File.createTempFile("scaled", ".png");
		png.deleteOnExit();
		assertTrue(ImageParser.write(png.getPath(), new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), new VideoHeaderV3(image)));
		javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
		try (javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(png)) {
			reader.setInput(in);
			TImageMetadata meta = new TImageMetadata(reader.getImageMetadata(0));
			assertEquals(Float.valueOf(0.25f), meta.xScale);
			assertEquals(Float.valueOf(0.5f), meta.yScale);
		}
	}
}
