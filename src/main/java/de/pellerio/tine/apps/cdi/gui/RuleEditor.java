package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.Rule;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The Class RuleEditor implementing CDIValueEditor to allow editing rules. Only valid value characters are allowed.
 *
 * @see {@link Rule}
 *
 */
public class RuleEditor extends JTextField implements CDIValueEditor {

	private static final long serialVersionUID = -1652762230409246988L;

	/**
	 * The Class RuleDocument implementing PlainDocument and restricted to allowed characters only.
	 *
	 * @see {@link Rule}
	 */
	private static class RuleDocument extends PlainDocument {

		private static final long serialVersionUID = 7060809235287633568L;

		@Override
		public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
			// If Rule.isValid rejects the text, the whole insertion is dropped rather than
			// filtered, so a paste with one bad character inserts nothing.
			if (Rule.isValid(text)) {
				super.insertString(offset, text, attributes);
			}
		}
	}

	/**
	 * Instantiates a new rule editor.
	 */
	public RuleEditor() {
		setDocument(new RuleDocument());
		// This list must be kept in step with what Rule.isValid accepts.
		setToolTipText("The following characters are allowed: 0..9+-.*/^%><|~&=:LUSMEFOX");
	}

	@Override
	public Object getValue() {
		return getText();
	}

	@Override
	public void initialize(CDIDataModel model, Object value, String... options) {
		// A null value becomes the text "null", which still has to pass the RuleDocument filter.
		setText(String.valueOf(value));
	}

	@Override
	public String getShortDescription() {
		return "Rule";
	}
}
