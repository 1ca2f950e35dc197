package de.pellerio.acop.video.displayer;

import java.awt.Color;

/**
 * The ARGB colour of every possible gray pixel value, for a colour map and a pixel format. A value
 * v of b effective bits is at level v / (2^b - 1) of the map; values above 2^b - 1 saturate.
 */
public class ColorLookupTable {

	private int[] table;
	private ColorMap colorMap;
	private int bytesPerPixel;
	private int effectiveBitsPerPixel;

	/**
	 * Builds the table unless it was built for the same arguments.
	 * 
	 * @param colorMap
	 *            the colour map
	 * @param bytesPerPixel
	 *            1 to 3 bytes per pixel (the table has 2^(8 * bytesPerPixel) entries)
	 * @param effectiveBitsPerPixel
	 *            bits of the pixel that carry the value; out of 1..8 * bytesPerPixel all bits count
	 * @return true if the table was built anew
	 */
	public boolean adjustTable(ColorMap colorMap, int bytesPerPixel, int effectiveBitsPerPixel) {
		if (table != null && this.colorMap == colorMap && this.bytesPerPixel == bytesPerPixel
				&& this.effectiveBitsPerPixel == effectiveBitsPerPixel) {
			return false;
		}
		this.colorMap = colorMap;
		this.bytesPerPixel = bytesPerPixel;
		this.effectiveBitsPerPixel = effectiveBitsPerPixel;

		int bits = 8 * Math.max(1, Math.min(3, bytesPerPixel));
		int effective = effectiveBitsPerPixel < 1 || effectiveBitsPerPixel > bits ? bits : effectiveBitsPerPixel;
		int max = (1 << effective) - 1;
		table = new int[1 << bits];
		for (int v = 0; v < table.length; v++) {
			table[v] = colorMap == ColorMap.NONE ? gray(v & 0xFF) : color(colorMap, Math.min(v, max) / (double) max);
		}
		return true;
	}

	public int[] getColorLookupTable() {
		return table;
	}

	/**
	 * @return the ARGB colour of a colour map at level 0..1
	 */
	private static int color(ColorMap colorMap, double level) {
		switch (colorMap) {
		case INVERSE:
			return gray((int) Math.round((1 - level) * 255));
		case HOT:
			return 0xFF000000 | (channel(3 * level) << 16) | (channel(3 * level - 1) << 8) | channel(3 * level - 2);
		case RAINBOW:
			return 0xFF000000 | Color.HSBtoRGB((float) ((1 - level) * 2 / 3), 1f, 1f);
		default:
			return gray((int) Math.round(level * 255));
		}
	}

	private static int channel(double level) {
		return (int) Math.round(Math.max(0, Math.min(1, level)) * 255);
	}

	private static int gray(int g) {
		return 0xFF000000 | (g << 16) | (g << 8) | g;
	}
}
