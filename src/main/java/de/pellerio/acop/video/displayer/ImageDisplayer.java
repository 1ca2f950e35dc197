/*
 * Shows received video frames in a Swing panel. updateValue wraps each incoming IMAGE in a
 * VideoHeaderV3 and counts dropped frames with ImageCounter. It then has renderImage run on the
 * event dispatch thread. renderImage clones the latest header into changeHeader, decompresses gray
 * HuffYUV frames, fills ImageBuffer (or swaps in an error screen), and feeds the new pixels into
 * an Image built on the buffer's memory source. paintComponent scales that image into the panel
 * according to the zoom, aspect and AOI settings, and can add an overlay with header data and the
 * pixel value under a pressed mouse. lockHeaderUpdate guards the headers, the image and the
 * buffers between the receiving thread and the EDT, and the bound property setters cause repaints
 * through a listener set up in initialize.
 */
package de.pellerio.acop.video.displayer;

import de.pellerio.tine.types.IMAGE;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements TineImageReceiver, so a producer calls resetForReceiving and updateValue, possibly
 * from a thread other than the event dispatch thread.
 */
public class ImageDisplayer extends JPanel implements TineImageReceiver {
    private static final long serialVersionUID = 310376L;

    // overlay modus
    public static final String PROPERTY_KEEP_ASPECT_RATIO = "keepAspectRatio";
    /**
     * These names are fired by the setters below and matched by the property change listener in
     * initialize; changing a name in one place but not the other silently stops the matching
     * re-render or repaint.
     */
    public static final String PROPERTY_AOI_ZOOM = "AOIZoom";
    public static final String PROPERTY_OVERLAY_STATE = "overlayState";
    // image handling
    public static final String PROPERTY_IMAGE_ZOOM = "imageZoom";
    public static final String PROPERTY_HISTOGRAM_EQUALISATION = "histogramEqualisation";
    public static final String PROPERTY_COLOR_MAP = "colorMap";

    /**
     * Milliseconds that repaintImage waits during live transfer; each new request restarts the
     * wait, so a burst of mouse events yields a single repaint 250 ms after the last one.
     */
    private static final int TIMER_DELAY = 250;

    private ImageZoom imageZoom = ImageZoom.AUTO;
    private OverlayState overlayState = OverlayState.AUTO;
    /**
     * keepAspectRatio only takes effect while imageZoom is AUTO; aoiZoom makes the AOI alone fill
     * the destination instead of being placed inside the full frame (see drawFrame).
     */
    private boolean aoiZoom, keepAspectRatio, histogramEqualisation;
    private ColorMap colorMap = ColorMap.GRAYSCALE;

    /**
     * Selects the delayed, timer-driven path in repaintImage; frames delivered through renderImage
     * repaint directly regardless.
     */
    private boolean isLiveTransfer;
    /**
     * Guards originalHeader, changeHeader, image, imageBuffer and imageCounter between the thread
     * calling updateValue and the event dispatch thread.
     */
    private Object lockHeaderUpdate = new Object();
    /**
     * Set only by the mouse listeners; isMouseInCanvas makes the AUTO overlay visible,
     * isMousePressed adds the pixel readout to the overlay.
     */
    private boolean isMouseInCanvas, isMousePressed;

    /**
     * Created on first use by getErrorScreen and then reused.
     */
    private IMAGE errorScreen;
    /**
     * Built by renderImage from imageBuffer's memory source; null before the first render, after
     * resetForReceiving, and briefly while renderImage recreates it after a size or pixel-format
     * change.
     */
    private Image image;
    /**
     * originalHeader is the latest received frame; changeHeader is rebuilt from it on every
     * render, modified there (decompression, error screen), and read by drawing, saving and the
     * pixel readout.
     */
    private VideoHeaderV3 originalHeader, changeHeader;

    private ImageCounter imageCounter = new ImageCounter();
    private ImageBuffer imageBuffer;

    /**
     * -1 means no frame has arrived yet, so the first real port ID does not reset the drop
     * counter.
     */
    private long lastCameraPortId = -1;
    /**
     * Created lazily by repaintImage on the first delayed repaint.
     */
    private Timer timer;

    /**
     * initialize renders the splash screen, so changeHeader and image are set before the first
     * paint.
     */
    public ImageDisplayer() {
        super();

        initialize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // a pending delayed repaint is superseded by this paint
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }

        // use double buffered rendering
        BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        // dispose in finally releases the buffer's Graphics even if drawFrame throws.
        try {
            drawFrame(g2);
        } finally {
            g2.dispose();
        }

        // finally write double buffer to swing panel
        g.drawImage(bi, 0, 0, null);
    }

    /**
     * Each setter stores the value and fires a bound property change; Component.firePropertyChange
     * sends nothing when old and new values are equal, so setting the current value triggers no
     * re-render.
     */
    public void setColorMap(ColorMap colorMap) {
        ColorMap oldValue = this.colorMap;
        this.colorMap = colorMap;
        this.firePropertyChange(PROPERTY_COLOR_MAP, oldValue, colorMap);
    }

    public ColorMap getColorMap() {
        return colorMap;
    }

    /**
     * A zoom change also recomputes the preferred size through zoomImage and revalidates, via the
     * listener in initialize.
     */
    public void setImageZoom(ImageZoom imageZoom) {
        ImageZoom oldValue = this.imageZoom;
        this.imageZoom = imageZoom;
        this.firePropertyChange(PROPERTY_IMAGE_ZOOM, oldValue, imageZoom);
    }

    public ImageZoom getImageZoom() {
        return imageZoom;
    }

    public void setOverlayState(OverlayState overlayState) {
        OverlayState oldValue = this.overlayState;
        this.overlayState = overlayState;
        this.firePropertyChange(PROPERTY_OVERLAY_STATE, oldValue, overlayState);
    }

    public OverlayState getOverlayState() {
        return overlayState;
    }

    /**
     * Unlike the overlay settings, this one causes a full renderImage rather than only a repaint.
     */
    public void setHistogramEqualisation(boolean histogramEqualisation) {
        boolean oldValue = this.histogramEqualisation;
        this.histogramEqualisation = histogramEqualisation;
        this.firePropertyChange(PROPERTY_HISTOGRAM_EQUALISATION, oldValue, histogramEqualisation);
    }

    public boolean isHistogramEqualisation() {
        return histogramEqualisation;
    }

    /**
     * AOI zoom, aspect ratio and overlay state changes only repaint; the pixel buffer is left as
     * it is.
     */
    public void setAOIZoom(boolean aoiZoom) {
        boolean oldValue = this.aoiZoom;
        this.aoiZoom = aoiZoom;
        this.firePropertyChange(PROPERTY_AOI_ZOOM, oldValue, aoiZoom);
    }

    public boolean isAOIZoom() {
        return aoiZoom;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        boolean oldValue = this.keepAspectRatio;
        this.keepAspectRatio = keepAspectRatio;
        this.firePropertyChange(PROPERTY_KEEP_ASPECT_RATIO, oldValue, keepAspectRatio);
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    /**
     * Fires no property change; the flag only affects later calls to repaintImage.
     */
    public void setLiveTransfer(boolean aLive) {
        // is this executed within updateValue() context, really?
        this.isLiveTransfer = aLive;
    }

    /**
     * Runs under the lock so a render on the EDT never sees a half-reset buffer; because image is
     * null afterwards, the next renderImage creates a fresh Image from the memory source.
     */
    @Override
    public void resetForReceiving() {
        synchronized (lockHeaderUpdate) {
            image = null;

            imageBuffer.reset();
            imageCounter.reset();
        }
    }

    @Override
    public void updateValue(final IMAGE newImage) {
        // The header is built before taking the lock, so constructing it does not block rendering
        // or painting.
        final VideoHeaderV3 aHdr = new VideoHeaderV3(newImage);
        synchronized (lockHeaderUpdate) {
            originalHeader = aHdr;

            // FIXME extract method
            long cameraPortId = originalHeader.sourceHeader.cameraPortId;

            // Port ID handling: a switch between two nonzero ports resets the drop counter, and
            // the very first frame (last ID -1) does not. ID 0 only prints a warning but is still
            // stored, so going from 0 back to port 5 resets the counter.
            if (cameraPortId != lastCameraPortId) {
                if (cameraPortId != 0) {
                    if (lastCameraPortId != -1) {
                        imageCounter.reset();
                    }
                } else {
                    System.out.println(
                            new StringBuilder().append("WARN: value of camera port ID: ").append(cameraPortId).toString());
                }

                lastCameraPortId = cameraPortId;
            }

            // Counting happens after any reset above, so the first frame from a new port starts
            // the drop statistics afresh.
            imageCounter.calculate(originalHeader.frameHeader.frameNumber); // TODO create Optional return type of calculate()
        }

        // TODO: why not call getVideoFrame/updateOverlayInfo here?
        Runnable r = new Runnable() {
            @Override
            public void run() {
                renderImage();
            }
        };
        // renderImage touches Swing state, so it runs directly on the EDT or is queued. A queued
        // run clones originalHeader only when it runs, so if several frames arrive before the EDT
        // catches up, each queued run renders the newest one.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Copies the current image into a new RGB buffer of the same size, which drops alpha and keeps
     * the snapshot from changing when later frames refill the shared memory source; returns null
     * before any image exists.
     */
    public Image getSnapshotImage() {
        synchronized (lockHeaderUpdate) {
            if (image == null) {
                return null;
            }
            // TODO don't repaint raw image but a jpeg compressed copy?.
            BufferedImage bf = new BufferedImage(image.getWidth(this), image.getHeight(this), BufferedImage.TYPE_INT_RGB);
            bf.getGraphics().drawImage(image, 0, 0, this);
            return bf;
        }
    }

    /**
     * Writes the rendered image together with changeHeader, so the saved header is the
     * decompressed or error-screen one rather than the received one; the result is whatever
     * ImageParser.write reports.
     */
    public boolean saveAsPNGImage(String fileNamePath) {
        synchronized (lockHeaderUpdate) {
            return ImageParser.write(fileNamePath, image, changeHeader);
        }
    }

    private void initialize() {
        setLayout(new BorderLayout());
        setBackground(Color.darkGray);
        // Note: if any child component is added it must be set CENTER!

        addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // currently no overlay action on click
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                isMouseInCanvas = true;
                if (overlayState == OverlayState.AUTO) {
                    repaintImage();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                isMouseInCanvas = false;
                if (overlayState == OverlayState.AUTO) {
                    repaintImage();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                isMousePressed = true;
                if (overlayState == OverlayState.ON || overlayState == OverlayState.AUTO) {
                    repaintImage();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                isMousePressed = false;

                if (overlayState == OverlayState.ON || overlayState == OverlayState.AUTO) {
                    repaintImage();
                }
            }
        });

        addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging repaints so the pixel readout follows the pointer; plain moves repaint
                // nothing.
                if (overlayState == OverlayState.ON || overlayState == OverlayState.AUTO) {
                    repaintImage();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
            }

        });

        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                String propertyChanged = e.getPropertyName();
                // Overlay-only settings just repaint; image zoom also changes the preferred size;
                // equalisation and colour map re-render the pixel buffer.
                if (propertyChanged.equals(ImageDisplayer.PROPERTY_AOI_ZOOM) ||
                        propertyChanged.equals(ImageDisplayer.PROPERTY_KEEP_ASPECT_RATIO) ||
                        propertyChanged.equals(ImageDisplayer.PROPERTY_OVERLAY_STATE)) {
                    repaintImage();
                } else if (propertyChanged.equals(ImageDisplayer.PROPERTY_IMAGE_ZOOM)) {
                    zoomImage();
                    revalidate();
                    repaintImage();
                } else if (propertyChanged.equals(ImageDisplayer.PROPERTY_HISTOGRAM_EQUALISATION)) {
                    renderImage();
                } else if (propertyChanged.equals(ImageDisplayer.PROPERTY_COLOR_MAP)) {
                    // On a colour map change the buffer's colour lookup table is cleared before
                    // re-rendering, which the equalisation case does not do.
                    imageBuffer.setBufferColorLookupTable(null);
                    renderImage();
                }
            }
        });

        // Must exist before the splash render below, because renderImage fills it.
        imageBuffer = new ImageBuffer(this);

        // set splash screen
        IMAGE splashScreen = new IMAGE();
        createSplashScreen(splashScreen);
        originalHeader = new VideoHeaderV3(splashScreen);
        renderImage();
    }

    /**
     * Tries splash.imm, then splash.png, and only if both loads fail builds a 768x576 8-bit gray
     * frame in code. An AOI of -1 means the whole frame, and the pixel buffer holds one zero
     * (black) byte per pixel.
     */
    private void createSplashScreen(IMAGE aSplashScreen) {
        if (ImageParser.loadIMM("splash.imm", aSplashScreen)) {
            return;
        }
        if (ImageParser.loadImageFile("splash.png", aSplashScreen)) {
            return;
        }

        int i;
        Calendar c;
        IMAGE.FrameHeader frameHeader = aSplashScreen.getFrameHeader();
        IMAGE.SourceHeader sourceHeader = aSplashScreen.getSourceHeader();

        frameHeader.aoiHeight = -1;
        frameHeader.aoiWidth = -1;
        frameHeader.bytesPerPixel = 1;
        // 768 * 576 * 1 = 442368 bytes of pixel data.
        frameHeader.appendedFrameSize = 768 * 576 * frameHeader.bytesPerPixel;
        frameHeader.effectiveBitsPerPixel = 8;
        frameHeader.eventNumber = 0;
        frameHeader.frameNumber = 0;
        frameHeader.fspare1 = -1;
        frameHeader.fspare2 = -1;
        frameHeader.fspare3 = -1;
        frameHeader.horizontalBinning = 0;
        // The two flag IDs are OR-ed into one bit set, which the overlay later shows through
        // ImageFlag.toString.
        frameHeader.imageFlags = ImageFlag.IMAGE_LOSSLESS.getId() | ImageFlag.LITTLE_ENDIAN_BYTE_ORDER.getId();
        frameHeader.imageFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
        frameHeader.imageRotation = 0f;
        frameHeader.ispare1 = -1;
        frameHeader.ispare2 = -1;
        frameHeader.ispare3 = -1;
        frameHeader.sourceFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
        frameHeader.sourceHeight = 576;
        frameHeader.sourceWidth = 768;
        frameHeader.verticalBinning = 0;
        frameHeader.xScale = 1;
        frameHeader.xStart = 0;
        frameHeader.yScale = 1;
        frameHeader.yStart = 0;

        sourceHeader.baseTag = 861295446;
        // The name must stay non-null, because drawFrame treats a null camera port name as the
        // error-screen marker.
        sourceHeader.cameraPortName = "Internal Backup Splashscreen";
        sourceHeader.cameraPortId = 0;

        c = java.util.Calendar.getInstance();
        // The current time is split into whole seconds and the millisecond remainder scaled to
        // microseconds; for example, 1234567 ms gives 1234 s and 567000 µs.
        sourceHeader.timestampMicroseconds = (int) (c.getTimeInMillis() % 1000) * 1000;
        sourceHeader.timestampSeconds = (int) (c.getTimeInMillis() / 1000);
        // totalLength adds the constant 188 to the pixel bytes, the same constant uncompressImage
        // uses.
        sourceHeader.totalLength = 188 + frameHeader.appendedFrameSize;
        sourceHeader.versionTag = 1;

        byte[] buf = new byte[frameHeader.appendedFrameSize];
        int pos = 0;
        // Simple created image
        for (i = 0; i < frameHeader.sourceWidth * frameHeader.sourceHeight; i++) {
            buf[pos++] = (byte) (0);
        }
        aSplashScreen.setImageFrameBuffer(buf);
    }

    // TODO load zoomcam1.png depending on zoom-cam's visibility 
    private void createErrorScreen(IMAGE aErrorScreen) {
        if (ImageParser.loadImageFile("error.png", aErrorScreen)) {
            return;
        }

        int i;
        Calendar c;
        IMAGE.FrameHeader frameHeader = aErrorScreen.getFrameHeader();
        IMAGE.SourceHeader sourceHeader = aErrorScreen.getSourceHeader();

        frameHeader.aoiHeight = -1;
        frameHeader.aoiWidth = -1;
        frameHeader.appendedFrameSize = (768 * 576);
        frameHeader.bytesPerPixel = 1;
        frameHeader.effectiveBitsPerPixel = 8;
        frameHeader.eventNumber = 0;
        frameHeader.frameNumber = 0;
        frameHeader.fspare1 = -1;
        frameHeader.fspare2 = -1;
        frameHeader.fspare3 = -1;
        frameHeader.horizontalBinning = 0;
        frameHeader.imageFlags = ImageFlag.IMAGE_LOSSLESS.getId() | ImageFlag.LITTLE_ENDIAN_BYTE_ORDER.getId();
        frameHeader.imageFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
        frameHeader.imageRotation = 0f;
        frameHeader.ispare1 = -1;
        frameHeader.ispare2 = -1;
        frameHeader.ispare3 = -1;
        frameHeader.sourceFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
        frameHeader.sourceHeight = 576;
        frameHeader.sourceWidth = 768;
        frameHeader.verticalBinning = 0;
        frameHeader.xScale = 1;
        frameHeader.xStart = 0;
        frameHeader.yScale = 1;
        frameHeader.yStart = 0;

        sourceHeader.baseTag = 861295446;
        sourceHeader.cameraPortName = "Internal Backup Splashscreen";
        sourceHeader.cameraPortId = 0;

        c = java.util.Calendar.getInstance();
        sourceHeader.timestampMicroseconds = (int) (c.getTimeInMillis() % 1000) * 1000;
        sourceHeader.timestampSeconds = (int) (c.getTimeInMillis() / 1000);
        sourceHeader.totalLength = 188 + frameHeader.appendedFrameSize;
        sourceHeader.versionTag = 1;

        byte[] buf = new byte[frameHeader.appendedFrameSize];
        int pos = 0;
        // Simple created image
        for (i = 0; i < frameHeader.sourceWidth * frameHeader.sourceHeight; i++) {
            // Math.random() is below 1, so each byte value lies in 0..255.
            buf[pos++] = (byte) (Math.random() * 256);
        }

        aErrorScreen.setImageFrameBuffer(buf);
    }

    /**
     * AUTO follows the visible area, as does any zoom while image is null; the other zooms derive
     * from image.
     * HALF rounds, so a 767 px width becomes 384.
     */
    private Dimension getZoomedSize() {
        // Reading the field once means the null check and the size calls see the same object, even
        // if resetForReceiving clears the field meanwhile.
        Image img = image;
        if (img == null) {
            return new Dimension(getVisibleRect().getSize());
        }
        switch (imageZoom) {
            case AUTO:
                return new Dimension(getVisibleRect().getSize());
            case HALF:
                return new Dimension(Math.round(img.getWidth(null) / 2f), Math.round(img.getHeight(null) / 2f));
            case NORMAL:
                return new Dimension(img.getWidth(null), img.getHeight(null));
            case DOUBLE:
                return new Dimension(img.getWidth(null) * 2, img.getHeight(null) * 2);
        }

        // Reached only for an ImageZoom constant that has no case above.
        throw new IllegalStateException(new StringBuilder().append("unsupported image zoom: ").append(imageZoom).toString());
    }

    /**
     * Fits src's aspect ratio into the panel. With a 768x576 source (ratio 1.333): a 1000x500
     * panel gives 667x500, a 600x500 panel overflows (667 > 600) and falls back to 600x450, and a
     * 400x600 or square panel fits the width, giving 400x300.
     */
    private Dimension getKeepedRatioSize(Dimension src) { // FIXME if NORMAL zoom the image can be smaller than its origin
        float ratio = (float) src.width / (float) src.height;
        int width = getWidth();
        int height = getHeight();

        if (width > height) {
            // fit on height, adjust width by aspect
            int tmp = Math.round(ratio * height);

            if (tmp > width) {
                return new Dimension(width, Math.round(width / ratio));
            } else {
                return new Dimension(tmp, height);
            }
        } else {
            return new Dimension(width, Math.round(width / ratio));
        }
    }

    private void drawFrame(Graphics g) {
        // Reads changeHeader without checking it, which relies on initialize having rendered once.
        IMAGE.FrameHeader hdr = changeHeader.frameHeader;
        // determine source's fixed size
        Rectangle rectSrc = new Rectangle(hdr.xStart, hdr.yStart, hdr.aoiWidth, hdr.aoiHeight);

        // case aoiWidth / -height = -1 (whole frame)
        if (rectSrc.width == -1) {
            rectSrc.width = hdr.sourceWidth;
        }
        if (rectSrc.height == -1) {
            rectSrc.height = hdr.sourceHeight;
        }

        // Fixed zooms always use the exact sizes from getZoomedSize; the panel's aspect ratio is
        // considered only under AUTO.
        boolean isAspectKeeped = imageZoom == ImageZoom.AUTO && keepAspectRatio;

        // with keeped ratio the whole source is aspect resized, otherwise aspect will be ignored
        Dimension size = isAspectKeeped
                ? getKeepedRatioSize(new Dimension(hdr.sourceWidth, hdr.sourceHeight))
                : getZoomedSize();

        // The destination is centred; when the zoomed size exceeds the panel, x and y become
        // negative and the image is clipped on both sides.
        Rectangle rectDst = new Rectangle(
                (getWidth() - size.width) / 2,
                (getHeight() - size.height) / 2,
                size.width,
                size.height);

        Graphics2D g2d = (Graphics2D) g;

        // AOI zoom only affects original frame
        if (aoiZoom) {
            // With AOI zoom under kept aspect, the destination is recomputed from the AOI's own
            // ratio; otherwise the full-frame destination is reused and the AOI is stretched to
            // fill it.
            if (imageZoom == ImageZoom.AUTO && keepAspectRatio) {
                size = getKeepedRatioSize(rectSrc.getSize());
                rectDst = new Rectangle(
                        (getWidth() - size.width) / 2,
                        (getHeight() - size.height) / 2,
                        size.width,
                        size.height);
            }
        } else {
            if (rectSrc.width != hdr.sourceWidth || rectSrc.height != hdr.sourceHeight) {
                // a black rectangle for AOI, which is indeed not equal to source image size
                g2d.setColor(java.awt.Color.black);
                g2d.fillRect(rectDst.x, rectDst.y, rectDst.width, rectDst.height);
            }

            // (original) full frame's scaling, which totals rectDst to never get out of source's bounds!
            double wscale_full = 1.0 * rectDst.width / (double) hdr.sourceWidth;
            double hscale_full = 1.0 * rectDst.height / (double) hdr.sourceHeight;

            // Example: a 768x576 source with an AOI at (100,50) of size 384x288, drawn into
            // 1536x1152 at (0,0). Both scales are 2, so the AOI lands at (200,100) with size
            // 768x576 inside the black full-frame rectangle.
            rectDst.width = (int) Math.round(rectSrc.width * wscale_full);
            rectDst.height = (int) Math.round(rectSrc.height * hscale_full);

            rectDst.x += (int) ((double) rectSrc.x * wscale_full);
            rectDst.y += (int) ((double) rectSrc.y * hscale_full);
        }

        // image is sized by the header's appended width and height (see renderImage) and is scaled
        // into rectDst, whichever branch computed it.
        g2d.drawImage(image, rectDst.x, rectDst.y, rectDst.width, rectDst.height, null);

        // A null port name is the marker renderImage sets when it substitutes the error screen.
        if (changeHeader.sourceHeader.cameraPortName == null) {
            drawErrorImage(g2d);
        }

        // overlay, but AUTO only visible when mouse on canvas
        if (overlayState == OverlayState.ON || isMouseInCanvas && overlayState == OverlayState.AUTO) {
            drawOverlayInfo(g2d, rectDst, rectSrc);
        }
    }

    /**
     * Draws a black box centred in the visible area, holding the message in red and the frame
     * number of the last received frame in white; the frame number comes from originalHeader, not
     * from the error screen. The caller's font is restored afterwards.
     */
    private void drawErrorImage(Graphics2D g2d) {
        // error text display
        Rectangle rect = getVisibleRect();
        String s1 = "Error: Video Frame could not be decoded or displayed properly.";
        String s2 = new StringBuilder().append("# ").append(originalHeader.frameHeader.frameNumber).toString();

        Font f = g2d.getFont();
        Font f1 = f.deriveFont(Font.BOLD, 12f);
        g2d.setFont(f1);

        int fontHeight = g2d.getFontMetrics().getHeight();
        int maxHeight = fontHeight * 2 + 20; // 2 lines
        int s1width = g2d.getFontMetrics().stringWidth(s1);
        int s2width = g2d.getFontMetrics().stringWidth(s2);
        int maxWidth = (s1width > s2width ? s1width : s2width) + 40; // greater width + margin
        // The box top is centred vertically; the first baseline sits 20 px below it and the second
        // 25 px plus one font height below it.
        int y = rect.y + (rect.height - maxHeight) / 2;
        g2d.setColor(Color.black);
        g2d.fillRect(rect.x + (rect.width - maxWidth) / 2, y, maxWidth, maxHeight);

        g2d.setColor(Color.red);
        g2d.drawString(s1, rect.x + (rect.width - s1width) / 2, y + 20);
        g2d.setColor(Color.white);
        g2d.drawString(s2, rect.x + (rect.width - s2width) / 2, y + 25 + fontHeight);

        g2d.setFont(f);
    }

    private void drawOverlayInfo(Graphics2D g2d, Rectangle rectDst, Rectangle rectSrc) {
        // whole frame drawing (dst image at 0,0 with dim of destination image)
        StringBuilder sb = new StringBuilder();

        if (isMousePressed) { // pointer can't be out of image bounds, except...pressed and released outside.
            Point p = getMousePosition();

            if (p != null && rectDst.contains(p)) {
                // Maps the pointer back to source pixels by the inverse scale; for example, a
                // 768-wide AOI drawn 1536 wide gives 0.5, so a pointer 301 px right of rectDst.x
                // lands on pixel 150.
                double dst2srcWidthRelation = 1.0 * rectSrc.width / rectDst.width;
                double dst2srcHeightRelation = 1.0 * rectSrc.height / rectDst.height;

                int pxX = (int) (1.0 * (p.x - rectDst.x) * dst2srcWidthRelation);
                int pxY = (int) (1.0 * (p.y - rectDst.y) * dst2srcHeightRelation);

                // Clamping handles the far right and bottom edges, where the scaled offset can
                // reach the AOI size itself.
                if (pxX >= rectSrc.width) {
                    pxX = rectSrc.width - 1;
                }
                if (pxY >= rectSrc.height) {
                    pxY = rectSrc.height - 1;
                }

                // Row-major index into the AOI-sized pixel data; the text adds 1 and the AOI
                // offset, so the shown coordinates are 1-based positions in the full frame.
                int pixelindex = rectSrc.width * pxY + pxX;

                sb.append("  px(").append(pxX + 1 + rectSrc.x).append(",").append(pxY + 1 + rectSrc.y).append(") = ");
                ImageFormat imageFormat = ImageFormat.valueOf(changeHeader.frameHeader.imageFormat);

                switch (imageFormat) {
                    case IMAGE_FORMAT_GRAY:
                        byte[] rawBuffer = changeHeader.getImage().getImageFrameBuffer();
                        // The check uses long arithmetic and rejects any index whose bytes would
                        // run past the raw buffer, showing (unknown) instead.
                        if (rawBuffer == null || pixelindex < 0 || changeHeader.frameHeader.bytesPerPixel < 1
                                || ((long) pixelindex + 1) * changeHeader.frameHeader.bytesPerPixel > rawBuffer.length) {
                            sb.append("(unknown)");
                            break;
                        }
                        // Bytes are assembled little-endian with the first byte lowest; for
                        // example, 0x34, 0x12 at two bytes per pixel give 0x1234 = 4660.
                        long pxvalue = (rawBuffer[pixelindex * changeHeader.frameHeader.bytesPerPixel] & 0xffL);

                        if (changeHeader.frameHeader.bytesPerPixel > 1) {
                            pxvalue |= ((rawBuffer[pixelindex * changeHeader.frameHeader.bytesPerPixel + 1] & 0xffL) << 8);
                        }
                        if (changeHeader.frameHeader.bytesPerPixel > 2) {
                            pxvalue |= ((rawBuffer[pixelindex * changeHeader.frameHeader.bytesPerPixel + 2] & 0xffL) << 16);
                        }
                        if (changeHeader.frameHeader.bytesPerPixel > 3) {
                            pxvalue |= ((rawBuffer[pixelindex * changeHeader.frameHeader.bytesPerPixel + 3] & 0xffL) << 24);
                        }

                        // The maximum follows the effective bit depth; for example, 12 bits give
                        // 4095.
                        int maxpxvalue = (1 << changeHeader.frameHeader.effectiveBitsPerPixel) - 1;
                        sb.append(pxvalue).append(" (out of ").append(maxpxvalue).append(")");

                        break;

                    case IMAGE_FORMAT_RGB:
                    case IMAGE_FORMAT_RGBA:
                    case IMAGE_FORMAT_JPEG:
                        // Colour formats are read from imageBuffer's rendered ARGB ints rather
                        // than from the raw frame bytes.
                        if (imageBuffer.getBuffer() == null || pixelindex < 0 || pixelindex >= imageBuffer.getBuffer().length) {
                            sb.append("(unknown)");
                            break;
                        }
                        int pixel = imageBuffer.getBuffer()[pixelindex]; // rendered ARGB value
                        // Red is bits 16-23, green 8-15 and blue 0-7; alpha is ignored.
                        long valR = (pixel >> 16) & 0xff;
                        long valG = (pixel >> 8) & 0xff;
                        long valB = pixel & 0xff;

                        sb.append("(").append(valR).append("/").append(valG).append("/").append(valB).append(")");
                        break;

                    default:
                        sb.append("(unknown)");
                        break;
                }
            } else {
                sb.append("  (out of dimension)");
            }
        }

        // informational stuff with changeHeader, only visible when Overlay On or Mouse in canvas
        int overHeight = 36;
        int insetX = 10;
        int insetY = 15;
        Rectangle rect = getVisibleRect(); // don't get abs position but rect drawing origin
        Composite orgComposite = g2d.getComposite();

        g2d.setColor(Color.lightGray);
        // At 0.85 alpha the image shows faintly through the bands; the original composite is
        // restored so the text and later drawing are opaque.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
        g2d.fillRect(rect.x, rect.y, rect.width, overHeight); // top area
        g2d.fillRect(rect.x, rect.y + rect.height - overHeight, rect.width, overHeight); // bottom area
        g2d.setComposite(orgComposite);

        // prepare new StringBuilders
        g2d.setColor(Color.black);
        // The text comes from originalHeader, so the format shows as received (for example
        // HuffYUV) even after renderImage switched changeHeader to gray; only the pixel readout
        // uses changeHeader.
        IMAGE.FrameHeader frameHdr = originalHeader.frameHeader;
        FontMetrics fm = g2d.getFontMetrics();
        String leftStr = new StringBuilder()
                .append("Source: ").append(originalHeader.sourceHeader.cameraPortName)
                .append(" (").append(ImageFormat.valueOf(frameHdr.sourceFormat)).append(")").toString();
        String rightStr = new StringBuilder()
                .append("# ").append(frameHdr.frameNumber).append(" - ").append(formatDate(originalHeader.getTimestampAsDate()))
                .toString();
        // The right string is given the left string's end as x; drawOverlayString uses that
        // position only when it must truncate, and otherwise right-aligns the string at the band
        // end.
        int stringWidth = fm.stringWidth(leftStr) + 10;

        drawOverlayString(leftStr, g2d, fm, rect.x, rect.y + insetY, rect.x + rect.width, overHeight, false);
        drawOverlayString(rightStr, g2d, fm, rect.x + stringWidth, rect.y + insetY, rect.x + rect.width, overHeight, true);

        leftStr = new StringBuilder()
                .append("Size: ").append(frameHdr.sourceWidth)
                .append(" px * ").append(frameHdr.sourceHeight)
                .append(" px * ").append(frameHdr.effectiveBitsPerPixel).append(" of ").append(frameHdr.bytesPerPixel * 8).append(" bpp ")
                .toString();

        // An AOI counts as none only when both width and height are -1.
        if (frameHdr.aoiWidth == -1 && frameHdr.aoiHeight == -1) { // no AOI
            leftStr += "(AOI: none)";
        } else {
            leftStr += new StringBuilder()
                    .append("(AOI: L ").append(frameHdr.xStart)
                    .append(", T ").append(frameHdr.yStart)
                    .append(", W ").append(frameHdr.aoiWidth)
                    .append(", H ").append(frameHdr.aoiHeight).append(")")
                    .toString();
        }

        // The dropped percentage is treated as a fraction and printed with three decimals; for
        // example, 0.0125 prints 1.250%.
        rightStr = new StringBuilder()
                .append("Drop: ").append(imageCounter.getDroppedFrames()).append(" (")
                .append(String.format("%4.3f", imageCounter.getDroppedPercent() * 100))
                .append("%)")
                .toString();
        stringWidth = fm.stringWidth(leftStr) + 10;

        drawOverlayString(leftStr, g2d, fm, rect.x, rect.y + 2 * insetY, rect.x + rect.width, overHeight, false);
        drawOverlayString(rightStr, g2d, fm, rect.x + stringWidth, rect.y + 2 * insetY, rect.x + rect.width, overHeight, true);

        // bottom overlay area
        leftStr = new StringBuilder()
                .append("Format: ").append(ImageFormat.valueOf(frameHdr.imageFormat)).append(sb.toString()) // append required GRAY*BPP
                .toString();
        stringWidth = fm.stringWidth(leftStr) + 10;

        drawOverlayString(leftStr, g2d, fm, rect.x, rect.y + rect.height - overHeight + insetY, rect.x + rect.width, overHeight, false);

        double rotation = frameHdr.imageRotation;

        rightStr = new StringBuilder()
                .append("Rotation: ").append(String.format("%4.2f", Math.abs(rotation))).append("°")
                .toString();

        // The magnitude is shown with two decimals, and the sign picks the suffix; for example,
        // -90 gives "Rotation: 90.00° ccw", and 0 gets no suffix.
        if (rotation > 0) {
            rightStr += " cw";
        } else if (rotation < 0) {
            rightStr += " ccw";
        }

        leftStr = new StringBuilder().append("Flags: ").append(ImageFlag.toString(frameHdr.imageFlags)).toString();
        // try whole string first
        stringWidth = fm.stringWidth(leftStr) + 10;

        // TODO Image Cookie should be displayed (if present) at 0/0, WARNING if deviating from camera selector

        // draw from left upper position as cursor position
        drawOverlayString(leftStr, g2d, fm, rect.x, rect.y + rect.height - overHeight + 2 * insetY, rect.x + rect.width, overHeight, false);
        drawOverlayString(rightStr, g2d, fm, rect.x + stringWidth, rect.y + rect.height - overHeight + 2 * insetY, rect.x + rect.width, overHeight, true);
    }

    /**
     * Draws adapted string with suffix, if string has not enough width.
     */
    private void drawOverlayString(String str, Graphics2D g2d, FontMetrics fm, int x, int y, int width, int height, boolean isRight) {
        if (str == null || str.length() == 0) {
            return;
        }

        int insetX = 10;
        int area = width - x;
        int stringWidth = fm.stringWidth(str) + insetX; // insetX as margin to border

        // The text plus a 10 px margin on each side must fit within area; for example, an area of
        // 200 fits text up to 180 px wide.
        if (stringWidth + insetX > area) {
            // modifty remaining text and print a suffix
            String suffix = "...";
            int suffixWidth = fm.stringWidth(suffix) + insetX;
            stringWidth = suffixWidth + insetX;

            StringBuilder sb = new StringBuilder();
            int i = 0;
            // Characters are added while the total stays below area, so the last one added may
            // overshoot slightly; a truncated string always ends in "..." and is drawn from the
            // left, even for right strings.
            while (i < str.length() && stringWidth < area) {
                sb.append(str.charAt(i));
                stringWidth = insetX + fm.stringWidth(sb.toString()) + suffixWidth;
                i++;
            }
            sb.append(suffix);

            g2d.drawString(sb.toString(), x + insetX, y); // draw left-up cursor

            return;
        }

        // draw normal
        g2d.drawString(str, isRight ? width - stringWidth : x + insetX, y); // draw left-up cursor position
    }

    /**
     * Decompresses a HuffYUV frame in place: the compressed bytes are copied out, then decoded
     * back into the same frame buffer. Afterwards changeHeader describes a plain gray frame of
     * width*height*bytesPerPixel bytes. If any check fails, the header is left as HuffYUV.
     */
    private void uncompressImage() {
        // always an uncompressed length, depending on the bytes per pixel
        int width = changeHeader.getAppendedWidth();
        int height = changeHeader.getAppendedHeight();
        int bytesPerPixel = changeHeader.frameHeader.bytesPerPixel;
        int appendedFrameSize = changeHeader.frameHeader.appendedFrameSize;
        byte[] frameBuf = changeHeader.getImage().getImageFrameBuffer();

        // sizes from the header must fit into the received frame buffer
        if (frameBuf == null || width < 0 || height < 0 || bytesPerPixel < 1
                || appendedFrameSize < 0 || appendedFrameSize > frameBuf.length
                || (long) width * height * bytesPerPixel > frameBuf.length) {
            return;
        }

        int pixellength = width * height;
        int uncompressed_byte_length = pixellength * bytesPerPixel;
        // The copy is needed because the decoder writes into frameBuf, which also holds the
        // compressed input.
        byte[] compressedBuf = new byte[appendedFrameSize];

        // better to copy the original into a compressed buffer
        System.arraycopy(frameBuf, 0, compressedBuf, 0, appendedFrameSize);

        // decompress back into the frame buffer
        HuffmanDecompression.decompressHuffYUV(compressedBuf, 0, frameBuf, 0, uncompressed_byte_length);

        compressedBuf = null;
        // After decoding, the header describes raw gray data; for example, 768x576 at two bytes
        // per pixel gives appendedFrameSize 884736 and totalLength 884736 + 188.
        changeHeader.frameHeader.imageFormat = ImageFormat.IMAGE_FORMAT_GRAY.getId();
        changeHeader.sourceHeader.totalLength = uncompressed_byte_length + 188;
        changeHeader.frameHeader.appendedFrameSize = uncompressed_byte_length;
    }

    /**
     * Called from updateValue, initialize and the property listener. All header and buffer work
     * happens under lockHeaderUpdate, and repaint is requested after the lock is released.
     */
    private void renderImage() {
        synchronized (lockHeaderUpdate) {
            // Each render starts again from a clone of the latest received header; the steps below
            // change only changeHeader, which drawing and saving read.
            changeHeader = originalHeader.clone();

            // uncompression
            if (ImageFormat.IMAGE_FORMAT_HUFFYUV.equals(changeHeader.frameHeader.imageFormat)) {
                if (ImageFormat.IMAGE_FORMAT_GRAY.equals(changeHeader.frameHeader.sourceFormat)) {
                    uncompressImage();
                }
            }

            // frame format is error format?
            if (!imageBuffer.create(changeHeader)) {
                // error screen
                changeHeader = new VideoHeaderV3(getErrorScreen()); // FIXME use a mutable version of image to circumvent creation
                changeHeader.sourceHeader.cameraPortName = null;
                imageBuffer.create(changeHeader);
            }

            // PixelFormat changed?
            int w = changeHeader.getAppendedWidth();
            int h = changeHeader.getAppendedHeight();

            // size resized?
            // create pixel grabber
            if (imageBuffer.getMemorySource() == null // initial
                    ||
                    imageBuffer.isResized(w, h)
                    ||
                    imageBuffer.isPixelFormatChanged(changeHeader.frameHeader.bytesPerPixel, changeHeader.frameHeader.effectiveBitsPerPixel)) {
                imageBuffer.createMemorySource(w, h, 0, w);
                image = null;
            }

            // create image
            if (image == null) {
                image = Toolkit.getDefaultToolkit().createImage(imageBuffer.getMemorySource());
            }

            // notify component (pixel grabber) that pixels has been changed
            imageBuffer.getMemorySource().newPixels();
        }

        repaint();
    }

    /**
     * During live transfer, mouse- and property-driven repaints are delayed: the first call
     * creates and starts the timer, later calls restart it. A Swing Timer repeats by default, but
     * the paint it causes stops it in paintComponent, so it fires once per restart.
     */
    private void repaintImage() { // TODO create method explicit for canvasMode change etc.
        if (isLiveTransfer) {
            if (timer == null) {
                timer = new Timer(TIMER_DELAY, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        ImageDisplayer.this.repaint();
                    }
                });
                timer.start();
            } else {
                timer.restart();
            }
        } else {
            repaint();
        }
    }

    /**
     * Under AUTO the preferred size is 0x0 and drawing follows the visible rect; the other zooms
     * ask layout for the zoomed image size, which falls back to the visible size while image is
     * null.
     */
    private void zoomImage() {
        setPreferredSize(imageZoom == ImageZoom.AUTO
                ? new Dimension(0, 0) // auto: any fix means scrollbar
                : getZoomedSize());
    }

    /**
     * Shows only the time for a timestamp from today, and date plus time otherwise, comparing day
     * of year and year in the default time zone; for example, "14:03:07.250" versus "02.01.24
     * 14:03:07.250".
     */
    private String formatDate(Date date) {
        Calendar tmp = Calendar.getInstance();
        int nowDay = tmp.get(Calendar.DAY_OF_YEAR);
        int nowYear = tmp.get(Calendar.YEAR);

        tmp.setTime(date);

        boolean isSameDate = nowDay == tmp.get(Calendar.DAY_OF_YEAR) && nowYear == tmp.get(Calendar.YEAR);

        return new SimpleDateFormat(isSameDate ? "HH:mm:ss.SSS" : "dd.MM.yy HH:mm:ss.SSS").format(date);
    }

    /**
     * The error screen, including its random noise when generated, is built once and reused, so
     * every error frame shows the same picture.
     */
    private IMAGE getErrorScreen() {
        if (errorScreen == null) {
            errorScreen = new IMAGE();
            createErrorScreen(errorScreen);
        }

        return errorScreen;
    }
}
