/*
 * Text field whose NumberDescriptorDocument restricts input to Double numbers with the format
 * "%3.2f". The value is the raw text, not a parsed number, so callers convert it themselves.
 * initialize shows String.valueOf of the given value.
 */
package de.pellerio.tine.apps.cdi.gui;

import com.cosylab.gui.components.numberfield.DefaultNumberDescriptor;
import com.cosylab.gui.components.numberfield.NumberDescriptor;
import com.cosylab.gui.components.numberfield.NumberDescriptorDocument;

import de.pellerio.tine.apps.cdi.CDIDataModel;

import javax.swing.JTextField;

public class DoubleEditor extends JTextField implements CDIValueEditor {

  private static final long serialVersionUID = 1L;

  public DoubleEditor() {
    super();
    setColumns(10);
    NumberDescriptorDocument numberDocument = new NumberDescriptorDocument();
    NumberDescriptor numberDescriptor = new DefaultNumberDescriptor();
    // The descriptor is attached first and configured afterwards, so the document keeps using the
    // same descriptor object.
    numberDocument.setDescriptor(numberDescriptor);
    numberDescriptor.setNumberType(Double.class);
    numberDescriptor.setFormat("%3.2f");
    setDocument(numberDocument);
  }
  
  @Override
  public Object getValue() {
    // Returns a String, not a Double.
    return getText();
  }

  @Override
  public void initialize(CDIDataModel model, Object value, String... options) {
    setText(String.valueOf(value));
  }
  
  @Override
  public String getShortDescription() {
    return "Double";
  }

}
