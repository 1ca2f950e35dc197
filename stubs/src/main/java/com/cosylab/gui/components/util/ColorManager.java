/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.ColorManager), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.Color;

/**
 * Hands out the colours of a palette to traces. pickColor() returns the colour at the current index,
 * or the next one after it that is not in use, and moves the index past it; dropColor() gives a
 * colour back. When every colour is in use, the colour at the index is given again.
 */
public class ColorManager {

	/** The default palette. */
	public static final Color[] DEFAULT_COLORS = { Color.BLUE, Color.RED, new Color(0, 160, 0), Color.MAGENTA,
			new Color(255, 140, 0), new Color(0, 170, 170), Color.BLACK, new Color(128, 0, 255),
			new Color(160, 82, 45), new Color(255, 0, 128), new Color(128, 128, 0), Color.GRAY };

	private Color[] colors;
	private int[] used;
	private int index;

	/** Creates a manager of the default palette. */
	public ColorManager() {
		loadColors(DEFAULT_COLORS);
	}

	/** Replaces the palette; no colour is in use then and the index is 0. */
	public synchronized void loadColors(Color[] palette) {
		if (palette == null || palette.length == 0) {
			throw new IllegalArgumentException("The palette holds no colour");
		}
		colors = palette.clone();
		used = new int[colors.length];
		index = 0;
	}

	/** Returns the next colour (see the class comment). */
	public synchronized Color pickColor() {
		int chosen = index;
		for (int i = 0; i < colors.length; i++) {
			int j = (index + i) % colors.length;
			if (used[j] == 0) {
				chosen = j;
				break;
			}
		}
		used[chosen]++;
		index = (chosen + 1) % colors.length;
		return colors[chosen];
	}

	/** Gives a colour back, so that it can be picked again. */
	public synchronized void dropColor(Color color) {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].equals(color) && used[i] > 0) {
				used[i]--;
				return;
			}
		}
	}

	/** Marks every colour as free and sets the index to 0. */
	public synchronized void reset() {
		used = new int[colors.length];
		index = 0;
	}

	/** Returns the index of the colour that pickColor() tries first. */
	public synchronized int getColorIndex() {
		return index;
	}

	/** Sets the index of the colour that pickColor() tries first (taken modulo the palette size). */
	public synchronized void setColorIndex(int colorIndex) {
		index = Math.floorMod(colorIndex, colors.length);
	}

	/** Sets the index to the colour's place in the palette; a colour not in it leaves the index. */
	public synchronized void setIndexByColor(Color color) {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].equals(color)) {
				index = i;
				return;
			}
		}
	}
}
