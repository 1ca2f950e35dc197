/*
 * A Swing panel for building and editing a list of structure entries, each made of a keyword, data
 * format, size, units, limits, plot settings, a subsystem and optional associate and bind-to
 * values. Users pick an entry in the list to load its values into the editing fields, or fill the
 * fields and press Add; Add and Remove update the list model, recompute the remaining size through
 * the size panel and fire a "STRUCTURE_LIST" event on the shared event source. The list, size
 * panel and configuration panel are usable only while both edit mode and the panel's own enabled
 * flag are true. Callers fill the panel from outside through setKeyword, setPrependKeyword,
 * setFormat, setPropertyValues and addStructureEntries, and read the result back with
 * getStructureEntries and getRemainingSize.
 */
package de.pellerio.tine.apps.adm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DataOutputPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Backing model of the entry list, created together with the list in getDataOutputList; every
	 * add, remove and snapshot in this class goes through it, so it is null until initialize has
	 * run.
	 */
	private DefaultListModel model;
	private JList dataOutputList;
	private JTextField keywordField;
	private JComboBox dataFormatCombo;
	private JTextField sizeField;
	private JTextField unitsField;
	private JTextField maxField;
	private JTextField minField;
	private JTextField toleranceField;
	private JComboBox plotStyleCombo;
	private JTextField offsetField;
	private JTextField scaleField;
	private JTextField descriptionField;
	private JComboBox subsystemCombo;
	private JCheckBox associateBox;
	private JTextField associateField;
	private JCheckBox bindToBox;
	private JTextField bindToField;
	private JButton addButton;
	private JButton removeButton;
	/**
	 * Package-visible and read directly by setEditMode, which relies on the constructor having
	 * built it through getSizePanel.
	 */
	DataSizePanel sizePanel;
	private JPanel configurationPanel;
	private JPanel associateBindPanel;
	private JPanel buttonPanel;
	/**
	 * Defaults to an empty string so that concatenating it in front of the keyword changes nothing
	 * until setPrependKeyword is called.
	 */
	private String prependKeyword = "";
	/**
	 * Holds "server.property" as built by setKeyword, without the prefix; setEditMode rebuilds the
	 * keyword field from prependKeyword plus this value.
	 */
	private String keyword;
	private DEEventSource eventSource;
	/**
	 * Last maximum passed to changeSize, kept so that Add and Remove can recompute the remaining
	 * size against the same limit.
	 */
	private String maxSize;
	private boolean editMode;
	/**
	 * Starts true, and setEnabled compares against it to skip redundant updates; combined with
	 * editMode it decides whether the list and editing panels are active.
	 */
	private boolean enabled = true;

	/**
	 * Rejects non-integer text in the size, offset and scale fields: on every action or focus
	 * event from the field it tries to parse the text and, if that fails, puts back the text saved
	 * by the base listener.
	 */
	private class IntegerFieldListener extends FieldListener {
		public IntegerFieldListener(JTextField field) {
			super(field);
		}

		/**
		 * Only the parse result matters; the parsed value is discarded. For example "12" is kept,
		 * while "12.5" or "abc" throws and the field reverts.
		 */
		protected void action() {
			try {
				Integer.parseInt(textField.getText());
			} catch (NumberFormatException exception) {
				textField.setText(initialText);
			}
		}
	}

	/**
	 * Same check as the integer listener but with Double.parseDouble, used for the max and min
	 * fields, so text such as "1e3" or "0.5" is accepted and "abc" reverts.
	 */
	private class DoubleFieldListener extends FieldListener {
		public DoubleFieldListener(JTextField field) {
			super(field);
		}

		protected void action() {
			try {
				Double.parseDouble(textField.getText());
			} catch (NumberFormatException exception) {
				textField.setText(initialText);
			}
		}
	}

	/**
	 * Renders list cells as usual and sets each cell's tooltip to its own text, so entries that
	 * are too long for the narrow list can still be read in full.
	 */
	private class TooltipListCellRenderer extends DefaultListCellRenderer.UIResource {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (c instanceof JComponent)
				((JComponent) c).setToolTipText(getText());
			return c;
		}
	}

	/**
	 * Loads the selected entry into the editing fields whenever the list selection settles.
	 */
	private class DataListListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Skips the intermediate events fired while the user is still dragging the selection,
			// so the fields are filled once per final choice.
			if (e.getValueIsAdjusting())
				return;
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			// An empty selection, for example after Remove or removeAllElements, leaves the fields
			// as they are; with single selection mode the minimum index is the one selected row.
			if (!lsm.isSelectionEmpty()) {
				StructureEntry entry = (StructureEntry) model.getElementAt(lsm.getMinSelectionIndex());
				setStructureEntry(entry);
			}
		}
	}

	/**
	 * The event source is stored before initialize, since the Add and Remove handlers fire events
	 * through it.
	 */
	public DataOutputPanel(DEEventSource eventSource) {
		this.eventSource = eventSource;
		initialize();
	}

	/**
	 * Builds three stacked areas: the scrolling list at the top takes all extra height (weighty
	 * 1.0), followed by the size panel and a fixed 300x110 configuration panel that only stretch
	 * horizontally.
	 */
	private void initialize() {
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		setBorder(new TitledBorder("Data Output List"));
		JScrollPane scrollPane = new JScrollPane(getDataOutputList());
		this.configurationPanel = new JPanel();
		configurationPanel.setLayout(new GridBagLayout());
		configurationPanel.setMaximumSize(new Dimension(300, 110));
		configurationPanel.setMinimumSize(new Dimension(300, 110));
		configurationPanel.setPreferredSize(new Dimension(300, 110));
		// Labels go in row 0 and their editors in row 1 of the same column, so each label sits
		// above its field; the keyword spans two columns (0 and 1), the other eight fields take
		// one each up to column 8.
		configurationPanel.add(new JLabel("Keyword"), new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getKeywordField(), new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Data Format"), new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getDataFormatCombo(), new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Size"), new GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getSizeField(), new GridBagConstraints(3, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Units"), new GridBagConstraints(4, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getUnitsField(), new GridBagConstraints(4, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Max"), new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getMaxField(), new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Min"), new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 
				1, 1), 0, 0));
		configurationPanel.add(getMinField(), new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Tolerance"), new GridBagConstraints(7, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getToleranceField(), new GridBagConstraints(7, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Plot Style"), new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getPlotStyleCombo(), new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		// Second block of the grid: labels in row 2 and editors in row 3; offset and scale take
		// columns 0 and 1, description spans columns 2 to 5 and subsystem spans columns 6 to 8.
		configurationPanel.add(new JLabel("Offset"), new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getOffsetField(), new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Scale"), new GridBagConstraints(1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getScaleField(), new GridBagConstraints(1, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Description"), new GridBagConstraints(2, 2, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getDescriptionField(), new GridBagConstraints(2, 3, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(new JLabel("Subsystem"), new GridBagConstraints(6, 2, 3, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		configurationPanel.add(getSubsystemCombo(), new GridBagConstraints(6, 3, 3, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 
				1), 0, 0));
		// Associate and bind-to checkboxes sit beside their text fields in one row; only the
		// fields grow horizontally, the checkboxes keep their natural size at the start of their
		// cells.
		associateBindPanel = new JPanel();
		associateBindPanel.setLayout(new GridBagLayout());
		associateBindPanel.add(getAssociateBox(), new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.LINE_START, 
				GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		associateBindPanel.add(getAssociateField(), new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		associateBindPanel.add(getBindToBox(), new GridBagConstraints(2, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.LINE_START, 
				GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		associateBindPanel.add(getBindToField(), new GridBagConstraints(3, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		buttonPanel.add(getAddButton(), new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 1), 0, 0));
		buttonPanel.add(getRemoveButton(), new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 1, 0, 1), 0, 0));
		// Row 4 splits into the associate/bind area under columns 0 to 5 and the Add/Remove
		// buttons under columns 6 to 8, matching the width of the subsystem field above.
		configurationPanel.add(this.associateBindPanel, new GridBagConstraints(0, 4, 6, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		configurationPanel.add(this.buttonPanel, new GridBagConstraints(6, 4, 3, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
		add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(getSizePanel(), new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		add(this.configurationPanel, new GridBagConstraints(0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
	}

	/**
	 * Creates the model and list together on first use and reuses them afterwards, so the model
	 * field is set as soon as initialize places the list.
	 */
	private JList getDataOutputList() {
		if (this.dataOutputList == null) {
			this.model = new DefaultListModel();
			this.dataOutputList = new JList(this.model);
			// Mode 0 is ListSelectionModel.SINGLE_SELECTION, which is why the selection listener
			// and Remove handle only one entry.
			this.dataOutputList.setSelectionMode(0);
			this.dataOutputList.setCellRenderer(new TooltipListCellRenderer());
			this.dataOutputList.getSelectionModel().addListSelectionListener(new DataListListener());
		}
		return this.dataOutputList;
	}

	private DataSizePanel getSizePanel() {
		if (this.sizePanel == null)
			this.sizePanel = new DataSizePanel();
		return this.sizePanel;
	}

	private JCheckBox getAssociateBox() {
		if (this.associateBox == null)
			this.associateBox = new JCheckBox("Associate:");
		return this.associateBox;
	}

	private JTextField getAssociateField() {
		if (this.associateField == null) {
			this.associateField = new JTextField();
			this.associateField.setMinimumSize(new Dimension(50, 21));
			this.associateField.setMaximumSize(new Dimension(50, 21));
			this.associateField.setPreferredSize(new Dimension(50, 21));
		}
		return this.associateField;
	}

	private JCheckBox getBindToBox() {
		if (this.bindToBox == null)
			this.bindToBox = new JCheckBox("Bind To:");
		return this.bindToBox;
	}

	private JTextField getBindToField() {
		if (this.bindToField == null) {
			this.bindToField = new JTextField();
			this.bindToField.setMinimumSize(new Dimension(50, 21));
			this.bindToField.setMaximumSize(new Dimension(50, 21));
			this.bindToField.setPreferredSize(new Dimension(50, 21));
		}
		return this.bindToField;
	}

	private JComboBox getDataFormatCombo() {
		if (this.dataFormatCombo == null) {
			// The available formats come from the helper singleton; setEditMode later selects
			// index 0 of this list as the default.
			this.dataFormatCombo = new JComboBox(ADMHelper.getInstance().loadTineFormats());
			this.dataFormatCombo.setMaximumSize(new Dimension(50, 21));
			this.dataFormatCombo.setMinimumSize(new Dimension(50, 21));
			this.dataFormatCombo.setPreferredSize(new Dimension(50, 21));
			this.dataFormatCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return this.dataFormatCombo;
	}

	private JTextField getDescriptionField() {
		if (this.descriptionField == null) {
			this.descriptionField = new JTextField();
			this.descriptionField.setMaximumSize(new Dimension(140, 21));
			this.descriptionField.setMinimumSize(new Dimension(140, 21));
			this.descriptionField.setPreferredSize(new Dimension(140, 21));
		}
		return this.descriptionField;
	}

	private JTextField getKeywordField() {
		if (this.keywordField == null) {
			this.keywordField = new JTextField();
			this.keywordField.setMaximumSize(new Dimension(65, 21));
			this.keywordField.setMinimumSize(new Dimension(65, 21));
			this.keywordField.setPreferredSize(new Dimension(65, 21));
		}
		return this.keywordField;
	}

	private JTextField getMaxField() {
		if (this.maxField == null) {
			this.maxField = new JTextField();
			this.maxField.setMaximumSize(new Dimension(25, 21));
			this.maxField.setMinimumSize(new Dimension(25, 21));
			this.maxField.setPreferredSize(new Dimension(25, 21));
			// One listener object is registered both for Enter (action) and for focus events, so
			// the value is checked whether the user confirms or tabs away.
			DoubleFieldListener listener = new DoubleFieldListener(this.maxField);
			this.maxField.addActionListener(listener);
			this.maxField.addFocusListener(listener);
		}
		return this.maxField;
	}

	private JTextField getMinField() {
		if (this.minField == null) {
			this.minField = new JTextField();
			this.minField.setMaximumSize(new Dimension(25, 21));
			this.minField.setMinimumSize(new Dimension(25, 21));
			this.minField.setPreferredSize(new Dimension(25, 21));
			DoubleFieldListener listener = new DoubleFieldListener(this.minField);
			this.minField.addActionListener(listener);
			this.minField.addFocusListener(listener);
		}
		return this.minField;
	}

	private JTextField getOffsetField() {
		if (this.offsetField == null) {
			this.offsetField = new JTextField();
			this.offsetField.setMaximumSize(new Dimension(30, 21));
			this.offsetField.setMinimumSize(new Dimension(30, 21));
			this.offsetField.setPreferredSize(new Dimension(30, 21));
			IntegerFieldListener listener = new IntegerFieldListener(this.offsetField);
			this.offsetField.addActionListener(listener);
			this.offsetField.addFocusListener(listener);
		}
		return this.offsetField;
	}

	private JComboBox getPlotStyleCombo() {
		if (this.plotStyleCombo == null) {
			// The plot style choices are loaded from the helper singleton; index 0 is the default
			// chosen by setEditMode.
			this.plotStyleCombo = new JComboBox(ADMHelper.getInstance().loadTineGraphTypes());
			this.plotStyleCombo.setMaximumSize(new Dimension(45, 21));
			this.plotStyleCombo.setMinimumSize(new Dimension(45, 21));
			this.plotStyleCombo.setPreferredSize(new Dimension(45, 21));
			this.plotStyleCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return this.plotStyleCombo;
	}

	private JTextField getScaleField() {
		if (this.scaleField == null) {
			this.scaleField = new JTextField();
			this.scaleField.setMaximumSize(new Dimension(30, 21));
			this.scaleField.setMinimumSize(new Dimension(30, 21));
			this.scaleField.setPreferredSize(new Dimension(30, 21));
			IntegerFieldListener listener = new IntegerFieldListener(this.scaleField);
			this.scaleField.addActionListener(listener);
			this.scaleField.addFocusListener(listener);
		}
		return this.scaleField;
	}

	private JTextField getSizeField() {
		if (this.sizeField == null) {
			this.sizeField = new JTextField();
			this.sizeField.setMaximumSize(new Dimension(25, 21));
			this.sizeField.setMinimumSize(new Dimension(25, 21));
			this.sizeField.setPreferredSize(new Dimension(25, 21));
			IntegerFieldListener listener = new IntegerFieldListener(this.sizeField);
			this.sizeField.addActionListener(listener);
			this.sizeField.addFocusListener(listener);
		}
		return this.sizeField;
	}

	private JComboBox getSubsystemCombo() {
		if (this.subsystemCombo == null) {
			// Shows only the keys of SUB_SYSTEM, in insertion order, so "ALL" is the first item;
			// the combo is editable, so a subsystem loaded from an entry that is not in the list
			// is still shown.
			this.subsystemCombo = new JComboBox(SUB_SYSTEM.keySet().toArray(new String[0]));
			this.subsystemCombo.setEditable(true);
			this.subsystemCombo.setMaximumSize(new Dimension(100, 21));
			this.subsystemCombo.setMinimumSize(new Dimension(100, 21));
			this.subsystemCombo.setPreferredSize(new Dimension(100, 21));
			this.subsystemCombo.setRenderer(new TooltipComboBoxRenderer());
		}
		return this.subsystemCombo;
	}

	private JTextField getToleranceField() {
		if (this.toleranceField == null) {
			this.toleranceField = new JTextField();
			this.toleranceField.setMaximumSize(new Dimension(30, 21));
			this.toleranceField.setMinimumSize(new Dimension(30, 21));
			this.toleranceField.setPreferredSize(new Dimension(30, 21));
		}
		return this.toleranceField;
	}

	private JTextField getUnitsField() {
		if (this.unitsField == null) {
			this.unitsField = new JTextField();
			this.unitsField.setMaximumSize(new Dimension(40, 21));
			this.unitsField.setMinimumSize(new Dimension(40, 21));
			this.unitsField.setPreferredSize(new Dimension(40, 21));
		}
		return this.unitsField;
	}

	private JButton getAddButton() {
		if (this.addButton == null) {
			this.addButton = new JButton("Add");
			this.addButton.setMaximumSize(new Dimension(50, 25));
			this.addButton.setMinimumSize(new Dimension(50, 25));
			this.addButton.setPreferredSize(new Dimension(50, 25));
			// Builds a new entry from the current field values and appends it to the end of the
			// list.
			this.addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String keyword = DataOutputPanel.this.getKeywordField().getText();
					String format = DataOutputPanel.this.getDataFormatCombo().getSelectedItem().toString();
					String size = DataOutputPanel.this.getSizeField().getText();
					String units = DataOutputPanel.this.getUnitsField().getText();
					String maximum = DataOutputPanel.this.getMaxField().getText();
					String minimum = DataOutputPanel.this.getMinField().getText();
					String tolerance = DataOutputPanel.this.getToleranceField().getText();
					String plot = DataOutputPanel.this.getPlotStyleCombo().getSelectedItem().toString();
					String scale = DataOutputPanel.this.getScaleField().getText();
					String offset = DataOutputPanel.this.getOffsetField().getText();
					String comment = DataOutputPanel.this.getDescriptionField().getText();
					String subsystem = DataOutputPanel.this.getSubsystemCombo().getSelectedItem().toString();
					
					String devices;
					// The associate and bind-to texts are stored only when their checkboxes are
					// ticked; otherwise an empty string is saved, whatever the field holds.
					if (DataOutputPanel.this.getAssociateBox().isSelected())
						devices = DataOutputPanel.this.getAssociateField().getText();
					else
						devices = "";
					String bind;
					if (DataOutputPanel.this.getBindToBox().isSelected())
						bind = DataOutputPanel.this.getBindToField().getText();
					else bind = "";
					
					// The keyword is taken as shown in the field, including any prefix that
					// setKeyword or setPrependKeyword put there.
					model.addElement(new StructureEntry(keyword, format, size, units, maximum, minimum, 
							tolerance, plot, scale, offset, comment, devices, bind, subsystem, null));
					// Recomputes the remaining size with the limit from the last changeSize call;
					// the event fired afterwards uses this anonymous listener, not the panel, as
					// its source.
					changeSize(maxSize);
					eventSource.fireDEEvent(this, "STRUCTURE_LIST");
				}
			});
		}
		return this.addButton;
	}

	private JButton getRemoveButton() {
		if (this.removeButton == null) {
			this.removeButton = new JButton("Remove");
			this.removeButton.setMaximumSize(new Dimension(50, 25));
			this.removeButton.setMinimumSize(new Dimension(50, 25));
			this.removeButton.setPreferredSize(new Dimension(50, 25));
			this.removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Removes the selected entry; with nothing selected, getSelectedValue gives
					// null and DefaultListModel.removeElement finds no match and leaves the list
					// unchanged, yet the size update and event still follow.
					model.removeElement(getDataOutputList().getSelectedValue());
					changeSize(maxSize);
					eventSource.fireDEEvent(this, "STRUCTURE_LIST");
				}
			});
		}
		return this.removeButton;
	}

	/**
	 * Entering edit mode resets every editing field to defaults: size 0, max, min and tolerance
	 * "0.0", offset 0, scale 1, the first item of each combo and both checkboxes cleared; leaving
	 * edit mode keeps the field contents.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		if (editMode) {
			getKeywordField().setText(prependKeyword + keyword);
			getDataFormatCombo().setSelectedIndex(0);
			getSizeField().setText(Integer.toString(0));
			getUnitsField().setText("");
			getMaxField().setText(Double.toString(0.0D));
			getMinField().setText(Double.toString(0.0D));
			getToleranceField().setText(Double.toString(0.0D));
			getPlotStyleCombo().setSelectedIndex(0);
			getOffsetField().setText(Integer.toString(0));
			// Scale defaults to 1 while offset defaults to 0.
			getScaleField().setText(Integer.toString(1));
			getDescriptionField().setText("");
			getSubsystemCombo().setSelectedIndex(0);
			getAssociateBox().setSelected(false);
			getAssociateField().setText("");
			getBindToBox().setSelected(false);
			getBindToField().setText("");
		}
		// The list and both editing panels follow editMode AND enabled, so for example edit mode
		// on a disabled panel still hides the size and configuration panels.
		getDataOutputList().setEnabled(editMode && enabled);
		sizePanel.setVisible(editMode && enabled);
		configurationPanel.setVisible(editMode && enabled);
	}

	/**
	 * Disables or enables every editor, the buttons and the size panel; it does not change
	 * visibility, which only setEditMode updates.
	 */
	public void setEnabled(boolean enabled) {
		// Calls with the current value return at once, so repeated calls cost nothing.
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		super.setEnabled(enabled);
		getKeywordField().setEnabled(enabled);
		getDataFormatCombo().setEnabled(enabled);
		getSizeField().setEnabled(enabled);
		getUnitsField().setEnabled(enabled);
		getMaxField().setEnabled(enabled);
		getMinField().setEnabled(enabled);
		getToleranceField().setEnabled(enabled);
		getPlotStyleCombo().setEnabled(enabled);
		getOffsetField().setEnabled(enabled);
		getScaleField().setEnabled(enabled);
		getDescriptionField().setEnabled(enabled);
		getSubsystemCombo().setEnabled(enabled);
		getAssociateBox().setEnabled(enabled);
		getAssociateField().setEnabled(enabled);
		getBindToBox().setEnabled(enabled);
		getBindToField().setEnabled(enabled);
		// Uses the same rule as setEditMode, so disabling the panel disables the list even in edit
		// mode.
		getDataOutputList().setEnabled(editMode && enabled);
		getAddButton().setEnabled(enabled);
		getRemoveButton().setEnabled(enabled);
		getSizePanel().setEnabled(enabled);
	}

	/**
	 * Puts the new prefix in front of whatever the keyword field shows now; for example prefix
	 * "X/" and text "SRV.PROP" give "X/SRV.PROP".
	 */
	public void setPrependKeyword(String prependKeyword) {
		this.prependKeyword = prependKeyword;
		this.getKeywordField().setText(prependKeyword + getKeywordField().getText());
	}

	/**
	 * Joins server and property with a dot, e.g. "SRV" and "PROP" become keyword "SRV.PROP", and
	 * shows it after the current prefix; String.valueOf turns a null server into "null".
	 */
	public void setKeyword(String deviceServer, String deviceProperty) {
		keyword = new StringBuilder(String.valueOf(deviceServer)).append(".").append(deviceProperty).toString();
		this.getKeywordField().setText(prependKeyword + keyword);
	}

	/**
	 * The format combo is not editable, so a format that is not among the loaded items leaves the
	 * current selection unchanged.
	 */
	public void setFormat(String format) {
		this.getDataFormatCombo().setSelectedItem(format);
	}

	/**
	 * Fills only units, max, min and description, leaving the other fields as they are.
	 */
	public void setPropertyValues(String units, String max, String min, String description) {
		getUnitsField().setText(units);
		getMaxField().setText(max);
		getMinField().setText(min);
		getDescriptionField().setText(description);
	}

	/**
	 * Appends in array order without clearing the list or removing duplicates; unlike Add, it
	 * neither recomputes the size nor fires an event.
	 */
	public void addStructureEntries(StructureEntry[] entries) {
		for (StructureEntry item : entries)
			this.model.addElement(item);
	}

	public void removeStructureEntries() {
		model.removeAllElements();
	}

	/**
	 * Returns a snapshot in list order; the new ArrayList is separate from the model, so changing
	 * it does not change the list shown.
	 */
	public ArrayList<StructureEntry> getStructureEntries() {
		StructureEntry[] entries = new StructureEntry[model.getSize()];
		model.copyInto(entries);
		return new ArrayList(Arrays.asList(entries));
	}

	/**
	 * Fills the fields from a selected entry; the associate and bind checkboxes keep their state,
	 * so their texts are shown but count on Add only if the boxes are ticked.
	 */
	private void setStructureEntry(StructureEntry entry) {
		if (entry != null) {
			// The stored keyword gets the current prefix in front of it for display.
			this.getKeywordField().setText(prependKeyword + entry.getKeyword());
			this.getDataFormatCombo().setSelectedItem(entry.getFormat());
			this.getSizeField().setText(entry.getSize());
			this.getUnitsField().setText(entry.getUnits());
			this.getMaxField().setText(entry.getMaximum());
			this.getMinField().setText(entry.getMinimum());
			this.getToleranceField().setText(entry.getTolerance());
			this.getPlotStyleCombo().setSelectedItem(entry.getPlot());
			this.getOffsetField().setText(entry.getOffset());
			this.getScaleField().setText(entry.getScale());
			this.getDescriptionField().setText(entry.getComment());
			this.getSubsystemCombo().setSelectedItem(entry.getSubsystem());
			this.getAssociateField().setText(entry.getDevices());
			this.getBindToField().setText(entry.getBind());
		}
	}

	/**
	 * Remembers the limit for later Add and Remove calls and hands it, with a snapshot of all
	 * entries, to the size panel, which computes the remaining size.
	 */
	public void changeSize(String max) {
		maxSize = max;
		getSizePanel().setRemaining(maxSize, getStructureEntries());
	}

	/**
	 * Returns the value last computed by the size panel, so it reflects the entries as of the most
	 * recent changeSize call.
	 */
	public int getRemainingSize() {
		return getSizePanel().getRemaining();
	}

	/**
	 * Maps subsystem display names to their short codes; the LinkedHashMap copy keeps the
	 * insertion order from getSubSystemStrings, which sets the order of the subsystem combo.
	 */
	public static final Map<String, String> SUB_SYSTEM = new LinkedHashMap<String, String>(getSubSystemStrings());

	/**
	 * Builds the name-to-code table in display order with "ALL" first, so setEditMode's index 0
	 * selects "ALL".
	 */
	private static final Map<String, String> getSubSystemStrings() {
		Map<String, String> subSystems = new LinkedHashMap<String, String>();
		subSystems.put("ALL", "ALL");
		subSystems.put("Diagnostics", "DIA");
		subSystems.put("Vacuum", "VAC");
		subSystems.put("RF", "RF");
		subSystems.put("Magnets", "MAG");
		subSystems.put("Timing", "TIM");
		subSystems.put("Feedback", "FB");
		subSystems.put("Tunes", "TUN");
		subSystems.put("Injection", "INJ");
		subSystems.put("QuenchProtection", "QPS");
		subSystems.put("Experiments", "EXP");
		subSystems.put("Services", "SER");
		subSystems.put("Subsystems", "SUB");
		subSystems.put("Netmex", "MEX");
		subSystems.put("Archive", "HST");
		subSystems.put("Daemons", "DMN");
		subSystems.put("Tests", "TST");
		return subSystems;
	}

}
