/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.laf.CosyUtils), written from the callers of this tree.
 */
package com.cosylab.gui.laf;

/**
 * Settings of the Cosy look and feel that are made before it is installed.
 */
public final class CosyUtils {

	private static volatile int menuOpacity = 255;

	private CosyUtils() {
	}

	/**
	 * Sets the opacity of popup menus, 0 (invisible) to 255 (opaque), used by the Cosy look and feel
	 * where the screen supports translucent windows.
	 */
	public static void setMenuOpacity(int alpha) {
		menuOpacity = Math.max(0, Math.min(255, alpha));
	}

	static int getMenuOpacity() {
		return menuOpacity;
	}
}
