/*
 * Holds the current OpModeKonfiguration and spreads every mode change to the menu's radio items,
 * the caption texts, the enable and visibility managers and the registered observers. A change
 * goes through setOpMode into the konfiguration, which may throw, and only after that is
 * fireOpModeObservers called. A new konfiguration arrives through onKonfigurationChange, which
 * updates the item texts and enablement and then fires again. The menu arrays stay null until
 * initAndRegisterOptionMenu runs once, and both fire methods skip the menu while it is null.
 */
package de.pellerio.mst.libs.framework.mstapp.mode;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;
import de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue.SetTextManager;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.AccessControlException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
* Verwaltet den aktuellen OpMode und das OpMode-Menue.
* Bei einem Wechsel werden gekoppelte Komponenten und Beobachter bedient.
*/
public final class OpModeMgr implements IOpModeKonfigurationObserver, IRegisterForCaption
{
	/**
	 * Die aktuelle Konfiguration mit dem momentanen OpMode.
	 */
	private OpModeKonfiguration opModeKonfiguration;

	/**
	 * Beobachter, die bei jedem OpMode-Wechsel benachrichtigt werden.
	 */
	private final Set<IOpModeObserver> lowLevelOpModeObservers;

    /**
     * Every fire sets the registered labels and buttons to opMode.toString(), so the constructor's
     * placeholder text is replaced by the fire at the end of the constructor.
     */
    private final SetTextManager captionMgr;

	/**
	 * Nehmen Components und Opmode koppelnde Objekte auf.
	 */
	final ASetComponentValueByOpModeAndListe enableMgr = new ASetComponentValueByOpModeAndListe(OpMode.BETRACHTEN)
	{
		// Components registered through registerForEnablement get setEnabled with the value the
		// base class computes; the manager is notified as one of the observers.
		void setValue(Component comp, boolean value) { comp.setEnabled(value); }
	};


	/**
	 * Same pattern as enableMgr, but for setVisible on components registered through
	 * registerForVisibility.
	 */
	final ASetComponentValueByOpModeAndListe visibleMgr = new ASetComponentValueByOpModeAndListe(OpMode.BETRIEB)
	{
		void setValue(Component comp, boolean value) { comp.setVisible(value); }
	};

    /**
     * Null until the menu is built, which also tells initAndRegisterOptionMenu it has already run
     * and lets the fire loops skip the menu.
     */
    private JMenu jMenuOpMode = null;
    private JRadioButtonMenuItem[] opModeJMenuItems = null;
    
	
    
	public OpModeMgr(OpModeKonfiguration konfiguration)
	{
		this.lowLevelOpModeObservers = new HashSet<IOpModeObserver>();
		// A null konfiguration is not rejected here, but getOpMode in the fire below then fails
		// with NullPointerException.
		this.opModeKonfiguration = konfiguration;
		captionMgr = new SetTextManager("OpModeMgr.XTor sollte nie zu sehen sein.");

		// Both managers are added before the first fire so they receive the initial mode.
		this.lowLevelOpModeObservers.add(enableMgr);
		this.lowLevelOpModeObservers.add(visibleMgr);

		this.fireOpModeObservers(this.getOpMode());
	}
	
    public final void initAndRegisterOptionMenu(JMenu theOptionMenu, int menuPos, IOpModeObserver ret) {
    	String msg = "OpModeMgr.initAndRegisterServerAnwahlMenu(theOptionMenu): ";
    	if (theOptionMenu == null)
    		throw new NullPointerException(msg + "theOptionMenu may not be null");
    	if(jMenuOpMode != null) {
    		throw new IllegalStateException(msg + "was called more than once.");
    	}
    	this.jMenuOpMode = new JMenu();
    	theOptionMenu.add(jMenuOpMode, menuPos);
        OpMode[] values = de.pellerio.mst.libs.framework.mstapp.mode.OpMode.VALUES;
        // fireOpModeObservers selects item i when i equals opMode.index, so items are created in
        // OpMode.VALUES order.
        this.opModeJMenuItems = new JRadioButtonMenuItem[values.length];
    	ButtonGroup opModeGroup = new ButtonGroup();
    	for (int i=0; i<values.length; i++) {
    		this.opModeJMenuItems[i] = this.initMenuItem(this.jMenuOpMode, values[i]);
    		opModeGroup.add(this.opModeJMenuItems[i]);
    	}
    	registerForCaption(jMenuOpMode);
    	// Sets each item's text and enablement and selects the current mode's item before the
    	// caller's observer is added.
    	fireOpModeKonfigurationObservers(getOpModeKonfiguration());
		registerIOpModeObserver(ret);
    }
    
    private final JRadioButtonMenuItem initMenuItem(JMenu jMenuOpMode, OpMode values) {
        String im = this.getOpModeKonfiguration().getItemName(values);
        JRadioButtonMenuItem jRadioButtonMenuItem = new JRadioButtonMenuItem(im);

        jRadioButtonMenuItem.addItemListener(new OpModeChangedListener(values));
        jMenuOpMode.add(jRadioButtonMenuItem);
        return jRadioButtonMenuItem;
    }


    private class OpModeChangedListener implements ItemListener {
    	private final OpMode opMode;
    	public OpModeChangedListener(OpMode opMode) {
    		this.opMode = opMode;
		}

    	public void itemStateChanged(ItemEvent e) {
    		// Selecting one grouped item also deselects the previous one; only the SELECTED event
    		// acts.
    		if(e.getStateChange() == ItemEvent.SELECTED) {
    			try {
    				// Uses the empty password, so choosing a protected mode runs the
    				// konfiguration's check with "". If the check throws, the konfiguration keeps
    				// its mode and the refire in the catch reselects the old item.
    				OpModeMgr.this.setOpMode(this.opMode);
    			} catch (AccessControlException ex) {
    				Logger.SWFW.error("OpModeChangedListener: Tried to access a mode without correct authorisation");
    				// Reset auf aktuellen Mode.
    				fireOpModeObservers(getOpMode());
    			} catch (Exception ex) {
    				Logger.SWFW.error("OpModeChangedListener: Unexpected exception. " + ex.toString());
    				// Reset auf aktuellen Mode.
    				fireOpModeObservers(getOpMode());
    			}
    		}
    	}

    	@Override
    	public String toString() {
    		return super.toString() + " (" + this.opMode.toString() + ")";
    	}
    }

	/**
	 * @return Current used OpMode
	 */
	public final OpMode getOpMode()
	{
		return this.opModeKonfiguration.getOpMode();
	}

	/**
	 * Setzt den OpMode und benachrichtigt alle Beobachter.
	 * @param opMode
	 */
	public final void setOpMode(OpMode opMode, String passwort)
	{
		// An unchanged mode fires nothing; a rejected mode throws before the fire, so observers
		// never see it.
		if (opMode != this.getOpMode())
		{
			// kann bei fehlender Berechtigung eine Exception werfen
			this.getOpModeKonfiguration().setOpMode(opMode, passwort);

			this.fireOpModeObservers(opMode);
		}
	}
	
	/**
	 * Setzt den OpMode mit leerem Passwort.
	 *
	 * @param opMode
	 */
	@Deprecated
    public final void setOpMode(OpMode opMode) {
        setOpMode(opMode, "");
    }

	public final void registerIOpModeObserver(IOpModeObserver com)
	{
		if (com != null)
		{
			this.lowLevelOpModeObservers.add(com);

			// A new observer gets the current mode at once; registering it twice leaves one entry
			// in the set but calls it again.
			com.onOpModeChange(this.getOpMode());
		}
	}

	public final void deregisterIOpModeObserver(IOpModeObserver com)
	{
		this.lowLevelOpModeObservers.remove(com);
	}

    public final void registerForCaption(JLabel label) {
        this.captionMgr.add(label);
    }

    public final void registerForCaption(AbstractButton menuItemOrButtonOrEtc) {
        this.captionMgr.add(menuItemOrButtonOrEtc);
    }

    public final void deregisterForCaption(Object object) {
        this.captionMgr.remove(object);
    }

	public final void registerForEnablement(Component furInListeEnabeln, OpModeListe enabledFallsInListe)
	{
		this.enableMgr.add(furInListeEnabeln, enabledFallsInListe);
	}

	public final void deregisterForEnablement(Component forgetIt)
	{
		this.enableMgr.remove(forgetIt);
	}

	public final void registerForVisibility(Component furInListeVisibeln, OpModeListe visibleFallsInListe)
	{
		this.visibleMgr.add(furInListeVisibeln, visibleFallsInListe);
	}

	public final void deregisterForVisibility(Component forgetIt)
	{
		this.visibleMgr.remove(forgetIt);
	}
	public final OpModeKonfiguration getOpModeKonfiguration()
	{
		return opModeKonfiguration;
	}

	public final void onKonfigurationChange(OpModeKonfiguration konfig)
	{
		checkNotNull(konfig, "opModeKonfiguration");

		// The field is assigned before the fire, so fireOpModeKonfigurationObservers reads the new
		// konfiguration's mode through getOpMode.
		this.opModeKonfiguration = konfig;

		this.fireOpModeKonfigurationObservers(konfig);
	}

	private final void fireOpModeObservers(OpMode opMode)
	{
		int opModeIndex = opMode.index;
		// -1 makes the loop run zero times while no menu exists.
		int optionMenuItemCount = this.opModeJMenuItems == null ? -1 : this.opModeJMenuItems.length;
		for(int i=0; i < optionMenuItemCount; i++)
		  this.opModeJMenuItems[i].setSelected(i == opModeIndex);

		this.captionMgr.setText(opMode.toString());

		// HashSet order, so observers are called in no defined order.
		Iterator iter = this.lowLevelOpModeObservers.iterator();
		while (iter.hasNext())
		{
			IOpModeObserver aktuell = (IOpModeObserver) iter.next();
			if (aktuell != null) aktuell.onOpModeChange(opMode);
		}
	}
	final private static void checkNotNull(Object obj, String role)
	{
		if (null == obj) throw new NullPointerException(role + " darf nicht null sein.");
	}

	/**
	 * Aktualisiert Enablement und Beschriftung der Menuepunkte fuer die neue
	 * Konfiguration und benachrichtigt danach die OpMode-Beobachter.
	 *
	 * @param newKonfiguration die neue Konfiguration
	 */
	private final void fireOpModeKonfigurationObservers(OpModeKonfiguration newKonfiguration)
	{
		int optionMenuItemCount = this.opModeJMenuItems == null ? -1 : this.opModeJMenuItems.length;
		for(int i=0; i < optionMenuItemCount; i++) {
			OpMode mode = OpMode.VALUES[i];
			// Modes that are not implemented get a disabled item, and protected ones get the "
			// (Passwort)" suffix from getItemName.
			this.opModeJMenuItems[i].setEnabled(newKonfiguration.isImplemented(mode));
			this.opModeJMenuItems[i].setText(newKonfiguration.getItemName(mode));
		}
		// Refires with the mode stored in the field, which after onKonfigurationChange is the new
		// konfiguration's mode.
		this.fireOpModeObservers(this.getOpMode());
	}	
}
