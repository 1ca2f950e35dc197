package de.pellerio.acop.video.displayer;

import de.pellerio.acop.video.displayer.timage.TImageConverter;
import de.pellerio.acop.video.displayer.timage.TImageUtils;
import de.pellerio.acop.video.timageio.TImageMetadata;
import de.pellerio.tine.types.IMAGE;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

/**
 * Reads frames from files and writes shown frames to PNG files. A name is a file path; if no such
 * file exists, it is a class path resource next to this class.
 */
public final class ImageParser {

	private ImageParser() {
	}

	/**
	 * Reads an IMM file: one IMAGE as it travels on the wire (source header, frame header, pixels).
	 * 
	 * @return false if there is no such file or it holds no frame
	 */
	public static boolean loadIMM(String name, IMAGE image) {
		byte[] data = read(name);
		if (data == null || data.length < IMAGE.HEADER_SIZE) {
			return false;
		}
		image.toStruct(data);
		return image.getFrameHeader().appendedFrameSize <= data.length - IMAGE.HEADER_SIZE;
	}

	/**
	 * Reads an image file (PNG, JPEG, GIF, BMP) as an RGB frame named after the file.
	 * 
	 * @return false if there is no such file or it is no image
	 */
	public static boolean loadImageFile(String name, IMAGE image) {
		byte[] data = read(name);
		if (data == null) {
			return false;
		}
		BufferedImage bi;
		try {
			bi = ImageIO.read(new java.io.ByteArrayInputStream(data));
		} catch (IOException e) {
			return false;
		}
		if (bi == null) {
			return false;
		}
		IMAGE loaded = TImageConverter.parseBufferedImage(bi);
		long now = System.currentTimeMillis();
		loaded.getSourceHeader().cameraPortName = new File(name).getName();
		loaded.getSourceHeader().timestampSeconds = (int) (now / 1000);
		loaded.getSourceHeader().timestampMicroseconds = (int) (now % 1000) * 1000;
		TImageUtils.setFrameHeader(image, loaded.getFrameHeader());
		TImageUtils.setSourceHeader(image, loaded.getSourceHeader());
		image.setImageFrameBuffer(loaded.getImageFrameBuffer());
		return true;
	}

	/**
	 * Writes the image as PNG; the frame's headers go into its text chunks ({@link TImageMetadata}).
	 * 
	 * @param header
	 *            the shown frame; may be null
	 * @return false if nothing could be written
	 */
	public static boolean write(String fileName, Image image, VideoHeaderV3 header) {
		if (image == null || fileName == null) {
			return false;
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
		if (!writers.hasNext()) {
			return false;
		}
		ImageWriter writer = writers.next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(fileName))) {
			IIOMetadata meta = header == null ? null : new TImageMetadata(header.getImage()).toPngMetadata();
			writer.setOutput(out);
			writer.write(new IIOImage(TImageUtils.toBufferedImage(image), null, meta));
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	/**
	 * @return the bytes of the file, else of the class path resource, else null
	 */
	private static byte[] read(String name) {
		try {
			File f = new File(name);
			if (f.isFile()) {
				return Files.readAllBytes(f.toPath());
			}
			try (InputStream in = ImageParser.class.getResourceAsStream(name)) {
				return in == null ? null : in.readAllBytes();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
