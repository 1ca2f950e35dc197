/*
 * A dialog in which the user builds a list of value-range filters for archived properties and
 * passes them to the engine. The property combo is refilled from the engine's selector each time
 * the dialog is shown and whenever the engine fires "availableTags". The machine data is read at
 * that same moment and stored in every filter added afterwards. Add turns the combo choice and the
 * two numeric fields into a DataFilter in the list model, and Remove and Clear edit only that
 * model. Only Apply copies the model into an array for engine.setDataFilters. Each component is
 * built on the first call to its getter, which returns that same instance on every later call.
 */
package de.pellerio.tine.apps.archview;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.DefaultListRenderer;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

@AutoScalable
public class FilterDialog extends JDialog {
	/**
	 * The renderer shows this icon on filters whose isApplied() returns false.
	 */
	private static final Icon ICON = IconHelper.createIcon("icons/general/Export16.gif");
	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	private JList<DataFilter> filterList;
	private JComboBox<HistoryPropertyInfo> propertyCombo;
	private JTextField largeField;
	private JTextField smallField;
	private DoubleDocument maxDocument;
	private DoubleDocument minDocument;
	private JButton addButton;
	private JButton removeButton;
	private JButton clearButton;
	private JButton applyButton;
	private JPanel controlPanel;
	private JScrollPane listScroll;
	private DefaultListModel<DataFilter> listModel;
	private JButton closeButton;
	/**
	 * Both number fields share this size of 60 by 21 pixels, so they stay the same width.
	 */
	private final Dimension fieldDimension = new Dimension(60, 21);
	private ArchiverEngine engine;
	/**
	 * Only fillPropertiesCombo sets this, and it stays null until the combo is first filled. Add
	 * stores whatever value it holds at click time in each new filter.
	 */
	private MachineData selectedMachineData;

	public FilterDialog(ArchiverEngine e) {
		engine = e;
		setIconImage(Utilities.getImage("archiveviewer.png"));
		// When the available tags change, the combo is rebuilt. A change of data filters only
		// repaints the list, so the renderer re-reads each filter's applied state.
		engine.addPropertyChangeListener("availableTags", evt -> fillPropertiesCombo());
		engine.addPropertyChangeListener("dataFilters", evt -> getFilterList().repaint());
		initialize();
	}

	/**
	 * The combo is emptied before it is refilled, so tags of an earlier machine do not remain. If
	 * the selector returns null, the combo stays empty.
	 */
	private void fillPropertiesCombo() {
		selectedMachineData = engine.getSelector().getSelectedMachineData();
		getPropertiesCombo().removeAllItems();
		HistoryPropertyInfo[] properties = engine.getSelector().getAvailableTags();
		if (properties != null) {
			for (HistoryPropertyInfo p : properties) {
				getPropertiesCombo().addItem(p);
			}
		}
	}

	@Override
	public void setVisible(boolean b) {
		// The combo is refreshed only when the dialog is shown, not when it is hidden, so it
		// follows any selector change made while the dialog was closed.
		if (b) {
			fillPropertiesCombo();
		}
		super.setVisible(b);
	}

	private void initialize() {
		setSize(400, 400);
		setTitle("Filter Settings");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(getContentPanel());
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());
			contentPanel.add(getListScroll(), BorderLayout.CENTER);
			contentPanel.add(getControlPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	private JScrollPane getListScroll() {
		if (listScroll == null) {
			listScroll = new JScrollPane(getFilterList());
			listScroll.setBorder(BorderFactory.createTitledBorder("Display Conditions"));
		}
		return listScroll;
	}

	private JList<DataFilter> getFilterList() {
		if (filterList == null) {
			filterList = new JList<>(getModel());
			// The last lambda sets ICON on entries whose filter is not applied; this step sets no
			// icon for applied filters.
			filterList.setCellRenderer(DefaultListRenderer.with(v -> (DataFilter) v, v -> v, (c, v, i, s, f) -> {
				if (!v.isApplied()) {
					c.setIcon(ICON);
				}
			}));
		}
		return filterList;
	}

	private DefaultListModel<DataFilter> getModel() {
		if (listModel == null) {
			listModel = new DefaultListModel<>();
		}
		return listModel;
	}

	private JPanel getControlPanel() {
		if (controlPanel == null) {
			controlPanel = new JPanel(new GridBagLayout());
			controlPanel.setBorder(BorderFactory.createTitledBorder(""));
			JPanel northPanel = new JPanel(new GridBagLayout());
			// The row holds the combo, which takes all the spare width at weight 1.0, then ">="
			// with the lower field and "<=" with the upper field at fixed size.
			northPanel.add(getPropertiesCombo(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, 1, 1, 1, 4));
			northPanel.add(new JLabel(">="),
					Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 4, 1, 4));
			northPanel.add(getSmallField(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 1, 4, 1, 4));
			northPanel.add(new JLabel("<="),
					Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 4, 1, 4));
			northPanel.add(getLargeField(), Utilities.gbc(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, 1, 4, 1, 1));
			controlPanel.add(northPanel,
					Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 0, 3, 0));
			JPanel southPanel = new JPanel(new GridBagLayout());
			southPanel.add(getAddButton(),
					Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 1));
			southPanel.add(getRemoveButton(),
					Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 1));
			southPanel.add(getClearButton(),
					Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 1));
			southPanel.add(getApplyButton(),
					Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 1));
			// Close sits on a second row below Apply and spans two columns.
			southPanel.add(getCloseButton(),
					Utilities.gbc(3, 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 4, 1, 1, 1));
			controlPanel.add(southPanel,
					Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 3, 0, 0, 0));
		}
		return controlPanel;
	}

	private JComboBox<HistoryPropertyInfo> getPropertiesCombo() {
		if (propertyCombo == null) {
			propertyCombo = new JComboBox<>();
		}
		return propertyCombo;
	}

	private JTextField getSmallField() {
		if (smallField == null) {
			smallField = new JTextField();
			smallField.setDocument(getMinDocument());
			Utilities.setFixedSize(smallField, fieldDimension);
		}
		return smallField;
	}

	private JTextField getLargeField() {
		if (largeField == null) {
			largeField = new JTextField();
			largeField.setDocument(getMaxDocument());
			Utilities.setFixedSize(largeField, fieldDimension);
		}
		return largeField;
	}

	private DoubleDocument getMinDocument() {
		if (minDocument == null) {
			minDocument = new DoubleDocument();
		}
		return minDocument;
	}

	private DoubleDocument getMaxDocument() {
		if (maxDocument == null) {
			maxDocument = new DoubleDocument();
		}
		return maxDocument;
	}

	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton("Add");
			addButton.addActionListener(e -> {
				// With no selection, for example when the selector offered no tags, Add does
				// nothing.
				if (getPropertiesCombo().getSelectedItem() == null) {
					return;
				}
				// The ">=" field's document gives the lower bound and the "<=" field's document
				// the upper bound, each read as its current double value.
				getModel().addElement(new DataFilter(selectedMachineData,
						((HistoryPropertyInfo) getPropertiesCombo().getSelectedItem()).name, getMinDocument().getValue(),
						getMaxDocument().getValue()));
			});
		}
		return addButton;
	}

	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton("Remove");
			// All selected entries are removed, so multi-selection works. With nothing selected
			// the list of values is empty and the model is unchanged.
			removeButton
					.addActionListener(e -> getFilterList().getSelectedValuesList().forEach(getModel()::removeElement));
		}
		return removeButton;
	}

	private JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton("Clear");
			// Clear only empties the list; the engine keeps its current filters until Apply is
			// pressed.
			clearButton.addActionListener(e -> getModel().removeAllElements());
		}
		return clearButton;
	}

	private JButton getApplyButton() {
		if (applyButton == null) {
			applyButton = new JButton("Apply");
			applyButton.addActionListener(e -> {
				// The array copies the model in list order. An empty list gives a zero-length
				// array, which is how a Clear reaches the engine.
				DataFilter[] filters = new DataFilter[getModel().getSize()];
				for (int i = 0; i < filters.length; i++) {
					filters[i] = getModel().get(i);
				}
				engine.setDataFilters(filters);
			});
		}
		return applyButton;
	}

	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close");
			closeButton.addActionListener(e -> dispose());
		}
		return closeButton;
	}

}
