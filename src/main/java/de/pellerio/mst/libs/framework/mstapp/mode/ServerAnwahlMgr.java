/*
 * Keeps track of which server selection is active, from a fixed set of selections that can be
 * narrowed by a list of implemented ones, and passes every change on to all parties.
 * setServerAnwahl and the menu's radio items both lead into fireSrvAnwahlChanged. That method
 * syncs the item selection, then notifies the registered selection observers, the caption texts,
 * the colored components and finally the configuration observer. One OpModeKonfiguration is held
 * per selection index, and the configuration observer always receives the one that belongs to the
 * current selection. The menu exists only after initAndRegisterServerAnwahlMenu has been called,
 * so menu updates before that are skipped.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue.SetTextManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Handelt die ServerAnwahl. Bei einem Wechsel der Anwahl werden Menu, Caption,
 * eingefaerbte Komponenten, AnwahlObserver und der KonfigurationsObserver informiert.
 */
public final class ServerAnwahlMgr implements IRegisterForCaption
{
	/**
	 * Bridges a radio menu item to setServerAnwahl. Only the SELECTED event counts, so the item
	 * being deselected by the ButtonGroup does not trigger a second switch.
	 */
	private class SrvAnwahlChangedListener implements ItemListener
	{
		private final ServerAnwahl anwahl;
		
		public SrvAnwahlChangedListener(ServerAnwahl anwahl)
		{
			this.anwahl = anwahl;
		}

		public void itemStateChanged(ItemEvent e)
		{
			if (e.getStateChange() == ItemEvent.SELECTED) {
				setServerAnwahl(anwahl);
			}
		}
	}

	private ServerAnwahl anwahl = ServerAnwahl.DEFAULT;
	private ServerAnwahlListe implAnwahlen = ServerAnwahlListe.DS;
	/**
	 * Indexed by ServerAnwahl.index. The constructor fills the slots for DEFAULT and
	 * SIMULATIONSSERVER; the simulation slot is derived from the default configuration.
	 */
	private OpModeKonfiguration[] konfigurations = new OpModeKonfiguration[ServerAnwahl.VALUES.length];
	private final IOpModeKonfigurationObserver observer;
	private JMenu jMenuSrvAnwahl = null;
	private JRadioButtonMenuItem[] srvAnwahlJMenuItems = null;
	private final ButtonGroup srvAnwahlButtonGroup = new ButtonGroup();

	private final SetTextManager captionMgr;

	private final Set<IServerAnwahlObserver> lowLevelAnwahlObserver = new HashSet<IServerAnwahlObserver>();

	private final Set<JComponent> colorObserver = new HashSet<JComponent>();

	/**
	 * Constructor
	 * 
	 * @param anObserver
	 * @param theDefaultModeKonfiguration
	 */
	public ServerAnwahlMgr(IOpModeKonfigurationObserver anObserver, OpModeKonfiguration theDefaultModeKonfiguration)
	{
		if (null == anObserver) {
			throw new NullPointerException("Der IOpModeKonfigurationObserver kann nicht null sein.");
		}
		if (null == theDefaultModeKonfiguration) {
			throw new NullPointerException("Die OpModeKonfiguration kann nicht null sein.");
		}
		observer = anObserver;
		konfigurations[ServerAnwahl.DEFAULT.index] = theDefaultModeKonfiguration;
		konfigurations[ServerAnwahl.SIMULATIONSSERVER.index] = OpModeKonfiguration.makeTestKonfiguration(theDefaultModeKonfiguration);
		// The placeholder is overwritten by the caption update inside fireSrvAnwahlChanged at the
		// end of this constructor.
		captionMgr = new SetTextManager("ServerAnwahlMgr.XTor sollte nie zu sehen sein."); // Soll oberseltsamst auffallen.

		// Hands the initial selection's configuration to the observer right away.
		// fireSrvAnwahlChanged ends with the same notification, so the observer sees it twice
		// during construction.
		fireKonfigurationChange(getAnwahl());
		fireSrvAnwahlChanged(getAnwahl());
	}

	/**
	 * getter ServerAnwahl
	 * 
	 * @return the anwahl
	 */
	public final ServerAnwahl getAnwahl()
	{
		return anwahl;
	}

	/**
	 * Setzt die ServerAnwahl (im aktuellen OpMode).
	 * 
	 * @pcond srvAnwahl hatAnwahlImplementiert
	 * @param srvAnwahl die neue ServerAnwahl
	 */
	public final void setServerAnwahl(ServerAnwahl srvAnwahl)
	{
		// Re-selecting the current value returns without any notification. This also stops the
		// re-entrant call that arrives when fireSrvAnwahlChanged selects the matching menu item.
		if (anwahl == srvAnwahl) {
			return;
		}
		// The selection is checked against the current implAnwahlen list. A selection outside that
		// list is logged and rejected before any state changes.
		if (!hatAnwahlImplementiert(srvAnwahl)) {
			Logger.SWFW.warn("ServerAnwahl setMode(ServerAnwahl.SIMULATIONSSERVER) strange usage ignored, obwohl kein Simulationsmode vorhanden.", new Exception());
			throw new IllegalArgumentException("Die ServerAnwahl " + srvAnwahl.name + " ist nicht implementiert.");
		}
		Logger.SWFW.info("ServerAnwahlMgr: Neue ServerAnwahl: '" + srvAnwahl + "', alt '" + getAnwahl() + "'.");
		// The field is assigned before firing, so the SELECTED event raised by the menu sync
		// returns at the equality check above.
		anwahl = srvAnwahl;
		fireSrvAnwahlChanged(srvAnwahl);
	}

	/**
	 * @param srvAnwahl
	 * @return true, wenn die ServerAnwahl vorhanden ist
	 */
	public boolean hatAnwahlImplementiert(ServerAnwahl srvAnwahl)
	{
		return getImplAnwahlen().isInList(srvAnwahl);
	}

	/**
	 * @param index
	 * @return true, wenn die ServerAnwahl mit diesem Index vorhanden ist
	 */
	public boolean hatAnwahlImplementiert(int index)
	{
		return getImplAnwahlen().isInList(index);
	}

	/**
	 * Soll nur einmal aufgerufen werden!!
	 * 
	 * @param theOptionMenu
	 * @param mnemonic
	 * @param theObserver
	 */
	public final void initAndRegisterServerAnwahlMenu(final JMenu theOptionMenu, final int mnemonic, final IServerAnwahlObserver theObserver)
	{
		final String msgPrefix = "ServerAnwahlMgr.initAndRegisterServerAnwahlMenu(theOptionMenu): ";
		if (theOptionMenu == null) {
			final NullPointerException e = new NullPointerException(msgPrefix + "theOptionMenu may not be null");
			Logger.SWFW.error(e);
			throw e;
		}
		// A non-null menu means a previous call already built the items. A second call would add a
		// duplicate submenu.
		if (jMenuSrvAnwahl != null) {
			final IllegalStateException e = new IllegalStateException(msgPrefix + "was called more than once.");
			Logger.SWFW.error(e);
			throw e;
		}
		jMenuSrvAnwahl = new JMenu("Server Anwahl");
		theOptionMenu.add(jMenuSrvAnwahl);
		// Registering the submenu makes its text follow the selection caption, which is the
		// ServerAnwahl's toString.
		registerForCaption(jMenuSrvAnwahl);
		srvAnwahlJMenuItems = new JRadioButtonMenuItem[konfigurations.length];
		initAndRegisterJMenuItem(ServerAnwahl.DEFAULT);
		initAndRegisterJMenuItem(ServerAnwahl.SIMULATIONSSERVER);
		// Items whose selection is not in implAnwahlen are disabled. The final fire then marks the
		// current item and informs theObserver, which registerAnwahlObserver has already informed
		// once.
		fireImplChanged();
		registerAnwahlObserver(theObserver);
		fireSrvAnwahlChanged(getAnwahl());
	}

	private void fireImplChanged()
	{
		if (srvAnwahlJMenuItems == null) {
			// DO nothing
			return;
		}
		for (int i = 0; i < srvAnwahlJMenuItems.length; i++) {
			// The array position doubles as the ServerAnwahl index, because
			// initAndRegisterJMenuItem stores each item at srvAnwahl.index.
			srvAnwahlJMenuItems[i].setEnabled(hatAnwahlImplementiert(i));
		}
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.mode.IRegisterForCaption#registerForCaption(javax.swing.AbstractButton)
	 */
	public final void registerForCaption(AbstractButton menuItemOrButtonOrEtc)
	{
		captionMgr.add(menuItemOrButtonOrEtc);
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.mode.IRegisterForCaption#registerForCaption(javax.swing.JLabel)
	 */
	public final void registerForCaption(JLabel label)
	{
		captionMgr.add(label);
	}

	/**
	 * @see de.pellerio.mst.libs.framework.mstapp.mode.IRegisterForCaption#deregisterForCaption(java.lang.Object)
	 */
	public final void deregisterForCaption(Object labelOrButtonOrEtc)
	{
		captionMgr.remove(labelOrButtonOrEtc);
	}

	/**
	 * @return Returns the implAnwahlen.
	 */
	public final ServerAnwahlListe getImplAnwahlen()
	{
		return implAnwahlen;
	}

	/**
	 * Setzt implAnwahlen. Ist die aktuelle Anwahl nicht enthalten, wird auf
	 * die Default-Anwahl der Liste gewechselt.
	 * 
	 * @param theimplAnwahlen
	 *        The implAnwahlen to set.
	 */
	public final void setImplAnwahlen(ServerAnwahlListe theimplAnwahlen)
	{
		if (theimplAnwahlen == null)
			throw new NullPointerException("implAnwahlen muss nichttrivial sein");
		if (theimplAnwahlen == ServerAnwahlListe.EMPTY_LISTE)
			throw new IllegalArgumentException("implAnwahlen muss mindestens eine gueltige Anwahl haben");
		// Lists are compared by identity, so passing the same list again does nothing.
		if (implAnwahlen != theimplAnwahlen) {
			// The new list is stored before the possible switch, because setServerAnwahl checks
			// against getImplAnwahlen. With the old list still in place, the list's default might
			// be rejected.
			implAnwahlen = theimplAnwahlen;
			if (!theimplAnwahlen.isInList(getAnwahl())) {
				setServerAnwahl(theimplAnwahlen.getDefaultServerAnwahl());
			}
			// Runs after the switch, so the item enablement matches the new list while the
			// selection is already valid.
			fireImplChanged();
		}
	}

	public void setImplOpModes(OpModeListe theImplOpModeListe)
	{
		if (theImplOpModeListe == null)
			throw new NullPointerException("Implementierte OpModeListe muss nichttrivial sein");
		if (theImplOpModeListe == OpModeListe.EMPTY_LISTE)
			throw new IllegalArgumentException("Implementierte OpModeListe muss mindestens einen gueltigen OpMode haben");

		// The current list is read from slot 0. Identity is enough here because every slot is
		// rebuilt from the same list below.
		if (theImplOpModeListe != getImplOpModeListe()) {
			for (int i = 0; i < konfigurations.length; i++) {
				OpModeKonfiguration theKonfig = konfigurations[i];
				konfigurations[i] = theKonfig.createKonfigurationForImplOpModes(theImplOpModeListe);
			}
			// All configurations are replaced, but only the one for the current selection is
			// pushed to the observer. The others are delivered on the next selection change.
			fireKonfigurationChange(getAnwahl());
		}
	}

	/**
	 * Diese Komponente wird bei jedem Anwahlwechsel eingefaerbt.
	 * 
	 * @param theComponent
	 */
	public void registerForServerAnwahlColor(JComponent theComponent)
	{
		colorObserver.add(theComponent);
	}

	/**
	 * Diese Komponente wird nicht mehr bei jedem Anwahlwechsel eingefaerbt.
	 * 
	 * @param comp
	 */
	public void deregisterForServerAnwahlColor(JComponent comp)
	{
		colorObserver.remove(comp);
	}

	/**
	 * Registriert einen ServerAnwahlObserver und informiert ihn sofort ueber die aktuelle Anwahl.
	 * 
	 * @param asrvAnwahlObserver
	 * @return true, wenn er neu registriert wurde
	 */
	public boolean registerAnwahlObserver(final IServerAnwahlObserver asrvAnwahlObserver)
	{
		if (null != asrvAnwahlObserver) {
			// Set.add returns true only for an observer that was not yet registered, so true here
			// means newly registered. The observer is informed of the current selection in both
			// cases.
			final boolean didExist = lowLevelAnwahlObserver.add(asrvAnwahlObserver);
			asrvAnwahlObserver.onServerAnwahlChange(getAnwahl());
			return didExist;
		}
		// A null observer is neither stored nor called.
		return false;
	}

	/**
	 * Deregistriert einen ServerAnwahlObserver.
	 * 
	 * @param asrvAnwahlObserver
	 * @return true, wenn er registriert war
	 */
	public boolean deregisterAnwahlObserver(final IServerAnwahlObserver asrvAnwahlObserver)
	{
		final boolean didExist = lowLevelAnwahlObserver.remove(asrvAnwahlObserver);
		return didExist;
	}

	private void initAndRegisterJMenuItem(ServerAnwahl srvAnwahl)
	{
		// The listener is bound to the selection it represents. Adding the item to the ButtonGroup
		// makes selecting one item deselect the others.
		srvAnwahlJMenuItems[srvAnwahl.index] = new JRadioButtonMenuItem(srvAnwahl.name);
		srvAnwahlJMenuItems[srvAnwahl.index].addItemListener(new SrvAnwahlChangedListener(srvAnwahl));
		srvAnwahlButtonGroup.add(srvAnwahlJMenuItems[srvAnwahl.index]);
		jMenuSrvAnwahl.add(srvAnwahlJMenuItems[srvAnwahl.index]);
	}

	private void fireSrvAnwahlChanged(ServerAnwahl srvAnwahl)
	{
		if (null != srvAnwahlJMenuItems) {
			int index = srvAnwahl.index;
			for (int i = 0; i < srvAnwahlJMenuItems.length; i++) {
				// Calling setSelected(true) can fire a SELECTED event back into setServerAnwahl.
				// That call returns early because the field already holds this selection.
				srvAnwahlJMenuItems[i].setSelected(i == index);
			}
		}
		for (Iterator<IServerAnwahlObserver> iter = lowLevelAnwahlObserver.iterator(); iter.hasNext();) {
			IServerAnwahlObserver observer = iter.next();
			// Null entries are skipped, since HashSet accepts a null element.
			if (null != observer) {
				observer.onServerAnwahlChange(srvAnwahl);
			}
		}
		captionMgr.setText(srvAnwahl.toString());
		for (Iterator<JComponent> iter = colorObserver.iterator(); iter.hasNext();) {
			JComponent comp = iter.next();
			if (null != comp) {
				// Colors come from the ServerAnwahl constants, so each selection has a fixed color
				// pair.
				comp.setBackground(srvAnwahl.backColor);
				comp.setForeground(srvAnwahl.foreColor);
			}
		}
		// Runs last, after all GUI-side updates, so the configuration observer is notified once
		// the caption and colors are already set.
		fireKonfigurationChange(srvAnwahl);
	}
	private void fireKonfigurationChange(ServerAnwahl srvAnwahl)
	{
		observer.onKonfigurationChange(konfigurations[srvAnwahl.index]);
	}


	private OpModeListe getImplOpModeListe()
	{
		return (konfigurations[0].getImplementierteModes());
	}


}
