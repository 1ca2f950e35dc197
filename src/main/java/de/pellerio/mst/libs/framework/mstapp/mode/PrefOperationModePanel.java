package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessControlException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Das OpModePanel ist dazu da OpModi anzuwählen. Dies wird ausschließlich über das Dialog-Pref Register
 * erledigt.
 */
public class PrefOperationModePanel extends APrefClientPanelEinfach {

	private static final long serialVersionUID = 5052867769787200829L;

	/**
	 * Das Panel mit den RadioButtons
	 */
	private JPanel jPnlOperationMode = null;

	/**
	 * Die RadioButtons.
	 */
	private JRadioButton[] jRButtons = null;

	/**
	 * Die ButtonGruppe.
	 */
	private ButtonGroup buttonGroup = null;

	/**
	 * Der zugehörige OpMode Manager
	 */
	private final OpModeMgr opModeMgr;

	/**
	 * Der zugehörige ServerAnwahl Manager
	 */
	private final ServerAnwahlMgr serverAnwahlMgr;

	
	/**
	 * Der Betriebsmodus.
	 */
	private OpMode opMode;

	public PrefOperationModePanel(
		IPrefContainer prefContainer,
		OpModeMgr opModeMgr,
		ServerAnwahlMgr serverAnwahlMgr) {
		super(prefContainer);
		this.opModeMgr = opModeMgr;
		this.serverAnwahlMgr = serverAnwahlMgr;
		initialize();

		registerForFrameworkinfo();
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach#onReset()
	 */
	public void onReset() {
		initServerAnwahlFromSystem();
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach#onSet()
	 */
	public void onSet() throws Exception {
		setOriginalOpMode(getOpMode());
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach#onDispose()
	 */
	@Override
	public void onDispose() {
		deregisterForFrameworkinfo();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(126, 200);
		this.add(getJPnlOperationMode(), null);
		initServerAnwahlFromSystem();
	}

	/**
	 * Die RadioButtons lauffaul.
	 */
	private final JRadioButton[] getJRButtons() {
		if (jRButtons == null) {
			OpMode[] opModes = OpMode.VALUES;
			jRButtons = new JRadioButton[opModes.length];
			for (int i = 0; i < opModes.length; i++) {
				jRButtons[i] = createJRButton(opModes[i]);
			}
		}
		return jRButtons;
	}

	/**
	 * Erzeugt den RadioButton fuer einen OpMode.
	 */
	private JRadioButton createJRButton(final OpMode opMode) {
		final OpModeKonfiguration opModeKonfiguration = getOpModeMgr().getOpModeKonfiguration();
		final JRadioButton jRButton = new JRadioButton();
		jRButton.setText(opMode.text + calcSuffix(opMode));
		jRButton.setEnabled(opModeKonfiguration.getImplementierteModes().isInList(opMode));
		jRButton.setFont(GUIFactory.createButtonFont());

		jRButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOpMode(opMode);
			}
		});
		return jRButton;
	}

	/**
	 * Hinweis im Button-Text, falls der OpMode ein Passwort braucht.
	 */
	private String calcSuffix(OpMode opMode) {
		return isPasswortBenoetigt(opMode) ? " (Passwort ben\u00f6tigt.)" : "";
	}

	private boolean isPasswortBenoetigt(OpMode opMode) {
		return getOpModeMgr().getOpModeKonfiguration().getGeschuetzteModes().isInList(opMode);
	}

	/**
	 * Ein RadioButton fuer jeden OpMode.
	 * 
	 * @return Das gefuellte JPanel.
	 */
	private JPanel getJPnlOperationMode() {
		if (jPnlOperationMode == null) {
			jPnlOperationMode = new JPanel();
			jPnlOperationMode.setLayout(new BoxLayout(jPnlOperationMode, BoxLayout.Y_AXIS));

			jPnlOperationMode.setBorder(createBorder());

			buttonGroup = new ButtonGroup();
			JRadioButton[] butArr = getJRButtons();
			for (JRadioButton button : butArr) {
				buttonGroup.add(button);
				jPnlOperationMode.add(button);
			}

			jPnlOperationMode.setPreferredSize(new Dimension(300, 100));
		}
		return jPnlOperationMode;
	}

	/**
	 * @return Rahmen mit Titel erzeugen
	 */
	private TitledBorder createBorder() {
		return BorderFactory.createTitledBorder(
								BorderFactory.createLineBorder(Color.gray, 1), 
								getBetriebsart(),
								TitledBorder.DEFAULT_JUSTIFICATION, 
								TitledBorder.DEFAULT_POSITION, 
								null, 
								null);
	}

	/**
	 * Beschriftung der OperationMode Auswahl.
	 */
	private String getBetriebsart() {
		return "Betriebsart" + " (ServerAnwahl: " + getServerAnwahlMgr().getAnwahl().name + ")";
	}

	/**
	 * Setzt den Namen der OpModi neu.
	 */
	private void updateBetriebsart() {
		getJPnlOperationMode().setBorder(createBorder());
	}

	/**
	 * Setzt die ButtonGruppe auf den selektierten Wert.
	 * 
	 */
	public void setButtonGroupToSelectedValue() {
		OpMode opMode = getOpMode();
		try {
			getJRButtons()[opMode.index].setSelected(true);
		} catch (Exception e) {
			String msg = "PrefOperationModePanel: Kann den OpMode '" + opMode + "' "
									+ "Index = '" + opMode.index + "' nicht setzen. Ignorier die Aktion.";
			Logger.SWFW.error(msg, e);
		}
	}

	
	//--- The OpModeMgr
	//---------------------------------------------------------------------- 
	/**
	 * @return Gibt den OpModeMgr zurück.
	 */
	private final OpModeMgr getOpModeMgr() {
		return opModeMgr;
	}
	
	/**
	 * @return Gibt den ServerAnwahlMgr zurück.
	 */
	private final ServerAnwahlMgr getServerAnwahlMgr() {
		return serverAnwahlMgr;
	}

	//---- OpMode Access Area --------------------------------------------------------------------------------------------------
	/**
	 * @return Der OpMode, wie er im OpModeMgr gesetzt ist.
	 */
	private final OpMode getOriginalOpMode() {
		return getOpModeMgr().getOpMode();
	}
	
	/**
	 * Setzt den OpMode um ggf. das Passwort zu fragen.
	 * 
	 * @param opMode
	 *            Der neue OpMode
	 */
	private final void setOriginalOpMode(OpMode opMode) {
		try {
			String passwort = getPasswort(isPasswortBenoetigt(opMode));
			getOpModeMgr().setOpMode(opMode, passwort);
			initServerAnwahlFromSystem();
		} catch (AccessControlException e) {
			String msg = "Das Passwort ist nicht ausreichend m\u00e4chtig.";
			JOptionPane.showMessageDialog(this, "Das Passwort ist nicht ausreichend m\u00e4chtig.");
		}

	}

	private final OpMode getOpMode() {
		return opMode;
	}

	private final void setOpMode(OpMode opMode) {
		this.opMode = opMode;
		getPrefContainer().setChanged(isChanged());
	}

	//---- Implementation Area --------------------------------------------------------------------------------------------------
	private boolean isChanged() {
		return getOriginalOpMode() != getOpMode();
	}

	/**
	 * Holt den OpMode aus dem System.
	 */
	private void initServerAnwahlFromSystem() {
		updateBetriebsart();
		updateJRButtons();
		setOpMode(getOriginalOpMode());
		setButtonGroupToSelectedValue();
	}

	/**
	 * Setzt Text und Freigabe der RadioButtons gemaess der aktuellen OpModeKonfiguration.
	 */
	private void updateJRButtons() {
		OpMode[] opModes = OpMode.VALUES;
		JRadioButton[] butArr = getJRButtons();
		for (int i = 0; i < butArr.length; i++) {
			butArr[i].setText(opModes[i].text + calcSuffix(opModes[i]));
			butArr[i].setEnabled(getOpModeMgr().getOpModeKonfiguration().getImplementierteModes().isInList(opModes[i]));
		}
	}

	/**
	 * Fragt das Passwort.
	 * 
	 * @param required
	 *            Passwort wird erfagt falls required true ist.
	 * @return Das abgefragt Passwort.
	 */
	private String getPasswort(boolean required) {
		String result = "";
		if (required) {
			String msg = "Bitte ein g\u00fcltiges Passwort eingeben.";
			result = JOptionPane.showInputDialog(msg);
		}
		return result;
	}

	//---- Framework Info Area --------------------------------------------------------------------------------------------------
	/**
	 * Meldet sich für alle Notifikationen die dieses Panel bei Änderungen brauch an.
	 */
	private void registerForFrameworkinfo(){
		getServerAnwahlMgr().registerAnwahlObserver(anwahlObserver);
		getOpModeMgr().registerIOpModeObserver(opModeObserver);
	}
	
	
	/**
	 * Meldet sich von allen Notifikationen die dieses Panel bei Änderungen brauch ab.
	 */
	private void deregisterForFrameworkinfo(){
		getOpModeMgr().deregisterIOpModeObserver(opModeObserver);
		getServerAnwahlMgr().deregisterAnwahlObserver(anwahlObserver);
	}

	/**
	 * Auf Seiteneffekte durch die ServerAnwahl hören
	 */
	private IServerAnwahlObserver anwahlObserver = new IServerAnwahlObserver() {
		public void onServerAnwahlChange(ServerAnwahl anwahl) {
			initServerAnwahlFromSystem();
		}
	};
	
	/**
	 * Auf Seiteneffekte durch den OpMode hören
	 */
	private IOpModeObserver opModeObserver = new IOpModeObserver() {
		public void onOpModeChange(OpMode opMode) {
			initServerAnwahlFromSystem();
		}
	};
	
}
