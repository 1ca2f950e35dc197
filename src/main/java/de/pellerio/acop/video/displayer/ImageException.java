package de.pellerio.acop.video.displayer;

/**
 * An image source delivers frames that cannot be read.
 */
public class ImageException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImageException(String message) {
		super(message);
	}
}
