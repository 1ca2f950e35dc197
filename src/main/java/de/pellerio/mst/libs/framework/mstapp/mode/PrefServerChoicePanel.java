package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.preferences.IPrefContainer;
import de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach;
import de.pellerio.mst.libs.framework.mstapp.util.gui.GUIFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Das ServerChoicePanel ist dazu da ServerAnwahlen anzuwählen. Dies wird ausschließlich über das
 * Dialog-Pref Register erledigt.
 * 
 * @see ServerAnwahl
 */
public class PrefServerChoicePanel extends APrefClientPanelEinfach {

	private static final long serialVersionUID = 4568663259196637290L;

	/**
	 * Das Panel mit den RadioButtons
	 */
	private JPanel jPnlServerAnwahl = null;

	/**
	 * Die RadioButtons.
	 */
	private JRadioButton[] jRButtons = null;

	/**
	 * Die ButtonGruppe.
	 */
	private ButtonGroup buttonGroup = null;

	/**
	 * Der zugehörige ServerAnwahlManager
	 */
	private final ServerAnwahlMgr serverAnwahlMgr;

	/**
	 * Der eigentliche Dreh- und Angelpunkt.
	 */
	private ServerAnwahl server;

	/**
	 * Ctor.
	 * 
	 * @param prefContainer
	 *            Der PrefContainer in dem das PrefClient Panel eingesetzt werden soll.
	 * @param serverAnwahlMgr
	 *            Der zugehörige ServerAnwahlMgr.
	 */
	public PrefServerChoicePanel(
		IPrefContainer prefContainer,
		ServerAnwahlMgr serverAnwahlMgr) {
		super(prefContainer);
		if (serverAnwahlMgr == null) {
			throw new NullPointerException("serverAnwahlMgr");
		}
		this.serverAnwahlMgr = serverAnwahlMgr;
		this.server = serverAnwahlMgr.getAnwahl();
		initialize();
		register();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(126, 200);
		this.add(getJPnlServerAnwahl(), null);
	}

	/**
	 * Ein RadioButton fuer jede ServerAnwahl.
	 * 
	 * @return Das gefuellte JPanel.
	 */
	private JPanel getJPnlServerAnwahl() {
		if (jPnlServerAnwahl == null) {
			jPnlServerAnwahl = new JPanel();
			jPnlServerAnwahl.setLayout(new BoxLayout(jPnlServerAnwahl, BoxLayout.Y_AXIS));
			jPnlServerAnwahl.setBorder(
				BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.gray, 1),
					"Server Anwahl",
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION,
					null,
					null));

			buttonGroup = new ButtonGroup();
			JRadioButton[] butArr = getJRButtons();
			for (JRadioButton button : butArr) {
				buttonGroup.add(button);
				jPnlServerAnwahl.add(button);
			}

			jPnlServerAnwahl.setPreferredSize(new Dimension(300, 100));
		}
		return jPnlServerAnwahl;
	}

	/**
	 * Die RadioButtons lauffaul.
	 */
	private final JRadioButton[] getJRButtons() {
		if (jRButtons == null) {
			ServerAnwahl[] anwahlen = ServerAnwahl.VALUES;
			jRButtons = new JRadioButton[anwahlen.length];
			for (int i = 0; i < anwahlen.length; i++) {
				jRButtons[i] = createJRButton(anwahlen[i]);
			}
		}
		return jRButtons;
	}

	private JRadioButton createJRButton(final ServerAnwahl anwahl){
		
		JRadioButton jRButton = new JRadioButton();
		jRButton.setText(anwahl.name);
		jRButton.setFont(GUIFactory.createButtonFont());

		jRButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setServer(anwahl);
			}
		});
		return jRButton;
	}
	
	/**
	 * Setzt die ButtonGruppe auf den selektierten Wert.
	 */
	public void setButtonGroupToSelectedValue() {
		ServerAnwahl server = getServer();
		try {
			getJRButtons()[server.index].setSelected(true);
		} catch (Exception e) {
			String msg = 	
				"PrefServerChoicePanel: Kann die ServerAnwahl '" + server 	+ 
				"' Index = '" 	+ 
				server.index 	+ 
				"' nicht setzen. Ignorier die Aktion."; 
			
			Logger.SWFW.error(msg, e);
		}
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
		getServerAnwahlMgr().setServerAnwahl(getServer());
		initServerAnwahlFromSystem();
		updateIsChanged();
	}

	/* (non-Javadoc)
	 * @see de.pellerio.mst.libs.framework.mstapp.preferences.helper.APrefClientPanelEinfach#onDispose()
	 */
	@Override
	public void onDispose() {
		deregister();
	}

	
	//---- The Manager --------------------------------------------------------------------------------------------------
	/**
	 * @return Der zugehörige ServerAnwahlManager
	 */
	private ServerAnwahlMgr getServerAnwahlMgr() {
		return serverAnwahlMgr;
	}
	
	
	//---- Implementation Area --------------------------------------------------------------------------------------------------
	/**
	 * Holt die ServerAnwahl aus dem Manager.
	 */
	private void initServerAnwahlFromSystem() {
		server = getOriginalServerAnwahl();
		updateIsImplemented();
		setButtonGroupToSelectedValue();
		updateIsChanged();
	}

	/**
	 * @return Die im ServerAnwahlManager gesetzte ServerAnwahl.
	 */
	private ServerAnwahl getOriginalServerAnwahl() {
		return getServerAnwahlMgr().getAnwahl();
	}
	
	private ServerAnwahl getServer() {
		return server;
	}

	private void setServer(ServerAnwahl server) {
		this.server = server;
		updateIsChanged();
	}
	
	
	
	/**
	 * Das PrefContainer Panel wird je nach Status auf 'Changed' gesetzt.
	 */
	private void updateIsChanged() {
		getPrefContainer().setChanged(isChanged());
	}

	private boolean isChanged() {
		return getServer() != getOriginalServerAnwahl();
	}

	/**
	 * Aktiviert die ServerAuswahl an Hand der zur Laufzeit implementierten Modes.
	 */
	private void updateIsImplemented() {
		JRadioButton[] buttons = getJRButtons();
		ServerAnwahl[] anwahlen = ServerAnwahl.VALUES;
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(isImplemented(anwahlen[i]));
		}
	}

	private boolean isImplemented(ServerAnwahl serverAnwahl) {
		return getServerAnwahlMgr().getImplAnwahlen().isInList(serverAnwahl);
	}

	/**
	 * Kümmert sich um die Notifikation der Änderungen von anderer Stelle.
	 */
	private void register() {
		getServerAnwahlMgr().registerAnwahlObserver(getObserver());
	}

	/**
	 * Stop der notifikationen.
	 */
	private void deregister() {
		getServerAnwahlMgr().deregisterAnwahlObserver(getObserver());
	}

	/**
	 * Auf Änderungen von anderer Stelle hören.
	 */
	private final IServerAnwahlObserver getObserver() {
		return observer;
	}
	
	/**
	 * Der Observer auf die anwahl
	 */
	private final IServerAnwahlObserver observer = new IServerAnwahlObserver(){
		public void onServerAnwahlChange(ServerAnwahl anwahl) {
			initServerAnwahlFromSystem();
		}
	};
}
