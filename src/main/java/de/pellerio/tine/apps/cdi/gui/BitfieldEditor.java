/*
 * Panel with a combo of bitfield type names above a free text field; the text field holds the
 * value. initialize fills the combo with "BITFIELD16:" plus each bitfield name from the model,
 * then puts the current value in the text field. Picking a combo item copies it into the field,
 * where it can still be edited.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;
import de.pellerio.tine.apps.cdi.CDIEntry;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BitfieldEditor extends JPanel implements CDIValueEditor {

  private static final long serialVersionUID = 1L;

  private JTextField textField;
  private JComboBox<String> combo;

  public BitfieldEditor() {
    super();
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(getComboBox());
    add(Box.createVerticalStrut(10));
    add(getTextField());
  }

  private JTextField getTextField() {
    if (textField == null) {
      textField = new JTextField(20);
    }
    return textField;
  }

  /**
   * Created lazily so the constructor and initialize share one instance and one listener.
   */
  private JComboBox<String> getComboBox() {
    if (combo == null) {
      combo = new JComboBox<>();
      // Only the combo's selection reaches the value, through this copy into the text field.
      combo.addActionListener(e -> {
        getTextField().setText(String.valueOf(combo.getSelectedItem()));
      });
    }
    return combo;
  }

  @Override
  public Object getValue() {
    return getTextField().getText();
  }

  @Override
  public void initialize(CDIDataModel model, Object value, String... options) {
    CDIEntry[] bitfields = model.getBitfields();
    String[] vals = new String[bitfields.length];
    // A model with no bitfields gives an empty combo, and only typed text remains usable.
    for (int i = 0; i < bitfields.length; i++) {
      vals[i] = "BITFIELD16:" + bitfields[i].getName();
    }
    getComboBox().setModel(new DefaultComboBoxModel<>(vals));
    // Set after the combo model so the field shows the current value, whatever the combo shows. A
    // null value appears as "null".
    getTextField().setText(String.valueOf(value));
  }

  @Override
  public String getShortDescription() {
    return "Bitfield";
  }

}
