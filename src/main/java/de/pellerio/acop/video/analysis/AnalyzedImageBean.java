package de.pellerio.acop.video.analysis;

import de.pellerio.acop.video.displayer.ImageFormat;
import de.pellerio.acop.video.displayer.TineImageReceiver;
import de.pellerio.acop.video.displayer.VideoHeaderV3;
import de.pellerio.acop.video.displayer.timage.TImageBuffer;
import de.pellerio.acop.video.displayer.timage.TImageUtils;
import de.pellerio.tine.types.IMAGE;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * Analyses the frames it receives ({@link AnalyzedImage}: side profiles, Gaussian statistics, 2-D
 * moments within a region of interest and above a threshold) and fires each result as property
 * "aImage" ({@link AImage}), on the event dispatch thread. A reset before a new connection is fired
 * as "reset". A change of the region or threshold analyses the last frame again.
 */
public class AnalyzedImageBean implements TineImageReceiver {

	private final ColorDecoder decoder;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final TImageBuffer buffer = new TImageBuffer();

	private IMAGE lastImage;
	private int imageWidth;
	private int imageHeight;
	private int roiX, roiY, roiW, roiH;
	private double threshold;

	/**
	 * @param decoder
	 *            gives the intensity of an ARGB pixel
	 */
	public AnalyzedImageBean(ColorDecoder decoder) {
		this.decoder = decoder;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	@Override
	public void updateValue(IMAGE newImage) {
		IMAGE image = new VideoHeaderV3(newImage).getImage();
		IMAGE.FrameHeader f = image.getFrameHeader();
		try {
			if (ImageFormat.IMAGE_FORMAT_HUFFYUV.equals(f.imageFormat) && ImageFormat.IMAGE_FORMAT_GRAY.equals(f.sourceFormat)) {
				image = TImageUtils.uncompressImage(image);
			}
		} catch (IllegalArgumentException e) {
			return;
		}
		analyze(image);
	}

	@Override
	public void resetForReceiving() {
		synchronized (this) {
			lastImage = null;
		}
		fire("reset", null);
	}

	/**
	 * Sets the region of interest, in image pixels; it is cut to the image.
	 */
	public void setRoi(int x, int y, int w, int h) {
		IMAGE last;
		synchronized (this) {
			roiX = x;
			roiY = y;
			roiW = w;
			roiH = h;
			last = lastImage;
		}
		if (last != null) {
			analyze(last);
		}
	}

	/**
	 * Sets the intensity a pixel must exceed to count.
	 */
	public void setThreshold(double threshold) {
		IMAGE last;
		synchronized (this) {
			this.threshold = threshold;
			last = lastImage;
		}
		if (last != null) {
			analyze(last);
		}
	}

	public synchronized int getImageWidth() {
		return imageWidth;
	}

	public synchronized int getImageHeight() {
		return imageHeight;
	}

	private void analyze(IMAGE image) {
		AImage result;
		synchronized (this) {
			try {
				if (!buffer.create(image)) {
					return;
				}
			} catch (RuntimeException e) {
				return;
			}
			IMAGE.FrameHeader f = image.getFrameHeader();
			int w = f.aoiWidth != -1 ? f.aoiWidth : f.sourceWidth;
			int h = f.aoiHeight != -1 ? f.aoiHeight : f.sourceHeight;
			if (w <= 0 || h <= 0) {
				return;
			}
			if (w != imageWidth || h != imageHeight) {
				// a new frame size: the whole frame is the region
				imageWidth = w;
				imageHeight = h;
				roiX = 0;
				roiY = 0;
				roiW = w;
				roiH = h;
			}
			roiX = Math.max(0, Math.min(roiX, w - 1));
			roiY = Math.max(0, Math.min(roiY, h - 1));
			roiW = Math.max(0, Math.min(roiW, w - roiX));
			roiH = Math.max(0, Math.min(roiH, h - roiY));
			lastImage = image;
			try {
				AnalyzedImage a = new AnalyzedImage(decoder, buffer.getBuffer().clone(), w, roiX, roiY, roiW, roiH, threshold);
				result = new AImage(image, w, h, roiX, roiY, roiW, roiH, threshold, a.getSideViewX(), a.getMeanX(), a.getStdX(),
						a.getSideViewAmplitudeX(), a.getSideViewConstX(), a.getSideViewY(), a.getMeanY(), a.getStdY(),
						a.getSideViewAmplitudeY(), a.getSideViewConstY(), a.getStdA(), a.getStdB(), a.getAngle2D(),
						a.getAmplitude2D(), a.getConst2D());
			} catch (Exception e) {
				return;
			}
		}
		fire("aImage", result);
	}

	private void fire(final String property, final Object value) {
		Runnable r = new Runnable() {
			public void run() {
				support.firePropertyChange(property, null, value);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
