/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.laf.TableIdentifierColumnHeaderBorder), written from the callers of this tree.
 */
package com.cosylab.gui.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * The border of the cells of a table's identifier column (its first column, which names the rows)
 * and of that column's header: a light top and left edge, a shadow at the bottom and a double line
 * on the right that sets the column off from the data.
 */
public class TableIdentifierColumnHeaderBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color light = UIManager.getColor("controlLtHighlight");
		Color shadow = UIManager.getColor("controlShadow");
		Color dark = UIManager.getColor("controlDkShadow");
		g.setColor(light == null ? Color.WHITE : light);
		g.drawLine(x, y, x + width - 4, y);
		g.drawLine(x, y, x, y + height - 2);
		g.setColor(shadow == null ? Color.GRAY : shadow);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 3, y, x + width - 3, y + height - 1);
		g.setColor(dark == null ? Color.DARK_GRAY : dark);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(1, 3, 1, 5);
		return insets;
	}
}
