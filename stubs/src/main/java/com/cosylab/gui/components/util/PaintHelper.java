/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.PaintHelper), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Date;

/**
 * Painting helpers shared by the components.
 */
public final class PaintHelper {

	private static volatile boolean enhanced = true;

	private PaintHelper() {
	}

	/** Returns rendering hints that switch on antialiasing of shapes and text. */
	public static RenderingHints getAntialiasingHints() {
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		return hints;
	}

	/**
	 * Sets whether the helpers paint with the enhanced (translucent, antialiased) look or the plain one.
	 */
	public static void setEnhanced(boolean value) {
		enhanced = value;
	}

	/**
	 * Paints the "disabled" look over a rectangle: a translucent grey veil when enhanced, grey
	 * diagonal hatching otherwise.
	 */
	public static void paintDisabled(Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g;
		g2.clipRect(x, y, width, height);
		if (enhanced) {
			g2.setRenderingHints(getAntialiasingHints());
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(x, y, width, height);
		} else {
			g2.setColor(Color.GRAY);
			for (int d = -height; d < width; d += 4) {
				g2.drawLine(x + d, y + height, x + d + height, y);
			}
		}
	}

	/**
	 * Paints the timeout mark into a square: a red-rimmed clock whose hand shows the seconds since
	 * the timeout, with the time passed (minutes:seconds) written under it.
	 */
	public static void paintTimeout(Graphics g, int x, int y, int size, Date timeout) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (enhanced) {
				g2.setRenderingHints(getAntialiasingHints());
			}
			int d = size * 2 / 3;
			int cx = x + size / 2;
			int cy = y + d / 2 + size / 12;
			g2.setColor(new Color(255, 255, 255, 200));
			g2.fillOval(cx - d / 2, cy - d / 2, d, d);
			g2.setColor(Color.RED);
			g2.setStroke(new BasicStroke(Math.max(1f, size / 30f)));
			g2.drawOval(cx - d / 2, cy - d / 2, d, d);
			long passed = timeout == null ? 0 : Math.max(0, System.currentTimeMillis() - timeout.getTime()) / 1000;
			double angle = Math.toRadians((passed % 60) * 6 - 90);
			g2.drawLine(cx, cy, cx + (int) (Math.cos(angle) * d * 0.4), cy + (int) (Math.sin(angle) * d * 0.4));
			String text = String.format("%d:%02d", passed / 60, passed % 60);
			g2.setFont(g2.getFont().deriveFont(Font.BOLD, Math.max(8f, size / 8f)));
			FontMetrics fm = g2.getFontMetrics();
			g2.drawString(text, cx - fm.stringWidth(text) / 2, Math.min(y + size - fm.getDescent(), cy + d / 2 + fm.getAscent()));
		} finally {
			g2.dispose();
		}
	}
}
