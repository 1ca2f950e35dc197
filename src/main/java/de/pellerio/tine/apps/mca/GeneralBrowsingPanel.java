/*
 * Builds a form where the user picks either a stored machine configuration or a context, property
 * and device, then hands that choice to the engine as overview channels. The combo models are
 * bound both ways to the engine's selector. Item listeners write the user's picks into the
 * selector, and selector property-change events write values and lists back into the models.
 * initialize must run before initConnections, because the listeners use the models and radio
 * button it creates. Machine names and configurations are read on the engine's executor, and the
 * models are then filled on the Swing event thread.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class GeneralBrowsingPanel extends JPanel {

	private static final long serialVersionUID = -9047069792756934229L;

	private JComboBox<String> contextCombo;
	private JComboBox<String> propertyCombo;
	private JComboBox<String> deviceCombo;
	private JComboBox<MachineConfiguration> configCombo;

	private JRadioButton configRadioButton;
	private JRadioButton propertyRadioButton;

	private JButton selectButton;

	private AcopComboBoxModel<String> contextModel;
	private AcopComboBoxModel<String> propertyModel;
	private AcopComboBoxModel<String> deviceModel;
	private AcopComboBoxModel<MachineConfiguration> configModel;

	/**
	 * Gives access to the shared selector and executor service; every binding in this panel goes
	 * through its selector.
	 */
	private final MCAEngine engine;

	/**
	 * Order matters: initConnections captures the models and the radio button, so initialize must
	 * have created them first.
	 */
	public GeneralBrowsingPanel(final MCAEngine engine) {
		this.engine = engine;
		initialize();
		initConnections();
	}

	private void initConnections() {

		// Mirrors the selector's chosen context, property and device into the models; the item
		// listeners set in initialize carry the user's picks the other way.
		engine.getSelector().addPropertyChangeListener("overviewSelectedContext",
				PropertyChangeListenerAdapter.p(contextModel::setSelectedItem));
		engine.getSelector().addPropertyChangeListener("overviewSelectedProperty",
				PropertyChangeListenerAdapter.p(propertyModel::setSelectedItem));
		engine.getSelector().addPropertyChangeListener("overviewSelectedDevice",
				PropertyChangeListenerAdapter.p(deviceModel::setSelectedItem));

		// A new device list replaces the model's elements, then a selection is restored: the
		// selector's current device if it has one, else the first entry. Example: devices {A, B}
		// with no selected device selects A. A null or empty list sets no selection.
		engine.getSelector().addPropertyChangeListener("overviewDevices",
				PropertyChangeListenerAdapter.p(devices -> {
					deviceModel.setElements((String[]) devices);
					if ((devices!=null) && (((String[]) devices).length > 0))
						if (engine.getSelector().getOverviewSelectedDevice() == null)
							deviceModel.setSelectedItem(((String[]) devices)[0]);
						else
							deviceModel.setSelectedItem(engine.getSelector().getOverviewSelectedDevice());
				}));
		
		// Uses the same selection rule as the device list: keep the selector's property, else take
		// the first entry.
		engine.getSelector().addPropertyChangeListener("overviewProperties",
				PropertyChangeListenerAdapter.p(properties -> {
					propertyModel.setElements((String[]) properties);
					if ((properties!=null) && (((String[]) properties).length > 0))
						if (engine.getSelector().getOverviewSelectedProperty() == null)
							propertyModel.setSelectedItem(((String[]) properties)[0]);
						else
							propertyModel.setSelectedItem(engine.getSelector().getOverviewSelectedProperty());
				}));
		
		// Toggling this flag re-reads the machine names on the executor, off the event thread. It
		// then refills the context model on the event thread and reselects the selector's current
		// context, even if that is null.
		engine.getSelector().addPropertyChangeListener("importantContextsOnly", 
				PropertyChangeListenerAdapter.p(val -> engine.getExecutorService().execute(() -> {
					MachineData[] data = engine.getSelector().getMachineData();
					String[] s = new String[data.length];
					for (int i=0;i<s.length;i++)
						s[i] = data[i].getMachineName();
					SwingUtilities.invokeLater(() -> {		
						contextModel.setElements(s);
						contextModel.setSelectedItem(engine.getSelector().getOverviewSelectedContext());
					});
				})));

		// A newly selected machine replaces the configuration list. If there is at least one
		// configuration, the first is selected and configuration mode is switched on; otherwise
		// the configuration radio button is cleared.
		engine.getSelector().addPropertyChangeListener("selectedMachineData",
				PropertyChangeListenerAdapter.p((MachineData d) -> {
					MachineConfiguration[] c = d.getViewerConfigurations();
					configModel.setElements(c);
					if (c.length > 0) {
						configModel.setSelectedItem(c[0]);
						configRadioButton.setSelected(true);
					} else {
						configRadioButton.setSelected(false);
					}
				}));

		// Initial load: fetches machine names and the selected machine data together on the
		// executor, then fills both models on the event thread. Unlike the important-contexts
		// listener, it falls back to the first context when the selector has none.
		engine.getExecutorService().execute(() -> {
			
			MachineData[] data = engine.getSelector().getMachineData();
			String[] s = new String[data.length];
			for (int i=0;i<s.length;i++)
				s[i] = data[i].getMachineName();
			
			final MachineData selected = engine.getSelector().getSelectedMachineData();
			
			SwingUtilities.invokeLater(() -> {

				contextModel.setElements(s);
				if (s.length > 0)
					if (engine.getSelector().getOverviewSelectedContext() == null)
						contextModel.setSelectedItem(s[0]);
					else
						contextModel.setSelectedItem(engine.getSelector().getOverviewSelectedContext());

				// With no machine selected yet, the configuration list stays empty until a
				// selectedMachineData event arrives.
				if (selected != null) {
					MachineConfiguration[] c = selected.getViewerConfigurations();
					configModel.setElements(c);
					if (c.length > 0) {
						configModel.setSelectedItem(c[0]);
						configRadioButton.setSelected(true);
					} else {
						configRadioButton.setSelected(false);
					}
				}
			});
		});
	}

	private void initialize() {

		contextModel = new AcopComboBoxModel<>(String.class);
		deviceModel = new AcopComboBoxModel<>(String.class);
		propertyModel = new AcopComboBoxModel<>(String.class);
		configModel = new AcopComboBoxModel<>(MachineConfiguration.class);

		contextCombo = new JComboBox<>(contextModel);
		contextCombo.addItemListener(ItemListenerAdapter.sel(engine.getSelector()::setOverviewSelectedContext));

		deviceCombo = new JComboBox<>(deviceModel);
		deviceCombo.addItemListener(ItemListenerAdapter.sel(engine.getSelector()::setOverviewSelectedDevice));

		propertyCombo = new JComboBox<>(propertyModel);
		propertyCombo.addItemListener(ItemListenerAdapter.sel(engine.getSelector()::setOverviewSelectedProperty));

		configCombo = new JComboBox<>(configModel);

		configRadioButton = new JRadioButton("Configurations");
		// The two modes exclude each other in the UI. Configuration mode enables only the
		// configuration combo, and property mode enables only the context, device and property
		// combos.
		configRadioButton.addItemListener(ItemListenerAdapter.stateChanged(selected -> {
			Arrays.asList(contextCombo, deviceCombo, propertyCombo).forEach(c -> {
				c.setEnabled(!selected);
			});
			configCombo.setEnabled(selected);
		}));
		propertyRadioButton = new JRadioButton("Properties");

		AdvancedButtonGroup.of(configRadioButton, propertyRadioButton);

		// default state
		configRadioButton.setSelected(true);

		JPanel radioPanel = new JPanel(new GridBagLayout());
		radioPanel.add(configRadioButton, Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, 0, 0, 2, 2));
		radioPanel.add(propertyRadioButton, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 0, 0, 2, 0));

		// A fixed 200x22 size keeps all four combos the same width whatever their contents.
		Dimension dim = new Dimension(200, 22);
		Utilities.setFixedSize(contextCombo, dim);
		Utilities.setFixedSize(deviceCombo, dim);
		Utilities.setFixedSize(propertyCombo, dim);
		Utilities.setFixedSize(configCombo, dim);

		setLayout(new GridBagLayout());
		
		selectButton = new JButton("Add Selection");
		// The engine call runs on the executor so the event thread is not blocked. In
		// configuration mode, the selected configuration is added. Otherwise, context, server,
		// device and property are read from the selector rather than the combos and passed as
		// context, server, property, device; the server has no combo of its own.
		selectButton.addActionListener(e -> {
			engine.getExecutorService().execute(() -> {
				if (configRadioButton.isSelected()) {
					MachineConfiguration config = (MachineConfiguration) configCombo.getSelectedItem();
					engine.addOverViewChannels(config);
				} else {
					String context = engine.getSelector().getOverviewSelectedContext();
					String server = engine.getSelector().getOverviewSelectedServer();
					String device = engine.getSelector().getOverviewSelectedDevice();
					String property = engine.getSelector().getOverviewSelectedProperty();
					engine.addOverViewChannel(context, server, property, device);
				}
			});
		});
		// layout
		add(radioPanel, Utilities.gbc(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 5, 3, 5));

		// Each label uses the same row value as its combo in column 1, so the two sit side by
		// side.
		add(new JLabel("Config.:"), Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 1, 5, 3, 5));
		add(new JLabel("Context:"), Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 5, 3, 5));
		add(new JLabel("Property:"), Utilities.gbc(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 1, 5, 3, 5));
		add(new JLabel("Device:"), Utilities.gbc(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 5, 3, 5));

		add(configCombo, Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 3, 3, 5));
		add(contextCombo, Utilities.gbc(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 3, 3, 5));
		add(propertyCombo, Utilities.gbc(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 3, 3, 5));
		add(deviceCombo, Utilities.gbc(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 3, 3, 5));

		add(selectButton, Utilities.gbc(0, 5, 2, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 3, 5, 3, 5));
	}
}
