/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.IconHelper), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Loads icons and images from the class path. A missing resource gives a blank (transparent)
 * placeholder, as large as the size in its name ("Up16.gif": 16, "wdog_128.png": 128; 16 otherwise).
 */
public final class IconHelper {

	private static final Pattern SIZE = Pattern.compile("(\\d+)\\.[A-Za-z]+$");

	private IconHelper() {
	}

	/**
	 * Returns the icon of the class path resource (a path from the class path root), or a blank
	 * placeholder when it is missing. Never null.
	 */
	public static ImageIcon createIcon(String name) {
		URL url = findResource(name);
		if (url != null) {
			return new ImageIcon(url);
		}
		System.err.println("Icon '" + name + "' not found on the class path, a blank one is used.");
		int size = 16;
		Matcher m = SIZE.matcher(name);
		if (m.find()) {
			size = Math.max(1, Math.min(256, Integer.parseInt(m.group(1))));
		}
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Returns the image of the class path resource, or a blank placeholder when it is missing.
	 */
	public static Image createImage(String name) {
		return createIcon(name).getImage();
	}

	static URL findResource(String name) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		URL url = Thread.currentThread().getContextClassLoader() == null ? null
				: Thread.currentThread().getContextClassLoader().getResource(path);
		if (url == null) {
			url = IconHelper.class.getClassLoader().getResource(path);
		}
		return url;
	}
}
