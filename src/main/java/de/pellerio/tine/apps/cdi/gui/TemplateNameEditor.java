/*
 * Edits a template name of the form "type:name": a combo box holds the type before the colon and a
 * text field holds the part after it. initialize fills the combo from the given options, or else
 * from the types of the model's existing templates. It then splits the current value across the
 * two fields, and getValue joins them again with a colon.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.CDIEntry;
import de.pellerio.tine.apps.cdi.LineParameter;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Class TemplateNameEditor.
 */
public class TemplateNameEditor extends JPanel implements CDIValueEditor {

	private static final long serialVersionUID = 1L;

	private JTextField textField;
	private JComboBox<String> combo;

	/**
	 * Instantiates a new template name editor.
	 */
	public TemplateNameEditor() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(getComboBox());
		add(Box.createVerticalStrut(10));
		add(getTextField());
	}

	/**
	 * Gets the text field.
	 *
	 * @return the text field
	 */
	private JTextField getTextField() {
		if (textField == null) {
			textField = new JTextField(20);
		}
		return textField;
	}

	/**
	 * Gets the combo box.
	 *
	 * @return the combo box
	 */
	private JComboBox<String> getComboBox() {
		if (combo == null) {
			combo = new JComboBox<>();
		}
		return combo;
	}

	@Override
	public Object getValue() {
		// Example: with "T" selected and "n" typed, the result is "T:n".
		return getComboBox().getSelectedItem() + ":" + getTextField().getText();
	}

	@Override
	public void initialize(CDIDataModel model, Object value, String... options) {
		if (options == null || options.length == 0) {
			CDIEntry[] entries = model.getTemplates();
			Set<String> templateTypes = new HashSet<>();
			for (CDIEntry e : entries) {
				// Keeps only the part of each template NAME before its first colon. The HashSet
				// drops duplicates, so the order of the combo entries is not defined.
				templateTypes.add(e.getValueAsString(LineParameter.NAME, true).split(":")[0]);
			}
			getComboBox().setModel(new DefaultComboBoxModel<>(templateTypes.toArray(new String[templateTypes.size()])));
		} else {
			getComboBox().setModel(new DefaultComboBoxModel<>(options));
		}

		// For example, "T:n" selects T and puts n in the field, while "T:n:x" also gives T and n,
		// dropping x. A value without a colon goes wholly into the field and leaves the combo's
		// selection unchanged.
		String[] s = String.valueOf(value).split(":");
		if (s.length > 1) {
			getComboBox().setSelectedItem(s[0]);
			getTextField().setText(s[1]);
		} else {
			getTextField().setText(String.valueOf(value));
		}
	}

	@Override
	public String getShortDescription() {
		return "Template Name";
	}
}
