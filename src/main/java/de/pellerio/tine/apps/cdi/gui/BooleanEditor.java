/*
 * Check box labelled "Enabled" whose selected state is the value. initialize accepts a Boolean or
 * a String; any other type, including null, leaves the state unchanged.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;

import javax.swing.JCheckBox;

public class BooleanEditor extends JCheckBox implements CDIValueEditor {

    private static final long serialVersionUID = 1L;

    public BooleanEditor() {
        super("Enabled");
    }

    @Override
    public Object getValue() {
        return isSelected();
    }

    @Override
    public void initialize(CDIDataModel model, Object value, String... options) {
        if (value instanceof Boolean) {
            setSelected(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            // parseBoolean is true only for "true" ignoring case, so "TRUE" selects the box and
            // "yes" or "1" clears it.
            setSelected(Boolean.parseBoolean(((String) value)));
        }
    }

    @Override
    public String getShortDescription() {
        return "Boolean";
    }

}
