/*
 * Builds a Swing form for editing a device server's settings, with one PropertyEditor per
 * Engine.PROPERTIES and Engine.EXPERT_PROPERTIES descriptor. Each editor shows a proposed value, a
 * Set button and the last monitored server value. When the engine reports new "properties",
 * setProperties detaches every editor. Then, on the engine executor after a short pause, it
 * attaches each Property to the editor with the matching descriptor name, which starts monitoring
 * and feeds valueUpdated back into the fields on the Swing thread. The three bulk buttons run on
 * the engine executor with the engine marked busy: they write editor inputs, set TINERUN and SAVE
 * to 1 while blockUntil polls until TINERUN reads without error, then run checkVersion and
 * checkTine. The panel and its editors share the editors array, the enableButtons flag and two
 * labels (expected server name, full group ID), and initialize must run before
 * initializeConnections.
 */
package de.pellerio.tine.doocs.configurator;

import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.addrUtils.ENSTools;
import de.pellerio.tine.types.NAME16I;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import ttf.doocs.clnt.EqData;

/**
 * Keeps editors in descriptor order, PROPERTIES first and EXPERT_PROPERTIES after them, so index
 * PROPERTIES.length + i belongs to expert descriptor i. setShowExpertFeatures and the row numbers
 * in initialize depend on that order, and several methods find an editor by its descriptor name,
 * such as "SVR.TINE_GROUP" or "SVR.TINERUN".
 */
public class ConfiguratorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Used to modify a setting for a TINE/DOOCS device.
     */
    private class PropertyEditor extends JPanel implements PropertyListener {
        private static final long serialVersionUID = 1L;
        /** Property label to help user with a description. */
        private JLabel label;
        /** Text field that holds the data the user desires to modify. */
        private JTextField inputField;
        /** Text field to output last read setting. */
        private JTextField outputField;
        /** Button to write the input field value to the property. */
        private JButton writeButton;
        /** Button to open the XML editors for the user. */
        private JButton xmlEditorButton;
        /** XML editors to modify the PSCHED and MCA settings. */
        private XMLEditorDialog xmlEditor;
        /** Property descriptor that defined this editor. */
        private final Engine.PropertyDescriptor descriptor;
        /** Property to which the input should be written/monitored. */
        private Property property;
        /** Engine that creates us. */
        private final Engine engine;

        /**
         * Creates a new property editor.
         * @param engine Engine that creates this object.
         * @param propertyDescriptor Property descriptor that defined this property.
         */
        PropertyEditor(final Engine engine, final Engine.PropertyDescriptor propertyDescriptor) {
            // The descriptor fixes the row's name, editability, XML mode, default and tool tips
            // for the editor's whole life, while the attached Property changes through
            // setProperty; the engine is kept for its executor.
            this.engine = engine;
            descriptor = propertyDescriptor;

            setLayout(new GridBagLayout());

            label = new JLabel(descriptor.name);
            inputField = new JTextField();
            // Each caret movement in this input recomputes the expected server name in
            // tineServerLabel from the prefix, suffix and group inputs of all editors, so typing
            // in any of those rows updates the label at once.
            inputField.addCaretListener(new CaretListener() {
                /** {@inheritDoc} */
                @Override
                public void caretUpdate(final CaretEvent e) {
                    tineServerLabel.setText("Tine Server (Expected): " + getTINEName());
                }
            });
            outputField = new JTextField();
            outputField.setEditable(false);
            writeButton = new JButton("Set");
            writeButton.setToolTipText("Write Value to the Property");
            writeButton.setMargin(new Insets(2, 2, 2, 2));
            writeButton.addActionListener(new ActionListener() {
                /** {@inheritDoc} */
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The write runs on the engine executor instead of the Swing event thread, so
                    // waiting on the server does not block the UI; descriptor and property are
                    // read when the task runs, not when the button is pressed.
                    PropertyEditor.this.engine.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Confirmation is asked only for SVR.TINERUN and only when its last
                            // monitored value is "1". Any answer other than Yes, including closing
                            // the dialog, cancels the write, and other descriptors are written
                            // without asking.
                            if (descriptor.name.equals("SVR.TINERUN")) {
                                String lastValue = property.getLastValue(false);
                                if (lastValue != null && lastValue.equals("1")) {
                                    final int ans = JOptionPane
                                            .showConfirmDialog(
                                                    ConfiguratorPanel.this,
                                                    "TINERUN will be set to 1. All subsequent changes will require a\n"
                                                            + "server restart. Are you sure you want to conitnue?",
                                                    "TINERUN Start", JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE);
                                    if (ans != JOptionPane.YES_OPTION) {
                                        return;
                                    }
                                }
                            }
                            // write() is synchronized on this editor, like setProperty, so a write
                            // and a re-attachment of the property cannot overlap.
                            write();
                        }
                    });
                }
            });
            xmlEditorButton = new JButton("...");
            xmlEditorButton.setMargin(new Insets(2, 2, 2, 2));
            xmlEditorButton.setPreferredSize(xmlButtondDim);
            xmlEditorButton.setMaximumSize(xmlButtondDim);
            xmlEditorButton.setMinimumSize(xmlButtondDim);
            xmlEditorButton.addActionListener(new ActionListener() {
                /** {@inheritDoc} */
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Opens the XML dialog primed with the attached property's facility, device
                    // and location, in MCA mode when the descriptor name ends in "MCA" and PSCHED
                    // mode otherwise, plus the current input text. setProperty disables this
                    // button while no property is attached, which keeps property non-null here.
                    getXMLEditor().select(property.getFacility(), property.getDevice(), property.getLocation());
                    getXMLEditor().setMCA(descriptor.name.endsWith("MCA"));
                    getXMLEditor().setXML(inputField.getText());
                    getXMLEditor().setVisible(true);
                    // The edited XML is read as soon as setVisible returns; a null result leaves
                    // the input text and its tool tip unchanged, otherwise both are replaced.
                    String xml = getXMLEditor().getXML();
                    if (xml != null) {
                        inputField.setText(xml);
                        inputField.setToolTipText(makeXMLToolTip(xml));
                    }
                }
            });

            JPanel inputPanel = new JPanel(new GridBagLayout());
            inputPanel.add(inputField, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            // Only XML descriptors get the "..." button next to the input. Their text field stays
            // read-only (see the editable setting below), so the dialog is the way to change their
            // value.
            if (descriptor.isXML) {
                inputPanel.add(xmlEditorButton, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
            }

            label.setMinimumSize(labelDim);
            label.setMaximumSize(labelDim);
            label.setPreferredSize(labelDim);
            writeButton.setMinimumSize(buttonDim);
            writeButton.setMaximumSize(buttonDim);
            writeButton.setPreferredSize(buttonDim);
            inputPanel.setMinimumSize(fieldDim);
            inputPanel.setMaximumSize(fieldDim);
            inputPanel.setPreferredSize(fieldDim);
            outputField.setMinimumSize(fieldDim);
            outputField.setMaximumSize(fieldDim);
            outputField.setPreferredSize(fieldDim);

            // Each row has four columns: label, input panel, Set button and output. Only the input
            // panel and output have weightx 1, so spare width is split between proposed and
            // current value while label and button keep their fixed sizes.
            add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 10, 0, 5), 0, 0));
            add(inputPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
            add(writeButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            add(outputField, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // The field is editable only for editable, non-XML descriptors, and the Set button
            // starts enabled only for editable descriptors while the panel is enabled. setProperty
            // recomputes both once a property is attached.
            inputField.setEditable(descriptor.editable && !descriptor.isXML);
            writeButton.setEnabled(descriptor.editable && isEnabled());

            inputField.setToolTipText(descriptor.htmlDescription);
            outputField.setToolTipText(descriptor.htmlDescription);

            // Read-only descriptors get transparent fields, which sets them apart from editable
            // rows.
            if (!descriptor.editable) {
                inputField.setOpaque(false);
                outputField.setOpaque(false);
            }
        }

        /**
         * Creates the dialog on first use and reuses it afterwards; write also calls this, so an
         * XML write works even if the dialog was never opened.
         */
        private XMLEditorDialog getXMLEditor() {
            if (xmlEditor == null) {
                xmlEditor = new XMLEditorDialog();
                xmlEditor.setLocationRelativeTo(this);
            }
            return xmlEditor;
        }

        /**
         * Tool tip creator method that makes the a description tip from the XML.
         * @param xml XML to put in a descriptive tool tip.
         * @return HTML formatted tooltip of this property.
         */
        private String makeXMLToolTip(String xml) {
            // A null value yields an empty tool tip rather than one holding only the description.
            if (xml == null) {
                return "";
            }
            // Angle brackets are escaped so the XML shows as text in the HTML tool tip, and
            // newlines become line breaks. Description "D" with "<a>\n</a>" gives
            // "<HTML>D<BR>&lt;a&gt;<BR>&lt;/a&gt;</HTML>".
            xml = xml.replace("<", "&lt;");
            xml = xml.replace(">", "&gt;");
            String tooltip = descriptor.description + "\n" + xml;
            tooltip = tooltip.replace("\n", "<BR>");
            return "<HTML>" + tooltip + "</HTML>";
        }

        /**
         * Writes the property specified by the input field to the server, if the input field is not identical to the
         * actual server setting.
         */
        synchronized void write() {
            // Nothing happens while no property is attached.
            if (property == null) {
                return;
            }
            // The trimmed input is the value for plain descriptors. SVR.TINE_GROUP is not written
            // when empty or "0", so a blank group never reaches the server from this row; setAll
            // computes and writes groups on its own.
            String value = inputField.getText().trim();
            if (descriptor.name.equals("SVR.TINE_GROUP") &&
                    (value == null || value.isEmpty() || "0".equals(value))) {
                return;
            }
            // For XML descriptors the text field is ignored and the dialog generates the value:
            // MCA XML when the name ends in "MCA", PSCHED XML otherwise.
            if (descriptor.isXML) {
                if (descriptor.name.endsWith("MCA")) {
                    value = getXMLEditor().generateMCAXML();
                } else {
                    value = getXMLEditor().generatePSCHEDXML();
                }
            }
            // A null value, or one equal to getLastValue(true), is not written, so pressing Set
            // again on an unchanged value sends nothing. For example, input " 5 " trims to "5" and
            // is skipped when the last value is "5".
            if (value == null || value.equals(property.getLastValue(true))) {
                return;
            }
            // Errors are logged and shown in a dialog rather than thrown, so callers such as
            // setProperties() go on with the next editor after a failed write.
            try {
                property.write(value);
                logger.log(Level.INFO, "Wrote '" + value + "' to " + property.getFullName());
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed writing '" + value + "' to " + property.getFullName() + ". " +
                        e.getMessage());
                JOptionPane.showMessageDialog(this, "Could not write to " + property.getFullName() + ".\n" +
                        e.getMessage(), "Write Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Attaches the editor to a property.
         * @param property Property to attach the editor to.
         */
        synchronized void setProperty(final Property property) {
            // Before switching, the old property's monitor is stopped and this editor is removed
            // as its listener, so the old property stops sending updates here.
            if (this.property != null) {
                this.property.stopMonitor();
                this.property.removePropertyListener(this);
            }
            // Clearing both fields first sets up the fill order. defaultSettings then puts the
            // descriptor default (or a computed group or FEC name) into the input, and the
            // valueUpdated call below copies the server value into the input only if it is still
            // empty. So a non-empty default wins in the input, while the output shows the server
            // value.
            inputField.setText("");
            outputField.setText("");

            this.property = property;
            boolean connected = (property != null);
            // Controls are enabled only when a property is attached and the panel is enabled; the
            // two buttons also need an editable descriptor.
            writeButton.setEnabled(connected && descriptor.editable && isEnabled());
            xmlEditorButton.setEnabled(connected && descriptor.editable && isEnabled());
            inputField.setEnabled(connected && isEnabled());
            inputField.setEditable(descriptor.editable && !descriptor.isXML);
            outputField.setEnabled(connected && isEnabled());
            defaultSettings();
            // startMonitor can throw CommonException. The catch below then marks the row red,
            // disables its controls and shows NA in both fields, while property stays set.
            try {
                if (this.property != null) {
                    logger.log(Level.FINE, "Start monitor: " + this.property.getFullName());
                    this.property.addPropertyListener(this);
                    this.property.startMonitor();
                    if (descriptor.editable) {
                        // For editable rows this resets the red input background left by an
                        // earlier failed attachment.
                        inputField.setBackground(Color.WHITE);
                    }
                    label.setToolTipText("<HTML>" + this.property.getDescription() + "<BR>Data Type: " +
                            this.property.getStringType() + "</HTML>");
                    // Called directly once so the fields show the last known value without waiting
                    // for the first monitor event.
                    valueUpdated(this.property);
                } else {
                    // With no property, both fields show NA.
                    inputField.setText(NA);
                    outputField.setText(NA);
                }
            } catch (final CommonException ex) {
                logger.log(Level.SEVERE, "Cannot start monitor for " + this.property.getFullName(), ex);
                inputField.setEnabled(false);
                inputField.setBackground(Color.RED);
                outputField.setBackground(Color.RED);
                writeButton.setEnabled(false);
                xmlEditorButton.setEnabled(false);
                inputField.setText(NA);
                outputField.setText(NA);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void valueUpdated(final Property property) {
            // This is called by the property's monitor and directly from setProperty, which runs
            // on the engine executor, so the field changes are posted to the Swing event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    String value = property.getLastValue(false);
                    outputField.setText(value);
                    if (descriptor.isXML) {
                        outputField.setToolTipText(makeXMLToolTip(value));
                    }
                    // The server value is copied into the input only when the input is empty, the
                    // descriptor is editable and it is not SVR.TINE_GROUP. Text the user typed is
                    // therefore kept across later updates, and the group keeps the value computed
                    // by defaultSettings.
                    String txt = inputField.getText();
                    if ((txt == null || txt.isEmpty()) &&
                            !descriptor.name.equals("SVR.TINE_GROUP") &&
                            descriptor.editable) {
                        inputField.setText(value);
                        if (descriptor.isXML) {
                            inputField.setToolTipText(makeXMLToolTip(value));
                        }
                    }
                }
            });
        }

        /**
         * Resets the input to the descriptor default, with computed values for two descriptors;
         * without an attached property it changes nothing. Used by setProperty, the Revert button
         * and updateFECName.
         */
        void defaultSettings() {
            if (property != null) {
                inputField.setText(descriptor.defaultValue);
                if (descriptor.name.equals("SVR.TINE_GROUP")) {
                    // The group comes from getGroup. With a group, the full group ID label shows
                    // getFullGroupID; with null, the input keeps the descriptor default and the
                    // label shows just "Full ID:".
                    String group = getGroup(property);
                    if (group != null) {
                        inputField.setText(group);
                        fullGroupIDLabel.setText("Full ID: " + getFullGroupID(property));
                    } else {
                        fullGroupIDLabel.setText("Full ID:");
                    }
                } else if (descriptor.name.equals("SVR.TINE_FEC")) {
                    // The FEC name that ENSTools suggests for the expected context and server
                    // name, built from the current inputs, is preferred. Without a suggestion the
                    // device name is used with dots and underscores removed, so "A.B_C" becomes
                    // "ABC".
                    final String[] names = getTineServerName();
                    final NAME16I nameI = ENSTools.getSuggestedFECName(names[0], names[1]);
                    if (nameI != null) {
                        inputField.setText(nameI.name);
                    } else {
                        String name = property.getDevice();
                        name = name.replace(".", "");
                        name = name.replace("_", "");
                        inputField.setText(name);
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see javax.swing.JComponent#setEnabled(boolean)
         */
        @Override
        public void setEnabled(final boolean enabled) {
            // Each child's state is recomputed from the attached property, the descriptor's
            // editability and the new flag; the input's editability is left as setProperty set it.
            super.setEnabled(enabled);
            boolean e = (property != null);
            writeButton.setEnabled(e && descriptor.editable && enabled);
            xmlEditorButton.setEnabled(e && descriptor.editable && enabled);
            inputField.setEnabled(e && enabled);
            outputField.setEnabled(e && enabled);
        }
    }

    /**
     * Recomputes the SVR.TINE_FEC editor's default on the engine's dismissable executor. It runs
     * after properties are attached because the suggestion depends on the prefix, suffix and group
     * inputs that those attachments fill in.
     */
    private void updateFECName() {
        for (final PropertyEditor pe : editors) {
            if (pe.descriptor.name.equals("SVR.TINE_FEC")) {
                engine.getDismissableExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        pe.defaultSettings();
                    }
                });
            }
        }
    }

    /**
     * Returns the group for the property's location as text: the second value of the engine's
     * group-name entry for that location, when there is one.
     */
    private String getGroup(final Property property) {
        final Map<String, int[]> names = engine.getGroupNames();
        final int[] value = names.get(property.getLocation());
        if (value != null) {
            return String.valueOf(value[1]);
        }
        // Without an entry and with more than one location, the group is parsed from the location
        // name; with one location or none the result is null, which callers treat as no group.
        String[] locs = engine.getLocations();
        if (locs.length > 1) {
            String s = property.getLocation();
            int i, max = 0;
            try {
                // trailing digits before the last five characters of the location name
                String stripped = s.substring(0, s.length() - 5);
                // Walks back over trailing digits, so "LOC12.SRV1" leaves "LOC12" and then "12". A
                // name shorter than five characters, or with no digits at that spot, makes
                // substring or parseInt throw; max stays 0 and "0" is returned.
                for (i = stripped.length() - 1; i >= 0 && Character.isDigit(stripped.charAt(i)); --i);
                stripped = stripped.substring(i + 1);
                max = Math.max(max, Integer.parseInt(stripped));
            } catch (final Exception e) {
            }
            return String.valueOf(max);
        }
        return null;
    }

    /**
     * Returns the first value of the location's group-name entry as the full ID; without an entry
     * it falls back to getGroup, which can return null.
     */
    private String getFullGroupID(final Property property) {
        final Map<String, int[]> names = engine.getGroupNames();
        final int[] value = names.get(property.getLocation());
        if (value != null) {
            return String.valueOf(value[0]);
        }
        return getGroup(property);
    }

    /** Name displayed when an object is not available yet. */
    private static final String NA = "Not Available";

    /** Dimension of labels in order to obtain uniform appearance. */
    private static Dimension labelDim = new Dimension(120, 20);
    /** Dimension of set buttons in order to obtain uniform appearance. */
    private static Dimension buttonDim = new Dimension(30, 20);
    /** Dimension of input and output fields in order to obtain uniform appearance. */
    private static Dimension fieldDim = new Dimension(100, 20);
    /** Dimension of editor buttons in order to obtain uniform appearance. */
    private static Dimension xmlButtondDim = new Dimension(20, 20);

    /** Default logger for this application, using the DOOCSTineSetup logger. */
    private static Logger logger = Logger.getLogger("DOOCSTineSetup");

    /** The editors for various properties of the server. */
    private PropertyEditor[] editors;
    /** Button to start TINE and save configuration. */
    private JButton startAndSaveButton;
    /** Button to set all properties from editor input fiels, start TINE and save configuration. */
    private JButton setStartAndSaveButton;
    /** Button to set all properties from editor input fiels, start TINE and save configuration for all locations. */
    private JButton setStartAndSaveAllButton;
    /** Button to reset the field values to their defaults. */
    private JButton defaultSettingsButton;
    /** The TINE server name that will reflect all our settings. */
    private JLabel tineServerLabel;
    /** Server location combo box for kill functionality. */
    private JComboBox<Location> killCombo;
    /** Kill server, specified in the location combo box. */
    private JButton killButton;
    /** Refresh Settings. */
    private JButton refreshButton;
    /** The engine that generates this panel. */
    private final Engine engine;
    /**
     * Shows the full group ID on its own row under the SVR.TINE_GROUP editor; written by
     * defaultSettings and setAll.
     */
    private JLabel fullGroupIDLabel;

    /** True when buttons are to be enabled. */
    private boolean enableButtons = true;

    /**
     * Placeholder shown before any input has changed the expected name, and again whenever the
     * engine announces new properties.
     */
    private static final String TINE_SERVER_DEFAULT =
            "Tine Server (Expected): <TINEPREF>/<DEVICE>/<TINESUF>.<TINE_GROUP>";

    /**
     * Creates a new instance of this class.
     * @param engine The engine that creates this panel.
     */
    public ConfiguratorPanel(final Engine engine) {
        // initialize must run first, because initializeConnections immediately calls
        // setProperties, which uses the editors and buttons that initialize creates.
        this.engine = engine;
        initialize();
        initializeConnections();
    }

    /**
     * Shows or hides expert features.
     * @param show True if expert features should be shown.
     */
    public void setShowExpertFeatures(final boolean show) {
        // Expert editors follow the regular ones in editors, so expert descriptor i sits at index
        // PROPERTIES.length + i.
        for (int i = 0; i < Engine.EXPERT_PROPERTIES.length; i++) {
            editors[Engine.PROPERTIES.length + i].setVisible(show);
        }
    }

    /** Initialize the UI. */
    private void initialize() {
        final int length = Engine.EXPERT_PROPERTIES.length + Engine.PROPERTIES.length;

        setLayout(new GridBagLayout());

        // label showing the expected TINE server name
        tineServerLabel = new JLabel(TINE_SERVER_DEFAULT);
        // Row 0 holds the expected server name and the Refresh button, row 1 the column headings,
        // and rows from 2 on the editors.
        add(tineServerLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Refresh button to refresh settings
        refreshButton = new JButton("Refresh");
        refreshButton.setToolTipText("Refresh Current Settings");
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Refresh repeats the full detach and reattach of setProperties with the engine's
                // current properties.
                setProperties(engine.getProperties());
            }
        });
        add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        JPanel titlePanel = new JPanel(new GridBagLayout());
        JLabel titleLabel = new JLabel();
        JLabel inputLabel = new JLabel("Proposed Settings");
        JLabel buttonlabel = new JLabel();
        JLabel outputLabel = new JLabel("Current Settings");

        // Headings get the same fixed sizes and insets as the editor columns, so each heading sits
        // above its column.
        titleLabel.setMinimumSize(labelDim);
        titleLabel.setMaximumSize(labelDim);
        titleLabel.setPreferredSize(labelDim);
        inputLabel.setMinimumSize(fieldDim);
        inputLabel.setMaximumSize(fieldDim);
        inputLabel.setPreferredSize(fieldDim);
        buttonlabel.setMinimumSize(buttonDim);
        buttonlabel.setMaximumSize(buttonDim);
        buttonlabel.setPreferredSize(buttonDim);
        outputLabel.setMinimumSize(fieldDim);
        outputLabel.setMaximumSize(fieldDim);
        outputLabel.setPreferredSize(fieldDim);

        titlePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
        titlePanel.add(inputLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        titlePanel.add(buttonlabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        titlePanel.add(outputLabel, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(titlePanel, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        fullGroupIDLabel = new JLabel("Full ID: N/A");

        editors = new PropertyEditor[length];
        int jj = 0;
        // jj counts layout rows. Each regular descriptor takes a row even when it is not added,
        // and SVR.TINE_GROUP takes one more for fullGroupIDLabel. For example, three descriptors
        // with the group second use rows 2, 3, then 4 for the label, then 5.
        for (int i = 0; i < Engine.PROPERTIES.length; i++) {
            editors[i] = new PropertyEditor(engine, Engine.PROPERTIES[i]);
            if (Engine.PROPERTIES[i].visible) {
                add(editors[i], new GridBagConstraints(0, jj + 2, 2, 1, 1, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            }
            ++jj;
            if (Engine.PROPERTIES[i].name == "SVR.TINE_GROUP") {
                add(fullGroupIDLabel, new GridBagConstraints(0, jj + 2, 2, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 141, 0, 5), 0, 0));
                ++jj;
            }
        }

        // Expert rows start at PROPERTIES.length + 3, which is the row after the last regular one
        // when the group label added one extra row. Invisible expert descriptors get an editor but
        // no row.
        final int offset = Engine.PROPERTIES.length;
        for (int i = 0; i < Engine.EXPERT_PROPERTIES.length; i++) {
            editors[offset + i] = new PropertyEditor(engine, Engine.EXPERT_PROPERTIES[i]);
            if (Engine.EXPERT_PROPERTIES[i].visible) {
                add(editors[offset + i], new GridBagConstraints(0, (offset + i + 3), 2, 1, 1, 0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            }
        }
        startAndSaveButton = new JButton("Start & Save");
        startAndSaveButton.setToolTipText("Start the TINE Thread (TINERUN = 1) and Save Settings");
        startAndSaveButton.addActionListener(new ActionListener() {
            /** {@inheritDoc} */
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Runs on the engine executor after confirmation. The engine's busy flag is set
                // for the duration and cleared in finally, even if startAndSave throws.
                engine.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final int ans = JOptionPane.showConfirmDialog(ConfiguratorPanel.this,
                                "Do you really want to start the TINE thread and save configuration?",
                                "Are You Sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ans == JOptionPane.YES_OPTION) {
                            engine.setBusy(true);
                            try {
                                startAndSave();
                            } finally {
                                engine.setBusy(false);
                            }
                        }
                    }
                });
            }
        });
        setStartAndSaveButton = new JButton("Set & Start & Save");
        setStartAndSaveButton.setToolTipText("Set all values, Start the TINE Thread (TINERUN = 1) and Save Settings");
        setStartAndSaveButton.addActionListener(new ActionListener() {
            /** {@inheritDoc} */
            @Override
            public void actionPerformed(final ActionEvent e) {
                engine.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final int ans = JOptionPane.showConfirmDialog(
                                ConfiguratorPanel.this,
                                "Do you really want to set all the values, start the TINE "
                                        + "thread and save configuration?", "Are You Sure?",
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ans == JOptionPane.YES_OPTION) {
                            engine.setBusy(true);
                            try {
                                // Writes every editor's input first, so the TINERUN and SAVE
                                // writes come after the edited values are sent.
                                setProperties();
                                startAndSave();
                            } finally {
                                engine.setBusy(false);
                            }
                        }
                    }
                });
            }
        });
        setStartAndSaveAllButton = new JButton("Set & Start & Save All Locations");
        setStartAndSaveAllButton
                .setToolTipText("Set all values, Start the TINE Thread (TINERUN = 1) and Save Settings for all Locations");
        setStartAndSaveAllButton.addActionListener(new ActionListener() {
            /** {@inheritDoc} */
            @Override
            public void actionPerformed(final ActionEvent e) {
                engine.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        final int ans = JOptionPane
                                .showConfirmDialog(
                                        ConfiguratorPanel.this,
                                        "Do you really want to set the values, start the TINE thread and save "
                                                + "configuration for all locations on this device?",
                                        "Are You Sure?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ans == JOptionPane.YES_OPTION) {
                            engine.setBusy(true);
                            try {
                                // setAll covers every location the engine returns from
                                // getPropertiesForAllLocations, not only the one shown.
                                setAll();
                            } finally {
                                engine.setBusy(false);
                            }
                        }
                    }
                });
            }
        });
        defaultSettingsButton = new JButton("Revert Settings");
        defaultSettingsButton.setToolTipText("Reset the field values to default");
        defaultSettingsButton.addActionListener(new ActionListener() {
            /** {@inheritDoc} */
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Revert runs directly on the event thread and resets every editor, including the
                // computed group and FEC defaults.
                for (final PropertyEditor pe : editors) {
                    pe.defaultSettings();
                }
            }
        });

        // The combo's model is filled from engine.getKillLocations whenever the engine reports a
        // "killLocations" change.
        killCombo = new JComboBox<Location>(new AcopComboBoxModel(Location.class));
        killCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = -8435059568085826841L;

            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                final JLabel c =
                        (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A null value, as with no selection, is rendered as the default label; otherwise
                // the location's full name becomes the tool tip.
                final Location v = (Location) value;
                if (v == null) {
                    return c;
                }
                c.setToolTipText(v.getFullName());
                return c;
            }
        });
        final Dimension dim = new Dimension(150, 20);
        killCombo.setMinimumSize(dim);
        killCombo.setMaximumSize(dim);
        killCombo.setPreferredSize(dim);
        killButton = new JButton("Kill");
        killButton.setToolTipText("Kill Selected Server");
        killButton.addActionListener(new ActionListener() {
            /** {@inheritDoc} */
            @Override
            public void actionPerformed(final ActionEvent e) {
                kill();
            }
        });
        // The button panel stacks the kill controls, the Revert button and the three bulk buttons
        // in rows 0, 1 and 2, aligned to the right.
        final JPanel killPanel = new JPanel(new GridBagLayout());
        killPanel.add(killCombo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        killPanel.add(killButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        final JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(killPanel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        buttonPanel.add(defaultSettingsButton, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        buttonPanel.add(startAndSaveButton, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(setStartAndSaveButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(setStartAndSaveAllButton, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The button panel goes in the row after the last expert editor, PROPERTIES.length +
        // EXPERT_PROPERTIES.length + 3.
        add(buttonPanel, new GridBagConstraints(0, offset + Engine.EXPERT_PROPERTIES.length + 3, 2, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    }

    /** Initialize conections. */
    private void initializeConnections() {
        // The engine's "properties" event resets the expected-name label and reattaches all
        // editors; "busy" enables or disables the whole panel; "killLocations" refreshes the kill
        // combo. Other events are ignored.
        engine.addPropertyChangeListener(new PropertyChangeListener() {
            /** {@inheritDoc} */
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                final String name = evt.getPropertyName();
                if ("properties".equals(name)) {
                    tineServerLabel.setText(TINE_SERVER_DEFAULT);
                    setProperties(engine.getProperties());
                } else if ("busy".equals(name)) {
                    setEnabled(!engine.isBusy());
                } else if ("killLocations".equals(name)) {
                    ((AcopComboBoxModel) killCombo.getModel()).setElements(engine.getKillLocations());
                }
            }
        });

        // Attaches the engine's current properties once, so the panel shows them without waiting
        // for the first event.
        setProperties(engine.getProperties());
    }

    /**
     * Sets the properties.
     * @param properties list of properties to be set from the editors.
     */
    private void setProperties(final Property[] properties) {
        // Every editor is detached first, which clears it and shows NA, so editors that get no
        // matching property later stay detached.
        for (final PropertyEditor e : editors) {
            e.setProperty(null);
        }

        // With null or no properties, the bulk and revert buttons stay disabled and the editors
        // stay detached; enableButtons is kept so setEnabled applies the same rule later.
        enableButtons = (properties != null) && (properties.length > 0);

        setStartAndSaveButton.setEnabled(enableButtons && isEnabled());
        startAndSaveButton.setEnabled(enableButtons && isEnabled());
        setStartAndSaveAllButton.setEnabled(enableButtons && isEnabled());
        defaultSettingsButton.setEnabled(enableButtons && isEnabled());

        if (!enableButtons) {
            return;
        }

        // Attachment runs on the engine executor after a 500 ms pause; an interrupted pause is
        // ignored and attachment goes ahead.
        engine.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (final InterruptedException e1) {
                }
                // Each property goes to the first editor whose descriptor name equals its name;
                // properties without such an editor are skipped.
                for (final Property p : properties) {
                    for (final PropertyEditor e : editors) {
                        if (e.descriptor.name.equals(p.getName())) {
                            e.setProperty(p);
                            break;
                        }
                    }
                }
                // The FEC default is recomputed after all attachments, because it uses the prefix,
                // suffix and group inputs just filled.
                updateFECName();
            }
        });
    }

    /** Sets all servers prroperties from the editors input field. */
    private void setAll() {
        // For each location's property set, the first pass writes regular values, then TINERUN and
        // SAVE are set to 1 with a wait after each, then checkVersion runs for that set; checkTine
        // runs once at the end.
        try {
            Map<String, Property[]> properties = engine.getPropertiesForAllLocations();
            for (final Iterator<Property[]> iterator = properties.values().iterator(); iterator.hasNext();) {
                final Property[] set = iterator.next();
                setperset: for (final Property p : set) {
                    String pName = p.getName();
                    // SAVE and the run switches are skipped here and handled after all the values
                    // are written.
                    if (pName.equals("SVR.SAVE")
                            || pName.equals("SVR.TINERUN")
                            || pName.equals("SVR.TINE_RUN")) {
                        continue;
                    }

                    // The group is computed per property with getGroup instead of taken from the
                    // input, so each location can get its own group; with no group nothing is
                    // written and the label shows N/A.
                    if (pName.equals("SVR.TINE_GROUP")
                            || pName.equals("SVR.TINEGROUP")) {
                        String group = getGroup(p);
                        if (group != null) {
                            p.write(group);
                            logger.log(Level.INFO, "Wrote '" + group + "' to " + p.getFullName());
                            fullGroupIDLabel.setText("Full ID: " + getFullGroupID(p));
                        } else {
                            fullGroupIDLabel.setText("Full ID: N/A");
                        }
                        continue;
                    }

                    for (final PropertyEditor e : editors) {
                        if (e.descriptor.name.equals(pName)) {
                            // Other properties take the trimmed input of the same-named editor in
                            // this panel, the same text for every location. Empty values, and
                            // values equal to getLastValue(true), are not written, and continue
                            // setperset moves on after the first matching editor.
                            String value = e.inputField.getText().trim();
                            if (!value.isEmpty() && !value.equals(p.getLastValue(true))) {
                                p.write(value);
                                logger.log(Level.INFO, "Wrote '" + value + "' to " + p.getFullName());
                            }
                            continue setperset;
                        }
                    }
                }
                for (final Property p : set) {
                    if (p.getName().equals("SVR.TINERUN")) {
                        p.write("1");
                        logger.log(Level.INFO, "Tine thread started on " + p.getFullName());
                        // blockUntil polls the TINERUN property found in engine.getProperties()
                        // until it reads without error.
                        blockUntil();
                        break;
                    }
                }
                for (final Property p : set) {
                    if (p.getName().equals("SVR.SAVE")) {
                        p.write("1");
                        logger.log(Level.INFO, "Configuration saved on " + p.getFullName());
                        blockUntil();
                        break;
                    }
                }
                // The version check runs per location, so its restart dialog can appear once for
                // each location that fails it.
                checkVersion(set);
            }
            checkTine();
        } catch (final CommonException e) {
            // A CommonException from any write in the loop stops setAll there, leaving later
            // locations as they were; the message is logged and shown.
            logger.log(Level.SEVERE, "Could not set values: " + e.getMessage());
            JOptionPane.showMessageDialog(this, e.getMessage(), "Setting Failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Check if the doocs version allows automatic start of new servers. */
    private void checkVersion(final Property[] properties) {
        // Decides if a restart notice is needed. A SVR.LIBINFO value of major.minor.revision
        // passes at 6.2.10 or above and ends the search. A lower one clears any SVR.TINEVERS or
        // SVR.TINE_VERS property seen before it, so the fallback uses only one met after that
        // LIBINFO.
        Property tine = null;
        boolean versionPassed = false;
        for (final Property p : properties) {
            String value;
            if (p.getName().equals("SVR.LIBINFO")) {
                value = p.getLastValue(true);
                if ((value == null) || value.isEmpty()) {
                    continue;
                }
                final String[] ver = value.split("[.]");
                try {
                    final int major = Integer.parseInt(ver[0]);
                    final int minor = Integer.parseInt(ver[1]);
                    // The revision ends at the first '-' after position 0, so "6.2.10-x" gives 10
                    // and passes, while "6.2.9" and "6.1.20" fail. A value with fewer than three
                    // parts or non-numeric parts throws; it is ignored and neither passes nor
                    // clears the fallback.
                    int idx = ver[2].indexOf('-');
                    idx = idx > 0 ? idx : ver[2].length();
                    final int revision = Integer.parseInt(ver[2].substring(0, idx));

                    if ((major == 6) && (minor == 2) && (revision < 10)) {
                        tine = null;
                        continue;
                    }
                    if ((major == 6) && (minor < 2)) {
                        tine = null;
                        continue;
                    }
                    if (major < 6) {
                        tine = null;
                        continue;
                    }
                    versionPassed = true;
                    break;
                } catch (final Exception e) {
                    // Ignore the exception;
                }
            } else if (p.getName().equals("SVR.TINEVERS") ||
                    p.getName().equals("SVR.TINE_VERS")) {
                tine = p;
            }
        }
        if (versionPassed) {
            return;
        }
        // The fallback checks the TINE version's first two parts: 4.3 or higher passes, so "4.3.1"
        // and "5.0" pass while "4.2" and "3.9" fail. A value without a minor part throws and
        // fails.
        if (tine != null) {
            String value = tine.getLastValue(true);
            if ((value != null) && !value.isEmpty()) {
                String[] ver = value.split("[.]");
                // Version 4 min
                try {
                    int major = Integer.parseInt(ver[0]);
                    int minor = Integer.parseInt(ver[1]);

                    if ((major == 4) && (minor < 3)) {
                    } else if (major < 4) {
                    } else {
                        versionPassed = true;
                    }
                } catch (final Exception e) {
                    // Ignore the exception.
                }
            }
        }
        // If neither check passed, including when no version property exists, a dialog tells the
        // user to restart the server by hand.
        if (!versionPassed) {
            JOptionPane.showMessageDialog(this,
                    "Server needs to be restarted manually in order for the changes to have any effect.",
                    "Restart Server Manually", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Sets the properties from the cached input fields. */
    private void setProperties() {
        // This only informs: when the first SVR.TINERUN or SVR.TINE_RUN editor's property has a
        // last value of "1", a notice says a restart will be needed, and writing goes on anyway.
        for (final PropertyEditor p : editors) {
            if (p.descriptor.name.equals("SVR.TINERUN") ||
                    p.descriptor.name.equals("SVR.TINE_RUN")) {
                String lastValue = (p.property != null) ? p.property.getLastValue(true) : null;
                if ("1".equals(lastValue)) {
                    JOptionPane.showMessageDialog(this,
                            "TINERUN is already set to 1. All subsequent\nchanges " +
                                    "will require a server restart.", "TINE Already Started",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                break;
            }
        }
        // Writes each editor through PropertyEditor.write, which skips unattached rows, unchanged
        // values and an empty or "0" group; SVR.TINERUN and SVR.SAVE are left for startAndSave.
        for (final PropertyEditor pe : editors) {
            if (pe.descriptor.name.equals("SVR.TINERUN") ||
                    pe.descriptor.name.equals("SVR.SAVE")) {
                continue;
            }
            pe.write();
        }
    }

    /** Starts the TINE thread on the server and saves the settings. */
    private void startAndSave() {
        // Works on engine.getProperties(). The first SVR.TINERUN or SVR.TINE_RUN property is set
        // to 1, then SVR.SAVE, each followed by blockUntil, so saving starts only after a TINERUN
        // read succeeds. A CommonException skips the remaining steps, including the checks, and is
        // shown in a dialog.
        try {
            final Property[] properties = engine.getProperties();
            for (final Property p : properties) {
                if (p.getName().equals("SVR.TINERUN") ||
                        p.getName().equals("SVR.TINE_RUN")) {
                    p.write("1");
                    logger.log(Level.INFO, "Tine thread started on " + p.getFullName());
                    blockUntil();
                    break;
                }
            }
            for (final Property p : properties) {
                if (p.getName().equals("SVR.SAVE")) {
                    p.write("1");
                    logger.log(Level.INFO, "Configuration saved on " + p.getFullName());
                    blockUntil();
                    break;
                }
            }
            checkVersion(properties);
            checkTine();
        } catch (final CommonException e) {
            logger.log(Level.SEVERE, "Could not set values: " + e.getMessage());
            JOptionPane.showMessageDialog(this, e.getMessage(), "Setting Failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Blocks the current thread until the TINERUN property can be read without error. */
    private void blockUntil() {
        // Reads each SVR.TINERUN or SVR.TINE_RUN property every 500 ms until a read reports error
        // code 0. The loop has no attempt limit, and an interrupt ends the wait for that property
        // with a warning. The pause follows every read, so a call lasts at least 500 ms when such
        // a property exists.
        Property[] properties = engine.getProperties();
        for (Property p : properties) {
            if (p.getName().equals("SVR.TINERUN") ||
                    p.getName().equals("SVR.TINE_RUN")) {
                EqData data = new EqData();
                try {
                    do {
                        data = p.read();
                        Thread.sleep(500);
                    } while (data.error() != 0);
                } catch (InterruptedException e) {
                    logger.log(Level.WARNING, "Waiting for the server was aborted by user.");
                }
            }
        }
    }

    /** Checks the TINE server name from the current settings with the engine. */
    private void checkTine() {
        // Unlike getTineServerName, this reads the output fields, which hold the monitored server
        // values. A group of NA or "0" counts as no group before the engine checks the name.
        String prefix = "";
        String suffix = "";
        String group = "";
        for (final PropertyEditor e : editors) {
            if (e.descriptor.name.equals("SVR.TINEPREF")) {
                prefix = e.outputField.getText().trim();
            } else if (e.descriptor.name.equals("SVR.TINESUFF")) {
                suffix = e.outputField.getText().trim();
            } else if (e.descriptor.name.equals("SVR.TINE_GROUP")) {
                group = e.outputField.getText().trim();
            }
        }
        if (group.equals("Not Available") || group.equals("0")) {
            group = "";
        }
        engine.checkTineServer(prefix, suffix, group);
    }

    /**
     * Returns TINE server expected names.
     * @return TINE server expected names.
     */
    private String getTINEName() {
        // Joins context and server as a path: facility "F", device "D", prefix "P", suffix "S" and
        // group "3" give "/F/PDS.3".
        final String[] d = getTineServerName();
        return "/" + d[0] + "/" + d[1];
    }

    /**
     * Generates the expected TINE server name.
     * @return String[] containing context and device name.
     */
    private String[] getTineServerName() {
        // Builds the name from the proposed inputs as prefix + device + suffix, then "." and the
        // group. Parts that are empty or NA are left out, prefix and suffix are compared to NA
        // ignoring case, and a group of "0" is dropped. Facility and device come from the engine's
        // current selection.
        String prefix = "";
        String suffix = "";
        String group = "";
        for (final PropertyEditor e : editors) {
            if (e.descriptor.name.equals("SVR.TINEPREF")) {
                prefix = e.inputField.getText().trim();
            } else if (e.descriptor.name.equals("SVR.TINESUFF")) {
                suffix = e.inputField.getText().trim();
            } else if (e.descriptor.name.equals("SVR.TINE_GROUP")) {
                group = e.inputField.getText().trim();
            }
        }
        if (group.equals("0")) {
            group = "";
        }
        String context = engine.getSelectedFacility();
        String server = engine.getSelectedDevice();
        if (!prefix.isEmpty() && !prefix.equalsIgnoreCase(NA)) {
            server = prefix + server;
        }
        if (!suffix.isEmpty() && !suffix.equalsIgnoreCase(NA)) {
            server += suffix;
        }
        if (!group.isEmpty() && !group.equals(NA)) {
            server += "." + group;
        }
        String[] result = new String[] { context, server };
        return result;
    }

    /** Kill the selected server. */
    private void kill() {
        // With nothing selected, the call does nothing.
        final Location server = (Location) killCombo.getSelectedItem();
        if (server == null) {
            return;
        }
        engine.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A new Property is made for the KILL property of the selected location and
                // written with 1 on the executor; a failure is only logged, with no dialog.
                Property p =
                        new Property(server.facility, server.device, server.location, "KILL",
                                4, Utilities.getCall());
                try {
                    p.write("1");
                    logger.log(Level.INFO, "Killed server " + server.getFullName() + ".");
                } catch (final CommonException ex) {
                    logger.log(Level.SEVERE, "Could not kill server. " + ex.getMessage());
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled(final boolean enabled) {
        // Called by the "busy" listener. Editors follow the flag directly; the revert and three
        // bulk buttons also need enableButtons, that is, properties present; kill and refresh
        // follow the flag only.
        super.setEnabled(enabled);
        for (final PropertyEditor e : editors) {
            e.setEnabled(enabled);
        }
        defaultSettingsButton.setEnabled(enabled && enableButtons);
        setStartAndSaveAllButton.setEnabled(enabled && enableButtons);
        setStartAndSaveButton.setEnabled(enabled && enableButtons);
        startAndSaveButton.setEnabled(enabled && enableButtons);
        killCombo.setEnabled(enabled);
        killButton.setEnabled(enabled);
        refreshButton.setEnabled(enabled);
    }
}
