/*
 * Stands in for the outside com.cosylab library (com.cosylab.gui.components.HyperLinkLabel), written from the callers of this tree.
 */
package com.cosylab.gui.components;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

/**
 * A label that shows its text as a link and opens the link's address in the browser when clicked.
 */
public class HyperLinkLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private URI hyperLink;
	private String plainText = "";

	public HyperLinkLabel() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open();
			}
		});
	}

	/**
	 * @throws URISyntaxException if the address is no URI
	 */
	public HyperLinkLabel(String text, String url) throws URISyntaxException {
		this();
		setHyperLink(url);
		setText(text);
	}

	/**
	 * Sets the address the label opens; null or empty removes the link.
	 * @throws URISyntaxException if the address is no URI
	 */
	public void setHyperLink(String url) throws URISyntaxException {
		hyperLink = url == null || url.isEmpty() ? null : new URI(url);
		setCursor(hyperLink == null ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(hyperLink == null ? null : hyperLink.toString());
		setText(plainText);
	}

	/** Shows the text underlined in blue while there is a link. */
	@Override
	public void setText(String text) {
		plainText = text == null ? "" : text;
		super.setText(hyperLink == null || plainText.isEmpty() ? plainText
				: "<html><a href=\"" + hyperLink + "\">" + plainText.replace("&", "&amp;").replace("<", "&lt;") + "</a></html>");
	}

	private void open() {
		if (hyperLink == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			return;
		}
		try {
			Desktop.getDesktop().browse(hyperLink);
		} catch (IOException | UnsupportedOperationException e) {
			System.err.println("Can't open " + hyperLink + ": " + e);
		}
	}
}
