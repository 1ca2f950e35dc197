package de.pellerio.tine.apps.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * An abstract class that should be subclassed every time you need to listen to
 * changes on a text field. It implements the action listener, focus listener
 * and caret listener interfaces and unifies them in one. For example instead
 * of implementing all these listeners and the handling logic you can just use
 * 
 * <pre>
 * FieldListener fieldListener = new FieldListener(textField) {
 * 	protected void action() {
 * 		someFunction(textField);
 * 	}
 * };
 * </pre>
 */
public abstract class FieldListener implements ActionListener, FocusListener,
		CaretListener {

	protected JTextField textField;

	/**
	 * The starting text, that is in the control when it got focus.
	 */
	protected String initialText;

	public FieldListener(JTextField field) {
		this.textField = field;
	}

	/**
	 * Without a field, textField stays null and focusGained records no initialText.
	 */
	public FieldListener() {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action();
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (textField != null) {
			// Captured on focus gain so subclasses can compare it with the text at focus loss.
			initialText = textField.getText();
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		action();
	}

	/**
	 * This method should be implemented by the user. It is called on an
	 * action event, when the focus is lost and when the caret is updated.
	 */
	protected abstract void action();

	/**
	 * Fires on every caret move or edit, so action() runs per keystroke as well as on Enter and
	 * focus loss. It must tolerate frequent repeated calls.
	 */
	@Override
	public void caretUpdate(CaretEvent e) {
		action();
	}
}
