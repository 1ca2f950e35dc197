/*
 * Builds the Swing window for editing operation history slices (profiles) and configurations, with
 * an OHEditorService engine that getEngine creates lazily as the holder of all state. User actions
 * call engine setters. The engine's property changes (configNames, profiles, selectedProfile,
 * profileEditMode, configurations and so on) come back through listeners registered in getEngine,
 * which refill the lists and editor fields and then call setUpButtons. The slice and configuration
 * sections each have two modes: browsing, with Edit/New/Remove, and editing, with OK/Cancel.
 * setUpButtons shows the matching button panel and enables fields from the engine's edit flags and
 * the GUI blocked state. Actions that would drop unsaved changes first ask canContinue, and Write
 * hands everything to the engine's storeAllData.
 */
package de.pellerio.tine.apps;

import static de.pellerio.tine.apps.common.ListSelectionAdapter.nonAdjusting;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.s;
import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.setFixedSize;
import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.EAST;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.NORTH;
import static java.awt.GridBagConstraints.NORTHWEST;
import static java.awt.GridBagConstraints.SOUTH;
import static java.awt.GridBagConstraints.VERTICAL;
import static java.awt.GridBagConstraints.WEST;

import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.AbstractFrame;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.apps.oheditor.OHEditorService;
import de.pellerio.tine.apps.oheditor.OperationHistoryConfiguration;
import de.pellerio.tine.apps.oheditor.OperationHistoryProfile;
import de.pellerio.tine.apps.oheditor.SelectorPanel;
import de.pellerio.tine.apps.operationhistory.OperationProfile.OperationProfileType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This is the Operation History Editor application. This application is
 * responsible for managing the operation history database.
 *
 */
public class OperationHistoryDatabaseManager extends
		AbstractFrame<OHEditorService> {

	private static final long serialVersionUID = -1820340140359448625L;

	/**
	 * Used as the window title, prefixed to the selected context name in the title, and returned
	 * by getApplicationName.
	 */
	private static final String APP_NAME = "Operation History Database Manager";

	/** An instance of the magic engine */
	private OHEditorService service;
	/** Menu with a list of available contexts (top) */
	private JMenu navigateMenu;
	/** Combo containing list of configuration names */
	private JComboBox<String> configNameCombo;

	/**
	 * Swap the selected slice with its neighbour in the list; setUpButtons and a list selection
	 * listener enable them only while a slice is selected.
	 */
	private JButton profileUpButton, profileDownButton;
	/** List box containing list of profiles */
	private JList<OperationHistoryProfile> profilesList;
	/** List box containing list of configurations */
	private JList<OperationHistoryConfiguration> configurationList;
	/** Content panel (main) */
	private JPanel contentPanel;
	/** Button to add a new configuration name */
	private JButton addConfigButton;
	/** Button to remove the selected configuration name */
	private JButton removeConfigButton;
	/** Edit/New/Remove buttons, displayed when no slice is being edited */
	private JPanel profileAddRemovePanel;
	/** OK/Cancel buttons, displayed when a slice is being edited */
	private JPanel profileOKCancelPanel;
	/** Allows you to add a new slice */
	private JButton addProfileButton;
	/** When a slice is selected, allows you to remove the slice */
	private JButton removeProfileButton;
	/** Click this button to enter edit mode and edit a slice */
	private JButton editProfileButton;
	/** Saves the changes and returns to the unedited mode */
	private JButton okProfileButton;
	/** Cancels edit of the slice, discarding all changes */
	private JButton cancelProfileButton;
	/** Profile name entry */
	private JTextField profileNameField;
	/** Shows the profile color as its background */
	private JTextField profileColorLabel;
	/** Click this button to select a color with JColorChooser */
	private JButton profileColorButton;
	/** Combo box to select Profile type */
	private JComboBox<OperationProfileType> profileTypeCombo;
	/** When checked, the slice is always displayed even if the slice is 0 */
	private JCheckBox alwaysDisplayCheckBox;
	/** When checked, the slice will be counted as Problem state in statistics */
	private JCheckBox problemsCheckBox;
	/** When checked, the slice will be considered as non-operational state */
	private JCheckBox nonOperationalCheckBox;
	/**
	 * When checked the slice will be excluded from the Availability statistics
	 */
	private JCheckBox excludeFromStatisticsCheckBox;
	/**
	 * When checked the slice time will be subtracted from the available time
	 */
	private JCheckBox subtractFromTotalCheckBox;
	/** List box with available and selected states */
	private DualListPanel profileStatesPanel;
	/** Edit/Add/Remove buttons, displayed when no configuration is being edited */
	private JPanel configurationAddRemovePanel;
	/**
	 * Displayed when confirmation is needed if changes to the configuration
	 * should be applied or canceled
	 */
	private JPanel configurationOKCancelPanel;
	/** Create a new configuration */
	private JButton addConfigurationButton;
	/** Delete selected configuration */
	private JButton removeConfigurationButton;
	/** Make a selected configuration editable */
	private JButton editConfigurationButton;
	/** Apply the changes to the configuration */
	private JButton okConfigurationButton;
	/** Cancel the changes to the configuration */
	private JButton cancelConfigurationButton;
	/** Description for the configuration */
	private JTextField configurationDescriptionField;
	/** TINE selector to select a property */
	private SelectorPanel configurationSelectorPanel;
	/** Store all changes to the database */
	private JButton writeDatabaseButton;
	/** Discard all changes and load from database again */
	private JButton reloadDatabaseButton;

	/**
	 * A dual list panel is used to display available procedures and which
	 * procedures are selected.
	 *
	 */
	private class DualListPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		/** Contains all unselected states */
		private JList<String> sourceList = new JList<String>(
				new DefaultListModel<>());
		/** Contains all selected states */
		private JList<String> destinationList;
		/** Moves selected states to the right */
		private JButton toRightButton;
		/** Move to the left */
		private JButton toLeftButton;

		{

			// Moves the selected entries of list s into list d. For each value, peek appends it to
			// d's model before forEach removes it from s's model. Example: selecting "A" and "C"
			// in s appends both to the end of d in that order, and s keeps only the rest. OK is
			// re-checked afterwards because the selected states are part of the slice comparison.
			BiConsumer<JList<String>, JList<String>> mover = (s, d) -> {
				List<String> vals = s.getSelectedValuesList();
				DefaultListModel<String> dest = (DefaultListModel<String>) d
						.getModel();
				DefaultListModel<String> src = (DefaultListModel<String>) s
						.getModel();
				vals.stream().peek(dest::addElement).forEach(src::removeElement);
				checkProfileButtons();
			};

			// The lambda reads destinationList when the double click happens, not now, so it may
			// be registered before destinationList is created a few lines below.
			sourceList
					.addMouseListener(MouseClickAdapter.doubleClick(e -> mover
							.accept(sourceList, destinationList)));

			// The models must stay DefaultListModel instances, because the mover, setStates,
			// getSelectedStates and clear all cast to that type.
			destinationList = new JList<>(new DefaultListModel<>());
			destinationList
					.addMouseListener(MouseClickAdapter.doubleClick(e -> mover
							.accept(destinationList, sourceList)));

			toRightButton = new JButton(
					IconHelper.createIcon("icons/navigation/ArrowRight16.gif"));
			toRightButton.setMargin(new Insets(5, 5, 5, 5));
			toRightButton
					.setToolTipText("Move selected procedures to the select list");
			toRightButton.addActionListener(e -> mover.accept(sourceList,
					destinationList));
			toLeftButton = new JButton(
					IconHelper.createIcon("icons/navigation/ArrowLeft16.gif"));
			toLeftButton
					.setToolTipText("Move selected procedures to the unselected list");
			toLeftButton.setMargin(new Insets(5, 5, 5, 5));
			toLeftButton.addActionListener(e -> mover.accept(destinationList,
					sourceList));
			// Column 0 holds the available list and column 2 the selected list, each spanning rows
			// 1 and 2. The two arrow buttons share column 1, one anchored to the bottom of row 1
			// and one to the top of row 2, so they sit together in the middle.
			add(new JLabel("Available Procedures:"),
					gbc(0, 0, 1, 1, 1, 0, WEST, NONE, 0, 1, 2, 0));
			add(new JScrollPane(sourceList),
					gbc(0, 1, 1, 2, 1, 1, CENTER, BOTH));
			add(toRightButton, gbc(1, 1, 1, 1, 0, 1, SOUTH, NONE, 2, 2, 4, 2));
			add(toLeftButton, gbc(1, 2, 1, 1, 0, 1, NORTH, NONE, 4, 2, 2, 2));
			add(new JLabel("Selected Procedures:"),
					gbc(2, 0, 1, 1, 1, 0, WEST, NONE, 0, 1, 2, 0));
			add(new JScrollPane(destinationList),
					gbc(2, 1, 1, 2, 1, 1, CENTER, BOTH));
		}

		/** Init */
		public DualListPanel() {
			// Java runs super(...) before the instance initializer above, so the layout is already
			// a GridBagLayout when the initializer adds its components with gbc constraints.
			super(new GridBagLayout());
		}

		/**
		 * Return the selected states as a sorted array.
		 *
		 * @return the array of selected states
		 */
		public String[] getSelectedStates() {
			// Reads the selected list's model in display order and sorts the values naturally.
			// Example: a list showing "b", "a" returns {"a", "b"}. This sorted array is what
			// saveProfile stores and what checkProfileButtons compares.
			DefaultListModel<String> model = (DefaultListModel<String>) destinationList
					.getModel();
			return IntStream.range(0, model.size())
					.mapToObj(i -> model.elementAt(i)).sorted()
					.toArray(String[]::new);
		}

		/**
		 * Set the states to fill up the source and destination lists
		 *
		 * @param source
		 *            all available states
		 * @param destination
		 *            all selected states
		 */
		public void setStates(String[] source, String[] destination) {
			// Both models are emptied first, so a call replaces all content rather than adding to
			// it.
			DefaultListModel<String> destModel = (DefaultListModel<String>) destinationList
					.getModel();
			DefaultListModel<String> srcModel = (DefaultListModel<String>) sourceList
					.getModel();
			destModel.clear();
			srcModel.clear();
			Arrays.stream(destination).forEach(destModel::addElement);

			// Only values not already selected go into the available list. Example: source {A, B,
			// C} and destination {B} give available A, C and selected B. contains does a linear
			// scan, so each source value costs one pass over destination.
			List<String> d = Arrays.asList(destination);

			for (String s : source) {
				if (!d.contains(s)) {
					srcModel.addElement(s);
				}
			}
		}

		/**
		 * Clear all selections
		 */
		public void clear() {
			((DefaultListModel<String>) destinationList.getModel()).clear();
			((DefaultListModel<String>) sourceList.getModel()).clear();
		}

		/**
		 * JPanel.setEnabled does not cascade to children, so the buttons and both lists are
		 * switched by hand to lock the whole panel outside edit mode.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			toLeftButton.setEnabled(enabled);
			toRightButton.setEnabled(enabled);
			sourceList.setEnabled(enabled);
			destinationList.setEnabled(enabled);
		}
	}

	/**
	 * Render the elements of the list. Changed instances of
	 * {@link OperationHistoryProfile} or
	 * {@link OperationHistoryConfiguration} are shown in red, everything else
	 * in black.
	 *
	 */
	private static class Renderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 4680918520208325536L;

		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// DefaultListCellRenderer returns itself as a JLabel, so only the foreground colour is
			// changed after the default setup. Red marks a changed profile or configuration and
			// black everything else. This applies even to selected rows, so a changed entry stays
			// red while highlighted.
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value,
					index, isSelected, cellHasFocus);
			Color cl = Color.BLACK;
			if (value instanceof OperationHistoryConfiguration) {
				cl = ((OperationHistoryConfiguration) value).isChanged() ? Color.RED
						: Color.BLACK;
			} else if (value instanceof OperationHistoryProfile) {
				cl = ((OperationHistoryProfile) value).isChanged() ? Color.RED
						: Color.BLACK;
			}
			c.setForeground(cl);
			return c;
		}
	}

	public OperationHistoryDatabaseManager() {
		// Only sets size and title; the content panel and the engine are created lazily when first
		// requested.
		setSize(900, 600);
		setTitle(APP_NAME);
	}

	@Override
	protected JComponent getContentPanel() {
		// The panel is built once and kept. All buttons and fields referenced by setUpButtons are
		// created inside this block.
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			writeDatabaseButton = new JButton("Write");
			writeDatabaseButton
					.setToolTipText("Write all data to the database");
			writeDatabaseButton.addActionListener(e -> {
				// Writing happens only after an explicit Yes; No or closing the dialog leaves the
				// engine untouched.
				if (JOptionPane.showConfirmDialog(this,
						"Are you sure you want to write your changes?",
						"Write Changes", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					getEngine().storeAllData();
				}
			});
			reloadDatabaseButton = new JButton("Reload");
			reloadDatabaseButton
					.setToolTipText("Discard all changes and reload database");
			reloadDatabaseButton.addActionListener(e -> {

				// canContinue asks before unsaved changes are thrown away; if there are none, the
				// reload runs without a prompt.
				if (canContinue()) {
					getEngine().reloadSelectedContext();
				}
			});

			// A two-row GridLayout gives the slice section and the configuration section equal
			// height.
			JPanel duoPanel = new JPanel(new GridLayout(2, 1));
			duoPanel.add(createProfilePanel());
			duoPanel.add(createConfigurationPanel());

			// Row 0 holds the configuration name chooser and row 2 the Write/Reload buttons; only
			// row 1, the two sections, takes extra vertical space (weighty 1).
			contentPanel.add(createConfigPanel(),
					gbc(0, 0, 2, 1, 1, 0, NORTHWEST, NONE, 3));
			contentPanel.add(duoPanel, gbc(0, 1, 2, 1, 1, 1, NORTHWEST, BOTH, 0,
					3, 3, 3));

			JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
			addToGridPanel(buttonPanel,
					new Component[] { writeDatabaseButton, reloadDatabaseButton });
			contentPanel.add(buttonPanel,
					gbc(0, 2, 2, 1, 1, 0, CENTER, NONE, 0, 3, 3, 3));

			// Called once every widget exists, so the initial enabled and visible states match the
			// engine.
			setUpButtons();

		}
		return contentPanel;
	}

	private JPanel createConfigPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		addConfigButton = new JButton("Add");
		addConfigButton.setToolTipText("Add new configuration name");
		// canContinue comes first because selecting the new name switches the configuration being
		// shown, which would drop unsaved edits.
		addConfigButton.addActionListener(e -> {

			if (canContinue()) {

				String name = JOptionPane.showInputDialog(this,

				"Enter new configuration name:",
						"Add Configuration Name", JOptionPane.QUESTION_MESSAGE);
				// showInputDialog returns null on Cancel, which skips both engine calls. Otherwise
				// the name is added and then selected, in that order, so it exists before
				// selection.
				if (name != null) {
					getEngine().addConfigName(name);
					getEngine().setSelectedConfigName(name);
				}
			}
		});
		removeConfigButton = new JButton("Remove");
		removeConfigButton
				.setToolTipText("Remove selected configuration name and all its slices and channel configurations");
		// setUpButtons enables this button only while a configuration name is selected; the
		// confirmation text names the one to be removed.
		removeConfigButton.addActionListener(e -> {
			String selected = getEngine().getSelectedConfigName();
			if (JOptionPane.showConfirmDialog(this,

			"You are about to delete configuration name "
					+ selected
					+ " and\n"
					+ "all its profiles and configurations. Are you sure?",
					"Remove Configuration Name", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				getEngine().removeConfigName(selected);
			}
		});

		panel.add(new JLabel("Configuration:"),
				gbc(0, 0, 1, 1, 0, 1, WEST, NONE, 0, 0, 0, 4));
		panel.add(getConfigNameCombo(), gbc(1, 0, 1, 1, 0, 1, WEST, VERTICAL));
		panel.add(addConfigButton,
				gbc(2, 0, 1, 1, 0, 1, WEST, VERTICAL, 0, 5, 0, 3));
		panel.add(removeConfigButton,
				gbc(3, 0, 1, 1, 0, 1, WEST, VERTICAL, 0, 0, 0, 3));
		return panel;
	}

	private JPanel createProfilePanel() {
		JPanel profilePanel = new JPanel(new GridBagLayout());
		profilePanel.setBorder(BorderFactory
				.createTitledBorder("Operation History Slices"));

		addProfileButton = new JButton("New");

		addProfileButton.setToolTipText("Add new slice");
		// The selection is cleared before edit mode starts. The profileEditMode listener then sees
		// no selected profile and fills the state lists with every state unselected, and
		// saveProfile later treats the edit as adding a new slice. SLICE is the default type.
		addProfileButton.addActionListener(e -> {
			getEngine().setSelectedProfile(null);
			profileTypeCombo.setSelectedItem(OperationProfileType.SLICE);
			getEngine().setProfileEditMode(true);
		});
		removeProfileButton = new JButton("Remove");
		removeProfileButton.setToolTipText("Remove selected slice");
		removeProfileButton.addActionListener(e -> {
			OperationHistoryProfile selected = getEngine().getSelectedProfile();
			if (JOptionPane.showConfirmDialog(this,

			"You are about to delete slice " + selected.getProfileName()
					+ ". Are you sure?", "Remove Profile",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				getEngine().removeProfile(selected);
			}
		});
		editProfileButton = new JButton("Edit");
		editProfileButton.setToolTipText("Edit the selected slice");
		editProfileButton.addActionListener(e -> {
			// Entering edit mode triggers the profileEditMode listener, which enables the fields
			// through setUpButtons and evaluates the OK button.
			getEngine().setProfileEditMode(true);
		});
		okProfileButton = new JButton("OK");
		okProfileButton.setToolTipText("Confirm changes and save the slice");
		okProfileButton.addActionListener(e -> {
			// Validation and copying into the profile happen in saveProfile; on invalid input edit
			// mode stays on.
			saveProfile();
		});
		cancelProfileButton = new JButton("Cancel");
		cancelProfileButton
				.setToolTipText("Cancel all changes done to the selected slice");
		cancelProfileButton.addActionListener(e -> {
			// Leaving edit mode makes the profileEditMode listener reload the fields from the
			// stored profile, which drops the edits on screen.
			getEngine().setProfileEditMode(false);
		});
		profileAddRemovePanel = new JPanel(new GridLayout(1, 3, 5, 5));
		addToGridPanel(profileAddRemovePanel, new Component[] {
				editProfileButton, addProfileButton, removeProfileButton });
		profileOKCancelPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		addToGridPanel(profileOKCancelPanel, new Component[] {
				okProfileButton, cancelProfileButton });

		JPanel profileEditPanel = new JPanel(new GridBagLayout());
		// Slice Name
		profileNameField = new JTextField();
		// Re-evaluated on every caret event, so OK follows typing in the name field.
		profileNameField.addCaretListener(e -> {
			checkProfileButtons();
		});

		setFixedSize(profileNameField, new Dimension(150, 21));
		// Color Chooser
		profileColorLabel = new JTextField();
		// The colour is held as this field's background. saveProfile and checkProfileButtons read
		// getBackground(), so the text is only a label.
		profileColorLabel.setEditable(false);
		profileColorLabel.setFocusable(false);
		profileColorLabel.setOpaque(true);
		profileColorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		profileColorButton = new JButton("...");
		profileColorButton.setToolTipText("Change the color of the slice");
		profileColorButton.setMargin(new Insets(0, 0, 0, 0));
		setFixedSize(profileColorButton, new Dimension(20, 20));
		profileColorButton.addActionListener(e -> {
			selectProfileColor();
		});
		// The combo lists every OperationProfileType value; the selectedProfile listener sets it
		// to null when there is no profile.
		profileTypeCombo = new JComboBox<>(OperationProfileType.values());
		profileTypeCombo.addItemListener(ItemListenerAdapter.selected(e -> {
			checkProfileButtons();
		}));
		alwaysDisplayCheckBox = new JCheckBox("");
		alwaysDisplayCheckBox
				.setToolTipText("Display this slice even if its value is 0");
		JLabel alwaysDisplayLabel = new JLabel("Always Display?");
		alwaysDisplayLabel
				.setToolTipText("Display this slice even if its value is 0");
		nonOperationalCheckBox = new JCheckBox("");
		nonOperationalCheckBox
				.setToolTipText("Profile is considered non-operational (alarms not important)");
		JLabel nonOperationalLabel = new JLabel("Non-Operational?");
		nonOperationalLabel
				.setToolTipText("Profile is considered non-operational (alarms not important)");
		subtractFromTotalCheckBox = new JCheckBox("");
		subtractFromTotalCheckBox
				.setToolTipText("Subtract this profile time when calculating available time");
		JLabel subtractLabel = new JLabel("Subtract from Avail.?");
		subtractLabel
				.setToolTipText("Subtract this profile time when calculating available time");
		excludeFromStatisticsCheckBox = new JCheckBox("");
		excludeFromStatisticsCheckBox
				.setToolTipText("Exclude this profile time when calculating available time");
		JLabel excludeLabel = new JLabel("Exclude from Stat.?");
		excludeLabel
				.setToolTipText("Exclude this profile time when calculating available time");
		problemsCheckBox = new JCheckBox("");
		problemsCheckBox
				.setToolTipText("Consider this profile as Problems state");
		JLabel problemsLabel = new JLabel("Is Problems?");
		problemsLabel.setToolTipText("Consider this profile as Problems state");

		profileStatesPanel = new DualListPanel();

		profileEditPanel.add(new JLabel("Slice Name:"),
				gbc(0, 0, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(profileNameField,
				gbc(1, 0, 2, 1, 0, 0, NORTHWEST, BOTH, 0, 0, 3, 3));
		profileEditPanel.add(new JLabel("Slice Color:"),
				gbc(0, 1, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(profileColorLabel,
				gbc(1, 1, 1, 1, Double.MIN_VALUE, 0, NORTHWEST, BOTH, 0, 0, 3, 3));
		profileEditPanel.add(profileColorButton,
				gbc(2, 1, 1, 1, 0, 0, EAST, VERTICAL, 0, 0, 3, 3));
		profileEditPanel.add(new JLabel("Slice Type:"),
				gbc(0, 2, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(profileTypeCombo,
				gbc(1, 2, 2, 1, 0, 0, NORTHWEST, BOTH, 0, 0, 3, 3));

		profileEditPanel.add(alwaysDisplayLabel,
				gbc(0, 4, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(alwaysDisplayCheckBox,
				gbc(1, 4, 2, 1, 0, 0, WEST, NONE, 0, -2, 3, 3));
		profileEditPanel.add(nonOperationalLabel,
				gbc(0, 5, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(nonOperationalCheckBox,
				gbc(1, 5, 2, 1, 0, 0, WEST, NONE, 0, -2, 3, 3));
		profileEditPanel.add(subtractLabel,
				gbc(0, 6, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(subtractFromTotalCheckBox,
				gbc(1, 6, 2, 1, 0, 0, WEST, NONE, 0, -2, 3, 3));
		profileEditPanel.add(excludeLabel,
				gbc(0, 7, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(excludeFromStatisticsCheckBox,
				gbc(1, 7, 2, 1, 0, 0, WEST, NONE, 0, -2, 3, 3));
		profileEditPanel.add(problemsLabel,
				gbc(0, 8, 1, 1, 0, 0, WEST, NONE, 0, 0, 3, 5));
		profileEditPanel.add(problemsCheckBox,
				gbc(1, 8, 2, 1, 0, 0, WEST, NONE, 0, -2, 3, 3));
		// The state chooser fills column 3 down all ten rows and is the only part of the editor
		// that takes extra width and height.
		profileEditPanel.add(profileStatesPanel,
				gbc(3, 0, 1, 10, 1, 1, NORTHWEST, BOTH, 0, 3, 0, 0));

		JScrollPane profileScroll = new JScrollPane(getProfileList());
		profileUpButton = new JButton(
				IconHelper.createIcon("icons/navigation/Up16.gif"));
		profileUpButton.setMargin(new Insets(2, 2, 2, 2));
		profileUpButton.setToolTipText("Move Up");
		profileUpButton.addActionListener(e -> {
			OperationHistoryProfile profile = getProfileList()
					.getSelectedValue();
			// The profile's order number is used as its index in the list, so this relies on order
			// numbers matching list positions. Example: orderNo 3 swaps with the entry at index 2,
			// both order numbers are rewritten, the engine rebuilds the list and index 2 is
			// selected. Order 0 is already first, so nothing happens.
			int idx = profile.getOrderNo();
			if (idx < 1) {
				return;
			}
			OperationHistoryProfile nextProfile = getProfileList().getModel()
					.getElementAt(idx - 1);
			nextProfile.setOrderNo(idx);
			profile.setOrderNo(idx - 1);
			getEngine().updateProfiles();
			getProfileList().setSelectedIndex(idx - 1);

		});
		profileDownButton = new JButton(
				IconHelper.createIcon("icons/navigation/Down16.gif"));
		profileDownButton.setMargin(new Insets(2, 2, 2, 2));
		profileDownButton.setToolTipText("Move Down");
		profileDownButton.addActionListener(e -> {
			OperationHistoryProfile profile = getProfileList()
					.getSelectedValue();
			// The last index is size - 1, so idx > size - 2 means the slice is already at the
			// bottom. Example: with 5 slices, orderNo 4 returns, while orderNo 3 swaps with index
			// 4 and ends up selected there.
			int idx = profile.getOrderNo();
			if (idx > getProfileList().getModel().getSize() - 2) {
				return;
			}
			OperationHistoryProfile nextProfile = getProfileList().getModel()
					.getElementAt(idx + 1);
			nextProfile.setOrderNo(idx);
			profile.setOrderNo(idx + 1);
			getEngine().updateProfiles();
			getProfileList().setSelectedIndex(idx + 1);
		});
		JPanel upDownButtonPanel = new JPanel(new GridLayout(2, 1, 5, 5));
		addToGridPanel(upDownButtonPanel, new Component[] {
				profileUpButton, profileDownButton });

		setFixedSize(profileScroll, new Dimension(200, 1));
		profilePanel.add(profileScroll,
				gbc(0, 0, 1, 1, 0, 1, CENTER, BOTH));
		profilePanel.add(upDownButtonPanel, gbc(1, 0, 1, 1, 0, 0, CENTER, NONE,
				0, 3, 0, 5));
		profilePanel.add(profileEditPanel,
				gbc(2, 0, 1, 1, 1, 1, CENTER, BOTH, 0, 5, 0, 0));
		// Both button panels are put in the same grid cell and only one is ever visible. OK/Cancel
		// starts hidden, and setUpButtons swaps the two when edit mode changes.
		profilePanel.add(profileAddRemovePanel,
				gbc(0, 1, 3, 1, 1, 0, EAST, NONE, 5, 0, 2, 2));
		profilePanel.add(profileOKCancelPanel,
				gbc(0, 1, 3, 1, 1, 0, EAST, NONE, 5, 0, 2, 2));
		profileOKCancelPanel.setVisible(false);
		return profilePanel;
	}

	private void selectProfileColor() {
		String name = profileNameField.getText();
		Color current = profileColorLabel.getBackground();
		// The dialog opens on the current colour; null means the user cancelled and the colour is
		// kept. The text gets the inverted colour so it stays readable. Example: background (200,
		// 50, 0) gives text (55, 205, 255).
		Color c = JColorChooser.showDialog(this,
				"Select color for slice " + name, current);
		if (c != null) {
			profileColorLabel.setBackground(c);
			profileColorLabel.setForeground(new Color(255 - c.getRed(),
					255 - c.getGreen(), 255 - c.getBlue()));
			profileColorLabel.setText(OperationHistoryProfile.colorAsStr(c));
		}
		// Runs even after a cancelled dialog, so OK still reflects the current fields.
		checkProfileButtons();
	}

	private void saveProfile() {
		// A null selection means New was pressed, so a fresh profile is created. Its order number
		// is the current list size, which places it last: with 4 slices it gets order number 4.
		OperationHistoryProfile original = getEngine().getSelectedProfile();

		boolean add = false;
		if (original == null) {
			add = true;
			original = new OperationHistoryProfile();
			original.setOrderNo(getProfileList().getModel().getSize());
		}
		// Checks run in order name, type, states, and the first failure shows an error and
		// returns. Edit mode stays on and nothing is written to the profile.
		if (profileNameField.getText().isEmpty()) {

			JOptionPane.showMessageDialog(this, "Slice name is invalid.",
					"Invalid Name", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (profileTypeCombo.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, "No slice type is selected.",
					"Invalid Slice Type", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String[] states = profileStatesPanel.getSelectedStates();
		if (states.length == 0) {
			JOptionPane.showMessageDialog(this, "No states are selected.",
					"Invalid States Selection", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// An existing profile is changed in place, so the list entry is updated without being
		// added again.
		original.setColor(profileColorLabel.getBackground());
		original.setProfileName(profileNameField.getText());
		original.setType(
				(OperationProfileType) profileTypeCombo.getSelectedItem());
		original.setStates(states);

		original.setMustDisplay(alwaysDisplayCheckBox.isSelected());
		original.setSubtractFromAvailability(
				subtractFromTotalCheckBox.isSelected());
		original.setExcludeFromStatistics(
				excludeFromStatisticsCheckBox.isSelected());
		original.setProblems(problemsCheckBox.isSelected());
		original.setNonOperational(nonOperationalCheckBox.isSelected());

		// Edit mode is switched off before addProfile, so the mode listener's reselect runs while
		// the new profile is not yet in the engine.
		getEngine().setProfileEditMode(false);
		if (add) {

			getEngine().addProfile(original);
		}
	}

	private void checkProfileButtons() {
		// OK is enabled only when the fields differ from the selected profile. With no selected
		// profile (a new slice) it is always enabled. The fields compared are name, colour, type,
		// the state arrays element by element in order, and the five flags. Any single difference
		// enables OK.
		OperationHistoryProfile selected = getEngine().getSelectedProfile();
		boolean changed = selected == null;
		if (!changed) {
			changed = !profileNameField.getText()
					.equals(selected.getProfileName());
			changed |= !profileColorLabel.getBackground()
					.equals(selected.getColor());
			changed |= profileTypeCombo.getSelectedItem() != selected
					.getType();
			String[] modelStates = profileStatesPanel.getSelectedStates();
			String[] states = selected.getStates()
					.toArray(new String[selected.getStates().size()]);
			changed |= !Arrays.equals(states, modelStates);
			changed |= alwaysDisplayCheckBox
					.isSelected() != selected.isMustDisplay();
			changed |= subtractFromTotalCheckBox
					.isSelected() != selected.isSubtractFromAvailability();
			changed |= excludeFromStatisticsCheckBox
					.isSelected() != selected.isExcludeFromStatistics();
			changed |= problemsCheckBox
					.isSelected() != selected.isProblems();
			changed |= nonOperationalCheckBox
					.isSelected() != selected.isNonOperational();
		}
		okProfileButton.setEnabled(changed);
	}

	private JPanel createConfigurationPanel() {

		JPanel configPanel = new JPanel(new GridBagLayout());
		configPanel.setBorder(BorderFactory
				.createTitledBorder("Operation History Configurations"));

		addConfigurationButton = new JButton("Add");
		addConfigurationButton.setToolTipText("Add new configuration");
		addConfigurationButton.addActionListener(e -> {

			// As with slices, clearing the selection before entering edit mode makes the OK
			// handler create and add a new configuration.
			getEngine().setSelectedConfiguration(null);
			getEngine().setConfigurationEditMode(true);

		});
		removeConfigurationButton = new JButton("Remove");
		removeConfigurationButton.setToolTipText("Remove selected configuration");
		removeConfigurationButton.addActionListener(e -> {
			OperationHistoryConfiguration selected = getEngine()
					.getSelectedConfiguration();
			if (JOptionPane.showConfirmDialog(this, "You are about to delete configuration "
					+ selected.getDescription() + ". Are you sure?", "Remove Profile",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
						getEngine().removeConfiguration(selected);
					}
		});
		editConfigurationButton = new JButton("Edit");
		editConfigurationButton.setToolTipText("Edit the selected configuration");
		editConfigurationButton.addActionListener(e -> getEngine().setConfigurationEditMode(true));
		okConfigurationButton = new JButton("OK");
		okConfigurationButton.setToolTipText("Confirm changes to the configuration");
		okConfigurationButton.addActionListener(e -> {
			// With no selected configuration a new one is built and added after edit mode is
			// switched off; otherwise the selected one is changed in place. Context, server,
			// device and property come from the selector panel.
			OperationHistoryConfiguration original = getEngine().getSelectedConfiguration();
			boolean add = false;
			if (original == null) {
				add = true;
				original = new OperationHistoryConfiguration();
			}
			original.setContext(configurationSelectorPanel.getContext());
			original.setServer(configurationSelectorPanel.getServer());
			original.setDevice(configurationSelectorPanel.getDeviceName());
			original.setProperty(configurationSelectorPanel.getProperty());
			// The description is trimmed, and an empty result becomes "No Description". Example: "
			// " trims to "" and is stored as "No Description".
			original.setDescription(configurationDescriptionField.getText().trim());
			if (original.getDescription().isEmpty()) {

				original.setDescription("No Description");
			}
			getEngine().setConfigurationEditMode(false);
			if (add) {
				getEngine().addConfiguration(original);
			}
		});
		cancelConfigurationButton = new JButton("Cancel");
		cancelConfigurationButton.setToolTipText("Cancel all changes done to the selected configuration");
		cancelConfigurationButton.addActionListener(e -> getEngine().setConfigurationEditMode(false));
		configurationAddRemovePanel = new JPanel(new GridLayout(1, 3, 5, 5));
		configurationAddRemovePanel.add(editConfigurationButton);
		configurationAddRemovePanel.add(addConfigurationButton);
		configurationAddRemovePanel.add(removeConfigurationButton);
		configurationOKCancelPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		configurationOKCancelPanel.add(okConfigurationButton);
		configurationOKCancelPanel.add(cancelConfigurationButton);

		JPanel profileEditPanel = new JPanel(new GridBagLayout());

		configurationDescriptionField = new JTextField();
		setFixedSize(configurationDescriptionField, new Dimension(200, 21));

		// getEngine() creates the service on first use, which registers its listeners and reloads
		// contexts, if no earlier call has done so.
		configurationSelectorPanel = new SelectorPanel(getEngine());

		profileEditPanel.add(new JLabel("Description:"),
				gbc(0, 0, 1, 1, 0, 0, NORTHWEST, VERTICAL, 0, 0, 3, 3));
		profileEditPanel.add(configurationDescriptionField,
				gbc(1, 0, 1, 1, 1, 0, NORTHWEST, VERTICAL, 0, 0, 3, 0));
		profileEditPanel.add(configurationSelectorPanel,
				gbc(0, 1, 2, 1, 1, 1, NORTH, HORIZONTAL));


		JScrollPane configurationScroll = new JScrollPane(getConfigurationList());
		setFixedSize(configurationScroll, new Dimension(200, 1));
		configPanel.add(configurationScroll, gbc(0, 0, 1, 1, 0, 1, CENTER, BOTH));
		configPanel.add(profileEditPanel, gbc(1, 0, 1, 1, 1, 1, CENTER, BOTH, 0, 5, 0, 0));
		configPanel.add(configurationAddRemovePanel, gbc(0, 1, 2, 1, 1, 0, EAST, NONE, 5, 0, 2, 2));
		// Same shared cell as in the slice section: setUpButtons shows only the button panel that
		// matches the configuration edit mode.
		configPanel.add(configurationOKCancelPanel, gbc(0, 1, 2, 1, 1, 0, EAST, NONE, 5, 0, 2, 2));
		configurationOKCancelPanel.setVisible(false);
		return configPanel;
	}

	/**
	 * Create the profile list if not already created.
	 *
	 * @return the profile list
	 */
	private JList<OperationHistoryProfile> getProfileList() {
		if (profilesList == null) {
			// The list is created on first call, and later calls return the same instance.
			// nonAdjusting wraps the listener so it acts only when a selection change is finished,
			// and the change is passed to the engine as the selected profile.
			profilesList = new JList<>(new AcopComboBoxModel<>(
					OperationHistoryProfile.class));
			profilesList.setCellRenderer(new Renderer());
			profilesList.getSelectionModel()
					.addListSelectionListener(nonAdjusting(e -> {
							getEngine().setSelectedProfile(
									profilesList.getSelectedValue());
						}));
			// A second listener keeps the up and down buttons enabled only while a slice is
			// selected and the frame itself is enabled.
			profilesList.getSelectionModel().addListSelectionListener(nonAdjusting(e->{
				Arrays.asList(profileUpButton, profileDownButton).forEach(c->
					c.setEnabled(isEnabled() && getProfileList().getSelectedValue()!=null));
			}));

		}
		return profilesList;
	}

	/**
	 * Create the configurations list if not already done.
	 *
	 * @return the configurations list
	 */
	private JList<OperationHistoryConfiguration> getConfigurationList() {
		if (configurationList == null) {

			// Same lazy pattern as the profile list. A finished selection becomes the engine's
			// selected configuration, whose listener fills the description and selector fields.
			configurationList = new JList<>(new AcopComboBoxModel<>(
					OperationHistoryConfiguration.class));
			configurationList.setCellRenderer(new Renderer());
			configurationList.getSelectionModel().addListSelectionListener(nonAdjusting(e -> {
					getEngine().setSelectedConfiguration(configurationList.getSelectedValue());
				}));
		}
		return configurationList;
	}

	/** flag to prevent recursive calls */
	private boolean skip = false;

	/**
	 * Create the configuration name combo if not already done
	 *
	 * @return the combo
	 */
	private JComboBox<String> getConfigNameCombo() {
		if (configNameCombo == null) {

			// The model starts empty and is filled by the configNames listener in getEngine.
			configNameCombo = new JComboBox<>(new AcopComboBoxModel<>(String.class));
			configNameCombo.setEditable(false);
			setFixedSize(configNameCombo, new Dimension(200, 21));
			configNameCombo.addItemListener(ItemListenerAdapter.selected(e -> {

						// If there are unsaved changes and the user declines, the combo is reset
						// to the engine's current name. With skip set, the item event caused by
						// that reset takes the else branch and selects the old name again, instead
						// of asking a second time. Example: on "A" with changes, the user picks
						// "B" and cancels; the combo returns to "A" and the engine stays on "A".
						if (!skip && !canContinue()) {
							skip = true;
							configNameCombo.setSelectedItem(getEngine()
									.getSelectedConfigName());
							skip = false;
						} else {
							getEngine().setSelectedConfigName((String) configNameCombo
									.getSelectedItem());
						}
					}));
		}
		return configNameCombo;
	}

	/**
	 * Check if application can proceed to change context
	 *
	 * @return true if it is fine to continue
	 */
	private boolean canContinue() {
		// Returns true without asking when nothing is modified, or when no configuration name is
		// selected even if changes exist. Otherwise it returns true only if the user presses OK in
		// the warning dialog.
		if (getEngine().isModified()) {
			String selected = getEngine().getSelectedConfigName();
			if (selected == null) {
				return true;
			}
			return JOptionPane.showConfirmDialog(this,
					"The configuration " + selected
							+ " has unsaved changes.\n"
							+ "The changes will be discarded?",
							"Unsaved Changes", JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
		} else {
			return true;
		}
	}

	@Override
	protected JMenuBar getApplicationMenuBar() {
		// Built once. The Navigate menu and helpMenu are appended after the menus of the inherited
		// bar.
		if (menubar == null) {
			menubar = super.getApplicationMenuBar();
			menubar.add(getNavigateMenu());
			menubar.add(helpMenu);
		}
		return menubar;
	}

	/**
	 * Create a Context Navigate Menu instance if not already present
	 *
	 * @return a context navigate menu
	 */
	private JMenu getNavigateMenu() {
		if (navigateMenu == null) {

			navigateMenu = new JMenu("Navigate");
			navigateMenu.setMnemonic('N');
			// The menu may start empty; the contexts listener in getEngine fills it when the
			// engine reports contexts.
			String[] contexts = getEngine().getContexts();
			if (contexts != null) {

				fillUpNavigateMenu(contexts);
			}
		}
		return navigateMenu;
	}

	/**
	 * Navigate menu is filled with list of available contexts. Only the
	 * currently selected context (or the first one if none is selected) is set
	 * selected
	 *
	 * @param contexts
	 *            list of contexts
	 */
	private void fillUpNavigateMenu(String[] contexts) {
		// Each context gets one radio item in a single ButtonGroup, so only one can be selected.
		// With no current context, the first item is selected and reported to the engine. After
		// that, selectedContext is no longer null, so later items are selected only if they match
		// it. Example: contexts {A, B}, none selected, gives A selected and the engine set to A.
		if (contexts == null) {
			return;
		}
		// Rebuilding from scratch avoids leftover items when the context list changes.
		getNavigateMenu().removeAll();
		ButtonGroup bg = new ButtonGroup();
		String selectedContext = getEngine().getSelectedContext();
		for (String s : contexts) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
			item.addActionListener(e -> getEngine().setSelectedContext(s));
			item.setActionCommand(s);
			bg.add(item);
			getNavigateMenu().add(item);
			if (selectedContext == null || s.equals(selectedContext)) {
				item.setSelected(true);
				getEngine().setSelectedContext(s);
				selectedContext = s;
			}
		}
	}

	/**
	 * Returns the name of the application
	 *
	 * @return application name
	 */
	protected String getApplicationName() {
		return APP_NAME;
	}

	/**
	 * Construct an instance of engine (the first time) and return it
	 *
	 * @return engine
	 */
	@Override
	public OHEditorService getEngine() {
		// The service is created once. All listeners are registered before reloadContexts, so the
		// first loaded values already reach the combo, lists and menu. The listeners touch lazily
		// created widgets through their getters, but profileStatesPanel and the other editor
		// fields exist only after getContentPanel has run.
		if (service == null) {
			service = new OHEditorService(this);
			service.addPropertyChangeListener("contexts",
					p(this::fillUpNavigateMenu));
			service.addPropertyChangeListener("selectedConfigName",
					p(getConfigNameCombo()::setSelectedItem));
			service.addPropertyChangeListener("selectedContext",
					s(ctx -> setTitle(
							APP_NAME + " " + ctx)));
			// The model is replaced with the new names. The selection stays on the engine's
			// selected name, or goes to the first name when none is selected. An empty array
			// leaves the combo without a chosen item.
			service.addPropertyChangeListener("configNames", p((String[] names) -> {
				String selected = getEngine().getSelectedConfigName();
				@SuppressWarnings("unchecked")
				AcopComboBoxModel<String> model = (AcopComboBoxModel<String>) getConfigNameCombo()
						.getModel();
				model.setElements(names);
				if (names.length > 0) {
					getConfigNameCombo()
					.setSelectedItem(selected == null ? names[0]
							: selected);
				}
			}));
			// Same pattern for slices: the engine's selected profile is reselected after the list
			// is refilled, or the first profile when none is selected, and the list scrolls to it.
			service.addPropertyChangeListener("profiles", p((OperationHistoryProfile[] profiles) -> {
				OperationHistoryProfile selected = getEngine().getSelectedProfile();
				@SuppressWarnings("unchecked")
				AcopComboBoxModel<OperationHistoryProfile> model = (AcopComboBoxModel<OperationHistoryProfile>) getProfileList().getModel();
				model.setElements(profiles);
				if (profiles.length > 0) {
					getProfileList().setSelectedValue(selected == null ? profiles[0] : selected, true);
				}
			}));
			// Same pattern for configurations; setSelectedValue with true scrolls the list to the
			// chosen entry.
			service.addPropertyChangeListener("configurations", p((OperationHistoryConfiguration[] configs) -> {
				OperationHistoryConfiguration selected = getEngine().getSelectedConfiguration();
				@SuppressWarnings("unchecked")
				AcopComboBoxModel<OperationHistoryConfiguration> model = (AcopComboBoxModel<OperationHistoryConfiguration>) getConfigurationList().getModel();
				model.setElements(configs);
				if (configs.length > 0) {
					getConfigurationList().setSelectedValue(selected == null ? configs[0] : selected, true);
				}
			}));
			// The list follows the engine's selection. The editor is then cleared, and either
			// reset to "N/A" with all flags off, or filled from the profile. The profile's states
			// go to the selected side and the engine's remaining states to the available side. The
			// label text again gets the inverted colour.
			service.addPropertyChangeListener("selectedProfile", p((OperationHistoryProfile profile) -> {
				getProfileList().setSelectedValue(getEngine().getSelectedProfile(), true);
				// Edit and Remove follow the selected profile.
				setUpButtons();
				profileStatesPanel.clear();
				if (profile == null) {
					profileColorLabel.setBackground(getBackground());
					profileColorLabel.setForeground(Color.BLACK);
					profileColorLabel.setText("N/A");
					profileTypeCombo.setSelectedItem(null);
					profileNameField.setText("N/A");
					Arrays.asList(alwaysDisplayCheckBox, nonOperationalCheckBox, problemsCheckBox,
						subtractFromTotalCheckBox, excludeFromStatisticsCheckBox).forEach(c->c.setSelected(false));
					return;

				}
				Color c = profile.getColor();
				profileColorLabel.setBackground(c);
				profileColorLabel.setForeground(new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue()));
				profileColorLabel.setText(OperationHistoryProfile.colorAsStr(c));
				profileTypeCombo.setSelectedItem(profile.getType());
				profileNameField.setText(profile.getProfileName());
				profileStatesPanel.setStates(getEngine().getStates(),
						profile.getStates().toArray(new String[profile.getStates().size()]));
				alwaysDisplayCheckBox.setSelected(profile.isMustDisplay());
				nonOperationalCheckBox.setSelected(profile.isNonOperational());
				problemsCheckBox.setSelected(profile.isProblems());
				subtractFromTotalCheckBox.setSelected(profile.isSubtractFromAvailability());
				excludeFromStatisticsCheckBox.setSelected(profile.isExcludeFromStatistics());

			}));
			// The selector and description are filled from the configuration, or blanked when
			// there is none.
			service.addPropertyChangeListener("selectedConfiguration", p((OperationHistoryConfiguration c) -> {

				getConfigurationList().setSelectedValue(getEngine().getSelectedConfiguration(), true);
				// Edit and Remove follow the selected configuration.
				setUpButtons();

				if (c == null) {
					configurationSelectorPanel.setValues("", "", "", "", true);
					configurationDescriptionField.setText(null);
				} else {

					configurationSelectorPanel.setValues(c.getContext(), c.getServer(), c.getDevice(), c.getProperty(), true);
					configurationDescriptionField.setText(c.getDescription());
				}
			}));

			// Entering edit mode evaluates OK. For a new slice, all states are offered as
			// available and the colour starts white. Leaving edit mode sets the selection to null
			// and back, so the selection is a real change each time and the selectedProfile
			// listener reloads the fields from the profile, dropping edits not saved.
			service.addPropertyChangeListener("profileEditMode", b(profileEditMode -> {
				if (profileEditMode) {
					checkProfileButtons();
					if (getEngine().getSelectedProfile() == null) {
						profileStatesPanel.setStates(getEngine().getStates(), new String[0]);
						profileColorLabel.setBackground(Color.BLACK);
						profileColorLabel.setBackground(Color.WHITE);
					}
				} else {

					OperationHistoryProfile profile = getProfileList().getSelectedValue();
					getEngine().setSelectedProfile(null);
					// trigger
					getEngine().setSelectedProfile(profile);
				}
				// The fields and the OK/Cancel or Edit/Add/Remove panel follow the edit mode.
				setUpButtons();
			}));
			// Entering edit mode loads the selector from the engine's selected configuration,
			// falls back to the list selection, or blanks it. Leaving edit mode reselects through
			// null, so the selectedConfiguration listener refills the fields from the stored
			// values.
			service.addPropertyChangeListener("configurationEditMode", b(configEditMode -> {
				if (configEditMode) {
					OperationHistoryConfiguration c = getEngine().getSelectedConfiguration();
					okConfigurationButton.setEnabled(c == null);
					if (c == null) {
						c = getConfigurationList().getSelectedValue();
					}
					if (c == null) {

						configurationSelectorPanel.setValues("", "", "", "", false);
					} else {
						configurationSelectorPanel.setValues(c.getContext(),
								c.getServer(),c.getDevice(),c.getProperty(), false);
					}
				} else {
					OperationHistoryConfiguration config = getConfigurationList().getSelectedValue();
					getEngine().setSelectedConfiguration(null);
					getEngine().setSelectedConfiguration(config);
				}
				setUpButtons();
			}));

			// Starts the first load; the contexts reported back fill the Navigate menu, which then
			// picks a context.
			service.reloadContexts();
		}
		return service;

	}

	/**
	 * Blocking or unblocking the GUI changes what may be clicked, so the button states are
	 * recomputed right away.
	 */
	@Override
	protected void setGUIBlocked(boolean block) {
		super.setGUIBlocked(block);
		setUpButtons();
	}

	/**
	 * Set all buttons enabled according to the current state of editing
	 */
	private void setUpButtons() {
		// Returns until getContentPanel has built the widgets, so early engine events before the
		// window exists do nothing here.
		if (contentPanel == null) {
			return;
		}
		// Every enabled state is combined with freed, so a blocked GUI disables all actions.
		// Remove and Edit also need a selected item, and Write needs modified data.
		boolean freed = !isGUIBlocked();
		Arrays.asList(
			addConfigButton, configNameCombo, reloadDatabaseButton,
			addProfileButton, okProfileButton, cancelProfileButton,
			addConfigurationButton, okConfigurationButton, cancelConfigurationButton
		).forEach(c->c.setEnabled(freed));
		Arrays.asList(profileUpButton, profileDownButton).forEach(c->
			c.setEnabled(freed&& getProfileList().getSelectedValue()!=null));
		removeConfigButton.setEnabled(getEngine().getSelectedConfigName() != null && freed);
		writeDatabaseButton.setEnabled(getEngine().isModified() && freed);
		OperationHistoryProfile profile = getEngine().getSelectedProfile();
		removeProfileButton.setEnabled(profile != null && freed);
		editProfileButton.setEnabled(profile != null && freed);
		// In slice edit mode the OK/Cancel panel replaces Edit/New/Remove, the list is locked so
		// the selection cannot change underneath, and only then are the editor fields enabled.
		boolean editMode = getEngine().isProfileEditMode();
		profileAddRemovePanel.setVisible(!editMode);
		profileOKCancelPanel.setVisible(editMode);
		getProfileList().setEnabled(!editMode && freed);
		Arrays.asList(
			profileStatesPanel, profileNameField, profileTypeCombo, alwaysDisplayCheckBox, subtractFromTotalCheckBox,
			nonOperationalCheckBox, problemsCheckBox,excludeFromStatisticsCheckBox, profileColorButton
		).forEach(c -> c.setEnabled(editMode && freed));

		OperationHistoryConfiguration configuration = getEngine().getSelectedConfiguration();
		removeConfigurationButton.setEnabled(configuration != null && freed);
		editConfigurationButton.setEnabled(configuration != null && freed);
		// The configuration section follows the same rule using the engine's configuration edit
		// flag.
		boolean configEditMode = getEngine().isConfigurationEditMode();
		configurationAddRemovePanel.setVisible(!configEditMode);
		configurationOKCancelPanel.setVisible(configEditMode);
		configurationList.setEnabled(!configEditMode && freed);
		configurationDescriptionField.setEnabled(configEditMode && freed);
		configurationSelectorPanel.setEnabled(configEditMode && freed);
	}

	/**
	 * The main entry to the application
	 *
	 * @param args
	 *            command line arguments
	 */
	public static void main(String[] args) {
		// CommonLauncher receives the class and the arguments and starts the application from
		// them.
		CommonLauncher.launch(OperationHistoryDatabaseManager.class, args);
	}

}
