/*
 * Shows a dialog with an optional logo, the title, a one-line description and the running Java
 * version, plus a Close button. The dialog is sized to its contents and centered on the parent.
 */
package de.pellerio.mst.common.util.cam;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Help / About dialog of CAM.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public AboutDialog(Frame parent, boolean modal) {
		super(parent, "About", modal);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// The logo is loaded from the classpath; when the resource is absent, the dialog shows
		// only the text.
		URL logo = getClass().getResource("/resources/desy_logo.gif");
		if (logo != null) {
			content.add(new JLabel(new ImageIcon(logo)), BorderLayout.WEST);
		}
		// JLabel renders the HTML, so the heading and the line break are laid out without extra
		// components.
		content.add(new JLabel("<html><h3>Console Application Manager</h3>"
				+ "Starts, stops and arranges the applications of a console.<br>"
				+ "Java " + System.getProperty("java.version") + "</html>"), BorderLayout.CENTER);

		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		content.add(buttons, BorderLayout.SOUTH);

		setContentPane(content);
		// pack must come before centering, because setLocationRelativeTo uses the dialog's final
		// size.
		pack();
		setLocationRelativeTo(parent);
	}
}
