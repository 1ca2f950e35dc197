/*
 * A modal Swing dialog for editing event-archive configurations, grouped by context, through the
 * ConfigurationHandler it creates lazily. The left pane lists configurations and their components
 * and holds the Write and Reload buttons; the right pane holds the context chooser, the selected
 * configuration's name and trigger, and the selected component with its channel configurations.
 * Button actions either change Configuration or Component objects in place or call the handler.
 * The handler reports back through named property-change events, which the listener in getHandler
 * turns into list-model refreshes and field updates. isChanged decides whether writing, closing,
 * reloading or switching context must first ask the user, and the engine's state machine drives
 * control enablement through setComponentsEnabled.
 */
package de.pellerio.tine.apps.eadm.config;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.apps.eadm.EADMEngine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The widget fields below are assigned while the constructor builds the content panel, before any
 * listener or handler event can run. The reselect methods, the listeners and setComponentsEnabled
 * therefore assume these fields are non-null.
 */
@AutoScalable
public class ConfigurationEditor extends JDialog {

    private static final long serialVersionUID = -913775256871485084L;

    /**
     * Used by ChangeableRenderer as the text colour of entries whose isChanged() returns true;
     * NORMAL_COLOR is used for the rest.
     */
    private static final Color CHANGED_COLOR = Color.RED;
    private static final Color NORMAL_COLOR = Color.BLACK;

    private JComboBox<String> contextsCombo;
    private JTextField triggerField;
    private JTextField selectedConfigField;
    private JButton newConfigButton;
    private JButton removeConfigButton;
    private JButton renameConfigButton;
    private JButton changeTriggerButton;
    private JButton configurationReloadButton;
    private JList<Configuration> configurationList;
    private JList<Component> componentList;
    private JButton addComponentButton;
    private JButton removeComponentButton;

    private JList<ChannelConfig> channelList;
    private JButton addChannelButton;
    private JButton removeChannelButton;
    private JTextField componentDescriptionField;
    private JTextField componentServerField;
    private JButton changeCompDescButton;
    private JButton writeDatabase;
    private JButton reloadDatabase;



    /**
     * Created on the first Add-channel action by getSelectorDialog and reused after that.
     */
    private SelectorDialog selectorDialog;
    /**
     * Created lazily by getHandler. reselectConfiguration and reselectComponent read this field
     * directly rather than through getHandler, so they rely on the handler already existing, which
     * the constructor ensures by calling getHandler.
     */
    private ConfigurationHandler handler;

    private final EADMEngine engine;

    /**
     * All list entries that are changed are printed in red.
     */
    private static class ChangeableRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 2135844571956556246L;

        @Override
        public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            java.awt.Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The cast requires every element in a list that uses this renderer to implement
            // Changeable. The renderer is installed on the configuration, component and channel
            // lists, so an element of any other type would throw ClassCastException.
            c.setForeground(((Changeable) value).isChanged() ? CHANGED_COLOR : NORMAL_COLOR);
            return c;
        }
    }

    /**
     * The order matters here: the content panel is built before the state listener is added and
     * before contexts are loaded, because both of those paths write to the widgets.
     */
    public ConfigurationEditor(EADMEngine engine) {
        super(engine.getApplication());
        this.engine = engine;

        setModal(true);
        setSize(700, 600);
        // Title-bar closing is turned into a no-op so the window listener on the next line can
        // route it through checkAndClose, which asks about unsaved changes first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(WindowCloseAdapter.closing(e -> checkAndClose()));
        setTitle("Event Archive Configuration Editor");
        setLocationRelativeTo(engine.getApplication());

        setContentPane(createContentPanel());
        // Controls are usable only while the application's machine state is NORMAL; every other
        // state disables them.
        engine.getStateMachine().addStateMachineListener(state -> {
            setComponentsEnabled(state.getState().getMachineState() == de.pellerio.tine.apps.common.State.ApplicationState.NORMAL);
        });
        // getHandler registers the property listener before loadContexts runs, so the resulting
        // "contexts" event already finds the combo model ready to fill.
        getHandler().loadContexts();
    }

    private JPanel createContentPanel() {
        JPanel contentPanel = new JPanel(new GridBagLayout());
        JButton closeButton = new JButton("Close");
        // add action listener
        closeButton.addActionListener(e -> checkAndClose());

        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        mainSplit.setContinuousLayout(true);
        mainSplit.setLeftComponent(createLeftPanel());
        mainSplit.setRightComponent(createRightPanel());
        contentPanel.add(mainSplit, Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, 5, 5, 0, 5));
        contentPanel.add(closeButton, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
        // A proportional divider location only takes effect once the split pane has a size, so it
        // is deferred until after layout. The value 0.3 gives roughly 210 px of the 700 px dialog
        // width to the left pane.
        SwingUtilities.invokeLater(() -> mainSplit.setDividerLocation(0.3));
        return contentPanel;
    }

    /**
     * On Yes the changes are written with writeAll(true), and this method does not dispose the
     * dialog itself. On No the edits are dropped by disposing. On Cancel, or when the prompt is
     * closed, nothing happens and the dialog stays open.
     */
    private void checkAndClose() {
        if (isChanged()) {
            int ans = JOptionPane.showConfirmDialog(this, "You have unsaved changes. Would you like to save " +
                    "them now?", "Save Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans == JOptionPane.YES_OPTION) {
                getHandler().writeAll(true);
            } else if (ans == JOptionPane.NO_OPTION) {
                dispose();
            }
        } else {
            dispose();
        }
    }

    private JPanel createRightPanel() {
        JPanel rightPanel = new JPanel(new GridBagLayout());
        componentDescriptionField = new JTextField();
        componentDescriptionField.setEditable(false);
        JPanel compDescPanel = Utilities.makeBorder(componentDescriptionField, "Description", false);
        componentServerField = new JTextField();
        componentServerField.setEditable(false);
        JPanel compServerPanel = Utilities.makeBorder(componentServerField, "Server", false);
        changeCompDescButton = new JButton("Rename");

        // showInputDialog with an initial value returns null on cancel. After the change,
        // reselectComponent refreshes the description field and enableWrite re-evaluates the Write
        // button.
        changeCompDescButton.addActionListener(e -> {
            Component comp = getHandler().getSelectedComponent();
            if (comp == null) {
                return;
            }
            Object name = JOptionPane.showInputDialog(this, "Input new description for the component:",
                    "New Component Description", JOptionPane.QUESTION_MESSAGE, null, null, comp.getDescription());
            if (name != null) {
                comp.setDescription(String.valueOf(name));
                reselectComponent();
                enableWrite();
            }

        });

        channelList = new JList<>(new AcopComboBoxModel(ChannelConfig.class));
        // The Remove button follows the channel selection directly, so it turns off as soon as the
        // list has no selection.
        channelList.getSelectionModel().addListSelectionListener(e -> removeChannelButton.setEnabled(channelList.getSelectedValue() != null));
        channelList.setCellRenderer(new ChangeableRenderer());
        addChannelButton = new JButton("Add");
        addChannelButton.setToolTipText("Add new channel configuration to the selected component");
        addChannelButton.addActionListener(e -> {
            Component comp = getHandler().getSelectedComponent();
            if (comp == null) {
                return;
            }
            ChannelConfig c = channelList.getSelectedValue();
            // Passes the currently selected channel, which may be null, together with the owning
            // configuration's trigger. A null result adds nothing. This line assumes a
            // configuration is selected whenever a component is.
            ChannelConfig newc = getSelectorDialog().show(c, getHandler().getSelectedConfiguration().getTrigger());
            if (newc != null) {
                comp.addChannel(newc);
                // Setting null and then the same component makes the selection differ from its
                // previous value, so a change notification fires and the channel list is rebuilt
                // to include the new entry before it is selected.
                getHandler().setSelectedComponent(null);
                getHandler().setSelectedComponent(comp);
                channelList.setSelectedValue(newc, true);
                // Repainting lets ChangeableRenderer recolour the configuration if its changed
                // state is now different.
                configurationList.repaint();
                enableWrite();
            }
        });
        removeChannelButton = new JButton("Remove");
        removeChannelButton.setToolTipText("Remove the selected channel configuration");
        removeChannelButton.addActionListener(e -> {
            ChannelConfig c = channelList.getSelectedValue();
            if (c == null) {
                return;
            }
            int ans = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete channel configuration\n" +
                    c + "?", "Remove Channel Configuration", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans != JOptionPane.YES_OPTION) {
                return;
            }
            Component comp = getHandler().getSelectedComponent();
            if (comp != null) {
                comp.removeChannel(c);
                // Uses the same null-then-same-value toggle as Add, so the channel list is rebuilt
                // without the removed entry.
                getHandler().setSelectedComponent(null);
                getHandler().setSelectedComponent(comp);
            }
        });

        JPanel channelPanel = new JPanel(new GridBagLayout());
        channelPanel.setBorder(BorderFactory.createTitledBorder("Channel Configurations"));
        channelPanel.add(new JScrollPane(channelList), Utilities.gbc(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
        channelPanel.add(addChannelButton, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3));
        channelPanel.add(removeChannelButton, Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3));

        JPanel componentPanel = new JPanel(new GridBagLayout());
        componentPanel.setBorder(BorderFactory.createTitledBorder("Component"));
        componentPanel.add(compDescPanel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        componentPanel.add(compServerPanel, Utilities.gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 3, 0, 0));
        componentPanel.add(changeCompDescButton, Utilities.gbc(0, 1, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3));
        componentPanel.add(channelPanel, Utilities.gbc(0, 2, 2, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH));

        // set up context selection
        contextsCombo = new JComboBox<>(new AcopComboBoxModel(String.class));
        contextsCombo.addItemListener(ItemListenerAdapter.selected(e -> {
            String selected = getHandler().getSelectedContext();
            String newSelected = (String) contextsCombo.getSelectedItem();
            if (selected != null && selected.equals(newSelected)) {
                return;
            }
            if (isChanged() && JOptionPane.showConfirmDialog(this, "You have unsaved changes. Reloading the data will\n" +
                    "erase all those changes. Are you sure you want this?", "Reload", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                contextsCombo.setSelectedItem(selected);
                return;
            }
            getHandler().setSelectedContext(newSelected);
        }));
        // Pins the combo at 150x20 px so long context names cannot widen the right pane.
        Utilities.setFixedSize(contextsCombo, new Dimension(150, 20));
        JPanel contextPanel = Utilities.makeBorder(contextsCombo, "Context", false);
        rightPanel.add(contextPanel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 5));
        rightPanel.add(createConfigurationPanel(), Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
        rightPanel.add(componentPanel, Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
        rightPanel.setMinimumSize(new Dimension(0, 0));
        return rightPanel;
    }

    private JPanel createLeftPanel() {
        JPanel leftPanel = new JPanel(new GridBagLayout());
        newConfigButton = new JButton("New");
        newConfigButton.setToolTipText("Create new configuration in selected context");
        newConfigButton.addActionListener(e -> {
            String name = JOptionPane.showInputDialog(this, "Input the name of the new configuration:",
                            "New Configuration", JOptionPane.QUESTION_MESSAGE);
            if (name != null) {
                Configuration c = new Configuration();
                c.setName(name);
                c.setContext(getHandler().getSelectedContext());
                String[] triggers = getHandler().getTriggers();
                if (triggers != null && triggers.length > 0) {
                    c.setTrigger(triggers[0]);
                }
                // The configuration is added before it is selected so that the handler's list
                // already contains it when it becomes the selection.
                getHandler().addConfiguration(c);
                getHandler().setSelectedConfiguration(c);
            }
        });
        removeConfigButton = new JButton("Remove");
        removeConfigButton.setToolTipText("Remove selected configuration");
        removeConfigButton.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to remove selected configuration?",
                    "Remove Configuration", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                Configuration configuration = getHandler().getSelectedConfiguration();
                if (configuration != null) {
                    getHandler().removeConfiguration(configuration);
                }
            }
        });
        configurationList = new JList<>(new AcopComboBoxModel(Configuration.class));
        // Only the final, non-adjusting selection is forwarded, so dragging through the list does
        // not reselect every row it passes over.
        configurationList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
            getHandler().setSelectedConfiguration(configurationList.getSelectedValue());
        }));
        configurationList.setCellRenderer(new ChangeableRenderer());
        componentList = new JList<>(new AcopComboBoxModel(Component.class));
        componentList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
            getHandler().setSelectedComponent(componentList.getSelectedValue());
        }));
        componentList.setCellRenderer(new ChangeableRenderer());

        addComponentButton = new JButton("New");
        addComponentButton.setToolTipText("Add new component");
        addComponentButton.addActionListener(e -> {
            Configuration config = getHandler().getSelectedConfiguration();
            if (config == null) {
                return;
            }
            if (config.getTrigger() == null || config.getTrigger().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please set the trigger for the selected configuration.",
                                              "Select Trigger", JOptionPane.WARNING_MESSAGE);
                return;
            }
            String name = JOptionPane.showInputDialog(this, "Input the description of the new component:", "New Component", JOptionPane.QUESTION_MESSAGE);
            if (name != null) {
                Component c = new Component();
                c.setDescription(name);
                c.setContext(config.getContext());
                c.setTrigger(config.getTrigger());
                // reselectConfiguration rebuilds the component list from config.getComponents(),
                // so the new component is in the list model before the handler selects it.
                config.addComponent(c);
                reselectConfiguration();
                getHandler().setSelectedComponent(c);
                enableWrite();
            }
        });
        removeComponentButton = new JButton("Remove");
        removeComponentButton.setToolTipText("Remove selected component");
        removeComponentButton.addActionListener(e -> {
            Configuration c = getHandler().getSelectedConfiguration();
            Component cc = getHandler().getSelectedComponent();
            if (c == null || cc == null) {
                return;
            }
            int ans = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete component\n" +
                    cc + "?", "Remove Component", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (ans != JOptionPane.YES_OPTION) {
                return;
            }
            c.removeComponent(cc);
            // Toggling the selection through null forces the selected configuration to be
            // published again, which rebuilds the component list without the removed entry.
            getHandler().setSelectedConfiguration(null);
            getHandler().setSelectedConfiguration(c);
        });
        writeDatabase = new JButton("Write");
        writeDatabase.setToolTipText("Write all changes to the server");
        // With no unsaved changes the click does nothing. The false argument differs from the true
        // passed by checkAndClose, which writes on close.
        writeDatabase.addActionListener(e -> {
            if (isChanged()) {
                int ans = JOptionPane.showConfirmDialog(this, "Are you sure you want to write all changes to the server?\n" +
                                "You will not be able to revert them.", "Write", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (ans != JOptionPane.YES_OPTION) {
                    return;
                }
                getHandler().writeAll(false);
            }
        });
        reloadDatabase = new JButton("Reload");
        reloadDatabase.setToolTipText("Reload data from the server");
        reloadDatabase.addActionListener(e -> {
            if (isChanged()) {
                int ans = JOptionPane.showConfirmDialog(this, "You have unsaved changes. Reloading the data will\n" +
                                "erase all those changes. Are you sure you want this?", "Reload",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (ans != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Reload runs even when there are no changes; the confirmation is only shown when
            // there is something to lose.
            getHandler().reloadAll(true);
        });

        // Three rows of paired buttons, each in a 1x2 grid with 5 px gaps, so both buttons in a
        // row get equal width.
        JPanel p1 = new JPanel(new GridLayout(1, 2, 5, 5));
        Utilities.addToGridPanel(p1, new java.awt.Component[]{newConfigButton, removeConfigButton});
        JPanel p2 = new JPanel(new GridLayout(1, 2, 5, 5));
        Utilities.addToGridPanel(p2, new java.awt.Component[]{addComponentButton, removeComponentButton});
        JPanel p3 = new JPanel(new GridLayout(1, 2, 5, 5));
        Utilities.addToGridPanel(p3, new java.awt.Component[]{writeDatabase, reloadDatabase});
        leftPanel.add(new JScrollPane(configurationList), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
        leftPanel.add(p1, Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 3, 3, 3));
        leftPanel.add(new JScrollPane(componentList), Utilities.gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 3));
        leftPanel.add(p2, Utilities.gbc(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 0, 3, 3, 3));
        leftPanel.add(p3, Utilities.gbc(0, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 3, 3, 3));
        leftPanel.setMinimumSize(new Dimension(150, 0));
        return leftPanel;
    }

    private JPanel createConfigurationPanel() {
        JPanel configurationPanel = new JPanel(new GridBagLayout());
        configurationPanel.setBorder(BorderFactory.createTitledBorder("Configuration"));
        triggerField = new JTextField();
        triggerField.setEditable(false);
        JPanel triggersPanel = Utilities.makeBorder(triggerField, "Trigger", false);
        selectedConfigField = new JTextField();
        selectedConfigField.setEditable(false);
        JPanel selectedConfigPanel = Utilities.makeBorder(selectedConfigField, "Name", false);

        configurationReloadButton = new JButton("Reload");
        configurationReloadButton.addActionListener(e -> getHandler().reloadConfiguration(true));
        renameConfigButton = new JButton("Rename");
        renameConfigButton.setToolTipText("Rename selected configuration");
        renameConfigButton.addActionListener(e -> {
            Configuration configuration = getHandler().getSelectedConfiguration();
            if (configuration == null) {
                return;
            }

            Object name = JOptionPane.showInputDialog(this, "Input new name for configuration:",
                    "New Configuration", JOptionPane.QUESTION_MESSAGE, null, null, configuration.getName());
            if (name != null) {
                configuration.setName(String.valueOf(name));
                reselectConfiguration();
                enableWrite();
            }
        });

        changeTriggerButton = new JButton("Change Trigger");
        changeTriggerButton.setToolTipText("Change the trigger of the selected configuration");
        changeTriggerButton.addActionListener(e -> {
            Configuration configuration = getHandler().getSelectedConfiguration();
            if (configuration == null) {
                return;
            }

            // Because the trigger list is passed as selection values, the dialog shows a choice
            // list preselected with the current trigger. If getTriggers returns null, JOptionPane
            // falls back to a free-text field.
            String[] triggers = getHandler().getTriggers();
            Object trigger = JOptionPane.showInputDialog(this, "Select new trigger:",
                    "Change Trigger", JOptionPane.QUESTION_MESSAGE, null, triggers, configuration.getTrigger());
            if (trigger != null) {
                configuration.setTrigger(String.valueOf(trigger));
                reselectConfiguration();
                enableWrite();
            }
        });
        // When the row count is non-zero, GridLayout derives the number of columns from the
        // components, so the three buttons get three equal cells.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 5, 5));
        Utilities.addToGridPanel(buttonPanel, new java.awt.Component[]{renameConfigButton, changeTriggerButton, configurationReloadButton});
        configurationPanel.add(selectedConfigPanel, Utilities.gbc(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 0, 0, 3));
        configurationPanel.add(triggersPanel, Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        configurationPanel.add(buttonPanel, Utilities.gbc(0, 2, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3, 3, 0, 3));
        return configurationPanel;
    }

    /**
     * Creates the handler once, with this dialog as its parent, and dispatches each handler event
     * by property name to the matching widget update.
     */
    public ConfigurationHandler getHandler() {
        if (handler == null) {
            handler = new ConfigurationHandler(engine, (this));
            handler.addPropertyChangeListener(evt -> {
                String name = evt.getPropertyName();
                if ("contexts".equals(name)) {
                    String[] contexts = handler.getContexts();
                    ((AcopComboBoxModel) contextsCombo.getModel()).setElements(contexts);
                    // The engine's current context is preferred over the first one in the list.
                    // Selecting an item fires the combo listener, which forwards it to the
                    // handler. For example, with contexts {"A","B"} and no engine context, "A" is
                    // selected; the handler's context is still null, so setSelectedContext("A") is
                    // called.
                    if (contexts != null && contexts.length > 0) {
                        String c = engine.getSelectedContext();
                        if (c != null) {
                            contextsCombo.setSelectedItem(c);
                        } else {
                            contextsCombo.setSelectedItem(contexts[0]);
                        }
                    }
                } else if ("selectedContext".equals(name)) {
                    String context = handler.getSelectedContext();
                    if (context != null) {
                        contextsCombo.setSelectedItem(context);
                    }
                } else if ("configurations".equals(name)) {
                    // Expects a non-null array, because its length is read without a check.
                    Configuration[] configurations = handler.getConfigurations();
                    ((AcopComboBoxModel) configurationList.getModel()).setElements(configurations);
                    if (configurations.length > 0) {
                        // Keeps the previous selection across refreshes and falls back to the
                        // first row only when nothing was selected before.
                        Configuration selected = getHandler().getSelectedConfiguration();
                        if (selected != null) {
                            configurationList.setSelectedValue(selected, true);
                        } else {
                            configurationList.setSelectedIndex(0);
                        }
                    }
                    // A reload or write can change the unsaved state, so Write is re-evaluated
                    // after every refresh of the configurations.
                    enableWrite();
                } else if ("components".equals(name)) {
                    Component[] components = handler.getComponents();
                    ((AcopComboBoxModel) componentList.getModel()).setElements(components);
                    if (components.length > 0) {
                        // The first component is selected automatically so that the channel list
                        // has content straight away.
                        componentList.setSelectedIndex(0);
                    }
                } else if ("selectedConfiguration".equals(name)) {
                    reselectConfiguration();
                } else if ("selectedComponent".equals(name)) {
                    reselectComponent();
                } else if ("channelConfigs".equals(name)) {
                    ((AcopComboBoxModel) channelList.getModel()).setElements(handler.getChannelConfigs());
                }
            });
        }
        return handler;
    }

    /**
     * Write is enabled only when the state is NORMAL and isChanged() reports unsaved edits. With
     * no configurations and an unchanged handler it stays disabled.
     */
    private void enableWrite() {
        boolean enabled = engine.getStateMachine().getState().getMachineState() == de.pellerio.tine.apps.common.State.ApplicationState.NORMAL;

        writeDatabase.setEnabled(isChanged() && enabled);
    }

    /**
     * The component list is filled from the configuration's own components rather than from the
     * handler. With no selection the list is emptied and the name and trigger fields are cleared.
     */
    private void reselectConfiguration() {
        Configuration c = handler.getSelectedConfiguration();
        if (c != null) {
            configurationList.setSelectedValue(c, true);
            ((AcopComboBoxModel) componentList.getModel()).setElements(c.getComponents());
            selectedConfigField.setText(c.getName());
            triggerField.setText(c.getTrigger());
        } else {
            ((AcopComboBoxModel) componentList.getModel()).setElements(new Component[0]);
            selectedConfigField.setText(null);
            triggerField.setText(null);
        }
    }

    /**
     * The channel list is filled from the handler rather than from the component; with no selected
     * component it is emptied and the fields are cleared.
     */
    private void reselectComponent() {
        Component c = handler.getSelectedComponent();
        if (c != null) {
            componentList.setSelectedValue(c, true);
            ((AcopComboBoxModel) channelList.getModel()).setElements(handler.getChannelConfigs());
            componentDescriptionField.setText(c.getDescription());
            componentServerField.setText(c.getServer());
        } else {
            ((AcopComboBoxModel) channelList.getModel()).setElements(new ChannelConfig[0]);
            componentDescriptionField.setText(null);
            componentServerField.setText(null);
        }
    }

    /**
     * Built on first use from the handler's selector and kept for later channel additions.
     */
    private SelectorDialog getSelectorDialog() {
        if (selectorDialog == null) {
            this.selectorDialog = new SelectorDialog(this, getHandler().getSelector());
        }
        return selectorDialog;
    }

    /**
     * Stops at the first configuration that reports a change and only asks the handler when none
     * does. The handler must return a non-null array.
     */
    private boolean isChanged() {
        // first check any configurations
        if (Arrays.stream(getHandler().getConfigurations()).anyMatch(Configuration::isChanged)) {
            return true;
        }
        // then ask the handler whether the configurations as a whole have changed
        return getHandler().isConfigurationsChanged();
    }

    /**
     * The state listener may be called from any thread, so all updates are moved onto the Swing
     * thread. Enablement is layered: state, then selected configuration, then component, then
     * channel. For example, in NORMAL with a configuration selected but no component, the
     * configuration buttons are on while the component and channel buttons are off.
     */
    private void setComponentsEnabled(boolean enabled) {
        Utilities.executeOnSwingThread(() -> {
            writeDatabase.setEnabled(enabled && isChanged());
            // all enabled in the normal state
            Arrays.asList(
                    reloadDatabase,
                    contextsCombo,
                    newConfigButton,
                    configurationList,
                    componentList
            ).forEach(c -> c.setEnabled(enabled));
            // all are enabled if config is selected
            boolean config = getHandler().getSelectedConfiguration() != null;
            // Checking config first short-circuits the expression before
            // getSelectedConfiguration() is dereferenced, so having no selection cannot throw
            // here.
            configurationReloadButton.setEnabled(enabled && config && !getHandler().getSelectedConfiguration().isNewConfig());
            Arrays.asList(
                    renameConfigButton,
                    removeConfigButton,
                    changeTriggerButton,
                    addComponentButton
            ).forEach(c -> c.setEnabled(enabled && config));
            // these also require a selected component
            boolean component = getHandler().getSelectedComponent() != null;
            removeComponentButton.setEnabled(enabled && config && component);
            changeCompDescButton.setEnabled(enabled && config && component);
            addChannelButton.setEnabled(enabled && config && component);
            boolean channel = channelList.getSelectedValue() != null;
            removeChannelButton.setEnabled(enabled && config && component && channel);
        });
    }
}
