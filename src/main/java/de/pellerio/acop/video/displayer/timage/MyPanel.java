/*
 * Paints one BufferedImage unscaled at the top-left corner and asks layouts for exactly the
 * image's size.
 */
package de.pellerio.acop.video.displayer.timage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows one image at its size.
 */
public class MyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final BufferedImage image;

	public MyPanel(BufferedImage image) {
		this.image = image;
		setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The super call clears the background before the image is drawn.
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}
}
