/*
 * A Swing frame for editing named groups of device configurations. The left side lists
 * configuration names and, below, the configurations of the selected name. The right side shows a
 * navigation panel and a settings panel whose context, server, device and property combos are
 * two-way linked to the handler's Selector. Combo picks drive the selector on the handler's
 * executor, and selector events come back through listeners on the event thread to refill the
 * combos. The counter settingFromSelector and the flag setting stop those updates from echoing
 * back. Subclasses supply the settings panel and the load, save, add and remove actions.
 */
package de.pellerio.tine.apps.adm.appconfig;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.selector.QueryEvent;
import de.pellerio.acop.displayers.selector.QueryListener;
import de.pellerio.acop.displayers.selector.Selector;
import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.common.BusyPanel;
import de.pellerio.tine.apps.common.DecoratedCombo;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@AutoScalable
public abstract class AbstractConfigEditor<T extends DeviceConfiguration, U extends ConfigName<T>> extends JFrame
        implements ConfigDialog {
    private static final long serialVersionUID = -4681124830235008408L;

    /**
     * Colours each list entry by the status of a ConfigName or DeviceConfiguration: CHANGED is
     * red, SAVED is blue, anything else is black. The foreground is reset to black on every call
     * because DefaultListCellRenderer returns the same label for every cell, so a red from a
     * previous cell would otherwise carry over.
     */
    private static class StatusRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            l.setForeground(Color.BLACK);
            Status status = null;
            if (value instanceof ConfigName) {
                status = ((ConfigName) value).getStatus();
            } else if (value instanceof DeviceConfiguration) {
                status = ((DeviceConfiguration) value).getStatus();
            }
            if (status == Status.CHANGED) {
                l.setForeground(Color.RED);
            } else if (status == Status.SAVED) {
                l.setForeground(Color.BLUE);
            }
            return l;
        }
    }

    /**
     * Holds the configuration names. Selecting one clears the settings fields, toggles the New and
     * Remove buttons and calls newConfigNameSelected.
     */
    private JList<U> configList;
    /**
     * Holds the configurations of the selected name. Selecting one copies its context, server,
     * device and property into the settings combos through newChannelConfigSelected.
     */
    private JList<T> channelList;

    /**
     * Set by setSelectedContext. Once set, setConfigContextComboItems selects it on every refill
     * instead of falling back to the first item.
     */
    private String preselectedContext;

    private BusyPanel busyPanel;

    private NavigationPanel navigationPanel;
    protected AppConfigHandler configHandler;
    /**
     * Kept above zero while code pushes values into the settings combos. While it is above zero,
     * the combo select() overrides skip driving the selector and queryFinished skips refilling the
     * combos, so programmatic selections do not loop back into new queries.
     */
    private int settingFromSelector = 0;
    /**
     * True only while a list model is being cleared and refilled. It keeps the selection listeners
     * from reacting to the intermediate empty and partial states; the refill then selects index 0
     * explicitly with the flag false.
     */
    private boolean setting = false;

    /**
     * Shows the selector combos, the append-or-plot-style and draw-mode combos, and the
     * description field, with Edit/New/Remove buttons normally and OK/Cancel while editing.
     * Subclasses supply the second and third rows of the layout.
     */
    protected abstract class SettingsPanel extends JPanel {
        private static final long serialVersionUID = 4216999311522516369L;

        protected JPanel appendOrPlotStylePanel;
        protected JPanel drawModePanel;

        private JComboBox<String> contextCombo;
        private JComboBox<String> serverCombo;
        private JComboBox<String> deviceCombo;
        private JComboBox<String> propertyCombo;

        protected JComboBox<String> appendOrPlotStyleCombo;
        private JComboBox<AcopDisplayMode> drawModeCombo;

        private JTextField descriptionField;
        private JButton editBtn;
        private JButton addBtn;
        private JButton removeBtn;
        private JButton okBtn;
        private JButton cancelBtn;

        private JPanel south;
        private JPanel southEdit;

        /**
         * True when the current edit started from New. OK then calls addConfiguration instead of
         * editConfiguration.
         */
        private boolean newEntry = false;
        protected boolean editMode = false;

        /**
         * Device and property selected just before the server combo changed. The selector listener
         * in the editor constructor reselects them if the new server offers entries with the same
         * names.
         */
        private String lastDeviceSelection = null;
        private String lastPropertySelection = null;

        /**
         * The constructor calls the abstract row builders, so their implementations run before the
         * subclass's own field initializers. getLastRowPanel must run before drawModePanel is
         * hidden at the end, because it creates that panel.
         */
        public SettingsPanel() {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder("Configuration Settings"));
            JPanel contextPanel = new JPanel(new BorderLayout());
            contextPanel.add(getContextCombo(), BorderLayout.CENTER);
            contextPanel.setBorder(BorderFactory.createTitledBorder("Device Context"));
            JPanel serverPanel = new JPanel(new BorderLayout());
            serverPanel.add(getServerCombo(), BorderLayout.CENTER);
            serverPanel.setBorder(BorderFactory.createTitledBorder("Device Server"));
            JPanel devicePanel = new JPanel(new BorderLayout());
            devicePanel.add(getDeviceCombo(), BorderLayout.CENTER);
            devicePanel.setBorder(BorderFactory.createTitledBorder("Device Name"));
            JPanel propertyPanel = new JPanel(new BorderLayout());
            propertyPanel.add(getPropertyCombo(), BorderLayout.CENTER);
            propertyPanel.setBorder(BorderFactory.createTitledBorder("Property Name"));
            okBtn = new JButton("OK");
            // A false return from addConfiguration or editConfiguration keeps the panel in edit
            // mode, so the user can correct input. Only success leaves edit mode and clears
            // newEntry.
            okBtn.addActionListener(e -> {
                if (newEntry) {
                    if (!AbstractConfigEditor.this.addConfiguration())
                        return;
                } else {
                    if (!AbstractConfigEditor.this.editConfiguration())
                        return;
                }
                setEditMode(false);
                newEntry = false;
                configList.repaint();
                channelList.repaint();
            });
            okBtn.setEnabled(false);
            cancelBtn = new JButton("Cancel");
            // Cancel discards edits by calling newChannelConfigSelected, which reloads the combos
            // from the selected configuration.
            cancelBtn.addActionListener(e -> {
                setEditMode(false);
                newEntry = false;
                configList.repaint();
                channelList.repaint();
                newChannelConfigSelected();
            });
            cancelBtn.setEnabled(false);

            JPanel fstRow = new JPanel(new GridLayout(2, 2, 0, 5));
            fstRow.add(contextPanel);
            fstRow.add(serverPanel);
            fstRow.add(devicePanel);
            fstRow.add(propertyPanel);
            JPanel center = new JPanel(new GridBagLayout());
            this.south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            createSouthPanel(south);
            this.southEdit = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            center.add(fstRow, Utilities.gbc(0, 0, 1, 1, 1.0D, 0.0D, 13, 1));
            center.add(get2ndRowPanel(), Utilities.gbc(0, 1, 1, 1, 1.0D, 0.0D, 10, 1));
            center.add(get3rdRowPanel(), Utilities.gbc(0, 2, 1, 1, 1.0D, 0.0D, 10, 2));
            center.add(getLastRowPanel(), Utilities.gbc(0, 3, 1, 1, 1.0D, 0.0D, 10, 2));
            this.southEdit.add(okBtn);
            this.southEdit.add(cancelBtn);
            add(center, Utilities.gbc(0, 0, 2, 1, 1.0D, 1.0D, 11, 2));
            add(this.south, Utilities.gbc(0, 1, 2, 1, 1.0D, 0.0D, 13, 0));
            add(this.southEdit, Utilities.gbc(1, 1, 1, 1, 1.0D, 0.0D, 13, 0));
            this.southEdit.setVisible(false);
            this.drawModePanel.setVisible(false);
        }

        /**
         * Builds the normal-mode buttons. All three start disabled: newChannelConfigSelected
         * enables Edit and Remove when a configuration is selected, and the name-list listener
         * enables New when a name is selected.
         */
        protected void createSouthPanel(JPanel panel) {
            this.editBtn = new JButton("Edit");
            this.editBtn.addActionListener(e -> {
                setEditMode(true);
                AbstractConfigEditor.this.configList.repaint();
                AbstractConfigEditor.this.channelList.repaint();
            });
            this.editBtn.setEnabled(false);
            this.addBtn = new JButton("New");
            this.addBtn.addActionListener(e -> {
                newEntry = true;
                setEditMode(true);
                configList.repaint();
                channelList.repaint();
            });
            this.addBtn.setEnabled(false);
            this.removeBtn = new JButton("Remove");
            this.removeBtn.addActionListener(e -> {
                // Option type 0 is YES_NO_OPTION and message type 3 is QUESTION_MESSAGE. Only a
                // YES answer, which returns 0, removes the configuration and returns the panel to
                // normal mode.
                if (JOptionPane.showConfirmDialog(AbstractConfigEditor.this,
                        "Are you sure you want to remove configuration " + getChannelConfigListSelection() + "?",
                        "Remove Configuration", 0,
                        3) == 0) {
                    AbstractConfigEditor.this.removeConfiguration();
                    setEditMode(false);
                    newEntry = false;
                    southEdit.setVisible(false);
                    south.setVisible(true);
                    configList.repaint();
                    channelList.repaint();
                }
            });
            this.removeBtn.setEnabled(false);
            panel.add(this.editBtn);
            panel.add(this.addBtn);
            panel.add(this.removeBtn);
        }

        protected abstract JPanel get2ndRowPanel();

        protected abstract JPanel get3rdRowPanel();

        /**
         * Called on each change of the name selection, so stale description and append values from
         * the previous name do not stay visible.
         */
        public void cleanUp() {
            AbstractConfigEditor.this.setDescriptionFieldText("");
            AbstractConfigEditor.this.setAppendOrPlotStyle("");
        }

        /**
         * Created lazily so the constructor and the accessors share one instance. It reads
         * configHandler, which the editor constructor assigns before createGUI builds this panel.
         */
        private JComboBox<String> getContextCombo() {
            if (this.contextCombo == null) {
                this.contextCombo = new DecoratedCombo<>(new AcopComboBoxModel<>(String.class),
                        new DecoratedCombo.ComboListener<String>(configHandler.getSelector()::setSelectedContext,
                                configHandler.getSelector()::getSelectedContext) {
                            // While settingFromSelector is above zero, the change came from code
                            // rather than the user, so nothing is sent to the selector. Otherwise
                            // super.select() runs on the handler's executor, not on the event
                            // thread.
                            @Override
                            protected void select() {
                                if (AbstractConfigEditor.this.settingFromSelector == 0)
                                    configHandler.getExecutor().execute(() -> super.select());
                            }
                        });
            }
            return this.contextCombo;
        }

        private JComboBox<String> getServerCombo() {
            if (this.serverCombo == null) {
                this.serverCombo = new DecoratedCombo<>(new AcopComboBoxModel<>(String.class),
                        new DecoratedCombo.ComboListener<String>(configHandler.getSelector()::setSelectedServer,
                                configHandler.getSelector()::getSelectedServer) {
                            @Override
                            protected void select() {
                                // Before the server change goes to the selector, the current
                                // device and property are recorded. The selector listener on
                                // availableDevices and availableProperties can then restore the
                                // same names under the new server; for example, device "D1" stays
                                // selected if the new server also lists "D1".
                                if (AbstractConfigEditor.this.settingFromSelector == 0)
                                    configHandler.getExecutor().execute(() -> {
                                        lastDeviceSelection = getDeviceComboSelection();
                                        lastPropertySelection = getPropertyComboSelection();
                                        super.select();
                                    });
                            }
                        });
            }
            return this.serverCombo;
        }

        private JComboBox<String> getDeviceCombo() {
            if (this.deviceCombo == null) {
                // Unlike the context and server combos, the device and property combos use the
                // DecoratedCombo constructor with two extra boolean arguments.
                this.deviceCombo = new DecoratedCombo<>(new AcopComboBoxModel<>(String.class), true, false,
                        new DecoratedCombo.ComboListener<String>(configHandler.getSelector()::setSelectedDevice,
                                configHandler.getSelector()::getSelectedDevice) {
                            @Override
                            protected void select() {
                                if (AbstractConfigEditor.this.settingFromSelector == 0)
                                    configHandler.getExecutor().execute(() -> super.select());
                            }
                        });
            }
            return this.deviceCombo;
        }

        private JComboBox<String> getPropertyCombo() {
            if (this.propertyCombo == null) {
                this.propertyCombo = new DecoratedCombo<>(new AcopComboBoxModel<>(String.class), true, false,
                        new DecoratedCombo.ComboListener<String>(configHandler.getSelector()::setSelectedProperty,
                                configHandler.getSelector()::getSelectedProperty) {
                            @Override
                            protected void select() {
                                if (AbstractConfigEditor.this.settingFromSelector == 0)
                                    configHandler.getExecutor().execute(() -> super.select());
                            }
                        });
            }
            return this.propertyCombo;
        }

        /**
         * The child inputs are enabled only when the panel is enabled and in edit mode, so
         * re-enabling the panel after a selector query leaves a non-editing panel read-only. The
         * Edit, New and Remove buttons are not touched here.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            enabled = enabled && editMode;
            this.contextCombo.setEnabled(enabled);
            this.serverCombo.setEnabled(enabled);
            this.deviceCombo.setEnabled(enabled);
            this.propertyCombo.setEnabled(enabled);
            this.appendOrPlotStyleCombo.setEnabled(enabled);
            this.drawModeCombo.setEnabled(enabled);
            this.descriptionField.setEnabled(enabled);
            this.cancelBtn.setEnabled(enabled);
            this.okBtn.setEnabled(enabled);
        }

        /**
         * Swaps the OK/Cancel row with the Edit/New/Remove row. When entering edit mode with a
         * configuration selected, its values are first applied to the selector. If that work was
         * queued (false return), enabling the inputs waits for the callback; if the selector
         * already matched (true return), they are enabled at once below.
         */
        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            this.southEdit.setVisible(editMode);
            this.south.setVisible(!editMode);

            if (editMode) {
                T config = getChannelConfigListSelection();
                // the callback runs after the selector finished, so it reads the current edit mode
                if (config != null && !applyValuesToSelector(config.getContext(), config.getServer(), config.getDevice(),
                        config.getProperty(), v -> SwingUtilities.invokeLater(() -> {
                            applyEdit(this.editMode && isEnabled());
                        })))
                    return;
            }
            applyEdit(editMode && isEnabled());
        }

        /**
         * Enables or disables the same set of inputs as setEnabled, with the combined
         * edit-and-enabled state already computed by the caller.
         */
        protected void applyEdit(boolean editAndEnabled) {
            this.contextCombo.setEnabled(editAndEnabled);
            this.serverCombo.setEnabled(editAndEnabled);
            this.deviceCombo.setEnabled(editAndEnabled);
            this.propertyCombo.setEnabled(editAndEnabled);
            this.appendOrPlotStyleCombo.setEnabled(editAndEnabled);
            this.drawModeCombo.setEnabled(editAndEnabled);
            this.descriptionField.setEnabled(editAndEnabled);
            this.cancelBtn.setEnabled(editAndEnabled);
            this.okBtn.setEnabled(editAndEnabled);
        }

        /**
         * Builds the description, append-or-plot-style and draw-mode row. The draw-mode choices
         * are every AcopDisplayMode except Status and Annotation. Both side panels are given a
         * 20-wide size with the description panel's preferred height.
         */
        protected JPanel getLastRowPanel() {
            this.appendOrPlotStyleCombo = new JComboBox<>();
            this.appendOrPlotStylePanel = new JPanel(new BorderLayout());
            this.appendOrPlotStylePanel.add(this.appendOrPlotStyleCombo, BorderLayout.CENTER);
            this.appendOrPlotStylePanel.setBorder(BorderFactory.createTitledBorder("Append"));
            this.drawModeCombo = new JComboBox<>(
                    Arrays.stream(AcopDisplayMode.values()).filter(d -> d != AcopDisplayMode.Status && d != AcopDisplayMode.Annotation)
                            .toArray(AcopDisplayMode[]::new));
            this.drawModePanel = new JPanel(new BorderLayout());
            this.drawModePanel.add(this.drawModeCombo, BorderLayout.CENTER);
            this.drawModePanel.setBorder(BorderFactory.createTitledBorder("Draw Mode"));
            this.descriptionField = new JTextField(14);
            JPanel descriptionPanel = new JPanel(new BorderLayout());
            descriptionPanel.add(this.descriptionField, BorderLayout.CENTER);
            descriptionPanel.setBorder(BorderFactory.createTitledBorder("Description"));
            int height = descriptionPanel.getPreferredSize().height;
            Dimension dim = new Dimension(20, height);
            Utilities.setFixedSize(this.drawModePanel, dim);
            Utilities.setFixedSize(this.appendOrPlotStylePanel, dim);
            JPanel frthRow = new JPanel(new GridBagLayout());
            frthRow.add(descriptionPanel, Utilities.gbc(0, 0, 1, 1, 1.0D, 0.0D, 10, 2));
            frthRow.add(this.appendOrPlotStylePanel, Utilities.gbc(1, 0, 1, 1, 1.0D, 0.0D, 10, 2));
            frthRow.add(this.drawModePanel, Utilities.gbc(2, 0, 1, 1, 1.0D, 0.0D, 10, 2));
            return frthRow;
        }
    }

    /**
     * Selects the configuration context and shows the selected name, with New, Remove, Reload All
     * and Rename actions on configuration names. An optional archive-group combo is added when
     * getArchiveLocationCombo returns one.
     */
    protected class NavigationPanel extends JPanel {
        private static final long serialVersionUID = -8342023796872835353L;
        private JComboBox<String> configContextCombo;
        private JTextField selectedField;
        private JButton addBtn;
        private JButton reloadBtn;
        private JButton renameBtn;
        protected JButton removeBtn;

        public NavigationPanel() {
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder("Configuration Navigation"));
            this.configContextCombo = new JComboBox<>();
            this.configContextCombo.setModel(new AcopComboBoxModel<>(String.class));
            // JComboBox also fires this listener on programmatic selection changes, such as
            // setSelectedContext or setConfigContextComboItems. Those reloads also go through
            // promptForSave, and a refused prompt leaves the old names listed.
            this.configContextCombo.addActionListener(e -> {
                if (AbstractConfigEditor.this.promptForSave())
                    configContextSelected();
            });
            JPanel contextPanel = new JPanel(new BorderLayout());
            contextPanel.add(this.configContextCombo, BorderLayout.CENTER);
            contextPanel.setBorder(BorderFactory.createTitledBorder("Context"));
            this.selectedField = new JTextField(10);
            this.selectedField.setEditable(false);
            JPanel selectedPanel = new JPanel(new BorderLayout());
            selectedPanel.add(this.selectedField, BorderLayout.CENTER);
            selectedPanel.setBorder(BorderFactory.createTitledBorder("Selected Configuration"));
            Dimension dim = new Dimension(150, selectedPanel.getPreferredSize().height);
            Utilities.setFixedSize(contextPanel, dim);
            addBtn = new JButton("New");
            // Message type 3 is QUESTION_MESSAGE. The entered text becomes both the file name and
            // the display name, and a cancelled dialog returns null and adds nothing.
            this.addBtn.addActionListener(e -> {
                String name = JOptionPane.showInputDialog(AbstractConfigEditor.this, "Specify new configuration name",
                        "Configuration Name", 3);
                if (name != null)
                    addConfigurationName(getConfigContextComboSelection(), name, name);
            });
            this.removeBtn = new JButton("Remove");
            // Option type 2 is OK_CANCEL_OPTION and message type 0 is ERROR_MESSAGE. Only OK,
            // which returns 0, removes the selected name.
            this.removeBtn.addActionListener(e -> {
                if (AbstractConfigEditor.this.getConfigNamesListSelection() != null) {
                    int ans = JOptionPane.showConfirmDialog(AbstractConfigEditor.this,
                            "Are you sure you want to delete configuration " + getSelectedFieldText() + "?",
                            "Delete Configuration", 2, 0);
                    if (ans == 0)
                        removeConfigurationName(AbstractConfigEditor.this.getConfigNamesListSelection());
                }
            });
            this.reloadBtn = new JButton("Reload All");
            this.reloadBtn.setToolTipText("Reloads All Configuration Names for the Selected Context");
            this.reloadBtn.addActionListener(e -> {
                if (AbstractConfigEditor.this.promptForSave())
                    configContextSelected();
            });
            this.renameBtn = new JButton("Rename");
            // Rename needs a selected name and a resolved save prompt, because
            // renameSelectedConfig rebuilds the entry and marks its configurations CHANGED.
            this.renameBtn.addActionListener(e -> {
                if (AbstractConfigEditor.this.getConfigNamesListSelection() != null &&
                        AbstractConfigEditor.this.promptForSave())
                    renameSelectedConfig();
            });

            add(contextPanel, Utilities.gbc(0, 0, 1, 1, 0.0D, 0.0D, 10, 2));
            JComboBox<?> navigCombo = getArchiveLocationCombo();
            if (navigCombo != null) {
                JPanel p = new JPanel(new BorderLayout());
                p.setBorder(BorderFactory.createTitledBorder("Archive Group"));
                p.add(navigCombo, BorderLayout.CENTER);
                add(p, Utilities.gbc(0, 1, 1, 1, 0.0D, 0.0D, 15, 2, 0, 0, 2, 0));
                Utilities.setFixedSize(p, dim);
            }

            add(selectedPanel, Utilities.gbc(2, 0, 4, 1, 1.0D, 0.0D, 10, 1));
            add(this.reloadBtn, Utilities.gbc(2, 1, 1, 1, 1.0D, 0.0D, 14, 0, 5, 0, 5, 5));
            add(this.addBtn, Utilities.gbc(3, 1, 1, 1, 0.0D, 0.0D, 14, 0, 5, 0, 5, 5));
            add(this.removeBtn, Utilities.gbc(4, 1, 1, 1, 0.0D, 0.0D, 14, 0, 5, 0, 5, 5));
            add(this.renameBtn, Utilities.gbc(5, 1, 1, 1, 0.0D, 0.0D, 14, 0, 5, 0, 5, 5));
        }

        /**
         * Returns null here, so no archive-group row is added. An override is called once by the
         * constructor, which adds the result, and again by setEnabled, so it should return the
         * same combo each time.
         */
        protected JComboBox<?> getArchiveLocationCombo() {
            return null;
        }

        /**
         * Only the context combo and the archive combo follow the enabled state. The buttons and
         * the read-only name field stay as they are.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            this.configContextCombo.setEnabled(enabled);
            final JComboBox<?> c = getArchiveLocationCombo();
            if (c != null)
                c.setEnabled(enabled);
        }
    }

    /**
     * Passed to the AppConfigHandler in the editor constructor. An override therefore runs before
     * the subclass's field initializers and should depend only on constants.
     */
    protected boolean useArchive() {
        return false;
    }

    /**
     * Close operation 0 is DO_NOTHING_ON_CLOSE, so the window closes only when promptForSave
     * allows it. The selector listeners are registered before createGUI, and the first protocol
     * selection is queued last, after construction.
     */
    public AbstractConfigEditor(ADMEngine engine) {
        setSize(815, 470);
        setLocationRelativeTo(null);

        setDefaultCloseOperation(0);
        addWindowListener(WindowCloseAdapter.closing(e -> {
            if (promptForSave())
                dispose();
        }));

        setIconImage(Utilities.getImage("archivedatabasemanager.png"));
        configHandler = new AppConfigHandler(useArchive(), engine);

        // Mirrors selector changes into the settings combos only while the settings panel is
        // enabled, and always on the event thread. Property values and lists are not handled here;
        // fillAndSelectValue fills them after each query.
        configHandler.getSelector().addPropertyChangeListener(PropertyChangeAdapter.condition(e -> getSettingsPanel().isEnabled(),
                PropertyChangeListenerAdapter.pt((n, o, v) -> SwingUtilities.invokeLater(() -> {
                    if ("selectedContext".equals(n))
                        setContext((String) v);
                    else if ("selectedServer".equals(n))
                        setServer((String) v);
                    else if ("selectedDevice".equals(n))
                        setDevice((String) v);
                    else if ("availableContexts".equals(n))
                        setContextComboItems((String[]) v);
                    else if ("availableServers".equals(n))
                        setServerComboItems((String[]) v);
                    else if ("availableDevices".equals(n))
                        setDeviceComboItems((String[]) v);
                }))));

        configHandler.getSelector().addQueryListener(new QueryListener() {
            @Override
            public void queryStarted(QueryEvent e) {
                // Disables the inputs while the selector queries, so the user cannot start a
                // second selection mid-query. The selector queries on the executor; the settings
                // change on the event thread, before the query goes on.
                try {
                    SwingUtilities.invokeAndWait(() -> getSettingsPanel().setEnabled(false));
                } catch (InterruptedException | InvocationTargetException ex) {
                    ex.printStackTrace();
                }
            }

            // Skipped while settingFromSelector is above zero, so values being applied by code are
            // not overwritten by a refill. The panel is re-enabled only if the selector is not
            // busy again, since a follow-on query may already have started.
            @Override
            public void queryFinished(QueryEvent e) {
                if (settingFromSelector > 0)
                    return;
                SwingUtilities.invokeLater(() -> {
                    fillAndSelectValue();
                    if (!configHandler.getSelector().isBusy())
                        getSettingsPanel().setEnabled(true);
                });
            }
        });

        // Runs on the thread that fires the selector event, so the names to restore are read from
        // the settings panel fields set in the server combo's select().
        configHandler.getSelector().addPropertyChangeListener(evt -> {
            if ("availableDevices".equals(evt.getPropertyName())) {
                String sel = getSettingsPanel().lastDeviceSelection;
                if (sel != null)
                    stream((String[]) evt.getNewValue()).filter(sel::equals).findFirst()
                            .ifPresent(configHandler.getSelector()::setSelectedDevice);
            } else if ("availableProperties".equals(evt.getPropertyName())) {
                String sel = getSettingsPanel().lastPropertySelection;
                if (sel != null)
                    stream((String[]) evt.getNewValue()).filter(sel::equals).findFirst()
                            .ifPresent(configHandler.getSelector()::setSelectedProperty);
            }
        });

        createGUI();
        // Queued through invokeLater and then the executor, so the protocol query that starts the
        // chain of combo refills begins only after the constructor has returned and the GUI
        // exists.
        SwingUtilities.invokeLater(() -> configHandler.getExecutor().execute(() -> configHandler.getSelector().setSelectedProtocol("TINE")));
    }

    /**
     * Copies the selector's available lists and current selections into all four combos, with
     * settingFromSelector raised so the combo handlers do not send them back. Properties ending in
     * ".NAM" in any case, for example "x.nam", are left out. The individual setters return early
     * if the selector is busy.
     */
    protected synchronized void fillAndSelectValue() {
        settingFromSelector++;
        Selector selector = configHandler.getSelector();
        setContextComboItems(selector.getAvailableContexts());
        setContext(selector.getSelectedContext());
        setServerComboItems(selector.getAvailableServers());
        setServer(selector.getSelectedServer());
        setDeviceComboItems(selector.getAvailableDevices());
        setDevice(selector.getSelectedDevice());
        String[] properties = selector.getAvailableProperties();
        properties = stream(properties).filter(s -> !s.toUpperCase().endsWith(".NAM")).toArray(String[]::new);
        setPropertyComboItems(properties);
        setProperty(selector.getSelectedProperty());
        settingFromSelector--;
    }

    /**
     * Builds the split layout: name list above channel list with move buttons beside them and
     * Save/Re-Initialize below, and the navigation and settings panels on the right. The busy
     * panel becomes the glass pane that applyValuesToSelector shows while it works.
     */
    private void createGUI() {
        setGlassPane(getBusyPanel());
        setLayout(new BorderLayout());
        JPanel center = new JPanel(new BorderLayout());
        JPanel west = new JPanel(new GridBagLayout());
        this.configList = new JList<>(new DefaultListModel<>());
        // The settings panel's New button needs a name to add a configuration to, so it tracks the
        // name selection here, as does the navigation Remove button. newConfigNameSelected is
        // skipped while a list refill sets the flag.
        this.configList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
            if (this.configList.getSelectedValue() != null) {
                getNavigationPanel().selectedField.setText(String.valueOf(configList.getSelectedValue()));
            } else {
                getNavigationPanel().selectedField.setText("");
            }
            getSettingsPanel().cleanUp();
            U config = getConfigNamesListSelection();
            getSettingsPanel().addBtn.setEnabled((config != null));
            getNavigationPanel().removeBtn.setEnabled((config != null));
            if (!setting)
                newConfigNameSelected();
        }));
        this.configList.setCellRenderer(new StatusRenderer());
        this.channelList = new JList<>(new DefaultListModel<>());
        this.channelList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
            if (!setting)
                newChannelConfigSelected();
        }));
        this.channelList.setCellRenderer(new StatusRenderer());
        // Selection mode 0 is SINGLE_SELECTION, which the getSelectedValue and getSelectedIndex
        // based actions rely on.
        this.configList.setSelectionMode(0);
        this.channelList.setSelectionMode(0);
        JScrollPane upperPane = new JScrollPane(this.configList);
        JScrollPane lowerPane = new JScrollPane(this.channelList);
        JButton reloadConfigBtn = new JButton("Reload Configuration");
        reloadConfigBtn.setToolTipText("Reload Selected Configuration Name");
        // Only acts with a name selected. It calls clean on that name, then repeats the selection
        // handling so the listed content follows.
        reloadConfigBtn.addActionListener(e -> {
            U config = getConfigNamesListSelection();
            if (config != null) {
                config.clean();
                newConfigNameSelected();
                configList.repaint();
            }
        });
        JButton updateButton = new JButton("Re-Initialize Server");
        updateButton.setToolTipText("Activating Changes requires a Restart of the Server");
        updateButton.addActionListener(e -> {
            updateServer();
        });
        JButton saveButton = new JButton("Save Changes");
        saveButton.setToolTipText("Save Changes at the Server");
        saveButton.addActionListener(e -> {
            saveConfigurations();
        });

        updateButton.setMargin(new Insets(3, 3, 3, 3));
        saveButton.setMargin(new Insets(3, 3, 3, 3));
        center.add(getNavigationPanel(), BorderLayout.NORTH);
        center.add(getSettingsPanel(), BorderLayout.CENTER);
        JButton upChannelButton = new JButton(IconHelper.createIcon("icons/navigation/Up16.gif"));
        upChannelButton.setMargin(new Insets(2, 2, 2, 2));
        upChannelButton.setToolTipText("Move Up");
        // The index guard returns for the first row and for no selection (-1).
        // setChannelConfigListItems reselects index 0, so the moved item is reselected afterwards
        // at its new index; for example, moving index 3 up reselects 2.
        upChannelButton.addActionListener(e -> {
            T selected = getChannelConfigListSelection();
            int idx = this.channelList.getSelectedIndex();
            if (idx <= 0)
                return;
            U config = getConfigNamesListSelection();
            config.moveConfiguration(selected, true);
            setChannelConfigListItems(config.getConfigurations());
            configList.repaint();
            this.channelList.setSelectedIndex(idx - 1);
        });
        JButton downChannelButton = new JButton(IconHelper.createIcon("icons/navigation/Down16.gif"));
        downChannelButton.setMargin(new Insets(2, 2, 2, 2));
        downChannelButton.setToolTipText("Move Down");
        downChannelButton.addActionListener(e -> {
            T selected = getChannelConfigListSelection();
            int idx = this.channelList.getSelectedIndex();
            // Returns when the selection is on the last row or the list is empty, since size 0
            // makes the bound -1.
            if (idx >= this.channelList.getModel().getSize() - 1)
                return;
            U config = getConfigNamesListSelection();
            config.moveConfiguration(selected, false);
            setChannelConfigListItems(config.getConfigurations());
            configList.repaint();
            this.channelList.setSelectedIndex(idx + 1);
        });
        JButton upConfigButton = new JButton(IconHelper.createIcon("icons/navigation/Up16.gif"));
        upConfigButton.setMargin(new Insets(2, 2, 2, 2));
        upConfigButton.setToolTipText("Move Up");
        // Swaps the selected name with the one above it; for example, A,B,C with C selected
        // becomes A,C,B. Both entries are marked CHANGED so they render red and promptForSave sees
        // them, and the handler is told that the order changed.
        upConfigButton.addActionListener(e -> {
            @SuppressWarnings("unchecked")
            DefaultListModel<U> model = (DefaultListModel<U>) this.configList.getModel();
            int idx = this.configList.getSelectedIndex();
            if (idx <= 0)
                return;
            U selected = model.get(idx);
            U replaced = model.get(idx - 1);
            model.set(idx - 1, selected);
            model.set(idx, replaced);
            selected.setStatus(Status.CHANGED);
            replaced.setStatus(Status.CHANGED);
            this.configList.setSelectedIndex(idx - 1);
            configHandler.setConfigNameListOrderChanged();
        });
        JButton downConfigButton = new JButton(IconHelper.createIcon("icons/navigation/Down16.gif"));
        downConfigButton.setMargin(new Insets(2, 2, 2, 2));
        downConfigButton.setToolTipText("Move Down");
        downConfigButton.addActionListener(e -> {
            @SuppressWarnings("unchecked")
            DefaultListModel<U> model = (DefaultListModel<U>) this.configList.getModel();
            int idx = this.configList.getSelectedIndex();
            // The explicit idx < 0 check covers no selection, which the upper-bound check alone
            // would not catch in a non-empty list.
            if (idx < 0 || idx >= model.getSize() - 1)
                return;
            U selected = model.get(idx);
            U replaced = model.get(idx + 1);
            model.set(idx + 1, selected);
            model.set(idx, replaced);
            selected.setStatus(Status.CHANGED);
            replaced.setStatus(Status.CHANGED);
            this.configList.setSelectedIndex(idx + 1);
            configHandler.setConfigNameListOrderChanged();
        });
        JPanel upperPanel = new JPanel(new GridBagLayout());
        upperPanel.add(upperPane, Utilities.gbc(0, 0, 1, 1, 1.0D, 1.0D, 10, 1));
        upperPanel.add(reloadConfigBtn, Utilities.gbc(0, 1, 1, 1, 0.0D, 0.0D, 17, 0, 2, 0, 5, 2));
        JPanel p1 = new JPanel(new GridLayout(2, 1));
        p1.add(upperPanel);
        p1.add(lowerPane);
        JPanel p2 = new JPanel(new GridLayout(2, 1));
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(upConfigButton, Utilities.gbc(1, 2, 1, 1, 0.0D, 0.5D, 15, 0, 5, 0, 1, 5));
        buttonPanel.add(downConfigButton, Utilities.gbc(1, 3, 1, 1, 0.0D, 0.5D, 11, 0, 1, 0, 5, 5));
        p2.add(buttonPanel);
        JPanel buttonPanel2 = new JPanel(new GridBagLayout());
        buttonPanel2.add(upChannelButton, Utilities.gbc(1, 2, 1, 1, 0.0D, 0.5D, 15, 0, 5, 0, 1, 5));
        buttonPanel2.add(downChannelButton, Utilities.gbc(1, 3, 1, 1, 0.0D, 0.5D, 11, 0, 1, 0, 5, 5));
        p2.add(buttonPanel2);
        west.add(p1, Utilities.gbc(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, 5, 5, 0, 5));
        west.add(p2, Utilities.gbc(1, 0, 1, 1, 0.0D, 1.0D, 10, 1, 5, 0, 0, 5));
        JPanel bottomPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        bottomPanel.add(saveButton);
        bottomPanel.add(updateButton);
        west.add(bottomPanel, Utilities.gbc(0, 1, 1, 1, 0.0D, 0.0D, 10, 0, 5));
        // Split orientation 1 is HORIZONTAL_SPLIT. The proportional divider location is set later
        // because JSplitPane ignores it until the pane has been laid out on screen.
        JSplitPane splitPane = new JSplitPane(1);
        west.setMinimumSize(new Dimension(0, 0));
        center.setMinimumSize(new Dimension(0, 0));
        splitPane.setLeftComponent(west);
        splitPane.setRightComponent(center);
        splitPane.setResizeWeight(0.25D);
        SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(0.35D));
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Returns whether the caller may go on. First, if any name is CHANGED, the user is asked once:
     * Yes (0) saves and reinitializes, No (1) goes on without saving, and Cancel (2) stops. A
     * closed dialog (-1) matches no branch, so the loop reaches the next CHANGED entry. Then SAVED
     * entries lead to a reinitialize prompt with the same answers. With nothing pending the result
     * is true.
     */
    private boolean promptForSave() {
        Object[] cnames = getConfigNames();
        for (Object c : cnames) {
            if (((ConfigName<?>) c).getStatus() == Status.CHANGED) {
                int ans = JOptionPane.showConfirmDialog(this,
                        "You have unsaved changes. Would you like to commit them now?", "Unsaved Changes", 1, 3);
                if (ans == 0) {
                    saveConfigurations();
                    updateServer();
                    return true;
                } else if (ans == 1) {
                    return true;
                } else if (ans == 2) {
                    return false;
                }
            }
        }
        for (Object c : cnames) {
            if (((ConfigName<?>) c).getStatus() == Status.SAVED) {
                int ans = JOptionPane.showConfirmDialog(this,
                        "Server needs to be reinitialized. Would you like to do that now?",
                        "Reinitialization Required", 1, 3);
                if (ans == 0) {
                    updateServer();
                    return true;
                } else if (ans == 1) {
                    return true;
                } else if (ans == 2) {
                    return false;
                }
            }
        }
        return true;
    }

    public U getConfigNamesListSelection() {
        return this.configList.getSelectedValue();
    }

    public T getChannelConfigListSelection() {
        return this.channelList.getSelectedValue();
    }

    /**
     * Also empties the channel list, because its contents belong to the previous name. Selecting
     * index 0 at the end fires the name listener once, with setting false.
     */
    public void setConfigNamesListItems(U[] items) {
        @SuppressWarnings("unchecked")
        DefaultListModel<U> model = (DefaultListModel<U>) this.configList.getModel();
        setting = true;
        model.clear();
        Arrays.stream(items).forEach(model::addElement);
        @SuppressWarnings("unchecked")
        DefaultListModel<T> modelT = (DefaultListModel<T>) this.channelList.getModel();
        modelT.clear();
        setting = false;
        if (items.length > 0) {
            this.configList.setSelectedIndex(0);
        }
    }

    /**
     * setSelectedValue with true also scrolls to the new entry. The selection fires the name
     * listener as a user click would.
     */
    public void addConfigNamesListItem(U item) {
        @SuppressWarnings("unchecked")
        DefaultListModel<U> model = (DefaultListModel<U>) this.configList.getModel();
        model.addElement(item);
        this.configList.setSelectedValue(item, true);
    }

    public void removeConfigNamesListItem(U item) {
        @SuppressWarnings("unchecked")
        DefaultListModel<U> model = (DefaultListModel<U>) this.configList.getModel();
        model.removeElement(item);
    }

    public void setChannelConfigListItems(T[] items) {
        @SuppressWarnings("unchecked")
        DefaultListModel<T> model = (DefaultListModel<T>) this.channelList.getModel();
        setting = true;
        model.clear();
        Arrays.stream(items).forEach(model::addElement);
        setting = false;
        if (items.length > 0)
            this.channelList.setSelectedIndex(0);
    }

    /**
     * A negative index appends. The new item is then selected, which loads its values through
     * newChannelConfigSelected.
     */
    public void addChannelConfigListItem(T item, int index) {
        @SuppressWarnings("unchecked")
        DefaultListModel<T> model = (DefaultListModel<T>) this.channelList.getModel();
        if (index >= 0) {
            model.add(index, item);
        } else {
            model.addElement(item);
        }
        this.channelList.setSelectedValue(item, true);
    }

    public void removeChannelConfigListItem(T item) {
        @SuppressWarnings("unchecked")
        DefaultListModel<T> model = (DefaultListModel<T>) this.channelList.getModel();
        model.removeElement(item);
    }

    public String getAppendOrPlotStyleSelection() {
        return (String) getSettingsPanel().appendOrPlotStyleCombo.getSelectedItem();
    }

    public void setAppendOrPlotStyleItems(String[] items) {
        getSettingsPanel().appendOrPlotStyleCombo.removeAllItems();
        Arrays.stream(items).forEach(getSettingsPanel().appendOrPlotStyleCombo::addItem);
    }

    public AcopDisplayMode getDrawModeSelection() {
        return (AcopDisplayMode) getSettingsPanel().drawModeCombo.getSelectedItem();
    }

    public String getDescriptionFieldText() {
        return getSettingsPanel().descriptionField.getText();
    }

    public void setDescriptionFieldText(String text) {
        getSettingsPanel().descriptionField.setText(text);
    }

    public String getContextComboSelection() {
        return (String) getSettingsPanel().contextCombo.getSelectedItem();
    }

    public String getServerComboSelection() {
        return (String) getSettingsPanel().serverCombo.getSelectedItem();
    }

    public String getDeviceComboSelection() {
        return (String) getSettingsPanel().deviceCombo.getSelectedItem();
    }

    public void setContextComboItems(String[] items) {
        ((AcopComboBoxModel<String>) getSettingsPanel().contextCombo.getModel()).setElements(items);
    }

    public void setServerComboItems(String[] items) {
        ((AcopComboBoxModel<String>) getSettingsPanel().serverCombo.getModel()).setElements(items);
    }

    public void setDeviceComboItems(String[] items) {
        ((AcopComboBoxModel<String>) getSettingsPanel().deviceCombo.getModel()).setElements(items);
    }

    public void setPropertyComboItems(String[] items) {
        ((AcopComboBoxModel<String>) getSettingsPanel().propertyCombo.getModel()).setElements(items);
    }

    public String getPropertyComboSelection() {
        return (String) getSettingsPanel().propertyCombo.getSelectedItem();
    }

    public String getSelectedFieldText() {
        return getNavigationPanel().selectedField.getText();
    }

    public void setSelectedFieldText(String text) {
        getNavigationPanel().selectedField.setText(text);
    }

    /**
     * preselectedContext, when set, takes priority on every refill. Otherwise the first item is
     * chosen only if the model has no selection; for example, items {"A","B"} with nothing
     * selected selects "A", and each selection fires the context combo's listener.
     */
    public void setConfigContextComboItems(String[] items) {
        AcopComboBoxModel<String> model = (AcopComboBoxModel<String>) getNavigationPanel().configContextCombo.getModel();
        model.setElements(items);
        if (preselectedContext != null)
            getNavigationPanel().configContextCombo.setSelectedItem(preselectedContext);
        else if (items != null && items.length > 0) {
            if (model.getSelectedItem() == null)
                getNavigationPanel().configContextCombo.setSelectedIndex(0);
        }
    }

    public String getConfigContextComboSelection() {
        return (String) getNavigationPanel().configContextCombo.getSelectedItem();
    }

    /**
     * Remembers the context so later item refills keep it selected, even if it is not in the model
     * yet.
     */
    @Override
    public void setSelectedContext(String context) {
        preselectedContext = context;
        getNavigationPanel().configContextCombo.setSelectedItem(context);
    }

    /**
     * Called from many places, including listeners and the configuration name listener, which read
     * the panel's fields. An implementation must return the same instance on every call and must
     * work once createGUI runs in the constructor.
     */
    protected abstract AbstractConfigEditor<T, U>.SettingsPanel getSettingsPanel();

    protected AbstractConfigEditor<T, U>.NavigationPanel getNavigationPanel() {
        if (this.navigationPanel == null) {
            this.navigationPanel = new NavigationPanel();
        }
        return this.navigationPanel;
    }

    /**
     * Does nothing while the selector is busy, so an answer still being queried is not
     * overwritten. It sets the model directly, so callers that must not drive the selector raise
     * settingFromSelector first.
     */
    public void setContext(String context) {
        if (configHandler.getSelector().isBusy())
            return;
        getSettingsPanel().contextCombo.getModel().setSelectedItem(context);
    }

    public void setServer(String server) {
        if (configHandler.getSelector().isBusy())
            return;
        getSettingsPanel().serverCombo.getModel().setSelectedItem(server);
    }

    public void setDevice(String device) {
        if (configHandler.getSelector().isBusy())
            return;
        getSettingsPanel().deviceCombo.getModel().setSelectedItem(device);
    }

    public void setProperty(String property) {
        if (configHandler.getSelector().isBusy())
            return;
        getSettingsPanel().propertyCombo.getModel().setSelectedItem(property);
    }

    public void setAppendOrPlotStyle(String appendOrPlotStyle) {
        getSettingsPanel().appendOrPlotStyleCombo.setSelectedItem(appendOrPlotStyle);
    }

    public void setDrawMode(AcopDisplayMode drawMode) {
        getSettingsPanel().drawModeCombo.setSelectedItem(drawMode);
    }

    /**
     * Called by the navigation context combo, by Reload All, and by updateServer from the executor
     * thread, so implementations cannot assume the event thread.
     */
    protected abstract void configContextSelected();

    /**
     * Base behaviour only toggles the navigation Remove button. Overrides are called for every
     * user or programmatic name selection outside a list refill.
     */
    protected void newConfigNameSelected() {
        U config = getConfigNamesListSelection();
        getNavigationPanel().removeBtn.setEnabled((config != null));
    }

    /**
     * Leaves any edit, toggles Edit and Remove, and shows the selected configuration's four values
     * in the combos. settingFromSelector is raised around this so showing a stored configuration
     * does not change the selector.
     */
    protected void newChannelConfigSelected() {
        T config = getChannelConfigListSelection();
        getSettingsPanel().editBtn.setEnabled((config != null));
        getSettingsPanel().removeBtn.setEnabled((config != null));
        getSettingsPanel().southEdit.setVisible(false);
        getSettingsPanel().south.setVisible(true);
        getSettingsPanel().newEntry = false;
        getSettingsPanel().setEditMode(false);
        if (config != null) {
            settingFromSelector++;
            setContext(config.getContext());
            setServer(config.getServer());
            setDevice(config.getDevice());
            setProperty(config.getProperty());
            settingFromSelector--;
        }
    }

    /**
     * Returns true without calling cb when the selector already holds all four values, so nothing
     * is queued. Otherwise the work runs on the executor, false is returned, and cb runs once in
     * the finally block. All four arguments must be non-null. An empty string selects the first
     * available entry, or null if none are available.
     */
    protected boolean applyValuesToSelector(String context, String server, String device, String property, Consumer<Void> cb) {
        Selector sselector = configHandler.getSelector();
        if (sselector.getSelectedContext() != null && sselector.getSelectedServer() != null
                && sselector.getSelectedDevice() != null && sselector.getSelectedProperty() != null
                && sselector.getSelectedContext().equals(context) && sselector.getSelectedServer().equals(server)
                && sselector.getSelectedDevice().equals(device) && sselector.getSelectedProperty().equals(property)) {
            return true;
        }
        configHandler.getExecutor().execute(() -> {
            try {
                getBusyPanel().setBusy(true);
                getGlassPane().setVisible(true);
                settingFromSelector++;

                Selector selector = configHandler.getSelector();
                if (context.isEmpty()) {
                    String[] a = selector.getAvailableContexts();
                    if (a != null && a.length > 0)
                        selector.setSelectedContext(a[0]);
                    else
                        selector.setSelectedContext(null);
                } else {
                    selector.setSelectedContext(context);
                }
                if (server.isEmpty()) {
                    String[] a = selector.getAvailableServers();
                    if (a != null && a.length > 0)
                        selector.setSelectedServer(a[0]);
                    else
                        selector.setSelectedServer(null);
                } else {
                    selector.setSelectedServer(server);
                }
                if (device.isEmpty()) {
                    String[] a = selector.getAvailableDevices();
                    if (a != null && a.length > 0)
                        selector.setSelectedDevice(a[0]);
                    else
                        selector.setSelectedDevice(null);
                } else {
                    selector.setSelectedDevice(device);
                }
                if (property.isEmpty()) {
                    String[] a = selector.getAvailableProperties();
                    if (a != null && a.length > 0)
                        selector.setSelectedProperty(a[0]);
                    else
                        selector.setSelectedProperty(null);
                } else {
                    selector.setSelectedProperty(property);
                }
                // After the counter drops, the device is set again, so a query this triggers
                // finishes with the counter at zero and queryFinished refills the combos from the
                // final selector state.
                settingFromSelector--;

                if (!device.equals("")) {
                    selector.setSelectedDevice(device);
                } else {
                    String[] a = selector.getAvailableDevices();
                    if (a != null && a.length > 0)
                        selector.setSelectedDevice(a[0]);
                    else
                        selector.setSelectedDevice(null);
                }
            } finally {
                getGlassPane().setVisible(false);
                getBusyPanel().setBusy(false);
                cb.accept(null);
            }
        });
        return false;
    }

    /**
     * On failure an error dialog (type 0) shows the handler's message and nothing is reloaded. On
     * success the reload waits on the executor, while the information dialog (type 1) is queued on
     * the event thread.
     */
    protected void updateServer() {
        configHandler.updateServer(getConfigContextComboSelection(), new Callback<Object>() {
            @Override
            public void callCompleted(boolean success, String message) {
                if (!success) {
                    JOptionPane.showMessageDialog(AbstractConfigEditor.this, message,
                            "Error Updating Server", 0);
                    return;
                }
                configHandler.getExecutor().execute(() -> {
                    // give the server time to restart before reloading
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    configContextSelected();
                });
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(AbstractConfigEditor.this,
                        message + "\nServer needs to restart. Please wait!",
                        "Server Updated", 1));
            }
        });
    }

    /**
     * Returns the current list entries as an array taken from the model, which promptForSave scans
     * for pending statuses.
     */
    public Object[] getConfigNames() {
        return ((DefaultListModel<?>) this.configList.getModel()).toArray();
    }

    private BusyPanel getBusyPanel() {
        if (this.busyPanel == null) {
            this.busyPanel = new BusyPanel();
        }
        return this.busyPanel;
    }

    /**
     * Holds only the names whose status was SAVED when setUpSavedConfigs last ran.
     */
    protected List<ConfigName<T>> savedConfigs = new ArrayList<>();

    /**
     * Clears the list first, so each call replaces the previous contents.
     */
    protected void setUpSavedConfigs(ConfigName<T>[] confs) {
        this.savedConfigs.clear();
        for (ConfigName<T> c : confs) {
            if (c.getStatus() == Status.SAVED)
                this.savedConfigs.add(c);
        }
    }

    /**
     * Called by the Save Changes button and by promptForSave before updateServer.
     */
    protected abstract void saveConfigurations();

    /**
     * Called by the navigation New button with the same text for file name and name, and by
     * renameSelectedConfig with the old file name. It must return the created entry, because
     * rename calls setConfigurations on it.
     */
    protected abstract U addConfigurationName(String context, String fileName, String name);

    protected abstract void removeConfigurationName(U config);

    /**
     * Return false to keep the settings panel in edit mode, for example when input is rejected.
     */
    protected abstract boolean addConfiguration();

    protected abstract boolean editConfiguration();

    protected abstract void removeConfiguration();

    /**
     * The caller must ensure a name is selected. A cancelled dialog (null) or an unchanged name
     * does nothing. Otherwise a new entry is created under the same context and file name, and the
     * configurations, read before the loop detaches them from the old entry, are moved over and
     * marked CHANGED so the rename counts as unsaved.
     */
    protected void renameSelectedConfig() {
        U config = getConfigNamesListSelection();
        Object obj = JOptionPane.showInputDialog(this,
                "Enter a new name for the configuration " + config.getName() + ":", "Change Name", 3, null, null, config.getName());
        if (obj == null)
            return;
        String name = String.valueOf(obj);
        if (name.equals(config.getName()))
            return;
        String fileName = config.getFileName();
        T[] c = config.getConfigurations();
        removeConfigNamesListItem(config);
        U newConfig = addConfigurationName(config.getContext(), fileName, name);
        for (T d : c) {
            config.removeConfiguration(d);
            d.setStatus(Status.CHANGED);
        }
        newConfig.setConfigurations(c);
        configHandler.setConfigNameListOrderChanged();
        configList.repaint();
    }

    /**
     * Treats a null array as empty, so filtering the selector's lists yields no items rather than
     * failing when none are available.
     */
    private static <T> Stream<T> stream(T[] array) {
        if (array == null)
            array = (T[]) new Object[0];
        return Arrays.stream(array);
    }
}
