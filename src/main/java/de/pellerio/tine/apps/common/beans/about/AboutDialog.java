package de.pellerio.tine.apps.common.beans.about;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * AboutDialog displays some information about the application. Dialog contains tabs with information about the
 * program and the system.
 * 
 * Also includes JavaBean-alike setter methods for the program information.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	private JButton closeButton;
	private JTabbedPane tabPane;
	private ProgramTabPanel programTabPanel;
	private SystemTabPanel systemTabPanel;

	/**
	 * Constructs the About dialog for specified owner frame.
	 * @param owner owner frame
	 */
	public AboutDialog(@SuppressWarnings("exports") Frame owner) {
		super(owner);
		// Components are built only after the JDialog is constructed for its owner.
		initialize();
	}

	/**
	 * Initializes visuals of the about dialog
	 */
	private void initialize() {
		this.setSize(500, 350);
		// The dialog is modal, so setVisible blocks until it is closed. Closing by the window
		// frame or by the button disposes it.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setModal(true);
		this.setTitle("About");
		this.setContentPane(getContentPanel());
	}

	/**
	 * Creates the content panel of the dialog
	 * 
	 * @return the content panel
	 */
	private JPanel getContentPanel() {
		// Each getter builds its component once and then returns the same instance. The public
		// setters go through getProgramTabPanel, so they work whether or not the layout has been
		// built.
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());
			// The tab pane fills all extra space in row 0. The close button sits in row 1, aligned
			// right and unstretched.
			contentPanel.add(getTabPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			contentPanel.add(getCloseButton(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		}
		return contentPanel;
	}

	/**
	 * Creates the tabbed pane to display tab panels with information
	 * 
	 * @return the tabbed panel
	 */
	private JTabbedPane getTabPanel() {
		if (tabPane == null) {
			tabPane = new JTabbedPane();
			tabPane.add("Program", getProgramTabPanel());
			tabPane.add("System", getSystemTabPanel());
		}
		return tabPane;
	}

	/**
	 * Creates tab panel with information about the application
	 * 
	 * @return application program informaiton panel
	 */
	private ProgramTabPanel getProgramTabPanel() {
		if (programTabPanel == null)
			programTabPanel = new ProgramTabPanel();
		return programTabPanel;
	}

	/**
	 * Creates tab panel with system information relevant to the program
	 * 
	 * @return system program information panel
	 */
	private SystemTabPanel getSystemTabPanel() {
		if (systemTabPanel == null)
			systemTabPanel = new SystemTabPanel();
		return systemTabPanel;
	}

	/**
	 * Creates button to close the dialog
	 * 
	 * @return the close button
	 */
	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					dispose();
				}
			});
		}
		return closeButton;
	}

	/**
	 * Title to be written at the top of the dialog
	 * 
	 * @param applicationName
	 *            name to be included in the text written as the big title
	 */
	public void setApplicationTitle(final String applicationName) {
		// Call this before setResponsible. The mail subject is taken from the title text at the
		// moment setResponsible runs.
		getProgramTabPanel().setTitle(applicationName);
	}

	/**
	 * Information displayed as the contact person and its details.
	 * 
	 * @param responsibleName
	 *            name of the contact person
	 * @param email
	 *            eMail address of the person, a 'mailto:' link is set to the displayed field to open email composer
	 * @param phone
	 *            phone number for contact
	 */
	public void setResponsible(final String responsibleName, final String email, final String phone) {
		getProgramTabPanel().setResponsible(responsibleName, email, phone);
	}

	/**
	 * @param url
	 *            url that is expected to be interpreted as a URI, to direct user to more info on the program.
	 */
	public void setApplicationURL(final String url) {
		getProgramTabPanel().setApplicationURL(url);
	}

	// Usage sample for testing

	public static void main(String[] args) {
		// A null owner is accepted by JDialog, which leaves the dialog without a visible owner
		// frame.
		var dialog = new AboutDialog(null);
		dialog.setVisible(true);
	}
}
