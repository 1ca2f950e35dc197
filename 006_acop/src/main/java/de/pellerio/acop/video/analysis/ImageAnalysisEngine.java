/*
 * Receives camera frames, keeps a copy of the latest frame together with the analysis settings
 * (two regions of interest, threshold, flags, color map, decoder, optional background), and turns
 * each frame or settings change into an analysis run whose result is published as a
 * PROPERTY_A_IMAGE event. In local mode, performAnalysis copies the current state under the object
 * lock and hands it to a single-thread analysis pool, which calls the active ImageAnalyzer and
 * then setAImage. In remote mode incoming frames are ignored, settings are forwarded to a lazily
 * created VideoServerConnection through a separate single-thread executor, and results come back
 * through that connection's property events. Background images are held both as an IMAGE and as a
 * double array, kept only while their size matches the current frame.
 */
package de.pellerio.acop.video.analysis;

import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.video.VideoServerConnection;
import de.pellerio.acop.video.analysis.gaussian.GaussianImageAnalyzer;
import de.pellerio.acop.video.analysis.interferometer.InterferometerImageAnalyzer;
import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.displayer.LinkData;
import de.pellerio.acop.video.displayer.TineHandler;
import de.pellerio.acop.video.displayer.TineImageReceiver;
import de.pellerio.acop.video.displayer.timage.TImageConverter;
import de.pellerio.acop.video.timageio.TBufferedImage;
import de.pellerio.tine.types.IMAGE;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ImageAnalysisEngine implements TineImageReceiver {

    public static final String PROPERTY_INT_NUM_OF_IMAGES = "interferometerNumOfImages";
    public static final String PROPERTY_A_IMAGE = "aImage";
    public static final String PROPERTY_BACKGROUND = "background";
    public static final String PROPERTY_PRECISE_BACKGROUND = "preciseBackground";
    public static final String PROPERTY_RESET = "reset";

    /**
     * Fires the RESET, A_IMAGE, BACKGROUND, PRECISE_BACKGROUND and interferometer count events to
     * registered listeners.
     */
    private PropertyChangeSupport pcSupport;
    /**
     * Single-thread executor for calls to the remote connection, created on first use in
     * executeTask.
     */
    private Executor executor;
    /**
     * Single-worker pool for local analyses, created on first use in executeAnalysis.
     */
    private ThreadPoolExecutor analysisExecutor;
    /**
     * Decides whether frames are analyzed here (true) or parameters are forwarded to the server
     * connection (false).
     */
    private boolean localAnalysis = true;
    private VideoServerConnection videoServerConnection;

    protected ColorDecoder decoder;

    private AnalysisImage aImage;
    private IMAGE image, background;
    private double[] preciseBackground;

    /**
     * A value of -1 means no frame has been received yet; updateValue sets the frame size from
     * each frame header, and the clamping in setAnalysisParameters bounds the ROIs by it.
     */
    private int imageWidth = -1, imageHeight = -1;
    private int backgroundWidth = -1, backgroundHeight = -1;
    /**
     * The main ROI; updateValue resets it to the full frame whenever the frame size changes.
     */
    private int roiX = -1, roiY = -1, roiW = -1, roiH = -1;
    /**
     * The second ROI, logged as the threshold ROI; it is reset and clamped the same way as the
     * main ROI.
     */
    private int roi2X = -1, roi2Y = -1, roi2W = -1, roi2H = -1;
    /**
     * Starts as NaN, which never compares equal to itself, so the first setThreshold call always
     * passes its equality check.
     */
    private double threshold = Double.NaN;
    private boolean calculateThreshold = true;
    private boolean performFit = false;
    private boolean performSmoothing = false;
    private ColorMap colorMap = null;
    private ImageAnalyzer imageAnalyzer = new GaussianImageAnalyzer();
    private int interferometerNumOfImages = 5;

    public ImageAnalysisEngine(ColorDecoder decoder) {
        this.decoder = decoder;
        this.pcSupport = new PropertyChangeSupport(this);

    }

    @Override
    public void resetForReceiving() {
        // The old and new values always differ, so the event fires on every call.
        pcSupport.firePropertyChange(PROPERTY_RESET, false, true);
    }

    @Override
    public void updateValue(IMAGE newImage, LinkData data) {
        // The link data is not used; the frame goes through the same path as the one-argument
        // overload.
        updateValue(newImage);
    }

    @Override
    public synchronized void updateValue(IMAGE newImage) {
        // In remote mode frames are dropped here, so image, the frame size and the ROIs keep their
        // last local values.
        if (!localAnalysis) {
            return;
        }
        // The frame is cloned so that later changes to the caller's object do not reach the
        // snapshot used by the analysis thread.
        image = newImage.clone();
        IMAGE.FrameHeader hdr = image.getFrameHeader();
        int w = hdr.aoiWidth == -1 ? hdr.sourceWidth : hdr.aoiWidth;
        int h = hdr.aoiHeight == -1 ? hdr.sourceHeight : hdr.aoiHeight;
        // A size change resets both ROIs to the whole frame, for example a switch from 640x480 to
        // 320x240 gives ROI (0,0,320,240).
        if ((w != imageWidth) || (h != imageHeight)) {
            roiX = roiY = 0;
            roiW = w;
            roiH = h;
            roi2X = roi2Y = 0;
            roi2W = w;
            roi2H = h;
        }
        imageWidth = w;
        imageHeight = h;
        // A background of a different size cannot be subtracted, so it is cleared instead.
        // setBackground(null) then reaches setPreciseBackground with reanalyze true, which runs
        // the analysis without a background and fires the background events.
        if (((imageWidth == backgroundWidth) && (imageHeight == backgroundHeight)) || (background == null)) {
            performAnalysis();
        } else {
            setBackground(null);
        }
    }

    public synchronized void setPreciseBackground(double[] background, int width) {
        TineHandler.logger.log(Level.INFO, "Background image set.");
        // The public path always re-analyzes and notifies listeners; only the remote background
        // listener uses the quiet path.
        setPreciseBackground(background, width, true);
    }

    public synchronized double[] getPreciseBackground() {
        return preciseBackground;
    }

    public synchronized int getBackgroundWidth() {
        return backgroundWidth;
    }

    private synchronized void setPreciseBackground(double[] preciseBackground, int width, boolean reanalyze) {
        // The old background is cleared first, so a rejected or null array leaves the engine with
        // no background at all.
        background = null;
        this.preciseBackground = null;
        backgroundWidth = backgroundHeight = -1;
        if (preciseBackground != null) {
            int w = width;
            // The height is derived from the array length, for example 307200 values at width 640
            // give 480 rows. With a non-null array, a width of 0 makes this division throw
            // ArithmeticException.
            int h = preciseBackground.length / width;
            // The background is only kept when it matches the current frame size; before any frame
            // arrives imageWidth is -1, so every background is discarded.
            if ((w == imageWidth) && (h == imageHeight)) {
                backgroundWidth = w;
                backgroundHeight = h;
                this.preciseBackground = preciseBackground;
                background = toImage(preciseBackground, width);
            }
        }
        if (reanalyze) {
            if (localAnalysis) {
                performAnalysis();
            } else {
                // In remote mode the IMAGE form of the background is sent through the task
                // executor, so the caller does not wait on the connection.
                executeTask(() -> getVideoServerConnection().setBackground(background));
            }
            pcSupport.firePropertyChange(PROPERTY_PRECISE_BACKGROUND, null, this.preciseBackground);
            pcSupport.firePropertyChange(PROPERTY_BACKGROUND, null, background);
        }
    }

    public static IMAGE toImage(double[] image, int width) {
        // Both null and an empty array give null, as does a width that leaves no complete row.
        if ((image == null) || (image.length == 0)) {
            return null;
        }
        if ((width < 1) || (image.length / width < 1)) {
            return null;
        }
        BufferedImage bi = toBufferedImage(image, width);
        return TImageConverter.parseBufferedImage(bi);
    }

    /**
     * Builds an 8-bit grayscale image from the values; the height is length / width, so a trailing
     * partial row is left out.
     */
    public static BufferedImage toBufferedImage(double[] image, int width) {
        if ((image == null) || (image.length == 0)) {
            return null;
        }
        if ((width < 1) || (image.length / width < 1)) {
            return null;
        }
        int i = 0;
        int length = image.length;
        int[] rgb = new int[length];
        int val = 0;
        try {
            int alpha = 0xff << 24;
            // runs until the end of the array is passed
            while (true) {
                // Negative values become 0 and others are rounded by adding 0.5 and truncating;
                // the & 0xff keeps only the low byte, so 12.4 gives 12 but 300.0 gives 44. The
                // gray value is then copied into the red, green and blue bytes with full alpha.
                val = (int) (image[i] < 0. ? 0. : (image[i] + 0.5)) & 0xff;
                rgb[i] = alpha | (val << 16) | (val << 8) | val;
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            BufferedImage bi = new BufferedImage(width, length / width, BufferedImage.TYPE_BYTE_GRAY);
            // setRGB converts the packed colors into the gray raster of the TYPE_BYTE_GRAY image.
            bi.setRGB(0, 0, width, length / width, rgb, 0, width);
            return bi;
        }
    }

    public synchronized IMAGE getBackground() {
        return background;
    }

    public synchronized void setBackground(IMAGE background) {
        TineHandler.logger.log(Level.INFO, "Background image set.");
        // The field is assigned again after the conversion, so a null argument leaves background
        // null.
        setBackground(background, true);
        this.background = background;
    }

    private synchronized void setBackground(IMAGE background, boolean reanalyze) {
        if (background == null) {
            setPreciseBackground(null, -1);
        } else {
            // An AOI width of -1 means the full source width is used, as for incoming frames.
            IMAGE.FrameHeader hdr = background.getFrameHeader();
            int width = hdr.aoiWidth == -1 ? hdr.sourceWidth : hdr.aoiWidth;
            // The background is rendered through the grayscale color map and then decoded with the
            // current decoder, so its values are on the same scale as decoded frames.
            BufferedImage image = toBufferedImage(background, ColorMap.GRAYSCALE);
            double[] data = imageToDoubleValues(image, getDecoder());
            // The width comes from the frame header, so an AOI background is checked against the
            // AOI size of incoming frames.
            setPreciseBackground(data, width, reanalyze);
            this.background = background;
        }
    }

    public synchronized void setRoi(int x, int y, int w, int h) {
        // Repeating the current ROI is a no-op, so nothing is logged and no analysis is queued.
        if ((roiX == x) && (roiY == y) && (roiW == w) && (roiH == h)) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "ROI: x=" + x + ", y=" + y + ", w=" + w + ", h=" + h);
        // All other settings are passed through unchanged, so setAnalysisParameters clamps this
        // ROI and re-runs the analysis.
        setAnalysisParameters(threshold, x, y, w, h, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit, performSmoothing);
    }

    public synchronized void setRoi2(int x, int y, int w, int h) {
        if ((roi2X == x) && (roi2Y == y) && (roi2W == w) && (roi2H == h)) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "Threshold ROI: x=" + x + ", y=" + y + ", w=" + w + ", h=" + h);
        setAnalysisParameters(threshold, roiX, roiY, roiW, roiH, x, y, w, h, calculateThreshold, performFit, performSmoothing);
    }

    public synchronized IMAGE getImage() {
        return image;
    }

    public synchronized AnalysisImage getAImage() {
        return aImage;
    }

    public synchronized Rectangle getROI() {
        // A new Rectangle is returned each time, so callers cannot change the engine's ROI through
        // it.
        return new Rectangle(roiX, roiY, roiW, roiH);
    }

    public synchronized Rectangle getThresholdROI() {
        return new Rectangle(roi2X, roi2Y, roi2W, roi2H);
    }

    public synchronized double getThreshold() {
        return threshold;
    }

    public synchronized void setThreshold(double threshold) {
        if (this.threshold == threshold) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "Threshold: " + threshold);
        setAnalysisParameters(threshold, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit, performSmoothing);
    }

    public synchronized void setCalculateThreshold(boolean calculateThreshold) {
        if (this.calculateThreshold == calculateThreshold) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "Calculate threshold: " + calculateThreshold);
        // This overload keeps the current threshold; the flags are stored even when no ROI or
        // threshold changes, but the analysis then does not re-run.
        setAnalysisParameters(roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit, performSmoothing);
    }

    public boolean isCalculateThreshold() {
        return calculateThreshold;
    }

    public synchronized void setPerformFit(boolean performFit) {
        if (this.performFit == performFit) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "Perform fit: " + performFit);
        setAnalysisParameters(roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit, performSmoothing);
    }

    public synchronized void setPerformSmoothing(boolean performSmoothing) {
        if (this.performSmoothing == performSmoothing) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "Perform smoothing: " + performSmoothing);
        setAnalysisParameters(roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit, performSmoothing);
    }

    public boolean isPerformFit() {
        return performFit;
    }

    public synchronized ColorDecoder getDecoder() {
        return decoder;
    }

    public synchronized void setDecoder(ColorDecoder decoder) {
        if (this.decoder == decoder) {
            return;
        }
        this.decoder = decoder;
        // In remote mode only the field changes; it is used the next time a background is decoded
        // or a local analysis runs.
        if (localAnalysis) {
            performAnalysis();
        }
    }

    public void setAnalysisParameters(int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W, int roi2H, boolean calculateThreshold, boolean performFit, boolean performSmoothing) {
        setAnalysisParameters(threshold, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit, performSmoothing);
    }

    public synchronized void setAnalysisParameters(double threshold, int roiX, int roiY, int roiW, int roiH, int roi2X, int roi2Y, int roi2W, int roi2H, boolean calculateThreshold, boolean performFit, boolean performSmoothing) {
        // In remote mode the values are only forwarded, local fields stay as they are, and
        // performSmoothing is not sent.
        if (!localAnalysis) {
            executeTask(() -> getVideoServerConnection().setAnalysisParameters(threshold, roiX, roiY, roiW, roiH, roi2X, roi2Y, roi2W, roi2H, calculateThreshold, performFit));
        } else {
            // The three flags are stored before the early return, so a flag-only change is kept
            // without starting an analysis.
            this.calculateThreshold = calculateThreshold;
            this.performFit = performFit;
            this.performSmoothing = performSmoothing;
            // Only the threshold and the eight ROI values decide whether a new analysis is queued.
            if ((this.threshold == threshold) && (this.roiX == roiX) && (this.roiY == roiY)
                    && (this.roiW == roiW) && (this.roiH == roiH)
                    && (this.roi2X == roi2X) && (this.roi2Y == roi2Y) && (this.roi2H == roi2H) && (this.roi2W == roi2W)) {
                return;
            }
            this.threshold = threshold;
            // Each start coordinate is clamped into the frame, for example x = 150 on a 100-wide
            // frame becomes 99 and x = -5 becomes 0.
            if (roiX >= imageWidth) {
                this.roiX = imageWidth - 1;
            } else if (roiX < 0) {
                this.roiX = 0;
            } else {
                this.roiX = roiX;
            }
            if (roiY >= imageHeight) {
                this.roiY = imageHeight - 1;
            } else if (roiY < 0) {
                this.roiY = 0;
            } else {
                this.roiY = roiY;
            }
            // The width is clamped against the already clamped start, for example x = 90 with w =
            // 20 on a 100-wide frame gives w = 10, while w of 0 or less becomes 1.
            if (this.roiX + roiW > imageWidth) {
                this.roiW = imageWidth - this.roiX;
            } else if (roiW <= 0) {
                this.roiW = 1;
            } else {
                this.roiW = roiW;
            }
            if (this.roiY + roiH > imageHeight) {
                this.roiH = imageHeight - this.roiY;
            } else if (roiH <= 0) {
                this.roiH = 1;
            } else {
                this.roiH = roiH;
            }
            // The second ROI follows exactly the same clamping rules as the first.
            if (roi2X >= imageWidth) {
                this.roi2X = imageWidth - 1;
            } else if (roi2X < 0) {
                this.roi2X = 0;
            } else {
                this.roi2X = roi2X;
            }
            if (roi2Y >= imageHeight) {
                this.roi2Y = imageHeight - 1;
            } else if (roi2Y < 0) {
                this.roi2Y = 0;
            } else {
                this.roi2Y = roi2Y;
            }
            if (this.roi2X + roi2W > imageWidth) {
                this.roi2W = imageWidth - this.roi2X;
            } else if (roi2W <= 0) {
                this.roi2W = 1;
            } else {
                this.roi2W = roi2W;
            }
            if (this.roi2Y + roi2H > imageHeight) {
                this.roi2H = imageHeight - this.roi2Y;
            } else if (roi2H <= 0) {
                this.roi2H = 1;
            } else {
                this.roi2H = roi2H;
            }
            performAnalysis();
        }
    }

    public void setLocalAnalysisMode(boolean local) {
        if (localAnalysis == local) {
            return;
        }
        TineHandler.logger.log(Level.INFO, "Analysis mode: " + local);
        this.localAnalysis = local;
        if (localAnalysis) {
            executeTask(() -> getVideoServerConnection().disconnect());
            // Returning to local mode disconnects on the task executor and resets the main ROI to
            // the last known frame size, clamped as usual.
            setRoi(0, 0, imageWidth, imageHeight);
        }
    }

    public boolean isLocalAnalysisMode() {
        return localAnalysis;
    }

    public void startRemoteAnalysis() {
        TineHandler.logger.log(Level.INFO, "Start remote analysis.");
        try {
            // A failed connect is only logged; localAnalysis is not changed here.
            getVideoServerConnection().connect();
        } catch (ConnectionFailed e) {
            TineHandler.logger.log(Level.SEVERE, "Cannot start remote analysis.", e);
        }
    }

    public void stopRemoteAnalysis() {
        getVideoServerConnection().disconnect();
    }

    public void setAnalysisServerConnectionParameters(ConnectionParameters cp) {
        getVideoServerConnection().setConnectionParameters(cp);
    }

    private VideoServerConnection getVideoServerConnection() {
        // Created lazily and without locking; the analysis type is sent right after creation and
        // the listener is attached only once.
        if (videoServerConnection == null) {
            videoServerConnection = new VideoServerConnection();
            try {
                videoServerConnection.setAnalysisType(imageAnalyzer.getAnalysisType());
            } catch (ConnectionFailed e) {
                TineHandler.logger.log(Level.SEVERE, "Cannot set analysis type.", e);
            }
            videoServerConnection.addPropertyChangeListener(evt -> {
                // Events that arrive after a switch to local mode are discarded so they cannot
                // overwrite local results.
                if (localAnalysis) {
                    return;
                }
                String name = evt.getPropertyName();
                if ("aImage".equals(name)) {
                    setAImage((AnalysisImage) evt.getNewValue());
                } else if ("background".equals(name)) {
                    // reanalyze false stores the server's background without sending it back to
                    // the server and without firing background events.
                    setBackground((IMAGE) evt.getNewValue(), false);
                } else if ("preciseBackground".equals(name)) {
                    // remote precise background updates are ignored
                }
            });
        }
        return videoServerConnection;
    }

    public synchronized void setAImage(AnalysisImage aImage) {
        this.aImage = aImage;
        pcSupport.firePropertyChange(PROPERTY_A_IMAGE, null, aImage);
    }

    public void setImageAnalyzer(ImageAnalyzer imageAnalyzer) {
        if (imageAnalyzer == null) {
            // A null analyzer falls back to a new Gaussian analyzer.
            imageAnalyzer = new GaussianImageAnalyzer();
        }
        this.imageAnalyzer = imageAnalyzer;
        if (this.imageAnalyzer instanceof InterferometerImageAnalyzer) {
            ((InterferometerImageAnalyzer) this.imageAnalyzer).setNumOfImages(interferometerNumOfImages);
        }
        if (!localAnalysis) {
            try {
                // The new analysis type is sent on the calling thread, not through the task
                // executor.
                getVideoServerConnection().setAnalysisType(imageAnalyzer.getAnalysisType());
            } catch (ConnectionFailed e) {
                TineHandler.logger.log(Level.SEVERE, "Remote analysis type cannot be set.", e);
            }
        }
        // The last held frame is analyzed again with the new analyzer whatever the mode, provided
        // a frame exists.
        performAnalysis();
    }

    public void setInterferometerNumOfImages(int interferometerNumOfImages) {
        int oldValue = this.interferometerNumOfImages;
        this.interferometerNumOfImages = interferometerNumOfImages;
        if (imageAnalyzer instanceof InterferometerImageAnalyzer) {
            ((InterferometerImageAnalyzer) imageAnalyzer).setNumOfImages(interferometerNumOfImages);
        }
        // PropertyChangeSupport does not fire when old and new values are equal, so setting the
        // same count is silent.
        pcSupport.firePropertyChange(PROPERTY_INT_NUM_OF_IMAGES, oldValue, interferometerNumOfImages);
        if (!localAnalysis) {
            // Forwarded on the calling thread, after listeners have been notified.
            getVideoServerConnection().setInterferometerNumOfImages(this.interferometerNumOfImages);
        }
    }

    public int getInterferometerNumOfImages() {
        return interferometerNumOfImages;
    }

    public void setColorMap(ColorMap colorMap) {
        // Not synchronized; the next performAnalysis call reads the new map into its copy of the
        // state.
        this.colorMap = colorMap;
        performAnalysis();
    }

    private synchronized void performAnalysis() {
        // Nothing can be analyzed before the first frame arrives or while no local frame exists.
        if (image == null) {
            return;
        }

        // snapshot the current state for the analysis thread
        int iw = imageWidth;
        int ih = imageHeight;
        int rx = roiX;
        int ry = roiY;
        int rh = roiH;
        int rw = roiW;
        int r2x = roi2X;
        int r2y = roi2Y;
        int r2h = roi2H;
        int r2w = roi2W;
        double thresh = threshold;
        boolean calcThresh = calculateThreshold;
        boolean fit = performFit;
        boolean smooth = performSmoothing;
        ColorMap cmap = colorMap;
        ColorDecoder cdec = decoder;
        IMAGE im = image;
        // The array itself is shared, not copied, with the analysis thread.
        double[] background = preciseBackground;
        // imageAnalyzer is read when the task runs, not when it is queued, so an analyzer swapped
        // in between is the one used.
        executeAnalysis(() -> {
            setAImage(imageAnalyzer.performAnalysis(cmap, cdec, im, background, iw, ih, rx, ry, rw, rh, r2x, r2y, r2w, r2h, thresh, calcThresh, fit, smooth));
        });
    }

    public void resetFitting() {
        // Queued on the analysis pool so the clear runs in order with the analyses already queued.
        executeAnalysis(() -> imageAnalyzer.clear());
    }

    protected synchronized void executeAnalysis(Runnable r) {
        if (analysisExecutor == null) {
            ThreadFactory factory = new TINEThreadFactory("TINE-ImageAnalysis", false, true);
            // One worker thread with a queue of capacity 2 from DismissableBlockingQueue; tasks
            // the executor rejects are discarded by the empty handler set below.
            analysisExecutor = new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.NANOSECONDS, new DismissableBlockingQueue<Runnable>(2, true), factory) {
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    // Exceptions thrown by an analysis are printed and the worker keeps serving
                    // later tasks.
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            };
            // rejected tasks are silently dropped
            analysisExecutor.setRejectedExecutionHandler((runable, exception) -> {
            });
        }
        analysisExecutor.execute(r);
    }

    private void executeTask(Runnable r) {
        if (executor == null) {
            // A single thread runs remote calls in submission order, away from the caller's
            // thread.
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(r);
    }

    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        pcSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        pcSupport.removePropertyChangeListener(propertyName,
                listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcSupport.removePropertyChangeListener(listener);
    }

    public static BufferedImage toBufferedImage(IMAGE image, ColorMap colorMap) {
        // Formats that TBufferedImage supports go through it with the given color map; any other
        // format falls back to TImageConverter, which does not use the map.
        if (TBufferedImage.isSupported(image.getFrameHeader().imageFormat)) {
            return TBufferedImage.toBufferedImage(image, colorMap, false, false);
        }
        return new TImageConverter().parseTineImage(image, false);
    }

    /**
     * Scales 16-bit unsigned values down to the 8-bit range.
     */
    private static double FACTOR_USHORT = 256. / Math.pow(2.0, 16);

    /**
     * Returns one value per pixel in row order; color types are packed into 0xRRGGBB ints and
     * handed to the decoder, while gray types are read directly.
     */
    public static double[] imageToDoubleValues(BufferedImage image, ColorDecoder decoder) {
        int type = image.getType();
        int width = image.getWidth();
        int height = image.getHeight();
        int length = width * height;
        double[] values = new double[length];
        switch (type) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB: {
                int[] ints = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                // For these cases the array allocated above is replaced by whatever the decoder
                // returns.
                values = decoder.transform(ints);
                break;
            }
            case BufferedImage.TYPE_INT_BGR: {
                int[] bgrInts = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                values = decoder.transformBGR(bgrInts);
                break;
            }
            case BufferedImage.TYPE_3BYTE_BGR: {
                byte[] rgbBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                int[] rgbValues = new int[length];
                for (int i = 0; i < length; i++) {
                    // TYPE_3BYTE_BGR stores blue, green and red per pixel, so bytes 10, 20, 30 are
                    // repacked as 0x1E140A.
                    rgbValues[i] = ((rgbBytes[i * 3 + 2] & 0xff) << 16) | ((rgbBytes[i * 3 + 1] & 0xff) << 8) | (rgbBytes[i * 3] & 0xff);
                }
                values = decoder.transform(rgbValues);
                break;
            }
            case BufferedImage.TYPE_4BYTE_ABGR: {
                byte[] argbBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                int[] argbValues = new int[length];
                for (int i = 0; i < length; i++) {
                    // TYPE_4BYTE_ABGR stores alpha, blue, green and red; the alpha byte at i*4 is
                    // skipped.
                    argbValues[i] = ((argbBytes[i * 4 + 3] & 0xff) << 16) | ((argbBytes[i * 4 + 2] & 0xff) << 8) | (argbBytes[i * 4 + 1] & 0xff);
                }
                values = decoder.transform(argbValues);
                break;
            }
            case BufferedImage.TYPE_BYTE_GRAY: {
                byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < length; i++) {
                    // The & 0xff reads the signed byte as unsigned, so -1 becomes 255.
                    values[i] = bytes[i] & 0xff;
                }
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                short[] shorts = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < length; i++) {
                    values[i] = FACTOR_USHORT * (shorts[i] & 0x0000ffff);
                }
                break;
            }
            default: {
                // Other types are converted to packed ARGB ints by getRGB before decoding.
                int[] data = image.getRGB(0, 0, width, height, null, 0, width);
                values = decoder.transform(data);
            }
        }
        return values;
    }

}
