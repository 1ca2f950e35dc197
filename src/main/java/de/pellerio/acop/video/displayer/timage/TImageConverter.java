/*
 * Converts TINE IMAGE frames to AWT images and BufferedImages back to IMAGE frames. Decoding
 * passes an IMAGE through optional HuffYUV-gray decompression into one static TImageBuffer. That
 * buffer's memory source backs a cached Toolkit Image, which is handed out again while size and
 * pixel format stay the same, so each decode rewrites the pixels that earlier callers hold.
 * Encoding reads the packed RGB ints of a BufferedImage, writes them byte by byte into a new frame
 * buffer, and fills the IMAGE headers to match. Both static fields are shared by every caller of
 * the decode methods.
 */
package de.pellerio.acop.video.displayer.timage;

import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.displayer.ImageFlag;
import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.tine.types.IMAGE;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Конвертирует изображение TINE (IMAGE) в Image и BufferedImage в IMAGE.
 * 
 */
public class TImageConverter {

    /**
     * The one buffer used by every decode; its memory source and color map stay in place between
     * calls.
     */
    private static TImageBuffer _tiBuffer = new TImageBuffer();

    /**
     * Cached Image built on the buffer's current memory source; it is set back to null whenever
     * that source is recreated, so it never stays bound to a replaced source.
     */
    private static Image _image;

    // -----------------------------------------------------------------------------------------------------------------
    // Parse TImage to Image
    // -----------------------------------------------------------------------------------------------------------------

    public static Image parseTineImage(IMAGE timage, boolean aoiExpansion) {
        if (timage == null) {
            throw new IllegalStateException("timage == null!");
        }

        IMAGE ti = timage;
        IMAGE.FrameHeader frameHeader = timage.getFrameHeader();

        // Only HuffYUV frames with a gray source are decompressed; every other format goes to the
        // buffer unchanged. uncompressImage works on a clone, so the caller's IMAGE keeps its
        // compressed data.
        if (ImageFormat.IMAGE_FORMAT_HUFFYUV.equals(frameHeader.imageFormat)
                && ImageFormat.IMAGE_FORMAT_GRAY.equals(frameHeader.sourceFormat)) {
            ti = TImageUtils.uncompressImage(timage);
        }

        // A false return from create ends the decode before the memory source or cached Image is
        // touched.
        if (!_tiBuffer.create(ti)) {
            throw new IllegalStateException("Can`t create image buffer!");
        }

        // The header is read again because after decompression ti is a different object with a
        // rewritten format and frame size.
        frameHeader = ti.getFrameHeader();

        // -1 means no area of interest on that axis; e.g. aoiWidth 320 with sourceWidth 640 gives
        // w = 320, while aoiWidth -1 gives w = 640.
        int w = ((frameHeader.aoiWidth != -1) ? frameHeader.aoiWidth : frameHeader.sourceWidth);
        int h = ((frameHeader.aoiHeight != -1) ? frameHeader.aoiHeight : frameHeader.sourceHeight);

        // The memory source is rebuilt on first use, on a size change or on a pixel-format change;
        // dropping _image at the same time forces a new Image for the new source below.
        if ((_tiBuffer.getMemorySource() == null) || _tiBuffer.isResized(w, h)
                || _tiBuffer.isPixelFormatChanged(frameHeader.bytesPerPixel, frameHeader.effectiveBitsPerPixel)) {
            _tiBuffer.createMemorySource(w, h, 0, w);
            _image = null;
        }

        if (_image == null) {
            _image = Toolkit.getDefaultToolkit().createImage(_tiBuffer.getMemorySource());
        }

        // Signals that the buffer holds a new frame, so the cached Image shows this frame and not
        // the previous one.
        _tiBuffer.getMemorySource().newPixels();

        // Expansion centres the area of interest on a black border of full source size, e.g.
        // source 640x480 with AOI 320x240 gives top and bottom 120 and left and right 160. Integer
        // division drops an odd remainder, so a 641 wide source yields a 640 wide result. The
        // result is a new BufferedImage, not the cached Image.
        if (aoiExpansion && ((frameHeader.aoiWidth != -1) || (frameHeader.aoiHeight != -1))) {
            int top = (frameHeader.sourceHeight - h) / 2;
            int bottom = top;
            int left = (frameHeader.sourceWidth - w) / 2;
            int right = left;

            return TImageUtils.addInsets(TImageUtils.toBufferedImage(_image), new Insets(top, left, bottom, right), Color.black);
        }

        // Without expansion the shared cached Image is returned, and the next decode will change
        // what it shows.
        return _image;
    }

    public static Image parseTineImage(IMAGE timage, boolean aoiExpansion, ColorMap colorMap) {
        // The test compares references, so the map is replaced only when a different instance is
        // passed; it then stays set for later calls to the two-argument overload.
        if (_tiBuffer.getColorMap() != colorMap) {
            _tiBuffer.setColorMap(colorMap);
        }

        return TImageConverter.parseTineImage(timage, aoiExpansion);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Parse Image to TImage
    // -----------------------------------------------------------------------------------------------------------------

    public static IMAGE parseBufferedImage(BufferedImage src) {
        if (src == null) {
            throw new IllegalStateException("src == null!");
        }

        System.out.println("Image Type: " + src.getType());

        int width = src.getWidth();
        int height = src.getHeight();
        int numPixels = width * height;

        // getRGB converts every pixel to a default sRGB ARGB int, one per pixel in row order,
        // whatever the source's storage type.
        int[] pixels = src.getRGB(0, 0, width, height, null, 0, width);

        if (pixels == null) {
            throw new IllegalArgumentException("Can't get array of RGB pixels from buffered image!");
        }

        IMAGE timage = new IMAGE();
        IMAGE.FrameHeader frameHeader = timage.getFrameHeader();
        // Header for packed 24-bit RGB with no area of interest; e.g. 640x480 gives
        // appendedFrameSize 921600.
        frameHeader.bytesPerPixel = 3;
        frameHeader.effectiveBitsPerPixel = 24;
        frameHeader.imageFormat = frameHeader.sourceFormat = ImageFormat.IMAGE_FORMAT_RGB.getId();
        frameHeader.appendedFrameSize = numPixels * frameHeader.bytesPerPixel;
        frameHeader.aoiWidth = -1;
        frameHeader.aoiHeight = -1;
        frameHeader.fspare3 = -1.0f;
        frameHeader.fspare2 = -1.0f;
        frameHeader.fspare1 = -1.0f;
        frameHeader.ispare3 = -1;
        frameHeader.ispare2 = -1;
        frameHeader.ispare1 = -1;
        frameHeader.imageFlags = ImageFlag.IMAGE_LOSSLESS.getId() | ImageFlag.LITTLE_ENDIAN_BYTE_ORDER.getId();
        frameHeader.sourceHeight = height;
        frameHeader.sourceWidth = width;
        frameHeader.yScale = 1.0f;
        frameHeader.xScale = 1.0f;

        IMAGE.SourceHeader sourceHeader = timage.getSourceHeader();
        sourceHeader.baseTag = 0x33565356;
        sourceHeader.cameraPortId = 0;
        // Total length is the frame byte count plus 188, e.g. 921600 + 188 = 921788 for a 640x480
        // image.
        sourceHeader.totalLength = 188 + frameHeader.appendedFrameSize;
        sourceHeader.versionTag = 1;

        int pos = 0;
        byte[] buf = new byte[frameHeader.appendedFrameSize];

        // Red, green and blue bytes of each pixel are written in that order; the alpha byte in
        // bits 24 to 31 is dropped.
        for (int i = 0; i < numPixels; i++) {
            buf[pos++] = (byte) ((pixels[i] >> 16) & 0xFF);
            buf[pos++] = (byte) ((pixels[i] >> 8) & 0xFF);
            buf[pos++] = (byte) (pixels[i] & 0xFF);
        }

        timage.setImageFrameBuffer(buf);

        return timage;
    }

    /**
     * Uses headers from the caller; the passed frameHeader object itself is changed in place, and
     * its fields are then copied into the new IMAGE.
     */
    public static IMAGE parseBufferedImage(BufferedImage bi, IMAGE.FrameHeader frameHeader, IMAGE.SourceHeader sourceHeader) {
        if (bi == null) {
            throw new IllegalStateException("bi == null!");
        }
        if (frameHeader == null) {
            throw new IllegalStateException("frameHeader == null!");
        }
        if (sourceHeader == null) {
            throw new IllegalStateException("sourceHeader == null!");
        }

        int width = bi.getWidth();
        int height = bi.getHeight();

        int[] pixels = bi.getRGB(0, 0, width, height, null, 0, width);
        if (pixels == null) {
            throw new IllegalArgumentException("Can't get array of RGB pixels from buffered image!");
        }

        System.out.println("<<< jdoe >>> BEFORE frameHeader.bytesPerPixel = " + frameHeader.bytesPerPixel);
        System.out.println("<<< jdoe >>> BEFORE frameHeader.effectiveBitsPerPixel = " + frameHeader.effectiveBitsPerPixel);
        System.out.println("<<< jdoe >>> BEFORE frameHeader.appendedFrameSize = " + frameHeader.appendedFrameSize);
        System.out.println("<<< jdoe >>> BEFORE frameHeader.sourceWidth = " + frameHeader.sourceWidth);
        System.out.println("<<< jdoe >>> BEFORE frameHeader.sourceHeight = " + frameHeader.sourceHeight);
        System.out.println("<<< jdoe >>> BEFORE frameHeader.imageFormat = " + frameHeader.imageFormat);
        System.out.println("<<< jdoe >>> BEFORE frameHeader.sourceFormat = " + frameHeader.sourceFormat);

        int numPixels = width * height;
        byte[] buf = null;
        int pos = 0;

        int itype = bi.getType();

        System.out.println("<<< jdoe >>> Image type: " + itype);

        // Only TYPE_INT_RGB and TYPE_BYTE_GRAY are encoded; any other type throws before the
        // headers or the buffer are written.
        switch (itype) {
        case BufferedImage.TYPE_INT_RGB:
            System.out.println("<<< jdoe >>> Image type = TYPE_INT_RGB");
            frameHeader.bytesPerPixel = 3;
            frameHeader.effectiveBitsPerPixel = 24;
            frameHeader.imageFormat = frameHeader.sourceFormat = ImageFormat.IMAGE_FORMAT_RGB.getId();
            frameHeader.appendedFrameSize = numPixels * frameHeader.bytesPerPixel;

            buf = new byte[frameHeader.appendedFrameSize];

            for (int i = 0; i < numPixels; i++) {
                buf[pos++] = (byte) ((pixels[i] >> 16) & 0xFF);
                buf[pos++] = (byte) ((pixels[i] >> 8) & 0xFF);
                buf[pos++] = (byte) (pixels[i] & 0xFF);
            }
            break;
        case BufferedImage.TYPE_BYTE_GRAY:
            System.out.println("<<< jdoe >>> Image type = TYPE_INT_GRAY");
            frameHeader.bytesPerPixel = 1;
            frameHeader.effectiveBitsPerPixel = 8;
            frameHeader.imageFormat = frameHeader.sourceFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
            frameHeader.appendedFrameSize = numPixels * frameHeader.bytesPerPixel;

            buf = new byte[frameHeader.appendedFrameSize];

            for (int i = 0; i < numPixels; i++) {
                // The low byte of the converted sRGB value, the blue channel, is stored as the
                // gray level of each pixel.
                buf[i] = (byte) (pixels[i] & 0xFF);
            }
            break;
        default:
            throw new IllegalArgumentException("Unsupported type of buffered image: " + itype);
        }

        // Area of interest and start fields are reset to -1, so the frame describes the whole
        // image.
        frameHeader.sourceWidth = width;
        frameHeader.sourceHeight = height;
        frameHeader.aoiWidth = -1;
        frameHeader.aoiHeight = -1;
        frameHeader.yStart = -1;
        frameHeader.xStart = -1;

        IMAGE timage = new IMAGE();
        // Both headers are copied field by field, so the new IMAGE keeps no reference to the
        // caller's header objects.
        TImageUtils.setFrameHeader(timage, frameHeader);
        TImageUtils.setSourceHeader(timage, sourceHeader);
        timage.setImageFrameBuffer(buf);

        System.out.println("<<< jdoe >>> AFTER frameHeader.bytesPerPixel = " + frameHeader.bytesPerPixel);
        System.out.println("<<< jdoe >>> AFTER frameHeader.effectiveBitsPerPixel = " + frameHeader.effectiveBitsPerPixel);
        System.out.println("<<< jdoe >>> AFTER frameHeader.appendedFrameSize = " + frameHeader.appendedFrameSize);
        System.out.println("<<< jdoe >>> AFTER frameHeader.sourceWidth = " + frameHeader.sourceWidth);
        System.out.println("<<< jdoe >>> AFTER frameHeader.sourceHeight = " + frameHeader.sourceHeight);
        System.out.println("<<< jdoe >>> AFTER frameHeader.imageFormat = " + frameHeader.imageFormat);
        System.out.println("<<< jdoe >>> AFTER frameHeader.sourceFormat = " + frameHeader.sourceFormat);

        return timage;
    }

}
