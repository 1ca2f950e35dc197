/*
 * Forwards only the final event of a list selection change. A drag that adjusts the selection many
 * times therefore reaches the wrapped listener once, when getValueIsAdjusting is false.
 */
package de.pellerio.tine.apps.common;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionAdapter implements ListSelectionListener {

    private final ListSelectionListener onNonAdjusting;

    public static ListSelectionListener nonAdjusting(ListSelectionListener onNonAdjusting) {
        return new ListSelectionAdapter(onNonAdjusting);
    }

    private ListSelectionAdapter(ListSelectionListener onNonAdjusting) {
        this.onNonAdjusting = onNonAdjusting;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            this.onNonAdjusting.valueChanged(e);
        }
    }
}
