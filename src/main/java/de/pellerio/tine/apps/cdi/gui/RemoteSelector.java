/*
 * Offers a modal dialog for picking a context and a server, both from an embedded SelectorPanel.
 * The dialog returns the choice as "/context/server", or null when the user cancels or closes it.
 * One instance is created lazily and reused by every showDialog call. Each call clears the
 * previous result and preselects from an optional address in the same "/context/server" form.
 */
package de.pellerio.tine.apps.cdi.gui;

import com.cosylab.application.AutoScalable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The Class RemoteSelector.
 */
@AutoScalable
public class RemoteSelector extends JDialog {

	private static final long serialVersionUID = 1L;

	// singleton object, lazy loading
	private static RemoteSelector remoteSelector;

	/**
	 * OK sets this to "/context/server" and Cancel sets it to null; showDialog reads it once the
	 * modal dialog has closed.
	 */
	private String selectedServer;

	private SelectorPanel selectorPanel;

	/**
	 * Instantiates a new remote selector.
	 *
	 * @param parent the parent
	 */
	private RemoteSelector(JFrame parent) {
		super(parent);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initializeGUI();
		setSize(300, 200);
		setModal(true);
		setTitle("CDI Server Selector");
		setLocationRelativeTo(parent);
	}

	/**
	 * Sets the default selection.
	 *
	 * @param address the new default selection
	 */
	private void setDefaultSelection(String address) {
		if (address == null) {
			return;
		}

		// One leading and one trailing slash are removed before splitting. For example,
		// "/CTX/SRV/" becomes "CTX/SRV", which splits into two parts and is preselected. "/a/b/c"
		// gives three parts and is ignored.
		if (address.startsWith("/")) {
			address = address.substring(1);
		}

		if (address.endsWith("/")) {
			address = address.substring(0, address.length() - 1);
		}

		String[] data = address.split("/");
		if (data.length == 2) {
			selectorPanel.setSelected(data[0], data[1]);
		}
	}

	/**
	 * Initialize gui.
	 */
	private void initializeGUI() {
		JPanel contentPanel = new JPanel(new GridBagLayout());
		selectorPanel = new SelectorPanel();

		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			// SelectorPanel returns an empty string for a missing context or server, so with
			// nothing selected this yields "//".
			selectedServer = "/" + selectorPanel.getContext() + "/" + selectorPanel.getServer();
			dispose();
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> {
			selectedServer = null;
			dispose();
		});

		contentPanel.add(selectorPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		contentPanel.add(okButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
		contentPanel.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

		setContentPane(contentPanel);
	}

	/**
	 * Show dialog.
	 *
	 * @param comp             parent Component
	 * @param defaultSelection the default selection
	 * @return the selection
	 */
	public static String showDialog(JFrame comp, String defaultSelection) {
		if (remoteSelector == null) {
			// Only the first call's frame becomes the parent; later calls reuse this dialog and
			// ignore comp.
			remoteSelector = new RemoteSelector(comp);
		}
		// Reset so that closing the window through its title bar returns null, the same as Cancel.
		remoteSelector.selectedServer = null;
		remoteSelector.setDefaultSelection(defaultSelection);
		remoteSelector.setVisible(true);
		return remoteSelector.selectedServer;
	}

}
