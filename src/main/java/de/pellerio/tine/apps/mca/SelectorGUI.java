/*
 * Selector bar with a subsystem combo listing configuration files, a configuration combo and an
 * AcopSpider indicator. The combos and the engine's selector are kept in step in both directions.
 * Property changes from the selector refill the combos or change their selection, and user choices
 * in the combos are sent back to the selector. A change of the engine's selected main channel also
 * moves the configuration combo to that channel's configuration.
 */
package de.pellerio.tine.apps.mca;

import de.pellerio.acop.displayers.AcopSpider;
import de.pellerio.tine.apps.common.AutoSelectionListComboModel;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SelectorGUI extends JPanel {

	private static final long serialVersionUID = 1L;

	private JComboBox<Configuration> configurationSelectorCombo;
	private JComboBox<ConfigurationFile> subsystemSelectorCombo;
	private AcopSpider spider;
	
	private MCAEngine engine;
	
	public SelectorGUI(MCAEngine engine) {
		this.engine = engine;
		initialize();
		initializeEngineConnections();
	}
	
	private void initializeEngineConnections() {
		// The configuration combo follows only main channels that have a devices array; a null
		// channel or one without devices leaves the combo unchanged.
		engine.addPropertyChangeListener("selectedMainChannel", evt -> {
			Object ch = evt.getNewValue();
			if (ch != null && ((MainChannel)ch).getDevicesArray() != null) {
				getConfigurationSelectorCombo().setSelectedItem(((MainChannel)ch).getConfiguration());
			}
		});
		
		engine.getSelector().addPropertyChangeListener("configurations",
			PropertyChangeListenerAdapter.<Object[]>p(configs -> {
				((AutoSelectionListComboModel) getConfigurationSelectorCombo().getModel()).setElements(configs,
					engine.getSelector().getSelectedConfiguration());
			}));
		
		engine.getSelector().addPropertyChangeListener("configurationFiles",
				PropertyChangeListenerAdapter.<Object[]>p(files -> {
					((AutoSelectionListComboModel) getSubsystemSelectorCombo().getModel()).setElements(files, 
						engine.getSelector().getSelectedConfigurationFile());
			}));
		
		// The selector's own changes of configuration are mirrored into the combo, which calls the
		// item listener below. That listener then sets the same configuration on the selector
		// again.
		engine.getSelector().addPropertyChangeListener("selectedConfiguration",
				PropertyChangeListenerAdapter.p(getConfigurationSelectorCombo()::setSelectedItem));
	}

	private void initialize() {
		JPanel northPanel = new JPanel(new GridBagLayout());
		northPanel.add(new JLabel("Subsystem: "), Utilities.gbc(2,0,1,1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				1,5,1,1));
		northPanel.add(getSubsystemSelectorCombo(), Utilities.gbc(3,0,1,1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				1));
		northPanel.add(new JLabel("Configuration: "), Utilities.gbc(4,0,1,1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				1,5,1,1));
		northPanel.add(getConfigurationSelectorCombo(), Utilities.gbc(5,0,1,1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
				1));
		// The spider is the only item given horizontal weight and is anchored east, so it takes
		// the spare width and sits at the right end of the row.
		northPanel.add(getSpider(), Utilities.gbc(10,0,1,1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 
				1));

		this.setLayout(new GridBagLayout());
		this.add(northPanel, Utilities.gbc(0,0,1,1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 
				5));
	}

	private AcopSpider getSpider() {
		if (spider == null) {
			spider = new AcopSpider();
			Utilities.setFixedSize(spider, new Dimension(35, 35));
		}
		return spider;
	}

	private JComboBox<Configuration> getConfigurationSelectorCombo() {
		if (configurationSelectorCombo == null) {
			configurationSelectorCombo = new JComboBox<Configuration>(
				new AutoSelectionListComboModel(Configuration.class, Optional.empty()));
			configurationSelectorCombo.addItemListener(ItemListenerAdapter.sel(e -> {
				// The configuration is applied on the engine's executor, not on the Swing thread.
				// When the task runs, the chosen item is compared by identity with the combo's
				// current selection, and a choice that has since been replaced is dropped.
				engine.getExecutorService().execute(() -> {
					Configuration c1 = (Configuration) configurationSelectorCombo.getSelectedItem();
					if (e == c1) {
						engine.getSelector().setSelectedConfiguration(c1);
					}
				});
			}));
			configurationSelectorCombo.setRenderer(new TooltipComboBoxRenderer());
			Utilities.setFixedSize(configurationSelectorCombo, new Dimension(280, 17));
		}
		return configurationSelectorCombo;
	}

	private JComboBox<ConfigurationFile> getSubsystemSelectorCombo() {
		if (subsystemSelectorCombo == null) {
			subsystemSelectorCombo = new JComboBox<ConfigurationFile>(
				new AutoSelectionListComboModel(ConfigurationFile.class, Optional.empty()));
			// Each file is shown by its name, and the same name is also used as the tooltip.
			subsystemSelectorCombo.setRenderer(DefaultListRenderer.with(v -> (ConfigurationFile)v, v -> v.getName(), 
				(c, v, i, s, f) -> c.setToolTipText(v.getName())));
			// Unlike the configuration combo, a subsystem choice is passed to the selector at
			// once, on the thread that delivers the item event.
			subsystemSelectorCombo.addItemListener(ItemListenerAdapter.sel(engine.getSelector()::setSelectedConfigurationFile));
			Utilities.setFixedSize(subsystemSelectorCombo, new Dimension(180, 17));
		}
		return subsystemSelectorCombo;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the two combos are switched; super.setEnabled is not called, so the panel and the
		// spider keep their state.
		getConfigurationSelectorCombo().setEnabled(enabled);
		getSubsystemSelectorCombo().setEnabled(enabled);
	}

}
