/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.FontHelper), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.Font;

/**
 * Font helpers.
 */
public final class FontHelper {

	private FontHelper() {
	}

	/** Returns the font with the given style (Font.PLAIN, BOLD, ITALIC), same family and size. */
	public static Font getFontWithStyle(int style, Font font) {
		return font.getStyle() == style ? font : font.deriveFont(style);
	}
}
