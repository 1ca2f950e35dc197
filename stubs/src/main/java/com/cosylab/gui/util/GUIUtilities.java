/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.util.GUIUtilities), written from the callers of this tree.
 */
package com.cosylab.gui.util;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * Swing helpers.
 */
public final class GUIUtilities {

	private GUIUtilities() {
	}

	/**
	 * Gives the component one fixed size: minimum, maximum and preferred size are set to it, and the
	 * client property "acopFixedSize" marks it so that the size handler scales all three together.
	 */
	public static void setFixedSize(JComponent c, Dimension size) {
		c.setMinimumSize(new Dimension(size));
		c.setMaximumSize(new Dimension(size));
		c.setPreferredSize(new Dimension(size));
		c.putClientProperty("acopFixedSize", Boolean.TRUE);
	}
}
