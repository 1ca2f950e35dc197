package de.pellerio.acop.video.displayer;

import de.pellerio.tine.types.IMAGE;

/**
 * Receives the frames of an image source, e.g. from {@link TineHandler}.
 */
public interface TineImageReceiver {

	/**
	 * A new frame. The caller may reuse the IMAGE for the next frame, so a receiver that keeps it
	 * must copy it.
	 * 
	 * @param newImage
	 *            the frame
	 */
	void updateValue(IMAGE newImage);

	/**
	 * Called before the first frame of a new connection.
	 */
	void resetForReceiving();
}
