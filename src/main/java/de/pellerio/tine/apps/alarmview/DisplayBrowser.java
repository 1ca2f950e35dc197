package de.pellerio.tine.apps.alarmview;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class represents gui component for choosing time interval of which
 * alarms are reported. Available choices are: only actual state or all alarms
 * from specified time interval.
 */
public class DisplayBrowser extends JPanel {

	private static final long serialVersionUID = 1L;
	private JRadioButton liveButton;
	private JRadioButton archiveButton;
	private boolean live = true;

	/**
	 * Constructor.
	 */
	public DisplayBrowser() {
		initialize();
	}

	/**
	 * Initialize GUI.
	 */
	private void initialize() {

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Alarm Display"));

		liveButton = new JRadioButton("Live");
		// Item events from the Live button drive setLive. Selecting Archive deselects Live through
		// the group, which reaches setLive(false).
		liveButton.addItemListener(ItemListenerAdapter.stateChanged(this::setLive));
		archiveButton = new JRadioButton("Archive");
		new AdvancedButtonGroup(new AbstractButton[] { liveButton, archiveButton });
		// live already starts true, so the event this raises returns early in setLive and fires no
		// property change.
		liveButton.setSelected(live);

		add(liveButton, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, 0, 1));
		add(archiveButton, Utilities.gbc(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, 0, 1));
	}

	/**
	 * Sets this component to live.
	 *
	 * @param live
	 *            live if true, archive otherwise.
	 */
	public void setLive(boolean live) {

		// The button updates below raise item events that call back into this method. This guard
		// ends that loop, and "live" fires only on a real change.
		if (this.live == live) {
			return;
		}
		this.live = live;
		liveButton.setSelected(live);
		archiveButton.setSelected(!live);
		firePropertyChange("live", !live, live);
	}

	/**
	 * Returns live selection.
	 *
	 * @return true if live selection is used, false otherwise.
	 */
	public boolean isLive() {
		return live;
	}

	/**
	 * Sets enable state.
	 *
	 * @param enabled
	 *            if true then gui components are active, inactive otherwise.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The buttons are null until initialize has run.
		if (archiveButton != null) {
			archiveButton.setEnabled(enabled);
			liveButton.setEnabled(enabled);
		}
	}

}
