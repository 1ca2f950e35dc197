/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.ledder.Led), written from the callers of this tree.
 */
package com.cosylab.gui.components.ledder;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A label with an LED that shows one colour when on and another when off. The LED is as large as
 * the label's font.
 */
public class Led extends JLabel {

	private static final long serialVersionUID = 1L;

	private final Color onColor;
	private final Color offColor;
	private boolean on;

	public Led(Color onColor, Color offColor) {
		this.onColor = onColor;
		this.offColor = offColor;
		updateIcon();
	}

	/** Switches the LED on or off. */
	public void setOn(boolean on) {
		boolean old = this.on;
		this.on = on;
		updateIcon();
		firePropertyChange("on", old, on);
	}

	private void updateIcon() {
		int size = Math.max(8, getFont() == null ? 12 : getFont().getSize() + 2);
		setIcon(new CustomLedIcon(on ? onColor : offColor, size));
	}
}
