/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.util.RunnerHelper), written from the callers of this tree.
 */
package com.cosylab.gui.components.util;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Shows a component alone in a frame, for the components' own main methods.
 */
public final class RunnerHelper {

	private RunnerHelper() {
	}

	/**
	 * Shows the component in a new frame of the given size, which ends the program when closed.
	 */
	public static JFrame runComponent(Component c, int width, int height) {
		JFrame frame = new JFrame(c.getClass().getSimpleName());
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(c, BorderLayout.CENTER);
		frame.setSize(width, height);
		frame.setLocationRelativeTo(null);
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
		return frame;
	}
}
