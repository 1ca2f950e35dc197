/*
 * Shows a non-modal warning window with a read-only text area and, where the platform desktop can
 * compose mail, a button that opens a mail draft. The draft is addressed to the given link and
 * uses the current details as its body. The constructor builds the layout once. openDialog fills
 * in the text and shows the window, and each later call replaces that text. The details stored by
 * openDialog are what the report button later sends.
 */
package de.pellerio.tine.apps.operationhistory;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class WarningDialog {

	/**
	 * Auto generated serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	private JDialog dialog;
	private Desktop desktop;
	private JTextArea textArea;
	private JButton closeButton;
	private JButton reportButton;
	private String warningMessage;
	private String link;
	private String warningDetails;
	
	public WarningDialog(final Component owner, final String warningMessage, final String link) {
		
		// getFrameForComponent resolves the owner to its enclosing frame, or to a shared default
		// frame, and false makes the dialog modeless so the caller is not blocked while it is
		// shown.
		dialog = new JDialog(JOptionPane.getFrameForComponent(owner), "Warning: Negative Values", false);
		
		this.warningMessage = warningMessage;
		this.link = link;
		
		initialize();
	}

	private void initialize() {

		// Hiding instead of disposing keeps the same dialog and its components alive for the next
		// openDialog call.
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		JPanel contentPanel = new JPanel(new GridBagLayout());
		
		contentPanel.add(new JScrollPane(getTextArea()), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(11, 11, 1, 11), 0, 0));
		
		// Both checks must pass before the report button is added and desktop is set; otherwise
		// the close button sits alone, centred.
		if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
			desktop = Desktop.getDesktop();
			contentPanel.add(getReportButton(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(11, 4, 11, 4), 0, 0));
			contentPanel.add(getCloseButton(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 4, 11, 4), 0, 0));
		}
		else {
			contentPanel.add(getCloseButton(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(11, 4, 11, 4), 0, 0));
		}
		
		dialog.setSize(400, 250);
		dialog.setContentPane(contentPanel);
	}

	private JTextArea getTextArea() {
		
		if(textArea == null) {
			textArea = new JTextArea();
			textArea.setEditable(false);
		}
		return textArea;
	}
	
	private JButton getReportButton() {
		
		if(reportButton == null) {
			reportButton = new JButton("Report Problem");
			reportButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					
					URI uri = null;
					
					StringBuilder sb = new StringBuilder();
					sb.append("mailto:");
					sb.append(link);
					sb.append("?subject=Negative%20state%20count&body=");
					// URLEncoder produces form encoding, so spaces become plus signs; these are
					// turned into %20 for the mailto body, and dots are escaped as well. For
					// example, "a b.c" becomes "a+b.c", then "a%20b%2Ec".
					String s = warningDetails.replace("\n", " ");
					try {
						s = URLEncoder.encode(s, "UTF-8");
					}
					catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					s = s.replace("+", "%20");
					s = s.replace(".", "%2E");
					
					sb.append(s);
					try {
						
						uri = new URI(sb.toString());	
					} 
					catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
					
					try {

						// If the URI could not be built, the mail client is still opened, but with
						// an empty message.
						if(uri != null) {
							desktop.mail(uri);
						}
						else {
							desktop.mail();
						}
					} 
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			});
		}
		return reportButton;
	}
	
	private JButton getCloseButton() {
		
		if(closeButton == null) {
			closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.setVisible(false);
				}
			});
		}
		return closeButton;
	}
	
	public void openDialog(String details) {
		
		// Stored so that the report button mails the details shown by the latest call, not those
		// of an earlier one.
		warningDetails = details;
		getTextArea().setText(warningMessage);
		getTextArea().append("\n\nErrors:\n");
		getTextArea().append(details);
		
		dialog.setVisible(true);
		dialog.toFront();
	}

	public void setLocationRelativeTo(Component component) {
		
		dialog.setLocationRelativeTo(component);
	}
}
