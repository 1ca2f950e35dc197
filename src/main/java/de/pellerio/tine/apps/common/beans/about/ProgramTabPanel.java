package de.pellerio.tine.apps.common.beans.about;

import com.cosylab.gui.components.HyperLinkLabel;
import com.cosylab.gui.components.util.IconHelper;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * a simple visual panel that just displays information that has been set up over set of setter methods. Basically the help point for finishing
 * <code>AboutDialog</code>
 */
public class ProgramTabPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JPanel authorPanel;
	private JPanel mainPanel;
	private JLabel responsibleLabel;
	private JLabel phoneLabel;
	private JPanel contactPanel;
	private JLabel titleLabel;
	private HyperLinkLabel urlLabel;
	/**
	 * Provides link to the eMail composer
	 */
	private URI mailURI;

	/**
	 * This constructs the default AboutDialog's first panel
	 */
	public ProgramTabPanel() {
		initialize();
	}

	/**
	 * This method initializes the panel.
	 */
	private void initialize() {
		// Layout: the title spans both columns in row 0 and the contact panel spans row 2. The
		// main and author panels sit side by side in row 3. Row 1 stays empty.
		setLayout(new GridBagLayout());
		add(
				getTitleLabel(),
				new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(11, 11, 5, 11), 0, 0));
		add(
				getContactPanel(),
				new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
						new Insets(5, 11, 11, 11), 0, 0));
		add(
				getMainPanel(),
				new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
						new Insets(5, 11, 5, 11), 0, 0));
		add(
				getAuthorPanel(),
				new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
						new Insets(5, 11, 11, 11), 0, 0));
	}

	private JPanel getContactPanel() {
		if (contactPanel == null) {
			contactPanel = new JPanel(new GridBagLayout());
			contactPanel.add(getURLLabel(), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 11, 5, 11), 0, 0));
			contactPanel.add(new JLabel("Responsible: "), new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 11, 5, 5), 0, 0));
			contactPanel.add(getResponsibleLabel(), new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
			contactPanel.add(new JLabel("Phone: "), new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 11, 5, 5), 0, 0));
			contactPanel.add(getPhoneLabel(), new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 11), 0, 0));
		}
		return contactPanel;
	}

	private JLabel getResponsibleLabel() {
		if (responsibleLabel == null) {
			responsibleLabel = new JLabel();
			responsibleLabel.setForeground(Color.BLUE);
			responsibleLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Clicks do nothing until setResponsible has been given a non-null email that
					// forms a valid URI.
					if (mailURI == null) {
						return;
					}
					try {
						Desktop.getDesktop().mail(mailURI);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
			});
		}
		return responsibleLabel;
	}

	private JLabel getPhoneLabel() {
		if (phoneLabel == null) {
			phoneLabel = new JLabel();
		}
		return phoneLabel;
	}

	private JLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel();
			titleLabel.setFont(titleLabel.getFont().deriveFont(20f));
		}
		return titleLabel;
	}

	private HyperLinkLabel getURLLabel() {
		if (urlLabel == null) {
			urlLabel = new HyperLinkLabel();
		}
		return urlLabel;
	}

	/**
	 * Sets name of the application to be displayed as application name, title.
	 * 
	 * @param title
	 *            name to appear as name of the application
	 */
	public void setTitle(final String title) {
		getTitleLabel().setText(title);
	}

	/**
	 * Sets the url to program to appear as a stand-out link. The link can be triggered from within the dialog
	 * 
	 * @param url
	 *            '/url/' string that once fed to <code>URI constructor</code>, to be used for hyperlinking
	 */
	public void setApplicationURL(final String url) {
		// urlLabel is used directly here. This relies on initialize having created it through
		// getContactPanel in the constructor.
		urlLabel.setText(url);
		try {
			// For an invalid URI the text is still shown but no link is set, and the stack trace
			// is printed.
			urlLabel.setHyperLink(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Responsible person set to be displayed in the dialog
	 * 
	 * @param name
	 *            name of the responsible person to be displayed
	 * @param email
	 *            email supposed to reach the responsible person
	 * @param phone
	 *            phone number of the responsible
	 */
	public void setResponsible(String name, String email, String phone) {
		// String concatenation shows a null name or email as the text "null".
		getResponsibleLabel().setText(name + " (" + email + ")");
		getPhoneLabel().setText(phone);
		mailURI = null;
		getResponsibleLabel().setToolTipText(null);

		try {
			if (email != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(email);
				sb.append("?subject=");
				// The subject is the current title text. The URI constructor encodes characters
				// that are illegal in a URI. For example, "My App" becomes "My%20App".
				sb.append(getTitleLabel().getText());

				// The tooltip is set only after the URI has been built.
				mailURI = new URI("mailto", sb.toString(), null);
				getResponsibleLabel().setToolTipText(mailURI.toString());
			}
		} catch (Exception e) {
			// On any failure mailURI stays null.
			e.printStackTrace();
		}
	}

	/**
	 * This method initializes the main panel. It creates a place, where one might insert an application-specific image
	 * 
	 * @return the main panel
	 */
	private JPanel getMainPanel() {
		// The catch covers the HyperLinkLabel constructor. mainPanel is assigned first, so after a
		// failure the panel is returned partly filled and is never rebuilt.
		if (mainPanel == null) {
			try {
				mainPanel = new JPanel(new GridBagLayout());
				Icon icon = IconHelper.createIcon("desy_logo.gif"/** << CHANGEME */
				);
				int width = 80 /** << CHANGEME */
				, height = 80 /** << CHANGEME */
				;
				// First the image is scaled to width 80 with -1 for the height, which keeps the
				// aspect ratio. If it is still too tall, it is scaled again to height 80. For
				// example, 160x320 becomes 80x160 and then 40x80. The height > 0 check guards
				// against a zero or negative height being passed.
				icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(width, -1,
						java.awt.Image.SCALE_SMOOTH));
				if (icon.getIconHeight() > height) {
					icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(-1, (height > 0 ? height : 1),
							java.awt.Image.SCALE_SMOOTH));
				}

				JLabel desyLogo = new JLabel(icon);
				HyperLinkLabel linkLabel = new HyperLinkLabel("www.lab.example" /** << CHANGEME */
				, "http://www.lab.example" /** << CHANGEME */
				);
				linkLabel.setFont(linkLabel.getFont().deriveFont(9f).deriveFont(Font.PLAIN));

				mainPanel.add(
						desyLogo,
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
				mainPanel.add(
						linkLabel,
						new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return mainPanel;
	}

	/**
	 * This method initializes the author panel, which presents the credit to the developer(s) and copyright
	 * 
	 * @return the author panel
	 */
	private JPanel getAuthorPanel() {
		// authorPanel is created before the try, so it is non-null and not rebuilt even if a link
		// constructor throws.
		if (authorPanel == null) {
			authorPanel = new JPanel(new GridBagLayout());
			try {
				JLabel cosyLogo = new JLabel(IconHelper.createIcon("logo_cosylab.gif" /** << CHANGEME */
				));
				// Only the logo row has weighty 1.0, so it absorbs the extra vertical space. The
				// text rows 2 to 5 stay at their preferred height.
				authorPanel.add(
						cosyLogo,
						new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

				// One 9pt plain font is derived once and shared by all credit labels.
				Font f = cosyLogo.getFont().deriveFont(9f).deriveFont(Font.PLAIN);

				JLabel l1 = new JLabel("(c) Copyright Vendor, 2008. All Right Reserved."/** << CHANGEME */
				);
				l1.setFont(f);
				JLabel l2 = new HyperLinkLabel("www.vendor.example", "http://www.vendor.example" /** << CHANGEME */
				);
				l2.setFont(f);
				JLabel l3 = new JLabel("This product includes software developed by the "/** << CHANGEME */
				);
				l3.setFont(f);
				JLabel v1 = new HyperLinkLabel("Trilead, ", "http://www.trilead.com/"/** << CHANGEME */
				);
				v1.setFont(f);
				JLabel v2 = new HyperLinkLabel("JFree.", "http://www.jfree.org");
				v2.setFont(f);

				// The two links are placed in a nested panel so they sit on one line below the
				// credit text.
				JPanel linkPanel = new JPanel(new GridBagLayout());
				linkPanel.add(v1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
				linkPanel.add(v2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));

				authorPanel.add(l1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				authorPanel.add(l2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				authorPanel.add(l3, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				authorPanel.add(linkPanel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return authorPanel;
	}
}
