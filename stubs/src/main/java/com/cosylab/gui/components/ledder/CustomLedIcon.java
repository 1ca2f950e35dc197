/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.ledder.CustomLedIcon), written from the callers of this tree.
 */
package com.cosylab.gui.components.ledder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A round LED of one colour, lit from the upper left.
 */
public class CustomLedIcon implements Icon {

	private final Color color;
	private final int size;

	public CustomLedIcon(Color color, int size) {
		this.color = color;
		this.size = size;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int d = size - 2;
		float r = d / 2f;
		g2.setPaint(new RadialGradientPaint(x + 1 + r * 0.7f, y + 1 + r * 0.7f, r * 1.3f, new float[] { 0f, 1f },
				new Color[] { color.brighter().brighter(), color.darker() }));
		g2.fillOval(x + 1, y + 1, d, d);
		g2.setColor(color.darker().darker());
		g2.drawOval(x + 1, y + 1, d, d);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}
}
