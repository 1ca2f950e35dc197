/*
 * Builds a two-section Swing panel for picking channel configurations: local files in the upper
 * section and server-side names and components in the lower one. Each button forwards its own
 * ActionEvent, tagged with one of the CMD_ constants, to every listener registered through
 * addActionListener, so the caller decides what open, add, load and save mean. The selection state
 * lives in fields that stay in step with the combo boxes in both directions. Each setter returns
 * early when the value is unchanged, which ends the round trip when a combo listener calls back
 * into the same setter. Each change fires a bound property change under the property's name.
 */
package de.pellerio.tine.apps.transrecview;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.TooltipListCellRenderer;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JComboBox<String> configNamesCombo;
	private JComboBox<ConfigurationComponent> configurationFilesCombo;
	private JButton configLoadButton;
	private JButton configAddButton;
	private AcopComboBoxModel<ConfigurationComponent> componentModel;
	private JLabel eventContextLabel;

	private String[] availableConfigurationNames;
	private String selectedConfigName;
	private ConfigurationComponent[] configurationComponents;
	private ConfigurationComponent selectedConfigurationComponent;
	private String selectedEventContext;

	private JButton loadConfigButton;
	private JButton saveConfigButton;
	private JButton openConfigButton;
	private JButton addConfigButton;
	private JComboBox<File> userConfigurationFilesCombo;
	private AcopComboBoxModel<File> userConfigurationModel;

	private File[] userConfigurationComponents;
	private File selectedUserConfigurationComponent;

	/**
	 * Copy-on-write lets fireActionEvent iterate while listeners are added from another thread or
	 * during dispatch; a listener added mid-dispatch first sees the next event.
	 */
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Both sections have an "Open" and an "Add" button, so listeners must tell them apart by these
	 * commands: CMD_OPEN and CMD_ADD are the local ones, CMD_CONFIG_OPEN and CMD_CONFIG_ADD the
	 * central ones.
	 */
	public static final String CMD_OPEN = "open";
	public static final String CMD_ADD = "add";
	public static final String CMD_LOAD = "load";
	public static final String CMD_SAVE = "save";
	public static final String CMD_CONFIG_OPEN = "configOpen";
	public static final String CMD_CONFIG_ADD = "configAdd";

	public ConfigPanel() {
		super();
		initialize();
	}

	/**
	 * The local section goes in row 0 with no vertical weight. The central section goes in row 1
	 * with weight 1.0 and NORTH anchoring, so extra height stays below it. Building the central
	 * section also creates eventContextLabel, which setSelectedEventContext needs.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		add(createUserConfigurationPanel(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL));
		add(createConfigurationPanel(), Utilities.gbc(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL));
	}

	private JPanel createConfigurationPanel() {
		final JPanel configurationPanel = new JPanel(new GridBagLayout());
		configurationPanel.setBorder(BorderFactory.createTitledBorder("Central Configurations"));

		configLoadButton = new JButton("Open");
		configLoadButton.setActionCommand(CMD_CONFIG_OPEN);
		configLoadButton.setToolTipText("Open Selected Configuration (Remove Currently Loaded Channels)");
		configLoadButton.addActionListener(e -> fireActionEvent(e));

		configAddButton = new JButton("Add");
		configAddButton.setActionCommand(CMD_CONFIG_ADD);
		configAddButton.setToolTipText("Add Channels Stored in Selected Configuration");
		configAddButton.addActionListener(e -> fireActionEvent(e));

		eventContextLabel = new JLabel("Trigger: ");

		// The name combo and the component combo share one row in equal halves, with 5-pixel gaps.
		JPanel p = new JPanel(new GridLayout(1, 2, 5, 5));
		p.add(getConfigNamesCombo());
		p.add(getConfigurationFilesList());
		configurationPanel.add(p, Utilities.gbc(0, 0, 3, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 2, 5, 2));
		configurationPanel.add(eventContextLabel, Utilities.gbc(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 0, 2, 5, 2));
		configurationPanel.add(configLoadButton, Utilities.gbc(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 0, 2, 5, 5));
		configurationPanel.add(configAddButton, Utilities.gbc(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 0, 0, 5, 2));

		return configurationPanel;
	}

	private JPanel createUserConfigurationPanel() {
		JPanel userConfigurationPanel = new JPanel(new GridBagLayout());
		userConfigurationPanel.setBorder(BorderFactory.createTitledBorder("Local Configurations"));

		loadConfigButton = new JButton("Load...");
		loadConfigButton.setActionCommand(CMD_LOAD);
		loadConfigButton.setToolTipText("Load Specific Configuration from Hard Drive (Remove Currently Loaded Channels)");
		loadConfigButton.addActionListener(e -> fireActionEvent(e));

		saveConfigButton = new JButton("Save...");
		saveConfigButton.setActionCommand(CMD_SAVE);
		saveConfigButton.setToolTipText("Save Currently Loaded Channels");
		saveConfigButton.addActionListener(e -> fireActionEvent(e));

		openConfigButton = new JButton("Open");
		openConfigButton.setActionCommand(CMD_OPEN);
		openConfigButton.setToolTipText("Open Selected Configuration (Remove Currently Loaded Channels)");
		openConfigButton.addActionListener(e -> fireActionEvent(e));

		addConfigButton = new JButton("Add");
		addConfigButton.setActionCommand(CMD_ADD);
		addConfigButton.setToolTipText("Add Channels from Selected Configuration");
		addConfigButton.addActionListener(e -> fireActionEvent(e));

		userConfigurationPanel.add(getUserConfigurationFilesList(), Utilities.gbc(
				0, 0, 4, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 2, 5, 2));
		userConfigurationPanel.add(openConfigButton, Utilities.gbc(
				0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 0, 2, 5, 5));
		userConfigurationPanel.add(addConfigButton, Utilities.gbc(
				1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 0, 0, 5, 5));
		userConfigurationPanel.add(saveConfigButton, Utilities.gbc(
				2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 0, 0, 5, 5));
		userConfigurationPanel.add(loadConfigButton, Utilities.gbc(
				3, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.VERTICAL, 0, 0, 5, 2));

		return userConfigurationPanel;
	}

	/**
	 * Created lazily so the layout code and the setters get the same instance whichever runs
	 * first.
	 */
	private JComboBox<String> getConfigNamesCombo() {
		if (configNamesCombo == null) {
			configNamesCombo = new JComboBox<>();
			// A user's pick flows through setSelectedConfigurationName. When that setter then
			// calls setSelectedItem with the same name, the equality check stops the loop.
			configNamesCombo.addItemListener(ItemListenerAdapter.sel(this::setSelectedConfigurationName));
			configNamesCombo.setRenderer(new TooltipListCellRenderer());
			configNamesCombo.setToolTipText("Select Configuration Name from the Server");
		}
		return configNamesCombo;
	}

	/**
	 * A null name clears the selection. Setting the same name again changes nothing and fires no
	 * event.
	 */
	public void setSelectedConfigurationName(String name) {
		if (Objects.equals(selectedConfigName, name)) {
			return;
		}
		String oldValue = this.selectedConfigName;
		this.selectedConfigName = name;
		getConfigNamesCombo().setSelectedItem(selectedConfigName);
		firePropertyChange("selectedConfigurationName", oldValue, selectedConfigName);
	}

	public String getSelectedConfigurationName() {
		return selectedConfigName;
	}

	/**
	 * Arrays.equals compares contents, so a new array holding the same names in the same order is
	 * ignored, and so are two nulls.
	 */
	public void setConfigurationNames(String[] names) {
		if (Arrays.equals(availableConfigurationNames, names)) {
			return;
		}
		String[] oldValue = availableConfigurationNames;
		availableConfigurationNames = names;
		getConfigNamesCombo().removeAllItems();
		// The combo uses the default model, which selects the first item added to an empty list.
		// That selection then reaches setSelectedConfigurationName through the item listener.
		if (names != null && names.length > 0) {
			for (int i = 0; i < names.length; i++) {
				getConfigNamesCombo().addItem(names[i]);
			}
		} else {
			// Nothing is added in this branch, so the selection is cleared here so that it does
			// not keep a name that is no longer offered.
			setSelectedConfigurationName(null);
		}
		this.firePropertyChange("configurationNames", oldValue, availableConfigurationNames);
	}

	public String[] getConfigurationNames() {
		return this.availableConfigurationNames;
	}

	private JComboBox<ConfigurationComponent> getConfigurationFilesList() {
		if (configurationFilesCombo == null) {
			configurationFilesCombo = new JComboBox<ConfigurationComponent>(getComponentModel());
			configurationFilesCombo.setToolTipText("Select Configuration from the Server");
			// This combo uses an ActionListener rather than an item listener, so it reacts to
			// every selection action, including a re-selection of the same item. The equality
			// check in setSelectedConfigurationComponent absorbs those repeats.
			configurationFilesCombo.addActionListener(e -> setSelectedConfigurationComponent(
					(ConfigurationComponent) configurationFilesCombo.getSelectedItem()));
			configurationFilesCombo.setRenderer(new TooltipListCellRenderer());
		}
		return configurationFilesCombo;
	}

	private AcopComboBoxModel<ConfigurationComponent> getComponentModel() {
		if (componentModel == null) {
			componentModel = new AcopComboBoxModel<>(ConfigurationComponent.class);
		}
		return componentModel;
	}

	/**
	 * Returns whether the selected component changed, not whether the list changed. For example,
	 * if configs[0] equals the current selection, the list is replaced but the result is false.
	 * Null or empty input empties the model and clears the selection, returning true only if
	 * something was selected before.
	 */
	public boolean setConfigurationComponents(ConfigurationComponent[] configs) {
		if (Arrays.equals(this.configurationComponents, configs)) {
			return false;
		}
		ConfigurationComponent[] oldValue = this.configurationComponents;
		this.configurationComponents = configs;
		boolean suc = true;
		if (configs != null && configs.length > 0) {
			getComponentModel().setElements(configs);
			suc = setSelectedConfigurationComponent(configs[0]);
		} else {
			getComponentModel().setElements(null);
			suc = setSelectedConfigurationComponent(null);

		}
		this.firePropertyChange("configurationComponents", oldValue, configurationComponents);
		return suc;
	}

	/**
	 * Returns the array that was last passed to setConfigurationComponents, not a copy.
	 */
	public ConfigurationComponent[] getConfigurationComponents() {
		return this.configurationComponents;
	}

	/**
	 * Returns false and fires nothing when the value equals the current selection; otherwise it
	 * stores the value, mirrors it into the combo and returns true.
	 */
	public boolean setSelectedConfigurationComponent(ConfigurationComponent configuration) {
		if (Objects.equals(selectedConfigurationComponent, configuration)) {
			return false;
		}
		ConfigurationComponent oldValue = selectedConfigurationComponent;
		selectedConfigurationComponent = configuration;
		getConfigurationFilesList().setSelectedItem(selectedConfigurationComponent);
		firePropertyChange("selectedConfigurationComponent", oldValue, selectedConfigurationComponent);
		return true;
	}

	public ConfigurationComponent getSelectedConfigurationComponent() {
		return selectedConfigurationComponent;
	}

	private JComboBox<File> getUserConfigurationFilesList() {
		if (userConfigurationFilesCombo == null) {
			userConfigurationFilesCombo = new JComboBox<>(getUserConfigurationModel());
			userConfigurationFilesCombo.setToolTipText("Select User's Configuration from the Hard Drive");
			userConfigurationFilesCombo.addItemListener(ItemListenerAdapter.sel(this::setSelectedUserConfigurationComponent));
			// Shows each file by its absolute path, both as the cell text and as the tooltip, so
			// files with the same name in different folders can be told apart.
			userConfigurationFilesCombo.setRenderer(DefaultListRenderer.with(v -> (File) v, v -> v.getAbsolutePath(),
					(c, v, i, s, f) -> c.setToolTipText(v.getAbsolutePath())));
		}
		return userConfigurationFilesCombo;
	}

	private AcopComboBoxModel<File> getUserConfigurationModel() {
		if (userConfigurationModel == null) {
			userConfigurationModel = new AcopComboBoxModel<>(File.class);
		}
		return userConfigurationModel;
	}

	/**
	 * Mirrors setSelectedConfigurationComponent for local files but returns nothing; null clears
	 * the selection.
	 */
	public void setSelectedUserConfigurationComponent(File configuration) {
		if (Objects.equals(selectedUserConfigurationComponent, configuration)) {
			return;
		}
		File oldValue = selectedUserConfigurationComponent;
		selectedUserConfigurationComponent = configuration;
		getUserConfigurationFilesList().setSelectedItem(selectedUserConfigurationComponent);
		firePropertyChange("selectedUserConfigurationComponent", oldValue, selectedUserConfigurationComponent);
	}

	public File getSelectedUserConfigurationComponent() {
		return selectedUserConfigurationComponent;
	}

	/**
	 * A non-empty list selects its first file. Null or empty input sets an empty File array in the
	 * model and clears the selection.
	 */
	public void setUserConfigurationComponents(File[] configs) {
		if (Arrays.equals(this.userConfigurationComponents, configs)) {
			return;
		}
		File[] oldValue = this.userConfigurationComponents;
		this.userConfigurationComponents = configs;
		if (configs != null && configs.length > 0) {
			getUserConfigurationModel().setElements(configs);
			setSelectedUserConfigurationComponent(configs[0]);
		} else {
			getUserConfigurationModel().setElements(new File[0]);
			setSelectedUserConfigurationComponent(null);
		}
		this.firePropertyChange("userConfigurationComponents", oldValue, this.userConfigurationComponents);
	}

	public File[] getUserConfigurationComponents() {
		return this.userConfigurationComponents;
	}

	/**
	 * Replaces the label text on every call, with no equality check and no property event. A null
	 * context shows as "Trigger: null". It relies on initialize having created eventContextLabel,
	 * which the constructor ensures.
	 */
	public void setSelectedEventContext(String context) {
		this.selectedEventContext = context;
		this.eventContextLabel.setText("Trigger: " + selectedEventContext);
	}

	/**
	 * Disabling a Swing container does not disable its children, so every combo and button is
	 * switched explicitly along with the panel.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Arrays.<JComponent>asList(getConfigNamesCombo(), getConfigurationFilesList(), getUserConfigurationFilesList(),
				loadConfigButton, saveConfigButton, openConfigButton, addConfigButton, configLoadButton, configAddButton)
				.forEach(c -> c.setEnabled(enabled));
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Passes the button's own event through unchanged, so getSource is the button and
	 * getActionCommand is one of the CMD_ constants. Listeners are called in the order they were
	 * added.
	 */
	private void fireActionEvent(ActionEvent event) {
		listeners.forEach(l -> l.actionPerformed(event));
	}
}
