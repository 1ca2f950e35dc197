/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.IconCustomizer), written from the callers of this tree.
 */
package com.cosylab.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icon helpers.
 */
public final class IconCustomizer {

	private IconCustomizer() {
	}

	/**
	 * Returns the image scaled to fit into height x width, keeping its aspect ratio.
	 */
	public static ImageIcon getScaledImage(BufferedImage img, int height, int width) {
		if (img.getWidth() <= 0 || img.getHeight() <= 0) {
			return new ImageIcon(img);
		}
		double scale = Math.min(width / (double) img.getWidth(), height / (double) img.getHeight());
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		return new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH));
	}
}
