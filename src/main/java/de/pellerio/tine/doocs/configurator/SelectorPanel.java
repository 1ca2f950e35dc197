/*
 * Shows three labelled, editable, auto-completing combo boxes in one row for facility, device and
 * location, and keeps them in step with a shared PropertySelector in both directions.
 * Property-change events from the selector refill a combo's list, move its selection, or enable
 * and disable the whole panel while the selector is busy. The user commits a choice by pressing
 * Enter in a combo's editor or by closing its popup, which calls the matching setter or reselect
 * method on the selector. Components are created lazily by their getters, so each exists once
 * however often it is asked for.
 */
package de.pellerio.tine.doocs.configurator;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class SelectorPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JLabel facilityText;
	private JLabel deviceText;
	private JLabel locationText;
	private JComboBox<String> facilityCombo;
	private JComboBox<String> deviceCombo;
	private JComboBox<String> locationCombo;
	/**
	 * Shared with the code that owns the selector; this panel both reads its lists and selections
	 * and writes the user's choices back to it.
	 */
	protected final PropertySelector selector;
	/**
	 * The components are built and laid out before the listener is registered, so any event that
	 * arrives later already finds the combos in place.
	 */
	public SelectorPanel(PropertySelector selector) {
		this.selector = selector;
		initialize();
		initializeConnections();
	}
	private void initializeConnections() {
		selector.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Events for "properties" and "selectedProperty" are accepted and ignored; only
				// the facility, device and location lists and selections, plus the busy flag,
				// affect this panel.
				String propertyName = evt.getPropertyName();
				if ("properties".equals(propertyName)
						|| ("selectedProperty".equals(propertyName))) {
				} else if ("devices".equals(propertyName)) {
					// A list event replaces the whole contents of the model; the cast holds
					// because each combo getter installs an AcopComboBoxModel.
					String[] devices = selector.getDevices();
					((AcopComboBoxModel) getDeviceCombo().getModel())
							.setElements(devices);
				} else if ("selectedDevice".equals(propertyName)) {
					getDeviceCombo().setSelectedItem(
							selector.getSelectedDevice());
				} else if ("locations".equals(propertyName)) {
					String[] locations = selector.getLocations();
					((AcopComboBoxModel) getLocationCombo().getModel())
							.setElements(locations);
				} else if ("selectedLocation".equals(propertyName)) {
					getLocationCombo().setSelectedItem(
							selector.getSelectedLocation());
				} else if ("facilities".equals(propertyName)) {
					String[] facilities = selector.getFacilities();
					((AcopComboBoxModel) getFacilityCombo().getModel())
							.setElements(facilities);
				} else if ("selectedFacility".equals(propertyName)) {
					getFacilityCombo().setSelectedItem(
							selector.getSelectedFacility());
				} else if ("busy".equals(propertyName)) {
					// Disabling goes through the overridden setEnabled, so all three combos are
					// greyed out and cannot commit a new choice while the selector reports busy.
					setEnabled(!selector.isBusy());
				}
			}
		});
	}
	private void initialize() {
		setLayout(new GridBagLayout());

		// One row of three equal-width columns with a 10 pixel horizontal gap; each column holds a
		// label above its combo, and the combo is stretched to the column width.
		JPanel contentPanel = new JPanel(new GridLayout(1, 3, 10, 2));
		JPanel p1 = new JPanel(new GridBagLayout());

		p1.add(getFacilityText(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 2, 1, 0), 0, 0));
		p1.add(getFacilityCombo(),
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(1, 0, 0, 0), 0, 0));

		JPanel p2 = new JPanel(new GridBagLayout());
		p2.add(getDeviceText(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 2, 1, 0), 0, 0));
		p2.add(getDeviceCombo(),
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 1), 0, 0));

		JPanel p3 = new JPanel(new GridBagLayout());
		p3.add(getLocationText(),
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 2, 1, 0), 0, 0));
		p3.add(getLocationCombo(),
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(1, 0, 0, 0), 0, 0));

		contentPanel.add(p1);
		contentPanel.add(p2);
		contentPanel.add(p3);

		// The NORTHWEST anchor with zero vertical weight keeps the row at the top of any taller
		// panel, while the horizontal fill lets it use the full width.
		add(contentPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}
	/**
	 * Takes the Backspace key binding out of the editor's focused input map and drops the
	 * "nonstrict-backspace" action from its action map; the editor component must be a
	 * JTextComponent or the cast fails.
	 */
	private void removeBackspaceHandler(JComboBox<?> comboBox) {
		ActionMap editorActionMap = ((JTextComponent) comboBox.getEditor()
				.getEditorComponent()).getActionMap();
		InputMap editorInputMap = ((JTextComponent) comboBox.getEditor()
				.getEditorComponent()).getInputMap();
		editorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
		editorActionMap.remove("nonstrict-backspace");
	}
	/**
	 * Commits happen on two paths, Enter in the editor and closing the popup, and both report to
	 * the selector with true as the second argument.
	 */
	private JComboBox<String> getFacilityCombo() {
		if (facilityCombo == null) {
			facilityCombo = new JComboBox<String>();
			facilityCombo.setModel(new AcopComboBoxModel(String.class));
			facilityCombo.setEditable(true);
			facilityCombo.setToolTipText("Select Facility");
			AutoCompleteDecorator.decorate(facilityCombo);
			// Only the facility combo limits the popup to eight visible rows; the other two keep
			// the Swing default.
			facilityCombo.setMaximumRowCount(8);
			// Forces a heavyweight popup window instead of a lightweight one.
			facilityCombo.setLightWeightPopupEnabled(false);
			facilityCombo.setAutoscrolls(true);
			facilityCombo.setFocusCycleRoot(false);
			facilityCombo.getEditor().getEditorComponent()
					.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							// If the selector already holds "A" and the editor shows "A", Enter
							// calls reselectFacility; any other text, including null, goes to
							// setSelectedFacility.
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								String s = (String) facilityCombo.getSelectedItem();
								if (s != null && s.equals(selector.getSelectedFacility()))
									selector.reselectFacility(true);
								else
									selector.setSelectedFacility(s, true);
							}
						}
					});
			facilityCombo.addPopupMenuListener(new PopupMenuListener() {

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// The current item is sent every time the popup closes, even if it equals the
					// selector's current facility.
					selector.setSelectedFacility(
							(String) facilityCombo.getSelectedItem(), true);
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			// Called after AutoCompleteDecorator.decorate, so any Backspace binding installed
			// there is removed too.
			removeBackspaceHandler(facilityCombo);
		}
		return facilityCombo;
	}
	/**
	 * Built the same way as the facility combo but without the eight-row limit, the autoscroll
	 * setting or the focus-cycle setting.
	 */
	private JComboBox<String> getDeviceCombo() {
		if (deviceCombo == null) {
			deviceCombo = new JComboBox<String>();
			deviceCombo.setModel(new AcopComboBoxModel(String.class));
			deviceCombo.setEditable(true);
			deviceCombo.setToolTipText("Select Device");
			AutoCompleteDecorator.decorate(deviceCombo);
			deviceCombo.setLightWeightPopupEnabled(false);
			deviceCombo.getEditor().getEditorComponent()
					.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								String s = (String) deviceCombo.getSelectedItem();
								if (s != null && s.equals(selector.getSelectedDevice()))
									selector.reselectDevice(true);
								else
									selector.setSelectedDevice(s, true);
							}
						}
					});
			deviceCombo.addPopupMenuListener(new PopupMenuListener() {

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					selector.setSelectedDevice(
							(String) deviceCombo.getSelectedItem(), true);
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			removeBackspaceHandler(deviceCombo);
		}
		return deviceCombo;
	}
	/**
	 * Same construction and commit paths as the device combo, reporting to the location methods of
	 * the selector.
	 */
	private JComboBox<String> getLocationCombo() {
		if (locationCombo == null) {
			locationCombo = new JComboBox<String>();
			locationCombo.setModel(new AcopComboBoxModel(String.class));
			locationCombo.setEditable(true);
			locationCombo.setToolTipText("Select Location");
			AutoCompleteDecorator.decorate(locationCombo);
			locationCombo.setLightWeightPopupEnabled(false);
			locationCombo.getEditor().getEditorComponent()
					.addKeyListener(new KeyAdapter() {
						@Override
						public void keyPressed(KeyEvent e) {
							if (e.getKeyCode() == KeyEvent.VK_ENTER) {
								String s = (String) locationCombo.getSelectedItem();
								if (s != null && s.equals(selector.getSelectedLocation()))
									selector.reselectLocation(true);
								else
									selector.setSelectedLocation(s, true);
							}
						}
					});
			locationCombo.addPopupMenuListener(new PopupMenuListener() {

				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					selector.setSelectedLocation(
							(String) locationCombo.getSelectedItem(), true);
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
			removeBackspaceHandler(locationCombo);
		}
		return locationCombo;
	}
	/**
	 * The three labels are created on first use and get a plain, non-bold version of their default
	 * font.
	 */
	private JLabel getFacilityText() {
		if (facilityText == null) {
			facilityText = new JLabel();
			facilityText.setText("Facility");
			facilityText.setFont(facilityText.getFont().deriveFont(Font.PLAIN));
		}
		return facilityText;
	}
	private JLabel getDeviceText() {
		if (deviceText == null) {
			deviceText = new JLabel();
			deviceText.setText("Device");
			deviceText.setFont(deviceText.getFont().deriveFont(Font.PLAIN));
		}
		return deviceText;
	}
	private JLabel getLocationText() {
		if (locationText == null) {
			locationText = new JLabel();
			locationText.setText("Location");
			locationText.setFont(locationText.getFont().deriveFont(Font.PLAIN));
		}
		return locationText;
	}
	/**
	 * Passes the state on to all three combos, because disabling a container alone does not
	 * disable its children.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		getFacilityCombo().setEnabled(enabled);
		getDeviceCombo().setEnabled(enabled);
		getLocationCombo().setEnabled(enabled);
	}
}
