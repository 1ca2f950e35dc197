package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;

import javax.swing.JTextField;

/**
 * The Class TextEditor implementing CDIValueEditor to allow editing String values.
 *
 */
public class TextEditor extends JTextField implements CDIValueEditor {

	/**
	 * Instantiates a new text editor.
	 */
	public TextEditor() {
		setColumns(10);
	}

	@Override
	public Object getValue() {
		return getText();
	}

	@Override
	public void initialize(CDIDataModel model, Object value, String... options) {
		// A null value shows as the text "null". getValue returns the text unchanged.
		setText(String.valueOf(value));
	}

	@Override
	public String getShortDescription() {
		return "String";
	}
}
