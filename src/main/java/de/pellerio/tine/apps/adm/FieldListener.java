/*
 * Funnels Enter presses and focus loss on a text field into one abstract action(), and snapshots
 * the field's text on focus gain for later comparison.
 */
package de.pellerio.tine.apps.adm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public abstract class FieldListener implements ActionListener, FocusListener {

	protected JTextField textField;	// associated JTextField
	protected String initialText;	// text in field when it gains focus (allows comparison in lostFocus())

	public FieldListener() { }

	public FieldListener(JTextField textField) {

		super();
		this.textField = textField;
	}

	public void actionPerformed(ActionEvent e) {

		action();
	}

	public void focusGained(FocusEvent e) {

		// Built with the no-argument constructor, textField stays null and no snapshot is taken.
		if (textField != null) {
			initialText = textField.getText();
		}
	}

	public void focusLost(FocusEvent e) {

		action();
	}

	protected abstract void action();
}
