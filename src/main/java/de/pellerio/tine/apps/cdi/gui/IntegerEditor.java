/*
 * Text field whose NumberDescriptorDocument restricts input to Long values with the format "%1d".
 * The value is the raw text, not a parsed number, so callers must parse it and handle empty text.
 * initialize shows String.valueOf of the given value.
 */
package de.pellerio.tine.apps.cdi.gui;

import com.cosylab.gui.components.numberfield.DefaultNumberDescriptor;
import com.cosylab.gui.components.numberfield.NumberDescriptor;
import com.cosylab.gui.components.numberfield.NumberDescriptorDocument;

import de.pellerio.tine.apps.cdi.CDIDataModel;

import javax.swing.JTextField;

public class IntegerEditor extends JTextField implements CDIValueEditor {

    private static final long serialVersionUID = 1L;

    public IntegerEditor() {
        super();
        setColumns(10);
        NumberDescriptorDocument numberDocument = new NumberDescriptorDocument();
        NumberDescriptor numberDescriptor = new DefaultNumberDescriptor();
        numberDocument.setDescriptor(numberDescriptor);
        numberDescriptor.setNumberType(Long.class);
        // "%1d" sets a minimum width of one digit, so values appear without padding.
        numberDescriptor.setFormat("%1d");
        setDocument(numberDocument);
    }

    @Override
    public Object getValue() {
        // Returns a String such as "42", not a Long.
        return getText();
    }

    @Override
    public void initialize(CDIDataModel model, Object value, String... options) {
        // Values are written as text and go through the document's checks.
        setText(String.valueOf(value));
    }

    @Override
    public String getShortDescription() {
        return "Integer";
    }

}
