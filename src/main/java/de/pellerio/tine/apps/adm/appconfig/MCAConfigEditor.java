/*
 * Builds a Swing editor for spectrum channel configurations that adds MCA fields (tag, shell,
 * alias, partner and four advanced sub-values) to the inherited editor layout. Data loads in steps
 * through configHandler callbacks: start fetches contexts, choosing a context fetches
 * configuration names, choosing a name fetches its channel configurations, and choosing a channel
 * fills the fields. Each callback posts its UI change to the event thread with
 * SwingUtilities.invokeLater. The advanced sub-values are stored inside the alias, partner and
 * description strings as suffixes like " ZSCALE<v>". The compose methods write those suffixes and
 * newChannelConfigSelected splits them out again. Saving sends either every name or only changed
 * ones, then reloads the current context.
 */
package de.pellerio.tine.apps.adm.appconfig;

import com.cosylab.gui.laf.CosyLookAndFeel;

import de.pellerio.tine.apps.adm.ADMEngine;
import de.pellerio.tine.apps.adm.DETable;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main panel for editing spectrum (MCA) configurations.
 *
 */
public class MCAConfigEditor extends AbstractConfigEditor<MCAConfiguration, ConfigName<MCAConfiguration>> {

    private static final long serialVersionUID = -3139906102994778556L;

    /**
     * Created lazily by getSettingsPanel; every field accessor below goes through that method, not
     * this field.
     */
    private MCASettingsPanel settingsPanel;

    /**
     * Creates a new MCA (spectrum) config editor.
     *
     * @param engine ADMEngine of this application launching MCA adm.
     */
    public MCAConfigEditor(ADMEngine engine) {
        // The Append combo is filled with the Append constant names, which is what Append.valueOf
        // in addConfiguration and editConfiguration turns back into constants.
        super(engine);
        setTitle("MCA Viewer Configuration Editor");
        setSize(900, 520);
        // set base configuration items
        setAppendOrPlotStyleItems(MCAConfiguration.Append.stringValues());
        // connect to selector to keep property combo box up to date
        configHandler.getSelector().addPropertyChangeListener("availableProperties",
                PropertyChangeListenerAdapter.p(v -> SwingUtilities.invokeLater(() -> setPropertyComboItems((String[]) v))));
        // Both selector listeners wrap their work in invokeLater so the combo changes run on the
        // event thread. "availableProperties" refills the property combo and "selectedProperty"
        // selects an entry in it.
        configHandler.getSelector().addPropertyChangeListener("selectedProperty",
                PropertyChangeListenerAdapter.p(v -> SwingUtilities.invokeLater(() -> setProperty((String) v))));
    }

    @Override
    public void start(String importance) {
        // Both panels are disabled here; configContextSelected enables them again once
        // configuration names arrive. importance is passed unchanged to getMCAContexts, and main
        // passes "ALL".
        getSettingsPanel().setEnabled(false);
        getNavigationPanel().setEnabled(false);
        configHandler.getMCAContexts(new Callback<String>() {

            @Override
            public void dataReceived(String[] data) {
                SwingUtilities.invokeLater(() -> setConfigContextComboItems(data));
            }
        }, importance);
    }

    @Override
    protected MCASettingsPanel getSettingsPanel() {
        // The panel's text fields are assigned only in its row-panel builders, so the accessors
        // that read them depend on those builders having run.
        if (settingsPanel == null)
            settingsPanel = new MCASettingsPanel();
        return settingsPanel;
    }

    /**
     * Uses the generic settings panel as a base but supplies its own second and third rows. It
     * also extends the last row with a hidden grid of four advanced fields and adds an
     * Advanced/Basic toggle button to the south panel. All eight of its text fields follow both
     * the enabled state and edit mode.
     */
    private class MCASettingsPanel extends AbstractConfigEditor<MCAConfiguration, ConfigName<MCAConfiguration>>.SettingsPanel {

        private static final long serialVersionUID = 5215133018201832890L;
        /** panel field for partner text */
        private JTextField partnerField;
        /** panel field for alias text */
        private JTextField aliasField;
        /** panel field for tag text */
        private JTextField tagField;
        /** panel field for shell text */
        private JTextField shellField;
        /** advanced button */
        private JButton advancedButton;
        /** panel containing additional options */
        private JPanel advancedPanel;
        /** panel field for ADESC sub-field of description text */
        private JTextField aDescField;
        /** panel field for ZOFFSET sub-field of alias text */
        private JTextField zOffsetField;
        /** panel field for ZSCALE sub-field of partner text */
        private JTextField zScaleField;
        /** panel field for ZEGU sub-field of alias text */
        private JTextField zEguField;

        private MCASettingsPanel() {
            super();
        }

        /**
         * Tag and Shell sit side by side in a one-row, two-column grid, each text field wrapped in
         * a titled BorderLayout panel.
         */
        @Override
        protected JPanel get2ndRowPanel() {
            // create a panel for 2nd row of panel fields
            JPanel panel = new JPanel(new GridLayout(1, 2));
            // add tag field to panel
            tagField = new JTextField();
            JPanel tagPanel = new JPanel(new BorderLayout());
            tagPanel.add(tagField, BorderLayout.CENTER);
            tagPanel.setBorder(BorderFactory.createTitledBorder("Tag"));
            // add shell field to panel
            shellField = new JTextField();
            JPanel shellPanel = new JPanel(new BorderLayout());
            shellPanel.add(shellField, BorderLayout.CENTER);
            shellPanel.setBorder(BorderFactory.createTitledBorder("Shell"));
            // add tag and shell panels into 2nd row panel
            panel.add(tagPanel);
            panel.add(shellPanel);
            return panel;
        }

        @Override
        protected JPanel getLastRowPanel() {
            // Reuses the inherited last-row panel and retitles its append/plot-style border as
            // "Append". The advanced grid is then added below it with constraints from
            // Utilities.gbc.
            JPanel panel = super.getLastRowPanel();
            appendOrPlotStylePanel.setBorder(BorderFactory.createTitledBorder("Append"));
            // create panel for advanced options to be shown/hidden
            advancedPanel = new JPanel(new GridLayout(2, 2));
            aDescField = new JTextField();
            JPanel aDescPanel = new JPanel(new BorderLayout());
            aDescPanel.add(aDescField, BorderLayout.CENTER);
            aDescPanel.setBorder(BorderFactory.createTitledBorder("ADESC"));
            zOffsetField = new JTextField();
            JPanel zOffsetPanel = new JPanel(new BorderLayout());
            zOffsetPanel.add(zOffsetField, BorderLayout.CENTER);
            zOffsetPanel.setBorder(BorderFactory.createTitledBorder("ZOFFSET"));
            zScaleField = new JTextField();
            JPanel zScalePanel = new JPanel(new BorderLayout());
            zScalePanel.add(zScaleField, BorderLayout.CENTER);
            zScalePanel.setBorder(BorderFactory.createTitledBorder("ZSCALE"));
            zEguField = new JTextField();
            JPanel zEguPanel = new JPanel(new BorderLayout());
            zEguPanel.add(zEguField, BorderLayout.CENTER);
            zEguPanel.setBorder(BorderFactory.createTitledBorder("ZEGU"));
            // Fixed 2x2 order: ZSCALE and ZOFFSET fill the top row, ZEGU and ADESC the bottom row.
            advancedPanel.add(zScalePanel);
            advancedPanel.add(zOffsetPanel);
            advancedPanel.add(zEguPanel);
            advancedPanel.add(aDescPanel);
            // add advanced panel to last row panel
            panel.add(advancedPanel, Utilities.gbc(0, 1, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            // Starts hidden; the listener added in createSouthPanel toggles it, so this panel must
            // exist before the button is clicked.
            advancedPanel.setVisible(false);

            return panel;
        }

        @Override
        protected JPanel get3rdRowPanel() {
            // A GridLayout with no arguments lays out a single row, so Partner appears left of
            // Alias, in the order added.
            JPanel panel = new JPanel(new GridLayout());
            // add alias fiels
            aliasField = new JTextField();
            JPanel aliasPanel = new JPanel(new BorderLayout());
            aliasPanel.add(aliasField, BorderLayout.CENTER);
            aliasPanel.setBorder(BorderFactory.createTitledBorder("Alias"));
            // add partner fields
            partnerField = new JTextField();
            JPanel partnerPanel = new JPanel(new BorderLayout());
            partnerPanel.add(partnerField, BorderLayout.CENTER);
            partnerPanel.setBorder(BorderFactory.createTitledBorder("Partner"));
            // add panels with fields to this panel
            panel.add(partnerPanel);
            panel.add(aliasPanel);
            return panel;
        }

        @Override
        protected void createSouthPanel(JPanel panel) {
            // add to this panel a button to show hte advanced option settings
            advancedButton = new JButton("Advanced");
            advancedButton.setToolTipText("Show/Hide Advanced Settings");
            // Reads the current visibility first. A visible grid is hidden and the label goes back
            // to "Advanced". A hidden grid is shown and the label becomes "Basic".
            advancedButton.addActionListener(e -> {
                boolean visible = advancedPanel.isVisible();
                advancedPanel.setVisible(!visible);
                advancedButton.setText(visible ? "Advanced" : "Basic");
            });
            panel.add(advancedButton);
            // The button is added before the inherited south content, so it comes first in that
            // panel's layout order.
            super.createSouthPanel(panel);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Reassigning the parameter enables the fields only when the panel is enabled and
            // editMode is true. For example, setEnabled(true) outside edit mode leaves all eight
            // fields disabled.
            enabled = enabled && editMode;
            aliasField.setEnabled(enabled);
            partnerField.setEnabled(enabled);
            shellField.setEnabled(enabled);
            tagField.setEnabled(enabled);
            aDescField.setEnabled(enabled);
            zOffsetField.setEnabled(enabled);
            zScaleField.setEnabled(enabled);
            zEguField.setEnabled(enabled);
        }

        @Override
        public void setEditMode(boolean editMode) {
            super.setEditMode(editMode);
            // Mirrors setEnabled by combining the panel's current enabled state with the new edit
            // mode, so both methods apply the same rule to the eight fields.
            boolean b = isEnabled() && editMode;
            aliasField.setEnabled(b);
            partnerField.setEnabled(b);
            shellField.setEnabled(b);
            tagField.setEnabled(b);
            aDescField.setEnabled(b);
            zOffsetField.setEnabled(b);
            zScaleField.setEnabled(b);
            zEguField.setEnabled(b);
        }

        @Override
        public void cleanUp() {
            // Clears the eight MCA fields after the inherited clean-up, using the outer editor's
            // setters.
            super.cleanUp();
            setTagText("");
            setShellText("");
            setAliasText("");
            setPartnerText("");
            setADescText("");
            setZOffsetText("");
            setZScaleText("");
            setZEguText("");
        }
    }

    /**
     * @return text of description ADESC (subfield of description) panel field
     */
    public String getADescText() {
        // These accessors read and write the inner panel's private fields directly, which Java
        // allows within one top-level class. Each call goes through getSettingsPanel, so the panel
        // is created on first use.
        return getSettingsPanel().aDescField.getText();
    }

    /**
     * @param text string to place in ADESC (subfield of description) panel field
     */
    public void setADescText(String text) {
        getSettingsPanel().aDescField.setText(text);
    }

    /**
     * @return text of alias ZOFFSET (subfield of alias) panel field
     */
    public String getZOffsetText() {
        return getSettingsPanel().zOffsetField.getText();
    }

    /**
     * @param text string to place in ZOFFSET (subfield of alias) panel field
     */
    public void setZOffsetText(String text) {
        getSettingsPanel().zOffsetField.setText(text);
    }

    /**
     * @return text of partner ZSCALE (subfield of partner) panel field
     */
    public String getZScaleText() {
        return getSettingsPanel().zScaleField.getText();
    }

    /**
     * @param text string to place in ZSCALE (subfield of partner) panel field
     */
    public void setZScaleText(String text) {
        getSettingsPanel().zScaleField.setText(text);
    }

    /**
     * @return text of alias ZEGU (subfield of alias) panel field
     */
    public String getZEguText() {
        return getSettingsPanel().zEguField.getText();
    }

    /**
     * @param text string to place in ZEGU (subfield of alias) panel field
     */
    public void setZEguText(String text) {
        getSettingsPanel().zEguField.setText(text);
    }

    /**
     * @return text of alias panel field
     */
    public String getAliasText() {
        return getSettingsPanel().aliasField.getText();
    }

    /**
     * @param text string to place in alias panel field
     */
    public void setAliasText(String text) {
        getSettingsPanel().aliasField.setText(text);
    }

    /**
     * @return text of partner panel field
     */
    public String getPartnerFieldText() {
        return getSettingsPanel().partnerField.getText();
    }

    /**
     * @param text string to place in partner panel field
     */
    public void setPartnerText(String text) {
        getSettingsPanel().partnerField.setText(text);
    }

    /**
     * @return text of shell panel field
     */
    public String getShellText() {
        return getSettingsPanel().shellField.getText();
    }

    /**
     * @param text string to place in shell panel field
     */
    public void setShellText(String text) {
        getSettingsPanel().shellField.setText(text);
    }

    /**
     * @return text of tag panel field
     */
    public String getTagFieldText() {
        return getSettingsPanel().tagField.getText();
    }

    /**
     * @param text string to place in tag panel field
     */
    public void setTagText(String text) {
        getSettingsPanel().tagField.setText(text);
    }

    @Override
    protected void newChannelConfigSelected() {
        // The selection is read before the inherited handler runs. A null selection means no
        // channel is chosen; the else branch then clears every field and resets Append to NOTHING.
        MCAConfiguration configuration = getChannelConfigListSelection();
        super.newChannelConfigSelected();
        // set selected configuration in fields of the panel
        if (configuration != null) {
            setTagText(configuration.getTag());
            setShellText(configuration.getShell());
            // parse partner
            String partner = configuration.getPartner();
            // Each sub-value is taken between the tag's '<' and the next '>', and only the text
            // before the tag is kept. Example: "PX ZSCALE<2.5>" gives idx 3 and value
            // substring(10, 13) = "2.5". The partner becomes "PX " and is trimmed to "PX".
            // Anything after the closing '>' is dropped.
            int idx = partner.indexOf("ZSCALE<");
            if (idx >= 0) {
                setZScaleText(partner.substring(idx + 7, partner.indexOf('>', idx)));
                partner = partner.substring(0, idx > 0 ? idx : 0);
            } else {
                setZScaleText("");
            }
            setPartnerText(partner.trim());
            // parse alias
            String alias = configuration.getAlias();
            // The alias can carry both ZOFFSET and ZEGU. partTwo is cut at ZOFFSET first and falls
            // back to the ZEGU position only when ZOFFSET is absent. Example: "AL ZOFFSET<1>
            // ZEGU<mV>" yields offset "1", ZEGU "mV" and alias "AL", matching what composeAlias
            // writes.
            idx = alias.indexOf("ZOFFSET<");
            String partTwo = null;
            if (idx >= 0) {
                setZOffsetText(alias.substring(idx + 8, alias.indexOf('>', idx)));
                partTwo = alias.substring(0, idx > 0 ? idx : 0);
            } else {
                setZOffsetText("");
            }
            idx = alias.indexOf("ZEGU<");
            if (idx >= 0) {
                setZEguText(alias.substring(idx + 5, alias.indexOf('>', idx)));
                if (partTwo == null)
                    partTwo = alias.substring(0, idx > 0 ? idx : 0);
            } else {
                setZEguText("");
            }
            // With neither tag present, the whole alias is shown unchanged apart from trimming.
            if (partTwo == null)
                partTwo = alias;
            setAliasText(partTwo.trim());

            // parse description
            String description = configuration.getDescription();
            // The description uses the same scheme with ADESC: "Det ADESC<x>" puts "x" in the
            // ADESC field and "Det" in the description field.
            idx = description.indexOf("ADESC<");
            if (idx >= 0) {
                setADescText(description.substring(idx + 6, description.indexOf('>', idx)));
                description = description.substring(0, idx > 0 ? idx : 0);
            } else {
                setADescText("");
            }
            // The description field belongs to the inherited panel and is set through the
            // inherited setter.
            setDescriptionFieldText(description.trim());

            // set append selection
            setAppendOrPlotStyle(configuration.getAppend().name());
        } else {
            setTagText("");
            setShellText("");
            setAliasText("");
            setPartnerText("");
            setDescriptionFieldText("");
            setZEguText("");
            setZOffsetText("");
            setZScaleText("");
            setADescText("");
            setAppendOrPlotStyle(MCAConfiguration.Append.NOTHING.name());
        }
    }

    @Override
    protected void newConfigNameSelected() {
        ConfigName<MCAConfiguration> name = getConfigNamesListSelection();
        // The remove button is enabled only while a configuration name is selected.
        getNavigationPanel().removeBtn.setEnabled(name != null);
        // With a name selected, the channel list is filled later on the event thread once the
        // configurations arrive. With none, it is emptied at once with an empty array.
        if (name != null) {
            // get associated configurations
            configHandler.getMCAConfigurations(name, new Callback<MCAConfiguration>() {

                @Override
                public void dataReceived(MCAConfiguration[] data) {
                    SwingUtilities.invokeLater(() -> setChannelConfigListItems(data));
                }
            }, false);
        } else {
            setChannelConfigListItems(new MCAConfiguration[0]);
        }
    }

    @Override
    protected void configContextSelected() {
        String context = getConfigContextComboSelection();
        // savedConfigs is copied and then cleared, so this request compares against its own
        // snapshot and later requests start from an empty list.
        final List<ConfigName<MCAConfiguration>> configurations = new ArrayList<>(savedConfigs);
        // freeze the current list of saved configurations
        savedConfigs.clear();
        // get list of configurations for selected context
        if (context != null) {
            // Panels stay disabled until the names arrive, and the callback re-enables them on the
            // event thread. With no context selected, only the names list is emptied and the
            // panels keep their current state.
            getSettingsPanel().setEnabled(false);
            getNavigationPanel().setEnabled(false);
            configHandler.getMCAConfigurationNames(context, new Callback<ConfigName<MCAConfiguration>>() {

                @Override
                public void dataReceived(ConfigName<MCAConfiguration>[] data) {
                    // check if the selected configurations were saved already
                    if (!configurations.isEmpty()) {
                        for (ConfigName<MCAConfiguration> d : data) {
                            // indexOf uses ConfigName equality to match a received name against
                            // the snapshot. For each match the handler is asked for its
                            // configurations with a null callback and the flag true. If the name
                            // still holds none afterwards, the configurations of the matching
                            // snapshot entry are put on it.
                            int idx = configurations.indexOf(d);
                            if (idx > -1) {
                                configHandler.getMCAConfigurations(d, null, true);
                                if (d.getConfigurations() == null || d.getConfigurations().length == 0) {
                                    d.setConfigurations(configurations.get(idx).getConfigurations());
                                }
                            }
                        }
                    }
                    SwingUtilities.invokeLater(() -> {
                        setConfigNamesListItems(data);
                        getSettingsPanel().setEnabled(true);
                        getNavigationPanel().setEnabled(true);
                    });
                }

            });
        } else {
            setConfigNamesListItems(new ConfigName[0]);
        }
    }

    /**
     * Creates the name locally and adds it to the list; nothing is sent to configHandler here.
     */
    @Override
    protected ConfigName<MCAConfiguration> addConfigurationName(String context, String name, String description) {

        ConfigName<MCAConfiguration> configName = new ConfigName<>(context, name, description, MCAConfiguration.class);
        addConfigNamesListItem(configName);
        return configName;
    }

    @Override
    protected void removeConfigurationName(ConfigName<MCAConfiguration> configuration) {
        removeConfigNamesListItem(configuration);
        // The removed name is emptied, and only the remaining names are passed to saveMCAAll.
        configuration.setConfigurations(new MCAConfiguration[0]);
        Object[] configs = getConfigNames();
        ArrayList<ConfigName<MCAConfiguration>> confslist = new ArrayList<>();
        for (int i = 0; i < configs.length; i++) {
            // Reference comparison, not equals, decides which entry is left out.
            if (configs[i] != configuration) {
                confslist.add((ConfigName<MCAConfiguration>) configs[i]);
            }
        }
        ConfigName<MCAConfiguration>[] confs = confslist.toArray(new ConfigName[confslist.size()]);
        configHandler.saveMCAAll(confs, new Callback<MCAConfiguration>() {

            @Override
            public void callCompleted(boolean success, String message) {
                if (success) {
                    JOptionPane.showMessageDialog(MCAConfigEditor.this, "Remove Configuration: " + message, "Remove", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(MCAConfigEditor.this, "Remove Configuration: " + message, "Remove", JOptionPane.ERROR_MESSAGE);
                }
                // After the dialog, the array just sent is passed to setUpSavedConfigs.
                // configContextSelected then reloads the names for the current context and reads
                // savedConfigs back.
                setUpSavedConfigs(confs);
                configContextSelected();
            }
        });
    }

    @Override
    protected boolean addConfiguration() {
        // Append.valueOf throws IllegalArgumentException if the selection is not an Append
        // constant name. A configuration name must be selected, because conf is used without a
        // null check.
        MCAConfiguration.Append append = MCAConfiguration.Append.valueOf(getAppendOrPlotStyleSelection());
        MCAConfiguration configuration = new MCAConfiguration(getContextComboSelection(), getServerComboSelection(), getDeviceComboSelection(),
                getPropertyComboSelection(), getTagFieldText(), getShellText(), composeAlias(), composePartner(), composeDescription(), append);
        ConfigName<MCAConfiguration> conf = getConfigNamesListSelection();
        // The same index -1 goes to both the name and the channel list, and the new entry is
        // marked CHANGED.
        conf.addConfiguration(configuration, -1);
        addChannelConfigListItem(configuration, -1);
        configuration.setStatus(Status.CHANGED);
        return true;
    }

    /**
     * The three compose methods reverse the parsing in newChannelConfigSelected by appending each
     * non-blank sub-value as " TAG<value>". ZOFFSET comes before ZEGU; for example, alias "AL"
     * with offset " 1 " becomes "AL ZOFFSET<1>". composeAlias and composePartner trim the value,
     * while composeDescription checks ADESC for blankness but appends it as typed.
     */
    private String composeAlias() {
        String alias = getAliasText();
        String zOffset = getZOffsetText();
        if (zOffset != null && !zOffset.trim().isEmpty())
            alias += " ZOFFSET<" + zOffset.trim() + '>';
        String zEgu = getZEguText();
        if (zEgu != null && !zEgu.trim().isEmpty())
            alias += " ZEGU<" + zEgu.trim() + '>';
        return alias;
    }

    private String composePartner() {
        String partner = getPartnerFieldText();
        String zScale = getZScaleText();
        if (zScale != null && !zScale.trim().isEmpty())
            partner += " ZSCALE<" + zScale.trim() + '>';
        return partner;
    }

    private String composeDescription() {
        String description = getDescriptionFieldText();
        String aDesc = getADescText();
        if (aDesc != null && !aDesc.trim().isEmpty())
            description += " ADESC<" + aDesc + '>';
        return description;
    }

    @Override
    protected void removeConfiguration() {
        // Requires both a channel and a name to be selected. The channel is removed from the
        // visible list and from the name's configurations, but nothing is saved here.
        MCAConfiguration configuration = getChannelConfigListSelection();
        removeChannelConfigListItem(configuration);
        ConfigName<MCAConfiguration> conf = getConfigNamesListSelection();
        conf.removeConfiguration(configuration);
    }

    @Override
    protected boolean editConfiguration() {
        // Builds the replacement exactly as addConfiguration does, from the current combo
        // selections and composed strings.
        MCAConfiguration.Append append = MCAConfiguration.Append.valueOf(getAppendOrPlotStyleSelection());
        MCAConfiguration configuration = new MCAConfiguration(getContextComboSelection(), getServerComboSelection(), getDeviceComboSelection(),
                getPropertyComboSelection(), getTagFieldText(), getShellText(), composeAlias(), composePartner(), composeDescription(), append);
        ConfigName<MCAConfiguration> confName = getConfigNamesListSelection();
        MCAConfiguration oldConf = getChannelConfigListSelection();
        removeChannelConfigListItem(oldConf);
        // The int returned by removeConfiguration is used as the insertion position for both the
        // name and the channel list.
        int i = confName.removeConfiguration(oldConf);
        confName.addConfiguration(configuration, i);
        addChannelConfigListItem(configuration, i);
        configuration.setStatus(Status.CHANGED);
        return true;
    }

    @Override
    protected void saveConfigurations() {
        // If the order of names changed, every name is saved in list order through saveMCAAll.
        // Otherwise only names whose status is CHANGED are sent through saveMCAConfigurations.
        if (configHandler.isConfigNameListOrderChanged()) {
            Object[] configs = getConfigNames();
            @SuppressWarnings("unchecked")
            ConfigName<MCAConfiguration>[] confs = new ConfigName[configs.length];
            for (int i = 0; i < configs.length; i++) {
                confs[i] = (ConfigName<MCAConfiguration>) configs[i];
            }
            configHandler.saveMCAAll(confs, new Callback<MCAConfiguration>() {

                @Override
                public void callCompleted(boolean success, String message) {
                    if (success) {
                        JOptionPane.showMessageDialog(MCAConfigEditor.this, message, "Save All Configurations", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(MCAConfigEditor.this, message, "Save All Configurations", JOptionPane.ERROR_MESSAGE);
                    }
                    // Both branches end the same way: a dialog, setUpSavedConfigs with the array
                    // just sent, then configContextSelected to reload.
                    setUpSavedConfigs(confs);
                    configContextSelected();
                }
            });
        } else {
            Object[] configs = getConfigNames();
            ArrayList<ConfigName<MCAConfiguration>> confs = new ArrayList<>();
            for (Object o : configs) {
                if (((ConfigName<MCAConfiguration>) o).getStatus() == Status.CHANGED) {
                    confs.add((ConfigName<MCAConfiguration>) o);
                }
            }

            ConfigName<MCAConfiguration>[] cfgs = confs.toArray(new ConfigName[confs.size()]);

            configHandler.saveMCAConfigurations(cfgs, new Callback<MCAConfiguration>() {

                @Override
                public void callCompleted(boolean success, String message) {
                    if (success) {
                        JOptionPane.showMessageDialog(MCAConfigEditor.this, message, "Save Configurations", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(MCAConfigEditor.this, message, "Save Configurations", JOptionPane.ERROR_MESSAGE);
                    }
                    setUpSavedConfigs(cfgs);
                    configContextSelected();
                }
            });
        }
    }

    /**
     * Main for standalone test running.
     */
    public static void main(String[] args) throws Exception {
        // Installs the look and feel before any component is created, then builds, starts and
        // shows the editor on the event thread.
        UIManager.setLookAndFeel(new CosyLookAndFeel());
        SwingUtilities.invokeLater(() -> {
            // DETable receives a supplier that always returns true.
            MCAConfigEditor d = new MCAConfigEditor(new ADMEngine(new DETable(() -> true)));
            d.start("ALL");
            d.setVisible(true);
        });
    }
}
