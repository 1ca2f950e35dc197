/*
 * Shows two lists of line parameters with arrow buttons between them: the left holds the available
 * parameters and the right holds the chosen ones. The constructor builds the layout and then fills
 * the lists once. A set of locked parameters starts in the right list, cannot be moved back, and
 * is drawn gray there. The panel can be used directly, with getSelected reading the right list, or
 * inside the modal dialog from showDialog. That dialog returns the right list's contents on OK and
 * null on Cancel or close.
 */
package de.pellerio.tine.apps.cdi.gui;

import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.tine.apps.cdi.LineParameter;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The Class LineParameterSelector.
 */
public class LineParameterSelector extends JPanel {

	private static final long serialVersionUID = 1L;
	private JButton toRightButton;
	private JButton toLeftButton;
	private JButton allToRightButton;
	private JButton allToLeftButton;
	private JList<LineParameter> leftList;
	private JList<LineParameter> rightList;
	private DefaultListModel<LineParameter> leftModel;
	private DefaultListModel<LineParameter> rightModel;

	/**
	 * These parameters are always in the right list: fill puts them there, moveToLeft refuses to
	 * move them, and the right list's renderer grays them. Every check against this array uses
	 * identity (==), not equals.
	 */
	private final LineParameter[] lockedParameters = LineParameter.getDefaultRequiredParameters();

	private JDialog dialog;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Passes the result from the OK or Cancel listener to showDialog, which reads it after the
	 * modal dialog closes; null means cancelled or closed.
	 */
	private LineParameter[] selectedValues;

	/**
	 * Instantiates a new line parameter selector.
	 */
	public LineParameterSelector() {
		// initialize must run first, because the two list models are only created inside
		// getLeftList and getRightList, which initialize calls. With the order reversed, fill
		// would hit null models.
		initialize();
		fill();
	}

	/**
	 * Fill.
	 */
	private void fill() {
		leftModel.clear();
		rightModel.clear();

		boolean exists = false;
		LineParameter[] params = LineParameter.getRemoteParameters();
		// Sorting by name makes the left list alphabetical. The right list is never sorted: it
		// keeps the locked parameters first, then other entries in the order they were moved in.
		Arrays.sort(params, (o1, o2) -> o1.getName().compareTo(o2.getName()));

		for (int i = 0; i < params.length; i++) {
			if (params[i].isLegacy()) {
				continue;
			}
			if (params[i] == LineParameter.UNKNOWN) {
				continue;
			}
			// Reset for each parameter. A match with any locked parameter keeps it out of the left
			// list, because the loop below already adds it to the right list.
			exists = false;
			for (int j = 0; j < lockedParameters.length; j++) {
				if (params[i] == lockedParameters[j]) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				leftModel.addElement(params[i]);
			}
		}

		// put the locked parameters at the beginning
		for (int i = 0; i < lockedParameters.length; i++) {
			rightModel.addElement(lockedParameters[i]);
		}
	}

	/**
	 * Gets the selected values.
	 *
	 * @return the selected
	 */
	public LineParameter[] getSelected() {
		// The order follows the right list from top to bottom, so the locked parameters come
		// first, followed by the others in the order they were moved over.
		Object[] values = rightModel.toArray();
		if (values == null) {
			return null;
		}
		LineParameter[] params = new LineParameter[values.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = (LineParameter) values[i];
		}
		return params;
	}

	/**
	 * Initialize.
	 */
	private void initialize() {
		setLayout(new GridBagLayout());

		JScrollPane leftScroll = new JScrollPane(getLeftList());
		add(leftScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		JPanel buttonPanel = new JPanel(new GridBagLayout());

		toLeftButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeft16.gif"));
		// The single-move buttons act on the current selection in their source list, while the
		// all-move buttons below pass the whole source model.
		toLeftButton.addActionListener(e -> moveToLeft(getRightList().getSelectedValuesList().toArray()));

		toRightButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowRight16.gif"));
		toRightButton.addActionListener(e -> moveToRight(getLeftList().getSelectedValuesList().toArray()));

		allToRightButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowRightRight16.gif"));
		allToRightButton.addActionListener(e -> moveToRight(leftModel.toArray()));

		allToLeftButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeftLeft16.gif"));
		allToLeftButton.addActionListener(e -> moveToLeft(rightModel.toArray()));

		buttonPanel.add(toRightButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		buttonPanel.add(toLeftButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		buttonPanel.add(allToRightButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		buttonPanel.add(allToLeftButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		// The button column has no horizontal weight, so extra width is shared equally by the two
		// list columns, which each have weight 1.0.
		add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

		JScrollPane rightScroll = new JScrollPane(getRightList());
		add(rightScroll, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * Move to left.
	 *
	 * @param values the values
	 */
	private void moveToLeft(Object[] values) {
		boolean exists = false;
		for (int i = 0; i < values.length; i++) {
			exists = false;
			for (int j = 0; j < lockedParameters.length; j++) {
				// Locked parameters are skipped here, so moving everything left still leaves them
				// in the right list.
				if (values[i] == lockedParameters[j]) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				rightModel.removeElement(values[i]);
				leftModel.addElement((LineParameter) values[i]);
			}
		}
	}

	/**
	 * Move to right.
	 *
	 * @param values the values
	 */
	private void moveToRight(Object[] values) {
		for (int i = 0; i < values.length; i++) {
			// No locked check is needed, since fill keeps locked parameters out of the left model
			// and moveToLeft never adds them there.
			leftModel.removeElement(values[i]);
			rightModel.addElement((LineParameter) values[i]);
		}
	}

	/**
	 * Gets the left list.
	 *
	 * @return the left list
	 */
	private JList<LineParameter> getLeftList() {
		if (leftList == null) {
			leftModel = new DefaultListModel<>();
			leftList = new JList<>(leftModel);
		}
		return leftList;
	}

	/**
	 * Gets the right list.
	 *
	 * @return the right list
	 */
	private JList<LineParameter> getRightList() {
		if (rightList == null) {
			rightModel = new DefaultListModel<>();
			rightList = new JList<>(rightModel);
			// Locked parameters are drawn gray, marking the entries that moveToLeft will not move.
			// Every other entry is set to black, which replaces whatever foreground the superclass
			// chose, including for selected rows.
			rightList.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					for (int i = 0; i < lockedParameters.length; i++) {
						if (lockedParameters[i] == value) {
							l.setForeground(Color.GRAY);
							return l;
						}
					}
					l.setForeground(Color.BLACK);
					return l;
				}
			});
		}
		return rightList;
	}

	/**
	 * Gets the dialog.
	 *
	 * @return the dialog
	 */
	private JDialog getDialog() {
		if (dialog == null) {
			dialog = new JDialog();
			// The dialog is built once and reused. Because fill runs only in the constructor, the
			// lists keep whatever the user left in them on earlier calls.
			dialog.setSize(350, 350);
			// The dialog is modal, so setVisible in showDialog blocks until OK, Cancel or closing
			// the window disposes it.
			dialog.setModal(true);
			dialog.setTitle("Select Header Names");
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			JPanel contentPanel = new JPanel(new GridBagLayout());
			okButton = new JButton("OK");
			okButton.addActionListener(e -> {
				selectedValues = getSelected();
				dialog.dispose();
			});
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				selectedValues = null;
				dialog.dispose();
			});
			contentPanel.add(this, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			contentPanel.add(okButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
			contentPanel.add(cancelButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
			dialog.setContentPane(contentPanel);
		}
		return dialog;
	}

	/**
	 * Shows the dialog.
	 *
	 * @param owner the owner
	 * @return the selected parameters, or null if cancelled
	 */
	public LineParameter[] showDialog(Component owner) {
		// Cleared first so that closing the window, which runs neither button listener, returns
		// null just like Cancel.
		selectedValues = null;
		getDialog().setLocationRelativeTo(owner);
		getDialog().setVisible(true);
		return selectedValues;
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		RunnerHelper.runComponent(new LineParameterSelector(), 300, 300);
	}
}
