/*
 * A dialog that keeps an ordered list of Filter objects in a DefaultListModel shown by a JList,
 * and lets the user edit that list. Filters are added from the keyword field, the
 * inclusive/exclusive radio buttons and the regex checkbox, either by pressing Enter or with Add
 * Filter. They are removed with Remove Filter, a double-click, or the popup menu. Selecting a row
 * copies that filter's settings back into the editing controls. Every add or remove goes through
 * addFilter or removeFilter, which take a getFilters snapshot before and after the change and fire
 * a "filters" property change so listeners can react to the new set.
 */
package de.pellerio.tine.apps.alarmview;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.ListSelectionAdapter;
import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.AdvancedButtonGroup;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The dialog used for setting and removing the filters applied to the list
 * of alarms in the Alarm List Panel
 */
@AutoScalable
public class FilterDialog extends JDialog {

	/**
	 * The list cell renderer adding the index before the text
	 */
	private static class Renderer extends DefaultListCellRenderer {
		
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Prefixes the 1-based row number to the value's text, so index 0 holding a filter
			// that renders as "abc" is shown as "1. abc"; only the displayed text changes, the
			// model value stays the same.
			return super.getListCellRendererComponent(list, (index + 1) + ". " + value, index, isSelected, cellHasFocus);
		}
	}

	private static final long serialVersionUID = 1L;

	private JTextArea instructionsTextArea;
	private JLabel filterLabel;
	private JTextField filterField;
	private JCheckBox isRegularExpression;
	private JRadioButton inclusiveButton;
	private JRadioButton exclusiveButton;
	private JButton addFilterButton;
	private JButton removeFilterButton;
	private JList<Filter> filtersList;
	private JScrollPane scroll;
	private DefaultListModel<Filter> model;
	private JButton closeButton;
	private JPanel contentPanel;
	private JPopupMenu popup;
	private JMenuItem removeMI;
	private JMenuItem removeAllMI;
	/**
	 * Row index under the last popup trigger, written by the popup listener and read later by the
	 * popup's Remove Filter item.
	 */
	private int lastClicked;


	/**
	 * Constructor
	 * 
	 * @param parent the parent frame
	 */
	public FilterDialog(JFrame parent) {
		super(parent);
		initialize();
		setLocationRelativeTo(parent);
	}

	/**
	 * Builds the content pane before sizing and titling; the constructor centres the dialog on the
	 * parent only after this has run.
	 */
	private void initialize() {
		setContentPane(getContentPanel());
		setSize(400, 400);
		setTitle("Filters Applied to the Alarm List");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Utilities.getImage("alarmviewer.png"));
	}

	/**
	 * Builds the panel once and caches it; every field it creates stays null until this has run,
	 * which setEnabled relies on.
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());

			model = new DefaultListModel<Filter>();
			filtersList = new JList<Filter>(model);
			filtersList.setCellRenderer(new Renderer());
			// Copies the settings of the selected row back into the editing
			// controls. The bounds check skips indices that are no longer in the model.
			filtersList.addListSelectionListener(ListSelectionAdapter.nonAdjusting(e -> {
				int idx = filtersList.getSelectedIndex();
				if ((idx >= 0) && (idx < model.getSize())) {
					Filter f = model.get(idx);
					inclusiveButton.setSelected(f.isInclusive());
					exclusiveButton.setSelected(!f.isInclusive());
					isRegularExpression.setSelected(f.isRegularExpression());
					filterField.setText(f.getText());
				}
			}));
			// show popup if valid line is clicked
			filtersList.addMouseListener(MouseClickAdapter.popup(e -> {
				// locationToIndex returns the nearest row (so a click below the last row maps to
				// the last row) and -1 when the list is empty; the bounds check drops the -1 case.
				int loc = filtersList.locationToIndex(e.getPoint());
				if ((loc >= 0) && (loc < model.getSize())) {
					getPopup().show(filtersList, e.getPoint().x, e.getPoint().y);
					// Stored here so the menu item, which fires after the user picks it, removes
					// the row that was right-clicked and not the current selection.
					lastClicked = loc;
				}
			}));
			filtersList.addMouseListener(MouseClickAdapter.doubleClick(e -> {
				int loc = filtersList.locationToIndex(e.getPoint());
				if ((loc >= 0) && (loc < model.getSize())) {
					// Removes the filter at once with no confirmation, firing the same "filters"
					// event as the buttons.
					removeFilter(model.get(loc));
				}
			}));
			scroll = new JScrollPane(filtersList);
			scroll.setBorder(BorderFactory.createTitledBorder("Applied Filters"));
			contentPanel.add(scroll, Utilities.gbc(0, 0, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 7, 5, 5, 5));

			instructionsTextArea = new JTextArea();
			instructionsTextArea.setText("Enter a filter text which should (or should not) appear in the columns of the Details Alarm List");
			instructionsTextArea.setLineWrap(true);
			instructionsTextArea.setWrapStyleWord(true);
			instructionsTextArea.setEditable(false);
			instructionsTextArea.setBackground(getBackground());

			filterLabel = new JLabel("Keyword: ");

			filterField = new JTextField();
			filterField.addActionListener(e -> createFilter());

			inclusiveButton = new JRadioButton("Inclusive (should appear)");
			inclusiveButton.setToolTipText("The alarm will be shown if the keyword is found in alarm's properties");
			exclusiveButton = new JRadioButton("Exclusive (should not appear)");
			exclusiveButton.setToolTipText("The alarm will be shown if the keyword is not present in alarm's properties");
			new AdvancedButtonGroup(inclusiveButton, exclusiveButton);
			// Exclusive is the preselected mode for a new filter.
			exclusiveButton.setSelected(true);

			isRegularExpression = new JCheckBox("Regular Expression");
			isRegularExpression.setToolTipText("If checked the keyword will be treated as a regular expression");

			contentPanel.add(instructionsTextArea, Utilities.gbc(0, 1, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 5, 9, 5, 7));
			contentPanel.add(filterLabel, Utilities.gbc(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 9, 5, 2));
			contentPanel.add(filterField, Utilities.gbc(1, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 2, 0, 7));
			contentPanel.add(inclusiveButton, Utilities.gbc(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 2, 0, 7));
			contentPanel.add(exclusiveButton, Utilities.gbc(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 2, 5, 7));
			contentPanel.add(isRegularExpression, Utilities.gbc(2, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 4, 2, 5, 7));

			addFilterButton = new JButton("Add Filter");
			addFilterButton.addActionListener(e -> {
				createFilter();
			});

			removeFilterButton = new JButton("Remove Filter");
			removeFilterButton.addActionListener(e -> {
				// Removes every selected row; with nothing selected the array is empty, but
				// removeFilter still fires an event whose old and new arrays are distinct objects.
				List<Filter> list = filtersList.getSelectedValuesList();
				removeFilter(list.toArray(new Filter[list.size()]));
			});

			GridLayout layout = new GridLayout(1, 2);
			layout.setHgap(5);
			JPanel buttonPanel = new JPanel(layout);
			buttonPanel.add(addFilterButton);
			buttonPanel.add(removeFilterButton); 

			contentPanel.add(buttonPanel, Utilities.gbc(0, 5, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 7, 5, 7));

			closeButton = new JButton("Close");
			closeButton.addActionListener(e -> dispose());
			contentPanel.add(closeButton, Utilities.gbc(1, 6, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5, 7, 7, 7));
		}
		return contentPanel;
	}

	private void createFilter() {
		try {
			// Nothing is added when the Filter constructor throws PatternSyntaxException; the user
			// sees the pattern error instead, and the field keeps its text so it can be corrected.
			Filter filter = new Filter(filterField.getText(), inclusiveButton.isSelected(), isRegularExpression.isSelected());
			addFilter(filter);
		} catch (PatternSyntaxException ex) {
			JOptionPane.showMessageDialog(
					FilterDialog.this,
					"The text is not a valid regular expression.\n" + ex.getMessage(),
					"Invalid Keyword",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns a popup menu for the {@link Filter} panel items
	 * 
	 * @return a popup menu for the {@link Filter} panel items
	 */
	private JPopupMenu getPopup() {
		if (popup == null) {
			popup = new JPopupMenu();

			removeMI = new JMenuItem("Remove Filter");
			// Uses the index saved when the popup was shown.
			removeMI.addActionListener(e -> removeFilter(model.get(lastClicked)));
			popup.add(removeMI);

			removeAllMI = new JMenuItem("Remove All Filters");
			// Passing the full snapshot removes every row, including duplicate entries, because
			// each occurrence is in the array.
			removeAllMI.addActionListener(e -> removeFilter(getFilters()));
			popup.add(removeAllMI);
		}
		return popup;
	}

	/**
	 * Adds the keyword to the list of keywords that are used for filtering the alarms
	 * 
	 * @param keyword the keyword which should be used in the filtering
	 */
	private void addFilter(Filter keyword) {
		// The snapshot must be taken before the model changes so the event carries distinct before
		// and after arrays.
		Filter[] oldValue = getFilters();
		model.addElement(keyword);
		firePropertyChange("filters", oldValue, getFilters());
	}

	/**
	 * Removes the keywords from the list of keywords that are used for the filtering the alarms
	 * 
	 * @param keywords the keywords which should be removed from the filtering
	 */
	private void removeFilter(Filter... keywords) {
		Filter[] oldValue = getFilters();
		for (Object filter : keywords) {
			// removeElement drops only the first element equal to the argument, so a filter added
			// twice needs two entries in keywords to disappear fully.
			model.removeElement(filter);
		}
		firePropertyChange("filters", oldValue, getFilters());
	}

	/**
	 * Returns the array of the keywords used in the filtering
	 * 
	 * @return the array of the keywords used in the filtering 
	 */
	public Filter[] getFilters() {
		// Copies the model into a fresh array, so callers and event listeners cannot change the
		// list through the returned value.
		Filter[] data = new Filter[model.getSize()];
		for (int i = 0; i < data.length; i++) {
			data[i] = model.get(i);
		}
		return data;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Skips the children while the content panel has not been built yet; after that, exactly
		// these four components follow the dialog's enabled state, while the radio buttons and
		// checkbox do not.
		if (addFilterButton != null) {
			Arrays.asList(
					addFilterButton,
					filtersList,
					filterField,
					removeFilterButton).forEach(
							c -> c.setEnabled(enabled));
		}
	}
}
