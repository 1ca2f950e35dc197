/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.ResizableTextLabel), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

/**
 * A label whose text grows and shrinks with the label: the text is drawn in the largest size of
 * the label's font that fits. The preferred size is that of the font as it was set.
 */
public class ResizableTextLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private Font baseFont;

	public ResizableTextLabel() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				fitFont();
			}
		});
	}

	@Override
	public void setFont(Font font) {
		baseFont = font;
		super.setFont(font);
		fitFont();
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		fitFont();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || baseFont == null) {
			return super.getPreferredSize();
		}
		FontMetrics fm = getFontMetrics(baseFont);
		Insets in = getInsets();
		String text = getText() == null ? "" : getText();
		return new Dimension(fm.stringWidth(text) + in.left + in.right, fm.getHeight() + in.top + in.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		return isMinimumSizeSet() ? super.getMinimumSize() : new Dimension(1, 1);
	}

	private void fitFont() {
		if (baseFont == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		String text = getText() == null || getText().isEmpty() ? "0" : getText();
		FontMetrics fm = getFontMetrics(baseFont);
		float size = baseFont.getSize2D();
		float scale = Math.min(w / (float) Math.max(1, fm.stringWidth(text)), h / (float) Math.max(1, fm.getHeight()));
		Font fitted = baseFont.deriveFont(Math.max(1f, size * scale));
		if (!fitted.equals(super.getFont())) {
			super.setFont(fitted);
		}
	}
}
