/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.CosyUIElements), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Shared look elements.
 */
public final class CosyUIElements {

	private static final Border FLUSH_BORDER = new PanelFlushBorder();

	private CosyUIElements() {
	}

	/** Returns the border that sets a panel flush into its surroundings. */
	public static Border getFlushBorder() {
		return FLUSH_BORDER;
	}

	/**
	 * A one pixel sunken border: shadow on the top and left, light on the bottom and right.
	 */
	public static class PanelFlushBorder extends AbstractBorder {

		private static final long serialVersionUID = 1L;

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Color shadow = UIManager.getColor("controlShadow");
			Color light = UIManager.getColor("controlLtHighlight");
			g.setColor(shadow == null ? Color.GRAY : shadow);
			g.drawLine(x, y, x + width - 1, y);
			g.drawLine(x, y, x, y + height - 1);
			g.setColor(light == null ? Color.WHITE : light);
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.set(1, 1, 1, 1);
			return insets;
		}
	}
}
