/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.plugins.VitragePlugIn), written from the callers of this tree.
 */
package com.cosylab.gui.plugins;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;

/**
 * A decoration over a window's root pane: a faint glass sheen over the top of the window. It lets
 * all mouse events through and can be switched on and off.
 */
public class VitragePlugIn {

	private static final int SHEEN_HEIGHT = 28;

	private final JRootPane rootPane;
	private final JComponent glass = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean contains(int x, int y) {
			return false;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 70), 0, SHEEN_HEIGHT, new Color(255, 255, 255, 0)));
			g2.fillRect(0, 0, getWidth(), SHEEN_HEIGHT);
			g2.dispose();
		}
	};

	public VitragePlugIn(JRootPane rootPane) {
		this.rootPane = rootPane;
		glass.setOpaque(false);
		glass.setVisible(false);
		rootPane.getLayeredPane().add(glass, JLayeredPane.PALETTE_LAYER);
		rootPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				glass.setBounds(0, 0, rootPane.getWidth(), rootPane.getHeight());
			}
		});
		glass.setBounds(0, 0, rootPane.getWidth(), rootPane.getHeight());
	}

	/** Switches the decoration on or off. */
	public void setVitrageEnabled(boolean enabled) {
		glass.setVisible(enabled);
		rootPane.repaint();
	}
}
