/*
 * Offers three choices for one IniFileIOMgr: load the ini from the web server, print it to the
 * Java console, or write it to the local disc. Each box toggle runs updateSTATE, which turns the
 * three selections into a SELSTATE, lets that state's ENABLESTATE enable or disable the boxes, and
 * flags the container changed unless the state is EMPTY. onSet executes the remembered state on
 * the manager, but first refuses a disc write when LocalHome wants no local cache; onReset reloads
 * the tooltips and clears the boxes.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PrefIniDateienPanel extends APrefClientPanelEinfach {

	private static final long serialVersionUID = 1L;
	private final IniFileIOMgr iniFileIOMgr;
	/**
	 * Starts as EMPTY and is replaced only by non-null results of SELSTATE.getSTATE.
	 */
	private SELSTATE selState = SELSTATE.EMPTY;

	public PrefIniDateienPanel(IPrefContainer prefContainer, IniFileIOMgr iniFileIOMgr) {
		super(prefContainer);
		this.iniFileIOMgr = iniFileIOMgr;
		initialize();
	}

	@Override
	public void onDispose() {
	}

	public void onReset() {
		initFromSystem();
	}

	public void onSet() throws Exception {
		// Writing to the local disc needs a local cache, so the check runs only when that box is
		// chosen.
		if (getJCBoxWriteToLocalDisc().getModel().isSelected()) {
			// The IllegalAccessException leaves onSet before setSystemToValues runs, so nothing is
			// executed.
			checkForWritePermissions();
		}
		setSystemToValues();
	}

	/**
	 * The web address and the file name go into the tooltips that the '*)' footnote points to.
	 */
	private void initFromSystem() {
		final ABaseData<? extends IIniFileRoot> baseData = getIniFileIOMgr().getBaseData();

		final String textW = baseData.getWebAddress();
		getJCBoxLoadFromWeb().setToolTipText(textW);

		final String textL = baseData.getFileName();
		final JCheckBox boxWriteToLocalDisc = getJCBoxWriteToLocalDisc();
		boxWriteToLocalDisc.setToolTipText(textL);

		// The disc box is disabled when LocalHome wants no local cache, matching the check in
		// onSet.
		boxWriteToLocalDisc.setEnabled(!noLocalHomeWanted());

		// Check Boxen auf false
		final JCheckBox[] boxes = getJCBoxes();
		// Deselecting a selected box fires its item listener, so updateSTATE recomputes the state
		// and the changed flag from the cleared selection; boxes that are already clear fire
		// nothing.
		for (JCheckBox box : boxes) {
			box.getModel().setSelected(false);
		}
	}

	/**
	 * The selected state itself carries out the action on the manager.
	 */
	private void setSystemToValues() {
		getSTATE().execute(getIniFileIOMgr());
	}

	private void checkForWritePermissions() throws IllegalAccessException {
		if (noLocalHomeWanted()) {
			final String msg = "Benutzer moechte keinen lokale Cache.";
			throw new IllegalAccessException(msg);
		}
	}

	private boolean noLocalHomeWanted() {
		return LocalHome.noLocalHomeWanted();
	}

	/**
	 * Read only once, when the titled border is built.
	 */
	private final String getTitle() {
		return getIniFileIOMgr().getName() + " Einstellungen (Initialisierungen)";
	}

	private final boolean isChanged() {
		return selState != SELSTATE.EMPTY;
	}

	// Button Listener
	private final void updateSTATE() {
		SELSTATE selState;
		final JCheckBox[] boxes = getJCBoxes();
		// The arguments follow the getJCBoxes order: web, console, disc.
		selState = SELSTATE.getSTATE(boxes[0].getModel().isSelected(), boxes[1].getModel().isSelected(),
				boxes[2].getModel().isSelected());

		// A null state keeps the previous state, box enablement and changed flag.
		if (selState == null) {
			Logger.SWFW.warn("Problem Selection State zu setzen ignorier.");
			return;
		}

		// Selection State merken
		this.selState = selState;

		// Button-Enabeling entsprechend setzen
		final ENABLESTATE enablestate = selState.getEnablestate();
		enablestate.setEnablement(getJCBoxes());

		getPrefContainer().setChanged(isChanged());
	}

	public final SELSTATE getSTATE() {
		return selState;
	}

	public final IniFileIOMgr getIniFileIOMgr() {
		return iniFileIOMgr;
	}

	private JPanel jPnlSystemeinstellungen = null;
	private JCheckBox jCBoxLoadFromWeb = null;

	private JCheckBox jCBoxWriteToConsole = null;

	private JCheckBox jCBoxWriteToLocalDisc = null;

	private JLabel jLbl = null;

	private void initialize() {
		this.setSize(300, 200);
		this.add(getJPnlSystemeinstellungen(), null);
		initFromSystem();
	}

	/**
	 * Built on the first call; the strut leaves 40 pixels above the first box.
	 */
	private JPanel getJPnlSystemeinstellungen() {
		if (jPnlSystemeinstellungen == null) {
			jPnlSystemeinstellungen = new JPanel();
			jPnlSystemeinstellungen.setLayout(null);
			jPnlSystemeinstellungen.setLayout(new BoxLayout(jPnlSystemeinstellungen, BoxLayout.Y_AXIS));
			jPnlSystemeinstellungen.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.gray, 1), getTitle(), TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			jPnlSystemeinstellungen.setPreferredSize(new Dimension(350, 200));
			Component vertGlue = Box.createVerticalGlue();
			Component vertStrut = Box.createVerticalStrut(40);
			jPnlSystemeinstellungen.add(vertStrut, null);

			jPnlSystemeinstellungen.add(getJCBoxLoadFromWeb(), null);
			jPnlSystemeinstellungen.add(vertGlue, null);

			jPnlSystemeinstellungen.add(getJCBoxWriteToConsole(), null);
			jPnlSystemeinstellungen.add(vertGlue, null);

			jPnlSystemeinstellungen.add(getJCBoxWriteToLocalDisc(), null);
			jPnlSystemeinstellungen.add(vertGlue, null);

			jPnlSystemeinstellungen.add(getJLbl(), null);
		}
		return jPnlSystemeinstellungen;
	}

	private static final String TO_PLATTE_TEXT = "Schreibe Initialisierungen auf die lokale Platte *)";
	private static final String TO_KONSOLE_TEXT = "<html> Schreibe Initialisierungen auf die Java-Konsole";
	private static final String LIES_WEBINI_TEXT = "Lies Initialisierungen vom Web-Server *)";
	private static final String FUSSNOTE = "*  Pfad-Informationen im ToolTipText";

	private JLabel getJLbl() {
		if (jLbl == null) {
			jLbl = new JLabel(FUSSNOTE);
			jLbl.setFont(GUIFactory.createButtonFont());
		}
		return jLbl;
	}

	private JCheckBox getJCBoxLoadFromWeb() {
		if (jCBoxLoadFromWeb == null) {
			jCBoxLoadFromWeb = jcBOXCreationHelper(GUIFactory.createCheckBoxWithTooltip(), LIES_WEBINI_TEXT);
			// Enabled only when the manager has a web ini; initFromSystem does not change this
			// later.
			jCBoxLoadFromWeb.setEnabled(getIniFileIOMgr().hasWebIni());
		}
		return jCBoxLoadFromWeb;
	}

	private JCheckBox getJCBoxWriteToConsole() {
		if (jCBoxWriteToConsole == null) {
			// A plain JCheckBox, and unlike the other two boxes, initFromSystem sets no tooltip
			// for it.
			jCBoxWriteToConsole = jcBOXCreationHelper(new JCheckBox(), TO_KONSOLE_TEXT);
		}
		return jCBoxWriteToConsole;
	}

	private JCheckBox getJCBoxWriteToLocalDisc() {
		if (jCBoxWriteToLocalDisc == null) {
			jCBoxWriteToLocalDisc = jcBOXCreationHelper(GUIFactory.createCheckBoxWithTooltip(), TO_PLATTE_TEXT);
		}
		return jCBoxWriteToLocalDisc;
	}

	/**
	 * Sets the font and text and attaches the listener that makes every selection change run
	 * updateSTATE.
	 */
	private JCheckBox jcBOXCreationHelper(JCheckBox checkBox, String text) {
		checkBox.createToolTip();
		checkBox.setFont(GUIFactory.createButtonFont());
		checkBox.setText(text);

		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				updateSTATE();
			}
		});
		return checkBox;
	}

	/**
	 * Returns a new array on each call, but the lazy getters keep the same box instances;
	 * updateSTATE relies on this index order.
	 */
	private JCheckBox[] getJCBoxes() {
		return new JCheckBox[] { getJCBoxLoadFromWeb(), getJCBoxWriteToConsole(), getJCBoxWriteToLocalDisc() };
	}
}
