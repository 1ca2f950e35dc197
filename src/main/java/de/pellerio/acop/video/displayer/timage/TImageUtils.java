/*
 * Static helpers for AWT images and TINE IMAGE frames: turning any Image into a BufferedImage,
 * padding, scaling, encoding and decoding through ImageIO, grayscale conversion, direct raster
 * access, and decompressing and copying IMAGE frames. The IMAGE helpers build on one another:
 * uncompressImage works on a clone, and clone copies both headers through setFrameHeader and
 * setSourceHeader plus a copy of the frame bytes. TImageConverter calls toBufferedImage,
 * addInsets, uncompressImage and both header setters. No method keeps state between calls.
 */
package de.pellerio.acop.video.displayer.timage;

import com.sun.imageio.plugins.png.PNGMetadata;

import de.pellerio.acop.video.displayer.HuffmanDecompression;
import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.tine.types.IMAGE;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

public class TImageUtils {

    /**
     * A BufferedImage argument is returned as is, not copied; any other Image is drawn onto a new
     * opaque image of the same size.
     */
    public static final BufferedImage toBufferedImage(Image image) {
        if (image == null) {
            throw new IllegalArgumentException("image == null!");
        }

        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        // ImageIcon waits until the image is loaded, so the getWidth(null) and getHeight(null)
        // calls below return real sizes.
        image = new ImageIcon(image).getImage();

        boolean hasAlpha = false;

        BufferedImage bi = null;

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            int transparency = Transparency.OPAQUE;

            if (hasAlpha) {
                transparency = Transparency.BITMASK;
            }

            // An image compatible with the default screen is preferred; with no display a
            // HeadlessException is caught, and the TYPE_INT_RGB fallback below is used.
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();

            bi = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
            // The system does not have a screen
        }

        if (bi == null) {
            int type = BufferedImage.TYPE_INT_RGB;

            if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
            }

            bi = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }

        Graphics g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bi;
    }

    /**
     * The result measures w + left + right by h + top + bottom and has the source's type, e.g.
     * 320x240 with insets 120/160 becomes 640x480. A TYPE_CUSTOM source is rejected by the
     * BufferedImage constructor.
     */
    public static final BufferedImage addInsets(BufferedImage bi, Insets insets, Paint paint) {
        if (bi == null) {
            throw new IllegalArgumentException("src == null!");
        }
        if (insets == null) {
            throw new IllegalArgumentException("insets == null!");
        }

        int w = bi.getWidth();
        int h = bi.getHeight();

        BufferedImage dst = new BufferedImage(w + insets.left + insets.right, h + insets.top + insets.bottom, bi.getType());

        Graphics2D g = dst.createGraphics();

        // The left and right strips cover the full height and the top and bottom strips only the
        // span between them, so no area is painted twice. A null paint leaves the border at the
        // new image's initial zero pixels.
        if (paint != null) {
            g.setPaint(paint);

            if (insets.left > 0) {
                g.fillRect(0, 0, insets.left, dst.getHeight());
            }
            if (insets.right > 0) {
                g.fillRect(insets.left + w, 0, insets.right, dst.getHeight());
            }
            if (insets.top > 0) {
                g.fillRect(insets.left, 0, w, insets.top);
            }
            if (insets.bottom > 0) {
                g.fillRect(insets.left, insets.top + h, w, insets.bottom);
            }
        }

        g.drawRenderedImage(bi, AffineTransform.getTranslateInstance(insets.left, insets.top));
        g.dispose();

        return dst;
    }

    public static final BufferedImage scale(BufferedImage src, int dstWidth, int dstHeight, boolean keepRatio) {
        if (src == null) {
            throw new IllegalArgumentException("src == null!");
        }
        if ((dstWidth < 1) || (dstHeight < 1)) {
            throw new IllegalArgumentException(((dstWidth < 1) ? "dstWidth" : "dstHeight") + " < 1!");
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        // The target box is shrunk to keep the source ratio. A 640x480 source (ratio 1.333) into
        // 200x200 gives 200x150, and into 400x100 gives 133x100. Extreme ratios are clamped to at
        // least 1 pixel.
        if (keepRatio) {
            float ratio = (float) srcWidth / srcHeight;

            if (ratio < (float) dstWidth / dstHeight) {
                dstWidth = (int) (dstHeight * ratio);
            } else {
                dstHeight = (int) (dstWidth * (1.0 / ratio));
            }

            if (dstWidth < 1) {
                dstWidth = 1;
            }
            if (dstHeight < 1) {
                dstHeight = 1;
            }
        }

        // The result is drawn into a raster made from the source's color model, so the scaled
        // image keeps the source's pixel layout.
        Image scaleImage = src.getScaledInstance(dstWidth, dstHeight, Image.SCALE_FAST);
        ColorModel dstCM = src.getColorModel();

        BufferedImage dst = new BufferedImage(dstCM, dstCM.createCompatibleWritableRaster(dstWidth, dstHeight),
                dstCM.isAlphaPremultiplied(), null);

        Graphics2D g = dst.createGraphics();
        g.drawImage(scaleImage, 0, 0, dstWidth, dstHeight, null);
        g.dispose();

        return dst;
    }

    public static byte[] toRawBytes(RenderedImage rimage, String formatName) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] rawBytes = null;
        try {
            // ImageIO.write returns false when no writer exists for formatName; in that case the
            // returned array is empty rather than an exception being thrown.
            ImageIO.write(rimage, formatName, baos);
            baos.flush();
            rawBytes = baos.toByteArray();
        } finally {
            baos.close();
        }
        return rawBytes;
    }

    public static Image getImageFromArray(int[] pixels, int width, int height, int type) {
        BufferedImage image = new BufferedImage(width, height, type);
        WritableRaster raster = image.getRaster();
        // setPixels takes one int per sample, so pixels must hold width * height * band count
        // values, not packed ARGB ints.
        raster.setPixels(0, 0, width, height, pixels);
        return image;
    }

    public static byte[] getImageByteArray(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        DataBufferByte buffer = (DataBufferByte) raster.getDataBuffer();
        // The raster's backing array itself is returned, so writes to it change the image. An
        // image not backed by bytes throws ClassCastException here, and likewise in the int
        // variant below for images not backed by ints.
        return buffer.getData();
    }

    public static int[] getImageIntArray(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        DataBufferInt buffer = (DataBufferInt) raster.getDataBuffer();
        return buffer.getData();
    }

    public static byte[] imageToBitmap(BufferedImage image, float resolution, String format) throws IOException {
        PNGMetadata png = new PNGMetadata();

        // dots per inch -> pixels per meter
        int res = (int) Math.ceil(resolution / 0.0254f);
        png.pHYs_pixelsPerUnitXAxis = res;
        png.pHYs_pixelsPerUnitYAxis = res;
        png.pHYs_unitSpecifier = 1;
        png.pHYs_present = true;
        IIOImage iioImage = new IIOImage(image, null, png);

        // The first writer for the format is used; next() throws NoSuchElementException if none is
        // registered.
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            // The writer is disposed and the stream closed in finally, so both are released even
            // if writing fails.
            writer.write(iioImage);
        } finally {
            writer.dispose();
            ios.close();
        }

        return out.toByteArray();
    }

    public static BufferedImage bitmapToImage(byte[] data, String format) throws IOException {
        ByteArrayInputStream inb = new ByteArrayInputStream(data);
        ImageReader rdr = (ImageReader) ImageIO.getImageReadersByFormatName(format).next();
        ImageInputStream imageInput = ImageIO.createImageInputStream(inb);
        BufferedImage img2;
        try {
            rdr.setInput(imageInput);
            // Only the first image, index 0, is read; the reader and the stream are released in
            // finally.
            img2 = rdr.read(0);
        } finally {
            rdr.dispose();
            imageInput.close();
        }
        return img2;
    }

    public static BufferedImage convertToGrayscale(BufferedImage source) {
        BufferedImageOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
        // With a null destination, the op creates the result image itself.
        return op.filter(source, null);
    }

    public static BufferedImage convertToGrayscale2(BufferedImage colorImage) {
        BufferedImage bi = new BufferedImage(colorImage.getWidth(), colorImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics g = bi.getGraphics();
        // Java2D converts each color while drawing into the TYPE_BYTE_GRAY target.
        g.drawImage(colorImage, 0, 0, null);
        g.dispose();
        return bi;
    }

    public static Image convertToGrayscale3(BufferedImage colorImage) {
        // Brightened gray at 50 percent. The result is a Toolkit image whose pixels are produced
        // lazily when it is first drawn.
        ImageFilter filter = new GrayFilter(true, 50);
        ImageProducer producer = new FilteredImageSource(colorImage.getSource(), filter);
        Image image = Toolkit.getDefaultToolkit().createImage(producer);
        return image;
    }

    public static IMAGE uncompressImage(IMAGE timage) {
        if (timage == null) {
            throw new IllegalStateException("timage == null!");
        }

        IMAGE ti = TImageUtils.clone(timage);

        IMAGE.FrameHeader fHdr = ti.getFrameHeader();
        IMAGE.SourceHeader sHdr = ti.getSourceHeader();

        byte[] frameBuf = ti.getImageFrameBuffer();
        if (frameBuf == null) {
            throw new IllegalArgumentException("Image frame buffer == null!");
        }

        // Computed as long so the product of three ints cannot overflow before the range checks.
        long uncompressedLength = (long) fHdr.bytesPerPixel
                * ((fHdr.aoiWidth != -1) ? fHdr.aoiWidth : fHdr.sourceWidth)
                * ((fHdr.aoiHeight != -1) ? fHdr.aoiHeight : fHdr.sourceHeight);

        if ((fHdr.appendedFrameSize < 0) || (fHdr.appendedFrameSize > frameBuf.length)) {
            throw new IllegalArgumentException("Invalid appended frame size: " + fHdr.appendedFrameSize);
        }
        // Decompressed output is written back into the clone's existing frame buffer, so it must
        // fit there; e.g. a 640x480 gray frame at 1 byte per pixel needs 307200 bytes.
        if ((uncompressedLength < 0) || (uncompressedLength > frameBuf.length)) {
            throw new IllegalArgumentException("Invalid uncompressed frame size: " + uncompressedLength);
        }

        int uncompressed_byte_length = (int) uncompressedLength;

        //TODO: check decompression algorithm
        byte[] compressedBuf = new byte[fHdr.appendedFrameSize];
        // The compressed bytes are copied out first, because decompression writes into frameBuf
        // and would otherwise overwrite its own input.
        System.arraycopy(frameBuf, 0, compressedBuf, 0, fHdr.appendedFrameSize);
        HuffmanDecompression.decompressHuffYUV(compressedBuf, 0, frameBuf, 0, uncompressed_byte_length);

        // Only imageFormat becomes gray; sourceFormat is unchanged. Sizes now describe the raw
        // frame, e.g. 307200 and a total length of 307388.
        fHdr.imageFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
        fHdr.appendedFrameSize = uncompressed_byte_length;
        sHdr.totalLength = uncompressed_byte_length + 188;

        return ti;
    }

    /**
     * The headers are copied field by field and the frame byte array is cloned, so changing the
     * copy leaves timage untouched; a null frame buffer throws NullPointerException.
     */
    public static final IMAGE clone(IMAGE timage) {
        IMAGE.FrameHeader fHdr = timage.getFrameHeader();
        IMAGE.SourceHeader sHdr = timage.getSourceHeader();
        IMAGE ti = new IMAGE();
        TImageUtils.setFrameHeader(ti, fHdr);
        TImageUtils.setSourceHeader(ti, sHdr);
        ti.setImageFrameBuffer((byte[]) timage.getImageFrameBuffer().clone());
        return ti;
    }

    /**
     * Copies each listed field into the target's existing header object and returns the target, so
     * calls can be chained.
     */
    public static final IMAGE setFrameHeader(IMAGE timage, IMAGE.FrameHeader fraHeader) {
        IMAGE.FrameHeader frameHeader = timage.getFrameHeader();
        frameHeader.aoiHeight = fraHeader.aoiHeight;
        frameHeader.aoiWidth = fraHeader.aoiWidth;
        frameHeader.appendedFrameSize = fraHeader.appendedFrameSize;
        frameHeader.bytesPerPixel = fraHeader.bytesPerPixel;
        frameHeader.effectiveBitsPerPixel = fraHeader.effectiveBitsPerPixel;
        frameHeader.eventNumber = fraHeader.eventNumber;
        frameHeader.frameNumber = fraHeader.frameNumber;
        frameHeader.fspare1 = fraHeader.fspare1;
        frameHeader.fspare2 = fraHeader.fspare2;
        frameHeader.fspare3 = fraHeader.fspare3;
        frameHeader.horizontalBinning = fraHeader.horizontalBinning;
        frameHeader.imageFlags = fraHeader.imageFlags;
        frameHeader.imageFormat = fraHeader.imageFormat;
        frameHeader.imageRotation = fraHeader.imageRotation;
        frameHeader.ispare1 = fraHeader.ispare1;
        frameHeader.ispare2 = fraHeader.ispare2;
        frameHeader.ispare3 = fraHeader.ispare3;
        frameHeader.sourceFormat = fraHeader.sourceFormat;
        frameHeader.sourceHeight = fraHeader.sourceHeight;
        frameHeader.sourceWidth = fraHeader.sourceWidth;
        frameHeader.verticalBinning = fraHeader.verticalBinning;
        frameHeader.xScale = fraHeader.xScale;
        frameHeader.xStart = fraHeader.xStart;
        frameHeader.yScale = fraHeader.yScale;
        frameHeader.yStart = fraHeader.yStart;
        return timage;
    }

    /**
     * Same as setFrameHeader for the source header; the target keeps its own header object.
     */
    public static final IMAGE setSourceHeader(IMAGE timage, IMAGE.SourceHeader srcHeader) {
        IMAGE.SourceHeader sourceHeader = timage.getSourceHeader();
        sourceHeader.baseTag = srcHeader.baseTag;
        sourceHeader.cameraPortId = srcHeader.cameraPortId;
        sourceHeader.cameraPortName = srcHeader.cameraPortName;
        sourceHeader.timestampMicroseconds = srcHeader.timestampMicroseconds;
        sourceHeader.timestampSeconds = srcHeader.timestampSeconds;
        sourceHeader.totalLength = srcHeader.totalLength;
        sourceHeader.versionTag = srcHeader.versionTag;
        return timage;
    }

}
