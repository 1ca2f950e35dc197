/*
 * Modal dialog that collects interpolation settings: a type (barline or polyline, polyline
 * preselected) and a time raster (all available timestamps, or a fixed raster with a point count
 * defaulting to 1000). The caller shows it, which blocks until OK or Cancel disposes it, then
 * checks isOkPressed before reading getInterpolationType and getNumberOfPoints. Besides the
 * widgets themselves, okPressed is the only state carried out of the dialog; closing it through
 * the window frame leaves it false.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.apps.common.util.Interpolation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog which asks for data interpolation settings.
 */
public class InterpolationDialog extends JDialog {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -66801754681699204L;
	private JRadioButton barlineButton;
	private JRadioButton polylineButton;
	private JRadioButton channelUnionButton;
	private JRadioButton fixedRasterButton;
	private JTextField numberOfPointsField;

	/**
	 * Flag that indicates if OK was pressed.
	 */
	private boolean okPressed = false;

	public InterpolationDialog(Window owner) {
		super(owner);
		setContentPane(getContent());
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Interpolation Settings");

		pack();
		// Widens the packed size by half while keeping the packed height, e.g. a packed width of
		// 300 becomes 450; this must follow pack, which computes the base size.
		setSize((int) (getSize().width * 1.5), getSize().height);

		setLocationRelativeTo(owner);
		setResizable(false);
	}

	private JPanel getContent() {
		JPanel typePanel = new JPanel(new GridLayout(2, 1));
		barlineButton = new JRadioButton("Barline");
		polylineButton = new JRadioButton("Polyline");
		ButtonGroup bg = new ButtonGroup();
		bg.add(barlineButton);
		bg.add(polylineButton);
		polylineButton.setSelected(true);
		typePanel.add(barlineButton);
		typePanel.add(polylineButton);
		typePanel.setBorder(BorderFactory
				.createTitledBorder("Interpolation Type"));

		JPanel rasterPanel = new JPanel(new GridBagLayout());
		channelUnionButton = new JRadioButton("All Available Timestamps");
		fixedRasterButton = new JRadioButton("Fixed Raster");
		numberOfPointsField = new JTextField();
		numberOfPointsField.setDocument(new IntegerDocument());
		// Keeps the point count field enabled only while fixed raster is selected; deselection,
		// triggered by choosing the other option in the same group, disables it again.
		fixedRasterButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				numberOfPointsField
						.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		// A second group keeps the raster choice independent of the type choice; reusing the first
		// group would make all four buttons mutually exclusive.
		bg = new ButtonGroup();
		bg.add(channelUnionButton);
		bg.add(fixedRasterButton);
		channelUnionButton.setSelected(true);
		// Disabled explicitly because fixed raster starts unselected and so never fires a
		// selection event that would set the field's initial state.
		numberOfPointsField.setEnabled(false);
		numberOfPointsField.setText("1000");

		rasterPanel.add(channelUnionButton, new GridBagConstraints(0, 0, 2, 1,
				1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(1, 1, 1, 1), 0, 0));
		rasterPanel.add(fixedRasterButton, new GridBagConstraints(0, 1, 2, 1,
				1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(1, 1, 1, 1), 0, 0));
		rasterPanel.add(new JLabel("Number Of Points"),
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(1, 1, 1, 5), 0, 0));
		rasterPanel.add(numberOfPointsField,
				new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 1, 1, 1), 0, 0));
		rasterPanel.setBorder(BorderFactory.createTitledBorder("Time Raster"));
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(typePanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(7, 5, 3, 5), 0, 0));
		panel.add(rasterPanel,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
						new Insets(7, 0, 3, 5), 0, 0));

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK is refused while fixed raster is chosen and the field is blank or only
				// whitespace; the dialog stays open and focus returns to the field.
				if (fixedRasterButton.isSelected()
						&& numberOfPointsField.getText().trim().isEmpty()) {
					numberOfPointsField.requestFocusInWindow();
					return;
				}
				okPressed = true;
				// Disposing ends the modal loop, so the caller's blocked setVisible(true) call
				// returns with okPressed already set.
				dispose();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okPressed = false;
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		panel.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(3, 3, 3, 3), 0, 0));
		return panel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean b) {
		// Reset before the super call because, for this modal dialog, super.setVisible(true)
		// blocks until the dialog is disposed; resetting afterwards would erase the OK result the
		// caller needs.
		okPressed = false;
		super.setVisible(b);
	}

	/**
	 * @return the okPressed
	 */
	public boolean isOkPressed() {
		return okPressed;
	}

	public Interpolation.InterpolationType getInterpolationType() {
		return barlineButton.isSelected() ? Interpolation.InterpolationType.BARLINE
				: Interpolation.InterpolationType.POLYLINE;
	}

	public int getNumberOfPoints() {
		// Returns -1 to mean all available timestamps; otherwise the field text is parsed, which
		// throws NumberFormatException for text such as 99999999999 that exceeds the int range.
		return fixedRasterButton.isSelected() ? Integer
				.parseInt(numberOfPointsField.getText()) : -1;
	}
}
