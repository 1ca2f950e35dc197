package de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * This convenience class serves adding all the label, menu item and buton
 * elements,
 * that are supposed to change their text value, id est to call the method
 * "setText(String)",
 * adding JMenuItem, JButton, JRadioButton, ...
 */
public class SetTextManager extends SetValueManager {

    /**
     * 
     * @param startString - the initial text, null is treated as ""
     */
    public SetTextManager(final String startString) {
        // Null becomes "" because SetValueManager rejects a null start value. The parameter type
        // also comes from the start value's class, String here.
        super(startString == null ? "" : startString, "setText");
    }

    /**
     * @param text - the new text for all added elements
     */
    public void setText(String text) {
        // A null text is passed on as is. An equal but distinct String still goes to every client,
        // because setValue compares by identity.
        super.setValue(text);
    }

    /**
     * @param label - the label whose text is managed
     */
    public void add(final JLabel label) {
        // These overloads limit clients to types with a public setText(String).
        super.addObject(label);
    }

    /**
     * @param item - the menu item, button or similar whose text is managed
     */
    public void add(final AbstractButton item) {
        final AbstractButton menuItemOrButtonOrEtc = item;
        super.addObject(menuItemOrButtonOrEtc);
    }

}
