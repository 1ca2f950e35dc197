package de.pellerio.acop.video.displayer;

/**
 * When the overlay information is drawn over the image: while the mouse is on it, always, never.
 */
public enum OverlayState {
	AUTO, ON, OFF
}
