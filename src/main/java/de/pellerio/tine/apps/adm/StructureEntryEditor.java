/*
 * A Swing panel that edits a list of StructureEntry records. The list sits at the top; the form
 * below holds one entry's keyword, format, size, units, limits, tolerances, plot style, scale,
 * offset, description, subsystem, associate or spectrum text, and bind target. Selecting a row
 * copies that entry into the form through setStructureEntry. Add, Apply and Remove go the other
 * way: createStructureEntry builds an entry from the form, the code changes the DefaultListModel
 * and fires a "structureList" property change. Whether controls are enabled depends on editMode,
 * enabled, formatEnabled and the remaining size that DataSizePanel reports after each changeSize
 * call.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.TooltipComboBoxRenderer;
import de.pellerio.tine.apps.common.TooltipListCellRenderer;
import de.pellerio.tine.apps.common.function.FieldListener;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.PercentDocument;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretListener;

public class StructureEntryEditor
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Backing store of the list. It is created in getDataOutputList, which the constructor reaches
     * through initialize, so it exists before any public method runs.
     */
    private DefaultListModel<StructureEntry> model;

    private JList<StructureEntry> dataOutputList;

    private JTextField keywordField;

    private JComboBox<TFormat> dataFormatCombo;

    private JTextField sizeField;

    private JTextField unitsField;

    private JTextField maxField;

    private JTextField minField;

    private JTextField absToleranceField;

    private JTextField relToleranceField;

    private JComboBox<String> plotStyleCombo;

    private JTextField offsetField;

    private JTextField scaleField;

    private JTextField descriptionField;

    private JComboBox<String> subsystemCombo;

    private JCheckBox spectrumCheckBox;

    private JTextField spectrumMinField;

    private JTextField spectrumMaxField;

    private JTextField spectrumUnitsField;

    private JCheckBox associateBox;

    private JTextField associateField;

    private JCheckBox bindToBox;

    private JTextField bindToField;

    private JLabel applyLabel;

    private JButton addButton;

    private JButton removeButton;

    private JButton applyButton;

    private DataSizePanel sizePanel;

    /**
     * Prefix put in front of the keyword when the keyword field is rebuilt in setKeyword and
     * setEditMode.
     */
    private String prependKeyword = "";

    /**
     * Server and property joined with a dot by setKeyword; setEditMode uses it to prefill the
     * keyword of a new entry.
     */
    private String keyword;

    /**
     * The entry last loaded into the form. It is compared by identity in setStructureEntry and by
     * equals against the form to decide whether Apply is worth enabling.
     */
    private StructureEntry selectedEntry;

    /**
     * Capacity last passed to changeSize. It is stored so that Add, Remove, Apply and a format
     * change can recompute the remaining size without the caller.
     */
    private int maxSize;

    private TFormat maxFormat;

    /**
     * True while the owner allows editing; combined with enabled (and, for the format combo,
     * formatEnabled) to decide what is enabled.
     */
    private boolean editMode;

    /**
     * The panel's own enabled state, cached so that setEnabled can skip repeated calls with the
     * same value.
     */
    private boolean enabled = true;

    /**
     * Raised by setStructureEntry while it writes an entry into the fields, so that
     * changeFieldListener does not treat those writes as user edits.
     */
    private boolean setting = false;

    /**
     * Set by setFormatEnabled; when false, the format combo stays disabled even in edit mode.
     */
    private boolean formatEnabled = true;

    /**
     * Builds a FieldListener for one text field, with a function that parses the field's current
     * text as an int; the function's argument is not used.
     */
    private static class IntegerFieldListener
        extends FieldListener
    {
        IntegerFieldListener(final JTextField field)
        {
            super(field, v -> {
                return Integer.parseInt(field.getText());
            });
        }
    }

    /**
     * Same as IntegerFieldListener, but parses the field's text as a double; attached to the max,
     * min, offset and scale fields.
     */
    private static class DoubleFieldListener
        extends FieldListener
    {
        DoubleFieldListener(final JTextField field)
        {
            super(field, v -> {
                return Double.parseDouble(field.getText());
            });
        }
    }

    /**
     * Shared by every form control. Apply is enabled only when the panel is enabled, edit mode is
     * on, an entry is selected, no load is running and the form differs from that entry. As an
     * instance field initializer it runs before the constructor body, so it exists before
     * initialize creates any ListenerTextField that registers it.
     */
    private FieldListener changeFieldListener = new FieldListener(v -> {
        boolean b = false;
        if (selectedEntry != null && !setting)
            b = !selectedEntry.equals(createStructureEntry());
        getApplyButton().setEnabled(isEnabled() && editMode && b);
    });

    /**
     * A text field that hooks changeFieldListener for actions, focus changes and caret moves, so
     * that each edit re-evaluates the Apply button.
     */
    private class ListenerTextField
        extends JTextField
    {
        private static final long serialVersionUID = 1L;

        public ListenerTextField()
        {
            setUp();
        }

        public ListenerTextField(final String text)
        {
            super(text);
            setUp();
        }

        private void setUp()
        {
            addActionListener(changeFieldListener);
            addFocusListener(changeFieldListener);
            // The caret hook means typing a single character already re-checks Apply; the action
            // and focus hooks cover Enter and leaving the field.
            addCaretListener((CaretListener) changeFieldListener);
        }
    }

    /**
     * All components are built here through initialize; the lazy getters then only return the
     * existing instances.
     */
    public StructureEntryEditor()
    {
        initialize();
    }

    /**
     * Stacks three parts vertically: the scrolled entry list, the size panel and the configuration
     * form. Only the list fills both directions; the other two stretch horizontally only.
     */
    private void initialize()
    {
        setLayout(new GridBagLayout());
        setBorder(new TitledBorder("Property Viewing Configuration"));
        JScrollPane scrollPane = new JScrollPane(
                getDataOutputList());
        add(scrollPane, Utilities.gbc(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        add(getSizePanel(), Utilities.gbc(0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));
        add(createConfigurationPanel(), Utilities.gbc(0, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 2, 0, 0, 0));
    }
    
    /**
     * Builds the editing form as five rows of equal height: the basic fields, the plot settings,
     * the description with subsystem and associate, the bind and spectrum options, and the
     * buttons.
     */
    private JPanel createConfigurationPanel()
    {
        JPanel configurationPanel = new JPanel();
        // Five rows, one for each panel passed to Utilities.addToGridPanel at the end of this
        // method.
        configurationPanel.setLayout(new GridLayout(5, 1, 1, 1));

        JPanel fieldPanel = new JPanel(new GridBagLayout());
        fieldPanel.add(new JLabel("Keyword"), Utilities.gbc(0, 0, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(
                getKeywordField(),
                Utilities.gbc(0, 1, 2, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(new JLabel("Data Format"), Utilities.gbc(2, 0, 1, 1, 1,
                0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(getDataFormatCombo(), Utilities.gbc(2, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(new JLabel("Size"), Utilities.gbc(3, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(getSizeField(), Utilities.gbc(3, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(new JLabel("Units"), Utilities.gbc(4, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(getUnitsField(), Utilities.gbc(4, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(new JLabel("Max"), Utilities.gbc(5, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(getMaxField(), Utilities.gbc(5, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(new JLabel("Min"), Utilities.gbc(6, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        fieldPanel.add(getMinField(), Utilities.gbc(6, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));

        JPanel plotPanel = new JPanel(new GridBagLayout());
        plotPanel.add(new JLabel("Abs. Tolerance"), Utilities.gbc(0, 2, 1, 1,
                1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(getAbsToleranceField(), Utilities.gbc(0, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(new JLabel("Rel. Tolerance"), Utilities.gbc(1, 2, 1, 1,
                1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(getRelToleranceField(), Utilities.gbc(1, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(new JLabel("Plot Style"), Utilities.gbc(2, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(getPlotStyleCombo(), Utilities.gbc(2, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(new JLabel("Offset"), Utilities.gbc(3, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(getOffsetField(), Utilities.gbc(3, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(new JLabel("Scale"), Utilities.gbc(4, 2, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        plotPanel.add(getScaleField(), Utilities.gbc(4, 3, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));

        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.add(new JLabel("Description"), Utilities.gbc(2, 4, 4, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1, 2, 1, 1));
        infoPanel.add(getDescriptionField(), Utilities.gbc(2, 5, 3, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1, 2, 1, 1));
        infoPanel.add(new JLabel("Subsystem"), Utilities.gbc(6, 4, 3, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1, 1, 1, 2));
        infoPanel.add(getSubsystemCombo(), Utilities.gbc(5, 5, 2, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1, 1, 1, 2));
        JPanel associatePanel = new JPanel(new GridBagLayout());
        associatePanel.add(getAssociateBox(), Utilities.gbc(0, 0, 1, 1, 0, 1,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, 1));
        associatePanel.add(getAssociateField(), Utilities.gbc(1, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));
        infoPanel.add(associatePanel, Utilities.gbc(7, 5, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1, 1, 1, 2));

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getApplyLabel(),
                Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));
        buttonPanel.add(panel, Utilities.gbc(0, 0, 1, 1, 1, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 1, 0, 1));
        buttonPanel.add(getApplyButton(), Utilities.gbc(1, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 1, 0, 1));
        buttonPanel.add(getAddButton(), Utilities.gbc(2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 5, 1, 0, 1));
        buttonPanel.add(getRemoveButton(), Utilities.gbc(3, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 5, 1, 0, 1));
        // The reminder stays hidden until Add, Apply or Remove changes the list;
        // setEnabledInternally and setStructureEntries hide it again.
        getApplyLabel().setVisible(false);

        JPanel optionPanel = new JPanel(new GridBagLayout());

        JPanel bindPanel = new JPanel(new GridBagLayout());
        bindPanel.add(getBindToBox(), Utilities.gbc(2, 0, 1, 1, 0, 1,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE, 1));
        bindPanel.add(getBindToField(), Utilities.gbc(3, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 1));

        JPanel spectrumPanel = new JPanel(new GridBagLayout());
        spectrumPanel.add(new JLabel("Min"), Utilities.gbc(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
        spectrumPanel.add(new JLabel("Max"), Utilities.gbc(2, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
        spectrumPanel.add(new JLabel("Units"), Utilities.gbc(3, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 1));
        spectrumPanel.add(getSpectrumCheckBox(), Utilities.gbc(0, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
        spectrumPanel.add(getSpectrumMinField(), Utilities.gbc(1, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
        spectrumPanel.add(getSpectrumMaxField(), Utilities.gbc(2, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));
        spectrumPanel.add(getSpectrumUnitsField(), Utilities.gbc(3, 1, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 1));

        optionPanel.add(bindPanel, Utilities.gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL));
        optionPanel.add(spectrumPanel, Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

        // The array order sets the row order of the five sub-panels.
        Utilities.addToGridPanel(
                configurationPanel,
                new Component[] { fieldPanel, plotPanel, infoPanel, optionPanel, buttonPanel });
        
        return configurationPanel;
    }

    /**
     * Spectrum and associate both store their data in the entry's devices text, so the two
     * checkboxes exclude each other. Checking this one while Associate is checked shows a warning,
     * clears Associate and keeps this one selected.
     */
    private JCheckBox getSpectrumCheckBox()
    {
        if (spectrumCheckBox == null)
        {
            spectrumCheckBox = new JCheckBox("Spectrum Axis:");
            spectrumCheckBox.setToolTipText("Enable Spectrum Specific Settings");
            spectrumCheckBox.addActionListener(changeFieldListener);
            spectrumCheckBox.addFocusListener(changeFieldListener);
            spectrumCheckBox.addItemListener(ItemListenerAdapter.stateChanged(s ->
            {
                // The enabled state of the min, max and units fields is refreshed on every state
                // change, not only when the box is checked.
                enabledDisableSpectrum();
                if (s && getAssociateBox().isSelected())
                {
                    JOptionPane
                            .showMessageDialog(
                                    this,
                                    "You cannot set the spectrum and associate for the same property.",
                                    "Spectrum & Associate",
                                    JOptionPane.WARNING_MESSAGE);
                    getAssociateBox().setSelected(false);
                    spectrumCheckBox.setSelected(true);
                }
            }));
            // The field is assigned before this call, so enabledDisableSpectrum gets the existing
            // box back from this getter instead of recursing; the call also creates the three
            // spectrum fields in their disabled state.
            enabledDisableSpectrum();
        }
        return spectrumCheckBox;
    }

    /**
     * Spectrum min, max and units are free text; createStructureEntry trims them and joins them
     * into the bracket form only when the spectrum box is checked.
     */
    private JTextField getSpectrumMaxField()
    {
        if (spectrumMaxField == null)
        {
            spectrumMaxField = new ListenerTextField();
            Utilities.setFixedSize(spectrumMaxField, new Dimension(65, 21));
        }
        return spectrumMaxField;
    }

    private JTextField getSpectrumMinField()
    {
        if (spectrumMinField == null)
        {
            spectrumMinField = new ListenerTextField();
            Utilities.setFixedSize(spectrumMinField, new Dimension(65, 21));
        }
        return spectrumMinField;
    }

    private JTextField getSpectrumUnitsField()
    {
        if (spectrumUnitsField == null)
        {
            spectrumUnitsField = new ListenerTextField();
            Utilities.setFixedSize(spectrumUnitsField, new Dimension(65, 21));
        }
        return spectrumUnitsField;
    }

    /**
     * Single selection keeps one entry in the form at a time. The listener ignores adjusting
     * events and loads the newly selected entry into the fields.
     */
    private JList<StructureEntry> getDataOutputList()
    {
        if (dataOutputList == null)
        {
            model = new DefaultListModel<StructureEntry>();
            dataOutputList = new JList<StructureEntry>(
                    model);
            dataOutputList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            dataOutputList.setCellRenderer(new TooltipListCellRenderer());
            dataOutputList.getSelectionModel().addListSelectionListener(ListSelectionAdapter.nonAdjusting(e ->
            {
                ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                // An empty selection only disables Apply; selectedEntry and the field contents are
                // left as they were.
                if (lsm.isSelectionEmpty())
                    getApplyButton().setEnabled(false);
                else
                    setStructureEntry(model.getElementAt(lsm.getMinSelectionIndex()));
            }));
        }
        return dataOutputList;
    }

    /**
     * Tracks how much of the capacity the listed entries use; its remaining value controls the Add
     * button.
     */
    private DataSizePanel getSizePanel()
    {
        if (sizePanel == null)
            sizePanel = new DataSizePanel();
        return sizePanel;
    }

    /**
     * The counterpart of the spectrum box: checking it while Spectrum is checked warns and
     * unchecks Spectrum. The associate field is editable only while the box is both checked and
     * enabled.
     */
    private JCheckBox getAssociateBox()
    {
        if (associateBox == null)
        {
            associateBox = new JCheckBox("Associate:");
            associateBox
                    .setToolTipText("This multi-channel keyword should associate the names from the entry (.NAM) given");
            associateBox.addActionListener(changeFieldListener);
            associateBox.addFocusListener(changeFieldListener);
            associateBox.addItemListener(ItemListenerAdapter.stateChanged(s ->
            {
                if (s && getSpectrumCheckBox().isSelected())
                {
                    JOptionPane
                            .showMessageDialog(
                                    this,
                                    "You cannot set the spectrum and associate for the same property.",
                                    "Spectrum & Associate",
                                    JOptionPane.WARNING_MESSAGE);
                    getSpectrumCheckBox().setSelected(false);
                    associateBox.setSelected(true);
                }
                // This runs on unchecking too, so clearing the box always disables the field.
                getAssociateField().setEnabled(s && associateBox.isEnabled());
            }));
        }
        return associateBox;
    }

    private JTextField getAssociateField()
    {
        if (associateField == null)
        {
            associateField = new ListenerTextField();
            Utilities.setFixedSize(associateField, new Dimension(50, 21));
        }
        return associateField;
    }

    /**
     * Bind works like Associate without the exclusion rule: the field is enabled only while the
     * box is checked and enabled, and its text is used only while the box is checked.
     */
    private JCheckBox getBindToBox()
    {
        if (bindToBox == null)
        {
            bindToBox = new JCheckBox("Bind To:");
            bindToBox
                    .setToolTipText("This keyword entry should be archived whenever the entered keyword is archived");
            bindToBox.addActionListener(changeFieldListener);
            bindToBox.addFocusListener(changeFieldListener);
            bindToBox.addItemListener(ItemListenerAdapter.stateChanged(s -> getBindToField().setEnabled(
                    s && bindToBox.isEnabled())));
        }
        return bindToBox;
    }

    private JTextField getBindToField()
    {
        if (bindToField == null)
        {
            bindToField = new ListenerTextField();
            Utilities.setFixedSize(bindToField, new Dimension(50, 21));
        }
        return bindToField;
    }

    /**
     * Lists the formats from ADMHelper. Changing the selection recomputes the remaining size,
     * since the size panel uses the selected format together with the stored capacity and format.
     */
    private JComboBox<TFormat> getDataFormatCombo()
    {
        if (dataFormatCombo == null)
        {
            dataFormatCombo = new JComboBox<TFormat>(
                    ADMHelper.getTineFormats());
            Utilities.setFixedSize(dataFormatCombo, new Dimension(50, 21));
            dataFormatCombo.setRenderer(new TooltipComboBoxRenderer());
            dataFormatCombo.addActionListener(changeFieldListener);
            dataFormatCombo.addFocusListener(changeFieldListener);
            // Item events fire for both the deselected and the newly selected item, so changeSize
            // can run twice for one change; each run reads the combo's current selection.
            dataFormatCombo.addItemListener(e -> changeSize(maxSize, maxFormat));
        }
        return dataFormatCombo;
    }

    private JTextField getDescriptionField()
    {
        if (descriptionField == null)
        {
            descriptionField = new ListenerTextField();
            Utilities.setFixedSize(descriptionField, new Dimension(140, 21));
        }
        return descriptionField;
    }

    private JTextField getKeywordField()
    {
        if (keywordField == null)
        {
            keywordField = new ListenerTextField();
            Utilities.setFixedSize(keywordField, new Dimension(65, 21));
        }
        return keywordField;
    }

    /**
     * Starts at "1". The DoubleFieldListener is added next to changeFieldListener, so the field
     * gets both the Apply check and the numeric listener.
     */
    private JTextField getMaxField()
    {
        if (maxField == null)
        {
            maxField = new ListenerTextField("1");
            Utilities.setFixedSize(maxField, new Dimension(25, 21));
            DoubleFieldListener listener = new DoubleFieldListener(maxField);
            maxField.addActionListener(listener);
            maxField.addFocusListener(listener);
        }
        return maxField;
    }

    /**
     * Starts at "0", the same default createStructureEntry uses for an empty min field.
     */
    private JTextField getMinField()
    {
        if (minField == null)
        {
            minField = new ListenerTextField("0");
            Utilities.setFixedSize(minField, new Dimension(25, 21));
            DoubleFieldListener listener = new DoubleFieldListener(minField);
            minField.addActionListener(listener);
            minField.addFocusListener(listener);
        }
        return minField;
    }

    private JTextField getOffsetField()
    {
        if (offsetField == null)
        {
            offsetField = new ListenerTextField("0");
            Utilities.setFixedSize(offsetField, new Dimension(30, 21));
            DoubleFieldListener listener = new DoubleFieldListener(offsetField);
            offsetField.addActionListener(listener);
            offsetField.addFocusListener(listener);
        }
        return offsetField;
    }

    private JComboBox<String> getPlotStyleCombo()
    {
        if (plotStyleCombo == null)
        {
            plotStyleCombo = new JComboBox<String>(
                    ADMHelper.getTineGraphTypes());
            Utilities.setFixedSize(plotStyleCombo, new Dimension(45, 21));
            plotStyleCombo.setRenderer(new TooltipComboBoxRenderer());
            plotStyleCombo.addActionListener(changeFieldListener);
            plotStyleCombo.addFocusListener(changeFieldListener);
        }
        return plotStyleCombo;
    }

    private JTextField getScaleField()
    {
        if (scaleField == null)
        {
            scaleField = new ListenerTextField("0");
            Utilities.setFixedSize(scaleField, new Dimension(30, 21));
            DoubleFieldListener listener = new DoubleFieldListener(scaleField);
            scaleField.addActionListener(listener);
            scaleField.addFocusListener(listener);
        }
        return scaleField;
    }

    /**
     * Starts at "1"; the IntegerFieldListener parses the text as an int on action and focus
     * events.
     */
    private JTextField getSizeField()
    {
        if (sizeField == null)
        {
            sizeField = new ListenerTextField("1");
            Utilities.setFixedSize(sizeField, new Dimension(25, 21));
            IntegerFieldListener listener = new IntegerFieldListener(sizeField);
            sizeField.addActionListener(listener);
            sizeField.addFocusListener(listener);
        }
        return sizeField;
    }

    /**
     * Editable, so a subsystem name that is not in the list can be typed in. The items come from
     * setSubsystems.
     */
    private JComboBox<String> getSubsystemCombo()
    {
        if (subsystemCombo == null)
        {
            subsystemCombo = new JComboBox<String>(new String[] { "ALL" });
            // Replacing the model discards the model created from the constructor array; the
            // content from here on is whatever setSubsystems puts in.
            subsystemCombo.setModel(new AcopComboBoxModel<String>(String.class));
            subsystemCombo.setEditable(true);
            Utilities.setFixedSize(subsystemCombo, new Dimension(100, 21));
            subsystemCombo.setRenderer(new TooltipComboBoxRenderer());
            subsystemCombo.addActionListener(changeFieldListener);
            subsystemCombo.addFocusListener(changeFieldListener);
        }
        return subsystemCombo;
    }

    private JTextField getAbsToleranceField()
    {
        if (absToleranceField == null)
        {
            absToleranceField = new ListenerTextField();
            Utilities.setFixedSize(absToleranceField, new Dimension(30, 21));
        }
        return absToleranceField;
    }

    /**
     * The PercentDocument gives this field a numeric value; createStructureEntry reads that value
     * from the document rather than parsing the text.
     */
    private JTextField getRelToleranceField()
    {
        if (relToleranceField == null)
        {
            relToleranceField = new ListenerTextField();
            relToleranceField.setDocument(new PercentDocument());
            Utilities.setFixedSize(relToleranceField, new Dimension(30, 21));
        }
        return relToleranceField;
    }

    private JTextField getUnitsField()
    {
        if (unitsField == null)
        {
            unitsField = new ListenerTextField();
            Utilities.setFixedSize(unitsField, new Dimension(40, 21));
        }
        return unitsField;
    }

    /**
     * A red reminder shown after the list changes and hidden when editing is re-enabled or the
     * list is reloaded.
     */
    private JLabel getApplyLabel()
    {
        if (applyLabel == null)
        {
            applyLabel = new JLabel(
                    "Do not forget to hit the apply/add button at the top!");
            applyLabel.setForeground(Color.RED);
        }
        return applyLabel;
    }

    /**
     * Writes the form into the selected entry in place, after the duplicate and content checks.
     * Starts disabled; changeFieldListener and setEnabledInternally enable it only when the form
     * differs from the loaded entry.
     */
    private JButton getApplyButton()
    {
        if (applyButton == null)
        {
            applyButton = new JButton("Apply");
            applyButton.setToolTipText("Apply Viewing Parameters Changes to Selected Entry");
            applyButton.setEnabled(false);
            applyButton.addActionListener(e ->
            {
                StructureEntry entry = getDataOutputList().getSelectedValue();
                if (entry != null)
                {
                    StructureEntry newEntry = createStructureEntry();
                    // equals compares whole entries, so a form that matches any listed entry,
                    // including an unchanged copy of the selected one, is rejected.
                    if (entryExists(newEntry))
                    {
                        JOptionPane
                                .showMessageDialog(
                                        this,
                                        "Such configuration already exists. Please, change it.",
                                        "Duplicate Configuration Error",
                                        JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    if (!contentOK(newEntry))
                        return;
                    // The entry is changed in place, so it keeps its list position and stays the
                    // same object as selectedEntry; later equals checks then see no pending
                    // change.
                    entry.setKeyword(newEntry.getKeyword());
                    entry.setFormat(newEntry.getFormat());
                    entry.setSize(newEntry.getSize());
                    entry.setUnits(newEntry.getUnits());
                    entry.setMaximum(newEntry.getMaximum());
                    entry.setMinimum(newEntry.getMinimum());
                    entry.setAbsTolerance(newEntry.getAbsTolerance());
                    entry.setRelTolerance(newEntry.getRelTolerance());
                    entry.setPlot(newEntry.getPlot());
                    entry.setScale(newEntry.getScale());
                    entry.setOffset(newEntry.getOffset());
                    entry.setComment(newEntry.getComment());
                    entry.setDevices(newEntry.getDevices());
                    entry.setBind(newEntry.getBind());
                    entry.setSubsystem(newEntry.getSubsystem());
                    getApplyButton().setEnabled(false);
                }
                // The model is not told about changes made inside an element, so the list is
                // repainted to show the new text.
                getDataOutputList().repaint();
                changeSize(maxSize, maxFormat);
                getApplyLabel().setVisible(true);
                // The old value is null because a snapshot taken before the change would hold the
                // same mutated objects and compare equal to the new list; property change support
                // does not fire when the old and new values are equal and non-null.
                firePropertyChange("structureList", null, getStructureEntries());
            });
        }
        return applyButton;
    }

    /**
     * Appends the form as a new entry after the same duplicate and content checks that Apply uses,
     * then updates the remaining size and fires a change with the list before and after.
     */
    private JButton getAddButton()
    {
        if (addButton == null)
        {
            addButton = new JButton("Add");
            addButton.setToolTipText("Add Viewing Parameters Entry");
            addButton.addActionListener(e ->
            {
                StructureEntry entry = createStructureEntry();
                if (entryExists(entry))
                {
                    JOptionPane
                            .showMessageDialog(
                                    this,
                                    "Such configuration already exists. Please, change it.",
                                    "Duplicate Configuration Error",
                                    JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (!contentOK(entry))
                    return;
                // The snapshot is taken before the add, so the old and new lists differ by one
                // element and the event fires.
                List<StructureEntry> oldValue = getStructureEntries();
                model.addElement(entry);
                changeSize(maxSize, maxFormat);
                getApplyLabel().setVisible(true);
                firePropertyChange("structureList", oldValue, getStructureEntries());
            });
        }
        return addButton;
    }

    /**
     * Checks a candidate entry before Add or Apply. Keyword, bind, associate/spectrum text and
     * description are each limited to 64 characters, and max must not be below min. The first
     * failing check shows a dialog and returns false.
     */
    private boolean contentOK(StructureEntry newEntry)
    {
        if (newEntry.getKeyword() != null && newEntry.getKeyword().length() > 64)
        {
            JOptionPane.showMessageDialog(this,
                    "Keyword cannot be longer than 64 characters.",
                    "Keyword Too Long",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (newEntry.getBind() != null && newEntry.getBind().length() > 64)
        {
            JOptionPane.showMessageDialog(this,
                    "Bind Field cannot be longer than 64 characters.",
                    "Bind Too Long",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (newEntry.getDevices() != null && newEntry.getDevices().length() > 64)
        {
            JOptionPane.showMessageDialog(this,
                    "Associate cannot be longer than 64 characters.",
                    "Associate Too Long",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        if (newEntry.getComment() != null && newEntry.getComment().length() > 64)
        {
            JOptionPane.showMessageDialog(this,
                    "Description cannot be longer than 64 characters.",
                    "Description Too Long",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Example: min 5, max 2 fails the check. Choosing Yes writes "50.0" into the max field for
        // a plottable format, or "5.0" otherwise. The method still returns false, so the user has
        // to press Add or Apply again.
        float max = newEntry.getMaximum();
        float min = newEntry.getMinimum();
        if (max < min)
        {
            int option = JOptionPane
                    .showConfirmDialog(
                            this,
                            "Minimum cannot be larger than maximum. Would you like to apply automatic correction?",
                            "Minimum Larger Than Maximum",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION)
            {
                if (TFormat.isPlotable(newEntry.getFormat().getValue()))
                    getMaxField().setText(String.valueOf(min * 10.0f));
                else
                    getMaxField().setText(String.valueOf(min));
            }
            return false;
        }
        return true;
    }

    /**
     * Linear scan using StructureEntry.equals; the cost grows with the list size.
     */
    private boolean entryExists(StructureEntry entry)
    {
        for (int i = 0; i < model.size(); ++i)
        {
            if (entry.equals(model.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Reads every form control into a new entry. An empty numeric field falls back to a default:
     * size 0, max 1, min 0, absolute tolerance 0, scale 1, offset 0. Text that is not a number
     * makes the parse throw NumberFormatException.
     */
    private StructureEntry createStructureEntry()
    {
        String keyword = getKeywordField().getText();
        TFormat format = (TFormat) getDataFormatCombo().getSelectedItem();
        int size = 0;
        if (!getSizeField().getText().isEmpty())
            size = Integer.parseInt(getSizeField().getText());
        String units = getUnitsField().getText();
        float maximum = 1;
        float minimum = 0;
        if (!getMaxField().getText().isEmpty())
            maximum = Float.parseFloat(getMaxField().getText());
        if (!getMinField().getText().isEmpty())
            minimum = Float.parseFloat(getMinField().getText());
        float absTolerance = 0;
        if (!getAbsToleranceField().getText().isEmpty())
        {
            absTolerance = Float
                    .parseFloat(getAbsToleranceField().getText());
        }
        // A null value from the percent document, such as an empty field, becomes a relative
        // tolerance of 0.
        Number n = ((PercentDocument) getRelToleranceField().getDocument()).getValue();
        float relTolerance = 0;
        if (n != null)
        {
            relTolerance = n.floatValue();
        }
        String plot = getPlotStyleCombo().getSelectedItem().toString();
        float scale = 1;
        if (!getScaleField().getText().isEmpty())
            scale = Float.parseFloat(getScaleField().getText());
        float offset = 0;
        if (!getOffsetField().getText().isEmpty())
            offset = Float.parseFloat(getOffsetField().getText());
        String comment = getDescriptionField().getText();
        String subsystem = null;
        if (getSubsystemCombo().getSelectedItem() != null)
        {
            subsystem = getSubsystemCombo().getSelectedItem().toString();
        }
        // A missing subsystem selection becomes "ALL", the same entry setSubsystems puts at the
        // head of the list.
        if (subsystem == null)
            subsystem = "ALL";
        // Associate wins if both boxes are checked. Spectrum values are packed as "[min:max
        // units]": min "1", max "10", units "Hz" give "[1:10 Hz]". With neither box checked the
        // text is empty. setStructureEntry parses the bracket form back.
        String devices;
        if(getAssociateBox().isSelected())
            devices = getAssociateField().getText();
        else if(getSpectrumCheckBox().isSelected())
            devices = "[" 
                    + getSpectrumMinField().getText().trim() + ":"
                    + getSpectrumMaxField().getText().trim() + " "
                    + getSpectrumUnitsField().getText().trim() + "]";
        else
            devices = "";
        // An unchecked Bind box stores an empty string, whatever the field holds.
        String bind;
        if (getBindToBox().isSelected())
            bind = getBindToField().getText();
        else
            bind = "";
        return new StructureEntry(keyword, format, size, units, maximum,
                minimum, absTolerance, relTolerance, plot, scale, offset,
                comment, devices, bind, subsystem);
    }

    /**
     * Removes the selected entry, recomputes the remaining size and fires the list change. Starts
     * disabled and is enabled only while something is selected in edit mode.
     */
    private JButton getRemoveButton()
    {
        if (removeButton == null)
        {
            removeButton = new JButton("Remove");
            removeButton.setToolTipText("Remove Selected Viewing Parameters Entry");
            removeButton.addActionListener(e ->
            {
                List<StructureEntry> oldValue = getStructureEntries();
                // Removing the selected row clears the selection, so the list listener disables
                // Apply.
                model.removeElement(getDataOutputList().getSelectedValue());
                changeSize(maxSize, maxFormat);
                firePropertyChange("structureList", oldValue, getStructureEntries());
                // selectedEntry is cleared only when the list becomes empty; otherwise it keeps
                // pointing at the removed entry until another row is loaded.
                if (model.size() == 0)
                    selectedEntry = null;
                getApplyLabel().setVisible(true);
            });
            removeButton.setEnabled(false);
        }
        return removeButton;
    }

    /**
     * With nothing selected, entering edit mode resets the form to defaults, with the keyword
     * built as prefix plus keyword, ready for a new entry. Both branches disable Remove first;
     * setEnabledInternally then re-enables it only if the panel is enabled and a row is selected.
     */
    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
        StructureEntry entry = getDataOutputList().getSelectedValue();
        // Leaving edit mode, or having a row selected, keeps the form contents as they are.
        if (entry == null && editMode)
        {
            getKeywordField().setText(prependKeyword + keyword);
            getDataFormatCombo().setSelectedIndex(0);
            getSizeField().setText(Integer.toString(0));
            getUnitsField().setText("");
            getMaxField().setText(Double.toString(0));
            getMinField().setText(Double.toString(0));
            getAbsToleranceField().setText(Double.toString(0));
            getRelToleranceField().setText(Double.toString(0));
            getPlotStyleCombo().setSelectedIndex(0);
            getOffsetField().setText(Integer.toString(0));
            getScaleField().setText(Double.toString(1));
            getDescriptionField().setText("");
            if (getSubsystemCombo().getItemCount() > 0)
                getSubsystemCombo().setSelectedIndex(0);
            getAssociateBox().setSelected(false);
            getAssociateField().setText("");
            getBindToBox().setSelected(false);
            getBindToField().setText("");
            getRemoveButton().setEnabled(false);
            getSpectrumCheckBox().setSelected(false);
            getSpectrumMaxField().setText(Double.toString(0));
            getSpectrumMinField().setText(Double.toString(0));
            getSpectrumUnitsField().setText("");
        } else
        {
            getRemoveButton().setEnabled(false);
        }
        setEnabledInternally(editMode && enabled);
    }

    /**
     * The enabled state the owner sets is combined with editMode before it reaches the child
     * controls.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // Returns at once when the value is unchanged, so the child controls are not recomputed.
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        super.setEnabled(enabled);
        setEnabledInternally(enabled && editMode);
    }

    /**
     * Sets every control from one flag, adding the conditions of each control: format also needs
     * formatEnabled, the associate and bind fields need their boxes checked, Add needs remaining
     * size, Remove needs a selection, and Apply needs a selection plus a form that differs from
     * the loaded entry.
     */
    private void setEnabledInternally(boolean enabled)
    {
        getDataFormatCombo().setEnabled(enabled && formatEnabled);
        Arrays.asList(
                getKeywordField(),
                getSizeField(),
                getUnitsField(),
                getMaxField(),
                getMinField(),
                getAbsToleranceField(),
                getRelToleranceField(),
                getPlotStyleCombo(),
                getOffsetField(),
                getScaleField(),
                getDescriptionField(),
                getSubsystemCombo(),
                getAssociateBox(),
                getBindToBox(),
                getSpectrumCheckBox(),
                getSizePanel()
                ).forEach(c -> c.setEnabled(enabled));
        // These text fields follow their checkboxes, so they are set after the boxes themselves
        // have been enabled or disabled.
        getAssociateField().setEnabled(enabled && getAssociateBox().isSelected());
        getBindToField().setEnabled(enabled && getBindToBox().isSelected());
        enabledDisableSpectrum();
        // Add is gated on the remaining size from the size panel as of the last changeSize call.
        getAddButton().setEnabled(enabled && getRemainingSize() > 0);
        getRemoveButton().setEnabled(enabled && getDataOutputList().getSelectedValue() != null);
        // Builds an entry from the form to compare with selectedEntry, so any non-numeric text in
        // a numeric field fails here as well.
        boolean b = false;
        if (selectedEntry != null)
            b = !selectedEntry.equals(createStructureEntry());
        getApplyButton().setEnabled(enabled && getDataOutputList().getSelectedValue() != null && b);
        getApplyLabel().setVisible(false);
    }

    /**
     * The spectrum min, max and units fields are editable only while the spectrum box is both
     * checked and enabled; checking the box alone is not enough when the panel is disabled.
     */
    private void enabledDisableSpectrum()
    {
        boolean enable = getSpectrumCheckBox().isSelected() && getSpectrumCheckBox().isEnabled();
        Arrays.asList(
                getSpectrumMaxField(),
                getSpectrumMinField(),
                getSpectrumUnitsField()
            ).forEach(c -> c.setEnabled(enable));
    }

    /**
     * Adds the new prefix in front of the keyword field's current text; setKeyword and setEditMode
     * later rebuild the text from the stored prefix and keyword.
     */
    public void setPrependKeyword(String prependKeyword)
    {
        this.prependKeyword = prependKeyword;
        getKeywordField().setText(prependKeyword + getKeywordField().getText());
    }

    /**
     * For server "SRV" and property "PROP" the keyword becomes "SRV.PROP"; with prefix "P_" the
     * field shows "P_SRV.PROP".
     */
    public void setKeyword(String deviceServer, String deviceProperty)
    {
        keyword = deviceServer + "." + deviceProperty;
        getKeywordField().setText(prependKeyword + keyword);
    }

    /**
     * Ignored while an entry is loaded, so an incoming default cannot overwrite the format of an
     * existing entry.
     */
    public void setFormat(TFormat format)
    {
        // selectedEntry stays set after a selection is cleared, until Remove empties the list or
        // removeStructureEntries runs.
        if (selectedEntry != null)
            return;
        getDataFormatCombo().setSelectedItem(format);
        getDataFormatCombo().validate();
        getDataFormatCombo().repaint();
    }

    /**
     * Package-private switch that can lock the format combo; the combo is enabled only when this
     * flag, edit mode and the panel's own state all allow it.
     */
    void setFormatEnabled(boolean formatEnabled)
    {
        this.formatEnabled = formatEnabled;
        getDataFormatCombo().setEnabled(formatEnabled && editMode && isEnabled());
    }

    /**
     * Like setFormat, the size is only filled in when no entry is loaded.
     */
    public void setDataSize(int size)
    {
        if (selectedEntry != null)
            return;
        getSizeField().setText(String.valueOf(size));
    }

    /**
     * Defaults taken from the property description; a selected row blocks them so that the row's
     * values stay in the form.
     */
    public void setPropertyValues(String units, float max, float min,
            String description)
    {
        // This check looks at the list's current selection, whereas setFormat and setDataSize
        // check selectedEntry.
        if (getDataOutputList().getSelectedValue() != null)
            return;
        getUnitsField().setText(units);
        getMaxField().setText(String.valueOf(max));
        getMinField().setText(String.valueOf(min));
        getDescriptionField().setText(description);
    }

    /**
     * Replaces all entries and loads one into the form. The list is cleared first, so the selected
     * index is -1 (nothing) or 0 and a non-empty input selects and loads the first entry. Setting
     * index 0 may already load that entry through the selection listener; the explicit call then
     * returns at once on the identity check. The reminder label is hidden because the list now
     * matches its source.
     */
    public void setStructureEntries(StructureEntry[] entries)
    {
        removeStructureEntries();
        for (StructureEntry item : entries)
            model.addElement(item);
        // An empty input falls through to the else branch, which loads whatever is selected, or
        // null when nothing is.
        if (model.size() > 0 && getDataOutputList().getSelectedIndex() <= 0)
        {
            getDataOutputList().setSelectedIndex(0);
            setStructureEntry(model.get(0));
        } else
        {
            Object o = getDataOutputList().getSelectedValue();
            setStructureEntry((StructureEntry) o);
        }
        getApplyLabel().setVisible(false);
    }

    /**
     * Clears selectedEntry before emptying the model. The null branch of setStructureEntry resets
     * only the remove button and the associate, bind and spectrum controls; the other fields keep
     * their text.
     */
    public void removeStructureEntries()
    {
        setStructureEntry(null);
        model.removeAllElements();
    }

    /**
     * Copies the model into an array and wraps it in a fixed-size list. Later changes to the model
     * do not change this list, but its elements are the same objects the model holds.
     */
    public List<StructureEntry> getStructureEntries()
    {
        StructureEntry[] entries = new StructureEntry[model.getSize()];
        model.copyInto(entries);
        return Arrays.asList(entries);
    }

    /**
     * Writes an entry into every form control, or with null resets the associate, bind and
     * spectrum parts. Loading the same object again does nothing, because of the identity check.
     */
    private void setStructureEntry(StructureEntry entry)
    {
        if (selectedEntry == entry)
            return;
        selectedEntry = entry;
        if (entry != null)
        {
            // While setting is true, every listener call from these writes makes
            // changeFieldListener compute "no change"; Apply is disabled once more at the end.
            setting = true;
            getKeywordField().setText(entry.getKeyword());
            getDataFormatCombo().setSelectedItem(entry.getFormat());
            getSizeField().setText(String.valueOf(entry.getSize()));
            getUnitsField().setText(entry.getUnits());
            getMaxField().setText(String.valueOf(entry.getMaximum()));
            getMinField().setText(String.valueOf(entry.getMinimum()));
            getAbsToleranceField().setText(String.valueOf(entry.getAbsTolerance()));
            getRelToleranceField().setText(String.valueOf(entry.getRelTolerance()));
            getPlotStyleCombo().setSelectedItem(entry.getPlot());
            getOffsetField().setText(String.valueOf(entry.getOffset()));
            getScaleField().setText(String.valueOf(entry.getScale()));
            getDescriptionField().setText(entry.getComment());
            getSubsystemCombo().setSelectedItem(entry.getSubsystem());
            String s = entry.getDevices();
            // Devices text that starts with "[" is the spectrum form built by
            // createStructureEntry. For "[1:10 Hz]" min is "1" (up to the first colon), max is
            // "10" (from the colon to the first space) and units is "Hz" (from that space to the
            // last character).
            if (s != null && s.startsWith("[")) /* spectrum */
            {
                // Associate is unchecked before Spectrum is checked, so the mutual-exclusion
                // warning in the spectrum box listener does not fire while loading.
                getAssociateBox().setSelected(false);
                getSpectrumCheckBox().setSelected(true);
                getSpectrumMinField().setText(s.substring(1, s.indexOf(':')));
                getSpectrumMaxField().setText(s.substring(s.indexOf(':') + 1, s.indexOf(' ')));
                getSpectrumUnitsField().setText(s.substring(s.indexOf(' ') + 1, s.length() - 1));
            } else
            {
                // Likewise, Spectrum is cleared before Associate may be checked. Associate counts
                // as set only when the devices text is non-blank.
                getSpectrumCheckBox().setSelected(false);
                getAssociateField().setText(s);
                getAssociateBox().setSelected(s != null && s.trim().length() > 0);
            }
            getBindToField().setText(entry.getBind());
            getBindToBox().setSelected(entry.getBind() != null && entry.getBind().length() > 0);
            getRemoveButton().setEnabled(isEnabled() && editMode);
            setting = false;
        } else
        {
            // With no entry, Remove has nothing to act on.
            getRemoveButton().setEnabled(false);
            getAssociateBox().setSelected(false);
            getAssociateField().setText("");
            getBindToBox().setSelected(false);
            getBindToField().setText("");
            getSpectrumCheckBox().setSelected(false);
            getSpectrumMaxField().setText("");
            getSpectrumMinField().setText("");
            getSpectrumUnitsField().setText("");
        }
        // Right after a load the form equals the loaded entry, so there is nothing to apply yet.
        getApplyButton().setEnabled(false);
    }

    /**
     * Stores the capacity and format and asks the size panel to recompute what is left for the
     * selected format, given the current entries. Add is enabled only when something remains and
     * editing is allowed.
     */
    public void changeSize(int max, TFormat format)
    {
        maxSize = max;
        maxFormat = format;
        getSizePanel().setRemaining(
                maxSize,
                format,
                (TFormat) getDataFormatCombo().getSelectedItem(),
                getStructureEntries());
        getAddButton().setEnabled(getRemainingSize() > 0 && editMode && enabled);
    }

    /**
     * Returns the value the size panel computed during the last changeSize or setEnabledInternally
     * call.
     */
    public int getRemainingSize()
    {
        return getSizePanel().getRemaining();
    }

    /**
     * Reads the list's live selection, which can be null while selectedEntry still holds the last
     * loaded entry.
     */
    public StructureEntry getSelectedEntry()
    {
        return getDataOutputList().getSelectedValue();
    }

    /**
     * Fills the subsystem combo with sorted names and makes sure "ALL" is present. The loaded
     * entry's subsystem is selected again afterwards, because replacing the elements drops the
     * selection.
     */
    public void setSubsystems(String[] subsystems)
    {
        if (subsystems == null)
            subsystems = new String[0];
        // Sorts the caller's array in place.
        Arrays.sort(subsystems);
        @SuppressWarnings("unchecked")
        AcopComboBoxModel<String> model = (AcopComboBoxModel<String>) getSubsystemCombo().getModel();
        // For {"RF","MAG"} the result is {"ALL","MAG","RF"}; an input that already contains "ALL"
        // keeps it at its sorted position.
        if (!Arrays.asList(subsystems).contains("ALL"))
        {
            String[] s = new String[subsystems.length + 1];
            s[0] = "ALL";
            System.arraycopy(subsystems, 0, s, 1, subsystems.length);
            subsystems = s;
        }
        model.setElements(subsystems);
        // The local model shadows the list model field; only the combo's model is changed here.
        if (selectedEntry != null)
            getSubsystemCombo().setSelectedItem(selectedEntry.getSubsystem());
    }
}
