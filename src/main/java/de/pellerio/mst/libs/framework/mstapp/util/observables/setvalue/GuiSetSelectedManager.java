package de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * This convenience class functions as an <code>ItemListener</code> connecting
 * its own setSelected values with the one of all the selectable AbstractButton
 * items, that are added via <code>add(button)</code>.
 */

public class GuiSetSelectedManager extends SetSelectedManager implements
        ItemListener {

    /**
     * 
     * @param value - the initial selected state
     */
    public GuiSetSelectedManager(boolean value) {
        super(value);
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        final Object source = itemEvent.getSource();
        // Events from buttons never added to this manager are ignored. The new state is then
        // pushed to all added buttons, including the source. setValue compares by identity, and
        // Boolean.valueOf returns shared instances, so an unchanged state triggers no calls.
        if (this.contains(source) && source instanceof AbstractButton) {
            AbstractButton selectableItem = (AbstractButton) source;
            boolean isSelected = selectableItem.isSelected();
            this.setSelected(isSelected);
        }
    }

}
