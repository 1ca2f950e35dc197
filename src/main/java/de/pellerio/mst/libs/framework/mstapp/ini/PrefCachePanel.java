/*
 * Edits LocalHome's local cache setting: whether caching is allowed and under which base
 * directory. initFromSystem copies LocalHome's values into a checkbox and a text field. Every edit
 * runs updateFromGuiState, which compares the normalized GUI values with LocalHome to set the
 * container's changed flag and checks that the directory exists. onSet writes the values back
 * through LocalHome.setHome and reloads from it.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.hilfe.HelpMgr;
import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.preferences.implementation.PrefContainer;
import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class PrefCachePanel extends APrefClientPanelEinfach {

	/**
	 * Text returned by getVerzeichnis_System while caching is off, so it fills the field then;
	 * jCBCachingErlaubtStateChanged empties it when the box is ticked again.
	 */
	private static final String GESPERRT = "###GESPERRT###";
	private static final long serialVersionUID = 1L;

	public PrefCachePanel(IPrefContainer prefContainer) {
		super(prefContainer);
		init();
	}

	@Deprecated
	public PrefCachePanel() {
		super(new PrefContainer(null));
		init();
	}

	@Override
	public void onDispose() {
	}

	public void onReset() {
		initFromSystem();
	}

	/**
	 * Both arguments are read from the GUI before setSystem reloads it from LocalHome; the
	 * following updateFromGuiState then compares against the values just stored.
	 */
	public void onSet() throws Exception {
		setSystem(getVerzeichnis_GUI(), isCachingErlaubt_GUI());
		updateFromGuiState();
	}

	private void init() {
		initComponents();
		initFromSystem();
	}

	private void initFromSystem() {
		jLMessages.setVisible(false);

		// The box is set before the text because selecting it can run
		// jCBCachingErlaubtStateChanged, which may empty the field; setVerzeichnis_GUI then puts
		// LocalHome's value back, and its updateFromGuiState call leaves the changed flag matching
		// the loaded values.
		setIsCachingErlaubt_GUI(isCachingErlaubt_System());
		setVerzeichnis_GUI(getVerzeichnis_System());
		updateUI();
	}

	/**
	 * Runs after every GUI change: it pushes isChanged to the container, shows an existing
	 * directory in black and a missing one in blue, and enables Öffnen only for an existing one.
	 * While caching is off, the checked path is LocalHome's value, not the typed text.
	 */
	private void updateFromGuiState() {
		getPrefContainer().setChanged(isChanged());

		String verzeichnis = getVerzeichnis_GUI();

		boolean dirExists = dirExists(verzeichnis);

		jTFBasisVerzeichnis.setForeground(dirExists ? Color.black : Color.blue);
		jBOeffnen.setEnabled(dirExists);
	}

	private boolean isCachingErlaubt_System() {
		return !LocalHome.noLocalHomeWanted();
	}

	private String getVerzeichnis_System() {
		return isCachingErlaubt_System() ? LocalHome.getHome() : GESPERRT;
	}

	private void setSystem(String verzeichnis, boolean isCachingErlaubt) {
		LocalHome.setHome(verzeichnis, isCachingErlaubt);
		initFromSystem();
	}

	private boolean isCachingErlaubt_GUI() {
		return jCBCachingErlaubt.isSelected();
	}

	private void setIsCachingErlaubt_GUI(boolean isCachingErlaubt) {
		jCBCachingErlaubt.setSelected(isCachingErlaubt);
		jTFBasisVerzeichnis.setEnabled(isCachingErlaubt);

		updateFromGuiState();
	}

	/**
	 * Because the text is ignored while the box is clear, a cleared box with any text compares
	 * equal to the system directory in isChanged, so only the flag counts.
	 */
	private String getVerzeichnis_GUI() {
		return isCachingErlaubt_GUI() ? transfVerz(jTFBasisVerzeichnis.getText()) : getVerzeichnis_System();
	}

	/**
	 * Example with '/': ' /home/u ' becomes '/home/u/' and then '/home/u/mst_app/',
	 * '/home/u/mst_app' only gains the final '/', and an empty field gives '/mst_app/'. The check
	 * looks at the text alone, so any path ending in 'mst_app/' is kept as is.
	 */
	private String transfVerz(String verzeichnis) {
		verzeichnis = verzeichnis.trim();
		if (!verzeichnis.endsWith(File.separator)) {
			verzeichnis = verzeichnis + File.separator;
		}
		final String sollEnde = "mst_app" + File.separator;
		if (!verzeichnis.endsWith(sollEnde)) {
			verzeichnis = verzeichnis + sollEnde;
		}

		return verzeichnis;
	}

	private void setVerzeichnis_GUI(String verzeichnis) {
		jTFBasisVerzeichnis.setText(verzeichnis);

		updateFromGuiState();
	}

	/**
	 * For example, LocalHome at '/a/mst_app/' and the field reading '/a' normalize to equal
	 * strings, so nothing is reported as changed.
	 */
	private boolean isChanged() {
		boolean isChanged = (isCachingErlaubt_System() != isCachingErlaubt_GUI())
				|| !getVerzeichnis_System().equals(getVerzeichnis_GUI());

		return isChanged;
	}

	private void initComponents() {
		jLBasisVerzeichnis = new JLabel();
		jTFBasisVerzeichnis = new JTextField();
		jBDurchsuchen = new JButton();
		jBOeffnen = new JButton();
		jCBCachingErlaubt = new JCheckBox();
		jLMessages = new JLabel();

		jLBasisVerzeichnis.setFont(GUIFactory.createHeaderFont());
		jLBasisVerzeichnis.setText("Basis-Verzeichnis");
		jLBasisVerzeichnis.setToolTipText(
				"Unter welchem Verzeichnis ist der lokale Cache angelegt. Bitte beachten die Applikationen brauchen Schreibrechte");
		jLBasisVerzeichnis.getAccessibleContext().setAccessibleName("Basis-Verzeichnis");

		jTFBasisVerzeichnis.setFont(GUIFactory.createButtonFont());
		jTFBasisVerzeichnis.setText("###HIER DAS BASISVERZEICHNIS###");

		jTFBasisVerzeichnis.setToolTipText(
				"Das Basis-Verzeichnis kann von Hand (mit abschlie\u00dfendem enter) oder mittels Durchsuchen eingegeben werden. Die Applikationen brauchen hier eine Schreibberechtigung.");
		// Every key event refreshes the cues; keyPressed and keyTyped arrive before the key edits
		// the text, so keyReleased is the one that sees the new content.
		jTFBasisVerzeichnis.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				jTFBasisVerzeichnisKeyListener(e);
			}

			public void keyReleased(KeyEvent e) {
				jTFBasisVerzeichnisKeyListener(e);
			}

			public void keyTyped(KeyEvent e) {
				jTFBasisVerzeichnisKeyListener(e);
			}
		});
		jTFBasisVerzeichnis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jTFBasisVerzeichnisActionPerformed(evt);
			}
		});

		jBDurchsuchen.setText("Durchsuchen");
		jBDurchsuchen.setToolTipText("Hierbei kann interaktiv ein neues Wurzelverzeichnis ausgew\u00e4hlt werden.");
		jBDurchsuchen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jBDurchsuchenActionPerformed(evt);
			}
		});

		jBOeffnen.setText("\u00d6ffnen"); // NOI18N
		jBOeffnen.setToolTipText("Das Wurzelverzeichnis wird ge\u00f6ffnet.");
		jBOeffnen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jBOeffnenActionPerformed(evt);
			}
		});

		jCBCachingErlaubt.setFont(GUIFactory.createButtonFont());
		jCBCachingErlaubt.setText("Lokales Caching ist erlaubt.");
		jCBCachingErlaubt.setToolTipText(
				"Nur wenn lokales Caching erlaubt ist, wird auch von konformen Applikationen in das Wurzelverzeichnis geschrieben.");
		jCBCachingErlaubt.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jCBCachingErlaubt.setMargin(new Insets(0, 0, 0, 0));
		jCBCachingErlaubt.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				jCBCachingErlaubtStateChanged(e);
			}
		});

		jLMessages.setFont(GUIFactory.createButtonFont());
		jLMessages.setForeground(Color.red);
		jLMessages.setText(
				"<html> Hier koennen Messages angezeigt werden. Hier koennen Messages angezeigt werden. Hier koennen Messages angezeigt werden. Hier koennen Messages angezeigt werden. Hier koennen Messages angezeigt werden.");
		jLMessages.setVerticalAlignment(SwingConstants.TOP);
		jLMessages.setAutoscrolls(true);
		jLMessages.setPreferredSize(new Dimension(300, 100));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// One leading column between container gaps; the button row trails, and its stretchable
		// gap (preferring 214 pixels) pushes Öffnen to the right edge.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLMessages, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.addComponent(jTFBasisVerzeichnis, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(jBDurchsuchen)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 214, Short.MAX_VALUE)
										.addComponent(jBOeffnen))
								.addComponent(jCBCachingErlaubt)
								.addGroup(layout.createSequentialGroup()
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
												jLBasisVerzeichnis, GroupLayout.PREFERRED_SIZE, 135,
												GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		// Top to bottom: a 29-pixel gap, label, field, both buttons on one baseline, message
		// label, checkbox, 23-pixel gap; only the message label grows vertically.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addGap(29, 29, 29).addComponent(jLBasisVerzeichnis)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jTFBasisVerzeichnis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jBOeffnen)
								.addComponent(jBDurchsuchen))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jLMessages, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jCBCachingErlaubt)
						.addGap(23, 23, 23)));
	}

	private void jTFBasisVerzeichnisActionPerformed(ActionEvent evt) {
		updateFromGuiState();
	}

	private void jTFBasisVerzeichnisKeyListener(KeyEvent e) {
		updateFromGuiState();
	}

	/**
	 * Existence is checked again on click; the message label then stays visible until the next
	 * initFromSystem.
	 */
	private void jBOeffnenActionPerformed(ActionEvent evt) {
		String verzeichnis = getVerzeichnis_GUI();

		if (dirExists(verzeichnis)) {
			HelpMgr.show(HelpMgr.convertToFileForm(verzeichnis));
		} else {
			jLMessages.setText(
					"<html> Das Verzeichnis '" + verzeichnis + "' existiert nicht. Ignorier die Aktion.");
			jLMessages.setVisible(true);
		}
	}

	/**
	 * A missing path gives false, and any exception, such as a NullPointerException from a null
	 * path, is logged and also gives false.
	 */
	private boolean dirExists(String verzeichnis) {
		boolean dirExists = false;
		try {
			final File dir = new File(verzeichnis);
			dirExists = dir.exists();
		} catch (Exception e) {
			Logger.SWFW.warn("PrefCachePanel: Kann das Verzeichnis '" + verzeichnis + "' nicht oeffnen. No action taken.");
		}

		return dirExists;
	}

	/**
	 * The current normalized directory goes to LocalHome.askTheUser, and its result becomes the
	 * field text, which setVerzeichnis_GUI rechecks.
	 */
	private void jBDurchsuchenActionPerformed(ActionEvent evt) {
		Logger.SWFW.info("jBDurchsuchenActionPerformed " + evt);

		setVerzeichnis_GUI(LocalHome.askTheUser(getVerzeichnis_GUI()));
	}

	/**
	 * This refreshes the flag and cues and empties the GESPERRT stand-in, so the directory is typed
	 * or chosen (LocalHome has none while caching is off). The text field's enabled state is set
	 * only in setIsCachingErlaubt_GUI.
	 */
	private void jCBCachingErlaubtStateChanged(ItemEvent evt) {
		if (isCachingErlaubt_GUI() && GESPERRT.equals(jTFBasisVerzeichnis.getText())) {
			jTFBasisVerzeichnis.setText("");
		}
		// Reapplies the box's own state to enable the field and refresh the cues; setSelected with
		// an unchanged value fires no item event, so this does not recurse.
		setIsCachingErlaubt_GUI(isCachingErlaubt_GUI());
	}

	// Variables declaration - do not modify
	private javax.swing.JButton jBDurchsuchen;
	private javax.swing.JButton jBOeffnen;
	private javax.swing.JCheckBox jCBCachingErlaubt;
	private javax.swing.JLabel jLBasisVerzeichnis;
	private javax.swing.JLabel jLMessages;
	private javax.swing.JTextField jTFBasisVerzeichnis;
	// End of variables declaration
}
