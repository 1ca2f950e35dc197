/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.ImageHelper), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.Image;

/**
 * Loads images from the class path.
 */
public final class ImageHelper {

	private ImageHelper() {
	}

	/**
	 * Returns the image of the class path resource, or a blank placeholder when it is missing.
	 */
	public static Image createImage(String name) {
		return IconHelper.createImage(name);
	}
}
